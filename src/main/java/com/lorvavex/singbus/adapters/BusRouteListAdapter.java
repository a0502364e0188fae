/*
 * Backs a ListView that shows a bus route as a flat sequence of road header rows and bus stop
 * rows, built by BusRouteDisplayInfo from the routes given to setBusServiceList. getView picks one
 * of two layouts per row type and keeps a BusRouteListHolder in each view's tag so recycled rows
 * skip the lookups. Expandable stop rows open or close on tap, showing other services plus
 * optional schedule and arrival buttons that pass the row's display info back to the caller. The
 * main service and callbacks from the last setBusServiceList call are used by every later getView.
 * getPositionForBusStop scans the same list so a caller can scroll to a stop.
 */
package com.lorvavex.singbus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.activities.SingBusActivity;
import com.lorvavex.singbus.adapters.holders.BusRouteListHolder;
import com.lorvavex.singbus.domain.BusRoute;
import com.lorvavex.singbus.domain.BusRouteDisplayInfo;
import com.lorvavex.singbus.domain.BusService;
import com.lorvavex.singbus.domain.BusStop;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for displaying list of bus routes to the user.
 */
public class BusRouteListAdapter extends BaseAdapter {
    /**
     * Kept only so a tap on a stop row can invalidate the list after toggling that row.
     */
    private final ListView listView;
    private List<BusRouteDisplayInfo> list;
    private final SingBusActivity context;
    private BusService busService;
    /**
     * True when setBusServiceList received a bus stop; a non-expandable row at position 1 then
     * gets the highlight background.
     */
    private boolean highlightFirstStop;
    private RoadIndexServiceListAdapter.OnBusServiceSelectedListener onBusServiceSelected;
    private OnRouteSelectedListener onBusArrivalSelected;
    private OnRouteSelectedListener onBusScheduleSelected;

    public BusRouteListAdapter(SingBusActivity context, ListView listView) {
        this.context = context;
        this.listView = listView;
        list = new ArrayList<>();
    }

    /**
     * Only the nullness of busStop is used, both as the flag passed to getBusRouteDisplayInfo and
     * for highlighting. A null schedule or arrival listener hides that button in expanded rows.
     */
    public void setBusServiceList(List<BusRoute> list,
                                  BusStop busStop,
                                  BusService mainBusService,
                                  RoadIndexServiceListAdapter.OnBusServiceSelectedListener onBusServiceSelected,
                                  OnRouteSelectedListener onBusArrivalSelected,
                                  OnRouteSelectedListener onBusScheduleSelected) {
        this.list = BusRouteDisplayInfo.getBusRouteDisplayInfo(list, busStop != null);
        this.busService = mainBusService;
        this.highlightFirstStop = busStop != null;
        this.onBusServiceSelected = onBusServiceSelected;
        this.onBusArrivalSelected = onBusArrivalSelected;
        this.onBusScheduleSelected = onBusScheduleSelected;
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

    /**
     * Must match the values from getItemViewType (0 for road rows, 1 for all others), so the
     * ListView only hands back a convertView of the same kind and the holder cast in getView stays
     * valid.
     */
    public int getViewTypeCount() {
        return 2;
    }

    public int getItemViewType(int position) {
        BusRouteDisplayInfo routeDisplayInfo = list.get(position);
        return routeDisplayInfo.getType() == BusRouteDisplayInfo.ROAD ? 0 : 1;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final BusRouteDisplayInfo routeDisplayInfo = list.get(position);
        View view = convertView;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Only ROAD and BUS_STOP are handled; any other type returns convertView untouched, which
        // may be null.
        switch (routeDisplayInfo.getType()) {
            case BusRouteDisplayInfo.ROAD:
                if (view == null) {
                    view = inflater.inflate(R.layout.list_bus_route_road, parent, false);
                    view.setTag(new BusRouteListHolder(view, BusRouteDisplayInfo.ROAD));
                }
                BusRouteListHolder roadViewHolder = (BusRouteListHolder) view.getTag();
                roadViewHolder.road.setText(routeDisplayInfo.getRoad());
                break;

            case BusRouteDisplayInfo.BUS_STOP:
                if (view == null) {
                    view = inflater.inflate(R.layout.list_bus_route_stop, parent, false);
                    view.setTag(new BusRouteListHolder(view, BusRouteDisplayInfo.BUS_STOP));
                }
                final BusRouteListHolder viewHolder = (BusRouteListHolder) view.getTag();
                BusStop busStop = routeDisplayInfo.getBusStop();

                viewHolder.distance.setText(BusRouteDisplayInfo.formatDistanceForDisplay(routeDisplayInfo.getDistance()));
                viewHolder.distance.setBackgroundColor(routeDisplayInfo.getCumulativeDistanceColor());
                viewHolder.busStopID.setText(busStop.getBusStopId());
                viewHolder.busStopTitle.setText(busStop.getTitle());

                // Non-expandable rows leave the switch here, before a click listener is set, and
                // are made non-clickable so they cannot toggle.
                if (!routeDisplayInfo.isExpandable()) {
                    viewHolder.busStopPanel.setClickable(false);
                    viewHolder.busStopDetailsView.setVisibility(View.GONE);
                    if (highlightFirstStop && position == 1) {
                        viewHolder.busStopPanel.setBackgroundResource(R.color.bg_bus_stop_highlight);
                    } else {
                        viewHolder.busStopPanel.setBackgroundResource(R.color.bg_bus_stop);
                    }
                    break;
                }

                // The services adapter is rebuilt on every bind of an expanded row, and the label
                // is hidden when there are no other services.
                if (routeDisplayInfo.isExpanded()) {
                    List<BusService> otherBusServices = routeDisplayInfo.getOtherBusServices(context, busService);
                    viewHolder.busServicesView.setAdapter(new RoadIndexServiceListAdapter(context, otherBusServices, onBusServiceSelected));
                    viewHolder.otherServicesLabel.setVisibility(otherBusServices.isEmpty() ? View.GONE : View.VISIBLE);

                    if (onBusScheduleSelected != null) {
                        viewHolder.scheduleButton.setVisibility(View.VISIBLE);
                        // The lambda captures this bind's routeDisplayInfo and is set again on
                        // each bind, so a recycled view reports the row it currently shows.
                        viewHolder.scheduleButton.setOnClickListener(view1 -> onBusScheduleSelected.onRouteSelected(routeDisplayInfo));
                    } else {
                        viewHolder.scheduleButton.setVisibility(View.GONE);
                    }

                    if (onBusArrivalSelected != null) {
                        viewHolder.arrivalButton.setVisibility(View.VISIBLE);
                        viewHolder.arrivalButton.setOnClickListener(view12 -> onBusArrivalSelected.onRouteSelected(routeDisplayInfo));
                    } else {
                        viewHolder.arrivalButton.setVisibility(View.GONE);
                    }

                    viewHolder.busStopDetailsView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.busStopDetailsView.setVisibility(View.GONE);
                }

                // The expanded state lives in the display info, not the view; toggling it and
                // notifying the adapter rebinds the rows so the details panel shows or hides.
                viewHolder.busStopPanel.setBackgroundResource(R.drawable.background_route);
                viewHolder.busStopPanel.setClickable(true);
                viewHolder.busStopPanel.setOnClickListener(view13 -> {
                    routeDisplayInfo.toggle();
                    notifyDataSetChanged();
                    listView.invalidate();
                });
        }

        return view;
    }

    /**
     * Walks the list by row index, remembering the index of the latest road row. A stop can appear
     * more than once; a count below 2 returns the first match, and each count above 1 skips one
     * match. Example: a stop at rows 4 and 12 with numOfPreviousSightings 2 decrements to 1 at row
     * 4 and returns 12 (or its road row's index). An unmatched ID returns 0, the same as the first
     * row.
     */
    public int getPositionForBusStop(String busStopID, int numOfPreviousSightings, boolean returnRoadIndex) {
        int index = 0;
        int roadIndex = 0;

        for (BusRouteDisplayInfo displayInfo : list) {
            if (displayInfo.getType() == BusRouteDisplayInfo.ROAD) {
                roadIndex = index;
            } else if (displayInfo.getBusStop().getBusStopId().equals(busStopID)) {
                if (numOfPreviousSightings < 2) {
                    return returnRoadIndex ? roadIndex : index;
                }
                else {
                    numOfPreviousSightings--;
                }
            }
            index++;
        }

        return 0;
    }

    public interface OnRouteSelectedListener {
        void onRouteSelected(BusRouteDisplayInfo busRoute);
    }
}
