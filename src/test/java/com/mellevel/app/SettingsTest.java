/*
 * Works SettingsActivity field by field, by position in its scroll view, after waiting for the
 * profile name to load. It checks that invalid input is refused with a toast and no request, that
 * a saved profile lands in Site.db's users and closes the screen, and that a password change needs
 * the right current password. The last test proves the change by logging in again through Api.
 */
package com.mellevel.app;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.mellevel.app.net.Api;

import org.json.JSONObject;
import org.junit.Test;

import stub.Site;

/** Job 13: profile settings and the password change. */
public class SettingsTest extends SiteTest {

    private SettingsActivity open() {
        SettingsActivity s = start(SettingsActivity.class);
        EditText name = first(s.getWindow().getDecorView(), EditText.class);
        // Fields filled in before the load finishes could be overwritten, so the test waits for
        // the loaded name first.
        waitFor("the loaded name", () -> name.getText().toString().equals("สมชาย"));
        return s;
    }

    /**
     * Fields are reached by index in the scroll view's single LinearLayout: 1 the name, 3 the
     * avatar row, 5 the colour row, 8 and 9 the current and new passwords. Inserting a view into
     * that layout shifts every index below it.
     */
    private static View child(SettingsActivity s, int i) {
        return ((LinearLayout) first(s.getWindow().getDecorView(), ScrollView.class).getChildAt(0)).getChildAt(i);
    }

    /**
     * Only a Button with exactly this text is accepted, unlike find, which takes the first
     * TextView whose text merely starts with it.
     */
    private static Button button(SettingsActivity s, String text) {
        for (android.widget.TextView t : textViews(s.getWindow().getDecorView()))
            if (t instanceof Button && t.getText().toString().equals(text)) return (Button) t;
        // fail throws, so the return below only satisfies the compiler.
        fail("no button " + text);
        return null;
    }

    @Test public void tooShortNameOrPasswordIsRefusedWithoutARequest() throws Exception {
        loginOwner();
        SettingsActivity s = open();
        ((EditText) child(s, 1)).setText(" ก ");
        find(s.getWindow().getDecorView(), "บันทึกโปรไฟล์").performClick();
        assertEquals("ชื่อสั้นเกินไป", toast());
        ((EditText) child(s, 8)).setText("pass1234");
        ((EditText) child(s, 9)).setText("short");
        button(s, "เปลี่ยนรหัสผ่าน").performClick();
        assertEquals("กรอกรหัสเดิม และรหัสใหม่ 8 ตัวขึ้นไป", toast());
        settle(200);
        // Both refusals must happen without any request to settings.php.
        assertTrue(requests("POST /api/settings.php").isEmpty());
    }

    @Test public void savesTheProfile() throws Exception {
        loginOwner();
        SettingsActivity s = open();
        ((EditText) child(s, 1)).setText("สมชายใหม่");
        ((LinearLayout) child(s, 3)).getChildAt(2).performClick(); // 🐼
        ((LinearLayout) child(s, 5)).getChildAt(3).performClick(); // #1E88E5
        find(s.getWindow().getDecorView(), "บันทึกโปรไฟล์").performClick();
        waitFor("the save", s::isFinishing);
        assertEquals("บันทึกแล้ว", toast());
        // users[0] in Site.db is the owner who logged in above.
        JSONObject u = Site.db.getJSONArray("users").getJSONObject(0);
        assertEquals("สมชายใหม่", u.getString("display_name"));
        assertEquals("🐼", u.getString("avatar"));
        assertEquals("#1E88E5", u.getString("color"));
    }

    @Test public void changesThePasswordOnlyWithTheRightCurrentOne() throws Exception {
        loginOwner();
        SettingsActivity s = open();
        ((EditText) child(s, 8)).setText("not-it-at-all");
        ((EditText) child(s, 9)).setText("newpass99");
        Button change = button(s, "เปลี่ยนรหัสผ่าน");
        change.performClick();
        waitFor("the refusal", () -> "ไม่สำเร็จ: รหัสผ่านปัจจุบันไม่ถูกต้อง".equals(toast()));
        ((EditText) child(s, 8)).setText("pass1234");
        change.performClick();
        waitFor("the change", () -> "เปลี่ยนรหัสผ่านแล้ว".equals(toast()));
        // Api.login returns null on success and an error message otherwise, so the old password
        // must now fail and the new one must succeed.
        assertEquals("เบอร์หรือรหัสผ่านไม่ถูกต้อง", Api.login("0812345678", "pass1234"));
        assertNull(Api.login("0812345678", "newpass99"));
    }
}
