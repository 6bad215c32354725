/*
 * Stand-in for the GPS tracking server that Models/NetSender streams points to, speaking the text
 * frames of vdnet/VdCodecIPS ("#TYPE#body\r\n", fields split by ';', no checksum). TCP on 127.0.0.1,
 * ephemeral port, one client at a time (a new connection replaces the old one), daemon threads.
 *   #L#imei;  -> #AL#1        #P# -> #AP#        #AM#... -> kept, no answer
 *   #SD#, #D# -> one #ASD#1 per burst (#ASD#-1 if a frame in it could not be decoded): NetSender
 *                writes up to 10 frames in one write and waits for a single answer.
 * sendMessage("key:value,...") writes #M#key:value,...\r\n to the client.
 */
package stubs.server;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;

public class TrackingServer {

    /** One decoded #SD# or #D# frame. Fields are named by their place in the frame (codec order). */
    public static final class Point {
        public final String imei, type, raw;   // type "SD" or "D"; raw is the frame without "\r\n"
        public final long time;                // epoch ms, from ddMMyy;HHmmss in GMT
        public final double lat, lng;          // decimal degrees, from DDMM.mmmm / DDDMM.mmmm
        /** 7th field (VdCodecIPS's "course" argument; NetSender puts Point.speed there), 8th, 9th, 10th
         * (the codec's "speed" argument; NetSender puts Point.sat there). */
        public final int speed, course, height, sats;
        public final Map<String, String> params; // #D# only: name -> value of "name:type:value,..."

        Point(String imei, String type, String raw, long time, double lat, double lng, int[] n, Map<String, String> params) {
            this.imei = imei; this.type = type; this.raw = raw; this.time = time; this.lat = lat; this.lng = lng;
            speed = n[0]; course = n[1]; height = n[2]; sats = n[3];
            this.params = Collections.unmodifiableMap(params);
        }

        @Override
        public String toString() {
            return String.format("%s %s %d (%.6f, %.6f) speed=%d sats=%d %s", imei, type, time, lat, lng, speed, sats, params);
        }
    }

    private final List<Point> points = new ArrayList<>();
    private final List<String> frames = new ArrayList<>();
    private ServerSocket server;
    private Socket client;
    private OutputStream out;
    private String imei;
    private int logins;

    public synchronized TrackingServer start() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        daemon(this::acceptLoop, "track-stub-accept");
        return this;
    }

    /** Closes the listening socket and the client; the threads end with them. */
    public synchronized void stop() {
        close(server);
        close(client);
        client = null;
        out = null;
        notifyAll();
    }

    public String host() { return "127.0.0.1"; }

    public synchronized int port() { return server.getLocalPort(); }

    public synchronized boolean isConnected() { return client != null; }

    /** The imei of the last #L#, or null. */
    public synchronized String imei() { return imei; }

    /** Number of #L# frames received so far. */
    public synchronized int logins() { return logins; }

    public synchronized List<Point> points() { return new ArrayList<>(points); }

    /** Every frame received, without "\r\n". */
    public synchronized List<String> frames() { return new ArrayList<>(frames); }

    /** Waits until at least n points have arrived; false on timeout. */
    public boolean awaitPoints(int n, long timeoutMs) throws InterruptedException { return await(true, n, timeoutMs); }

    /** Waits until at least n #L# frames have arrived; false on timeout. */
    public boolean awaitLogins(int n, long timeoutMs) throws InterruptedException { return await(false, n, timeoutMs); }

    private synchronized boolean await(boolean pts, int n, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while ((pts ? points.size() : logins) < n && System.currentTimeMillis() < end) wait(Math.max(1, end - System.currentTimeMillis()));
        return (pts ? points.size() : logins) >= n;
    }

    /** Sends "#M#" + body + "\r\n" (body like "key:value,key:value") to the client; false if none is connected. */
    public synchronized boolean sendMessage(String body) {
        return write("#M#" + body + "\r\n");
    }

    // ----------------------------------------------------------------

    private void acceptLoop() {
        ServerSocket ss;
        synchronized (this) { ss = server; }
        while (!ss.isClosed()) {
            try {
                Socket s = ss.accept();
                s.setTcpNoDelay(true);
                synchronized (this) {
                    close(client);            // one client at a time: the newest wins
                    client = s;
                    out = s.getOutputStream();
                }
                daemon(() -> readLoop(s), "track-stub-client");
            } catch (IOException e) {
                return;                       // closed by stop()
            }
        }
    }

    private void readLoop(Socket s) {
        StringBuilder buf = new StringBuilder();
        byte[] chunk = new byte[4096];
        int dataFrames = 0, badFrames = 0;
        try {
            InputStream in = s.getInputStream();
            for (int n; (n = in.read(chunk)) > 0; ) {
                buf.append(new String(chunk, 0, n, StandardCharsets.UTF_8));
                for (int i; (i = buf.indexOf("\n")) >= 0; ) {
                    String frame = buf.substring(0, i).replace("\r", "");
                    buf.delete(0, i + 1);
                    if (frame.isEmpty()) continue;
                    int kind = frame(frame, s);
                    if (kind != 0) { dataFrames++; if (kind < 0) badFrames++; }
                }
                // the burst is over when nothing more is waiting and no frame is half read
                if (dataFrames > 0 && buf.length() == 0 && in.available() == 0) {
                    synchronized (this) { if (client == s) write(badFrames > 0 ? "#ASD#-1\r\n" : "#ASD#1\r\n"); }
                    dataFrames = badFrames = 0;
                }
            }
        } catch (IOException e) {
            // client gone or server stopped
        } finally {
            synchronized (this) {
                if (client == s) { client = null; out = null; }
            }
            close(s);
        }
    }

    /** Handles one frame; returns 1 for a decoded data frame, -1 for a bad one, 0 otherwise. */
    private synchronized int frame(String f, Socket s) {
        boolean current = client == s;
        frames.add(f);
        if (f.startsWith("#L#")) {
            String body = f.substring(3);
            imei = body.endsWith(";") ? body.substring(0, body.length() - 1) : body.split(";")[0];
            logins++;
            notifyAll();
            if (current) write("#AL#1\r\n");
        } else if (f.equals("#P#")) {
            if (current) write("#AP#\r\n");
        } else if (f.startsWith("#SD#") || f.startsWith("#D#")) {
            Point p = decode(f);
            if (p == null) return -1;
            points.add(p);
            notifyAll();
            return 1;
        }
        return 0;
    }

    private Point decode(String f) {
        String type = f.startsWith("#SD#") ? "SD" : "D";
        String[] x = f.substring(type.length() + 2).split(";", -1);
        if (x.length < (type.equals("SD") ? 10 : 16)) return null;
        try {
            SimpleDateFormat fmt = new SimpleDateFormat("ddMMyyHHmmss");
            fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
            fmt.setLenient(false);
            long time = fmt.parse(x[0] + x[1]).getTime();
            double lat = degrees(x[2]) * (x[3].equals("S") ? -1 : 1), lng = degrees(x[4]) * (x[5].equals("W") ? -1 : 1);
            int[] n = new int[4];
            for (int i = 0; i < 4; i++) n[i] = x[6 + i].isEmpty() || x[6 + i].equals("NA") ? 0 : (int) Double.parseDouble(x[6 + i]);
            Map<String, String> params = new LinkedHashMap<>();
            if (type.equals("D")) {
                String all = String.join(";", Arrays.asList(x).subList(15, x.length));
                for (String p : all.split(",")) {
                    String[] kv = p.split(":", 3);
                    if (kv.length == 3) params.put(kv[0], kv[2]);
                }
            }
            return new Point(imei, type, f, time, lat, lng, n, params);
        } catch (Exception e) {
            return null;
        }
    }

    /** "DDMM.mmmm" (degrees * 100 + minutes) to decimal degrees. */
    private static double degrees(String s) {
        double v = Double.parseDouble(s);
        int deg = (int) (v / 100);
        return deg + (v - deg * 100) / 60;
    }

    private synchronized boolean write(String s) {
        if (out == null) return false;
        try {
            out.write(s.getBytes(StandardCharsets.UTF_8));
            out.flush();
            return true;
        } catch (IOException e) {
            close(client);
            return false;
        }
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static void close(Closeable c) {
        try { if (c != null) c.close(); } catch (IOException ignored) { }
    }
}
