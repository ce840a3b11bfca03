package com.selrovio.barometer;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import org.robolectric.RuntimeEnvironment;

import com.selrovio.utils.SerializableLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BuildSmokeTest {
    @Test
    public void resourcesAndLocationBundleRoundTrip() {
        assertEquals("Barometer", RuntimeEnvironment.getApplication().getString(R.string.app_name));
        Location loc = new Location("fused");
        loc.setLatitude(45.5);
        loc.setLongitude(7.25);
        loc.setAccuracy(12f);
        Location back = SerializableLocation.fromBundle(SerializableLocation.toBundle(loc));
        assertEquals(12f, back.getAccuracy(), 0f);
    }
}
