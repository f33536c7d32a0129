/*
 * Builds a watch-history screen entirely in code: a header with back and clear actions, above a
 * three-column poster grid with an empty-state label laid over it. onResume refills items from
 * WatchHistory each time the screen returns. askClear empties both the stored history and the
 * in-memory list after the user confirms. Tapping a cell hands its ref and title to
 * WatchHistory.openRef.
 */
package com.mellevel.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.mellevel.app.net.Api;

import java.util.ArrayList;
import java.util.List;

/** ประวัติการดูจาก WatchHistory (ล่าสุดก่อน); แตะเพื่อเล่นต่อ, ล้างได้ทั้งหมด */
public class HistoryActivity extends AppCompatActivity {
    /**
     * A copy of WatchHistory.list that the adapter reads by position. It is replaced in onResume.
     */
    private final List<WatchHistory.Item> items = new ArrayList<>();
    private Adapter adapter; private TextView empty;
    private float density;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        density = getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFF18191A);
        LinearLayout head = new LinearLayout(this); head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL); head.setPadding(dp(6), 0, dp(14), 0);
        head.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, dp(56)));
        ImageButton back = new ImageButton(this); back.setImageResource(R.drawable.ic_arrow_back);
        back.setBackground(null); back.setOnClickListener(v -> finish());
        head.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView t = new TextView(this); t.setText("ประวัติการดู"); t.setTextColor(0xFFE4E6EB); t.setTextSize(17); t.setTypeface(null, Typeface.BOLD);
        // Width 0 with weight 1 lets the title take the spare space, which pushes the clear action
        // to the right edge.
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); tp.leftMargin = dp(6); head.addView(t, tp);
        TextView clear = new TextView(this); clear.setText("ล้าง"); clear.setTextColor(0xFFE4E6EB); clear.setTextSize(14);
        clear.setPadding(dp(10), dp(8), dp(4), dp(8)); clear.setOnClickListener(v -> askClear());
        head.addView(clear);
        root.addView(head);
        View line = new View(this); line.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, dp(1)));
        line.setBackgroundColor(0xFF2F3033); root.addView(line);

        FrameLayout body = new FrameLayout(this);
        RecyclerView rv = new RecyclerView(this); rv.setLayoutManager(new GridLayoutManager(this, 3));
        // With clipToPadding off, the grid scrolls through its padding, and the 16dp bottom
        // padding leaves room after the last row.
        adapter = new Adapter(); rv.setAdapter(adapter); rv.setPadding(dp(8), dp(8), dp(8), dp(16)); rv.setClipToPadding(false);
        body.addView(rv, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        empty = new TextView(this); empty.setText("ยังไม่มีประวัติการดู"); empty.setTextColor(0xFF8B909A); empty.setTextSize(13);
        empty.setGravity(Gravity.CENTER); empty.setVisibility(View.GONE);
        body.addView(empty, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER));
        // Height 0 with weight 1 makes the body fill whatever height the header and divider leave.
        root.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    /** โหลดใหม่ทุกครั้งที่กลับมา เพราะการเปิดเล่นจะย้ายรายการขึ้นบนสุด */
    @Override protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so the first fill of the grid happens here as
        // well.
        items.clear(); items.addAll(WatchHistory.list(this)); adapter.notifyDataSetChanged();
        empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void askClear() {
        new AlertDialog.Builder(this).setTitle("ล้างประวัติการดู?").setMessage("รายการที่เคยดูทั้งหมดจะถูกลบ")
                .setNegativeButton("ยกเลิก", null)
                .setPositiveButton("ล้าง", (d, w) -> {
                    WatchHistory.clear(this);
                    // The empty state is shown directly because the list was just cleared, without
                    // reading storage again.
                    items.clear(); adapter.notifyDataSetChanged(); empty.setVisibility(View.VISIBLE);
                }).show();
    }

    private class Adapter extends RecyclerView.Adapter<Adapter.VH> {
        @Override public VH onCreateViewHolder(ViewGroup p, int t) {
            return new VH(getLayoutInflater().inflate(R.layout.item_catalog, p, false));
        }
        @Override public void onBindViewHolder(VH h, int pos) {
            WatchHistory.Item it = items.get(pos);
            // A stored item with no title shows its ref instead.
            h.title.setText(it.title.isEmpty() ? it.ref : it.title);
            // An empty image clears the drawable, so a recycled cell does not keep the previous
            // poster.
            if (it.image.isEmpty()) h.img.setImageDrawable(null);
            else Glide.with(h.img).load(Api.imgProxy(it.image)).override(420, 600).centerCrop().into(h.img);
            // Each cell opens its own ref and title, captured at bind time.
            h.itemView.setOnClickListener(v -> WatchHistory.openRef(HistoryActivity.this, it.ref, it.title));
        }
        @Override public int getItemCount() { return items.size(); }
        class VH extends RecyclerView.ViewHolder { ImageView img; TextView title;
            VH(View v) { super(v); img = v.findViewById(R.id.ci_img); title = v.findViewById(R.id.ci_title); } }
    }

    private int dp(int v) { return Math.round(v * density); }
}
