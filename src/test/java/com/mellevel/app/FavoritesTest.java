/*
 * Checks FavoritesActivity against the two favourites the stub seeds. Tapping one starts the
 * player and records it in watch history. A long press offers removal, which shrinks the list and
 * removes the entry from Site.db.
 */
package com.mellevel.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.Site;

/** Job 14: favourites listed, opened and removed. */
public class FavoritesTest extends SiteTest {

    /**
     * A cell matches only when the texts helper gives exactly the title plus one newline, so cells
     * holding any other text are passed over.
     */
    private static View cell(RecyclerView rv, String title) {
        rv.measure(0, 0); rv.layout(0, 0, 1080, 3000);
        for (int i = 0; i < rv.getChildCount(); i++) if (texts(rv.getChildAt(i)).equals(title + "\n")) return rv.getChildAt(i);
        fail("no cell " + title);
        return null;
    }

    @Test public void listsOpensAndRemoves() throws Exception {
        loginOwner();
        FavoritesActivity f = start(FavoritesActivity.class);
        RecyclerView rv = first(f.getWindow().getDecorView(), RecyclerView.class);
        // The adapter fills asynchronously, so its count is polled until both favourites are
        // there.
        waitFor("the favourites", () -> rv.getAdapter().getItemCount() == 2);

        cell(rv, "รักข้ามภพ").performClick();
        Intent play = nextStarted();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("https://app.example/files/hls/index.m3u8", play.getStringExtra("url"));
        // The episode is recorded under its series ref, vseries:11, as the newest history entry.
        assertEquals("vseries:11", WatchHistory.list(app).get(0).ref);

        cell(rv, "ทะเลสาบสีคราม").performLongClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("เอาออกจากรายการโปรด", shadowOf(d).getItems()[0].toString());
        shadowOf(d).clickOnItem(0);
        waitFor("the removal", () -> rv.getAdapter().getItemCount() == 1);
        assertEquals("เอาออกจากรายการโปรดแล้ว", toast());
        // After removal, no favourite of item_type movie remains in the stub's data.
        assertFalse(Site.db.getJSONArray("favorites").toString().contains("\"item_type\":\"movie\""));
    }
}
