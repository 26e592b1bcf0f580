// Stand-in for com.baasbox.android.Grant (BaasBox client, a sign-in and backend service that cannot
// be had here).
package com.baasbox.android;

public enum Grant {
    READ, ALL
}
