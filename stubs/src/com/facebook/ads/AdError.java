// Stand-in for com.facebook.ads.AdError of Facebook Audience Network (not served here).
package com.facebook.ads;

public class AdError {
    /** error code 1001 of the real SDK */
    public static final AdError NO_FILL = new AdError("No fill");

    private final String errorMessage;

    private AdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
