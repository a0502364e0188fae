package com.lorvavex.singbus.domain.help;

import android.content.Context;
import android.view.View;

/**
 * Base for rows in the help lists. Each row supplies a layout id and a type code, and binds its
 * own view; the adapter fills in the description.
 */
public abstract class HelpItem {
    protected Context context;
    protected String description;

    public HelpItem(Context context, String description) {
        this.context = context;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public abstract int getViewResourceId();

    /**
     * Type codes start at 1 and, as the adapter's view types, must stay distinct per layout.
     */
    public abstract int getHelpItemType();

    public abstract void createView(View view);
}
