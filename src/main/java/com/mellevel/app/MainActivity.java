/*
 * Hosts the bottom-navigation tabs, putting a new fragment for the chosen tab into the single
 * container, and a top menu for search, compose, profile and logout. While the screen is resumed,
 * watchSession polls Api.sessionExpired once a second and moves to LoginActivity when the flag is
 * set. Logout clears the session and leaves the same way.
 */
package com.mellevel.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mellevel.app.net.Api;
import com.mellevel.app.ui.CatalogFragment;
import com.mellevel.app.ui.FeedFragment;
import com.mellevel.app.ui.NotiFragment;
import com.mellevel.app.ui.ShortsFragment;
import com.mellevel.app.ui.SportFragment;

/** หน้าหลัก: แถบเมนูด้านบน + แท็บด้านล่าง (ฟีด/หนังสั้น/หนัง/บอล/แจ้งเตือน) */
public class MainActivity extends AppCompatActivity {

    private final Handler main = new Handler(Looper.getMainLooper());
    /** ตรวจทุกวินาทีว่า request ไหนถูกตีกลับไป login.php หรือยัง */
    private final Runnable watchSession = new Runnable() { @Override public void run() {
        // Returning without posting again stops the polling.
        if (Api.sessionExpired) { toLogin(); return; }
        main.postDelayed(this, 1000);
    }};

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        BottomNavigationView nav = findViewById(R.id.bottom_nav);
        nav.setOnItemSelectedListener(item -> { show(tab(item.getItemId())); return true; });
        // The feed is added only on first creation, because after a recreation the fragment
        // manager restores the previous fragment.
        if (b == null) show(new FeedFragment());
    }

    private Fragment tab(int id) {
        if (id == R.id.nav_shorts) return new ShortsFragment();
        if (id == R.id.nav_catalog) return new CatalogFragment();
        if (id == R.id.nav_sport) return new SportFragment();
        if (id == R.id.nav_noti) return new NotiFragment();
        // Any other id, including the feed's own, falls back to the feed.
        return new FeedFragment();
    }

    private void show(Fragment f) {
        // Every selection creates a new fragment, so a tab does not keep its state when the user
        // leaves it.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, f).commit();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.m_search) startActivity(new Intent(this, SearchActivity.class));
        else if (id == R.id.m_compose) startActivity(new Intent(this, ComposeActivity.class));
        else if (id == R.id.m_profile) startActivity(new Intent(this, ProfileActivity.class));
        else if (id == R.id.m_logout) { Api.clearSession(); toLogin(); }
        else return super.onOptionsItemSelected(item);
        return true;
    }

    private void toLogin() {
        Intent i = new Intent(this, LoginActivity.class);
        // Clearing the task means back from the login screen cannot return to this one.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i); finish();
    }

    /**
     * Polling starts on resume and stops on pause. A flag set while paused is noticed on the next
     * resume.
     */
    @Override protected void onResume() { super.onResume(); main.post(watchSession); }
    @Override protected void onPause() { super.onPause(); main.removeCallbacks(watchSession); }
}
