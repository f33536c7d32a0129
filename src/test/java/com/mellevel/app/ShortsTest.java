/*
 * Opens the shorts tab and checks that the pager holds one page per series reel. Each page shows a
 * random episode of its series, with a title line, and plays it through Api.hlsProxy. Site.db is
 * edited mid-test to give a later series an episode url. The second test leaves a page before its
 * detail arrives and checks that the late reply does not change the title.
 */
package com.mellevel.app;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.ui.PlayerView;
import androidx.viewpager2.widget.ViewPager2;

import com.mellevel.app.net.Api;

import org.junit.Test;

/** Job 19: shorts, a random episode of each series of the reels, played through the HLS proxy. */
public class ShortsTest extends SiteTest {

    @Test public void playsSeriesOfTheReelsThroughTheProxy() throws Exception {
        loginOwner();
        View root = tab(R.id.nav_shorts);
        ViewPager2 pager = first(root, ViewPager2.class);
        TextView title = (TextView) ((android.view.ViewGroup) root).getChildAt(2); // above the pager and the video
        PlayerView pv = first(root, PlayerView.class);
        waitFor("the first series", () -> title.getText().toString().startsWith("รักข้ามภพ\nEP"));
        assertEquals(2, pager.getAdapter().getItemCount()); // only the vseries refs of the four reels
        // The episode is picked at random from the series' three, so the number is matched by a
        // pattern.
        assertTrue(title.getText().toString().matches("รักข้ามภพ\nEP[123] / 3 · ปัดขึ้นเพื่อเรื่องถัดไป"));
        MediaItem playing = pv.getPlayer().getCurrentMediaItem();
        assertEquals(Api.hlsProxy("https://app.example/files/hls/index.m3u8"), playing.localConfiguration.uri.toString());

        // titles[5] is the second series. Its episode url is set before paging to it, because that
        // page's detail is fetched only once the page is shown.
        stub.Site.db.getJSONArray("titles").getJSONObject(5).getJSONArray("source_series").getJSONObject(0).put("url", "https://app.example/files/s12.m3u8");
        pager.setCurrentItem(1);
        waitFor("the next series", () -> title.getText().toString().startsWith("ทะเลสาบแห่งรัก\nEP1 / 1"));
        waitFor("its episode", () -> pv.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString()
                .equals(Api.hlsProxy("https://app.example/files/s12.m3u8")));
        // Paging must not fetch the reel list a second time.
        assertTrue(requests("GET /api/reels.php?limit=15").size() == 1);
    }

    @Test public void aPageLeftBeforeItsDetailCameIsNotShown() throws Exception {
        loginOwner();
        // A third series ref gives the pager a page that can be left before its detail arrives.
        stub.Site.db.getJSONArray("reels").put("vseries:13");
        View root = tab(R.id.nav_shorts);
        ViewPager2 pager = first(root, ViewPager2.class);
        TextView title = (TextView) ((android.view.ViewGroup) root).getChildAt(2);
        waitFor("the first series", () -> title.getText().toString().startsWith("รักข้ามภพ\nEP"));
        pager.setCurrentItem(2, false);
        pager.setCurrentItem(0, false); // back before the third series' detail came
        // Waits until the third page's detail has been requested, then lets the reply land. The
        // title must still belong to the first series, so a reply for a page no longer shown must
        // be ignored.
        waitFor("the third detail", () -> requests("GET /api/movies.php?action=detail&type=vseries&id=13").size() == 1);
        settle(300);
        assertTrue(title.getText().toString(), title.getText().toString().startsWith("รักข้ามภพ\nEP"));
    }
}
