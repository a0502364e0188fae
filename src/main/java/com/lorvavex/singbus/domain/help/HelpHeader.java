/*
 * Help list entry used as a section header: it supplies the header layout and item type 1, and its
 * createView binds nothing.
 */
package com.lorvavex.singbus.domain.help;

import android.content.Context;
import android.view.View;

import com.lorvavex.singbus.R;

public class HelpHeader extends HelpItem {
    public HelpHeader(Context context, String description) {
        super(context, description);
    }

    @Override
    public int getViewResourceId() {
        return R.layout.list_help_header;
    }

    @Override
    public void createView(View view) {
    }

    @Override
    public int getHelpItemType() {
        return 1;
    }

}
