/*
 * Lets the user build a search for one document type. Each edit of the box POSTs the trimmed text
 * and the type to the suggestion endpoint, and the returned titles replace the adapter's list. The
 * keyboard's search action hands the text to SearchResult and closes this screen. onCreate wires
 * all of this, and it sets any incoming query into the box only at the end, after the TextWatcher
 * is attached.
 */
package app.norsara.v1;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Search box for one document type (extra "typeDocument"). While the user types, the suggestions
 * for the query are listed; a suggestion, or the keyboard's search action, opens SearchResult.
 */
public class SearchIndex extends Activity {
    EditText searchInput;
    ImageView backButton;
    RecyclerView recyclerView;
    SuggestionAdapter adapter;
    String documentType;
    /**
     * Name of the default locale's language, read once per instance; onCreate compares it with the
     * two Indonesian spellings to choose the hint.
     */
    final String language = Locale.getDefault().getDisplayLanguage();

    /**
     * The query argument is captured by the anonymous request, so getParams sends the text this
     * call was made with, while documentType is read from the field when Volley builds the body.
     */
    private void loadSuggestions(final String query) {
        StringRequest request = new StringRequest(Request.Method.POST, new ApiEndpoints().suggestionUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        List<SuggestionItem> suggestions = new ArrayList<>();
                        try {
                            JSONArray titles = new JSONArray(response);
                            // The answer must be a JSON array of strings, e.g. ["Tax form","Tax
                            // report"] becomes two items in that order.
                            for (int i = 0; i < titles.length(); i++) {
                                suggestions.add(new SuggestionItem(titles.getString(i)));
                            }
                        } catch (JSONException e) {
                            // A malformed answer stops the loop; the items parsed before the
                            // failure, possibly none, still replace the list below.
                            e.printStackTrace();
                        }
                        // Runs for every answer that arrives, so an empty array clears the list.
                        adapter.setItems(suggestions);
                    }
                },
                new Response.ErrorListener() {
                    // A failed request changes nothing, so the previous suggestions stay shown.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Sent as form fields of the POST body; type carries the typeDocument extra.
                params.put("query", query);
                params.put("type", documentType);
                return params;
            }
        };
        AppConfig.getInstance().getRequestQueue(this).add(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_index);

        searchInput = findViewById(R.id.inputSearch);
        backButton = findViewById(R.id.back);
        recyclerView = findViewById(R.id.recyclerView);
        // The key differs from the "type" extra that SearchResult reads; SearchResult sends this
        // key back when it reopens the box.
        documentType = getIntent().getStringExtra("typeDocument");

        searchInput.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/ProximaRegular.ttf"));
        if (language.equalsIgnoreCase("Indonesia") || language.equalsIgnoreCase("Bahasa Indonesia"))
            searchInput.setHint("Cari Dokumen");

        // The adapter starts empty and also receives the type; suggestions reach it only through
        // setItems.
        adapter = new SuggestionAdapter(new ArrayList<SuggestionItem>(), documentType);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty query sends nothing and clears the list.
                if (s.toString().trim().length() == 0) {
                    adapter.setItems(new ArrayList<SuggestionItem>());
                } else {
                    // The trimmed text is what is sent, so "  tax " queries "tax"; every non-blank
                    // edit, each keystroke included, starts a request.
                    loadSuggestions(s.toString().trim());
                }
            }
        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String query = searchInput.getText().toString().trim();
                // Returning false lets other editor actions, or a search on a blank box, fall
                // through to the default handling instead of opening an empty search.
                if (actionId != EditorInfo.IME_ACTION_SEARCH || query.length() == 0) return false;
                Intent intent = new Intent(SearchIndex.this, SearchResult.class);
                // SearchResult reads "type" and "query"; finishing here means Back from the
                // results does not land on this box, and the results screen reopens it through its
                // own search button.
                intent.putExtra("type", documentType);
                intent.putExtra("query", query);
                startActivity(intent);
                finish();
                return true;
            }
        });

        String query = getIntent().getStringExtra("query");
        // Set after the TextWatcher is attached so that a query handed back from SearchResult
        // triggers a suggestion request at once; done earlier, the box would show the text with an
        // empty list.
        if (query != null) searchInput.setText(query);
    }
}
