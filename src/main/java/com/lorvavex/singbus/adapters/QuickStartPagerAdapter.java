/*
 * Serves the quick-start pages to a ViewPager, one page for each pair of image and message
 * resource ids at the same index. instantiateItem inflates a page, fills it, adds it to the
 * container and returns the page itself as its key. That is why isViewFromObject compares by
 * identity and destroyItem can remove the key directly as a view.
 */
package com.lorvavex.singbus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.lorvavex.singbus.R;

public class QuickStartPagerAdapter extends PagerAdapter {
    private final int[] _ImageResourceIds;
    private final int[] _MessageResourceIds;
    private final Context _Context;

    public QuickStartPagerAdapter(final Context context, int[] imageResourceIds, int[] messageResourceIds) {
        _Context = context;
        _ImageResourceIds = imageResourceIds;
        _MessageResourceIds = messageResourceIds;

        // Both arrays are read at the same index while getCount uses only the image array, so
        // unequal lengths are rejected here rather than failing later on a page.
        if (_ImageResourceIds.length != _MessageResourceIds.length)
            throw  new RuntimeException("imageResourceIds <> messageResourceIds");
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(_Context);
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.quickstart, container, false);

        ImageView imgImage = layout.findViewById(R.id.image);
        TextView txtMessage = layout.findViewById(R.id.message);

        imgImage.setImageResource(_ImageResourceIds[position]);
        txtMessage.setText(_Context.getString(_MessageResourceIds[position]));

        container.addView(layout);

        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return _ImageResourceIds.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Pages have no titles; every position gets an empty string.
        return "";
    }
}
