// Stand-in for the phone sign-in service's entry point (the real service can't be had here).
// It keeps the number that AccountKitActivity last verified in this process.
package com.facebook.accountkit;

public final class AccountKit {
    private static Account currentAccount;

    private AccountKit() {
    }

    public static void setVerifiedPhoneNumber(String phoneNumber) {
        currentAccount = new Account(new PhoneNumber(phoneNumber));
    }

    /** Hands the verified account to the callback, or an error when no number was verified. */
    public static void getCurrentAccount(AccountKitCallback<Account> callback) {
        if (currentAccount == null) {
            callback.onError(new AccountKitError(AccountKitError.Type.LOGIN_INVALIDATED));
        } else {
            callback.onSuccess(currentAccount);
        }
    }
}
