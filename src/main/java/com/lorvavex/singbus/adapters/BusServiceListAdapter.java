/*
 * Lists bus services for selection. setBusServiceList replaces the list and the search text
 * together. Each row shows the service number panel, start and end names and an arrow icon chosen
 * by direction type. A tap calls the listener and records either a pick-from-list event, when the
 * search text is empty, or a search event carrying the text.
 */
package com.lorvavex.singbus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.adapters.holders.BusServiceListHolder;
import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.domain.BusService;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for displaying list of bus services to the user.
 */
public class BusServiceListAdapter extends BaseAdapter {
    private final Context context;
    private final BusServiceListAdapterListener listener;
    private List<BusService> list;
    /**
     * An empty string marks a selection from the plain list; any other text is reported as the
     * search term.
     */
    private String searchText;

    public BusServiceListAdapter(Context context, BusServiceListAdapterListener listener) {
        this.context = context;
        this.listener = listener;
        this.list = new ArrayList<>();
    }

    /**
     * The given list is held by reference, so it is what getCount and getView read until the next
     * call.
     */
    public void setBusServiceList(List<BusService> busServiceList, String searchText) {
        this.list = busServiceList;
        this.searchText = searchText;
        this.notifyDataSetChanged();
    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final BusService busService = list.get(position);

        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_bus_service, parent, false);
            view.setTag(new BusServiceListHolder(view));
        }

        BusServiceListHolder holder = (BusServiceListHolder) view.getTag();
        // Set again on every bind so a recycled row reports the service it currently shows;
        // exceptions from the listener or the analytics calls are caught and sent to Analytics.
        holder.panel.setOnClickListener(view12 -> {
            try {
                listener.selectBusService(busService);

                if (searchText.equals("")) {
                    Analytics.trackPickBusServiceEvent("List");
                } else {
                    Analytics.trackSearchBusServiceEvent(searchText);
                }
            } catch (Exception e) {
                Analytics.trackException(e);
            }
        });

        holder.serviceNumberPanel.setBusService(busService, false, false);
        holder.direction1.setText(busService.getStartBusStopName(context));
        holder.direction2.setText(busService.getEndBusStopOrLoopName(context));

        // A single direction hides the left arrow, a dual direction shows both curved arrows and a
        // loop switches to the loop icon. Other values leave whatever a recycled row had.
        switch (busService.getDirectionType()) {
            case BusService.SINGLE_DIRECTION:
                holder.leftArrowLoop.setVisibility(View.INVISIBLE);
                holder.rightArrowLoop.setImageResource(R.mipmap.icon_curve_right_arrow);
                break;
            case BusService.DUAL_DIRECTION:
                holder.leftArrowLoop.setVisibility(View.VISIBLE);
                holder.rightArrowLoop.setImageResource(R.mipmap.icon_curve_right_arrow);
                break;
            case BusService.LOOP:
                holder.leftArrowLoop.setVisibility(View.VISIBLE);
                holder.rightArrowLoop.setImageResource(R.mipmap.icon_curve_right);
                break;
        }

        return view;
    }

    public interface BusServiceListAdapterListener {
        void selectBusService(BusService busService);
    }
}
