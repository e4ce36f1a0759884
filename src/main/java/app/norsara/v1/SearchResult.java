/*
 * Runs one document search and shows its outcome. onCreate reads the type and query extras. search
 * then POSTs them with the user's decrypted code and, going by the JSON answer, switches to the
 * list, no-result, maintenance or no-network view, or hands over to NewVersion when the server
 * reports another version code. Visibility of the five state views changes only through showState.
 * The search button returns to SearchIndex with the same query, and Try Again repeats search when
 * a network is present.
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

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.scottyab.aescrypt.AESCrypt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Lists the documents of one type (extra "type") that match the query (extra "query"), with the
 * loading, no-result, no-network and maintenance states that Wishlist shows.
 */
public class SearchResult extends Activity {
    ImageView backButton, searchButton;
    TextView titleText, noResultText, noNetworkText, maintenanceText;
    Button tryAgainButton;
    LinearLayout noResultWrap, noNetworkWrap, maintenanceWrap;
    ProgressBar progressBar;
    RecyclerView recyclerView;
    /**
     * Reused across searches; cleared before each refill so Try Again does not append a second
     * copy of the rows.
     */
    List<SearchResult2> results = new ArrayList<>();
    String type, query;
    final String language = Locale.getDefault().getDisplayLanguage();

    /** Shows exactly one of the five state views. */
    private void showState(View shown) {
        // All five fields must be bound by onCreate first; passing a view that is not one of these
        // hides all five.
        for (View view : new View[]{noResultWrap, noNetworkWrap, maintenanceWrap, recyclerView, progressBar}) {
            view.setVisibility(view == shown ? View.VISIBLE : View.GONE);
        }
    }

    private void search() {
        // Fallback sent when decryption throws a GeneralSecurityException.
        String userCode = "DocFinder";
        try {
            // Read from the "user" preferences, where it is kept encrypted, and decrypted again on
            // every search.
            userCode = AESCrypt.decrypt("ENCRYPTION_KEY_PLACEHOLDER", getSharedPreferences("user", Context.MODE_PRIVATE).getString("user_code", ""));
        } catch (GeneralSecurityException ignored) {
        }
        // getParams runs in an anonymous class and may capture only an effectively final local,
        // which userCode, reassigned above, is not.
        final String user_code = userCode;
        // The spinner alone is shown until an answer or error replaces it.
        showState(progressBar);

        StringRequest request = new StringRequest(Request.Method.POST, new ApiEndpoints().userSearchDocumentUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            // The checks run in order and the first that matches decides: a Server
                            // value other than "200" shows maintenance before the version or total
                            // is read.
                            if (!json.getString("Server").equalsIgnoreCase("200")) {
                                showState(maintenanceWrap);
                            } else if (Integer.parseInt(json.getString("Version_code")) != 38) {
                                startActivity(new Intent(SearchResult.this, NewVersion.class));
                                finish();
                            } else if (json.getInt("Total") == 0) {
                                showState(noResultWrap);
                            } else {
                                // Each entry needs all seven keys; one missing key throws
                                // JSONException and the whole answer falls to the maintenance
                                // view, even if earlier rows parsed.
                                JSONArray found = json.getJSONArray("Result");
                                results.clear();
                                for (int i = 0; i < found.length(); i++) {
                                    JSONObject item = found.getJSONObject(i);
                                    results.add(new SearchResult2(item.getString("title"), item.getString("description"),
                                            item.getString("url"), item.getString("code"), item.getString("fromQuery"),
                                            item.getString("type"), item.getInt("total_download")));
                                }
                                // A new adapter is set per search, holding the shared results
                                // list.
                                recyclerView.setAdapter(new DocumentAdapter(results, SearchResult.this));
                                showState(recyclerView);
                            }
                        } catch (JSONException e) {
                            // Catches bad JSON and any missing or mistyped key.
                            showState(maintenanceWrap);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any Volley failure, such as a timeout, refused connection or error HTTP
                        // status, lands here, so the no-network view also stands for server
                        // errors.
                        showState(noNetworkWrap);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_code", user_code);
                params.put("query", query);
                params.put("type", type);
                return params;
            }
        };
        // 60 s timeout and one retry; on retry Volley grows the timeout by timeout × multiplier,
        // so the second attempt waits 120 s, about three minutes in all before the error view.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0F));
        AppConfig.getInstance().getRequestQueue(this).add(request);
    }

    private boolean isNetworkAvailable() {
        // getActiveNetworkInfo returns null when no network is active, which counts as
        // unavailable.
        NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_result);

        backButton = findViewById(R.id.back);
        searchButton = findViewById(R.id.imgSearch);
        titleText = findViewById(R.id.title);
        noResultWrap = findViewById(R.id.wrapNoResult);
        noNetworkWrap = findViewById(R.id.wrapNoNetwork);
        maintenanceWrap = findViewById(R.id.wrapMaintenance);
        noResultText = findViewById(R.id.textNoResult);
        noNetworkText = findViewById(R.id.textNoNetwork);
        maintenanceText = findViewById(R.id.textMaintenance);
        tryAgainButton = findViewById(R.id.btnTryAgain);
        progressBar = findViewById(R.id.loading);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Both extras come from SearchIndex's search action; query also titles the screen.
        type = getIntent().getStringExtra("type");
        query = getIntent().getStringExtra("query");
        titleText.setText(query);

        Typeface regular = Typeface.createFromAsset(getAssets(), "fonts/ProximaRegular.ttf");
        // Button extends TextView, so the same font loop covers the Try Again label.
        for (TextView view : new TextView[]{titleText, noResultText, noNetworkText, maintenanceText, tryAgainButton}) {
            view.setTypeface(regular);
        }
        // Same Indonesian check as SearchIndex; other languages keep the layout's texts.
        if (language.equalsIgnoreCase("Bahasa Indonesia") || language.equalsIgnoreCase("Indonesia")) {
            tryAgainButton.setText("Coba Lagi");
            noResultText.setText("Dokumen tidak ditemukan");
            noNetworkText.setText("Tidak ada jaringan internet");
            maintenanceText.setText("Sedang Perbaikan");
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SearchResult.this, SearchIndex.class);
                // SearchIndex reads "typeDocument", not "type", and puts query into its box, which
                // starts a suggestion request there.
                intent.putExtra("typeDocument", type);
                intent.putExtra("query", query);
                startActivity(intent);
                finish();
            }
        });

        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a network nothing is sent and the current state view stays; only a toast
                // is shown.
                if (isNetworkAvailable()) {
                    search();
                } else {
                    Toast.makeText(SearchResult.this, "Please check your internet connection!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The first search runs straight from onCreate; without a network no request is made.
        if (isNetworkAvailable()) {
            search();
        } else {
            showState(noNetworkWrap);
        }
    }
}
