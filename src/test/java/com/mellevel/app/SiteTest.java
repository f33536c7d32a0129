package com.mellevel.app;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellevel.app.net.Api;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.Site;

/** Tests of the app against the stand-in site (stubs/), started in this JVM with its seed data. */
@RunWith(RobolectricTestRunner.class)
public abstract class SiteTest {
    protected Application app;

    @Before public void startSite() throws Exception {
        Site.start();
        app = RuntimeEnvironment.getApplication();
        Api.init(app); Api.clearSession(); Api.sessionExpired = false;
    }

    /** Logs in through the app's own Api, then forgets the requests that took. */
    protected void login(String phone, String password) throws Exception {
        assertNull(Api.login(phone, password));
        Site.requests.clear();
    }

    protected void loginOwner() throws Exception { login("0812345678", "pass1234"); }

    /** Runs the main looper, its clock keeping pace with the wall clock, until c holds (10 s at most). */
    protected static void waitFor(String what, BooleanSupplier c) {
        long end = System.currentTimeMillis() + 10000;
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Lets background work finish for a while when nothing visible is awaited. */
    protected static void settle(long ms) { long end = System.currentTimeMillis() + ms; waitFor("time", () -> System.currentTimeMillis() > end); }

    protected Intent nextStarted() {
        Intent[] i = {null};
        waitFor("an activity to start", () -> (i[0] = shadowOf(app).getNextStartedActivity()) != null);
        return i[0];
    }

    protected <T extends Activity> T start(Class<T> c, Intent i) { return Robolectric.buildActivity(c, i).setup().get(); }

    protected <T extends Activity> T start(Class<T> c) { return start(c, new Intent(app, c)); }

    /** Starts the activity the intent names, as the system would. */
    protected Activity follow(Intent i) throws Exception {
        return start(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i);
    }

    protected static List<TextView> textViews(View v) {
        List<TextView> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(textViews(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** The visible texts under v, one a line. */
    protected static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        for (TextView t : textViews(v)) if (t.getText().length() > 0) sb.append(t.getText()).append('\n');
        return sb.toString();
    }

    protected static String texts(Activity a) { return texts(a.getWindow().getDecorView()); }

    /** The visible TextView whose text starts with s. */
    protected static TextView find(View root, String s) {
        for (TextView t : textViews(root)) if (t.getText().toString().startsWith(s)) return t;
        fail("no view showing \"" + s + "\" in:\n" + texts(root));
        return null;
    }

    /** The main screen switched to a bottom tab, and that tab's view. */
    protected View tab(int navId) {
        MainActivity a = start(MainActivity.class);
        ((com.google.android.material.bottomnavigation.BottomNavigationView) a.findViewById(R.id.bottom_nav)).setSelectedItemId(navId);
        settle(100);
        return a.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    /** The first view of type c under v. */
    protected static <T extends View> T first(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T f = first(((ViewGroup) v).getChildAt(i), c);
            if (f != null) return f;
        }
        return null;
    }

    protected static String toast() { return ShadowToast.getTextOfLatestToast(); }

    protected static List<String> requests(String prefix) {
        List<String> out = new ArrayList<>();
        for (String r : Site.requests) if (r.startsWith(prefix)) out.add(r);
        return out;
    }
}
