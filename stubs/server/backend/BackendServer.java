/*
 * Stand-in for the app's backend (the manifest's SYSTEM_HOST, API paths under /1/) and its file server
 * (uploads under /2/s/file/..., media under /2/{i|v|a}/{id}[/t|/m|/i]), which cannot be had. Built on the
 * JDK's com.sun.net.httpserver; paths and JSON shapes follow what the app's protocol classes send and read.
 * State lives in memory, loaded at start from seed.json (same folder); every answer is
 * computed from that state and the request. Each call is logged as "METHOD path -> status".
 * Run alone: javac -d /tmp/backend stubs/server/backend/*.java && java -cp /tmp/backend backend.BackendServer [port]
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Function;

public class BackendServer {

    private static BackendServer instance;

    private final int port;
    private HttpServer http;
    private final List<Route> routes = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private long idCounter = 0x100000;

    // state
    private Map<String, Object> school;
    /** Every school by id (the seed's school and its branches); a switched token's school, and this request's user and school. */
    private final Map<String, Map<String, Object>> schools = new LinkedHashMap<>();
    private final Map<String, String> tokenSchool = new HashMap<>();
    private Map<String, Object> curMe;
    private String curSid;
    private final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> classes = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> notes = new LinkedHashMap<>();
    private final Map<String, Set<String>> tokens = new HashMap<>();
    private final Map<String, Map<String, Object>> uploads = new HashMap<>();
    private final Map<String, byte[]> media = new HashMap<>();
    private final Map<String, String> mediaType = new HashMap<>();
    private final List<String> covers = new ArrayList<>();
    private final List<Object> questions = new ArrayList<>();
    private final List<Map<String, Object>> activities = new ArrayList<>();
    private final List<Map<String, Object>> feedback = new ArrayList<>();
    private final List<Map<String, Object>> pushBindings = new ArrayList<>();
    /** Messages the push service would deliver, per bound channel, until the channel fetches them (push/pending). */
    private final Map<String, List<Object>> pushQueue = new HashMap<>();
    private final Map<String, Map<String, Object>> chats = new LinkedHashMap<>();

    private BackendServer(int port) { this.port = port; }

    /**
     * Starts the server on the loopback port once per process; later calls return the same instance. The running
     * HttpServer is also registered in the system properties, so a copy of this class loaded by another class
     * loader (a test sandbox) finds it instead of binding the port twice.
     */
    public static synchronized BackendServer start(int port) {
        if (instance != null) return instance;
        BackendServer s = new BackendServer(port);
        String key = "backend.BackendServer:" + port;
        synchronized (System.getProperties()) {
            if (System.getProperties().get(key) instanceof HttpServer) {
                log("backend stand-in already listening on 127.0.0.1:" + port);
                return instance = s;
            }
            s.load();
            s.routes();
            try {
                s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
            } catch (IOException e) {
                throw new UncheckedIOException("backend stand-in cannot listen on " + port, e);
            }
            s.http.createContext("/", s::handle);
            s.http.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "backend-stub");
                t.setDaemon(true);
                return t;
            }));
            s.http.start();
            System.getProperties().put(key, s.http);
        }
        log("backend stand-in listening on 127.0.0.1:" + port);
        return instance = s;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            System.getProperties().remove("backend.BackendServer:" + port);
        }
        http = null;
        synchronized (BackendServer.class) { if (instance == this) instance = null; }
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        Thread.currentThread().join();
    }

    private static void log(String s) { System.out.println("[backend] " + s); }

    // ------------------------------------------------------------------ transport

    static final class Err extends RuntimeException {
        final int status, code;
        Err(int status, int code, String msg) { super(msg); this.status = status; this.code = code; }
    }

    static Err err(int status, int code, String msg) { return new Err(status, code, msg); }

    /** One request: path vars, raw query, multipart text params and file parts, the signed-in user. */
    final class Req {
        String method, path;
        Map<String, String> vars = new HashMap<>();
        Map<String, List<String>> params = new LinkedHashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        Map<String, Object> me;
        Map<String, Object> top = new LinkedHashMap<>();
        HttpExchange ex;

        String v(String k) { return vars.get(k); }
        String p(String k) { List<String> l = params.get(k); return l == null || l.isEmpty() ? null : l.get(0); }
        String p(String k, String d) { String s = p(k); return s == null ? d : s; }
        long n(String k, long d) {
            String s = p(k);
            if (s == null || s.isEmpty()) return d;
            try { return (long) Double.parseDouble(s); } catch (NumberFormatException e) { return d; }
        }
        List<String> all(String k) { return params.getOrDefault(k, Collections.emptyList()); }
        String meId() { return (String) me.get("id"); }
        int who() { return num(me.get("who")); }
    }

    interface Handler { Object run(Req r) throws Exception; }

    static final class Route {
        final String method; final String[] parts; final Handler h;
        Route(String m, String p, Handler h) { method = m; parts = p.split("/"); this.h = h; }
    }

    private void on(String method, String path, Handler h) { routes.add(new Route(method, path, h)); }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] body;
        String ctype = "application/json; charset=utf-8";
        String raw = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        try {
            if (raw.startsWith("/2/") && !raw.startsWith("/2/s/") && ex.getRequestMethod().equals("GET")) {
                serveMedia(ex, raw.substring(3));
                return;
            }
            Object out;
            synchronized (this) { out = dispatch(ex, raw, query); }
            body = out instanceof byte[] ? (byte[]) out : Json.write(out).getBytes(StandardCharsets.UTF_8);
            if (out instanceof byte[]) ctype = "text/html; charset=utf-8";
        } catch (Err e) {
            status = e.status;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("code", e.code);
            m.put("msg", e.getMessage());
            body = Json.write(m).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = Json.write(map("code", 500, "msg", "server error: " + e)).getBytes(StandardCharsets.UTF_8);
        }
        log(ex.getRequestMethod() + " " + raw + (query == null ? "" : "?" + query) + " -> " + status);
        ex.getResponseHeaders().set("Content-Type", ctype);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }

    private Object dispatch(HttpExchange ex, String raw, String query) throws Exception {
        Req r = new Req();
        r.ex = ex;
        r.method = ex.getRequestMethod();
        String path;
        if (raw.startsWith("/1/")) path = raw.substring(3);
        else if (raw.startsWith("/2/s/file/")) path = raw.substring(3);
        else throw err(404, 404, "no such path");
        // "s/y/me/home&entry=N": a query whose '?' is missing
        if (query == null && path.contains("&")) {
            query = path.substring(path.indexOf('&') + 1);
            path = path.substring(0, path.indexOf('&'));
        }
        while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        r.path = path;
        if (query != null) {
            for (String kv : query.split("&")) {
                if (kv.isEmpty()) continue;
                int e = kv.indexOf('=');
                String k = e < 0 ? kv : kv.substring(0, e), v = e < 0 ? "" : kv.substring(e + 1);
                // values are sent unencoded, except q (URL-encoded); the HTTP client percent-encodes non-ASCII only
                v = k.equals("q") ? URLDecoder.decode(v, StandardCharsets.UTF_8) : pct(v);
                r.params.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
            }
        }
        if (r.method.equals("POST")) readMultipart(ex, r);
        curMe = null; curSid = null;
        r.me = authUser(ex.getRequestHeaders().getFirst("Authorization"));
        if (path.startsWith("s/") && r.me == null) throw err(401, 401, "请重新登录");
        String[] segs = path.split("/");
        for (Route rt : routes) {
            if (!rt.method.equals(r.method) || rt.parts.length != segs.length) continue;
            Map<String, String> vars = new HashMap<>();
            boolean ok = true;
            for (int i = 0; i < segs.length && ok; i++) {
                String p = rt.parts[i];
                if (p.startsWith("{")) vars.put(p.substring(1, p.length() - 1), segs[i]);
                else ok = p.equals(segs[i]);
            }
            if (!ok) continue;
            r.vars = vars;
            Object data = rt.h.run(r);
            if (data instanceof byte[]) return data;
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("data", data == null ? new LinkedHashMap<>() : data);
            out.putAll(r.top);
            return out;
        }
        throw err(404, 404, "no such API: " + r.method + " " + path);
    }

    /** Decodes %XX sequences only ('+' stays, a stray '%' stays). */
    static String pct(String s) {
        if (s.indexOf('%') < 0) return s;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else b.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    private Map<String, Object> authUser(String header) {
        if (header == null || !header.startsWith("Basic ")) return null;
        String dec;
        try {
            dec = new String(Base64.getMimeDecoder().decode(header.substring(6).replaceAll("\\s", "")), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int c = dec.indexOf(':');
        if (c < 0) return null;
        String uid = dec.substring(0, c), tok = dec.substring(c + 1);
        Set<String> t = tokens.get(uid);
        if (t == null || !t.contains(tok)) return null;
        curSid = tokenSchool.get(tok);
        return curMe = users.get(uid);
    }

    /** The school a user acts in: the request's switched school for its own user, else the user's school. */
    private String sidOf(Map<String, Object> u) { return u == curMe && curSid != null ? curSid : (String) u.get("school"); }

    /** A user belongs to their school and, when from the headquarters, to its branches. */
    private boolean inSchool(Map<String, Object> u, String sid) {
        Map<String, Object> s = schools.get(sid);
        return s != null && (sid.equals(u.get("school")) || num(u.get("fromHQ")) == 1 && Objects.equals(u.get("school"), s.get("parentSchool")));
    }

    private static void readMultipart(HttpExchange ex, Req r) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (body.length == 0 || ct == null) return;
        if (!ct.toLowerCase().startsWith("multipart/")) {
            if (ct.toLowerCase().contains("x-www-form-urlencoded")) {
                for (String kv : new String(body, StandardCharsets.UTF_8).split("&")) {
                    int e = kv.indexOf('=');
                    if (e > 0) r.params.computeIfAbsent(URLDecoder.decode(kv.substring(0, e), StandardCharsets.UTF_8), x -> new ArrayList<>())
                            .add(URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
                }
            }
            return;
        }
        int bi = ct.indexOf("boundary=");
        if (bi < 0) return;
        String b = ct.substring(bi + 9);
        if (b.contains(";")) b = b.substring(0, b.indexOf(';'));
        b = b.replace("\"", "").trim();
        byte[] delim = ("--" + b).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int hdrEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (hdrEnd < 0 || hdrEnd > next) break;
            String headers = new String(body, start, hdrEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, hdrEnd + 4, Math.max(hdrEnd + 4, next - 2));
            String name = null;
            boolean isFile = false;
            for (String h : headers.split("\r\n")) {
                if (!h.toLowerCase().startsWith("content-disposition")) continue;
                for (String a : h.split(";")) {
                    a = a.trim();
                    if (a.startsWith("name=")) name = a.substring(5).replace("\"", "");
                    if (a.startsWith("filename=")) isFile = true;
                }
            }
            if (name != null) {
                if (isFile) r.files.put(name, content);
                else r.params.computeIfAbsent(name, x -> new ArrayList<>()).add(new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] a, byte[] p, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - p.length; i++) {
            for (int j = 0; j < p.length; j++) if (a[i + j] != p[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------ helpers

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static int num(Object o) {
        if (o instanceof Number) return ((Number) o).intValue();
        if (o instanceof String && !((String) o).isEmpty()) {
            try { return (int) Double.parseDouble((String) o); } catch (NumberFormatException e) { return 0; }
        }
        return 0;
    }

    static long lng(Object o) { return o instanceof Number ? ((Number) o).longValue() : 0; }

    @SuppressWarnings("unchecked")
    static List<Object> list(Map<String, Object> m, String k) {
        Object o = m.get(k);
        if (!(o instanceof List)) { o = new ArrayList<>(); m.put(k, o); }
        return (List<Object>) o;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> maps(Map<String, Object> m, String k) { return (List<Map<String, Object>>) (List<?>) list(m, k); }

    static void bump(Map<String, Object> m) { m.put("v", num(m.get("v")) + 1); }

    static Map<String, Object> copy(Map<String, Object> m) { return new LinkedHashMap<>(m); }

    private synchronized String newId() {
        idCounter++;
        return String.format("%08x%016x", System.currentTimeMillis() / 1000, idCounter);
    }

    private String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private long now = 0;

    /** Epoch ms, strictly increasing so that createAt keys stay unique. */
    private long now() {
        now = Math.max(now + 1, System.currentTimeMillis());
        return now;
    }

    private Map<String, Object> user(String id) {
        Map<String, Object> u = users.get(id);
        if (u == null) throw err(404, 404, "用户不存在");
        return u;
    }

    private static boolean isStaff(Map<String, Object> u) { int w = num(u.get("who")); return w >= 9 && num(u.get("type")) == 1; }

    private static boolean isManager(Map<String, Object> u) { int w = num(u.get("who")); return w == 11 || w == 12; }

    private Map<String, Object> classByUser(String classUserId) {
        for (Map<String, Object> c : classes.values()) if (classUserId.equals(c.get("userId"))) return c;
        return null;
    }

    private Map<String, Object> cls(String id) {
        Map<String, Object> c = classes.get(id);
        if (c == null) c = classByUser(id);
        if (c == null || Boolean.TRUE.equals(c.get("_deleted"))) throw err(404, 404, "班级不存在");
        return c;
    }

    /** Kids of a parent (who 1/2). */
    private List<Map<String, Object>> kidsOf(String parentId) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> u : users.values())
            if (num(u.get("who")) == 0 && num(u.get("type")) == 1 && (parentId.equals(u.get("dadUserId")) || parentId.equals(u.get("momUserId")))) l.add(u);
        return l;
    }

    /** Class org-user ids a user belongs to: a kid's or parent's class, a teacher's chargeOf, every class for managers. */
    private Set<String> classesOf(Map<String, Object> u) {
        Set<String> s = new LinkedHashSet<>();
        if (isManager(u)) {
            for (Map<String, Object> c : classes.values()) if (!Boolean.TRUE.equals(c.get("_deleted")) && sidOf(u).equals(c.get("school"))) s.add((String) c.get("userId"));
            return s;
        }
        if (u.get("clsUserId") instanceof String) s.add((String) u.get("clsUserId"));
        for (Map<String, Object> k : kidsOf((String) u.get("id"))) if (k.get("clsUserId") != null) s.add((String) k.get("clsUserId"));
        if (isStaff(u)) for (Object o : list(u, "chargeOf")) s.add((String) o);
        return s;
    }

    private List<Map<String, Object>> studentsOf(String classUserId) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> u : users.values())
            if (num(u.get("who")) == 0 && num(u.get("type")) == 1 && classUserId.equals(u.get("clsUserId")) && !Boolean.TRUE.equals(u.get("deleted"))) l.add(u);
        return l;
    }

    /** Newest first; since inclusive, until exclusive, capped at count (default def). */
    private static <T extends Map<String, Object>> List<T> page(List<T> l, Req r, int def) {
        long since = r.n("since", 0), until = r.n("until", 0);
        int count = (int) r.n("count", def);
        if (count <= 0) count = def;
        List<T> out = new ArrayList<>();
        for (T m : l) {
            long c = lng(m.get("createAt"));
            if (since > 0 && c < since) continue;
            if (until > 0 && c >= until) continue;
            out.add(m);
        }
        out.sort((a, b) -> Long.compare(lng(b.get("createAt")), lng(a.get("createAt"))));
        return out.size() > count ? new ArrayList<>(out.subList(0, count)) : out;
    }

    // ------------------------------------------------------------------ seed

    @SuppressWarnings("unchecked")
    private void load() {
        Map<String, Object> seed = (Map<String, Object>) Json.parse(readSeed());
        long t0 = System.currentTimeMillis();
        school = (Map<String, Object>) seed.get("school");
        String sid = (String) school.get("id"), su = (String) school.get("userId");
        school.putIfAbsent("createAt", t0 - 400L * 86400000);
        school.put("v", 1);
        schools.put(sid, school);
        users.put(su, map("id", su, "type", 2, "orgType", 1, "firstName", school.get("memo"), "desc", school.get("desc"),
                "school", sid, "v", 1, "createAt", school.get("createAt")));
        for (Object o : (List<Object>) seed.get("classes")) {
            Map<String, Object> c = (Map<String, Object>) o;
            c.put("school", sid);
            c.putIfAbsent("createAt", t0 - 200L * 86400000);
            c.putIfAbsent("archived", false);
            classes.put((String) c.get("id"), c);
            users.put((String) c.get("userId"), map("id", c.get("userId"), "type", 2, "orgType", 3, "firstName", c.get("name"),
                    "topOrgUserId", su, "school", sid, "v", 1, "createAt", c.get("createAt")));
        }
        for (Object o : (List<Object>) seed.get("users")) {
            Map<String, Object> u = (Map<String, Object>) o;
            u.putIfAbsent("type", 1);
            u.putIfAbsent("school", sid);
            u.putIfAbsent("v", 1);
            u.putIfAbsent("createAt", t0 - 100L * 86400000);
            u.putIfAbsent("chargeOf", new ArrayList<>());
            u.putIfAbsent("deleted", false);
            u.putIfAbsent("doudouNo", String.valueOf(100000 + users.size()));
            users.put((String) u.get("id"), u);
        }
        for (Object o : (List<Object>) seed.getOrDefault("branches", List.of())) { // other schools: an org user and their classes
            Map<String, Object> b = (Map<String, Object>) o;
            String bid = (String) b.get("id"), bu = (String) b.get("userId");
            b.putIfAbsent("createAt", t0 - 300L * 86400000);
            b.put("v", 1);
            schools.put(bid, b);
            users.put(bu, map("id", bu, "type", 2, "orgType", 1, "firstName", b.get("memo"), "desc", b.get("desc"), "school", bid, "v", 1, "createAt", b.get("createAt")));
            for (Object oc : (List<Object>) b.remove("classes")) {
                Map<String, Object> c = (Map<String, Object>) oc;
                c.put("school", bid);
                c.putIfAbsent("createAt", t0 - 200L * 86400000);
                c.putIfAbsent("archived", false);
                classes.put((String) c.get("id"), c);
                users.put((String) c.get("userId"), map("id", c.get("userId"), "type", 2, "orgType", 3, "firstName", c.get("name"),
                        "topOrgUserId", bu, "school", bid, "v", 1, "createAt", c.get("createAt")));
            }
        }
        for (Object o : (List<Object>) seed.get("notes")) {
            Map<String, Object> n = (Map<String, Object>) o;
            long at = t0 - lng(n.remove("agoMin")) * 60000;
            if (n.containsKey("eventInMin")) n.put("eventTime", t0 + lng(n.remove("eventInMin")) * 60000);
            n.put("id", newId());
            n.put("createAt", at);
            n.put("realCreateAt", at);
            n.put("userTime", at);
            n.put("v", 1);
            n.put("senderWho", users.get(n.get("sender")).get("who"));
            n.put("operator", n.get("sender"));
            n.put("secret", false);
            n.put("cmtDisabled", 0);
            n.putIfAbsent("_org", "");
            if (classByUser((String) n.get("_org")) != null) n.put("clsUserIds", new ArrayList<>(List.of(n.get("_org"))));
            for (Map<String, Object> c : maps(n, "comments")) {
                long ca = t0 - lng(c.remove("agoMin")) * 60000;
                c.put("createAt", ca);
                c.put("type", 0);
                // As a live comment does: the note's sender (and the one replied to) find it in the activity feed.
                Object sender = n.get("sender"), reply = c.get("replyUserId");
                for (Object to : reply == null || reply.equals(sender) ? new Object[]{sender} : new Object[]{sender, reply})
                    if (!to.equals(c.get("userId"))) activities.add(map("id", newId(), "type", 1, "category", "comment", "sender", c.get("userId"), "replyUserId", c.get("replyUserId"),
                                "target", n.get("id"), "ext", c.get("text"), "createAt", ca, "_to", to, "_read", false));
            }
            for (Map<String, Object> e : maps(n, "emotions")) e.put("useTime", t0 - lng(e.remove("agoMin")) * 60000);
            for (String k : new String[]{"about", "visits", "emotions"}) list(n, k);
            n.put("deleted", false);
            n.put("_fav", new HashSet<String>());
            notes.put((String) n.get("id"), n);
        }
        for (Object o : (List<Object>) seed.get("covers")) {
            String id = (String) o;
            media.put(id, tinyPng(id.hashCode()));
            mediaType.put(id, "image/png");
            covers.add(id);
        }
        questions.addAll((List<Object>) seed.get("questions"));
        for (Object o : (List<Object>) seed.getOrDefault("medals", List.of())) {
            Map<String, Object> m = (Map<String, Object>) o;
            media.put((String) m.get("icon"), tinyPng(m.get("icon").hashCode()));
            mediaType.put((String) m.get("icon"), "image/png");
            m.put("icon", mediaUrl("i", (String) m.get("icon")));
            m.putIfAbsent("createAt", t0 - 90L * 86400000);
            medals.put((String) m.get("id"), m);
        }
        for (Object o : (List<Object>) seed.getOrDefault("medalings", List.of())) {
            Map<String, Object> m = (Map<String, Object>) o;
            Map<String, Object> kid = users.get(m.get("userId"));
            m.put("id", newId());
            m.put("createAt", t0 - lng(m.remove("agoMin")) * 60000);
            m.put("sender", users.get(m.remove("by")).get("firstName"));
            m.put("_class", kid.get("clsUserId"));
            medalings.add(m);
        }
        for (Object o : (List<Object>) seed.getOrDefault("pois", List.of())) pois.add((Map<String, Object>) o);
        for (Map<String, Object> c : classes.values())
            newChat(1, (String) c.get("userId"), null, c.get("name") + "群", new ArrayList<>(), t0 - 100L * 86400000);
        newChat(1, null, (String) school.get("userId"), "全体教职工", new ArrayList<>(), t0 - 100L * 86400000);
        for (Object o : (List<Object>) seed.getOrDefault("chats", List.of())) {
            Map<String, Object> sc = (Map<String, Object>) o;
            List<Object> members = (List<Object>) sc.get("members");
            Map<String, Object> c = newChat(members.size() > 2 ? 1 : 0, null, null, (String) sc.get("name"), members, t0 - 30L * 86400000);
            c.put("owner", members.get(0));
            for (Object e : (List<Object>) sc.get("entries")) {
                Map<String, Object> se = (Map<String, Object>) e;
                addEntry(c, (String) se.get("user"), 1, (String) se.get("content"), t0 - lng(se.get("agoMin")) * 60000);
            }
        }
        log("seed: " + users.size() + " users, " + classes.size() + " classes, " + notes.size() + " notes");
    }

    private String readSeed() {
        try {
            String prop = System.getProperty("backend.seed");
            if (prop != null) return Files.readString(Path.of(prop));
            InputStream in = BackendServer.class.getResourceAsStream("seed.json");
            if (in != null) try (in) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
            Path rel = Path.of("stubs", "server", "backend", "seed.json");
            if (Files.exists(rel)) return Files.readString(rel);
            Path p = Path.of(BackendServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toAbsolutePath();
            for (; p != null; p = p.getParent()) if (Files.exists(p.resolve(rel))) return Files.readString(p.resolve(rel));
        } catch (Exception e) {
            throw new IllegalStateException("cannot read seed.json", e);
        }
        throw new IllegalStateException("seed.json not found (set -Dbackend.seed=path)");
    }

    /** A small one-colour PNG used for the system covers. */
    private static byte[] tinyPng(int seed) {
        System.setProperty("java.awt.headless", "true");
        try {
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 40, java.awt.image.BufferedImage.TYPE_INT_RGB);
            int rgb = 0x808080 | (seed & 0x7f7f7f);
            for (int x = 0; x < 64; x++) for (int y = 0; y < 40; y++) img.setRGB(x, y, rgb);
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "png", o);
            return o.toByteArray();
        } catch (Exception e) {
            return new byte[0];
        }
    }

    private String fsHost() { return "127.0.0.1:" + port; }

    private String mediaUrl(String t, String id) { return "http://" + fsHost() + "/2/" + t + "/" + id; }

    /** Stores uploaded bytes as a media file and returns its url. */
    private String storeMedia(String t, byte[] data) {
        String id = newId();
        media.put(id, data);
        String type = t.equals("v") ? "video/mp4" : t.equals("a") ? "audio/amr" : sniff(data);
        mediaType.put(id, type);
        return mediaUrl(t, id);
    }

    private static String sniff(byte[] d) {
        if (d.length > 3 && (d[0] & 0xff) == 0x89 && d[1] == 'P') return "image/png";
        if (d.length > 2 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) return "image/jpeg";
        if (d.length > 3 && d[0] == 'G' && d[1] == 'I') return "image/gif";
        return "application/octet-stream";
    }

    // ------------------------------------------------------------------ media (FS downloads)

    /** GET /2/{t}/{id}[/t|/m|/i[/t|/m]]: the stored bytes (every size is the original; a video's /i a placeholder PNG), with Range. */
    private void serveMedia(HttpExchange ex, String path) throws IOException {
        String[] s = path.split("/");
        byte[] data;
        String type;
        synchronized (this) {
            data = s.length >= 2 ? media.get(s[1]) : null;
            type = data == null ? null : mediaType.getOrDefault(s[1], "application/octet-stream");
        }
        if (s.length >= 3 && s[2].equals("i")) { // a video's poster: a placeholder picture, as the video is not rendered
            data = data != null && type.startsWith("video/") ? tinyPng(s[1].hashCode()) : null;
            type = "image/png";
        }
        int status = 200, from = 0, to = data == null ? 0 : data.length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (data == null) {
            status = 404;
            type = "application/json; charset=utf-8";
            data = Json.write(map("code", 1, "msg", "文件不存在")).getBytes(StandardCharsets.UTF_8);
            to = data.length - 1;
        } else if (range != null && range.startsWith("bytes=")) {
            String[] se = range.substring(6).split("-", -1);
            try {
                from = se[0].trim().isEmpty() ? 0 : Integer.parseInt(se[0].trim());
                if (se.length > 1 && !se[1].trim().isEmpty()) to = Math.min(to, Integer.parseInt(se[1].trim()));
            } catch (NumberFormatException e) { from = 0; }
            if (from > to) {
                status = 416;
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                data = new byte[0];
                from = 0; to = -1;
            } else {
                status = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            }
        }
        log("GET /2/" + path + " -> " + status);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        byte[] out = Arrays.copyOfRange(data, from, to + 1);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(out); }
    }

    // ------------------------------------------------------------------ rendering

    private Map<String, Object> renderUser(Map<String, Object> u) { return u; }

    private Map<String, Object> profile(Map<String, Object> u) {
        Map<String, Object> p = copy(u);
        p.putIfAbsent("lbs", false);
        p.putIfAbsent("lunar", 0);
        p.put("questionsEnabled", maps(u, "_qa").isEmpty() ? 0 : 1);
        p.putIfAbsent("notification", map("comment", 3, "emotion", 3, "chat", 2, "fromYuanToYuan", 3));
        p.put("doodleSetting", schools.get(sidOf(u)).getOrDefault("doodleSetting", map("m", 1, "t", 1, "coEduEnabled", 1))); // the school's chat policy
        p.putIfAbsent("smsEnabled", 1);
        p.putIfAbsent("allowSmsAll", isManager(u) ? 1 : 0);
        p.putIfAbsent("smsUtf16Length", 70);
        if (num(u.get("who")) == 1 || num(u.get("who")) == 2) p.put("chargeOf", new ArrayList<>(classesOf(u))); // a parent's: the children's classes, as s/y/class
        List<Object> tag = new ArrayList<>();
        tag.add("school_" + u.get("school"));
        tag.add("who_" + u.get("who"));
        for (String c : classesOf(u)) tag.add("class_" + c);
        p.put("tag", tag);
        return p;
    }

    private Map<String, Object> renderSchool() { return renderSchool(curSid != null ? schools.get(curSid) : school); }

    private Map<String, Object> renderSchool(Map<String, Object> sc) {
        Map<String, Object> s = copy(sc);
        int staff = 0;
        for (Map<String, Object> u : users.values()) if (isStaff(u) && !Boolean.TRUE.equals(u.get("deleted")) && sc.get("id").equals(u.get("school"))) staff++;
        s.put("staffCount", staff);
        return s;
    }

    private Map<String, Object> renderClass(Map<String, Object> c) {
        Map<String, Object> m = copy(c);
        m.put("studentCount", String.valueOf(studentsOf((String) c.get("userId")).size()));
        return m;
    }

    private Map<String, Object> renderNote(Map<String, Object> n, Map<String, Object> viewer) {
        Map<String, Object> m = copy(n);
        @SuppressWarnings("unchecked") Set<String> fav = (Set<String>) n.get("_fav");
        m.put("favorited", fav != null && fav.contains(viewer.get("id")) ? 1 : 0);
        m.put("commentCount", maps(n, "comments").size());
        m.put("visitCount", maps(n, "visits").size());
        if (num(n.get("top")) != 1) m.remove("realCreateAt"); // the client takes realCreateAt > 0 as "on top"
        if (n.get("_ref") != null && notes.containsKey(n.get("_ref"))) m.put("refNote", renderNote(notes.get(n.get("_ref")), viewer));
        if (num(n.get("entry")) == 13) { // meeting: kids whose family joined or declined, and the addressed kids not yet replied
            List<Object> acc = list(n, "_accept"), rej = list(n, "_reject"), none = new ArrayList<>();
            String org = String.valueOf(n.getOrDefault("_org", "")); // a class, or a school: all its classes
            for (Map<String, Object> c : classes.values()) if (org.equals(c.get("userId")) || org.equals(schools.get(c.get("school")).get("userId")))
                for (Map<String, Object> k : studentsOf((String) c.get("userId"))) if (!acc.contains(k.get("id")) && !rej.contains(k.get("id"))) none.add(k.get("id"));
            m.put("participant", map("accepter", acc, "rejecter", rej, "unRepliedKids", none));
        }
        if (num(n.get("entry")) == 14 && !n.containsKey("answers")) { // survey: each class addressed (its class; of its school, the classes named, else all) and its kids, none answered yet
            List<Object> about = list(n, "about"), out = new ArrayList<>();
            String org = String.valueOf(n.getOrDefault("_org", ""));
            for (Map<String, Object> c : classes.values()) if (org.equals(c.get("userId")) || org.equals(schools.get(c.get("school")).get("userId")) && (about.isEmpty() || about.contains(c.get("userId")))) {
                List<Object> kids = new ArrayList<>();
                for (Map<String, Object> k : studentsOf((String) c.get("userId"))) kids.add(k.get("id"));
                out.add(map("classId", c.get("userId"), "answers", new ArrayList<>(), "noAnswers", kids));
            }
            m.put("answers", out);
        }
        return m;
    }

    /** Whether note n is shown to user u: own notes, then the addressing (to, org xrep, about). */
    private boolean visible(Map<String, Object> n, Map<String, Object> u) {
        String uid = (String) u.get("id");
        Map<String, Object> at = users.get(n.get("_org")); // a note belongs to its org's school, else the school it was written in
        Object sid = at != null ? at.get("school") : n.getOrDefault("_sid", users.get(n.get("sender")).get("school"));
        if (!"".equals(sid) && !Objects.equals(sid, sidOf(u))) return false; // an org of no school (the official assistant) speaks to every school
        if (uid.equals(n.get("sender"))) return true;
        if (Boolean.TRUE.equals(n.get("secret")) || Boolean.TRUE.equals(n.get("deleted"))) return false;
        if (num(n.get("to")) == 2) return isStaff(u) && (list(n, "about").isEmpty() || list(n, "about").contains(uid));
        if (isManager(u)) return true;
        String org = (String) n.getOrDefault("_org", "");
        Set<String> mine = classesOf(u);
        boolean inScope = org.isEmpty() || at != null && num(at.get("orgType")) == 1 || mine.contains(org); // a top org: u's school, or the official account of every school
        if (!inScope) return false;
        List<Object> about = list(n, "about");
        if (about.isEmpty() || isStaff(u)) return true;
        if (about.contains(uid)) return true;
        for (String c : mine) if (about.contains(c)) return true;
        for (Map<String, Object> k : kidsOf(uid)) if (about.contains(k.get("id"))) return true;
        return false;
    }

    private boolean entryMatches(Map<String, Object> n, Req r) {
        String e = r.p("entry");
        if (e == null || e.isEmpty() || e.equals("0")) return true;
        int want = num(e), have = num(n.get("entry"));
        if (want == 9) return have == 9 || have == 10 || have == 11; // nurse "all": food and health
        if (want == 8) return have == 8 || (have >= 3 && have <= 6); // class "all": its sub-tabs 3-6
        if (want != have) return false;
        String nn = r.p("noteNotice");
        if (nn == null) return true;
        // notice sub-tabs: 1 every notice, 2 school-wide notices, 3 class notices
        boolean toClass = classByUser((String) n.getOrDefault("_org", "")) != null;
        return nn.equals("1") || (nn.equals("2") && !toClass) || (nn.equals("3") && toClass);
    }

    private List<Map<String, Object>> timeline(Req r, String kind) {
        Map<String, Object> me = r.me;
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> n : notes.values()) {
            if (Boolean.TRUE.equals(n.get("deleted"))) continue;
            boolean ok;
            switch (kind) {
                case "home": ok = visible(n, me) && entryMatches(n, r); break;
                case "me":
                    ok = r.meId().equals(n.get("sender")) && ("1".equals(r.p("secret")) == Boolean.TRUE.equals(n.get("secret")));
                    break;
                default: {
                    String uid = r.v("uid");
                    Map<String, Object> target = user(uid);
                    if (num(target.get("type")) == 2) {
                        boolean addressed = uid.equals(n.get("_org")) || list(n, "clsUserIds").contains(uid);
                        ok = addressed && visible(n, me);
                    } else ok = uid.equals(n.get("sender")) && visible(n, me);
                    ok = ok && entryMatches(n, r);
                }
            }
            if (ok) l.add(n);
        }
        return l;
    }

    private Object notesOut(Req r, String kind) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> n : page(timeline(r, kind), r, 25)) out.add(renderNote(n, r.me));
        return out;
    }

    private Object idsOut(Req r, String kind) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> n : page(timeline(r, kind), r, 1000)) out.add(map("id", n.get("id"), "v", n.get("v"), "createAt", n.get("createAt")));
        return out;
    }

    private Map<String, Object> note(String id, Req r) {
        Map<String, Object> n = notes.get(id);
        if (n == null || Boolean.TRUE.equals(n.get("deleted")) || !visible(n, r.me)) throw err(404, 404, "内容不存在");
        return n;
    }

    private void activity(int type, String toUser, Req r, Object target, Object ext, Object replyUserId) {
        if (toUser == null || toUser.equals(r.meId())) return;
        activities.add(map("id", newId(), "type", type, "category", type == 1 ? "comment" : "event", "sender", r.meId(),
                "replyUserId", replyUserId, "target", target, "ext", ext, "createAt", now(), "_to", toUser, "_read", false));
        boolean said = type == 1 && !String.valueOf(ext).startsWith(mediaUrl("a", "")); // a comment's own text; a voice comment is an event
        push(toUser, r, type <= 3 ? "noteId" : type == 23 ? "topicId" : "userId", target, said ? ext : EVENTS.getOrDefault(type, "有新动态"));
    }

    /** The short line a push shows for an activity with no text of its own, by activity type. */
    private static final Map<Integer, String> EVENTS = Map.of(1, "发来语音评论", 2, "提到了你", 3, "回应了你的动态", 4, "请求加你为好友",
            5, "接受了你的好友请求", 9, "给孩子颁发了奖章", 23, "评论了你的话题");

    /** Records the push message a bound channel of toUser would get (PushNotification.fromJSON reads it); its alert is the sender and text. */
    private void push(String toUser, Req r, String idKey, Object id, Object text) {
        push(toUser, r, idKey, id, idKey.equals("userId") ? 2 : 0, text);
    }

    private void push(String toUser, Req r, String idKey, Object id, int t, Object text) {
        for (Map<String, Object> b : pushBindings) {
            if (!toUser.equals(b.get("u"))) continue;
            Map<String, Object> payload = map("u", toUser, "sid", sidOf(r.me), "t", t, idKey, id);
            pushQueue.computeIfAbsent((String) b.get("channelId"), k -> new ArrayList<>())
                    .add(map("notify", true, "alert", r.me.get("firstName") + ": " + text, "sound", "default", "payload", payload));
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> createNote(Req r, String refId) {
        Map<String, Object> me = r.me;
        Map<String, Object> n = new LinkedHashMap<>();
        long t = now();
        n.put("id", newId());
        n.put("sender", me.get("id"));
        n.put("senderWho", me.get("who"));
        n.put("operator", me.get("id"));
        n.put("type", refId != null ? 18 : (int) r.n("type", 1));
        n.put("entry", (int) r.n("entry", 0));
        n.put("to", (int) r.n("to", 1));
        n.put("v", 1);
        n.put("createAt", t);
        n.put("realCreateAt", t);
        n.put("userTime", r.n("userTime", t));
        n.put("secret", r.n("secret", 0) == 1);
        n.put("cmtDisabled", (int) r.n("cmtDisabled", 0));
        n.put("deleted", false);
        if (r.p("text") != null) n.put("text", r.p("text"));
        n.put("about", new ArrayList<Object>(r.all("about")));
        String org = r.p("xrep");
        if (org == null || org.isEmpty()) {
            Set<String> mine = classesOf(me);
            org = !isStaff(me) && mine.size() == 1 ? mine.iterator().next() : (String) schools.get(sidOf(me)).get("userId");
        }
        n.put("_sid", sidOf(me)); // written in the session's school
        if (num(n.get("to")) == 2) org = "";
        n.put("_org", org);
        if (classByUser(org) != null) n.put("clsUserIds", new ArrayList<>(List.of(org)));
        if (r.p("eventTime") != null) n.put("eventTime", r.n("eventTime", 0));
        if (r.p("options") != null) n.put("options", Json.parse(r.p("options")));
        if (r.p("with") != null) n.put("with", Json.parse(r.p("with")));
        if (r.p("at[name]") != null)
            n.put("at", map("name", r.p("at[name]"), "location", List.of(Double.parseDouble(r.p("at[long]", "0")), Double.parseDouble(r.p("at[lat]", "0")))));
        if (r.p("attachments") != null) {
            List<Object> images = new ArrayList<>();
            for (Object o : (List<Object>) Json.parse(r.p("attachments"))) {
                Map<String, Object> a = (Map<String, Object>) o;
                if ("a".equals(a.get("type"))) { n.put("text", a.get("url")); n.put("len", a.get("len")); continue; }
                images.add(map("url", a.get("url"), "picWidth", a.get("width"), "picHeight", a.get("height"), "width", a.get("width"), "height", a.get("height")));
            }
            if (!images.isEmpty()) n.put("images", images);
        }
        if (refId != null) n.put("_ref", refId);
        n.put("comments", new ArrayList<>());
        n.put("emotions", new ArrayList<>());
        n.put("visits", new ArrayList<>());
        n.put("_fav", new HashSet<String>());
        notes.put((String) n.get("id"), n);
        for (Object w : list(n, "with")) if (w instanceof Map && ((Map<String, Object>) w).get("userId") != null)
            activity(2, (String) ((Map<String, Object>) w).get("userId"), r, n.get("id"), null, null);
        // a new note is pushed to each user who sees it (PushNotification.TYPE_NOTES)
        for (Map<String, Object> u : users.values()) if (!r.meId().equals(u.get("id")) && visible(n, u)) push((String) u.get("id"), r, "noteId", n.get("id"), 1, n.get("len") == null && n.get("text") != null ? n.get("text") : "发布了新动态");
        return n;
    }

    private Map<String, Object> session(Map<String, Object> u) {
        String tok = token();
        tokens.computeIfAbsent((String) u.get("id"), k -> new HashSet<>()).add(tok);
        // seeded users count as having signed in before unless the seed marks them "_first"
        boolean first = Boolean.TRUE.equals(u.remove("_first"));
        return map("userId", u.get("id"), "token", tok, "school", u.get("school"), "firstSignIn", first);
    }

    private Map<String, Object> byLogin(String name) {
        if (name == null) return null;
        for (Map<String, Object> u : users.values())
            if (name.equals(u.get("_login")) || (u.get("_login") != null && name.equals(u.get("mobile")))) return u;
        return null;
    }

    // ------------------------------------------------------------------ chat

    private Map<String, Object> newChat(int type, String clsUserId, String schoolUserId, String name, List<Object> members, long at) {
        Map<String, Object> c = map("id", newId(), "v", 1, "createAt", at, "type", type, "name", name == null ? "" : name, "icon", "",
                "owner", members.isEmpty() ? school.get("master") : members.get(0), "members", members, "config", map("showName", true),
                "_entries", new ArrayList<>(), "_read", new HashMap<String, Long>(), "_cleared", new HashMap<String, Long>(), "_hidden", new HashSet<String>());
        if (clsUserId != null) c.put("clsUserId", clsUserId);
        if (schoolUserId != null) c.put("schoolUserId", schoolUserId);
        chats.put((String) c.get("id"), c);
        return c;
    }

    /** Members: the stored list, or computed for class chats (parents, class teachers, managers) and the staff chat. */
    private List<Object> members(Map<String, Object> c) {
        if (c.get("clsUserId") == null && c.get("schoolUserId") == null) return list(c, "members");
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> u : users.values()) {
            if (num(u.get("type")) != 1 || Boolean.TRUE.equals(u.get("deleted"))) continue;
            if (c.get("clsUserId") != null ? (num(u.get("who")) != 0 && classesOf(u).contains(c.get("clsUserId"))) : isStaff(u)) l.add(u.get("id"));
        }
        return l;
    }

    private Map<String, Object> chat(String id, Req r) {
        Map<String, Object> c = chats.get(id);
        if (c == null || !members(c).contains(r.meId())) throw err(404, 404, "会话不存在");
        return c;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> entries(Map<String, Object> c, String uid) {
        long cleared = ((Map<String, Long>) c.get("_cleared")).getOrDefault(uid, 0L);
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> e : maps(c, "_entries")) if (lng(e.get("createAt")) > cleared) l.add(e);
        return l;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> addEntry(Map<String, Object> c, String user, int type, String content, long at) {
        Map<String, Object> e = map("id", newId(), "createAt", at, "content", content == null ? "" : content, "type", type, "user", user);
        maps(c, "_entries").add(e);
        ((Set<String>) c.get("_hidden")).clear();
        ((Map<String, Long>) c.get("_read")).put(user, at);
        bump(c);
        return e;
    }

    @SuppressWarnings("unchecked")
    private int unread(Map<String, Object> c, String uid) {
        long read = ((Map<String, Long>) c.get("_read")).getOrDefault(uid, 0L);
        int n = 0;
        for (Map<String, Object> e : entries(c, uid)) if (lng(e.get("createAt")) > read && !uid.equals(e.get("user"))) n++;
        return n;
    }

    private Map<String, Object> renderChat(Map<String, Object> c, Req r) {
        Map<String, Object> m = copy(c);
        m.put("members", members(c));
        List<Map<String, Object>> es = entries(c, r.meId());
        if (!es.isEmpty()) m.put("last_ce", es.get(es.size() - 1));
        return m;
    }

    private Map<String, Object> singleChat(String a, String b) {
        for (Map<String, Object> c : chats.values())
            if (num(c.get("type")) == 0 && list(c, "members").contains(a) && list(c, "members").contains(b)) return c;
        user(b);
        return newChat(0, null, null, "", new ArrayList<>(List.of(a, b)), now());
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> postEntry(Map<String, Object> c, Req r) {
        int type = (int) r.n("type", 1);
        String content = r.p("content");
        Map<String, Object> att = r.p("attachment") != null ? (Map<String, Object>) Json.parse(r.p("attachment")) : null;
        if (att != null) content = (String) att.get("url");
        Map<String, Object> e = addEntry(c, r.meId(), type, content, now());
        for (Object m : members(c)) if (!r.meId().equals(m)) push((String) m, r, "chatId", c.get("id"), type == 1 ? content : type == 2 ? "[语音]" : type == 3 ? "[图片]" : "[视频]");
        if (att != null && att.get("len") != null) e.put("len", att.get("len"));
        if (r.p("loc") != null) e.put("loc", r.p("loc"));
        return e;
    }

    // ------------------------------------------------------------------ routes

    @SuppressWarnings("unchecked")
    private void routes() {
        routesMore();
        routesRest();
        // ---- sign-in chain and account
        on("POST", "signin", r -> {
            Map<String, Object> u = byLogin(r.p("loginName"));
            if (u == null) throw err(401, 23, "账号不存在");
            if (Boolean.TRUE.equals(u.get("deleted"))) throw err(401, 25, "账号已被删除");
            if (!Objects.equals(u.get("_passwd"), r.p("passwd"))) throw err(401, 24, "用户名或密码错误");
            return session(u);
        });
        on("POST", "s/signout", r -> {
            String h = r.ex.getRequestHeaders().getFirst("Authorization");
            String dec = new String(Base64.getMimeDecoder().decode(h.substring(6).replaceAll("\\s", "")), StandardCharsets.UTF_8);
            tokens.getOrDefault(r.meId(), new HashSet<>()).remove(dec.substring(dec.indexOf(':') + 1));
            return map();
        });
        on("GET", "s/me/profile", r -> profile(r.me));
        on("POST", "s/batch/user", r -> {
            List<Object> out = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (String s : r.all("id")) {
                int dot = s.lastIndexOf('.');
                String id = dot < 0 ? s : s.substring(0, dot);
                int ver = dot < 0 ? 0 : num(s.substring(dot + 1));
                Map<String, Object> u = users.get(id);
                if (u == null || !seen.add(id)) continue;
                if (ver == 0 || ver < num(u.get("v"))) out.add(renderUser(u));
            }
            return out;
        });
        on("GET", "s/y/school", r -> renderSchool());
        on("POST", "s/push/signin", r -> {
            pushBindings.removeIf(b -> r.meId().equals(b.get("u")));
            pushBindings.add(map("u", r.meId(), "type", r.p("type"), "channelId", r.p("channelId"), "userId", r.p("userId"), "tag", r.p("tag")));
            return map();
        });
        on("DELETE", "push/signout", r -> {
            pushBindings.removeIf(b -> Objects.equals(b.get("u"), r.p("u")) || Objects.equals(b.get("channelId"), r.p("channelId")));
            return map();
        });
        on("GET", "push/pending", r -> {
            String ch = r.p("channelId");
            for (Map<String, Object> b : pushBindings) if (ch == null && Objects.equals(b.get("u"), r.p("u"))) ch = (String) b.get("channelId");
            if (ch == null) throw err(404, 404, "not bound");
            List<Object> l = pushQueue.remove(ch);
            return l == null ? List.of() : l;
        });
        on("GET", "s/file/server/signin", r -> map("host", fsHost(), "namespace", "ns" + r.meId()));

        // ---- file server
        on("POST", "s/file/{t}/part/{ns}", r -> {
            byte[] chunk = r.files.getOrDefault("file", new byte[0]);
            String range = r.p("range", "");
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)-(\\d+)/(\\d+)").matcher(range);
            if (!m.matches()) throw err(400, 400, "bad range");
            long start = Long.parseLong(m.group(1)), end = Long.parseLong(m.group(2)), total = Long.parseLong(m.group(3));
            String upid = r.p("upid");
            Map<String, Object> up;
            if (upid == null || upid.isEmpty()) {
                if (start != 0) throw err(409, 409, "upload not found");
                upid = newId();
                up = map("upid", upid, "t", r.v("t"), "ns", r.v("ns"), "total", total, "_data", new ByteArrayOutputStream(), "parts", new ArrayList<>());
                uploads.put(upid, up);
            } else {
                up = uploads.get(upid);
                if (up == null) throw err(409, 409, "upload not found");
            }
            ByteArrayOutputStream data = (ByteArrayOutputStream) up.get("_data");
            if (start != data.size() || end - start + 1 != chunk.length || total != lng(up.get("total"))) throw err(409, 409, "part out of order");
            data.write(chunk);
            List<Object> parts = list(up, "parts");
            parts.add(map("partNum", parts.size() + 1, "md5", md5(chunk), "partSize", chunk.length));
            if (end + 1 < total) return map("upid", upid);
            byte[] all = data.toByteArray();
            if (r.p("md5") != null && !r.p("md5").equalsIgnoreCase(md5(all))) { uploads.remove(upid); throw err(409, 409, "md5 mismatch"); }
            uploads.remove(upid);
            return map("upid", upid, "url", storeMedia(r.v("t"), all));
        });
        on("GET", "s/file/upload/{upid}/{ns}", r -> {
            Map<String, Object> up = uploads.get(r.v("upid"));
            if (up == null) throw err(400, 400, "upload not found");
            return map("upid", up.get("upid"), "defaultPartSize", 102400, "parts", up.get("parts"));
        });

        // ---- notes, timelines, comments, emotions, favourites
        on("GET", "s/y/me/home", r -> notesOut(r, "home"));
        on("GET", "s/y/me/notes", r -> notesOut(r, "me"));
        on("GET", "s/y/user/{uid}/notes", r -> notesOut(r, "user"));
        on("GET", "s/y/me/home/ids", r -> idsOut(r, "home"));
        on("GET", "s/y/me/notes/ids", r -> idsOut(r, "me"));
        on("GET", "s/y/user/{uid}/notes/ids", r -> idsOut(r, "user"));
        on("POST", "s/batch/note", r -> {
            List<Object> out = new ArrayList<>();
            for (String s : r.all("id")) {
                int dot = s.lastIndexOf('.');
                String id = dot < 0 ? s : s.substring(0, dot);
                int ver = dot < 0 ? 0 : num(s.substring(dot + 1));
                Map<String, Object> n = notes.get(id);
                if (n == null || Boolean.TRUE.equals(n.get("deleted")) || !visible(n, r.me)) continue;
                if (ver == 0 || ver < num(n.get("v"))) out.add(renderNote(n, r.me));
            }
            return out;
        });
        on("POST", "s/note", r -> renderNote(createNote(r, null), r.me));
        on("POST", "s/note/{id}/repost", r -> { note(r.v("id"), r); return renderNote(createNote(r, r.v("id")), r.me); });
        on("DELETE", "s/note/{id}", r -> {
            Map<String, Object> n = note(r.v("id"), r);
            if (!r.meId().equals(n.get("sender")) && !isManager(r.me)) throw err(403, 403, "没有权限");
            n.put("deleted", true);
            bump(n);
            return map();
        });
        on("POST", "s/batch/see", r -> {
            for (String id : r.all("id")) {
                Map<String, Object> n = notes.get(id);
                if (n == null) continue;
                List<Map<String, Object>> v = maps(n, "visits");
                v.removeIf(x -> r.meId().equals(x.get("visitor")));
                v.add(map("visitor", r.meId(), "useTime", now()));
            }
            return map();
        });
        on("POST", "s/note/{id}/top/{s}", r -> {
            Map<String, Object> n = note(r.v("id"), r);
            int pinned = 0; // at most TOP_LIMIT notes stay on top; more is refused with code 20
            for (Map<String, Object> o : notes.values()) if (o != n && num(o.get("top")) == 1 && !Boolean.TRUE.equals(o.get("deleted"))) pinned++;
            if (num(r.v("s")) == 1 && pinned >= TOP_LIMIT) throw err(403, 20, "置顶数量已达上限");
            n.put("top", num(r.v("s")));
            bump(n);
            return renderNote(n, r.me);
        });
        on("DELETE", "s/note/{id}/image", r -> {
            Map<String, Object> n = note(r.v("id"), r);
            if (!r.meId().equals(n.get("sender"))) throw err(403, 403, "没有权限");
            String url = r.p("url", "");
            if (n.get("images") instanceof List && maps(n, "images").removeIf(i -> url.equals(i.get("url")))) bump(n);
            return renderNote(n, r.me);
        });
        on("GET", "s/note/{id}/visits", r -> {
            Map<String, Object> n = note(r.v("id"), r);
            int page = (int) r.n("page", 0), size = 20;
            List<Object> all = new ArrayList<>();
            List<Map<String, Object>> vs = new ArrayList<>(maps(n, "visits"));
            vs.sort((a, b) -> Long.compare(lng(b.get("useTime")), lng(a.get("useTime"))));
            for (Map<String, Object> v : vs) {
                int emo = -1;
                for (Map<String, Object> e : maps(n, "emotions")) if (v.get("visitor").equals(e.get("userId"))) emo = num(e.get("emotion"));
                all.add(map("userId", v.get("visitor"), "emotion", emo));
            }
            int from = Math.min(all.size(), page * size), to = Math.min(all.size(), from + size);
            return map("hasMore", to < all.size() ? 1 : 0, "visits", all.subList(from, to));
        });
        on("POST", "s/note/{id}/comment", r -> {
            Map<String, Object> n = note(r.v("id"), r);
            if (num(n.get("cmtDisabled")) == 1 && !r.meId().equals(n.get("sender"))) throw err(403, 403, "评论已关闭");
            Map<String, Object> c = map("createAt", now(), "userId", r.meId(), "type", 0);
            if (r.files.containsKey("voice")) {
                c.put("type", 1);
                c.put("text", storeMedia("a", r.files.get("voice")));
                c.put("len", (int) r.n("len", 0));
            } else c.put("text", r.p("text", ""));
            if (r.p("replyUserId") != null && !r.p("replyUserId").isEmpty()) c.put("replyUserId", r.p("replyUserId"));
            if (r.p("loc") != null) c.put("loc", r.p("loc"));
            maps(n, "comments").add(c);
            bump(n);
            activity(1, (String) n.get("sender"), r, n.get("id"), c.get("text"), c.get("replyUserId"));
            if (c.get("replyUserId") != null && !c.get("replyUserId").equals(n.get("sender")))
                activity(1, (String) c.get("replyUserId"), r, n.get("id"), c.get("text"), c.get("replyUserId"));
            return c;
        });
        on("DELETE", "s/note/{id}/comment", r -> {
            Map<String, Object> n = note(r.v("id"), r);
            long at = r.n("createAt", -1);
            boolean removed = maps(n, "comments").removeIf(c -> lng(c.get("createAt")) == at
                    && (r.meId().equals(c.get("userId")) || r.meId().equals(n.get("sender")) || isManager(r.me)));
            if (!removed) throw err(404, 404, "评论不存在");
            bump(n);
            return map();
        });
        on("POST", "s/note/{id}/emotion", r -> {
            Map<String, Object> n = note(r.v("id"), r);
            List<Map<String, Object>> es = maps(n, "emotions");
            es.removeIf(e -> r.meId().equals(e.get("userId")));
            es.add(map("emotion", (int) r.n("emotion", 0), "userId", r.meId(), "useTime", now()));
            bump(n);
            activity(3, (String) n.get("sender"), r, n.get("id"), String.valueOf(r.n("emotion", 0)), null);
            return map();
        });
        on("DELETE", "s/note/{id}/emotion", r -> {
            Map<String, Object> n = note(r.v("id"), r);
            if (maps(n, "emotions").removeIf(e -> r.meId().equals(e.get("userId")))) bump(n);
            return map();
        });
        on("POST", "s/note/{id}/favorite", r -> { ((Set<String>) note(r.v("id"), r).get("_fav")).add(r.meId()); return map(); });
        on("DELETE", "s/note/{id}/favorite", r -> { ((Set<String>) note(r.v("id"), r).get("_fav")).remove(r.meId()); return map(); });
        on("GET", "s/me/note/favorites", r -> {
            List<Map<String, Object>> l = new ArrayList<>();
            for (Map<String, Object> n : notes.values())
                if (((Set<String>) n.get("_fav")).contains(r.meId()) && !Boolean.TRUE.equals(n.get("deleted")) && visible(n, r.me)) l.add(n);
            l.sort((a, b) -> Long.compare(lng(b.get("createAt")), lng(a.get("createAt"))));
            int size = (int) r.n("pageSize", 20), page = (int) r.n("page", 0);
            if (size <= 0) size = 20;
            List<Object> out = new ArrayList<>();
            for (int i = page * size; i < Math.min(l.size(), page * size + size); i++) out.add(renderNote(l.get(i), r.me));
            return out;
        });

        // ---- profile and users
        on("GET", "init", r -> {
            List<Object> l = new ArrayList<>();
            for (String c : covers) l.add(mediaUrl("i", c));
            return map("covers", l);
        });
        on("GET", "s/y/staff", r -> {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> u : users.values()) if (isStaff(u) && !Boolean.TRUE.equals(u.get("deleted"))) l.add(renderUser(u));
            return l;
        });
        on("GET", "s/y/user/{uid}/count", r -> {
            Map<String, Object> u = user(r.v("uid"));
            String uid = r.v("uid");
            Map<String, Object> out = new LinkedHashMap<>();
            if (r.p("item[note]") != null) out.put("note", timeline(r, "user").size());
            if (r.p("item[friend]") != null) {
                int f = 0;
                for (Map<String, Object> c : connections) if (!Boolean.TRUE.equals(c.get("pending")) && (uid.equals(c.get("_a")) || uid.equals(c.get("_b")))) f++;
                out.put("friend", f);
            }
            Set<String> cl = num(u.get("type")) == 2 ? (num(u.get("orgType")) == 3 ? Set.of(uid) : classesOf(map("id", "", "who", 11, "type", 1))) : classesOf(u);
            int students = 0, teachers = 0;
            for (String c : cl) students += studentsOf(c).size();
            for (Map<String, Object> t : users.values())
                if (isStaff(t) && !Collections.disjoint(list(t, "chargeOf"), cl)) teachers++;
            if (r.p("item[student]") != null) out.put("student", students);
            if (r.p("item[teacher]") != null) out.put("teacher", teachers);
            if (r.p("item[class]") != null) out.put("class", cl.size());
            return out;
        });
        on("GET", "s/y/user/{uid}/notesCount", r -> map("count", timeline(r, "user").size()));
        on("POST", "s/me/profile", r -> {
            Map<String, Object> u = r.p("xrep") != null ? user(r.p("xrep")) : r.me;
            boolean other = u != r.me;
            for (String k : new String[]{"gender", "lunar"}) if (!other && r.p(k) != null) u.put(k, (int) r.n(k, 0));
            for (String k : new String[]{"firstName", "email"}) if (!other && r.p(k) != null) u.put(k, r.p(k));
            if (!other && r.p("birthDay") != null) u.put("birthDay", r.n("birthDay", 0));
            for (String k : new String[]{"area", "url", "desc", "mobile", "cover"}) if (r.p(k) != null) u.put(k, r.p(k));
            if (r.p("lbs") != null) u.put("lbs", "1".equals(r.p("lbs")));
            Map<String, Object> notif = u.get("notification") instanceof Map ? (Map<String, Object>) u.get("notification") : map("comment", 3, "emotion", 3, "chat", 2, "fromYuanToYuan", 3);
            for (String k : new String[]{"comment", "emotion", "chat", "fromYuanToYuan"})
                if (r.p("notification[" + k + "]") != null) { notif.put(k, (int) r.n("notification[" + k + "]", 0)); u.put("notification", notif); }
            bump(u);
            return map();
        });
        for (String kind : new String[]{"icon", "cover"}) on("POST", "s/change/" + kind, r -> {
            Map<String, Object> u = r.p("xrep") != null ? user(r.p("xrep")) : r.me;
            byte[] pic = r.files.get("pic");
            if (pic == null || pic.length == 0) throw err(400, 400, "缺少图片");
            String url = storeMedia("i", pic);
            u.put(kind, url);
            maps(u, "_" + kind + "s").add(map("id", newId(), "url", url, "owner", u.get("id"), "createAt", now(), "lastModified", now()));
            bump(u);
            return map("url", url);
        });
    }

    @SuppressWarnings("unchecked")
    private void routesMore() {
        // ---- chat
        on("GET", "s/home/chat", r -> {
            List<String> ids = r.all("id");
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> c : chats.values()) {
                if (!members(c).contains(r.meId())) continue;
                if (ids.isEmpty() ? ((Set<String>) c.get("_hidden")).contains(r.meId()) : !ids.contains(c.get("id"))) continue;
                Map<String, Object> m = renderChat(c, r);
                if (ids.isEmpty() && m.get("last_ce") == null && c.get("clsUserId") == null && c.get("schoolUserId") == null) continue;
                out.add(m);
            }
            return out;
        });
        on("GET", "s/me/unread", r -> {
            List<Object> cs = new ArrayList<>();
            for (Map<String, Object> c : chats.values())
                if (members(c).contains(r.meId())) cs.add(map("id", c.get("id"), "v", c.get("v"), "count", unread(c, r.meId())));
            List<Object> fs = new ArrayList<>(); // a member's forums: others' topics and comments since the member last fetched the topics
            for (Map<String, Object> f : forums.values()) {
                if (!list(f, "_members").contains(r.meId())) continue;
                long read = ((Map<String, Long>) f.computeIfAbsent("_read", k -> new HashMap<String, Long>())).getOrDefault(r.meId(), 0L);
                int n = 0;
                for (Map<String, Object> t : topics.values()) {
                    if (!f.get("id").equals(t.get("forumId")) || Boolean.TRUE.equals(t.get("deleted"))) continue;
                    if (lng(t.get("createAt")) > read && !r.meId().equals(t.get("user"))) n++;
                    for (Map<String, Object> cm : maps(t, "comments")) if (lng(cm.get("createAt")) > read && !r.meId().equals(cm.get("user"))) n++;
                }
                fs.add(map("forum", f.get("id"), "v", f.get("v"), "c", n));
            }
            return map("chats", cs, "forums", fs);
        });
        on("POST", "s/chat", r -> {
            List<Object> members = new ArrayList<>(List.of(r.meId()));
            for (String id : r.all("id")) if (!members.contains(id)) { user(id); members.add(id); }
            Map<String, Object> c = members.size() == 2 ? singleChat(r.meId(), (String) members.get(1)) : newChat(1, null, null, "", members, now());
            if (num(c.get("type")) == 1) c.put("owner", r.meId());
            return List.of(renderChat(c, r));
        });
        on("GET", "s/chat/{id}", r -> renderChat(chat(r.v("id"), r), r));
        on("GET", "s/user/{uid}/chat", r -> renderChat(singleChat(r.meId(), r.v("uid")), r));
        on("DELETE", "s/chat/{id}", r -> {
            Map<String, Object> c = chat(r.v("id"), r);
            ((Set<String>) c.get("_hidden")).add(r.meId());
            if (num(c.get("type")) == 1 && c.get("clsUserId") == null && c.get("schoolUserId") == null) {
                list(c, "members").remove(r.meId());
                addEntry(c, r.meId(), 102, "", now());
            }
            return map();
        });
        on("POST", "s/chat/{id}/user", r -> {
            Map<String, Object> c = chat(r.v("id"), r);
            List<Object> added = new ArrayList<>();
            for (String id : r.all("userId")) if (!list(c, "members").contains(id)) { user(id); list(c, "members").add(id); added.add(id); }
            if (!added.isEmpty()) addEntry(c, r.meId(), 100, "", now()).put("extUser", added);
            return renderChat(c, r);
        });
        on("DELETE", "s/chat/{id}/user/{uid}", r -> {
            Map<String, Object> c = chat(r.v("id"), r);
            boolean self = r.v("uid").equals(r.meId());
            if (!self && !r.meId().equals(c.get("owner"))) throw err(403, 403, "只有群主可以移除成员");
            if (list(c, "members").remove(r.v("uid")))
                addEntry(c, r.meId(), self ? 102 : 101, "", now()).put("extUser", List.of(r.v("uid")));
            return renderChat(c, r);
        });
        on("GET", "s/chat/{id}/members", r -> members(chat(r.v("id"), r)));
        on("POST", "s/chat/{id}/name", r -> {
            Map<String, Object> c = chat(r.v("id"), r);
            c.put("name", r.p("name", ""));
            addEntry(c, r.meId(), 103, r.p("name", ""), now());
            return renderChat(c, r);
        });
        on("GET", "s/chat/{id}/entry", r -> {
            Map<String, Object> c = chat(r.v("id"), r);
            List<Map<String, Object>> l = page(entries(c, r.meId()), r, 30);
            ((Map<String, Long>) c.get("_read")).put(r.meId(), now());
            return l;
        });
        on("POST", "s/chat/{id}/entry", r -> { postEntry(chat(r.v("id"), r), r); return map(); });
        on("POST", "s/user/{uid}/entry", r -> {
            Map<String, Object> c = r.p("chatId") != null && chats.containsKey(r.p("chatId")) ? chat(r.p("chatId"), r) : singleChat(r.meId(), r.v("uid"));
            Map<String, Object> e = copy(postEntry(c, r));
            e.put("chat", renderChat(c, r));
            return e;
        });
        on("DELETE", "s/chat/{id}/entry/{eid}", r -> {
            Map<String, Object> c = chat(r.v("id"), r);
            if (!maps(c, "_entries").removeIf(e -> r.v("eid").equals(e.get("id")) && r.meId().equals(e.get("user")))) throw err(404, 404, "消息不存在");
            bump(c);
            return map();
        });
        on("GET", "s/y/doodle/setting", r -> profile(r.me).get("doodleSetting"));
        on("POST", "s/y/doodle/setting", r -> {
            Map<String, Object> d = (Map<String, Object>) profile(r.me).get("doodleSetting");
            d = copy(d);
            if (r.p("setting[m]") != null) d.put("m", (int) r.n("setting[m]", 1));
            if (r.p("setting[t]") != null) d.put("t", (int) r.n("setting[t]", 1));
            if (r.p("coEduEnabled") != null) d.put("coEduEnabled", (int) r.n("coEduEnabled", 1));
            schools.get(sidOf(r.me)).put("doodleSetting", d);
            bump(r.me);
            return map();
        });
        on("GET", "s/chat/{id}/config/showName", r -> {
            Map<String, Object> c = chat(r.v("id"), r);
            c.put("config", map("showName", "1".equals(r.p("flag"))));
            bump(c);
            return map();
        });
        on("GET", "s/chat/{id}/removeHistory", r -> {
            ((Map<String, Long>) chat(r.v("id"), r).get("_cleared")).put(r.meId(), r.n("historyDate", now()));
            return map();
        });

        // ---- school, staff
        on("POST", "s/y/school", r -> {
            for (String k : new String[]{"area", "desc", "addr", "tel", "mobile", "contact", "url"}) if (r.p(k) != null) school.put(k, r.p(k));
            if (r.p("loc[long]") != null) school.put("location", List.of(Double.parseDouble(r.p("loc[long]")), Double.parseDouble(r.p("loc[lat]", "0"))));
            bump(school);
            Map<String, Object> su = users.get(school.get("userId"));
            su.put("desc", school.get("desc"));
            bump(su);
            return map();
        });
        on("GET", "s/y/schools", r -> {
            List<Object> out = new ArrayList<>();
            // the other schools of this user; the app lists those under the user's own school (SchoolDao.getBranchSchools), that one included
            for (Map<String, Object> s : schools.values()) if (inSchool(r.me, (String) s.get("id")) && !s.get("id").equals(sidOf(r.me))) {
                Map<String, Object> m = renderSchool(s);
                m.putIfAbsent("parentSchool", r.me.get("school"));
                out.add(m);
            }
            return out;
        });
        on("POST", "s/y/staff", r -> {
            if (!isManager(r.me)) throw err(403, 403, "没有权限");
            int type = (int) r.n("type", 1);
            int who = type == 0 ? 11 : type == 2 ? 12 : type == 3 ? 13 : type == 4 ? 14 : type == 9 ? 9 : 10;
            Map<String, Object> u = map("id", newId(), "firstName", r.p("name", ""), "who", who, "gender", (int) r.n("gender", 0), "type", 1,
                    "school", r.n("hq", 0) == 1 ? r.me.get("school") : sidOf(r.me), "v", 1, "createAt", now(), "chargeOf", new ArrayList<>(), "deleted", false, "initialPasswd", "123456");
            u.put("_login", "9" + (100000 + users.size())); // a number the app's sign-in check takes as an ID
            u.put("_passwd", "123456");
            u.put("_first", true);
            u.put("doudouNo", u.get("_login"));
            users.put((String) u.get("id"), u);
            return u;
        });
        on("DELETE", "s/y/school/{sid}/staff/{uid}", r -> {
            if (!isManager(r.me)) throw err(403, 403, "没有权限");
            Map<String, Object> u = user(r.v("uid"));
            u.put("deleted", true);
            bump(u);
            tokens.remove(r.v("uid"));
            return map();
        });
        // This stub only logs the address it is given, where the real backend's endpoint mails the
        // school's staff list to that address; nothing is sent from here.
        on("POST", "s/y/school/{sid}/staff/send", r -> { log("mail staff list to " + r.p("email")); return map(); });
        on("POST", "s/y/switch/school/{sid}", r -> {
            if (!inSchool(r.me, r.v("sid"))) throw err(404, 404, "学校不存在");
            Map<String, Object> s = session(r.me);
            s.put("school", r.v("sid"));
            tokenSchool.put((String) s.get("token"), r.v("sid"));
            return s;
        });
        on("POST", "s/y/staff/{uid}", r -> { Map<String, Object> u = user(r.v("uid")); u.put("firstName", r.p("name", "")); bump(u); return map(); });
        on("POST", "s/y/move/staff/{uid}/to/{sid}", r -> {
            if (!schools.containsKey(r.v("sid"))) throw err(404, 404, "学校不存在");
            Map<String, Object> u = user(r.v("uid"));
            u.put("school", r.v("sid"));
            int t = (int) r.n("type", 1);
            u.put("who", t == 0 ? 11 : t == 2 ? 12 : t == 3 ? 13 : t == 4 ? 14 : 10);
            bump(u);
            return map();
        });
        on("POST", "s/y/mgr/org/{uid}", r -> {
            Map<String, Object> org = user(r.v("uid"));
            List<Object> staff = new ArrayList<>(r.all("staff"));
            for (Map<String, Object> u : users.values()) {
                if (!isStaff(u)) continue;
                List<Object> ch = list(u, "chargeOf");
                boolean want = staff.contains(u.get("id")), has = ch.contains(org.get("id"));
                if (want != has) { if (want) ch.add(org.get("id")); else ch.remove(org.get("id")); bump(u); }
            }
            return map();
        });
        on("POST", "s/y/staff/{uid}/assign/class", r -> {
            Map<String, Object> u = user(r.v("uid"));
            List<Object> ch = new ArrayList<>();
            for (String id : r.all("classId")) ch.add(cls(id).get("userId"));
            u.put("chargeOf", ch);
            bump(u);
            return map();
        });

        // ---- classes and students
        on("GET", "s/y/class", r -> {
            List<Object> out = new ArrayList<>();
            Set<String> mine = classesOf(r.me);
            for (Map<String, Object> c : classes.values())
                if (mine.contains(c.get("userId")) && !Boolean.TRUE.equals(c.get("archived")) && !Boolean.TRUE.equals(c.get("_deleted"))) out.add(renderClass(c));
            return out;
        });
        on("GET", "s/y/school/{sid}/class", r -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> c : classes.values())
                if (r.v("sid").equals(c.get("school")) && !Boolean.TRUE.equals(c.get("archived")) && !Boolean.TRUE.equals(c.get("_deleted"))) out.add(renderClass(c));
            return out;
        });
        on("POST", "s/y/class", r -> {
            String name = r.p("name", "").trim();
            if (name.isEmpty()) throw err(400, 400, "请输入班级名称");
            Map<String, Object> sc = schools.get(sidOf(r.me)); // the session's school
            Map<String, Object> c = map("id", newId(), "name", name, "userId", newId(), "year", String.valueOf(Calendar.getInstance().get(Calendar.YEAR)),
                    "school", sc.get("id"), "createAt", now(), "archived", false);
            classes.put((String) c.get("id"), c);
            users.put((String) c.get("userId"), map("id", c.get("userId"), "type", 2, "orgType", 3, "firstName", name,
                    "topOrgUserId", sc.get("userId"), "school", sc.get("id"), "v", 1, "createAt", c.get("createAt")));
            newChat(1, (String) c.get("userId"), null, name + "群", new ArrayList<>(), now());
            return renderClass(c);
        });
        on("POST", "s/y/class/{cid}", r -> {
            Map<String, Object> c = cls(r.v("cid"));
            for (Map<String, Object> o : classes.values()) // a name another live class of the school holds
                if (o != c && c.get("school").equals(o.get("school")) && !Boolean.TRUE.equals(o.get("archived")) && !Boolean.TRUE.equals(o.get("_deleted")) && o.get("name").equals(r.p("name"))) throw err(400, 400, "班级名称已存在");
            c.put("name", r.p("name", c.get("name").toString()));
            Map<String, Object> cu = users.get(c.get("userId"));
            cu.put("firstName", c.get("name"));
            bump(cu);
            return map();
        });
        on("DELETE", "s/y/class/{cid}/for/testcase", r -> {
            Map<String, Object> c = cls(r.v("cid"));
            c.put("_deleted", true);
            users.get(c.get("userId")).put("deleted", true); // the class's org user goes with it
            return map();
        });
        on("GET", "s/y/class/{cid}/user", r -> {
            Map<String, Object> c = cls(r.v("cid"));
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> k : studentsOf((String) c.get("userId")))
                for (String p : new String[]{"dadUserId", "momUserId"}) if (k.get(p) != null) out.add(k.get(p));
            return out;
        });
        on("POST", "s/y/transfer/class/{old}/{nw}", r -> {
            Map<String, Object> kid = user(r.p("userId"));
            // within the school newClassId names the class; a move to another school sends only the user (the path names the class)
            Map<String, Object> to = cls(r.p("newClassId") != null ? r.p("newClassId") : r.v("nw"));
            String target = (String) to.get("userId");
            List<Object> fam = new ArrayList<>(List.of(kid.get("id")));
            if (kid.get("dadUserId") != null) fam.add(kid.get("dadUserId"));
            if (kid.get("momUserId") != null) fam.add(kid.get("momUserId"));
            for (Object id : fam) {
                Map<String, Object> u = users.get(id);
                if (u == null) continue;
                u.put("clsUserId", target);
                u.put("school", to.get("school"));
                bump(u);
            }
            return map();
        });
        on("GET", "s/y/school/class/archived/year", r -> {
            Set<String> years = new TreeSet<>();
            for (Map<String, Object> c : classes.values()) if (Boolean.TRUE.equals(c.get("archived"))) years.add(String.valueOf(c.get("year")));
            return new ArrayList<>(years);
        });
        on("GET", "s/y/school/class/archived", r -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> c : classes.values())
                if (Boolean.TRUE.equals(c.get("archived")) && String.valueOf(c.get("year")).equals(r.p("year"))) out.add(renderClass(c));
            return out;
        });
        on("GET", "s/y/class/{cid}/student", r -> students(cls(r.v("cid"))));
        on("POST", "s/y/class/{cid}/student", r -> {
            Map<String, Object> c = cls(r.v("cid"));
            String name = r.p("name", "").trim();
            if (name.isEmpty()) throw err(400, 400, "请输入姓名");
            String mobile = r.p("mobile", "");
            Map<String, Object> kid = map("id", newId(), "firstName", name, "who", 0, "gender", 0, "type", 1, "clsUserId", c.get("userId"),
                    "school", c.get("school"), "v", 1, "createAt", now(), "chargeOf", new ArrayList<>(), "deleted", false);
            Map<String, Object> mom = map("id", newId(), "firstName", name + "妈妈", "who", 2, "gender", 1, "type", 1, "clsUserId", c.get("userId"),
                    "school", c.get("school"), "v", 1, "createAt", now(), "chargeOf", new ArrayList<>(List.of(c.get("userId"))), "deleted", false,
                    "mobile", mobile, "initialPasswd", "123456");
            mom.put("_login", mobile.isEmpty() ? "p" + mom.get("id") : mobile);
            mom.put("_passwd", "123456");
            mom.put("_first", true);
            kid.put("momUserId", mom.get("id"));
            users.put((String) kid.get("id"), kid);
            users.put((String) mom.get("id"), mom);
            return map();
        });
        // This stub checks that the class exists and then only logs the address, where the real
        // backend mails the class's student list to it; nothing is sent from here.
        on("POST", "s/y/class/{cid}/student/send", r -> { cls(r.v("cid")); log("mail student list to " + r.p("email")); return map(); });
        on("POST", "s/y/class/{cid}/student/update", r -> {
            cls(r.v("cid"));
            Map<String, Object> kid = user(r.p("userId"));
            String name = r.p("name", "");
            kid.put("firstName", name);
            bump(kid);
            if (kid.get("dadUserId") != null && users.containsKey(kid.get("dadUserId"))) { users.get(kid.get("dadUserId")).put("firstName", name + "爸爸"); bump(users.get(kid.get("dadUserId"))); }
            if (kid.get("momUserId") != null && users.containsKey(kid.get("momUserId"))) { users.get(kid.get("momUserId")).put("firstName", name + "妈妈"); bump(users.get(kid.get("momUserId"))); }
            return map();
        });
        Handler delStudent = r -> {
            Map<String, Object> kid = user(r.v("uid"));
            if (num(kid.get("who")) != 0 || Boolean.TRUE.equals(kid.get("deleted"))) throw err(404, 404, "学生不存在");
            kid.put("deleted", true);
            bump(kid);
            return map();
        };
        on("DELETE", "s/y/student/{uid}", delStudent);
        on("DELETE", "s/y/student_for_teacher/{cid}/{uid}", delStudent);
        on("POST", "s/y/batch/class/student", r -> {
            List<Object> out = new ArrayList<>();
            for (String id : r.all("classId")) {
                Map<String, Object> c = classes.get(id);
                if (c != null && !Boolean.TRUE.equals(c.get("_deleted"))) out.add(map("classId", id, "students", students(c)));
            }
            return out;
        });
        on("GET", "s/y/class/{cid}/report/statistics", r -> {
            Map<String, Object> c = cls(r.v("cid"));
            String cu = (String) c.get("userId");
            List<Map<String, Object>> kids = studentsOf(cu);
            long weekAgo = System.currentTimeMillis() - 7L * 86400000, dayAgo = System.currentTimeMillis() - 86400000;
            int noteCount = 0, newNotes = 0, comments = 0, newComments = 0, signedIn = 0;
            Set<String> parents = new HashSet<>();
            List<Object> offline = new ArrayList<>();
            for (Map<String, Object> k : kids) {
                boolean on = false;
                for (String p : new String[]{"dadUserId", "momUserId"}) if (k.get(p) != null) { parents.add((String) k.get(p)); on |= tokens.containsKey(k.get(p)); }
                if (on) signedIn++; else offline.add(map("id", k.get("id")));
            }
            for (Map<String, Object> n : notes.values()) {
                if (Boolean.TRUE.equals(n.get("deleted")) || !list(n, "clsUserIds").contains(cu)) continue;
                noteCount++;
                if (lng(n.get("createAt")) > dayAgo) newNotes++;
                for (Map<String, Object> cm : maps(n, "comments")) if (parents.contains(cm.get("userId"))) {
                    comments++;
                    if (lng(cm.get("createAt")) > dayAgo) newComments++;
                }
            }
            int uv = 0, week = 0;
            for (String p : parents) if (tokens.containsKey(p)) { uv++; week++; }
            return map("classId", c.get("id"), "noteCount", noteCount, "studentCount", kids.size(), "kidOfParentsSignedIn", signedIn,
                    "kidOfParentUv", uv, "kidOfParentWeekUv", week, "kidOfParentMonthUv", week, "newNoteCount", newNotes,
                    "parentComments", comments, "newParentComments", newComments, "offlineKids", offline, "_week", weekAgo);
        });

        // ---- account and security
        on("POST", "reset", r -> {
            // This stub finds the first user whose bound email matches and only logs a line, where
            // the real backend sends a password-reset mail to that address; no mail leaves this
            // stub.
            for (Map<String, Object> u : users.values()) if (r.p("email", "").equals(u.get("email"))) { log("password mail to " + r.p("email")); return map(); }
            throw err(401, 21, "邮箱未绑定");
        });
        on("GET", "security/questions", r -> questions);
        on("GET", "security/user/questions", r -> {
            Map<String, Object> u = byLogin(r.p("loginName"));
            if (u == null) throw err(401, 23, "账号不存在");
            List<Object> q = new ArrayList<>();
            for (Map<String, Object> qa : maps(u, "_qa")) q.add(qa.get("q"));
            return q;
        });
        on("POST", "s/security/me/questions", r -> {
            if (!Objects.equals(r.me.get("_passwd"), r.p("password"))) throw err(403, 403, "密码错误");
            return maps(r.me, "_qa");
        });
        on("POST", "s/security/me/questions/change", r -> {
            if (!Objects.equals(r.me.get("_passwd"), r.p("password"))) throw err(400, 400, "密码错误");
            List<String> qa = r.all("qa");
            List<Object> l = new ArrayList<>();
            for (String x : qa) { String[] p = x.split("\n", 2); l.add(p.length == 2 ? map("q", p[0], "a", p[1]) : map("q", "", "a", x)); }
            r.me.put("_qa", l);
            bump(r.me);
            return map();
        });
        on("POST", "security/questions/verify", r -> { qaUser(r); return map(); });
        on("POST", "security/questions/password/reset", r -> {
            Map<String, Object> u = qaUser(r);
            u.put("_passwd", r.p("password"));
            return session(u);
        });
        on("POST", "s/security/me/password/change", r -> {
            if (!Objects.equals(r.me.get("_passwd"), r.p("oldPassword"))) throw err(400, 400, "原密码错误");
            r.me.put("_passwd", r.p("password"));
            r.me.remove("initialPasswd");
            bump(r.me);
            return map();
        });
        on("POST", "s/me/vcode", r -> { vcode(r, false); return map(); });
        on("POST", "reset/password/mobile/vcode", r -> { vcode(r, true); return map(); });
        on("POST", "s/me/mobile", r -> {
            checkVcode(r);
            r.me.put("mobile", r.p("mobile"));
            bump(r.me);
            return map();
        });
        on("POST", "reset/password/verify/vcode", r -> { checkVcode(r); return map(); });
        on("POST", "mobile/reset/password", r -> {
            checkVcode(r);
            Map<String, Object> u = null;
            for (Map<String, Object> x : users.values()) if (r.p("mobile").equals(x.get("mobile")) && x.get("_login") != null) u = x;
            if (u == null) throw err(400, 11, "手机号未绑定");
            u.put("_passwd", r.p("password"));
            vcodes.remove(r.p("mobile"));
            return session(u);
        });
        on("POST", "s/y/user/{uid}/password/reset", r -> {
            if (!isStaff(r.me)) throw err(403, 403, "没有权限");
            Map<String, Object> u = user(r.v("uid"));
            List<Map<String, Object>> targets = new ArrayList<>(List.of(u));
            if (num(u.get("who")) == 0) for (String p : new String[]{"dadUserId", "momUserId"}) if (users.get(u.get(p)) != null) targets.add(users.get(u.get(p)));
            for (Map<String, Object> t : targets) { t.put("_passwd", "123456"); t.put("initialPasswd", "123456"); bump(t); }
            return map();
        });

        // ---- QR web login
        on("GET", "app/qrcode/app/confirm", r -> {
            if (r.me == null) throw err(401, 24, "请先登录");
            qrLogins.put(r.p("uuid", ""), r.meId());
            return map("uuid", r.p("uuid"), "userId", r.meId());
        });
        on("GET", "app/qrcode/app/cancel", r -> { qrLogins.remove(r.p("uuid", "")); return map(); });
        on("GET", "app/qrcode/app/scan", r -> map("uuid", r.p("uuid")));

        // ---- activities, notices, feedback
        on("GET", "s/activities", r -> {
            String cat = r.p("category");
            List<Map<String, Object>> l = new ArrayList<>();
            int unread = 0;
            for (Map<String, Object> a : activities) {
                if (!r.meId().equals(a.get("_to"))) continue;
                if (!Boolean.TRUE.equals(a.get("_read"))) unread++;
                if (cat == null || cat.isEmpty() || cat.equals(a.get("category"))) l.add(a);
            }
            if (r.n("since", -1) == -1) r.params.remove("since");
            if (r.n("until", -1) == -1) r.params.remove("until");
            List<Map<String, Object>> out = page(l, r, 20);
            for (Map<String, Object> a : out) { a.put("_read", true); a.values().removeIf(Objects::isNull); } // a key with no value is left out: the app reads null as the text "null"
            r.top.put("unread", unread);
            return out;
        });
        on("GET", "s/activities/unread", r -> {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> a : activities) if (r.meId().equals(a.get("_to")) && !Boolean.TRUE.equals(a.get("_read"))) l.add(a);
            return l;
        });
        on("GET", "s/me/notices", r -> { r.top.put("unread", 0); return new ArrayList<>(); });
        on("POST", "s/feedback/create", r -> {
            feedback.add(map("user", r.meId(), "content", r.p("content", ""), "email", r.p("email", ""), "mobile", r.p("mobile", ""), "createAt", now()));
            log("feedback from " + r.meId() + ": " + r.p("content", ""));
            return map();
        });

        // ---- friends
        on("GET", "s/user/{uid}/connections", r -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> c : connections) {
                if (r.v("uid").equals(c.get("_a"))) out.add(map("userId", c.get("_b"), "active", c.get("active"), "pending", c.get("pending")));
                else if (r.v("uid").equals(c.get("_b"))) out.add(map("userId", c.get("_a"), "active", !Boolean.TRUE.equals(c.get("active")), "pending", c.get("pending")));
            }
            return out;
        });
        on("GET", "s/me/connections/passivePending", r -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> c : connections)
                if (r.meId().equals(c.get("_b")) && Boolean.TRUE.equals(c.get("pending"))) out.add(map("userId", c.get("_a"), "active", false, "pending", true));
            return out;
        });
        on("GET", "s/connection/{uid}", r -> {
            Map<String, Object> c = connection(r.meId(), r.v("uid"));
            if (c == null) throw err(404, 404, "没有好友关系"); // the client drops its stored row on 404
            return map("userId", r.v("uid"), "active", r.meId().equals(c.get("_a")), "pending", c.get("pending"));
        });
        on("POST", "s/connection/{uid}", r -> {
            user(r.v("uid"));
            Map<String, Object> c = connection(r.meId(), r.v("uid"));
            if (c == null) {
                c = map("_a", r.meId(), "_b", r.v("uid"), "active", true, "pending", true, "createAt", now());
                connections.add(c);
                activity(4, r.v("uid"), r, r.meId(), null, null); // ACTIVITY_INVITE: the feed offers to accept it
            }
            return map("userId", r.v("uid"), "active", r.meId().equals(c.get("_a")), "pending", c.get("pending"));
        });
        on("POST", "s/connection/{uid}/accept", r -> {
            Map<String, Object> c = connection(r.meId(), r.v("uid"));
            if (c == null || !r.meId().equals(c.get("_b"))) throw err(404, 404, "没有这个申请");
            c.put("pending", false);
            activity(5, r.v("uid"), r, r.meId(), null, null); // ACTIVITY_CONNECT
            return map("userId", r.v("uid"), "active", false, "pending", false);
        });
        on("POST", "s/connection/{uid}/reject", r -> {
            Map<String, Object> c = connection(r.meId(), r.v("uid"));
            if (c == null) throw err(404, 404, "没有这个申请");
            connections.remove(c);
            return map();
        });
        on("DELETE", "s/connection/{uid}", r -> { connections.remove(connection(r.meId(), r.v("uid"))); return map(); });
    }

    private final Map<String, String> qrLogins = new HashMap<>();
    private final Map<String, String> vcodes = new HashMap<>();
    private final List<Map<String, Object>> connections = new ArrayList<>();
    private static final int TOP_LIMIT = 1;

    private Map<String, Object> connection(String a, String b) {
        for (Map<String, Object> c : connections)
            if ((a.equals(c.get("_a")) && b.equals(c.get("_b"))) || (b.equals(c.get("_a")) && a.equals(c.get("_b")))) return c;
        return null;
    }

    private List<Object> students(Map<String, Object> c) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> k : studentsOf((String) c.get("userId"))) {
            Map<String, Object> s = map("name", k.get("firstName"), "userId", k.get("id"));
            if (k.get("dadUserId") != null) s.put("dadUserId", k.get("dadUserId"));
            if (k.get("momUserId") != null) s.put("momUserId", k.get("momUserId"));
            out.add(s);
        }
        return out;
    }

    private Map<String, Object> qaUser(Req r) {
        Map<String, Object> u = byLogin(r.p("loginName"));
        if (u == null) throw err(401, 23, "账号不存在");
        List<Map<String, Object>> qa = maps(u, "_qa");
        List<String> given = r.all("qa");
        if (qa.isEmpty() || given.size() != qa.size()) throw err(400, 400, "未设置密保问题");
        for (int i = 0; i < qa.size(); i++) if (!(qa.get(i).get("q") + "\n" + qa.get(i).get("a")).equals(given.get(i))) throw err(400, 400, "密保答案错误");
        return u;
    }

    /** Sends (logs) a 6-digit SMS code; reset=true needs a bound mobile, binding needs a free one. */
    private void vcode(Req r, boolean reset) {
        String m = r.p("mobile", "");
        if (m.isEmpty()) throw err(400, 11, "请输入手机号");
        if (!m.matches("1\\d{10}")) throw err(400, 12, "手机号无效");
        boolean bound = false;
        for (Map<String, Object> u : users.values()) if (m.equals(u.get("mobile")) && u.get("_login") != null && u != r.me) bound = true;
        if (reset && !bound) throw err(400, 12, "手机号未绑定");
        if (!reset && bound) throw err(403, 403, "手机号已被绑定");
        String code = String.format("%06d", random.nextInt(1000000));
        vcodes.put(m, code + "@" + System.currentTimeMillis());
        // This stub writes the code to the log instead of sending it by SMS to the mobile number
        // as the real backend does, so the code never reaches a phone.
        log("SMS code for " + m + ": " + code);
        // This stub also publishes the code as the system property "backend.sms." followed by the
        // mobile number, something the real backend does not do. Code in the same JVM can read the
        // last code sent to a number there and answer checkVcode without a phone.
        System.setProperty("backend.sms." + m, code);
    }

    private void checkVcode(Req r) {
        String v = vcodes.get(r.p("mobile", ""));
        if (v == null) throw err(400, 21, "验证码已过期");
        String[] cv = v.split("@");
        if (System.currentTimeMillis() - Long.parseLong(cv[1]) > 10 * 60000) throw err(400, 21, "验证码已过期");
        if (!cv[0].equals(r.p("vcode"))) throw err(400, 22, "验证码错误");
    }

    private final List<Map<String, Object>> checks = new ArrayList<>();
    private final List<Map<String, Object>> health = new ArrayList<>();
    private final Map<String, Map<String, Object>> medals = new LinkedHashMap<>();
    private final List<Map<String, Object>> medalings = new ArrayList<>();
    private final Map<String, Map<String, Object>> forums = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> topics = new LinkedHashMap<>();
    private final List<Map<String, Object>> pois = new ArrayList<>();

    private static String day(long ms) { return new java.text.SimpleDateFormat("yyyy-MM-dd").format(new Date(ms)); }

    private List<Map<String, Object>> medalingsOf(String medalId, String student, String classUserId) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> m : medalings)
            if ((medalId == null || medalId.equals(m.get("medalId"))) && (student == null || student.equals(m.get("userId")))
                    && (classUserId == null || classUserId.equals(m.get("_class")))) l.add(m);
        return l;
    }

    private Map<String, Object> renderMedal(Map<String, Object> md, List<Map<String, Object>> ms) {
        Map<String, Object> m = copy(md);
        long last = 0;
        for (Map<String, Object> x : ms) last = Math.max(last, lng(x.get("createAt")));
        m.put("count", ms.size());
        if (last > 0) m.put("lastMedalingTime", last);
        return m;
    }

    /** Medals a person has: a kid's own, or a parent's kids'. */
    private List<Object> medalsOfPerson(String uid, String medalFilter) {
        List<String> kids = new ArrayList<>(List.of(uid));
        for (Map<String, Object> k : kidsOf(uid)) kids.add((String) k.get("id"));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> md : medals.values()) {
            List<Map<String, Object>> ms = new ArrayList<>();
            for (String k : kids) ms.addAll(medalingsOf((String) md.get("id"), k, null));
            if (!ms.isEmpty()) out.add(renderMedal(md, ms));
        }
        return out;
    }

    private Map<String, Object> forum(String id, Req r, boolean member) {
        Map<String, Object> f = forums.get(id);
        if (f == null) throw err(404, 404, "圈子不存在");
        if (member && !list(f, "_members").contains(r.meId())) throw err(403, 403, "不是圈子成员");
        return f;
    }

    @SuppressWarnings("unchecked")
    private void addForumMembers(Map<String, Object> f, String dataJson) {
        if (dataJson == null || dataJson.isEmpty()) return;
        Map<String, Object> d = (Map<String, Object>) Json.parse(dataJson);
        List<Object> mem = list(f, "_members");
        Set<Object> add = new LinkedHashSet<>();
        Set<Object> cls = new HashSet<>((List<Object>) d.getOrDefault("classUserIds", List.of()));
        for (Map<String, Object> u : users.values()) {
            if (num(u.get("type")) != 1 || Boolean.TRUE.equals(u.get("deleted")) || num(u.get("who")) == 0) continue;
            if (Boolean.TRUE.equals(d.get("allStaff")) && isStaff(u) && inSchool(u, sidOf(curMe))) add.add(u.get("id")); // the session school's staff
            if (!isStaff(u) && (Boolean.TRUE.equals(d.get("allClass")) || !Collections.disjoint(classesOf(u), cls))) add.add(u.get("id"));
        }
        for (Object o : (List<Object>) d.getOrDefault("userIds", List.of())) if (users.containsKey(o)) add.add(o);
        for (Object o : add) if (!mem.contains(o)) mem.add(o);
        f.put("memberCount", mem.size());
        bump(f);
    }

    private Map<String, Object> renderTopic(Map<String, Object> t) {
        Map<String, Object> m = copy(t);
        m.put("commentCount", maps(t, "comments").size());
        return m;
    }

    private Map<String, Object> topic(String id, Req r) {
        Map<String, Object> t = topics.get(id);
        if (t == null || Boolean.TRUE.equals(t.get("deleted"))) throw err(404, 404, "话题不存在");
        forum((String) t.get("forumId"), r, true);
        return t;
    }

    // credits: a teacher earns 5 per note and 1 per comment; a kid earns 2 per parent comment and 1 per parent visit;
    // a class earns its notes' points plus its kids' points.
    static final int NOTE_POINTS = 5, COMMENT_POINTS = 1, PARENT_COMMENT_POINTS = 2, VISIT_POINTS = 1;

    private long periodStart(int ctype, long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        switch (ctype) {
            case 2: break;
            case 3: c.setFirstDayOfWeek(Calendar.MONDAY); c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY); if (c.getTimeInMillis() > t) c.add(Calendar.DATE, -7); break;
            case 4: c.set(Calendar.DAY_OF_MONTH, 1); break;
            case 5: { int m = c.get(Calendar.MONTH); c.set(Calendar.DAY_OF_MONTH, 1);
                if (m >= Calendar.SEPTEMBER) c.set(Calendar.MONTH, Calendar.SEPTEMBER);
                else if (m >= Calendar.FEBRUARY) c.set(Calendar.MONTH, Calendar.FEBRUARY);
                else { c.add(Calendar.YEAR, -1); c.set(Calendar.MONTH, Calendar.SEPTEMBER); } break; }
            default: return 0;
        }
        return c.getTimeInMillis();
    }

    private String periodName(int ctype, long start) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(start);
        switch (ctype) {
            case 2: return new java.text.SimpleDateFormat("yyyyMMdd").format(new Date(start));
            case 3: c.setFirstDayOfWeek(Calendar.MONDAY); c.setMinimalDaysInFirstWeek(4);
                return c.getWeekYear() + "w" + c.get(Calendar.WEEK_OF_YEAR);
            case 4: return new java.text.SimpleDateFormat("yyyyMM").format(new Date(start));
            case 5: return c.get(Calendar.YEAR) + "t" + (c.get(Calendar.MONTH) == Calendar.SEPTEMBER ? 1 : 2);
            default: return "";
        }
    }

    /** Points of a person or class in [from, to). For a kid, [mom, dad] parts are put in parts. */
    private int points(Map<String, Object> u, long from, long to, int[] parts) {
        String id = (String) u.get("id");
        int p = 0;
        if (num(u.get("type")) == 2) {
            for (Map<String, Object> n : notes.values())
                if (!Boolean.TRUE.equals(n.get("deleted")) && list(n, "clsUserIds").contains(id) && in(n.get("createAt"), from, to)) p += NOTE_POINTS;
            for (Map<String, Object> k : studentsOf(id)) p += points(k, from, to, null);
            return p;
        }
        if (isStaff(u)) {
            for (Map<String, Object> n : notes.values()) {
                if (Boolean.TRUE.equals(n.get("deleted"))) continue;
                if (id.equals(n.get("sender")) && in(n.get("createAt"), from, to)) p += NOTE_POINTS;
                for (Map<String, Object> c : maps(n, "comments")) if (id.equals(c.get("userId")) && in(c.get("createAt"), from, to)) p += COMMENT_POINTS;
            }
            return p;
        }
        String[] par = {(String) u.get("momUserId"), (String) u.get("dadUserId")};
        for (int i = 0; i < 2; i++) {
            if (par[i] == null) continue;
            int q = 0;
            for (Map<String, Object> n : notes.values()) {
                if (Boolean.TRUE.equals(n.get("deleted"))) continue;
                for (Map<String, Object> c : maps(n, "comments")) if (par[i].equals(c.get("userId")) && in(c.get("createAt"), from, to)) q += PARENT_COMMENT_POINTS;
                for (Map<String, Object> v : maps(n, "visits")) if (par[i].equals(v.get("visitor")) && in(v.get("useTime"), from, to)) q += VISIT_POINTS;
            }
            if (parts != null) parts[i] = q;
            p += q;
        }
        return p;
    }

    private static boolean in(Object t, long from, long to) { long x = lng(t); return x >= from && x < to; }

    @SuppressWarnings("unchecked")
    private void routesRest() {
        // ---- check-in and health
        on("GET", "s/y/class/{cid}/student/check/{io}", r -> {
            String cu = (String) cls(r.v("cid")).get("userId"), today = day(System.currentTimeMillis());
            Set<Object> out = new LinkedHashSet<>();
            for (Map<String, Object> c : checks)
                if (cu.equals(c.get("cls")) && r.v("io").equals(String.valueOf(c.get("io"))) && today.equals(day(lng(c.get("createAt"))))) out.add(c.get("userId"));
            return new ArrayList<>(out);
        });
        on("POST", "s/y/class/{cid}/student/check/{io}", r -> {
            String cu = (String) cls(r.v("cid")).get("userId");
            for (String id : r.all("userId")) { user(id); checks.add(map("cls", cu, "io", num(r.v("io")), "userId", id, "createAt", now(), "by", r.meId())); }
            return map();
        });
        on("GET", "s/y/class/{cid}/student/health", r -> {
            String cu = (String) cls(r.v("cid")).get("userId"), today = day(System.currentTimeMillis());
            Map<Object, Object> last = new LinkedHashMap<>();
            for (Map<String, Object> h : health)
                if (cu.equals(h.get("cls")) && today.equals(day(lng(h.get("createAt"))))) last.put(h.get("userId"), map("userId", h.get("userId"), "state", h.get("state"), "detail", h.get("detail")));
            return new ArrayList<>(last.values());
        });
        on("POST", "s/y/class/{cid}/student/health", r -> {
            String cu = (String) cls(r.v("cid")).get("userId");
            for (Object o : (List<Object>) Json.parse(r.p("data", "[]"))) {
                Map<String, Object> h = (Map<String, Object>) o;
                health.add(map("cls", cu, "userId", h.get("userId"), "state", h.get("state"), "detail", h.getOrDefault("detail", ""), "createAt", now()));
            }
            return map();
        });
        on("GET", "s/y/check/daily/report/{cid}", r -> {
            String cu = (String) cls(r.v("cid")).get("userId"), date = r.p("date", day(System.currentTimeMillis()));
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> k : studentsOf(cu)) {
                Map<String, Object> row = map("userId", k.get("id"));
                for (Map<String, Object> c : checks)
                    if (k.get("id").equals(c.get("userId")) && date.equals(day(lng(c.get("createAt")))))
                        row.put(num(c.get("io")) == 0 ? "checkedIn" : "checkedOut", map("userId", c.get("by"), "createAt", c.get("createAt")));
                for (Map<String, Object> h : health)
                    if (k.get("id").equals(h.get("userId")) && date.equals(day(lng(h.get("createAt")))))
                        row.put("healthCheck", map("state", h.get("state"), "createAt", h.get("createAt"), "detail", h.get("detail")));
                out.add(row);
            }
            return out;
        });
        on("GET", "s/y/check/monthly/report/{cid}", r -> {
            String cu = (String) cls(r.v("cid")).get("userId"), month = r.p("month", day(System.currentTimeMillis()).substring(0, 7));
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> k : studentsOf(cu)) {
                Set<String> in = new HashSet<>(), outDays = new HashSet<>();
                Map<String, Object> hc = new LinkedHashMap<>();
                for (Map<String, Object> c : checks) {
                    String d = day(lng(c.get("createAt")));
                    if (k.get("id").equals(c.get("userId")) && d.startsWith(month)) (num(c.get("io")) == 0 ? in : outDays).add(d);
                }
                for (Map<String, Object> h : health)
                    if (k.get("id").equals(h.get("userId")) && day(lng(h.get("createAt"))).startsWith(month))
                        hc.put(String.valueOf(h.get("state")), num(hc.get(String.valueOf(h.get("state")))) + 1);
                Map<String, Object> row = map("name", k.get("firstName"), "userId", k.get("id"), "checkInDays", in.size(), "checkOutDays", outDays.size());
                if (!hc.isEmpty()) row.put("healthCheck", hc);
                out.add(row);
            }
            return out;
        });

        // ---- medals
        on("GET", "s/y/user/{cu}/medals", r -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> md : medals.values()) out.add(renderMedal(md, medalingsOf((String) md.get("id"), null, r.v("cu"))));
            return out;
        });
        on("GET", "s/y/medal/{mid}/{cu}/medalings", r -> page(medalingsOf(r.v("mid"), null, r.v("cu")), r, 100));
        on("POST", "s/y/user/{uid}/issue", r -> {
            Map<String, Object> kid = user(r.v("uid"));
            List<Object> given = new ArrayList<>();
            for (String idStars : r.all("medalId")) {
                // the client sends "<medalId>.<stars>" (MedalGridAdapter.getSelectMedalIdsAndRates)
                String mid = idStars.split("\\.")[0];
                int star = idStars.contains(".") ? num(idStars.substring(idStars.indexOf('.') + 1)) : (int) r.n("star", 1);
                if (!medals.containsKey(mid)) throw err(404, 404, "勋章不存在");
                medalings.add(map("id", newId(), "medalId", mid, "star", star, "userId", kid.get("id"), "desc", r.p("desc", ""),
                        "sender", r.me.get("firstName"), "createAt", now(), "_class", kid.get("clsUserId")));
                given.add(map("id", mid, "star", star));
            }
            for (String p : new String[]{"dadUserId", "momUserId"})
                if (kid.get(p) != null) {
                    activity(9, (String) kid.get(p), r, kid.get("id"), null, null);
                    if (!activities.isEmpty()) activities.get(activities.size() - 1).put("medals", given);
                }
            return map();
        });
        on("POST", "s/y/medal/{mid}/issue", r -> {
            if (!medals.containsKey(r.v("mid"))) throw err(404, 404, "勋章不存在");
            for (String uid : r.all("userId")) {
                Map<String, Object> kid = user(uid);
                medalings.add(map("id", newId(), "medalId", r.v("mid"), "star", 1, "userId", uid, "desc", "", "sender", r.me.get("firstName"),
                        "createAt", now(), "_class", kid.get("clsUserId")));
            }
            return map();
        });
        on("GET", "s/user/{uid}/medals", r -> medalsOfPerson(r.v("uid"), null));
        on("GET", "s/user/{uid}/medal/{mid}/medalings", r -> {
            List<Map<String, Object>> l = new ArrayList<>(medalingsOf(r.v("mid"), r.v("uid"), null));
            for (Map<String, Object> k : kidsOf(r.v("uid"))) l.addAll(medalingsOf(r.v("mid"), (String) k.get("id"), null));
            return page(l, r, 100);
        });
        on("POST", "s/batchMedals", r -> {
            List<Object> out = new ArrayList<>();
            for (String id : r.all("id")) if (medals.containsKey(id)) out.add(renderMedal(medals.get(id), medalingsOf(id, null, null)));
            return out;
        });

        // ---- forums and topics
        on("GET", "s/forums", r -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> f : forums.values()) if (list(f, "_members").contains(r.meId())) out.add(f);
            return out;
        });
        on("POST", "s/forum", r -> {
            String name = r.p("name", "").trim();
            for (Map<String, Object> f : forums.values()) if (name.equals(f.get("name"))) throw err(400, 1001, "圈子名称已存在");
            Map<String, Object> f = map("id", newId(), "v", 1, "createAt", now(), "name", name, "owner", r.meId(), "desc", r.p("desc", ""),
                    "icon", r.p("icon") != null ? ((Map<String, Object>) Json.parse(r.p("icon"))).get("url") : "", "memberCount", 1,
                    "_members", new ArrayList<>(List.of(r.meId())));
            forums.put((String) f.get("id"), f);
            addForumMembers(f, r.p("data"));
            return f;
        });
        on("POST", "s/forum/{id}/profile", r -> {
            Map<String, Object> f = forum(r.v("id"), r, true);
            if (r.p("name") != null) {
                for (Map<String, Object> o : forums.values()) if (o != f && r.p("name").equals(o.get("name"))) throw err(400, 1001, "圈子名称已存在");
                f.put("name", r.p("name"));
            }
            if (r.p("desc") != null) f.put("desc", r.p("desc"));
            if (r.p("icon") != null) f.put("icon", ((Map<String, Object>) Json.parse(r.p("icon"))).get("url"));
            bump(f);
            return f;
        });
        on("DELETE", "s/forum/{id}", r -> {
            Map<String, Object> f = forum(r.v("id"), r, true);
            if (!r.meId().equals(f.get("owner"))) throw err(403, 403, "只有圈主可以解散");
            forums.remove(r.v("id"));
            return map();
        });
        on("GET", "s/forum/{id}/member", r -> {
            List<Object> mem = list(forum(r.v("id"), r, true), "_members");
            int page = (int) r.n("page", 0), size = (int) r.n("pageSize", 25);
            if (size <= 0) size = 25;
            int from = Math.min(mem.size(), page * size), to = Math.min(mem.size(), from + size);
            return map("memberCount", mem.size(), "hasMore", to < mem.size(), "members", new ArrayList<>(mem.subList(from, to)));
        });
        on("POST", "s/forum/{id}/member", r -> { Map<String, Object> f = forum(r.v("id"), r, true); addForumMembers(f, r.p("data")); return f; });
        on("DELETE", "s/forum/{id}/member", r -> {
            Map<String, Object> f = forum(r.v("id"), r, true);
            String uid = r.p("userId", "");
            if (!uid.equals(r.meId()) && !r.meId().equals(f.get("owner"))) throw err(403, 403, "只有圈主可以移除成员");
            list(f, "_members").remove(uid);
            f.put("memberCount", list(f, "_members").size());
            bump(f);
            return map();
        });
        on("GET", "s/forum/{id}/topics", r -> {
            ((Map<String, Long>) forum(r.v("id"), r, true).computeIfAbsent("_read", k -> new HashMap<String, Long>())).put(r.meId(), now());
            List<Map<String, Object>> l = new ArrayList<>();
            for (Map<String, Object> t : topics.values()) if (r.v("id").equals(t.get("forumId")) && !Boolean.TRUE.equals(t.get("deleted"))) l.add(t);
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> t : page(l, r, 20)) out.add(renderTopic(t));
            return out;
        });
        on("POST", "s/forum/{id}/topic", r -> {
            forum(r.v("id"), r, true);
            String title = r.p("title", "").trim();
            if (title.isEmpty()) throw err(400, 400, "请输入标题");
            Map<String, Object> t = map("id", newId(), "v", 1, "forumId", r.v("id"), "type", 0, "createAt", now(), "title", title,
                    "text", r.p("text", r.p("content", "")), "user", r.meId(), "comments", new ArrayList<>(), "deleted", false);
            topics.put((String) t.get("id"), t);
            return renderTopic(t);
        });
        on("GET", "s/topic/{id}/comments", r -> {
            Map<String, Object> t = topic(r.v("id"), r);
            List<Map<String, Object>> all = page(maps(t, "comments"), r, Integer.MAX_VALUE);
            int count = (int) r.n("count", 20);
            if (count <= 0) count = 20;
            return map("hasMore", all.size() > count ? 1 : 0, "comments", all.subList(0, Math.min(count, all.size())));
        });
        on("POST", "s/batch/topic", r -> {
            List<Object> out = new ArrayList<>();
            for (String s : r.all("id")) {
                int dot = s.lastIndexOf('.');
                String id = dot < 0 ? s : s.substring(0, dot);
                Map<String, Object> t = topics.get(id);
                if (t == null || Boolean.TRUE.equals(t.get("deleted")) || !forums.containsKey(t.get("forumId"))
                        || !list(forums.get(t.get("forumId")), "_members").contains(r.meId())) continue;
                out.add(renderTopic(t)); // every requested topic that still exists: an empty answer means "topic gone" to the client
            }
            return out;
        });
        on("POST", "s/topic/{id}/comment", r -> {
            Map<String, Object> t = topic(r.v("id"), r);
            Map<String, Object> c = map("topicId", t.get("id"), "user", r.meId(), "text", r.p("text", ""), "createAt", now(), "type", 0);
            if (r.p("replyUserId") != null && !r.p("replyUserId").isEmpty()) c.put("replyUserId", r.p("replyUserId"));
            maps(t, "comments").add(c);
            bump(t);
            if (!r.meId().equals(t.get("user"))) {
                activity(23, (String) t.get("user"), r, t.get("id"), null, null);
                activities.get(activities.size() - 1).put("ext2", Json.write(map("topicId", t.get("id"), "text", c.get("text"))));
            }
            return c;
        });
        on("DELETE", "s/topic/{id}/comment", r -> {
            Map<String, Object> t = topic(r.v("id"), r);
            long at = r.n("createAt", -1);
            String uid = r.p("userId", r.meId());
            if (!maps(t, "comments").removeIf(c -> lng(c.get("createAt")) == at && uid.equals(c.get("user"))
                    && (uid.equals(r.meId()) || r.meId().equals(t.get("user"))))) throw err(404, 404, "评论不存在");
            bump(t);
            return map();
        });
        on("DELETE", "s/topic/{id}", r -> {
            Map<String, Object> t = topic(r.v("id"), r);
            if (!r.meId().equals(t.get("user")) && !r.meId().equals(forums.get(t.get("forumId")).get("owner"))) throw err(403, 403, "没有权限");
            t.put("deleted", true);
            bump(t);
            return map();
        });

        // ---- credits
        on("GET", "s/{kind}/{ctype}/ranking/list", r -> {
            int ct = num(r.v("ctype"));
            long now = System.currentTimeMillis(), from = periodStart(ct, now);
            List<Map<String, Object>> who = new ArrayList<>();
            for (Map<String, Object> u : users.values()) {
                if (Boolean.TRUE.equals(u.get("deleted"))) continue;
                switch (r.v("kind")) {
                    case "teacher": if (isStaff(u) && inSchool(u, sidOf(r.me))) who.add(u); break;
                    case "class": if (num(u.get("orgType")) == 3 && classByUser((String) u.get("id")) != null && sidOf(r.me).equals(u.get("school"))) who.add(u); break;
                    case "kid": if (num(u.get("who")) == 0 && num(u.get("type")) == 1 && (r.p("clsUserId") == null || r.p("clsUserId").equals(u.get("clsUserId")))) who.add(u); break;
                    default: throw err(404, 404, "no such ranking");
                }
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> u : who) rows.add(map("userId", u.get("id"), "points", points(u, from, Long.MAX_VALUE, null)));
            rows.sort((a, b) -> num(b.get("points")) - num(a.get("points")));
            for (int i = 0; i < rows.size(); i++)
                rows.get(i).put("rank", i > 0 && num(rows.get(i).get("points")) == num(rows.get(i - 1).get("points")) ? rows.get(i - 1).get("rank") : i + 1);
            return rows;
        });
        on("GET", "s/user/{uid}/{ctype}/ranking/list", r -> {
            int ct = num(r.v("ctype")), page = (int) r.n("page", 0), size = (int) r.n("pageSize", 10);
            Map<String, Object> u = user(r.v("uid"));
            List<Object> out = new ArrayList<>();
            long end = Long.MAX_VALUE, start = periodStart(ct, System.currentTimeMillis());
            for (int i = 0; i < (page + 1) * size && (ct != 1 || i == 0); i++) {
                if (i >= page * size) {
                    int[] parts = new int[2];
                    int p = points(u, start, end, parts);
                    Map<String, Object> rec = map("name", u.get("firstName"), "points", p);
                    if (num(u.get("who")) == 0 && num(u.get("type")) == 1) { rec.put("momPoints", parts[0]); rec.put("dadPoints", parts[1]); }
                    out.add(map("date", periodName(ct, start), "records", List.of(rec)));
                }
                end = start;
                start = periodStart(ct, start - 1);
                if (lng(u.get("createAt")) > end) break;
            }
            return out;
        });
        on("GET", "app/parents-points-rule.htm", r -> ("<html><head><meta charset=\"utf-8\"><title>积分规则</title></head><body><h3>家长积分规则</h3><ul>"
                + "<li>家长每发表一条评论，孩子得 " + PARENT_COMMENT_POINTS + " 分</li><li>家长每浏览一条动态，孩子得 " + VISIT_POINTS + " 分</li>"
                + "<li>老师每发布一条动态得 " + NOTE_POINTS + " 分，每条评论得 " + COMMENT_POINTS + " 分</li></ul></body></html>").getBytes(StandardCharsets.UTF_8));

        // ---- survey result page
        on("GET", "service/survey/{id}", r -> {
            String cookie = String.valueOf(r.ex.getRequestHeaders().getFirst("Cookie"));
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("sessionid=([^-;]+)-([^;\\s]+)").matcher(cookie);
            Map<String, Object> viewer = m.find() && tokens.getOrDefault(m.group(1), Set.of()).contains(m.group(2)) ? users.get(m.group(1)) : r.me;
            if (viewer == null) throw err(401, 401, "请重新登录");
            if (viewer != r.me) { curMe = viewer; curSid = tokenSchool.get(m.group(2)); } // the cookie session's school, as authUser takes it
            Req vr = new Req();
            vr.me = viewer;
            Map<String, Object> n = note(r.v("id"), vr);
            List<Object> opts = list(n, "options");
            int[] counts = new int[opts.size()];
            int total = 0;
            for (Map<String, Object> a : maps(n, "answers")) for (Map<String, Object> x : maps(a, "answers")) {
                int i = num(x.get("answer"));
                if (i >= 0 && i < counts.length) { counts[i]++; total++; }
            }
            StringBuilder h = new StringBuilder("<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"></head><body><h3>")
                    .append(esc(String.valueOf(n.getOrDefault("text", "")))).append("</h3><table>");
            for (int i = 0; i < opts.size(); i++)
                h.append("<tr><td>").append(esc(String.valueOf(opts.get(i)))).append("</td><td>").append(counts[i]).append(" 票</td><td>")
                        .append(total == 0 ? 0 : counts[i] * 100 / total).append("%</td></tr>");
            return h.append("</table><p>共 ").append(total).append(" 人参与</p></body></html>").toString().getBytes(StandardCharsets.UTF_8);
        });

        // ---- albums: a user's past icons and covers
        on("GET", "s/me/album/{action}/photoes", r -> {
            Map<String, Object> u = r.p("xrep") != null ? user(r.p("xrep")) : r.me;
            return page(maps(u, "_" + r.v("action") + "s"), r, 32);
        });
        on("GET", "s/album/{aid}/photoes", r -> {
            String[] a = r.v("aid").split("_");
            if (a.length != 2) throw err(404, 404, "相册不存在");
            return page(maps(user(a[0]), "_" + a[1] + "s"), r, 32);
        });
        on("GET", "s/user/{uid}/albums", r -> {
            Map<String, Object> u = user(r.v("uid"));
            List<Object> out = new ArrayList<>();
            for (String k : new String[]{"icon", "cover"}) {
                List<Map<String, Object>> ps = maps(u, "_" + k + "s");
                long last = ps.isEmpty() ? lng(u.get("createAt")) : lng(ps.get(ps.size() - 1).get("createAt"));
                out.add(map("id", u.get("id") + "_" + k, "type", k.equals("icon") ? 1 : 2, "name", k.equals("icon") ? "头像" : "封面", "desc", "",
                        "count", ps.size(), "createAt", u.get("createAt"), "url", u.getOrDefault(k, ""), "owner", u.get("id"), "lastModified", last));
            }
            return out;
        });
        on("POST", "s/me/use/{action}", r -> {
            Map<String, Object> u = r.p("xrep") != null ? user(r.p("xrep")) : r.me;
            for (Map<String, Object> p : maps(u, "_" + r.v("action") + "s"))
                if (p.get("id").equals(r.p("photoId"))) { u.put(r.v("action"), p.get("url")); bump(u); return map("url", p.get("url")); }
            throw err(404, 404, "照片不存在");
        });
        on("DELETE", "s/me/album/{action}/photo/{pid}", r -> {
            Map<String, Object> u = r.p("xrep") != null ? user(r.p("xrep")) : r.me;
            if (!maps(u, "_" + r.v("action") + "s").removeIf(p -> p.get("id").equals(r.v("pid")))) throw err(404, 404, "照片不存在");
            return map();
        });

        // ---- search and POI, user search
        on("POST", "s/search/note/hint", r -> {
            String kw = r.p("keyword", "");
            List<Object> out = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (Map<String, Object> n : timeline(r, "home")) {
                String t = String.valueOf(n.getOrDefault("text", ""));
                int i = kw.isEmpty() ? 0 : t.indexOf(kw);
                if (i < 0 || t.isEmpty()) continue;
                String k = t.substring(i, Math.min(t.length(), i + Math.max(kw.length(), 1) + 6));
                if (seen.add(k) && out.size() < 10)
                    out.add(map("id", n.get("id"), "icon", "", "keyword", k, "cat", 0, "entry", n.get("entry"), "noteType", n.get("type"), "indexedKeyword", kw));
            }
            return out;
        });
        on("POST", "s/search/note", r -> {
            String kw = r.p("keyword", "");
            List<Map<String, Object>> l = new ArrayList<>();
            for (Map<String, Object> n : timeline(r, "home"))
                if (!kw.isEmpty() && String.valueOf(n.getOrDefault("text", "")).contains(kw)) l.add(n);
            l.sort((a, b) -> Long.compare(lng(b.get("createAt")), lng(a.get("createAt"))));
            int page = (int) r.n("page", 0), size = (int) r.n("pageSize", 20);
            if (size <= 0) size = 20;
            List<Object> out = new ArrayList<>();
            for (int i = page * size; i < Math.min(l.size(), page * size + size); i++) out.add(renderNote(l.get(i), r.me));
            return map("total", l.size(), "notes", out);
        });
        on("GET", "s/search/poi", r -> {
            double lat = Double.parseDouble(r.p("lat", "NaN")), lon = Double.parseDouble(r.p("long", "NaN"));
            String q = r.p("q", "");
            List<Map<String, Object>> l = new ArrayList<>();
            for (Map<String, Object> p : pois) if (q.isEmpty() || String.valueOf(p.get("name")).contains(q) || String.valueOf(p.get("addr")).contains(q)) l.add(p);
            if (!Double.isNaN(lat) && !Double.isNaN(lon))
                l.sort(Comparator.comparingDouble(p -> Math.hypot(((Number) p.get("lat")).doubleValue() - lat, ((Number) p.get("long")).doubleValue() - lon)));
            return l;
        });
        on("GET", "s/search/user", r -> {
            String q = r.p("q", "");
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> u : users.values())
                if (num(u.get("type")) == 1 && !q.isEmpty() && (String.valueOf(u.get("firstName")).contains(q) || q.equals(u.get("mobile")) || q.equals(u.get("doudouNo")))) out.add(u);
            return out;
        });
        on("GET", "s/suggestion/user", r -> {
            Set<String> mine = classesOf(r.me);
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> u : users.values())
                if (num(u.get("type")) == 1 && num(u.get("who")) != 0 && !u.get("id").equals(r.meId()) && connection(r.meId(), (String) u.get("id")) == null
                        && !Collections.disjoint(classesOf(u), mine)) out.add(u);
            return out;
        });
        on("GET", "s/user/{uid}", r -> List.of(user(r.v("uid"))));
    }

    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    private static String md5(byte[] b) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) s.append(String.format("%02x", x));
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
