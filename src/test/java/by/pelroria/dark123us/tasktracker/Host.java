package by.pelroria.dark123us.tasktracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.server.RestServer;
import stubs.server.TrackingServer;

/**
 * The host's part, for the tests and the start: the permissions the user grants, the device's IMEI and media
 * decoder (raw/video's info for Robolectric's MediaPlayer) and, on request, the two servers' stand-ins
 * with the app pointed at them.
 */
public final class Host {
    public static RestServer rest;
    public static TrackingServer tracking;
    /** The device's IMEI, as its phone state gives it. */
    public static final String IMEI = "356938035643809";

    private Host() {
    }

    public static Application device() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] requested = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(requested);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        return app;
    }

    /**
     * Starts both stand-ins on this machine and points the app's settings at them.
     */
    public static void servers() throws Exception {
        rest = new RestServer().start();
        tracking = new TrackingServer().start();
        Constants.BASE_URL = rest.baseUrl();
        System.setProperty("tasktracker.tracker_host", tracking.host());
        System.setProperty("tasktracker.tracker_port", String.valueOf(tracking.port()));
        System.setProperty("vdutils.store_url", rest.baseUrl() + "store/apps/details");
    }

    public static void stopServers() {
        if (rest != null) rest.stop();
        if (tracking != null) tracking.stop();
        rest = null;
        tracking = null;
    }
}
