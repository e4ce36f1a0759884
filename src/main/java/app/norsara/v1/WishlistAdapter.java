/*
 * Shows a user's saved documents in a RecyclerView and wires each row's buttons to network calls
 * through Volley. bindResult fills a row from a SearchResult2 by trimming the text, showing the
 * source host, a rate and a colored type label. It then attaches click handlers that first POST
 * the document URL to a check endpoint and, only on a "good" reply, start a DownloadManager
 * download or open PreviewDocument. A menu dialog deletes, reports, shares or copies the entry.
 * Deletion posts to two endpoints and drops the row only when one server reply says "sukses".
 * Downloads and reports also post device details gathered by the static helpers, and most messages
 * switch to Indonesian when the default locale's display-language name matches.
 */
package app.norsara.v1;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.scottyab.aescrypt.AESCrypt;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Adapter over a list of SearchResult2 rows inflated from R.layout.wishlist_list. Its only mutable
 * state is the items list and the deviceType field; everything else is fixed at construction.
 */
public class WishlistAdapter extends RecyclerView.Adapter<WishlistAdapter.ResultViewHolder>{
    /**
     * Stored by reference as given to the constructor, so the caller's list shrinks too when
     * removeFromWishlist removes a row after a successful delete.
     */
    List<SearchResult2> items;
    /**
     * Written by logDownload and sendReport just before they queue a request, and read later
     * inside their getParams when Volley builds the body, so it holds the value from the most
     * recent of those calls.
     */
    String deviceType;
    /**
     * Computed once when the adapter is created, as the default locale's language name in that
     * same locale. Every branch compares it with "Indonesia"-style names, so a locale change while
     * the adapter lives is not seen.
     */
    final String language = Locale.getDefault().getDisplayLanguage();

    /**
     * Used for toasts, SharedPreferences, system services, the font asset and the shared request
     * queue; every handler in bindResult reaches back to it.
     */
    Context context;
    /**
     * Keeps both arguments as they are; no copy of the list is taken.
     */
    public  WishlistAdapter(List<SearchResult2> items,
                           Context context){
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // RecyclerView uses this count to decide which positions exist, so it must change only
        // together with the notify calls in removeFromWishlist.
        return items.size();
    }

    @Override
    public ResultViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // Every row uses the same layout, so viewType is passed along but does not pick a layout.
        return  inflateViewHolder(viewGroup,viewType);
    }

    @Override
    public void onBindViewHolder(ResultViewHolder holder, int position) {
        // All binding work lives in bindResult so it can also be called directly with a holder and
        // position.
        bindResult(holder,position);
    }

    /**
     * Because RecyclerView reuses holders, each call must reset every text, visibility and
     * listener it touches. The listeners capture result, code, title, url and phoneCode from this
     * bind, so a click acts on the document bound last, not on whatever row the holder showed
     * earlier.
     */
    public void bindResult(final ResultViewHolder holder, final int position){
        // position is the adapter position RecyclerView is binding; get throws
        // IndexOutOfBoundsException if it is outside the list.
        final SearchResult2 result = items.get(position);
        final String code = result.getCode();
        // Read once per bind from the "phone_info" preferences key "code", with an empty string
        // when absent; the download and preview handlers both send this captured value.
        final String phoneCode = this.context.getSharedPreferences("phone_info", Context.MODE_PRIVATE).getString("code","");

        // The font is loaded from the APK assets on every bind and applied to the row texts below
        // and to the menu dialog texts.
        final Typeface customFont = Typeface.createFromAsset(holder.itemView.getContext().getAssets(), "fonts/ProximaRegular.ttf");
        // fromHtml strips tags and decodes entities first, so the length limits below count
        // visible characters. "A &amp; B" is measured as "A & B".
        final String title = Html.fromHtml(result.getTitle()).toString();
        // Decoded the same way as the title, so the 110-character check below counts visible text.
        String desc = Html.fromHtml(result.getDescription()).toString();

        // Titles of 43 or more characters become the first 40 plus "...". A 43-character title
        // shows as 43 characters, and a 42-character one is shown whole, so the visible text never
        // exceeds 43.
        if(title.length()>=43){
            holder.titleText.setText(title.substring(0,40) + "...");
        }else{
            holder.titleText.setText(title);
        }

        // Descriptions of 110 or more characters keep 105 plus "...", e.g. 120 characters show as
        // 108; anything up to 109 is shown whole.
        if(desc.length()>=110){
            holder.descText.setText(desc.substring(0,105) + "...");
        }else{
            holder.descText.setText(desc);
        }

        // The decoded URL is kept in url for the row text and the share text. The click handlers
        // still send result.getUrl() as stored.
        final String url = Html.fromHtml(result.getUrl()).toString();
        // In both branches the plain or shortened URL is set first and then replaced by "From : "
        // plus the host when java.net.URL can parse it. The raw text therefore stays only when
        // parsing throws MalformedURLException, for instance when there is no scheme.
        if(url.length()>43){
            holder.sourceText.setText(url.substring(0,40) + "...");
            try {
                URL urlS = new URL(url);
                String host = urlS.getHost();
                holder.sourceText.setText("From : " + host);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }else{
            holder.sourceText.setText(url);
            try {
                URL urlS = new URL(url);
                String host = urlS.getHost();
                holder.sourceText.setText("From : " + host);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        // Hidden first because a reused holder may still show the previous row's rate.
        holder.rateWrap.setVisibility(View.GONE);
        int rate = result.getRate();
        // Values of 100 or more are shown as "Rate : 100 / 100", values of 0 or less keep the
        // wrapper hidden, and 1 to 99 are shown as they are, e.g. 73 gives "Rate : 73 / 100".
        if(rate==100 || rate>100){
            holder.rateWrap.setVisibility(View.VISIBLE);
            holder.rateText.setText("Rate : 100 / 100");
        }else if(rate <= 0||rate==0){
            holder.rateWrap.setVisibility(View.GONE);
        }else if(rate>0 && rate<100){
            holder.rateWrap.setVisibility(View.VISIBLE);
            holder.rateText.setText("Rate : "+ rate + " / 100");
        }

        // Applied on each bind since the holder views are inflated with the layout's own font.
        holder.titleText.setTypeface(customFont);
        holder.descText.setTypeface(customFont);
        holder.rateText.setTypeface(customFont);
        holder.sourceText.setTypeface(customFont);
        holder.docType.setTypeface(customFont);

        // Download flow: check the network, show an interstitial ad, ask the server whether the
        // URL may be fetched, and only then log the download and hand the file to DownloadManager.
        holder.downloadButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // isOnline only looks at the active network; the server check below can still fail
                // and ends in the error listener.
                if(isOnline()){
                    // Each click initializes the ads SDK and builds a fresh interstitial that
                    // shows itself as soon as it loads. The ad runs alongside the URL check, which
                    // is queued right after, so neither waits for the other.
                    MobileAds.initialize(context,"ca-app-pub-0000000000000000~0000000000");
                    final InterstitialAd mInterstitialAd = new InterstitialAd(context);
                    mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                    AdRequest adRequest = new AdRequest.Builder().build();
                    mInterstitialAd.setAdListener(new AdListener() {
                        public void onAdLoaded() {
                            mInterstitialAd.show();
                        }
                    });
                    mInterstitialAd.loadAd(adRequest);

                    // The button label doubles as progress state; the response and error listeners
                    // set it back.
                    if(language.equalsIgnoreCase("Indonesia")||language.equalsIgnoreCase("Bahasa Indonesia")){
                        holder.downloadButton.setText("Memindai..");
                        Toast.makeText(context, "Sedang Memindai URL...", Toast.LENGTH_SHORT).show();
                    }else{
                        holder.downloadButton.setText("Scanning..");
                        Toast.makeText(context, "Scanning...", Toast.LENGTH_SHORT).show();
                    }
                    // The check request POSTs only the document URL (see getParams below) to
                    // checkUrl; a reply of "good" in any letter case is the only answer that
                    // permits the download.
                    ApiEndpoints apiEndpoints = new ApiEndpoints();
                    final StringRequest request = new StringRequest(Request.Method.POST, apiEndpoints.checkUrl,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    // Restored before branching so the label resets on both good
                                    // and bad replies.
                                    holder.downloadButton.setText("Download");

                                    if(response.equalsIgnoreCase("good")){
                                        // On a good reply two logging requests are queued first,
                                        // logDownload and then sendDeviceInfo. They run
                                        // independently of the download, which is enqueued right
                                        // after without waiting for either.
                                        logDownload(result.getFromQuery(),result.getCode(),
                                                result.getUrl(),result.getTitle(),result.getDescription(),result.getDocumentType());
                                        sendDeviceInfo(result.getFromQuery(),result.getCode(),phoneCode,result.getUrl());
                                        DownloadManager mgr = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
                                        // The stored URL goes to DownloadManager, not the
                                        // Html-decoded copy used for display.
                                        Uri downloadUri = Uri.parse(result.getUrl());
                                        DownloadManager.Request request = new DownloadManager.Request(downloadUri);
                                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                        // The file goes into a fixed folder under the public
                                        // Downloads directory, named with a fixed prefix, 7 random
                                        // characters from the 62-character alphabet and the
                                        // document type as extension, e.g. type "pdf" gives
                                        // something like prefix_aB3xK9q.pdf. With 62^7, about
                                        // 3.5e12 names, two downloads rarely collide.
                                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Docfinder Documents/Docfinder_" + randomString("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890",7) + "." + result.getDocumentType());

                                        // getSystemService may return null, in which case nothing
                                        // is enqueued but the toast below still appears.
                                        if(mgr!=null){
                                            mgr.enqueue(request);
                                        }

                                        if(language.equalsIgnoreCase("Indonesia")){
                                            Toast.makeText(context, "Sedang Mengunduh...", Toast.LENGTH_SHORT).show();
                                        }else{
                                            Toast.makeText(context, "Downloading...", Toast.LENGTH_SHORT).show();
                                        }
                                    }else{
                                        // Any reply other than "good", including an empty body,
                                        // lands here and only shows a message.
                                        if(language.equalsIgnoreCase("Indonesia")||language.equalsIgnoreCase("Bahasa Indonesia")){
                                            Toast.makeText(context, "Maaf, Dokumen ini tidak bisa diunduh!", Toast.LENGTH_SHORT).show();
                                        }else{
                                            Toast.makeText(context, "Failed to download the document", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // Reached on Volley errors such as a timeout, no connection or
                                    // a non-2xx status; the button label is reset so the user can
                                    // try again.
                                    holder.downloadButton.setText("DOWNLOAD");
                                    if(language.equalsIgnoreCase("Indonesia")||language.equalsIgnoreCase("Bahasa Indonesia")){
                                        Toast.makeText(context, "Periksa koneksi internet anda!", Toast.LENGTH_SHORT).show();
                                    }else{
                                        Toast.makeText(context, "Please check your internet connection!", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                    ){
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String,String> params = new HashMap<String,String>();
                            params.put("url",result.getUrl());
                            return params;
                        }
                    };
                    // AppConfig supplies a shared Volley queue. Volley delivers both listeners on
                    // the main thread, which is why they can touch holder views and show toasts
                    // directly.
                    AppConfig.getInstance().getRequestQueue(context).add(request);
                }else{
                    if(language.equalsIgnoreCase("Indonesia")){
                        Toast.makeText(context, "Tidak Ada Koneksi Internet!", Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(context, "Please check your internet connection!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Preview follows the same scan step as download, but on a "good" reply it opens
        // PreviewDocument instead of downloading, with no ad and no logging requests.
        holder.previewButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                if(isOnline()){
                    result.getDocumentType();

                    if(language.equalsIgnoreCase("Indonesia")||language.equalsIgnoreCase("Bahasa Indonesia")){
                        holder.previewButton.setText("Memindai..");
                        Toast.makeText(context, "Sedang Memindai URL...", Toast.LENGTH_SHORT).show();
                    }else{
                        holder.previewButton.setText("Scanning..");
                        Toast.makeText(context, "Scanning...", Toast.LENGTH_SHORT).show();
                    }

                    ApiEndpoints apiEndpoints = new ApiEndpoints();
                    // Same endpoint and body as the download check; only the follow-up differs.
                    final StringRequest request = new StringRequest(Request.Method.POST, apiEndpoints.checkUrl,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    holder.previewButton.setText("PREVIEW");

                                    if(response.equalsIgnoreCase("good")){
                                        // The extras carry the stored, undecoded title, URL and
                                        // description plus the code, type, query and phoneCode, so
                                        // PreviewDocument gets every value it needs without
                                        // touching this adapter.
                                        Intent intent = new Intent(view.getContext(),PreviewDocument.class);
                                        intent.putExtra("title", result.getTitle());
                                        intent.putExtra("urlDocument", result.getUrl());
                                        intent.putExtra("description", result.getDescription());
                                        intent.putExtra("code", result.getCode());
                                        intent.putExtra("documentType", result.getDocumentType());
                                        intent.putExtra("fromQuery", result.getFromQuery());
                                        intent.putExtra("phoneCode", phoneCode);

                                        // Started from the clicked view's context, which is the
                                        // context the row was inflated with.
                                        view.getContext().startActivity(intent);
                                    }else{
                                        if(language.equalsIgnoreCase("Indonesia")||language.equalsIgnoreCase("Bahasa Indonesia")){
                                            Toast.makeText(context, "Maaf, Dokumen Ini Tidak Bisa Dipreview!", Toast.LENGTH_SHORT).show();
                                        }else{
                                            Toast.makeText(context, "Failed to preview the document!", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    holder.previewButton.setText("PREVIEW");

                                    if(language.equalsIgnoreCase("Indonesia")||language.equalsIgnoreCase("Bahasa Indonesia")){
                                        Toast.makeText(context, "Periksa koneksi internet anda!", Toast.LENGTH_SHORT).show();
                                    }else{
                                        Toast.makeText(context, "Please check your internet connection!", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                    ){
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String,String> params = new HashMap<String,String>();
                            params.put("url",result.getUrl());
                            return params;
                        }
                    };
                    // Queued on the same shared queue as every other request in this adapter.
                    AppConfig.getInstance().getRequestQueue(context).add(request);
                }else{
                    if(language.equalsIgnoreCase("Indonesia")){
                        Toast.makeText(context, "Tidak Ada Koneksi Internet!", Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(context, "Please check your internet connection!", Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });

        // Builds a fresh menu dialog on every tap, so its listeners always capture this bind's
        // result, code, title and url.
        holder.menuImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with a null root because the dialog, not a parent view, hosts it.
                final View dialogMenu = inflater.inflate(R.layout.search_result_menu,null);
                dialogBuilder.setView(dialogMenu);

                final AlertDialog menuSearchResult = dialogBuilder.create();
                // setView with zero spacing removes the dialog's default padding around the custom
                // layout.
                menuSearchResult.setView(dialogMenu,0,0,0,0);

                RelativeLayout wrapWishlist = dialogMenu.findViewById(R.id.wrapWishlist);
                RelativeLayout wrapCopy = dialogMenu.findViewById(R.id.wrapCopy);
                RelativeLayout wrapShare = dialogMenu.findViewById(R.id.wrapShare);
                RelativeLayout wrapReport = dialogMenu.findViewById(R.id.wrapReport);
                TextView textAddWishlist = dialogMenu.findViewById(R.id.textWishlist);
                TextView textCopy = dialogMenu.findViewById(R.id.textCopy);
                TextView textShare = dialogMenu.findViewById(R.id.textShare);
                TextView textReport = dialogMenu.findViewById(R.id.textReport);

                textAddWishlist.setTypeface(customFont);
                textCopy.setTypeface(customFont);
                textShare.setTypeface(customFont);
                textReport.setTypeface(customFont);
                // Only the Indonesian branch sets all four labels; the other branch changes just
                // the wishlist label and leaves the rest as the layout defines them.
                if(language.equalsIgnoreCase("Indonesia")||language.equalsIgnoreCase("Bahasa Indonesia")||language.equalsIgnoreCase("indonesia")){
                    textAddWishlist.setText("Hapus Dari Wishlist");
                    textCopy.setText("Salin URL");
                    textShare.setText("Bagikan");
                    textReport.setText("Laporkan Dokumen");
                }else{
                    textAddWishlist.setText("Delete From Wishlist");
                }

                // Delete goes through a confirmation dialog; the menu is dismissed first so only
                // the confirmation stays on screen.
                wrapWishlist.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        menuSearchResult.dismiss();
                        // Read again at click time rather than reusing the bind-time value, so a
                        // code saved after binding is used.
                        final String phoneCode = context.getSharedPreferences("phone_info", Context.MODE_PRIVATE).getString("code","");

                        // Taken when the menu item is tapped; it may be RecyclerView.NO_POSITION
                        // (-1) while a layout pass is pending. removeFromWishlist finds the row by
                        // code instead of trusting this number.
                        final int position = holder.getAdapterPosition();

                        AlertDialog.Builder builder;
                        if(language.equalsIgnoreCase("Indonesia")||language.equalsIgnoreCase("Bahasa Indonesia")||language.equalsIgnoreCase("indonesia")){
                            builder = new AlertDialog.Builder(context)
                                    .setTitle("Hapus Wishlist")
                                    .setMessage("Yakin ingin menghapus dokumen ini dari wishlist?");
                        }else{
                            builder = new AlertDialog.Builder(context)
                                    .setTitle("Delete Wishlist")
                                    .setMessage("Do you really want to delete this document from your wishlist?");
                        }

                        // Confirming queues two independent requests: removeFromWishlist posts the
                        // decrypted user code and removes the row on success, while deleteDocument
                        // posts the phone code and shows "Deleting..". Their replies may arrive in
                        // either order.
                        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                removeFromWishlist(code,position);
                                deleteDocument(phoneCode,code,position);
                            }

                        }).setNegativeButton(android.R.string.no, null).show();

                    }
                });

                // The report dialog is built and shown before the menu closes; both are separate
                // AlertDialogs.
                wrapReport.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        showReportDialog(code,result.getFromQuery());
                        menuSearchResult.dismiss();
                    }
                });

                wrapShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shares plain text through the system chooser. The body joins the decoded
                        // title, the decoded URL and a fixed store-link paragraph in the user's
                        // language.
                        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        String shareBody;
                        if(language.equalsIgnoreCase("Indonesia")||language.equalsIgnoreCase("Bahasa Indonesia")||language.equalsIgnoreCase("indonesia")){
                            shareBody = title + "\n" + url+"\n\nKlik link dibawah untuk mengunduh aplikasi Docfinder.\nhttps://play.google.com/apps/details?id=app.norsara.v1";
                        }else{
                            shareBody = title + "\n" + url+"\n\nClick this link to download Docfinder app at Google Play.\nhttps://play.google.com/apps/details?id=app.norsara.v1";
                        }

                        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"Share Document");
                        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                        // createChooser forces the picker even when the user has a default app for
                        // ACTION_SEND.
                        v.getContext().startActivity(Intent.createChooser(sharingIntent, "Share Via"));
                        menuSearchResult.dismiss();
                    }
                });

                wrapCopy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The clip's label and text are both the stored URL.
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        android.content.ClipData clip = android.content.ClipData.newPlainText(result.getUrl(),result.getUrl());
                        // When the clipboard service is missing nothing is copied and the menu
                        // stays open, since dismiss sits inside this check.
                        if(clipboard!=null){
                            clipboard.setPrimaryClip(clip);
                            if(language.equalsIgnoreCase("Indonesia")||language.equalsIgnoreCase("Bahasa Indonesia")||language.equalsIgnoreCase("indonesia")){
                                Toast.makeText(context, "URL Disalin", Toast.LENGTH_SHORT).show();
                            }else{
                                Toast.makeText(context, "URL Copied", Toast.LENGTH_SHORT).show();
                            }
                            menuSearchResult.dismiss();
                        }
                    }
                });

                String deviceBrand = android.os.Build.BRAND;
                String deviceLanguage = Locale.getDefault().getDisplayLanguage();

                TimeZone tz = TimeZone.getDefault();
                String timeZone= "TimeZone   "+tz.getDisplayName(false, TimeZone.SHORT)+" Timezon id :: " +tz.getID();

                // MAC lookup tries wlan0, then eth0, then a fixed placeholder string, the same
                // chain the logging methods use.
                String MacId = getMacAddress("wlan0");
                if (TextUtils.isEmpty(MacId)) {
                    MacId = getMacAddress("eth0");
                }
                if (TextUtils.isEmpty(MacId)) {
                    MacId = "DU:MM:YA:DD:RE:SS";
                }

                // Shown only after every item listener is attached, so no tap can reach an item
                // without a handler.
                menuSearchResult.show();
            }
        });

        // The type is matched ignoring case against 12 known extensions, each setting a label and
        // a text color. Any other value loads the generic file drawable into the thumbnail and
        // returns early, which is why the fade-in appears in both places.
        if(result.getDocumentType().equalsIgnoreCase("pdf")){
            holder.docType.setText("Type : PDF");
            holder.docType.setTextColor(Color.parseColor("#E65F58"));
        }else if(result.getDocumentType().equalsIgnoreCase("doc")){
            holder.docType.setText("Type : DOC (Word)");
            holder.docType.setTextColor(Color.parseColor("#81A4E3"));
        }else if(result.getDocumentType().equalsIgnoreCase("ppt")){
            holder.docType.setText("Type : PPT (Power Point)");
            holder.docType.setTextColor(Color.parseColor("#E65F58"));
        }else if(result.getDocumentType().equalsIgnoreCase("svg")){
            holder.docType.setText("Type : SVG");
            holder.docType.setTextColor(Color.parseColor("#E4AD40"));
        }else if(result.getDocumentType().equalsIgnoreCase("txt")){
            holder.docType.setText("Type : TXT (Text)");
            holder.docType.setTextColor(Color.parseColor("#C59981"));
        }else if(result.getDocumentType().equalsIgnoreCase("xls")){
            holder.docType.setText("Type : XLS (Excel)");
            holder.docType.setTextColor(Color.parseColor("#5ECB66"));
        }else if(result.getDocumentType().equalsIgnoreCase("xml")){
            holder.docType.setText("Type : XML");
            holder.docType.setTextColor(Color.parseColor("#E4AD40"));
        }else if(result.getDocumentType().equalsIgnoreCase("odp")){
            holder.docType.setText("Type : ODP");
            holder.docType.setTextColor(Color.parseColor("#E65F58"));
        }else if(result.getDocumentType().equalsIgnoreCase("ods")){
            holder.docType.setText("Type : ODS");
            holder.docType.setTextColor(Color.parseColor("#5ECB66"));
        }else if(result.getDocumentType().equalsIgnoreCase("odt")){
            holder.docType.setText("Type : ODT");
            holder.docType.setTextColor(Color.parseColor("#5ECB66"));
        }else if(result.getDocumentType().equalsIgnoreCase("rtf")){
            holder.docType.setText("Type : RTF (Rich Text Format)");
            holder.docType.setTextColor(Color.parseColor("#DBCF56"));
        }else if(result.getDocumentType().equalsIgnoreCase("swf")){
            holder.docType.setText("Type : SWF");
            holder.docType.setTextColor(Color.parseColor("#D26CBA"));
        }else{
            // Glide loads the local drawable into the thumbnail; it is the only path in this
            // method that sets the thumbnail.
            Glide.with(holder.itemView.getContext()).load(R.drawable.file).into(holder.thumbnail);
            // Played here because the return below skips the animation at the end of the method.
            Animation animFadeIn = AnimationUtils.loadAnimation(context, R.anim.anim);
            holder.itemView.startAnimation(animFadeIn);
            return;
        }

        // R.anim.anim runs on the whole row each time it is bound, including when a recycled
        // holder is rebound while scrolling.
        Animation animFadeIn = AnimationUtils.loadAnimation(context, R.anim.anim);
        holder.itemView.startAnimation(animFadeIn);
    }

    /**
     * Posts a report reason, the document code and a fixed source tag to reportDocumentUrl. A
     * reply of "Sukses" in any case thanks the user, any other reply shows a failure message, and
     * a Volley error shows the connection message.
     */
    public void submitReport(final String rep, final String doc_code){
        ApiEndpoints apiEndpoints = new ApiEndpoints();
        final StringRequest request = new StringRequest(Request.Method.POST, apiEndpoints.reportDocumentUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if(response.equalsIgnoreCase("Sukses")){
                            if(language.equalsIgnoreCase("Indonesia")||language.equalsIgnoreCase("Bahasa Indonesia")){
                                Toast.makeText(context, "Terimakasih atas laporan anda", Toast.LENGTH_SHORT).show();
                            }else{
                                Toast.makeText(context, "Thank you for your report", Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            if(language.equalsIgnoreCase("Indonesia")||language.equalsIgnoreCase("Bahasa Indonesia")){
                                Toast.makeText(context, "Tidak dapat melaporkan dokumen", Toast.LENGTH_SHORT).show();
                            }else{
                                Toast.makeText(context, "Failed to report the document!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(language.equalsIgnoreCase("Indonesia")||language.equalsIgnoreCase("Bahasa Indonesia")){
                            Toast.makeText(context, "Periksa koneksi internet anda!", Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(context, "Please check your internet connection!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params = new HashMap<String,String>();
                // rep is the human-readable reason text chosen in showReportDialog, sent in the
                // user's language.
                params.put("desc_report",rep);
                params.put("doc_code",doc_code);
                params.put("report_from","Android");
                return params;
            }
        };
        // Volley adds timeout × backoff multiplier to the timeout on each retry, so with the
        // default multiplier of 1 the one default retry waits up to 120 s after the first 60 s
        // attempt.
        request.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppConfig.getInstance().getRequestQueue(context).add(request);
    }

    /**
     * Posts the phone code and document code to deleteWishlistUrl. The "Deleting.." toast appears
     * immediately, a successful reply is ignored, and only a Volley error reaches the user.
     */
    public void deleteDocument(final String phoneCode, final String documentCode, final int pos){
        Toast.makeText(context, "Deleting..", Toast.LENGTH_SHORT).show();
        ApiEndpoints apiEndpoints = new ApiEndpoints();
        final StringRequest request = new StringRequest(Request.Method.POST, apiEndpoints.deleteWishlistUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(language.equalsIgnoreCase("Indonesia")||language.equalsIgnoreCase("Bahasa Indonesia")){
                            Toast.makeText(context, "Periksa koneksi internet anda!", Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(context, "Please check your internet connection!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params = new HashMap<String,String>();
                // phoneCode comes from the "phone_info" preferences read at the moment the delete
                // was confirmed.
                params.put("phone_code",phoneCode);
                params.put("document_code",documentCode);
                return params;
            }
        };
        // 60 s timeout with a single retry.
        request.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppConfig.getInstance().getRequestQueue(context).add(request);
    }

    /**
     * Posts the decrypted user code and document code. A reply of "sukses", after trimming
     * whitespace and ignoring case, removes the matching row. Any other reply is reported with the
     * same message as a network error.
     */
    public void removeFromWishlist(String documentCode, final int pos){
        // The stored "user" preference holds the user code encrypted; decodeUserCode turns it into
        // plain text before it is captured for getParams.
        final String userCode = this.decodeUserCode(context.getSharedPreferences("user", Context.MODE_PRIVATE).getString("user_code",""));
        ApiEndpoints apiEndpoints = new ApiEndpoints();
        final StringRequest request = new StringRequest(Request.Method.POST, "https://www.docfinder.example/api/search/android/user_delete_wishlist.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if(response.trim().equalsIgnoreCase("sukses")){
                            // The row is found again by its code, since deletions answered in
                            // the meantime may have moved it, or removed it, after the click.
                            int row = 0;
                            while(row < items.size() && !items.get(row).getCode().equals(documentCode)) row++;
                            // If another reply already removed the row, the list is left alone but
                            // the success toast below still shows.
                            if(row < items.size()){
                                // The list change must come before the notify calls so
                                // getItemCount already reflects the removal when RecyclerView
                                // asks.
                                items.remove(row);
                                notifyItemRemoved(row);
                                // Rebinds every row from there onward, so the values those rows captured
                                // in bindResult match their new places.
                                notifyItemRangeChanged(row,items.size());
                                // Also invalidates every row, so all visible holders are rebound
                                // from the updated list.
                                notifyDataSetChanged();
                            }

                            if(language.equalsIgnoreCase("Indonesia")||language.equalsIgnoreCase("Bahasa Indonesia")){
                                Toast.makeText(context, "Dokumen Berhasil Dihapus", Toast.LENGTH_SHORT).show();
                            }else{
                                Toast.makeText(context, "Success", Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            if(language.equalsIgnoreCase("Indonesia")||language.equalsIgnoreCase("Bahasa Indonesia")){
                                Toast.makeText(context, "Periksa koneksi internet anda!", Toast.LENGTH_SHORT).show();
                            }else{
                                Toast.makeText(context, "Please check your internet connection!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(language.equalsIgnoreCase("Indonesia")||language.equalsIgnoreCase("Bahasa Indonesia")){
                            Toast.makeText(context, "Periksa koneksi internet anda!", Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(context, "Please check your internet connection!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params = new HashMap<String,String>();
                // userCode is captured when the request is built, so a later change to the stored
                // user does not affect this request.
                params.put("user_code",userCode);
                params.put("document_code",documentCode);
                return params;
            }
        };
        // 60 s timeout with a single retry, matching deleteDocument.
        request.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppConfig.getInstance().getRequestQueue(context).add(request);
    }

    /**
     * attachToRoot is false because RecyclerView adds the row itself; the parent is passed only so
     * the row's layout params are resolved against it.
     */
    public ResultViewHolder inflateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater
                .from(viewGroup.getContext())
                .inflate(R.layout.wishlist_list, viewGroup, false);
        return new ResultViewHolder(view);
    }

    /**
     * Inner, non-static holder that looks up the row's views once when created, so bindResult only
     * sets values. The field ids must exist in wishlist_list, or findViewById returns null and
     * binding throws.
     */
    public class ResultViewHolder extends RecyclerView.ViewHolder {
        LinearLayout wrapList;
        ImageView thumbnail;
        TextView titleText;
        TextView descText;
        TextView rateText;
        TextView docType;
        TextView sourceText;
        ImageView menuImage;
        Button downloadButton;
        Button previewButton;
        LinearLayout rateWrap;

        public ResultViewHolder(View parent) {
            super(parent);

            // The row's outer wrapper, found along with the other views.
            wrapList = parent.findViewById(R.id.wrapListWishlist);
            docType = parent.findViewById(R.id.docType);
            rateWrap = parent.findViewById(R.id.wrapRate);
            menuImage = parent.findViewById(R.id.imgMenu);
            sourceText = parent.findViewById(R.id.referenceUrl);
            rateText = parent.findViewById(R.id.textRate);
            titleText = parent.findViewById(R.id.titleResult);
            descText = parent.findViewById(R.id.descResult);
            downloadButton = parent.findViewById(R.id.btnDownload);
            previewButton = parent.findViewById(R.id.btnPreview);
            thumbnail = parent.findViewById(R.id.imgThumbnail);
        }


    }


    /*GET NETWORK TYPE 2G/3G/4G*/
    public static String getNetworkType(Context context) {
        // Returns "-" when no network is active and connected, "WIFI" for Wi-Fi, a generation
        // label for mobile subtypes, and "?" for unknown subtypes or other transport types.
        String network = "-";
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                network = "WIFI";
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {

                // Mobile subtypes are grouped into "3G", "4G" and "2G"; any subtype not listed
                // falls to the default and gives "?".
                switch (networkInfo.getSubtype()) {

                    case 17:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:

                        network = "3G";
                        break;

                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case 18:
                    case 19:
                        network = "4G";
                        break;

                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:

                        network = "2G";

                        break;

                    default:
                        // The default branch is last, so no break is needed.
                        network = "?";

                }
            } else {
                network = "?";
            }

        }
        return network;
    }

    /**
     * Builds length characters, each drawn uniformly from alphabet with a new Random per call.
     * Length 0 gives an empty string, and an empty alphabet makes nextInt throw
     * IllegalArgumentException.
     */
    public static String randomString( String alphabet, int length ) {
        StringBuilder sb = new StringBuilder( length );
        Random random = new Random();
        for ( int i = 0; i < length; i++ ) {
            sb.append( alphabet.charAt( random.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    /**
     * Queues one POST to a fixed download-log endpoint carrying the document fields plus device
     * details: network type, SDK level, build strings, language, time zone, local time, MAC and
     * screen size. The success reply is ignored, and errors become toasts chosen by Volley error
     * class.
     */
    private void logDownload(final String fromQuery, final String doc_code, final String url, final String title, final String desc, final String fileType)  {
        // Decrypted the same way as in removeFromWishlist; when decryption fails, the fixed
        // default string from decodeUserCode is sent.
        final String user_code = this.decodeUserCode(context.getSharedPreferences("user", Context.MODE_PRIVATE).getString("user_code",""));

        // Build.VERSION.SDK is the SDK level as a string, e.g. "28".
        String api_level = android.os.Build.VERSION.SDK;
        String deviceModel = android.os.Build.MODEL;
        final String deviceBrand = android.os.Build.BRAND;
        final String deviceHardware = android.os.Build.HARDWARE;
        final String deviceManufacturer = android.os.Build.MANUFACTURER;
        final String deviceLanguage = Locale.getDefault().getDisplayLanguage();

        TimeZone tz = TimeZone.getDefault();
        final String timeZone= "TimeZone   "+tz.getDisplayName(false, TimeZone.SHORT)+" Timezon id :: " +tz.getID();

        String IPAddress = getLocalIpAddress(true);
        // Formatted now in the default locale's date-time style, so it records when the download
        // was logged, not when Volley sends it.
        final String DateStamp = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        // Falls back from wlan0 to eth0 to a fixed placeholder, so mac_address is never empty.
        String MacId = getMacAddress("wlan0");
        if (TextUtils.isEmpty(MacId)) {
            MacId = getMacAddress("eth0");
        }
        if (TextUtils.isEmpty(MacId)) {
            MacId = "DU:MM:YA:DD:RE:SS";
        }
        final String MacId_ = MacId;

        final String connectionType = getNetworkType(context);

        // Uses the default display's metrics from WindowManager, which can differ from the
        // resources' metrics that getScreenDiagonal reads.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        // Pixels divided by dots per inch give inches per side. For 1080×1920 px at 420 dpi, x =
        // 2.571 and y = 4.571, so the diagonal is √(6.61 + 20.90) ≈ 5.245.
        float yInches = dm.heightPixels/dm.ydpi;
        float xInches = dm.widthPixels/dm.xdpi;
        final double screenInches = Math.sqrt(xInches*xInches + yInches*yInches);

        // 6.5 inches or more counts as "Tablet", so the 5.245-inch example above is "Smartphone".
        if(screenInches>=6.5){
            deviceType = "Tablet";
        }else{
            deviceType = "Smartphone";
        }

        ApiEndpoints apiEndpoints = new ApiEndpoints();
        final StringRequest request = new StringRequest(Request.Method.POST,"https://www.docfinder.example/api/search/android/user_download.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Each Volley error class gets its own message. Unlisted classes show
                        // error.getMessage(), which may be null for some errors.
                        if(error instanceof NoConnectionError){
                            Toast.makeText(context, "Please check your internet connection!", Toast.LENGTH_LONG).show();
                        }else if(error instanceof ServerError){
                            Toast.makeText(context, "Our server is under maintenance! Please try again later.", Toast.LENGTH_LONG).show();
                        }else if(error instanceof AuthFailureError){
                            Toast.makeText(context, "Authentication failed!", Toast.LENGTH_LONG).show();
                        }else if(error instanceof ParseError){
                            Toast.makeText(context, "Parse error!", Toast.LENGTH_LONG).show();
                        }else if(error instanceof TimeoutError){
                            Toast.makeText(context, "Connection timeout! Please try again.", Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }

        ){
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params = new HashMap<String,String>();
                params.put("user_code", user_code);
                params.put("document_code", doc_code);
                params.put("fromQuery",fromQuery);
                params.put("url",url);
                params.put("title",title);
                params.put("description",desc);
                params.put("document_type",fileType);

                // The device fields below are captured before queueing, except deviceType, which
                // is read from the shared field when getParams runs.
                params.put("connection_type",connectionType);
                params.put("api_level",api_level);
                params.put("from_app","Docfinder");
                params.put("device_brand",deviceBrand);
                params.put("device_model",deviceModel);
                params.put("device_platform",deviceType);
                params.put("device_hardware",deviceHardware);
                params.put("device_manufacturer",deviceManufacturer);
                params.put("device_language",deviceLanguage);
                params.put("device_timezone",timeZone);
                params.put("device_current_time",DateStamp);
                params.put("mac_address",MacId_);
                // Cut to one decimal, so 5.245 becomes "5.2 inch".
                params.put("device_size",String.valueOf(Math.floor(screenInches * 10) / 10) + " inch");

                return params;
            }
        };
        // 60 s timeout with a single retry.
        request.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Get a RequestQueue
        AppConfig.getInstance().getRequestQueue(context).add(request);
    }

    /**
     * Decrypts with AESCrypt and a fixed password. Any GeneralSecurityException, for example from
     * text that is not valid ciphertext, leaves the fixed default string in place instead of
     * failing the caller.
     */
    private String decodeUserCode(String encrypted) {
        String key = "ENCRYPTION_KEY_PLACEHOLDER";
        String decrypted = "Docfinder";
        try {
            decrypted = AESCrypt.decrypt(key, encrypted);
        } catch (GeneralSecurityException e) {
        }
        return decrypted;
    }
    /**
     * Walks the network interfaces in enumeration order and returns the first whose name matches
     * interfaceName, ignoring case; a null name takes the very first one. The match's hardware
     * address becomes uppercase hex pairs joined by colons. An interface with no hardware address,
     * no match or any exception yields "".
     */
    @SuppressLint("NewApi") private static String getMacAddress(String interfaceName) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (interfaceName != null) {
                    if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
                }
                byte[] mac = intf.getHardwareAddress();
                // Returns at the first matching interface even without an address, so later
                // interfaces with the same name are never checked.
                if (mac==null) return "";
                StringBuilder buf = new StringBuilder();
                for (int idx=0; idx<mac.length; idx++)
                    buf.append(String.format("%02X:", mac[idx]));
                // Drops the trailing colon, e.g. "02:00:AB:" becomes "02:00:AB".
                if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
                return buf.toString();
            }
        } catch (Exception ex) { } // errors yield an empty address
        return "";}

    private static final Pattern ipPattern = Pattern.compile("^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$");


    /**
     * matches() demands the whole string fit the pattern; a null argument throws
     * NullPointerException.
     */
    public static boolean isIpAddress(String ipAddress) {
        Matcher m1 = ipPattern.matcher(ipAddress);
        return m1.matches();
    }
    //Return: the IP address of the device.
    private static String getLocalIpAddress(boolean useIPv4) {
        // Returns the first non-loopback address of the requested family in interface, then
        // address, order, or "" when none is found. IPv4 is told apart by ipPattern rather than by
        // the InetAddress class.
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        // Upper-casing only affects IPv6 hex digits; IPv4 strings contain none.
                        String sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = isIpAddress(sAddr);
                        if (useIPv4) {
                            if (isIPv4) return sAddr;
                        }
                        else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                return delim<0 ? sAddr : sAddr.substring(0, delim);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) { } // errors yield an empty address
        return "";
    }

    /**
     * Returns the raw diagonal in inches as an unrounded decimal string, e.g. "5.245..." for the
     * example in logDownload, or "-1" when reading the metrics throws.
     */
    public static String getScreenDiagonal(Context context){
        try {

            // Uses the resources' display metrics instead of WindowManager, so no window service
            // is needed here.
            DisplayMetrics dm = context.getResources().getDisplayMetrics();

            float yInches = dm.heightPixels/dm.ydpi;
            float xInches = dm.widthPixels/dm.xdpi;
            double diagonalInches = Math.sqrt(xInches*xInches + yInches*yInches);

            return String.valueOf(diagonalInches);
        } catch (Exception e) {
        }

        return "-1";
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * Same device-detail gathering as logDownload, posted to a fixed report endpoint with the
     * reason as detail_report instead of the document's URL, title and type. It is called together
     * with submitReport, so each report produces two requests.
     */
    private void sendReport(final String reason, final String fromQuery, final String doc_code){
        final String user_code = this.decodeUserCode(context.getSharedPreferences("user", Context.MODE_PRIVATE).getString("user_code",""));

        String api_level = android.os.Build.VERSION.SDK;
        String deviceModel = android.os.Build.MODEL;
        final String deviceBrand = android.os.Build.BRAND;
        final String deviceHardware = android.os.Build.HARDWARE;
        final String deviceManufacturer = android.os.Build.MANUFACTURER;
        final String deviceLanguage = Locale.getDefault().getDisplayLanguage();

        TimeZone tz = TimeZone.getDefault();
        final String timeZone= "TimeZone   "+tz.getDisplayName(false, TimeZone.SHORT)+" Timezon id :: " +tz.getID();

        // Looked up the same way as in sendDeviceInfo.
        String IPAddress = getLocalIpAddress(true);
        final String DateStamp = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        String MacId = getMacAddress("wlan0");
        if (TextUtils.isEmpty(MacId)) {
            MacId = getMacAddress("eth0");
        }
        if (TextUtils.isEmpty(MacId)) {
            MacId = "DU:MM:YA:DD:RE:SS";
        }
        final String MacId_ = MacId;

        final String connectionType = getNetworkType(context);

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        float yInches = dm.heightPixels/dm.ydpi;
        float xInches = dm.widthPixels/dm.xdpi;
        final double screenInches = Math.sqrt(xInches*xInches + yInches*yInches);

        // Same 6.5-inch split as logDownload; both write the shared deviceType field.
        if(screenInches>=6.5){
            deviceType = "Tablet";
        }else{
            deviceType = "Smartphone";
        }

        ApiEndpoints apiEndpoints = new ApiEndpoints();
        final StringRequest request = new StringRequest(Request.Method.POST,"https://www.docfinder.example/api/search/android/user_report_document.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(error instanceof NoConnectionError){
                            Toast.makeText(context, "Please check your internet connection!", Toast.LENGTH_LONG).show();
                        }else if(error instanceof ServerError){
                            Toast.makeText(context, "Our server is under maintenance! Please try again later.", Toast.LENGTH_LONG).show();
                        }else if(error instanceof AuthFailureError){
                            Toast.makeText(context, "Authentication failed!", Toast.LENGTH_LONG).show();
                        }else if(error instanceof ParseError){
                            Toast.makeText(context, "Parse error!", Toast.LENGTH_LONG).show();
                        }else if(error instanceof TimeoutError){
                            Toast.makeText(context, "Connection timeout! Please try again.", Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }

        ){
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params = new HashMap<String,String>();
                params.put("user_code", user_code);
                params.put("document_code", doc_code);
                params.put("fromQuery",fromQuery);
                // reason is the same choice sent to submitReport, though the two calls may differ
                // in letter case.
                params.put("detail_report", reason);
                params.put("connection_type",connectionType);
                params.put("api_level",api_level);
                params.put("from_app","Docfinder");
                params.put("device_brand",deviceBrand);
                params.put("device_model",deviceModel);
                params.put("device_platform",deviceType);
                params.put("device_hardware",deviceHardware);
                params.put("device_manufacturer",deviceManufacturer);
                params.put("device_language",deviceLanguage);
                params.put("device_timezone",timeZone);
                params.put("device_current_time",DateStamp);
                params.put("mac_address",MacId_);
                params.put("device_size",String.valueOf(Math.floor(screenInches * 10) / 10) + " inch");

                return params;
            }
        };
        // 60 s timeout with a single retry.
        request.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Get a RequestQueue
        AppConfig.getInstance().getRequestQueue(context).add(request);
    }

    /**
     * Posts raw Build fields, language, time zone, local IPv4 address, local time, MAC, unrounded
     * screen diagonal and the phone code to apiEndpoints.downloadUrl. It is queued right after
     * logDownload when a download is approved, and its success reply is ignored.
     */
    private void sendDeviceInfo(final String fromQuery, final String documentCode, final String phoneCode, final String url){
        // Each Build value is read into a local because the anonymous request reads them later in
        // getParams.
        String API_Level = android.os.Build.VERSION.SDK;
        String device = Build.DEVICE;
        String model = Build.MODEL;
        String product = Build.PRODUCT;
        String board = android.os.Build.BOARD;
        String bootloader = Build.BOOTLOADER;
        String brand = Build.BRAND;
        String display = android.os.Build.DISPLAY;
        String fingerPrint = Build.FINGERPRINT;
        String hardware = android.os.Build.HARDWARE;
        String host = Build.HOST;
        String manufacturer = Build.MANUFACTURER;
        String type = Build.TYPE;
        String user = Build.USER;
        String deviceLanguage = Locale.getDefault().getDisplayLanguage();

        TimeZone tz = TimeZone.getDefault();
        String timeZone= "TimeZone   "+tz.getDisplayName(false, TimeZone.SHORT)+" Timezon id :: " +tz.getID();

        // getLocalIpAddress(true) gives the first non-loopback IPv4 address, or "" when there is
        // none.
        String IPAddress = getLocalIpAddress(true);
        //GET CURRENT TIME
        String DateStamp = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        //GET MAC ADDRESS
        String MacId = getMacAddress("wlan0");
        // Same MAC fallback chain as the other logging methods.
        if (TextUtils.isEmpty(MacId)) {
            MacId = getMacAddress("eth0");
        }
        if (TextUtils.isEmpty(MacId)) {
            MacId = "DU:MM:YA:DD:RE:SS";
        }
        String MacId_ = MacId;
        //GET SCREEN DIAGONAL
        String screenDiagonal = getScreenDiagonal(context);


        ApiEndpoints apiEndpoints = new ApiEndpoints();

        // This endpoint comes from ApiEndpoints, while logDownload and sendReport post to fixed
        // addresses.
        final StringRequest request = new StringRequest(Request.Method.POST,apiEndpoints.downloadUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Shows Volley's message as it is, whatever the error class.
                        Toast.makeText(context,error.getMessage(),Toast.LENGTH_SHORT).show();
                    }
                }

        ){
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params = new HashMap<String,String>();
                params.put("fromQuery",fromQuery);
                params.put("documentCode", documentCode);
                params.put("API_Level", API_Level);
                params.put("device",device);
                params.put("model",model);
                params.put("product",product);
                params.put("board",board);
                params.put("bootloader",bootloader);
                params.put("brand",brand);
                params.put("display",display);
                params.put("fingerprint",fingerPrint);
                params.put("hardware",hardware);
                params.put("host",host);
                params.put("manufacturer",manufacturer);
                params.put("type",type);
                params.put("user",user);
                params.put("device_language",deviceLanguage);
                params.put("device_timezone",timeZone);
                params.put("device_ip",IPAddress);
                params.put("device_current_date_time",DateStamp);
                params.put("device_mac_address",MacId_);
                // device_inc is the unrounded string from getScreenDiagonal, unlike the
                // one-decimal device_size sent by the other logging methods.
                params.put("device_inc",screenDiagonal);
                params.put("phone_code",phoneCode);

                return params;
            }
        };

        // Volley retries only while its retry count stays at or below the maximum, so -1 leaves no
        // retry after the 50 s timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(
                50000,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppConfig.getInstance().getRequestQueue(context).add(request);
    }
    /**
     * Shows five report reasons. Each tap shows a sending toast, sends the reason through both
     * submitReport and sendReport, and closes the dialog. The dialog is rebuilt on every call, so
     * it always carries this document's code and query.
     */
    private void showReportDialog(final String code, final String fromQuery){
        // Loaded again from assets because this method does not receive bindResult's font.
        Typeface customFont = Typeface.createFromAsset(this.context.getAssets(), "fonts/ProximaRegular.ttf");

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        final LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogLayout = inflater.inflate(R.layout.report_document_menu,null);
        dialogBuilder.setView(dialogLayout);

        final AlertDialog reportDocument = dialogBuilder.create();
        // Zero spacing removes the dialog's default padding around the custom layout.
        reportDocument.setView(dialogLayout,0,0,0,0);

        RelativeLayout wrapNotWork = dialogLayout.findViewById(R.id.wrapNotWork);
        RelativeLayout wrapPlagiarism = dialogLayout.findViewById(R.id.wrapPlagiarism);
        RelativeLayout wrapInappropriate = dialogLayout.findViewById(R.id.wrapInappropriate);
        RelativeLayout wrapSpam = dialogLayout.findViewById(R.id.wrapSpam);
        RelativeLayout wrapCopyright = dialogLayout.findViewById(R.id.wrapCopyright);
        TextView textNotWork = dialogLayout.findViewById(R.id.textNotWork);
        TextView textPlagiarism = dialogLayout.findViewById(R.id.textPlagiarism);
        TextView textInappropriate = dialogLayout.findViewById(R.id.textInappropriate);
        TextView textSpam = dialogLayout.findViewById(R.id.textSpam);
        TextView textChooseReport = dialogLayout.findViewById(R.id.textChooseReport);
        TextView textCopyright = dialogLayout.findViewById(R.id.textCopyright);


        textChooseReport.setTypeface(customFont);
        textNotWork.setTypeface(customFont);
        textPlagiarism.setTypeface(customFont);
        textInappropriate.setTypeface(customFont);
        textSpam.setTypeface(customFont);
        textCopyright.setTypeface(customFont);

        if(language.equalsIgnoreCase("Indonesia")||language.equalsIgnoreCase("Bahasa Indonesia")){
            textNotWork.setText("URL Tidak dapat ditinjau");
            textInappropriate.setText("Tidak Layak");
            textPlagiarism.setText("Dokumen Plagiat");
            textChooseReport.setText("Silahkan Pilih Alasan");
            textSpam.setText("Ini Spam");

            // Every listener follows the same order: toast, then the two report requests, then
            // dismiss. The requests are already queued when the dialog closes.
            wrapNotWork.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(context, "Mengirim..", Toast.LENGTH_SHORT).show();
                    submitReport("URL Tidak Dapat Ditinjau", code);
                    sendReport("URL Tidak Dapat Ditinjau", fromQuery, code);
                    reportDocument.dismiss();
                }
            });

            wrapPlagiarism.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(context, "Mengirim..", Toast.LENGTH_SHORT).show();
                    submitReport("Dokumen Plagiat", code);
                    sendReport("Dokumen Plagiat", fromQuery, code);
                    reportDocument.dismiss();
                }
            });

            wrapInappropriate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(context, "Mengirim..", Toast.LENGTH_SHORT).show();
                    submitReport("Tidak Layak", code);
                    sendReport("Tidak Layak", fromQuery, code);
                    reportDocument.dismiss();
                }
            });

            wrapSpam.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(context, "Mengirim..", Toast.LENGTH_SHORT).show();
                    submitReport("Ini Spam", code);
                    sendReport("Ini Spam", fromQuery, code);
                    reportDocument.dismiss();
                }
            });

            wrapCopyright.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(context, "Mengirim..", Toast.LENGTH_SHORT).show();
                    submitReport("Ini Memiliki Hak Cipta", code);
                    sendReport("Ini Memiliki Hak Cipta", fromQuery, code);
                    reportDocument.dismiss();
                }
            });
        }else{
            // The English branch keeps the layout's labels and only sets listeners; its reason
            // strings are fixed English text.
            wrapNotWork.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(context, "Reporting..", Toast.LENGTH_SHORT).show();
                    submitReport("URL doesn't work", code);
                    sendReport("URL Doesn't Work", fromQuery, code);
                    reportDocument.dismiss();
                }
            });

            wrapPlagiarism.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(context, "Reporting..", Toast.LENGTH_SHORT).show();
                    submitReport("It's plagiarism", code);
                    sendReport("It's Plagiarism", fromQuery, code);
                    reportDocument.dismiss();
                }
            });

            wrapInappropriate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(context, "Reporting..", Toast.LENGTH_SHORT).show();
                    submitReport("It's Inappropriate", code);
                    sendReport("It's Inappropriate", fromQuery, code);
                    reportDocument.dismiss();
                }
            });

            wrapSpam.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(context, "Reporting..", Toast.LENGTH_SHORT).show();
                    submitReport("This is Spam", code);
                    sendReport("This is Spam", fromQuery, code);
                    reportDocument.dismiss();
                }
            });

            wrapCopyright.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(context, "Reporting..", Toast.LENGTH_SHORT).show();
                    submitReport("This is Copyright", code);
                    sendReport("This is Copyright", fromQuery, code);
                    reportDocument.dismiss();
                }
            });
        }


        // Shown after both branches have attached all five listeners.
        reportDocument.show();
    }
}
