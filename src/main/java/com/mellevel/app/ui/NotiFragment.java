/*
 * Builds a scrolling notifications screen entirely in code. load fetches three JSON endpoints one
 * after another on a worker thread, then render rebuilds the vertical root layout. It shows a
 * horizontal row of newest series posters, up to eight upcoming matches, and the user's
 * notifications. head and muted create the section titles and the grey placeholder lines. Any
 * failing request replaces the whole content with one error line.
 */
package com.mellevel.app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.mellevel.app.net.Api;

import org.json.JSONArray;
import org.json.JSONObject;

/** แจ้งเตือน: หนังอัปเดตใหม่ + คู่ที่จะถ่ายทอดสด + การแจ้งเตือนของคุณ */
public class NotiFragment extends Fragment {

    private LinearLayout root;
    /**
     * Set in onCreateView before anything else; dp multiplies by it, so it must be set before any
     * view is sized.
     */
    private float density;

    /**
     * Same guard as the catalog screen: the task is dropped without an activity or once the
     * fragment is detached, and exceptions are swallowed.
     */
    private void ui(Runnable r) {
        FragmentActivity a = getActivity(); if (a == null) return;
        a.runOnUiThread(() -> { if (isAdded() && getActivity() != null) { try { r.run(); } catch (Throwable ignored) {} } });
    }

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle s) {
        density = getResources().getDisplayMetrics().density;
        ScrollView sv = new ScrollView(requireContext());
        sv.setBackgroundColor(0xFF0D0E12);
        root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(12), dp(12), dp(12), dp(24));
        sv.addView(root);
        // Loading starts before the view is returned. render runs later through ui, after root
        // already exists.
        load();
        return sv;
    }

    private void load() {
        new Thread(() -> {
            try {
                // Requests run in sequence. If any one throws, none of the sections render and
                // only the error text appears.
                JSONObject series = Api.getJson("/api/movies.php?type=vseries&page=1&limit=10&sort=new");
                JSONObject live = Api.getJson("/api/sports.php?action=livescore");
                JSONObject noti = Api.getJson("/api/notifications.php");
                JSONArray s = Api.arr(series, "data");
                JSONArray matches = Api.arr(live, "matches");
                JSONArray n = Api.arr(noti, "notifications");
                ui(() -> render(s, matches, n));
            } catch (Exception e) {
                ui(() -> {
                    root.removeAllViews();
                    TextView t = new TextView(requireContext());
                    t.setText("โหลดการแจ้งเตือนไม่ได้: " + e.getMessage());
                    t.setTextColor(0xFFA3A3AD);
                    root.addView(t);
                });
            }
        }).start();
    }

    private void render(JSONArray series, JSONArray live, JSONArray noti) {
        // Clearing first makes each render replace the previous content instead of appending to
        // it.
        root.removeAllViews();

        // หนังอัปเดตใหม่
        root.addView(head("🎬 หนังอัปเดตใหม่"));
        LinearLayout row = new LinearLayout(requireContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < series.length(); i++) {
            JSONObject it = series.optJSONObject(i);
            if (it == null) continue;
            LinearLayout cell = new LinearLayout(requireContext());
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setPadding(0, 0, dp(8), 0);
            ImageView img = new ImageView(requireContext());
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(dp(74), dp(100));
            img.setLayoutParams(ip);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            String u = it.optString("image", "");
            // Entries with an empty image keep a blank 74×100 dp cell. Loaded posters are decoded
            // at 160×230 dp and cropped to fit.
            if (!u.isEmpty()) Glide.with(img).load(Api.imgProxy(u)).override(dp(160), dp(230)).centerCrop().into(img);
            TextView t = new TextView(requireContext());
            t.setText(it.optString("title", ""));
            t.setTextSize(9.5f);
            t.setTextColor(0xFFC9CCD3);
            t.setMaxLines(2);
            cell.addView(img); cell.addView(t);
            row.addView(cell);
        }
        HorizontalScrollView hs = new HorizontalScrollView(requireContext());
        hs.setHorizontalScrollBarEnabled(false);
        hs.addView(row);
        root.addView(hs);

        // คู่ที่จะถ่ายทอดสด
        root.addView(head("⚽ กีฬาที่จะถ่ายทอดสด"));
        int shown = 0;
        // Stops after 8 shown matches. Entries that SportFragment.isUpcoming rejects are skipped
        // and do not count toward the limit.
        for (int i = 0; i < live.length() && shown < 8; i++) {
            JSONObject m = live.optJSONObject(i);
            if (m == null || !SportFragment.isUpcoming(m)) continue;
            shown++;
            TextView t = new TextView(requireContext());
            long ts = m.optLong("ts");
            t.setText(SportFragment.time(ts) + "  " + m.optString("home") + " vs " + m.optString("away")
                    + "\n" + m.optString("league", "") + (m.optInt("streams") > 0 ? " · มีถ่ายทอด" : ""));
            t.setTextColor(0xFFE9EAEE);
            t.setTextSize(12.5f);
            t.setPadding(0, dp(8), 0, dp(8));
            root.addView(t);
        }
        if (shown == 0) root.addView(muted("วันนี้ไม่มีคู่ที่กำลังจะแข่ง"));

        // การแจ้งเตือนของคุณ
        root.addView(head("การแจ้งเตือนของคุณ"));
        // The placeholder depends only on the array length, so an array holding only non-object
        // entries shows the header with nothing under it.
        if (noti.length() == 0) root.addView(muted("ยังไม่มีการแจ้งเตือน"));
        else {
            for (int i = 0; i < noti.length(); i++) {
                JSONObject m = noti.optJSONObject(i);
                if (m == null) continue;
                TextView t = new TextView(requireContext());
                // Uses "text", falling back to "title", then to the generic label.
                t.setText("🔔 " + m.optString("text", m.optString("title", "แจ้งเตือน")));
                t.setTextColor(0xFFC9CCD3);
                t.setTextSize(12.5f);
                t.setPadding(0, dp(7), 0, dp(7));
                root.addView(t);
            }
        }
    }

    private TextView head(String title) {
        TextView t = new TextView(requireContext());
        t.setText(title);
        t.setTextSize(15f);
        t.setTextColor(0xFFF2F2F2);
        t.setTypeface(t.getTypeface(), android.graphics.Typeface.BOLD);
        t.setPadding(0, dp(14), 0, dp(8));
        return t;
    }

    private TextView muted(String text) {
        TextView t = new TextView(requireContext());
        t.setText(text);
        t.setTextSize(12f);
        t.setTextColor(0xFF8B909A);
        t.setPadding(0, dp(4), 0, dp(10));
        return t;
    }

    /**
     * Relies on density cached in onCreateView; for example, 12 at density 3 gives 36 pixels.
     */
    private int dp(int v) { return Math.round(v * density); }
}
