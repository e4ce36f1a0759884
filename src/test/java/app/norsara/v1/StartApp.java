/*
 * Starts Backend, finds the app's launcher activity through the package manager and builds it,
 * then prints the visible texts of that first screen. The main looper is then advanced so that
 * delayed work posted by that screen can run. The activity it starts is built with its intent and
 * printed the same way. Nothing is asserted; the output is the printed screens.
 */
package app.norsara.v1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

/**
 * The README's start command (not one of the tests): brings the backend stand-in up, launches the
 * manifest's launcher activity, lets the splash route and prints the screen that opened.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Backend.start();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("app.norsara.v1");
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // Takes the first launcher match. An empty result makes get(0) throw.
        String launcher = launchers.get(0).activityInfo.name;
        Activity splash = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class)).setup().get();
        print(splash);
        // Advances the main looper's clock by 1400 ms, which runs callbacks posted with delays up
        // to that length.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // Runs main-thread work left over from the new screen's setup, so the printed texts are
        // settled.
        shadowOf(Looper.getMainLooper()).idle();
        print(screen);
    }

    /**
     * Prints the class's simple name, followed by one indented line for each visible text.
     */
    private static void print(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("Screen: " + activity.getClass().getSimpleName() + texts);
    }

    /**
     * Walks the view tree depth first. A view that is not VISIBLE is skipped along with all its
     * children. A TextView with no text prints its hint in brackets, so empty input fields show
     * what they ask for, and a missing hint prints as "[null]".
     */
    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            texts.append("\n  ").append(text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
