/*
 * Tests the path from a task added on the server to a notification and then to the map. Starting
 * VdForegroundService with a LOGIN action starts ServiceSync, and the test builds that service
 * from the intent it was started with. The test then adds a 12:00 task on the host and advances
 * the timers until a notification appears. It checks the UPDATE_DB broadcast's new ids and the
 * notification's title and intent. Finally it checks that sending the intent selects the task's
 * marker in MapsActivity and shows its planned time.
 */
package by.pelroria.dark123us.tasktracker.Service;

import static by.pelroria.dark123us.tasktracker.ServerKit.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import by.pelroria.dark123us.tasktracker.Constants.ACTION;
import by.pelroria.dark123us.tasktracker.Constants.PARAM;
import by.pelroria.dark123us.tasktracker.Host;
import by.pelroria.dark123us.tasktracker.MapsActivity;
import by.pelroria.dark123us.tasktracker.R;
import by.pelroria.dark123us.tasktracker.ServerCase;
import by.pelroria.dark123us.tasktracker.ServerKit;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import io.reactivex.schedulers.TestScheduler;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

/** Job 20: a task added on the server gives a notification; tapping it shows the task on the map. */
public class VdForegroundServiceServerTest extends ServerCase {
    /**
     * Held so tearDown can destroy the service the test created.
     */
    private ServiceController<ServiceSync> sync;

    @After
    public void tearDown() {
        if (sync != null) sync.destroy();
    }

    @Test
    public void job20_newTaskNotification() throws Exception {
        // Logs in first, so the services find a session in the settings.
        ServerKit.login(ServerKit.EMAIL2, ServerKit.PASSWORD2);
        Robolectric.buildService(VdForegroundService.class, new Intent()
                .putExtra(PARAM.ACTION.name(), ACTION.LOGIN.name())).create().startCommand(0, 1);
        // Set after the login service starts but before ServiceSync is created, so ServiceSync's
        // version check takes the parked scheduler.
        TestScheduler timers = ServerKit.timers();
        // Uses the very intent the foreground service started for ServiceSync, skipping any
        // others.
        sync = Robolectric.buildService(ServiceSync.class, ServerKit.nextStarted(ServiceSync.class)).create();
        // Task 201 appearing marks the end of the first pass, before the count of notifications is
        // taken.
        until(() -> ServerKit.task(201) != null);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        int before = notifications.size();

        long pk = Host.rest.addTask(ServerKit.EMAIL2, "Check the boiler", 0, "12:00", 53.9, 27.55);
        // 60 s per loop until a new notification is posted.
        until(() -> {
            timers.advanceTimeBy(60, TimeUnit.SECONDS);
            return notifications.size() > before;
        });
        long id = ServerKit.task(pk).getId();
        // every update of the database is told; one of them carries today's new task
        List<long[]> newIds = shadowOf(app).getBroadcastIntents().stream().filter(i -> ACTION.getAction(i) == ACTION.UPDATE_DB)
                .map(i -> i.getLongArrayExtra(PARAM.NEW_TASK_IDS.name())).filter(ids -> ids != null).collect(Collectors.toList());
        // Many UPDATE_DB broadcasts may be sent, but only one carries new task ids.
        assertEquals(1, newIds.size());
        assertArrayEquals(new long[]{id}, newIds.get(0));
        assertEquals(before + 1, notifications.size());
        Notification posted = notifications.getAllNotifications().stream()
                .filter(n -> "12:00 Check the boiler".equals(n.extras.getString(Notification.EXTRA_TITLE)))
                .findFirst().get();
        // The notification's intent carries the task's local id, not its server pk.
        assertEquals(id, shadowOf(posted.contentIntent).getSavedIntent().getLongExtra(PARAM.IDTASK.name(), 0));

        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        MapboxMap[] map = new MapboxMap[1];
        ((MapView) maps.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        // Waits until the map is ready and shows the one task.
        until(() -> map[0] != null && map[0].getMarkers().size() == 1);
        // Sending the notification's intent should select that task's marker.
        posted.contentIntent.send();
        until(() -> map[0].getSelectedMarkers().size() == 1);
        assertEquals("Check the boiler", map[0].getSelectedMarkers().get(0).getTitle());
        TextView plan = maps.getSupportFragmentManager().findFragmentById(R.id.frDetails).getView().findViewById(R.id.tvTimePlan);
        assertEquals("12:00", plan.getText().toString());
    }
}
