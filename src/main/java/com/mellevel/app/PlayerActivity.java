/*
 * Plays one video named by the launching intent's "url" extra, with an optional "title" extra used
 * as the screen title. onCreate builds an ordered list of candidate URLs and an HTTP source
 * factory that sends a fixed user agent and the session cookie. It then creates an ExoPlayer fed
 * from the first candidate. The player listener shows or hides the spinner by playback state, and
 * on each error it moves candIdx to the next candidate and rebuilds the source with the same
 * factory. onPause pauses the player; onDestroy releases it and clears the field.
 */
package com.mellevel.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.ui.PlayerView;

import com.mellevel.app.net.Api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** ตัวเล่นวิดีโอ (รองรับ HLS .m3u8) */
public class PlayerActivity extends AppCompatActivity {

    /**
     * Created in onCreate and released in onDestroy; it stays null before creation and after
     * release, and the lifecycle methods check for that.
     */
    private ExoPlayer player;
    /**
     * Ordered URLs to try; the error listener walks them by candIdx, so entries must stay in
     * priority order.
     */
    private List<String> candidates = new ArrayList<>();
    private int candIdx = 0;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_player);
        String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        if (title != null) setTitle(title);

        PlayerView pv = findViewById(R.id.player_view);
        final ProgressBar prog = findViewById(R.id.player_progress);

        // Without a URL there is nothing to play: the spinner is hidden and no player is created,
        // so player stays null.
        if (url == null || url.isEmpty()) { prog.setVisibility(View.GONE); return; }
        // Relative paths are resolved against the app host; anything starting with "http"
        // (including "https") is used as it is.
        if (!url.startsWith("http")) url = "https://app.example" + url;

        // ===== ลำดับการลอง: proxy ก่อน → ตรงถ้าพัง =====
        candidates.clear();
        // An HLS-looking URL that is not already going through /api/hls.php gets two tries: the
        // proxied form first, then the source itself. For example ".../live/index.m3u8" yields
        // [hlsProxy(url), url], while a ".mp4" link yields just [url].
        if (!url.contains("/api/hls.php") && (url.contains(".m3u8") || url.contains("playlist"))) {
            candidates.add(Api.hlsProxy(url));   // ลอง proxy ก่อน
            candidates.add(url);                 // สำรอง: ต้นทางตรง
        } else {
            candidates.add(url);
        }
        candIdx = 0;
        final String url0 = candidates.get(0);

        // ===== HTTP factory: ตั้ง UA + แนบคุกกี้เซสชัน =====
        final DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent(Api.UA)
                .setAllowCrossProtocolRedirects(true);
        // The cookie goes on every request the factory makes, including retries, because the
        // listener reuses this factory; an empty cookie leaves the default headers untouched.
        String cookie = Api.cookieHeader();
        if (!cookie.isEmpty()) {
            Map<String,String> h = new HashMap<>();
            h.put("Cookie", cookie);
            http.setDefaultRequestProperties(h);
        }

        player = new ExoPlayer.Builder(this).build();
        pv.setPlayer(player);

        // สร้าง MediaSource ตาม candidate (HLS → HlsMediaSource / mp4 → Progressive)
        MediaItem mi0 = MediaItem.fromUri(url0);
        BaseMediaSource src;
        // The source type is chosen by substring: ".m3u8" or "/api/hls.php" means HLS, and
        // anything else, such as an mp4, is read progressively.
        boolean isHls0 = url0.contains(".m3u8") || url0.contains("/api/hls.php");
        if (isHls0) src = new HlsMediaSource.Factory(http).createMediaSource(mi0);
        else src = new ProgressiveMediaSource.Factory(http).createMediaSource(mi0);

        player.setMediaSource(src);
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int st) {
                if (st == Player.STATE_READY) prog.setVisibility(View.GONE);
                if (st == Player.STATE_BUFFERING) prog.setVisibility(View.VISIBLE);
            }
            @Override public void onPlayerError(PlaybackException e) {
                // ล้มเหลว → ลอง candidate ถัดไป (เช่น proxy พัง → ต้นทางตรง)
                candIdx++;
                // candIdx has already moved on. Each retry needs a new source plus prepare()
                // before play(); once the index passes the last candidate, the spinner is hidden
                // and a long toast is shown instead.
                if (candIdx < candidates.size()) {
                    String next = candidates.get(candIdx);
                    boolean isH = next.contains(".m3u8") || next.contains("/api/hls.php");
                    MediaItem mi = MediaItem.fromUri(next);
                    BaseMediaSource s2 = isH
                            ? new HlsMediaSource.Factory(http).createMediaSource(mi)
                            : new ProgressiveMediaSource.Factory(http).createMediaSource(mi);
                    player.setMediaSource(s2);
                    player.prepare(); player.play();
                } else {
                    prog.setVisibility(View.GONE);
                    Toast.makeText(PlayerActivity.this,
                            "เล่นสตรีมไม่ได้ (ลิงก์อาจหมดอายุ)", Toast.LENGTH_LONG).show();
                }
            }
        });
        player.prepare();
        player.play();
    }

    @Override protected void onPause() {
        super.onPause();
        try { if (player != null) player.pause(); } catch (Throwable ignored) {}
    }
    @Override protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            try { player.release(); } catch (Throwable ignored) {}
            // Clearing the field lets any later lifecycle call skip the released player.
            player = null;
        }
    }
}
