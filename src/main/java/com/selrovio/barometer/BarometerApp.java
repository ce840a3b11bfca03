/*
 * Subclass whose hooks are all inert. Debug, ads and premium report false, there is no tracking
 * id, and view, activity and lifecycle callbacks do nothing. postToActivity returns false without
 * running the runnable.
 */
package com.selrovio.barometer;

import android.app.Activity;
import android.view.View;

public class BarometerApp extends BarometerApplication
{
    /**
     * Casts the shared application instance and throws ClassCastException if it is another
     * subclass.
     */
    public static BarometerApp getInstance()
    {
        return (BarometerApp)BarometerApplication.getInstance();
    }

    public boolean isDebugBuild() { return false; }
    public boolean isAdEnabled() { return false; }
    public boolean isPremium() { return false; }

    public String getTrackingId() { return null; }
    public void onAppStart() { }

	public void onViewClicked(View v) { }
	public void onViewHidden(View v) { }
	public void onViewShown(View v) { }
	public void onActivityStart(Activity a) { }
	public void onActivityStop(Activity a) { }
	public boolean postToActivity(Activity a, Runnable r) { return false; }
    public void onAppBackground() { }
    public void onAppForeground() { }
}
