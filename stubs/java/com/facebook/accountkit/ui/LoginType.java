// Stand-in for the phone sign-in service's login type.
package com.facebook.accountkit.ui;

public enum LoginType {
    PHONE
}
