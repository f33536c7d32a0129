/*
 * Wraps HTTP access to one site: requests go through open with stored cookies attached, bodies are
 * read as UTF-8 text, and each call writes the cookie store back to preferences so a session
 * survives restarts. init must run first, since prefs is null before it and cookies are then
 * neither restored nor saved. Redirects are not followed, so a GET that bounces to login.php is
 * caught by checkRedirect, which sets sessionExpired and wipes the session. JSON helpers parse
 * from the first '{', and login scrapes a csrf token before posting its form.
 */
package com.mellevel.app.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** JSON API ของเว็บ */
public class Api {
    public static final String BASE = "https://site.example";
    public static final String UA = "Mozilla/5.0 (Linux; Android 13; Pixel 5) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";

    /**
     * One in-memory cookie store for the whole process, accepting every cookie.
     */
    private static final CookieManager COOKIES = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
    /** true = cookie ถูกตีกลับ/หมดอายุ — ต้องล็อกอินใหม่ */
    public static volatile boolean sessionExpired = false;

    private static SharedPreferences prefs;

    public static void init(Context ctx) {
        prefs = ctx.getApplicationContext().getSharedPreferences("kt", Context.MODE_PRIVATE);
        // Installing the store as the default makes HttpURLConnection's own cookie handling use
        // the same store.
        CookieHandler.setDefault(COOKIES);
        restoreCookies();
    }

    private static void restoreCookies() {
        if (prefs == null) return;
        String raw = prefs.getString("cookies", "");
        if (raw == null || raw.isEmpty()) return;
        // Each line is one cookie as written by saveCookies; every cookie is re-added under BASE
        // whatever URI it was saved under, and lines that fail to parse are skipped.
        for (String line : raw.split("\\n")) {
            try {
                List<HttpCookie> cs = HttpCookie.parse(line);
                if (!cs.isEmpty()) {
                    COOKIES.getCookieStore().add(new URI(BASE), cs.get(0));
                }
            } catch (Exception ignored) {}
        }
    }

    private static void saveCookies() {
        if (prefs == null) return;
        StringBuilder sb = new StringBuilder();
        // Writes every cookie from every URI, one per line, replacing the previous saved value; an
        // empty store saves an empty string.
        for (URI u : COOKIES.getCookieStore().getURIs()) {
            for (HttpCookie c : COOKIES.getCookieStore().get(u)) {
                sb.append(c.toString()).append('\n');
            }
        }
        prefs.edit().putString("cookies", sb.toString()).apply();
    }

    /**
     * Joins all stored cookies across all URIs; cookies a=1 and b=2 give "a=1; b=2". An error
     * returns whatever was built so far.
     */
    public static String cookieHeader() {
        StringBuilder sb = new StringBuilder();
        try {
            for (URI u : COOKIES.getCookieStore().getURIs()) {
                for (HttpCookie c : COOKIES.getCookieStore().get(u)) {
                    if (sb.length() > 0) sb.append("; ");
                    sb.append(c.getName()).append('=').append(c.getValue());
                }
            }
        } catch (Exception ignored) {}
        return sb.toString();
    }

    private static HttpURLConnection open(String path, String method, String contentType, byte[] body) throws Exception {
        // Relative paths are joined to BASE, and anything starting with http is used unchanged.
        URL url = new URL(path.startsWith("http") ? path : BASE + path);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        // ปิด auto-follow เพื่อให้จับ 302 → login.php ได้ (ตอน cookie หมดอายุ เว็บจะตีกลับมา)
        c.setInstanceFollowRedirects(false);
        // 9 s to connect and 15 s per read; uploadFile sets its own longer read timeout.
        c.setConnectTimeout(9000);
        c.setReadTimeout(15000);
        c.setRequestMethod(method);
        c.setRequestProperty("User-Agent", UA);
        c.setRequestProperty("Accept", "application/json, text/html;q=0.9, */*;q=0.8");
        String ck = cookieHeader();
        if (!ck.isEmpty()) c.setRequestProperty("Cookie", ck);
        if (contentType != null) c.setRequestProperty("Content-Type", contentType);
        if (body != null) {
            c.setDoOutput(true);
            // Fixed-length mode sends the body without buffering it, and exactly body.length bytes
            // must then be written.
            c.setFixedLengthStreamingMode(body.length);
            try (OutputStream os = c.getOutputStream()) { os.write(body); }
        }
        return c;
    }

    private static String readBody(HttpURLConnection c) throws Exception {
        InputStream is;
        // Error statuses make getInputStream throw, so the error stream is read instead and
        // callers still get the server's text.
        try {
            is = c.getInputStream();
        } catch (Exception e) {
            is = c.getErrorStream();
        }
        if (is == null) return "";
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String ln;
            while ((ln = br.readLine()) != null) sb.append(ln).append('\n');
        }
        return sb.toString();
    }

    public static String get(String path) throws Exception {
        HttpURLConnection c = open(path, "GET", null, null);
        String body = readBody(c);
        // Cookies are saved before the redirect check, so a clearSession triggered there removes
        // them again.
        saveCookies();
        checkRedirect(c);
        return body;
    }

    /** ถ้า 301/302 → login.php แปลว่า cookie หมดอายุ */
    private static void checkRedirect(HttpURLConnection c) {
        try {
            int code = c.getResponseCode();
            // Only a 301 or 302 whose Location mentions login.php counts as expiry; a missing
            // Location becomes the text "null" and is ignored.
            if (code == 301 || code == 302) {
                String loc = String.valueOf(c.getHeaderField("Location"));
                if (loc.contains("login.php")) {
                    sessionExpired = true;
                    clearSession();
                }
            }
        } catch (Exception ignored) {}
    }

    public static JSONObject getJson(String path) throws Exception {
        String body = get(path);
        // Parsing from the first '{' skips any leading text; a body with no '{', such as an empty
        // one, throws with up to 60 characters of it.
        int i = body.indexOf('{');
        if (i < 0) throw new Exception("ไม่ใช่ JSON: " + body.substring(0, Math.min(60, body.length())));
        return new JSONObject(body.substring(i));
    }

    public static JSONObject postJson(String path, JSONObject data) throws Exception {
        byte[] b = data.toString().getBytes(StandardCharsets.UTF_8);
        // Unlike get, the POST helpers never check for a login redirect, and a body with no '{'
        // gives an empty object instead of an error.
        String body = readBody(open(path, "POST", "application/json", b));
        saveCookies();
        int i = body.indexOf('{');
        return i < 0 ? new JSONObject("{}") : new JSONObject(body.substring(i));
    }

    public static String postForm(String path, Map<String, String> fields) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            // Builds k=v&k=v with both sides URL-encoded; keys and values must be non-null.
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
              .append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        String body = readBody(open(path, "POST", "application/x-www-form-urlencoded",
                sb.toString().getBytes(StandardCharsets.UTF_8)));
        saveCookies();
        return body;
    }

    // ---------- auth ----------

    /** คืน null ถ้าสำเร็จ ไม่งั้น คืนข้อความ error */
    public static String login(String phone, String password) throws Exception {
        // Starts from an empty cookie store, so the fetched form and its csrf token belong to a
        // fresh session.
        clearSession();
        String page = get("/login.php");
        // Matches only markup with name before value in exactly this form; any other attribute
        // order finds no token and returns the early error message.
        Matcher m = Pattern.compile("name=\"csrf\" value=\"([^\"]+)\"").matcher(page);
        String csrf = m.find() ? m.group(1) : "";
        if (csrf.isEmpty()) return "โหลดหน้าเข้าสู่ระบบไม่สำเร็จ";
        Map<String, String> f = new HashMap<>();
        f.put("csrf", csrf);
        f.put("phone", phone);
        f.put("password", password);
        // The form response is ignored; success is judged only by whether authenticated endpoints
        // then return JSON.
        postForm("/login.php", f);
        try {
            // getJson never returns null, so any JSON body here counts as success.
            JSONObject j = getJson("/api/notifications.php");
            if (j != null) return null;
        } catch (Exception ignored) {}
        // ลองหน้าที่ต้องล็อกอิน
        try {
            // Second probe; if it also fails, the credentials are reported as wrong.
            getJson("/api/posts.php?limit=1");
            return null;
        } catch (Exception e) {
            return "เบอร์หรือรหัสผ่านไม่ถูกต้อง";
        }
    }

    public static boolean hasSession() {
        // Only checks that some cookie is stored, not that the server still accepts it; isLoggedIn
        // makes a request for that.
        return !cookieHeader().trim().isEmpty();
    }

    public static boolean isLoggedIn() {
        try {
            // A network error is reported the same as a logged-out state.
            getJson("/api/posts.php?limit=1");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // ---------- อัปโหลด ----------

    /** kind: image | video */
    public static JSONObject uploadFile(File f, String kind) throws Exception {
        // Boundary includes the current time, so it differs between calls.
        String boundary = "----kt" + System.currentTimeMillis();
        URL url = new URL(BASE + "/api/upload.php");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(9000);
        // Read timeout is 120 s here, against 15 s in open.
        c.setReadTimeout(120000);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // Chunked, so the body is sent as it is written and not held whole in memory.
        c.setChunkedStreamingMode(0);
        c.setRequestProperty("User-Agent", UA);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        String ck = cookieHeader();
        if (!ck.isEmpty()) c.setRequestProperty("Cookie", ck);

        // Any kind other than "video" is sent as image/jpeg whatever the file holds.
        String mime = kind.equals("video") ? "video/mp4" : "image/jpeg";
        try (OutputStream os = c.getOutputStream()) {
            // Body order: a text part named kind, then the file part streamed from disk in 8 KB
            // chunks, then the closing boundary.
            os.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"kind\"\r\n\r\n"
                    + kind + "\r\n").getBytes(StandardCharsets.UTF_8));
            os.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                    + f.getName() + "\"\r\nContent-Type: " + mime + "\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            try (FileInputStream fis = new FileInputStream(f)) {
                byte[] buf = new byte[8192];
                int r;
                while ((r = fis.read(buf)) > 0) os.write(buf, 0, r);
            }
            os.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        String body = readBody(c);
        saveCookies();
        int i = body.indexOf('{');
        return i < 0 ? new JSONObject("{}") : new JSONObject(body.substring(i));
    }

    // ---------- ตัว proxy สำหรับ URL รูป/วิดีโอ ----------

    public static String imgProxy(String u) {
        if (u == null) return "";
        // Paths starting with / are joined to BASE unencoded; other URLs go through img.php as
        // URL-safe Base64 without padding or line breaks, so "ab" becomes YWI.
        if (u.startsWith("/")) return BASE + u; // static ไม่ต้อง proxy
        String b64 = Base64.encodeToString(u.getBytes(StandardCharsets.UTF_8),
                Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
        return BASE + "/api/img.php?u=" + b64;
    }

    public static String hlsProxy(String u) {
        // Unlike imgProxy, every URL is encoded, relative ones included.
        if (u == null) return "";
        String b64 = Base64.encodeToString(u.getBytes(StandardCharsets.UTF_8),
                Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
        return BASE + "/api/hls.php?u=" + b64;
    }

    // ---------- helpers ----------

    public static JSONArray arr(JSONObject o, String key) {
        // A missing or non-array value becomes an empty array, so callers can loop without null
        // checks.
        JSONArray a = o.optJSONArray(key);
        return a != null ? a : new JSONArray();
    }

    public static void clearSession() {
        // Clears both the in-memory store and the saved copy; sessionExpired is left as it is.
        COOKIES.getCookieStore().removeAll();
        if (prefs != null) prefs.edit().remove("cookies").apply();
    }
}
