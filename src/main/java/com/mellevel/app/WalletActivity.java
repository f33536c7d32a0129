/*
 * Shows a wallet screen with a back-arrow header, a card with a fixed "฿0.00" balance and two
 * fixed notes. Nothing is loaded, stored or updated, and the only action is finishing the activity
 * from the back button.
 */
package com.mellevel.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** หน้ากระเป๋าเงิน — ยอดคงเหลือแสดง 0.00 ตายตัว ไม่มี flow เติมหรือถอน */
public class WalletActivity extends AppCompatActivity {
    /**
     * Screen density read at the start of onCreate; every dp() call depends on it being set first.
     */
    private float density;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        density = getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFF18191A);

        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(6), 0, dp(14), 0);
        head.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, dp(56)));
        ImageButton back = new ImageButton(this);
        back.setImageResource(R.drawable.ic_arrow_back); back.setBackground(null);
        back.setOnClickListener(v -> finish());
        head.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView ttl = new TextView(this); ttl.setText("กระเป๋าเงิน");
        ttl.setTextColor(0xFFE4E6EB); ttl.setTextSize(17); ttl.setTypeface(null, Typeface.BOLD);
        // Width 0 with weight 1 lets the title take the space left after the back button.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); lp.leftMargin = dp(6);
        head.addView(ttl, lp);
        root.addView(head);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_compose_card);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        cp.setMargins(dp(16), dp(18), dp(16), 0); card.setLayoutParams(cp);
        card.setPadding(dp(18), dp(18), dp(18), dp(18));
        TextView lbl = new TextView(this); lbl.setText("ยอดคงเหลือ");
        lbl.setTextColor(0xFFB0B3B8); lbl.setTextSize(12.5f);
        card.addView(lbl);
        // A literal string, not a value computed from account data.
        TextView bal = new TextView(this); bal.setText("฿0.00");
        bal.setTextColor(0xFFE4E6EB); bal.setTextSize(30); bal.setTypeface(null, Typeface.BOLD);
        bal.setPadding(0, dp(4), 0, dp(10));
        card.addView(bal);
        TextView hint = new TextView(this);
        hint.setText("ยังไม่เปิดให้บริการเติม/ถอนเงิน\nระบบชำระเงินยังไม่เชื่อมต่อ (เหมือนฝั่งเว็บที่เป็นระบบตัวอย่าง)");
        // Adds dp(3) pixels between lines with a multiplier of 1, so the two-line hint is spaced a
        // little wider.
        hint.setTextColor(0xFF8B909A); hint.setTextSize(12); hint.setLineSpacing(dp(3), 1f);
        card.addView(hint);
        root.addView(card);

        TextView note = new TextView(this);
        note.setText("• เติมเงินขั้นต่ำ ฿50 สูงสุด ฿1,000 (เมื่อเปิดใช้งาน)\n• 1 เหรียญ = 1 บาท");
        note.setTextColor(0xFF8B909A); note.setTextSize(12); note.setLineSpacing(dp(4), 1f);
        note.setPadding(dp(22), dp(16), dp(22), 0);
        root.addView(note);

        // The whole tree is built before setContentView, so the screen is attached only once.
        setContentView(root);
    }

    /**
     * Rounds dp to pixels; at density 2.0, dp(18) gives 36.
     */
    private int dp(int v) { return Math.round(v * density); }
}
