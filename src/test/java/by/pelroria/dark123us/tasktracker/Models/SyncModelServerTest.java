/*
 * Tests SyncModel against the REST host: its download loop fills VdDb with tasks, details,
 * company, status info and photos, and its upload queue sends Sync rows made by local edits.
 * started logs in, swaps in test timers and builds the model with real io and main-thread
 * schedulers. It counts onUpdateDb calls in updates and badLogin calls in badLogins. The tests
 * then advance the timers in polling loops and check the database or the host's request log, whose
 * entries read like "PATCH /task/103 -> 200". tearDown closes the model before ServerCase stops
 * the servers.
 */
package by.pelroria.dark123us.tasktracker.Models;

import static by.pelroria.dark123us.tasktracker.ServerKit.ms;
import static by.pelroria.dark123us.tasktracker.ServerKit.task;
import static by.pelroria.dark123us.tasktracker.ServerKit.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;

import by.pelroria.dark123us.tasktracker.App;
import by.pelroria.dark123us.tasktracker.Constants;
import by.pelroria.dark123us.tasktracker.Constants.PARAM;
import by.pelroria.dark123us.tasktracker.Host;
import by.pelroria.dark123us.tasktracker.ServerCase;
import by.pelroria.dark123us.tasktracker.ServerKit;
import by.pelroria.dark123us.tasktracker.Tables.Company;
import by.pelroria.dark123us.tasktracker.Tables.Details;
import by.pelroria.dark123us.tasktracker.Tables.Photo;
import by.pelroria.dark123us.tasktracker.Tables.StatusInfo;
import by.pelroria.dark123us.tasktracker.Tables.Sync;
import by.pelroria.dark123us.tasktracker.Tables.Task;
import by.pelroria.dark123us.vddb.VdDb;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.server.RestServer;

/** Jobs 18 (background sync) and 19 (upload queue) through SyncModel, wired as ServiceSync wires it. */
public class SyncModelServerTest extends ServerCase {
    private VdDb db;
    private SyncModel model;
    private TestScheduler timers;
    /**
     * Written by the model's callbacks and read by the until loops that wait on them.
     */
    private int updates, badLogins;

    @Before
    public void setUp() throws Exception {
        db = App.getDb();
    }

    @After
    public void tearDown() {
        if (model != null) model.close();
    }

    /**
     * Logs in, starts the model and waits for its first pass (tasks, details, company). The code
     * subscribes its timers on the io threads, so the tests advance them in a loop.
     */
    private void started(String email, String password) throws Exception {
        // Must come first: the login puts the csrf and cookies into the settings that load() then
        // reads.
        ServerKit.login(email, password);
        // Set before init so that init's version check takes the parked scheduler and every later
        // timer takes this one.
        timers = ServerKit.timers();
        model = new SyncModel().setLog(App.getLog()).setContext(app).setSettings(App.getSettings().load())
                .setDb(db).setIo(Schedulers.io()).setMainThread(AndroidSchedulers.mainThread())
                .setBadLogin(() -> badLogins++).setOnUpdateDb(() -> updates++).init();
        model.start();
        // The first pass counts as done only when one update was reported and both Details and
        // Company rows exist.
        until(() -> updates == 1 && db.query(Details.class).first() != null && db.query(Company.class).first() != null);
    }

    private List<String> requests(String prefix) {
        // Keeps the log's order, so index 0 is the earliest matching request.
        return Host.rest.requests().stream().filter(r -> r.startsWith(prefix)).collect(Collectors.toList());
    }

    @Test
    public void job18_backgroundSync() throws Exception {
        started(ServerKit.EMAIL, ServerKit.PASSWORD);
        // The five tasks of the first account, sorted because the order of all() is not relied on.
        assertEquals(Arrays.asList(101L, 102L, 103L, 104L, 105L),
                db.query(Task.class).all().stream().map(Task::getPk).sorted().collect(Collectors.toList()));
        Details details = db.query(Details.class).first();
        assertEquals(11, details.getPkProfile());
        assertEquals(ServerKit.EMAIL, details.getEmail());
        Company company = db.query(Company.class).first();
        assertEquals(1, company.getStatusGroup());
        assertTrue(company.getTemplateValues().contains("arrival"));
        List<StatusInfo> infos = db.query(StatusInfo.class).all();
        assertEquals(1, infos.size());
        // Status info points at the task's local id, not its server pk, hence task(102).getId().
        assertEquals((long) task(102).getId(), infos.get(0).getIdTask());
        assertEquals(Constants.IDSTATUS_GO, infos.get(0).getIdStatus());
        assertEquals(ms(RestServer.dt(0, "10:40")), infos.get(0).getDt());
        Photo photo = db.query(Photo.class).first();
        assertEquals((long) task(101).getId(), photo.getIdtask());
        assertEquals(Host.rest.task(101).getAsJsonArray("photo").get(0).getAsJsonObject().get("photo").getAsString(), photo.getPhoto());
        // After the first pass the photo row has only the server url; no file has been fetched
        // yet.
        assertNull(photo.getPhotoLocal());

        // the next pass downloads the photo file and makes its thumbnail
        until(() -> {
            // Each pass of the loop moves the clock 60 s until the second update is reported.
            timers.advanceTimeBy(60, TimeUnit.SECONDS);
            return updates == 2;
        });
        Photo loaded = db.query(Photo.class).first();
        assertNotNull(loaded.getPhotoLocal());
        assertArrayEquals(Host.rest.file(loaded.getPhoto()),
                Files.readAllBytes(Paths.get(loaded.getPathPhoto(app, loaded.getPhotoLocal()))));
        assertTrue(new File(loaded.getPathMiniPhoto(app, loaded.getPhotoLocal())).length() > 0);

        // a command in the version list is answered with a profile update (the device's battery state is sticky)
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100));
        Host.rest.queueCommand(ServerKit.EMAIL, "STATUS");
        until(() -> {
            timers.advanceTimeBy(60, TimeUnit.SECONDS);
            return Host.rest.profile(ServerKit.EMAIL).has("device_status");
        });
        // device_status is held as a JSON string inside the profile, so it is parsed a second
        // time.
        JsonObject status = JsonParser.parseString(
                Host.rest.profile(ServerKit.EMAIL).get("device_status").getAsString()).getAsJsonObject();
        for (String key : new String[]{"WIFI", "GPS", "GPRS"}) assertTrue(key, status.has(key));
        assertEquals(57, status.get("Battery").getAsInt());
        // Exactly one profile PATCH so far; the next one must come from the asked day.
        assertEquals(1, requests("PATCH /profile/11 -> 200").size());
        // a command in the answer for an asked day is answered as well
        Host.rest.queueCommand(ServerKit.EMAIL, "STATUS");
        model.addCheckDay(ms(RestServer.dt(1, "12:00")));
        until(() -> requests("PATCH /profile/11 -> 200").size() == 2);
    }

    @Test
    public void downloadDropsDuplicatesFetchesNewerRetries5xxAndStopsOn4xx() throws Exception {
        long dt = ms(RestServer.dt(1, "08:30"));
        // Two local rows share pk 201 and version 0; the first pass must keep only the first saved
        // one.
        Task kept = new Task().setPk(201).setVer(0).setName("old").setDt(dt);
        db.save(kept);
        db.save(new Task().setPk(201).setVer(0).setName("old copy").setDt(dt));
        started(ServerKit.EMAIL2, ServerKit.PASSWORD2);
        List<Task> rows = db.query(Task.class).all();
        assertEquals(1, rows.size());
        assertEquals(kept.getId(), rows.get(0).getId());
        // The server's copy is newer (ver 1), so the kept row takes its name and version.
        assertEquals("Survey the site", rows.get(0).getName());
        assertEquals(1, rows.get(0).getVer());

        // same version: not fetched again; a 5xx is retried
        db.save(rows.get(0).setName("edited here"));
        int fetched = requests("GET /task/201").size();
        Host.rest.failNext(1);
        until(() -> {
            timers.advanceTimeBy(10, TimeUnit.SECONDS);
            // Three checks: the first pass's request, the one failed with 500, and its retry that
            // got 200.
            return requests("GET /ts_inr/").size() == 3;
        });
        assertTrue(requests("GET /ts_inr/").get(1).endsWith("-> 500"));
        assertTrue(requests("GET /ts_inr/").get(2).endsWith("-> 200"));

        // a 4xx reports a bad login and ends the loop
        Host.rest.failNext(1, 403);
        until(() -> {
            timers.advanceTimeBy(10, TimeUnit.SECONDS);
            return badLogins == 1;
        });
        // Five minutes in 30 s steps, idling the main looper each time, gives a stopped loop every
        // chance to show itself.
        for (int i = 0; i < 10; i++) {
            timers.advanceTimeBy(30, TimeUnit.SECONDS);
            ServerKit.until(() -> true);
            Thread.sleep(20);
        }
        // Four means nothing was asked after the 403: the first pass, the 500, the 200 and the
        // 403.
        assertEquals(4, requests("GET /ts_inr/").size());
        assertEquals(fetched, requests("GET /task/201").size());
        // With no new fetch, the local edit survives.
        assertEquals("edited here", task(201).getName());
    }

    @Test
    public void askedDaysAfterA4xxOrBehindAPassAndTaskSyncPastAFailingPhoto() throws Exception {
        started(ServerKit.EMAIL2, ServerKit.PASSWORD2);
        // Task i is added on day offset 5 + i at 09:00, so pk[0], pk[1] and pk[2] fall on the days
        // asked below.
        long[] pk = new long[4];
        for (int i = 0; i < 3; i++) pk[i] = Host.rest.addTask(ServerKit.EMAIL2, "Task " + i, 5 + i, "09:00", 53.9, 27.5);
        // a 4xx on an asked day: the next asked day syncs both
        Host.rest.failNext(1, 403);
        model.addCheckDay(ms(RestServer.dt(5, "12:00")));
        until(() -> badLogins == 1);
        // This request must cover day 5, which failed with 403, as well as day 6, so both tasks
        // appear.
        model.addCheckDay(ms(RestServer.dt(6, "12:00")));
        until(() -> task(pk[0]) != null && task(pk[1]) != null);

        // a day asked while a pass over the default range runs is synced after it
        DownloadHelp help = new DownloadHelp().setContext(app).setDb(db).setLog(App.getLog())
                .setApi(new RestHelp().setContext(app).setLog(App.getLog()).setSettings(App.getSettings()).getApi());
        help.download();
        help.download(ms(RestServer.dt(7, "12:00")));
        // Day 7 was asked while the default pass ran; its task shows it was synced afterwards.
        until(() -> task(pk[2]) != null);
        help.close();

        // a photo whose file is gone fails every time; the task versions are still synced
        db.save(new Photo().setIdtask(task(201).getId()).setPhoto(Host.rest.baseUrl() + "media/gone.jpg"));
        pk[3] = Host.rest.addTask(ServerKit.EMAIL2, "Task 3", 1, "09:00", 53.9, 27.5);
        // The loop ends only if the task versions are still fetched while that photo keeps
        // failing.
        until(() -> {
            timers.advanceTimeBy(10, TimeUnit.SECONDS);
            return task(pk[3]) != null;
        });
    }

    @Test
    public void job19_uploadQueue() throws Exception {
        started(ServerKit.EMAIL, ServerKit.PASSWORD);
        long id = task(103).getId();
        // Copies a file the host serves to the local name img_upload, so the photo queued below
        // has bytes to send.
        Files.write(Paths.get(new Photo().getPathPhoto(app, "img_upload")),
                Host.rest.file(db.query(Photo.class).first().getPhoto()));
        model.addNewTask(new Intent().putExtra(PARAM.NAME.name(), "Fix the pump").putExtra(PARAM.PHONE.name(), "+375290000000")
                .putExtra(PARAM.DETAILS.name(), "Pump").putExtra(PARAM.ADDRESS.name(), "Mill road 2")
                .putExtra(PARAM.DT.name(), ms(RestServer.dt(0, "16:00"))));
        model.setNextStatus(id);
        model.addPhoto(id, "img_upload");
        model.changeComment(id, "Gate code 42");
        model.changeTemplate(id, "{\"note\":\"done\"}");
        // triggerActions runs only the actions already due, without moving the clock.
        until(() -> {
            timers.triggerActions();
            return db.query(Sync.class).count() == 0;
        });
        // The queue is sent in the order of the calls above; logins and every GET are filtered
        // out.
        assertEquals(Arrays.asList("POST /task/ -> 201", "PATCH /task/103 -> 200", "POST /photoupload/ -> 201",
                "PATCH /task/103 -> 200", "PATCH /task/103 -> 200"),
                Host.rest.requests().stream().filter(r -> !r.startsWith("GET ") && !r.startsWith("POST /rest-auth/")).collect(Collectors.toList()));
        Task added = db.query(Task.class).filter("name", "Fix the pump").first();
        assertEquals("Fix the pump", Host.rest.task(added.getPk()).get("name").getAsString());
        JsonObject server = Host.rest.task(103);
        // One setNextStatus took the task to status 1 and set dt_go.
        assertEquals(1, server.get("status").getAsInt());
        assertTrue(server.has("dt_go"));
        assertEquals("Gate code 42", server.get("comment").getAsString());
        assertEquals("{\"note\":\"done\"}", server.get("values").getAsString());
        String url = server.getAsJsonArray("photo").get(0).getAsJsonObject().get("photo").getAsString();
        // The upload's answer fills in the server url on the local photo row.
        assertEquals(url, db.query(Photo.class).filter("photoLocal", "img_upload").first().getPhoto());

        // go, start, end: a step past the last one records nothing
        for (int i = 0; i < 3; i++) model.setNextStatus(id);
        assertEquals(3, db.query(StatusInfo.class).filter("idTask", id).count());
    }

    @Test
    public void uploadRetries5xxAndDropsARowThatCannotSucceed() throws Exception {
        started(ServerKit.EMAIL, ServerKit.PASSWORD);
        long id = task(103).getId();
        // Fails the comment's first PATCH with 500; it is retried after the 60 s steps below.
        Host.rest.failNext(1);
        model.changeComment(id, "first try");
        until(() -> {
            timers.advanceTimeBy(60, TimeUnit.SECONDS);
            return db.query(Sync.class).count() == 0;
        });
        assertEquals(Arrays.asList("PATCH /task/103 -> 500", "PATCH /task/103 -> 200"), requests("PATCH "));
        assertEquals("first try", Host.rest.task(103).get("comment").getAsString());
        // the PATCH raised the server's ver: a download pass fetches 103 back over the local row
        until(() -> {
            timers.advanceTimeBy(60, TimeUnit.SECONDS);
            return task(103).getVer() == Host.rest.task(103).get("ver").getAsInt();
        });

        // a photo of a task the server does not know yet (no pk) can never be sent: its row is dropped
        Task local = new Task().setName("Not on the server").setDt(ms(RestServer.dt(0, "17:00")));
        db.save(local);
        // Requests logged from here on belong to the rows queued below.
        int before = Host.rest.requests().size();
        model.addPhoto(local.getId(), "img_nowhere");
        // so is a status row whose status info is gone
        db.save(new Sync().setIdrow(9999).setTypeRequest(ISync.TYPE_REQUEST.STATUS.name()));
        model.changeComment(id, "second");
        until(() -> {
            timers.triggerActions();
            return db.query(Sync.class).count() == 0;
        });
        // The first non-GET request after the mark is the comment PATCH, so the two impossible
        // rows were dropped without a request.
        assertEquals("PATCH /task/103 -> 200", Host.rest.requests().subList(before, Host.rest.requests().size())
                .stream().filter(r -> !r.startsWith("GET ")).findFirst().get());
        assertEquals("second", Host.rest.task(103).get("comment").getAsString());
    }
}
