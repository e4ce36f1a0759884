/*
 * Opening screen that links to the Login activity, opens the terms and privacy pages in a browser,
 * and starts AccountKit phone verification for registering or resetting a password. onCreate binds
 * the views, applies the two fonts and wires the listeners. The register and forgot buttons launch
 * AccountKit with request codes 999 and 888, and onActivityResult routes on that code the same way
 * Login does.
 */
package app.norsara.v1;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;

public class MainStart extends Activity {

    /**
     * Bound in onCreate; the text views for the terms notice are kept only as locals there, since
     * nothing else uses them.
     */
    TextView titleView;
    TextView descriptionView;
    Button loginButton;
    Button registerButton;
    Button forgotButton;

    //AccountKit
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Code 999 leads to Register and 888 to CheckPhoneNumberReset, but only when AccountKit
        // reports neither an error nor a cancel; those two cases show a toast and leave the user
        // here. Any other request code is ignored.
        super.onActivityResult(requestCode, resultCode, data);
        final Intent nextScreen;
        AccountKitLoginResult getResult;
        String showToastError;

        if (requestCode == 999) {
            // The result is read from the extra key AccountKit uses for its login result.
            getResult = data.getParcelableExtra("account_kit_log_in_result");
            if (getResult.getError() != null) {
                showToastError = getResult.getError().getErrorType().getMessage();
                Toast.makeText(MainStart.this, showToastError, Toast.LENGTH_SHORT).show();
            } else if (getResult.wasCancelled()) {showToastError = "Please insert your phone number!";
                Toast.makeText(MainStart.this, showToastError, Toast.LENGTH_SHORT).show();
            } else {
                nextScreen = new Intent(MainStart.this, Register.class);
                startActivity(nextScreen);
            }
        } else if (requestCode == 888) {
            getResult = data.getParcelableExtra("account_kit_log_in_result");
            if (getResult.getError() != null) {
                showToastError = getResult.getError().getErrorType().getMessage();
                Toast.makeText(MainStart.this, showToastError, Toast.LENGTH_SHORT).show();
            } else if (getResult.wasCancelled()) {showToastError = "Please insert your phone number!";
                Toast.makeText(MainStart.this, showToastError, Toast.LENGTH_SHORT).show();
            } else {
                nextScreen = new Intent(MainStart.this, CheckPhoneNumberReset.class);
                startActivity(nextScreen);
            }
        }
    }
    //AccountKit
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_start);

        //Menghubungkan komponen
        titleView = findViewById(R.id.textNorsara);
        descriptionView = findViewById(R.id.descNorsara);
        loginButton = findViewById(R.id.btnLogin);
        registerButton = findViewById(R.id.btnRegister);
        forgotButton = findViewById(R.id.btnForgot);
        TextView byClickingText = findViewById(R.id.byClikcing);
        TextView termsText = findViewById(R.id.terms);
        TextView andText = findViewById(R.id.and);
        TextView privacyText = findViewById(R.id.privacy);

        //Font
        Typeface PROXIMA = Typeface.createFromAsset(getAssets(), "fonts/ProximaRegular.ttf");
        Typeface PROXIMA_BOLD = Typeface.createFromAsset(getAssets(), "fonts/ProximaBold.ttf");

        //Mengatur font
        titleView.setTypeface(PROXIMA_BOLD);
        descriptionView.setTypeface(PROXIMA);
        loginButton.setTypeface(PROXIMA);
        registerButton.setTypeface(PROXIMA);
        forgotButton.setTypeface(PROXIMA);
        byClickingText.setTypeface(PROXIMA);
        termsText.setTypeface(PROXIMA);
        andText.setTypeface(PROXIMA);
        privacyText.setTypeface(PROXIMA);

        // Both legal links hand the URL to whichever app handles ACTION_VIEW, usually a browser.
        termsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent openTerms = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://www.pagepal.example/terms"));
                startActivity(openTerms);
            }
        });

        privacyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent openPrivacy = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://www.pagepal.example/privacy"));
                startActivity(openPrivacy);
            }
        });

        // Login is started without finishing this screen, so Back from Login returns here.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent goToLogin = new Intent(MainStart.this, Login.class);
                startActivity(goToLogin);
            }
        });

        //AccountKit
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final Intent intent = new Intent(MainStart.this, AccountKitActivity.class);
                final AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder =
                        new AccountKitConfiguration.AccountKitConfigurationBuilder(LoginType.PHONE, AccountKitActivity.ResponseType.TOKEN);
                intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, configurationBuilder.build());
        startActivityForResult(intent, 999);
            }});

        //AccountKit
        forgotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final Intent intent = new Intent(MainStart.this, AccountKitActivity.class);
                final AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder =
                        new AccountKitConfiguration.AccountKitConfigurationBuilder(LoginType.PHONE, AccountKitActivity.ResponseType.TOKEN);
                intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, configurationBuilder.build());
                // Code 888 tells onActivityResult to continue to the password-reset screen instead
                // of registration.
                startActivityForResult(intent, 888);
            }});
    }
}
