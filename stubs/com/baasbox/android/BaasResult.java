// Stand-in for com.baasbox.android.BaasResult (BaasBox client, a sign-in and backend service that
// cannot be had here): the outcome of a request, a value or an error.
package com.baasbox.android;

public final class BaasResult<T> {
    private final T value;
    private final BaasException error;

    private BaasResult(T value, BaasException error) {
        this.value = value;
        this.error = error;
    }

    public static <T> BaasResult<T> success(T value) {
        return new BaasResult<>(value, null);
    }

    public static <T> BaasResult<T> failure(BaasException error) {
        return new BaasResult<>(null, error);
    }

    public boolean isSuccess() {
        return error == null;
    }

    /** The value; null when the request failed. */
    public T value() {
        return value;
    }

    /** The value; throws the error when the request failed. */
    public T get() throws BaasException {
        if (error != null) throw error;
        return value;
    }

    public BaasException error() {
        return error;
    }
}
