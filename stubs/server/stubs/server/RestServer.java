/*
 * Stand-in for the company's REST server (the one Rest/RequestApi.java talks to), for tests and
 * the app's start on this machine. Plain JDK HttpServer plus Gson, state in memory, seeded from
 * stubs/server/seed.json (tasks give "day": 0 = today, 1, 2 and "time": "HH:mm"). Every answer is
 * computed from the request and that state.
 *
 * Dates are naive "yyyy-MM-dd HH:mm:ss" wall-clock strings, stored and compared as given (as the
 * app sends them); "today" of the seed is the UTC date, since the app counts its days in UTC.
 */
package stubs.server;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.imageio.ImageIO;

public class RestServer {
    /** Seed file, relative to the working directory (the project folder); -Dstubs.server.seed overrides. */
    public static final String DEFAULT_SEED = "stubs/server/seed.json";
    private static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String BAD_DT = "Datetime has wrong format. Use yyyy-MM-dd HH:mm:ss.";
    private static final Pattern TASK = Pattern.compile("/task/(\\d+)"), PROFILE = Pattern.compile("/profile/(\\d+)");
    private static final String[] TASK_TEXT = {"name", "phone", "description", "address", "comment", "values"};
    private static final String[] TASK_DATES = {"dt", "dt_go", "dt_start", "dt_end"};
    private static final String[] TASK_COORDS = {"plan_lat", "plan_lng", "fact_lat", "fact_lng", "fact_lat_go",
            "fact_lng_go", "fact_lat_start", "fact_lng_start", "fact_lat_end", "fact_lng_end"};

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JsonObject> users = new LinkedHashMap<>(); // e-mail -> user (with profile fields)
    private final Map<String, String> sessions = new HashMap<>(); // sessionid -> e-mail
    private final TreeMap<Long, JsonObject> tasks = new TreeMap<>(); // pk -> task (TaskApi shape + "user")
    private final Map<String, byte[]> files = new HashMap<>(); // url path -> bytes
    private final List<String[]> commands = new ArrayList<>(); // {e-mail or null, command}
    private final List<String> requests = new ArrayList<>();
    private JsonObject company;
    private String storeVersion = "2.4.4";
    private int failLeft, failCode = 500, photoSeq;
    private HttpServer http;
    private ExecutorService executor;
    private String baseUrl;

    public RestServer() throws IOException {
        this(Paths.get(System.getProperty("stubs.server.seed", DEFAULT_SEED)));
    }

    public RestServer(Path seedFile) throws IOException {
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject().deepCopy();
            u.addProperty("token", hex(20));
            users.put(u.get("email").getAsString().toLowerCase(), u);
        }
        company = seed.getAsJsonObject("company").deepCopy();
        for (String k : new String[]{"template_values", "template_groups", "maps_layers"})   // the app reads these as JSON text
            if (company.has(k) && !company.get(k).isJsonPrimitive()) company.addProperty(k, gson.toJson(company.get(k)));
        for (JsonElement e : seed.getAsJsonArray("tasks")) seedTask(e.getAsJsonObject());
    }

    private void seedTask(JsonObject s) throws IOException {
        int day = s.get("day").getAsInt();
        JsonObject t = newTask(s.get("pk").getAsLong(), s.get("user").getAsString().toLowerCase(), dt(day, s.get("time").getAsString()));
        for (Map.Entry<String, JsonElement> e : s.entrySet()) {
            String k = e.getKey();
            if (k.startsWith("dt_")) t.addProperty(k, dt(day, e.getValue().getAsString()));
            else if (k.equals("values")) t.addProperty(k, gson.toJson(e.getValue()));
            else if (k.equals("photos")) {
                for (JsonElement p : e.getValue().getAsJsonArray()) {
                    JsonObject ps = p.getAsJsonObject();
                    addPhoto(t, ps.get("type").getAsInt(), ps.get("lat").getAsFloat(), ps.get("lng").getAsFloat(),
                            dt(day, ps.get("time").getAsString()), tinyJpeg(t.get("pk").getAsInt()));
                }
            } else if (!k.equals("day") && !k.equals("time") && !k.equals("user")) t.add(k, e.getValue());
        }
        tasks.put(t.get("pk").getAsLong(), t);
    }

    private static JsonObject newTask(long pk, String user, String dt) {
        JsonObject t = new JsonObject();
        t.addProperty("pk", pk);
        t.addProperty("ver", 1);
        t.addProperty("status", 0);
        t.addProperty("task_type", 0);
        t.addProperty("values", "{}");
        t.addProperty("dt", dt);
        t.add("photo", new JsonArray());
        t.addProperty("user", user);
        return t;
    }

    // ---- public API for tests and the start

    /** Starts on 127.0.0.1 on an ephemeral port. */
    public synchronized RestServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool(r -> { Thread th = new Thread(r, "rest-stub"); th.setDaemon(true); return th; });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        // the dispatcher thread takes its daemon flag from the thread that starts it
        Thread starter = new Thread(http::start);
        starter.setDaemon(true);
        starter.start();
        try { starter.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        return this;
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        if (executor != null) executor.shutdownNow();
        http = null;
    }

    /** The app store's page stand-in (VdVersion.getVersion reads it): which version it offers. */
    public synchronized void setStoreVersion(String version) { storeVersion = version; }

    /** "http://127.0.0.1:PORT/" once started. */
    public synchronized String baseUrl() { return baseUrl; }

    /** The next n requests (any path) answer {@code code} (5xx) with an error body. */
    public synchronized void failNext(int n, int code) { failLeft = n; failCode = code; }

    public synchronized void failNext(int n) { failNext(n, 500); }

    /** Adds a task for the user at run time (its ver is 1) and returns its pk. */
    public synchronized long addTask(String email, String name, int day, String time, double lat, double lng) {
        String user = email.toLowerCase();
        if (!users.containsKey(user)) throw new IllegalArgumentException("no user " + email);
        JsonObject t = newTask(tasks.isEmpty() ? 1 : tasks.lastKey() + 1, user, dt(day, time));
        t.addProperty("name", name);
        t.addProperty("plan_lat", BigDecimal.valueOf(lat).toPlainString());
        t.addProperty("plan_lng", BigDecimal.valueOf(lng).toPlainString());
        tasks.put(t.get("pk").getAsLong(), t);
        return t.get("pk").getAsLong();
    }

    /** Queues a command, sent once as {"com": command} in the user's next /ts_inr/ answer. */
    public synchronized void queueCommand(String email, String command) { commands.add(new String[]{email.toLowerCase(), command}); }

    /** Queues a command for whichever user asks /ts_inr/ next. */
    public synchronized void queueCommand(String command) { commands.add(new String[]{null, command}); }

    /** A copy of the task as the app would get it, or null. */
    public synchronized JsonObject task(long pk) { return tasks.containsKey(pk) ? out(tasks.get(pk)) : null; }

    /** The user's profile as PATCH /profile/ left it: pk, device_status, last_lat, last_lng. */
    public synchronized JsonObject profile(String email) { return profileOf(users.get(email.toLowerCase())); }

    /** Bytes stored under a photo url (absolute or path), or null. */
    public synchronized byte[] file(String url) { return files.get(java.net.URI.create(url).getPath()); }

    /** Every request so far as "METHOD /path?query -> code". */
    public synchronized List<String> requests() { return new ArrayList<>(requests); }

    /** The naive date-time string for day 0 (today, UTC date), 1, 2... at "HH:mm". */
    public static String dt(int day, String time) {
        return LocalDate.now(ZoneOffset.UTC).plusDays(day).atTime(LocalTime.parse(time)).format(DT);
    }

    // ---- HTTP

    private static final class Reply {
        final int code; final byte[] body; final String type; final List<String> cookies = new ArrayList<>();
        Reply(int code, byte[] body, String type) { this.code = code; this.body = body; this.type = type; }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            byte[] body = readAll(ex.getRequestBody());
            synchronized (this) {
                if (failLeft > 0) {
                    failLeft--;
                    r = error(failCode, "detail", "Server error (injected, " + failLeft + " more)");
                } else r = route(ex, body);
                String q = ex.getRequestURI().getRawQuery();
                requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + (q == null ? "" : "?" + q) + " -> " + r.code);
            }
        } catch (RuntimeException e) {
            r = error(500, "detail", "Server error: " + e);
        }
        if (r.type != null) ex.getResponseHeaders().set("Content-Type", r.type);
        for (String c : r.cookies) ex.getResponseHeaders().add("Set-Cookie", c);
        ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(r.body); }
    }

    private Reply route(HttpExchange ex, byte[] raw) {
        String m = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath();
        JsonObject b = body(raw);
        Reply badBody = error(400, "non_field_errors", "Invalid data. Expected a dictionary.");
        if (path.equals("/store/apps/details")) return storePage();
        if (path.equals("/rest-auth/login/")) return !m.equals("POST") ? notAllowed(m) : b == null ? badBody : login(b);
        Map<String, String> cookies = cookies(ex);
        String email = sessions.get(cookies.get("sessionid"));
        if (email == null)
            return error(403, "detail", cookies.containsKey("sessionid") ? "Invalid session." : "Authentication credentials were not provided.");
        if (b == null && (m.equals("POST") || m.equals("PATCH"))) return badBody;
        JsonObject user = users.get(email);
        Matcher task = TASK.matcher(path), profile = PROFILE.matcher(path);
        if (path.equals("/details/")) return m.equals("GET") ? details(user) : notAllowed(m);
        if (path.equals("/company/")) return m.equals("GET") ? json(200, wrap(company)) : notAllowed(m);
        if (path.equals("/ts_inr/")) return m.equals("GET") ? tasksInRange(email, ex.getRequestURI().getRawQuery()) : notAllowed(m);
        if (path.equals("/task/")) return m.equals("POST") ? createTask(email, b) : notAllowed(m);
        if (path.equals("/photoupload/")) return m.equals("POST") ? uploadPhoto(email, b) : notAllowed(m);
        if (profile.matches()) return m.equals("PATCH") ? patchProfile(user, Long.parseLong(profile.group(1)), b) : notAllowed(m);
        if (task.matches()) {
            JsonObject t = tasks.get(Long.parseLong(task.group(1)));
            if (t == null || !t.get("user").getAsString().equals(email)) return error(404, "detail", "Not found.");
            if (m.equals("GET")) return json(200, out(t));
            return m.equals("PATCH") ? patchTask(t, b) : notAllowed(m);
        }
        if (files.containsKey(path) && m.equals("GET")) return new Reply(200, files.get(path), path.endsWith(".png") ? "image/png" : "image/jpeg");
        return error(404, "detail", "Not found.");
    }

    private Reply login(JsonObject b) {
        String email = str(b, "email"), password = str(b, "password");
        if (email == null || email.isEmpty()) return error(400, "email", "This field is required.");
        if (password == null || password.isEmpty()) return error(400, "password", "This field is required.");
        JsonObject user = users.get(email.toLowerCase());
        if (user == null || !user.get("password").getAsString().equals(password))
            return error(400, "non_field_errors", "Unable to log in with provided credentials.");
        String session = hex(16);
        sessions.put(session, email.toLowerCase());
        JsonObject res = new JsonObject();
        res.addProperty("key", user.get("token").getAsString());
        Reply r = json(200, res);
        r.cookies.add("csrftoken=" + hex(16) + "; Path=/");
        r.cookies.add("sessionid=" + session + "; Path=/");
        return r;
    }

    private Reply details(JsonObject u) {
        JsonObject d = new JsonObject();
        for (String k : new String[]{"pk", "pk_profile", "first_name", "last_name", "email", "tasks_in_past", "avatar", "device_status"})
            if (u.has(k)) d.add(k, u.get(k));
        return json(200, d);
    }

    private JsonObject profileOf(JsonObject u) {
        if (u == null) return null;
        JsonObject p = new JsonObject();
        p.add("pk", u.get("pk_profile"));
        p.add("user", u.get("pk"));
        for (String k : new String[]{"device_status", "last_lat", "last_lng"}) if (u.has(k)) p.add(k, u.get(k));
        return p;
    }

    private Reply patchProfile(JsonObject u, long pk, JsonObject b) {
        if (u.get("pk_profile").getAsLong() != pk) return error(404, "detail", "Not found.");
        for (String k : new String[]{"last_lat", "last_lng"})
            if (b.has(k)) {
                BigDecimal v = number(b.get(k));
                if (v == null) return error(400, k, "A valid number is required.");
                u.addProperty(k, v);
            }
        if (b.has("device_status")) u.add("device_status", b.get("device_status"));
        return json(200, profileOf(u));
    }

    private Reply tasksInRange(String email, String rawQuery) {
        Map<String, String> q = new HashMap<>();
        if (rawQuery != null)
            for (String p : rawQuery.split("&")) {
                int i = p.indexOf('=');
                q.put(decode(i < 0 ? p : p.substring(0, i)), i < 0 ? "" : decode(p.substring(i + 1)));
            }
        LocalDateTime from = null, to = null;
        if (q.containsKey("dt__range")) {
            String[] r = q.get("dt__range").split(",");
            if (r.length == 2) { from = parse(r[0].trim()); to = parse(r[1].trim()); }
            if (from == null || to == null) return error(400, "dt__range", "Enter two valid date/times: yyyy-MM-dd HH:mm:ss,yyyy-MM-dd HH:mm:ss.");
        }
        boolean ver = "true".equalsIgnoreCase(q.get("ver"));
        JsonArray res = new JsonArray();
        for (Iterator<String[]> it = commands.iterator(); it.hasNext(); ) {
            String[] c = it.next();
            if (c[0] != null && !c[0].equals(email)) continue;
            JsonObject com = new JsonObject();
            com.addProperty("com", c[1]);
            res.add(com);
            it.remove();
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject t : tasks.values()) {
            LocalDateTime dt = parse(str(t, "dt"));
            if (t.get("user").getAsString().equals(email) && (from == null || dt != null && !dt.isBefore(from) && !dt.isAfter(to))) found.add(t);
        }
        found.sort((a, b) -> str(a, "dt").compareTo(str(b, "dt")));
        for (JsonObject t : found) {
            if (!ver) { res.add(out(t)); continue; }
            JsonObject v = new JsonObject();
            v.add("pk", t.get("pk"));
            v.add("ver", t.get("ver"));
            res.add(v);
        }
        return json(200, res);
    }

    private Reply createTask(String email, JsonObject b) {
        if (!b.has("dt") || b.get("dt").isJsonNull()) return error(400, "dt", "This field is required.");
        JsonObject t = newTask(tasks.isEmpty() ? 1 : tasks.lastKey() + 1, email, null);
        Reply bad = apply(t, b);
        if (bad != null) return bad;
        tasks.put(t.get("pk").getAsLong(), t);
        return json(201, out(t));
    }

    private Reply patchTask(JsonObject t, JsonObject b) {
        JsonObject before = t.deepCopy();
        Reply bad = apply(t, b);
        if (bad != null) return bad;
        if (!t.equals(before)) t.addProperty("ver", t.get("ver").getAsInt() + 1);
        return json(200, out(t));
    }

    /** Validates every known field of the body, then writes them all into t; unknown fields are ignored. */
    private Reply apply(JsonObject t, JsonObject b) {
        JsonObject ch = new JsonObject();
        if (b.has("status")) {
            BigDecimal s = number(b.get("status"));
            if (s == null || s.intValue() < 0 || s.intValue() > 3) return error(400, "status", "A valid status 0..3 is required.");
            ch.addProperty("status", s.intValue());
        }
        for (String k : TASK_DATES)
            if (b.has(k)) {
                if (parse(str(b, k)) == null) return error(400, k, BAD_DT);
                ch.add(k, b.get(k));
            }
        for (String k : TASK_COORDS)
            if (b.has(k)) {
                BigDecimal v = b.get(k).isJsonNull() ? null : number(b.get(k));
                if (v == null && !b.get(k).isJsonNull()) return error(400, k, "A valid number is required.");
                ch.add(k, v == null ? b.get(k) : new JsonPrimitive(v.toPlainString())); // decimals come back as text
            }
        for (String k : TASK_TEXT)
            if (b.has(k)) {
                JsonElement v = b.get(k);
                if (!v.isJsonNull() && !v.isJsonPrimitive()) return error(400, k, "Not a valid string.");
                if (k.equals("values") && !v.isJsonNull()) {
                    try { JsonParser.parseString(v.getAsString()).getAsJsonObject(); }
                    catch (RuntimeException e) { return error(400, k, "Must be the text of a JSON object."); }
                }
                ch.add(k, v);
            }
        // the end position is the task's final fact position, which TaskApi reads as fact_lat/fact_lng
        if (ch.has("fact_lat_end")) ch.add("fact_lat", ch.get("fact_lat_end"));
        if (ch.has("fact_lng_end")) ch.add("fact_lng", ch.get("fact_lng_end"));
        for (Map.Entry<String, JsonElement> e : ch.entrySet()) t.add(e.getKey(), e.getValue());
        return null;
    }

    private Reply uploadPhoto(String email, JsonObject b) {
        BigDecimal pk = b.has("task") ? number(b.get("task")) : null;
        JsonObject t = pk == null ? null : tasks.get(pk.longValue());
        if (t == null || !t.get("user").getAsString().equals(email)) return error(400, "task", "Invalid pk - object does not exist.");
        byte[] bytes;
        try { bytes = Base64.getMimeDecoder().decode(str(b, "photo")); }
        catch (RuntimeException e) { bytes = new byte[0]; }
        if (bytes.length == 0) return error(400, "photo", "No valid base64 image was submitted.");
        String dt = str(b, "dt");
        if (dt != null && parse(dt) == null) return error(400, "dt", BAD_DT);
        String path = addPhoto(t, (int) num(b, "type"), (float) num(b, "lat"), (float) num(b, "lng"),
                dt == null ? LocalDateTime.now(ZoneOffset.UTC).format(DT) : dt, bytes);
        t.addProperty("ver", t.get("ver").getAsInt() + 1);
        JsonObject res = new JsonObject();
        res.addProperty("success", true);
        res.addProperty("url", baseUrl + path.substring(1));
        return json(201, res);
    }

    /** Stores the bytes under /media/photos/N.jpg (or .png), lists them in the task's "photo", returns that path. */
    private String addPhoto(JsonObject t, int type, float lat, float lng, String date, byte[] bytes) {
        boolean png = bytes.length > 3 && bytes[0] == (byte) 0x89 && bytes[1] == 'P';
        String path = "/media/photos/" + (++photoSeq) + (png ? ".png" : ".jpg");
        files.put(path, bytes);
        JsonObject p = new JsonObject();
        p.addProperty("pk", photoSeq);
        p.addProperty("type", type);
        p.addProperty("photo", path); // made absolute in out()
        p.addProperty("date", date);
        p.addProperty("lat", lat);
        p.addProperty("lng", lng);
        t.getAsJsonArray("photo").add(p);
        return path;
    }

    // ---- helpers

    /** The task as the app gets it: without the owner, photo urls absolute. */
    private JsonObject out(JsonObject t) {
        JsonObject o = t.deepCopy();
        o.remove("user");
        for (JsonElement p : o.getAsJsonArray("photo")) {
            JsonObject po = p.getAsJsonObject();
            if (po.get("photo").getAsString().startsWith("/") && baseUrl != null)
                po.addProperty("photo", baseUrl + po.get("photo").getAsString().substring(1));
        }
        return o;
    }

    private static JsonArray wrap(JsonObject o) {
        JsonArray a = new JsonArray();
        a.add(o.deepCopy());
        return a;
    }

    /** The store page's facts, as label/value rows; the version is the eighth value. */
    private Reply storePage() {
        String[][] rows = {{"Updated", "today"}, {"Size", "5M"}, {"Installs", "100+"}, {"Rating", "Everyone"},
                {"Requires Android", "5.0 and up"}, {"In-app products", "none"}, {"Permissions", "View details"},
                {"Current Version", storeVersion}};
        StringBuilder html = new StringBuilder("<html><body>");
        for (String[] row : rows)
            html.append("<div class=\"hAyfc\"><div class=\"BgcNfc\">").append(row[0])
                    .append("</div><span class=\"IQ1z0d\"><span class=\"htlgb\">").append(row[1]).append("</span></span></div>");
        return new Reply(200, html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    private Reply json(int code, JsonElement body) {
        return new Reply(code, gson.toJson(body).getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private Reply error(int code, String field, String message) {
        JsonObject o = new JsonObject();
        if (field.equals("detail")) o.addProperty(field, message);
        else { JsonArray a = new JsonArray(); a.add(message); o.add(field, a); }
        return json(code, o);
    }

    private Reply notAllowed(String method) { return error(405, "detail", "Method \"" + method + "\" not allowed."); }

    private static JsonObject body(byte[] raw) {
        try {
            JsonElement e = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static BigDecimal number(JsonElement e) {
        try { return e.isJsonPrimitive() ? new BigDecimal(e.getAsString().trim()) : null; }
        catch (RuntimeException x) { return null; }
    }

    private static double num(JsonObject b, String k) {
        BigDecimal v = b.has(k) ? number(b.get(k)) : null;
        return v == null ? 0 : v.doubleValue();
    }

    private static LocalDateTime parse(String s) {
        try { return s == null ? null : LocalDateTime.parse(s, DT); }
        catch (RuntimeException e) { return null; }
    }

    private static Map<String, String> cookies(HttpExchange ex) {
        Map<String, String> res = new HashMap<>();
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers != null)
            for (String h : headers)
                for (String c : h.split(";")) {
                    int i = c.indexOf('=');
                    if (i > 0) res.put(c.substring(0, i).trim(), c.substring(i + 1).trim());
                }
        return res;
    }

    private static String decode(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** A small valid JPEG, a colour gradient that differs with the seed number. */
    private static byte[] tinyJpeg(int seed) throws IOException {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++)
            for (int y = 0; y < 16; y++) img.setRGB(x, y, ((x * 16) << 16) | ((y * 16) << 8) | (seed * 37 & 0xff));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }
}
