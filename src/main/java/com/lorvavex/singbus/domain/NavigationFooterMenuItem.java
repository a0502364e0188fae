/*
 * Holds the footer row of the navigation menu, typed MENU_FOOTER, which carries four separate
 * click listeners for preferences, help, about and exit instead of the single listener of its base
 * class. That base listener is left null because the type-only constructor is used.
 */
package com.lorvavex.singbus.domain;

import android.view.View;

public class NavigationFooterMenuItem extends NavigationMenuItem {

    private final View.OnClickListener onPreferences;
    private final View.OnClickListener onHelp;
    private final View.OnClickListener onAbout;
    private final View.OnClickListener onExit;

    public NavigationFooterMenuItem(
            View.OnClickListener onPreferences,
            View.OnClickListener onHelp,
            View.OnClickListener onAbout,
            View.OnClickListener onExit) {
        // Uses the type-only base constructor, so the title is null and the icon is -1.
        super(MENU_FOOTER);
        this.onPreferences = onPreferences;
        this.onHelp = onHelp;
        this.onAbout = onAbout;
        this.onExit = onExit;
    }

    public View.OnClickListener getOnPreferences() {
        return this.onPreferences;
    }

    public View.OnClickListener getOnHelp() {
        return this.onHelp;
    }

    public View.OnClickListener getOnAbout() {
        return this.onAbout;
    }

    public View.OnClickListener getOnExit() {
        return this.onExit;
    }
}
