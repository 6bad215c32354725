/*
 * Streams stored GPS points from the local database to a tracking server over TCP and receives
 * text commands back. connect() starts the client, and once connected it logs in with the IMEI and
 * pings every PING_TIMEOUT seconds. After the login reply it reads up to ten unsent points,
 * encodes them with the codec and sends them as one string. A reply to a batch, or
 * WAIT_TIME_READ_DB seconds of silence, marks the batch as sent and reads the next, and an empty
 * read retries after the same delay. The flags isConnect, isLoginAnswer and isAnswer tell onRead
 * which kind of reply it expects, and tablePoints carries the current batch from nextRead to
 * checkRead.
 */
package by.pelroria.dark123us.tasktracker.Models;

import by.pelroria.dark123us.tasktracker.App;
import by.pelroria.dark123us.tasktracker.Tables.Point;
import by.pelroria.dark123us.vddb.VdDb;
import by.pelroria.dark123us.vdnet.AVdTcpClient;
import by.pelroria.dark123us.vdnet.VdCodecIPS;
import by.pelroria.dark123us.vdutils.VdLog;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class NetSender {

    private VdLog log = App.getLog();

    /**
     * Receives each key and value parsed from a server command, or "Empty" with an empty value
     * when the command carries no pairs.
     */
    public interface OnCommand {
        void onCommand(String command, String par);
    }

    private VdDb vdDb;
    private String imei;
    private List<Point> tablePoints;
    private AVdTcpClient tcpClient;
    private OnCommand onCommand;
    /**
     * Handles for the answer timeout, the ping interval and the delayed database poll; each is
     * disposed before it is replaced, so only one of each is pending.
     */
    private Disposable dTimeout, dPing, dNextRead;
    /**
     * Seconds used both as the wait for a reply to a sent batch and as the delay before polling an
     * empty table again.
     */
    private Integer WAIT_TIME_READ_DB = 10;
    /**
     * Seconds between pings while connected.
     */
    private Integer PING_TIMEOUT = 60;
    // the tracking server; the system properties point it elsewhere (runs and tests: this machine)
    private String host = System.getProperty("tasktracker.tracker_host", "203.0.113.10");
    private int port = Integer.getInteger("tasktracker.tracker_port", 30031);

    /**
     * isLoginAnswer is set on connect so the first reply is taken as the login answer, and
     * isAnswer is set by send() while a batch awaits its reply; anything read while both are false
     * is parsed as a command.
     */
    private Boolean isConnect = false, isLogin = false, isAnswer = false, isLoginAnswer = false;
    private VdCodecIPS codec = new VdCodecIPS();


    public NetSender setVdDb(VdDb vdDb) {
        this.vdDb = vdDb;
        return this;
    }

    public NetSender setImei(String imei) {
        this.imei = imei;
        return this;
    }

    public NetSender setOnCommand(OnCommand onCommand) {
        this.onCommand = onCommand;
        return this;
    }

    public NetSender connect() {
        initConnect();
        return this;
    }

    /**
     * Disposes all three timers, then stops the client; tcpClient is set to null only if stop()
     * returns normally, which makes later send calls skip the network.
     */
    public void close() {
        if (dTimeout != null) dTimeout.dispose();
        if (dNextRead != null) dNextRead.dispose();
        if (dPing != null) dPing.dispose();
        try {
            tcpClient.stop();
            tcpClient = null;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the codec's ping frame; the dPing interval calls it on the io scheduler, and it does
     * nothing once close() has cleared the client.
     */
    public void sendPing() {
        log.d("sendPing");
        if (tcpClient != null) {
            try {
                tcpClient.send(codec.getPing());
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends only while connected; the login frame also goes through here, so isAnswer is set for
     * it too until nextRead clears it.
     */
    public void send(String data) {
        if (tcpClient != null && isConnect) {
            try {
                isAnswer = true;
                // If no data arrives within WAIT_TIME_READ_DB seconds, timeout() runs. Any
                // incoming data cancels this timer first, and so does a failed write, which
                // leaves the points unsent.
                if (dTimeout != null) dTimeout.dispose();
                dTimeout = Observable.timer(WAIT_TIME_READ_DB, TimeUnit.SECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(l -> timeout(), e -> log.e(e.getMessage()));
                tcpClient.send(data);
            } catch (Exception e) {
                e.printStackTrace();
                dTimeout.dispose();
                // Clearing the flag lets nextSend start a fresh read instead of waiting for an
                // answer to a frame that was never written.
                isAnswer = false;
            }
        }
    }

    /**
     * Sends the codec's command acknowledgement; write errors are only printed.
     */
    private void sendAnswer() {
        if (tcpClient != null) {
            try {
                String answer = codec.getCommandAnswer();
                tcpClient.send(answer);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Treats silence after a batch like an answer: the points in tablePoints are marked sent and
     * the next read starts.
     */
    private void timeout() {
        log.d("timeout");
        checkRead();
    }

    /**
     * Starts a read only when no poll timer is pending and no batch awaits its answer. Otherwise
     * the pending poll or the answer picks up the new points.
     */
    public void nextSend() {
        if (dNextRead == null && !isAnswer)
            nextRead();
    }

    /**
     * Reads the next batch of at most ten points whose send field is 0. Without a connection it
     * returns without scheduling anything, so reading resumes through the login reply after a
     * later onConnected.
     */
    private void nextRead() {
        if (dNextRead != null)
            dNextRead.dispose();
        dNextRead = null;
        if (!isConnect)
            return;
        tablePoints = vdDb.query(Point.class).filter("send", 0).all(10);
        log.d(String.format("table size %d", tablePoints.size()));
        // Cleared here because the login reply reaches this method with isAnswer still set by the
        // login send.
        isAnswer = false;
        if (tablePoints.size() > 0) {
            StringBuilder send = new StringBuilder();
            for (Point point : tablePoints) {
                // A point with a message adds it under the "params" key; each point's pack is
                // appended, so the whole batch goes out in one send call.
                if (point.getMsg() != null) {
                    Map<String, String> params = new HashMap<>();
                    params.put("params", point.getMsg());
                    send.append(codec.getPack(point.getLat(), point.getLng(), point.getDtGps(),
                            point.getSat(), point.getSpeed(), params)
                    );
                } else
                    send.append(codec.getPack(point.getLat(), point.getLng(), point.getDtGps(),
                            point.getSat(), point.getSpeed()));
            }
            send(send.toString());
        } else
            // nothing to send yet, poll the database again later
            dNextRead = Observable.timer(WAIT_TIME_READ_DB, TimeUnit.SECONDS).subscribeOn(Schedulers.io())
                    .subscribe(item -> nextRead(), e -> log.e(e.getMessage()));
    }

    /**
     * Marks every point of the last batch as sent and saves it, then reads the next batch; it
     * relies on tablePoints having been filled by nextRead.
     */
    private void checkRead() {
        for (Point point : tablePoints) {
            point.setSend(1);
            vdDb.save(point);
        }
        nextRead();
    }

    // commands come as "#M#key:value,key:value"; an empty list is reported as "Empty"
    private void getCommand(String data) {
        // The frame's line end is dropped and upper-casing happens before parsing, so "#m#" is
        // accepted and keys and values reach onCommand in upper case.
        data = data.trim().toUpperCase();
        // Example: "#M#A:1,B:2" gives par "A:1,B:2" and calls onCommand("A","1") then
        // onCommand("B","2"); "#M#" gives par "", which splits into one empty string and is
        // reported as Empty.
        if (data.startsWith("#M#")) {
            log.d(String.format("getCommand |%s| %b", data, data.startsWith("#M#")));
            String par = data.substring(3);
            String[] m = par.split(",");
            log.d(String.format("UPDATE command [%d] '%s' '%s' %b", m.length, par, m[0], m[0].length() == 0));
            if (m.length == 1 && m[0].length() == 0) {
                if (onCommand != null)
                    onCommand.onCommand("Empty", "");
            } else
                for (String aM : m) {
                    // Pairs that do not split into exactly two parts are skipped: "A:1:2" yields
                    // three parts and "A:" yields one, since split drops trailing empty strings.
                    String[] q = aM.split("\\:");
                    if (q.length == 2) {
                        log.d(String.format("   command %s %s", q[0], q[1]));
                        if (onCommand != null)
                            onCommand.onCommand(q[0], q[1]);
                    }
                }
        }
    }

    /**
     * Builds an anonymous client whose callbacks drive the whole send cycle, then starts it; an
     * IOException from start is only printed.
     */
    private void initConnect() {
        tcpClient = new AVdTcpClient() {
            @Override
            protected void onConnected() throws Exception {
                log.d("onConnected");
                // isConnect must be true before the send() below, which does nothing otherwise.
                isConnect = true;
                isLoginAnswer = true;
                send(codec.getLogin(imei));
                if (dPing != null)
                    dPing.dispose();
                // Any earlier ping interval is disposed first, so reconnects do not stack pings.
                dPing = Observable.interval(PING_TIMEOUT, TimeUnit.SECONDS).subscribeOn(Schedulers.io())
                        .subscribe(l -> sendPing(), e -> log.e(e.getMessage()));
            }

            @Override
            protected void onDisconnected() throws Exception {
                log.d("onDisconnected");
                // Only the ping stops here; a pending answer timer or poll stays scheduled, and
                // the nextRead it leads to returns early while isConnect is false.
                isConnect = false;
                if (dPing != null) {
                    dPing.dispose();
                    dPing = null;
                }

            }

            @Override
            protected void onRead(ByteBuffer bb) throws Exception {
                // Any incoming data cancels the answer timeout first, so timeout() and the reply
                // handling below do not both mark the same batch.
                if (dTimeout != null) {
                    dTimeout.dispose();
                    dTimeout = null;
                }
                String data = fromByteBuffer(bb);
                log.d("onRead " + data);
                if (isLoginAnswer) {
                    // A mismatching login or batch reply is only logged; the cycle continues
                    // exactly as for a matching one.
                    if (!data.equals(codec.getLoginAnswer()))
                        log.d("bad login answer");
                    isLoginAnswer = false;
                    nextRead();
                } else if (isAnswer) {
                    if (!data.equals(codec.getAnswer()))
                        log.d("bad answer");
                    isAnswer = false;
                    checkRead();
                } else {
                    try {
                        getCommand(data);
                    } catch (Exception e) {
                        log.e(String.format("ERROR COMMAND in data=[%s]", data));
                        log.e(e);
                    }

                }
            }

            @Override
            protected void onSend() {
                log.d("onSend");
            }

            @Override
            protected void onError(Exception e) {
                log.e("onError " + e.toString());
            }
        };
        try {
            tcpClient.setAddress(host, port).start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
