/*
 * Describes one row of the navigation menu. The type constant chooses header, subheader, item,
 * divider or footer, and the title, icon, click listener, new flag and home flag supply its
 * content. The type is fixed when the row is built, and everything else can be changed later.
 */
package com.lorvavex.singbus.domain;

import android.view.View;

public class NavigationMenuItem {

    /**
     * Row type values; only the type field reads them in this class.
     */
    public static final int MENU_HEADER = 1;
    public static final int MENU_SUBHEADER = 2;
    public static final int MENU_ITEM = 3;
    public static final int MENU_DIVIDER = 4;
    public static final int MENU_FOOTER = 5;

    private String title;
    private int icon;
    private final int type;
    /**
     * False from both constructors and changed only through setNew.
     */
    private boolean isNew;
    private boolean isHome;

    private View.OnClickListener onClickListener;

    public NavigationMenuItem(String title, int icon, int type, View.OnClickListener onClickListener) {
        this.title = title;
        this.icon = icon;
        this.type = type;
        this.isNew = false;
        this.isHome = false;
        this.onClickListener = onClickListener;
    }

    /**
     * Builds a row with no content, such as a divider or a footer: title null, icon -1 and no
     * click listener.
     */
    public NavigationMenuItem(int type) {
        this.title = null;
        // -1 marks the absence of an icon.
        this.icon = -1;
        this.type = type;
        this.isNew = false;
        this.isHome = false;
        this.onClickListener = null;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getIcon() {
        return this.icon;
    }

    public void setIcon(int value) {
        this.icon = value;
    }

    public int getType() {
        return this.type;
    }

    public boolean isNew() {
        return this.isNew;
    }

    public boolean isHome() {
        return this.isHome;
    }

    public void setHome(boolean value) {
        this.isHome = value;
    }

    public void setNew(boolean value) {
        this.isNew = value;
    }

    public View.OnClickListener getOnClickListener() {
        return this.onClickListener;
    }

    public void setOnClickListener(View.OnClickListener value) {
        this.onClickListener = value;
    }
}
