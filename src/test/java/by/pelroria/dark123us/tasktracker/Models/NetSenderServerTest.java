/*
 * Tests NetSender, which sends unsent Point rows from the app's VdDb to a tracking server over a
 * socket and passes the commands the server sends back to its onCommand callback. The first test
 * uses the shared tracking host. It checks that the login carries the settings' IMEI, that exactly
 * three points arrive in the order they were saved, and that a server message becomes upper-cased
 * commands. The second test points the tracker port property at a bare local ServerSocket so it
 * can read and write the raw lines itself. connect must run after ServerKit.timers and
 * storePoints, and tearDown closes whatever sender it built.
 */
package by.pelroria.dark123us.tasktracker.Models;

import static by.pelroria.dark123us.tasktracker.ServerKit.until;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import by.pelroria.dark123us.tasktracker.App;
import by.pelroria.dark123us.tasktracker.Host;
import by.pelroria.dark123us.tasktracker.ServerCase;
import by.pelroria.dark123us.tasktracker.ServerKit;
import by.pelroria.dark123us.tasktracker.Tables.Point;
import by.pelroria.dark123us.vddb.VdDb;

import io.reactivex.schedulers.TestScheduler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.server.TrackingServer;

/** Job 23: NetSender against the tracking server's stand-in. */
public class NetSenderServerTest extends ServerCase {
    private VdDb db;
    private NetSender sender;
    /**
     * Entries are "command=par", e.g. "WIFI=1"; the list is synchronized so the test thread can
     * poll it while the callback adds to it.
     */
    private final List<String> commands = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        db = App.getDb();
    }

    @After
    public void tearDown() {
        if (sender != null) sender.close();
    }

    /**
     * Point i gets lat 53.9 + i/100 and GPS time 1700000000000 + i*1000, so for n = 2 the lats are
     * 53.9 and 53.91, the second of which job23 checks.
     */
    private void storePoints(int n) {
        for (int i = 0; i < n; i++)
            db.save(new Point().setLat(53.9f + i / 100f).setLng(27.56f).setDtGps(1700000000000L + i * 1000L)
                    .setSat(7).setSpeed(30));
    }

    /**
     * Counts only rows whose send field is 0, so a row saved with setSend(1) never counts, and 0
     * means the sender has marked its whole batch.
     */
    private long unsent() {
        return db.query(Point.class).filter("send", 0).count();
    }

    private void connect() {
        sender = new NetSender().setVdDb(db).setImei(App.getSettings().getImei())
                .setOnCommand((command, par) -> commands.add(command + "=" + par)).connect();
    }

    @Test
    public void job23_tracking() throws Exception {
        // Installed before the sender is built so its timers fire only when the returned scheduler
        // is advanced; this test never advances it.
        ServerKit.timers();
        storePoints(2);
        db.save(new Point().setLat(53.95f).setLng(27.6f).setDtGps(1700000005000L).setMsg("SOS"));
        // Already marked sent: receiving exactly three points shows it is skipped.
        db.save(new Point().setLat(1f).setLng(1f).setSend(1));
        connect();
        assertTrue(Host.tracking.awaitLogins(1, 5000));
        assertEquals(App.getSettings().getImei(), Host.tracking.imei());
        assertTrue(Host.tracking.awaitPoints(3, 5000));
        // The host has the points, but the rows are marked only after that, so the test waits for
        // them too.
        until(() -> unsent() == 0);
        List<TrackingServer.Point> got = Host.tracking.points();
        assertEquals(3, got.size());
        assertEquals("SD", got.get(0).type);
        assertEquals(53.91, got.get(1).lat, 1e-4);
        assertEquals("SOS", got.get(2).params.get("params"));

        // Split on commas, each name upper-cased with its value after the colon, this becomes
        // WIFI=1 and GPS=0 in that order.
        Host.tracking.sendMessage("Wifi:1,Gps:0");
        until(() -> commands.size() == 2);
        assertEquals(Arrays.asList("WIFI=1", "GPS=0"), commands);
    }

    @Test
    public void unansweredBatchCountsAsSentAfter10sAndCommandsStillParse() throws Exception {
        // Kept so the finally block can put the host's port back for later tests.
        String port = System.getProperty("tasktracker.tracker_port");
        // Port 0 takes any free port on the loopback address, with a backlog of one connection.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            System.setProperty("tasktracker.tracker_port", String.valueOf(silent.getLocalPort()));
            TestScheduler timers = ServerKit.timers();
            storePoints(2);
            connect();
            // A sender that never connects makes accept throw after 5 s instead of hanging the
            // test.
            silent.setSoTimeout(5000);
            try (Socket peer = silent.accept()) {
                peer.setSoTimeout(5000);
                BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream(), UTF_8));
                OutputStream out = peer.getOutputStream();
                assertTrue(in.readLine().startsWith("#L#"));
                out.write("#AL#1\r\n".getBytes(UTF_8));
                assertTrue(in.readLine().startsWith("#SD#"));
                assertTrue(in.readLine().startsWith("#SD#"));
                // Both #SD# lines were read but never answered, so both rows still count as
                // unsent.
                assertEquals(2, unsent());
                // a new point while the batch awaits its answer sends nothing again
                sender.nextSend();
                // The ping is written while the batch still waits, so it is the next line read.
                sender.sendPing();
                assertEquals("#P#", in.readLine());

                // The advance sits inside the polling loop because the timer may not be subscribed
                // yet on the first pass; each pass moves 10 s more until the rows count as sent
                // with no answer.
                until(() -> {
                    timers.advanceTimeBy(10, TimeUnit.SECONDS); // the timer is subscribed on an io thread
                    return unsent() == 0;
                });

                // Only one command comes out of this line ("A=1"): the part "b" has no colon and
                // "c:2:3" has two, and neither produces a command; the empty "#M#" then gives
                // "Empty=".
                out.write("#m#a:1,b,c:2:3\r\n".getBytes(UTF_8));
                until(() -> commands.size() == 1);
                out.write("#M#\r\n".getBytes(UTF_8));
                until(() -> commands.size() == 2);
                assertEquals(Arrays.asList("A=1", "Empty="), commands);
            }
        } finally {
            System.setProperty("tasktracker.tracker_port", port);
        }
    }
}
