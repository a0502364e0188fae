// Stand-in for com.google.android.gms.ads.AdSize of Google Mobile Ads (not served here): a banner
// size in dp.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    public static final int FULL_WIDTH = -1;
    public static final int AUTO_HEIGHT = -2;
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, AUTO_HEIGHT);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * An anchored banner as wide as asked; the stand-in's own rule makes it a sixth of that high,
     * from 50 to 90 dp.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, Math.max(50, Math.min(90, width / 6)));
    }

    /** the height in dp; a smart banner's automatic height is taken as 50 */
    int heightDp() {
        return height == AUTO_HEIGHT ? 50 : height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
