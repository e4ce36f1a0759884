/*
 * Shows the update message and button with the layout's text, switching both to Indonesian when
 * the device language is Indonesian. A tap on the button sends the user to the store page.
 */
package app.norsara.v1;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

/**
 * Opened when the server's version code differs from the app's: asks the user to update and opens
 * the app's store page.
 */
public class NewVersion extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_version);
        TextView newVersionText = findViewById(R.id.textNewVersion);
        Button updateButton = findViewById(R.id.btnUpdate);

        Typeface regularFont = Typeface.createFromAsset(getAssets(), "fonts/ProximaRegular.ttf");
        newVersionText.setTypeface(regularFont);
        updateButton.setTypeface(regularFont);
        // Uses the default locale's display language. Both names are accepted, and for any other
        // language the layout's own text stays.
        String language = Locale.getDefault().getDisplayLanguage();
        if (language.equalsIgnoreCase("Indonesia") || language.equalsIgnoreCase("Bahasa Indonesia")) {
            newVersionText.setText("Versi baru DocFinder sudah tersedia. Silahkan perbarui aplikasi untuk tetap menggunakannya.");
            updateButton.setText("Perbarui");
        }

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW on the store address lets the system choose an app to open it; this
                // activity stays open behind it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/apps/details?id=app.norsara.v1")));
            }
        });
    }
}
