/*
 * Tests NotifService's reminders without a mocked clock. clockAt moves the JVM's default time zone
 * so that local wall time reads a reminder hour. runServiceFor then starts the service and polls
 * the shadow notification manager until something is posted or time runs out. The zone and locale
 * are captured per test instance and put back after each test, because both are process-wide
 * defaults.
 */
package app.norsara.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** The daily reminder, posted by the service's own clock poll at the reminder times. */
@RunWith(RobolectricTestRunner.class)
public class NotifServiceTest {
    /**
     * JUnit builds a new instance for each test, so these hold the defaults from before that test
     * changed them.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final Locale locale = Locale.getDefault();

    @After
    public void restore() {
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
    }

    /** Moves the default time zone so that the wall clock now reads the given time. */
    private static void clockAt(int hour, int minute) throws InterruptedException {
        while (Calendar.getInstance().get(Calendar.SECOND) >= 50) Thread.sleep(500);
        // The wait above leaves at least ten seconds before the minute changes. The offset is the
        // target minute of the day minus the current UTC minute, folded into (-720, 720]. For
        // example, UTC 22:30 with a target of 9:00 gives 540 - 1350 = -810, then +1440 = 630, so
        // the zone becomes "GMT+10:30". UTC 03:15 with the same target gives "GMT+05:45".
        TimeZone utc = TimeZone.getTimeZone("UTC");
        Calendar now = Calendar.getInstance(utc);
        int offset = hour * 60 + minute - (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE));
        if (offset > 12 * 60) offset -= 24 * 60;
        if (offset <= -12 * 60) offset += 24 * 60;
        // Builds a custom GMT offset id with sign, hours and minutes. A zero offset becomes
        // "GMT+00:00".
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }

    /**
     * Starts the service with flags 0 and start id 1, then checks every 50 ms. At the deadline it
     * returns whatever was posted, which may be an empty list.
     */
    private List<Notification> runServiceFor(long millis) throws InterruptedException {
        Robolectric.buildService(NotifService.class).create().startCommand(0, 1);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        long deadline = System.currentTimeMillis() + millis;
        while (notifications.getAllNotifications().isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50);
        return notifications.getAllNotifications();
    }

    @Test
    public void morningReminderOpensSplashScreen() throws Exception {
        clockAt(9, 0);
        List<Notification> posted = runServiceFor(5000);
        // Exactly one notification at 9:00, with its title, its text prefix, its small icon, and a
        // content intent that opens SplashScreen.
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Hey, Good Morning :)", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Let's open Pagepal now"));
        assertEquals(R.drawable.norsara, notification.getSmallIcon().getResId());
        assertEquals(SplashScreen.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void eachReminderTimePostsWhileTheServiceRuns() throws Exception {
        clockAt(9, 0);
        assertEquals("Hey, Good Morning :)", runServiceFor(5000).get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        clockAt(10, 0);
        Thread.sleep(10_500);
        clockAt(11, 0);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        String eleven = "Hey, What are you doing right now?";
        long deadline = System.currentTimeMillis() + 11_000;
        while (!eleven.equals(notifications.getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString()) && System.currentTimeMillis() < deadline) Thread.sleep(50);
        assertEquals(eleven, notifications.getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void indonesianDeviceGetsIndonesianText() throws Exception {
        // The locale is set before the service starts, so it builds its text for Indonesian.
        // restore() resets the locale afterwards.
        Locale.setDefault(new Locale("in", "ID"));
        clockAt(20, 0);
        List<Notification> posted = runServiceFor(5000);
        assertEquals("Hey, Selamat Malam :)", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void otherTimesPostNothing() throws Exception {
        // 10:00 is not a reminder time, so nothing may be posted within one second.
        clockAt(10, 0);
        assertTrue(runServiceFor(1000).isEmpty());
    }
}
