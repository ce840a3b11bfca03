/*
 * Base fragment that passes banner and background-permission requests to the hosting activity,
 * which must be a MainActivity or the cast fails. onReady, onReset and onRefresh are no-op hooks
 * for subclasses.
 */
package com.selrovio.barometer.chart;

import androidx.fragment.app.Fragment;

import com.selrovio.barometer.MainActivity;

public class BaseFragment extends Fragment
{

    public void enqueueBanner(MainActivity.BannerMessage msg)
    {
        MainActivity activity = (MainActivity) getActivity();
        activity.enqueueBanner(msg);
    }

    public void requestBackgroundPermission()
    {
        MainActivity activity = (MainActivity) getActivity();
        activity.onRequestBackgroundPermission();
    }

    public void onReady()
    {

    }

    public void onReset()
    {

    }

    public void onRefresh()
    {

    }

}
