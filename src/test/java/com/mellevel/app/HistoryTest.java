/*
 * Covers watch history end to end. A film played from search is recorded, HistoryActivity lists
 * it, replays it on a tap and empties after confirmation. The static WatchHistory add, list and
 * openRef are then checked directly for order, the size limit and the cases that start nothing.
 */
package com.mellevel.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 15: watch history lists what a play recorded, opens an entry and is cleared. */
public class HistoryTest extends SiteTest {

    private static RecyclerView grid(android.app.Activity a) {
        RecyclerView rv = first(a.getWindow().getDecorView(), RecyclerView.class);
        // Lays the first RecyclerView in the window out at 1080 by 3000 so its children exist for
        // clicks and counts.
        rv.measure(0, 0); rv.layout(0, 0, 1080, 3000);
        return rv;
    }

    @Test public void listsWhatAPlayRecordedOpensItAndClears() throws Exception {
        loginOwner();
        // A film played from search is recorded.
        SearchActivity s = start(SearchActivity.class);
        ((EditText) s.findViewById(R.id.s_query)).setText("ทะเลสาบสีคราม");
        RecyclerView results = s.findViewById(R.id.s_list);
        waitFor("the result", () -> results.getAdapter().getItemCount() == 1);
        results.measure(0, 0); results.layout(0, 0, 1080, 2000);
        // Tapping the single result starts the player and, as checked below, records the film in
        // history.
        results.getChildAt(0).performClick();
        assertEquals(PlayerActivity.class.getName(), nextStarted().getComponent().getClassName());

        HistoryActivity h = start(HistoryActivity.class);
        assertTrue(texts(h).contains("ทะเลสาบสีคราม"));
        shadowOf(app).clearNextStartedActivities();
        // The newest entry is the first child, here the film just played.
        grid(h).getChildAt(0).performClick();
        Intent play = nextStarted();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("https://app.example/files/hls/index.m3u8", play.getStringExtra("url"));
        assertEquals("ทะเลสาบสีคราม", play.getStringExtra("title"));

        find(h.getWindow().getDecorView(), "ล้าง").performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming clears the history, and the short settle lets the emptied list and its empty
        // text appear.
        settle(50);
        assertEquals(0, grid(h).getAdapter().getItemCount());
        assertTrue(texts(h).contains("ยังไม่มีประวัติการดู"));
        assertTrue(WatchHistory.list(app).isEmpty());
    }

    @Test public void historyKeepsEachRefOnceNewestFirstAndAtMostSixty() throws Exception {
        WatchHistory.add(app, "movie:1", "a", "");
        WatchHistory.add(app, "movie:2", "b", "");
        // Adding an existing ref replaces it. There are still two entries, and the newer title and
        // image move to the front.
        WatchHistory.add(app, "movie:1", "a2", "/p.png");
        assertEquals(2, WatchHistory.list(app).size());
        assertEquals("movie:1 a2 /p.png", WatchHistory.list(app).get(0).ref + " " + WatchHistory.list(app).get(0).title + " " + WatchHistory.list(app).get(0).image);
        // After 70 more adds only the 60 newest remain, anime:169 first and anime:110 last, so
        // both movies and anime:100 to 109 are dropped.
        for (int i = 0; i < 70; i++) WatchHistory.add(app, "anime:" + (100 + i), "", "");
        assertEquals(60, WatchHistory.list(app).size());
        assertEquals("anime:169", WatchHistory.list(app).get(0).ref);
        assertEquals("anime:110", WatchHistory.list(app).get(59).ref);
    }

    @Test public void openRefWithoutAnIdOrASourceStartsNothing() throws Exception {
        loginOwner();
        // The non-numeric id makes no lookup, while the film without video and the match without
        // streams make one each. That gives exactly 2 requests under /api/, and none of the three
        // starts an activity.
        WatchHistory.openRef(app, "movie:abc", "x");
        WatchHistory.openRef(app, "movie:3", "ทะเลทรายไร้เงา"); // a film without video
        WatchHistory.openRef(app, "sport:102", "บาร์เซโลนา vs เรอัล มาดริด"); // a match without streams
        waitFor("the lookups", () -> requests("GET /api/").size() == 2);
        settle(300);
        assertNull(shadowOf(app).getNextStartedActivity());
        // A match that cannot play is still recorded as the newest entry.
        assertEquals("sport:102", WatchHistory.list(app).get(0).ref);
    }
}
