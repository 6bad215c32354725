package by.pelroria.dark123us.tasktracker;

import android.app.Application;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What the tests of the jobs that need the servers' stand-ins share: the device and both stand-ins, started
 * before each test and stopped after it (after the test's own clean-up), with RxJava's hooks and the database
 * put back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerCase {
    protected Application app;

    @Before
    public void startServers() throws Exception {
        app = Host.device();
        Host.servers();
    }

    @After
    public void stopServers() {
        RxJavaPlugins.reset();
        App.getDb().close();
        Host.stopServers();
    }
}
