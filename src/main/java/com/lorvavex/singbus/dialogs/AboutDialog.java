/*
 * Builds the About dialog: it reads the bus-info database date, fills in the version, about,
 * database-date, privacy-policy and more-apps texts, and records a screen view. The about text
 * gets in-text actions from a map of link keys to Runnables. "#rate_app" opens the store.
 * "#feedback" writes an email that includes the app version, the database date, the Android
 * release and the device name. The links in the about, privacy and more-apps texts use
 * SafeLinkMovementMethod, and tapping the dialog's root view closes it.
 */
package com.lorvavex.singbus.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.domain.Season;
import com.lorvavex.singbus.util.DBHelper;
import com.lorvavex.singbus.util.Logger;
import com.lorvavex.singbus.util.PackageHelper;
import com.lorvavex.singbus.util.RichTextHelper;
import com.lorvavex.singbus.util.SafeLinkMovementMethod;
import com.lorvavex.singbus.util.TextHelper;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AboutDialog extends Dialog {

    private final Activity activity;

    public AboutDialog(Activity act) {
        super(act);
        this.activity = act;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_about);

        // Stays null if the db_info table has no row or the query throws, which leaves the date
        // text empty further down.
        Date dbDate = null;
        try {
            Cursor c = DBHelper.getBusInfoDatabase(activity).rawQuery("select db_date from db_info limit 1", null);
            if (c.moveToNext()) {
                dbDate = new Date(c.getLong(0));
            }
            c.close();
        } catch (Exception e) {
            Logger.error("#: error getting info from bus info database: %s", e.getMessage());
        }
        // The feedback lambda needs an effectively final copy, because dbDate is reassigned above.
        final Date dbDate2 = dbDate;

        View dialog_about = findViewById(R.id.dialog_about);
        TextView versionText = findViewById(R.id.version);
        TextView aboutText = findViewById(R.id.about_text);
        TextView dbDateText = findViewById(R.id.database_date);
        TextView policyText = findViewById(R.id.privacy_policy);
        TextView moreAppsText = findViewById(R.id.more_apps);

        versionText.setText("2.10.130");

        dialog_about.setOnClickListener( (v) -> dismiss() );

        // Maps link keys to the actions they run. The same map goes to the seasonal credit builder
        // and to RichTextHelper, so both resolve their links against these entries.
        Map<String, Runnable> rl = new HashMap<>();
        rl.put("#rate_app", () -> PackageHelper.openStore(activity));
        rl.put("#feedback", () -> {
            String to = activity.getString(R.string.feedback_email);
            String subject = activity.getString(R.string.feedback_subject);
            String message = activity.getString(R.string.feedback_message);
            String deviceName = getDeviceName();
            // Arguments are filled in this order: version, database date (null if it could not be
            // read), Android release and device name.
            message = String.format(message, "2.10.130", dbDate2, Build.VERSION.RELEASE, deviceName);
            String emailVia = getContext().getString(R.string.action_email_via);
            PackageHelper.sendEmail(activity, to, subject, message, emailVia);
        });
        String aboutTextString = activity.getString(R.string.para_about);
        // The seasonal credit is appended only while Season reports that the season is active.
        if (Season.isSeason(getContext())) {
            aboutTextString += Season.getSeasonResourceCreditContent(activity, rl);
        }
        aboutText.setText(RichTextHelper.buildRichTextWithLinks(aboutTextString, rl));
        aboutText.setMovementMethod(SafeLinkMovementMethod.getInstance());

        // An unknown date formats as an empty string, so para_database_date still gets its
        // argument.
        String dbDateString = "";
        if (dbDate != null) {
            dbDateString = DateFormat.getDateInstance(DateFormat.LONG).format(dbDate);
        }
        dbDateText.setText( Html.fromHtml(String.format(activity.getString(R.string.para_database_date), dbDateString)) );

        policyText.setText(Html.fromHtml(activity.getString(R.string.para_privacy_policy)));
        policyText.setMovementMethod(SafeLinkMovementMethod.getInstance());

        moreAppsText.setText(Html.fromHtml(activity.getString(R.string.para_more_apps)));
        moreAppsText.setMovementMethod(SafeLinkMovementMethod.getInstance());

        Analytics.trackScreenView(activity, "About");

    }

    /**
     * Returns the capitalised model when it already begins with the manufacturer; the match is
     * case-sensitive. For manufacturer "acme" and model "acme X1" the result is capitalize("acme
     * X1"). For model "X1" it is capitalize("acme") + " X1". One manufacturer, matched ignoring
     * case, is written in fixed form before the model without going through capitalize.
     */
    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return TextHelper.capitalize(model);
        } else if (manufacturer.equalsIgnoreCase("HTC")) {
            return "HTC " + model;
        } else {
            return TextHelper.capitalize(manufacturer) + " " + model;
        }
    }

}
