/*
 * Shows a pull-to-refresh list of football matches from the livescore endpoint, keeping only live
 * matches followed by upcoming ones sorted by kickoff time. load fetches on a background thread
 * and swaps the list on the UI thread; binding a row records in bound the kickoff timestamp of
 * rows that still count down. A main-thread ticker runs every second over bound to refresh those
 * countdowns; it is started in onCreateView and onStart and cleared in onStop and onDestroyView,
 * which also forgets the bound rows. Row buttons open a stream, save a favourite, share a feed
 * post or toggle a reminder flag on the button.
 */
package com.mellevel.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.mellevel.app.PlayerActivity;
import com.mellevel.app.R;
import com.mellevel.app.net.Api;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** แท็บ "นัดบอล" — โชว์เฉพาะบอล LIVE/กำลังเริ่ม/นัดใหม่ พร้อมเวลาและตัวนับถอยหลัง */
public class SportFragment extends Fragment {

    /**
     * Live matches first, then upcoming ones; only replaced on the UI thread.
     */
    private final List<JSONObject> items = new ArrayList<>();
    private SwipeRefreshLayout refresh; private Adapter adapter;
    private final Handler ticker = new Handler(Looper.getMainLooper());
    /**
     * Maps each bound holder to its kickoff in seconds, with 0 marking live rows; identity keys
     * keep every holder a distinct entry.
     */
    private final Map<Holder, Long> bound = new IdentityHashMap<>();
    /**
     * Reposts itself every second, so it keeps running until the handler's callbacks are removed.
     */
    private final Runnable tick = new Runnable() { @Override public void run() {
        for (Map.Entry<Holder, Long> e : bound.entrySet()) {
            Holder h = e.getKey(); long ts = e.getValue();
            // Skips live rows, rows without a kickoff time and state views that are not on screen.
            if (ts <= 0 || h.state == null || !h.state.isShown()) continue;
            String s = "เตะ " + time(ts) + " น. · อีก " + countdown(ts);
            // Text is only set when it changed, avoiding needless relayouts.
            if (!s.contentEquals(h.state.getText())) h.state.setText(s);
        }
        ticker.postDelayed(this, 1000);
    }};

    private int dp(int d) { return Math.round(d * getResources().getDisplayMetrics().density); }

    /** รัน UI เฉพาะเมื่อแท็บยังแนบอยู่กับแอป */
    private void ui(Runnable r) {
        // Skips the work when no activity is attached; the inner check covers a detach before the
        // runnable runs, and anything r throws is swallowed.
        FragmentActivity a = getActivity(); if (a == null) return;
        a.runOnUiThread(() -> {
            if (!isAdded() || getActivity() == null) return;
            try { r.run(); } catch (Throwable ignored) {}
        });
    }

    @Override public View onCreateView(LayoutInflater i, ViewGroup c, Bundle s) {
        refresh = new SwipeRefreshLayout(requireContext());
        RecyclerView rv = new RecyclerView(requireContext());
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new Adapter();
        rv.setAdapter(adapter);
        refresh.addView(rv);
        // Pulling down runs the same load again.
        refresh.setOnRefreshListener(this::load);
        load();
        ticker.post(tick);
        return refresh;
    }

    /**
     * Stops the ticker once the tab is no longer visible, and starts it again over the same bound
     * rows when it is.
     */
    @Override public void onStart() { super.onStart(); ticker.removeCallbacksAndMessages(null); ticker.post(tick); }
    @Override public void onStop() { super.onStop(); ticker.removeCallbacksAndMessages(null); }
    @Override public void onDestroyView() {
        super.onDestroyView();
        ticker.removeCallbacksAndMessages(null); bound.clear();
    }

    private void load() {
        // The spinner is turned off on both the success and failure paths below.
        refresh.setRefreshing(true);
        new Thread(() -> {
            try {
                JSONObject r = Api.getJson("/api/sports.php?action=livescore");
                JSONArray arr = Api.arr(r, "matches");
                List<JSONObject> live = new ArrayList<>();
                List<JSONObject> next = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject m = arr.getJSONObject(i);
                    // A non-live match is kept only if isUpcoming accepts it; finished or other
                    // states are dropped.
                    if (isLive(m.optString("status"))) live.add(m);
                    else if (isUpcoming(m)) next.add(m);
                }
                // Upcoming matches sort by ascending ts; live matches keep the server's order.
                Collections.sort(next, (a, b) -> Long.compare(a.optLong("ts"), b.optLong("ts")));
                ui(() -> {
                    items.clear(); items.addAll(live); items.addAll(next);
                    adapter.notifyDataSetChanged(); refresh.setRefreshing(false);
                    Log.d("MelleVel", "sport items=" + items.size()
                        + " live=" + live.size() + " soon=" + next.size());
                });
            } catch (Exception e) { ui(() -> refresh.setRefreshing(false)); }
        }).start();
    }

    static boolean isLive(String st) {
        // Case-insensitive, with null treated as empty; "inplay_2nd" becomes "INPLAY_2ND" and
        // counts as live, while "FT" does not.
        String s = st == null ? "" : st.toUpperCase(Locale.US);
        return s.startsWith("INPLAY") || s.equals("LIVE") || s.equals("1H") || s.equals("2H")
            || s.equals("HT") || s.equals("ET") || s.equals("PEN");
    }

    static boolean isUpcoming(JSONObject match) {
        String s = match.optString("status").toUpperCase(Locale.US);
        // An empty status, "NS" or "NOT_STARTED" counts as not yet started.
        boolean initial = s.isEmpty() || s.equals("NS") || s.equals("NOT_STARTED");
        // ts is in seconds, scaled to milliseconds; a not-started match that kicked off 5 hours
        // ago still shows, one from 7 hours ago does not, and a missing ts (0) is excluded.
        return initial && match.optLong("ts") * 1000 > System.currentTimeMillis() - 6 * 3600_000L;
    }

    /**
     * Formats Unix seconds as HH:mm in Asia/Bangkok time whatever the device zone; ts of 0 or less
     * gives an empty string.
     */
    static String time(long ts) {
        if (ts <= 0) return "";
        SimpleDateFormat f = new SimpleDateFormat("HH:mm", new Locale("th", "TH"));
        f.setTimeZone(TimeZone.getTimeZone("Asia/Bangkok"));
        return f.format(new Date(ts * 1000));
    }

    /**
     * Seconds until kickoff: 3725 gives h=1, m=2, s=5, shown as "01:02:05"; 125 gives "02:05" with
     * no hour part; zero or less gives the starting-soon text.
     */
    static String countdown(long ts) {
        if (ts <= 0) return "--:--:--";
        long d = ts - System.currentTimeMillis() / 1000;
        if (d <= 0) return "กำลังจะเริ่ม";
        long h = d / 3600, m = d % 3600 / 60, s = d % 60;
        return (h > 0 ? String.format(Locale.US, "%02d:", h) : "") + String.format(Locale.US, "%02d:%02d", m, s);
    }

    private class Adapter extends RecyclerView.Adapter<Holder> {
        @Override public Holder onCreateViewHolder(ViewGroup p, int t) {
            return new Holder(getLayoutInflater().inflate(R.layout.item_match, p, false));
        }
        @Override public void onBindViewHolder(Holder h, int pos) {
            JSONObject m = items.get(pos);
            boolean live = isLive(m.optString("status"));
            long ts = m.optLong("ts");
            // League falls back to league_th, then to a default label.
            h.league.setText(m.optString("league", m.optString("league_th", "ฟุตบอล")));
            h.home.setText(m.optString("home", "เจ้าบ้าน"));
            h.away.setText(m.optString("away", "ทีมเยือน"));
            String hl = m.optString("home_logo", ""), al = m.optString("away_logo", "");
            // When a logo is missing the image is cleared, so a recycled row never shows the
            // previous match's logo.
            if (!hl.isEmpty()) Glide.with(h.hlogo).load(hl).override(dp(80), dp(80)).centerCrop().into(h.hlogo);
            else h.hlogo.setImageDrawable(null);
            if (!al.isEmpty()) Glide.with(h.alogo).load(al).override(dp(80), dp(80)).centerCrop().into(h.alogo);
            else h.alogo.setImageDrawable(null);

            // แสดงสกอร์เฉพาะนัดที่สถานะกำลังแข่ง
            if (live && m.has("home_score") && !m.isNull("home_score")) {
                h.vs.setText(m.optInt("home_score") + " - " + m.optInt("away_score"));
                h.state.setText("● กำลังถ่ายทอดสด");
                h.state.setTextColor(0xFFFF6B6B);
            } else {
                h.vs.setText("VS");
                h.state.setText(ts > 0 ? "เตะ " + time(ts) + " น. · อีก " + countdown(ts)
                    : "ยังไม่กำหนดเวลา");
                h.state.setTextColor(0xFF9AA0AB);
            }

            // The play button opens the stream for live matches and toggles the reminder flag for
            // the rest; its label is set to match.
            h.play.setOnClickListener(v -> {
                if (live) playMatch(m.optInt("id"));
                else toggleNotify(h, m.optInt("id"), m.optString("home") + " vs " + m.optString("away"));
            });
            h.play.setText(live ? "▶" : "🔔"); h.play.setTag(null); // เตือนปิดตามป้าย
            h.like.setOnClickListener(v -> like(m.optInt("id"), m.optString("home") + " vs " + m.optString("away")));
            h.share.setOnClickListener(v -> share(m));
            // Registers the row with the ticker; live rows are stored as 0 so the ticker skips
            // them.
            bound.put(h, live ? 0L : ts);
        }
        @Override public int getItemCount() { return items.size(); }
        /**
         * Removing the recycled holder stops the ticker writing an old match's countdown into a
         * reused row.
         */
        @Override public void onViewRecycled(Holder h) { bound.remove(h); super.onViewRecycled(h); }
    }

    private static class Holder extends RecyclerView.ViewHolder {
        TextView league, home, away, vs, state, play, like, share; ImageView hlogo, alogo;
        Holder(View v) {
            super(v);
            league = v.findViewById(R.id.m_league); home = v.findViewById(R.id.m_home);
            away = v.findViewById(R.id.m_away); vs = v.findViewById(R.id.m_vs);
            state = v.findViewById(R.id.m_state); play = v.findViewById(R.id.m_play);
            like = v.findViewById(R.id.m_like); share = v.findViewById(R.id.m_share);
            hlogo = v.findViewById(R.id.m_hlogo); alogo = v.findViewById(R.id.m_away_logo);
        }
    }

    /**
     * Fetches the match's streams and opens the first stream's url in PlayerActivity with a "home
     * vs away" title; with no streams a toast is shown instead.
     */
    private void playMatch(int id) {
        new Thread(() -> {
            try {
                JSONObject r = Api.getJson("/api/sports.php?action=stream&id=" + id);
                JSONArray st = Api.arr(r, "streams");
                String url = st.length() > 0 ? st.getJSONObject(0).optString("url") : "";
                ui(() -> {
                    if (url.isEmpty()) { toast("คู่นี้ยังไม่มีลิงก์ถ่ายทอดสด"); return; }
                    Intent it = new Intent(requireContext(), PlayerActivity.class);
                    it.putExtra("url", url);
                    it.putExtra("title", r.optString("home") + " vs " + r.optString("away"));
                    startActivity(it);
                });
            } catch (Exception e) { ui(() -> toast("โหลดสตรีมไม่สำเร็จ")); }
        }).start();
    }

    /**
     * Saves the match as a favourite of type "sport" with an empty image; failures are silently
     * ignored.
     */
    private void like(int id, String title) {
        new Thread(() -> {
            try {
                JSONObject b = new JSONObject();
                b.put("id", id); b.put("type", "sport"); b.put("title", title); b.put("image", "");
                Api.postJson("/api/favorites.php", b);
                ui(() -> toast("บันทึกในรายการโปรด ♥"));
            } catch (Exception ignored) {}
        }).start();
    }

    /** แชร์คู่บอลเป็นโพสต์ฟีด */
    private void share(JSONObject m) {
        // Asks for an optional message before posting the match summary to the feed.
        EditText et = new EditText(requireContext());
        et.setHint("เขียนคำอธิบายก่อนแชร์…");
        et.setTextColor(0xFFF2F2F2); et.setHintTextColor(0xFFA3A3AD);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        et.setPadding(pad, pad, pad, pad);
        new MaterialAlertDialogBuilder(requireContext()).setTitle("แชร์ลงฟีด").setView(et)
            .setNegativeButton("ยกเลิก", null)
            .setPositiveButton("แชร์เลย", (d, w) -> {
                String msg = et.getText().toString().trim();
                String base = "⚽ " + m.optString("league", "ฟุตบอล") + ": "
                    + m.optString("home") + " vs " + m.optString("away")
                    + (m.optLong("ts") > 0 ? " · เตะ " + time(m.optLong("ts")) + " น." : "");
                // With message "Big game", the post text is "Big game", a blank line, then the
                // summary; an empty message posts the summary alone.
                String text = msg.isEmpty() ? base : (msg + "\n\n" + base);
                new Thread(() -> {
                    try {
                        JSONObject b = new JSONObject();
                        b.put("text", text); b.put("category", "sport");
                        b.put("media_url", ""); b.put("media_type", "");
                        Api.postJson("/api/posts.php", b);
                        ui(() -> toast("แชร์ลงฟีดแล้ว ✓"));
                    } catch (Exception e) { ui(() -> toast("แชร์ไม่สำเร็จ")); }
                }).start();
            }).show();
    }

    /** สลับสถานะเตือนของคู่ที่ยังไม่เริ่ม เก็บสถานะไว้ใน tag ของปุ่ม */
    private void toggleNotify(Holder h, int id, String title) {
        // A null tag means off; this method only flips the tag, label and toast and sends nothing
        // to the server.
        boolean on = h.play.getTag() != null && (Boolean) h.play.getTag();
        h.play.setTag(!on); h.play.setText(!on ? "✓" : "🔔");
        toast(!on ? "ตั้งเตือนแล้ว: " + title : "ปิดการแจ้งเตือน");
    }

    /**
     * Uses requireContext, so it is only called from click handlers or from ui runnables that have
     * already checked attachment.
     */
    private void toast(String m) { Toast.makeText(requireContext(), m, Toast.LENGTH_SHORT).show(); }
}
