/*
 * Tracks network connectivity for an activity and tells it when availability flips. register uses
 * a connectivity broadcast receiver below Lollipop and a ConnectivityManager network callback
 * otherwise, keeping them in static fields so unregister can remove the same instance. Both paths
 * lead into notifyConfigChanged, which checks NetworkHelper again and compares the result with the
 * cached static flag, so only real transitions reach the UI. A SingBusActivity is then told on the
 * UI thread and its current fragment is asked to refresh. isNetworkAvailable returns the cached
 * flag from the last register call or transition.
 */
package com.lorvavex.singbus.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import com.lorvavex.singbus.activities.SingBusActivity;
import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.fragments.AppFragment;
import com.lorvavex.singbus.util.Logger;
import com.lorvavex.singbus.util.NetworkHelper;

public class NetworkBroadcastReceiver {
    /**
     * Held statically so unregister removes the very instance that register installed; null means
     * none is registered.
     */
    private static ConnectivityManager.NetworkCallback callback;
    private static BroadcastReceiver receiver;
    /**
     * Last known availability. It is seeded by register and changed only in notifyConfigChanged,
     * when a fresh check differs from it.
     */
    private static boolean networkAvailable;

    /**
     * register callback/receiver to receive network state change
     * @param activity current activity
     */
    public static void register(final Activity activity) {
        try {
            // Seeding the flag here means a later event triggers a refresh only if the state
            // really differs from the state at registration.
            networkAvailable = NetworkHelper.isNetworkAvailable(activity);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // An existing receiver is reused, and it keeps the activity captured when it was
                // first created.
                if (receiver == null) {
                    receiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            Logger.debug("#: network state changed");
                            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                                NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                                // Intermediate states such as CONNECTING are ignored, so
                                // half-finished transitions do not trigger a check.
                                if (networkInfo != null && (networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED || networkInfo.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED)) {//ensure change made
                                    notifyConfigChanged(activity);
                                }
                            }
                        }
                    };
                }
                IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                activity.registerReceiver(receiver, intentFilter);
            } else {
                // As with the receiver, an existing callback is reused along with the activity it
                // captured when created.
                if (callback == null) {
                    callback = new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            Logger.debug("#: network connected");
                            notifyConfigChanged(activity);
                        }

                        @Override
                        public void onLost(Network network) {
                            Logger.debug("#: network disconnected");
                            notifyConfigChanged(activity);
                        }
                    };
                }
                ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    // A request built with no customisation. onAvailable and onLost run for each
                    // matching network, and notifyConfigChanged filters out the repeats.
                    NetworkRequest networkRequest = new NetworkRequest.Builder().build();
                    connectivityManager.registerNetworkCallback(networkRequest, callback);
                }
            }
        } catch (Exception ex) {
            // Failures are reported to analytics and not passed on, so callers of register never
            // see them.
            Analytics.trackException(ex);
        }
    }

    /**
     * unregister receiver/callback to clean up after activity destroyed
     * @param activity current activity
     */
    public static void unregister(final Activity activity) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (receiver != null) {
                    activity.unregisterReceiver(receiver);
                    // Cleared so the next register builds a fresh receiver bound to the new
                    // activity.
                    receiver = null;
                }
            } else {
                if (callback != null) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (connectivityManager != null) {
                        connectivityManager.unregisterNetworkCallback(callback);
                    }
                    // Cleared even when the service is missing, so the next register creates a new
                    // callback.
                    callback = null;
                }
            }
        } catch (Exception ex) {
            Analytics.trackException(ex);
        }
    }

    /**
     * notify activity to refresh layout for network state change
     * @param activity current activity
     */
    private static void notifyConfigChanged(final Activity activity) {
        // Checks again and does not trust the event alone, since losing one network may leave
        // another still connected.
        boolean available = NetworkHelper.isNetworkAvailable(activity);
        // Example: Wi-Fi is lost while mobile data stays up. available stays true, matches the
        // cached true, and nothing is refreshed.
        if (available != networkAvailable) {
            networkAvailable = available;
            Logger.debug("#: network state changed: available: %s, refresh: true", networkAvailable);
            if (activity instanceof SingBusActivity) {
                // NetworkCallback methods are not invoked on the main thread, so the activity and
                // fragment work is posted to the UI thread.
                activity.runOnUiThread(() -> {
                    try {
                        SingBusActivity singBusActivity = (SingBusActivity) activity;
                        singBusActivity.onNetworkStateChanged(networkAvailable);
                        AppFragment fragment = singBusActivity.getCurrentFragment();
                        if (fragment != null) {
                            fragment.networkConfigChanged(true);
                        }
                    } catch (Exception ex) {
                        Analytics.trackException(ex);
                    }
                });
            }
        }
    }

    /**
     * check network availability
     * @return return true if network is up, false otherwise
     */
    public static boolean isNetworkAvailable() {
        // Returns the cached value without asking the system; it is false until register has run.
        return NetworkBroadcastReceiver.networkAvailable;
    }
}
