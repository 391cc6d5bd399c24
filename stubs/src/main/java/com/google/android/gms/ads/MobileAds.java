/*
 * Stand-in for the ad service (stubs/, see README). No ad server is here: initialising only
 * reports that it is done.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    public interface OnInitializationCompleteListener {
        void onInitializationComplete(Object initializationStatus);
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Passes null here; the SDK passes an InitializationStatus.
        listener.onInitializationComplete(null);
    }
}
