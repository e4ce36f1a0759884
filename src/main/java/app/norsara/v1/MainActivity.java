/*
 * Serves as a home screen that shows a grid of document types and a read-only search field, each
 * of which opens SearchIndex with a lowercase type extra. On creation it queues an asynchronous
 * version check, asks for the external storage write permission, shows a one-time welcome dialog
 * gated by a preference flag, and wires a menu dialog whose entries open other activities, web
 * pages, a mail composer or a settings dialog, or log out. Logout gathers device and network
 * details through the static helpers and sends them with the decrypted stored user code in a
 * Volley POST. It then clears the user preferences and restarts the task at MainStart. Changing
 * the phone number goes through an Account Kit phone login whose result returns in
 * onActivityResult under request code 999.
 */
package app.norsara.v1;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;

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
import java.util.TimeZone;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity {

    EditText searchInput;
    ImageView menuButton;
    GridView gridView;
    LinearLayout searchWrapper;
    /**
     * documentType holds the lowercase label of the last tapped grid cell. deviceType is set only
     * in logout and read by that request's getParams, so it carries the tablet or smartphone
     * choice into the form body.
     */
    String documentType, deviceType;

    /**
     * Parallel to typeLabels: index i of each array describes the same grid cell, so both must
     * keep the same length and order, because GridAdapter receives both and the click handler
     * indexes typeLabels by grid position.
     */
    int[] iconResources = {
            R.drawable.pdf_test,
            R.drawable.ppt_test,
            R.drawable.doc_test,
            R.drawable.xls_test,
            R.drawable.txt_test,
            R.drawable.svg_test,
            R.drawable.odp_test,
            R.drawable.ods_test,
            R.drawable.odt_test,
            R.drawable.xml_test,
            R.drawable.rtf_test,
            R.drawable.swf_test
    };

    /**
     * Upper-case labels that the click handler lowercases, so position 2 yields "doc" as the
     * typeDocument extra.
     */
    String[] typeLabels = {
            "PDF",
            "PPT",
            "DOC",
            "XLS",
            "TXT",
            "SVG",
            "ODP",
            "ODS",
            "ODT",
            "XML",
            "RTF",
            "SWF"
    };

    /**
     * Evaluated once, when the activity instance is constructed, as the language name rendered in
     * the default locale; each Indonesian check compares it, ignoring case, against "Indonesia"
     * and "Bahasa Indonesia".
     */
    final String language = Locale.getDefault().getDisplayLanguage();

    /**
     * Classifies the active connection: "WIFI" for Wi-Fi, "2G", "3G" or "4G" for mobile by
     * subtype, "?" for a connected network of another type or an unlisted subtype, and "-" when
     * there is no active network or it is not connected. For example, a mobile network with
     * subtype NETWORK_TYPE_HSPAP returns "3G".
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which the check
        // below sends to the "-" result.
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "WIFI";
            }

            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                int networkType = info.getSubtype();
                // Several subtypes share one label; a subtype without its own case falls to
                // default and is reported as "?".
                switch (networkType) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        return "2G";
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        return "2G";
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        return "2G";
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        return "3G";
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        return "3G";
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        return "2G";
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        return "3G";
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        return "3G";
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        return "3G";
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        return "3G";
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        return "3G";
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        return "3G";
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        return "3G";
                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                        return "3G";
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return "2G";
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return "4G";
                    case TelephonyManager.NETWORK_TYPE_IWLAN:
                        return "4G";
                    case 19: // no public constant for this type
                        return "4G";
                /*
                 * Unknown
                 */
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    default:
                        return "?";
                }
            } else {
                return "?";
            }
        }

        return "-";
    }

    private static final Pattern ipv4Pattern = Pattern.compile(
            "^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}" +
                    "([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$");

    /**
     * Whole-string match against ipv4Pattern; IPv6 text such as "FE80::1" contains colons and so
     * returns false, which getLocalIpAddress uses to split the two families.
     */
    public static boolean isIpv4Address(String input) {
        return ipv4Pattern.matcher(input).matches();
    }

    /**
     * On GeneralSecurityException the literal "DocFinder" is returned in place of the decrypted
     * value, so callers never see the exception.
     */
    private String decrypt(String valAttr) {
        String enc = "DocFinder";
        try {
            // The decrypted text replaces the fallback only when this call returns normally; the
            // key is a fixed string compiled into the class.
            enc = AESCrypt.decrypt("ENCRYPTION_KEY_PLACEHOLDER", valAttr);
        } catch (GeneralSecurityException ignored) {
        }
        return enc;
    }

    /**
     * Walks every interface and its addresses in enumeration order, skips loopback addresses, and
     * returns the first address of the requested family in upper case. With useIPv4 false, any
     * address that is not dotted-quad IPv4 counts, and its zone suffix is dropped, so
     * "fe80::1%wlan0" becomes "FE80::1". An empty string comes back when nothing matches or when
     * enumeration throws.
     */
    private static String getLocalIpAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = isIpv4Address(sAddr);
                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                return delim < 0 ? sAddr : sAddr.substring(0, delim);
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * With a name, only the interface whose name matches ignoring case is read; with null, the
     * first interface enumerated is used. The hardware address is written as colon-separated
     * two-digit upper-case hex, and %02X prints a negative byte as its unsigned value, so bytes
     * {0x00, 0x1A, -1} give "00:1A:FF". Returns an empty string when no interface matches or when
     * enumeration throws.
     */
    @SuppressLint("NewApi")
    private static String getMacAddress(String interfaceName) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (interfaceName != null) {
                    if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
                }
                byte[] mac = intf.getHardwareAddress();
                // Returns at once instead of trying later interfaces, so a matched interface
                // without a hardware address yields an empty string.
                if (mac == null) return "";
                StringBuilder buf = new StringBuilder();
                for (int idx = 0; idx < mac.length; idx++)
                    buf.append(String.format("%02X:", mac[idx]));
                // Removes the colon left after the last byte; the length check skips this for a
                // zero-length address, which then returns an empty string.
                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Sends a logout report without waiting for it: the stored user code is read and decrypted,
     * device and network details are collected into final locals, and a POST built from them is
     * queued. A successful reply is ignored; only failures reach the user, as toasts. The click
     * handler that calls this clears the preferences and leaves the screen right after it returns.
     */
    private void logout() {
        SharedPreferences sharedPreferences = getSharedPreferences("user", Context.MODE_PRIVATE);
        // A missing key gives an empty string, which is still passed to decrypt, so the server
        // then receives decrypt's fallback value.
        final String userCode = sharedPreferences.getString("user_code", "");

        final String decryptedCode = decrypt(userCode);

        ApiEndpoints apiEndpoints = new ApiEndpoints();

        // Build.VERSION.SDK is the API level as a string, so it goes into the form map without
        // conversion.
        final String api_level = Build.VERSION.SDK;
        final String device_model = Build.MODEL;
        final String device_brand = Build.BRAND;
        final String device_hardware = Build.HARDWARE;
        final String device_manufacturer = Build.MANUFACTURER;
        final String device_language = Locale.getDefault().getDisplayLanguage();

        final TimeZone tz = TimeZone.getDefault();
        // The zone's short name and its ID go into one labelled string, which the server receives
        // verbatim as device_timezone.
        final String device_timezone = "TimeZone   " + tz.getDisplayName(false, TimeZone.SHORT) + " Timezon id :: " + tz.getID();

        getLocalIpAddress(true);

        // Formatted in the default locale's date-time style, so the layout of this text varies
        // between devices.
        final String currentDateTimeString = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

        // Prefers the Wi-Fi interface, then wired Ethernet; when both come back empty the fixed
        // literal below is used, so mac_address is never sent empty.
        final String wlan0 = getMacAddress("wlan0");
        String result;
        if (TextUtils.isEmpty(wlan0)) {
            result = getMacAddress("eth0");
        } else {
            result = wlan0;
        }

        if (TextUtils.isEmpty(result)) {
            result = "DU:MM:YA:DD:RE:SS";
        }

        final String mac_address = result;

        final String connection_type = getNetworkType(this);

        // Physical size in inches is pixels divided by dots per inch on each axis. A 1080 by 1920
        // screen at 420 dpi on both axes gives about 2.57 by 4.57 inches and a diagonal near 5.2,
        // so it is reported as a smartphone.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float yInches = metrics.heightPixels / metrics.ydpi;
        float xInches = metrics.widthPixels / metrics.xdpi;
        double diagonalInches = Math.sqrt(xInches * xInches + yInches * yInches);

        deviceType = "Smartphone";
        // The bound is inclusive: a diagonal of exactly 6.5 inches counts as a tablet.
        if (diagonalInches >= 6.5) {
            // 6.5inch device or bigger
            deviceType = "Tablet";
        } else {
            // smaller device
            deviceType = "Smartphone";
        }

        // The client does not depend on the server's answer; logout continues the same way
        // whatever comes back.
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            public void onResponse(String response) {
            }
        };

        // Maps each listed Volley error subclass to its own toast; any other error shows the
        // error's own message. Timeouts use the short duration and every other case the long one.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast toast;
                if (error instanceof NetworkError) {
                    toast = Toast.makeText(MainActivity.this, "Please check your internet connection!", Toast.LENGTH_LONG);
                } else if (error instanceof ServerError) {
                    toast = Toast.makeText(MainActivity.this, "Our server is under maintenance! Please try again later.", Toast.LENGTH_LONG);
                } else if (error instanceof AuthFailureError) {
                    toast = Toast.makeText(MainActivity.this, "Authentication failed!", Toast.LENGTH_LONG);
                } else if (error instanceof ParseError) {
                    toast = Toast.makeText(MainActivity.this, "Parse error!", Toast.LENGTH_LONG);
                } else if (error instanceof TimeoutError) {
                    toast = Toast.makeText(MainActivity.this, "Connection timeout! Please try again.", Toast.LENGTH_SHORT);
                } else {
                    toast = Toast.makeText(MainActivity.this, error.getMessage(), Toast.LENGTH_LONG);
                }
                toast.show();
            }
        };

        // Volley calls getParams when it builds the form body after the request is queued, so it
        // reads the final locals captured here and the deviceType field as it stands at that
        // moment.
        StringRequest request = new StringRequest(Request.Method.POST, "https://www.docfinder.example/api/search/android/user_logout.php", responseListener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_code", decryptedCode);
                params.put("connection_type", connection_type);
                params.put("api_level", api_level);
                params.put("from_app", "DocFinder");
                params.put("device_brand", device_brand);
                params.put("device_model", device_model);
                params.put("device_platform", deviceType);
                params.put("device_hardware", device_hardware);
                params.put("device_manufacturer", device_manufacturer);
                params.put("device_language", device_language);
                params.put("device_timezone", device_timezone);
                params.put("device_current_time", currentDateTimeString);
                params.put("mac_address", mac_address);
                // Cut to one decimal: 5.245 gives "5.2 inch" and 10.12 gives "10.1 inch".
                params.put("device_size", String.valueOf(Math.floor(diagonalInches * 10) / 10) + " inch");
                return params;
            }
        };

        // This policy uses a 60 s initial timeout, one retry and a backoff multiplier of 1.0.
        // Since the backoff adds timeout times multiplier, the retry runs with a 120 s timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        // Queued with the activity as context, whereas checkForUpdate passes the application
        // context.
        AppConfig.getInstance().getRequestQueue(MainActivity.this).add(request);
    }

    /**
     * Asks the server for the current version number and compares it with the number fixed in this
     * method; any mismatch, higher or lower, opens NewVersion and finishes this activity. Errors
     * are ignored, so without a network the home screen simply stays.
     */
    public void checkForUpdate() {
        final ApiEndpoints apiEndpoints = new ApiEndpoints();

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            public void onResponse(String response) {
                if (response != null) {
                    // Must track the app's own version: a reply of "39" while this is 38 triggers
                    // the redirect, and "38" with surrounding whitespace is trimmed and leaves the
                    // user here.
                    int appVersion = 38;
                    String getResponse = response.trim();
                    // A blank reply, after trimming, is treated as no information and returns
                    // before parseInt is reached.
                    if (getResponse.trim().length() == 0 || getResponse.equalsIgnoreCase("")) return;
                    int currentVersion = Integer.parseInt(getResponse);
                    if (currentVersion != appVersion) {
                        Intent checkVersionIntent = new Intent(MainActivity.this, NewVersion.class);
                        startActivity(checkVersionIntent);
                        finish();
                    }
                }
            }
        };

        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };

        // A POST with no form parameters; only the URL from ApiEndpoints decides what the server
        // returns.
        StringRequest getCurrentVersion = new StringRequest(Request.Method.POST, apiEndpoints.checkVersionUrl, responseListener, responseErrorListener);

        // Same policy as the logout request: a 60 s timeout and one retry.
        getCurrentVersion.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        AppConfig.getInstance().getRequestQueue(getApplicationContext()).add(getCurrentVersion);
    }

    /**
     * Handles only request code 999, the code used when the phone settings entry starts the
     * Account Kit phone login. An error shows its type's message, a cancel prompts for a phone
     * number, and a success opens ChangePhoneNumber and returns before any toast.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String toastMessage;
        if (requestCode == 999) { // confirm that this response matches your request
            AccountKitLoginResult loginResult = data.getParcelableExtra("account_kit_log_in_result");
            if (loginResult.getError() != null) {
                toastMessage = loginResult.getError().getErrorType().getMessage();
            } else if (loginResult.wasCancelled()) {
                toastMessage = "Please insert your phone number!";
            } else {
                Intent changePhoneNumberPage = new Intent(this, ChangePhoneNumber.class);
                startActivity(changePhoneNumberPage);

                return;
            }
            Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Binds the views, then sets up the localized hint, the version check, the grid, the
     * permission request, the search tap targets, the first-run welcome dialog and the menu.
     * checkForUpdate only queues a request, and its reply is delivered on the main thread, so this
     * method finishes before any redirect to NewVersion can run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        searchInput = findViewById(R.id.inputSearchIndex);
        menuButton = findViewById(R.id.menu);
        gridView = findViewById(R.id.gridView);
        searchWrapper = findViewById(R.id.wrapInputIndex);

        // Removing the key listener makes the field refuse typed input, so it only serves as a tap
        // target; the cursor is hidden further down to match.
        searchInput.setKeyListener(null);

        final Typeface regularFont = Typeface.createFromAsset(getAssets(), "fonts/ProximaRegular.ttf");
        Typeface boldFont = Typeface.createFromAsset(getAssets(), "fonts/ProximaBold.ttf");
        if (language.equalsIgnoreCase("Indonesia") || language.equalsIgnoreCase("Bahasa Indonesia"))
            searchInput.setHint("Cari Dokumen");

        checkForUpdate();

        final InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard from whatever state it is in at this point instead of
        // forcing it open.
        keyboard.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

        // The adapter gets both parallel arrays, and the position handed to the click handler
        // indexes typeLabels directly, so the arrays must stay aligned with the adapter's cells.
        GridAdapter adapter = new GridAdapter(MainActivity.this, iconResources, typeLabels);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For example, tapping the fourth cell, position 3, sends "xls" as typeDocument to
                // SearchIndex.
                documentType = typeLabels[position].toLowerCase();
                Intent openSearchIntent = new Intent(MainActivity.this, SearchIndex.class);
                openSearchIntent.putExtra("typeDocument", documentType);
                startActivity(openSearchIntent);
            }
        });

        searchInput.setTypeface(regularFont);
        searchInput.setCursorVisible(false);

        // Request code 123 is shared with onRequestPermissionsResult, which asks again on a denial
        // unless the user chose "Don't ask again".
        if (ActivityCompat.checkSelfPermission(this.getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
        }

        // Both the field and its wrapper open SearchIndex with "pdf", the same type as the first
        // grid cell, so a plain search starts on PDFs.
        searchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openSearchIntent = new Intent(MainActivity.this, SearchIndex.class);
                openSearchIntent.putExtra("typeDocument", "pdf");
                startActivity(openSearchIntent);
            }
        });

        searchWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openSearchIntent = new Intent(MainActivity.this, SearchIndex.class);
                openSearchIntent.putExtra("typeDocument", "pdf");
                startActivity(openSearchIntent);
            }
        });

        // The welcome dialog appears while the "already" flag is empty; the button stores "yes",
        // so after one acknowledgement later launches skip it, as they would for any non-empty
        // value.
        SharedPreferences userState = getSharedPreferences("welcome", Context.MODE_PRIVATE);
        String getUserStateString = userState.getString("already", "");

        if (getUserStateString.equalsIgnoreCase("")) {
            final AlertDialog.Builder builderHello = new AlertDialog.Builder(MainActivity.this);
            LayoutInflater inflaterHello = MainActivity.this.getLayoutInflater();
            final View dialogHello = inflaterHello.inflate(R.layout.hello, null);
            builderHello.setView(dialogHello);
            final AlertDialog welcomeDialog = builderHello.create();
            // Not cancelable, so back presses and outside taps leave it open and the flag can only
            // be written through the button.
            welcomeDialog.setCancelable(false);
            welcomeDialog.setView(dialogHello, 0, 0, 0, 0);

            final TextView welcomeTitle = dialogHello.findViewById(R.id.welcomeTitle);
            TextView descWelcome = dialogHello.findViewById(R.id.descWelcome);
            Button btnGotIt = dialogHello.findViewById(R.id.btnGotIt);

            if (language.equalsIgnoreCase("Bahasa Indonesia") || language.equalsIgnoreCase("Indonesia")) {
                welcomeTitle.setText("Selamat Datang di DocFinder");
                descWelcome.setText("Silahkan cari dokumen apapun secara cepat, mudah dan gratis :)");
                btnGotIt.setText("Mengerti");
            }

            welcomeTitle.setTypeface(regularFont);
            descWelcome.setTypeface(regularFont);
            btnGotIt.setTypeface(regularFont);

            btnGotIt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences userState = getSharedPreferences("welcome", Context.MODE_PRIVATE);
                    SharedPreferences.Editor userStateEditor = userState.edit();
                    userStateEditor.putString("already", "yes");
                    userStateEditor.apply();
                    // The flag is saved with apply, which writes to disk asynchronously, before
                    // the dialog is hidden.
                    welcomeDialog.hide();
                }
            });

            welcomeDialog.show();
        }

        // Each tap inflates and builds a new menu dialog, so the listeners below close over that
        // one menuDialog instance and hide it after acting.
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder builderMenu = new AlertDialog.Builder(MainActivity.this);
                LayoutInflater inflaterMenu = MainActivity.this.getLayoutInflater();
                final View dialogMenu = inflaterMenu.inflate(R.layout.menu, null);
                builderMenu.setView(dialogMenu);
                final AlertDialog menuDialog = builderMenu.create();
                menuDialog.setView(dialogMenu, 0, 0, 0, 0);

                RelativeLayout wrapContactMenu = dialogMenu.findViewById(R.id.wrapContactMenu);
                RelativeLayout wrapAboutMenu = dialogMenu.findViewById(R.id.wrapAboutMenu);
                RelativeLayout wrapTermMenu = dialogMenu.findViewById(R.id.wrapTermMenu);
                RelativeLayout wrapPrivacyMenu = dialogMenu.findViewById(R.id.wrapPrivacyMenu);
                RelativeLayout wrapDownloadLaterMenu = dialogMenu.findViewById(R.id.wrapDownloadLaterMenu);
                RelativeLayout wrapHistoryMenu = dialogMenu.findViewById(R.id.wrapHistoryMenu);
                RelativeLayout wrapInstagram = dialogMenu.findViewById(R.id.wrapInstagram);
                RelativeLayout wrapFacebook = dialogMenu.findViewById(R.id.wrapFacebook);
                RelativeLayout wrapTwitter = dialogMenu.findViewById(R.id.wrapTwitter);
                RelativeLayout wrapSupport = dialogMenu.findViewById(R.id.wrapSupport);
                RelativeLayout wrapCredit = dialogMenu.findViewById(R.id.wrapCredit);
                RelativeLayout wrapLogout = dialogMenu.findViewById(R.id.wrapLogout);
                RelativeLayout wrapSettings = dialogMenu.findViewById(R.id.wrapSettings);

                TextView textContactMenu = dialogMenu.findViewById(R.id.textContactMenu);
                TextView textAboutMenu = dialogMenu.findViewById(R.id.textAboutMenu);
                TextView textTermMenu = dialogMenu.findViewById(R.id.textTermMenu);
                TextView textPrivacyMenu = dialogMenu.findViewById(R.id.textPrivacyMenu);
                TextView textDownloadLaterMenu = dialogMenu.findViewById(R.id.textDownloadLaterMenu);
                TextView textHistoryMenu = dialogMenu.findViewById(R.id.textHistoryMenu);
                TextView textInstagram = dialogMenu.findViewById(R.id.textInstagram);
                TextView textTwitter = dialogMenu.findViewById(R.id.textTwitter);
                TextView textFacebook = dialogMenu.findViewById(R.id.textFacebook);
                TextView textSupport = dialogMenu.findViewById(R.id.textSupport);
                TextView textCredit = dialogMenu.findViewById(R.id.textCredit);
                TextView textLogout = dialogMenu.findViewById(R.id.textLogout);
                TextView textSettings = dialogMenu.findViewById(R.id.textSettings);

                // Only these seven labels have Indonesian text; the remaining entries keep the
                // text from their layout.
                if (language.equalsIgnoreCase("Indonesia") || language.equalsIgnoreCase("Bahasa Indonesia")) {
                    textContactMenu.setText("Kontak");
                    textAboutMenu.setText("Tentang Kami");
                    textTermMenu.setText("Syarat & Ketentuan");
                    textPrivacyMenu.setText("Kebijakan Privasi");
                    textSupport.setText("Dukungan / Laporan");
                    textLogout.setText("Keluar");
                    textSettings.setText("Pengaturan");
                }

                textContactMenu.setTypeface(regularFont);
                textAboutMenu.setTypeface(regularFont);
                textTermMenu.setTypeface(regularFont);
                textPrivacyMenu.setTypeface(regularFont);
                textDownloadLaterMenu.setTypeface(regularFont);
                textHistoryMenu.setTypeface(regularFont);
                textInstagram.setTypeface(regularFont);
                textFacebook.setTypeface(regularFont);
                textTwitter.setTypeface(regularFont);
                textCredit.setTypeface(regularFont);
                textSupport.setTypeface(regularFont);
                textLogout.setTypeface(regularFont);
                textSettings.setTypeface(regularFont);

                // Builds a second dialog from settings_menu; each of its entries starts an
                // activity and then hides that dialog.
                wrapSettings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        final AlertDialog.Builder builderSettings = new AlertDialog.Builder(MainActivity.this);
                        LayoutInflater inflaterSettings = MainActivity.this.getLayoutInflater();
                        final View dialogSettings = inflaterSettings.inflate(R.layout.settings_menu, null);
                        builderSettings.setView(dialogMenu);
                        final AlertDialog settingsDialog = builderSettings.create();
                        settingsDialog.setView(dialogSettings, 0, 0, 0, 0);

                        RelativeLayout wrapSettingsUser = dialogSettings.findViewById(R.id.wrapSettingsUser);
                        RelativeLayout wrapNameSettings = dialogSettings.findViewById(R.id.wrapNameSettings);
                        RelativeLayout wrapPhoneSettings = dialogSettings.findViewById(R.id.wrapPhoneSettings);
                        RelativeLayout wrapEmailSettings = dialogSettings.findViewById(R.id.wrapEmailSettings);
                        RelativeLayout wrapPasswordSettings = dialogSettings.findViewById(R.id.wrapPasswordSettings);

                        TextView textSettingsUser = dialogSettings.findViewById(R.id.textSettingsUser);
                        TextView textNameSettings = dialogSettings.findViewById(R.id.textNameSettings);
                        TextView textPhoneSettings = dialogSettings.findViewById(R.id.textPhoneSettings);
                        TextView textEmailSettings = dialogSettings.findViewById(R.id.textEmailSettings);
                        TextView textPasswordSettings = dialogSettings.findViewById(R.id.textPasswordSettings);

                        if (language.equalsIgnoreCase("Indonesia") || language.equalsIgnoreCase("Bahasa Indonesia")) {
                            textNameSettings.setText("Perbarui Nama");
                            textPhoneSettings.setText("Perbarui Nomor Handphone");
                            textEmailSettings.setText("Perbarui Email");
                            textPasswordSettings.setText("Perbarui Password");
                            textSettingsUser.setText("Pengaturan Akun");
                        }

                        textSettingsUser.setTypeface(regularFont);
                        textNameSettings.setTypeface(regularFont);
                        textPhoneSettings.setTypeface(regularFont);
                        textEmailSettings.setTypeface(regularFont);
                        textPasswordSettings.setTypeface(regularFont);

                        wrapPhoneSettings.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                final Intent intent = new Intent(MainActivity.this, AccountKitActivity.class);
                                AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder =
                                        new AccountKitConfiguration.AccountKitConfigurationBuilder(
                                                LoginType.PHONE,
                                                AccountKitActivity.ResponseType.TOKEN);

                                intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, configurationBuilder.build());

                                // Request code 999 is what onActivityResult checks, so the two
                                // values must stay equal for the login result to be handled.
                                startActivityForResult(intent, 999);
                                settingsDialog.hide();
                            }
                        });

                        wrapNameSettings.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent openPage = new Intent(MainActivity.this, ChangeName.class);
                                startActivity(openPage);
                                settingsDialog.hide();
                            }
                        });

                        wrapEmailSettings.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent openPage = new Intent(MainActivity.this, ChangeEmail.class);
                                startActivity(openPage);
                                settingsDialog.hide();
                            }
                        });

                        wrapPasswordSettings.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent openPage = new Intent(MainActivity.this, ChangePassword.class);
                                startActivity(openPage);
                                settingsDialog.hide();
                            }
                        });

                        // The menu is hidden before the settings dialog is shown, so only one of
                        // the two is visible.
                        menuDialog.hide();
                        settingsDialog.show();
                    }
                });

                wrapLogout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // logout() reads and decrypts user_code from the "user" preferences before
                        // they are cleared just below. Swapping these steps would send what an empty
                        // code decrypts to instead. The HTTP request itself still runs after this
                        // handler returns, but its parameters are already captured.
                        logout();

                        // clear() removes every key in the "user" preferences, not only user_code,
                        // so nothing of the session remains stored.
                        SharedPreferences userState = getSharedPreferences("user", Context.MODE_PRIVATE);
                        SharedPreferences.Editor userStateEditor = userState.edit();
                        userStateEditor.clear();
                        userStateEditor.apply();

                        menuDialog.hide();

                        // CLEAR_TASK together with NEW_TASK replaces the whole task with
                        // MainStart, so back navigation cannot return here, and finish() ends this
                        // activity as well.
                        Intent intent = new Intent(MainActivity.this, MainStart.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                });

                wrapCredit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent creditPage = new Intent(MainActivity.this, Credits.class);
                        startActivity(creditPage);

                        menuDialog.hide();
                    }
                });

                wrapSupport.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A mailto URI with ACTION_VIEW needs an app that handles it; when none
                        // exists the catch shows a toast instead of crashing, and the menu is
                        // hidden either way.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:support@docfinder.example"));
                            intent.putExtra(Intent.EXTRA_SUBJECT, "Support for DocFinder");
                            intent.putExtra(Intent.EXTRA_TEXT, "");
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(MainActivity.this, "Failed to open your email!", Toast.LENGTH_SHORT).show();
                        }

                        menuDialog.hide();
                    }
                });

                // The social and web entries hand their URL to whatever app handles it, then hide
                // the menu so it is gone when the user comes back.
                wrapInstagram.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent instagramPage = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/docfinder_founder/"));
                        startActivity(instagramPage);

                        menuDialog.hide();
                    }
                });

                wrapTwitter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent twitterPage = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.twitter.com/docfindercom/"));
                        startActivity(twitterPage);

                        menuDialog.hide();
                    }
                });

                wrapFacebook.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent facebookPage = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/docfindercom/"));
                        startActivity(facebookPage);

                        menuDialog.hide();
                    }
                });

                // Internal pages start as new activities on top of this one, so pressing back
                // returns here with the menu already hidden.
                wrapDownloadLaterMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent openDownloadLaterPage = new Intent(MainActivity.this, Wishlist.class);
                        startActivity(openDownloadLaterPage);

                        menuDialog.hide();
                    }
                });

                wrapHistoryMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent historyPage = new Intent(MainActivity.this, History.class);
                        startActivity(historyPage);

                        menuDialog.hide();
                    }
                });

                wrapAboutMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.docfinder.example/about"));
                        startActivity(intent);

                        menuDialog.hide();
                    }
                });

                wrapContactMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.docfinder.example/contact"));
                        startActivity(intent);

                        menuDialog.hide();
                    }
                });

                wrapTermMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.docfinder.example/termsAndroid"));
                        startActivity(intent);

                        menuDialog.hide();
                    }
                });

                wrapPrivacyMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.docfinder.example/privacy"));
                        startActivity(intent);

                        menuDialog.hide();
                    }
                });

                // Shown only after all listeners are attached, so no entry can be tapped before it
                // has a handler.
                menuDialog.show();
            }
        });
    }

    /**
     * Re-prompts for the storage permission while the system still allows asking; a grant, or a
     * result for any other request code, ends the cycle.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Starts true, so results for request codes other than 123 never trigger a new request.
        boolean allowed = true;

        switch (requestCode) {
            case 123:
                // Only the first result is read, matching the single permission requested under
                // code 123.
                allowed = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                break;
        }

        // A denial sends the same request again while the system may still ask, so the prompt
        // comes back after each refusal but not after "Don't ask again".
        if (!allowed && ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
        }
    }
}
