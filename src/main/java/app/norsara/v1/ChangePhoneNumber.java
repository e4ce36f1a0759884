/*
 * Runs without user input. onCreate asks Account Kit for the signed-in account and shows its
 * number. Only if a network is connected does it decrypt the stored e-mail and post both to the
 * change-phone endpoint. A "sukses" reply closes the screen with a toast; any other reply, request
 * failure or Account Kit error ends in showError, leaving the screen open. Apart from Volley's
 * single retry, nothing resubmits, so reopening the screen is what sends again.
 */
package app.norsara.v1;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitCallback;
import com.facebook.accountkit.AccountKitError;
import com.scottyab.aescrypt.AESCrypt;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

/**
 * Settings → phone, after the phone sign-in: sends the stored e-mail with the verified number.
 */
public class ChangePhoneNumber extends Activity {
    TextView phoneText, errorText;
    ProgressBar progressBar;

    /**
     * Also hides the spinner, since every path that ends the flow without finishing goes through
     * here.
     */
    private void showError(String message) {
        progressBar.setVisibility(View.GONE);
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(message);
    }

    private void submitPhoneChange(final String email, final String phone) {
        StringRequest request = new StringRequest(Request.Method.POST, new ApiEndpoints().changePhoneUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The reply is trimmed before the case-insensitive comparison, so a reply
                        // with surrounding whitespace or a newline still counts as success.
                        if (response.trim().equalsIgnoreCase("sukses")) {
                            Toast.makeText(ChangePhoneNumber.this, "Phone number changed successfully!", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            showError(response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Every Volley failure, including server and timeout errors, shows the
                        // same connection message.
                        showError("Please check your internet connection!");
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Only the decrypted e-mail and the new number are posted, with none of the device
                // fields that ChangeEmail sends.
                Map<String, String> params = new HashMap<>();
                params.put("email", email);
                params.put("new_phone", phone);
                return params;
            }
        };
        // Same policy as the other forms: a 60-second first timeout, then one retry at 120
        // seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0F));
        AppConfig.getInstance().getRequestQueue(this).add(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_number);
        phoneText = findViewById(R.id.textPhone);
        errorText = findViewById(R.id.textError);
        progressBar = findViewById(R.id.loading);
        errorText.setVisibility(View.GONE);

        AccountKit.getCurrentAccount(new AccountKitCallback<Account>() {
            @Override
            public void onSuccess(Account account) {
                // The number comes from the account's phone number object via toString, and the
                // same string is both displayed and posted.
                String phone = account.getPhoneNumber().toString();
                phoneText.setText(phone);
                NetworkInfo ni = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                // Checked after the number is shown, so the user sees the number even when
                // offline.
                if (ni == null || !ni.isConnected()) {
                    showError("No internet connection!");
                    return;
                }
                // Stays "DocFinder" if decryption throws; otherwise it is the e-mail in the same
                // "code" entry that ChangeEmail rewrites.
                String email = "DocFinder";
                try {
                    email = AESCrypt.decrypt("ENCRYPTION_KEY_PLACEHOLDER", getSharedPreferences("user", Context.MODE_PRIVATE).getString("code", ""));
                } catch (GeneralSecurityException ignored) {
                }
                submitPhoneChange(email, phone);
            }

            @Override
            public void onError(AccountKitError error) {
                // Shows the message of the Account Kit error type rather than the error's own
                // text.
                showError(error.getErrorType().getMessage());
            }
        });
    }
}
