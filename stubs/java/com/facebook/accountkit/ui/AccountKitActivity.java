// Stand-in for the phone sign-in service's screen: a phone-number field and a button. It verifies
// nothing remotely: an empty field answers an error, Back answers cancelled, any number succeeds
// and becomes AccountKit's current account.
package com.facebook.accountkit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;

/**
 * Shows a phone field and Next button, then finishes with an AccountKitLoginResult under
 * RESULT_KEY: RESULT_CANCELED only on Back, RESULT_OK otherwise, even for the empty-field error.
 */
public class AccountKitActivity extends Activity {
    public static final String ACCOUNT_KIT_ACTIVITY_CONFIGURATION = "AccountKitConfiguration";
    static final String RESULT_KEY = "account_kit_log_in_result";

    public enum ResponseType {
        CODE, TOKEN
    }

    EditText phoneInput;

    /**
     * Unlike the real screen, this stub never reads the ACCOUNT_KIT_ACTIVITY_CONFIGURATION extra.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        phoneInput = new EditText(this);
        phoneInput.setHint("Phone number");
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        Button nextButton = new Button(this);
        nextButton.setText("Next");
        layout.addView(phoneInput);
        layout.addView(nextButton);
        setContentView(layout);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = phoneInput.getText().toString().trim();
                if (phone.length() == 0) {
                    answer(new AccountKitLoginResult(new AccountKitError(AccountKitError.Type.INVALID_PHONE_NUMBER), false));
                } else {
                    AccountKit.setVerifiedPhoneNumber(phone);
                    answer(new AccountKitLoginResult(null, false));
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        answer(new AccountKitLoginResult(null, true));
    }

    private void answer(AccountKitLoginResult result) {
        setResult(result.wasCancelled() ? RESULT_CANCELED : RESULT_OK, new Intent().putExtra(RESULT_KEY, result));
        finish();
    }
}
