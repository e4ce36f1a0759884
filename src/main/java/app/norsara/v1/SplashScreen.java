/*
 * Shows the splash layout, starts NotifService and, after 1400 ms, sends the user on. The "code"
 * string saved in the "user" preferences chooses the next screen: MainStart when no code is saved,
 * MainActivity otherwise. The delayed step runs through a Handler created in onCreate.
 */
package app.norsara.v1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;
import java.util.regex.Pattern;

public class SplashScreen extends Activity {
    TextView copyrightText;
    private Handler handler;
    final String language = Locale.getDefault().getDisplayLanguage();

    private static final Pattern ipPattern = Pattern.compile("^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        // startService runs on every creation of this activity, including when a configuration
        // change such as rotation recreates it.
        startService(new Intent(SplashScreen.this, NotifService.class));

        copyrightText       = findViewById(R.id.copyrigt);
        ImageView logo      = findViewById(R.id.imgNorsara);
        Typeface regularFont = Typeface.createFromAsset(getAssets(), "fonts/ProximaRegular.ttf");

        copyrightText.setTypeface(regularFont);

        SharedPreferences prefs = getSharedPreferences("user", Context.MODE_PRIVATE);
        // The missing-key default is an empty string, so a user who never saved a code goes the
        // same way as one with a blank code.
        final String code       = prefs.getString("code", "");

        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A code made only of whitespace counts as missing, so "  " leads to MainStart
                // just as an empty string does.
                if( code.trim().length() == 0 ){
                    startActivity(new Intent(SplashScreen.this, MainStart.class));
                }
                else{
                    startActivity(new Intent(SplashScreen.this, MainActivity.class));
                }
                // finish takes the splash off the back stack, so pressing Back on the next screen
                // does not return here.
                finish();
            }
        }, 1400);
    }

    @Override
    protected void onDestroy() {
        // Leaving before the 1400 ms drops the routing, so no screen opens after the user left.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
