/*
 * Robolectric tests over the app's screens, run on the shared device that AppCase sets up. The
 * first test seeds a task, details and a company row, then walks every activity the manifest
 * declares. It starts each one with the extras from a table and checks either the listed view ids
 * or a visible text. The table must hold exactly one row per declared activity. The second test
 * follows the login screen's video player through leaving and returning to the screen, and through
 * its destruction. hasText searches a view tree for a piece of text.
 */
package by.pelroria.dark123us.tasktracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Every activity of the manifest opens, with the extras the app gives it, and shows the views it looks up.
 */
public class ActivitiesTest extends AppCase {

    @Test
    public void everyActivityOfTheManifestOpensWithItsViews() throws Exception {
        // The task's id is passed to the screens that open a single task. details and company give
        // those screens rows to read.
        long id = task("Осмотр", today(9, 0), 0, 53.9f, 27.56f).id;
        details(1);
        company("[[\"Счётчик\",\"number\"]]");
        String p = Constants.PARAM.IDTASK.name();
        // activity -> the ids it looks up, or else a text it shows; then the extras the app gives it
        Object[][] rows = {
                {"LoginActivity", "etEmail etPassword rlSend tvSend tvError llWait svVideo", null},
                {"MapsActivity", "frMaps frButtons frDetails frDialog btnTaskList mapView llLeft btnCalendar llRight"
                        + " rlLayers rlSettings rlMain rlLogout", null},
                {"TaskListActivity", "tvDate tvAll tvDone lvTaskList btnAddTask",
                        new Intent().putExtra(Constants.PARAM.CURDT.name(), today(12, 0))},
                {"TaskAddActivity", "edName edPhone edDetails edAddress btnDate btnTime", null},
                {"TaskEditActivity", "tvName tvAddress tvPhone tvDetails edComment llAddButtons llAnimation"
                        + " llMingasButton tvPrevStatus rlCurrentStatus tvCurrentStatus tvNextStatus imgAnimation",
                        new Intent().putExtra(p, id)},
                {"TemplateTaskActivity", "lvTemplateList", new Intent().putExtra(p, id)},
                {"SettingsActivity", "tvVersion rbQuality25 rbQuality50 rbQuality75 rbQuality100", null},
                {"SettingsMapActivity", "rbgMap rbMapGoogle rbMapOffline", null},
                {"SettingsTrackerActivity", "tvStartStop tvSettingsTrackerStatus tvSettingsTrackerPosition"
                        + " tvSettingsTrackerPositionSpeed tvSettingsTrackerPositionSat tvSettingsTrackerPositionTime"
                        + " tvSettingsTrackerAngle tvSettingsTrackerDistance tvSettingsTrackerTime", null},
                {"ImageActivity", "ivMain", new Intent().putExtra(ImageActivity.IMAGE_NAME, "img_1")},
                {"NeedUpdateActivity", "=Пожалуйста, обновите приложение", null},
                {"DrawCanvasActivity", "=Сохранить", null},
                {"vdutils.CheckAccessActivity", "lvAccessDenied btnGoSettings", new Intent()
                        .putExtra("CLASS", MapsActivity.class.getName()).putExtra("PERMISSIONS", Constants.PERMISSIONS)},
                {"vdphotoimage.VdPhotoActivity", "", null},
                {"vdphotoimage.VdImageViewActivity", "ivPhoto btnBack", null},
        };
        Map<String, Object[]> byClass = new HashMap<>();
        for (Object[] row : rows) {
            String name = (String) row[0];
            // Keys are full class names, so they match ActivityInfo.name. A name containing a dot
            // is taken relative to by.pelroria.dark123us, and any other name relative to the app's
            // package. For example, vdutils.CheckAccessActivity becomes
            // by.pelroria.dark123us.vdutils.CheckAccessActivity.
            byClass.put(name.contains(".") ? "by.pelroria.dark123us." + name : App.class.getPackage().getName() + "." + name, row);
        }
        ActivityInfo[] declared = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // Equal counts together with the lookup below mean the test fails if an activity is added
        // to the manifest without a row, or if a row remains for an activity that is gone.
        assertEquals(rows.length, declared.length);
        for (ActivityInfo info : declared) {
            Object[] row = byClass.get(info.name);
            assertNotNull("no row for " + info.name, row);
            // A null cell means no extras. setClass points the intent at the activity under test.
            Intent intent = row[2] == null ? new Intent() : (Intent) row[2];
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.name);
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(cls, intent.setClass(app, cls)).setup();
            // Runs the main-looper tasks posted during startup before the views are inspected.
            idle();
            Activity activity = controller.get();
            String views = (String) row[1];
            View content = activity.findViewById(android.R.id.content);
            // A leading '=' marks a text check: the rest must appear in some TextView under the
            // content view. This covers screens built in code without ids, such as
            // NeedUpdateActivity.
            if (views.startsWith("=")) {
                assertTrue(info.name + " shows " + views, hasText(content, views.substring(1)));
            } else {
                // Even an empty id list requires the content view to have a child. The single
                // empty piece that "" splits into is skipped below, as for VdPhotoActivity.
                assertTrue(info.name, ((ViewGroup) content).getChildCount() > 0);
                for (String view : views.split(" ")) {
                    if (view.isEmpty()) continue;
                    // getIdentifier gives 0 for a name the app does not define, so an id that was
                    // misspelt or removed shows up as a failed lookup.
                    int viewId = app.getResources().getIdentifier(view, "id", app.getPackageName());
                    assertNotNull(info.name + " has " + view, activity.findViewById(viewId));
                }
            }
            // Each activity is taken down before the next one starts, so screens do not pile up on
            // the device.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void loginVideoPlaysAgainOnReturnAndIsReleasedWithTheScreen() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        // The player is read from the activity's private field mp.
        ShadowMediaPlayer video = shadowOf((MediaPlayer) ReflectionHelpers.getField(login.get(), "mp"));
        assertEquals(ShadowMediaPlayer.State.STARTED, video.getState());
        video.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT); // as a device's player throws
        // After leaving and returning to the screen, the video must be playing again.
        login.pause().stop().restart().start().resume();
        assertEquals(ShadowMediaPlayer.State.STARTED, video.getState());
        login.pause().stop().destroy();
        // END is the state after release, so destroying the screen must release the player.
        assertEquals(ShadowMediaPlayer.State.END, video.getState());
    }

    static boolean hasText(View view, String text) {
        // The search is depth-first and returns on the first TextView whose text contains the
        // target. Button extends TextView, so button labels count too, as with
        // DrawCanvasActivity's Save.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }
}
