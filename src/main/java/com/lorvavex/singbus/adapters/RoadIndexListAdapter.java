/*
 * Lists the roads near a bus stop for the road index, each road row holding a nested list of its
 * bus services that can be expanded or collapsed. The list is empty until setSelection loads the
 * roads for a bookmark through DataMall. Each bind gives the row a fresh
 * RoadIndexServiceListAdapter wired to the listener passed in here. Expansion state lives on each
 * RoadIndexInfo item rather than on the view, so a recycled row shows the right state for whatever
 * item it is bound to.
 */
package com.lorvavex.singbus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.adapters.holders.RoadIndexListHolder;
import com.lorvavex.singbus.domain.BusStop;
import com.lorvavex.singbus.domain.DataMall;
import com.lorvavex.singbus.domain.RoadIndexInfo;

import java.util.ArrayList;
import java.util.List;

public class RoadIndexListAdapter extends BaseAdapter {
    private final Context _Context;
    private List<RoadIndexInfo> _List;
    private final ListView _ListView;
    private final BusStop _BusStop;
    private final RoadIndexServiceListAdapter.OnBusServiceSelectedListener _Listener;

    public RoadIndexListAdapter(Context context, BusStop busStop, ListView listView, RoadIndexServiceListAdapter.OnBusServiceSelectedListener listener) {
        _Context = context;
        _List = new ArrayList<>();
        _ListView = listView;
        _BusStop = busStop;
        _Listener = listener;
    }

    public void setSelection(String bookmark) {
        // Replaces the list rather than adding to it, so each bookmark shows only its own roads.
        _List = DataMall.getRoadIndexInfo(_Context, _BusStop, bookmark);

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return _List.size();
    }

    @Override
    public Object getItem(int position) {
        return _List.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final RoadIndexInfo item = _List.get(position);

        View view = convertView;
        if(view == null) {
            LayoutInflater inflater = (LayoutInflater) _Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_road_index, parent, false);
            view.setTag(new RoadIndexListHolder(view));
        }

        final RoadIndexListHolder holder = (RoadIndexListHolder) view.getTag();

        // A new nested adapter is built on every bind, so a recycled row never keeps another
        // road's services.
        holder.busServices.setAdapter(new RoadIndexServiceListAdapter(_Context, item.getBusServices(), _Listener));
        holder.road.setText(item.getRoad());
        holder.road.setOnClickListener(v -> {
            if(item.isExpanded()) {
                item.setExpanded(false);
                holder.busServices.setVisibility(View.GONE);
            }
            else {
                item.setExpanded(true);
                holder.busServices.setVisibility(View.VISIBLE);
            }
            // The outer ListView is asked to redraw after the nested list's visibility changes.
            _ListView.invalidate();
        });

        // Visibility is set again on each bind because a recycled row may still show the previous
        // item's state.
        if(item.isExpanded())
            holder.busServices.setVisibility(View.VISIBLE);
        else
            holder.busServices.setVisibility(View.GONE);

        return view;
    }
}
