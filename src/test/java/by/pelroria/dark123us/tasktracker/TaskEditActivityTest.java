/*
 * Tests the task card against a running ServiceSync logged in to the REST server. Setup routes
 * RxJava's computation scheduler to a TestScheduler so timed work runs only on triggerActions,
 * logs in, creates the service and waits until task 101 and a Details row have been stored. Each
 * card action leaves a started-service intent on the card's shadow, which `deliver` hands to that
 * same ServiceSync. `await` then fires due timers and polls through ServerKit.until until the
 * queued Sync rows are posted and the server agrees.
 */
package by.pelroria.dark123us.tasktracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import by.pelroria.dark123us.tasktracker.Models.Settings;
import by.pelroria.dark123us.tasktracker.Service.ServiceSync;
import by.pelroria.dark123us.tasktracker.Tables.Details;
import by.pelroria.dark123us.tasktracker.Tables.Photo;
import by.pelroria.dark123us.tasktracker.Tables.StatusInfo;
import by.pelroria.dark123us.tasktracker.Tables.Sync;
import by.pelroria.dark123us.tasktracker.Tables.Task;
import by.pelroria.dark123us.vddb.VdDb;
import by.pelroria.dark123us.vdutils.VdDate;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/**
 * The task card with the sync service behind it, logged in to the REST stand-in (jobs 8 and 10).
 */
public class TaskEditActivityTest extends ServerCase {
    /**
     * Shared by every service in a test, since the handler is installed before ServiceSync is
     * created.
     */
    private final TestScheduler timers = new TestScheduler();
    private VdDb db;
    private ServiceController<ServiceSync> sync;

    @Before
    public void setUp() throws Exception {
        // The services' timers (version check, hourly refreshes, retries) wait; delays of 0 run.
        RxJavaPlugins.setComputationSchedulerHandler(s -> timers);
        db = App.getDb();
        ServerKit.login(ServerKit.EMAIL, ServerKit.PASSWORD);
        sync = Robolectric.buildService(ServiceSync.class).create();
        // Task 101 and the Details row arrive only from the server after login, and both tests
        // read them straight away.
        await(() -> task(101) != null && db.query(Details.class).first() != null);
    }

    @After
    public void tearDown() {
        // Each test gets a fresh ServiceSync from setUp, so the one from this test is destroyed
        // here.
        sync.destroy();
    }

    @Test
    public void statusButtonStepsTheTaskGoStartEnd() throws Exception {
        long id = task(101).getId();
        TaskEditActivity card = open(id).get();
        MapJobsTest.assertNotExported(TaskEditActivity.class);
        View button = card.findViewById(R.id.rlCurrentStatus);
        TextView current = card.findViewById(R.id.tvCurrentStatus);
        assertEquals("Направляемся", current.getText().toString());
        // Worked steps: click 1 gives status 1, the server task gains dt_go and the label becomes
        // Начата. Click 2 gives status 2, dt_start and Завершена. Click 3 gives status 3, dt_end
        // and an empty label, after which the button is disabled.
        String[] fields = {"dt_go", "dt_start", "dt_end"};
        String[] next = {"Начата", "Завершена", ""};
        for (int step = 1; step <= 3; step++) {
            assertTrue(button.isEnabled());
            button.performClick();
            deliver(card, Constants.ACTION.NEXT_STATUS);
            // Each click adds exactly one StatusInfo row for the task, and the single queued Sync
            // row, of type STATUS, points at it.
            List<StatusInfo> infos = db.query(StatusInfo.class).filter("idTask", id).all();
            assertEquals(step, infos.size());
            StatusInfo info = infos.get(step - 1);
            assertEquals(step, info.getIdStatus());
            Sync queued = (Sync) db.query(Sync.class).first();
            assertEquals("STATUS", queued.getTypeRequest());
            assertEquals(info.getId(), queued.getIdrow());
            String field = fields[step - 1];
            await(() -> db.query(Sync.class).count() == 0 && Host.rest.task(101).has(field));
            assertEquals(step, task(101).getStatus());
            // The label is updated by a delayed post on the main looper; two seconds of looper
            // time lets it run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(next[step - 1], current.getText().toString());
        }
        assertFalse(button.isEnabled());

        // The extra buttons toggle.
        View more = button(card, R.string.btnMore), extra = card.findViewById(R.id.llAddButtons);
        assertEquals(View.INVISIBLE, extra.getVisibility());
        more.performClick();
        assertEquals(View.VISIBLE, extra.getVisibility());
        more.performClick();
        assertEquals(View.INVISIBLE, extra.getVisibility());

        // A past task is read-only while the company allows no work in the past (tasks_in_past 0).
        long past = db.save(new Task().setName("old").setDt(VdDate.getDate() - 24 * 3600 * 1000L));
        TaskEditActivity old = open(past).get();
        assertFalse(old.findViewById(R.id.edComment).isEnabled());
        assertFalse(old.findViewById(R.id.rlCurrentStatus).isEnabled());
        Details details = (Details) db.query(Details.class).first();
        db.save(details.setTasksInPast(1));
        old = open(past).get();
        assertTrue(old.findViewById(R.id.edComment).isEnabled());
        assertTrue(old.findViewById(R.id.rlCurrentStatus).isEnabled());
    }

    @Test
    public void cameraPhotoIsSavedStoredAndUploaded() throws Exception {
        // With Q25 the saved photo must be a quality-25 JPEG, checked by comparing its first
        // quantization table with that of a reference image compressed at 25.
        App.getSettings().setQualityImage(Settings.QUALITY.Q25).save();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        // Registers an activity for ACTION_IMAGE_CAPTURE so the card finds a camera to start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        long id = task(101).getId();
        ActivityController<TaskEditActivity> opened = open(id);
        TaskEditActivity card = opened.get();

        button(card, R.string.btnPhoto).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(card).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The card must pass an EXTRA_OUTPUT uri for the camera to write to.
        Uri uri = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(uri);
        // The card is rebuilt (a rotation) while the camera is in front; the result comes to the new one.
        card = opened.recreate().get();
        while (shadowOf(card).getNextStartedService() != null) ; // what the old card sent on leaving
        // Robolectric's MediaStore gives the camera's picture at that uri as a 100x100 bitmap.
        card.onActivityResult(capture.requestCode, Activity.RESULT_OK, null);

        // The recreated card must still know the pending photo and send TAKE_PHOTO; its NAME extra
        // is the file name from which Photo derives both the full and thumbnail paths.
        Intent take = deliver(card, Constants.ACTION.TAKE_PHOTO);
        String name = take.getStringExtra(Constants.PARAM.NAME.name());
        Photo paths = new Photo();
        byte[] full = Files.readAllBytes(Paths.get(paths.getPathPhoto(app, name)));
        assertArrayEquals(quantization(jpeg(25)), quantization(full));
        Bitmap mini = BitmapFactory.decodeFile(paths.getPathMiniPhoto(app, name));
        // The 100x100 square source gives a thumbnail of exactly 200x200.
        assertEquals(200, mini.getWidth());
        assertEquals(200, mini.getHeight());

        // photoLocal holds the local name. Once the PHOTO row is posted, the photo field holds a
        // URL under the REST base URL, and the server has the file.
        Photo photo = (Photo) db.query(Photo.class).filter("photoLocal", name).first();
        assertEquals(id, photo.getIdtask());
        Sync queued = (Sync) db.query(Sync.class).first();
        assertEquals("PHOTO", queued.getTypeRequest());
        assertEquals(photo.getId(), queued.getIdrow());
        await(() -> db.query(Sync.class).count() == 0);
        String url = ((Photo) db.query(Photo.class).filterId(photo.getId()).first()).getPhoto();
        assertTrue(Host.rest.requests().contains("POST /photoupload/ -> 201"));
        assertTrue(url.startsWith(Host.rest.baseUrl()));
        assertNotNull(Host.rest.file(url));
    }

    /**
     * IDTASK carries the local row id, not the server pk; setup() takes the card through create,
     * start and resume.
     */
    private ActivityController<TaskEditActivity> open(long id) {
        return Robolectric.buildActivity(TaskEditActivity.class, new Intent(app, TaskEditActivity.class)
                .putExtra(Constants.PARAM.IDTASK.name(), id)).setup();
    }

    /**
     * Hands the service intent the card started over to the running ServiceSync. The main
     * looper is not run, so the rows it queues are still there when this returns.
     */
    private Intent deliver(Activity card, Constants.ACTION action) {
        // Takes the oldest intent the card started and fails unless it carries the expected
        // action.
        Intent intent = shadowOf(card).getNextStartedService();
        assertEquals(action, Constants.ACTION.getAction(intent));
        sync.get().onStartCommand(intent, 0, 1);
        return intent;
    }

    /**
     * Looks the task up by server pk; the result is null until ServiceSync has stored it.
     */
    private Task task(long pk) {
        return (Task) db.query(Task.class).filter("pk", pk).first();
    }

    /**
     * Returns the first view in the window matched by findViewsWithText for the string resource;
     * get(0) throws when none is shown.
     */
    private static View button(Activity a, int text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /**
     * A blank 10x10 bitmap is enough, since only the quantization table is compared, not the
     * pixels.
     */
    private static byte[] jpeg(int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    /**
     * The first quantization table (DQT segment): it depends only on the JPEG quality.
     */
    private static byte[] quantization(byte[] jpeg) {
        // Finds the DQT marker FF DB and copies 69 bytes: 2 marker, 2 length, 1 precision/id byte
        // and 64 entries of one 8-bit table. Returns null when no marker is found; if the file
        // ends early, copyOfRange pads with zeros.
        for (int i = 0; i + 1 < jpeg.length; i++)
            if (jpeg[i] == (byte) 0xFF && jpeg[i + 1] == (byte) 0xDB)
                return Arrays.copyOfRange(jpeg, i, i + 69);
        return null;
    }

    /**
     * Each poll first fires due timers, so retries and delayed sync steps advance between checks;
     * ServerKit.until decides how long to keep polling.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        ServerKit.until(() -> {
            timers.triggerActions();
            return done.getAsBoolean();
        });
    }
}
