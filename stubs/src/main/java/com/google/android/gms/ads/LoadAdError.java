/*
 * Stand-in for the ad service's load error (stubs/, see README).
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    /**
     * Holds only a message, unlike the SDK's, which adds a code, a domain and response info.
     */
    public LoadAdError(String message) {
        super(message);
    }
}
