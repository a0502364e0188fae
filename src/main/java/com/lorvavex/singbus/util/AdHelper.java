/*
 * Chooses between the AdMob and Facebook banner SDKs and builds a banner for the chosen one.
 * setAdProvidersRatio saves a ratio string. determineIfUseAdmob reads it, draws a random number
 * against the Google share and stores the result in the static USE_ADMOB flag, which stays true
 * until that runs. initialize and addAd both read the flag, so determineIfUseAdmob should run
 * before them if initialization and banner creation are to agree on one provider. Exceptions in
 * these steps are reported to Analytics instead of being thrown.
 */
package com.lorvavex.singbus.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.RelativeLayout;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.domain.preference.Preferences;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Random;

public class AdHelper {

    /**
     * Preference key under which the provider ratio string is stored.
     */
    private static final String CONF_AD_PROVIDERS_RATIO = "ad_providers_ratio";
    /**
     * Process-wide provider choice shared by initialize and addAd; it starts true, so AdMob is
     * used if no ratio is ever applied or parsing fails.
     */
    private static boolean USE_ADMOB = true;

    /**
     * Only saves the ratio; the provider choice changes only when determineIfUseAdmob next runs.
     */
    public static void setAdProvidersRatio(Context context, String adProvidersRatio)
    {
        Logger.debug("#: setting configuration: %s", adProvidersRatio);
        Preferences.setString(context, CONF_AD_PROVIDERS_RATIO, adProvidersRatio);
    }

    public static void determineIfUseAdmob(Context context)
    {
        try {
            // The expected form is two name=share pairs joined by a colon; the default gives
            // Google all of the traffic.
            String support = Preferences.getString(context, CONF_AD_PROVIDERS_RATIO, "google=1.0:facebook=0.0");
            Logger.debug("#: using configuration: %s", support);
            String[] ratios = support.split(":");
            // Any malformed string returns early and leaves USE_ADMOB at its previous value.
            if (ratios.length != 2)
                return;
            String r1 = ratios[0];
            String r2 = ratios[1];
            String[] s1 = r1.split("=");
            String[] s2 = r2.split("=");
            if (s1.length != 2 || s2.length != 2)
                return;
            // Google's share defaults to 1 when neither pair is named google, and pair order does
            // not matter: for "facebook=0.3:google=0.7" the second pair gives 0.7. A non-numeric
            // share throws NumberFormatException, which the catch below handles.
            float ratioGoogle = 1;
            if ("google".equals(s1[0]))
                ratioGoogle = Float.parseFloat(s1[1]);
            else if ("google".equals(s2[0]))
                ratioGoogle = Float.parseFloat(s2[1]);
            // Clamp to the range 0 to 1, so a share of 1.5 behaves as 1 and a share of -0.2
            // behaves as 0.
            if (ratioGoogle > 1) ratioGoogle = 1;
            if (ratioGoogle < 0) ratioGoogle = 0;

            // nextFloat returns a value in [0,1), so with a share of 0.7 a draw of 0.65 picks
            // Google and a draw of 0.82 picks Facebook; with a share of 0, only an exact 0.0 draw
            // picks Google.
            Random random = new Random(TimeHelper.getCurrentTime().getTime());
            float number = random.nextFloat();
            boolean isGoogle = number <= ratioGoogle;
            Logger.debug("#: random ratio is: %f, using %s", number, isGoogle ? "google":"facebook");

            USE_ADMOB = isGoogle;
        }
        catch (Exception ex)
        {
            Analytics.trackException(ex);
        }
    }

    public static boolean isUseAdmob()
    {
        return USE_ADMOB;
    }

    /**
     * Only the AdMob SDK is initialized here, and its completion callback just logs; nothing is
     * done when Facebook is chosen.
     */
    public static void initialize(Context context)
    {
        try {
            if (isUseAdmob())
            {
                Logger.debug("#: initializing admob..");
                MobileAds.initialize(context, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        Logger.debug("#: admob initialized.");
                    }
                });
            }
        }
        catch (Exception ex)
        {
            Analytics.trackException(ex);
        }
    }

    /**
     * Attaches a banner view to the given layout and starts loading it with whichever SDK
     * USE_ADMOB selects; all listeners only log.
     */
    public static void addAd(Context context, RelativeLayout layout)
    {
        try {

            if (isUseAdmob())
            {
                AdView adView = new AdView(context);
                // The unit id and the adaptive size are set before loadAd is called.
                adView.setAdUnitId(context.getString(R.string.ad_banner_unit_id));
                adView.setAdSize(getAdaptiveAdSize(context));
                adView.setAdListener(new AdListener() {

                    @Override
                    public void onAdLoaded() {
                        Logger.debug("#: ad loaded");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Logger.error("#: fail to load admob ad: %s", loadAdError.getMessage());
                    }

                    @Override
                    public void onAdOpened() {
                        Logger.debug("#: admob opened");
                    }

                    @Override
                    public void onAdClicked() {
                        Logger.debug("#: admob clicked");
                    }

                    @Override
                    public void onAdClosed() {
                        Logger.debug("#: admob closed");
                    }
                });

                // The view is added to the layout before the request is made, so loading starts on
                // an attached view.
                layout.addView(adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
            else
            {
                com.facebook.ads.AdListener adListener = new com.facebook.ads.AdListener() {
                    @Override
                    public void onError(com.facebook.ads.Ad ad, AdError adError) {
                        Logger.error("#: fail to load facebook ad: %s", adError.getErrorMessage());
                    }

                    @Override
                    public void onAdLoaded(com.facebook.ads.Ad ad) {
                        Logger.debug("#: facebook ad loaded");
                    }

                    @Override
                    public void onAdClicked(com.facebook.ads.Ad ad) {
                        Logger.debug("#: facebook ad clicked");
                    }

                    @Override
                    public void onLoggingImpression(com.facebook.ads.Ad ad) {
                        Logger.debug("#: facebook ad impression logged");
                    }
                };

                String placementId = context.getString(R.string.facebook_ad_placement_id);

                // The Facebook banner uses a fixed 50dp-high size instead of the adaptive size
                // computed for AdMob.
                com.facebook.ads.AdView adView = new com.facebook.ads.AdView(context, placementId, AdSize.BANNER_HEIGHT_50);
                Logger.debug("#: using placement id: %s", placementId);

                layout.addView(adView);
                // The listener is passed through the load config rather than set on the view.
                com.facebook.ads.AdView.AdViewLoadConfig loadAdConfig = adView.buildLoadAdConfig().withAdListener(adListener).build();
                adView.loadAd(loadAdConfig);
            }

        }
        catch (Exception ex)
        {
            Analytics.trackException(ex);
        }
    }

    /**
     * Unwraps ContextWrapper layers through getBaseContext until an Activity is found; it returns
     * null for a null context or for a context that is not a wrapper.
     */
    private static Activity getActivity(Context context) {
        if (context == null) {
            return null;
        } else if (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            } else {
                return getActivity(((ContextWrapper) context).getBaseContext());
            }
        }
        return null;
    }

    /**
     * Converts the display width to dp: 1080 px at density 2.75 gives 392.7, which truncates to
     * 392 dp. That width is passed to AdMob's anchored adaptive sizing for the current
     * orientation.
     */
    private static com.google.android.gms.ads.AdSize getAdaptiveAdSize(Context context) {
        Display display = getActivity(context).getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        return com.google.android.gms.ads.AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
    }

    /**
     * Fetches the advertising ID on a background thread, because that call must not run on the
     * main thread. It logs the ID on completion, or "(error)" if the lookup throws.
     */
    private static void displayAdId(Context context)
    {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    String ad = adInfo.getId();
                    return ad;
                } catch (Exception e) {
                    Logger.error(e);
                    return "(error)";
                }
            }

            @Override
            protected void onPostExecute(String result) {
                Logger.debug("ad id: %s", result);
            }
        };
        task.execute();
    }
}
