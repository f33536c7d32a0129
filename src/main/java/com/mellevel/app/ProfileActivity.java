/*
 * Shows the signed-in user's profile, built entirely in code: a round avatar, name, role and
 * phone, counts, and buttons that open other screens. load() fetches /api/profile.php on a
 * background thread and hands the "user" object and the post count to render() on the UI thread.
 * render() empties the card and rebuilds every view each time. load() runs from onCreate and again
 * on every onResume, so the screen refreshes after coming back from settings or other screens.
 */
package com.mellevel.app;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.mellevel.app.net.Api;

import org.json.JSONObject;

/** โปรไฟล์ตัวเอง */
public class ProfileActivity extends AppCompatActivity {

    /**
     * Vertical container inside the scroll view; every load and render empties and refills it, so
     * it holds all the visible content.
     */
    private LinearLayout card;
    /**
     * Set first in onCreate; until then it is 0, so dp() would return 0 for every size.
     */
    private float density;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        density = getResources().getDisplayMetrics().density;
        setTitle("โปรไฟล์ของฉัน");
        ScrollView root = new ScrollView(this);
        root.setBackgroundColor(0xFF0D0E12);
        card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
        int p = dp(16); card.setPadding(p, p, p, dp(24));
        root.addView(card); setContentView(root);
        load();
    }

    private void load() {
        // A loading line appears at once and is replaced later by either render() or the error
        // text.
        card.removeAllViews(); addText("กำลังโหลด…", 0xFF8B909A, 13);
        // The request runs off the UI thread, and views are touched only inside runOnUiThread.
        new Thread(() -> {
            try {
                JSONObject r = Api.getJson("/api/profile.php");
                JSONObject user = r.optJSONObject("user");
                // A missing "posts" array counts as zero posts; otherwise its length is used, so 3
                // entries give 3.
                int postCount = r.optJSONArray("posts") == null ? 0 : r.optJSONArray("posts").length();
                runOnUiThread(() -> render(user, postCount));
            } catch (Exception e) {
                // Any failure, whether from the request or from reading the JSON, lands here and
                // replaces the loading line with the exception message.
                runOnUiThread(() -> { card.removeAllViews(); addText("โหลดโปรไฟล์ไม่ได้: " + e.getMessage(), 0xFF8B909A, 13); });
            }
        }).start();
    }

    private void render(JSONObject user, int postCount) {
        card.removeAllViews();
        // A response without a "user" object shows a not-found line and builds nothing else.
        if (user == null) { addText("ไม่พบข้อมูล", 0xFF8B909A, 13); return; }
        String av = user.optString("avatar", "");
        String color = user.optString("color", "#E53935");

        // รูป/สีพื้น (วงกลม)
        FrameLayout avWrap = new FrameLayout(this);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(dp(92), dp(92));
        ap.gravity = android.view.Gravity.CENTER_HORIZONTAL; avWrap.setLayoutParams(ap);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        // A colour string that cannot be parsed falls back to the same red as an int, so the
        // circle always gets a fill.
        try { bg.setColor(Color.parseColor(color)); } catch (Exception e) { bg.setColor(0xFFE53935); }
        avWrap.setBackground(bg);
        ImageView circle = new ImageView(this);
        circle.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // An avatar starting with "http" or "/" is loaded as an image through Api.imgProxy and
        // cropped to a circle. Any other non-empty value is shown as text, such as an emoji, and
        // an empty one shows a default person emoji.
        if (av.startsWith("http") || av.startsWith("/")) {
            Glide.with(circle).load(Api.imgProxy(av))
                    .circleCrop().into(circle);
        } else {
            TextView emj = new TextView(this); emj.setText(av.isEmpty() ? "👤" : av);
            emj.setTextSize(40); emj.setGravity(android.view.Gravity.CENTER); avWrap.addView(emj);
        }
        // The ImageView is added last so it draws over the text; when no image is loaded it stays
        // empty, and the emoji and coloured circle remain visible.
        avWrap.addView(circle);
        card.addView(avWrap);

        TextView nm = new TextView(this); nm.setText(user.optString("name", "สมาชิก"));
        nm.setTextColor(0xFFF2F2F2); nm.setTextSize(19); nm.setGravity(android.view.Gravity.CENTER);
        nm.setPadding(0, dp(10), 0, dp(2)); card.addView(nm);

        TextView role = new TextView(this);
        String rl = user.optString("role", "user");
        // The literal text "null" is treated as no phone, so no separator is shown.
        String phone = user.optString("phone", ""); if (phone.equals("null")) phone = "";
        // Only "owner" and "admin" get their own labels; any other role, including the default
        // "user", shows the member label. For example, role "admin" with phone "123" shows "แอดมิน
        // · 123".
        String roleLabel = rl.equals("owner") ? "เจ้าของเว็บ" : (rl.equals("admin") ? "แอดมิน" : "สมาชิก");
        role.setText(roleLabel + (phone.isEmpty() ? "" : " · " + phone));
        role.setTextColor(0xFFA3A3AD); role.setTextSize(12); role.setGravity(android.view.Gravity.CENTER);
        card.addView(role);

        // สถิติสั้น ๆ
        TextView stats = new TextView(this);
        // friends_count and followers default to 0 when absent; the post count comes from load(),
        // not from the user object.
        stats.setText("โพสต์ " + postCount
                + " · เพื่อน " + user.optInt("friends_count", 0)
                + " · ผู้ติดตาม " + user.optInt("followers", 0));
        stats.setTextColor(0xFFA3A3AD); stats.setTextSize(12.5f); stats.setGravity(android.view.Gravity.CENTER);
        stats.setPadding(0, dp(6), 0, dp(16)); card.addView(stats);

        // รายการหน้าที่
        card.addView(btn("⭐  รายการโปรด", 0xFF2A2A31, v ->
                startActivity(new Intent(this, FavoritesActivity.class))));
        card.addView(btn("🕘  ประวัติการดู", 0xFF2A2A31, v ->
                startActivity(new Intent(this, HistoryActivity.class))));
        card.addView(btn("👛  กระเป๋าเงิน", 0xFF2A2A31, v ->
                startActivity(new Intent(this, WalletActivity.class))));
        TextView ver = new TextView(this);
        ver.setText("แอปเวอร์ชัน " + BuildInfo.full(this));
        ver.setTextColor(0xFF8B909A); ver.setTextSize(11.5f); ver.setGravity(android.view.Gravity.CENTER);
        ver.setPadding(0, dp(16), 0, dp(4)); card.addView(ver);
        card.addView(btn("⚙  ตั้งค่าโปรไฟล์", 0xFF2A2A31, v ->
                startActivity(new Intent(this, SettingsActivity.class))));
        // Logout clears the stored session first, then opens login with NEW_TASK and CLEAR_TASK,
        // which removes every screen in the task so back cannot return here; finish() ends this
        // one as well.
        card.addView(btn("🚪  ออกจากระบบ", 0xFF2A2A31, v -> { Api.clearSession();
            Intent i = new Intent(this, LoginActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i); finish(); }));
    }

    /**
     * Builds a full-width button, 48dp high with an 8dp top gap and mixed-case text; the caller
     * supplies the click action.
     */
    private Button btn(String text, int bgColor, View.OnClickListener c) {
        Button b = new Button(this);
        b.setText(text); b.setTextColor(0xFFF2F2F2); b.setBackgroundColor(bgColor);
        b.setAllCaps(false); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(48)); lp.topMargin = dp(8);
        b.setLayoutParams(lp); b.setOnClickListener(c); return b;
    }

    private void addText(String s, int color, float sp) {
        TextView t = new TextView(this); t.setText(s); t.setTextColor(color); t.setTextSize(sp); card.addView(t);
    }
    private void toast(String m) { Toast.makeText(this, m, Toast.LENGTH_SHORT).show(); }
    /**
     * Converts dp to pixels by rounding v times density, so 16 at density 2.75 gives 44.
     */
    private int dp(int v) { return Math.round(v * density); }

    /**
     * Reloads on every return to this screen; on first launch this runs right after the load()
     * from onCreate.
     */
    @Override protected void onResume() { super.onResume(); load(); }
}
