package by.pelroria.dark123us.tasktracker;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import by.pelroria.dark123us.tasktracker.Tables.Company;
import by.pelroria.dark123us.tasktracker.Tables.Details;
import by.pelroria.dark123us.tasktracker.Tables.Task;
import by.pelroria.dark123us.vdutils.VdDate;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/**
 * What the app's tests share: the device, the rows the screens read, and putting back what a test changed.
 * RxJava's timers run on a TestScheduler, so no delayed retry or version check fires by itself.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    protected Application app;
    protected final TestScheduler timers = new TestScheduler();
    private final String baseUrl = Constants.BASE_URL;

    @Before
    public void device() throws Exception {
        app = Host.device();
        RxJavaPlugins.setComputationSchedulerHandler(s -> timers);
    }

    @After
    public void restore() {
        RxJavaPlugins.reset();
        Constants.USE_MODIFY = Constants.MODIFY.TASKTRACKER;
        Constants.BASE_URL = baseUrl;
        App.getDb().close();
        Host.stopServers();
    }

    /** Today (UTC, as VdDate counts days) at hour:minute. */
    static long today(int hour, int minute) {
        return VdDate.getDateBeginDay(VdDate.getDate()) + (hour * 60L + minute) * 60_000L;
    }

    /** A task as the server gives it (its pk included). */
    static Task task(String name, long dt, int status, float lat, float lng) {
        Task task = new Task().setPk(100 + App.getDb().query(Task.class).count()).setName(name).setDt(dt).setStatus(status).setLat(lat).setLng(lng)
                .setAddress("ул. Ленина, 1").setPhone("+375291112233").setDescription(name + ": описание")
                .setComment(name + ": комментарий");
        App.getDb().save(task);
        return task;
    }

    static void details(int tasksInPast) {
        App.getDb().save(new Details().setName("Иван").setTasksInPast(tasksInPast));
    }

    static void company(String templateValues) {
        App.getDb().save(new Company().setTemplateValues(templateValues));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next service the app started, which must be ServiceSync (or cls) with this ACTION. */
    Intent nextService(Class<?> cls, Constants.ACTION action) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
            assertNotNull("no " + action + " started", intent);
        } while (!intent.getComponent().getClassName().equals(cls.getName())
                || Constants.ACTION.getAction(intent) != action);
        return intent;
    }

    /**
     * Points the REST client at a port of this machine that nothing listens on, and runs RxJava's io work on the
     * test's timers: timers.triggerActions() then makes each request fail at once, as with no server.
     */
    void noServer() throws java.io.IOException {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            Constants.BASE_URL = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
        RxJavaPlugins.setIoSchedulerHandler(s -> timers);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Row i of a list as the list draws it. */
    static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }
}
