/*
 * Covers the profile screens. Starting from a feed card, the first test opens another user's
 * profile, follows and unfollows through Site.db, and plays one of that user's posts. An unknown
 * user key must close the screen. The owner's profile is reached from the main menu, and its
 * counts, links and logout are checked. The last test checks the wallet's balance text and its
 * back button.
 */
package com.mellevel.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mellevel.app.net.Api;

import org.junit.Test;

import stub.Site;

/** Jobs 11, 12 and 16: another user's profile, one's own profile with its links, and the wallet. */
public class ProfileTest extends SiteTest {

    @Test public void anotherUsersProfileFollowsAndPlaysAPost() throws Exception {
        loginOwner();
        // wholeFeed and card are FeedTest helpers: the first returns the loaded feed list, the
        // second returns the card showing the given post text.
        RecyclerView feed = FeedTest.wholeFeed(this);
        FeedTest.card(feed, "หนังเรื่องนี้ดีมาก").findViewById(R.id.p_name).performClick();
        Intent i = nextStarted();
        // Clicking the name passes the user's public key as the extra, not a number.
        assertEquals("malee", i.getStringExtra("user_public"));
        UserProfileActivity u = start(UserProfileActivity.class, i);
        waitFor("the profile", () -> texts(u).contains("5 โพสต์"));
        String shown = texts(u);
        // The follower count starts at 0. The follow below must raise it to 1 and add the pair 1,2
        // to the follows array in Site.db.
        assertTrue(shown, shown.contains("มาลี\nสมาชิก\n5 โพสต์\n3 เพื่อน\n0 ผู้ติดตาม\nติดตาม\n"));

        find(u.getWindow().getDecorView(), "ติดตาม").performClick();
        waitFor("following", () -> texts(u).contains("กำลังติดตาม"));
        assertTrue(texts(u).contains("1 ผู้ติดตาม"));
        assertTrue(Site.db.getJSONArray("follows").toString().contains("[1,2]"));
        find(u.getWindow().getDecorView(), "กำลังติดตาม").performClick();
        // Unfollowing must bring both the count and the button text back.
        waitFor("unfollowed", () -> texts(u).contains("0 ผู้ติดตาม\nติดตาม\n"));

        // The profile lists the user's posts in a RecyclerView. The same card lookup finds the
        // post, and a click on its media must open the player with that post's stream url and
        // title.
        View media = FeedTest.card(first(u.getWindow().getDecorView(), RecyclerView.class), "หนังเรื่องนี้ดีมาก").findViewById(R.id.p_media);
        shadowOf(app).clearNextStartedActivities();
        media.performClick();
        Intent play = nextStarted();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("https://app.example/files/hls/index.m3u8", play.getStringExtra("url"));
        assertEquals("ทะเลสาบสีคราม", play.getStringExtra("title"));
    }

    @Test public void unknownUserClosesTheScreen() throws Exception {
        loginOwner();
        UserProfileActivity u = start(UserProfileActivity.class, new Intent(app, UserProfileActivity.class).putExtra("user_public", "nobody"));
        // An unknown key makes the screen close itself and show a toast, so the test waits on
        // isFinishing rather than on any text.
        waitFor("the close", u::isFinishing);
        assertEquals("ไม่พบผู้ใช้", toast());
    }

    @Test public void ownProfileShowsCountsAndLinks() throws Exception {
        loginOwner();
        MainActivity main = start(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.m_profile);
        ProfileActivity p = (ProfileActivity) follow(nextStarted());
        waitFor("the profile", () -> texts(p).contains("โพสต์ 5"));
        String shown = texts(p);
        assertTrue(shown, shown.contains("🐯\nสมชาย\nเจ้าของเว็บ · 0812345678\nโพสต์ 5 · เพื่อน 12 · ผู้ติดตาม 2\n"));
        assertTrue(shown, shown.contains("แอปเวอร์ชัน 1.0.0 (build 1)"));
        // links and screens are parallel arrays. find matches by text prefix, so each label must
        // start the text of its row.
        String[] links = {"⭐  รายการโปรด", "🕘  ประวัติการดู", "👛  กระเป๋าเงิน", "⚙  ตั้งค่าโปรไฟล์"};
        Class<?>[] screens = {FavoritesActivity.class, HistoryActivity.class, WalletActivity.class, SettingsActivity.class};
        for (int i = 0; i < links.length; i++) {
            shadowOf(app).clearNextStartedActivities();
            find(p.getWindow().getDecorView(), links[i]).performClick();
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }
        find(p.getWindow().getDecorView(), "🚪  ออกจากระบบ").performClick();
        Intent out = nextStarted();
        assertEquals(LoginActivity.class.getName(), out.getComponent().getClassName());
        // Logout from the profile must behave like the menu logout: the clear-task flag is set and
        // Api holds no session.
        assertTrue((out.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(Api.hasSession());
    }

    @Test public void walletShowsItsBalanceAndGoesBack() throws Exception {
        loginOwner();
        WalletActivity w = start(WalletActivity.class);
        assertTrue(texts(w).contains("กระเป๋าเงิน\nยอดคงเหลือ\n฿0.00\n"));
        // The first ImageButton in the wallet's layout is taken to be the back button.
        View back = first(w.getWindow().getDecorView(), android.widget.ImageButton.class);
        back.performClick();
        assertTrue(w.isFinishing());
    }
}
