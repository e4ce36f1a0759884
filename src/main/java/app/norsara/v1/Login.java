/*
 * Signs a user in with email and password, and starts AccountKit phone verification for
 * registering or resetting a password. A tap on the login layout validates the fields, encrypts
 * the password and calls requestLogin. requestLogin collects a snapshot of the device and posts it
 * with the credentials through the shared Volley queue. On success its listener stores the
 * encrypted user fields in SharedPreferences and replaces the task with MainActivity; on failure
 * the listeners restore the button and show a message. The register and forgot buttons launch
 * AccountKit with request codes 999 and 888, and onActivityResult uses that code to pick the next
 * screen.
 */
package app.norsara.v1;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.Button;
import android.widget.EditText;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity {

    /**
     * View references bound in onCreate; the click listeners and the Volley callbacks all read
     * them, so onCreate must run before any of them fires.
     */
    TextView titleView;
    TextView descriptionView;
    TextView loginButtonText;
    TextView errorText;
    EditText emailField;
    EditText passwordField;
    RelativeLayout loginLayout;
    ProgressBar loadingBar;
    Button registerButton;
    Button forgotButton;

    /**
     * Set by requestLogin from the screen diagonal and read later, when Volley calls getParams to
     * build the request body.
     */
    String deviceType;

    /**
     * Returns "WIFI" for Wi-Fi, a generation label chosen from the mobile subtype, "?" for other
     * transports or unlisted subtypes, and "-" when there is no connected active network. For
     * example, an EDGE subtype gives "2G", HSPAP gives "3G" and LTE gives "4G".
     */
    public static String getConnectionType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return "WIFI";
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                int connectionClass =  networkInfo.getSubtype();
                switch (connectionClass) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return "2G";
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                        return "3G";
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_IWLAN:
                    case TelephonyManager.NETWORK_TYPE_LTE_CA:
                        return "4G";
                    default:
                        return "?";
                }
            } else {
                return "?";
            }
        } else return "-";
    }

    private static final Pattern ipPattern = Pattern.compile(
            "^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$");
    /**
     * Walks the interfaces in the order the system lists them and skips loopback addresses. With
     * useIPv4 it returns the first address that matches ipPattern; otherwise it returns the first
     * address that does not match, with any zone suffix after '%' cut off, so "FE80::1%WLAN0"
     * becomes "FE80::1". It returns "" when nothing fits or when any exception is thrown.
     */
    private static String getLocalIpAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        // Upper-casing only changes IPv6 hex digits and zone names; IPv4 text
                        // passes through unchanged, so the pattern check still works.
                        String sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = isValidIp(sAddr);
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
        } catch (Exception ignored) { }
        return "";
    }

    /**
     * Copies every device detail into final locals first, because the anonymous request reads them
     * only later, when Volley calls getParams. The click handler passes in a password that is
     * already encrypted and has already put the button into its loading state; both listeners
     * below undo that state.
     */
    private void requestLogin(final String email, final String password) {

        //Login ke server
        //Membuat request bundle untuk login ke server
        final String deviceSDK = Build.VERSION.SDK;
        final String deviceModel = Build.MODEL;
        final String deviceBrand = Build.BRAND;
        final String deviceHardware = Build.HARDWARE;
        final String deviceManufacturer = Build.MANUFACTURER;
        // The language name in the current locale, for example "English".
        final String deviceLanguage = Locale.getDefault().getDisplayLanguage();
        TimeZone deviceTimeZone = TimeZone.getDefault();
        // Joins the short zone name and the zone ID into one labelled string, for example a short
        // name such as "GMT" followed by an ID such as "Europe/London".
        final String deviceTimezone = "TimeZone   " + deviceTimeZone.getDisplayName(false, TimeZone.SHORT)+" Timezon id :: " +deviceTimeZone.getID();
        final String deviceIP = getLocalIpAddress(true);
        // Formatted with the default locale's date-time style, so the text varies from device to
        // device.
        final String currentTime = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

        // Tries wlan0 first, then eth0, then the fixed literal, so mac_address is never sent
        // empty.
        String getMac = getMacAddress("wlan0");//getting WiFi device mac address
        if(TextUtils.isEmpty(getMac))
            getMac = getMacAddress("eth0");//if unable to get wlan0 devcie address, try getting eth0 device address
        if(TextUtils.isEmpty(getMac))//in case if unable to get
            getMac = "DU:MM:YA:DD:RE:SS";
        final String deviceMac = getMac;
        final String connectionType = getConnectionType(this);

        // Physical width and height in inches are pixels divided by dpi on each axis, and the
        // diagonal is their hypotenuse. For 1080x1920 at 420 dpi: x = 2.571, y = 4.571, diagonal ≈
        // 5.245, so the device is a "Smartphone"; 6.5 inches or more gives "Tablet".
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The int pixel count divided by the float dpi gives a float, so the fraction of an inch
        // is kept.
        float y = dm.heightPixels / dm.ydpi;
        float x = dm.widthPixels / dm.xdpi;
        final double screenInches = Math.sqrt(x * x + y * y);// Result is diameter in inches
        if(screenInches >= 6.5D)
            deviceType = "Tablet";
        else deviceType = "Smartphone";

        //Membuat link server untuk request JSON
        String url = "https://www.pagepal.example/api/users/login.php";
        // Volley delivers both listeners on the main thread, so they can update the views
        // directly.
        StringRequest login = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(loginLayout.getWindowToken(), 0);

                // The loading state is undone before parsing, so the button comes back even when
                // the reply is malformed.
                loginLayout.setEnabled(true);
                loginButtonText.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.GONE);
                try {
                    // status and detail are read first; the user fields only on success, so a
                    // failure reply without them still shows its detail.
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.getString("status");
                    String detail = jsonObject.getString("detail");

                    // The status is compared ignoring case, so "Success" and "SUCCESS" also count.
                    if (status.equalsIgnoreCase("success")){
                        String username = jsonObject.getString("name");
                        String emailAddress = jsonObject.getString("email");
                        String userCode = jsonObject.getString("user_code");
                        //Simpan data user ke SharedPreferences
                        SharedPreferences userSettings = getSharedPreferences("user", Context.MODE_PRIVATE);
                        SharedPreferences.Editor user = userSettings.edit();
                        user.putString("code", encryptValue(emailAddress));
                        user.putString("name", encryptValue(username));
                        user.putString("user_code", encryptValue(userCode));
                        user.apply();
                        //Menuju ke Main Activity
                        Intent goToMainActivity = new Intent(Login.this, MainActivity.class);
                        // Together with finish(), these flags clear the task, so Back from
                        // MainActivity does not return to Login.
                        goToMainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        goToMainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(goToMainActivity);
                        //Selesai
                        finish();
                    }else {
                        // On any non-success status, the server's detail text is shown inline
                        // under the form.
                        errorText.setVisibility(View.VISIBLE);
                        errorText.setText(detail);
                    }
                } catch (JSONException error) {
                    // A malformed reply, or one missing a field, is only logged: the button is
                    // already restored, but no message appears.
                    error.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The same restore as in the success path, so the user can tap again.
                loginLayout.setEnabled(true);
                loginButtonText.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.GONE);
                Toast errorNotification;
                // The message is chosen by Volley error subclass. NoConnectionError is a
                // NetworkError, so it takes the first branch. Any other type shows the error's own
                // message.
                if (error instanceof NetworkError)
                    errorNotification = Toast.makeText(Login.this, "Please check your internet connection!", Toast.LENGTH_LONG);
                else if (error instanceof ServerError)
                    errorNotification = Toast.makeText(Login.this, "Our server is under maintenance! Please try again later.", Toast.LENGTH_LONG);
                else if (error instanceof AuthFailureError)
                    errorNotification = Toast.makeText(Login.this, "Authentication failed!", Toast.LENGTH_LONG);
                else if (error instanceof ParseError)
                    errorNotification = Toast.makeText(Login.this, "Parse error!", Toast.LENGTH_LONG);
                else if (error instanceof TimeoutError)
                    errorNotification = Toast.makeText(Login.this, "Connection timeout! Please try again.", Toast.LENGTH_SHORT);
                else errorNotification = Toast.makeText(Login.this, error.getMessage(), Toast.LENGTH_LONG);
                errorNotification.show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> bundle = new HashMap<>();
                bundle.put("email", email);
                bundle.put("password", password);
                bundle.put("connection_type", connectionType);
                bundle.put("api_level", deviceSDK);
                bundle.put("from_app", "Pagepal");
                bundle.put("device_brand", deviceBrand);
                bundle.put("device_model", deviceModel);
                bundle.put("device_platform", deviceType);
                bundle.put("device_hardware", deviceHardware);
                bundle.put("device_manufacturer", deviceManufacturer);
                bundle.put("device_language", deviceLanguage);
                bundle.put("device_timezone", deviceTimezone);
                bundle.put("device_current_time", currentTime);
                bundle.put("mac_address", deviceMac);

                // The diagonal cut to one decimal: 5.245... gives "5.2 inch", and 10.1...
                // gives "10.1 inch".
                bundle.put("device_size", String.valueOf(Math.floor(screenInches * 10) / 10)+" inch");

                return bundle;
            }
        };
        // Sets a 60000 ms timeout, one retry and a multiplier of 1.0. DefaultRetryPolicy adds
        // timeout × multiplier on each retry, so the second attempt waits up to 120000 ms.
        login.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0F));
        // The queue comes from the AppConfig singleton, so this request shares it with the app's
        // other Volley calls.
        AppConfig.getInstance().getRequestQueue(this).add(login);
    }

    /**
     * True only for an active network that reports itself connected, the same test
     * getConnectionType makes before it returns anything but "-".
     */
    private boolean isNetworkConnected() {
        ConnectivityManager connectionManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Tells getLocalIpAddress whether an address is IPv4.
     */
    public static boolean isValidIp(String text) {
        return ipPattern.matcher(text).matches();
    }

    //Melakukan enkripsi nilai
    private String encryptValue(String value){
        // Encrypts with AESCrypt under a fixed key string. If a GeneralSecurityException occurs,
        // the initial string is returned instead. Used both for the password sent to the server
        // and for the fields stored in prefs.
        String encryptedValue = "nothing";
        try {
            String key = "ENCRYPTION_KEY_PLACEHOLDER";
            encryptedValue = AESCrypt.encrypt(key, value);
        } catch (GeneralSecurityException ignored) {}
        return encryptedValue;
    }

    /**
     * Looks only at the first interface whose name equals interfaceName, ignoring case (any
     * interface when the name is null). It formats the MAC address as colon-separated upper-case
     * hex pairs and drops the trailing colon. A byte of -1 prints as "FF", because the formatter
     * treats a negative byte as unsigned. It returns "" when no interface matches or an exception
     * is thrown.
     */
    @SuppressLint("NewApi")
    private static String getMacAddress(String interfaceName) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if(interfaceName != null) {
                    if(!intf.getName().equalsIgnoreCase(interfaceName)) continue;

                }
                byte[] mac = intf.getHardwareAddress();
                // With no hardware address, the method returns "" at once instead of checking
                // further interfaces, so the caller moves on to its next fallback.
                if(mac == null) return "";
                StringBuilder buf = new StringBuilder();
                for(int idx = 0; idx < mac.length; idx++)
                    buf.append(String.format("%02X:", mac[idx]));
                if(buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        }  catch(Exception ignored) {}
        return "";
    }

    public boolean isValidEmail(String email) {
        Pattern emailNamePtrn = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
        Matcher mtch = emailNamePtrn.matcher(email);
        return mtch.matches();
    }
    // AccountKit
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 999 comes from the register button and 888 from the forgot button. Each
        // branch reads the AccountKit result: an error shows its type's message, a cancel shows a
        // prompt, and success starts Register or CheckPhoneNumberReset while Login stays on the
        // stack. Any other request code is ignored.
        super.onActivityResult(requestCode, resultCode, data);
        final Intent nextScreen;
        AccountKitLoginResult getResult;
        String showToastError;

        if (requestCode == 999) {
            getResult = data.getParcelableExtra("account_kit_log_in_result");
            if (getResult.getError() != null) {
                showToastError = getResult.getError().getErrorType().getMessage();
                Toast.makeText(Login.this, showToastError, Toast.LENGTH_SHORT).show();
            } else if (getResult.wasCancelled()) {showToastError = "Please insert your phone number!";
                Toast.makeText(Login.this, showToastError, Toast.LENGTH_SHORT).show();
            } else {
                nextScreen = new Intent(Login.this, Register.class);
                startActivity(nextScreen);
            }
        } else if (requestCode == 888) {
            getResult = data.getParcelableExtra("account_kit_log_in_result");
            if (getResult.getError() != null) {
                showToastError = getResult.getError().getErrorType().getMessage();
                Toast.makeText(Login.this, showToastError, Toast.LENGTH_SHORT).show();
            } else if (getResult.wasCancelled()) {showToastError = "Please insert your phone number!";
                Toast.makeText(Login.this, showToastError, Toast.LENGTH_SHORT).show();
            } else {
                nextScreen = new Intent(Login.this, CheckPhoneNumberReset.class);
                startActivity(nextScreen);
            }
        }
    }
    // AccountKit
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must be bound before fonts and listeners are set, since every later step uses
        // these fields.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        //Menghubungkan komponen
        titleView = findViewById(R.id.textWelcome);
        descriptionView = findViewById(R.id.descWelcome);
        loginButtonText = findViewById(R.id.textLoginBtn);
        emailField = findViewById(R.id.email);
        passwordField = findViewById(R.id.password);
        loginLayout = findViewById(R.id.btnLogin);
        loadingBar = findViewById(R.id.loading);
        errorText = findViewById(R.id.textError);
        registerButton = findViewById(R.id.btnRegister);
        forgotButton = findViewById(R.id.btnForgot);

        //Font
        Typeface PROXIMA = Typeface.createFromAsset(getAssets(), "fonts/ProximaRegular.ttf");
        Typeface PROXIMA_BOLD = Typeface.createFromAsset(getAssets(), "fonts/ProximaBold.ttf");

        //Mengatur font
        titleView.setTypeface(PROXIMA_BOLD);
        descriptionView.setTypeface(PROXIMA);
        loginButtonText.setTypeface(PROXIMA_BOLD);
        emailField.setTypeface(PROXIMA);
        passwordField.setTypeface(PROXIMA);
        errorText.setTypeface(PROXIMA_BOLD);
        registerButton.setTypeface(PROXIMA);
        forgotButton.setTypeface(PROXIMA);

        //Secara default progressbar akan disembunyikan
        loadingBar.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);

        //AccountKit
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final Intent intent = new Intent(Login.this, AccountKitActivity.class);
                final AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder =
                        new AccountKitConfiguration.AccountKitConfigurationBuilder(LoginType.PHONE, AccountKitActivity.ResponseType.TOKEN);
                intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, configurationBuilder.build());
        startActivityForResult(intent, 999);
            }});

        //AccountKit
        forgotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final Intent intent = new Intent(Login.this, AccountKitActivity.class);
                final AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder =
                        new AccountKitConfiguration.AccountKitConfigurationBuilder(LoginType.PHONE, AccountKitActivity.ResponseType.TOKEN);
                intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, configurationBuilder.build());
                // Code 888 tells onActivityResult to continue to the password-reset screen.
                startActivityForResult(intent, 888);
            }});

        // The checks run in order (network, then password, then email), so only the first failing
        // message appears. A password must be over 3 characters once trimmed: " abc " fails and
        // "abcd" passes. On success the button is disabled and the spinner shown until one of
        // requestLogin's listeners restores them.
        loginLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

                errorText.setVisibility(View.GONE);
                if(isNetworkConnected()) {
                    String email = emailField.getText().toString();
                    String password = passwordField.getText().toString();
                    if (password.trim().length() > 3 ) {
                        if (isValidEmail(email)) {
                            loginLayout.setEnabled(false);
                            loginButtonText.setVisibility(View.GONE);
                            loadingBar.setVisibility(View.VISIBLE);
                            // The encrypted text, not the typed password, is what goes out as the
                            // "password" parameter.
                            password = encryptValue(password);
                            requestLogin(email, password);
                        } else {
                            errorText.setVisibility(View.VISIBLE);
                            errorText.setText("Please insert a valid email!");
                        }
                    } else {
                        errorText.setVisibility(View.VISIBLE);
                        errorText.setText("Please insert a valid password!");
                    }
                } else {
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText("No internet connection!");
                }
            }
        });
    }
}
