package by.pelroria.dark123us.tasktracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.net.ServerSocket;
import java.util.List;

import by.pelroria.dark123us.tasktracker.Constants.ACTION;
import by.pelroria.dark123us.tasktracker.Constants.PARAM;
import by.pelroria.dark123us.tasktracker.Service.ServicePosition;
import by.pelroria.dark123us.tasktracker.Service.ServiceSync;
import by.pelroria.dark123us.tasktracker.Service.VdForegroundService;
import by.pelroria.dark123us.tasktracker.Tables.Point;
import by.pelroria.dark123us.vdsensor.VdLocationService;
import by.pelroria.dark123us.vdsensor.VdPosition;

/**
 * The services' jobs: 21 (the foreground service) and 23 (GPS points from vdsensor become Point rows).
 */
public class ServiceJobsTest extends AppCase {

    static Intent command(ACTION action) {
        return new Intent().putExtra(PARAM.ACTION.name(), action.name());
    }

    String next(boolean started) {
        Intent intent = started ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void job21_loginStartsSyncAndPositionInTheForegroundAndLogoutStopsThem() {
        ServiceController<VdForegroundService> controller = Robolectric.buildService(VdForegroundService.class).create();
        ShadowService service = shadowOf(controller.get());
        controller.withIntent(command(ACTION.LOGIN)).startCommand(0, 1);
        assertEquals(ServiceSync.class.getName(), next(true));
        assertEquals(ServicePosition.class.getName(), next(true));
        Notification notification = service.getLastForegroundNotification();
        assertEquals(133, service.getLastForegroundNotificationId());
        assertEquals("TaskTracker", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Синхронизация задач и трекер включены", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat_name, notification.getSmallIcon().getResId());
        assertFalse(service.isForegroundStopped());

        controller.withIntent(command(ACTION.LOGIN)).startCommand(0, 2);
        assertNull("a second LOGIN starts nothing", next(true));

        controller.withIntent(command(ACTION.LOGOUT)).startCommand(0, 3);
        assertEquals(ServiceSync.class.getName(), next(false));
        assertEquals(ServicePosition.class.getName(), next(false));
        assertTrue(service.isForegroundStopped());
        assertTrue(service.getNotificationShouldRemoved());
        assertTrue(service.isStoppedBySelf());
    }

    @Test
    public void job23_sendPointFromVdsensorIsStoredAsAPoint() throws Exception {
        String host = System.getProperty("tasktracker.tracker_host"), port = System.getProperty("tasktracker.tracker_port");
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("tasktracker.tracker_host", "127.0.0.1");
            System.setProperty("tasktracker.tracker_port", String.valueOf(closed.getLocalPort()));
        }
        try {
            ServiceController<ServicePosition> controller = Robolectric.buildService(ServicePosition.class).create();
            Intent listen = shadowOf(app).getNextStartedService();
            assertEquals(VdLocationService.class.getName(), listen.getComponent().getClassName());
            assertEquals("START_LISTEN", listen.getStringExtra("ACTION"));

            VdPosition position = new VdPosition();
            position.lat = 53.9045f;
            position.lng = 27.5615f;
            position.sat = 9;
            position.speed = 42;
            position.dtGps = 1_700_000_000_000L;
            sendPoint("SEND_CHANGES", position);
            assertEquals(0, App.getDb().query(Point.class).count());
            sendPoint("SEND_POINT", position);
            List<Point> points = App.getDb().query(Point.class).all();
            assertEquals(1, points.size());
            assertEquals(53.9045f, points.get(0).getLat(), 0);
            assertEquals(27.5615f, points.get(0).getLng(), 0);
            assertEquals(9, points.get(0).getSat());
            assertEquals(42, points.get(0).getSpeed());
            assertEquals(1_700_000_000_000L, points.get(0).getDtGps());

            controller.destroy();
            assertEquals(VdLocationService.class.getName(), next(false));
        } finally {
            restore("tasktracker.tracker_host", host);
            restore("tasktracker.tracker_port", port);
        }
    }

    void sendPoint(String action, VdPosition position) {
        app.sendBroadcast(position.getIntent(new Intent(by.pelroria.dark123us.vdsensor.Constants.BROADCAST)
                .setPackage(app.getPackageName()).putExtra("ACTION", action)));
        idle();
    }

    static void restore(String key, String value) {
        if (value == null) System.clearProperty(key);
        else System.setProperty(key, value);
    }
}
