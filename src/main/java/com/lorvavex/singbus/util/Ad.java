/*
 * Creates and maintains an AdMob banner inside a given container. randomBanner reads a configured
 * weight string, picks a banner type by weighted random choice and hands off to a typed factory.
 * Each factory goes through createBanner, which initialises MobileAds once per process, adds an
 * AdView to the container and calls initializeBanner right away or, for adaptive banners, after
 * the container's first global layout. initializeBanner sets size and listener and sends the first
 * request; the listener stamps loads and failures, and reloadIfNecessary uses those stamps to
 * request again only after an unanswered failure. Instances come only from the static factories.
 */
package com.lorvavex.singbus.util;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowMetrics;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.domain.Configurations;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

public class Ad {
    /**
     * Internal type codes used by randomBanner's switch and initializeBanner; the string constants
     * below are the matching keys in the configured ratio.
     */
    public static final int BANNER_ORIGINAL = 0;
    public static final int BANNER_NORMAL = 1;
    public static final int BANNER_SMART = 2;
    public static final int BANNER_ADAPTIVE = 3;
    private static final String BANNER_TYPE_ORIGINAL = "original";
    private static final String BANNER_TYPE_NORMAL = "normal";
    private static final String BANNER_TYPE_SMART = "smart";
    private static final String BANNER_TYPE_ADAPTIVE = "adaptive";
    /**
     * Process-wide flag, set right after the first MobileAds.initialize call, so later banners
     * skip initialisation.
     */
    private static boolean globalInitialized;
    /**
     * Wall-clock millisecond stamps of the latest request, load and failure; 0 means never.
     * reloadIfNecessary compares them to tell whether the last outcome was an unanswered failure.
     */
    private long lastAdRequested = 0;
    private long lastAdLoaded = 0;
    private long lastAdFailed = 0;
    /**
     * Set only at the end of initializeBanner, so for adaptive banners it stays false until the
     * container's first layout has run.
     */
    private boolean initialized = false;
    /**
     * Guards the layout listener, which fires on every global layout, so the banner is initialised
     * once.
     */
    private boolean initialLayoutComplete = false;
    private Activity activity = null;
    private AdView adView = null;
    private ViewGroup container = null;
    private String adUnitId = null;

    private Ad() {
    }

    /**
     * reload the banner ad if necessary, otherwise nothing will be done.
     * this will not happen immediately as background loading is involved.
     * @param reference refer to the caller, for debugging purpose only
     */
    public void reloadIfNecessary(String reference) {
        try {
            // Until initializeBanner completes, adView has no unit id or size set, so reloading is
            // skipped.
            if (!this.initialized) {
                return;
            }
            Logger.debug("#: checking if reload is necessary, reference: %s, %s, %s..",
                    reference,
                    lastAdFailed > lastAdRequested ? "failed since last requested" : "no fail since last requested",
                    lastAdFailed > lastAdLoaded ? "failed since last loaded" : "no fail since last loaded");
            // Reload only when the newest event is a failure after both the last request and the
            // last load. Example: requested at 1000, failed at 1500, never loaded (0), so both
            // checks pass and a request is made. If that reload was stamped 2000 and is still
            // pending, 1500 < 2000 and nothing happens.
            if (lastAdFailed > lastAdRequested && lastAdFailed > lastAdLoaded) {
                Logger.debug("#: requesting for new AD banner ..");
                // Stamping the request before loadAd makes further calls do nothing until another
                // failure arrives.
                lastAdRequested = System.currentTimeMillis();
                adView.loadAd(new AdRequest.Builder().build());
            } else {
                Logger.debug("#: no reload necessary");
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Picks a banner type by weighted random choice from a colon-separated list of key=weight
     * pairs, then builds it with the matching ad unit id resource. Unknown keys and pairs without
     * exactly one '=' are skipped. If nothing is selected, the default adaptive type is used.
     */
    public static Ad randomBanner(Activity context, ViewGroup container) {
        String ratio = Configurations.getAdBannerTypesRatio();
        Logger.debug("#: ad banner types ratio: %s", ratio);
        int bannerType = BANNER_ADAPTIVE;
        Random random = new Random();
        // Seeded with the current time, so two calls in the same millisecond draw the same point.
        random.setSeed(System.currentTimeMillis());
        try {
            // cumulative weights, kept in the order they were configured
            Map<String, Float> weights = new LinkedHashMap<>();
            float total = 0;
            for (String kv : ratio.trim().split(":")) {
                String[] entry = kv.trim().split("=");
                if (entry.length == 2) {
                    String key = entry[0].trim();
                    String value = entry[1].trim();
                    if (key.equals(BANNER_TYPE_SMART) || key.equals(BANNER_TYPE_NORMAL) || key.equals(BANNER_TYPE_ADAPTIVE) || key.equals(BANNER_TYPE_ORIGINAL)) {
                        // Running sum: for original=1:adaptive=3 the map becomes original→1,
                        // adaptive→4, with total 4. A repeated key keeps its first position but
                        // takes the later running sum.
                        total += Float.parseFloat(value);
                        weights.put(key, total);
                    }
                }
            }
            // point lies in [0, 1).
            float point = random.nextFloat();
            for (String key : weights.keySet()) {
                float m = weights.get(key);
                // Dividing the cumulative weight by the total gives the upper bound of each key's
                // slice. With the sums above, original covers [0, 0.25) and adaptive [0.25, 1);
                // point 0.6 fails 0.6 < 0.25 and selects adaptive at 0.6 < 1. If all weights are
                // 0, 0/0 gives NaN, every comparison is false and the default stays.
                float f = m / total;
                if (point < f) {
                    Logger.debug("#: select -> %s: %f < %f", key, point, f);
                    switch (key) {
                        case BANNER_TYPE_ORIGINAL:
                            bannerType = BANNER_ORIGINAL;
                            break;
                        case BANNER_TYPE_NORMAL:
                            bannerType = BANNER_NORMAL;
                            break;
                        case BANNER_TYPE_SMART:
                            bannerType = BANNER_SMART;
                            break;
                        case BANNER_TYPE_ADAPTIVE:
                            bannerType = BANNER_ADAPTIVE;
                            break;
                    }
                    break;
                }
            }
        } catch (Exception ex) {
            // A non-numeric weight throws out of the whole loop, so the default adaptive type is
            // used.
            Logger.error(ex);
        }
        Logger.debug("#: randomly select banner type: %d", bannerType);
        switch (bannerType) {
            case BANNER_NORMAL:
                String adUnitIdNormal = context.getString(R.string.ad_banner_unit_id_normal);
                return Ad.normalBanner(context, container, adUnitIdNormal);
            case BANNER_SMART:
                String adUnitIdSmart = context.getString(R.string.ad_banner_unit_id_smart);
                return Ad.smartBanner(context, container, adUnitIdSmart);
            case BANNER_ADAPTIVE:
                String adUnitIdAdaptive = context.getString(R.string.ad_banner_unit_id_adaptive);
                return Ad.adaptiveBanner(context, container, adUnitIdAdaptive);
            case BANNER_ORIGINAL:
            default:
                // the original ad unit is shown as an adaptive banner
                String adUnitIdOriginal = context.getString(R.string.ad_banner_unit_id);
                return Ad.adaptiveBanner(context, container, adUnitIdOriginal);
        }
    }

    /**
     * init adaptive banner ad
     * @param activity activity hosting the ad
     * @param container parent View of ad
     * @param adUnitId the ad unit Id issued by admob
     * @return initialized banner ad can be used to refresh the ad in future
     */
    public static Ad adaptiveBanner(Activity activity, ViewGroup container, String adUnitId) {
        Logger.debug("#: creating adaptive banner, ad unit id: %s", adUnitId);
        return createBanner(activity, container, adUnitId, BANNER_ADAPTIVE);
    }

    /**
     * init normal banner ad
     * @param activity activity hosting the ad
     * @param container parent View of ad
     * @param adUnitId the ad unit Id issued by admob
     * @return initialized banner ad can be used to refresh the ad in future
     */
    public static Ad normalBanner(Activity activity, ViewGroup container, String adUnitId) {
        Logger.debug("#: creating normal banner, ad unit id: %s", adUnitId);
        return createBanner(activity, container, adUnitId, BANNER_NORMAL);
    }

    /**
     * init smart banner ad
     * @param activity activity hosting the ad
     * @param container parent View of ad
     * @param adUnitId the ad unit Id issued by admob
     * @return initialized banner ad can be used to refresh the ad in future
     */
    public static Ad smartBanner(Activity activity, ViewGroup container, String adUnitId) {
        Logger.debug("#: creating smart banner, ad unit id: %s", adUnitId);
        return createBanner(activity, container, adUnitId, BANNER_SMART);
    }

    /**
     * Builds an instance and attaches its AdView to the container. The instance is returned even
     * when a step throws; then its fields may be only partly set and initialized stays false, so
     * reloadIfNecessary does nothing.
     */
    private static Ad createBanner(Activity activity, ViewGroup container, String adUnitId, int type) {
        Ad ad = new Ad();
        try {
            if (!globalInitialized) {
                MobileAds.initialize(activity, initializationStatus -> Logger.debug("#: mobile ads initialized."));
                globalInitialized = true;
            }
            ad.activity = activity;
            ad.adUnitId = adUnitId;
            ad.adView = new AdView(activity);
            ad.container = container;

            // The view is attached before sizing so an adaptive banner can later measure the
            // container it sits in.
            ad.container.addView(ad.adView);

            if (type == BANNER_ADAPTIVE) {
                // adaptive size depends on the container width, wait for the first layout
                ad.container.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                    // The listener stays registered and keeps firing on later layouts; the flag
                    // turns those calls into no-ops.
                    if (!ad.initialLayoutComplete) {
                        ad.initialLayoutComplete = true;
                        ad.initializeBanner(type);
                    }
                });
            } else {
                ad.initializeBanner(type);
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
        return ad;
    }

    /**
     * Sets unit id and size before the first loadAd. SMART uses the smart banner size, ADAPTIVE
     * computes a size from the container, and every other code gets the fixed banner size.
     */
    private void initializeBanner(int type) {
        adView.setAdUnitId(adUnitId);

        switch (type) {
            case BANNER_SMART:
                adView.setAdSize(AdSize.SMART_BANNER);
                break;
            case BANNER_ADAPTIVE:
                adView.setAdSize(getAdSize(activity, container));
                break;
            case BANNER_NORMAL:
            case BANNER_ORIGINAL:
            default:
                adView.setAdSize(AdSize.BANNER);
                break;
        }

        // Only onAdLoaded and onAdFailedToLoad change state, through the timestamps read by
        // reloadIfNecessary; the other callbacks just log.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                lastAdLoaded = System.currentTimeMillis();
                Logger.debug("#: AD banner loaded successfully");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                try {
                    lastAdFailed = System.currentTimeMillis();
                    // Logs the cause's message when there is a cause, otherwise the numeric error
                    // code.
                    Logger.error("#: AD banner fail to load: %s", error.getCause() != null ? error.getCause().getMessage() : String.valueOf(error.getCode()));
                } catch (Exception ex) {
                    Logger.error(ex);
                }
            }

            @Override
            public void onAdOpened() {
                Logger.debug("#: AD banner opened");
            }

            @Override
            public void onAdClicked() {
                Logger.debug("#: AD banner clicked");
            }

            @Override
            public void onAdImpression() {
                Logger.debug("#: AD banner impression confirmed");
            }

            @Override
            public void onAdClosed() {
                Logger.debug("#: AD banner closed");
            }
        });
        Logger.debug("#: AD banner view initialized, requesting for new AD banner..");
        // Stamped before loading, so any failure from this request is later than this value.
        lastAdRequested = System.currentTimeMillis();
        adView.loadAd(new AdRequest.Builder().build());
        // Reached only if every step above succeeded; until then reloadIfNecessary returns at
        // once.
        initialized = true;
    }

    /**
     * Converts the container width in pixels to dp for the adaptive size call. Example: 1080 px at
     * density 2.75 is 392.7, truncated by the int cast to 392 dp.
     */
    private AdSize getAdSize(Activity activity, ViewGroup container) {
        int width = container.getWidth();
        // A width of 0 means the container has not been measured yet, so the full window width is
        // used (window metrics from API 30, default display metrics before).
        if (width == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
                width = metrics.getBounds().width();
            } else {
                Display display = activity.getWindowManager().getDefaultDisplay();
                DisplayMetrics outMetrics = new DisplayMetrics();
                display.getMetrics(outMetrics);
                width = outMetrics.widthPixels;
            }
        }
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, (int) (width / activity.getResources().getDisplayMetrics().density));
    }
}
