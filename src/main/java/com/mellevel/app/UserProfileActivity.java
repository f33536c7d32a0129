/*
 * Shows another user's profile screen, built entirely in code. onCreate reads the "user_public"
 * extra and builds the view tree, then load fetches the profile on a worker thread and posts the
 * result to render on the main thread. render fills the header card, the stat counters, the avatar
 * and the follow button, and refills the shared posts list that PostAdapter reads. The follow
 * button and the media tap on each post start their own background requests and hand results back
 * the same way. Views and the user, following and posts fields are only written inside main-thread
 * posts.
 */
package com.mellevel.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.mellevel.app.net.Api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** ดูโปรไฟล์ผู้ใช้: รูป/สถิติ/โพสต์ของเขา + ติดตาม/เลิกติดตาม */
public class UserProfileActivity extends AppCompatActivity {

    /**
     * Handler on the main looper; every worker thread posts its results through it so views are
     * only touched on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Screen density, set in onCreate before buildUi because dp() multiplies by it; until then it
     * is 0 and every dp() size would round to 0.
     */
    private float density;
    private String publicId = "";
    /**
     * Null until render accepts a profile; toggleFollow reads its "id" and does nothing while it
     * is null.
     */
    private JSONObject user = null;
    private boolean following = false;
    /**
     * Backing list for PostAdapter; render clears and refills it before notifyDataSetChanged, so
     * the adapter count matches its size.
     */
    private final List<JSONObject> posts = new ArrayList<>();

    private PostAdapter adapter;
    private TextView title, nameView, roleView, empty;
    private TextView statPosts, statFriends, statFollowers, followBtn;
    private FrameLayout avWrap;
    private TextView avEmoji;
    private ImageView avImg;
    private LinearLayout followRow;
    private RecyclerView rv;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        density = getResources().getDisplayMetrics().density;
        // Null when the extra is absent; load checks for null or empty and finishes the activity.
        publicId = getIntent().getStringExtra("user_public");
        // buildUi must run before load, because render writes into the views it creates.
        setContentView(buildUi());
        load();
    }

    private View buildUi() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFF18191A);

        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(6), 0, dp(14), 0); head.setBackgroundColor(0xFF18191A);
        head.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)));
        ImageButton back = new ImageButton(this);
        back.setImageResource(R.drawable.ic_arrow_back); back.setBackground(null);
        back.setLayoutParams(new LinearLayout.LayoutParams(dp(44), dp(44)));
        back.setOnClickListener(v -> finish()); head.addView(back);
        title = new TextView(this); title.setText("โปรไฟล์");
        title.setTextColor(0xFFE4E6EB); title.setTextSize(17); title.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        tp.leftMargin = dp(6); head.addView(title, tp);
        root.addView(head);
        View line = new View(this); line.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, dp(1)));
        line.setBackgroundColor(0xFF2F3033); root.addView(line);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL); card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp(16), dp(18), dp(16), dp(12)); card.setBackgroundColor(0xFF242526);

        avWrap = new FrameLayout(this);
        LinearLayout.LayoutParams avp = new LinearLayout.LayoutParams(dp(92), dp(92));
        avWrap.setLayoutParams(avp);
        avEmoji = new TextView(this); avEmoji.setGravity(Gravity.CENTER); avEmoji.setTextSize(38);
        avWrap.addView(avEmoji, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Starts hidden; paintAvatar shows either this image or the emoji text, never both.
        avImg = new ImageView(this); avImg.setScaleType(ImageView.ScaleType.CENTER_CROP); avImg.setVisibility(View.GONE);
        avWrap.addView(avImg, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        card.addView(avWrap);

        nameView = new TextView(this); nameView.setTextColor(0xFFF0F2F5); nameView.setTextSize(19);
        nameView.setTypeface(null, Typeface.BOLD); nameView.setPadding(0, dp(10), 0, 0); card.addView(nameView);
        roleView = new TextView(this); roleView.setTextColor(0xFFB0B3B8); roleView.setTextSize(12);
        roleView.setPadding(0, dp(2), 0, dp(10)); card.addView(roleView);

        LinearLayout stats = new LinearLayout(this); stats.setOrientation(LinearLayout.HORIZONTAL);
        // Each counter keeps its label in its view tag, so setStat can later replace only the
        // number.
        statPosts = stat("0", "โพสต์"); statFriends = stat("0", "เพื่อน"); statFollowers = stat("0", "ผู้ติดตาม");
        stats.addView(statPosts); stats.addView(statFriends); stats.addView(statFollowers);
        card.addView(stats);

        followRow = new LinearLayout(this); followRow.setOrientation(LinearLayout.HORIZONTAL);
        followRow.setPadding(0, dp(12), 0, dp(2));
        followBtn = new TextView(this); followBtn.setText("ติดตาม"); followBtn.setTextColor(0xFFFFFFFF);
        followBtn.setTextSize(13.5f); followBtn.setTypeface(null, Typeface.BOLD);
        followBtn.setGravity(Gravity.CENTER); followBtn.setPadding(dp(26), dp(9), dp(26), dp(9));
        followBtn.setBackgroundResource(R.drawable.bg_pill_blue); followBtn.setOnClickListener(v -> toggleFollow());
        followRow.addView(followBtn); card.addView(followRow);
        root.addView(card);

        empty = new TextView(this); empty.setText("ยังไม่มีโพสต์"); empty.setTextColor(0xFF8B909A);
        empty.setTextSize(13); empty.setGravity(Gravity.CENTER); empty.setPadding(0, dp(28), 0, 0);
        empty.setVisibility(View.GONE);

        rv = new RecyclerView(this); rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PostAdapter(); rv.setAdapter(adapter);
        rv.setItemAnimator(null); // ปิด animation ของรายการ
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.addView(empty);
        body.addView(rv, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        NestedScrollView scroll = new NestedScrollView(this);
        scroll.addView(body);
        // Height 0 with weight 1 gives the scroll area whatever height is left below the header
        // and the card.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        return root;
    }

    /**
     * Builds a counter label as "num label" and stores label as the tag; for example stat("0",
     * "X") shows "0 X" with tag "X".
     */
    private TextView stat(String num, String label) {
        TextView t = new TextView(this); t.setText(num + " " + label);
        t.setTextColor(0xFFB0B3B8); t.setTextSize(12.5f); t.setPadding(0, 0, dp(16), 0);
        t.setTag(label); return t;
    }

    /**
     * Rebuilds the text from the stored tag; setStat(t, "12") on a view tagged "X" shows "12 X".
     */
    private void setStat(TextView t, String num) { t.setText(num + " " + t.getTag()); }

    private void load() {
        // Without an id there is nothing to request, so the screen tells the user and closes
        // before any network work.
        if (publicId == null || publicId.isEmpty()) { toast("ไม่พบผู้ใช้"); finish(); return; }
        new Thread(() -> {
            try {
                // Runs on the worker thread; any exception here lands in the catch, which shows a
                // toast but leaves the screen open with empty values.
                JSONObject j = Api.getJson("/api/profile.php?u=" + publicId);
                JSONObject u = j.optJSONObject("user");
                JSONArray ps = Api.arr(j, "posts");
                List<JSONObject> list = new ArrayList<>();
                // Null entries in the posts array are skipped, so the adapter never receives a
                // null object.
                for (int i = 0; i < ps.length(); i++) { JSONObject p = ps.optJSONObject(i); if (p != null) list.add(p); }
                boolean f = j.optBoolean("following");
                // The parsed values are effectively final copies, so the main-thread lambda can
                // capture them safely after the thread ends.
                main.post(() -> render(u, list, f));
            } catch (Exception e) { main.post(() -> toast("โหลดโปรไฟล์ไม่ได้")); }
        }).start();
    }

    private void render(JSONObject u, List<JSONObject> list, boolean f) {
        // A response without a "user" object is treated the same as an unknown user: toast, then
        // finish.
        if (u == null) { toast("ไม่พบผู้ใช้"); finish(); return; }
        user = u; following = f;
        title.setText(u.optString("name", "โปรไฟล์"));
        nameView.setText(u.optString("name", ""));
        String role = u.optString("role", "user");
        // "owner" and "admin" get their own labels; any other role, including a missing one that
        // defaults to "user", gets the member label.
        roleView.setText(role.equals("owner") ? "เจ้าของเว็บ" : role.equals("admin") ? "แอดมิน" : "สมาชิก");
        // Falls back to the number of posts returned when the profile has no "posts" field; for
        // example 3 posts and no field shows 3.
        setStat(statPosts, String.valueOf(u.optInt("posts", list.size())));
        setStat(statFriends, String.valueOf(u.optInt("friends_count", 0)));
        setStat(statFollowers, String.valueOf(u.optInt("followers", 0)));
        paintAvatar(u.optString("avatar", ""), u.optString("color", "#E53935"));
        boolean isMe = u.optBoolean("is_me");
        // The follow row is hidden on the viewer's own profile, so toggleFollow can only be
        // reached for other users.
        followRow.setVisibility(isMe ? View.GONE : View.VISIBLE);
        styleFollow();
        posts.clear(); posts.addAll(list); adapter.notifyDataSetChanged();
        empty.setVisibility(posts.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Derives the button label and background from the following field alone; call it after every
     * change to that field.
     */
    private void styleFollow() {
        followBtn.setText(following ? "กำลังติดตาม" : "ติดตาม");
        followBtn.setBackgroundResource(following ? R.drawable.bg_chip_on : R.drawable.bg_pill_blue);
        followBtn.setTextColor(0xFFFFFFFF);
    }

    private void toggleFollow() {
        // uid is 0 when no profile has loaded or it has no "id", and the guard below stops the
        // request.
        int uid = user == null ? 0 : user.optInt("id");
        if (uid <= 0) return;
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject(); body.put("user_id", uid);
                JSONObject r = Api.postJson("/api/follow.php", body);
                // The server reply decides the new state: following and the follower count come
                // from it rather than from flipping the local flag.
                boolean nf = r.optBoolean("following"); int cnt = r.optInt("followers");
                main.post(() -> { following = nf; styleFollow(); setStat(statFollowers, String.valueOf(cnt)); });
            } catch (Exception e) { main.post(() -> toast("ติดตามไม่สำเร็จ")); }
        }).start();
    }

    private void paintAvatar(String raw, String color) {
        GradientDrawable g = new GradientDrawable(); g.setShape(GradientDrawable.OVAL);
        // Color.parseColor throws on a malformed string; the catch uses the same colour as the
        // default passed by render.
        try { g.setColor(Color.parseColor(color)); } catch (Exception e) { g.setColor(0xFFE53935); }
        avWrap.setBackground(g);
        // Values starting with "http" or "/" are treated as image locations and loaded through
        // Api.imgProxy; anything else is shown as emoji text, and an empty value shows a default
        // glyph.
        if (raw.startsWith("http") || raw.startsWith("/")) {
            avEmoji.setVisibility(View.GONE); avImg.setVisibility(View.VISIBLE);
            // Decodes at 300x300 and crops to a circle to fit the oval background.
            Glide.with(avImg).load(Api.imgProxy(raw)).override(300, 300).circleCrop().into(avImg);
        } else {
            avImg.setVisibility(View.GONE); avEmoji.setVisibility(View.VISIBLE);
            avEmoji.setText(raw.isEmpty() ? "👤" : raw);
        }
    }

    /**
     * The ref has the form "type:id": "movie:42" gives type "movie" and id 42, while "movie:" or
     * "movie:abc" gives id 0 and returns early.
     */
    private void openRef(String ref) {
        String[] p = ref.split(":"); final String type = p[0]; final int id = p.length > 1 ? parseInt(p[1]) : 0;
        if (id <= 0) return;
        new Thread(() -> {
            try {
                JSONObject o = Api.getJson("/api/movies.php?action=detail&type=" + type + "&id=" + id);
                // The detail may arrive wrapped in an array under the key "0"; its first element
                // is used, and a null result becomes an empty object so the lookups below yield an
                // empty url.
                if (o.has("0")) o = o.getJSONArray("0").optJSONObject(0);
                if (o == null) o = new JSONObject();
                String url = o.optString("source", "");
                // Source order: "source", then "source_soundtrack", then the "url" of the first
                // entry in "source_series".
                if (url.isEmpty()) url = o.optString("source_soundtrack", "");
                if (url.isEmpty()) { JSONArray eps = Api.arr(o, "source_series"); if (eps.length() > 0) url = eps.getJSONObject(0).optString("url", ""); }
                final String fUrl = url; final String fTitle = o.optString("title", "");
                main.post(() -> {
                    // An empty url means there is no playable file, so no PlayerActivity is
                    // started.
                    if (fUrl.isEmpty()) { toast("เรื่องนี้ยังไม่มีไฟล์วิดีโอ"); return; }
                    Intent it = new Intent(this, PlayerActivity.class);
                    it.putExtra("url", fUrl); it.putExtra("title", fTitle);
                    startActivity(it);
                });
            } catch (Exception e) { main.post(() -> toast("เปิดเรื่องนี้ไม่ได้")); }
        }).start();
    }

    /**
     * Any failure, including null input or non-digits, yields 0, which callers treat as an invalid
     * id.
     */
    private static int parseInt(String s) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; } }

    // การ์ดโพสต์ของผู้ใช้ (layout item_post) แตะสื่อเพื่อเปิดเรื่องได้
    private class PostAdapter extends RecyclerView.Adapter<PostAdapter.VH> {
        /**
         * Caches the item_post views that change per item, so binding does not look them up again.
         */
        class VH extends RecyclerView.ViewHolder {
            TextView text, time, stats; ImageView media; View mediaWrap;
            VH(View v) { super(v); text = v.findViewById(R.id.p_text); time = v.findViewById(R.id.p_time);
                stats = v.findViewById(R.id.p_stats); media = v.findViewById(R.id.p_media); mediaWrap = v.findViewById(R.id.p_media_wrap); }
        }
        @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup p, int t) {
            return new VH(getLayoutInflater().inflate(R.layout.item_post, p, false));
        }
        /**
         * The header, like and comment views are hidden on every bind, because recycled rows must
         * not show them.
         */
        @Override public void onBindViewHolder(@NonNull VH v, int i) {
            JSONObject p = posts.get(i);
            // ซ่อนหัวโพสต์ และปุ่มถูกใจ/ความคิดเห็น
            v.itemView.findViewById(R.id.p_av).setVisibility(View.GONE);
            v.itemView.findViewById(R.id.p_av_img).setVisibility(View.GONE);
            v.itemView.findViewById(R.id.p_name).setVisibility(View.GONE);
            v.itemView.findViewById(R.id.p_like).setVisibility(View.GONE);
            v.itemView.findViewById(R.id.p_cmt).setVisibility(View.GONE);
            String text = p.optString("text", "");
            v.text.setText(text); v.text.setVisibility(text.trim().isEmpty() ? View.GONE : View.VISIBLE);
            // created_at is turned into display text by CommentsActivity.ago.
            v.time.setText(CommentsActivity.ago(p.optString("created_at", "")));
            v.stats.setText("♥ " + p.optInt("likes") + " · " + p.optInt("comments") + " ความคิดเห็น");
            String media = p.optString("media_poster", "");
            // The poster is preferred; media_url is only used when there is no poster.
            if (media.isEmpty()) media = p.optString("media_url", "");
            if (media.isEmpty()) { v.mediaWrap.setVisibility(View.GONE); }
            else {
                v.mediaWrap.setVisibility(View.VISIBLE);
                Glide.with(v.media).load(Api.imgProxy(media)).override(720, 480).centerCrop().into(v.media);
                // The click listener is set only when media exists; the row's p object is captured
                // so the tap reads that post's media_ref.
                v.media.setOnClickListener(noop -> {
                    String ref = p.optString("media_ref", "");
                    // Only movie, vseries and anime refs open a player; other refs ignore the tap.
                    if (ref.startsWith("movie:") || ref.startsWith("vseries:") || ref.startsWith("anime:")) openRef(ref);
                });
            }
        }
        /**
         * Reads the live posts list, so the count is only correct after render's
         * notifyDataSetChanged.
         */
        @Override public int getItemCount() { return posts.size(); }
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
    /**
     * Converts dp to pixels using the stored density, for example density 2.75 gives dp(6) =
     * round(16.5) = 17.
     */
    private int dp(int v) { return Math.round(v * density); }
}
