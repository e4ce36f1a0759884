/*
 * Lets a signed-in user replace the display name kept in the private "user" preferences. onCreate
 * decrypts and shows the stored name in upper case. The change button checks connectivity,
 * requires a trimmed input longer than two characters, and skips the request when the input equals
 * the stored name ignoring case. Otherwise submitNameChange takes a snapshot of device details and
 * posts it with the new name through the Volley queue held by AppConfig. A "sukses" reply writes
 * the encrypted name back and closes the screen; any other reply or error re-enables the button
 * and shows a message.
 */
package app.norsara.v1;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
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

/**
 * The views bound in onCreate are shared with the request listeners, which use buttonText,
 * progressBar and changeButton together as a busy indicator.
 */
public class ChangeName extends Activity {

    /**
     * While a request is in flight the spinner replaces the button label; every listener path
     * swaps them back.
     */
    ProgressBar progressBar;
    TextView changeNameTitle;
    TextView detailText;
    TextView nameText;
    TextView buttonText;
    TextView errorText;
    RelativeLayout changeButton;
    EditText nameInput;
    ImageView backButton;

    private final static Pattern IP_PATTERN = Pattern.compile("^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$");
    /**
     * Walks every interface and each of its addresses, skipping loopback. With ipv4 true it
     * returns the first address that matches IP_PATTERN; with false it returns the first one that
     * does not match, with any scope suffix removed. Returns "" when nothing fits or when
     * enumeration throws.
     */
    private static String getIpAddress (boolean ipv4) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                    if (!addr.isLoopbackAddress()) {
                        // Upper-casing only changes IPv6 hex digits and the scope name, since IPv4
                        // text has no letters.
                        String ip = addr.getHostAddress().toUpperCase();
                        boolean isIpv4 = isValidIp(ip);
                        if (ipv4) {
                            if (isIpv4) return ip;
                        } else {
                            if (!isIpv4) {
                                // Strips the scope suffix, for example "FE80::1%WLAN0" becomes
                                // "FE80::1".
                                int idx = ip.indexOf('%');
                                return (idx < 0 ? ip : ip.substring(0, idx));
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
        return "";
    }

    /**
     * Set by submitNameChange before the request is built and read later inside getParams, so it
     * always carries the value from the latest submit.
     */
    String deviceType;
    /**
     * Captures all device values once, at call time, into finals that the anonymous request reads
     * when Volley calls getParams. The code argument is the decrypted "code" preference and is
     * sent under the "email" key.
     */
    private void submitNameChange(final String code, final String name) {

        final ApiEndpoints api = new ApiEndpoints();

        final String apiVersion = Build.VERSION.SDK;
        final String model = Build.MODEL;
        final String deviceBrand = Build.BRAND;
        final String deviceHardware = Build.HARDWARE;
        final String deviceManufacturer = Build.MANUFACTURER;
        final String deviceLanguage = Locale.getDefault().getDisplayLanguage();
        TimeZone timeZone = TimeZone.getDefault();
        // Uses the standard-time short name even during daylight saving, because the daylight flag
        // is false; the ID follows it in the same string.
        final String deviceTimezone = "TimeZone   " + timeZone.getDisplayName(false, TimeZone.SHORT) + " Timezon id :: " + timeZone.getID();
        final String ipAddress = getIpAddress(true);
        // Uses the device's default locale style, so the date and time text differs between
        // locales.
        final String fetchedDateWithTime = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        // Prefers the Wi-Fi interface's hardware address and falls back to the Ethernet one.
        String macTemp = getMacAddress("wlan0");
        if (TextUtils.isEmpty(macTemp))
            macTemp = getMacAddress("eth0");

        // If neither interface gives an address, a fixed literal is sent, so mac_address is never
        // empty.
        final String deviceMacAddress = TextUtils.isEmpty(macTemp) ? "DU:MM:YA:DD:RE:SS" : macTemp;
        // Always one of "WIFI", "2G", "3G", "4G", "?" or "-"; see getConnectionType.
        final String connectionType = getConnectionType(ChangeName.this);

        //Start Getting Screen Type
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Converts pixels to inches per axis. For example, 1080×2340 px at 400 dpi gives 2.7 and
        // 5.85 inches, a diagonal of sqrt(41.5125) ≈ 6.44, so the device counts as "Smartphone".
        float yInches = metrics.heightPixels / metrics.ydpi;
        float xInches = metrics.widthPixels / metrics.xdpi;
        final double diagonalInches = Math.sqrt(xInches * xInches + yInches * yInches);
        // The 6.5-inch boundary is inclusive, so a diagonal of exactly 6.5 counts as "Tablet".
        if (diagonalInches >= 6.5) {
            // 6.5inch device or bigger
            deviceType = "Tablet";
        } else {
            // smaller device
            deviceType = "Smartphone";
        }
        //End Getting Screen Type


        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // Restores the idle button state before looking at the reply, so both success and
                // server-reported failure leave the button usable.
                buttonText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                changeButton.setEnabled(true);

                // Success only when the body equals "sukses" ignoring case. Any other body,
                // including an empty one, is shown word for word in errorText.
                if (response.equalsIgnoreCase("sukses")) {

                    SharedPreferences settings = getSharedPreferences("user", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    // Saves the untrimmed input, encrypted with the same call that onCreate's
                    // decrypt reverses, so the screen shows the new name the next time it opens.
                    editor.putString("name", encrypt(name));
                    editor.apply();
                    Toast.makeText(ChangeName.this, "Name changed successfully!", Toast.LENGTH_SHORT).show();
                    finish();

                } else {

                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText(response);

                }
            }
        };

        // Runs instead of onResponse when Volley gives up. It restores the button, then picks a
        // message by error subclass. NoConnectionError extends NetworkError, so it lands in the
        // first branch.
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                changeButton.setEnabled(true);
                buttonText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

                String error_name;
                // Only the final branch uses the raw message, for error types that none of the
                // checks cover.
                String error_message = error.getMessage();

                if (error instanceof NetworkError) {
                    error_name = "Please check your internet connection!";
                    Toast.makeText(ChangeName.this, error_name, Toast.LENGTH_LONG).show();
                } else if (error instanceof ServerError) {
                    error_name = "Our server is under maintenance! Please try again later.";
                    Toast.makeText(ChangeName.this, error_name, Toast.LENGTH_LONG).show();
                } else if (error instanceof AuthFailureError) {
                    error_name = "Authentication failed!";
                    Toast.makeText(ChangeName.this, error_name, Toast.LENGTH_LONG).show();
                } else if (error instanceof ParseError) {
                    error_name = "Parse error!";
                    Toast.makeText(ChangeName.this, error_name, Toast.LENGTH_LONG).show();
                } else if (error instanceof TimeoutError) {
                    // A timeout gets a short toast, while the other known errors use the long one.
                    error_name = "Connection timeout! Please try again.";
                    Toast.makeText(ChangeName.this, error_name, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ChangeName.this, error_message, Toast.LENGTH_LONG).show();

                }


            }
        };

        //Send our Data


        StringRequest volleyRequest = new StringRequest(Request.Method.POST, "https://www.demoapp.example/api/users/change_name.php", responseListener, errorListener) {
            // Volley calls this when it encodes the POST body as form fields. Every value comes
            // from the finals captured above, not from the views.
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to the change name url
                Map<String, String> map = new HashMap<String, String>();
                map.put("email", code);
                map.put("new_name", name);
                map.put("connection_type", connectionType);
                map.put("api_level", apiVersion);
                map.put("from_app", "DemoApp");
                map.put("device_brand", deviceBrand);
                map.put("device_model", model);
                map.put("device_platform", deviceType);
                map.put("device_hardware", deviceHardware);
                map.put("device_manufacturer", deviceManufacturer);
                map.put("device_language", deviceLanguage);
                map.put("device_timezone", deviceTimezone);
                map.put("device_current_time", fetchedDateWithTime);
                map.put("mac_address", deviceMacAddress);
                // Truncates to one decimal place: 6.443 becomes floor(64.43)/10 = 6.4, sent as
                // "6.4 inch".
                map.put("device_size", String.valueOf(Math.floor(diagonalInches * 10) / 10) + " inch");

                return map;

            }
        };

        // Starts with a 60000 ms timeout and allows one retry. DefaultRetryPolicy adds timeout ×
        // 1.0 before retrying, so the retry waits 120 s, and about three minutes can pass before
        // the error listener runs.
        volleyRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0F));
        // The queue comes from the AppConfig singleton, and Volley delivers both listeners on the
        // main thread, which lets them touch views directly.
        AppConfig.getInstance().getRequestQueue(this).add(volleyRequest);

    }

    /**
     * True only when there is an active network and it reports connected; this does not show that
     * the server can be reached.
     */
    private boolean isNetworkConnected() {

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();

    }

    /**
     * Used by getIpAddress to tell the address families apart: IPv6 text never matches, so it
     * counts as not IPv4.
     */
    public static boolean isValidIp (String address) {
        return IP_PATTERN.matcher(address).matches();
    }
    /**
     * Returns "-" when there is no active network or it is not connected, and "WIFI" for Wi-Fi.
     * For mobile it maps the radio subtype to a generation label, and returns "?" for other
     * transports or unknown subtypes.
     */
    public static String getConnectionType(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null) {
            if (info.isConnected()) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    return "WIFI";
                } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    switch (info.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_1xRTT: return "2G";
                        case TelephonyManager.NETWORK_TYPE_CDMA: return "2G";
                        case TelephonyManager.NETWORK_TYPE_EDGE: return "2G";
                        case TelephonyManager.NETWORK_TYPE_EHRPD: return "3G";
                        case TelephonyManager.NETWORK_TYPE_EVDO_0: return "3G";
                        case TelephonyManager.NETWORK_TYPE_EVDO_A: return "3G";
                        case TelephonyManager.NETWORK_TYPE_EVDO_B: return "3G";
                        case TelephonyManager.NETWORK_TYPE_GPRS: return "2G";
                        case TelephonyManager.NETWORK_TYPE_HSDPA: return "3G";
                        case TelephonyManager.NETWORK_TYPE_HSPA: return "3G";
                        case TelephonyManager.NETWORK_TYPE_HSUPA: return "3G";
                        case TelephonyManager.NETWORK_TYPE_UMTS: return "3G";
                        case TelephonyManager.NETWORK_TYPE_HSPAP: return "3G";
                        case TelephonyManager.NETWORK_TYPE_TD_SCDMA: return "3G";
                        case TelephonyManager.NETWORK_TYPE_IDEN: return "2G";
                        case TelephonyManager.NETWORK_TYPE_LTE: return "4G";
                        case TelephonyManager.NETWORK_TYPE_IWLAN: return "4G";
                        case 19: return "4G"; // LTE carrier aggregation
                        // Unknown
                        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                        default:
                            return "?";
                    }
                } else {
                    // Any other transport, such as Ethernet or Bluetooth, is reported as unknown.
                    return "?";
                }
            }
        }
        return "-";
    }

    /**
     * Encrypts with AESCrypt using a fixed password. If that throws GeneralSecurityException the
     * text "nothing" is returned, and callers store or send it as is.
     */
    private String encrypt(String message) {

        String encryptedString = "nothing";

        try {
            encryptedString = AESCrypt.encrypt("ENCRYPTION_KEY_PLACEHOLDER", message);
        } catch (GeneralSecurityException e1) {
        }

        return encryptedString;
    }

    /**
     * Reverses encrypt with the same password. Only GeneralSecurityException is caught, and it
     * makes the result "DemoApp"; any other exception reaches the caller.
     */
    private String decrypt(String encryptedString) {

        String actualMessage = "DemoApp";

        try {
            actualMessage = AESCrypt.decrypt("ENCRYPTION_KEY_PLACEHOLDER", encryptedString);
        } catch (GeneralSecurityException e1) {
        }

        return actualMessage;
    }

    /**
     * Finds the first interface whose name equals interfaceName ignoring case, or the first of all
     * interfaces when it is null, and formats its hardware address as colon-separated upper-case
     * hex. Returns "" when there is no match, when the matched interface has no address, or on any
     * exception.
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
                // Stops at the first matching interface, even when it has no hardware address,
                // instead of looking further.
                if (mac==null){
                    return "";

                }
                StringBuilder buf = new StringBuilder();
                for (int idx=0; idx<mac.length; idx++)
                    buf.append(String.format("%02X:", mac[idx]));
                // Drops the trailing colon; an empty address stays "".
                if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
                return buf.toString();
            }
        } catch (Exception ignored) { }
        return "";
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_name);

        progressBar = findViewById(R.id.loading);
        changeNameTitle = findViewById(R.id.textChangeName);
        detailText = findViewById(R.id.textDetail);
        nameText = findViewById(R.id.textName);
        buttonText = findViewById(R.id.textBtn);
        changeButton = findViewById(R.id.btnChange);
        nameInput = findViewById(R.id.name);
        backButton = findViewById(R.id.imgBack);
        errorText = findViewById(R.id.textError);

        // The stored name is kept encrypted, so it must go through decrypt before it is shown.
        SharedPreferences app_settings = getSharedPreferences("user", Context.MODE_PRIVATE);
        String user_name = app_settings.getString("name", "");
        user_name = decrypt(user_name);
        nameText.setText(user_name.toUpperCase());

        Typeface regularFont = Typeface.createFromAsset(getAssets(), "fonts/ProximaRegular.ttf");
        Typeface boldFont = Typeface.createFromAsset(getAssets(), "fonts/ProximaBold.ttf");

        changeNameTitle.setTypeface(regularFont);
        detailText.setTypeface(regularFont);
        nameText.setTypeface(regularFont);
        buttonText.setTypeface(regularFont);
        nameInput.setTypeface(regularFont);
        errorText.setTypeface(regularFont);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Validates the input, then either reports a problem, treats an unchanged name as done, or
        // starts the request and shows the busy state.
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorText.setVisibility(View.GONE);
                // Hides the soft keyboard so the error text or toast is not covered.
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                if (isNetworkConnected()) {

                    String newName = nameInput.getText().toString();

                    // The trimmed length must exceed 2: "Al" is rejected and "Ali" is accepted.
                    // The untrimmed text is what gets compared and sent.
                    if (newName.trim().length() > 2) {

                        SharedPreferences app_settings = getSharedPreferences("user", Context.MODE_PRIVATE);
                        String user_name = app_settings.getString("name", "");
                        user_name = decrypt(user_name);

                        // An unchanged name counts as success without a request: stored "ali" and
                        // input "ALI" show the toast, but the screen stays open and the
                        // preferences are untouched.
                        if (user_name.equalsIgnoreCase(newName)) {
                            Toast.makeText(ChangeName.this, "Name changed successfully!", Toast.LENGTH_SHORT).show();
                        } else {
                            // The button is disabled until a listener re-enables it, which stops a
                            // second submit while one request is in flight.
                            buttonText.setVisibility(View.GONE);
                            progressBar.setVisibility(View.VISIBLE);
                            changeButton.setEnabled(false);

                            // The account code is stored encrypted under "code" and decrypted just
                            // before sending.
                            String user_code = app_settings.getString("code", "");
                            user_code = decrypt(user_code);

                            submitNameChange(user_code, newName);
                        }

                    } else {
                        // Resets the busy views along with the message, so this branch always
                        // leaves the button usable.
                        errorText.setVisibility(View.VISIBLE);
                        errorText.setText("Please insert a valid name");
                        buttonText.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        changeButton.setEnabled(true);
                    }

                } else {
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText("No internet connection");
                    buttonText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    changeButton.setEnabled(true);
                }

            }
        });

        // The spinner and error text start hidden, whatever the layout sets.
        progressBar.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);

    }
}
