/*
 * Backs the preference list, showing either every item or, once a view is chosen, only the
 * advanced or only the basic items. setPreferenceItems keeps the full list and builds the shown
 * list from it. selectView records the choice and rebuilds from that full list, so switching back
 * and forth never loses items. getView inflates each item's own layout. It then either lets the
 * item draw itself entirely, or fills in the shared title and description before handing the view
 * to the item.
 */
package com.lorvavex.singbus.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.domain.preference.FavorFavoritePreferenceItem;
import com.lorvavex.singbus.domain.preference.PreferenceHeader;
import com.lorvavex.singbus.domain.preference.PreferenceItem;

import java.util.ArrayList;
import java.util.List;

public class PreferenceListAdapter extends BaseAdapter {
    private final Context _Context;
    /**
     * The shown list. While no view is selected it is the very list passed in; after that it is a
     * new filtered list.
     */
    private List<PreferenceItem> _PreferenceItems;
    /**
     * Every item last passed to setPreferenceItems, kept so selectView can filter again from the
     * whole set.
     */
    private List<PreferenceItem> _AllPreferenceItems;
    /**
     * Null until selectView is called, and every item is listed until then.
     */
    private Boolean _Advanced;

    public PreferenceListAdapter(Context context, List<PreferenceItem> preferenceItems) {
        _Context = context;
        setPreferenceItems(preferenceItems);
    }

    public PreferenceListAdapter(Fragment fragment, List<PreferenceItem> preferenceItems) {
        this(fragment.getActivity(), preferenceItems);
    }

    /**
     * Replaces the whole list and refreshes; the constructor goes through here too, so the list is
     * always set. Once a view is selected, only that view's items are listed.
     */
    public void setPreferenceItems(List<PreferenceItem> preferenceItems) {
        _AllPreferenceItems = preferenceItems;
        if (_Advanced == null) {
            _PreferenceItems = preferenceItems;
        } else {
            _PreferenceItems = new ArrayList<>();
            for (PreferenceItem item : preferenceItems) {
                // _Advanced is unboxed here, which is safe only because this branch runs after the
                // null check above.
                if (item.isAdvanced() == _Advanced) {
                    _PreferenceItems.add(item);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Lists the advanced items, or the basic ones.
     */
    public void selectView(boolean advanced) {
        _Advanced = advanced;
        // Refiltering from the full list is what lets a later call switch from basic back to
        // advanced items.
        setPreferenceItems(_AllPreferenceItems);
    }

    @Override
    public int getCount() {
        return _PreferenceItems.size();
    }

    @Override
    public Object getItem(int position) {
        PreferenceItem item = _PreferenceItems.get(position);

        return item;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        PreferenceItem item = _PreferenceItems.get(position);

        // Item types start at 1 while ListView needs view types from 0 to getViewTypeCount() - 1,
        // so type 1 maps to 0 and the highest usable type is 8.
        return item.getPreferenceItemType() - 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final PreferenceItem item = _PreferenceItems.get(position);

        View view = convertView;
        if(view == null) {
            LayoutInflater inflater = (LayoutInflater) _Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout comes from the item itself, and ListView reuses a recycled view only
            // within the view type given by getItemViewType.
            view = inflater.inflate(item.getViewResourceId(), parent, false);
        }

        // FavorFavoritePreferenceItem fills its whole row itself. A PreferenceHeader only gets its
        // title. Every other item gets its title, an optional description and fixed grey text
        // colours before its own createView runs.
        if (item instanceof FavorFavoritePreferenceItem) {
            item.createView(view);
        }
        else {
            TextView txtTitle = view.findViewById(R.id.title);
            txtTitle.setText(item.getTitle());

            if (!(item instanceof PreferenceHeader)) {
                TextView txtDescription = view.findViewById(R.id.description);
                // A layout without a description view is allowed. A null description hides the
                // view with GONE, so it takes no space in the row.
                if (txtDescription != null) {
                    if (item.getDescription() != null) {
                        txtDescription.setText(item.getDescription());
                        txtDescription.setVisibility(View.VISIBLE);
                    } else
                        txtDescription.setVisibility(View.GONE);
                }

                txtTitle.setTextColor(Color.parseColor("#555555"));
                if (txtDescription != null)
                    txtDescription.setTextColor(Color.parseColor("#aaaaaa"));

                item.createView(view);
            }
        }

        return view;
    }

    @Override
    public int getViewTypeCount() {
        // ListView requires every value returned by getItemViewType to be below this count, so an
        // item type above 8 would break recycling.
        final int ViewTypeCount = 1 + 7;

        return ViewTypeCount;
    }
}
