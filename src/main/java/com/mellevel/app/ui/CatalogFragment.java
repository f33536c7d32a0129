/*
 * Shows a three-column grid of poster cards for one of three content types, loaded page by page on
 * background threads and appended to the shared items list on the UI thread. The type tabs and the
 * two sort chips each call reload, which clears the list and restarts paging at page 1 with a
 * fresh seed. Scrolling near the end calls loadPage for the next page. Tapping a card calls open,
 * which fetches the detail and then plays a single source, offers an episode picker, or reports no
 * video. A long press also offers toggleFavorite, and play records watch history under the opened
 * item's type, id and image, which open hands on.
 */
package com.mellevel.app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.mellevel.app.PlayerActivity;
import com.mellevel.app.R;
import com.mellevel.app.WatchHistory;
import com.mellevel.app.net.Api;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/** แคตตาล็อกหนัง/อนิเมะ/ซีรี่ย์ แบบ grid poster กดเพื่อเปิดเล่น */
public class CatalogFragment extends Fragment {

    /**
     * TYPES and TITLES are parallel arrays indexed by tab position: TITLES label the tabs, and
     * TYPES go into request URLs and the watch-history key. Every lookup clamps the index with
     * Math.min, so a position past the end maps to the last type.
     */
    private static final String[] TYPES = {"movie", "anime", "vseries"};
    private static final String[] TITLES = {"หนัง", "อนิเมะ", "vseries"};

    /**
     * Cards currently shown, which the adapter reads directly. It is only changed on the UI
     * thread, in reload or inside ui callbacks, and each change is followed by a notify call so
     * the grid stays consistent.
     */
    private final List<JSONObject> items = new ArrayList<>();
    private RecyclerView rv;
    private Adapter adapter;
    private ProgressBar loading;
    private TextView empty, meta, sortRecommend, sortNew;

    private int tab = 0;      // แท็บประเภท
    private int page = 1;
    private String sort = "score"; // "score" = แนะนำ, "new" = ใหม่
    /**
     * Random value in 1..900000 sent with every page request. It is replaced on each reload, so
     * all pages of one listing share the same seed.
     */
    private int seed = new Random().nextInt(900000) + 1; // สุ่มใหม่ทุก reload
    /**
     * loadingPage stops overlapping page requests. endReached stops paging once a page adds
     * nothing or the server's page count is reached. Both are reset in reload.
     */
    private boolean loadingPage = false;
    private boolean endReached = false;

    /**
     * Converts dp to pixels using the display density. For example, 8 at density 2.75 gives
     * round(22.0) = 22.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    /**
     * Posts work from worker threads to the UI thread. The task is dropped if there is no activity
     * when it is posted, or if the fragment is no longer added when it runs. Any exception the
     * task throws is swallowed, so a callback can stop partway without notice.
     */
    private void ui(Runnable r) {
        FragmentActivity a = getActivity();
        if (a == null) return;
        a.runOnUiThread(() -> { if (isAdded() && getActivity() != null) { try { r.run(); } catch (Throwable ignored) {} } });
    }

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater in, @Nullable ViewGroup parent, @Nullable Bundle s) {
        View root = in.inflate(R.layout.fragment_catalog, parent, false);

        // แท็บประเภท
        TabLayout tabs = root.findViewById(R.id.cat_tabs);
        for (String t : TITLES) tabs.addTab(tabs.newTab().setText(t));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override public void onTabSelected(TabLayout.Tab tab) {
                // The position is stored before reload so that loadPage picks the matching TYPES
                // entry.
                CatalogFragment.this.tab = tab.getPosition();
                reload();
            }
            @Override public void onTabUnselected(TabLayout.Tab tab) {}
            @Override public void onTabReselected(TabLayout.Tab tab) {}
        });

        // แท็บ แนะนำ / ใหม่
        sortRecommend = root.findViewById(R.id.cat_sort_recommend);
        sortNew = root.findViewById(R.id.cat_sort_new);
        sortRecommend.setOnClickListener(v -> {
            // Tapping the chip that is already active does nothing, so the listing is not reloaded
            // needlessly.
            if (!sort.equals("score")) { sort = "score"; styleSort(); reload(); }
        });
        sortNew.setOnClickListener(v -> {
            if (!sort.equals("new")) { sort = "new"; styleSort(); reload(); }
        });

        loading = root.findViewById(R.id.cat_loading);
        empty = root.findViewById(R.id.cat_empty);
        meta = root.findViewById(R.id.cat_meta);

        rv = root.findViewById(R.id.cat_list);
        rv.setLayoutManager(new GridLayoutManager(requireContext(), 3)); // grid 3 คอลัมน์สำหรับ poster
        adapter = new Adapter();
        rv.setAdapter(adapter);
        rv.setItemViewCacheSize(12);
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(@NonNull RecyclerView r, int dx, int dy) {
                // Only downward scrolls page. Loading starts when the last visible position comes
                // within 6 of the end; with 30 items, position 24 or beyond triggers it. Repeated
                // calls while a request is running return early inside loadPage.
                if (dy <= 0) return;
                GridLayoutManager lm = (GridLayoutManager) r.getLayoutManager();
                if (lm == null) return;
                if (lm.findLastVisibleItemPosition() >= items.size() - 6) loadPage();
            }
        });

        // styleSort dereferences both chips, so it must run after they are found. The first page
        // then loads with the defaults: the first tab and "score".
        styleSort();
        loadPage();
        return root;
    }

    /**
     * The active chip gets the "on" background and the lighter text colour, and the other chip
     * gets the plain background.
     */
    private void styleSort() {
        boolean rec = sort.equals("score");
        sortRecommend.setBackgroundResource(rec ? R.drawable.bg_chip_on : R.drawable.bg_chip);
        sortRecommend.setTextColor(rec ? 0xFFE4E6EB : 0xFFB0B3B8);
        sortNew.setBackgroundResource(!rec ? R.drawable.bg_chip_on : R.drawable.bg_chip);
        sortNew.setTextColor(rec ? 0xFFB0B3B8 : 0xFFE4E6EB);
    }

    /**
     * Clearing loadingPage here lets the new first-page request start at once, even while an
     * earlier request is still in flight; that request's reply is dropped, as its seed is no
     * longer the current one.
     */
    private void reload() {
        seed = new Random().nextInt(900000) + 1;
        page = 1; endReached = false; loadingPage = false;
        items.clear();
        if (adapter != null) adapter.notifyDataSetChanged();
        loadPage();
    }

    /**
     * Captures page, type, sort and seed into finals on the UI thread, so the worker uses the
     * values from the moment of the call. The worker builds the search URL and filters the
     * entries. The UI callback, unless a reload has changed the seed since, then appends them,
     * notifies the inserted range, and either advances page or marks the end.
     */
    private void loadPage() {
        if (loadingPage || endReached) return;
        loadingPage = true;
        // The full spinner shows only while the grid is empty; later pages load below the existing
        // cards without it.
        if (items.isEmpty()) loading.setVisibility(View.VISIBLE);
        empty.setVisibility(View.GONE);
        final int p = page;
        final String type = TYPES[Math.min(tab, TYPES.length - 1)];
        final String s = sort;
        final int sd = seed;
        new Thread(() -> {
            try {
                String url = "/api/movies.php?action=search&type=" + type + "&page=" + p
                        + "&limit=30&seed=" + sd;
                if (s.equals("new")) url += "&sort=new&order=desc";
                else url += "&sort=score&order=desc";
                JSONObject j = Api.getJson(url);
                JSONArray arr = Api.arr(j, "data");
                final List<JSONObject> got = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.optJSONObject(i);
                    if (o == null) continue;
                    // Entries without an image are skipped, so a page can add fewer than 30 cards.
                    // A page where every entry lacks an image counts as empty and ends paging.
                    if (o.optString("image", "").isEmpty()) continue;
                    got.add(o);
                }
                // A response without "pages" defaults to 1, which ends paging after the first
                // page.
                final int totalPages = j.optInt("pages", 1);
                final int total = j.optInt("total", 0);
                ui(() -> {
                    if (sd != seed) return; // รายการถูกโหลดใหม่ไปแล้ว
                    int start = items.size();
                    items.addAll(got);
                    if (got.size() > 0) adapter.notifyItemRangeInserted(start, got.size());
                    // Example: with p = 2, totalPages = 5 and some entries kept, page becomes 3.
                    // With p = 5, or with zero entries kept, endReached is set and later scroll
                    // calls return early.
                    if (got.isEmpty() || p >= totalPages) endReached = true;
                    else page = p + 1;
                    loadingPage = false;
                    loading.setVisibility(View.GONE);
                    empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                    meta.setText(""); // ไม่โชว์เลขหน้า
                });
            } catch (Exception e) {
                ui(() -> {
                    if (sd != seed) return;
                    loadingPage = false;
                    loading.setVisibility(View.GONE);
                    empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                    if (items.isEmpty()) toast("โหลดไม่ได้ ลองอีกครั้ง");
                });
            }
        }).start();
    }

    private void open(JSONObject it) {
        final int id = it.optInt("id");
        final String type = TYPES[Math.min(tab, TYPES.length - 1)];
        final String title = it.optString("title", "");
        // The history key and image go with this item to play, whatever is tapped meanwhile.
        final String ref = type + ":" + id, image = it.optString("image", "");
        if (id <= 0) return;
        toast("กำลังโหลด…");
        new Thread(() -> {
            try {
                JSONObject j = Api.getJson("/api/movies.php?action=detail&type=" + type + "&id=" + id);
                JSONObject obj;
                // The detail is taken from the first object of a "0" array if that key exists,
                // otherwise from the top-level object. The "data" fallback applies only when the
                // "0" path yielded null, and an empty object stands in when all paths fail.
                if (j.has("0")) { JSONArray arr = j.getJSONArray("0"); obj = arr.optJSONObject(0); }
                else obj = j;
                if (obj == null && j.optJSONObject("data") != null) obj = j.optJSONObject("data");
                if (obj == null) obj = new JSONObject();

                // Prefers "source" and falls back to "source_soundtrack". str turns literal "null"
                // or "undefined" text into empty, so those count as missing.
                String source = str(obj.optString("source", ""));
                if (source.isEmpty()) source = str(obj.optString("source_soundtrack", ""));
                final JSONArray series = Api.arr(obj, "source_series");
                final String finalUrl = source;

                ui(() -> {
                    // A direct URL wins over the episode list. The no-video toast appears only
                    // when both are missing.
                    if (!finalUrl.isEmpty()) {
                        play(finalUrl, title, ref, image);
                    } else if (series.length() > 0) {
                        pickEpisode(series, title, ref, image);
                    } else {
                        toast("เรื่องนี้ยังไม่มีไฟล์วิดีโอ");
                    }
                });
            } catch (Exception e) {
                ui(() -> toast("เปิดเรื่องนี้ไม่ได้"));
            }
        }).start();
    }

    /**
     * Lists at most 80 episodes. Unnamed episodes are labelled from their 1-based position, so
     * index 0 becomes "ตอนที่ 1". The labels keep series order, so the picked index maps straight
     * back into series.
     */
    private void pickEpisode(JSONArray series, String title, String ref, String image) {
        int n = Math.min(series.length(), 80);
        String[] labels = new String[n];
        for (int i = 0; i < n; i++) {
            JSONObject e = series.optJSONObject(i);
            String name = e != null ? str(e.optString("name", "")) : "";
            if (name.isEmpty()) name = "ตอนที่ " + (i + 1);
            labels[i] = name;
        }
        new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setItems(labels, (d, which) -> {
                    JSONObject e = series.optJSONObject(which);
                    String u = e != null ? str(e.optString("url", "")) : "";
                    if (u.isEmpty()) { toast("ตอนนี้ยังไม่มีไฟล์"); return; }
                    // The player title joins the show title and the episode label with a middle
                    // dot.
                    play(u, title + " · " + labels[which], ref, image);
                })
                .setNegativeButton("ปิด", null)
                .show();
    }

    /**
     * Posts id, type, title and image to the favorites endpoint. A true "favorite" flag in the
     * reply shows the added message; false or missing shows the removed one.
     */
    private void toggleFavorite(JSONObject it) {
        final int id = it.optInt("id");
        final String type = TYPES[Math.min(tab, TYPES.length - 1)];
        if (id <= 0) return;
        new Thread(() -> {
            try {
                JSONObject post = new JSONObject();
                post.put("id", id); post.put("type", type);
                post.put("title", it.optString("title", ""));
                post.put("image", it.optString("image", ""));
                JSONObject r = Api.postJson("/api/favorites.php", post);
                ui(() -> toast(r.optBoolean("favorite") ? "เพิ่มในรายการโปรดแล้ว ⭐" : "เอาออกจากรายการโปรดแล้ว"));
            } catch (Exception e) { ui(() -> toast("ทำรายการไม่สำเร็จ")); }
        }).start();
    }

    /**
     * Records history under the key "type:id" of the opened item, then starts PlayerActivity with
     * "url" and "title" extras.
     */
    private void play(String url, String title, String ref, String image) {
        WatchHistory.add(requireContext(), ref, title, image);
        Intent i = new Intent(requireContext(), PlayerActivity.class);
        i.putExtra("url", url);
        i.putExtra("title", title);
        startActivity(i);
    }

    private static String str(String s) {
        // For a JSON null, org.json's optString returns the text "null". This check maps that,
        // "undefined" and a real null to empty; any other value is trimmed.
        if (s == null || s.equals("null") || s.equals("undefined")) return "";
        return s.trim();
    }

    private void toast(String m) {
        // Exceptions are ignored, including requireContext failing after the fragment detaches.
        try { Toast.makeText(requireContext(), m, Toast.LENGTH_SHORT).show(); } catch (Exception ignored) {}
    }

    /** Adapter แบบ grid poster */
    private class Adapter extends RecyclerView.Adapter<Adapter.VH> {
        @Override public VH onCreateViewHolder(@NonNull ViewGroup p, int vt) {
            return new VH(LayoutInflater.from(p.getContext()).inflate(R.layout.item_catalog, p, false));
        }
        @Override public void onBindViewHolder(@NonNull VH h, int pos) {
            final JSONObject it = items.get(pos);
            h.title.setText(it.optString("title", ""));
            String img = str(it.optString("image", ""));
            if (img.isEmpty()) h.img.setImageDrawable(null);
            else Glide.with(h.img).load(Api.imgProxy(img)).override(420, 600).centerCrop().into(h.img);

            // เลือก badge ตามข้อมูล: EP > quality > ซ่อน
            String ep = str(it.optString("episode", ""));
            String quality = str(it.optString("quality", ""));
            if (!ep.isEmpty()) {
                h.badge.setVisibility(View.VISIBLE);
                h.badge.setText("EP " + ep.replaceAll("[^0-9]", ""));
            } else if (!quality.isEmpty()) {
                h.badge.setVisibility(View.VISIBLE);
                h.badge.setText(quality);
            } else {
                h.badge.setVisibility(View.GONE);
            }

            // Listeners are reset on every bind so the captured item always matches the bound
            // position.
            h.itemView.setOnClickListener(v -> open(it));
            h.itemView.setOnLongClickListener(v -> {
                String[] opts = {"⭐ เพิ่ม/เอาออกจากรายการโปรด", "▶ เล่นเลย"};
                new AlertDialog.Builder(requireContext())
                        .setTitle(it.optString("title", ""))
                        .setItems(opts, (d, which) -> {
                            // Option 0 toggles the favorite; option 1 goes through open, just like
                            // a tap.
                            if (which == 0) toggleFavorite(it); else open(it);
                        })
                        .show();
                return true;
            });
        }
        @Override public int getItemCount() { return items.size(); }

        class VH extends RecyclerView.ViewHolder {
            ImageView img; TextView title; TextView badge;
            VH(@NonNull View v) {
                super(v);
                img = v.findViewById(R.id.ci_img);
                title = v.findViewById(R.id.ci_title);
                badge = v.findViewById(R.id.ci_badge);
            }
        }
    }
}
