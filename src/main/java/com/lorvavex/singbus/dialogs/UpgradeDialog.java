/*
 * Shows an upgrade message whose text carries links built by RichTextHelper, with the "#upgrade"
 * link bound to opening this app's Play Store page. The Activity is kept so that link can start
 * the store intent. The close button just dismisses the dialog.
 */
package com.lorvavex.singbus.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.util.RichTextHelper;
import com.lorvavex.singbus.util.SafeLinkMovementMethod;

import java.util.HashMap;
import java.util.Map;

public class UpgradeDialog extends Dialog {

    private final Activity activity;

    public UpgradeDialog(final Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context context = this.getContext();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_upgrade);

        final UpgradeDialog dialog = this;

        final ImageButton closeButton = findViewById(R.id.close_button);
        final TextView alertUpgrade = findViewById(R.id.warning_message);

        // Maps link targets to actions. "#upgrade" first tries the market: scheme and records an
        // analytics event. If no app handles that scheme, it opens the web store page instead,
        // with no event.
        final Map<String, Runnable> actions = new HashMap<>();
        actions.put("#upgrade", () -> {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                Analytics.trackViewUpgradeEvent("By Prompt");
            } catch (final ActivityNotFoundException ex) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
            }
        });
        alertUpgrade.setText(RichTextHelper.buildRichTextWithLinks(context.getString(R.string.alert_upgrade), actions));
        // The movement method lets the text view respond to taps on its links.
        alertUpgrade.setMovementMethod(SafeLinkMovementMethod.getInstance());

        closeButton.setOnClickListener(view -> dialog.dismiss());
    }

}
