/*
 * onCreate binds the views, sets fonts, and asks Account Kit for the signed-in account, whose
 * number is kept in the phone field and shown. A button press clears the old error, then checks
 * connectivity, name, e-mail and password in that order, showing the first failure inline. Only if
 * all pass does submitRegister post the form, with the password already encrypted. During the
 * request the button is disabled and its label replaced by the spinner; both listeners restore
 * them, so a failed attempt can be resent.
 */
package app.norsara.v1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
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
import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitCallback;
import com.facebook.accountkit.AccountKitError;
import com.scottyab.aescrypt.AESCrypt;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Registration after the phone sign-in: the verified phone number with a name, an e-mail and a
 * password, which is sent encrypted as Login sends it. On success Login opens.
 */
public class Register extends Activity {
    TextView titleText, phoneText, buttonText, errorText;
    EditText nameInput, emailInput, passwordInput;
    RelativeLayout registerButton;
    ProgressBar progressBar;
    /**
     * Starts empty and is set only by the Account Kit success callback. getParams reads this
     * field, not a copy, so it sends whatever value the field holds when the body is built.
     */
    String phone = "";

    private static final Pattern EMAIL_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

    /**
     * Returns "nothing" if AESCrypt throws GeneralSecurityException, and that string is then sent
     * as the password.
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
     * True only when an active network exists and reports itself connected; a null network info
     * counts as offline.
     */
    private boolean isNetworkConnected() {
        NetworkInfo ni = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /**
     * Unlike showError in ChangePhoneNumber, this leaves the spinner as it is; the listeners
     * handle the spinner.
     */
    private void showError(String message) {
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(message);
    }

    private void submitRegister(final String name, final String email, final String password) {
        buttonText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        registerButton.setEnabled(false);
        // Read once, before the request is queued, and captured for getParams.
        final String connectionType = ChangeName.getConnectionType(this);

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                buttonText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                registerButton.setEnabled(true);
                // A trimmed, case-insensitive match on "sukses"; any other reply is shown inline
                // as the server's message.
                if (response.trim().equalsIgnoreCase("sukses")) {
                    Toast.makeText(Register.this, "Registration successful! Please login.", Toast.LENGTH_SHORT).show();
                    // Login is started before finish, so this screen leaves the back stack and
                    // Back from Login does not return here.
                    startActivity(new Intent(Register.this, Login.class));
                    finish();
                } else {
                    showError(response);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                buttonText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                registerButton.setEnabled(true);
                // Begins with the error's own message and replaces it for the five known Volley
                // error types; any other type keeps it.
                String message = error.getMessage();
                if (error instanceof NetworkError) message = "Please check your internet connection!";
                else if (error instanceof ServerError) message = "Our server is under maintenance! Please try again later.";
                else if (error instanceof AuthFailureError) message = "Authentication failed!";
                else if (error instanceof ParseError) message = "Parse error!";
                else if (error instanceof TimeoutError) message = "Connection timeout! Please try again.";
                Toast.makeText(Register.this, message, Toast.LENGTH_LONG).show();
            }
        };

        StringRequest request = new StringRequest(Request.Method.POST, new ApiEndpoints().registerUrl, responseListener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("phone", phone);
                map.put("name", name);
                map.put("email", email);
                map.put("password", password);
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
        // A 60-second first timeout and one retry, which Volley gives 120 seconds because the
        // backoff multiplier is 1.0.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0F));
        AppConfig.getInstance().getRequestQueue(this).add(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);

        titleText = findViewById(R.id.textRegister);
        phoneText = findViewById(R.id.textPhone);
        buttonText = findViewById(R.id.textBtn);
        errorText = findViewById(R.id.textError);
        nameInput = findViewById(R.id.name);
        emailInput = findViewById(R.id.email);
        passwordInput = findViewById(R.id.password);
        registerButton = findViewById(R.id.btnRegister);
        progressBar = findViewById(R.id.loading);

        Typeface regularFont = Typeface.createFromAsset(getAssets(), "fonts/ProximaRegular.ttf");
        Typeface boldFont = Typeface.createFromAsset(getAssets(), "fonts/ProximaBold.ttf");
        titleText.setTypeface(boldFont);
        buttonText.setTypeface(boldFont);
        // EditText is a TextView, so the three inputs share this loop with the labels.
        for (TextView view : new TextView[]{phoneText, errorText, nameInput, emailInput, passwordInput}) {
            view.setTypeface(regularFont);
        }
        // The spinner and error text start hidden and appear only while sending or after a failed
        // check.
        progressBar.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);

        AccountKit.getCurrentAccount(new AccountKitCallback<Account>() {
            @Override
            public void onSuccess(Account account) {
                // Stores the number for getParams before showing it.
                phone = account.getPhoneNumber().toString();
                phoneText.setText(phone);
            }

            @Override
            public void onError(AccountKitError error) {
                // An Account Kit failure is shown inline but does not disable the register button.
                showError(error.getErrorType().getMessage());
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorText.setVisibility(View.GONE);
                String name = nameInput.getText().toString().trim();
                String email = emailInput.getText().toString().trim();
                // The password is not trimmed before sending; only its length check uses the
                // trimmed value.
                String password = passwordInput.getText().toString();
                if (!isNetworkConnected()) {
                    showError("No internet connection!");
                } else if (name.length() <= 2) {
                    showError("Please insert a valid name");
                } else if (!EMAIL_PATTERN.matcher(email).matches()) {
                    showError("Please insert a valid email!");
                } else if (password.trim().length() <= 3) {
                    showError("Please insert a valid password!");
                } else {
                    // The password is encrypted here, so getParams receives ciphertext rather than
                    // the typed text.
                    submitRegister(name, email, encrypt(password));
                }
            }
        });
    }
}
