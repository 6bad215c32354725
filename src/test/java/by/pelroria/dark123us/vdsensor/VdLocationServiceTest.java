/*
 * Tests VdLocationService directly under Robolectric. Its actions go in through onStartCommand;
 * the tests read the broadcasts it sends on Constants.BROADCAST and the listeners left in the
 * shadow LocationManager. Covered are listening on chosen providers, turning a simulated fix into
 * a point broadcast, reporting provider status and switching to the passive provider. The rest
 * cover stopping, setting up a log file, announcing provider changes and running without location
 * permission.
 */
package by.pelroria.dark123us.vdsensor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import by.pelroria.dark123us.vdutils.VdFiles;
import by.pelroria.dark123us.vdutils.VdLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class VdLocationServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast received since the last start call, in arrival order.
     */
    private final List<Intent> got = new ArrayList<>();
    private ShadowLocationManager locations;
    private ServiceController<VdLocationService> controller;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Constants.PERMISSIONS);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter(Constants.BROADCAST));
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Created but not started; each test feeds its actions in through start.
        controller = Robolectric.buildService(VdLocationService.class).create();
    }

    /**
     * Sets the ACTION extra, runs the command and idles the main looper so broadcasts are
     * delivered. Returns the last broadcast, or null if the action sent none.
     */
    private Intent start(Constants.ACTION action, Intent extras) {
        got.clear();
        controller.get().onStartCommand(extras.putExtra(Constants.PARAM.ACTION.name(), action.name()), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return got.isEmpty() ? null : got.get(got.size() - 1);
    }

    private static String action(Intent intent) {
        return intent.getStringExtra(Constants.PARAM.ACTION.name());
    }

    /**
     * Speed is 10 m/s and the satellite count travels in the extras bundle, so the tests can check
     * both conversions. VdAsyncGetPositionTest reuses this helper.
     */
    static Location location(String provider, float accuracy, long time) {
        Location l = new Location(provider);
        l.setLatitude(53.5);
        l.setLongitude(27.25);
        l.setAccuracy(accuracy);
        l.setTime(time);
        l.setSpeed(10);
        Bundle extras = new Bundle();
        extras.putInt("satellites", 7);
        l.setExtras(extras);
        return l;
    }

    @Test
    public void job30_listenPassiveStatStopAndLog() throws Exception {
        // MINTIME and MINDISTANCE become the gps request's interval and minimum distance.
        Intent listen = new Intent().putExtra(Constants.PARAM.USE_GPS.name(), true)
                .putExtra(Constants.PARAM.MINTIME.name(), 5000).putExtra(Constants.PARAM.MINDISTANCE.name(), 20);
        assertEquals("STARTING_LISTEN", action(start(Constants.ACTION.START_LISTEN, listen)));
        // USE_GPS alone registers exactly one gps listener.
        assertEquals(1, locations.getLocationUpdateListeners("gps").size());
        assertEquals(5000, locations.getLocationRequests("gps").get(0).getIntervalMillis());
        assertEquals(20f, locations.getLocationRequests("gps").get(0).getMinUpdateDistanceMeters(), 0);

        locations.simulateLocation(location("gps", 5, 1000));
        shadowOf(Looper.getMainLooper()).idle();
        Intent point = got.get(got.size() - 1);
        assertEquals("SEND_POINT", action(point));
        // The point broadcast is limited to this app's package.
        assertEquals(app.getPackageName(), point.getPackage());
        VdPosition p = VdLocation.getPositionIntent(point);
        assertEquals(53.5f, p.lat, 0);
        // 10 m/s times 3.6 gives 36 km/h.
        assertEquals(36, p.speed);
        // The satellite count comes from the "satellites" extra.
        assertEquals(7, p.sat);
        // dtGps carries the fix time, 1000, unchanged.
        assertEquals(1000, p.dtGps);
        assertEquals("gps", p.provider);

        Intent stat = start(Constants.ACTION.REQUEST_STAT, new Intent());
        assertEquals("RESPONSE_STAT", action(stat));
        // The stat arrays run in parallel: index i of each refers to providers[i], so positions
        // are looked up by name rather than assumed.
        List<String> providers = Arrays.asList(stat.getStringArrayExtra(Constants.PARAM.PROVIDERS.name()));
        int gps = providers.indexOf("gps"), network = providers.indexOf("network");
        assertTrue(stat.getBooleanArrayExtra(Constants.PARAM.PROVIDERS_ENABLED.name())[gps]);
        // Network is reported disabled here while gps is enabled.
        assertFalse(stat.getBooleanArrayExtra(Constants.PARAM.PROVIDERS_ENABLED.name())[network]);
        assertTrue(stat.getStringArrayExtra(Constants.PARAM.PROVIDERS_LOCATION.name())[gps].contains("prov=gps"));
        // A provider with no known fix is described as "position unknown"; gps has one from the
        // fix above.
        assertEquals("position unknown", stat.getStringArrayExtra(Constants.PARAM.PROVIDERS_LOCATION.name())[network]);
        // The stat also echoes the USE_GPS flag from the listen request.
        assertTrue(stat.getBooleanExtra(Constants.PARAM.USE_GPS.name(), false));

        assertEquals("STARTING_PASSIVE", action(start(Constants.ACTION.START_PASSIVE, new Intent())));
        // Passive mode replaces the gps listener with one on the passive provider.
        assertEquals(0, locations.getLocationUpdateListeners("gps").size());
        assertEquals(1, locations.getLocationUpdateListeners("passive").size());
        assertEquals("STOPING_LISTEN", action(start(Constants.ACTION.STOP_LISTEN, new Intent())));
        // STOP_LISTEN leaves no listener on any provider.
        assertEquals(0, locations.getLocationUpdateListeners().size());

        // SET_LOG writes under the app files directory in gpslog/, in the file named by
        // VdLog.getFilename(), and that file must hold the initlog line.
        start(Constants.ACTION.SET_LOG, new Intent().putExtra(Constants.PARAM_LOG.TAG.name(), "gps")
                .putExtra(Constants.PARAM_LOG.PATH.name(), "gpslog/").putExtra(Constants.PARAM_LOG.DEBUG.name(), true));
        byte[] log = VdFiles.loadFromFile(VdFiles.getFilesDir(app) + "gpslog/", VdLog.getFilename());
        assertTrue(new String(log, "UTF-8").contains("initlog"));
    }

    @Test
    public void providerListWinsOverFlagsAndChangesAreBroadcast() {
        Intent listen = new Intent().putExtra(Constants.PARAM.USE_GPS.name(), true)
                .putStringArrayListExtra(Constants.PARAM.PROVIDERS.name(), new ArrayList<>(Arrays.asList("network", "passive")));
        start(Constants.ACTION.START_LISTEN, listen);
        assertEquals(0, locations.getLocationUpdateListeners("gps").size());
        assertEquals(1, locations.getLocationUpdateListeners("network").size());
        // Turning network on makes the service broadcast SEND_CHANGES, naming the provider and its
        // new state.
        locations.setProviderEnabled("network", true);
        shadowOf(Looper.getMainLooper()).idle();
        Intent change = got.get(got.size() - 1);
        assertEquals("SEND_CHANGES", action(change));
        assertEquals("network", change.getStringExtra(Constants.PARAM.PROVIDER.name()));
        assertTrue(change.getBooleanExtra(Constants.PARAM.PROVIDER_ENABLED.name(), false));
        // Destroying the service removes every listener it registered.
        controller.destroy();
        assertEquals(0, locations.getLocationUpdateListeners().size());
    }

    @Test
    public void withoutLocationPermissionNothingIsRegistered() {
        // Only fine location is denied. Both starts must then send no broadcast at all and
        // register nothing.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertNull(start(Constants.ACTION.START_LISTEN, new Intent().putExtra(Constants.PARAM.USE_GPS.name(), true)));
        assertNull(start(Constants.ACTION.START_PASSIVE, new Intent()));
        assertEquals(0, locations.getLocationUpdateListeners().size());
    }
}
