/*
 * Grid that, when its layout height is WRAP_CONTENT, measures against a huge AT_MOST height so it
 * grows to show every row at once instead of scrolling within a fixed height.
 */
package com.lorvavex.singbus.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public final class GridView extends android.widget.GridView {

    public GridView(Context context) {
        super(context);
    }

    public GridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public GridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 stays within a MeasureSpec's size bits without spilling into the
        // two mode bits.
        super.onMeasure(widthMeasureSpec, getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT ?
                MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST) : heightMeasureSpec);
    }
}
