/*
 * Help list entry that opens a web link. Tapping its panel starts an ACTION_VIEW intent for the
 * stored URL and then records an FAQ analytics event named by the description; it reports item
 * type 3.
 */
package com.lorvavex.singbus.domain.help;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.util.Logger;

public class LinkHelpItem extends HelpItem {
    private final String link;
    private final Context context;

    public LinkHelpItem(Context context,
                        String description,
                        String link) {
        super(context, description);
        this.context = context;
        this.link = link;
    }

    @Override
    public int getViewResourceId() {
        return R.layout.list_help_item_link;
    }

    @Override
    public void createView(View view) {
        final String description = this.description;
        final String link = this.link;
        View panel = view.findViewById(R.id.panel);
        // The analytics event is recorded only after startActivity returns, so a failed launch
        // such as no app to handle the URL is logged and swallowed without being tracked.
        panel.setOnClickListener(v -> {
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                context.startActivity(browserIntent);

                Analytics.trackViewFAQEvent(description);
            } catch (Exception ex) {
                Logger.debug("#: fail to open link: %s", link);
            }
        });
    }

    @Override
    public int getHelpItemType() {
        return 3;
    }
}
