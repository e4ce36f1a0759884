package app.norsara.v1;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's single configuration object.
 */
public class AppConfig {
    private static final AppConfig instance = new AppConfig();

    private RequestQueue requestQueue;

    private AppConfig() {
    }

    public static AppConfig getInstance() {
        return instance;
    }

    /**
     * The app's one Volley queue, made from the application context on first use, so that the
     * screens share its threads instead of starting a queue for every request.
     */
    public synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }
}
