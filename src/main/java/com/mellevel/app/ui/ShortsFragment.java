/*
 * Builds a full-screen vertical pager of blank black pages with one shared video view layered over
 * it, so swiping changes which series plays instead of moving a video. loadIds fetches the reel
 * feed on a background thread, keeps the numeric ids from refs shaped "vseries:ID", installs the
 * adapter and starts page 0; every later page change calls playPage. playPage fetches and caches
 * the series detail, picks a random episode from source_series and, on the UI thread, points the
 * single ExoPlayer at a proxied HLS source. The player exists from onCreateView until
 * onDestroyView and is only paused when the tab pauses or stops.
 */
package com.mellevel.app.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.mellevel.app.net.Api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * แท็บ "รีล": ดึงรายการ vseries จากฟีด reels → โหลดหน้า detail → สุ่มตอนจาก source_series
 * แต่ละหน้าเต็มจอ ปัดขึ้น/ลง เล่น HLS ผ่าน proxy
 */
public class ShortsFragment extends Fragment {

    /**
     * Series ids in page order; the adapter's item count reads this list, so it is only replaced
     * on the UI thread, right before a new adapter is set.
     */
    private final List<Integer> ids = new ArrayList<>();
    /**
     * Detail JSON keyed by series id, so returning to a page skips the detail request and only the
     * random episode pick is redone. Synchronized, as each page's worker thread reads and writes
     * it.
     */
    private final Map<Integer, JSONObject> cache = Collections.synchronizedMap(new HashMap<>());
    private final Random random = new Random();
    /**
     * The player is created in onCreateView and nulled in onDestroyView; queued UI work checks it
     * for null before use.
     */
    private ViewPager2 pager; private ExoPlayer player;
    private TextView titleView; private ProgressBar loading; private int curPage = 0;

    /** รัน UI เฉพาะเมื่อแท็บยังแนบอยู่กับแอป */
    private void ui(Runnable r) {
        // Skips the work when no activity is attached; the check inside the posted runnable covers
        // a detach between posting and running, and anything r throws is swallowed.
        FragmentActivity a = getActivity(); if (a == null) return;
        a.runOnUiThread(() -> {
            if (!isAdded() || getActivity() == null) return;
            try { r.run(); } catch (Throwable ignored) {}
        });
    }

    /**
     * Children stack in order: pager, then the video surface covering every page, then the title
     * and spinner drawn on top.
     */
    @Override public View onCreateView(LayoutInflater i, ViewGroup c, Bundle s) {
        FrameLayout root = new FrameLayout(requireContext());
        root.setBackgroundColor(0xFF000000);

        pager = new ViewPager2(requireContext());
        // Vertical orientation makes up/down swipes move between series.
        pager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
        root.addView(pager, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        PlayerView pv = new PlayerView(requireContext());
        pv.setUseController(false);
        root.addView(pv, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        titleView = new TextView(requireContext());
        titleView.setTextColor(0xFFFFFFFF); titleView.setTextSize(14);
        titleView.setShadowLayer(8, 0, 2, 0xFF000000);
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP);
        tp.topMargin = dp(40); tp.leftMargin = dp(14); tp.rightMargin = dp(14);
        root.addView(titleView, tp);

        loading = new ProgressBar(requireContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(42), dp(42), Gravity.CENTER);
        root.addView(loading, lp);

        // One player serves the whole tab; pages never get their own.
        player = new ExoPlayer.Builder(requireContext()).build();
        pv.setPlayer(player);

        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override public void onPageSelected(int pos) { curPage = pos; playPage(pos); }
        });

        // Runs after the player exists because its UI callback may call playPage, which uses the
        // player.
        loadIds();
        return root;
    }

    private void loadIds() {
        new Thread(() -> {
            try {
                // เก็บเฉพาะรายการที่ ref เป็นแบบ "vseries:ID"
                JSONArray items = Api.arr(Api.getJson("/api/reels.php?limit=15"), "items");
                List<Integer> found = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    String ref = items.getJSONObject(i).optString("ref", "");
                    if (ref.startsWith("vseries:")) {
                        // For "vseries:123", substring(8) drops the 8-character prefix and yields
                        // 123; a non-numeric tail throws, sending the whole load to the failure
                        // message.
                        found.add(Integer.parseInt(ref.substring(8)));
                    }
                }
                // The list swap and the new adapter happen in one UI step, so getItemCount never
                // sees a half-filled list.
                ui(() -> {
                    ids.clear(); ids.addAll(found);
                    pager.setAdapter(new PageAdapter());
                    if (!ids.isEmpty()) playPage(0);
                    else titleView.setText("ยังไม่มีหนังสั้นให้เล่น");
                });
            } catch (Exception e) { ui(() -> titleView.setText("โหลดหนังสั้นไม่ได้")); }
        }).start();
    }

    private void playPage(int pos) {
        // Ignores positions outside the current list, such as a callback arriving after the list
        // changed. A detail that arrives after the user swiped on to another page is not shown.
        if (pos < 0 || pos >= ids.size()) return;
        int id = ids.get(pos);
        // The spinner is shown before the fetch; the later outcomes each hide it again.
        loading.setVisibility(View.VISIBLE);
        new Thread(() -> {
            try {
                JSONObject mv = cache.get(id);
                // On a cache miss the detail is fetched; when the response holds key "0", the
                // first object of that array is used as the detail.
                if (mv == null) { mv = Api.getJson("/api/movies.php?action=detail&type=vseries&id=" + id);
                    if (mv.has("0")) mv = mv.getJSONArray("0").optJSONObject(0);
                    cache.put(id, mv); }
                // When source_series is empty, only the title and a no-video note are shown and
                // the player is left untouched.
                JSONArray ss = Api.arr(mv, "source_series");

                // สุ่มหนึ่งตอนจาก source_series มาเล่น
                if (ss.length() == 0) { JSONObject shown = mv; ui(() -> { if (pos != curPage) return; loading.setVisibility(View.GONE); titleView.setText(shown.optString("title","") + "\n(ยังไม่มีไฟล์วิดีโอ)"); }); return; }
                // With 5 episodes epIdx is 0 to 4; epIdx 2 is shown as "EP3 / 5".
                int epIdx = random.nextInt(ss.length());
                JSONObject ep = ss.getJSONObject(epIdx);
                String url = ep.optString("url", "");
                String t = mv.optString("title", "");
                int epNo = epIdx + 1; int total = ss.length();
                ui(() -> {
                    if (pos != curPage) return; // ปัดไปหน้าอื่นแล้ว
                    titleView.setText(t + "\nEP" + epNo + " / " + total + " · ปัดขึ้นเพื่อเรื่องถัดไป");
                    if (url.isEmpty()) { loading.setVisibility(View.GONE); return; }
                    // Every HLS request made through this factory, playlist and segments alike,
                    // carries this user agent and, when Api has one, the Cookie header.
                    DefaultHttpDataSource.Factory mds = new DefaultHttpDataSource.Factory().setUserAgent(Api.UA);
                    String ck = Api.cookieHeader();
                    if (!ck.isEmpty()) { Map<String, String> h = new HashMap<>(); h.put("Cookie", ck); mds.setDefaultRequestProperties(h); }
                    // The view may have been destroyed between posting and running, leaving the
                    // player released and null.
                    if (player == null) return;
                    MediaItem mi = MediaItem.fromUri(Api.hlsProxy(url));
                    try {
                        // Setting a new media source replaces what was playing, so each swipe
                        // stops the previous series.
                        player.setMediaSource(new HlsMediaSource.Factory(mds).createMediaSource(mi));
                        player.prepare(); player.play();
                    } catch (Throwable ignored) {}
                    loading.setVisibility(View.GONE);
                });
            } catch (Exception e) { ui(() -> loading.setVisibility(View.GONE)); }
        }).start();
    }

    /**
     * Converts dp to pixels; at density 2.75, dp(40) gives 110.
     */
    private int dp(int d) { return Math.round(d * getResources().getDisplayMetrics().density); }

    /**
     * Pages are empty black frames; what is visible comes from the overlaid player and title, so
     * binding has nothing to do.
     */
    private class PageAdapter extends RecyclerView.Adapter<PageAdapter.VH> {
        @Override public VH onCreateViewHolder(ViewGroup p, int t) {
            FrameLayout fl = new FrameLayout(requireContext());
            fl.setLayoutParams(new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            fl.setBackgroundColor(0xFF000000);
            return new VH(fl);
        }
        @Override public void onBindViewHolder(VH h, int pos) {}
        @Override public int getItemCount() { return ids.size(); }
        class VH extends RecyclerView.ViewHolder { VH(View v) { super(v); } }
    }

    /**
     * The player is only paused here and is not resumed by this class.
     */
    @Override public void onPause() { super.onPause(); try { if (player != null) player.pause(); } catch (Throwable ignored) {} }
    @Override public void onStop() { super.onStop(); try { if (player != null) player.pause(); } catch (Throwable ignored) {} }
    @Override public void onDestroyView() {
        super.onDestroyView();
        // Release frees the decoder; nulling it lets pending UI callbacks see that it is gone.
        if (player != null) { try { player.release(); } catch (Throwable ignored) {} player = null; }
        pager = null;
    }
}
