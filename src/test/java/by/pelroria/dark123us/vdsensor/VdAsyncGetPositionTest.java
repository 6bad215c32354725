/*
 * Exercises VdAsyncGetPosition end to end under Robolectric. The builder starts VdISLocation with
 * a GET_POSITION request, which starts VdLocationService for the chosen providers. Simulated fixes
 * then flow back as broadcasts until one is good enough. Robolectric only records started
 * services, so the test hands each intent to a service itself. It keeps one VdISLocation instance
 * so its pending requests carry over between starts. Callback calls and the action names of
 * VDIS_BROADCAST broadcasts land in one ordered event list that the assertions read.
 */
package by.pelroria.dark123us.vdsensor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class VdAsyncGetPositionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * Records each callback with the position's dop, which in the cases below equals the simulated
     * accuracy.
     */
    private final VdAsyncGetPosition.Callback callback = new VdAsyncGetPosition.Callback() {
        @Override
        public void progress(VdAsyncGetPosition getPosition, VdPosition position) {
            events.add("progress " + position.dop);
        }

        @Override
        public void done(VdAsyncGetPosition getPosition, VdPosition position) {
            events.add("done " + position.dop);
        }

        @Override
        public void timeout(VdAsyncGetPosition getPosition) {
            events.add("timeout");
        }
    };

    @Before
    public void setUp() {
        // Location permissions are granted first, since VdLocationServiceTest shows that without
        // them nothing is registered.
        shadowOf(app).grantPermissions(Constants.PERMISSIONS);
        // Names each broadcast by its action so it interleaves with the callback entries in one
        // list.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(Constants.ACTION.getAction(intent).name());
            }
        }, new IntentFilter(Constants.VDIS_BROADCAST));
    }

    private VdISLocation isLocation;

    // Started services are only recorded here; this hands each one to its service, as Android would.
    private Intent startNextService(Class<?> expected) throws Exception {
        Intent intent = null;
        // Polls for up to five seconds, idling the main looper each round so posted work and
        // service starts can complete.
        for (long end = System.currentTimeMillis() + 5000; intent == null; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            assertTrue("no start of " + expected, System.currentTimeMillis() < end);
        }
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Built once and reused, because the requests it tracks must still be there when its next
        // intent arrives.
        if (expected == VdISLocation.class && isLocation == null)
            isLocation = Robolectric.buildService(VdISLocation.class, intent).create().get();
        // VdLocationService gets a fresh instance on each start, while VdISLocation keeps its
        // single one.
        Service service = expected == VdISLocation.class ? isLocation
                : Robolectric.buildService(VdLocationService.class, intent).create().get();
        // Called directly because buildService(...).create() does not run onStartCommand.
        service.onStartCommand(intent, 0, 1);
        return intent;
    }

    private void await(String event) throws Exception {
        // Same polling as startNextService, failing with the events seen so far if the event never
        // comes.
        for (long end = System.currentTimeMillis() + 5000; !events.contains(event); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("no " + event + " in " + events, System.currentTimeMillis() < end);
        }
    }

    @Test
    public void job31_firstGoodPositionIsDoneAndStopsTheService() throws Exception {
        // Done needs accuracy of 30 or better and an age under the 60000 ms minimum time. The
        // fixes below sit on each side of both limits.
        new VdAsyncGetPosition.Builder(app).setMaxAccuracy(30).setMinTime(60000).setProvider("gps")
                .setCallback(callback).build();
        Intent get = startNextService(VdISLocation.class);
        assertEquals("GET_POSITION", get.getStringExtra(Constants.PARAM.ACTION.name()));
        Intent listen = startNextService(VdLocationService.class);
        // The provider set on the builder reaches the location service as a one-item list.
        assertEquals("[gps]", listen.getStringArrayListExtra(Constants.PARAM.PROVIDERS.name()).toString());

        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        long now = System.currentTimeMillis();
        // accuracy and age: worse but new, older and worse, better, old, good and fresh
        long[][] fixes = {{80, 2000}, {90, 3000}, {40, 1000}, {10, 120000}, {10, 0}};
        for (long[] fix : fixes) {
            locations.simulateLocation(VdLocationServiceTest.location("gps", fix[0], now - fix[1]));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Every fix is broadcast as POSITION. progress follows only 80, the first fix, and 40,
        // which improves on it. 90 is worse, and the 10 that is 120 s old is too old. The fresh 10
        // meets both limits and gives done.
        assertEquals("[STARTING_LISTEN, POSITION, progress 80, POSITION, POSITION, progress 40, POSITION, POSITION, done 10]",
                events.toString());

        // After done, VdISLocation is started once more.
        Intent cancel = startNextService(VdISLocation.class);
        // The defaults differ on the two sides, so this fails unless both intents actually carry
        // TIMEOUT with the same value.
        assertEquals(get.getLongExtra(Constants.PARAM.TIMEOUT.name(), 0), cancel.getLongExtra(Constants.PARAM.TIMEOUT.name(), 1));
        // VdISLocation then stops the location service and reports it by broadcast.
        await("STOPING_SERVICE");
        assertEquals(VdLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void noGoodPositionInTimeGivesTimeout() throws Exception {
        // With a timeout of 1 and no fix simulated, the timeout callback must come.
        VdAsyncGetPosition get = new VdAsyncGetPosition.Builder(app).setTimeout(1).setCallback(callback).build();
        startNextService(VdISLocation.class);
        await("timeout");
        await("STOPING_SERVICE");
        assertFalse(events.contains("done"));
        // the owner may still stop or let go of the finished request
        get.stop();
        get.removeContext();
    }

    @Test
    public void requestDuringTimeoutCheckIsKept() {
        // handleAction and checkTimeout are called directly on one instance, with no service start
        // involved.
        VdISLocation s = Robolectric.buildService(RequestOnBroadcast.class).create().get();
        s.handleAction(new Intent().putExtra(Constants.PARAM.ACTION.name(), "GET_POSITION").putExtra(Constants.PARAM.TIMEOUT.name(), 1L));
        // The first request's timeout of 1 has already passed, so the check drops it and
        // broadcasts, and the subclass adds a second request during that broadcast.
        s.checkTimeout();
        assertEquals(1, s.workers.size());
        // The surviving worker is the one added mid-check, not the expired one.
        assertEquals(Long.MAX_VALUE, s.workers.get(0).timeout);
    }

    // A new request comes in (as onStartCommand does on another thread) while the check walks the list.
    public static class RequestOnBroadcast extends VdISLocation {
        @Override
        public void sendBroadcast(Intent intent) {
            handleAction(new Intent().putExtra(Constants.PARAM.ACTION.name(), "GET_POSITION")
                    .putExtra(Constants.PARAM.TIMEOUT.name(), Long.MAX_VALUE));
        }
    }
}
