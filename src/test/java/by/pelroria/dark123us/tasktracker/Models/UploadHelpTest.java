/*
 * Tests UploadHelp's pass over photos that have a local file but no server url, using ServerCase's
 * servers. The computation scheduler is replaced by a TestScheduler, and a schedule hook counts
 * every Runnable RxJava schedules. Three photos start the test: one whose task has pk 101 and a
 * real image, one whose task has no pk, and one whose file name does not exist. The test then
 * checks that a 500 is retried after 60 s and that nothing reschedules itself for the photos that
 * cannot go. It also checks that a later upload() sends a photo once its task has a pk, and that a
 * 403 reports a bad login and leaves the photo for the next call.
 */
package by.pelroria.dark123us.tasktracker.Models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;

import by.pelroria.dark123us.tasktracker.App;
import by.pelroria.dark123us.tasktracker.Host;
import by.pelroria.dark123us.tasktracker.ServerCase;
import by.pelroria.dark123us.tasktracker.ServerKit;
import by.pelroria.dark123us.tasktracker.Tables.Photo;
import by.pelroria.dark123us.tasktracker.Tables.Task;
import by.pelroria.dark123us.vddb.VdDb;
import by.pelroria.dark123us.vdutils.VdDate;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/**
 * Job 19's last rule: with the queue empty, photos with a file but no server url are uploaded.
 */
public class UploadHelpTest extends ServerCase {
    private final TestScheduler timers = new TestScheduler();
    /**
     * An array so the hook lambda can increment it; it lets the test see whether any new work was
     * scheduled.
     */
    private final int[] scheduled = {0};
    private VdDb db;

    @Before
    public void setUp() throws Exception {
        RxJavaPlugins.setComputationSchedulerHandler(s -> timers);
        // Returns each Runnable unchanged, so the hook only counts.
        RxJavaPlugins.setScheduleHandler(r -> {
            scheduled[0]++;
            return r;
        });
        db = App.getDb();
        // UploadHelp's api takes its session from the settings, so the login must come before it
        // is built.
        ServerKit.login(ServerKit.EMAIL, ServerKit.PASSWORD);
    }

    @Test
    public void photosWithoutUrlAreUploadedWhenTheQueueIsEmpty() throws Exception {
        Task onServer = new Task().setName("on server").setPk(101).setDt(VdDate.getDate());
        Task local = new Task().setName("not posted yet").setDt(VdDate.getDate());
        db.save(onServer);
        db.save(local);
        Photo waitsForPk = photo(local, file());
        Photo noFile = photo(onServer, "img_gone");
        Photo ready = photo(onServer, file());
        int[] badLogins = {0};
        UploadHelp upload = new UploadHelp().setContext(app).setDb(db).setLog(App.getLog())
                .setApi(new RestHelp().setContext(app).setLog(App.getLog()).setSettings(App.getSettings()).getApi())
                .setBadLogin(() -> badLogins[0]++);

        // A 5xx answer is retried after 60 s.
        Host.rest.failNext(1);
        upload.upload();
        await(() -> posts() == 1);
        // The url is still empty here because the 500 is only retried once the clock moves 60 s.
        settle();
        assertNull(url(ready));
        timers.advanceTimeBy(60, TimeUnit.SECONDS);
        await(() -> url(ready) != null);
        assertTrue(Host.rest.requests().contains("POST /photoupload/ -> 201"));
        assertNotNull(Host.rest.file(url(ready)));

        // The photos that cannot be sent yet wait: no pass picks them up again by itself.
        settle();
        // With the two leftover photos unsendable, an hour of timers must schedule nothing new.
        int before = scheduled[0];
        timers.advanceTimeBy(1, TimeUnit.HOURS);
        settle();
        assertEquals(before, scheduled[0]);
        // Two posts: the one failed with 500 and its retry.
        assertEquals(2, posts());
        assertNull(url(waitsForPk));
        assertNull(url(noFile));

        // Once its task has a pk, the next pass sends it.
        db.save(local.setPk(102));
        upload.upload();
        await(() -> url(waitsForPk) != null);
        // The third post is the photo waiting for its task's pk; the photo with no file still goes
        // nowhere.
        assertEquals(3, posts());
        assertNull(url(noFile));

        // A 4xx answer is a bad login.
        Photo refused = photo(onServer, file());
        Host.rest.failNext(1, 403);
        upload.upload();
        await(() -> badLogins[0] == 1);
        assertNull(url(refused));
        // and leaves the next pass free to send it
        upload.upload();
        await(() -> url(refused) != null);
    }

    private String file() {
        // Saves a 40x30 bitmap through DataModel and returns the local name it was stored under.
        return new DataModel().setSettings(App.getSettings()).saveImage(app, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
    }

    private Photo photo(Task task, String name) {
        Photo photo = new Photo().setIdtask(task.getId()).setPhotoLocal(name).setType(1).setDate(VdDate.getDate());
        db.save(photo);
        return photo;
    }

    private String url(Photo photo) {
        // Reads the row again by id, since the upload writes the url to the stored row, not to the
        // test's object.
        return ((Photo) db.query(Photo.class).filterId(photo.getId()).first()).getPhoto();
    }

    private long posts() {
        // Counts every photo upload request, failed ones included.
        return Host.rest.requests().stream().filter(r -> r.startsWith("POST /photoupload/")).count();
    }

    /**
     * About 200 ms of idling the main looper and running due actions without moving the clock, so
     * work on other threads can finish.
     */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            timers.triggerActions();
            Thread.sleep(20);
        }
    }

    /**
     * Runs due timer actions on each poll, so work already due is not left waiting.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        ServerKit.until(() -> {
            timers.triggerActions();
            return done.getAsBoolean();
        });
    }
}
