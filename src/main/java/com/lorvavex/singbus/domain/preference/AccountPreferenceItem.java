/*
 * Renders the settings row for the Google account used to sync preferences. createView reads the
 * account name through the listener. It then shows either the name with the last-sync time, or a
 * prompt to choose an account. It also wires two buttons. Remove clears the preference through the
 * listener and resets the row in place. Select asks the host activity's PreferenceSynchronizer to
 * open the account picker.
 */
package com.lorvavex.singbus.domain.preference;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.activities.PreferencesActivity;
import com.lorvavex.singbus.activities.SingBusActivity;
import com.lorvavex.singbus.util.Logger;

import java.sql.Date;
import java.text.DateFormat;

public class AccountPreferenceItem extends PreferenceItem {

    public AccountPreferenceItem(Context context, String title, PreferenceListener listener) {
        // No description or dependent item. The listener both supplies and stores the account
        // name.
        super(context, title, null, null, listener);
    }

    public AccountPreferenceItem(Context context, String title, boolean advanced, PreferenceListener listener) {
        super(context, title, null, advanced, null, listener);
    }


    // Implementing PreferenceItem abstract methods

    @Override
    public int getViewResourceId() {
        return R.layout.list_pref_item_account;
    }


    @Override
    public int getPreferenceItemType() {
        return PREFERENCE_ITEM_TYPE_ACCOUNT;
    }


    @Override
    public void createView(View view){
        TextView accountView = view.findViewById(R.id.account);
        TextView lastSyncView = view.findViewById(R.id.last_sync);
        Button removeAccountButton = view.findViewById(R.id.remove_account);
        Button selectAccountButton = view.findViewById(R.id.select_account);

        // The listener must return a String or null, otherwise this cast throws.
        String account = (String) listener.getPreference();
        if (account != null && !account.isEmpty()){
            accountView.setText(account);
            accountView.setTypeface(null, Typeface.BOLD_ITALIC);

            long lastSync = Preferences.getLastSync(getContext());
            // Zero means no sync has been recorded, so the line is hidden.
            if (lastSync > 0){
                // The message takes two arguments from the same timestamp: the long-form date
                // first, then the short-form time.
                lastSyncView.setText(String.format(getContext().getString(R.string.msg_last_sync_on),
                        DateFormat.getDateInstance(DateFormat.LONG).format(new Date(lastSync)),
                        DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(lastSync))));
                lastSyncView.setVisibility(View.VISIBLE);
            } else {
                lastSyncView.setVisibility(View.GONE);
            }
        } else {
            accountView.setText(context.getString(R.string.pref_select_google_acct_to_sync));
            accountView.setTypeface(null, Typeface.ITALIC);
            lastSyncView.setVisibility(View.GONE);
        }

        // The remove button shows only when there is an account to remove.
        removeAccountButton.setVisibility(account == null || account.isEmpty() ? View.GONE : View.VISIBLE);
        removeAccountButton.setOnClickListener(v -> {
            // The listener decides what clearing means. The row is then updated directly, without
            // waiting for a rebind.
            getListener().setPreference(null, getDependentPreferenceItem());
            TextView accountView1 = view.findViewById(R.id.account);
            Button removeAccountButton1 = view.findViewById(R.id.remove_account);
            accountView1.setText(context.getString(R.string.pref_select_google_acct_to_sync));
            lastSyncView.setVisibility(View.GONE);
            removeAccountButton1.setVisibility(View.GONE);
        });

        selectAccountButton.setOnClickListener(v -> {
            try {
                // Only these two activity types are handled. In any other context the button does
                // nothing.
                if (getContext() instanceof SingBusActivity) {
                    // Start choose Google account to associate
                    ((SingBusActivity) getContext()).getPreferenceSynchronizer().selectGoogleAccount();
                } else if (getContext() instanceof PreferencesActivity) {
                    // Start choose Google account to associate
                    ((PreferencesActivity) getContext()).getPreferenceSynchronizer().selectGoogleAccount();
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        });
    }
}
