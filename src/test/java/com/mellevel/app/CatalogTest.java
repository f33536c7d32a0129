/*
 * Robolectric tests for the catalogue tab against a stub site. They cover the grid's titles for
 * each tab and sort chip, the query strings sent to /api/movies.php, paging while scrolling, and
 * what tapping or long-pressing a cell does. The titles and cell helpers lay the RecyclerView out
 * 1080px wide so its children exist. loaded waits until the adapter holds a given count and the
 * loading view is gone.
 */
package com.mellevel.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.Site;

/** Job 18: the catalogue's tabs, sorting, paging, playing, episodes and favourites. */
public class CatalogTest extends SiteTest {
    private View root;

    private RecyclerView grid() { return root.findViewById(R.id.cat_list); }

    /** The titles of the grid's cells, each followed by "|". */
    private String titles() {
        RecyclerView rv = grid();
        // A height spec of 0 means UNSPECIFIED with size 0, so the list measures to its full
        // content height and lays out every item, not just one screen.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0);
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rv.getChildCount(); i++) sb.append(((android.widget.TextView) rv.getChildAt(i).findViewById(R.id.ci_title)).getText()).append('|');
        return sb.toString();
    }

    private View cell(String title) {
        String[] t = titles().split("\\|");
        // The split index matches the child index because titles walks the children in the same
        // order.
        for (int i = 0; i < t.length; i++) if (t[i].equals(title)) return grid().getChildAt(i);
        // fail throws, so the return below it is never reached.
        fail("no cell " + title + " in " + titles());
        return null;
    }

    private void loaded(int cells) { waitFor(cells + " cells", () -> grid().getAdapter().getItemCount() == cells && root.findViewById(R.id.cat_loading).getVisibility() == View.GONE); }

    @Test public void tabsAndSortChipsReload() throws Exception {
        loginOwner();
        root = tab(R.id.nav_catalog);
        loaded(3); // the film without a poster is left out
        assertEquals("ทะเลสาบสีคราม|เงาในเมือง|ทะเลทรายไร้เงา|", titles());
        // The first request must ask for movies, page 1, 30 per page, a numeric seed, and sort by
        // score descending.
        assertTrue(requests("GET /api/movies.php").get(0).matches(".*type=movie&page=1&limit=30&seed=\\d+&sort=score&order=desc"));
        assertEquals("HD", ((android.widget.TextView) cell("ทะเลสาบสีคราม").findViewById(R.id.ci_badge)).getText().toString());

        root.findViewById(R.id.cat_sort_new).performClick();
        waitFor("the newest first", () -> titles().equals("เงาในเมือง|ทะเลสาบสีคราม|ทะเลทรายไร้เงา|"));
        TabLayout tabs = root.findViewById(R.id.cat_tabs);
        tabs.getTabAt(1).select();
        waitFor("the anime", () -> titles().equals("ดาบพิฆาตเงา|ทะเลดาว|"));
        // Request index 2 is the anime tab, which must keep the "new" sort chosen on the movie
        // tab.
        assertTrue(requests("GET /api/movies.php").get(2).contains("type=anime") && requests("GET /api/movies.php").get(2).contains("sort=new"));
        root.findViewById(R.id.cat_sort_recommend).performClick();
        // Switching back to "recommend" must cause exactly one more request, for 4 in total.
        waitFor("the anime by score", () -> titles().equals("ดาบพิฆาตเงา|ทะเลดาว|") && requests("GET /api/movies.php").size() == 4);
        tabs.getTabAt(2).select();
        waitFor("the series", () -> titles().equals("รักข้ามภพ|ทะเลสาบแห่งรัก|เงียบงัน|"));
        assertEquals("EP 12", ((android.widget.TextView) cell("รักข้ามภพ").findViewById(R.id.ci_badge)).getText().toString());

        tabs.getTabAt(1).select(); tabs.getTabAt(2).select(); // the anime page is still loading when the series tab opens
        // settle gives the late anime response time to arrive, and the assertion shows it did not
        // replace the series grid.
        loaded(3); settle(300);
        assertEquals("รักข้ามภพ|ทะเลสาบแห่งรัก|เงียบงัน|", titles());
    }

    @Test public void pagesAsItScrolls() throws Exception {
        loginOwner();
        // Adds 30 old movies with posters, so the first page of 30 is full and a second page
        // exists.
        for (int i = 0; i < 30; i++)
            Site.db.getJSONArray("titles").put(new JSONObject().put("id", 100 + i).put("type", "movie").put("title", "หนัง " + i)
                    .put("image", "/files/poster.png").put("score", 1.0).put("days_ago", 500));
        root = tab(R.id.nav_catalog);
        loaded(29); // 30 titles, one without a poster
        grid().scrollBy(0, 100000);
        // Scrolling to the end loads page 2, which adds 4 cells and brings the total to 33.
        loaded(33);
        assertTrue(requests("GET /api/movies.php").get(1).contains("&page=2&"));
        grid().scrollBy(0, 100000);
        settle(300);
        assertEquals(2, requests("GET /api/movies.php").size()); // the last page was reached
    }

    @Test public void playsASourceOrOffersEpisodesAndTogglesAFavourite() throws Exception {
        loginOwner();
        root = tab(R.id.nav_catalog);
        loaded(3);
        cell("ทะเลสาบสีคราม").performClick();
        Intent play = nextStarted();
        assertEquals("https://app.example/files/hls/index.m3u8", play.getStringExtra("url"));
        // Starting playback records the title in the history under the ref movie:1.
        assertEquals("movie:1", WatchHistory.list(app).get(0).ref);
        cell("ทะเลทรายไร้เงา").performClick();
        // A film with no video source shows a toast instead of starting playback.
        waitFor("the refusal", () -> "เรื่องนี้ยังไม่มีไฟล์วิดีโอ".equals(toast()));

        ((TabLayout) root.findViewById(R.id.cat_tabs)).getTabAt(2).select();
        loaded(3);
        ShadowAlertDialog.reset();
        cell("รักข้ามภพ").performClick();
        waitFor("the episode picker", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ตอนที่ 1|ตอนที่ 2|ตอนที่ 3|", String.join("|", (CharSequence[]) shadowOf(d).getItems()) + "|");
        // Item 1 is the second episode, and its title is joined to the series name in the intent.
        shadowOf(d).clickOnItem(1);
        Intent ep = nextStarted();
        assertEquals("รักข้ามภพ · ตอนที่ 2", ep.getStringExtra("title"));
        assertEquals("vseries:11", WatchHistory.list(app).get(0).ref);

        // Two long-presses must first add and then remove the favourite, and the check after the
        // loop confirms the stub database no longer holds it.
        for (String expected : new String[]{"เพิ่มในรายการโปรดแล้ว ⭐", "เอาออกจากรายการโปรดแล้ว"}) {
            cell("เงียบงัน").performLongClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            waitFor(expected, () -> expected.equals(toast()));
        }
        assertFalse(Site.db.getJSONArray("favorites").toString().contains("เงียบงัน"));
    }
}
