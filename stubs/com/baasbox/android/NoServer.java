// Part of the BaasBox stand-in (BaasBox client, a sign-in and backend service that cannot be had
// here): the answer to every request that would need the server.
package com.baasbox.android;

import android.os.Handler;
import android.os.Looper;

final class NoServer {
    private NoServer() {
    }

    static BaasException error() {
        return new BaasException("no BaasBox server here");
    }

    static <T> BaasResult<T> result() {
        return BaasResult.failure(error());
    }

    /** Hands a failed result to handler on the main thread, as the client answers. */
    static <T> void fail(final BaasHandler<T> handler) {
        if (handler == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.handle(NoServer.<T>result());
            }
        });
    }
}
