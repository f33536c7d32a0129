/*
 * Drives LoginActivity through its phone and password fields against the stub site. It checks when
 * MainActivity is started and the form finishes, which error text is shown, when POST /login.php
 * is sent, and whether Api holds a session afterwards. The last test toggles the eye button over
 * the password field.
 */
package com.mellevel.app;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mellevel.app.net.Api;

import java.net.CookieHandler;
import java.net.CookieManager;

import org.junit.Test;

/** Job 3: logging in, and a kept session skipping the form. */
public class LoginTest extends SiteTest {

    /**
     * Starts a fresh LoginActivity on each call, fills both fields and taps login, leaving callers
     * to wait or assert on the outcome.
     */
    private LoginActivity form(String phone, String password) {
        LoginActivity a = start(LoginActivity.class);
        ((EditText) a.findViewById(R.id.in_phone)).setText(phone);
        ((EditText) a.findViewById(R.id.in_pass)).setText(password);
        a.findViewById(R.id.btn_login).performClick();
        return a;
    }

    private static String error(LoginActivity a) { return ((TextView) a.findViewById(R.id.txt_err)).getText().toString(); }

    @Test public void rightPasswordOpensTheMainScreen() {
        LoginActivity a = form("0812345678", "pass1234");
        // The right password leads to MainActivity after exactly one login POST, leaving a session
        // in place.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertEquals(1, requests("POST /login.php").size());
        assertTrue(Api.hasSession());
    }

    @Test public void wrongPasswordShowsTheRefusalAndEmptyFieldsSendNothing() {
        LoginActivity a = form("0812345678", "wrong-one");
        // The refusal arrives after a network round trip, so it is polled. Once it shows, the
        // progress view is gone again.
        waitFor("the refusal", () -> a.findViewById(R.id.txt_err).getVisibility() == View.VISIBLE);
        assertEquals("เบอร์หรือรหัสผ่านไม่ถูกต้อง", error(a));
        assertEquals(View.GONE, a.findViewById(R.id.login_progress).getVisibility());
        assertFalse(Api.hasSession());
        // The refused login's own probes bounced to login.php; opened again, the form tells of no expiry.
        assertFalse(texts(start(LoginActivity.class)).contains("เซสชันหมดอายุ"));

        stub.Site.requests.clear();
        // Either field left empty shows the same message synchronously and sends no request at
        // all, confirmed after the 200 ms settle.
        LoginActivity b = form("0812345678", "");
        assertEquals("กรอกเบอร์โทรและรหัสผ่านให้ครบ", error(b));
        LoginActivity c = form("", "pass1234");
        assertEquals("กรอกเบอร์โทรและรหัสผ่านให้ครบ", error(c));
        settle(200);
        assertTrue(stub.Site.requests.isEmpty());

        stub.Site.stop();
        LoginActivity d = form("0812345678", "pass1234");
        // Api reads no body from an unreachable site, so the login page's token is missing.
        waitFor("the network error", () -> error(d).equals("โหลดหน้าเข้าสู่ระบบไม่สำเร็จ"));
        // After the failure the login button is enabled again for a retry.
        assertTrue(d.findViewById(R.id.btn_login).isEnabled());
    }

    @Test public void keptSessionSurvivesARestartAndSkipsTheForm() throws Exception {
        loginOwner();
        // A restart loses the in-memory cookies; Api.init reads them back from preferences.
        ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
        assertFalse(Api.hasSession());
        // Opening the form restores the session from preferences and goes straight to MainActivity
        // without any login POST.
        LoginActivity a = start(LoginActivity.class);
        assertTrue(Api.hasSession());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertTrue(requests("POST /login.php").isEmpty());
    }

    @Test public void eyeShowsAndHidesThePassword() {
        LoginActivity a = start(LoginActivity.class);
        EditText pass = a.findViewById(R.id.in_pass);
        TextView eye = a.findViewById(R.id.btn_eye);
        // The first tap reveals the password and relabels the eye, and the second tap puts the
        // PasswordTransformationMethod mask back.
        eye.performClick();
        assertEquals("ซ่อน", eye.getText().toString());
        assertFalse(pass.getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod);
        eye.performClick();
        assertTrue(pass.getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod);
    }
}
