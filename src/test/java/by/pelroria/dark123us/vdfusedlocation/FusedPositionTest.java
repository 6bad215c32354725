/*
 * A Robolectric test of FusedPosition against a shadow location manager, with positions reaching
 * the setOnPosition callback as VdPosition values. lastPosition delivers nothing while no
 * last-known fix exists, and delivers the stored gps fix once one is set. passiveListen then
 * delivers fixes from other providers until stopPassiveListen is called. Each simulated fix
 * arrives only after the main looper is idled.
 */
package by.pelroria.dark123us.vdfusedlocation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import by.pelroria.dark123us.vdsensor.VdPosition;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class FusedPositionTest {
    /**
     * Only the provider and latitude vary; longitude, accuracy 10 and the current time stay fixed.
     */
    private static Location fix(String provider, double lat) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(27.25);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test
    public void job35_lastPositionThenPassiveFixesUntilStopped() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        List<VdPosition> got = new ArrayList<>();
        FusedPosition fused = new FusedPosition(app).setOnPosition(got::add).lastPosition();
        // No last-known location is set yet, so lastPosition reports nothing.
        assertTrue(got.isEmpty());
        lm.setLastKnownLocation("gps", fix("gps", 53.5));
        fused.lastPosition().passiveListen();
        lm.simulateLocation(fix("network", 54.5));
        shadowOf(Looper.getMainLooper()).idle();
        fused.stopPassiveListen();
        // Sent after stopPassiveListen, so it must not reach the list, leaving two positions.
        lm.simulateLocation(fix("gps", 55.5));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, got.size());
        assertEquals(53.5f, got.get(0).lat, 0);
        assertEquals("network", got.get(1).provider);
        assertEquals(54.5f, got.get(1).lat, 0);
    }
}
