/*
 * Tests the location wrapper under Robolectric by overriding its two engine callbacks, so that
 * whatever they receive is recorded in the engine list. The constructor is expected to hand over
 * the activity's asset manager first. After that, only fixes that arrive between start and stop
 * are forwarded. fix() simulates a GPS reading and advances the main looper so the listener runs.
 * The second test checks that changing the period or accuracy while running leaves one renewed
 * request in place, not two.
 */
package io.motive.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationManagerWrapperTest {
    Activity activity = Robolectric.setupActivity(Activity.class);
    ShadowLocationManager gps = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    /**
     * Records each engine callback in order: the asset manager first, then one double array per
     * forwarded fix.
     */
    List<Object> engine = new ArrayList<Object>();
    LocationManagerWrapper wrapper;

    @Before
    public void setUp() {
        // Built in setUp so that the asset manager handed over by the constructor lands in the
        // engine list before each test starts.
        wrapper = new LocationManagerWrapper(activity) {
            @Override
            public void instantiateAssetManager(AssetManager assetManager) { engine.add(assetManager); }

            @Override
            public void updateLocation(double latitude, double longitude, double altitude, double accuracy, double course, long time) {
                engine.add(new double[]{latitude, longitude, altitude, accuracy, course, time});
            }
        };
    }

    /**
     * Only latitude and time vary. Longitude, altitude and accuracy are fixed at -73.5, 30 and 8.
     */
    void fix(double latitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(-73.5);
        location.setAltitude(30);
        location.setAccuracy(8);
        location.setTime(time);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps.simulateLocation(location);
        // Advancing two seconds lets the looper deliver the simulated fix to any registered
        // listener.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void handsAssetManagerThenForwardsFixesWhileRunning() {
        // Removing the asset manager leaves only fix records in the list.
        assertSame(activity.getAssets(), engine.remove(0));
        wrapper.start();
        fix(45.5, 1700000000000L);
        wrapper.stop();
        // This fix comes after stop, so it is not forwarded, and the list keeps a single entry.
        fix(46.5, 1700000002000L);
        assertEquals(1, engine.size());
        // No bearing is set on the fix, so course arrives as 0.0. The millisecond time is stored
        // exactly in the double array.
        assertArrayEquals(new double[]{45.5, -73.5, 30, 8, 0.0, 1700000000000L}, (double[]) engine.get(0), 0);
    }

    @Test
    public void periodAndAccuracyRenewARunningRequest() {
        wrapper.start();
        // Changing the period while running replaces the request, and the new interval is 5000 ms.
        wrapper.setUpdatePeriod(5000);
        assertEquals(5000, request().getIntervalMillis());
        // The accuracy value becomes the request's minimum update distance in metres.
        wrapper.setAccuracy(50);
        assertEquals(50f, request().getMinUpdateDistanceMeters(), 0);
    }

    LocationRequest request() {
        // Asserting exactly one request shows that renewing replaces the old request rather than
        // adding another.
        List<LocationRequest> requests = gps.getLocationRequests(LocationManager.GPS_PROVIDER);
        assertEquals(1, requests.size());
        return requests.get(0);
    }
}
