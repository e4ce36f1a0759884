// Stand-in for the phone sign-in service's error: a type with its message.
package com.facebook.accountkit;

/**
 * Holds only an error type, whose enum constant carries a fixed message.
 */
public final class AccountKitError {
    public enum Type {
        INVALID_PHONE_NUMBER("Please enter a valid phone number"),
        LOGIN_INVALIDATED("No verified phone number");

        private final String message;

        Type(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    private final Type errorType;

    public AccountKitError(Type errorType) {
        this.errorType = errorType;
    }

    public Type getErrorType() {
        return errorType;
    }
}
