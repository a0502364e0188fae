// Stand-in for com.facebook.ads.AdSize of Facebook Audience Network (not served here): the banner
// sizes; the stand-in AdView takes the room of BANNER_HEIGHT_50.
package com.facebook.ads;

public final class AdSize {
    /** screen wide, 50 dp high */
    public static final AdSize BANNER_HEIGHT_50 = new AdSize();

    private AdSize() {
    }
}
