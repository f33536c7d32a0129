/*
 * Opens the notifications tab after a login and compares the tab's flattened visible text, one
 * line per view, with the seed data in Site.db, which is edited beforehand for the empty case.
 */
package com.mellevel.app;

import static org.junit.Assert.*;

import android.view.View;

import org.json.JSONArray;
import org.junit.Test;

import stub.Site;

/** Job 21: notifications' three sections, and their texts when empty. */
public class NotiTest extends SiteTest {

    /**
     * The sections arrive over the network, so this waits for the heading of the last section
     * before it returns the texts.
     */
    private String open() {
        View root = tab(R.id.nav_noti);
        waitFor("the sections", () -> texts(root).contains("การแจ้งเตือนของคุณ"));
        return texts(root);
    }

    @Test public void showsNewSeriesUpcomingMatchesAndTheUsersNotifications() throws Exception {
        loginOwner();
        String shown = open();
        assertTrue(shown, shown.startsWith("🎬 หนังอัปเดตใหม่\nรักข้ามภพ\nทะเลสาบแห่งรัก\nเงียบงัน\n⚽ กีฬาที่จะถ่ายทอดสด\n"));
        // Match times come from the clock, so the pattern accepts any two-digit hour and minute.
        // (?s) lets .* span newlines.
        assertTrue(shown, shown.matches("(?s).*\n\\d\\d:\\d\\d  บาร์เซโลนา vs เรอัล มาดริด\nลาลีกา\n\\d\\d:\\d\\d  บุรีรัมย์ vs ท่าเรือ\nไทยลีก · มีถ่ายทอด\n.*"));
        // This seeded match must not be listed.
        assertFalse(shown.contains("ลิเวอร์พูล"));
        assertTrue(shown, shown.endsWith("การแจ้งเตือนของคุณ\n🔔 มาลี ถูกใจโพสต์ของคุณ\n🔔 ซีรีส์ รักข้ามภพ มีตอนใหม่\n"));
    }

    @Test public void emptySectionsSaySo() throws Exception {
        login("0898765432", "malee5678");
        // With an empty matches array, the sport section shows its empty text. This second user
        // also has no notifications.
        Site.db.put("matches", new JSONArray());
        String shown = open();
        assertTrue(shown, shown.endsWith("⚽ กีฬาที่จะถ่ายทอดสด\nวันนี้ไม่มีคู่ที่กำลังจะแข่ง\nการแจ้งเตือนของคุณ\nยังไม่มีการแจ้งเตือน\n"));
    }
}
