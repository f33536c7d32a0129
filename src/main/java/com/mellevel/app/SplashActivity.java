/*
 * Shows a splash screen while fetching the app's version info on a background thread, then either
 * moves on to LoginActivity or shows an update dialog. check() starts a fetch and an 8-second
 * timeout that race through a shared done flag, and whichever runs first on the main handler
 * decides the outcome. Every path into the app goes through goNext, which enforces a minimum
 * splash time and uses the navigated flag so the login screen is opened at most once.
 */
package com.mellevel.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mellevel.app.net.Api;

import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    /**
     * Lower bound on total splash time, measured from onCreate; goNext pads any shorter delay up
     * to this.
     */
    private static final long MIN_SPLASH_MS = 1300;
    private static final int  CHECK_TIMEOUT_MS = 8000;

    private TextView versionView, statusView, retryView;
    private ProgressBar progress;

    private long startedAt = 0;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set when the login screen is opened or the user backs out; every queued callback checks it
     * and returns early.
     */
    private boolean navigated = false;
    /**
     * Counts check() calls; the timeout offers a retry only on the first attempt and proceeds on
     * its own from the second on.
     */
    private int tries = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        versionView = findViewById(R.id.sp_version);
        statusView  = findViewById(R.id.sp_status);
        retryView   = findViewById(R.id.sp_retry);
        progress    = findViewById(R.id.sp_progress);
        startedAt   = System.currentTimeMillis();

        versionView.setText("เวอร์ชัน " + BuildInfo.name(this) + " (build " + BuildInfo.code(this) + ")");
        retryView.setOnClickListener(v -> check());

        check();
    }

    private void check() {
        if (navigated) return;
        main.removeCallbacksAndMessages(null); // การตรวจใหม่แทนที่การไปต่อที่ค้างจากครั้งก่อน
        tries++;
        retryView.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        statusView.setText("กำลังตรวจสอบอัปเดต…");

        // A one-element array lets both lambdas share and change the flag; both run on the main
        // looper, so the first to run sets it and the other returns without acting.
        boolean[] done = {false};
        // timeout guard — ถ้าเซิร์ฟเวอร์ไม่ไหว อย่าค้างหน้านี้
        main.postDelayed(() -> {
            if (done[0] || navigated) return;
            done[0] = true;
            progress.setVisibility(View.GONE);
            statusView.setText("เชื่อมต่อเซิร์ฟเวอร์ไม่ได้ — ใช้เวอร์ชันนี้ก่อน");
            // Example: on the first attempt the timeout shows the retry link and proceeds after
            // 4000 ms unless the user taps it; on the second or later attempt it proceeds after
            // 1500 ms.
            if (tries >= 2) goNext(1500); else { retryView.setVisibility(View.VISIBLE); statusView.setText("เชื่อมต่อเซิร์ฟเวอร์ไม่ได้ · แตะ \"ตรวจอีกครั้ง\" หรือรอสักครู่"); goNext(4000); }
        }, CHECK_TIMEOUT_MS);

        new Thread(() -> {
            JSONObject info = null;
            // Any exception is folded into a null result, so a failed request and a null response
            // take the same path below.
            try { info = Api.getJson("/api/app-version.php"); } catch (Exception e) { info = null; }
            final JSONObject r = info;
            main.post(() -> {
                if (done[0] || navigated) return; // timeout ไปแล้ว — ไม่ทับการตัดสิน
                done[0] = true;
                if (r == null) {
                    progress.setVisibility(View.GONE);
                    retryView.setVisibility(View.VISIBLE);
                    statusView.setText("เช็คอัปเดตไม่ได้ (เน็ตมีปัญหา)");
                    goNext(5000); // ให้เห็นข้อความนิดนึงแล้วไปต่อ
                } else {
                    evaluate(r);
                }
            });
        }).start();
    }

    private void evaluate(JSONObject r) {
        // Missing or non-numeric fields fall back to the defaults given here, so a missing remote
        // code of 0 counts as up to date below.
        int remote = r.optInt("versionCode", 0);
        String vName = r.optString("versionName", "");
        String apk   = r.optString("apk", "");
        String notes = r.optString("notes", "");
        boolean force = r.optBoolean("force", false);
        int minBuild  = r.optInt("minVersionCode", 0);
        int current   = BuildInfo.code(this);

        if (remote <= 0 || current >= remote) {
            // ล่าสุดแล้ว — ปล่อยเข้าแอป
            progress.setVisibility(View.GONE);
            statusView.setText("เป็นเวอร์ชันล่าสุดแล้ว ✓");
            goNext(450);
            return;
        }

        // มีแอปใหม่ — แสดงกล่องให้อัปเดต
        progress.setVisibility(View.GONE);
        statusView.setText("มีเวอร์ชันใหม่: " + vName);
        // A path starting with "/" is made absolute on the fixed host; anything else, including an
        // empty string, is used as given.
        String apkUrl = apk.startsWith("/") ? "https://app-host.example" + apk : apk;

        StringBuilder msg = new StringBuilder();
        msg.append("เวอร์ชันของคุณ: ").append(BuildInfo.name(this)).append(" (build ").append(current).append(")\n");
        msg.append("เวอร์ชันล่าสุด: ").append(vName).append(" (build ").append(remote).append(")\n");
        if (!notes.isEmpty()) msg.append("\n").append(notes).append("\n");
        msg.append("\nต้องอัปเดตก่อนใช้งานเสมอ เพื่อให้ได้ฟีเจอร์และความปลอดภัยล่าสุด");

        // Forced when the server says so or the installed build is below the minimum; for example,
        // current 10, minVersionCode 12 and force false give mustForce true, so the dialog has no
        // skip button.
        boolean mustForce = force || current < minBuild;
        // The dialog cannot be dismissed by back or outside taps, so the user must pick one of its
        // buttons.
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle(mustForce ? "ต้องอัปเดตแอปก่อนใช้งาน" : "มีแอปเวอร์ชันใหม่")
                .setMessage(msg.toString())
                .setCancelable(false)
                .setPositiveButton("อัปเดตเลย", (d, w) -> startUpdate(apkUrl))
                .setNeutralButton("ตรวจอีกครั้ง", (d, w) -> check());
        if (!mustForce) b.setNegativeButton("ใช้เวอร์ชันนี้ก่อน", (d, w) -> goNext(0));
        b.show();
    }

    private void startUpdate(String apkUrl) {
        progress.setVisibility(View.VISIBLE);
        statusView.setText("กำลังดาวน์โหลดอัปเดต… 0%");
        // The callbacks update the views directly, and info or error shows the retry link so the
        // user can run check() again.
        Updater.downloadAndInstall(this, apkUrl, new Updater.Progress() {
            @Override public void onProgress(int pct) {
                progress.setVisibility(View.VISIBLE);
                statusView.setText("กำลังดาวน์โหลดอัปเดต… " + pct + "%");
            }
            @Override public void onInfo(String msg) {
                progress.setVisibility(View.GONE);
                statusView.setText(msg);
                retryView.setVisibility(View.VISIBLE);
            }
            @Override public void onError(String msg) {
                progress.setVisibility(View.GONE);
                statusView.setText(msg + "\nกด \"ตรวจอีกครั้ง\" เพื่อลองใหม่ หรือโหลดจากเว็บ");
                retryView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void goNext(long delayMs) {
        if (navigated) return;
        long elapsed = System.currentTimeMillis() - startedAt;
        // Example: a 450 ms delay at 300 ms elapsed waits max(450, 1000) = 1000 ms; at 2000 ms
        // elapsed it waits only 450 ms.
        long wait = Math.max(delayMs, MIN_SPLASH_MS - elapsed);
        main.postDelayed(() -> {
            // Checked again at run time because a back press may have set the flag while this
            // callback was queued.
            if (navigated) return;
            navigated = true;
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }, wait);
    }

    @Override
    public void onBackPressed() {
        // ปุ่มย้อนกลับ — ออกจากแอปทั้งหมด และไม่ไปหน้าถัดไปที่รออยู่
        navigated = true;
        finishAffinity();
    }
}
