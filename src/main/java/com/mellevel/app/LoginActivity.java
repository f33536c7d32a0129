/*
 * Signs in with phone and password through Api.login on a background thread, with a busy state in
 * the meantime. At start Api.init runs before anything else. Then the screen either shows the
 * session-expired message and resets that flag, or, when a saved session exists, checks it with
 * Api.isLoggedIn and goes straight to MainActivity if it is still valid. goMain opens MainActivity
 * and finishes this screen.
 */
package com.mellevel.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mellevel.app.net.Api;

/** เข้าสู่ระบบด้วยเบอร์โทร + รหัสผ่าน; มีเซสชันเดิมอยู่แล้วข้ามไปหน้าหลักเลย */
public class LoginActivity extends AppCompatActivity {

    private final Handler main = new Handler(Looper.getMainLooper());
    private EditText phone, pass;
    private TextView eye, status, err;
    private Button btn;
    private ProgressBar progress;
    /**
     * Whether the password is currently shown. The eye button flips it.
     */
    private boolean shown = false;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Api.init(this); // ต้องมาก่อน เพื่อคืน cookie ที่บันทึกไว้
        setContentView(R.layout.activity_login);
        phone = findViewById(R.id.in_phone); pass = findViewById(R.id.in_pass);
        eye = findViewById(R.id.btn_eye); btn = findViewById(R.id.btn_login);
        progress = findViewById(R.id.login_progress); status = findViewById(R.id.login_status);
        err = findViewById(R.id.txt_err);
        ((TextView) findViewById(R.id.login_version)).setText("เวอร์ชัน " + BuildInfo.full(this));

        eye.setOnClickListener(v -> {
            shown = !shown;
            // Switching the input type swaps between hidden and visible password.
            pass.setInputType(InputType.TYPE_CLASS_TEXT | (shown ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
            // Puts the cursor back at the end after the input type changes.
            pass.setSelection(pass.getText().length());
            eye.setText(shown ? "ซ่อน" : "แสดง");
        });
        btn.setOnClickListener(v -> login());

        // The flag is reset before the message is shown, so the message appears only once.
        if (Api.sessionExpired) { Api.sessionExpired = false; showErr("เซสชันหมดอายุ กรุณาเข้าสู่ระบบใหม่"); }
        else if (Api.hasSession()) {
            busy(true, "กำลังตรวจสอบเซสชัน…");
            new Thread(() -> {
                boolean ok = Api.isLoggedIn();
                // If the session is no longer valid, the form is re-enabled with no error shown.
                main.post(() -> { if (ok) goMain(); else busy(false, ""); });
            }).start();
        }
    }

    private void login() {
        // Only the phone number is trimmed, so spaces in the password count.
        String ph = phone.getText().toString().trim(), pw = pass.getText().toString();
        if (ph.isEmpty() || pw.isEmpty()) { showErr("กรอกเบอร์โทรและรหัสผ่านให้ครบ"); return; }
        err.setVisibility(View.GONE);
        busy(true, "กำลังเข้าสู่ระบบ…");
        new Thread(() -> {
            String msg;
            // Api.login returns null on success or a message to show. A thrown exception is turned
            // into a connection-error message.
            try { msg = Api.login(ph, pw); } catch (Exception e) { msg = "เชื่อมต่อเซิร์ฟเวอร์ไม่ได้: " + e.getMessage(); }
            Api.sessionExpired = false; // การล็อกอินที่ถูกปฏิเสธก็ถูกตีกลับไป login.php เอง ไม่ใช่เซสชันหมดอายุ
            final String m = msg;
            main.post(() -> { if (m == null) goMain(); else { busy(false, ""); showErr(m); } });
        }).start();
    }

    private void busy(boolean on, String text) {
        progress.setVisibility(on ? View.VISIBLE : View.GONE);
        status.setVisibility(on ? View.VISIBLE : View.GONE);
        status.setText(text);
        // The login button stays disabled while busy, so a second login cannot start.
        btn.setEnabled(!on);
    }

    private void showErr(String m) { err.setText(m); err.setVisibility(View.VISIBLE); }

    private void goMain() {
        // If this screen is already finishing, MainActivity is not started.
        if (isFinishing()) return;
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
