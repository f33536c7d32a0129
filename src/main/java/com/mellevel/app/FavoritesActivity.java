/*
 * Shows the user's favorites as a three-column grid, with the whole screen built in code. load
 * fetches /api/favorites.php once on a background thread and swaps the result into items on the
 * main thread. Tapping a cell opens it through WatchHistory.openRef with a "type:id" reference. A
 * long press offers removal, which posts id and type to the same endpoint and then drops that row.
 * items is changed only on the main thread, and the adapter reads it directly.
 */
package com.mellevel.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.mellevel.app.net.Api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ตารางรายการโปรดจาก /api/favorites.php; กดค้างเพื่อเอาออก
 */
public class FavoritesActivity extends AppCompatActivity {
    /**
     * Background threads post their results through this handler, so items is only ever changed on
     * the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<JSONObject> items = new ArrayList<>();
    private Adapter adapter; private RecyclerView rv; private ProgressBar loading; private TextView empty;
    /**
     * Set in onCreate before buildUi, because every dp() call scales by it.
     */
    private float density;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        density = getResources().getDisplayMetrics().density;
        setContentView(buildUi()); load();
    }

    private View buildUi() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFF18191A);
        LinearLayout head = new LinearLayout(this); head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL); head.setPadding(dp(6),0,dp(14),0);
        head.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, dp(56)));
        ImageButton back = new ImageButton(this); back.setImageResource(R.drawable.ic_arrow_back);
        back.setBackground(null); back.setOnClickListener(v->finish());
        head.addView(back, new LinearLayout.LayoutParams(dp(44),dp(44)));
        TextView t = new TextView(this); t.setText("รายการโปรด"); t.setTextColor(0xFFE4E6EB); t.setTextSize(17); t.setTypeface(null, android.graphics.Typeface.BOLD);
        // Zero width with weight 1 lets the title fill the space left in the header.
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); tp.leftMargin = dp(6); head.addView(t, tp);
        root.addView(head);
        View line = new View(this); line.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, dp(1)));
        line.setBackgroundColor(0xFF2F3033); root.addView(line);

        FrameLayout body = new FrameLayout(this);
        rv = new RecyclerView(this); rv.setLayoutManager(new GridLayoutManager(this, 3));
        // With clipToPadding off, cells scroll through the padding instead of being cut off at it.
        adapter = new Adapter(); rv.setAdapter(adapter); rv.setPadding(dp(8),dp(8),dp(8),dp(16)); rv.setClipToPadding(false);
        body.addView(rv, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        loading = new ProgressBar(this);
        body.addView(loading, new FrameLayout.LayoutParams(dp(34), dp(34), Gravity.CENTER));
        empty = new TextView(this); empty.setText("ยังไม่มีรายการโปรด\nกดค้างที่โพสต์หนังเพื่อเพิ่ม"); empty.setTextColor(0xFF8B909A); empty.setTextSize(13);
        empty.setGravity(Gravity.CENTER); empty.setVisibility(View.GONE);
        body.addView(empty, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER));
        // Zero height with weight 1 gives the body all the height below the header and divider.
        root.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        return root;
    }

    private void load() {
        loading.setVisibility(View.VISIBLE);
        new Thread(() -> {
            List<JSONObject> got = new ArrayList<>();
            try {
                JSONArray a = Api.arr(Api.getJson("/api/favorites.php"), "items");
                // Entries that are not objects are skipped. A failed request leaves got empty, so
                // the empty message appears instead of an error.
                for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i) != null) got.add(a.optJSONObject(i));
            } catch (Exception ignored) {}
            main.post(() -> {
                loading.setVisibility(View.GONE); items.clear(); items.addAll(got); adapter.notifyDataSetChanged();
                empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
            });
        }).start();
    }

    private void remove(JSONObject o) {
        // A missing item_type defaults to "vseries" and a missing item_id to 0.
        int id = o.optInt("item_id"); String type = o.optString("item_type", "vseries");
        new Thread(() -> {
            try {
                JSONObject p = new JSONObject(); p.put("id", id); p.put("type", type);
                // Only an exception counts as failure; the response body is not read.
                Api.postJson("/api/favorites.php", p);
                main.post(() -> {
                    // look up the current position; earlier removals shift items without rebinding
                    int pos = items.indexOf(o);
                    // JSONObject uses identity equality, so indexOf finds this exact bound
                    // instance; if it is no longer in the list, nothing changes.
                    if (pos >= 0) { items.remove(pos); adapter.notifyItemRemoved(pos); empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE); }
                    toast("เอาออกจากรายการโปรดแล้ว");
                });
            } catch (Exception e) { main.post(() -> toast("ลบไม่สำเร็จ")); }
        }).start();
    }

    private class Adapter extends RecyclerView.Adapter<Adapter.VH> {
        @Override public VH onCreateViewHolder(ViewGroup p, int t) {
            return new VH(getLayoutInflater().inflate(R.layout.item_catalog, p, false));
        }
        @Override public void onBindViewHolder(VH h, int pos) {
            JSONObject o = items.get(pos); String title = o.optString("title",""); h.title.setText(title);
            String img = o.optString("image","");
            // Clearing the image stops a recycled cell from showing the previous item's poster.
            if (img.isEmpty()) h.img.setImageDrawable(null);
            else Glide.with(h.img).load(Api.imgProxy(img)).override(420, 600).centerCrop().into(h.img);
            // For example, item_type "movie" with item_id 12 gives "movie:12", and missing fields
            // give "vseries:0".
            String ref = o.optString("item_type","vseries") + ":" + o.optInt("item_id");
            h.itemView.setOnClickListener(v -> WatchHistory.openRef(FavoritesActivity.this, ref, title));
            h.itemView.setOnLongClickListener(v -> {
                new AlertDialog.Builder(FavoritesActivity.this).setTitle(title)
                        .setItems(new String[]{"เอาออกจากรายการโปรด"}, (d,w)->remove(o)).show();
                return true;
            });
        }
        @Override public int getItemCount() { return items.size(); }
        class VH extends RecyclerView.ViewHolder { ImageView img; TextView title;
            VH(View v){ super(v); img=v.findViewById(R.id.ci_img); title=v.findViewById(R.id.ci_title); } }
    }

    /**
     * For example, at density 2.75, dp(44) rounds 121.0 to 121 pixels.
     */
    private int dp(int dp) { return Math.round(dp * density); }
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
