/*
 * Lets the user write a post, optionally adding a feeling line, one image or video, and a
 * category, then sends it as JSON to /api/posts.php. Choosing media uploads it at once on a
 * background thread: the content is copied to a cache file, uploaded, and the returned url is kept
 * in mediaUrl. refreshPostBtn enables the post button only when no upload is running and there is
 * non-blank text or an attachment. submit reads category and mediaUrl and closes with RESULT_OK on
 * success. The user's profile is fetched in the background to fill in the name and avatar.
 */
package com.mellevel.app;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.mellevel.app.net.Api;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * เขียนโพสต์: ข้อความ, ความรู้สึก, แนบรูปหรือวิดีโอ 1 ไฟล์ และหมวด (general/movie/sport) ส่งไปที่ /api/posts.php
 */
public class ComposeActivity extends AppCompatActivity {
    // อิโมจิ + ป้ายความรู้สึกที่แปะต่อท้ายข้อความ
    private static final String[][] FEELINGS = {
            {"😊","มีความสุข"},{"🥰","รู้สึกดี"},{"😂","ขำกลิ้ง"},{"😎","เท่"},{"🔥","ไฟแรง"},
            {"😴","ง่วง"},{"😤","มันส์"},{"🙏","ขอบคุณ"},{"⚽","เชียร์บอล"},{"🎬","ดูหนัง"},{"🍺","ปาร์ตี้"},{"😭","เศร้า"}
    };

    private EditText etText; private TextView btnPost, name, avatarEmoji, audienceLabel;
    private FrameLayout avatarWrap, mediaWrap;
    private ImageView mediaImg; private TextView mediaVideo; private ImageButton mediaRemove;
    private TextView catGeneral, catMovie, catSport;
    /**
     * myColor keeps its default when the profile has no color or fails to load; paintAvatar parses
     * it and falls back to the same blue if it is not a valid color.
     */
    private String myAvatar = "", myColor = "#1877F2";
    /**
     * category is always one of the three strings passed by the chip handlers. An empty mediaUrl
     * means no attachment, and both submit and refreshPostBtn test for that.
     */
    private String category = "general", mediaUrl = "", mediaType = "";
    /**
     * Set for the whole time an upload runs; refreshPostBtn keeps the button disabled while it is
     * true.
     */
    private boolean uploading = false;

    private ActivityResultLauncher<String> pickImage, pickVideo;

    @Override protected void onCreate(Bundle b){
        super.onCreate(b); setContentView(R.layout.activity_compose);
        etText=findViewById(R.id.c_text); btnPost=findViewById(R.id.c_post); name=findViewById(R.id.c_name);
        avatarEmoji=findViewById(R.id.c_avatar_emoji); avatarWrap=findViewById(R.id.c_avatar_wrap);
        audienceLabel=findViewById(R.id.c_audience_label); mediaWrap=findViewById(R.id.c_media_wrap);
        mediaImg=findViewById(R.id.c_media_img); mediaVideo=findViewById(R.id.c_media_video);
        mediaRemove=findViewById(R.id.c_media_remove);
        catGeneral=findViewById(R.id.c_cat_general); catMovie=findViewById(R.id.c_cat_movie); catSport=findViewById(R.id.c_cat_sport);

        findViewById(R.id.c_close).setOnClickListener(v->finish());
        btnPost.setOnClickListener(v->submit());
        // The lambda reads pickImage when clicked, not when it is created, so assigning it further
        // down in onCreate still works.
        findViewById(R.id.c_add_photo).setOnClickListener(v->pickImage.launch("image/*"));
        findViewById(R.id.c_add_video).setOnClickListener(v->pickVideo.launch("video/*"));
        findViewById(R.id.c_add_feeling).setOnClickListener(v->pickFeeling());
        mediaRemove.setOnClickListener(v->clearMedia());
        catGeneral.setOnClickListener(v->setCategory("general"));
        catMovie.setOnClickListener(v->setCategory("movie"));
        catSport.setOnClickListener(v->setCategory("sport"));

        // Launchers must be registered before the activity is started, so this happens in
        // onCreate. A null uri means the picker was cancelled and is ignored.
        pickImage = registerForActivityResult(new ActivityResultContracts.GetContent(), uri->{ if(uri!=null) upload(uri,"image"); });
        pickVideo = registerForActivityResult(new ActivityResultContracts.GetContent(), uri->{ if(uri!=null) upload(uri,"video"); });

        etText.addTextChangedListener(new TextWatcher(){public void afterTextChanged(Editable s){refreshPostBtn();}
            public void beforeTextChanged(CharSequence s,int a,int c,int d){} public void onTextChanged(CharSequence c,int a,int b2,int d){}});
        // Paints the chips for the default category and disables the still-empty post button
        // before the profile request returns.
        setCategory("general"); refreshPostBtn(); loadMe();
        // start_with: เปิดตัวเลือกทันที (photo = รูป, video = วิดีโอ, feeling = ความรู้สึก)
        String sw = getIntent().getStringExtra("start_with");
        // post() delays the launch until the view has been attached, after onCreate has finished.
        if("photo".equals(sw)) findViewById(R.id.c_add_photo).post(()->pickImage.launch("image/*"));
        else if("video".equals(sw)) findViewById(R.id.c_add_video).post(()->pickVideo.launch("video/*"));
        else if("feeling".equals(sw)) findViewById(R.id.c_add_feeling).post(this::pickFeeling);
    }

    private void loadMe(){
        new Thread(() -> {
            try {
                // A missing "user" object or any exception leaves the layout's placeholder name
                // and avatar unchanged.
                JSONObject me = Api.getJson("/api/profile.php").optJSONObject("user"); if(me==null) return;
                String full=me.optString("name","สมาชิก"); String av=me.optString("avatar","");
                String col=me.optString("color","#1877F2");
                // The fields are written on the UI thread, and myColor is set before paintAvatar
                // reads it.
                runOnUiThread(() -> { name.setText(full); myAvatar=av; myColor=col; paintAvatar(av); });
            } catch(Exception ignored){}
        }).start();
    }
    private void paintAvatar(String av){
        GradientDrawable ring=new GradientDrawable(); ring.setShape(GradientDrawable.OVAL);
        try{ ring.setColor(Color.parseColor(myColor)); }catch(Exception e){ ring.setColor(0xFF1877F2); }
        avatarWrap.setBackground(ring);
        // Values starting with "http" or "/" are loaded as a circular image. Anything else is
        // shown as text, and an empty value shows 👤; for example "😀" appears as that emoji.
        if(av.startsWith("http")||av.startsWith("/")){
            avatarEmoji.setText(""); ImageView img=new ImageView(this);
            img.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
            Glide.with(img).load(Api.imgProxy(av)).circleCrop().into(img);
            // removeAllViews runs on both branches, so the ring always holds exactly one child.
            avatarWrap.removeAllViews(); avatarWrap.addView(img);
        } else { avatarEmoji.setText(av.isEmpty()?"👤":av); avatarWrap.removeAllViews(); avatarWrap.addView(avatarEmoji); }
    }

    /**
     * Every chip is restyled on each call, so exactly one appears selected.
     */
    private void setCategory(String c){ category=c; style(catGeneral,c.equals("general")); style(catMovie,c.equals("movie")); style(catSport,c.equals("sport")); }
    private void style(TextView v, boolean on){ v.setBackgroundResource(on?R.drawable.bg_chip_on:R.drawable.bg_chip); v.setTextColor(on?0xFFE4E6EB:0xFFB0B3B8); }

    private void pickFeeling(){
        CharSequence[] items=new CharSequence[FEELINGS.length];
        for(int i=0;i<FEELINGS.length;i++) items[i]= FEELINGS[i][0]+"  "+FEELINGS[i][1];
        new MaterialAlertDialogBuilder(this).setTitle("รู้สึกอย่างไรอยู่?").setItems(items, (d,which)->{
            String emo=FEELINGS[which][0], word=FEELINGS[which][1];
            // A newline is added only when there is already non-blank text. From empty text the
            // first entry gives "😊 รู้สึกมีความสุข"; from "hi" it gives "hi" plus a newline plus
            // that same line.
            String cur=etText.getText().toString(); String insert=(cur.trim().isEmpty()?"":"\n")+emo+" รู้สึก"+word;
            // Moves the cursor to the end of the text, after the appended feeling.
            etText.setText(cur+insert); etText.setSelection(etText.getText().length()); refreshPostBtn();
        }).show();
    }

    // อัปโหลดสื่อทันทีที่เลือก ในเธรดแยก → ได้ url/type กลับมาแสดงพรีวิว
    private void upload(Uri uri, String type){
        // Dims and disables the button and sets the flag that refreshPostBtn checks until the
        // upload ends.
        uploading=true; btnPost.setText("กำลังอัปโหลด…"); btnPost.setAlpha(0.45f); btnPost.setEnabled(false);
        new Thread(() -> {
            try {
                // The file names are fixed per type, so each upload overwrites the previous cache
                // file of that type.
                File f = new File(getCacheDir(), type.equals("video") ? "up.mp4" : "up.jpg");
                try (InputStream in = getContentResolver().openInputStream(uri);
                     FileOutputStream out = new FileOutputStream(f)) { byte[] buf=new byte[8192]; int n; while(in!=null&&(n=in.read(buf))>0) out.write(buf,0,n); }
                JSONObject r = Api.uploadFile(f, type);
                // A response without ok is turned into an exception carrying the server's error
                // code, so the catch block handles server errors and I/O errors the same way.
                if(!r.optBoolean("ok")) throw new Exception(r.optString("error","upload_failed"));
                mediaUrl = r.optString("url",""); mediaType = type;
                runOnUiThread(() -> { uploading=false; btnPost.setText("โพสต์"); showMedia(uri, type); refreshPostBtn(); });
            } catch(Exception e){
                runOnUiThread(() -> { uploading=false; btnPost.setText("โพสต์"); refreshPostBtn();
                    // Only a message containing "too_large" gets the file-too-large toast; every
                    // other failure gets the generic one.
                    toast(e.getMessage()!=null&&e.getMessage().contains("too_large")?"ไฟล์ใหญ่เกินไป":"อัปโหลดไม่สำเร็จ"); });
            }
        }).start();
    }
    private void showMedia(Uri uri, String type){
        mediaWrap.setVisibility(View.VISIBLE);
        if(type.equals("image")){ mediaImg.setVisibility(View.VISIBLE); mediaVideo.setVisibility(View.GONE);
            // The preview loads the local uri, not the uploaded url, and decodes at most 720x720.
            Glide.with(this).load(uri).override(720,720).centerCrop().into(mediaImg); }
        else { mediaImg.setVisibility(View.GONE); mediaVideo.setVisibility(View.VISIBLE); }
        // Keeps the remove button above whichever preview is showing.
        mediaRemove.bringToFront();
    }
    /**
     * Clearing mediaUrl makes submit leave out the media fields and may disable the button when
     * there is no text.
     */
    private void clearMedia(){ mediaUrl=""; mediaType=""; mediaWrap.setVisibility(View.GONE); mediaImg.setImageDrawable(null); refreshPostBtn(); }
    /**
     * For example, text of only spaces with no attachment leaves the button disabled.
     */
    private void refreshPostBtn(){ boolean on=!uploading && (!etText.getText().toString().trim().isEmpty() || !mediaUrl.isEmpty());
        btnPost.setAlpha(on?1f:0.45f); btnPost.setEnabled(on); }

    private void submit(){
        String text = etText.getText().toString().trim();
        if(text.isEmpty() && mediaUrl.isEmpty()){ toast("พิมพ์ข้อความก่อน"); return; }
        // Disabling the button stops a second tap from sending the post twice while the request is
        // running.
        btnPost.setEnabled(false); btnPost.setText("กำลังโพสต์…");
        new Thread(() -> {
            try {
                JSONObject payload=new JSONObject(); payload.put("text", text); payload.put("category", category);
                if(!mediaUrl.isEmpty()){ payload.put("media_url", mediaUrl); payload.put("media_type", mediaType); }
                JSONObject r = Api.postJson("/api/posts.php", payload);
                runOnUiThread(() -> {
                    // Any of ok, id or post in the response counts as success.
                    if(r.optBoolean("ok")||r.has("id")||r.has("post")){
                        toast("โพสต์แล้ว ✓"); setResult(RESULT_OK); finish();
                    } else { btnPost.setEnabled(true); btnPost.setText("โพสต์"); refreshPostBtn(); toast("โพสต์ไม่สำเร็จ: "+r.optString("error","")); }
                });
            } catch(Exception e){ runOnUiThread(() -> { btnPost.setEnabled(true); btnPost.setText("โพสต์"); refreshPostBtn(); toast("โพสต์ไม่สำเร็จ: "+e.getMessage()); }); }
        }).start();
    }
    private void toast(String s){ Toast.makeText(this,s,Toast.LENGTH_SHORT).show(); }
}
