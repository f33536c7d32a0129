/*
 * Tests ComposeActivity opened from the feed's photo button, which makes the composer launch the
 * image picker straight away. composeWithPhoto answers that picker with a content URI whose bytes
 * are registered on the shadow content resolver, so the upload starts at once. Meanwhile the test
 * adds a feeling and a category and posts. Results are checked on screen, in the stub's posts and
 * by downloading the stored file back.
 */
package com.mellevel.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stub.Site;

/** Job 9: writing a post with a feeling, a category and a photo uploaded at once. */
public class ComposeTest extends SiteTest {
    /**
     * The content is only compared after the round trip. Its length is well above the 10-byte
     * limit set in the second test.
     */
    private static final byte[] PHOTO = "a picked photo's bytes, as the content resolver gives them".getBytes();

    /** Opens the composer from the feed's photo button, types text; its picker is started at once and answered with uri. */
    private ComposeActivity composeWithPhoto(String text, Uri uri, byte[] bytes) {
        MainActivity main = FeedTest.openFeed(this);
        FeedTest.feed(main).getChildAt(0).findViewById(R.id.fh_photo).performClick();
        // The feed starts the composer by intent, so the test takes that intent, checks start_with
        // and starts the activity itself.
        Intent i = nextStarted();
        assertEquals("photo", i.getStringExtra("start_with"));
        ComposeActivity a = (ComposeActivity) start(ComposeActivity.class, i);
        // The short settle lets the composer launch its picker before the shadow is asked for it.
        settle(50);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        ((EditText) a.findViewById(R.id.c_text)).setText(text);
        // The stream must be registered before the result is delivered, since handling the
        // returned URI reads these bytes.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        return a;
    }

    @Test public void postsTextFeelingCategoryAndAnUploadedPhoto() throws Exception {
        loginOwner();
        ComposeActivity a = composeWithPhoto("ไปเที่ยวทะเล", Uri.parse("content://media/external/images/7"), PHOTO);
        // Post stays disabled from the moment the photo is handed over until the upload ends and
        // the media preview becomes visible.
        assertFalse("no post while the upload runs", a.findViewById(R.id.c_post).isEnabled());
        waitFor("the upload", () -> a.findViewById(R.id.c_media_wrap).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.c_media_img).getVisibility());

        a.findViewById(R.id.c_add_feeling).performClick();
        AlertDialog feelings = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView lv = feelings.getListView();
        // The first feeling in the list is appended on a new line after the typed text.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        assertEquals("ไปเที่ยวทะเล\n😊 รู้สึกมีความสุข", ((EditText) a.findViewById(R.id.c_text)).getText().toString());
        a.findViewById(R.id.c_cat_movie).performClick();
        a.findViewById(R.id.c_post).performClick();
        // The composer finishes with RESULT_OK only once the site has accepted the post.
        waitFor("the post", () -> a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("โพสต์แล้ว ✓", toast());

        JSONArray posts = Site.db.getJSONArray("posts");
        // The new post is the last entry of the stub's posts array.
        JSONObject p = posts.getJSONObject(posts.length() - 1);
        assertEquals("ไปเที่ยวทะเล\n😊 รู้สึกมีความสุข", p.getString("text"));
        assertEquals("movie", p.getString("category"));
        assertEquals("image", p.getString("media_type"));
        assertEquals(1, p.getInt("user_id"));
        // The upload is served back where the site said.
        try (java.io.InputStream in = new java.net.URL(com.mellevel.app.net.Api.BASE + p.getString("media_url")).openStream()) {
            assertArrayEquals(PHOTO, in.readAllBytes());
        }
    }

    @Test public void tooLargeUploadIsRefusedAndNothingCanBePosted() throws Exception {
        loginOwner();
        // Ten bytes is below the photo's length, so the upload is refused. The preview stays
        // hidden, and Post stays disabled with its normal label rather than a busy one.
        Site.db.put("upload_max_bytes", 10);
        ComposeActivity a = composeWithPhoto("", Uri.parse("content://media/external/images/8"), PHOTO);
        waitFor("the refusal", () -> "ไฟล์ใหญ่เกินไป".equals(toast()));
        assertEquals(View.GONE, a.findViewById(R.id.c_media_wrap).getVisibility());
        TextView post = a.findViewById(R.id.c_post);
        assertFalse(post.isEnabled());
        assertEquals("โพสต์", post.getText().toString());
    }
}
