/*
 * Lets a user set a new password at the end of a forgot-password flow. It decrypts a code passed
 * in the launching Intent, checks the two password fields on each tap, encrypts the chosen
 * password and posts both to a server along with a set of device details. The click handler calls
 * submitPasswordUpdate only after the network, match, length and encryption checks pass, and it
 * disables the button until a Volley listener answers. On a "success" reply the "forgotPassword"
 * preferences are cleared and the Login activity replaces this one. The static helpers supply the
 * connection type, addresses and screen size used in the post body.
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
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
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

public class CreateNewPasswordForgot extends Activity {
	private final static Pattern ipPattern = Pattern.compile("^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$");
	TextView newPasswordText, descriptionText, errorText, resetButtonText;
	EditText newPasswordInput, confirmPasswordInput;
	RelativeLayout resetButtonLayout;
	ProgressBar progressBar;
	/**
	 * Set to "Tablet" or "Smartphone" by submitPasswordUpdate and read back by the request's
	 * getParams, which runs later when Volley builds the body.
	 */
	String deviceType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_password_forgot);

		newPasswordText = findViewById(R.id.textNewPassword);
		descriptionText = findViewById(R.id.descNewPassword);
		errorText = findViewById(R.id.textError);
		resetButtonText = findViewById(R.id.textResetPasswordBtn);

		newPasswordInput = findViewById(R.id.passwordOne);
		confirmPasswordInput = findViewById(R.id.passwordTwo);

		resetButtonLayout = findViewById(R.id.btnResetPassword);
		progressBar = findViewById(R.id.loading);

		// Decrypted once at creation; a null result from a failed decryption does not stop the
		// screen here but blocks the reset later in the click handler.
		String code = decrypt(getIntent().getStringExtra("code"));

		final Typeface proximaRegular = Typeface.createFromAsset(getAssets(), "fonts/ProximaRegular.ttf");
		final Typeface proximaBold = Typeface.createFromAsset(getAssets(), "fonts/ProximaBold.ttf");

		newPasswordText.setTypeface(proximaBold);
		descriptionText.setTypeface(proximaRegular);
		errorText.setTypeface(proximaBold);
		resetButtonText.setTypeface(proximaBold);
		newPasswordInput.setTypeface(proximaRegular);
		confirmPasswordInput.setTypeface(proximaRegular);

		// The spinner and the error line start hidden; the click handler and both response
		// listeners toggle them against the button label.
		progressBar.setVisibility(View.GONE);
		errorText.setVisibility(View.GONE);

		resetButtonLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears any earlier error and hides the keyboard before checking, so each attempt
				// shows only its own message.
				errorText.setVisibility(View.GONE);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				if (isNetworkConnected()) {
					String passwordOne = newPasswordInput.getText().toString();
					String passwordTwo = confirmPasswordInput.getText().toString();

					// Equality is checked before length, so two different short entries report the
					// mismatch, not the length rule.
					if (!passwordOne.equals(passwordTwo))
					{
						errorText.setVisibility(View.VISIBLE);
						errorText.setText("You password doesn't match");
					}

					else if (passwordOne.trim().length() > 3)
					{
						String encryptedPassword = encrypt(passwordOne);

						// encrypt and decrypt both return null when AESCrypt throws, so either a
						// bad incoming code or a failed encryption stops here without contacting
						// the server.
						if (code == null || encryptedPassword == null) {
							errorText.setVisibility(View.VISIBLE);
							errorText.setText("Unable to reset password. Please try again.");
						}

						else {
							// Swaps the label for the spinner and disables the button so repeated
							// taps cannot queue more requests; both Volley listeners undo this.
							resetButtonText.setVisibility(View.GONE);
							progressBar.setVisibility(View.VISIBLE);
							resetButtonLayout.setEnabled(false);

							SharedPreferences sharedPrefs = getSharedPreferences("forgotPassword", MODE_PRIVATE);
							String email = sharedPrefs.getString("email", "");
							String preCode = sharedPrefs.getString("code", "");

							// The decrypted code travels as the "phone" post field and the
							// encrypted password as "password".
							submitPasswordUpdate(code, encryptedPassword);
						}
					}

					else {
						errorText.setVisibility(View.VISIBLE);
						// Reached when the trimmed password has 3 or fewer characters: " abc "
						// trims to "abc" (3) and lands here, while "abcd" passes.
						errorText.setText("Password must be more than 3 character");
					}
				}

				else {
					errorText.setVisibility(View.VISIBLE);
					errorText.setText("No internet connection!");
				}
			}
		});
	}

	/**
	 * Collects device details into locals, builds the success and error listeners, then queues a
	 * POST whose getParams reads those locals and the deviceType field; the body is built when
	 * Volley asks for it, not during this call.
	 */
	private void submitPasswordUpdate(String phone, String password) {
		final String apiLevel, deviceName, deviceModel, deviceProduct, deviceBoard,
				deviceBootLoader, deviceBrand, deviceDisplay, deviceFingerPrint, deviceHardware,
				deviceHost, deviceManufacturer, buildType,
				deviceUser, deviceLanguage, deviceTimezone, currentDate,
				deviceSize, connectionType;
		String mac_address;


		apiLevel = Build.VERSION.SDK;
                    deviceName = Build.DEVICE;
                    deviceModel = Build.MODEL;
                    deviceProduct = Build.PRODUCT;
                    deviceBoard = Build.BOARD;
                    deviceBootLoader = Build.BOOTLOADER;
                    deviceBrand = Build.BRAND;
                    deviceDisplay = Build.DISPLAY;
                    deviceFingerPrint = Build.FINGERPRINT;
                    deviceHardware = Build.HARDWARE;
                    deviceHost = Build.HOST;
                    deviceManufacturer = Build.MANUFACTURER;
                    buildType = Build.TYPE;
                    deviceUser = Build.USER;
                    deviceLanguage = Locale.getDefault().getDisplayLanguage();

                    TimeZone tz = TimeZone.getDefault();
                    // Produces text of the form "TimeZone   <short name> Timezon id :: <zone id>",
                    // which is sent as device_timezone.
                    deviceTimezone = "TimeZone   " + tz.getDisplayName(false, TimeZone.SHORT) + " Timezon id :: " + tz.getID();
                    
                    getIpAddress(true);
                    currentDate = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

                    // Tries the wlan0 interface first, then eth0, then a fixed fallback string, so
                    // mac_address is never empty when posted.
                    mac_address = getMacAddress("wlan0");
                    if (TextUtils.isEmpty(mac_address)) { mac_address = getMacAddress("eth0"); }
                    if (TextUtils.isEmpty(mac_address)) { mac_address = "DU:MM:YA:DD:RE:SS"; }
                    
                    getScreenSize(CreateNewPasswordForgot.this);
                    connectionType = getConnectionType(CreateNewPasswordForgot.this);

                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);

                    // Each axis in inches is its pixel count divided by its dots per inch; for
                    // example 1080 x 2340 px at 400 dpi gives 2.7 and 5.85 inches, a diagonal of
                    // about 6.44, so the device counts as a Smartphone under the 6.5 inch cutoff.
                    float yInches = dm.heightPixels / dm.ydpi;
                    float xInches = dm.widthPixels / dm.xdpi;
                    double diagonalInches = Math.sqrt(xInches * xInches + yInches * yInches);
                    
                    if (diagonalInches >= 6.5) { 
                                deviceType = "Tablet";
                            } else {
                                deviceType = "Smartphone";
                            }
        

		ApiEndpoints endPoints = new ApiEndpoints();
		String postUrl = "https://www.api-server.example/api/users/update_password.php";

		Listener<String> listener = new Listener<String>() {
			@Override
			public void onResponse(String result) {
				resetButtonText.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				resetButtonLayout.setEnabled(true);

				// The server answers with plain text; only "success" in any letter case counts as
				// done, and any other text is trimmed and shown as the error message.
				if (result.equalsIgnoreCase("success")) {
					SharedPreferences sharedPrefs = getSharedPreferences("forgotPassword", MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPrefs.edit();
					// Clearing the "forgotPassword" preferences ends the flow before Login opens,
					// and finish removes this screen so Back does not return to it.
					editor.clear();
					editor.apply();
					Toast.makeText(CreateNewPasswordForgot.this, "Success, Please login with your new password!", Toast.LENGTH_LONG).show();
					startActivity(new Intent(CreateNewPasswordForgot.this, Login.class));
					finish();
				}

				else
				{
					errorText.setVisibility(View.VISIBLE);
					errorText.setText(result.trim());
				}
			}
		};


		ErrorListener errorListener = new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				resetButtonText.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				resetButtonLayout.setEnabled(true);

				// Each Volley error subclass gets its own toast; any other kind falls through to
				// the error's own message.
				if (error instanceof NoConnectionError) {
					Toast.makeText(CreateNewPasswordForgot.this, "Please check your internet connection!", Toast.LENGTH_LONG).show();
				}

				else if (error instanceof ServerError) {
					Toast.makeText(CreateNewPasswordForgot.this, "Our server is under maintenance! Please try again later.", Toast.LENGTH_LONG).show();
				}

				else if (error instanceof AuthFailureError) {
					Toast.makeText(CreateNewPasswordForgot.this, "Authentication failed!", Toast.LENGTH_LONG).show();
				}

				else if (error instanceof ParseError) {
					Toast.makeText(CreateNewPasswordForgot.this, "Parse error!", Toast.LENGTH_LONG).show();
				}

				else if (error instanceof TimeoutError) {
					Toast.makeText(CreateNewPasswordForgot.this, "Connection timeout! Please try again.", Toast.LENGTH_SHORT).show();
				}

				else {
					Toast.makeText(CreateNewPasswordForgot.this, error.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		};
		
		// Post parameters
		final String device_mac_address = mac_address;
		// Rounds the diagonal down to one decimal: 6.443 becomes 64.43, is floored to 64, then
		// divided back to 6.4 and sent as "6.4 inch".
		deviceSize = String.valueOf(Math.floor(diagonalInches * 10) / 10) + " inch";

		// The anonymous subclass overrides getParams to supply the form fields; mac_address is
		// reassigned above and so cannot be captured directly, which is why it is first copied
		// into device_mac_address.
		StringRequest postRequest = new StringRequest(Request.Method.POST, postUrl, listener, errorListener)
		{
			@Override
			protected Map<String, String> getParams()
			{
				Map<String, String> params = new HashMap<>();
				params.put("phone", phone);
				params.put("password", password);
				
				params.put("connection_type", connectionType);
				params.put("api_level", apiLevel);
				params.put("device_brand", deviceBrand);
				params.put("from_app", "DemoApp");
				params.put("device_model", deviceModel);
				params.put("device_platform", CreateNewPasswordForgot.this.deviceType);
				params.put("device_hardware", deviceHardware);
				params.put("device_manufacturer", deviceManufacturer);
				params.put("device_language", deviceLanguage);
				params.put("device_timezone", deviceTimezone);
				params.put("device_current_time", currentDate);
				params.put("mac_address", device_mac_address);
				params.put("device_size", deviceSize);

				return params;
			}
		};
		// Sets a 60 second initial timeout and one retry; with a backoff multiplier of 1, Volley
		// doubles the timeout to 120 seconds for that retry.
		postRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1));
		// Queued on the shared request queue from AppConfig; Volley delivers the listener
		// callbacks on the main thread, where they update this activity's views.
		AppConfig.getInstance().getRequestQueue(this).add(postRequest);
	}

	/** Method for check if device is connected to Internet */
	private boolean isNetworkConnected() {
		ConnectivityManager con_manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = con_manager.getActiveNetworkInfo();
		// A missing active network and one that is present but not connected both count as
		// offline.
		boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
		return isConnected;
	}
	
	public static boolean isIpAddress(String input) {
		// Requires a whole-string match, so a value with extra text, such as an address followed
		// by a zone suffix, is rejected.
		return ipPattern.matcher(input).matches();
	}
	
	/** Method for get devise screen size in inches */
	public static String getScreenSize(Context context) {
		try {
			// Uses the same inch calculation as submitPasswordUpdate but returns the raw unrounded
			// diagonal as text, or "-1" if reading the metrics throws.
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			float yInches = dm.heightPixels / dm.ydpi;
			float xInches = dm.widthPixels / dm.xdpi;
			double diagonalInches = Math.sqrt(xInches * xInches + yInches * yInches);

			return String.valueOf(diagonalInches);
		}

		catch (Exception e) {
			return "-1";
		}
	}

	/** Method for get internet connection type */
	public static String getConnectionType(Context context) {		
		ConnectivityManager con_manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);		
	    NetworkInfo netInfo = con_manager.getActiveNetworkInfo();		 
	    
	    // Returns "-" with no connected network, "WIFI" for Wi-Fi, a generation label for the
	    // listed mobile subtypes, and "?" for unlisted subtypes or any other network type.
	    if (netInfo != null && netInfo.isConnected()) {
	        if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
	            return "WIFI";
	        }

	        else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
	            switch (netInfo.getSubtype()) {
	                case TelephonyManager.NETWORK_TYPE_1xRTT:
	                case TelephonyManager.NETWORK_TYPE_CDMA:
	                case TelephonyManager.NETWORK_TYPE_EDGE:
	                case TelephonyManager.NETWORK_TYPE_GPRS:
	                case TelephonyManager.NETWORK_TYPE_IDEN:
	                    return "2G";

	                case TelephonyManager.NETWORK_TYPE_EVDO_0:
	                case TelephonyManager.NETWORK_TYPE_EVDO_A:
	                case TelephonyManager.NETWORK_TYPE_EVDO_B:
	                case TelephonyManager.NETWORK_TYPE_EHRPD:
	                case TelephonyManager.NETWORK_TYPE_HSDPA:
	                case TelephonyManager.NETWORK_TYPE_HSPA:
	                case TelephonyManager.NETWORK_TYPE_HSPAP:
	                case TelephonyManager.NETWORK_TYPE_HSUPA:
	                case TelephonyManager.NETWORK_TYPE_UMTS:
	                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
	                    return "3G";

	                case TelephonyManager.NETWORK_TYPE_LTE:
	                case TelephonyManager.NETWORK_TYPE_IWLAN:
	                case 19:
	                    return "4G";

	                default:
	                    return "?";
				}
			}
			 
			else {
	            return "?";
			}
		}
	    else {
	        return "-";
		}
	}
	
	/** Method for get device IP address */
	private static String getIpAddress(boolean useIPv4) {
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

			for (NetworkInterface intf : interfaces) {
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());

				for (InetAddress addr : addrs) {
					// Loopback addresses are skipped; with useIPv4 set, the first address matching
					// ipPattern is returned, otherwise the first non-IPv4 one.
					if (!addr.isLoopbackAddress()) {
						// Upper-casing only changes hex letters and the zone suffix:
						// "fe80::1%wlan0" becomes "FE80::1%WLAN0", and then "FE80::1" once the
						// text from % onward is cut.
						String sAddr = addr.getHostAddress().toUpperCase();
						boolean isIPv4 = isIpAddress(sAddr);
						if (useIPv4) {
							if (isIPv4) {
								return sAddr;
							}
							continue;
						}
						if (!isIPv4) {
							//drop ip6 zone suffix
							int delim = sAddr.indexOf('%');
							return delim < 0 ? sAddr : sAddr.substring(0, delim);
						}
					}
				}
			}
		} catch (Exception ignored) { }

		// Reached when no address fits or the enumeration throws, so callers get "" rather than
		// null.
		return "";
	}

	/** Method for get devise MAC Address */
	@SuppressLint("NewApi")
	private static String getMacAddress(String interfaceName) {
	    try {
	        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	        for (NetworkInterface intf : interfaces) {
	            if (interfaceName != null) {
	                // When a name is given, interfaces with other names are skipped; a null name
	                // takes the first interface listed.
	                if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
	            }
	            byte[] mac = intf.getHardwareAddress();
	            // The first matching interface decides the result: if it has no hardware address,
	            // "" is returned without looking further.
	            if (mac == null) return "";
	            StringBuilder buf = new StringBuilder();
	            // Each byte becomes two upper-case hex digits and a colon, so bytes 0x0A and 0xFF
	            // give "0A:FF:"; the trailing colon is then removed.
	            for (int idx=0; idx<mac.length; idx++)
	                buf.append(String.format("%02X:", mac[idx]));       
	            if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
	            return buf.toString();
	        }
				} catch (Exception ex) { } // exceptions are ignored
				
		// Reached when no interface has that name or when an exception is thrown.
		return "";
	}

	/** Method for encrypt variable */
	private String encrypt(String plainText) {
		String encryptedText = null;

		// Uses AESCrypt with the same fixed password string as decrypt, so values encrypted here
		// can be decrypted by that method; a GeneralSecurityException leaves the result null.
		try { encryptedText = AESCrypt.encrypt("ENCRYPTION_KEY_PLACEHOLDER", plainText); }
		catch (GeneralSecurityException e1) { }

		return encryptedText;
	}
	
	/** Method for decrypt variable */
	private String decrypt(String encryptedText) {
		String decryptedText = null;

		// Returns null when decryption fails with a GeneralSecurityException, and the click
		// handler treats that as an unusable code.
		try { decryptedText = AESCrypt.decrypt("ENCRYPTION_KEY_PLACEHOLDER", encryptedText); }
		catch (GeneralSecurityException e) { }

		return decryptedText;
	}
}
