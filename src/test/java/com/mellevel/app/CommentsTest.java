/*
 * Drives CommentsActivity against the stub site under the SiteTest harness. Each screen test logs
 * in as the owner and opens a post through open, which waits for the loading view to go. It then
 * lays out the RecyclerView to read the rendered rows. Comments are sent through write, which
 * fills the input and clicks send, and results are checked both on screen and in Site.db or the
 * recorded requests. The last test calls the static ago formatter directly, with timestamps built
 * by bangkok.
 */
package com.mellevel.app;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;

import stub.Site;

/** Job 10: a post's comments, read, written, replied to and liked; and CommentsActivity.ago. */
public class CommentsTest extends SiteTest {

    /**
     * Passes the post's own fields as extras alongside its id, so the header shown comes from the
     * intent and not from the site. The method returns only once cm_loading is GONE, so callers
     * always see the fetched list.
     */
    private CommentsActivity open(int postId) {
        Intent i = new Intent(app, CommentsActivity.class).putExtra("post_id", postId).putExtra("post_name", "มาลี")
                .putExtra("post_text", "หนังเรื่องนี้ดีมาก 9/10").putExtra("post_time", "12/17 10:00")
                .putExtra("post_avatar", "").putExtra("post_color", "#8E24AA");
        CommentsActivity a = start(CommentsActivity.class, i);
        waitFor("the comments", () -> a.findViewById(R.id.cm_loading).getVisibility() == View.GONE);
        return a;
    }

    private static RecyclerView list(CommentsActivity a) {
        RecyclerView rv = a.findViewById(R.id.cm_list);
        // Zero measure specs and a fixed 1080 by 5000 layout make the list create and bind its
        // children, so getChildCount covers every row that fits in those 5000 pixels.
        rv.measure(0, 0); rv.layout(0, 0, 1080, 5000);
        return rv;
    }

    /** The text of each comment row, top to bottom. */
    private static String rows(CommentsActivity a) {
        RecyclerView rv = list(a); StringBuilder sb = new StringBuilder();
        // Each row's ic_text is followed by a bar, so three rows give "a|b|c|" and an empty list
        // gives "".
        for (int i = 0; i < rv.getChildCount(); i++) sb.append(((TextView) rv.getChildAt(i).findViewById(R.id.ic_text)).getText()).append('|');
        return sb.toString();
    }

    private static View row(CommentsActivity a, String text) {
        RecyclerView rv = list(a);
        // Matches the whole comment text exactly, and the first match wins.
        for (int i = 0; i < rv.getChildCount(); i++)
            if (((TextView) rv.getChildAt(i).findViewById(R.id.ic_text)).getText().toString().equals(text)) return rv.getChildAt(i);
        // fail throws, so the return below is reached only to satisfy the compiler.
        fail("no comment " + text + " in " + rows(a));
        return null;
    }

    private static void write(CommentsActivity a, String text) {
        ((EditText) a.findViewById(R.id.cm_input)).setText(text);
        a.findViewById(R.id.cm_send).performClick();
    }

    @Test public void showsThePostAndItsCommentsWithRepliesUnderTheirParent() throws Exception {
        loginOwner();
        CommentsActivity a = open(2);
        assertEquals("มาลี", ((TextView) a.findViewById(R.id.cm_post_name)).getText().toString());
        // The avatar falls back to the first character of post_name because post_avatar is passed
        // empty.
        assertEquals("ม", ((TextView) a.findViewById(R.id.cm_post_av_emoji)).getText().toString());
        assertEquals("3 ความคิดเห็น", ((TextView) a.findViewById(R.id.cm_count)).getText().toString());
        // Rows come out in display order, with a reply placed right after its parent rather than
        // in plain insertion order.
        assertEquals("เห็นด้วยเลย|ใช่ไหมล่ะ|ขอไปดูบ้าง|", rows(a));
        assertEquals(View.GONE, a.findViewById(R.id.cm_empty).getVisibility());
        // The user's own avatar arrives separately from the list, so it is polled rather than
        // asserted at once.
        waitFor("my avatar", () -> "🐯".contentEquals(((TextView) a.findViewById(R.id.cm_my_av_emoji)).getText()));

        CommentsActivity none = open(1);
        assertEquals(View.VISIBLE, none.findViewById(R.id.cm_empty).getVisibility());
        assertEquals("0 ความคิดเห็น", ((TextView) none.findViewById(R.id.cm_count)).getText().toString());
    }

    @Test public void writesACommentAndRefusesAnEmptyOne() throws Exception {
        loginOwner();
        CommentsActivity a = open(1);
        // Whitespace alone counts as empty. The 200 ms settle below gives any stray request time
        // to be recorded before the test checks that none was sent.
        write(a, "   ");
        assertEquals("พิมพ์ความคิดเห็นก่อน", toast());
        settle(200);
        assertTrue(requests("POST /api/comments.php").isEmpty());

        write(a, "สวัสดีครับ");
        waitFor("the new comment", () -> rows(a).equals("สวัสดีครับ|"));
        assertEquals("1 ความคิดเห็น", ((TextView) a.findViewById(R.id.cm_count)).getText().toString());
        assertEquals("", ((EditText) a.findViewById(R.id.cm_input)).getText().toString());
        // Index 3 expects the stub's comments array to hold three entries before this one is
        // appended.
        JSONObject stored = Site.db.getJSONArray("comments").getJSONObject(3);
        assertEquals(1, stored.getInt("post_id"));
        // parent_id 0 marks a top-level comment, and user_id 1 is the owner logged in by
        // loginOwner.
        assertEquals(0, stored.getInt("parent_id"));
        assertEquals(1, stored.getInt("user_id"));
    }

    @Test public void replyGoesUnderItsParent() throws Exception {
        loginOwner();
        CommentsActivity a = open(2);
        // Reply shows a chip labelled with that comment's author, and cancel hides it. The second
        // tap below arms the reply again before sending.
        row(a, "ขอไปดูบ้าง").findViewById(R.id.ic_reply).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.cm_reply_chip).getVisibility());
        assertEquals("ตอบกลับ แฟนบอล", ((TextView) a.findViewById(R.id.cm_reply_label)).getText().toString());
        a.findViewById(R.id.cm_reply_cancel).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.cm_reply_chip).getVisibility());

        row(a, "ขอไปดูบ้าง").findViewById(R.id.ic_reply).performClick();
        write(a, "ไปด้วยกัน");
        waitFor("the reply", () -> rows(a).equals("เห็นด้วยเลย|ใช่ไหมล่ะ|ขอไปดูบ้าง|ไปด้วยกัน|"));
        assertEquals(View.GONE, a.findViewById(R.id.cm_reply_chip).getVisibility());
        // The first recorded POST is this reply, carrying the parent comment's id in its JSON
        // body.
        assertTrue(requests("POST /api/comments.php").get(0).contains("\"parent_id\":2"));
        // A reply to a reply stays under the same top comment.
        row(a, "ใช่ไหมล่ะ").findViewById(R.id.ic_reply).performClick();
        write(a, "จริง");
        // The target here is itself a reply, yet the new row lands directly after it and is
        // indented further than a top comment, so replies never nest deeper.
        waitFor("the second reply", () -> rows(a).startsWith("เห็นด้วยเลย|ใช่ไหมล่ะ|จริง|"));
        assertTrue(row(a, "จริง").findViewById(R.id.ic_row).getPaddingLeft() > row(a, "เห็นด้วยเลย").getPaddingLeft());
    }

    @Test public void likeTogglesWithTheSitesCount() throws Exception {
        loginOwner();
        CommentsActivity a = open(2);
        // The stub seeds this comment with one like, so the label shows a count of 1 before the
        // owner likes it.
        TextView like = row(a, "เห็นด้วยเลย").findViewById(R.id.ic_like);
        assertEquals("♥ ถูกใจ 1", like.getText().toString());
        like.performClick();
        // The row is looked up afresh inside the lambda, because the list may bind a new view when
        // the site's answer arrives. After the like the count reads 2, and after the unlike it is
        // back to 1.
        waitFor("the like", () -> row(a, "เห็นด้วยเลย").<TextView>findViewById(R.id.ic_like).getText().toString().equals("♥ ถูกใจแล้ว 2"));
        row(a, "เห็นด้วยเลย").findViewById(R.id.ic_like).performClick();
        waitFor("the unlike", () -> row(a, "เห็นด้วยเลย").<TextView>findViewById(R.id.ic_like).getText().toString().equals("♥ ถูกใจ 1"));
    }

    /**
     * Formats the moment msAgo milliseconds before now as Bangkok wall-clock time in yyyy-MM-dd
     * HH:mm:ss. This way ago receives a current timestamp whatever the test machine's zone is.
     */
    private static String bangkok(long msAgo) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Bangkok"));
        return f.format(new Date(System.currentTimeMillis() - msAgo));
    }

    @Test public void agoIsShortThaiRelativeTime() {
        // Each age sits a little past a whole unit, for example 3 hours plus a minute. This keeps
        // the expected count the same whether ago truncates or rounds.
        assertEquals("เมื่อสักครู่", CommentsActivity.ago(bangkok(10_000)));
        assertEquals("5 นาทีที่แล้ว", CommentsActivity.ago(bangkok(5 * 60_000 + 5_000)));
        assertEquals("3 ชั่วโมงที่แล้ว", CommentsActivity.ago(bangkok(3 * 3600_000L + 60_000)));
        assertEquals("2 วันที่แล้ว", CommentsActivity.ago(bangkok(2 * 86400_000L + 60_000)));
        // An old enough timestamp switches to an absolute day/month/year form without leading
        // zeros.
        assertEquals("1/3/2024", CommentsActivity.ago("2024-03-01 12:00:00"));
        // Empty, null and unparseable input all give an empty string rather than an exception.
        assertEquals("", CommentsActivity.ago(""));
        assertEquals("", CommentsActivity.ago(null));
        assertEquals("", CommentsActivity.ago("เมื่อวาน"));
    }
}
