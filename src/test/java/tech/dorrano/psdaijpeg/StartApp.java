/*
 * Drives the real start sequence under Robolectric and prints what it sees instead of asserting.
 * The launcher intent starts SplashActivity, the main looper is drained so any posted hand-over
 * runs, and the activity it asked for is built from that same intent. It then prints
 * MainActivity's title, row count, menu item titles and whether the add button is visible.
 */
package tech.dorrano.psdaijpeg;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start on its host here: launches SplashActivity as the launcher would, lets it hand
 * over, starts the MainActivity it asked for and prints the Add Files screen. Run with
 * mvn -B test -Dtest=StartApp; not a test of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // Sends android.util.Log output to the console, so the app's log lines appear beside the
        // printed ones.
        ShadowLog.stream = System.out;
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("SplashActivity finished: " + splash.isFinishing() + ", started " + next.getComponent().getClassName());

        // Building from next passes on the intent SplashActivity sent, so any extras it set reach
        // MainActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Title: " + main.getTitle());
        ListView list = main.findViewById(R.id.swipelistView);
        System.out.println("Files listed: " + list.getCount());
        Menu menu = shadowOf(main).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu item: " + menu.getItem(i).getTitle());
        }
        System.out.println("Add button shown: " + main.findViewById(R.id.action_add).isShown());
    }
}
