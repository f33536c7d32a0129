/*
 * Starts PlayerActivity with a url and a title extra. It then checks, through the request log Site
 * keeps, the order in which the streams were fetched, and the toast once every try has failed.
 */
package com.mellevel.app;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;

import com.mellevel.app.net.Api;

import org.junit.Test;

/** Job 22: the player tries the HLS proxy first, then the source itself, and says when both fail. */
public class PlayerTest extends SiteTest {

    private PlayerActivity play(String url) {
        return start(PlayerActivity.class, new Intent(app, PlayerActivity.class).putExtra("url", url).putExtra("title", "ทดสอบ"));
    }

    @Test public void triesTheProxyThenTheSourceThenSaysSo() throws Exception {
        loginOwner();
        String src = "https://app.example/files/hls/index.m3u8";
        PlayerActivity p = play(src);
        assertEquals("ทดสอบ", p.getTitle().toString());
        waitFor("both tries to fail", () -> "เล่นสตรีมไม่ได้ (ลิงก์อาจหมดอายุ)".equals(toast()));
        // Site logs each request as method plus path, so Api.BASE is cut from the proxy URL to
        // match. For example, BASE + "/api/hls.php?…" becomes "GET /api/hls.php?…".
        String proxied = "GET " + Api.hlsProxy(src).substring(Api.BASE.length());
        int viaProxy = stub.Site.requests.indexOf(proxied), direct = stub.Site.requests.indexOf("GET /files/hls/index.m3u8");
        // direct > viaProxy shows that the proxy was tried before the source itself.
        assertTrue(stub.Site.requests.toString(), viaProxy >= 0 && direct > viaProxy);
        assertEquals(View.GONE, p.findViewById(R.id.player_progress).getVisibility());
    }

    @Test public void relativePathIsPlayedFromTheAppHostWithoutTheProxy() throws Exception {
        loginOwner();
        play("/files/movie2.mp4");
        waitFor("the failure", () -> "เล่นสตรีมไม่ได้ (ลิงก์อาจหมดอายุ)".equals(toast()));
        // A path that starts with / is fetched straight from the app host, with no request to the
        // proxy endpoint.
        assertFalse(requests("GET /files/movie2.mp4").isEmpty());
        assertTrue(requests("GET /api/hls.php").isEmpty());
    }
}
