package com.lorvavex.singbus.domain.preference;

import android.content.Context;
import android.view.View;

/**
 * Base for rows in the preference list. Each row supplies a layout id and a type code, and binds
 * its own view.
 */
public abstract class PreferenceItem {
    public static final int PREFERENCE_ITEM_TYPE_HEADER = 1;
    public static final int PREFERENCE_ITEM_TYPE_CHECKBOX = 2;
    public static final int PREFERENCE_ITEM_TYPE_SPINNER = 3;
    public static final int PREFERENCE_ITEM_TYPE_LONG_SPINNER = 4;
    public static final int PREFERENCE_ITEM_TYPE_SPINNER_SORT_FAVORITES = 5;
    public static final int PREFERENCE_ITEM_TYPE_FAVOR_FAVORITE = 6;
    public static final int PREFERENCE_ITEM_TYPE_ACCOUNT = 7;
    public static final int PREFERENCE_ITEM_TYPE_TOGGLE = 8;
    /**
     * Marks the highest type code. Codes run 1 to 8 without gaps, so a new type must take the next
     * number and update this constant.
     */
    public static final int LAST_PREFERENCE_ITEM_TYPE = PREFERENCE_ITEM_TYPE_TOGGLE;

    protected Context context;
    protected String title;
    protected String description;
    protected PreferenceListener listener;
    protected PreferenceItem dependentPreferenceItem;
    /**
     * Rows of the advanced settings; the others make up the basic settings. A list adapter shows
     * one set or the other once a view is selected, and every row until then.
     */
    protected boolean advanced;
    /**
     * A disabled row shows its control greyed out and not usable.
     */
    protected boolean enabled = true;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public PreferenceListener getListener() {
        return listener;
    }

    public void setListener(PreferenceListener listener) {
        this.listener = listener;
    }

    public PreferenceItem getDependentPreferenceItem() {
        return dependentPreferenceItem;
    }

    public boolean isAdvanced() {
        return advanced;
    }

    /**
     * Takes effect when the row is next bound, so callers redraw the list afterwards.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Leaves title, description, listener and the dependent item null. Subclasses using this
     * constructor must read and write preferences themselves.
     */
    public PreferenceItem(Context context) {
        this.context = context;
    }

    public PreferenceItem(Context context, String title, String description, PreferenceItem dependentPreferenceItem, PreferenceListener listener) {
        this.context = context;
        this.title = title;
        this.description = description;
        this.listener = listener;
        this.dependentPreferenceItem = dependentPreferenceItem;
    }

    public PreferenceItem(Context context, String title, String description, boolean advanced, PreferenceItem dependentPreferenceItem, PreferenceListener listener) {
        this(context, title, description, dependentPreferenceItem, listener);
        this.advanced = advanced;
    }

    public abstract int getViewResourceId();

    public abstract int getPreferenceItemType();

    public abstract void createView(View view);


    /**
     * getPreference supplies the value the row displays. setPreference receives the new value
     * along with the row's dependent item, so the listener can update that item too.
     */
    public interface PreferenceListener {
        Object getPreference();

        void setPreference(Object preference, PreferenceItem dependentPreferenceItem);
    }
}
