/*
 * Runs a non-blocking TCP connection as a chain of state objects: StateInit, StateConnect, an
 * optional StateLogin, StateReady and StateStop. Each state does its work when the owner calls
 * onNext() and reports its successor through Callback.changeState. The owner must install that
 * successor and keep calling onNext on it, and the select() inside onNext blocks the calling
 * thread. Each state built from another shares its selector, channel, send queue and receive
 * buffer by reference, which is how queued messages and partly read characters carry across
 * transitions. Builder gathers the address, login and listeners, and any listener left unset is
 * replaced with a no-op.
 */
package by.pelroria.dark123us.vdnet;

import by.pelroria.dark123us.vdutils.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TcpClient {
    Logger log = new Logger(true);
    private String host;
    private int port;
    private Callback callback;
    private OnConnect onConnect;
    private OnDisconnect onDisconnect;
    private OnSend onSend;
    private OnRecv onRecv;
    private OnError onError;
    OnChangeState onChangeState;
    private String login;
    private String loginAnswer;

    /**
     * Copies the builder's settings and fills in no-op listeners; throws NullPointerException when
     * neither a Callback nor an OnChangeState was given.
     */
    private TcpClient(Builder builder) {
        host = builder.host;
        port = builder.port;
        callback = builder.callback;
        onConnect = builder.onConnect;
        onDisconnect = builder.onDisconnect;
        onSend = builder.onSend;
        onRecv = builder.onRecv;
        onError = builder.onError;
        onChangeState = builder.onChangeState;

        login = builder.login;
        loginAnswer = builder.loginAnswer;

        setEmptyCallback();
    }

    /**
     * Decodes the whole characters in bb as UTF-8. A character cut off at the end stays in bb for
     * the next read; invalid bytes become U+FFFD.
     */
    public static String fromByteBuffer(ByteBuffer bb) {
        return AVdTcpClient.fromByteBuffer(bb);
    }

    /**
     * Returns the first state of a new chain without installing it; the owner holds it and drives
     * it with onNext or connect().
     */
    public AState initState() {
        return new StateInit(host, port, login, loginAnswer, callback);
    }

    /**
     * Replaces each missing listener with one that does nothing. If no Callback was supplied, it
     * then builds one that forwards each event to the matching listener and forwards state changes
     * to onChangeState.
     */
    private void setEmptyCallback() {
        if (onConnect == null)
            onConnect = new OnConnect() {
                @Override
                public void connect() {

                }
            };

        if (onDisconnect == null)
            onDisconnect = new OnDisconnect() {
                @Override
                public void disconnect() {
                }
            };

        if (onSend == null)
            onSend = new OnSend() {
                @Override
                public void send(String data) {

                }
            };
        if (onRecv == null)
            onRecv = new OnRecv() {
                @Override
                public void recv(String recv) {

                }
            };
        if (onError == null)
            onError = new OnError() {
                @Override
                public void error(Exception e) {

                }
            };

        // The forwarding Callback depends on onChangeState, because otherwise nothing would
        // receive the next state.
        if (callback == null && onChangeState == null)
            throw new NullPointerException("need init OnChangeState ");

        if (callback == null)
            callback = new Callback() {
                @Override
                public void changeState(AState newState) {
                    onChangeState.changeState(newState);
                }

                @Override
                public void connect() {
                    onConnect.connect();
                }

                @Override
                public void disconnect() {
                    onDisconnect.disconnect();
                }

                @Override
                public void send(String data) {
                    onSend.send(data);
                }

                @Override
                public void recv(String data) {
                    onRecv.recv(data);
                }

                @Override
                public void error(Exception e) {
                    onError.error(e);
                }

                // The forwarding Callback never asks to connect, so StateInit and StateStop move
                // on only when connect() is called on the state itself.
                @Override
                public boolean isConnect() {
                    return false;
                }
            };
    }

    public void close() {
        callback = null;

        callback = null;
        onConnect = null;
        onDisconnect = null;
        onSend = null;
        onRecv = null;
        onError = null;

        // onChangeState is set before setEmptyCallback runs, because callback is now null and that
        // method throws when both are null; the rebuilt forwarding Callback then passes events to
        // no-op listeners.
        onChangeState = new OnChangeState() {
            @Override
            public void changeState(AState state) {

            }
        };

        setEmptyCallback();
    }

    interface IHandlerReady {
        boolean handleWrite(SelectionKey key);

        boolean handleRead(SelectionKey key);

        boolean handleConnect(SelectionKey key);
    }

    /**
     * Working state: each onNext runs one selection pass, hands received text to callback.recv and
     * writes queued messages.
     */
    class StateReady extends AState {

        @Override
        public String toString() {
            return String.format("StateReady  [%s:%d]", host, port);
        }

        /**
         * Entering this state is what reports a successful connection through callback.connect().
         */
        StateReady(AState From) {
            super(From);
            callback.connect();
        }

        @Override
        public void onNext() {
            try {
                handleReadWrite();
            } catch (IOException e) {
                e.printStackTrace();
                callback.changeState(new StateStop(this));
            }
        }


        /**
         * select() blocks until a registered operation is ready; a failed read or write ends the
         * pass at once and reports a StateStop as the successor.
         */
        void handleReadWrite() throws IOException {
            if (selector == null)
                return;

            if (selector.select() > 0) {
                Iterator<SelectionKey> i = selector.selectedKeys().iterator();

                while (i.hasNext()) {
                    SelectionKey key = i.next();
                    // The selector never clears its selected-key set by itself; without this
                    // remove, the same key would be seen again on the next pass.
                    i.remove();

                    if (key.isReadable()) {
                        if (!handleRead(key)) {
                            callback.changeState(new StateStop(this));
                            return;
                        }
                    }

                    if (key.isWritable()) {
                        if (!handleWrite(key)) {
                            callback.changeState(new StateStop(this));
                            return;
                        }
                    }
                }
            }
        }


        @Override
        public void connect() {
        }

        boolean handleRead(SelectionKey key) {

            SocketChannel client = (SocketChannel) key.channel();

            try {

                // read returns -1 at end of stream and 0 when nothing was read; both are treated
                // as a lost connection.
                if (client.read(receiveBuf) <= 0)
                    return false;
                receiveBuf.flip();


                String recv = fromByteBuffer(receiveBuf);
                // If a read ends with the first two bytes of a three-byte UTF-8 character,
                // fromByteBuffer leaves them in place, compact moves them to positions 0 and 1,
                // and the next read appends the third byte after them.
                receiveBuf.compact();



                callback.recv(recv);

            } catch (Exception ex) {
                callback.error(ex);
                return false;
            }

            return true;
        }

        /**
         * Writes at most one queued message per writable event, oldest first; with an empty queue
         * it does nothing and reports success.
         */
        boolean handleWrite(SelectionKey key) {

            if (bufferWrite.size() > 0) {
                String data = bufferWrite.get(0);
                String answer = bufferAnswer.get(0);

                // Both lists are shortened together so their index 0 keeps matching. The message
                // leaves the queue before the write, so one that fails to send is not queued
                // again.
                bufferWrite.remove(0);
                bufferAnswer.remove(0);

                try {
                    SocketChannel client = (SocketChannel) key.channel();

                    // A non-blocking write may take only part; the rest is written before the
                    // message counts as sent.
                    ByteBuffer buf = AVdTcpClient.toByteBuffer(data);
                    while (buf.hasRemaining())
                        client.write(buf);

                    callback.send(data);

                } catch (Exception ex) {
                    System.out.println("ERROR SEND " + ex.toString());
                    callback.error(ex);
                    return false;
                }
            }
            return true;
        }

    }

    /**
     * Sends the login string once after connecting. It moves to StateReady as soon as the login is
     * written when no answer is expected, or otherwise on the first read after it was sent.
     */
    class StateLogin extends AState {
        boolean sendLogin = false;

        StateLogin(AState From) {
            super(From);
        }

        @Override
        public String toString() {
            return String.format("StateLogin [%s:%d]", host, port);
        }

        @Override
        public void onNext() {

            try {
                handleReadWrite();
            } catch (IOException e) {
                e.printStackTrace();
                callback.changeState(new StateStop(this));
            }
        }

        @Override
        public void connect() {

        }

        void handleReadWrite() throws IOException {
            if (selector == null)
                return;

            if (selector.select() > 0) {
                Iterator<SelectionKey> i = selector.selectedKeys().iterator();

                while (i.hasNext()) {
                    SelectionKey key = i.next();
                    i.remove();


                    if (key.isReadable()) {
                        if (!handleRead(key)) {
                            callback.changeState(new StateStop(this));
                            return;
                        }

                        // Any read after the login counts as the answer and is compared as one
                        // whole chunk; a mismatch is only logged, and the state still moves to
                        // StateReady. Reads before the login was written are passed to recv but
                        // cause no transition.
                        if (sendLogin && bufferRead != null) {

                            if (!bufferRead.equals(loginAnswer))
                                log.e("by.pelroria.dark123us.vdnet", String.format("%s != %s", bufferRead, loginAnswer));

                            callback.changeState(new StateReady(this));
                            return;
                        }
                    }

                    if (key.isWritable()) {
                        if (!handleWrite(key)) {
                            callback.changeState(new StateStop(this));
                            return;
                        }
                        // With no expected answer, writing the login is enough to become ready.
                        if (sendLogin && loginAnswer == null) {
                            callback.changeState(new StateReady(this));
                            return;
                        }
                    }
                }
            }
        }

        boolean handleRead(SelectionKey key) {

            SocketChannel client = (SocketChannel) key.channel();

            try {

                if (client.read(receiveBuf) <= 0)
                    return false;
                receiveBuf.flip();


                bufferRead = fromByteBuffer(receiveBuf);
                receiveBuf.compact();

                callback.recv(bufferRead);

            } catch (Exception ex) {
                callback.error(ex);
                return false;
            }

            return true;
        }

        boolean handleWrite(SelectionKey key) {
            // The login is written only on the first writable event; later writable events succeed
            // without sending, and queued messages wait for StateReady.
            if (sendLogin)
                return true;

            try {
                SocketChannel client = (SocketChannel) key.channel();

                client.write(AVdTcpClient.toByteBuffer(login));

                callback.send(login);
                sendLogin = true;


            } catch (Exception ex) {
                System.out.println("ERROR SEND " + ex.toString());
                callback.error(ex);
                return false;
            }
            return true;
        }

    }

    /**
     * Opens the socket as soon as it is constructed, before changeState installs it, and then
     * waits on the selector for the connection to complete.
     */
    class StateConnect extends AState {

        @Override
        public String toString() {
            return String.format("StateConnect [%s:%d]", host, port);
        }

        StateConnect(AState From) {
            super(From);

            try {
                onConnect();
            } catch (IOException e) {
                e.printStackTrace();
                callback.changeState(new StateStop(this));
                // The stop closed them. The caller still installs this state, whose next check
                // then finds no selector and stops again instead of selecting on a closed one.
                selector = null;
                client = null;
            }
        }

        /**
         * getByName may block to resolve the host name. The channel is non-blocking, so connect
         * normally returns before the connection exists, and completion is reported later as
         * OP_CONNECT. READ and WRITE are registered now so that later states can use the same key.
         */
        void onConnect() throws IOException {
            InetAddress address = InetAddress.getByName(host);
            InetSocketAddress inetSocketAddress = new InetSocketAddress(address, port);


            selector = Selector.open();
            client = SocketChannel.open();
            client.configureBlocking(false);
            client.connect(inetSocketAddress);
            client.register(selector, SelectionKey.OP_CONNECT | SelectionKey.OP_READ | SelectionKey.OP_WRITE);

        }

        @Override
        public void onNext() {
            try {
                checkConnect();
            } catch (IOException e) {
                e.printStackTrace();
                log.e("by.pelroria.dark123us.vdnet", e);

                callback.changeState(new StateStop(this));
            }
        }

        @Override
        public void connect() {
        }

        // ждем пока пройдет соединение
        void checkConnect() throws IOException {

            // No selector means opening failed or a stop already closed it, so this state reports
            // StateStop rather than waiting.
            if (selector == null) {
                callback.changeState(new StateStop(this));
                return;
            }

            if (selector.select() > 0) {
                Iterator<SelectionKey> i = selector.selectedKeys().iterator();
                while (i.hasNext()) {
                    SelectionKey key = i.next();
                    i.remove();

                    if (key.isConnectable()) {
                        SocketChannel client = (SocketChannel) key.channel();
                        // finishConnect completes the connection or throws, for example when it is
                        // refused; on success the next state is StateLogin when a login string
                        // exists, otherwise StateReady.
                        if (client.isConnectionPending()) {
                            try {
                                client.finishConnect();
                                if (login != null)
                                    callback.changeState(new StateLogin(this));
                                else
                                    callback.changeState(new StateReady(this));


                            } catch (Exception exc) {
                                callback.error(exc);
                                callback.changeState(new StateStop(this));
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Releases the socket in its constructor, so a stop takes effect as soon as the state is
     * created. The shared send queue is left untouched, so messages queued before or during the
     * stop are written once a later reconnect reaches StateReady.
     */
    class StateStop extends AState {

        StateStop(AState From) {
            super(From);
            try {
                // Only this state's copies of selector and client are nulled; earlier states keep
                // their references to the now closed objects.
                if (selector != null) {
                    selector.close();
                    selector = null;
                }
                if (client != null) {
                    client.close();
                    client = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Drops any leftover partial character so that a new connection starts with an empty
            // buffer.
            receiveBuf.clear();

            callback.disconnect();
        }

        @Override
        public String toString() {
            return String.format("StateStop [%s:%d]", host, port);
        }

        /**
         * Reconnects only while the Callback reports isConnect() true, and the check repeats on
         * every onNext; StateInit behaves the same way.
         */
        @Override
        public void onNext() {
            if (callback.isConnect())
                callback.changeState(new StateConnect(this));
        }

    }

    class StateInit extends AState {

        StateInit(String host, int port, String login, String loginAnswer, Callback callback) {
            super(host, port, login, loginAnswer, callback);
        }

        @Override
        public String toString() {
            return String.format("StateInit [%s:%d]", host, port);
        }

        @Override
        public void onNext() {
            if (callback.isConnect())
                callback.changeState(new StateConnect(this));
        }

    }

    /**
     * Holds what all the states share. The five-argument constructor starts a chain with fresh
     * lists and buffer and no socket. The copy constructor takes the same list, buffer, selector
     * and channel objects from the previous state, so every state of one chain works on them
     * together; bufferRead is not copied and starts null in each new state.
     */
    abstract class AState {
        private String host;
        private int port;
        SocketChannel client = null;
        private Callback callback;
        Selector selector = null;

        List<String> bufferWrite = new ArrayList<>();
        List<String> bufferAnswer = new ArrayList<>();
        // holds the start of a character cut off at the end of a read
        ByteBuffer receiveBuf = ByteBuffer.allocate(1024);

        String login;
        String loginAnswer;
        String bufferRead;

        AState(AState From) {
            this.callback = From.callback;
            this.host = From.host;
            this.port = From.port;
            this.bufferWrite = From.bufferWrite;
            this.bufferAnswer = From.bufferAnswer;
            this.receiveBuf = From.receiveBuf;
            this.login = From.login;
            this.loginAnswer = From.loginAnswer;
            this.selector = From.selector;
            this.client = From.client;
        }

        AState(String host, int port, String login, String loginAnswer, Callback callback) {
            this.host = host;
            this.port = port;
            this.login = login;
            this.loginAnswer = loginAnswer;
            this.callback = callback;
        }

        /**
         * StateConnect opens a new selector and channel in its constructor, before changeState is
         * called.
         */
        public void connect() {
            callback.changeState(new StateConnect(this));
        }

        public void disconnect() {
            callback.changeState(new StateStop(this));
        }

        public void send(String data) {
            send(data, null);
        }

        /**
         * Messages are only queued here; StateReady writes them when the channel is writable, so
         * text queued during connect or login waits until then. answer is stored at the same index
         * as data.
         */
        public void send(String data, String answer) {

            bufferWrite.add(data);
            bufferAnswer.add(answer);
        }

        public abstract void onNext();
    }

    /**
     * The owner's side of the state machine: changeState must store the given state and keep
     * calling its onNext, isConnect decides whether StateInit and StateStop start connecting, and
     * the other methods report events.
     */
    public interface Callback {
        void changeState(AState newState);

        void connect();

        void disconnect();

        void send(String data);

        void recv(String data);

        void error(Exception e);

        boolean isConnect();
    }

    /**
     * Its constructor and setters are package-private, so clients can be built only from within
     * this package; build fails unless a Callback or an OnChangeState was set.
     */
    public static class Builder {
        String host;
        int port;
        Callback callback;

        OnConnect onConnect;
        OnDisconnect onDisconnect;
        OnSend onSend;
        OnRecv onRecv;

        OnError onError;
        OnChangeState onChangeState;

        String login;
        String loginAnswer;


        Builder() {
        }

        Builder setAddr(String host, int port) {
            this.host = host;
            this.port = port;
            return this;
        }

        Builder setCallback(Callback callback) {
            this.callback = callback;
            return this;
        }

        Builder setOnConnect(OnConnect onConnect) {
            this.onConnect = onConnect;
            return this;
        }

        Builder setOnDisconnect(OnDisconnect onDisconnect) {
            this.onDisconnect = onDisconnect;
            return this;
        }

        Builder setOnSend(OnSend onSend) {
            this.onSend = onSend;
            return this;
        }


        Builder setOnRecv(OnRecv onRecv) {
            this.onRecv = onRecv;
            return this;
        }

        Builder setOnError(OnError onError) {
            this.onError = onError;
            return this;
        }

        Builder setOnChangeState(OnChangeState onChangeState) {
            this.onChangeState = onChangeState;
            return this;
        }

        /**
         * login is sent once after connecting; a null loginAnswer means no reply is awaited before
         * StateReady.
         */
        Builder setLogin(String login, String loginAnswer) {
            this.login = login;
            this.loginAnswer = loginAnswer;
            return this;
        }

        TcpClient build() {
            return new TcpClient(this);
        }
    }


    public interface OnConnect {
        void connect();
    }

    public interface OnDisconnect {
        void disconnect();
    }

    public interface OnSend {
        void send(String data);
    }


    public interface OnRecv {
        void recv(String data);
    }

    public interface OnError {
        void error(Exception e);
    }

    public interface OnChangeState {
        void changeState(AState newState);
    }

}
