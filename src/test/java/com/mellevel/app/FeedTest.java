/*
 * Exercises the home feed in MainActivity against the stub site. It covers paging by seed, offset
 * and already-seen ids, recovery when the site is down, view time sent on pause, likes, the
 * long-press post menu, and media playback. Helpers open the feed, wait for its first page and lay
 * the RecyclerView out so every card is bound before lookups. They are static so ComposeTest can
 * reuse them. Item counts include the composer, which sits at position 0.
 */
package com.mellevel.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.Site;

/** Jobs 5–8: the feed's pages, likes, the post menu and a post's media. */
public class FeedTest extends SiteTest {

    /**
     * Reaches the list as the first child of the first child of the fragment's root in
     * R.id.container, so any change to that nesting breaks every test here.
     */
    static RecyclerView feed(MainActivity a) {
        View root = a.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        return (RecyclerView) ((android.view.ViewGroup) ((android.view.ViewGroup) root).getChildAt(0)).getChildAt(0);
    }

    /** Lays the whole list out, so every card is bound, and returns the card whose text starts with s. */
    static View card(RecyclerView rv, String s) {
        // An EXACTLY width with a zero (unspecified) height lets the list measure to its full
        // content height. Laying it out at that height then creates a view for every item, not
        // only the visible ones.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0);
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.p_text);
            // Cards without p_text, such as the composer, are skipped, and the first card whose
            // text starts with s is returned.
            if (t != null && t.getText().toString().startsWith(s)) return rv.getChildAt(i);
        }
        fail("no card " + s);
        return null;
    }

    static MainActivity openFeed(SiteTest t) {
        MainActivity a = t.start(MainActivity.class);
        // More than one item means at least one post has arrived beside the composer.
        waitFor("the first page", () -> feed(a).getAdapter().getItemCount() > 1);
        return a;
    }

    /** The feed with both pages of the seed's 14 posts. */
    static RecyclerView wholeFeed(SiteTest t) { return wholeFeedOf(t, 15); }

    /** The feed with both of its pages: items cards and the composer. */
    static RecyclerView wholeFeedOf(SiteTest t, int items) {
        RecyclerView rv = feed(openFeed(t));
        // Paging holds off for 700 ms after a load, so 800 ms passes that window before the long
        // scroll asks for the next page.
        settle(800);
        rv.scrollBy(0, 100000);
        waitFor("the second page", () -> rv.getAdapter().getItemCount() == items);
        return rv;
    }

    /**
     * Collects the comma-separated numbers after seen=, so "...&seen=3,1,7" gives {3,1,7}. A
     * request without seen gives an empty set.
     */
    private static Set<String> ids(String request) {
        Set<String> out = new HashSet<>();
        Matcher m = Pattern.compile("seen=([0-9,]+)").matcher(request);
        if (m.find()) for (String s : m.group(1).split(",")) out.add(s);
        return out;
    }

    @Test public void pagesBySeedAndOffsetAndSendsTheSeenIds() throws Exception {
        loginOwner();
        MainActivity a = openFeed(this);
        RecyclerView rv = feed(a);
        assertEquals(13, rv.getAdapter().getItemCount()); // the composer and a page of 12
        String first = requests("GET /api/posts.php").get(0);
        // The first request sends no seen list, and its seed may be any decimal number.
        assertTrue(first, first.matches("GET /api/posts.php\\?limit=12&seed=\\d+&offset=0"));
        String seed = first.replaceAll(".*seed=(\\d+).*", "$1");
        settle(800); // paging waits 700 ms after a load
        rv.scrollBy(0, 100000);
        // 15 is the composer plus all 14 seeded posts, so the second page brings the remaining 2.
        waitFor("the second page", () -> rv.getAdapter().getItemCount() == 15);
        String second = requests("GET /api/posts.php").get(1);
        // The second page reuses the first page's seed, starts at offset 12 and sends the 12 ids
        // already shown.
        assertTrue(second, second.contains("seed=" + seed + "&offset=12&seen="));
        assertEquals(12, ids(second).size());
        Set<String> shown = new HashSet<>();
        for (int i = 1; i <= 14; i++) shown.add(String.valueOf(i));
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0);
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
        Set<String> texts = new HashSet<>();
        // Starting at 1 skips the composer. A set of 14 distinct texts shows that no post was
        // repeated across pages.
        for (int i = 1; i < rv.getChildCount(); i++) texts.add(((TextView) rv.getChildAt(i).findViewById(R.id.p_text)).getText().toString());
        assertEquals("all 14 posts once", 14, texts.size());

        // The next feed sends the ids seen before and starts over with another seed.
        Site.requests.clear();
        // With the requests cleared, index 0 below is the new feed's first request, and it already
        // carries all 14 ids seen before.
        openFeed(this);
        assertEquals(shown, ids(requests("GET /api/posts.php").get(0)));
    }

    @Test public void pagingGoesOnFromTheFetchedCountOnceTheListIsTrimmed() throws Exception {
        loginOwner();
        // Adding 500 posts gives 514 in all, enough for 43 requests of 12 each.
        for (int i = 0; i < 500; i++)
            Site.db.getJSONArray("posts").put(new JSONObject().put("id", 100 + i).put("user_id", 2).put("text", "โพสต์ " + i).put("minutes_ago", 9000 + i));
        RecyclerView rv = feed(openFeed(this));
        while (requests("GET /api/posts.php").size() < 43) { // 42 pages make 504 posts, trimmed to 400
            int cards = rv.getAdapter().getItemCount();
            settle(720);
            rv.scrollBy(0, 100000);
            // Waiting for any change, not a rise, also holds when trimming makes the count drop.
            waitFor("the next page", () -> rv.getAdapter().getItemCount() != cards);
        }
        // Request index 42 asks for offset 504, that is 42 × 12. The offset is counted from what
        // was fetched, not from the 400 items the list keeps.
        assertTrue(requests("GET /api/posts.php").get(42).contains("&offset=504&"));
    }

    @Test public void siteDownShowsTheErrorAndATapRetries() throws Exception {
        loginOwner();
        Site.stop();
        MainActivity a = start(MainActivity.class);
        // The error view already exists while the site is down, so it is found at once and then
        // polled until it is shown.
        TextView err = find(a.getWindow().getDecorView(), "โหลดฟีดไม่ได้");
        waitFor("the error", () -> err.isShown());
        assertEquals("โหลดฟีดไม่ได้\nแตะเพื่อลองใหม่", err.getText().toString());
        Site.start();
        loginOwner();
        err.performClick();
        // The tap reloads the first page into the same list, 13 items, and the error view is
        // hidden again.
        waitFor("the retried page", () -> feed(a).getAdapter().getItemCount() == 13);
        assertFalse(err.isShown());
    }

    @Test public void viewSecondsAreSentOnPause() throws Exception {
        loginOwner();
        // An ActivityController is used so the test itself can pause the activity.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the first page", () -> feed(c.get()).getAdapter().getItemCount() > 1);
        feed(c.get()).scrollBy(0, 5);
        // A small scroll and 1.3 s on screen give the visible post at least one whole second of
        // view time to report.
        settle(1300);
        c.pause();
        waitFor("the views", () -> !requests("POST /api/post-view.php").isEmpty());
        // A recorded request is the method and path, a space and then the JSON body, so cutting
        // that prefix leaves the body.
        JSONObject sent = new JSONObject(requests("POST /api/post-view.php").get(0).substring("POST /api/post-view.php ".length()));
        JSONObject v = sent.getJSONArray("views").getJSONObject(0);
        assertTrue(v.getInt("seconds") >= 1);
        // Assumes post id n sits at index n − 1 of the stub's posts. The opt calls keep the lambda
        // from throwing while the value is not yet stored.
        waitFor("the stored seconds", () -> Site.db.optJSONArray("posts").optJSONObject(v.optInt("post_id") - 1).optInt("view_seconds") >= 1);
    }

    @Test public void likeAndUnlike() throws Exception {
        loginOwner();
        RecyclerView rv = wholeFeed(this);
        TextView like = card(rv, "คลิปสั้นจากทริป").findViewById(R.id.p_like);
        assertEquals("♥ ถูกใจ", like.getText().toString());
        like.performClick();
        waitFor("the like", () -> like.getText().toString().equals("♥ ถูกใจแล้ว"));
        assertTrue(((TextView) card(rv, "คลิปสั้นจากทริป").findViewById(R.id.p_stats)).getText().toString().startsWith("♥ 1 ·"));
        // Index 3 is that post. Its likes array holds the owner's id 1 after the like and is empty
        // again after the unlike.
        assertEquals("[1]", Site.db.getJSONArray("posts").getJSONObject(3).getJSONArray("likes").toString());
        // Scrolled away and back, the card is bound again from the post and keeps the site's answer.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 400);
        rv.scrollBy(0, 100000);
        rv.scrollBy(0, -100000);
        View again = card(rv, "คลิปสั้นจากทริป");
        TextView likeAgain = again.findViewById(R.id.p_like);
        assertEquals("♥ ถูกใจแล้ว", likeAgain.getText().toString());
        assertTrue(((TextView) again.findViewById(R.id.p_stats)).getText().toString().startsWith("♥ 1 ·"));
        likeAgain.performClick();
        waitFor("the unlike", () -> likeAgain.getText().toString().equals("♥ ถูกใจ"));
        assertEquals("[]", Site.db.getJSONArray("posts").getJSONObject(3).getJSONArray("likes").toString());

        // An answer that comes after the card was bound to another post leaves that post's card alone.
        RecyclerView.ViewHolder h = rv.getChildViewHolder(card(rv, "คลิปสั้นจากทริป"));
        int other = rv.getChildAdapterPosition(card(rv, "ใครดูบอลเมื่อคืนบ้าง"));
        h.itemView.findViewById(R.id.p_like).performClick();
        rv.getAdapter().bindViewHolder(h, other);
        waitFor("the like", () -> Site.db.optJSONArray("posts").optJSONObject(3).optJSONArray("likes").length() == 1);
        // Leaves time for a late answer to be applied to the holder, if it were going to be.
        settle(300);
        assertEquals("♥ ถูกใจ", ((TextView) h.itemView.findViewById(R.id.p_like)).getText().toString());
    }

    private AlertDialog menu(RecyclerView rv, String post) {
        // Clearing earlier dialogs makes getLatestAlertDialog return this card's menu.
        ShadowAlertDialog.reset();
        card(rv, post).performLongClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String items(AlertDialog d) {
        StringBuilder sb = new StringBuilder();
        for (CharSequence c : shadowOf(d).getItems()) sb.append(c).append('|');
        return sb.toString();
    }

    @Test public void ownPostIsEditedAndDeletedAForeignOneOffersItsOwner() throws Exception {
        loginOwner();
        RecyclerView rv = wholeFeed(this);
        AlertDialog d = menu(rv, "สวัสดีทุกคน");
        // An own post offers edit, delete, copy and comments in that order, so items 0 and 1 below
        // are edit and delete.
        assertEquals("✏️ แก้ไขข้อความ|🗑 ลบโพสต์|📋 คัดลอกข้อความ|💬 ดูความคิดเห็น|", items(d));
        shadowOf(d).clickOnItem(0);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        // The edit dialog's view is the EditText, prefilled from the post, whose text is saved on
        // the positive button.
        EditText et = (EditText) shadowOf(edit).getView();
        et.setText("สวัสดีตอนเย็น");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the saved text", () -> "บันทึกแล้ว".equals(toast()));
        assertEquals("สวัสดีตอนเย็น", ((TextView) card(rv, "สวัสดีตอนเย็น").findViewById(R.id.p_text)).getText().toString());
        assertEquals("สวัสดีตอนเย็น", Site.db.getJSONArray("posts").getJSONObject(0).getString("text"));

        shadowOf(menu(rv, "สวัสดีตอนเย็น")).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deleting takes the list from 15 to 14 and the stub from 14 posts to 13. The first
        // remaining post is then id 2.
        waitFor("the removal", () -> rv.getAdapter().getItemCount() == 14);
        assertEquals(13, Site.db.getJSONArray("posts").length());
        assertEquals(2, Site.db.getJSONArray("posts").getJSONObject(0).getInt("id"));

        AlertDialog foreign = menu(rv, "หนังเรื่องนี้ดีมาก");
        // A foreign post offers the owner's profile, copy and comments, so copy is item 1 and
        // comments item 2.
        assertEquals("👤 ดูโปรไฟล์เจ้าของโพสต์|📋 คัดลอกข้อความ|💬 ดูความคิดเห็น|", items(foreign));
        shadowOf(foreign).clickOnItem(1);
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip holds the post's full text, not only the prefix used to find the card.
        assertEquals("หนังเรื่องนี้ดีมาก 9/10", cm.getPrimaryClip().getItemAt(0).getText().toString());
        shadowOf(app).clearNextStartedActivities();
        shadowOf(menu(rv, "หนังเรื่องนี้ดีมาก")).clickOnItem(0);
        Intent p = nextStarted();
        assertEquals(UserProfileActivity.class.getName(), p.getComponent().getClassName());
        // The profile is opened by the owner's public handle, passed in user_public.
        assertEquals("malee", p.getStringExtra("user_public"));
        shadowOf(menu(rv, "หนังเรื่องนี้ดีมาก")).clickOnItem(2);
        Intent c = nextStarted();
        assertEquals(CommentsActivity.class.getName(), c.getComponent().getClassName());
        assertEquals(2, c.getIntExtra("post_id", 0));
    }

    @Test public void aPostsMediaPlaysWhatTheSiteGivesForItsRef() throws Exception {
        loginOwner();
        RecyclerView rv = wholeFeed(this);
        // Each case is a card prefix, the expected url and the expected title. The title comes
        // from the referenced item or the poster, not from the post text.
        String[][] cases = {
                {"หนังเรื่องนี้ดีมาก", "https://app.example/files/hls/index.m3u8", "ทะเลสาบสีคราม"},   // movie:1, its source
                {"ซีรีส์ใหม่", "https://app.example/files/hls/index.m3u8", "รักข้ามภพ"},               // vseries:11, first episode
                {"คลิปสั้นจากทริป", "https://app.example/files/hls/index.m3u8", "มาลี"}};              // a plain video
        for (String[] c : cases) {
            shadowOf(app).clearNextStartedActivities();
            card(rv, c[0]).findViewById(R.id.p_media).performClick();
            Intent i = nextStarted();
            assertEquals(PlayerActivity.class.getName(), i.getComponent().getClassName());
            assertEquals(c[1], i.getStringExtra("url"));
            assertEquals(c[2], i.getStringExtra("title"));
        }
        // A sport quote's play button plays the first stream of the first seeded match, titled
        // from the match.
        card(rv, "⚽ ลิเวอร์พูล").findViewById(R.id.p_quote_play).performClick();
        Intent sport = nextStarted();
        assertEquals(Site.db.getJSONArray("matches").getJSONObject(0).getJSONArray("streams").getString(0), sport.getStringExtra("url"));
        assertEquals("ลิเวอร์พูล vs เชลซี คืนนี้", sport.getStringExtra("title"));
    }
}
