/*
 * Runs a background TCP client session driven by intents. onStartCommand passes each intent to
 * handleAction on the main thread, where SET_LOG, CONNECT, DISCONNECT and SEND change settings,
 * build or close the TcpClient, or forward data to its current state. The TcpClient reports back
 * through a Callback. That callback swaps the shared state field and rebroadcasts connect,
 * disconnect, send, receive and error events as intents whose action is the package name.
 * Meanwhile onHandleIntent, on the IntentService worker thread, ticks the current state once a
 * second for as long as isConnect stays true. SEND only has an effect after CONNECT, since state
 * exists only after initClient.
 */
package by.pelroria.dark123us.vdnet;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.StrictMode;

import by.pelroria.dark123us.vdutils.Logger;
import by.pelroria.dark123us.vdutils.VdPermission;

import java.nio.channels.ClosedSelectorException;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TcpClientService extends IntentService {

    static final int MAXWAIT = 10;
    static final int ADDWAIT = 1;

    TcpClient client;
    Thread thread;

    String TAG = "by.pelroria.dark123us.vdnet";
    boolean DEBUG = true;
    String PATH_LOG = "";
    boolean SAVE_TO_EXTERNAL = false;
    Logger log = new Logger(DEBUG);


    String HOST = "tcp.example";
    int PORT = Constants.PORT;

    String LOGIN;
    String LOGINANSWER;

    /**
     * Written by the client callback and read from both the main thread and the worker loop, hence
     * volatile.
     */
    volatile TcpClient.AState state;

    /**
     * Keeps the worker loop in onHandleIntent running. DISCONNECT clears it, and so does the
     * disconnect callback for the length of its backoff sleep. The client reads it through
     * isConnect().
     */
    volatile boolean isConnect = false;
    /**
     * Current backoff in seconds: 0 after a successful connect, then 1, 2 and so on up to 10
     * across consecutive disconnects, staying at 10 after that.
     */
    int dtWaitReconnect = 0;

    public TcpClientService() {
        super("TcpClientService");
    }

    public TcpClientService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        List<String> denied = VdPermission.getDeniedAccess(this, Constants.PERMISSIONS);

        if (denied.size() == 0) {
            log.d(TAG, "Start service, permission granted");
        } else {
            log.d(TAG, "Start service, permission denied");

            for (String permission : denied) {
                log.d(TAG, "DENIED " + permission);
            }
        }

        // Lifts StrictMode thread restrictions for the thread running onCreate. That is the main
        // thread, where onStartCommand later runs handleAction and so initClient's connect call.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        log.d(TAG, "onHandleIntent");

        // Each intent reaching the worker sets the flag again, so the loop runs until a DISCONNECT
        // or a disconnect callback clears it. IntentService hands intents to this method one at a
        // time, so later ones wait until the loop ends.
        isConnect = true;

        while (isConnect) {
            try {
                TimeUnit.SECONDS.sleep(1);

                // DISCONNECT may close the selector under the old state, or clear it, meanwhile.
                TcpClient.AState current = state;
                if (current != null)
                    current.onNext();

            } catch (InterruptedException | ClosedSelectorException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // super queues the intent for onHandleIntent on the worker thread. handleAction then
        // applies it at once on the calling thread, independent of that queue.
        super.onStartCommand(intent, flags, startId);

        log.d(TAG, "onStartCommand " + Constants.ACTION.getAction(intent));

        handleAction(intent);

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void handleAction(final Intent intent) {
        Constants.ACTION action = Constants.ACTION.getAction(intent);

        log.d(TAG,"handleActionActivity " + action);

        switch (action) {
            case SET_LOG:
                // Missing extras give null for TAG and PATH_LOG and false for the booleans. The
                // logger is rebuilt so the new DEBUG value takes effect, and it saves to a file
                // only when a non-empty path was given.
                TAG = intent.getStringExtra(Constants.PARAM_LOG.TAG.name());
                PATH_LOG = intent.getStringExtra(Constants.PARAM_LOG.PATH.name());
                SAVE_TO_EXTERNAL = intent.getBooleanExtra(Constants.PARAM_LOG.SAVE_EXTERNAL.name(),false);
                DEBUG = intent.getBooleanExtra(Constants.PARAM_LOG.DEBUG.name(),false);

                log = new Logger(DEBUG);
                if(PATH_LOG != null && PATH_LOG.length()>0)
                    log.setSave(this, PATH_LOG, SAVE_TO_EXTERNAL);

                log.d(TAG,"initlog");
                break;

            case CONNECT:
                HOST = intent.getStringExtra(Constants.PARAM.HOST.name());
                // PORT keeps its current value when the extra is absent; HOST, LOGIN and
                // LOGINANSWER become null instead.
                PORT = intent.getIntExtra(Constants.PARAM.PORT.name(), PORT);

                LOGIN = intent.getStringExtra(Constants.PARAM.LOGIN.name());
                LOGINANSWER = intent.getStringExtra(Constants.PARAM.LOGINANSWER.name());

                // These fields are read only when the client is built, so a CONNECT while a client
                // exists keeps the old address and login. A DISCONNECT clears client first, so the
                // next CONNECT rebuilds it.
                if (client == null) {
                    initClient();
                }

                isConnect = true;

                break;

            case DISCONNECT:

                isConnect = false;
                closeClient();
                break;


            case SEND:

                // Passes the payload and its expected answer to the current state. Without a
                // state, as before CONNECT or after DISCONNECT, the request is dropped.
                if (state != null)
                    state.send(intent.getStringExtra(Constants.PARAM.BUFFER.name()), intent.getStringExtra(Constants.PARAM.BUFFERANSWER.name()));

                break;

            default:
        }
    }

    void initClient() {
        // Builds the client from the fields set by CONNECT, then takes its initial state and
        // starts connecting; later state changes arrive through changeState.
        client = new TcpClient.Builder().setAddr(HOST, PORT).setLogin(LOGIN, LOGINANSWER).setCallback(new TcpClient.Callback() {
            @Override
            public void changeState(TcpClient.AState newState) {
                state = newState;

                log.d(TAG, "changeState " + newState.toString());
            }

            @Override
            public void connect() {
                log.d(TAG, "connect ");

                // A successful connect resets the backoff, so the next disconnect waits only 1
                // second.
                dtWaitReconnect = 0;

                sendBroadcast(new Intent("by.pelroria.dark123us.vdnet")
                        .putExtra(Constants.PARAM.ACTION.name(), Constants.ACTION.CONNECT.name()));
            }

            @Override
            public void disconnect() {
                log.d(TAG, "disconnect ");

                // The flag is saved and cleared so the worker loop and the client's isConnect()
                // query see false during the wait. It is restored afterwards; if the sleep is
                // interrupted it stays false.
                boolean isLoop = isConnect;

                isConnect = false;

                sendBroadcast(new Intent("by.pelroria.dark123us.vdnet")
                        .putExtra(Constants.PARAM.ACTION.name(), Constants.ACTION.DISCONNECT.name()));

                // back off a little longer after each disconnect, up to MAXWAIT seconds
                if (dtWaitReconnect < MAXWAIT)
                    dtWaitReconnect += ADDWAIT;

                try {
                    // Blocks whichever thread the client calls this callback from for the whole
                    // delay.
                    TimeUnit.SECONDS.sleep(dtWaitReconnect);

                    isConnect = isLoop;


                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void send(String data) {
                log.d(TAG, "send " + data);

                sendBroadcast(new Intent("by.pelroria.dark123us.vdnet")
                        .putExtra(Constants.PARAM.ACTION.name(), Constants.ACTION.SEND.name())
                        .putExtra(Constants.PARAM.BUFFER.name(), data));
            }

            @Override
            public void recv(String data) {
                log.d(TAG, "recv " + data);

               sendBroadcast(new Intent("by.pelroria.dark123us.vdnet")
                        .putExtra(Constants.PARAM.ACTION.name(), Constants.ACTION.RECV.name())
                        .putExtra(Constants.PARAM.BUFFER.name(), data));
            }

            @Override
            public void error(Exception e) {
                log.e(TAG, e);

                sendBroadcast(new Intent("by.pelroria.dark123us.vdnet")
                        .putExtra(Constants.PARAM.ACTION.name(), Constants.ACTION.ERROR.name())
                        .putExtra(Constants.PARAM.BUFFER.name(), e.toString()));
            }

            @Override
            public boolean isConnect() {
                // Lets the client check whether the service still wants the connection.
                return isConnect;
            }
        }).build();

        state = client.initState();

        state.connect();
    }

    void closeClient() {
        // The state is told to disconnect before the client closes. Nulling both makes the next
        // CONNECT build a fresh client. Without a client (no CONNECT yet) there is nothing to close.
        if (state != null)
            state.disconnect();
        if (client != null)
            client.close();
        client = null;
        state = null;
    }
}
