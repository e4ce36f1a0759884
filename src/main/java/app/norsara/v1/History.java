/*
 * Shows a list of history entries for the user whose code is kept in preferences, fetched by one
 * POST to a remote endpoint. onCreate binds the views, shows the loading state and, when a network
 * is connected, calls loadHistory; otherwise it shows the no-network panel. loadHistory decrypts
 * the stored user code and sends it as a form parameter. Its two listeners then turn the reply or
 * error into one visible panel (the list, no-history, no-network or maintenance) and hide the
 * loading bar. The try-again button repeats the connectivity check and the request, and the search
 * icon hands off to the search screen.
 */
package app.norsara.v1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

import com.scottyab.aescrypt.AESCrypt;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose view fields are all bound in onCreate; they must be set before loadHistory runs,
 * because its listeners change their visibility directly.
 */
public class History extends Activity {
    LinearLayout wrapNoNetwork, wrapNoHistory, wrapMaintenance;
    RecyclerView recyclerView;
    DocumentAdapter historyAdapter;
    /**
     * Backing list handed to DocumentAdapter; loadHistory appends each parsed entry here before it
     * builds the adapter.
     */
    List<HistoryItem> historyItems = new ArrayList<>();
    ProgressBar loadingBar;
    TextView titleView, noNetworkText, maintenanceText, noHistoryText;
    Button tryAgainButton;
    ImageView searchImage, backButton;
    LinearLayoutManager layoutManager;
    com.google.android.gms.ads.AdView adView;
    /**
     * Display name of the default locale's language, read once when the activity object is
     * created; the Indonesian checks below compare it against the listed names, ignoring case.
     */
    final String language = Locale.getDefault().getDisplayLanguage();
    private static final Pattern ipAddressPattern = Pattern
            .compile("^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}"
                    + "([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$");

    /**
     * Decrypts the stored user code with AESCrypt and the key given inline; if decryption throws
     * GeneralSecurityException, the exception is swallowed and the default string assigned just
     * before the try is returned instead.
     */
    private String decryptUserCode(String string) {
        String output = "Doclane";
        try {
            output = AESCrypt.decrypt("ENCRYPTION_KEY_PLACEHOLDER", string);
        } catch (GeneralSecurityException gse) {

        }
        return output;
    }

    private void loadHistory() {
        // Reads user_code from the private "user" preferences, with an empty default when absent,
        // and decrypts it once; it is final so getParams in the anonymous request below can
        // capture it.
        final String userCode = decryptUserCode(getSharedPreferences("user", Context.MODE_PRIVATE).getString("user_code", ""));
        new ApiEndpoints();
        AppConfig.getInstance();
        // Volley delivers this callback on the main thread, so the views can be changed here
        // directly.
        Response.Listener<String> responseListener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                // Starts from the list-visible state; each branch below that needs a different
                // panel overrides these five settings.
                wrapNoHistory.setVisibility(View.GONE);
                wrapNoNetwork.setVisibility(View.GONE);
                wrapMaintenance.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.GONE);
                // A null or empty body is treated like a lost connection: the no-history panel
                // shows, along with a localized connection toast.
                if(response != null) {
                    if (!response.equalsIgnoreCase("")) {

                        try {
                            // Any missing key or wrongly typed value in the reply, including
                            // inside history entries, throws JSONException and lands in the catch,
                            // which shows only the no-network panel.
                            JSONObject jsonObject = new JSONObject(response);
                            String server = jsonObject.getString("Server");
                            String version = jsonObject.getString("Version_code");

                            // Server is compared as a string; any value other than "200" shows the
                            // maintenance panel without parsing further.
                            if (server.equalsIgnoreCase("200")) {
                                // Version_code must parse to exactly 38; any other number opens
                                // NewVersion and finishes this activity, so a reply with
                                // Version_code "39" never reaches the history list.
                                if (Integer.parseInt(version) == 38) {
                                    int total = jsonObject.getInt("total");
                                    // A total of zero shows the no-history panel without reading
                                    // the history array at all.
                                    if (total == 0) {
                                        wrapNoHistory.setVisibility(View.VISIBLE);
                                        wrapNoNetwork.setVisibility(View.GONE);
                                        wrapMaintenance.setVisibility(View.GONE);
                                        recyclerView.setVisibility(View.GONE);
                                        loadingBar.setVisibility(View.GONE);
                                    } else {
                                        JSONArray jsonArray = jsonObject.getJSONArray("history");
                                        // Each entry must carry all seven keys; total_download is
                                        // read as an int and the rest as strings. HistoryItem
                                        // receives them in the order title, description, type,
                                        // url, code, fromQuery, total_download, which differs from
                                        // the read order.
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject itemObject = jsonArray.getJSONObject(i);
                                            String code = itemObject.getString("documentCode");
                                            String title = itemObject.getString("title");
                                            String description = itemObject.getString("description");
                                            String url = itemObject.getString("url");
                                            String type = itemObject.getString("type");
                                            String fromQuery = itemObject.getString("fromQuery");
                                            int total_download = itemObject.getInt("total_download");
                                            HistoryItem historyItem = new HistoryItem(
                                                    title,
                                                    description,
                                                    type,
                                                    url,
                                                    code,
                                                    fromQuery,
                                                    total_download

                                            );
                                            historyItems.add(historyItem);
                                        }

                                        // The adapter and a fresh layout manager are created only
                                        // after the loop, so the list appears once every entry has
                                        // parsed; this manager replaces the one set in onCreate.
                                        historyAdapter = new DocumentAdapter(historyItems, History.this);
                                        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
                                        recyclerView.setLayoutManager(linearLayoutManager);
                                        recyclerView.setItemAnimator(new DefaultItemAnimator());
                                        recyclerView.setAdapter(historyAdapter);

                                    }
                                } else {
                                    startActivity(
                                            new Intent(History.this, NewVersion.class)
                                    );
                                    finish();
                                }
                            } else {
                                wrapNoHistory.setVisibility(View.GONE);
                                wrapNoNetwork.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.GONE);
                                loadingBar.setVisibility(View.GONE);
                                wrapMaintenance.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            wrapNoHistory.setVisibility(View.GONE);
                            wrapNoNetwork.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                            wrapMaintenance.setVisibility(View.GONE);
                            loadingBar.setVisibility(View.GONE);
                        }
                    } else {

                        wrapNoHistory.setVisibility(View.VISIBLE);
                        wrapNoNetwork.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        loadingBar.setVisibility(View.GONE);
                        wrapMaintenance.setVisibility(View.GONE);
                        // Indonesian device languages get the Indonesian message and all others
                        // the English one; the same check repeats at every toast in this class.
                        if (language.equalsIgnoreCase("Bahasa Indonesia") || language.equalsIgnoreCase("Indonesia") || language.equalsIgnoreCase("indonesia")) {

                            Toast.makeText(History.this, "Tidak ada koneksi internet!", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(History.this, "Please check your internet connection!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }else{

                    // A null body gets the same handling as an empty one above.
                    wrapNoHistory.setVisibility(View.VISIBLE);
                    wrapNoNetwork.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    loadingBar.setVisibility(View.GONE);
                    wrapMaintenance.setVisibility(View.GONE);
                    if (language.equalsIgnoreCase("Bahasa Indonesia") || language.equalsIgnoreCase("Indonesia") || language.equalsIgnoreCase("indonesia")) {

                        Toast.makeText(History.this, "Tidak ada koneksi internet!", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(History.this, "Please check your internet connection!", Toast.LENGTH_SHORT).show();
                    }

                }
            }
        };

        // Called for timeouts and transport or HTTP failures; the toast is shown first, whatever
        // the error type.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (language.equalsIgnoreCase("Bahasa Indonesia") || language.equalsIgnoreCase("Indonesia") || language.equalsIgnoreCase("indonesia")) {
                    Toast.makeText(History.this, "Tidak ada koneksi internet!", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(History.this, "Please check your internet connection!", Toast.LENGTH_SHORT).show();
                }

                // Both branches leave only the no-network panel visible, so the listed error types
                // and any other VolleyError, such as a timeout, end in the same state.
                if (volleyError instanceof NetworkError || volleyError instanceof ServerError || volleyError instanceof AuthFailureError || volleyError instanceof ParseError) {
                    wrapNoHistory.setVisibility(View.GONE);
                    wrapNoNetwork.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    wrapMaintenance.setVisibility(View.GONE);
                    loadingBar.setVisibility(View.GONE);
                } else {
                    wrapNoHistory.setVisibility(View.GONE);
                    wrapMaintenance.setVisibility(View.GONE);
                    wrapNoNetwork.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    loadingBar.setVisibility(View.GONE);
                }

            }
        };

        // POST to the history endpoint; Volley form-encodes the map returned by getParams into the
        // request body.
        StringRequest historyRequest = new StringRequest(Request.Method.POST, "https://www.doclane.example/api/search/android/user_history.php", responseListener, errorListener) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_code", userCode);
                return params;
            }
        };

        // Per-attempt timeout in milliseconds.
        int socketTimeout = 60000;

        // One retry with backoff multiplier 1.0: the first attempt waits up to 60000 ms, and after
        // a timed-out attempt the retry's limit grows by 60000 × 1.0 to 120000 ms before the error
        // listener is called.
        DefaultRetryPolicy searchTimeout = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
        historyRequest.setRetryPolicy(searchTimeout);
        // Queues the request on the shared queue from the AppConfig singleton; it runs
        // asynchronously, so loadHistory returns before either listener fires.
        AppConfig.getInstance().getRequestQueue(getApplicationContext()).add(historyRequest);
    }

    /**
     * Returns false when there is no active network (getActiveNetworkInfo gives null) or it is not
     * connected; a true result does not mean the server is reachable, a case the error listener
     * handles.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivitymanager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = connectivitymanager.getActiveNetworkInfo();
        return networkinfo != null && networkinfo.isConnected();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);

        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/ProximaRegular.ttf");
        Typeface typeBold = Typeface.createFromAsset(getAssets(), "fonts/ProximaBold.ttf");

        // Each ID must exist in the history layout; a missing one leaves its field null, and the
        // first visibility change on it throws.
        wrapNoNetwork = findViewById(R.id.wrapNoNetwork);
        wrapNoHistory = findViewById(R.id.wrapNoHistory);
        wrapMaintenance = findViewById(R.id.wrapMaintenance);
        loadingBar = findViewById(R.id.loading);
        recyclerView = findViewById(R.id.recyclerView);
        searchImage = findViewById(R.id.imgSearch);
        backButton = findViewById(R.id.back);
        titleView = findViewById(R.id.title);
        noNetworkText = findViewById(R.id.textNoNetwork);
        tryAgainButton = findViewById(R.id.btnTryAgain);
        noHistoryText = findViewById(R.id.textNoHistory);
        maintenanceText = findViewById(R.id.textMaintenance);

        adView = findViewById(R.id.adView);


        //Banner Ads
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        // Builds a default ad request and loads it into the layout's banner view.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        //End initialize

        titleView.setTypeface(typeface);
        noNetworkText.setTypeface(typeface);
        tryAgainButton.setTypeface(typeface);
        maintenanceText.setTypeface(typeface);
        noHistoryText.setTypeface(typeface);

        // Initial state: only the loading bar shows until a listener or the offline branch below
        // picks a panel.
        wrapNoHistory.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        wrapNoNetwork.setVisibility(View.GONE);
        wrapMaintenance.setVisibility(View.GONE);

        // Set here so the list has a manager before any data arrives; a successful load replaces
        // it.
        layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);

        // Indonesian device languages replace the layout's default texts with Indonesian ones;
        // other languages keep the layout texts.
        if (language.equalsIgnoreCase("Bahasa Indonesia") || language.equalsIgnoreCase("Indonesia") || language.equalsIgnoreCase("indonesia")) {
            tryAgainButton.setText("Coba Lagi");
            noNetworkText.setText("Tidak ada jaringan internet");
            maintenanceText.setText("Sedang Perbaikan");
            noHistoryText.setText("Belum ada history");
        }

        searchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the search screen with document type "pdf" and an empty query, then
                // finishes this screen so Back does not return to it.
                Intent intent = new Intent(History.this, SearchIndex.class);
                intent.putExtra("typeDocument", "pdf");
                intent.putExtra("query", "");
                startActivity(intent);
                finish();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String phoneCode = getSharedPreferences("phone_info", Context.MODE_PRIVATE).getString("code", "");

        // The request is sent only when a network is connected; offline, the no-network panel
        // shows and the user can retry with the button below.
        if (isNetworkAvailable()) {
            loadHistory();
        } else {
            wrapNoHistory.setVisibility(View.GONE);
            loadingBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            wrapNoNetwork.setVisibility(View.VISIBLE);
            wrapMaintenance.setVisibility(View.GONE);

        }

        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets to the loading state before requesting again; when offline, only a toast
                // appears and the current panel stays as it was.
                if (isNetworkAvailable()) {
                    wrapNoHistory.setVisibility(View.GONE);
                    loadingBar.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    wrapNoNetwork.setVisibility(View.GONE);
                    wrapMaintenance.setVisibility(View.GONE);
                    loadHistory();
                } else {
                    if (language.equalsIgnoreCase("Bahasa Indonesia") || language.equalsIgnoreCase("Indonesia") || language.equalsIgnoreCase("indonesia")) {
                        Toast.makeText(History.this, "Tidak ada koneksi internet!", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(History.this, "Please check your internet connection!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

    }
}
