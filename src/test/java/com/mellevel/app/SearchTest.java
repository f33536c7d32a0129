/*
 * Types queries into SearchActivity and reads the visible list and hint texts, with the request
 * log that Site keeps. Each call to type clears the log first, so the requests counted afterwards
 * belong to that query alone. Clicks on laid-out results check the refusal toast, the started
 * player intent and the WatchHistory record.
 */
package com.mellevel.app;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

/** Job 17: searching films, series and anime as you type. */
public class SearchTest extends SiteTest {

    /**
     * Set by each test before it calls type.
     */
    private SearchActivity search;

    /**
     * Returns the list texts and the hint texts joined by "#", so an empty list leaves nothing
     * before the "#" and an absent hint leaves nothing after it.
     */
    private String type(String q) {
        stub.Site.requests.clear();
        ((EditText) search.findViewById(R.id.s_query)).setText(q);
        // Gives the search time to begin, so the loading check below does not pass before the
        // loading view has ever shown.
        settle(300);
        waitFor("the search", () -> search.findViewById(R.id.s_loading).getVisibility() != View.VISIBLE);
        return texts(search.findViewById(R.id.s_list)) + "#" + texts(search.findViewById(R.id.s_hint));
    }

    @Test public void searchesAllThreeKindsAsYouType() throws Exception {
        loginOwner();
        search = start(SearchActivity.class);
        assertEquals("ทะเลสาบสีคราม\nหนัง · 2024\nทะเลทรายไร้เงา\nหนัง · 2023\nทะเลสาบแห่งรัก\nvseries · 2024 · 8 ตอน\nทะเลดาว\nอนิเมะ · 2021 · 12 ตอน\n#",
                type("ทะเล"));
        // One search request per kind: film, series and anime.
        assertEquals(3, requests("GET /api/movies.php?action=search").size());
        // The third request is the anime search, with the query percent-encoded as UTF-8 and a
        // limit of 8.
        assertTrue(requests("GET /api/movies.php").get(2).endsWith("type=anime&q=%E0%B8%97%E0%B8%B0%E0%B9%80%E0%B8%A5&limit=8"));

        assertTrue(type("ท").startsWith("ทะเลสาบสีคราม")); // one letter: not searched, the results stay
        assertTrue(stub.Site.requests.isEmpty());
        assertEquals("#ไม่พบ “zzzz”\nลองพิมพ์ชื่อให้สั้นลง หรือสะกดแบบอื่น\n", type("zzzz"));
        assertEquals("#ค้นหาอะไรดี?\nพิมพ์ชื่อหนัง อนิเมะ หรือซีรีส์ที่อยากดู\n", type(""));
    }

    @Test public void aTitleWithoutVideoIsRefusedButRecorded() throws Exception {
        loginOwner();
        search = start(SearchActivity.class);
        type("ทะเลทราย");
        RecyclerView rv = search.findViewById(R.id.s_list);
        // RecyclerView creates its item views only during layout, so the list is laid out at a
        // fixed size before its first child is clicked.
        rv.measure(0, 0); rv.layout(0, 0, 1080, 2000);
        rv.getChildAt(0).performClick();
        waitFor("the refusal", () -> "เรื่องนี้ยังไม่มีไฟล์วิดีโอ".equals(toast()));
        // The refused title is still written to WatchHistory, newest first, as kind:id.
        assertEquals("movie:3", WatchHistory.list(app).get(0).ref);
    }

    @Test public void aSeriesPlaysItsFirstEpisode() throws Exception {
        loginOwner();
        // titles[4] in the seed data is the series found below. Giving its first episode a url
        // lets the click start the player.
        stub.Site.db.getJSONArray("titles").getJSONObject(4).getJSONArray("source_series").getJSONObject(0).put("url", "/files/ep1.m3u8");
        search = start(SearchActivity.class);
        type("รักข้ามภพ");
        RecyclerView rv = search.findViewById(R.id.s_list);
        rv.measure(0, 0); rv.layout(0, 0, 1080, 2000);
        rv.getChildAt(0).performClick();
        assertEquals("/files/ep1.m3u8", nextStarted().getStringExtra("url"));
        assertEquals("vseries:11", WatchHistory.list(app).get(0).ref);
    }
}
