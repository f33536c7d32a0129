/*
 * Shows a scrolling feed with a composer header at adapter position 0 and post cards after it, so
 * post index is always adapter position minus one. onCreateView builds the views and calls load,
 * which resets state and calls fetch(0); scrolling near the end calls loadMore, which calls fetch
 * with the count of posts fetched so far as offset. fetch does network work on a background thread
 * and applies results through ui, which runs them on the main thread only while the fragment is
 * still attached. While scrolling, trackViews times how long each post is at least half on screen,
 * and flushViews sends those seconds in batches on pause or every 20 s. Post ids already shown are
 * kept in seenRound, persisted in shared preferences and sent with each page request.
 */
package com.mellevel.app.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.mellevel.app.CommentsActivity;
import com.mellevel.app.ComposeActivity;
import com.mellevel.app.PlayerActivity;
import com.mellevel.app.R;
import com.mellevel.app.UserProfileActivity;
import com.mellevel.app.net.Api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

// โหลดล้มเหลวให้แจ้ง กดเพื่อลองใหม่ (ไม่เงียบไหล)
public class FeedFragment extends Fragment {
    /**
     * The header is always position 0, so getItemViewType and every position-to-index conversion
     * depend on these two values.
     */
    private static final int T_HEADER = 0, T_POST = 1;
    /**
     * Set in onCreateView so trackViews can reach the layout manager outside the scroll callbacks.
     */
    private RecyclerView rvRef; // อ้างอิง recycler สำหรับนับการ์ดที่เห็น
    // สถิติ real-time: ช่วงเริ่ม, สะสมยังไม่ส่ง, จับทุก 20 วิ
    private final Map<Integer, Long> liveStart = new HashMap<>();
    /**
     * Seconds per post id summed across finished spans and flushes, waiting to be sent; emptied
     * each time a batch is built.
     */
    private final Map<Integer, Integer> viewAcc = new HashMap<>();
    /**
     * Starts at 0, so the first trackViews call always enters flushViews; it is updated only when
     * a batch is actually built.
     */
    private long lastFlushAt = 0;
    /**
     * Cards in display order, changed only on the main thread; when it grows past 500 the oldest
     * entries are trimmed to leave 400.
     */
    private final List<JSONObject> posts = new ArrayList<>();
    /**
     * Sent with every page request so one shuffle is used for all offsets; nextInt(900000) gives
     * 0..899999, so the seed is 1..900000.
     */
    private int seed = new Random().nextInt(900000) + 1; // สุ่มครั้งนี้; แตะรีเฟรช/เปิดแอปใหม่ = สุ่มใหม่
    /**
     * loading blocks overlapping requests; endReached blocks paging once the server reports no
     * more posts.
     */
    private boolean loading = false, endReached = false;
    /**
     * Read by loadMore to allow at most one paging request per 700 ms.
     */
    private long lastLoadAt = 0;
    /**
     * Posts fetched since the last first page, the offset of the next one; unlike posts.size() it
     * does not drop when the list is trimmed.
     */
    private int fetched = 0;
    private final Set<Integer> seenIds = new HashSet<>();
    /**
     * Insertion order lets the oldest ids be dropped from the front; it is capped at 200, and only
     * the newest 120 are sent.
     */
    private final LinkedHashSet<Integer> seenRound = new LinkedHashSet<>(); // กันซ้ำข้ามหน้าจอ
    private SwipeRefreshLayout refresh;
    private Adapter adapter;
    private ProgressBar feedLoading;
    private TextView feedError;
    /**
     * Main-thread handler used for the 12 s timeout of the first page; fetch clears its callbacks
     * before posting a new one.
     */
    private final Handler watchdog = new Handler(Looper.getMainLooper());
    /**
     * Flushing here sends the time counted for cards still on screen when the user leaves.
     */
    @Override public void onPause() { super.onPause(); flushViews(); }

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inf, @Nullable ViewGroup c, @Nullable Bundle s) {
        refresh = new SwipeRefreshLayout(requireContext());
        RecyclerView rv = new RecyclerView(requireContext());
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        rv.setBackgroundColor(Color.parseColor("#0D0E12"));
        rvRef = rv;
        // Restoring before the first fetch means the very first request already excludes posts
        // seen on an earlier screen.
        seenRound.clear(); seenRound.addAll(loadSeenRound()); // กันซ้ำข้ามหน้าจอ
        adapter = new Adapter(); rv.setAdapter(adapter);
        rv.setItemViewCacheSize(8);
        refresh.addView(rv);
        // Pull to refresh runs the full reload, which also picks a new seed.
        refresh.setOnRefreshListener(() -> load());

        FrameLayout root = new FrameLayout(requireContext());
        root.addView(refresh, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        feedLoading = new ProgressBar(requireContext());
        FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(dp(38), dp(38), Gravity.CENTER);
        root.addView(feedLoading, pp);

        feedError = new TextView(requireContext());
        feedError.setText("โหลดฟีดไม่ได้\nแตะเพื่อลองใหม่");
        feedError.setTextColor(Color.parseColor("#9AA0A6"));
        feedError.setTextSize(13);
        feedError.setGravity(Gravity.CENTER);
        // A tap on the error text retries the full reload from offset 0.
        feedError.setOnClickListener(v -> load());
        // MATCH_PARENT width with WRAP_CONTENT height lets the centered text span the screen
        // width.
        FrameLayout.LayoutParams ep = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER);
        feedError.setVisibility(View.GONE);
        root.addView(feedError, ep);
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(@NonNull RecyclerView r, int dx, int dy) {
                // Upward scrolls neither load more nor update view timing.
                if (dy <= 0) return;
                LinearLayoutManager lm = (LinearLayoutManager) r.getLayoutManager();
                // Adapter positions include the header, so with 12 posts (positions 0..12) this
                // fires once position 10 or later is visible, which is the third-last post.
                if (lm != null && lm.findLastVisibleItemPosition() >= posts.size() - 2) loadMore();
                trackViews();
            }
            @Override public void onScrollStateChanged(@NonNull RecyclerView r, int st) {
                // Repeating the check when scrolling stops covers a fling that ends near the
                // bottom and records the final visible set.
                if (st == RecyclerView.SCROLL_STATE_IDLE) {
                    LinearLayoutManager lm = (LinearLayoutManager) r.getLayoutManager();
                    if (lm != null && lm.findLastVisibleItemPosition() >= posts.size() - 2) loadMore();
                    trackViews();
                }
            }
        });
        // Both calls start background work; the feed and the header avatar fill in independently
        // as each one returns.
        load();
        loadMe();
        return root;
    }

    /**
     * Defaults used by the header until the profile arrives; meLoaded stops a second request once
     * one has succeeded.
     */
    private String myAvatar = "", myColor = "#E53935"; private boolean meLoaded = false;
    /**
     * Fields are written on the background thread and the header rebind is posted through ui. On
     * any failure the defaults stay and meLoaded stays false, so the next onCreateView tries
     * again.
     */
    private void loadMe() { // โหลดครั้งเดียว; เก็บค่าไว้แปะรูปเราอัตโนมัติ
        if (meLoaded) return;
        new Thread(() -> { try {
            // A response without a user object returns early, leaving meLoaded false.
            JSONObject o = Api.getJson("/api/profile.php"); JSONObject me = o.optJSONObject("user"); if (me == null) return;
            myAvatar = me.optString("avatar", ""); myColor = me.optString("color", "#E53935"); meLoaded = true;
            // Rebinding only position 0 repaints the composer avatar with the new values.
            ui(() -> { if (adapter != null) adapter.notifyItemChanged(0); });
        } catch (Exception ignored) {} }).start();
    }
    // ===== สถิติการดู: นับการ์ดที่อยู่ในจอ >= 50% + สะสมตอน scroll =====
    private void trackViews() {
        // Nothing to measure before the list exists or the first page arrives.
        if (rvRef == null || posts.isEmpty()) return;
        LinearLayoutManager lm = (LinearLayoutManager) rvRef.getLayoutManager(); if (lm == null) return;
        long now = System.currentTimeMillis();
        // getLocationOnScreen gives screen coordinates, so the full display height is used as the
        // bottom bound.
        int screenH = getResources().getDisplayMetrics().heightPixels;
        Set<Integer> inView = new HashSet<>();
        int first = lm.findFirstVisibleItemPosition(), last = lm.findLastVisibleItemPosition();
        for (int i = first; i <= last; i++) {
            // Position 0 is the composer header and is never timed.
            if (i <= 0) continue; // 0 = header
            int pi = i - 1; if (pi < 0 || pi >= posts.size()) continue;
            View v = lm.findViewByPosition(i); if (v == null || v.getHeight() == 0) continue;
            int[] loc = new int[2]; v.getLocationOnScreen(loc);
            // Clips the card to the screen: a card at y=-300 with height 800 gives top 0 and
            // bottom 500, so 500 px are visible.
            int top = Math.max(loc[1], 0), bot = Math.min(loc[1] + v.getHeight(), screenH);
            // Comparing twice the visible height avoids integer division; in the example
            // 500*2=1000 >= 800, so the card counts.
            if ((bot - top) * 2 >= v.getHeight()) { // พื้นที่อยู่ในจอ >= 50%
                // A missing id makes optInt return 0, so such posts are never timed.
                int pid = posts.get(pi).optInt("id"); if (pid > 0) inView.add(pid);
            }
        }
        // สะสมเวลาให้โพสต์ที่หลุดจอ + เริ่มนับโพสต์ใหม่
        for (Map.Entry<Integer, Long> e : new ArrayList<>(liveStart.entrySet())) {
            if (!inView.contains(e.getKey())) {
                // Seconds are truncated: a 1.9 s span adds 1 and a 0.8 s span adds nothing.
                int sec = (int) ((now - e.getValue()) / 1000); if (sec >= 1) addAcc(e.getKey(), sec);
                liveStart.remove(e.getKey());
            }
        }
        // Posts that were already visible keep their original start time; only newly visible ones
        // start at now.
        for (int pid : inView) if (!liveStart.containsKey(pid)) liveStart.put(pid, now);
        // Keeps batches going out every 20 s during long scrolling without waiting for onPause.
        if (now - lastFlushAt > 20000) flushViews();
    }
    /**
     * Adds to the running total for the post, starting from 0 when it has none.
     */
    private void addAcc(int pid, int sec) { Integer v = viewAcc.get(pid); viewAcc.put(pid, (v == null ? 0 : v) + sec); }
    /**
     * First folds the whole seconds of every live span into viewAcc and moves its start on by
     * them, so visible posts keep counting without double counting or losing the rest. Then it
     * builds the batch and clears viewAcc before sending on a background thread.
     */
    private void flushViews() {
        long now = System.currentTimeMillis();
        for (Map.Entry<Integer, Long> e : liveStart.entrySet()) {
            int sec = (int) ((now - e.getValue()) / 1000); if (sec >= 1) { addAcc(e.getKey(), sec); e.setValue(e.getValue() + sec * 1000L); }
        }
        if (viewAcc.isEmpty()) return;
        // The request body has the shape {"views":[{"post_id":id,"seconds":n}, ...]}.
        JSONArray arr = new JSONArray();
        try {
            for (Map.Entry<Integer, Integer> e : viewAcc.entrySet()) {
                JSONObject o = new JSONObject(); o.put("post_id", e.getKey());
                // Every sent entry carries at least 1 second.
                o.put("seconds", Math.max(1, e.getValue())); arr.put(o);
            }
        } catch (Exception ignored) {} viewAcc.clear(); lastFlushAt = now;
        // viewAcc was cleared and lastFlushAt set before this thread starts, so a failed request
        // is swallowed and that batch is not sent again.
        new Thread(() -> { try { JSONObject body = new JSONObject(); body.put("views", arr); Api.postJson("/api/post-view.php", body);
            android.util.Log.d("MelleVel", "views flushed=" + arr.length()); } catch (Exception ignored) {} }).start();
    }

    /**
     * Parses the comma-separated ids stored under "feed_seen" in the "kt" preferences. Empty parts
     * and non-numbers are skipped, and any exception, such as requireContext failing after detach,
     * yields an empty list.
     */
    private List<Integer> loadSeenRound() {
        List<Integer> out = new ArrayList<>();
        try {
            String s = requireContext().getSharedPreferences("kt", Context.MODE_PRIVATE).getString("feed_seen", "");
            if (s != null && !s.isEmpty()) {
                for (String part : s.split(",")) { if (part.isEmpty()) continue; try { out.add(Integer.parseInt(part)); } catch (Exception ignored) {} }
            }
        } catch (Exception ignored) {}
        return out;
    }
    /**
     * Writes ids oldest first, so loadSeenRound restores the same order; apply() saves
     * asynchronously.
     */
    private void saveSeenRound() {
        try {
            StringBuilder sb = new StringBuilder();
            for (Integer id : seenRound) { if (sb.length() > 0) sb.append(','); sb.append(id); }
            requireContext().getSharedPreferences("kt", Context.MODE_PRIVATE).edit().putString("feed_seen", sb.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Flushes first so time on the old cards is recorded before the list is cleared. Forcing
     * loading to false lets fetch(0) pass its guard even while a paging request is running; that
     * request's reply is dropped, as its seed is no longer the current one.
     */
    private void load() {
        flushViews();
        seed = new Random().nextInt(900000) + 1;
        posts.clear(); seenIds.clear(); endReached = false; loading = false; adapter.notifyDataSetChanged();
        fetch(0);
    }
    /**
     * Offset is the number of posts fetched so far; the 700 ms gap throttles repeated triggers from
     * scroll events.
     */
    private void loadMore() { if (loading || endReached) return; if (System.currentTimeMillis() - lastLoadAt < 700) return; fetch(fetched); }
    private void fetch(int offset) {
        // A reload at offset 0 is still allowed after the end was reached; only paging is blocked.
        if (loading || (endReached && offset > 0)) return; // กันยิงซ้ำตอนกำลังดึง/ถึงท้ายแล้ว
        loading = true; lastLoadAt = System.currentTimeMillis();
        if (offset == 0) refresh.setRefreshing(true);
        // Only the first page has a timeout. After 12 s with still no posts it replaces the
        // spinner with a slow-network message; the request itself keeps running.
        if (offset == 0) { watchdog.removeCallbacksAndMessages(null); watchdog.postDelayed(() -> ui(() -> { // เน็ตช้า/ค้าง: กันเงียบไหล
            if (posts.isEmpty() && feedError != null) { if (feedLoading != null) feedLoading.setVisibility(View.GONE);
                feedError.setText("เน็ตช้าหรือหลุด\nแตะเพื่อลองใหม่"); feedError.setVisibility(View.VISIBLE); }
        }), 12000); }
        // The spinner appears only on an empty list, so paging loads never cover cards already
        // shown.
        ui(() -> { if (feedError != null) feedError.setVisibility(View.GONE);
            if (feedLoading != null && posts.isEmpty()) feedLoading.setVisibility(View.VISIBLE); }); // หน้าเปล่าขึ้นวง
        // seenRound is changed on the main thread, so the worker reads a copy taken here.
        final List<Integer> seenNow = new ArrayList<>(seenRound); final int sd = seed;
        new Thread(() -> {
            try {
                String seen = "";
                // Sends the newest 120 ids in insertion order: with 150 stored, skip is 30 and ids
                // 31..150 are sent. A comma is added unless the builder still ends at "=", which
                // is only true before the first id.
                if (!seenNow.isEmpty()) { // ส่งเฉพาะ 120 ตัวล่าสุด
                    StringBuilder s = new StringBuilder("&seen="); int skip = Math.max(0, seenNow.size() - 120); int i = 0;
                    for (Integer id : seenNow) { if (i++ >= skip) { if (s.charAt(s.length() - 1) != '=') s.append(','); s.append(id); } } seen = s.toString();
                }
                // Page size is fixed at 12, and seed plus offset choose the slice.
                JSONObject o = Api.getJson("/api/posts.php?limit=12&seed=" + sd + "&offset=" + offset + seen);
                JSONArray arr = Api.arr(o, "posts");
                List<JSONObject> page = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) { JSONObject p = arr.optJSONObject(i); if (p != null) page.add(p); }
                // If the server omits has_more, a full page implies more: 12 items keep paging and
                // 7 items set noMore.
                boolean noMore = !o.optBoolean("has_more", page.size() >= 12);
                ui(() -> {
                    if (sd != seed) return; // โหลดใหม่ไปแล้ว: ทิ้งหน้าเก่า
                    // Clears again on the main thread because cards may have been appended between
                    // load and this response.
                    if (offset == 0) { posts.clear(); seenIds.clear(); endReached = false; fetched = 0; } // โหลดใหม่: ล้างรายการเดิม
                    int start = posts.size(), added = 0;
                    for (JSONObject p : page) { posts.add(p); added++; }
                    fetched += added;
                    // Inserted range starts one past the posts index because of the header.
                    if (added > 0) adapter.notifyItemRangeInserted(start + 1, added); // +1 ข้ามหัว composer
                    // Example: at 504 posts, cut is 104, so indices 0..103 are removed, which are
                    // adapter positions 1..104, leaving 400.
                    if (posts.size() > 500) { // กันโพสต์ล้น: ตัดโพสต์ต้นรายการ
                        int cut = posts.size() - 400; // ตัดเหลือ 400
                        posts.subList(0, cut).clear(); adapter.notifyItemRangeRemoved(1, cut); // +1 ข้ามหัว
                    }
                    // จำ id โพสต์ที่เห็นแล้ว (เก็บสูงสุด 200)
                    for (JSONObject p : page) { int id = p.optInt("id"); if (id > 0) seenRound.add(id); }
                    // Drops the oldest ids from the front until only 200 remain.
                    while (seenRound.size() > 200) { Iterator<Integer> it = seenRound.iterator(); if (it.hasNext()) { it.next(); it.remove(); } }
                    // Saved after every page so another screen or a later launch sees the same
                    // ids.
                    saveSeenRound();
                    if (noMore) endReached = true;
                    if (offset == 0) refresh.setRefreshing(false);
                    loading = false;
                    if (feedLoading != null) feedLoading.setVisibility(View.GONE); // ดึงเสร็จ: ซ่อนวง
                    // Logging only: collects the first four ids and counts page texts containing
                    // "/10"; it does not change any state.
                    StringBuilder dbg = new StringBuilder(); for (int di = 0; di < Math.min(4, posts.size()); di++) { if (dbg.length() > 0) dbg.append(','); dbg.append(posts.get(di).optInt("id")); }
                    int reviewCount = 0; for (JSONObject rp : page) { if (rp.optString("text", "").contains("/10")) reviewCount++; }
                    android.util.Log.d("MelleVel", "feed reviews_in_page=" + reviewCount + " total=" + posts.size());
                    android.util.Log.d("MelleVel", "feed posts=" + posts.size() + " added=" + added + " noMore=" + noMore + " seed=" + seed + " first=" + dbg);
                });
            } catch (Exception e) {
                // On failure the first-page indicator stops and loading is released so a later
                // scroll or tap can retry; the error text shows only when there are no cards.
                ui(() -> { if (sd != seed) return; if (offset == 0) refresh.setRefreshing(false); loading = false;
                    if (feedLoading != null) feedLoading.setVisibility(View.GONE);
                    if (feedError != null && posts.isEmpty()) feedError.setVisibility(View.VISIBLE); });
            }
        }).start();
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, 38 becomes 104.5 and rounds to 105.
     */
    private int dp(int d) { return Math.round(d * getResources().getDisplayMetrics().density); }
    /**
     * Every background result goes through here. It is dropped if the activity is gone now or the
     * fragment is detached when it runs, and exceptions from r are swallowed.
     */
    private void ui(Runnable r) { FragmentActivity a = getActivity(); if (a == null) return; a.runOnUiThread(() -> { if (isAdded() && getActivity() != null) { try { r.run(); } catch (Throwable ignored) {} } }); }


    /**
     * The list depends on the post: owner actions appear only when the post is marked mine, and
     * the profile action only for other users with a public id. The chosen label is matched by its
     * leading emoji, so labels must keep those prefixes; anything unmatched opens comments.
     */
    private void showPostMenu(JSONObject p, int pos, String userPublic) {
        int pid = p.optInt("id");
        boolean mine = p.optBoolean("mine");
        List<String> items = new ArrayList<>();
        if (mine) { items.add("✏️ แก้ไขข้อความ"); items.add("🗑 ลบโพสต์"); }
        if (!userPublic.isEmpty() && !mine) items.add("👤 ดูโปรไฟล์เจ้าของโพสต์");
        items.add("📋 คัดลอกข้อความ");
        items.add("💬 ดูความคิดเห็น");
        String[] arr = items.toArray(new String[0]);
        // The dialog title falls back to a default label when the post has no name.
        new AlertDialog.Builder(requireContext()).setTitle(p.optString("name", "โพสต์")).setItems(arr, (d, w) -> {
            String act = arr[w];
            if (act.startsWith("✏️")) editPost(p, pos);
            else if (act.startsWith("🗑")) deletePost(pid, pos);
            else if (act.startsWith("👤")) { Intent i = new Intent(requireContext(), UserProfileActivity.class); i.putExtra("user_public", userPublic); startActivity(i); }
            else if (act.startsWith("📋")) { ClipboardManager cm = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE); if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("post", p.optString("text", ""))); toast("คัดลอกแล้ว"); }
            else { Intent i = new Intent(requireContext(), CommentsActivity.class); i.putExtra("post_id", pid); i.putExtra("post_name", p.optString("name", "")); i.putExtra("post_text", p.optString("text", "")); startActivity(i); }
        }).setNegativeButton("ปิด", null).show();
    }
    /**
     * On an ok response the in-memory post text is replaced and only that card, wherever the list
     * now holds it, is rebound; any other response or exception shows the failure toast.
     */
    private void editPost(JSONObject p, int pos) {
        int pid = p.optInt("id");
        EditText et = new EditText(requireContext());
        et.setText(p.optString("text", "")); et.setSelection(et.getText().length());
        int pad = dp(16); et.setPadding(pad, pad, pad, pad);
        new AlertDialog.Builder(requireContext()).setTitle("แก้ไขโพสต์").setView(et)
            .setNegativeButton("ยกเลิก", null).setPositiveButton("บันทึก", (d, w) -> {
                String nt = et.getText().toString().trim();
                // Text is trimmed first, so whitespace-only edits are rejected locally with no
                // request.
                if (nt.isEmpty()) { toast("ข้อความว่างไม่ได้"); return; }
                new Thread(() -> { try {
                    JSONObject b = new JSONObject(); b.put("action", "edit"); b.put("id", pid); b.put("text", nt);
                    JSONObject r = Api.postJson("/api/posts.php", b);
                    ui(() -> {
                        if (r.optBoolean("ok")) { try { p.put("text", nt); } catch (Exception ignored) {} adapter.notifyItemChanged(posts.indexOf(p) + 1); toast("บันทึกแล้ว"); }
                        else toast("บันทึกไม่สำเร็จ");
                    });
                } catch (Exception e) { ui(() -> toast("บันทึกไม่สำเร็จ")); } }).start();
            }).show();
    }
    /**
     * The card is found by the post id, as the list may have changed while the request ran, and is
     * removed when postJson returns without throwing.
     */
    private void deletePost(int pid, int pos) {
        new AlertDialog.Builder(requireContext()).setTitle("ลบโพสต์").setMessage("ต้องการลบโพสต์นี้หรือไม่?")
            .setNegativeButton("ยกเลิก", null).setPositiveButton("ลบ", (d, w) -> {
                new Thread(() -> { try {
                    JSONObject b = new JSONObject(); b.put("action", "delete"); b.put("id", pid);
                    Api.postJson("/api/posts.php", b);
                    ui(() -> { for (int idx = 0; idx < posts.size(); idx++) if (posts.get(idx).optInt("id") == pid) { posts.remove(idx); adapter.notifyItemRemoved(idx + 1); break; } toast("ลบแล้ว"); });
                } catch (Exception e) { ui(() -> toast("ลบไม่สำเร็จ")); } }).start();
            }).show();
    }
    /**
     * For a value shaped "YYYY-MM-DD HH:MM:SS" it keeps characters 5..15, "MM-DD HH:MM", and turns
     * dashes into slashes; anything shorter than 16 characters gives "".
     */
    static String fmt(String mysqlDt) { if (mysqlDt == null || mysqlDt.length() < 16) return ""; return mysqlDt.substring(5, 16).replace("-", "/"); }

    /**
     * Any failure, including null or non-numeric input, returns 0, which callers treat as a
     * missing id.
     */
    private static int parseIntSafe(String s) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; } }
    /**
     * optString can return the text "null", so that literal counts as no video as well.
     */
    private void openPlayer(String url, String title) { if (url == null || url.isEmpty() || url.equals("null")) { toast("โพสต์นี้ไม่มีไฟล์วิดีโอ"); return; }
        Intent i = new Intent(requireContext(), PlayerActivity.class); i.putExtra("url", url); i.putExtra("title", title); startActivity(i); }

    /**
     * Splits a "type:id" reference. Sport ids go to the stream lookup; av, vseries and anime keep
     * their type, and any other type becomes movie, so "tv:42" requests movie 42. A missing or
     * non-positive id stops before any request.
     */
    private void playRef(String ref, String title) { // ref = "type:id"
        String[] pr = ref.split(":"); String type = pr.length > 0 ? pr[0] : "movie"; int id = pr.length > 1 ? parseIntSafe(pr[1]) : 0;
        if (id <= 0) { toast("ไม่พบรหัสคลิป"); return; }
        if (type.equals("sport")) { playSportMatch(id, title); return; }
        boolean av = type.equals("av");
        if (!av && !type.equals("vseries") && !type.equals("anime")) type = "movie";
        toast("กำลังโหลดคลิป…");
        final String ft = type;
        new Thread(() -> { try { // หนัง/แอนิเมะ/ซีรีย์
            JSONObject o = Api.getJson("/api/movies.php?action=detail&type=" + ft + "&id=" + id);
            // ลำดับ: source → source_soundtrack → source_series ตอนแรก
            JSONObject m = o.has("0") ? o.getJSONArray("0").optJSONObject(0) : o; if (m == null && o.optJSONObject("data")!=null) m=o.optJSONObject("data"); if (m == null) m = new JSONObject();
            // Sources are tried in order: source, then source_soundtrack, then the url of the
            // first source_series entry.
            String src = cleanValue(m.optString("source", ""));
            if (src.isEmpty()) src = cleanValue(m.optString("source_soundtrack", ""));
            if (src.isEmpty()) { JSONArray ss = Api.arr(m, "source_series"); if (ss.length() > 0) src = cleanValue(ss.getJSONObject(0).optString("url", "")); }
            final String source = src;
            ui(() -> { if (source.isEmpty()) { toast("คลิปนี้ไม่มีไฟล์วิดีโอ"); return; }
                Intent i = new Intent(requireContext(), PlayerActivity.class); i.putExtra("url", source); i.putExtra("title", title); startActivity(i); });
        } catch (Exception e) { ui(() -> toast("เล่นคลิปไม่สำเร็จ")); } }).start();
    }

    /**
     * Treats the literal texts "null" and "undefined" as empty and trims everything else.
     */
    private static String cleanValue(String v) { if (v == null) return ""; if (v.equals("null") || v.equals("undefined")) return ""; return v.trim(); }
    /**
     * Requests the match's streams and plays the first entry with a non-empty url; when none has
     * one, a toast is shown and nothing opens.
     */
    private void playSportMatch(int id, String title) {
        if (id <= 0) { toast("ไม่พบรหัสแมตช์"); return; }
        toast("กำลังโหลดสตรีม…");
        new Thread(() -> { try {
            JSONObject o = Api.getJson("/api/sports.php?action=stream&id=" + id);
            JSONArray st = Api.arr(o, "streams"); String url = "";
            for (int i = 0; i < st.length(); i++) { String u = st.getJSONObject(i).optString("url", ""); if (!u.isEmpty()) { url = u; break; } }
            final String finalUrl = url;
            ui(() -> { if (finalUrl.isEmpty()) toast("คู่นี้ยังไม่มีลิงก์ถ่ายทอดสด");
                else { Intent i = new Intent(requireContext(), PlayerActivity.class); i.putExtra("url", finalUrl); i.putExtra("title", title); startActivity(i); } });
        } catch (Exception e) { ui(() -> toast("โหลดสตรีมไม่สำเร็จ")); } }).start();
    }
    /**
     * Exceptions such as requireContext failing after detach are swallowed, so a late toast from a
     * background callback is simply skipped.
     */
    private void toast(String s) { try { android.widget.Toast.makeText(requireContext(), s, android.widget.Toast.LENGTH_SHORT).show(); } catch (Exception ignored) {} }


    // ===== หัวฟีด: ช่องเขียนโพสต์ + ปุ่มไอคอน =====
    private static class HeaderHolder extends RecyclerView.ViewHolder {
        /**
         * Views of the composer header's avatar, found once when the holder is created.
         */
        FrameLayout av; TextView avEmoji; ImageView avImg;
        HeaderHolder(View v) { super(v); av=v.findViewById(R.id.fh_av); avEmoji=v.findViewById(R.id.fh_av_emoji); avImg=v.findViewById(R.id.fh_av_img); }
    }
    /**
     * Each bind repaints the avatar from myAvatar and myColor, which is why notifyItemChanged(0)
     * after loadMe shows the profile picture. The photo, video and feeling buttons pass a
     * start_with value; the rest open the composer plainly.
     */
    private void bindHeader(HeaderHolder h) {
        paintMyAvatar(h.av, h.avEmoji, h.avImg);
        View.OnClickListener toCompose = v -> openCompose(null);
        h.itemView.setOnClickListener(toCompose);
        h.itemView.findViewById(R.id.fh_prompt).setOnClickListener(toCompose);
        h.itemView.findViewById(R.id.fh_photo).setOnClickListener(v -> openCompose("photo"));
        h.itemView.findViewById(R.id.fh_video).setOnClickListener(v -> openCompose("video"));
        h.itemView.findViewById(R.id.fh_feeling).setOnClickListener(v -> openCompose("feeling"));
    }
    private void openCompose(String start) {
        Intent i = new Intent(requireContext(), ComposeActivity.class);
        if (start != null) i.putExtra("start_with", start);
        startActivity(i);
    }
    /**
     * A value starting with "http" or "/" is loaded as an image through Api.imgProxy with Glide;
     * any other value is shown as text and an empty one shows a placeholder. An unparsable color
     * falls back to the default.
     */
    private void paintMyAvatar(FrameLayout wrap, TextView emoji, ImageView img) {
        GradientDrawable gd = new GradientDrawable(); gd.setShape(GradientDrawable.OVAL);
        try { gd.setColor(Color.parseColor(myColor)); } catch (Exception e) { gd.setColor(Color.parseColor("#E53935")); }
        wrap.setBackground(gd);
        if (myAvatar.startsWith("http") || myAvatar.startsWith("/")) {
            emoji.setVisibility(View.GONE); img.setVisibility(View.VISIBLE);
            Glide.with(img).load(Api.imgProxy(myAvatar)).override(120,120).circleCrop().into(img);
        } else {
            img.setVisibility(View.GONE); emoji.setVisibility(View.VISIBLE);
            emoji.setText(myAvatar.isEmpty() ? "👤" : myAvatar);
        }
    }

    /**
     * Views of one post card from item_post, found once per holder so binds only set values.
     */
    private static class Holder extends RecyclerView.ViewHolder {
        TextView av, name, time, text, stats, like, cmt, playBadge, quoteTitle, quotePlay; ImageView media, avImg;
        LinearLayout quote; View mediaWrap;
        Holder(View v) { super(v);
            av = v.findViewById(R.id.p_av); avImg = v.findViewById(R.id.p_av_img);
            name = v.findViewById(R.id.p_name); time = v.findViewById(R.id.p_time); text = v.findViewById(R.id.p_text);
            stats = v.findViewById(R.id.p_stats); like = v.findViewById(R.id.p_like); cmt = v.findViewById(R.id.p_cmt);
            media = v.findViewById(R.id.p_media); mediaWrap = v.findViewById(R.id.p_media_wrap);
            playBadge = v.findViewById(R.id.p_play_badge);
            quote = v.findViewById(R.id.p_quote); quoteTitle = v.findViewById(R.id.p_quote_title); quotePlay = v.findViewById(R.id.p_quote_play);
        }
    }

    /**
     * Item count is posts plus one for the header.
     */
    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override public int getItemViewType(int position) { return position == 0 ? T_HEADER : T_POST; }
        @Override public int getItemCount() { return posts.size() + 1; }
        @NonNull @Override public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int t) {
            if (t == T_HEADER) return new HeaderHolder(getLayoutInflater().inflate(R.layout.view_feed_composer, parent, false));
            return new Holder(getLayoutInflater().inflate(R.layout.item_post, parent, false));
        }
        /**
         * Views are recycled, so each branch below sets both visibility and content instead of
         * relying on what a previous post left behind.
         */
        @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder h, int i) {
            if (h instanceof HeaderHolder) { bindHeader((HeaderHolder) h); return; }
            Holder h2 = (Holder) h;
            // Subtracts the header to get the posts index.
            JSONObject p = posts.get(i - 1); // หักหัว composer
            String name = p.optString("name", "สมาชิก");
            h2.name.setText(name);
            h2.time.setText(fmt(p.optString("created_at", "")));
            h2.text.setText(p.optString("text", ""));
            h2.text.setVisibility(p.optString("text", "").trim().isEmpty() ? View.GONE : View.VISIBLE);
            h2.stats.setText("♥ " + p.optInt("likes") + " · " + p.optInt("comments") + " ความคิดเห็น · แตะเพื่อดูคอมเมนต์");

            // ผู้โพสต์: รูปจริง -> emoji -> ตัวอักษร
            String avatar = p.optString("avatar", ""); String color = p.optString("color", "#E53935");
            GradientDrawable gd = new GradientDrawable(); gd.setShape(GradientDrawable.OVAL);
            try { gd.setColor(Color.parseColor(color)); } catch (Exception e) { gd.setColor(Color.parseColor("#E53935")); }
            h2.av.setBackground(gd);
            if (avatar.startsWith("http") || avatar.startsWith("/")) {
                h2.av.setText(""); h2.av.setVisibility(View.GONE); h2.avImg.setVisibility(View.VISIBLE);
                Glide.with(h2.avImg).load(Api.imgProxy(avatar)).override(120, 120).circleCrop().into(h2.avImg);
            } else {
                h2.av.setVisibility(View.VISIBLE); h2.avImg.setVisibility(View.GONE);
                // Without an avatar the first character of the name is shown; Math.min keeps an
                // empty name from throwing and gives "".
                h2.av.setText(avatar.isEmpty() ? name.substring(0, Math.min(1, name.length())) : avatar);
            }

            String mt = p.optString("media_poster", ""), mu = p.optString("media_url", "");
            String mtype = p.optString("media_type", "");
            String mref = p.optString("media_ref", "");
            boolean isSport = mref.startsWith("sport:");
            // รูป+เล่นคลิป (image/video/ref อย่างอื่น)
            boolean isVideo = mtype.equals("video");
            // Without media_poster the media_url itself is used as the preview image.
            String poster = mt.isEmpty() ? mu : mt;
            if (isSport) { // อ้างกีฬา: แสดงบล็อค + เล่นสตรีม
                // substring(6) removes the "sport:" prefix; a non-numeric id becomes 0, and
                // playSportMatch then shows its not-found toast.
                int mid = parseIntSafe(mref.substring(6));
                // Title order: media_title, else the rest of the line after a soccer ball in the
                // text, else a label built from the match id.
                String matchTitle = p.optString("media_title", ""); if (matchTitle.isEmpty() || matchTitle.equals("null")) { java.util.regex.Matcher mm = java.util.regex.Pattern.compile("⚽\\s*([^\\n]+)").matcher(p.optString("text", "")); matchTitle = mm.find() ? mm.group(1).trim() : "แมตช์ #" + mid; }
                h2.quote.setVisibility(View.VISIBLE); h2.quoteTitle.setText(matchTitle);
                String cap = matchTitle; View.OnClickListener openMatch = v -> playSportMatch(mid, cap);
                h2.quotePlay.setOnClickListener(openMatch);
                if (poster.isEmpty()) { h2.mediaWrap.setVisibility(View.GONE); }
                else { h2.mediaWrap.setVisibility(View.VISIBLE); h2.playBadge.setVisibility(View.VISIBLE);
                    Glide.with(h2.media).load(Api.imgProxy(poster)).override(720, 480).centerCrop().into(h2.media);
                    h2.media.setOnClickListener(openMatch); h2.playBadge.setOnClickListener(openMatch); }
            } else {
            h2.quote.setVisibility(View.GONE);
            if (poster.isEmpty()) { h2.mediaWrap.setVisibility(View.GONE); }
            else {
                h2.mediaWrap.setVisibility(View.VISIBLE);
                Glide.with(h2.media).load(Api.imgProxy(poster)).override(720, 480).centerCrop().into(h2.media);
                // มี media_ref หรือเป็น video = เล่นได้ในแอป แสดง badge
                boolean canPlay = isVideo || !mref.isEmpty();
                h2.playBadge.setVisibility(canPlay ? View.VISIBLE : View.GONE);
                if (canPlay) {
                    String mtitle = p.optString("media_title", name);
                    // media_ref wins over the direct media_url when both exist.
                    View.OnClickListener open = v -> { if (!mref.isEmpty()) playRef(mref, mtitle); else openPlayer(mu, mtitle); };
                    h2.media.setOnClickListener(open); h2.playBadge.setOnClickListener(open);
                } else h2.media.setOnClickListener(null);
            }
            }

            // Captured by the listeners below, so each click uses this post's id and fields.
            final int pid = p.optInt("id");
            View.OnClickListener openComments = v -> {
                Intent it = new Intent(requireContext(), CommentsActivity.class);
                it.putExtra("post_id", pid); it.putExtra("post_name", name);
                it.putExtra("post_text", p.optString("text", ""));
                it.putExtra("post_time", fmt(p.optString("created_at", "")));
                it.putExtra("post_avatar", avatar); it.putExtra("post_color", color);
                startActivity(it);
            };
            h2.itemView.setOnClickListener(openComments);
            final String uPub = p.optString("user_public", "");
            if (!uPub.isEmpty()) {
                View.OnClickListener openProfile = v -> { Intent it = new Intent(requireContext(), UserProfileActivity.class); it.putExtra("user_public", uPub); startActivity(it); };
                h2.name.setOnClickListener(openProfile); h2.av.setOnClickListener(openProfile); h2.avImg.setOnClickListener(openProfile);
            } else { h2.name.setOnClickListener(null); h2.av.setOnClickListener(null); h2.avImg.setOnClickListener(null); }
            // ใช้ตำแหน่งปัจจุบันของการ์ด (เลื่อนได้หลังลบ/ตัดรายการ)
            h2.itemView.setOnLongClickListener(v -> { int cur = h2.getAdapterPosition(); showPostMenu(p, cur == RecyclerView.NO_POSITION ? i : cur, uPub); return true; });
            h2.cmt.setOnClickListener(openComments);
            // Initial label and color come from the liked flag in the post JSON.
            boolean liked = p.optBoolean("liked"); h2.like.setTag(p);
            h2.like.setText(liked ? "♥ ถูกใจแล้ว" : "♥ ถูกใจ");
            h2.like.setTextColor(Color.parseColor(liked ? "#ff5470" : "#C9CCD3"));
            // Each tap sends one like request; the liked flag and count from the response drive
            // the label, color and stats line, and are kept in p for when the card is bound again.
            // A holder bound to another post meanwhile (its tag) is left alone. On an exception the
            // card stays as it was.
            h2.like.setOnClickListener(v -> new Thread(() -> {
                try {
                    JSONObject body = new JSONObject(); body.put("post_id", pid);
                    JSONObject r = Api.postJson("/api/post-like.php", body);
                    boolean nl = r.optBoolean("liked"); int nc = r.optInt("likes");
                    ui(() -> { try { p.put("liked", nl); p.put("likes", nc); } catch (Exception ignored) {}
                        if (h2.like.getTag() != p) return;
                        h2.like.setText(nl ? "♥ ถูกใจแล้ว" : "♥ ถูกใจ");
                        h2.like.setTextColor(Color.parseColor(nl ? "#ff5470" : "#C9CCD3"));
                            h2.stats.setText("♥ " + nc + " · " + p.optInt("comments") + " ความคิดเห็น");
                        });
                } catch (Exception e) {}
            }).start());
        }
    }
}
