/*
 * Binds each SearchResult2 (or a subclass such as HistoryItem) from the given list to a
 * document_list row. The holder looks up the row's views once. onBindViewHolder fills them on
 * every bind and installs two listeners that capture that row's item, so a recycled row acts on
 * the item bound last. The list is kept by reference, so changes to it show only after the owner
 * notifies the adapter. Wishlist requests go through the shared queue with no retry policy set, so
 * Volley's default applies.
 */
package app.norsara.v1;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.scottyab.aescrypt.AESCrypt;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists found or previously seen documents (SearchResult and History). A tap on a row opens
 * PreviewDocument; the row's wishlist button adds the document to the user's wishlist.
 */
public class DocumentAdapter extends RecyclerView.Adapter<DocumentAdapter.DocumentViewHolder> {
    /**
     * The bounded wildcard lets lists of HistoryItem or other subclasses be passed without
     * copying.
     */
    List<? extends SearchResult2> items;
    /**
     * Used for assets, preferences, the request queue and toasts.
     */
    Context context;

    public DocumentAdapter(List<? extends SearchResult2> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public DocumentViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.document_list, viewGroup, false);
        return new DocumentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DocumentViewHolder holder, int position) {
        final SearchResult2 result = items.get(position);
        Typeface customFont = Typeface.createFromAsset(context.getAssets(), "fonts/ProximaRegular.ttf");

        // Cut as WishlistAdapter cuts them: titles of 43 or more characters to 40, descriptions of
        // 110 or more to 105, each followed by "...".
        String title = Html.fromHtml(result.getTitle()).toString();
        String desc = Html.fromHtml(result.getDescription()).toString();
        // Example: a 50-character title shows its first 40 characters plus "...", 43 in all; a
        // 42-character title is shown whole.
        holder.titleText.setText(title.length() >= 43 ? title.substring(0, 40) + "..." : title);
        // Example: a 120-character description becomes its first 105 characters plus "...", 108 in
        // all.
        holder.descText.setText(desc.length() >= 110 ? desc.substring(0, 105) + "..." : desc);
        try {
            // Shows only the URL's host after "From : ". If the URL cannot be parsed, the raw URL
            // is shown without the prefix.
            holder.sourceText.setText("From : " + new URL(result.getUrl()).getHost());
        } catch (MalformedURLException e) {
            holder.sourceText.setText(result.getUrl());
        }
        // A type of "pdf" appears as "Type : PDF".
        holder.docType.setText("Type : " + result.getDocumentType().toUpperCase());

        holder.titleText.setTypeface(customFont);
        holder.descText.setTypeface(customFont);
        holder.sourceText.setTypeface(customFont);
        holder.docType.setTypeface(customFont);

        holder.wrapDocument.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), PreviewDocument.class);
                // The extras carry the raw title and description, not the HTML-stripped, shortened
                // text shown in the row.
                intent.putExtra("title", result.getTitle());
                intent.putExtra("urlDocument", result.getUrl());
                intent.putExtra("description", result.getDescription());
                intent.putExtra("code", result.getCode());
                intent.putExtra("documentType", result.getDocumentType());
                intent.putExtra("fromQuery", result.getFromQuery());
                // The phone code is read from the "phone_info" preferences at tap time ("" if
                // unset) and passed on as it is.
                intent.putExtra("phoneCode", context.getSharedPreferences("phone_info", Context.MODE_PRIVATE).getString("code", ""));
                view.getContext().startActivity(intent);
            }
        });

        holder.wishlistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addToWishlist(result);
            }
        });
    }

    /**
     * Posts the stored user's code with the document; the server's answer is shown as it is.
     */
    private void addToWishlist(final SearchResult2 result) {
        // This default is used if decryption throws. The value decrypted is "user_code", not the
        // "code" entry that the settings screens use.
        String userCode = "DocFinder";
        try {
            userCode = AESCrypt.decrypt("ENCRYPTION_KEY_PLACEHOLDER", context.getSharedPreferences("user", Context.MODE_PRIVATE).getString("user_code", ""));
        } catch (GeneralSecurityException ignored) {
        }
        // A final copy is needed because userCode is reassigned above, and getParams, in an
        // anonymous class, can capture only effectively final locals.
        final String user_code = userCode;
        StringRequest request = new StringRequest(Request.Method.POST, new ApiEndpoints().addUserWishlistUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // "sukses" becomes a friendly message; any other reply is toasted as the
                        // server sent it.
                        Toast.makeText(context, response.trim().equalsIgnoreCase("sukses") ? "Added to your wishlist" : response, Toast.LENGTH_SHORT).show();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(context, "Please check your internet connection!", Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_code", user_code);
                // Both the document code and its fromQuery come from the bound item.
                params.put("document_code", result.getCode());
                params.put("fromQuery", result.getFromQuery());
                return params;
            }
        };
        // The adapter's context is passed here; AppConfig builds the queue from its application
        // context if none exists yet.
        AppConfig.getInstance().getRequestQueue(context).add(request);
    }

    public class DocumentViewHolder extends RecyclerView.ViewHolder {
        LinearLayout wrapDocument;
        TextView titleText;
        TextView descText;
        TextView sourceText;
        TextView docType;
        Button wishlistButton;

        public DocumentViewHolder(View parent) {
            super(parent);
            wrapDocument = parent.findViewById(R.id.wrapDocument);
            titleText = parent.findViewById(R.id.titleResult);
            descText = parent.findViewById(R.id.descResult);
            sourceText = parent.findViewById(R.id.referenceUrl);
            docType = parent.findViewById(R.id.docType);
            wishlistButton = parent.findViewById(R.id.btnWishlist);
        }
    }
}
