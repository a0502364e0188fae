// Stand-in for com.google.android.gms.ads.AdView of Google Mobile Ads (not served here): a plain
// view that shows no ad. A load reports a no-fill, or a load when system property
// singbus.ads.fill is "true".
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
    /** ERROR_CODE_NO_FILL of the real AdRequest */
    private static final int NO_FILL = 3;
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    /** Takes the room of its ad size, as the real view does, and leaves it empty. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), adSize == null ? 0 : (int) (adSize.heightDp() * density));
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Reports the outcome to the listener from the main thread.
     *
     * @throws IllegalStateException when the ad size or unit id is not set
     */
    public void loadAd(AdRequest adRequest) {
        if (adSize == null || adUnitId == null) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener == null) {
                return;
            }
            if (Boolean.getBoolean("singbus.ads.fill")) {
                adListener.onAdLoaded();
                adListener.onAdImpression();
            } else {
                adListener.onAdFailedToLoad(new LoadAdError(NO_FILL, "No fill.", "com.google.android.gms.ads", null));
            }
        });
    }
}
