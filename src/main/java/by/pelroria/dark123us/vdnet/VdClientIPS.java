/*
 * Wraps AVdTcpClient in a login-then-request/response protocol. connect starts the socket,
 * onConnected sends the login bytes, and the first reply is checked against the codec's login
 * answer before normal traffic begins. send transmits only when neither the login nor a previous
 * reply is pending; otherwise it queues the string. Each reply read clears waitAnsw and sends the
 * oldest queued packet. Results go to optional listener interfaces, and each call is skipped when
 * its listener is unset.
 */
package by.pelroria.dark123us.vdnet;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class VdClientIPS extends AVdTcpClient {
    VdCodecIPS codec = new VdCodecIPS();
    String imei = "", login = "", sendData = "";

    /**
     * Both start true, so nothing is sent until the first reply arrives. onDisconnected resets
     * waitLogin so a reconnect logs in again.
     */
    boolean waitLogin = true, waitAnsw = true;

    // packets queued while waiting for the login answer or a previous reply
    List<String> sendBuf = new ArrayList<>();

    /**
     * Set by setImei (codec login packet) or setLogin (raw string), whichever is called last. It
     * must be set before the connection opens, because onConnected sends it.
     */
    ByteBuffer byteLogin;

    OnConnect onConnect;
    OnRead onRead;
    OnError onError;
    OnDisconnect onDisconnect;
    OnSend onSend;

    public interface OnError {
        void error(Exception e);
    }

    public interface OnConnect {
        void connect();
    }

    public interface OnDisconnect {
        void disconnect();
    }

    public interface OnRead {
        void read(String data);
    }

    public interface OnSend {
        void send(String data);
    }

    public VdClientIPS setOnSend(OnSend onSend) {
        this.onSend = onSend;
        return this;
    }

    public VdClientIPS setOnRead(OnRead onRead) {
        this.onRead = onRead;
        return this;
    }

    public VdClientIPS setOnConnect(OnConnect onConnect) {
        this.onConnect = onConnect;
        return this;
    }

    public VdClientIPS setOnDisconnect(OnDisconnect onDisconnect) {
        this.onDisconnect = onDisconnect;
        return this;
    }

    public VdClientIPS setOnError(OnError onError) {
        this.onError = onError;
        return this;
    }

    public VdClientIPS setImei(String imei) {
        this.imei = imei;
        byteLogin = toByteBuffer(codec.getLogin(this.imei));

        return this;
    }

    public VdClientIPS setLogin(String login) {
        this.login = login;
        byteLogin = toByteBuffer(this.login);

        return this;
    }

    public VdClientIPS connect(String host, int port) {

        try {
            // Reset so that the first reply on this connection is treated as the login answer.
            waitLogin = true;

            setAddress(new InetSocketAddress(host, port));

            start();

        } catch (java.io.IOException e) {
            if (onError != null)
                onError.error(e);
        }

        return this;
    }

    public void disconnect() {

        try {
            stop();
        } catch (java.io.IOException e) {
            if (onError != null)
                onError.error(e);
        } catch (java.lang.InterruptedException e) {
            if (onError != null)
                onError.error(e);
        }
    }

    @Override
    public void send(String data) {

        try {

            if (!waitLogin && !waitAnsw) {
                waitAnsw = true;

                // Remembered for onSend, which reports this value; the login packet does not
                // change it.
                sendData = data;

                send(toByteBuffer(data));
            } else
                sendBuf.add(data);

        } catch (java.lang.InterruptedException e) {
            if (onError != null)
                onError.error(e);
        } catch (java.io.IOException e) {
            if (onError != null)
                onError.error(e);
        }
    }

    @Override
    protected void onConnected() throws Exception {

        if (onConnect != null)
            onConnect.connect();

        // duplicate gives the send its own position over the same bytes. The stored login buffer
        // therefore stays unconsumed and can be resent on every reconnect.
        send(byteLogin.duplicate());
    }

    @Override
    protected void onDisconnected() throws Exception {
        waitLogin = true;

        if (onDisconnect != null)
            onDisconnect.disconnect();
    }

    @Override
    protected void onRead(ByteBuffer buffer) throws Exception {

        if (waitLogin) {

            String msg = fromByteBuffer(buffer);

            String answ = codec.getLoginAnswer();


            // The expected reply is "#AL#1\r\n". A mismatch only reports an error; waitLogin is
            // cleared either way, so traffic proceeds.
            if (!msg.equals(answ)) {
                if (onError != null)
                    onError.error(new IOException(String.format("wrong answer [%s]!=[%s]", msg, answ)));
            }
            waitLogin = false;

        } else {
            if (onRead != null)
                onRead.read(fromByteBuffer(buffer));
        }

        // Any reply, login or data, frees the channel for one more packet.
        waitAnsw = false;

        // Takes the oldest queued packet and passes it back through send, which now transmits it
        // because both flags are clear. The rest wait for the next reply.
        if (sendBuf.size() > 0) {
            String pack = sendBuf.get(0);

            sendBuf.remove(0);

            send(pack);
        }
    }

    @Override
    protected void onSend() {
        if (onSend != null)
            onSend.send(sendData);
    }

    @Override
    protected void onError(Exception exception) {
        if (onError != null)
            onError.error(exception);
    }
}
