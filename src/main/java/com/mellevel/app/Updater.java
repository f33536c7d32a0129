/*
 * Downloads an APK over HTTP and streams it into a PackageInstaller session, then commits the
 * session with a PendingIntent aimed at UpdateInstallReceiver. On Android 8 and later without
 * install permission, it opens the settings screen and returns without downloading. Progress, info
 * and error callbacks are all posted to the main looper, and a failed download abandons its
 * session.
 */
package com.mellevel.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.mellevel.app.net.Api;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * ดาวน์โหลด APK เวอร์ชันใหม่ (รายงาน % จาก Content-Length) แล้วติดตั้งผ่าน PackageInstaller;
 * ผลการติดตั้งส่งไปที่ UpdateInstallReceiver. callback ทุกตัวถูกเรียกบน main thread
 */
public class Updater {

    public interface Progress {
        void onProgress(int pct);
        void onInfo(String msg);
        void onError(String msg);
    }

    public static void downloadAndInstall(Activity act, String apkUrl, Progress cb) {
        Handler main = new Handler(Looper.getMainLooper());
        // Android 8+: ต้องได้สิทธิ์ "ติดตั้งแอปที่ไม่รู้จัก" ก่อน
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !act.getPackageManager().canRequestPackageInstalls()) {
            cb.onInfo("อนุญาตให้ติดตั้งแอปจากแหล่งนี้ก่อน แล้วกด \"ตรวจอีกครั้ง\"");
            try {
                act.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + act.getPackageName())));
            } catch (Exception ignored) {}
            // Returns without downloading. The info message asks the user to check again after
            // granting the permission.
            return;
        }
        new Thread(() -> {
            PackageInstaller.Session session = null;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(apkUrl).openConnection();
                c.setConnectTimeout(9000);
                c.setReadTimeout(30000);
                c.setRequestProperty("User-Agent", Api.UA);
                int code = c.getResponseCode();
                // Any status other than 200 goes to the catch block as an error.
                if (code != 200) throw new Exception("HTTP " + code);
                // -1 when the server sends no Content-Length.
                long total = c.getContentLengthLong();
                PackageInstaller pi = act.getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams params =
                        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                if (total > 0) params.setSize(total);
                int id = pi.createSession(params);
                session = pi.openSession(id);
                try (InputStream in = c.getInputStream();
                     OutputStream out = session.openWrite("update.apk", 0, total > 0 ? total : -1)) {
                    byte[] buf = new byte[8192];
                    long got = 0; int n, last = -1;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        got += n;
                        // Example: 4,194,304 bytes out of 8,388,608 gives 50. With an unknown size
                        // pct stays 0 the whole time.
                        int pct = total > 0 ? (int) (got * 100 / total) : 0;
                        // last starts at -1, so the first chunk always reports. After that only
                        // changes are posted, which is at most 101 progress posts.
                        if (pct != last) { last = pct; main.post(() -> cb.onProgress(pct)); }
                    }
                    // fsync flushes the written APK to storage before the session is committed.
                    session.fsync(out);
                }
                Intent result = new Intent(act, UpdateInstallReceiver.class).setAction(UpdateInstallReceiver.ACTION_RESULT);
                int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                // Using the session id as the request code keeps each session's PendingIntent
                // separate. On API 31 and later it must be mutable so the installer can add its
                // result extras.
                PendingIntent pending = PendingIntent.getBroadcast(act, id, result, flags);
                session.commit(pending.getIntentSender());
                session.close();
                main.post(() -> cb.onInfo("ดาวน์โหลดเสร็จ กำลังติดตั้ง…"));
            } catch (Exception e) {
                // Abandoning releases the partly written session.
                if (session != null) session.abandon();
                main.post(() -> cb.onError("ดาวน์โหลดอัปเดตไม่สำเร็จ: " + e.getMessage()));
            }
        }).start();
    }
}
