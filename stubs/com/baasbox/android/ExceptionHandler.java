// Stand-in for com.baasbox.android.ExceptionHandler (BaasBox client, a sign-in and backend service
// that cannot be had here).
package com.baasbox.android;

/** Told of errors that no request handled; true marks them handled. */
public interface ExceptionHandler {
    boolean onError(Throwable error);
}
