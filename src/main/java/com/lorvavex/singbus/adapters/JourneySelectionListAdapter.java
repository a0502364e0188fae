/*
 * Binds a list of journeys to views showing each journey's name, inflating whichever layout
 * resource is currently set, with spinner_journey as the default.
 */
package com.lorvavex.singbus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.adapters.holders.JourneySelectionListHolder;
import com.lorvavex.singbus.domain.Journey;

import java.util.List;

/*****************************************************************************************
 * List adapter that displays the name of each journey.
 ****************************************************************************************/
public class JourneySelectionListAdapter extends BaseAdapter {
    private final Context context;
    private final List<Journey> routes;
    /**
     * Changing the layout affects only views inflated afterwards; recycled views keep the layout
     * they were created with.
     */
    private int layoutResourceId;

    public JourneySelectionListAdapter(Context context, List<Journey> routes) {
        this.context = context;
        // The list is kept by reference, so the row count and items follow changes made to it by
        // the caller.
        this.routes = routes;
        this.layoutResourceId = R.layout.spinner_journey;
    }

    public void setLayoutResourceId(int layoutResourceId) {
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public int getCount() {
        return this.routes.size();
    }

    @Override
    public Object getItem(int pos) {
        return this.routes.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        JourneySelectionListHolder holder;

        // A holder is created once per inflated view and stored as its tag, then read back from
        // the tag on every bind.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(this.layoutResourceId, parent, false);
            holder = new JourneySelectionListHolder(v);
            v.setTag(holder);
        }

        Journey journey = (Journey) this.getItem(position);
        holder = (JourneySelectionListHolder) v.getTag();
        holder.name.setText(journey.getName());

        return v;
    }
}
