/*
 * Shows the signed-in user's wishlist in a RecyclerView, with a banner ad and English or
 * Indonesian texts. onCreate binds views and listeners, then calls loadWishlist when a network is
 * connected. loadWishlist posts the decrypted user code to the wishlist endpoint through the
 * request queue from AppConfig, and its listeners parse the JSON reply into SearchResult2 entries
 * for a WishlistAdapter. Five views share the screen: list, progress bar, empty message,
 * no-network message and maintenance message. Each state change shows one of them and hides the
 * other four.
 */
package app.norsara.v1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdView;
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

public class Wishlist extends Activity {
    ImageView backButton;
    ImageView searchButton;
    TextView titleText;
    TextView noNetworkText;
    TextView noWishlistText;
    TextView maintenanceText;
    Button tryAgainButton;

    LinearLayout maintenanceWrap;
    LinearLayout noNetworkWrap;
    LinearLayout noWishlistWrap;
    ProgressBar progressBar;

    WishlistAdapter adapter;
    LinearLayoutManager layoutManager;
    RecyclerView recyclerView;

    AdView adView;
    /**
     * Every entry parsed from a reply is appended here, and this same list is handed to each new
     * WishlistAdapter.
     */
    List<SearchResult2> wishlistItems = new ArrayList<>();
    /**
     * Display name of the default locale, read once per instance. "Bahasa Indonesia" or
     * "Indonesia", in any letter case, selects the Indonesian texts; any other value keeps
     * English.
     */
    final String language = Locale.getDefault().getDisplayLanguage();

    private static final Pattern ipPattern = Pattern.compile("^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$");

    /**
     * Decrypts a stored value with AESCrypt and a fixed key. On a GeneralSecurityException it
     * returns the text "DocFinder", which is then posted as the user code.
     */
    private String decrypt(String str){
        String output = "DocFinder";
        try{
            output = AESCrypt.decrypt("ENCRYPTION_KEY_PLACEHOLDER", str);
        }
        catch (GeneralSecurityException gsx) { /* keep the default output */ }
        return output;
    }

    private void loadWishlist(){
        SharedPreferences prefs = getSharedPreferences("user", Context.MODE_PRIVATE);
        // The stored user_code is kept encrypted and is decrypted here. It is final so the
        // request's getParams can read it when Volley builds the body.
        final String userCode  = decrypt( prefs.getString("user_code", "") );

        // loading
        noWishlistWrap.setVisibility( View.GONE );
        noNetworkWrap.setVisibility( View.GONE );
        recyclerView.setVisibility( View.GONE );
        progressBar.setVisibility( View.VISIBLE );
        maintenanceWrap.setVisibility( View.GONE );

        // trustAllCertificates replaces the process-wide default HttpsURLConnection socket factory
        // before the request is queued, and runs again on every load.
        ApiEndpoints api        = new ApiEndpoints();
        TrustAllManager.trustAllCertificates();
        String url              = api.userWishlistUrl;

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The list is made visible before parsing; an empty list, a failed status or
                // version check and a reply that throws JSONException each replace this state.
                noWishlistWrap.setVisibility( View.GONE );
                noNetworkWrap.setVisibility( View.GONE );
                recyclerView.setVisibility( View.VISIBLE );
                progressBar.setVisibility( View.GONE );
                maintenanceWrap.setVisibility( View.GONE );

                // A null or empty body ends in the no-network view, as does a body that is not a
                // JSON object.
                if( response != null && !response.equalsIgnoreCase("") ){
                    try {
                        JSONObject json = new JSONObject(response);
                        // Both keys are required; a missing one throws JSONException, which shows
                        // the no-network view. Server is compared as the text "200", not as a
                        // number.
                        String server = json.getString("Server");
                        String version = json.getString("Version_code");

                        if (server.equalsIgnoreCase("200")) {
                            // A Version_code that is not an integer throws NumberFormatException,
                            // which the JSONException catch does not handle.
                            int parsedVersion = Integer.parseInt(version);
                            int appVersion = 38;

                            // Any other version, such as "37" or "39", opens NewVersion and closes
                            // this screen without showing a list.
                            if (parsedVersion == appVersion) {
                                    // Total only decides between the list and the empty view; the
                                    // rows come from the Wishlist array. A Total of 3 with a
                                    // two-item array gives two rows, and a Total of 0 shows the
                                    // empty message even if the array has items.
                                    int total = json.getInt("Total");

                                    if( total != 0 ){
                                        noWishlistWrap.setVisibility( View.GONE );
                                        noNetworkWrap.setVisibility( View.GONE );
                                        recyclerView.setVisibility( View.VISIBLE );
                                        progressBar.setVisibility( View.GONE );
                                        maintenanceWrap.setVisibility( View.GONE );

                                        JSONArray wishlist = json.getJSONArray("Wishlist");
                                        for (int i = 0; i < wishlist.length(); i++) {
                                            JSONObject item = wishlist.getJSONObject(i);
                                            String title = item.getString("title");
                                            String description = item.getString("description");
                                            String fromQuery = item.getString("fromQuery");
                                            // Each key must exist with a matching type, or the
                                            // reply ends in the JSONException catch; items added
                                            // before the throw stay in the list and no adapter is
                                            // set.
                                            String code = item.getString("code");
                                            String fileUrl = item.getString("url");
                                            String type = item.getString("type");
                                            String dateAdded = item.getString("date_added");
                                            int totalDownload = item.getInt("total_download");

                                            // The constructor order differs from the read order:
                                            // fileUrl is third, before code and fromQuery.
                                            SearchResult2 wishlistItem = new SearchResult2(title, description, fileUrl, code, fromQuery, type, totalDownload);
                                            // Rows keep the order of the reply's array.
                                            wishlistItems.add(wishlistItem);
                                        }

                                        // Each successful reply builds a new adapter and layout
                                        // manager. The local layoutManager hides the field of the
                                        // same name that onCreate set.
                                        adapter = new WishlistAdapter(wishlistItems, Wishlist.this);
                                        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
                                        recyclerView.setLayoutManager(layoutManager);
                                        recyclerView.setItemAnimator(new DefaultItemAnimator());
                                        recyclerView.setAdapter(adapter);
                                    }
                                    else{
                                        // total -> 0
                                        noWishlistWrap.setVisibility( View.VISIBLE );
                                        noNetworkWrap.setVisibility( View.GONE );
                                        recyclerView.setVisibility( View.GONE );
                                        progressBar.setVisibility( View.GONE );
                                        maintenanceWrap.setVisibility( View.GONE );
                                    }
                            }
                            else{
                                startActivity(new Intent(Wishlist.this, NewVersion.class));
                                finish();
                            }
                        }
                        else{
                            // Any Server value other than "200" shows the maintenance view, and
                            // the rest of the reply is not read.
                            noWishlistWrap.setVisibility( View.GONE );
                            noNetworkWrap.setVisibility( View.GONE );
                            recyclerView.setVisibility( View.GONE );
                            progressBar.setVisibility( View.GONE );
                            maintenanceWrap.setVisibility( View.VISIBLE );
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        noWishlistWrap.setVisibility( View.GONE );
                        noNetworkWrap.setVisibility( View.VISIBLE );
                        recyclerView.setVisibility( View.GONE );
                        progressBar.setVisibility( View.GONE );
                        maintenanceWrap.setVisibility( View.GONE );
                    }
                }
                else{
                    // response is null or empty
                    noWishlistWrap.setVisibility( View.GONE );
                    noNetworkWrap.setVisibility( View.VISIBLE );
                    recyclerView.setVisibility( View.GONE );
                    progressBar.setVisibility( View.GONE );
                    maintenanceWrap.setVisibility( View.GONE );
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every Volley error shows a toast in the locale's language. The text depends only
                // on the language, not on the kind of error.
                String textToast = "";
                if( language.equalsIgnoreCase("Bahasa Indonesia") || language.equalsIgnoreCase("Indonesia") || language.equalsIgnoreCase("indonesia") ){
                    textToast = "Tidak ada koneksi internet!";
                }
                else{
                    textToast = "Please check your internet connection!";
                }
                Toast.makeText(Wishlist.this, textToast, Toast.LENGTH_SHORT).show();

                // Every error type ends in the no-network state, so the progress bar never stays.
                if (error instanceof NetworkError) {
                    noWishlistWrap.setVisibility( View.GONE );
                    noNetworkWrap.setVisibility( View.VISIBLE );
                    recyclerView.setVisibility( View.GONE );
                    progressBar.setVisibility( View.GONE );
                    maintenanceWrap.setVisibility( View.GONE );
                }
                else{
                    noWishlistWrap.setVisibility( View.GONE );
                    maintenanceWrap.setVisibility( View.GONE );
                    noNetworkWrap.setVisibility( View.VISIBLE );
                    recyclerView.setVisibility( View.GONE );
                    progressBar.setVisibility( View.GONE );
                }
            }
        };

        // A POST whose form body holds one field, user_code, supplied by getParams.
        StringRequest request = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The value is the decrypted code captured when the enclosing loadWishlist call
                // ran.
                params.put("user_code", userCode);
                return params;
            }
        };
        // The timeout is 60000 ms with one retry. A multiplier of 1.0 doubles the timeout to
        // 120000 ms for that retry, so a silent server keeps the progress bar up for about three
        // minutes before the error listener runs.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(60000, 1, 1.0F);
        request.setRetryPolicy(policy);
        // The request goes to the queue from AppConfig; the listeners above set the screen state
        // once it completes or fails.
        AppConfig.getInstance().getRequestQueue(this).add(request);
    }

    private boolean isNetworkAvailable() {
        // Returns true only when an active network exists and reports itself connected. It is
        // checked before the first load and before each retry, and a false result sends no
        // request.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wishlist);

        // Both fonts are read from assets, and a missing file makes createFromAsset throw during
        // onCreate.
        Typeface PRegular = Typeface.createFromAsset(getAssets(), "fonts/ProximaRegular.ttf");
        Typeface PBold = Typeface.createFromAsset(getAssets(), "fonts/ProximaBold.ttf");

        maintenanceWrap    = findViewById(R.id.wrapMaintenance);
        noNetworkWrap      = findViewById(R.id.wrapNoNetwork);
        noWishlistWrap  = findViewById(R.id.wrapNoWishlist);

        recyclerView    = findViewById(R.id.recyclerView);
        progressBar     = findViewById(R.id.loading);
        backButton      = findViewById(R.id.back);
        searchButton    = findViewById(R.id.imgSearch);
        titleText       = findViewById(R.id.title);
        noNetworkText   = findViewById(R.id.textNoNetwork);
        noWishlistText  = findViewById(R.id.textNoWishlist);
        tryAgainButton  = findViewById(R.id.btnTryAgain);
        maintenanceText = findViewById(R.id.textMaintenance);
        adView          = findViewById(R.id.adView);

        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        final AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        titleText.setTypeface(PRegular);
        noNetworkText.setTypeface(PRegular);
        noWishlistText.setTypeface(PRegular);
        tryAgainButton.setTypeface(PRegular);
        maintenanceText.setTypeface(PRegular);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back only finishes this activity, returning to whichever screen opened it.
                finish();
            }
        });

        // Only the Indonesian texts are set in code; with any other language the layout's own
        // texts stay.
        if( language.equalsIgnoreCase("Bahasa Indonesia") || language.equalsIgnoreCase("Indonesia") || language.equalsIgnoreCase("indonesia") ){
            tryAgainButton.setText("Coba Lagi");
            noWishlistText.setText("Belum ada wishlist");
            noNetworkText.setText("Tidak ada jaringan internet");
            maintenanceText.setText("Sedang Perbaikan");
        }

        // Search opens SearchIndex for PDF documents with an empty query, then closes this screen.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Wishlist.this, SearchIndex.class);
                intent.putExtra("typeDocument", "pdf");
                intent.putExtra("query", "");
                startActivity(intent);
                finish();
            }
        });

        // phone info....
        SharedPreferences prefs = getSharedPreferences("phone_info", Context.MODE_PRIVATE);
        String phoneCode        = prefs.getString("code", "");

        // loading
        noWishlistWrap.setVisibility( View.GONE );
        noNetworkWrap.setVisibility( View.GONE );
        recyclerView.setVisibility( View.GONE );
        progressBar.setVisibility( View.VISIBLE );
        maintenanceWrap.setVisibility( View.GONE );

        // A layout manager is set before any data arrives; a successful reply later replaces it
        // with a new one.
        layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);

        // Without a network no request is sent and the no-network view appears at once, so the
        // try-again button becomes the way to load.
        if ( isNetworkAvailable() ) {
            loadWishlist();
        }
        else{
            noWishlistWrap.setVisibility( View.GONE );
            noNetworkWrap.setVisibility( View.VISIBLE );
            recyclerView.setVisibility( View.GONE );
            progressBar.setVisibility( View.GONE );
            maintenanceWrap.setVisibility( View.GONE );
        }

        // Retry checks connectivity first. When offline it only shows a toast and leaves the
        // current view as it is.
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( isNetworkAvailable() ) {
                    loadWishlist();
                }
                else{
                    String textToast = "";
                    if( language.equalsIgnoreCase("Bahasa Indonesia") || language.equalsIgnoreCase("Indonesia") || language.equalsIgnoreCase("indonesia") ){
                        textToast = "Tidak ada koneksi internet!";
                    }
                    else{
                        textToast = "Please check your internet connection!";
                    }
                    Toast.makeText(Wishlist.this, textToast, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
