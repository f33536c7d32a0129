/*
 * STAND-IN for the phone's launcher (the README's start command runs it). It starts the stand-in site, then
 * launches the app under Robolectric the way a launcher does: the activity that the manifest's MAIN/LAUNCHER
 * intent resolves to, in a new task. It follows each activity the app starts, lets the app run until no new
 * screen has come for a few seconds, and prints which screen it settled on and the texts it shows.
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test public void launch() throws Exception {
        Site.start();
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(app, ri.activityInfo.name);
        Activity screen = start(intent);
        long quietSince = System.currentTimeMillis();
        // Main-looper time moves with the wall clock, so the app's delays and its network calls keep pace.
        while (System.currentTimeMillis() - quietSince < 4000) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) { print("Left", screen); screen = start(next); quietSince = System.currentTimeMillis(); }
        }
        print("Settled on", screen);
    }

    static void print(String what, Activity screen) {
        StringBuilder texts = new StringBuilder();
        collect(screen.getWindow().getDecorView(), texts);
        System.out.println(what + " screen: " + screen.getClass().getSimpleName() + "\n" + texts);
    }

    static Activity start(Intent i) throws Exception {
        Class<? extends Activity> c = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(c, i).setup().get();
    }

    static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append("  ").append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
