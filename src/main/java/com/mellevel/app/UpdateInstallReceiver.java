/*
 * Handles the result broadcast from PackageInstaller for an app update. When the system needs user
 * confirmation it launches the supplied confirmation intent, and otherwise it reports success or
 * failure in a long toast.
 */
package com.mellevel.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.widget.Toast;

/**
 * รับสถานะการติดตั้งแอปเวอร์ชันใหม่จาก PackageInstaller
 *  - STATUS_PENDING_USER_ACTION → เปิดหน้าต่างยืนยันติดตั้งของระบบ
 *  - STATUS_SUCCESS → บอกว่าอัปเดตเสร็จ
 *  - failure → บอกสาเหตุให้ผู้ใช้รู้
 */
public class UpdateInstallReceiver extends BroadcastReceiver {
    static final String ACTION_RESULT = "com.mellevel.app.INSTALL_RESULT";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        // Defaults to -1 when the extra is missing, which falls through to the failure branch.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1);

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm;
            // Android 13 and later use the typed getParcelableExtra overload, and older versions
            // use the untyped one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            } else {
                confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            if (confirm != null) {
                // Needed because the receiver's context is not an activity, so starting an
                // activity from it requires a new task.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Returning here skips the toast; if the start throws, the toast below tells the
                // user to install from a browser instead.
                try { context.startActivity(confirm); return; } catch (Exception ignored) {}
            }
            Toast.makeText(context, "เปิดหน้าติดตั้งไม่ได้ — ลองโหลดผ่านเบราว์เซอร์", Toast.LENGTH_LONG).show();
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            Toast.makeText(context, "ติดตั้งอัปเดตแล้ว — เปิดแอปอีกครั้ง", Toast.LENGTH_LONG).show();
        } else {
            String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            // Appends the installer's message when present; a null or empty message falls back to
            // the bare failure text.
            Toast.makeText(context, msg == null || msg.isEmpty() ? "ติดตั้งไม่สำเร็จ" : "ติดตั้งไม่สำเร็จ: " + msg,
                           Toast.LENGTH_LONG).show();
        }
    }
}
