// Stand-in for com.baasbox.android.BaasHandler (BaasBox client, a sign-in and backend service that
// cannot be had here).
package com.baasbox.android;

/** Receives the result of a request, on the main thread. */
public interface BaasHandler<R> {
    void handle(BaasResult<R> result);
}
