/*
 * Starts the app in the host, sends one location fix and ten pressure readings, then draws the
 * decor view into an ARGB bitmap and writes it out as a PNG at full quality.
 */
package com.selrovio.barometer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): the app's launcher activity run in Robolectric, the host, with the stub servers up,
 * a pressure sensor giving readings, a location fix and the Geocoder naming it; writes what the screen shows to target/screenshot.png.
 * Not a test (its name keeps it out of the test run): mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(AppHost.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = AirportWeatherTest.HostGeocoder.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		AppHost host = new AppHost().start();
		host.sendLocation(45.07, 7.69);
		for (int i = 0; i < 10; i++) {
			host.sendPressure(985.4f);
		}
		View root = host.activity.get().getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, which follows the screen qualifier in
		// @Config.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The screenshot system property, when set, overrides the default output path; missing
		// parent folders are created.
		File out = new File(System.getProperty("screenshot", "target/screenshot.png"));
		out.getParentFile().mkdirs();
		try (FileOutputStream os = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("Screenshot: " + out.getAbsolutePath());
	}
}
