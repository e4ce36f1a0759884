/*
 * Started service that posts a daily reminder notification at four fixed clock times.
 * onStartCommand captures the device language and schedules a Timer that checks the time every 10
 * seconds. When the HH:mm time matches a reminder minute, it calls the Indonesian or English show
 * method according to the language. The notificationSent flag, set by those methods and cleared by
 * the timer outside the reminder minutes, keeps a minute from posting twice. onDestroy cancels the
 * Timer.
 */
package app.norsara.v1;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class NotifService extends Service {

    /**
     * Read and written on the Timer thread. A reminder minute gets about six polls at 10-second
     * spacing; only the first one posts.
     */
    private boolean notificationSent = false;
    /**
     * Replaced on each start and cancelled in onDestroy.
     */
    private Timer timer;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancelling stops the polling thread, so no notification can appear after the service is
        // destroyed.
        if (timer != null) timer.cancel();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; it runs only through startService.
        return null;
    }

    /**
     * Builds an auto-cancelling notification with the message as expanded text; tapping it opens
     * SplashScreen. It always uses id 123, so each reminder replaces the previous one still
     * showing. The device vibrates for 700 ms.
     */
    public void showEnglishNotification(String title, String message)
    {
        // notificationSent is set here and cleared by the first poll outside the reminder
        // minutes, so each reminder time posts one notification.
        if (!this.notificationSent) {
            Context context = getApplicationContext();
            String[] strArray = context.getResources().getStringArray(R.array.title_notification_english);
            int randomNumber = new Random().nextInt(strArray.length);
            String randomTranslate = strArray[randomNumber];
            NotificationCompat.Builder builderNotif = new NotificationCompat.Builder(this.getApplicationContext()).setSmallIcon(R.drawable.norsara).setContentTitle(title).setAutoCancel(true).setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setContentText(message);
            Intent notificationIntent = new Intent(this.getApplicationContext(), SplashScreen.class);
            PendingIntent contentIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builderNotif.setContentIntent(contentIntent);
            Vibrator vibrate = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
            vibrate.vibrate(700);
            ((NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE)).notify(123, builderNotif.build());
            this.notificationSent = true;
        }
    }

    /**
     * Works the same way as the English variant, except that it reads the Indonesian title array.
     */
    public void showIndonesianNotification(String title, String message)
    {
        if (!this.notificationSent) {
            Context context = getApplicationContext();
            String[] strArray = context.getResources().getStringArray(R.array.title_notification_indonesia);
            int randomNumber = new Random().nextInt(strArray.length);
            String randomTranslate = strArray[randomNumber];
            NotificationCompat.Builder builderNotif = new NotificationCompat.Builder(this.getApplicationContext()).setSmallIcon(R.drawable.norsara).setContentTitle(title).setAutoCancel(true).setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setContentText(message);
            Intent notificationIntent = new Intent(this.getApplicationContext(), SplashScreen.class);
            PendingIntent contentIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builderNotif.setContentIntent(contentIntent);
            Vibrator vibrate = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
            vibrate.vibrate(700);
            ((NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE)).notify(123, builderNotif.build());
            this.notificationSent = true;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Read once per start, as the language's display name in the default locale; it is matched
        // against "Indonesia" or "Bahasa Indonesia", ignoring case.
        final String language = Locale.getDefault().getDisplayLanguage();

        // A new start cancels the Timer of the previous one, so only one polls at a time.
        if (timer != null) timer.cancel();
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                Date currentTime = new Date();
                // "HH:mm" is a 24-hour clock, so 20:00 is 8 PM and never matches a morning time.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
                String formatedTime = simpleDateFormat.format(currentTime);

                // Example: a poll at 09:00:07 gives "09:00" and posts the morning text; a poll at
                // 09:01:03 gives "09:01" and falls to the else branch, which clears the flag.
                if (formatedTime.equalsIgnoreCase("09:00")) {
                    if (language.equalsIgnoreCase("Indonesia") || language.equalsIgnoreCase("Bahasa Indonesia")) {
                        showIndonesianNotification("Hey, Selamat Pagi :)", "Yuk buka Pagepal untuk cari dan download ebook, jurnal, referensi atau tutorial secara cepat, mudah dan gratis loo.");
                    } else {
                        showEnglishNotification("Hey, Good Morning :)", "Let's open Pagepal now to search and download ebooks, journals, references, tutorials for free without limits.");
                    }
                } else if (formatedTime.equalsIgnoreCase("11:00")) {
                    if (language.equalsIgnoreCase("Indonesia") || language.equalsIgnoreCase("Bahasa Indonesia")) {
                        showIndonesianNotification("Hey, Bagaimana Keadaanmu?", "Yuk buka Pagepal untuk cari dan download ebook, jurnal, referensi atau tutorial secara cepat, mudah dan gratis loo.");
                    } else {
                        showEnglishNotification("Hey, What are you doing right now?", "Let's open Pagepal now to search and download ebooks, journals, references, tutorials for free without limits.");
                    }
                } else if (formatedTime.equalsIgnoreCase("13:30")) {
                    if (language.equalsIgnoreCase("Indonesia") || language.equalsIgnoreCase("Bahasa Indonesia")) {
                        showIndonesianNotification("Hey, Selamat Siang :)", "Yuk buka Pagepal untuk cari dan download ebook, jurnal, referensi atau tutorial secara cepat, mudah dan gratis loo.");
                    } else {
                        showEnglishNotification("Hey, Good day :)", "Let's open Pagepal now to search and download ebooks, journals, references, tutorials for free without limits.");
                    }
                } else if (formatedTime.equalsIgnoreCase("20:00")) {
                    if (language.equalsIgnoreCase("Indonesia") || language.equalsIgnoreCase("Bahasa Indonesia")) {
                        showIndonesianNotification("Hey, Selamat Malam :)", "Yuk buka Pagepal untuk cari dan download ebook, jurnal, referensi atau tutorial secara cepat, mudah dan gratis loo.");
                    } else {
                        showEnglishNotification("Hey, Good Night :)", "Let's open Pagepal now to search and download ebooks, journals, references, tutorials for free without limits.");
                    }
                } else {
                    // Clearing the flag here, outside all reminder minutes, lets the next reminder
                    // time post again.
                    notificationSent = false;
                }
            }
        };

        //Timer tiap 10 detik sekali
        timer.scheduleAtFixedRate(timerTask, 0, 10 * 1000);
        // START_STICKY lets the system recreate the service after killing it, calling
        // onStartCommand again, which restarts the timer; the intent is not read here.
        return START_STICKY;
    }
}
