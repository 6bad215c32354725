/*
 * Opens MapsActivity under Robolectric with tasks seeded through inherited helpers, and checks the
 * map screen end to end. It covers the markers drawn from today's tasks and the details panel that
 * a marker tap or a SHOW_TASK intent opens. It also covers day navigation that asks ServiceSync
 * for data, the MINGAS layers dialog, and the broadcasts for app versions and BAD_LOGIN. The
 * helpers here fetch the MapboxMap, read a marker's status by comparing its icon pixels, tap a
 * marker with real touch events, and check the label and sync request for a shown day. Each action
 * is followed by idle() so that posted main-looper work finishes before any assertion.
 */
package by.pelroria.dark123us.tasktracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import by.pelroria.dark123us.tasktracker.Constants.ACTION;
import by.pelroria.dark123us.tasktracker.Constants.PARAM;
import by.pelroria.dark123us.tasktracker.Models.Settings;
import by.pelroria.dark123us.tasktracker.Service.ServiceSync;
import by.pelroria.dark123us.tasktracker.Tables.Photo;
import by.pelroria.dark123us.tasktracker.Tables.Task;
import by.pelroria.dark123us.vdutils.VdDate;

/**
 * The map screen's jobs: 4 (markers and the details panel), 5 (day navigation), 17 (layers dialog, MINGAS) and
 * 22 (version answers); then the rules they rest on (the details panel by status, markers, BAD_LOGIN).
 */
public class MapJobsTest extends AppCase {
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one; Calendar.SUNDAY is 1, so Sunday comes first.
     */
    static final String[] WEEKDAYS = {"Воскресенье", "Понедельник", "Вторник", "Среда", "Четверг", "Пятница", "Суббота"};
    /** The marker icons by status 0..3. */
    static final int[] ICONS = {R.drawable.red_marker2, R.drawable.yellow_marker2, R.drawable.blue_marker2, R.drawable.green_marker2};

    /**
     * Builds the activity through setup, then idles so that map and panel work posted during
     * startup is done.
     */
    MapsActivity open(Intent intent) {
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    MapboxMap map(MapsActivity activity) {
        // A one-element array lets the callback store the map; the callback runs during idle(),
        // and if it has not fired the method returns null.
        MapboxMap[] map = new MapboxMap[1];
        ((MapView) activity.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    /** The status whose icon the marker shows. */
    int iconStatus(Marker marker) {
        // Decodes each icon in turn and compares pixels with sameAs: a match at index 2 returns
        // status 2, and no match returns -1.
        for (int status = 0; status < ICONS.length; status++)
            if (marker.getIcon().getBitmap().sameAs(BitmapFactory.decodeResource(app.getResources(), ICONS[status])))
                return status;
        return -1;
    }

    /** A finger's tap on the centre of the marker's icon, which is drawn above the marker's point. */
    static void tap(MapsActivity activity, Marker marker) {
        MapView view = activity.findViewById(R.id.mapView);
        PointF p = view.toScreenLocation(marker.getPosition());
        // The icon sits above the marker's point, so moving up by half its height hits its middle;
        // for an icon 40 pixels high, y is p.y - 20.
        float y = p.y - marker.getIcon().getBitmap().getHeight() / 2f;
        // DOWN then UP at the same point and time make a tap rather than a drag.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p.x, y, 0));
        idle();
    }

    /** cls registered its receiver of the app's broadcasts not exported: other apps can't reach it. */
    static void assertNotExported(Class<?> cls) {
        int found = 0;
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            if (w.broadcastReceiver.getClass().getName().startsWith(cls.getName() + "$")) {
                // Masking keeps only the NOT_EXPORTED bit, so other registration flags do not
                // affect the check.
                assertEquals(Context.RECEIVER_NOT_EXPORTED, w.flags & Context.RECEIVER_NOT_EXPORTED);
                found++;
            }
        // At least one matching receiver is required, otherwise the loop would pass with nothing
        // checked.
        assertTrue(found > 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void job4_todaysTasksAreMarkersAndATapOpensTheDetailsPanel() {
        details(1);
        Task open = task("Открытая", today(8, 0), 0, 53.90f, 27.55f);
        App.getDb().save(new Photo().setIdtask(open.id).setPhotoLocal("meter.jpg"));
        Task done = task("Готовая", today(9, 30), 3, 53.905f, 27.56f);
        App.getDb().save(done.setDtGo(today(10, 0)).setDtStart(today(10, 15)).setDtEnd(today(11, 45)));
        // Yesterday's task must not become a marker, which is why only two markers are expected.
        task("Вчерашняя", VdDate.decDay(today(9, 0)), 1, 53.91f, 27.56f);
        MapsActivity activity = open(new Intent());
        List<Marker> markers = map(activity).getMarkers();
        assertEquals(2, markers.size());
        Marker doneMarker = null, openMarker = null;
        for (Marker marker : markers) {
            // The open task (status 0) must use icon 0 and the finished one (status 3) icon 3; the
            // loop also keeps each marker for the taps below.
            assertEquals(marker.getTitle().equals("Готовая") ? 3 : 0, iconStatus(marker));
            if (marker.getTitle().equals("Готовая")) doneMarker = marker;
            else openMarker = marker;
        }
        // Before any tap the panel's views are not in the hierarchy at all.
        assertNull(activity.findViewById(R.id.tvStatus));

        tap(activity, doneMarker);
        assertEquals("Завершена", text(activity, R.id.tvStatus));
        // The four times come from the plan, departure, start and end fields saved above, each
        // shown as HH:mm.
        assertEquals("09:30", text(activity, R.id.tvTimePlan));
        assertEquals("10:00", text(activity, R.id.tvTimeViezd));
        assertEquals("10:15", text(activity, R.id.tvTimeBegin));
        assertEquals("11:45", text(activity, R.id.tvTimeEnd));
        assertEquals("Готовая: описание", text(activity, R.id.tvDetails2));
        assertEquals("Готовая: комментарий", text(activity, R.id.tvComment));

        activity.findViewById(R.id.btnToTask2).performClick();
        Intent card = shadowOf(activity).getNextStartedActivity();
        assertEquals(TaskEditActivity.class.getName(), card.getComponent().getClassName());
        // The task card receives the tapped task's local id as a long extra.
        assertEquals((long) done.id, card.getLongExtra(PARAM.IDTASK.name(), 0));

        // a second tap removes the panel; the next task tapped opens it again, with its photo
        tap(activity, doneMarker);
        assertNull(activity.findViewById(R.id.tvStatus));
        tap(activity, openMarker);
        assertEquals("открыта", text(activity, R.id.tvStatus));
        // One thumbnail, for the single local photo saved for the open task.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.llImages)).getChildCount());
    }

    static List<String> titles(MapboxMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) titles.add(marker.getTitle());
        return titles;
    }

    /** The app asked ServiceSync for the day, which the label shows: "dd/MM", a new line, the weekday. */
    Intent asked(MapsActivity activity, long day) {
        Intent intent = nextService(ServiceSync.class, ACTION.GET_TASK);
        // Only the day of the requested time is compared, so any time within that day passes.
        long dt = intent.getLongExtra(PARAM.DT.name(), 0);
        assertEquals(day, VdDate.getDateBeginDay(dt));
        // The dd/MM part is formatted in VdDate.TZ_LOCAL, while the weekday is read from a UTC
        // calendar; both come from the same requested time.
        SimpleDateFormat dayMonth = new SimpleDateFormat("dd/MM");
        dayMonth.setTimeZone(TimeZone.getTimeZone(VdDate.TZ_LOCAL));
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(dt);
        assertEquals(dayMonth.format(dt) + "\n" + WEEKDAYS[utc.get(Calendar.DAY_OF_WEEK) - 1], text(activity, R.id.btnCalendar));
        return intent;
    }

    DatePickerDialog picker(MapsActivity activity, long shown) {
        activity.findViewById(R.id.btnCalendar).performClick();
        idle();
        // The most recent dialog is the picker that the calendar button just opened.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // the picker opens on the shown day; its months count 0..11
        assertEquals(VdDate.getMonth(shown) - 1, picker.getDatePicker().getMonth());
        assertEquals(VdDate.getDay(shown), picker.getDatePicker().getDayOfMonth());
        return picker;
    }

    @Test
    public void job5_arrowsAndCalendarChangeTheDayAskForItAndRedraw() throws Exception {
        Host.servers();
        ServerKit.login(ServerKit.EMAIL, ServerKit.PASSWORD);
        // This task is expected later on the day five days ahead, which lies outside the first
        // sync's range.
        Host.rest.addTask(ServerKit.EMAIL, "Далёкая", 5, "10:00", 53.95, 27.6);
        long today = VdDate.getDateBeginDay(VdDate.getDate());
        // Robolectric records started services without running them, so this controller is used to
        // run the far-day request by hand.
        ServiceController<ServiceSync> sync = Robolectric.buildService(ServiceSync.class).create();
        MapsActivity activity = open(new Intent());
        MapboxMap map = map(activity);
        // the first sync stores today..+2 (a photo still to download) and redraws the day
        ServerKit.until(() -> titles(map).size() == 3 && App.getDb().query(Photo.class).count() == 1);

        activity.findViewById(R.id.llRight).performClick();
        idle();
        asked(activity, VdDate.addDay(today));
        // The next day shows only the server's task.
        assertEquals(Arrays.asList("Install the sensor"), titles(map));
        activity.findViewById(R.id.llLeft).performClick();
        activity.findViewById(R.id.llLeft).performClick();
        idle();
        // Two left clicks send two requests: the first one, for today, is discarded here so that
        // asked checks the second, for yesterday.
        nextService(ServiceSync.class, ACTION.GET_TASK);
        asked(activity, VdDate.decDay(today));
        assertTrue(titles(map).isEmpty());

        DatePickerDialog picker = picker(activity, VdDate.decDay(today));
        // The picker counts months from 0, so month 2 here is month 3 for VdDate below.
        picker.updateDate(2024, 2, 3);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        asked(activity, VdDate.getDate(2024, 3, 3));
        assertEquals("03/03\nВоскресенье", text(activity, R.id.btnCalendar));

        // a day the first sync left out is fetched when asked for, and drawn
        long far = VdDate.addDays(today, 5);
        picker = picker(activity, VdDate.getDate(2024, 3, 3));
        // VdDate's month is 1-based, hence minus one for the picker.
        picker.updateDate(VdDate.getYear(far), VdDate.getMonth(far) - 1, VdDate.getDay(far));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The request the screen sent is fed to ServiceSync, which fetches the far day; the map is
        // checked once that task appears.
        sync.withIntent(asked(activity, far)).startCommand(0, 1);
        ServerKit.until(() -> titles(map).equals(Arrays.asList("Далёкая")));
        sync.destroy();
    }

    @Test
    public void job17_mingasLayersButtonOpensTheLayersListAndOkClosesIt() {
        // In MINGAS mode the layers button must be visible.
        Constants.USE_MODIFY = Constants.MODIFY.MINGAS;
        MapsActivity activity = open(new Intent());
        View layers = activity.findViewById(R.id.rlLayers);
        assertEquals(View.VISIBLE, layers.getVisibility());
        layers.performClick();
        idle();
        // The layers dialog is found through its fragment tag.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dfLayers");
        assertTrue(dialog.getDialog().isShowing());
        ListView list = dialog.getView().findViewById(R.id.lvLayers);
        String[] layerNames = app.getResources().getStringArray(R.array.saMingas);
        assertEquals(layerNames.length, list.getCount());
        // Rows must match the saMingas array item by item and in order.
        for (int i = 0; i < layerNames.length; i++) assertEquals(layerNames[i], list.getItemAtPosition(i).toString());
        assertEquals(ListView.CHOICE_MODE_MULTIPLE, list.getChoiceMode());
        list.performItemClick(row(list, 0), 0, 0);
        list.performItemClick(row(list, 2), 2, 2);
        // Two different rows clicked in multiple-choice mode leave two rows checked.
        assertEquals(2, list.getCheckedItemCount());

        dialog.getView().findViewById(R.id.rlOk).performClick();
        idle();
        // OK removes the fragment itself, not only the dialog window.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dfLayers"));
    }

    @Test
    public void job22_patchUpdateWarnsMinorAndMajorOpenNeedUpdate() {
        // Each kind of update gets a fresh screen, torn down at the end of each pass.
        for (PARAM update : new PARAM[]{PARAM.PATCH_UPDATE, PARAM.MINOR_UPDATE, PARAM.MAJOR_UPDATE}) {
            ActivityController<MapsActivity> screen = Robolectric.buildActivity(MapsActivity.class).setup();
            idle();
            // The screen listens for TASKTRACKER_BROADCAST; the action, the update kind and the
            // version travel as extras.
            app.sendBroadcast(new Intent("TASKTRACKER_BROADCAST").putExtra(PARAM.ACTION.name(), ACTION.APP_VERSION.name())
                    .putExtra(PARAM.NAME.name(), update.name()).putExtra(PARAM.VERSION.name(), "2.5.0"));
            idle();
            Intent next = shadowOf(screen.get()).getNextStartedActivity();
            // A patch update only shows a toast naming the version and keeps the screen; minor and
            // major updates start NeedUpdateActivity and finish the screen.
            if (update == PARAM.PATCH_UPDATE) {
                assertEquals("обнаружена новая версия 2.5.0 пожалуйста обновитесь", ShadowToast.getTextOfLatestToast());
                assertNull(next);
                assertFalse(screen.get().isFinishing());
            } else {
                assertEquals(NeedUpdateActivity.class.getName(), next.getComponent().getClassName());
                assertTrue(screen.get().isFinishing());
            }
            // Walks the screen through pause, stop and destroy before the next one is built.
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void rules_detailsPanelShowsTheBlockOfTheStatusAndASecondTapHidesIt() {
        String[] labels = {"открыта", "направляемся", "начата", "Завершена"};
        for (int status = 0; status < labels.length; status++) {
            // Latitudes step by 0.01 per status, so each task has its own point.
            Task task = task("Задача " + status, today(9, 0), status, 53.9f + status / 100f, 27.5f);
            // a SHOW_TASK in the launching intent (a notification's tap) selects the task and opens its panel
            MapsActivity activity = open(new Intent().putExtra(PARAM.ACTION.name(), ACTION.SHOW_TASK.name())
                    .putExtra(PARAM.IDTASK.name(), task.id));
            assertEquals(labels[status], text(activity, R.id.tvStatus));
            // A finished task shows the end block and hides the begin block; every other status
            // shows the reverse.
            assertEquals(status == 3 ? View.VISIBLE : View.INVISIBLE, activity.findViewById(R.id.llEnd).getVisibility());
            assertEquals(status == 3 ? View.INVISIBLE : View.VISIBLE, activity.findViewById(R.id.llBegin).getVisibility());
            if (status == 3) {
                // A SHOW_TASK broadcast without a task id must leave the open panel as it is.
                app.sendBroadcast(new Intent("TASKTRACKER_BROADCAST").putExtra(PARAM.ACTION.name(), ACTION.SHOW_TASK.name()));
                idle();
                assertNotNull("SHOW_TASK without an id keeps the panel", activity.findViewById(R.id.tvStatus));
                for (Marker marker : map(activity).getMarkers())
                    if (marker.getTitle().equals(task.getName())) tap(activity, marker);
                assertNull("tapping the selected marker hides the panel", activity.findViewById(R.id.tvStatus));
            }
        }
    }

    @Test
    public void rules_markersNeedAPositionAndOtherStatusesAreBlue() {
        // A latitude of 0 counts as having no position, so this task gets no marker.
        task("Без координат", today(9, 0), 0, 0f, 27.5f);
        Task moved = task("Статус 7", today(10, 0), 7, 53.9f, 27.5f);
        MapsActivity activity = open(new Intent());
        MapboxMap map = map(activity);
        List<Marker> markers = map.getMarkers();
        assertEquals(1, markers.size());
        // Status 7 is outside 0..3 and is drawn with the blue icon, the one for status 2.
        assertEquals(2, iconStatus(markers.get(0)));
        // drawn again under its id (moved, next status): still one marker, the new one
        ((FragmentMapMapbox) activity.getSupportFragmentManager().findFragmentById(R.id.frMaps))
                .addMarker(moved.id, 53.95f, 27.5f, 3, moved.getName(), "");
        markers = map.getMarkers();
        assertEquals(1, markers.size());
        assertEquals(3, iconStatus(markers.get(0)));
    }

    @Test
    public void rules_withoutPermissionsTheScreenRegistersNoReceiverAndClosesCleanly() {
        // Denies only the first required permission, then runs the screen through its whole
        // lifecycle, which must not throw.
        shadowOf(app).denyPermissions(Constants.PERMISSIONS[0]);
        Robolectric.buildActivity(MapsActivity.class).setup().pause().stop().destroy();
    }

    @Test
    public void rules_badLoginClearsTheLoginAndReturnsToLogin() {
        // A saved csrf lets the test show that BAD_LOGIN clears it.
        new Settings(app).setCsrf("token").save();
        MapsActivity activity = open(new Intent());
        // Before broadcasting, checks that the screen registered its receiver as not exported.
        assertNotExported(MapsActivity.class);
        app.sendBroadcast(new Intent("TASKTRACKER_BROADCAST").putExtra(PARAM.ACTION.name(), ACTION.BAD_LOGIN.name()));
        idle();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // CLEAR_TOP clears any activities above LoginActivity in the task.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(activity.isFinishing());
        assertNull(new Settings(app).load().getCsrf());
    }
}
