/*
 * Static information screen that inflates its layout, binds the image, title and detail views,
 * then gives the title the bold font and the detail text the regular one.
 */
package app.norsara.v1;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

public class Information extends Activity {
    ImageView informationImage;
    TextView titleText, detailText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.information);

        informationImage = findViewById(R.id.img_information);
        titleText = findViewById (R.id.title_information);
        detailText = findViewById (R.id.detail_information);

        // Both font paths are relative to the app's assets folder and are loaded each time the
        // screen is created.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/ProximaRegular.ttf");
        Typeface typeBold = Typeface.createFromAsset(getAssets(), "fonts/ProximaBold.ttf");
        titleText.setTypeface(typeBold);
        detailText.setTypeface(typeface);
    }
}
