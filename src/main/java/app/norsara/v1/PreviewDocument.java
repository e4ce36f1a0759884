/*
 * Shows one document in a web-hosted viewer inside a WebView, lets the user download the file, and
 * reports previews and downloads to a backend. onCreate reads the document's title, url, type and
 * codes from the launching Intent and shortens the title to fit the screen width. It then posts a
 * preview report and loads the viewer through openViewer, or through openViewerSimple for ods, odp
 * and odt. The download button loads an interstitial ad, posts two download reports and hands the
 * file to DownloadManager. The report methods gather device details through the static helpers
 * below and queue Volley POST requests on the app's shared request queue.
 */
package app.norsara.v1;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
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
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import com.scottyab.aescrypt.AESCrypt;

import java.net.InetAddress;
import java.net.NetworkInterface;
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
import java.util.regex.Pattern;

public class PreviewDocument extends Activity {
    ImageView backButton, downloadImage, refreshButton;
    TextView titleView;
    WebView webView;
    ProgressBar loadingBar;
    AdView adView;
    /**
     * Set to "Tablet" or "Smartphone" by reportPreview and reportDownloadRequest. Their request's
     * getParams reads this field when Volley builds the body, not when the request is created.
     */
    String devicePlatform;
    /**
     * Holds the configuration's smallest screen width in dp, filled in onCreate. It picks the
     * title cut length: 600 or more is treated as a wide screen.
     */
    int screenWidthDp = 0;

    private static final Pattern ipPattern = Pattern.compile(
            "^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}" + "([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$");

    /**
     * Returns "-" when there is no connected active network and "WIFI" for Wi-Fi. A mobile network
     * yields "2G", "3G" or "4G" from its subtype, or "?" for an unlisted subtype. Any other
     * network type, such as Ethernet, also yields "?". reportPreview and reportDownloadRequest
     * send this value as connection_type.
     */
    public static String getConnectionType(Context context) {
        String result = "?";
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        if (isConnected) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return "WIFI";
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                // Maps each known radio subtype to a generation label. For example, EDGE gives
                // "2G", HSPA+ (HSPAP) gives "3G" and LTE gives "4G".
                switch (activeNetwork.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        result="2G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        result="2G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        result="2G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        result="3G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        result="3G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        result="3G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        result="3G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        result="2G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        result="3G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        result="3G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        result="3G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        result="3G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        result="2G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        result="4G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        result="3G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                        result="3G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_IWLAN:
                        result="4G";
                        break;
                    // Subtype 19 is matched by its raw number, not by a named constant, and is
                    // reported as "4G".
                    case 19:
                        result="4G";
                        break;
                    default:
                        result = "?";
                }
                return result;

            } else {
                // Reached for a connected network that is neither Wi-Fi nor mobile.
                return "?";
            }
        } else {
            return "-";
        }
    }
    /**
     * Builds a string of the given length by drawing characters at random from value, with repeats
     * allowed. A length of 0 returns "". An empty value with a positive length throws, because
     * Random.nextInt(0) rejects its bound. onCreate uses this to give each download a 7-character
     * file name suffix.
     */
    public static String randomString(String value, int length) {
        StringBuilder newRandomString = new StringBuilder();
        Random random = new Random();
        for (int i = 0; i < length; i++) {
            newRandomString.append(value.charAt(random.nextInt(value.length())));
        }
        return newRandomString.toString();
    }

    /**
     * Scans every network interface and returns the first non-loopback address of the requested
     * family. Without an IPv6 zone, the address comes back as uppercase text. If no address fits,
     * or enumeration throws, the method falls back to "".
     */
    private static String getLocalIpAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        // Uppercasing only changes the hex letters in IPv6 text, so isValidIp
                        // still judges IPv4 strings the same way.
                        String sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = isValidIp(sAddr);
                        // With useIPv4 false, the first address that fails the IPv4 pattern is
                        // taken. For example, "fe80::1%wlan0" becomes "FE80::1%WLAN0" and is
                        // returned as "FE80::1".
                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop IPv6 zone suffix
                                return delim < 0 ? sAddr : sAddr.substring(0, delim);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        return "";
    }

    /**
     * Shows the spinner, hides the WebView and loads the remote viewer page for url and type.
     * Before loading, it wipes the WebView cache and switches caching off so each load fetches
     * fresh content. JavaScript and DOM storage are enabled for the viewer page. Page events then
     * either reveal the document or close the screen. The refresh button calls this again, and the
     * same settings are reapplied each time.
     */
    private void openViewer(String url, String type){
        loadingBar.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        // Clearing with true also removes disk-cached files, so a refresh cannot show a stale copy
        // of the viewer or document.
        webView.clearCache(true);
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

        webView.setWebViewClient(new WebViewClient() {

            // Returning true cancels every navigation the loaded page starts, such as a link tap,
            // so the WebView stays on the viewer.
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return true;
            }

            // WebView reports HTTP error responses for sub-resources as well as for the main page.
            // Any such response closes the screen with a toast.
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                finish();
                Toast.makeText(PreviewDocument.this, "Failed to open the document", Toast.LENGTH_SHORT).show();
            }

            // The WebView is only made visible here, once the page has finished loading, so the
            // user never sees a half-drawn page.
            @Override
            public void onPageFinished(WebView view, String url){
                super.onPageFinished(view, url);
                webView.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.GONE);
            }

            // Checks connectivity each time a page starts loading, and closes the screen at once
            // if the device is offline.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                loadingBar.setVisibility(View.VISIBLE);
                if(!isNetworkConnected()){
                    finish();
                    Toast.makeText(PreviewDocument.this, "Failed to open the document!", Toast.LENGTH_SHORT).show();
                }
            }

            // Resource-loading failures on newer API levels end the screen the same way as HTTP
            // errors.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                finish();
                Toast.makeText(PreviewDocument.this, "Failed to open the document", Toast.LENGTH_SHORT).show();
            }

            // This older overload is the one called on API levels before the request-based variant
            // existed, so both are handled identically.
            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl){
                finish();
                Toast.makeText(PreviewDocument.this, "Failed to open the document", Toast.LENGTH_SHORT).show();
            }
        });
        // Both values are percent-encoded so that characters such as "&", "?" or spaces inside the
        // document URL cannot break the query. For example, "a b&c" becomes "a%20b%26c".
        webView.loadUrl("https://www.docviewer.example/viewer_android?url="+Uri.encode(url)+"&type="+Uri.encode(type));
    }

    /**
     * Posts one preview event for the document to the user_preview endpoint. The body holds the
     * user's decrypted code, the document fields, the connection type and a set of device details.
     * onCreate calls this once, before the viewer starts loading. A success response is ignored,
     * and failures surface only as a toast.
     */
    private void reportPreview(final String fromQuery, final String code, final String url, final String title, final String description, final String documentType){
        SharedPreferences getUser = getSharedPreferences("user", MODE_PRIVATE);
        String user_code = getUser.getString("user_code", "");
        // The stored user code is kept encrypted in the "user" preferences. decrypt returns
        // "Docviewer" when decryption raises a GeneralSecurityException.
        final String getUserCode = decrypt(user_code);
        
        // Collect device information for preview tracking
        final String getApiLevel = Build.VERSION.SDK;
        @SuppressWarnings("deprecation")
        final String getDeviceModel = Build.MODEL;
        final String getDeviceBrand = Build.BRAND;
        final String getDeviceHardware = Build.HARDWARE;
        final String getDeviceManufacturer = Build.MANUFACTURER;
        final String getDeviceLanguage = Locale.getDefault().getDisplayLanguage();
        TimeZone tz = TimeZone.getDefault();
        // Produces text such as "TimeZone   CET Timezon id :: Europe/Berlin", combining the short
        // display name with the zone ID.
        final String getDeviceTimeZone = "TimeZone   " + tz.getDisplayName(false, TimeZone.SHORT) + " Timezon id :: " + tz.getID();
        getLocalIpAddress(true);
        // Formatted with the device's default locale and date style, so the server receives
        // locale-dependent text, not a timestamp.
        final String getDeviceCurrentTime = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        // Tries the Wi-Fi interface first, then Ethernet. If both give an empty string, a fixed
        // string of the same colon-separated shape is sent instead.
        String macAddress = getMacAddress("wlan0");
        if(TextUtils.isEmpty(macAddress))
            macAddress = getMacAddress("eth0");
        if(TextUtils.isEmpty(macAddress))
            macAddress = "DU:MM:YA:DD:RE:SS";
        final String getDeviceMacAddress = macAddress;
        final String connectionType = PreviewDocument.getConnectionType(PreviewDocument.this);

        // Physical size in inches is taken as pixels divided by dpi on each axis, then combined by
        // Pythagoras. For example, 1080 by 2340 px at 400 dpi gives 2.7 and 5.85 inches and a
        // diagonal of about 6.44, which is classed "Smartphone".
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);
        float y = dm.heightPixels/dm.ydpi;
        float x = dm.widthPixels/dm.xdpi;
        double screenDiagonal = Math.sqrt(x*x+y*y);
        // The tablet threshold is 6.5 inches, so a 6.44-inch phone stays "Smartphone" while a
        // 7-inch screen becomes "Tablet".
        if (screenDiagonal >= 6.5) {
            devicePlatform = "Tablet";
        } else
            devicePlatform = "Smartphone";

        new ApiEndpoints();
        String REPORT_URL = "https://www.docviewer.example/api/search/android/user_preview.php";

        // The response body is not read. The request is sent for its side effect on the server.
        Response.Listener<String> successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        };
        // Picks a toast message from the Volley error's class. Any class not listed falls through
        // to the error's own message.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String message;
                if (error instanceof NetworkError){
                    message = "Please check your internet connection!";
                    Toast.makeText(PreviewDocument.this, message, Toast.LENGTH_LONG).show();
                } else if (error instanceof ServerError){
                    message = "Our server is under maintenance! Please try again later.";
                    Toast.makeText(PreviewDocument.this, message, Toast.LENGTH_LONG).show();
                }else if (error instanceof AuthFailureError){
                    message = "Authentication failed!";
                    Toast.makeText(PreviewDocument.this, message, Toast.LENGTH_LONG).show();
                }else if (error instanceof ParseError){
                    message = "Parse error!";
                    Toast.makeText(PreviewDocument.this, message, Toast.LENGTH_LONG).show();
                }else if (error instanceof TimeoutError){
                    message = "Connection timeout! Please try again.";
                    Toast.makeText(PreviewDocument.this, message, Toast.LENGTH_SHORT).show();
                }else
                    Toast.makeText(PreviewDocument.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        };
        // getParams is overridden so these fields go out as a form-encoded POST body. The captured
        // final locals are read when Volley asks for the body.
        StringRequest stringRequest = new StringRequest(Request.Method.POST,REPORT_URL,
                successListener, errorListener){
            @SuppressWarnings("deprecation")
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_code", getUserCode);
                params.put("document_code", code);
                params.put("fromQuery", fromQuery);
                params.put("url", url);
                params.put("title", title);
                params.put("description", description);
                params.put("document_type", documentType);
                params.put("connection_type", connectionType);
                //BELOW THE DEVICE INFORMATION
                params.put("api_level", getApiLevel);
                params.put("from_app", "Docviewer");
                params.put("device_brand", getDeviceBrand);
                params.put("device_model", getDeviceModel);
                // Read from the field, not from a local, so it carries whatever value the field
                // holds when the body is built.
                params.put("device_platform", devicePlatform);
                params.put("device_hardware", getDeviceHardware);
                params.put("device_manufacturer", getDeviceManufacturer);
                params.put("device_language", getDeviceLanguage);
                params.put("device_timezone", getDeviceTimeZone);
                params.put("device_current_time", getDeviceCurrentTime);
                params.put("mac_address", getDeviceMacAddress);
                // Cut to one decimal, which truncates rather than rounds: 4.589... becomes
                // "4.5 inch" and 10.12 "10.1 inch".
                params.put("device_size", String.valueOf(Math.floor(screenDiagonal * 10) / 10)+ " inch");
                return params;
            }
        };
        // Sets a 60 s initial timeout and one retry, with Volley's default backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Every report goes through the app's one request queue.
        AppConfig.getInstance().getRequestQueue(PreviewDocument.this).add(stringRequest);
    }

    /**
     * Posts a detailed download log to the download URL supplied by ApiEndpoints. The body holds
     * the document fields, the phone code and a wide set of Build properties. It also includes the
     * local IPv4 address, the MAC string and the untruncated screen diagonal. The download button
     * calls this right after reportDownloadRequest. A failure shows a single generic toast.
     */
    private void reportDownload(final String title, final String description, final String url, final String documentType, final String fromQuery, final String documentCode, final String phoneCode, final String developedUrl){
        final String getApiLevel = Build.VERSION.SDK;
        final String getDevice = Build.DEVICE;
        @SuppressWarnings("deprecation")
        final String getModel = Build.MODEL;
        final String getProduct = Build.PRODUCT;
        final String getBoard = Build.BOARD;
        final String getBootloader = Build.BOOTLOADER;
        final String getBrand = Build.BRAND;
        final String getDisplay = Build.DISPLAY;
        final String getFingerprint = Build.FINGERPRINT;
        final String getHardware = Build.HARDWARE;
        final String getHost = Build.HOST;
        final String getManufacturer = Build.MANUFACTURER;
        final String getType = Build.TYPE;
        final String getUser = Build.USER;

        final String getDeviceLanguage = Locale.getDefault().getDisplayLanguage();
        TimeZone tz = TimeZone.getDefault();
        final String getDeviceTimeZone = "TimeZone   " + tz.getDisplayName(false, TimeZone.SHORT) + " Timezon id :: " + tz.getID();
        // Only the IPv4 form is requested. It is "" when the device has no non-loopback IPv4
        // address.
        final String getDeviceIp = getLocalIpAddress(true);
        final String getDeviceCurrentDate = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        String macAddress = getMacAddress("wlan0");
        if(TextUtils.isEmpty(macAddress))
            macAddress = getMacAddress("eth0");
        if(TextUtils.isEmpty(macAddress))
            macAddress = "DU:MM:YA:DD:RE:SS";
        final String getDeviceMacAddress = macAddress;
        // Unlike the device_size sent by the other reports, this diagonal keeps full double
        // precision, such as "6.443...", or "-1" if reading the metrics failed.
        final String getDeviceInc = getScreenDiagonal(this);

        ApiEndpoints baseUrl = new ApiEndpoints();
        // The endpoint comes from the ApiEndpoints field, while the other two reports use URLs
        // written inline.
        String DOWNLOAD_LOG_URL = baseUrl.downloadUrl;

        Response.Listener<String> successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every failure class gets the same message, because this request only logs the
                // download and the file transfer itself runs separately.
                Toast.makeText(PreviewDocument.this, "Failed to download the document!", Toast.LENGTH_SHORT).show();
            }
        };

        StringRequest stringRequest = new StringRequest(Request.Method.POST,DOWNLOAD_LOG_URL,
                successListener, errorListener){
            @SuppressWarnings("deprecation")
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromQuery", fromQuery);
                params.put("title", title);
                params.put("description", description);
                params.put("url", url);
                params.put("document_type", documentType);
                params.put("documentCode", documentCode);
                params.put("API_Level", getApiLevel);
                params.put("device", getDevice);
                params.put("model", getModel);
                params.put("product", getProduct);
                params.put("board", getBoard);
                params.put("bootloader", getBootloader);
                params.put("brand", getBrand);
                params.put("display", getDisplay);
                params.put("fingerprint", getFingerprint);
                params.put("hardware", getHardware);
                params.put("host", getHost);
                params.put("manufacturer", getManufacturer);
                params.put("type", getType);
                params.put("user", getUser);
                params.put("device_language", getDeviceLanguage);
                params.put("device_timezone", getDeviceTimeZone);
                params.put("device_ip", getDeviceIp);
                params.put("device_current_date_time", getDeviceCurrentDate);
                params.put("device_mac_address", getDeviceMacAddress);
                params.put("device_inc", getDeviceInc);
                params.put("phone_code", phoneCode);
                return params;
            }
        };
        // Uses a 50 s initial timeout, with Volley's default backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(50000, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppConfig.getInstance().getRequestQueue(PreviewDocument.this).add(stringRequest);
    }

    /**
     * Posts the user's download request to the user_download endpoint. It sends the same field set
     * as reportPreview: user code, document fields, connection type, device details and the
     * one-decimal screen size. It sets devicePlatform just as reportPreview does, and its error
     * toasts follow the same mapping.
     */
    private void reportDownloadRequest(final String fromQuery, final String code, final String url, final String title, final String description, final String documentType){
        SharedPreferences getUser = getSharedPreferences("user", MODE_PRIVATE);
        String user_code = getUser.getString("user_code", "");
        // When the stored code cannot be decrypted, "Docviewer" is sent as the user code.
        final String getUserCode = decrypt(user_code);
        new ApiEndpoints();
        String REPORT_URL = "https://www.docviewer.example/api/search/android/user_download.php";

        // Collect device information for downloader tracking
        final String getApiLevel = Build.VERSION.SDK;
        final String getDeviceModel = Build.MODEL;
        final String getDeviceBrand = Build.BRAND;
        final String getDeviceHardware = Build.HARDWARE;
        final String getDeviceManufacturer = Build.MANUFACTURER;
        final String getDeviceLanguage = Locale.getDefault().getDisplayLanguage();
        TimeZone tz = TimeZone.getDefault();
        final String getDeviceTimeZone = "TimeZone   " + tz.getDisplayName(false, TimeZone.SHORT) + " Timezon id :: " + tz.getID();
        getLocalIpAddress(true);
        final String getDeviceCurrentTime = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        String macAddress = getMacAddress("wlan0");
        if(TextUtils.isEmpty(macAddress))
            macAddress = getMacAddress("eth0");
        if(TextUtils.isEmpty(macAddress))
            macAddress = "DU:MM:YA:DD:RE:SS";
        final String getDeviceMacAddress = macAddress;
        final String connectionType = PreviewDocument.getConnectionType(PreviewDocument.this);

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);
        float y = dm.heightPixels/dm.ydpi;
        float x = dm.widthPixels/dm.xdpi;
        double screenDiagonal = Math.sqrt(x*x+y*y);
        // The 6.5-inch split must stay in step with reportPreview so both reports label the same
        // device alike.
        if (screenDiagonal >= 6.5) {
            devicePlatform = "Tablet";
        } else {
            devicePlatform = "Smartphone";
        }

        Response.Listener<String> successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String message;
                if (error instanceof NetworkError){
                    message = "Please check your internet connection!";
                    Toast.makeText(PreviewDocument.this, message, Toast.LENGTH_LONG).show();
                } else if (error instanceof ServerError){
                    message = "Our server is under maintenance! Please try again later.";
                    Toast.makeText(PreviewDocument.this, message, Toast.LENGTH_LONG).show();
                }else if (error instanceof AuthFailureError){
                    message = "Authentication failed!";
                    Toast.makeText(PreviewDocument.this, message, Toast.LENGTH_LONG).show();
                }else if (error instanceof ParseError){
                    message = "Parse error!";
                    Toast.makeText(PreviewDocument.this, message, Toast.LENGTH_LONG).show();
                }else if (error instanceof TimeoutError){
                    message = "Connection timeout! Please try again.";
                    Toast.makeText(PreviewDocument.this, message, Toast.LENGTH_SHORT).show();
                }else
                    Toast.makeText(PreviewDocument.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        };

        StringRequest stringRequest = new StringRequest(Request.Method.POST,REPORT_URL,
                successListener, errorListener){
            @SuppressWarnings("deprecation")
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_code", getUserCode);
                params.put("document_code", code);
                params.put("fromQuery", fromQuery);
                params.put("url", url);
                params.put("title", title);
                params.put("description", description);
                params.put("document_type", documentType);
                params.put("connection_type", connectionType);
                //BELOW THE DEVICE INFORMATION
                params.put("api_level", getApiLevel);
                params.put("from_app", "Docviewer");
                params.put("device_brand", getDeviceBrand);
                params.put("device_model", getDeviceModel);
                params.put("device_platform", devicePlatform);
                params.put("device_hardware", getDeviceHardware);
                params.put("device_manufacturer", getDeviceManufacturer);
                params.put("device_language", getDeviceLanguage);
                params.put("device_timezone", getDeviceTimeZone);
                params.put("device_current_time", getDeviceCurrentTime);
                params.put("mac_address", getDeviceMacAddress);
                // Cut to one decimal, as in reportPreview, so 4.589... is sent as "4.5 inch".
                params.put("device_size", String.valueOf(Math.floor(screenDiagonal * 10) / 10)+ " inch");
                return params;
            }
        };
        // Same retry settings as reportPreview: a 60 s initial timeout and one retry.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppConfig.getInstance().getRequestQueue(PreviewDocument.this).add(stringRequest);
    }

    /**
     * Returns the hardware address of the first interface whose name matches interfaceName,
     * ignoring case, as uppercase hex pairs joined by colons. A null interfaceName accepts the
     * first interface listed. The method gives "" if no interface matches, if the matching
     * interface exposes no hardware address, or if enumeration throws.
     */
    @SuppressLint("NewApi")
    private static String getMacAddress(String interfaceName) {
        String strMacAddr = "";
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : interfaces) {
                // Non-matching interfaces are skipped, so the method returns at the first match
                // only.
                if (interfaceName != null && !nif.getName().equalsIgnoreCase(interfaceName)) continue;
                byte[] macBytes = nif.getHardwareAddress();
                // A matched interface without a hardware address ends the search with "" instead
                // of moving on to other interfaces.
                if (macBytes == null) {
                    return "";
                }
                StringBuilder buf = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte becomes two uppercase hex digits and a colon. For example, the
                    // bytes 0x0A and 0xFF give "0A:FF:" before trimming.
                    buf.append(String.format("%02X:", b));
                }
                // Drops the trailing colon, so "0A:FF:" becomes "0A:FF". An empty address is left
                // as "".
                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }
                strMacAddr = buf.toString();
                return strMacAddr;
            }

        } catch (Exception ex) {
        }
        return strMacAddr;
    }

    /**
     * Wires up the screen: views, banner ad, Intent extras, title text and button handlers. It
     * then sends the preview report and starts the viewer. The documentType extra must be present,
     * because it is dereferenced for the viewer choice and the download file name.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview_document);
        backButton = findViewById(R.id.backHome);
        downloadImage = findViewById(R.id.imgDownload);
        titleView = findViewById(R.id.textTitle);
        webView = findViewById(R.id.webView);
        loadingBar = findViewById(R.id.loading);
        refreshButton = findViewById(R.id.imgRefresh);
        adView = findViewById(R.id.adView);
        // The mobile ads SDK is initialized before the banner loads its first ad request.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Uses the smallest width so the title cut stays the same when the device rotates.
        screenWidthDp = getResources().getConfiguration().smallestScreenWidthDp;
        // Html.fromHtml turns markup and entities into plain text, so "&amp;" shows as "&" and the
        // cut lengths count visible characters.
        final String title = Html.fromHtml(getIntent().getStringExtra("title")).toString();
        final String url = getIntent().getStringExtra("urlDocument");
        final String description = getIntent().getStringExtra("description");
        final String code = getIntent().getStringExtra("code");
        final String documentType = getIntent().getStringExtra("documentType");
        final String phoneCode = getIntent().getStringExtra("phoneCode");
        final String fromQuery = getIntent().getStringExtra("fromQuery");

        // On wide screens, a title of up to 45 characters is shown whole. Anything longer keeps
        // its first 40 characters plus "...", so a 46-character title shows as 43 characters.
        if(screenWidthDp >= 600){
            if(title.length() <= 45)
                titleView.setText(title);
            else
                titleView.setText(title.substring(0,40) + "...");

        } else {
            // On narrower screens, the limit is 25 characters. Longer titles keep their first 23
            // characters plus "...".
            if(title.length() <= 25)
                titleView.setText(title);
            else
                titleView.setText(title.substring(0,23) + "...");

        }

        // Refresh always reloads through openViewer, whatever the document type, so it also
        // applies the no-cache settings.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openViewer(url, documentType);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The preview is reported once per creation of the activity, before any page event, so a
        // later load failure does not prevent the report.
        reportPreview(fromQuery, code, url, title, description, documentType);

        // One tap does four things: it starts an interstitial ad load, sends both download
        // reports, shows a toast and enqueues the file with DownloadManager. None of these waits
        // for another.
        downloadImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobileAds.initialize(PreviewDocument.this, "ca-app-pub-0000000000000000~0000000000");
                final InterstitialAd interstitialAd = new InterstitialAd(PreviewDocument.this);
                interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                AdRequest adRequest = new AdRequest.Builder().build();
                // The interstitial is shown from onAdLoaded, so it appears only once its ad has
                // finished loading. If loading fails, nothing is shown and the download still
                // proceeds.
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded(){
                        interstitialAd.show();
                    }
                });
                interstitialAd.loadAd(adRequest);
                reportDownloadRequest(fromQuery, code, url, title, description, documentType);
                // The document URL is passed twice, as both url and developedUrl.
                reportDownload(title, description, url, documentType, fromQuery, code, phoneCode, url);
                Toast.makeText(PreviewDocument.this, "Downloading..", Toast.LENGTH_SHORT).show();
                DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                Uri uri = Uri.parse(url);
                DownloadManager.Request request = new DownloadManager.Request(uri);
                // The system notification is visible while the download runs and stays after it
                // completes.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // Files go to the public Downloads folder under "Docviewer Documents", named with
                // a random 7-character suffix and the document type as extension. For example,
                // type "pdf" gives "Docviewer_aB3xQ9k.pdf".
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Docviewer Documents/Docviewer_"+PreviewDocument.randomString("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890", 7)+"."+documentType);
                if (downloadManager!=null){
                    downloadManager.enqueue(request);
                }
            }
        });

        // OpenDocument spreadsheet, presentation and text files go through the simpler viewer
        // setup. Every other type goes through openViewer. The comparison ignores case, so "ODT"
        // also takes the simple path.
        if (documentType.equalsIgnoreCase("ods") || documentType.equalsIgnoreCase("odp") || documentType.equalsIgnoreCase("odt"))
            openViewerSimple(url, documentType);
        else
            openViewer(url, documentType);
    }

    /**
     * True only when an active network exists and reports itself connected. The page-start
     * handlers call this to close the screen when the device is offline.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /**
     * Checks the whole string against ipPattern, so any surrounding text makes it fail.
     */
    public static boolean isValidIp(final String ip) {
        return ipPattern.matcher(ip).matches();
    }

    /**
     * Returns the screen diagonal in inches as an unrounded string, computed like the report
     * methods but from the resources' display metrics. It falls back to "-1" if anything throws.
     */
    public static String getScreenDiagonal(Context context){
        String out = "-1";
        try {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            float y = dm.heightPixels/dm.ydpi;
            float x = dm.widthPixels/dm.xdpi;
            double screenDiagonal = Math.sqrt(x*x+y*y);
            out = String.valueOf(screenDiagonal);

        } catch (Exception ex){
        }
        return out;
    }

    /**
     * Decrypts an AESCrypt message with the fixed key in this method. It returns "Docviewer" only
     * when a GeneralSecurityException is raised. Other exception types are not caught here.
     */
    private String decrypt(String message){
        String key = "ENCRYPTION_KEY_PLACEHOLDER";
        String originalMessage = "Docviewer";
        try {
            originalMessage = AESCrypt.decrypt(key, message);
        }catch (GeneralSecurityException ex){
        }
        return originalMessage;
    }

    /**
     * Loads the same viewer page as openViewer but with fewer settings. It leaves the cache
     * settings untouched and does not enable DOM storage. It also does not intercept navigation,
     * so links the page follows load inside the WebView. The error and page-event handling matches
     * openViewer: any error closes the screen, and the page is revealed only when loading
     * finishes.
     */
    private void openViewerSimple(String url, String type){
        loadingBar.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                finish();
                Toast.makeText(PreviewDocument.this, "Failed to open the document", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPageFinished(WebView view, String url){
                super.onPageFinished(view, url);
                webView.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                loadingBar.setVisibility(View.VISIBLE);
                // As in openViewer, an offline device ends the screen as soon as a page starts
                // loading.
                if(!isNetworkConnected()){
                    finish();
                    Toast.makeText(PreviewDocument.this, "Failed to open the document!", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                finish();
                Toast.makeText(PreviewDocument.this, "Failed to open the document", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl){
                finish();
                Toast.makeText(PreviewDocument.this, "Failed to open the document", Toast.LENGTH_SHORT).show();
            }
        });
        // The url and type are percent-encoded the same way as in openViewer, so both viewers
        // receive identical query strings.
        webView.loadUrl("https://www.docviewer.example/viewer_android?url=" + Uri.encode(url) + "&type=" + Uri.encode(type));
    }
}
