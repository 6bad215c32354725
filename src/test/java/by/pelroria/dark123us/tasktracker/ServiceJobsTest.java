/*
 * Drives the app's services directly through Robolectric service controllers and checks what each
 * one starts, stops, stores or posts. `command` builds the intent whose PARAM.ACTION extra the
 * services read. `next` pops one entry from the application shadow's started or stopped service
 * queue, so each check consumes entries in the order the service issued them. The GPS test calls
 * Host.servers() before ServicePosition is created so its tracker login can be awaited, while the
 * sync-rule test calls noServer() first.
 */
package by.pelroria.dark123us.tasktracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.util.List;

import by.pelroria.dark123us.tasktracker.Constants.ACTION;
import by.pelroria.dark123us.tasktracker.Constants.PARAM;
import by.pelroria.dark123us.tasktracker.Service.ServicePosition;
import by.pelroria.dark123us.tasktracker.Service.ServiceSync;
import by.pelroria.dark123us.tasktracker.Service.VdForegroundService;
import by.pelroria.dark123us.tasktracker.Tables.Photo;
import by.pelroria.dark123us.tasktracker.Tables.Point;
import by.pelroria.dark123us.tasktracker.Tables.Sync;
import by.pelroria.dark123us.vdsensor.VdLocationService;
import by.pelroria.dark123us.vdsensor.VdPosition;

/**
 * The services' jobs: 21 (the foreground service) and 23 (GPS points from vdsensor become Point rows); then the
 * rules they rest on (ACTION and PARAM fallbacks, the foreground service's repeats, ServiceSync's ids).
 */
public class ServiceJobsTest extends AppCase {

    /**
     * Sets only the PARAM.ACTION extra, keyed by the enum name; the rules test shows that
     * ACTION.getAction reads this extra before the intent's own action string.
     */
    static Intent command(ACTION action) {
        return new Intent().putExtra(PARAM.ACTION.name(), action.name());
    }

    /**
     * Each call removes one entry from the chosen queue and returns that component's class name,
     * or null once the queue is empty.
     */
    String next(boolean started) {
        Intent intent = started ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void job21_loginStartsSyncAndPositionInTheForegroundAndLogoutStopsThem() {
        // create() runs only onCreate; each startCommand below passes a start id one higher than
        // the last (1, 2, 3), as a running service would receive.
        ServiceController<VdForegroundService> controller = Robolectric.buildService(VdForegroundService.class).create();
        ShadowService service = shadowOf(controller.get());
        // A first LOGIN must start ServiceSync and then ServicePosition, in that order, and put
        // this service in the foreground with notification id 133 on a high-importance channel.
        controller.withIntent(command(ACTION.LOGIN)).startCommand(0, 1);
        assertEquals(ServiceSync.class.getName(), next(true));
        assertEquals(ServicePosition.class.getName(), next(true));
        Notification notification = service.getLastForegroundNotification();
        assertEquals(133, service.getLastForegroundNotificationId());
        assertEquals("TaskTracker", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Синхронизация задач и трекер включены", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat_name, notification.getSmallIcon().getResId());
        assertFalse(service.isForegroundStopped());
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                app.getSystemService(NotificationManager.class).getNotificationChannel("TaskTracker").getImportance());

        // A repeated LOGIN while both services already run must start nothing, so the started
        // queue stays empty.
        controller.withIntent(command(ACTION.LOGIN)).startCommand(0, 2);
        assertNull("a second LOGIN starts nothing", next(true));

        // LOGOUT stops both services in the same order, leaves the foreground with the
        // notification removed, and the service stops itself.
        controller.withIntent(command(ACTION.LOGOUT)).startCommand(0, 3);
        assertEquals(ServiceSync.class.getName(), next(false));
        assertEquals(ServicePosition.class.getName(), next(false));
        assertTrue(service.isForegroundStopped());
        assertTrue(service.getNotificationShouldRemoved());
        assertTrue(service.isStoppedBySelf());
    }

    @Test
    public void job23_sendPointFromVdsensorIsStoredAsAPointAndTheTrackerLogsInWithTheDevicesImei() throws Exception {
        // The tracking server must be up before ServicePosition is created, because creating it
        // both sends START_LISTEN to VdLocationService and logs the tracker in with the device's
        // IMEI.
        Host.servers();
        ServiceController<ServicePosition> controller = Robolectric.buildService(ServicePosition.class).create();
        Intent listen = shadowOf(app).getNextStartedService();
        assertEquals(VdLocationService.class.getName(), listen.getComponent().getClassName());
        assertEquals("START_LISTEN", listen.getStringExtra("ACTION"));
        assertTrue(Host.tracking.awaitLogins(1, 5000));
        assertEquals(Host.IMEI, Host.tracking.imei());

        VdPosition position = new VdPosition();
        position.lat = 53.9045f;
        position.lng = 27.5615f;
        position.sat = 9;
        position.speed = 42;
        position.dtGps = 1_700_000_000_000L;
        // Any broadcast action other than SEND_POINT, here SEND_CHANGES, must leave the Point
        // table empty; the same position sent as SEND_POINT then yields exactly one row with every
        // field carried over.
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

        // Destroying ServicePosition must stop the location service it started on create.
        controller.destroy();
        assertEquals(VdLocationService.class.getName(), next(false));
    }

    /**
     * Packs the position into a vdsensor BROADCAST intent limited to this package and adds the
     * ACTION extra; idle() follows so the receiver runs before the caller queries the table.
     */
    void sendPoint(String action, VdPosition position) {
        app.sendBroadcast(position.getIntent(new Intent(by.pelroria.dark123us.vdsensor.Constants.BROADCAST)
                .setPackage(app.getPackageName()).putExtra("ACTION", action)));
        idle();
    }

    @Test
    public void rules_actionAndParamFallBackToEmptyAndUnknown() {
        // Worked cases: a STOP intent carrying a LOGIN extra gives LOGIN, so the extra wins.
        // Without the extra the intent action is used. An extra that matches no constant exactly,
        // such as "login", gives EMPTY rather than falling back to the action. Empty and null
        // intents give EMPTY. PARAM names are matched case-sensitively, and unknown or null names
        // give UNKNOWN.
        assertEquals(ACTION.LOGIN, ACTION.getAction(new Intent(ACTION.STOP.name()).putExtra(PARAM.ACTION.name(), "LOGIN")));
        assertEquals(ACTION.STOP, ACTION.getAction(new Intent(ACTION.STOP.name())));
        assertEquals(ACTION.EMPTY, ACTION.getAction(command(ACTION.LOGIN).putExtra(PARAM.ACTION.name(), "login")));
        assertEquals(ACTION.EMPTY, ACTION.getAction(new Intent()));
        assertEquals(ACTION.EMPTY, ACTION.getAction(null));
        assertEquals(PARAM.MINOR_UPDATE, PARAM.getParam("MINOR_UPDATE"));
        assertEquals(PARAM.UNKNOWN, PARAM.getParam("minor"));
        assertEquals(PARAM.UNKNOWN, PARAM.getParam(null));
    }

    @Test
    public void rules_foregroundStopBeforeStartRestartAndTheMingasIcon() {
        // Set before the service is created so its notification uses ic_stat_mingas instead of
        // ic_stat_name.
        Constants.USE_MODIFY = Constants.MODIFY.MINGAS;
        ServiceController<VdForegroundService> controller = Robolectric.buildService(VdForegroundService.class).create();
        // Nothing runs before START, so STOP adds nothing to the stopped queue.
        controller.withIntent(command(ACTION.STOP)).startCommand(0, 1);
        assertNull("STOP before a start stops nothing", next(false));
        controller.withIntent(command(ACTION.START)).startCommand(0, 2);
        // RESTART stops both services and starts them again while the foreground service keeps
        // running, so the started queue holds two pairs: one from START and one from RESTART.
        controller.withIntent(command(ACTION.RESTART)).startCommand(0, 3);
        assertFalse("RESTART keeps the service running", shadowOf(controller.get()).isStoppedBySelf());
        assertEquals(ServiceSync.class.getName(), next(false));
        assertEquals(ServicePosition.class.getName(), next(false));
        for (int i = 0; i < 2; i++) {
            assertEquals(ServiceSync.class.getName(), next(true));
            assertEquals(ServicePosition.class.getName(), next(true));
        }
        assertEquals(R.drawable.ic_stat_mingas, shadowOf(controller.get()).getLastForegroundNotification().getSmallIcon().getResId());
        // A null intent, as a sticky service gets when the system restarts it, still returns
        // START_STICKY.
        assertEquals(Service.START_STICKY, controller.get().onStartCommand(null, 0, 4));
    }

    @Test
    public void rules_serviceSyncNeedsATaskIdAndAKnownTask() throws Exception {
        noServer();
        ServiceController<ServiceSync> sync = Robolectric.buildService(ServiceSync.class).create();
        assertEquals(Service.START_STICKY, sync.get().onStartCommand(null, 0, 1));
        // Id 0 stands for no task id and 99 matches no stored task; for either, TAKE_PHOTO and
        // TEMPLATE_UPDATE must store no Photo and queue no Sync row.
        for (long id : new long[]{0, 99}) {
            sync.get().onStartCommand(command(ACTION.TAKE_PHOTO).putExtra(PARAM.IDTASK.name(), id)
                    .putExtra(PARAM.NAME.name(), "img_1"), 0, 2);
            sync.get().onStartCommand(command(ACTION.TEMPLATE_UPDATE).putExtra(PARAM.IDTASK.name(), id)
                    .putExtra(PARAM.TEMPLATE.name(), "{}"), 0, 3);
        }
        // Fires scheduled timer work and drains the looper so any deferred handling has run before
        // the tables are counted.
        timers.triggerActions();
        idle();
        assertEquals(0, App.getDb().query(Photo.class).count());
        assertEquals(0, App.getDb().query(Sync.class).count());
        sync.destroy();
    }
}
