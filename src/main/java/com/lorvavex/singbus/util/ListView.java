/*
 * Replaces the height spec given to the standard list's measuring only when the layout height is
 * wrap_content; otherwise measuring is unchanged.
 */
package com.lorvavex.singbus.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

// expands to its full height when wrapping content, e.g. inside a scroll view
public final class ListView extends android.widget.ListView {
    public ListView(Context context) {
        super(context);
    }

    public ListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An AT_MOST spec with a huge size lets the list measure all its items. The size is
        // shifted right by two because a measure spec keeps its mode in the top two bits.
        super.onMeasure(widthMeasureSpec, getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT ?
                MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST) : heightMeasureSpec);
    }
}
