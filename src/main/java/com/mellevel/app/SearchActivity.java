/*
 * Provides a full-screen search over three content kinds and plays a tapped result. Each text
 * change of two or more trimmed characters starts a background thread that queries movie, vseries
 * and anime in turn, tags each hit with its kind, and posts the merged list back to the main
 * thread. A sequence counter, shared by the text watcher and the search callback, lets only the
 * newest search update the list. Tapping a row fetches that title's detail on another thread,
 * picks a playable URL, records it in WatchHistory and opens PlayerActivity.
 */
package com.mellevel.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.mellevel.app.net.Api;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * หน้าค้นหาเต็มจอ — ค้นทุกครั้งที่คำค้นเปลี่ยน (อย่างน้อย 2 ตัวอักษร)
 * ดึง /api/movies.php?action=search จาก 3 ประเภท (movie/vseries/anime) แล้วรวมผล
 */
public class SearchActivity extends AppCompatActivity {

    /**
     * Worker threads post their results through this handler, so the shared list and the views are
     * only touched on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Screen density, used by dp() to size the thumbnails Glide loads.
     */
    private float density;

    private RecyclerView resultList;
    private ProgressBar loading;
    private LinearLayout hint;
    private TextView hintTitle, hintSub, clear;
    private EditText searchInput;

    /**
     * Backing list for the adapter; each finished search clears it and refills it whole, on the
     * main thread.
     */
    private final List<JSONObject> items = new ArrayList<>();
    private Adapter adapter;
    /**
     * Last query that was searched, so repeated watcher events for the same trimmed text don't
     * fire another request.
     */
    private String lastQuery = "";
    private int searchSeq = 0; // ป้องกันผลค้นที่มาไม่ทันของคำเก่า

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        density = getResources().getDisplayMetrics().density;
        setContentView(R.layout.activity_search);

        resultList = findViewById(R.id.s_list);
        loading = findViewById(R.id.s_loading);
        hint = findViewById(R.id.s_hint);
        hintTitle = findViewById(R.id.s_hint_title);
        hintSub = findViewById(R.id.s_hint_sub);
        clear = findViewById(R.id.s_clear);
        searchInput = findViewById(R.id.s_query);

        adapter = new Adapter();
        resultList.setLayoutManager(new LinearLayoutManager(this));
        resultList.setAdapter(adapter);
        // With animations off, each update swaps the whole list through notifyDataSetChanged.
        resultList.setItemAnimator(null);

        findViewById(R.id.s_back).setOnClickListener(v -> finish());
        clear.setOnClickListener(v -> {
            // Setting empty text also fires afterTextChanged, which bumps searchSeq so a search
            // still in flight is dropped; the lines below repeat the clearing directly.
            searchInput.setText("");
            items.clear();
            adapter.notifyDataSetChanged();
            showHint("ค้นหาอะไรดี?", "พิมพ์ชื่อหนัง อนิเมะ หรือซีรีส์ที่อยากดู");
            searchInput.requestFocus();
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                String q = s.toString().trim();
                clear.setVisibility(q.isEmpty() ? View.GONE : View.VISIBLE);
                // A one-character query is neither searched nor cleared, so the previous results
                // stay visible until the text is emptied or reaches two characters.
                if (q.length() < 2) {
                    if (q.isEmpty()) {
                        lastQuery = "";
                        searchSeq++; // ทิ้งผลค้นที่ยังค้างอยู่
                        items.clear();
                        adapter.notifyDataSetChanged();
                        showHint("ค้นหาอะไรดี?", "พิมพ์ชื่อหนัง อนิเมะ หรือซีรีส์ที่อยากดู");
                    }
                    return;
                }
                // Trimming makes "ab " equal to "ab", so adding a trailing space sends no new
                // request.
                if (q.equals(lastQuery)) return;
                lastQuery = q;
                search(q);
            }
        });
        // The keyboard's Search key skips the lastQuery check, so it runs the same query again; it
        // also hides the keyboard even when the query is too short.
        searchInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String q = searchInput.getText().toString().trim();
                if (q.length() >= 2) { lastQuery = q; search(q); }
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                return true;
            }
            return false;
        });
        searchInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
    }

    private void showHint(String title, String sub) {
        hint.setVisibility(View.VISIBLE);
        hintTitle.setText(title);
        hintSub.setText(sub);
        loading.setVisibility(View.GONE);
    }

    private void search(String query) {
        // Each search takes a new sequence number; the posted callback compares it with searchSeq
        // and discards results if another search or a clear happened since.
        final int seq = ++searchSeq;
        hint.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
        new Thread(() -> {
            List<JSONObject> results = new ArrayList<>();
            try {
                // The query is URL-encoded once and reused for all three kind requests.
                String enc = URLEncoder.encode(query, "UTF-8");
                String[] kinds = {"movie", "vseries", "anime"};
                // The kinds are fetched one after another with a limit of 8 each, so at most 24
                // results arrive, grouped movie, then vseries, then anime.
                for (String kind : kinds) {
                    try {
                        JSONObject resp = Api.getJson("/api/movies.php?action=search&type=" + kind + "&q=" + enc + "&limit=8");
                        JSONArray arr = Api.arr(resp, "data");
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject it = arr.optJSONObject(i);
                            if (it == null) continue;
                            // The _type tag lets the adapter label the row and lets open() request
                            // the detail from the matching type.
                            it.put("_type", kind);
                            results.add(it);
                        }
                    } catch (Exception ignored) { /* หมวดนี้พลาด ไม่กระทบหมวดอื่น */ }
                }
            } catch (Exception e) { /* encode ไม่ผิดพลาดง่าย */ }

            main.post(() -> {
                if (seq != searchSeq) return; // มีการค้นคำใหม่ไปแล้ว
                loading.setVisibility(View.GONE);
                items.clear();
                items.addAll(results);
                adapter.notifyDataSetChanged();
                // A search that yields nothing, including one where every kind request failed,
                // shows the not-found hint with the query quoted.
                if (results.isEmpty()) showHint("ไม่พบ “" + query + "”", "ลองพิมพ์ชื่อให้สั้นลง หรือสะกดแบบอื่น");
            });
        }).start();
    }

    /**
     * Runs off the main thread: fetches the detail, picks a video URL, records history, then
     * starts the player or shows a toast on the main thread.
     */
    private void open(String kind, int id, String title, String cover) {
        // The adapter passes optInt("id"), which is 0 when id is absent, so such rows do nothing
        // when tapped.
        if (id <= 0) return;
        new Thread(() -> {
            try {
                JSONObject d = Api.getJson("/api/movies.php?action=detail&type=" + kind + "&id=" + id);
                JSONObject info;
                // The detail may be wrapped as an array under key "0"; otherwise the response
                // itself is used. "data" is tried only when the "0" array's first element is
                // missing.
                if (d.has("0")) info = d.getJSONArray("0").optJSONObject(0);
                else info = d;
                if (info == null && d.optJSONObject("data") != null) info = d.optJSONObject("data");
                if (info == null) info = new JSONObject();

                // URL priority: source, then source_soundtrack, then an episode from
                // source_series; str() turns "null" or "undefined" into empty so those fall
                // through.
                String url = str(info.optString("source", ""));
                if (url.isEmpty()) url = str(info.optString("source_soundtrack", ""));
                if (url.isEmpty()) {
                    JSONArray eps = Api.arr(info, "source_series");
                    if (eps.length() > 0) {
                        // The first episode is chosen, as everywhere else a series is played.
                        JSONObject ep = eps.getJSONObject(0);
                        url = str(ep.optString("url", ""));
                    }
                }
                // History is keyed by kind and id, for example "anime:42", and is written even
                // when no video URL was found.
                WatchHistory.add(this, kind + ":" + id, title, cover != null ? cover : "");
                final String finalUrl = url;
                main.post(() -> {
                    // An empty URL means no playable source, so a toast is shown and the player is
                    // not started.
                    if (finalUrl.isEmpty()) { toast("เรื่องนี้ยังไม่มีไฟล์วิดีโอ"); return; }
                    Intent it = new Intent(this, PlayerActivity.class);
                    it.putExtra("url", finalUrl);
                    it.putExtra("title", title);
                    startActivity(it);
                });
            } catch (Exception e) {
                main.post(() -> toast("เปิดเรื่องนี้ไม่ได้"));
            }
        }).start();
    }

    /**
     * Any kind other than vseries or anime gets the movie label.
     */
    private String typeLabel(String kind) {
        if (kind.equals("vseries")) return "vseries";
        if (kind.equals("anime")) return "อนิเมะ";
        return "หนัง";
    }

    /**
     * Normalizes server strings: null and the literal texts "null" or "undefined" become empty,
     * anything else is trimmed.
     */
    private static String str(String v) {
        if (v == null) return "";
        if (v.equals("null") || v.equals("undefined")) return "";
        return v.trim();
    }

    /**
     * Converts dp to pixels, rounded; at density 2.0, dp(140) gives 280.
     */
    private int dp(int v) { return Math.round(v * density); }
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    private class Adapter extends RecyclerView.Adapter<Adapter.VH> {
        class VH extends RecyclerView.ViewHolder {
            ImageView img; TextView title, sub;
            VH(View v) {
                super(v);
                img = v.findViewById(R.id.r_img);
                title = v.findViewById(R.id.r_title);
                sub = v.findViewById(R.id.r_sub);
            }
        }
        @Override public VH onCreateViewHolder(ViewGroup parent, int t) {
            return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_result, parent, false));
        }
        @Override public void onBindViewHolder(VH h, int pos) {
            // Rows are built from the JSON objects in items, using the _type tag set during search
            // and "movie" when it is absent.
            JSONObject it = items.get(pos);
            String kind = it.optString("_type", "movie");
            h.title.setText(it.optString("title", ""));
            String year = str(it.optString("year", ""));
            String ep = str(it.optString("episode", ""));
            StringBuilder sub = new StringBuilder(typeLabel(kind));
            if (!year.isEmpty()) sub.append(" · ").append(year);
            // Subtitle parts are joined with " · ", for example an anime with year 2020 and
            // episode 12 reads "อนิเมะ · 2020 · 12 ตอน".
            if (!ep.isEmpty()) sub.append(" · ").append(ep).append(" ตอน");
            h.sub.setText(sub.toString());

            String img = str(it.optString("image", ""));
            // Rows are recycled, so the image is cleared when there is no cover; otherwise an old
            // thumbnail would stay.
            if (img.isEmpty()) h.img.setImageDrawable(null);
            else Glide.with(h.img).load(Api.imgProxy(img)).override(dp(140), dp(200)).centerCrop().into(h.img);

            // The row's kind, id, title and cover are passed to open() when the row is tapped.
            h.itemView.setOnClickListener(v -> open(kind, it.optInt("id"), it.optString("title", ""),
                    str(it.optString("image", ""))));
        }
        @Override public int getItemCount() { return items.size(); }
    }
}
