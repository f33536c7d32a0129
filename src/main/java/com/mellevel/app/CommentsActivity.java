/*
 * Shows one post's header from intent extras, then lists its comments from /api/comments.php with
 * replies indented under their parent. all holds every comment received or sent, and rows holds
 * the display order that refresh rebuilds from it. Each network call runs on its own Thread and
 * posts back to main before it touches these lists or any view, so both lists change only on the
 * main thread. Sending and liking post JSON to the same endpoint. A reply to a reply is filed
 * under the same top-level comment, so threads stay one level deep.
 */
package com.mellevel.app;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.mellevel.app.net.Api;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** ความคิดเห็นของโพสต์: อ่าน เขียน ตอบกลับ และถูกใจ (/api/comments.php) */
public class CommentsActivity extends AppCompatActivity {

    private final Handler main = new Handler(Looper.getMainLooper());
    /** ความคิดเห็นทั้งหมดตามที่เว็บส่งมา; rows = ลำดับที่แสดง (คำตอบอยู่ใต้ความคิดเห็นแม่) */
    private final List<JSONObject> all = new ArrayList<>(), rows = new ArrayList<>();
    private int postId;
    /**
     * The comment picked with a row's reply button. send turns it into parent_id, and null means a
     * new top-level comment.
     */
    private JSONObject replyTo = null;
    private RecyclerView list; private Adapter adapter;
    private ProgressBar loading; private TextView empty, count, replyLabel; private View replyChip;
    private EditText input;
    private float density;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        density = getResources().getDisplayMetrics().density;
        setContentView(R.layout.activity_comments);
        // A missing extra gives post id 0, which is then used as-is in both the load query and the
        // send body.
        postId = getIntent().getIntExtra("post_id", 0);
        String name = getIntent().getStringExtra("post_name");
        String text = getIntent().getStringExtra("post_text");
        String time = getIntent().getStringExtra("post_time");
        String avatar = getIntent().getStringExtra("post_avatar");
        String color = getIntent().getStringExtra("post_color");
        if (name == null) name = "";

        findViewById(R.id.cm_back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.cm_post_name)).setText(name);
        TextView pt = findViewById(R.id.cm_post_text);
        // The body text is hidden when it is missing or only whitespace, so an image-only post
        // shows no blank line.
        pt.setText(text == null ? "" : text); pt.setVisibility(text == null || text.trim().isEmpty() ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(R.id.cm_post_time)).setText(time == null ? "" : time);
        // Missing extras fall back to an empty avatar, which shows the name's initial, and to the
        // default red circle.
        paintAvatar(findViewById(R.id.cm_post_av), findViewById(R.id.cm_post_av_emoji), findViewById(R.id.cm_post_av_img),
                avatar == null ? "" : avatar, color == null ? "#E53935" : color, name);

        list = findViewById(R.id.cm_list); loading = findViewById(R.id.cm_loading);
        empty = findViewById(R.id.cm_empty); count = findViewById(R.id.cm_count);
        replyChip = findViewById(R.id.cm_reply_chip); replyLabel = findViewById(R.id.cm_reply_label);
        input = findViewById(R.id.cm_input);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new Adapter(); list.setAdapter(adapter);
        findViewById(R.id.cm_reply_cancel).setOnClickListener(v -> setReply(null));
        findViewById(R.id.cm_send).setOnClickListener(v -> send());

        // The two loads run on separate threads in parallel, and neither waits for the other.
        loadMe();
        load();
    }

    /** รูปจริง → emoji → ตัวอักษรแรกของชื่อ บนวงกลมสีของเจ้าของ */
    private void paintAvatar(FrameLayout wrap, TextView emoji, ImageView img, String av, String color, String name) {
        GradientDrawable gd = new GradientDrawable(); gd.setShape(GradientDrawable.OVAL);
        // A colour string that Color.parseColor rejects falls back to the same red as the default.
        try { gd.setColor(Color.parseColor(color)); } catch (Exception e) { gd.setColor(0xFFE53935); }
        wrap.setBackground(gd);
        // Values starting with "http" or "/" are treated as image paths and loaded through
        // Api.imgProxy. Anything else, such as an emoji, is drawn as text.
        if (av.startsWith("http") || av.startsWith("/")) {
            emoji.setVisibility(View.GONE); img.setVisibility(View.VISIBLE);
            Glide.with(img).load(Api.imgProxy(av)).override(120, 120).circleCrop().into(img);
        } else {
            img.setVisibility(View.GONE); emoji.setVisibility(View.VISIBLE);
            // An empty avatar shows the first character of the name. An empty name gives ""
            // because Math.min(1, 0) is 0, so substring(0, 0) cannot throw.
            emoji.setText(av.isEmpty() ? name.substring(0, Math.min(1, name.length())) : av);
        }
    }

    private void loadMe() {
        new Thread(() -> { try {
            // A response without a "user" object, or any exception, leaves the composer avatar as
            // the layout drew it.
            JSONObject me = Api.getJson("/api/profile.php").optJSONObject("user"); if (me == null) return;
            main.post(() -> paintAvatar(findViewById(R.id.cm_my_av), findViewById(R.id.cm_my_av_emoji), findViewById(R.id.cm_my_av_img),
                    me.optString("avatar", ""), me.optString("color", "#E53935"), me.optString("name", "👤")));
        } catch (Exception ignored) {} }).start();
    }

    private void load() {
        loading.setVisibility(View.VISIBLE);
        new Thread(() -> {
            List<JSONObject> got = new ArrayList<>();
            try {
                JSONArray a = Api.arr(Api.getJson("/api/comments.php?post_id=" + postId), "comments");
                // Entries that are not JSON objects are skipped.
                for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i) != null) got.add(a.optJSONObject(i));
            } catch (Exception e) { main.post(() -> toast("โหลดความคิดเห็นไม่ได้")); }
            main.post(() -> { loading.setVisibility(View.GONE); all.clear(); all.addAll(got); refresh(); });
        }).start();
    }

    /** เรียงใหม่: ความคิดเห็นหลักตามลำดับ แต่ละอันตามด้วยคำตอบของมัน */
    private void refresh() {
        rows.clear();
        for (JSONObject c : all) {
            // A reply whose parent is present is skipped here, because the parent's inner loop
            // adds it. A reply whose parent is missing becomes its own row. Example: A(id 1), C(id
            // 3, parent 9), B(id 2, parent 1) gives rows A, B, C.
            if (c.optInt("parent_id") > 0 && find(c.optInt("parent_id")) != null) continue;
            rows.add(c);
            // Replies keep their order in all, so a reply that was just sent lands last under its
            // parent.
            for (JSONObject r : all) if (r.optInt("parent_id") == c.optInt("id")) rows.add(r);
        }
        adapter.notifyDataSetChanged();
        // The count uses all, not rows.
        count.setText(all.size() + " ความคิดเห็น");
        empty.setVisibility(all.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private JSONObject find(int id) { for (JSONObject c : all) if (c.optInt("id") == id) return c; return null; }

    private void setReply(JSONObject c) {
        replyTo = c;
        replyChip.setVisibility(c == null ? View.GONE : View.VISIBLE);
        if (c != null) { replyLabel.setText("ตอบกลับ " + c.optString("name", "")); input.requestFocus(); }
    }

    private void send() {
        String text = input.getText().toString().trim();
        if (text.isEmpty()) { toast("พิมพ์ความคิดเห็นก่อน"); return; }
        // ตอบกลับคำตอบ = ตอบใต้ความคิดเห็นหลักเดียวกัน
        int parent = replyTo == null ? 0 : (replyTo.optInt("parent_id") > 0 ? replyTo.optInt("parent_id") : replyTo.optInt("id"));
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject(); body.put("post_id", postId); body.put("text", text); body.put("parent_id", parent);
                JSONObject r = Api.postJson("/api/comments.php", body);
                JSONObject c = r.optJSONObject("comment");
                main.post(() -> {
                    // The comment is appended only when ok is true and a comment object came back.
                    // On failure the input text and the reply target stay, so the user can send
                    // again.
                    if (!r.optBoolean("ok") || c == null) { toast("ส่งความคิดเห็นไม่สำเร็จ"); return; }
                    // refresh places the new comment according to its parent_id. Clearing the
                    // reply target also hides the chip.
                    all.add(c); input.setText(""); setReply(null); refresh();
                });
            } catch (Exception e) { main.post(() -> toast("ส่งความคิดเห็นไม่สำเร็จ")); }
        }).start();
    }

    private void like(JSONObject c) {
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject(); body.put("action", "like"); body.put("id", c.optInt("id"));
                JSONObject r = Api.postJson("/api/comments.php", body);
                main.post(() -> {
                    // The server's liked flag and like count overwrite the local ones, so the row
                    // shows the server state rather than a local toggle.
                    try { c.put("liked", r.optBoolean("liked")); c.put("likes", r.optInt("likes")); } catch (Exception ignored) {}
                    // The row is looked up again because refresh may have moved it. If it is no
                    // longer listed, nothing is redrawn.
                    int pos = rows.indexOf(c); if (pos >= 0) adapter.notifyItemChanged(pos);
                });
            } catch (Exception e) { main.post(() -> toast("ถูกใจไม่สำเร็จ")); }
        }).start();
    }

    /** เวลาแบบสั้น ๆ จาก created_at ("YYYY-MM-DD HH:MM:SS" เวลาไทย) เช่น "5 นาทีที่แล้ว"; อ่านไม่ได้ = "" */
    static String ago(String createdAt) {
        if (createdAt == null || createdAt.trim().isEmpty()) return "";
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // The timestamp is parsed strictly as Bangkok time. A malformed string throws, and the
            // catch returns "".
            f.setTimeZone(TimeZone.getTimeZone("Asia/Bangkok")); f.setLenient(false);
            Date t = f.parse(createdAt.trim());
            // s is the elapsed time in seconds. Example: 7,200 gives 7200 / 3600 = 2 hours. A time
            // in the future makes s negative, which falls into the "just now" case.
            long s = (System.currentTimeMillis() - t.getTime()) / 1000;
            if (s < 60) return "เมื่อสักครู่";
            if (s < 3600) return (s / 60) + " นาทีที่แล้ว";
            if (s < 86400) return (s / 3600) + " ชั่วโมงที่แล้ว";
            // At seven days or more, the label is the date in d/M/yyyy, using Bangkok time.
            if (s < 7 * 86400) return (s / 86400) + " วันที่แล้ว";
            SimpleDateFormat d = new SimpleDateFormat("d/M/yyyy", Locale.US);
            d.setTimeZone(TimeZone.getTimeZone("Asia/Bangkok"));
            return d.format(t);
        } catch (Exception e) { return ""; }
    }

    /**
     * Uses the density captured in onCreate.
     */
    private int dp(int v) { return Math.round(v * density); }
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    private class Adapter extends RecyclerView.Adapter<Adapter.VH> {
        class VH extends RecyclerView.ViewHolder {
            View row; FrameLayout av; TextView avEmoji, name, text, time, like, reply; ImageView avImg;
            VH(View v) { super(v); row = v.findViewById(R.id.ic_row); av = v.findViewById(R.id.ic_av);
                avEmoji = v.findViewById(R.id.ic_av_emoji); avImg = v.findViewById(R.id.ic_av_img);
                name = v.findViewById(R.id.ic_name); text = v.findViewById(R.id.ic_text); time = v.findViewById(R.id.ic_time);
                like = v.findViewById(R.id.ic_like); reply = v.findViewById(R.id.ic_reply); }
        }
        @Override public VH onCreateViewHolder(ViewGroup p, int t) {
            return new VH(getLayoutInflater().inflate(R.layout.item_comment, p, false));
        }
        @Override public void onBindViewHolder(VH h, int pos) {
            JSONObject c = rows.get(pos);
            String name = c.optString("name", "สมาชิก");
            // คำตอบเยื้องเข้าไปใต้ความคิดเห็นแม่
            h.row.setPadding(dp(c.optInt("parent_id") > 0 ? 48 : 8), dp(8), dp(8), dp(8));
            paintAvatar(h.av, h.avEmoji, h.avImg, c.optString("avatar", ""), c.optString("color", "#E53935"), name);
            h.name.setText(name); h.text.setText(c.optString("text", ""));
            // The relative time is computed at bind time, so labels change only when a row is
            // rebound.
            h.time.setText(ago(c.optString("created_at", "")));
            boolean liked = c.optBoolean("liked");
            h.like.setText((liked ? "♥ ถูกใจแล้ว " : "♥ ถูกใจ ") + c.optInt("likes"));
            h.like.setTextColor(liked ? 0xFFFF5470 : 0xFF8B909A);
            // Both listeners capture this row's JSONObject. like therefore updates the same object
            // that rows holds.
            h.like.setOnClickListener(v -> like(c));
            h.reply.setOnClickListener(v -> setReply(c));
        }
        @Override public int getItemCount() { return rows.size(); }
    }
}
