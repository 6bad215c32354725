/*
 * Robolectric tests drive TcpClientService through onStartCommand intents against a loopback
 * ServerSocket that plays the server side. A registered receiver turns every broadcast into
 * "ACTION buffer" text in got. await idles the main looper until a broadcast with a given prefix
 * turns up, then removes it. connect asks the service to CONNECT with a login and an expected
 * answer, accepts the socket, checks the login line and writes the answer. The tests cover login,
 * send and receive, reset and reconnect, disconnect, large sends, split UTF-8 characters and a
 * failed connect in TcpClient.
 */
package by.pelroria.dark123us.vdnet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TcpClientServiceTest {
    private ServerSocket server;
    private TcpClientService service;
    private final List<String> got = new ArrayList<>();
    private int startId;
    private BufferedReader in;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port, and the 5 second accept timeout stops a test from hanging when
        // the service never connects.
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(5000);
        Application app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String buffer = intent.getStringExtra(Constants.PARAM.BUFFER.name());
                // Trimming drops the trailing CRLF, so expectations can be written as plain
                // frames.
                got.add(Constants.ACTION.getAction(intent) + (buffer == null ? "" : " " + buffer.trim()));
            }
        }, new IntentFilter(Constants.BROADCAST));
        service = Robolectric.buildService(TcpClientService.class).create().get();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /**
     * extras alternate key and value; Integer values go in as ints and every other value must be a
     * String. Each call uses a new start id.
     */
    private void start(Constants.ACTION action, Object... extras) {
        Intent intent = new Intent().putExtra(Constants.PARAM.ACTION.name(), action.name());
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Integer) intent.putExtra(extras[i].toString(), (Integer) extras[i + 1]);
            else intent.putExtra(extras[i].toString(), (String) extras[i + 1]);
        }
        service.onStartCommand(intent, 0, ++startId);
    }

    private boolean remove(String prefix) {
        // Removes only the first match, so two identical broadcasts must be awaited twice.
        for (String b : got)
            if (b.startsWith(prefix)) return got.remove(b);
        return false;
    }

    // The service's worker ticks once a second; its broadcasts arrive through the main looper.
    private void await(String broadcast) throws Exception {
        // Gives up after 8 seconds, which spans several one-second worker ticks.
        for (long end = System.currentTimeMillis() + 8000; !remove(broadcast); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("no " + broadcast + " in " + got, System.currentTimeMillis() < end);
        }
    }

    private static BufferedReader reader(Socket s) throws Exception {
        s.setSoTimeout(5000);
        return new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
    }

    /** CONNECT with this login; the server's side takes the connection, reads the login and answers it. */
    private Socket connect(String login) throws Exception {
        start(Constants.ACTION.CONNECT, Constants.PARAM.HOST, "127.0.0.1", Constants.PARAM.PORT, server.getLocalPort(),
                Constants.PARAM.LOGIN, login + "\r\n", Constants.PARAM.LOGINANSWER, "#AL#1\r\n");
        Socket s = server.accept();
        in = reader(s);
        assertEquals(login, in.readLine());
        s.getOutputStream().write("#AL#1\r\n".getBytes());
        return s;
    }

    @Test
    public void job26_connectLoginSendReceiveErrorReconnectDisconnect() throws Exception {
        Socket s = connect("#L#7;");
        // await searches everything received so far, so these three only need to have arrived, in
        // any order.
        await("SEND #L#7;");
        await("RECV #AL#1");
        await("CONNECT");

        start(Constants.ACTION.SEND, Constants.PARAM.BUFFER, "#D#1\r\n");
        assertEquals("#D#1", in.readLine());
        await("SEND #D#1");
        s.getOutputStream().write("#ASD#1\r\n".getBytes());
        await("RECV #ASD#1");

        // A reset connection is reported, and after a pause the service connects and logs in again;
        // a login answer that differs is only logged.
        s.setSoLinger(true, 0);
        s.close();
        await("ERROR java.net.SocketException");
        await("DISCONNECT");
        // The backlog of 1 holds the service's reconnect until this accept.
        Socket s2 = server.accept();
        BufferedReader in2 = reader(s2);
        assertEquals("#L#7;", in2.readLine());
        s2.getOutputStream().write("#AL#0\r\n".getBytes());
        await("CONNECT");

        start(Constants.ACTION.DISCONNECT);
        await("DISCONNECT");
        // -1 shows the service closed its end on DISCONNECT.
        assertEquals(-1, in2.read());
        s2.close();

        // After a DISCONNECT the service connects and sends as the first time.
        Socket s3 = connect("#L#8;");
        await("CONNECT");
        start(Constants.ACTION.SEND, Constants.PARAM.BUFFER, "#D#2\r\n");
        assertEquals("#D#2", in.readLine());
        s3.close();
    }

    @Test
    public void disconnectFirstLogWithoutPathLongSendSplitCharacter() throws Exception {
        // Two DISCONNECTs with no connection must not block the later CONNECT.
        start(Constants.ACTION.DISCONNECT);
        start(Constants.ACTION.DISCONNECT);
        // Only a tag is given, with no log path.
        start(Constants.ACTION.SET_LOG, Constants.PARAM_LOG.TAG, "t");
        Socket s = connect("#L#9;");
        await("CONNECT");
        // larger than the socket takes in one write
        String big = new String(new char[4 << 20]).replace('\0', 'x');
        start(Constants.ACTION.SEND, Constants.PARAM.BUFFER, big + "\r\n");
        assertEquals(big, in.readLine());
        // SEND broadcasts carry the sent text, so the prefix x matches.
        await("SEND x");
        // the two bytes of \u00e9 come in two reads of 1024 bytes
        String a = new String(new char[1023]).replace('\0', 'a');
        s.getOutputStream().write((a + "\u00e9\r\n").getBytes("UTF-8"));
        await("RECV " + a);
        // The split character arrives whole in the second RECV, not as two broken halves.
        await("RECV \u00e9");
        s.close();
    }

    @Test
    public void failedConnectStopsInsteadOfSelectingOnAClosedSelector() {
        List<TcpClient.AState> states = new ArrayList<>();
        // Nothing is expected to accept on the limited broadcast address, so connect ends in a
        // failed state that setOnChangeState records.
        new TcpClient.Builder().setAddr("255.255.255.255", 9).setOnChangeState(states::add).build().initState().connect();
        // Advancing from the last recorded state must lead to StateStop.
        states.get(states.size() - 1).onNext();
        assertTrue(states.toString(), states.get(states.size() - 1).toString().startsWith("StateStop"));
    }
}
