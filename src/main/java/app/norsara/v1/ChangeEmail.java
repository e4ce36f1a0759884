/*
 * Shows the current e-mail by decrypting the "user" preference "code". On a button press it checks
 * connectivity and the address format, then posts both addresses to the change-email endpoint
 * through the shared Volley queue. While the request runs, the button is disabled and its label
 * swapped for a spinner. Both listeners undo this, so the button can be pressed again after any
 * reply or failure. The stored value is rewritten only when the server answers "sukses", and the
 * same key string is used to decrypt it on open and to encrypt it on success.
 */
package app.norsara.v1;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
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

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Settings → e-mail: sends the stored e-mail with the new one and, on success, stores the new
 * e-mail encrypted under "code", as ChangeName does for the name.
 */
public class ChangeEmail extends Activity {
    ProgressBar progressBar;
    TextView changeEmailTitle, emailText, buttonText, errorText;
    RelativeLayout changeButton;
    EditText emailInput;
    ImageView backButton;

    private static final Pattern EMAIL_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

    /**
     * Returns "nothing" when AESCrypt throws GeneralSecurityException.
     */
    private String encrypt(String message) {
        String encryptedString = "nothing";
        try {
            encryptedString = AESCrypt.encrypt("ENCRYPTION_KEY_PLACEHOLDER", message);
        } catch (GeneralSecurityException ignored) {
        }
        return encryptedString;
    }

    /**
     * Reverses encrypt with the same key string. If decryption throws GeneralSecurityException,
     * the default "DocFinder" is returned and later shown or sent as the e-mail.
     */
    private String decrypt(String encryptedString) {
        String actualMessage = "DocFinder";
        try {
            actualMessage = AESCrypt.decrypt("ENCRYPTION_KEY_PLACEHOLDER", encryptedString);
        } catch (GeneralSecurityException ignored) {
        }
        return actualMessage;
    }

    private void showError(String message) {
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(message);
    }

    /**
     * Disabling the button here blocks a second submit while this request is pending.
     */
    private void submitEmailChange(final String email, final String newEmail) {
        buttonText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        changeButton.setEnabled(false);
        final String connectionType = ChangeName.getConnectionType(this);

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                buttonText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                changeButton.setEnabled(true);
                // The reply must equal "sukses", ignoring case. Any other text is the server's
                // message and is shown inline, leaving the screen open.
                if (response.equalsIgnoreCase("sukses")) {
                    SharedPreferences.Editor editor = getSharedPreferences("user", Context.MODE_PRIVATE).edit();
                    // The new address replaces the encrypted value under "code", which onCreate
                    // and the click handler decrypt as the current e-mail.
                    editor.putString("code", encrypt(newEmail));
                    editor.apply();
                    Toast.makeText(ChangeEmail.this, "Email changed successfully!", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    showError(response);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                changeButton.setEnabled(true);
                buttonText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                // Starts from the error's own message and replaces it for the five known Volley
                // error types; any other type keeps getMessage().
                String message = error.getMessage();
                if (error instanceof NetworkError) message = "Please check your internet connection!";
                else if (error instanceof ServerError) message = "Our server is under maintenance! Please try again later.";
                else if (error instanceof AuthFailureError) message = "Authentication failed!";
                else if (error instanceof ParseError) message = "Parse error!";
                else if (error instanceof TimeoutError) message = "Connection timeout! Please try again.";
                Toast.makeText(ChangeEmail.this, message, Toast.LENGTH_LONG).show();
            }
        };

        // Volley calls getParams to build the form-encoded POST body; the final parameters are
        // captured by this anonymous subclass.
        StringRequest volleyRequest = new StringRequest(Request.Method.POST, new ApiEndpoints().changeEmailUrl, responseListener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("email", email);
                map.put("new_email", newEmail);
                map.put("connection_type", connectionType);
                map.put("api_level", Build.VERSION.SDK);
                map.put("from_app", "DocFinder");
                map.put("device_brand", Build.BRAND);
                map.put("device_model", Build.MODEL);
                map.put("device_manufacturer", Build.MANUFACTURER);
                map.put("device_language", Locale.getDefault().getDisplayLanguage());
                return map;
            }
        };
        // The first attempt times out after 60 seconds, with one retry. With a backoff multiplier
        // of 1.0, Volley adds the current timeout to itself, so the retry waits up to 120 seconds.
        volleyRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0F));
        AppConfig.getInstance().getRequestQueue(this).add(volleyRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_email);

        progressBar = findViewById(R.id.loading);
        changeEmailTitle = findViewById(R.id.textChangeEmail);
        emailText = findViewById(R.id.textEmail);
        buttonText = findViewById(R.id.textBtn);
        errorText = findViewById(R.id.textError);
        changeButton = findViewById(R.id.btnChange);
        emailInput = findViewById(R.id.email);
        backButton = findViewById(R.id.imgBack);

        // A missing "code" entry yields "", which decrypt then receives as its input.
        emailText.setText(decrypt(getSharedPreferences("user", Context.MODE_PRIVATE).getString("code", "")));

        Typeface regularFont = Typeface.createFromAsset(getAssets(), "fonts/ProximaRegular.ttf");
        // EditText extends TextView, so the input field takes the same font in this loop.
        for (TextView view : new TextView[]{changeEmailTitle, emailText, buttonText, errorText, emailInput}) {
            view.setTypeface(regularFont);
        }
        // The spinner and error text start hidden; they appear only while sending or after a
        // failed check.
        progressBar.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears an earlier error so that only the message from this press is visible.
                errorText.setVisibility(View.GONE);
                String newEmail = emailInput.getText().toString().trim();
                // Connectivity is checked before the format, so with no network the user sees only
                // the connection message.
                NetworkInfo ni = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                if (ni == null || !ni.isConnected()) {
                    showError("No internet connection");
                } else if (!EMAIL_PATTERN.matcher(newEmail).matches()) {
                    showError("Please insert a valid email");
                } else {
                    // The current address is decrypted again at click time rather than taken from
                    // emailText.
                    submitEmailChange(decrypt(getSharedPreferences("user", Context.MODE_PRIVATE).getString("code", "")), newEmail);
                }
            }
        });
    }
}
