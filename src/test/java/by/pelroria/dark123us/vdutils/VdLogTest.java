/*
 * Checks VdLog and Logger under Robolectric. A VdLog built with a context writes messages to
 * logcat and to a daily file under path(), and clear and sendEmail act on those files. The builder
 * decides which levels reach logcat and which reach the file. Logger writes a file only with debug
 * on and a context. The helpers read today's file and search captured logcat output.
 */
package by.pelroria.dark123us.vdutils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class VdLogTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Gives an empty string when today's file does not exist, so the "not contains" checks also
     * pass when nothing was written.
     */
    private static String today(String dir) throws Exception {
        File f = new File(dir, VdLog.getFilename());
        return f.exists() ? new String(VdFiles.loadFromFile(f.getPath()), "UTF-8") : "";
    }

    /**
     * Matches by substring over every captured log line, so each message text used here is
     * distinct.
     */
    private static boolean logcat(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.msg.contains(text)) return true;
        return false;
    }

    @Test
    public void job36_dailyFileClearAndEmail() throws Exception {
        VdLog log = new VdLog.Builder().setContext(app).setDebug(true).setTAG("app").build();
        log.d("first line");
        log.e(new IllegalStateException("boom"));
        String dir = log.path();
        assertTrue(today(dir).contains("first line"));
        assertTrue(today(dir).contains("java.lang.IllegalStateException: boom"));

        long now = VdDate.getDate();
        VdFiles.saveToFile(dir, VdLog.getFileName(VdDate.addDays(now, -1)), "yesterday");
        VdFiles.saveToFile(dir, VdLog.getFileName(VdDate.addDays(now, -2)), "old");
        VdFiles.saveToFile(dir, "job_x.log", "other");
        // clear(2) keeps today's and yesterday's files and deletes both the two-day-old file and
        // job_x.log; sorting makes the comparison independent of listing order.
        log.clear(2);
        List<String> kept = VdFiles.ls(dir);
        Collections.sort(kept);
        assertEquals(Arrays.asList(VdLog.getFileName(VdDate.addDays(now, -1)), VdLog.getFilename()), kept);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // sendEmail starts a chooser for result with REQUEST_EMAIL. The wrapped ACTION_SEND intent
        // carries the recipients and a file whose content equals today's log.
        log.sendEmail(activity, new String[]{"boss@example.com"}, "report", "body", null);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(VdLog.REQUEST_EMAIL, chooser.requestCode);
        Intent mail = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"boss@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(today(dir), new String(VdFiles.loadFromFile(attached.getPath()), "UTF-8"));
    }

    @Test
    public void levelsAreCumulativeAndWarningsStayOutOfTheFile() throws Exception {
        // With warning on and error off, logcat gets w and i but not d or e, and the file gets i
        // but not w; an info-level log later gets i but not w.
        VdLog warn = new VdLog.Builder().setContext(app).setWarning(true).setError(false).setPathSave("w/").build();
        warn.d("d-line");
        warn.w("w-line");
        warn.i("tag", "i-line");
        warn.e("e-line");
        assertEquals(Arrays.asList(false, true, true, false),
                Arrays.asList(logcat("d-line"), logcat("w-line"), logcat("i-line"), logcat("e-line")));
        assertFalse(today(warn.path()).contains("w-line"));
        assertTrue(today(warn.path()).contains("i-line"));
        VdLog info = new VdLog.Builder().setInfo(true).build();
        info.clear(); // no context, no log folder: nothing to delete
        info.w("info-w");
        info.i("tag", "info-i");
        assertFalse(logcat("info-w"));
        assertTrue(logcat("info-i"));
    }

    @Test
    public void loggerWritesOnlyWhenDebugAndGivenAContext() throws Exception {
        // With debug false nothing is logged. Without a context, or through the static d, lines
        // reach logcat but no file is written under lg/.
        String dir = VdFiles.getFilesDir(app) + "lg/";
        new Logger(false, app, "lg/", "tag", false).d("tag", "quiet");
        new Logger(true).d("tag", "no file");
        Logger.d("tag", "static", true);
        assertEquals("", today(dir));
        assertTrue(logcat("no file") && logcat("static") && !logcat("quiet"));
        // Debug on with a context writes the line and the exception's class and message to the
        // file.
        Logger logger = new Logger(true, app, "lg/", "tag", false);
        logger.d("tag", "debug line");
        logger.e("tag", "error line", new RuntimeException("why"));
        assertTrue(today(dir).contains("debug line"));
        assertTrue(today(dir).contains("java.lang.RuntimeException: why"));
    }
}
