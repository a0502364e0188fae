// Stand-in for com.google.android.gms.ads.AdRequest of Google Mobile Ads (not served here): a
// request with no targeting.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
