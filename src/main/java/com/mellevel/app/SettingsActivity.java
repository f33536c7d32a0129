/*
 * Shows an in-code settings screen for a profile (display name, avatar emoji, profile color) and a
 * password change. On creation it builds every view, then load() fetches the current user on a
 * thread and fills the name and selections on the UI thread. Avatar and color taps only update the
 * avatar and color fields and redraw highlights; nothing is sent until a save button is pressed.
 * Both saves validate locally, post to the same endpoint with a different action, and report the
 * result by toast.
 */
package com.mellevel.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.mellevel.app.net.Api;

import org.json.JSONObject;

/**
 * เปลี่ยนชื่อ/อวาตาร์/สีโปรไฟล์ + รหัสผ่าน (POST /api/settings.php)
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * ARGB colors for the hand-built layout.
     */
    private static final int SURFACE = 0xFF0D0E12;
    private static final int TXT = 0xFFF2F2F2;
    private static final int MUTED = 0xFF8B909A;
    private static final int ACCENT = 0xFF1E88E5;

    /**
     * Each avatar and color is drawn as a tappable swatch; the chosen entry's exact string is
     * stored in avatar or color and sent on save.
     */
    private static final String[] AVATARS = {"🐯", "🦊", "🐼", "🐨", "🐸", "🦁", "🐺", "🐵", "🐧", "🦄", "👤", "🎬", "⚽", "🎮"};
    private static final String[] COLORS = {"#E53935", "#8E24AA", "#3949AB", "#1E88E5", "#00897B", "#43A047", "#F4511E", "#6D4C41", "#546E7A", "#D81B60"};

    private EditText nameInput;
    private LinearLayout avatarRow, colorRow;
    /**
     * Defaults that stay in effect if load() fails or returns no user; loaded stays false then, and
     * the profile is not saved over the stored one.
     */
    private String avatar = "", color = "#E53935"; private boolean loaded = false;
    private float density;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        density = getResources().getDisplayMetrics().density;
        setTitle("ตั้งค่าโปรไฟล์");

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(SURFACE);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        int p = dp(16);
        col.setPadding(p, p, p, dp(32));
        scroll.addView(col);
        setContentView(scroll);

        col.addView(label("ชื่อที่แสดง"));
        nameInput = new EditText(this);
        nameInput.setTextColor(TXT); nameInput.setHintTextColor(MUTED);
        nameInput.setHint("ชื่อที่จะแสดงบนโพสต์"); nameInput.setTextSize(15);
        col.addView(nameInput);

        col.addView(label("อวาตาร์"));
        avatarRow = new LinearLayout(this);
        avatarRow.setOrientation(LinearLayout.HORIZONTAL);
        avatarRow.setGravity(Gravity.START);
        col.addView(avatarRow);
        buildAvatars();

        col.addView(label("สีโปรไฟล์"));
        colorRow = new LinearLayout(this);
        colorRow.setOrientation(LinearLayout.HORIZONTAL);
        col.addView(colorRow);
        buildColors();

        Button saveProfile = new Button(this);
        saveProfile.setText("บันทึกโปรไฟล์"); saveProfile.setAllCaps(false);
        saveProfile.setTextColor(Color.WHITE); saveProfile.setBackgroundColor(ACCENT);
        LinearLayout.LayoutParams spp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(48));
        spp.topMargin = dp(18); saveProfile.setLayoutParams(spp);
        saveProfile.setOnClickListener(v -> saveProfile());
        col.addView(saveProfile);

        col.addView(label("เปลี่ยนรหัสผ่าน"));
        EditText cur = new EditText(this);
        cur.setHint("รหัสผ่านปัจจุบัน"); cur.setTextColor(TXT); cur.setHintTextColor(MUTED);
        cur.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        col.addView(cur);
        EditText nw = new EditText(this);
        nw.setHint("รหัสผ่านใหม่ (8 ตัวขึ้นไป)"); nw.setTextColor(TXT); nw.setHintTextColor(MUTED);
        nw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        col.addView(nw);
        Button savePwd = new Button(this);
        savePwd.setText("เปลี่ยนรหัสผ่าน"); savePwd.setAllCaps(false);
        savePwd.setTextColor(Color.WHITE); savePwd.setBackgroundColor(0xFF2A2A31);
        LinearLayout.LayoutParams ppw = new LinearLayout.LayoutParams(MATCH_PARENT, dp(46));
        ppw.topMargin = dp(10); savePwd.setLayoutParams(ppw);
        // The two fields are read when the button is tapped, not when the listener is created.
        savePwd.setOnClickListener(v -> changePassword(cur.getText().toString(), nw.getText().toString()));
        col.addView(savePwd);

        // Called last so the name field and both swatch rows exist before the loaded values are
        // applied.
        load();
    }

    private void buildAvatars() {
        // Clearing first means a second call rebuilds the row instead of adding duplicate
        // swatches.
        avatarRow.removeAllViews();
        for (String a : AVATARS) {
            TextView t = new TextView(this);
            t.setText(a); t.setTextSize(22); t.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(44), dp(44));
            lp.rightMargin = dp(4); t.setLayoutParams(lp);
            t.setOnClickListener(v -> { avatar = a; refreshAvatarSel(); });
            avatarRow.addView(t);
        }
    }

    private void refreshAvatarSel() {
        for (int i = 0; i < avatarRow.getChildCount(); i++) {
            TextView t = (TextView) avatarRow.getChildAt(i);
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(dp(10));
            // A swatch is highlighted only on an exact text match, so an avatar value not in
            // AVATARS leaves every swatch unhighlighted.
            boolean sel = t.getText().toString().equals(avatar);
            bg.setColor(sel ? 0xFF2E4A6B : 0xFF1A1B20);
            t.setBackground(bg);
        }
    }

    private void buildColors() {
        colorRow.removeAllViews();
        for (String c : COLORS) {
            View v = new View(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(32), dp(32));
            lp.rightMargin = dp(8); v.setLayoutParams(lp);
            GradientDrawable d = new GradientDrawable();
            d.setShape(GradientDrawable.OVAL);
            d.setColor(Color.parseColor(c));
            // Unselected swatches get the same 3 dp stroke in transparent, so both states use the
            // same stroke width and only the ring color changes.
            d.setStroke(dp(3), Color.TRANSPARENT);
            v.setBackground(d);
            // The tag holds the hex string, which refreshColorSel reads back to redraw the circle
            // and compare with color.
            v.setTag(c);
            v.setOnClickListener(vv -> { color = c; refreshColorSel(); });
            colorRow.addView(v);
        }
    }

    private void refreshColorSel() {
        for (int i = 0; i < colorRow.getChildCount(); i++) {
            View v = colorRow.getChildAt(i);
            String c = String.valueOf(v.getTag());
            GradientDrawable d = new GradientDrawable();
            d.setShape(GradientDrawable.OVAL);
            d.setColor(Color.parseColor(c));
            d.setStroke(dp(3), c.equals(color) ? 0xFFFFFFFF : Color.TRANSPARENT);
            v.setBackground(d);
        }
    }

    private void load() {
        new Thread(() -> {
            try {
                JSONObject r = Api.getJson("/api/settings.php");
                JSONObject u = r.optJSONObject("user");
                // With no user object the thread returns quietly and the defaults stay; failures
                // are also swallowed.
                if (u == null) return;
                runOnUiThread(() -> {
                    // display_name is preferred, with name as a fallback and an empty field if
                    // both are absent.
                    nameInput.setText(u.optString("display_name", u.optString("name", "")));
                    avatar = u.optString("avatar", "");
                    color = u.optString("color", "#E53935"); loaded = true;
                    // Both highlights are redrawn after both fields are set, so the loaded choices
                    // show as selected.
                    refreshAvatarSel(); refreshColorSel();
                });
            } catch (Exception ignored) {}
        }).start();
    }

    private void saveProfile() {
        String name = nameInput.getText().toString().trim();
        // The trimmed name must be at least 2 characters; shorter names are rejected before any
        // request.
        if (name.length() < 2) { toast("ชื่อสั้นเกินไป"); return; }
        if (!loaded) { toast("ยังโหลดโปรไฟล์ไม่ได้ ลองเปิดใหม่อีกครั้ง"); return; }
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "profile");
                body.put("display_name", name);
                body.put("avatar", avatar);
                body.put("profile_color", color);
                JSONObject r = Api.postJson("/api/settings.php", body);
                runOnUiThread(() -> {
                    toast(r.optBoolean("ok") ? "บันทึกแล้ว" : "ไม่สำเร็จ: " + r.optString("message", ""));
                    // The screen closes only when the server reports ok; on failure it stays open
                    // with the message shown.
                    if (r.optBoolean("ok")) finish();
                });
            } catch (Exception e) {
                runOnUiThread(() -> toast("บันทึกไม่ได้: " + e.getMessage()));
            }
        }).start();
    }

    private void changePassword(String cur, String nw) {
        // Requires a non-empty current password and a new one of at least 8 characters before
        // posting.
        if (cur.isEmpty() || nw.length() < 8) { toast("กรอกรหัสเดิม และรหัสใหม่ 8 ตัวขึ้นไป"); return; }
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "password");
                body.put("current", cur);
                body.put("new", nw);
                JSONObject r = Api.postJson("/api/settings.php", body);
                // The screen stays open after a password change, unlike a profile save.
                runOnUiThread(() -> toast(r.optBoolean("ok") ? "เปลี่ยนรหัสผ่านแล้ว" : "ไม่สำเร็จ: " + r.optString("message", "")));
            } catch (Exception e) {
                runOnUiThread(() -> toast("เปลี่ยนไม่ได้: " + e.getMessage()));
            }
        }).start();
    }

    private TextView label(String s) {
        TextView t = new TextView(this);
        // Section headings get 16 dp top padding to separate groups in the single column.
        t.setText(s); t.setTextColor(0xFFA3A3AD); t.setTextSize(12.5f);
        t.setPadding(0, dp(16), 0, dp(4));
        return t;
    }
    private int dp(int v) { return Math.round(v * density); }
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
