/*
 * Drives the football tab against the site stub. open() logs in and waits for the match list.
 * row() then lays the list out and finds a bound row by its home team, so each test can read or
 * click that row's texts. The tests check the list order and the countdown text, and that
 * countdowns keep ticking after a pause and resume. They also check that the play button starts a
 * player or shows a toast, and that favourite, share and reminder clicks change Site.db and the
 * row.
 */
package com.mellevel.app;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stub.Site;

/** Job 20: football, live then upcoming, streams, favourites, sharing to the feed and reminders. */
public class SportTest extends SiteTest {

    /**
     * The match list. open(), or a test itself, must set it before row() or homes() is called.
     */
    private RecyclerView list;

    private View row(String home) {
        // A height spec of 0 is UNSPECIFIED mode, so the list is measured at an exact 1080 px
        // width with no height limit. It is then laid out, which binds rows before the scan.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0);
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.m_home)).getText().toString().equals(home)) return list.getChildAt(i);
        // fail throws an AssertionError, so the null return below is never reached.
        fail("no match " + home);
        return null;
    }

    private String homes() {
        // This call is made for its layout and to assert that this row is bound. The home names
        // are then joined in screen order, each followed by '|'.
        row("ลิเวอร์พูล");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) sb.append(((TextView) list.getChildAt(i).findViewById(R.id.m_home)).getText()).append('|');
        return sb.toString();
    }

    private String text(View row, int id) { return ((TextView) row.findViewById(id)).getText().toString(); }

    private void open() throws Exception {
        loginOwner();
        list = first(tab(R.id.nav_sport), RecyclerView.class);
        waitFor("the matches", () -> list.getAdapter().getItemCount() > 0);
    }

    @Test public void liveFirstThenUpcomingByKickoffAndFinishedLeftOut() throws Exception {
        open();
        assertEquals("ลิเวอร์พูล|มิลาน|บุรีรัมย์|บาร์เซโลนา|", homes());
        View live = row("ลิเวอร์พูล");
        assertEquals("1 - 0", text(live, R.id.m_vs));
        assertEquals("● กำลังถ่ายทอดสด", text(live, R.id.m_state));
        assertEquals("▶", text(live, R.id.m_play));
        View soon = row("บุรีรัมย์");
        assertEquals("VS", text(soon, R.id.m_vs));
        // The state must show the kickoff time and a countdown between 01:20:00 and 01:39:59,
        // which leaves room for time passing before the check.
        assertTrue(text(soon, R.id.m_state), text(soon, R.id.m_state).matches("เตะ \\d\\d:\\d\\d น. · อีก 01:[23]\\d:\\d\\d"));
        String before = text(soon, R.id.m_state);
        // row() is called again on each poll because the row may be rebound; only a changed text
        // shows the countdown is being updated.
        waitFor("the countdown to tick", () -> !before.equals(text(row("บุรีรัมย์"), R.id.m_state)));
    }

    @Test public void countdownsGoOnWhenTheAppComesBack() throws Exception {
        loginOwner();
        // Builds its own activity instead of calling open(), so this controller can later be
        // paused, stopped and resumed.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ((BottomNavigationView) c.get().findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_sport);
        settle(100);
        list = first(c.get().getSupportFragmentManager().findFragmentById(R.id.container).getView(), RecyclerView.class);
        waitFor("the matches", () -> list.getAdapter().getItemCount() > 0);
        c.pause().stop().start().resume();
        String before = text(row("บุรีรัมย์"), R.id.m_state);
        waitFor("the countdown to tick", () -> !before.equals(text(row("บุรีรัมย์"), R.id.m_state)));
    }

    @Test public void playsALiveStreamAndSaysWhenThereIsNone() throws Exception {
        open();
        row("ลิเวอร์พูล").findViewById(R.id.m_play).performClick();
        Intent play = nextStarted();
        // The play button must start an activity that carries the stream URL and a "home vs away"
        // title.
        assertEquals("https://app.example/files/hls/index.m3u8", play.getStringExtra("url"));
        assertEquals("ลิเวอร์พูล vs เชลซี", play.getStringExtra("title"));
        row("มิลาน").findViewById(R.id.m_play).performClick();
        waitFor("no stream", () -> "คู่นี้ยังไม่มีลิงก์ถ่ายทอดสด".equals(toast()));
    }

    @Test public void savesSharesAndTogglesTheReminder() throws Exception {
        open();
        row("บาร์เซโลนา").findViewById(R.id.m_like).performClick();
        waitFor("the favourite", () -> "บันทึกในรายการโปรด ♥".equals(toast()));
        // Reads the favourites stored by the site directly. The newest entry is last, and it must
        // hold type sport, the match id and the title.
        JSONArray favs = Site.db.getJSONArray("favorites");
        JSONObject f = favs.getJSONObject(favs.length() - 1);
        assertEquals("sport:102 บาร์เซโลนา vs เรอัล มาดริด", f.getString("item_type") + ":" + f.getInt("item_id") + " " + f.getString("title"));

        row("ลิเวอร์พูล").findViewById(R.id.m_share).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        first(d.getWindow().getDecorView(), EditText.class).setText("ใครดูบ้าง");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the share", () -> "แชร์ลงฟีดแล้ว ✓".equals(toast()));
        JSONArray posts = Site.db.getJSONArray("posts");
        JSONObject p = posts.getJSONObject(posts.length() - 1);
        // The post text must be the typed comment, a blank line, then the league, both teams and
        // the kickoff time.
        assertTrue(p.getString("text"), p.getString("text").matches("ใครดูบ้าง\n\n⚽ พรีเมียร์ลีก: ลิเวอร์พูล vs เชลซี · เตะ \\d\\d:\\d\\d น."));
        assertEquals("sport", p.getString("category"));
        View card = FeedTest.card(FeedTest.wholeFeedOf(this, 16), "ใครดูบ้าง");
        assertEquals("สมชาย", ((TextView) card.findViewById(R.id.p_name)).getText().toString());

        TextView bell = row("บุรีรัมย์").findViewById(R.id.m_play);
        assertEquals("🔔", bell.getText().toString());
        // Bell text and toasts are checked straight after each click, without waitFor, so the
        // reminder must toggle on the click itself. It switches between 🔔 and ✓ each time.
        bell.performClick();
        assertEquals("✓", bell.getText().toString());
        assertEquals("ตั้งเตือนแล้ว: บุรีรัมย์ vs ท่าเรือ", toast());
        bell.performClick();
        assertEquals("🔔", bell.getText().toString());
        assertEquals("ปิดการแจ้งเตือน", toast());
    }
}
