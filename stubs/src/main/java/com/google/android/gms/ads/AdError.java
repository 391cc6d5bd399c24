/*
 * Stand-in for the ad service's error (stubs/, see README).
 */
package com.google.android.gms.ads;

public class AdError {
    private final String message;

    /**
     * Holds only a message; the SDK's error also has a code and a domain.
     */
    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
