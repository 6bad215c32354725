/*
 * Plain JUnit tests run VdClientIPS against a loopback ServerSocket that acts as the server side.
 * Every client callback appends a line to events, and await skips other events until the wanted
 * one arrives, failing after a five-second gap. The client logs in with "#L#" plus its imei and
 * waits for the answer before sending queued packets. It keeps at most one packet unanswered,
 * reconnects after the peer closes and looks up an unresolved address again. A sender blocked on a
 * full socket fails once the connection drops.
 */
package by.pelroria.dark123us.vdnet;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class VdClientIPSTest {
    private ServerSocket server;
    private VdClientIPS client;
    /**
     * Filled from the client's callbacks and drained by timed polls, hence a blocking queue.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(5000);
        client = new VdClientIPS().setImei("42")
                .setOnConnect(() -> events.add("connect"))
                .setOnDisconnect(() -> events.add("disconnect"))
                .setOnSend(d -> events.add("send " + d.trim()))
                .setOnRead(d -> events.add("read " + d.trim()))
                .setOnError(e -> events.add("error " + e.getMessage()));
    }

    @After
    public void tearDown() throws Exception {
        client.disconnect();
        server.close();
    }

    private Socket accept() throws Exception {
        Socket s = server.accept();
        s.setSoTimeout(5000);
        return s;
    }

    private static BufferedReader reader(Socket s) throws Exception {
        return new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
    }

    private static void write(Socket s, String frame) throws Exception {
        s.getOutputStream().write(frame.getBytes("UTF-8"));
    }

    private void await(String event) throws Exception {
        for (String e = events.poll(5, TimeUnit.SECONDS); !event.equals(e); e = events.poll(5, TimeUnit.SECONDS))
            assertNotNull("no " + event, e);
    }

    @Test
    public void job27_loginFirstThenOnePacketInFlight() throws Exception {
        // Queued before connect; they wait for the login answer.
        client.send("#SD#1\r\n");
        client.send("#SD#2\r\n");
        client.connect("127.0.0.1", server.getLocalPort());
        Socket s = accept();
        BufferedReader in = reader(s);
        assertEquals("#L#42;", in.readLine());
        write(s, "#AL#1\r\n");
        assertEquals("#SD#1", in.readLine());
        // A short timeout shows that #SD#2 is held until #SD#1 is answered.
        s.setSoTimeout(300);
        try {
            fail("sent before the answer: " + in.readLine());
        } catch (SocketTimeoutException expected) {
        }
        s.setSoTimeout(5000);
        // The #ASD#1 answer releases the next queued packet.
        write(s, "#ASD#1\r\n");
        assertEquals("#SD#2", in.readLine());
        assertEquals("connect", events.poll(5, TimeUnit.SECONDS));
        // The first send event's text trims to empty; each packet's event follows the answer to
        // the one before.
        assertEquals("send ", events.poll(5, TimeUnit.SECONDS));
        assertEquals("send #SD#1", events.poll(5, TimeUnit.SECONDS));
        assertEquals("read #ASD#1", events.poll(5, TimeUnit.SECONDS));
        assertEquals("send #SD#2", events.poll(5, TimeUnit.SECONDS));
        s.close();
        // After the peer closes, the client connects again and repeats the login.
        assertEquals("#L#42;", reader(accept()).readLine());
    }

    @Test
    public void wrongLoginAnswerIsReportedButCountsAsLoggedIn() throws Exception {
        client.send("#A#\r\n");
        client.connect("127.0.0.1", server.getLocalPort());
        Socket s = accept();
        BufferedReader in = reader(s);
        assertEquals("#L#42;", in.readLine());
        // An answer other than #AL#1 is reported as an error quoting both texts, but the queued
        // #A# is still sent.
        write(s, "#NO#\r\n");
        assertEquals("#A#", in.readLine());
        await("error wrong answer [#NO#\r\n]!=[#AL#1\r\n]");
        s.close();
        // Closing the server side raises this error before the disconnect callback.
        await("error peer closed read channel");
        await("disconnect");
    }

    @Test
    public void addressNotResolvedAtFirstIsLookedUpAgain() throws Exception {
        // An address created unresolved must still be looked up when start connects.
        client.setAddress(InetSocketAddress.createUnresolved("127.0.0.1", server.getLocalPort()));
        client.start();
        assertEquals("#L#42;", reader(accept()).readLine());
    }

    @Test
    public void senderWaitingForSpaceFailsWhenTheConnectionDrops() throws Exception {
        client.connect("127.0.0.1", server.getLocalPort());
        Socket s = accept();
        await("connect");
        Exception[] failed = new Exception[1];
        Thread sender = new Thread(() -> {
            try {
                while (true) client.send(ByteBuffer.allocate(256 * 1024));
            } catch (Exception e) {
                failed[0] = e;
            }
        });
        sender.start();
        // Waits up to about 10 seconds, 500 polls of 20 ms, for the sender to block.
        for (int i = 0; sender.getState() != Thread.State.WAITING; i++) {
            assertTrue(i < 500);
            Thread.sleep(20);
        }
        // Closing the server side must wake the blocked send with an IOException.
        s.close();
        sender.join(5000);
        assertTrue(String.valueOf(failed[0]), failed[0] instanceof IOException);
    }
}
