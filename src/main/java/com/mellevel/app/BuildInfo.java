/*
 * Reads the installed app's version from PackageManager. The private lookup is shared by name and
 * code, and each falls back to "" or 0 when the lookup fails or the field is missing. full joins
 * the two into one label.
 */
package com.mellevel.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

/** เวอร์ชันของแอปที่ติดตั้งอยู่ อ่านจาก PackageManager */
public class BuildInfo {

    private static PackageInfo info(Context c) {
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0); } catch (Exception e) { return null; }
    }

    /** versionName ของแอป; "" ถ้าอ่านไม่ได้ */
    public static String name(Context c) {
        PackageInfo p = info(c);
        return p == null || p.versionName == null ? "" : p.versionName;
    }

    /** versionCode ของแอป; 0 ถ้าอ่านไม่ได้ */
    public static int code(Context c) {
        PackageInfo p = info(c);
        if (p == null) return 0;
        // On API 28 and later the long version code is narrowed to int, which keeps only its low
        // 32 bits; older releases read the int field directly.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) p.getLongVersionCode() : p.versionCode;
    }

    /** ชื่อและ build ในบรรทัดเดียว เช่น "1.0.0 (build 1)" */
    public static String full(Context c) { return name(c) + " (build " + code(c) + ")"; }
}
