/*
 * Checks SplashScreen's routing. launch builds it, expects NotifService started and no activity
 * yet, advances the main looper by 1400 ms, and returns the shadow holding the activity started
 * then. The two tests differ only in whether "code" is stored.
 */
package app.norsara.v1;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** The launcher starts NotifService and routes after 1400 ms by the stored user. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private ShadowActivity launch() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        ShadowActivity shadow = shadowOf(splash);
        assertEquals(NotifService.class.getName(), shadowOf(splash).getNextStartedService().getComponent().getClassName());
        // Nothing may start before the delay runs out, so an immediate start would fail here.
        assertEquals(null, shadow.peekNextStartedActivity());
        // Advances Robolectric's paused main looper clock, running the delayed routing task.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertEquals(true, splash.isFinishing());
        return shadow;
    }

    @Test
    public void withoutStoredUserOpensMainStart() {
        Intent next = launch().getNextStartedActivity();
        assertEquals(MainStart.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withStoredUserOpensMainActivity() {
        // Stores a "code" entry before launch so the splash finds a user.
        RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("code", "stored").apply();
        Intent next = launch().getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
