/*
 * Keeps the app's preferences in step with a "pref.txt" file in the Drive app data of a chosen
 * Google account. The host activity forwards onResume, onPause and onActivityResult. Resume
 * connects through GoogleDriveHelper with the stored account, and the helper then calls back
 * onConnect or onError. On connect the remote file is pulled and merged by default, or pushed if
 * requestPersistToGoogleDrive was called first. Account name, prompted flag and connected flag
 * live in Preferences, where other screens read them.
 */
package com.lorvavex.singbus.domain.models;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.activities.PreferencesActivity;
import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.domain.preference.Preferences;
import com.lorvavex.singbus.util.GoogleDriveHelper;
import com.lorvavex.singbus.util.Logger;
import com.lorvavex.singbus.util.SnackbarHelper;
import com.lorvavex.singbus.util.TaskHelper;
import com.lorvavex.singbus.util.TimeHelper;
import com.google.android.gms.common.AccountPicker;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

public class PreferenceSynchronizer implements GoogleDriveHelper.OnConnectListener {
    private final Activity activity;
    /**
     * One request code serves both the account picker and the authorization intent launched from
     * onError, so both results come back to onActivityResult.
     */
    private final int selectAccountRequestCode;
    /**
     * A one-shot flag that onConnect reads and clears to choose a push over a pull.
     */
    private boolean syncToGoogleDriveWhenReady;

    public PreferenceSynchronizer(Activity activity, int selectAccountRequestCode) {
        this.activity = activity;
        this.selectAccountRequestCode = selectAccountRequestCode;

        syncToGoogleDriveWhenReady = false;
    }

    public void onResume() {
        connectGoogleDrive();
    }

    public void onPause() {
        disconnectGoogleDrive();
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            Logger.debug("#: invoked");

            // Cancelled results and results for other request codes are ignored.
            if (requestCode == selectAccountRequestCode && resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    String account = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

                    String oldAccount = Preferences.getGoogleAccount(activity);
                    Logger.debug("#: old google account: %s", oldAccount);
                    // A first account or a different account clears the prompted and connected
                    // flags, so onConnect treats the next connection as new and announces it.
                    // Picking the same account again keeps both flags.
                    if (oldAccount == null || oldAccount.isEmpty() || !oldAccount.equals(account)) {
                        // Reset authorization prompt
                        Logger.debug("#: resetting authorization prompt..");
                        Preferences.setGoogleAcountAuthorizationPrompted(activity, false);
                        Preferences.setGoogleAccountConnected(activity, false);
                    }

                    // Nothing connects here. connectGoogleDrive runs from onResume, which Android
                    // delivers after the activity result.
                    Preferences.setGoogleAccount(activity, account);
                    Logger.debug("#: account: %s", account);
                }
            }
        } catch (Exception e) {
            Analytics.trackException(e);
        }
    }

    public void clearGoogleAccount() {
        try {
            // Stored as an empty string, so connectGoogleDrive's empty check skips connecting
            // until a new account is chosen.
            Preferences.setGoogleAccount(activity, "");
            Preferences.setGoogleAcountAuthorizationPrompted(activity, false);
            Preferences.setGoogleAccountConnected(activity, false);
            disconnectGoogleDrive();
            SnackbarHelper.show(activity, R.string.msg_google_account_disassociated);
        } catch (Exception e) {
            Analytics.trackException(e);
        }
    }

    public void selectGoogleAccount() {
        try {
            // Limits the picker to accounts of type "com.google". The choice returns through
            // onActivityResult under selectAccountRequestCode.
            Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"},
                    false, null, null, null, null);
            activity.startActivityForResult(intent, selectAccountRequestCode);
        } catch (Exception e) {
            Analytics.trackException(e);
        }
    }

    public String getConnectedGoogleAccount() {
        String account = Preferences.getGoogleAccount(activity);
        // An account name is returned only once onConnect has marked it connected. Before the
        // first successful connection this returns null.
        if (account != null && Preferences.isGoogleAccountConnected(activity)) {
            return account;
        }

        return null;
    }

    private void connectGoogleDrive() {
        try {
            String account = Preferences.getGoogleAccount(activity);
            if (account != null && !account.isEmpty()) {
                Logger.debug("#: connecting to google drive using account: %s", account);

                // Reset any existing connection first
                disconnectGoogleDrive();

                // If init fails, connect is not called and no callback follows.
                if (GoogleDriveHelper.init(activity, account, this)) {
                    GoogleDriveHelper.connect();
                }
            }
        } catch (Exception e) {
            Analytics.trackException(e);
        }
    }

    private void disconnectGoogleDrive() {
        try {
            GoogleDriveHelper.disconnect();
        } catch (Exception e) {
            Analytics.trackException(e);
        }
    }

    // Callback functions for GoogleDriveHelper

    @Override
    public void onConnect() {
        try {
            Logger.debug("#: google client connected, retrieving preferences.. (connected: %s)", Preferences.isGoogleAccountConnected(activity));
            // Only the first connection after an account is chosen sets the flag, refreshes an
            // open PreferencesActivity and shows the associated message. Later connections go
            // straight to syncing.
            if (!Preferences.isGoogleAccountConnected(activity)) {
                Logger.debug("#: first time connection, marking status..");
                Preferences.setGoogleAccountConnected(activity, true);

                // Refresh the current PreferencesActivity
                if (activity instanceof PreferencesActivity) {
                    ((PreferencesActivity) activity).refresh();
                }

                SnackbarHelper.show(activity, R.string.msg_google_account_associated);
            }

            if (syncToGoogleDriveWhenReady) {
                // The flag is cleared before the push, so a later reconnect pulls again.
                syncToGoogleDriveWhenReady = false;
                syncToGoogleDrive();
            } else {
                syncFromGoogleDrive();
            }
        } catch (Exception e) {
            Analytics.trackException(e);
        }
    }

    @Override
    public void onError(Exception e) {
        try {
            // A recoverable authorization error starts the consent screen with the same request
            // code. Any other error is only logged.
            if (e instanceof UserRecoverableAuthIOException) {
                activity.startActivityForResult(((UserRecoverableAuthIOException) e).getIntent(), selectAccountRequestCode);
            } else {
                Logger.error("#: error connecting to google drive: %s: %s", e.getClass().getName(), e.getMessage());
            }
        } catch (Exception ex) {
            Analytics.trackException(ex);
        }
    }

    private void syncFromGoogleDrive() {
        if (GoogleDriveHelper.isConnected()) {
            TaskHelper.execute(() -> {
                String filename = "pref.txt";

                String content = GoogleDriveHelper.readAppDataFileContent(filename, "text/plain");
                // Nothing is written back unless the file could be read and importPreferences
                // returns true. The merged export then overwrites the remote file.
                if (content != null && Preferences.importPreferences(activity, content)) {
                    Logger.debug("#: pref.txt is new, persisting preferences..");

                    content = Preferences.exportPreferences(activity, content);

                    if (GoogleDriveHelper.writeAppDataFile(activity, filename, "text/plain", content)) {
                        // The last-sync time is stored only after a successful write.
                        Preferences.setLastSync(activity, TimeHelper.getCurrentTime().getTime());
                    }
                }
            });
        }
    }

    public void syncToGoogleDrive() {
        // The local update time is stamped before the connection check, so a change made while
        // disconnected is still dated.
        Preferences.setLastUpdated(activity, TimeHelper.getCurrentTime().getTime());

        if (GoogleDriveHelper.isConnected()) {
            TaskHelper.execute(() -> {
                String filename = "pref.txt";
                String content = GoogleDriveHelper.readAppDataFileContent(filename, "text/plain");

                // Unlike the pull, the export and write here happen whatever importPreferences
                // returns. A null read skips the push entirely.
                if (content != null) {
                    Preferences.importPreferences(activity, content);
                    content = Preferences.exportPreferences(activity, content);

                    if (GoogleDriveHelper.writeAppDataFile(activity, filename, "text/plain", content)) {
                        Preferences.setLastSync(activity, TimeHelper.getCurrentTime().getTime());
                    }
                }
            });
        }
    }

    public void requestPersistToGoogleDrive() {
        // Takes effect at the next onConnect, which follows the next connectGoogleDrive call.
        syncToGoogleDriveWhenReady = true;
    }
}
