package by.pelroria.dark123us.tasktracker;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import by.pelroria.dark123us.tasktracker.Models.LoginModel;
import by.pelroria.dark123us.tasktracker.Tables.Task;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Helpers of the tests of the jobs that need the servers' stand-ins. */
public final class ServerKit {
    public static final String EMAIL = "worker@tasktracker.test", PASSWORD = "worker-pass";
    public static final String EMAIL2 = "second@tasktracker.test", PASSWORD2 = "second-pass";

    private ServerKit() {
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("not reached in 10 s");
    }

    /** A real login through LoginModel: the csrf and cookies end up in the app's settings. */
    public static void login(String email, String password) throws Exception {
        boolean[] ok = {false};
        new LoginModel().setContext(RuntimeEnvironment.getApplication()).setSettings(App.getSettings())
                .login(email, password, () -> ok[0] = true, e -> fail(e), b -> fail(b));
        until(() -> ok[0]);
    }

    /** A local address nothing listens on. */
    public static String closedUrl() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return "http://127.0.0.1:" + s.getLocalPort() + "/";
        }
    }

    /**
     * From now on the code's timers (Observable.timer and interval run on the computation scheduler)
     * fire only when the returned scheduler is advanced. The first one set never fires: in SyncModel
     * that is init's check of the store's version, a host off this machine.
     */
    public static TestScheduler timers() {
        TestScheduler parked = new TestScheduler(), timers = new TestScheduler();
        AtomicBoolean first = new AtomicBoolean(true);
        RxJavaPlugins.setComputationSchedulerHandler(s -> first.getAndSet(false) ? parked : timers);
        return timers;
    }

    /** The next service intent started for the class, skipping the others. */
    public static Intent nextStarted(Class<?> service) {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(service.getName())) return i;
        return null;
    }

    /** A stand-in date-time ("yyyy-MM-dd HH:mm:ss", UTC) in epoch ms. */
    public static long ms(String dt) {
        return LocalDateTime.parse(dt, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                .toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    public static Task task(long pk) {
        return App.getDb().query(Task.class).filter("pk", pk).first();
    }
}
