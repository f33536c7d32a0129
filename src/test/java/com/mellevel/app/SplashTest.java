/*
 * Launches SplashActivity the way the launcher does and checks the version request against Site's
 * app_version record. It covers moving on to login, the retry text, and how back, retry and a
 * forced update drop the pending move to login. It also checks the update dialog, whether optional
 * or forced, and the update itself. RecordingSession replaces Robolectric's session shadow so the
 * test can compare the bytes handed to PackageInstaller with the served apk. It also sends
 * installer statuses through the IntentSender the app committed with, calling installerSays in the
 * order the platform would.
 */
package com.mellevel.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageInstaller;

import stub.Site;

/** Jobs 1 and 2: the update check at start and the update itself. */
@Config(shadows = SplashTest.RecordingSession.class)
public class SplashTest extends SiteTest {

    /**
     * Keeps what the app writes into a PackageInstaller session (Robolectric's own shadow drops it) and the
     * IntentSender it commits with, so the test answers as the platform's installer does (the shadow sends no status).
     */
    @Implements(PackageInstaller.Session.class)
    public static class RecordingSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Bytes written to the most recently opened session. Each openWrite replaces the buffer.
         */
        static ByteArrayOutputStream written;
        /**
         * The status sender from the latest commit. installerSays answers through it.
         */
        static IntentSender committed;
        /**
         * Only keeps the sender. No status is sent back until the test sends one.
         */
        @Implementation @Override protected void commit(IntentSender statusReceiver) { committed = statusReceiver; }
        @Implementation @Override protected OutputStream openWrite(String name, long offset, long length) throws IOException {
            written = new ByteArrayOutputStream();
            // Both write methods are overridden without passing the bytes on, so they reach only
            // written. Flush and close still go to the wrapped stream from the parent shadow.
            return new FilterOutputStream(super.openWrite(name, offset, length)) {
                @Override public void write(int b) { written.write(b); }
                @Override public void write(byte[] b, int off, int len) { written.write(b, off, len); }
            };
        }
    }

    /**
     * Resolving the launcher intent also proves that the manifest makes SplashActivity the entry
     * point.
     */
    private SplashActivity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo ri = app.getPackageManager().resolveActivity(main, 0);
        assertEquals(SplashActivity.class.getName(), ri.activityInfo.name);
        return start(SplashActivity.class, main.setClassName(app, ri.activityInfo.name));
    }

    private static String status(Activity a) { return ((TextView) a.findViewById(R.id.sp_status)).getText().toString(); }

    @Test public void withoutTheSiteShowsRetryAndGoesOnToLogin() throws Exception {
        // With Site stopped, the version request fails. The splash shows the retry text and still
        // moves on to login.
        Site.stop();
        SplashActivity a = launch();
        PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // The version line is built from the installed PackageInfo's name and long version code.
        assertEquals("เวอร์ชัน " + pi.versionName + " (build " + pi.getLongVersionCode() + ")",
                ((TextView) a.findViewById(R.id.sp_version)).getText().toString());
        waitFor("the retry text", () -> a.findViewById(R.id.sp_retry).getVisibility() == View.VISIBLE);
        assertEquals("เช็คอัปเดตไม่ได้ (เน็ตมีปัญหา)", status(a));
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test public void aPendingMoveToLoginIsDroppedByRetryAndByBack() throws Exception {
        SplashActivity a = launch();
        // The up-to-date status appears before the move to login, which is still pending at this
        // point.
        waitFor("the check", () -> status(a).equals("เป็นเวอร์ชันล่าสุดแล้ว ✓"));
        // Back must cancel the pending move: after ten seconds of looper time, nothing has
        // started.
        a.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        assertNull(shadowOf(app).getNextStartedActivity());

        Site.stop();
        SplashActivity b = launch();
        waitFor("the retry text", () -> b.findViewById(R.id.sp_retry).getVisibility() == View.VISIBLE);
        // The site comes back with a forced newer build, so the retry's check must open a forced
        // update dialog.
        Site.start();
        Site.db.getJSONObject("app_version").put("versionCode", 2).put("force", true);
        // Reset so that only a dialog shown after the retry counts.
        ShadowAlertDialog.reset();
        b.findViewById(R.id.sp_retry).performClick();
        waitFor("the forced update", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The forced dialog must also drop the pending move to login.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test public void upToDateGoesOnToLogin() {
        SplashActivity a = launch();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("เป็นเวอร์ชันล่าสุดแล้ว ✓", status(a));
        // A launch makes exactly one version request.
        assertEquals(1, requests("GET /api/app-version.php").size());
    }

    /**
     * Set by dialogFor, so a test can reach the splash that shows the dialog.
     */
    private SplashActivity splash;

    /**
     * Writes the app_version record the site serves and resets the dialog record, so a dialog from
     * an earlier call in the same test is not found. It then launches and waits for the new
     * dialog.
     */
    private AlertDialog dialogFor(int versionCode, boolean force, int minVersionCode) throws Exception {
        Site.db.getJSONObject("app_version").put("versionCode", versionCode).put("versionName", "1.1.0")
                .put("force", force).put("minVersionCode", minVersionCode);
        ShadowAlertDialog.reset();
        splash = launch();
        waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("มีเวอร์ชันใหม่: 1.1.0", status(splash));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test public void newerBuildOffersUpdateForcedWhenRequiredOrBelowMinimum() throws Exception {
        // Build 2 is above the installed build 1 that ProfileTest shows. It is not forced, and a
        // minVersionCode of 0 sets no minimum, so the dialog can be declined and its negative
        // button leads on to login.
        AlertDialog d = dialogFor(2, false, 0);
        assertEquals("มีแอปเวอร์ชันใหม่", shadowOf(d).getTitle().toString());
        assertTrue(shadowOf(d).getMessage().toString().contains("เวอร์ชันล่าสุด: 1.1.0 (build 2)"));
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The update is forced either by the flag or by minVersionCode 2 being above the installed
        // build 1. In both cases the negative button must not be visible.
        for (AlertDialog forced : new AlertDialog[]{dialogFor(2, true, 0), dialogFor(3, false, 2)}) {
            assertEquals("ต้องอัปเดตแอปก่อนใช้งาน", shadowOf(forced).getTitle().toString());
            assertNotEquals(View.VISIBLE, forced.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        }
    }

    @Test public void updateDownloadsAndInstallsThenReportsTheInstaller() throws Exception {
        // With install permission granted, the positive button downloads the update instead of
        // opening the setting.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        AlertDialog d = dialogFor(2, false, 0);
        List<String> shown = new ArrayList<>();
        ((TextView) splash.findViewById(R.id.sp_status)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int x, int y, int z) {}
            public void onTextChanged(CharSequence s, int x, int y, int z) {}
            public void afterTextChanged(Editable s) { shown.add(s.toString()); }
        });
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the install", () -> shown.contains("ดาวน์โหลดเสร็จ กำลังติดตั้ง…"));
        assertTrue(shown.toString(), shown.contains("กำลังดาวน์โหลดอัปเดต… 100%"));
        // The bytes given to the installer session must equal the apk file that the site serves.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/site/files/update.apk")), RecordingSession.written.toByteArray());

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // PENDING_USER_ACTION carries the confirm intent in EXTRA_INTENT, and the app must start
        // it.
        installerSays(new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(confirm.getAction(), nextStarted().getAction());
        installerSays(new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        waitFor("the success", () -> "ติดตั้งอัปเดตแล้ว — เปิดแอปอีกครั้ง".equals(toast()));
        // A failure status must be reported with its EXTRA_STATUS_MESSAGE after the prefix.
        installerSays(new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_UPDATE_INCOMPATIBLE"));
        waitFor("the failure", () -> "ติดตั้งไม่สำเร็จ: INSTALL_FAILED_UPDATE_INCOMPATIBLE".equals(toast()));
    }

    private void installerSays(Intent status) throws Exception {
        // Sends the status through the sender the app committed with, then runs the looper so the
        // app's receiver handles it before the next check.
        RecordingSession.committed.sendIntent(app, 0, status, null, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test public void updateWithoutInstallPermissionOpensTheSettingAndAFailedDownloadSaysWhy() throws Exception {
        // Without install permission, the positive button opens the system setting for unknown
        // sources instead.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        AlertDialog d = dialogFor(2, false, 0);
        SplashActivity a = splash;
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The retry view becoming visible marks that the permission branch has run.
        waitFor("the settings screen", () -> a.findViewById(R.id.sp_retry).getVisibility() == View.VISIBLE);
        assertTrue(status(a).startsWith("อนุญาตให้ติดตั้งแอปจากแหล่งนี้ก่อน"));
        Intent s = nextStarted();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, s.getAction());
        // The setting is opened for this package through a package: URI.
        assertEquals("package:" + app.getPackageName(), s.getDataString());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // A missing apk path makes the download fail with HTTP 404, and the status text must name
        // it.
        Site.db.getJSONObject("app_version").put("apk", "/files/missing.apk");
        AlertDialog d2 = dialogFor(2, false, 0);
        SplashActivity a2 = splash;
        d2.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the error", () -> status(a2).startsWith("ดาวน์โหลดอัปเดตไม่สำเร็จ"));
        assertTrue(status(a2), status(a2).contains("HTTP 404"));
    }
}
