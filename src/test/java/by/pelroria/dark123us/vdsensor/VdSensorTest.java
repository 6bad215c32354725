/*
 * Checks, under Robolectric, the device-state helpers of VdSensor and the position choosers of
 * VdLocation by setting shadow system services and then reading the results back. The first test
 * drives one application context through network, location-provider, battery, device-id and
 * last-known-location state in turn, and each block relies on the shadows set just before it. The
 * second test builds VdPosition values by hand and probes isBest and isGood at accuracy and age
 * boundaries.
 */
package by.pelroria.dark123us.vdsensor;

import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class VdSensorTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a NetworkInfo whose detailed and coarse states both follow the connected flag;
     * subtype is 0 and availability is true, so only type and connection vary.
     */
    private static NetworkInfo net(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /**
     * The coordinate is fixed, so cases differ only in dop and age; dtGps is counted back from the
     * current clock, e.g. age 60000 gives a fix one minute old.
     */
    private static VdPosition pos(int dop, long age) {
        VdPosition p = new VdPosition();
        p.lat = 53.5f;
        p.lng = 27.25f;
        p.dop = dop;
        p.dtGps = System.currentTimeMillis() - age;
        return p;
    }

    @Test
    public void job32_networkLocationBatteryImeiAndBestPosition() {
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Wi-Fi is connected while the active network is mobile, and both checks still pass, so
        // isConnectedViaWifi does not need Wi-Fi to be the active network.
        cm.setNetworkInfo(TYPE_WIFI, net(TYPE_WIFI, true));
        cm.setActiveNetworkInfo(net(TYPE_MOBILE, true));
        assertTrue(VdSensor.isConnectedViaWifi(app));
        assertTrue(VdSensor.isConnectedViaGPRS(app));
        cm.setActiveNetworkInfo(null);
        cm.setNetworkInfo(TYPE_WIFI, net(TYPE_WIFI, false));
        assertFalse(VdSensor.isConnectedViaWifi(app));
        assertFalse(VdSensor.isConnectedViaGPRS(app));

        ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        lm.setProviderEnabled("gps", false);
        lm.setProviderEnabled("network", false);
        // With both providers off, neither isLocationEnabled reports on; enabling only network
        // turns both on, so either provider is enough.
        assertFalse(VdSensor.isLocationEnabled(app) || VdLocation.isLocationEnabled(app));
        lm.setProviderEnabled("network", true);
        assertTrue(VdSensor.isLocationEnabled(app) && VdLocation.isLocationEnabled(app));

        // statusBattery reports level over scale as a percentage: 45 / 50 = 0.9, giving 90, and
        // the USB plug value sets usbCharge but not acCharge.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        VdSensor.Battery battery = VdSensor.statusBattery(app);
        assertTrue(battery.isCharging && battery.usbCharge && !battery.acCharge);
        assertEquals(90f, battery.procent, 0.001);

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
        // getImei returns null while READ_PHONE_STATE is missing, even with a device id set, and
        // returns the id once it is granted.
        assertNull(VdSensor.getImei(app));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("358240051111110", VdSensor.getImei(app));

        long now = System.currentTimeMillis();
        lm.setLastKnownLocation("gps", VdLocationServiceTest.location("gps", 5, now - 60000));
        lm.setLastKnownLocation("network", VdLocationServiceTest.location("network", 30, now));
        // With the fresh network fix at 30 the network fix is chosen over the minute-old gps fix
        // at 5; at 80 getBestPosition falls back to gps, while getCurrentLocation returns network
        // both times.
        assertEquals("network", VdLocation.getBestPosition(app).provider);
        assertEquals("network", VdLocation.getCurrentLocation(app).provider);
        lm.setLastKnownLocation("network", VdLocationServiceTest.location("network", 80, now));
        assertEquals("gps", VdLocation.getBestPosition(app).provider);
        assertEquals("network", VdLocation.getCurrentLocation(app).provider);
    }

    @Test
    public void bestAndGoodPositionRules() {
        // unknown has only default fields; as the best it is replaced by an accurate position, and
        // as a candidate it does not replace one.
        VdPosition accurate = pos(10, 60000), unknown = new VdPosition();
        assertFalse(VdLocation.isBest(accurate, null));
        assertFalse(VdLocation.isBest(accurate, unknown));
        assertTrue(VdLocation.isBest(null, accurate));
        assertTrue(VdLocation.isBest(unknown, accurate));
        // A newer candidate at dop 40 replaces a dop 10 best, but one at dop 80 does not unless
        // the best is 400000 ms old or itself rough at dop 60. An older candidate wins only
        // against a rough best: dop 30 beats 60, but dop 5 does not beat 10.
        assertTrue("newer and within accuracy", VdLocation.isBest(accurate, pos(40, 0)));
        assertFalse("newer but rough", VdLocation.isBest(accurate, pos(80, 0)));
        assertTrue("newer and the best is stale", VdLocation.isBest(pos(10, 400000), pos(80, 0)));
        assertTrue("newer and the best is rough", VdLocation.isBest(pos(60, 60000), pos(90, 0)));
        assertTrue("older but finer than a rough best", VdLocation.isBest(pos(60, 0), pos(30, 60000)));
        assertFalse("older", VdLocation.isBest(accurate, pos(5, 120000)));

        // The dop limit is inclusive (30 passes, 31 fails), a 6000 ms old fix fails a 5000 ms
        // limit, and unknown or null positions fail.
        assertTrue(VdLocation.isGood(pos(30, 1000), 30, 5000));
        assertFalse(VdLocation.isGood(pos(31, 1000), 30, 5000));
        assertFalse(VdLocation.isGood(pos(30, 6000), 30, 5000));
        assertFalse(VdLocation.isGood(unknown, 30, 5000));
        assertFalse(VdLocation.isGood(null, 30, 5000));
    }
}
