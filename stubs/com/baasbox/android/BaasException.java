// Stand-in for com.baasbox.android.BaasException (BaasBox client, a sign-in and backend service that
// cannot be had here).
package com.baasbox.android;

public class BaasException extends Exception {
    public BaasException(String message) {
        super(message);
    }
}
