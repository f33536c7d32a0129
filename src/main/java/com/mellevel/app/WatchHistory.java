/*
 * Keeps a most-recent-first list of viewed items as one JSON array string under a preferences key,
 * and can start playback of an item from its ref. add reads the current list through list, drops
 * any entry with the same ref, puts the new entry at the front and writes back at most MAX
 * entries, so a re-watched item moves to the top instead of appearing twice. openRef records the
 * ref first, then on a background thread splits it as type:id, asks Api for a playable URL and
 * launches PlayerActivity. Every failure ends silently.
 */
package com.mellevel.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.mellevel.app.net.Api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** ประวัติดู — เก็บที่ SharedPreferences เอง */
public class WatchHistory {

    private static final String PREF = "kt";
    private static final String KEY = "watch_history";
    /**
     * Cap on stored entries; with 60 already stored, adding a new ref writes it plus the first 59
     * older entries, and the oldest falls off.
     */
    private static final int MAX = 60;

    /**
     * Always goes through the application context, so the same file is used whatever Context is
     * passed; Api.init opens the same file name and keeps its cookies there under a different key.
     */
    private static SharedPreferences p(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * One history entry; ts is epoch milliseconds of the last add, and title and image are never
     * null after add or list, only empty.
     */
    public static class Item {
        public String ref, title, image;
        public long ts;
    }

    public static void add(Context ctx, String ref, String title, String image) {
        // A null context or empty ref is ignored; list would drop an empty-ref entry anyway.
        if (ctx == null || ref == null || ref.isEmpty()) return;
        try {
            List<Item> list = list(ctx);
            List<Item> out = new ArrayList<>();
            // Dedup by ref: history [b, a] followed by add(a) becomes [a, b], with a carrying the
            // new title and time.
            for (Item it : list) if (!ref.equals(it.ref)) out.add(it);
            Item n = new Item();
            n.ref = ref;
            n.title = title != null ? title : "";
            n.image = image != null ? image : "";
            n.ts = System.currentTimeMillis();
            out.add(0, n);
            JSONArray arr = new JSONArray();
            // Truncation happens only on write, so out can hold MAX+1 items at this point.
            for (int i = 0; i < Math.min(out.size(), MAX); i++) {
                Item x = out.get(i);
                JSONObject o = new JSONObject();
                o.put("ref", x.ref);
                o.put("title", x.title);
                o.put("image", x.image);
                o.put("ts", x.ts);
                arr.put(o);
            }
            // apply writes asynchronously; a JSON error anywhere above is swallowed and leaves the
            // stored history unchanged.
            p(ctx).edit().putString(KEY, arr.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Builds a new list on every call, most recent first; a missing or unparsable value yields an
     * empty list.
     */
    public static List<Item> list(Context ctx) {
        List<Item> out = new ArrayList<>();
        try {
            String raw = p(ctx).getString(KEY, "");
            if (raw == null || raw.isEmpty()) return out;
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                Item it = new Item();
                it.ref = o.optString("ref", "");
                it.title = o.optString("title", "");
                it.image = o.optString("image", "");
                it.ts = o.optLong("ts", 0);
                // Entries without a ref are skipped, so callers can rely on a non-empty ref.
                if (!it.ref.isEmpty()) out.add(it);
            }
        } catch (Exception ignored) {}
        return out;
    }

    public static void clear(Context ctx) {
        p(ctx).edit().remove(KEY).apply();
    }

    /** เปิดเล่นจาก ref — หนัง/ซีรีส์/อนิเมะ/8X ดึง source; กีฬาดึง stream */
    public static void openRef(final Context ctx, final String ref, final String title) {
        // Refs have the form type:id, such as sport:12 or anime:7; history is written before any
        // network work, so it records the attempt even when no URL is found.
        if (ref == null || ref.isEmpty()) return;
        final Context app = ctx.getApplicationContext();
        add(app, ref, title, "");
        // Network calls run off the calling thread; NEW_TASK is needed because the Activity is
        // started from an application context.
        new Thread(() -> {
            try {
                String[] p = ref.split(":");
                String type = p.length > 0 ? p[0] : "movie";
                int id = p.length > 1 ? parseInt(p[1]) : 0;
                // A missing, non-numeric or non-positive id stops here; movie:abc parses to 0.
                if (id <= 0) return;
                String url = "";
                if (type.equals("sport")) {
                    JSONObject j = Api.getJson("/api/sports.php?action=stream&id=" + id);
                    JSONArray streams = Api.arr(j, "streams");
                    // Takes the first stream entry with a non-empty url; an empty streams array
                    // leaves url empty and the method returns.
                    for (int i = 0; i < streams.length(); i++) {
                        String u = streams.optJSONObject(i) == null ? "" : streams.optJSONObject(i).optString("url", "");
                        if (!u.isEmpty()) { url = u; break; }
                    }
                    if (url.isEmpty()) return;
                    Intent i = new Intent(app, PlayerActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("url", url);
                    i.putExtra("title", title);
                    app.startActivity(i);
                    return;
                }
                // Any type other than vseries, anime or av is requested as movie.
                String detailType = type.equals("vseries") ? "vseries" : type.equals("anime") ? "anime" : type.equals("av") ? "av" : "movie";
                JSONObject j = Api.getJson("/api/movies.php?action=detail&type=" + detailType + "&id=" + id);
                // Some detail responses wrap the record in an array under key "0"; its first
                // element is used, and a missing one becomes an empty object below.
                if (j.has("0")) j = j.getJSONArray("0").optJSONObject(0);
                if (j == null) j = new JSONObject();
                // Fallback order is source, then source_soundtrack, then the first source_series
                // entry's url; the literal text null counts as empty.
                url = j.optString("source", "");
                if (url.isEmpty() || url.equals("null")) url = j.optString("source_soundtrack", "");
                if (url.isEmpty() || url.equals("null")) {
                    JSONArray se = Api.arr(j, "source_series");
                    if (se.length() > 0) {
                        JSONObject e = se.optJSONObject(0);
                        url = e != null ? e.optString("url", "") : "";
                    }
                }
                if (url.isEmpty() || url.equals("null")) return;
                Intent i = new Intent(app, PlayerActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("url", url);
                i.putExtra("title", title);
                app.startActivity(i);
            } catch (Exception ignored) {}
        }).start();
    }

    /**
     * Returns 0 for null, blank or non-numeric text, which openRef treats as no id.
     */
    private static int parseInt(String s) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
    }
}
