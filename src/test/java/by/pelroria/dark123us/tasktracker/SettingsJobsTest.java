/*
 * Exercises the three settings screens through Robolectric. The general screen covers
 * image-quality radio buttons, links to the other two screens, the mailed log report and cache
 * clearing. The offline-map screen's rows follow .sqlite files under osmdroid in external storage,
 * and the tracker screen has a start/stop control. Quality is saved from one activity instance and
 * read back in a new one, so the check goes through the stored preferences rather than view state.
 */
package by.pelroria.dark123us.tasktracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import by.pelroria.dark123us.tasktracker.Models.Settings;

/**
 * The settings screens' jobs: 14 (settings), 15 (offline maps) and 16 (tracker settings), and their rules.
 */
public class SettingsJobsTest extends AppCase {

    /**
     * The cast is unchecked, so the id must name a RadioButton in the activity's layout.
     */
    static boolean checked(Activity activity, int id) {
        return ((RadioButton) activity.findViewById(id)).isChecked();
    }

    /**
     * Consumes one entry of the activity's started-activity queue.
     */
    static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void job14_qualityIsSavedAndShownAgainTheReportIsMailedAndClearCacheCloses() throws Exception {
        ActivityController<SettingsActivity> first = Robolectric.buildActivity(SettingsActivity.class).setup();
        assertEquals("2.4.4", text(first.get(), R.id.tvVersion));
        // Nothing is stored yet, so the 100% option is the one checked.
        assertTrue("a new install keeps photos at 100%", checked(first.get(), R.id.rbQuality100));
        // The click alone stores Q25; a freshly loaded Settings sees it with no separate save
        // step.
        first.get().findViewById(R.id.rbQuality25).performClick();
        assertEquals(Settings.QUALITY.Q25, new Settings(app).load().getQualityImage());
        // The first screen is fully torn down so the second builds its radio state only from what
        // was stored.
        first.pause().stop().destroy();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(checked(settings, R.id.rbQuality25));
        assertFalse(checked(settings, R.id.rbQuality100));
        settings.onSettingsTracker(null);
        assertEquals(SettingsTrackerActivity.class.getName(), started(settings));
        settings.onSettingsMap(null);
        assertEquals(SettingsMapActivity.class.getName(), started(settings));

        // The logged line must reach the report either in the mail text or in the attached log, so
        // both are joined before searching.
        App.getLog().e("report-line-14"); // the app logs errors to the daily file
        settings.onSendReport(null);
        // onSendReport starts a chooser for result; the ACTION_SEND mail is the chooser's
        // EXTRA_INTENT.
        ShadowActivity.IntentForResult chooser = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent mail = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("TaskTracker 2.4.4 log", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // When no stream is attached, only the mail text is searched.
        String sent = mail.getStringExtra(Intent.EXTRA_TEXT)
                + (log == null ? "" : new String(Files.readAllBytes(new File(log.getPath()).toPath()), "UTF-8"));
        assertTrue(sent, sent.contains("report-line-14"));

        settings.onClearCache(null);
        assertTrue(settings.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void job15_offlineMapRowsSelectLoadCancelAndDelete() throws Exception {
        // A 1024-byte minsk17.sqlite makes the MINSK_17 row count as downloaded, so its button
        // reads Удалить while every other row reads Загрузить.
        File minsk = new File(Environment.getExternalStorageDirectory(), "osmdroid/minsk17.sqlite");
        minsk.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(minsk)) {
            out.write(new byte[1024]);
        }
        SettingsMapActivity screen = Robolectric.buildActivity(SettingsMapActivity.class).setup().get();
        SettingsOfflineMap maps = screen.offlineMap;
        for (String name : SettingsOfflineMap.mapNames) {
            SettingsOfflineMap.OfflineMap row = maps.offlineMaps.get(name);
            // BELARUS_9 is the row selected by default.
            assertEquals(name, name.equals("BELARUS_9"), row.rbtnSelect.isChecked());
            assertEquals(name, name.equals("MINSK_17") ? "Удалить" : "Загрузить", row.btnLoad.getText().toString());
            // Native graphics mode gives real layout, so each button must have a width and fit its
            // label on one line.
            assertTrue(name + " shows its button", row.btnLoad.getWidth() > 0 && row.btnLoad.getLineCount() == 1);
        }

        // The rows' select buttons act as one group: picking BELARUS_12 unchecks every other row.
        maps.offlineMaps.get("BELARUS_12").rbtnSelect.performClick();
        for (String name : SettingsOfflineMap.mapNames)
            assertEquals(name, name.equals("BELARUS_12"), maps.offlineMaps.get(name).rbtnSelect.isChecked());

        SettingsOfflineMap.OfflineMap belarus11 = maps.offlineMaps.get("BELARUS_11");
        // The first click starts a download (label Отмена, progress bar visible); the second
        // cancels it, restoring Загрузить and hiding the bar.
        belarus11.btnLoad.performClick();
        assertEquals("Отмена", belarus11.btnLoad.getText().toString());
        assertEquals(View.VISIBLE, belarus11.bar.getVisibility());
        belarus11.btnLoad.performClick();
        assertEquals("Загрузить", belarus11.btnLoad.getText().toString());
        assertEquals(View.INVISIBLE, belarus11.bar.getVisibility());

        SettingsOfflineMap.OfflineMap minsk17 = maps.offlineMaps.get("MINSK_17");
        // Clicking a downloaded map deletes its file; the same button then offers loading, and a
        // further click starts a download.
        minsk17.btnLoad.performClick();
        assertFalse(minsk.exists());
        assertEquals("Загрузить", minsk17.btnLoad.getText().toString());
        minsk17.btnLoad.performClick();
        assertEquals("Отмена", minsk17.btnLoad.getText().toString());
    }

    @Test
    public void job16_trackerButtonShowsStartAndThenTheCheckingStatus() {
        SettingsTrackerActivity tracker = Robolectric.buildActivity(SettingsTrackerActivity.class).setup().get();
        assertEquals("Запустить трекер", text(tracker, R.id.tvStartStop));
        tracker.findViewById(R.id.tvStartStop).performClick();
        assertEquals("Проверка…", text(tracker, R.id.tvSettingsTrackerStatus));
    }

    @Test
    public void rules_unknownQualityIs100AFolderIsNoMapAndTheStopLabel() {
        // QUALITY is written straight to the package's default preference file; Q33 names no
        // QUALITY constant, so the screen falls back to 100%.
        new by.pelroria.dark123us.vdutils.VdSettings(app).setConfig(app.getPackageName() + "_preferences")
                .savePrefences("QUALITY", "Q33");
        assertTrue(checked(Robolectric.buildActivity(SettingsActivity.class).setup().get(), R.id.rbQuality100));

        // mkdirs makes belarus9.sqlite a directory, which isLoadMap treats as not downloaded, just
        // as it treats a name outside the map list.
        new File(Environment.getExternalStorageDirectory(), "osmdroid/belarus9.sqlite").mkdirs();
        SettingsOfflineMap maps = Robolectric.buildActivity(SettingsMapActivity.class).setup().get().offlineMap;
        assertFalse(maps.isLoadMap(app, "BELARUS_9"));
        assertFalse(maps.isLoadMap(app, "ATLANTIS"));
        assertEquals("Загрузить", maps.offlineMaps.get("BELARUS_9").btnLoad.getText().toString());

        SettingsTrackerActivity tracker = Robolectric.buildActivity(SettingsTrackerActivity.class).setup().get();
        // Forcing serviceIsStarting and calling init again switches the label to the stop text; a
        // click still shows the checking status.
        tracker.serviceIsStarting = true;
        tracker.init();
        assertEquals("Остановить трекер", text(tracker, R.id.tvStartStop));
        tracker.findViewById(R.id.tvStartStop).performClick();
        assertEquals("Проверка…", text(tracker, R.id.tvSettingsTrackerStatus));
    }
}
