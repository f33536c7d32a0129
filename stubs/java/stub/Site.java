/*
 * STAND-IN for the site the app talks to (site.example, app.example, app-host.example), which can't be had here.
 * An HTTPS server on 127.0.0.1:443 (the JDK's com.sun.net.httpserver) serving every endpoint of shared/site-api.md,
 * computed from the request and from the data in stubs/site/seed.json, which it holds in memory. Files under
 * stubs/site/files and uploads are served as static paths on all three names. The JVM reaches it through
 * -Djdk.net.hosts.file=stubs/hosts and trusts it through -Djavax.net.ssl.trustStore=target/site.p12 (pom.xml).
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class Site {
    static final Path ROOT = Paths.get("stubs/site");
    private static HttpsServer server;
    /** All data, as loaded from seed.json and changed by requests since. */
    public static JSONObject db;
    /** "METHOD path?query" (and the body of a JSON POST after a space), in arrival order. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    /** session id → user id (0 before login) and the csrf token the login page handed out. */
    public static final Map<String, Integer> sessions = new ConcurrentHashMap<>();
    static final Map<String, String> csrf = new ConcurrentHashMap<>();
    static final Map<String, List<Integer>> feedOrder = new ConcurrentHashMap<>();
    static final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    static long startedAt;
    private static final SecureRandom RND = new SecureRandom();

    /** Starts the server once per JVM, or reloads the seed when it runs already. */
    public static synchronized void start() throws Exception {
        reset();
        if (server != null) return;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pw = "changeit".toCharArray();
        try (InputStream in = new FileInputStream("target/site.p12")) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "site"); t.setDaemon(true); return t; }));
        server.createContext("/", Site::handle);
        server.start();
    }

    /** Takes the site off the air (a test of the app without it). */
    public static synchronized void stop() { if (server != null) { server.stop(0); server = null; } }

    /** Back to the seed data: no sessions, uploads or recorded requests. */
    public static synchronized void reset() throws Exception {
        db = new JSONObject(new String(Files.readAllBytes(ROOT.resolve("seed.json")), StandardCharsets.UTF_8));
        startedAt = System.currentTimeMillis();
        requests.clear(); sessions.clear(); csrf.clear(); feedOrder.clear(); uploads.clear();
    }

    // ---------- plumbing ----------

    static class Req {
        HttpExchange ex; String path; Map<String, String> q = new HashMap<>(); byte[] body; String sid; int uid;
        String p(String k, String d) { String v = q.get(k); return v == null ? d : v; }
        int i(String k, int d) { try { return Integer.parseInt(q.get(k)); } catch (Exception e) { return d; } }
        JSONObject json() { try { return new JSONObject(new String(body, StandardCharsets.UTF_8)); } catch (Exception e) { return new JSONObject(); } }
    }

    static void handle(HttpExchange ex) {
        try {
            Req r = new Req(); r.ex = ex;
            URI u = ex.getRequestURI(); r.path = u.getPath();
            if (u.getRawQuery() != null) parseForm(u.getRawQuery(), r.q);
            r.body = ex.getRequestBody().readAllBytes();
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            requests.add(ex.getRequestMethod() + " " + u + (ct.startsWith("application/json") ? " " + new String(r.body, StandardCharsets.UTF_8) : ""));
            // The app sends its own Cookie header beside the one of the JDK's cookie handler: read them all.
            for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
                for (String c : h.split(";")) { String[] kv = c.trim().split("=", 2); if (kv[0].equals("sid") && kv.length > 1 && sessions.containsKey(kv[1])) r.sid = kv[1]; }
            r.uid = r.sid == null ? 0 : sessions.get(r.sid);
            route(r);
        } catch (Throwable t) {
            try { send(ex, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8)); } catch (Exception ignored) {}
        } finally { ex.close(); }
    }

    static void parseForm(String s, Map<String, String> out) {
        for (String kv : s.split("&")) {
            String[] p = kv.split("=", 2);
            out.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] b) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    static void json(Req r, JSONObject o) throws Exception { send(r.ex, 200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8)); }

    static void redirect(Req r, String to) throws Exception { r.ex.getResponseHeaders().set("Location", to); send(r.ex, 302, "text/html", new byte[0]); }

    static JSONObject o(Object... kv) throws Exception { JSONObject o = new JSONObject(); for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]); return o; }

    static List<JSONObject> list(String key) {
        List<JSONObject> l = new ArrayList<>(); JSONArray a = db.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) l.add(a.optJSONObject(i));
        return l;
    }

    static JSONObject byId(String key, int id) { for (JSONObject x : list(key)) if (x.optInt("id") == id) return x; return null; }

    static int nextId(String key) { int m = 0; for (JSONObject x : list(key)) m = Math.max(m, x.optInt("id")); return m + 1; }

    /** When an item was made: minutes_ago before the site started (seed data), or created_ms (made since). */
    static long createdMs(JSONObject x) {
        return x.has("created_ms") ? x.optLong("created_ms") : startedAt - x.optLong("minutes_ago") * 60_000L;
    }

    /** created_at in the site's time (Asia/Bangkok). */
    static String createdAt(JSONObject x) {
        long t = createdMs(x);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Bangkok"));
        return f.format(new Date(t));
    }

    static Set<Integer> ids(JSONObject x, String key) {
        Set<Integer> s = new HashSet<>(); JSONArray a = x.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) s.add(a.optInt(i));
        return s;
    }

    /** Adds or removes v in x's array key; true when it is in now. */
    static boolean toggle(JSONObject x, String key, int v) throws Exception {
        JSONArray a = x.optJSONArray(key), out = new JSONArray(); boolean had = false;
        for (int i = 0; a != null && i < a.length(); i++) { if (a.optInt(i) == v) had = true; else out.put(a.optInt(i)); }
        if (!had) out.put(v);
        x.put(key, out);
        return !had;
    }

    // ---------- routes ----------

    static void route(Req r) throws Exception {
        String m = r.ex.getRequestMethod(), p = r.path;
        if (p.equals("/login.php")) { login(r, m); return; }
        if (p.equals("/api/app-version.php")) { json(r, db.getJSONObject("app_version")); return; }
        if (p.equals("/api/img.php") || p.equals("/api/hls.php")) { proxy(r, p.equals("/api/hls.php")); return; }
        if (p.startsWith("/api/")) {
            if (r.uid == 0) { redirect(r, "/login.php"); return; }
            boolean post = m.equals("POST");
            switch (p) {
                case "/api/notifications.php": notifications(r); return;
                case "/api/posts.php": if (post) postsPost(r); else posts(r); return;
                case "/api/post-like.php": postLike(r); return;
                case "/api/post-view.php": postView(r); return;
                case "/api/upload.php": upload(r); return;
                case "/api/profile.php": profile(r); return;
                case "/api/follow.php": follow(r); return;
                case "/api/settings.php": settings(r, post); return;
                case "/api/favorites.php": favorites(r, post); return;
                case "/api/movies.php": movies(r); return;
                case "/api/sports.php": sports(r); return;
                case "/api/reels.php": reels(r); return;
                case "/api/comments.php": comments(r, post); return;
                default: send(r.ex, 404, "application/json", "{\"error\":\"not_found\"}".getBytes(StandardCharsets.UTF_8)); return;
            }
        }
        staticFile(r);
    }

    static void login(Req r, String m) throws Exception {
        if (r.sid == null) {
            byte[] b = new byte[18]; RND.nextBytes(b);
            r.sid = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
            sessions.put(r.sid, 0);
            r.ex.getResponseHeaders().add("Set-Cookie", "sid=" + r.sid + "; Path=/; HttpOnly");
        }
        String err = "";
        if (m.equals("POST")) {
            Map<String, String> f = new HashMap<>(); parseForm(new String(r.body, StandardCharsets.UTF_8), f);
            JSONObject u = null;
            for (JSONObject x : list("users")) if (x.optString("phone").equals(f.get("phone"))) u = x;
            if (!String.valueOf(f.get("csrf")).equals(csrf.get(r.sid))) err = "csrf ไม่ถูกต้อง";
            else if (u == null || !u.optString("password").equals(f.get("password"))) err = "เบอร์หรือรหัสผ่านไม่ถูกต้อง";
            else { sessions.put(r.sid, u.optInt("id")); redirect(r, "/"); return; }
        }
        byte[] t = new byte[12]; RND.nextBytes(t);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(t);
        csrf.put(r.sid, token);
        String html = "<html><body><p>" + err + "</p><form method=\"post\" action=\"/login.php\">"
                + "<input type=\"hidden\" name=\"csrf\" value=\"" + token + "\">"
                + "<input name=\"phone\"><input name=\"password\" type=\"password\"></form></body></html>";
        send(r.ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    static void notifications(Req r) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject n : list("notifications")) if (n.optInt("user_id") == r.uid) a.put(n);
        json(r, o("notifications", a));
    }

    static JSONObject user(int id) { return byId("users", id); }

    static String name(JSONObject u) { return u.optString("display_name", u.optString("name")); }

    static int commentCount(int postId) { int n = 0; for (JSONObject c : list("comments")) if (c.optInt("post_id") == postId) n++; return n; }

    /** A post as the app reads it, seen by user uid. */
    static JSONObject post(JSONObject p, int uid) throws Exception {
        JSONObject u = user(p.optInt("user_id"));
        JSONObject o = o("id", p.optInt("id"), "name", name(u), "avatar", u.optString("avatar"), "color", u.optString("color"),
                "text", p.optString("text"), "created_at", createdAt(p), "likes", ids(p, "likes").size(),
                "comments", commentCount(p.optInt("id")), "liked", ids(p, "likes").contains(uid),
                "mine", p.optInt("user_id") == uid, "user_public", u.optString("public"), "category", p.optString("category"));
        for (String k : new String[]{"media_url", "media_type", "media_poster", "media_ref", "media_title"})
            if (!p.optString(k).isEmpty()) o.put(k, p.optString(k));
        return o;
    }

    static void posts(Req r) throws Exception {
        int limit = r.i("limit", 12), offset = r.i("offset", 0), seed = r.i("seed", 0);
        // The first page of a seed fixes the order: shuffled by the seed, ids already seen last. Later offsets
        // page through that same order, so the ids seen on earlier pages don't shift it.
        String key = r.sid + ":" + seed;
        List<Integer> order = feedOrder.get(key);
        if (order == null || offset == 0) {
            Set<Integer> seen = new HashSet<>();
            for (String s : r.p("seen", "").split(",")) try { seen.add(Integer.parseInt(s)); } catch (Exception ignored) {}
            List<JSONObject> ps = list("posts");
            ps.sort(Comparator.comparingLong(p -> -createdMs(p)));
            if (seed > 0) Collections.shuffle(ps, new Random(seed));
            order = new ArrayList<>();
            for (JSONObject p : ps) if (!seen.contains(p.optInt("id"))) order.add(p.optInt("id"));
            for (JSONObject p : ps) if (seen.contains(p.optInt("id"))) order.add(p.optInt("id"));
            feedOrder.put(key, order);
        }
        JSONArray out = new JSONArray();
        for (int i = offset; i < Math.min(order.size(), offset + limit); i++) {
            JSONObject p = byId("posts", order.get(i));
            if (p != null) out.put(post(p, r.uid));
        }
        json(r, o("posts", out, "has_more", offset + limit < order.size()));
    }

    static void postsPost(Req r) throws Exception {
        JSONObject b = r.json();
        String action = b.optString("action", "");
        if (action.equals("edit") || action.equals("delete")) {
            JSONObject p = byId("posts", b.optInt("id"));
            if (p == null || p.optInt("user_id") != r.uid) { json(r, o("ok", false, "error", "forbidden")); return; }
            if (action.equals("edit")) {
                if (b.optString("text").trim().isEmpty()) { json(r, o("ok", false, "error", "empty")); return; }
                p.put("text", b.optString("text"));
            } else {
                JSONArray keep = new JSONArray();
                for (JSONObject x : list("posts")) if (x != p) keep.put(x);
                db.put("posts", keep);
            }
            json(r, o("ok", true));
            return;
        }
        String text = b.optString("text", "").trim(), media = b.optString("media_url", "");
        if (text.isEmpty() && media.isEmpty()) { json(r, o("ok", false, "error", "empty")); return; }
        JSONObject p = o("id", nextId("posts"), "user_id", r.uid, "created_ms", System.currentTimeMillis(), "text", text,
                "category", b.optString("category", "general"), "likes", new JSONArray());
        if (!media.isEmpty()) { p.put("media_url", media); p.put("media_type", b.optString("media_type", "image")); }
        db.getJSONArray("posts").put(p);
        json(r, o("ok", true, "id", p.optInt("id"), "post", post(p, r.uid)));
    }

    static void postLike(Req r) throws Exception {
        JSONObject p = byId("posts", r.json().optInt("post_id"));
        if (p == null) { json(r, o("ok", false, "error", "not_found")); return; }
        boolean liked = toggle(p, "likes", r.uid);
        json(r, o("ok", true, "liked", liked, "likes", ids(p, "likes").size()));
    }

    static void postView(Req r) throws Exception {
        JSONArray v = r.json().optJSONArray("views");
        for (int i = 0; v != null && i < v.length(); i++) {
            JSONObject x = v.optJSONObject(i); JSONObject p = x == null ? null : byId("posts", x.optInt("post_id"));
            if (p != null) p.put("view_seconds", p.optInt("view_seconds") + Math.max(0, x.optInt("seconds")));
        }
        json(r, o("ok", true));
    }

    static void upload(Req r) throws Exception {
        String ct = r.ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = ct.substring(ct.indexOf("boundary=") + 9);
        String kind = "image"; byte[] file = null; String fname = "file";
        // Parts are split on the boundary; the body is read as ISO-8859-1 so every byte maps to one char.
        String all = new String(r.body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n"); if (h < 0) continue;
            String head = part.substring(0, h), data = part.substring(h + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            if (head.contains("name=\"kind\"")) kind = data;
            else if (head.contains("name=\"file\"")) {
                file = data.getBytes(StandardCharsets.ISO_8859_1);
                java.util.regex.Matcher fm = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                if (fm.find()) fname = fm.group(1);
            }
        }
        if (file == null || file.length == 0) { json(r, o("ok", false, "error", "no_file")); return; }
        if (file.length > db.optInt("upload_max_bytes", 2_000_000)) { json(r, o("ok", false, "error", "too_large")); return; }
        String ext = fname.contains(".") ? fname.substring(fname.lastIndexOf('.')) : (kind.equals("video") ? ".mp4" : ".jpg");
        String path = "/uploads/" + (uploads.size() + 1) + ext;
        uploads.put(path, file);
        json(r, o("ok", true, "url", path, "kind", kind));
    }

    static JSONObject profileUser(JSONObject u) throws Exception {
        int followers = 0; for (int i = 0; i < db.getJSONArray("follows").length(); i++) if (db.getJSONArray("follows").getJSONArray(i).getInt(1) == u.optInt("id")) followers++;
        return o("id", u.optInt("id"), "name", name(u), "avatar", u.optString("avatar"), "color", u.optString("color"),
                "role", u.optString("role"), "friends_count", u.optInt("friends_count"), "followers", followers, "public", u.optString("public"));
    }

    static boolean follows(int a, int b) throws Exception {
        JSONArray f = db.getJSONArray("follows");
        for (int i = 0; i < f.length(); i++) if (f.getJSONArray(i).getInt(0) == a && f.getJSONArray(i).getInt(1) == b) return true;
        return false;
    }

    static void profile(Req r) throws Exception {
        String pub = r.p("u", "");
        JSONObject u = null;
        if (pub.isEmpty()) u = user(r.uid);
        else for (JSONObject x : list("users")) if (x.optString("public").equals(pub)) u = x;
        if (u == null) { json(r, o("ok", false, "error", "not_found")); return; }
        JSONArray ps = new JSONArray();
        for (JSONObject p : list("posts")) if (p.optInt("user_id") == u.optInt("id")) ps.put(post(p, r.uid));
        JSONObject pu = profileUser(u);
        if (pub.isEmpty()) { pu.put("phone", u.optString("phone")); json(r, o("user", pu, "posts", ps)); return; }
        pu.put("is_me", u.optInt("id") == r.uid); pu.put("posts", ps.length());
        json(r, o("user", pu, "posts", ps, "following", follows(r.uid, u.optInt("id"))));
    }

    static void follow(Req r) throws Exception {
        int to = r.json().optInt("user_id");
        if (user(to) == null || to == r.uid) { json(r, o("ok", false, "error", "bad_user")); return; }
        JSONArray f = db.getJSONArray("follows"), keep = new JSONArray();
        boolean was = follows(r.uid, to);
        for (int i = 0; i < f.length(); i++) if (!(f.getJSONArray(i).getInt(0) == r.uid && f.getJSONArray(i).getInt(1) == to)) keep.put(f.getJSONArray(i));
        if (!was) keep.put(new JSONArray().put(r.uid).put(to));
        db.put("follows", keep);
        json(r, o("ok", true, "following", !was, "followers", profileUser(user(to)).optInt("followers")));
    }

    static void settings(Req r, boolean post) throws Exception {
        JSONObject u = user(r.uid);
        if (!post) {
            json(r, o("user", o("display_name", u.optString("display_name"), "name", u.optString("name"), "avatar", u.optString("avatar"), "color", u.optString("color"))));
            return;
        }
        JSONObject b = r.json();
        if (b.optString("action").equals("profile")) {
            String n = b.optString("display_name", "").trim();
            if (n.length() < 2) { json(r, o("ok", false, "message", "ชื่อสั้นเกินไป")); return; }
            u.put("display_name", n); u.put("avatar", b.optString("avatar", u.optString("avatar")));
            u.put("color", b.optString("profile_color", u.optString("color")));
            json(r, o("ok", true, "message", "บันทึกแล้ว"));
        } else if (b.optString("action").equals("password")) {
            if (!u.optString("password").equals(b.optString("current"))) { json(r, o("ok", false, "message", "รหัสผ่านปัจจุบันไม่ถูกต้อง")); return; }
            if (b.optString("new").length() < 8) { json(r, o("ok", false, "message", "รหัสผ่านใหม่สั้นเกินไป")); return; }
            u.put("password", b.optString("new"));
            json(r, o("ok", true, "message", "เปลี่ยนรหัสผ่านแล้ว"));
        } else json(r, o("ok", false, "message", "unknown action"));
    }

    static void favorites(Req r, boolean post) throws Exception {
        JSONArray all = db.getJSONArray("favorites");
        if (!post) {
            JSONArray a = new JSONArray();
            for (JSONObject f : list("favorites")) if (f.optInt("user_id") == r.uid)
                a.put(o("item_id", f.optInt("item_id"), "item_type", f.optString("item_type"), "title", f.optString("title"), "image", f.optString("image")));
            json(r, o("items", a));
            return;
        }
        JSONObject b = r.json(); JSONArray keep = new JSONArray(); boolean had = false;
        for (int i = 0; i < all.length(); i++) {
            JSONObject f = all.getJSONObject(i);
            if (f.optInt("user_id") == r.uid && f.optInt("item_id") == b.optInt("id") && f.optString("item_type").equals(b.optString("type"))) had = true;
            else keep.put(f);
        }
        if (!had) keep.put(o("user_id", r.uid, "item_id", b.optInt("id"), "item_type", b.optString("type"), "title", b.optString("title", ""), "image", b.optString("image", "")));
        db.put("favorites", keep);
        json(r, o("ok", true, "favorite", !had));
    }

    static void movies(Req r) throws Exception {
        String type = r.p("type", "movie");
        if (r.p("action", "").equals("detail")) {
            JSONObject t = null;
            for (JSONObject x : list("titles")) if (x.optString("type").equals(type) && x.optInt("id") == r.i("id", 0)) t = x;
            if (t == null) { json(r, o("error", "not_found")); return; }
            JSONObject d = o("id", t.optInt("id"), "title", t.optString("title"), "image", t.optString("image"),
                    "source", t.optString("source", ""), "source_soundtrack", t.optString("source_soundtrack", ""),
                    "source_series", t.optJSONArray("source_series") == null ? new JSONArray() : t.optJSONArray("source_series"));
            // Series details come wrapped as {"0":[{…}]}, the others as the object itself.
            json(r, type.equals("vseries") ? o("0", new JSONArray().put(d)) : d);
            return;
        }
        String q = r.p("q", "").toLowerCase(Locale.ROOT);
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject x : list("titles")) if (x.optString("type").equals(type) && x.optString("title").toLowerCase(Locale.ROOT).contains(q)) hits.add(x);
        if (r.i("seed", 0) > 0) Collections.shuffle(hits, new Random(r.i("seed", 0)));
        Comparator<JSONObject> c = r.p("sort", "score").equals("new") ? Comparator.comparingInt(x -> x.optInt("days_ago"))
                : Comparator.comparingDouble(x -> -x.optDouble("score"));
        hits.sort(r.p("order", "desc").equals("asc") ? c.reversed() : c);
        int limit = Math.max(1, r.i("limit", 20)), page = Math.max(1, r.i("page", 1));
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * limit; i < Math.min(hits.size(), page * limit); i++) {
            JSONObject x = hits.get(i);
            data.put(o("id", x.optInt("id"), "title", x.optString("title"), "image", x.optString("image"), "year", x.optString("year"),
                    "episode", x.optString("episode"), "quality", x.optString("quality")));
        }
        json(r, o("data", data, "pages", (hits.size() + limit - 1) / limit, "total", hits.size()));
    }

    static void sports(Req r) throws Exception {
        if (r.p("action", "").equals("stream")) {
            JSONObject m = byId("matches", r.i("id", 0));
            if (m == null) { json(r, o("error", "not_found", "streams", new JSONArray())); return; }
            JSONArray st = new JSONArray(); JSONArray s = m.optJSONArray("streams");
            for (int i = 0; s != null && i < s.length(); i++) st.put(o("url", s.getString(i)));
            json(r, o("home", m.optString("home"), "away", m.optString("away"), "streams", st));
            return;
        }
        JSONArray out = new JSONArray();
        for (JSONObject m : list("matches")) {
            JSONObject x = o("id", m.optInt("id"), "status", m.optString("status"), "ts", startedAt / 1000 + m.optLong("kickoff_minutes") * 60,
                    "home", m.optString("home"), "away", m.optString("away"), "league", m.optString("league"),
                    "home_logo", m.optString("home_logo"), "away_logo", m.optString("away_logo"),
                    "streams", m.optJSONArray("streams") == null ? 0 : m.optJSONArray("streams").length());
            if (m.has("home_score")) { x.put("home_score", m.optInt("home_score")); x.put("away_score", m.optInt("away_score")); }
            out.put(x);
        }
        json(r, o("matches", out));
    }

    static void reels(Req r) throws Exception {
        JSONArray a = db.getJSONArray("reels"), out = new JSONArray();
        for (int i = 0; i < Math.min(a.length(), r.i("limit", 15)); i++) out.put(o("ref", a.getString(i)));
        json(r, o("items", out));
    }

    static JSONObject comment(JSONObject c, int uid) throws Exception {
        JSONObject u = user(c.optInt("user_id"));
        return o("id", c.optInt("id"), "parent_id", c.optInt("parent_id"), "name", name(u), "avatar", u.optString("avatar"),
                "color", u.optString("color"), "text", c.optString("text"), "created_at", createdAt(c),
                "likes", ids(c, "likes").size(), "liked", ids(c, "likes").contains(uid));
    }

    static void comments(Req r, boolean post) throws Exception {
        if (!post) {
            JSONArray out = new JSONArray();
            for (JSONObject c : list("comments")) if (c.optInt("post_id") == r.i("post_id", 0)) out.put(comment(c, r.uid));
            json(r, o("comments", out));
            return;
        }
        JSONObject b = r.json();
        if (b.optString("action").equals("like")) {
            JSONObject c = byId("comments", b.optInt("id"));
            if (c == null) { json(r, o("ok", false, "error", "not_found")); return; }
            boolean liked = toggle(c, "likes", r.uid);
            json(r, o("ok", true, "liked", liked, "likes", ids(c, "likes").size()));
            return;
        }
        String text = b.optString("text", "").trim();
        int parent = b.optInt("parent_id"), postId = b.optInt("post_id");
        JSONObject pc = parent > 0 ? byId("comments", parent) : null;
        if (text.isEmpty() || byId("posts", postId) == null || (parent > 0 && (pc == null || pc.optInt("post_id") != postId))) {
            json(r, o("ok", false, "error", "bad_request")); return;
        }
        JSONObject c = o("id", nextId("comments"), "post_id", postId, "user_id", r.uid, "parent_id", parent,
                "created_ms", System.currentTimeMillis(), "text", text, "likes", new JSONArray());
        db.getJSONArray("comments").put(c);
        json(r, o("ok", true, "comment", comment(c, r.uid), "comments", commentCount(postId)));
    }

    /** img.php / hls.php: fetch the URL in u (URL-safe Base64) and pass it on; playlists get absolute lines. */
    static void proxy(Req r, boolean hls) throws Exception {
        String url = new String(Base64.getUrlDecoder().decode(r.p("u", "")), StandardCharsets.UTF_8);
        if (url.startsWith("/")) url = "https://app.example" + url;
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(5000); c.setReadTimeout(10000);
        int code = c.getResponseCode();
        byte[] b;
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) { b = in == null ? new byte[0] : in.readAllBytes(); }
        String type = String.valueOf(c.getContentType());
        if (hls && code == 200) {
            StringBuilder sb = new StringBuilder(); URI base = URI.create(url);
            for (String line : new String(b, StandardCharsets.UTF_8).split("\n")) {
                String t = line.trim();
                sb.append(t.isEmpty() || t.startsWith("#") ? t : base.resolve(t).toString()).append('\n');
            }
            b = sb.toString().getBytes(StandardCharsets.UTF_8); type = "application/vnd.apple.mpegurl";
        }
        send(r.ex, code, type, b);
    }

    static final Map<String, String> TYPES = Map.of(".png", "image/png", ".m3u8", "application/vnd.apple.mpegurl",
            ".apk", "application/vnd.android.package-archive", ".jpg", "image/jpeg", ".mp4", "video/mp4", ".ts", "video/mp2t");

    static void staticFile(Req r) throws Exception {
        byte[] b = uploads.get(r.path);
        Path f = ROOT.resolve(r.path.substring(1)).normalize();
        if (b == null && f.startsWith(ROOT.resolve("files")) && Files.isRegularFile(f)) b = Files.readAllBytes(f);
        if (b == null) { send(r.ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8)); return; }
        String type = "application/octet-stream";
        for (Map.Entry<String, String> e : TYPES.entrySet()) if (r.path.endsWith(e.getKey())) type = e.getValue();
        send(r.ex, 200, type, b);
    }
}
