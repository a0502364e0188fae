/*
 * Shows a journey's bus stops as list rows, each with a nested list of arrival timings for the
 * services saved at that stop. setJourney and reload build, per stop, a list of arrival entries
 * from stored data plus two lookup maps over the same entries. refresh then asks DataMall for live
 * arrival info for every stop and merges each reply into those shared lists through the maps,
 * redrawing once all replies are in. Row actions let the user change a stop's services or remove
 * the stop; both save the journey and request a sync, then either reload or run the removal
 * callback.
 */
package com.lorvavex.singbus.adapters;

import android.content.Context;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListPopupWindow;

import androidx.appcompat.app.AlertDialog;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.activities.SingBusActivity;
import com.lorvavex.singbus.adapters.holders.JourneyListHolder;
import com.lorvavex.singbus.dialogs.SelectBusServicesDialog;
import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.domain.BusService;
import com.lorvavex.singbus.domain.BusStop;
import com.lorvavex.singbus.domain.BusStopArrivalInfo;
import com.lorvavex.singbus.domain.DataMall;
import com.lorvavex.singbus.domain.Journey;
import com.lorvavex.singbus.domain.arrival.BusArrivalHelper;
import com.lorvavex.singbus.domain.arrival.BusServiceArrivalInfo;
import com.lorvavex.singbus.domain.preference.Preferences;
import com.lorvavex.singbus.util.ListHelper;
import com.lorvavex.singbus.util.Logger;
import com.lorvavex.singbus.util.MetricHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JourneyListAdapter extends BaseAdapter {

    /**
     * Null until setJourney is called; every method that reads it checks for null and falls back
     * to no rows.
     */
    private Journey journey;
    private final SingBusActivity context;
    /**
     * Keyed by bus stop code, these lists are the same objects handed to each row's nested
     * adapter, so merging live data into them in place changes what the rows show at the next
     * redraw.
     */
    private final Map<String, List<BusServiceArrivalInfo>> busStopArrivalInfoLists;
    /**
     * Per stop, maps a service number to the first entry with that number in reload's list order.
     */
    private final Map<String, Map<String, BusServiceArrivalInfo>> busStopArrivalInfoMaps;
    /**
     * Per stop, holds each entry under two keys, "number#direction@visit" and "number#direction";
     * when two entries share the shorter key, the later one overwrites the earlier.
     */
    private final Map<String, Map<String, BusServiceArrivalInfo>> busStopArrivalInfoDirectionalMaps;
    private final Runnable onBusStopRemoved;
    /**
     * Elapsed-realtime milliseconds of the last accepted action; shared by every row and action,
     * so a second action on any row within 1000 ms is ignored.
     */
    private long lastClickTime;

    public JourneyListAdapter(SingBusActivity context, Runnable onBusStopRemoved) {
        this.context = context;
        busStopArrivalInfoLists = new HashMap<>();
        busStopArrivalInfoMaps = new HashMap<>();
        busStopArrivalInfoDirectionalMaps = new HashMap<>();
        this.onBusStopRemoved = onBusStopRemoved;
        lastClickTime = 0;
    }

    public void setJourney(Journey journey) {
        this.journey = journey;
        // Only the list map is cleared; updateBusArrivalInfo checks that map first, so map entries
        // left from a previous journey are never read.
        this.busStopArrivalInfoLists.clear();
        reload();
    }

    public void reload() {
        if (this.journey != null) {
            // Sorting comes first because getView and getItem index rows by the order of
            // getBusStops.
            journey.sortBusStops(context);
            for (String busStopCode : this.journey.getBusStops()) {
                List<BusServiceArrivalInfo> busService = BusArrivalHelper.getBusServicesAsArrivalInfo(context, busStopCode, journey.getBusServices(busStopCode));

                Map<String, BusServiceArrivalInfo> dict = new HashMap<>(busService.size());
                Map<String, BusServiceArrivalInfo> directionalDict = new HashMap<>(busService.size());
                busStopArrivalInfoLists.put(busStopCode, busService);
                busStopArrivalInfoMaps.put(busStopCode, dict);
                busStopArrivalInfoDirectionalMaps.put(busStopCode, directionalDict);
                //create maps
                for (BusServiceArrivalInfo busServiceArrivalInfo : busService) {
                    BusService bs = busServiceArrivalInfo.getBusService();
                    // Each entry is tagged SOURCE_DATABASE before any live reply is merged into
                    // it.
                    busServiceArrivalInfo.setSource(BusServiceArrivalInfo.SOURCE_DATABASE);
                    if (!dict.containsKey(bs.getServiceNumber())) {
                        dict.put(bs.getServiceNumber(), busServiceArrivalInfo);
                    }
                    // Example: service "10" in direction 1 with visit 2 is stored under "10#1@2"
                    // and "10#1".
                    directionalDict.put(String.format("%s#%s@%d", bs.getServiceNumber(), busServiceArrivalInfo.getDirection(), bs.getVisit()), busServiceArrivalInfo);
                    directionalDict.put(String.format("%s#%s", bs.getServiceNumber(), busServiceArrivalInfo.getDirection()), busServiceArrivalInfo);
                }

                //Sort
                ListHelper.sort(busService, (o1, o2) -> o1.getNormalizedServiceNumber().compareTo(o2.getNormalizedServiceNumber()), "JourneyListAdapterA");
            }
            Logger.debug("#: journey set: %s %d bus stop(s)", this.journey.getName(), this.journey.getBusStops().size());
        }
        // Rows are drawn at once with the stored data, and refresh then requests live arrivals for
        // every stop.
        notifyDataSetChanged();
        refresh(null);
    }

    @Override
    public int getCount() {
        if (this.journey != null) {
            return journey.getBusStops().size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int pos) {
        if (this.journey != null) {
            return journey.getBusStops().get(pos);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int pos) {
        // The position doubles as the id, so ids change whenever the stops are re-sorted.
        return pos;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // A new view gets its holder stored as a tag; a recycled view reuses the holder already
        // attached.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_journey_bus_stop, parent, false);
            v.setTag(new JourneyListHolder(v));
        }

        //Load data
        final String busStopCode = (String) getItem(position);
        BusStop busStop = Preferences.populateBusStopWithFavoriteTitle(context, DataMall.getBusStop(context, busStopCode));
        final JourneyListHolder holder = (JourneyListHolder) v.getTag();
        holder.title.setText(busStop.getTitle());

        //Load arrival info
        List<BusServiceArrivalInfo> busService;
        // A stop with no loaded entries gets an empty list, which also makes the no-service
        // message below appear.
        if (busStopArrivalInfoLists.containsKey(busStopCode)) {
            busService = busStopArrivalInfoLists.get(busStopCode);
        } else {
            busService = new ArrayList<>();
        }
        // A fresh nested adapter is made on each bind, but it shares the stored list, so later
        // in-place merges reach it.
        FavoriteBusArrivalListAdapter favoriteAdapter = new FavoriteBusArrivalListAdapter(context, busStop, busService);
        holder.arrivalTimings.setAdapter(favoriteAdapter);

        //Click bus stop to show its arrival info
        holder.titlePanel.setOnClickListener(view -> {
            try {
                context.getBusArrivalFragment().showBusStopOnResume(busStop);
                context.displayFragment(SingBusActivity.FRAGMENT_BUS_ARRIVAL, true);
            } catch (Exception ex) {
                Analytics.trackException(ex);
            }
        });

        //Show spacer for last item
        int lastItemPosition;
        if (this.journey != null) {
            lastItemPosition = journey.getBusStops().size() - 1;
        } else {
            lastItemPosition = -1;
        }
        // Only the last row shows the spacer; with no journey the position -1 matches no row.
        holder.spacer.setVisibility(position == lastItemPosition ? View.VISIBLE : View.GONE);

        //Click more button = show menu
        holder.moreButton.setOnClickListener(view -> {
            ListPopupWindow popup = new ListPopupWindow(context);
            List<PopupMenuAdapter.PopupMenuItem> items = new ArrayList<>();
            // The service selection item is offered only when DataMall lists more than one service
            // for this stop.
            if (DataMall.getBusServices(context, busStopCode).size() > 1) {
                items.add(new PopupMenuAdapter.PopupMenuItem(context.getString(R.string.menu_select_bus_services), () -> {
                    try {
                        if (SystemClock.elapsedRealtime() - lastClickTime < 1000)
                            return;
                        lastClickTime = SystemClock.elapsedRealtime();

                        // On confirmation the stop is removed and added back before the chosen
                        // services are added to it; the journey is then saved, a sync requested
                        // and the whole adapter reloaded.
                        new SelectBusServicesDialog(context, busStop.getBusStopId(), this.journey.getBusServices(busStopCode), busServices -> {
                            this.journey.removeBusStop(busStopCode);
                            this.journey.addBusStop(busStopCode);
                            for (String serviceNo : busServices) {
                                this.journey.addBusService(busStopCode, serviceNo);
                            }
                            Journey.updateJourney(context, this.journey);
                            requestPersistToGoogleDrive();
                            reload();
                        }).show();
                        // The popup is dismissed only after the dialog opens; a throttled click
                        // returns early and leaves the popup open.
                        popup.dismiss();
                    } catch (Exception ex) {
                        Analytics.trackException(ex);
                    }
                }));
            }
            items.add(new PopupMenuAdapter.PopupMenuItem(context.getString(R.string.menu_remove_bus_stop), () -> {
                try {
                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000)
                        return;
                    lastClickTime = SystemClock.elapsedRealtime();
                    // Removal asks for confirmation first; on yes it saves and runs
                    // onBusStopRemoved, and unlike the service edit it does not call reload.
                    new AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.menu_remove_bus_stop))
                            .setMessage(context.getString(R.string.msg_remove_bus_stop_prompt))
                            .setPositiveButton(android.R.string.yes, (dialog, whichButton) -> {
                                this.journey.removeBusStop(busStopCode);
                                Journey.updateJourney(context, this.journey);
                                requestPersistToGoogleDrive();
                                onBusStopRemoved.run();
                            })
                            .setNegativeButton(android.R.string.no, (dialog, whichButton) -> {
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                    popup.dismiss();
                } catch (Exception ex) {
                    Analytics.trackException(ex);
                }
            }));
            popup.setAdapter(new PopupMenuAdapter(context, items));
            popup.setPromptPosition(ListPopupWindow.POSITION_PROMPT_BELOW);
            popup.setDropDownGravity(Gravity.END);
            popup.setAnchorView(holder.moreButton);
            // The popup is 250 dp wide, converted to pixels for the current screen density.
            popup.setWidth(MetricHelper.dipToPixel(context, 250));
            popup.show();
        });

        //Show no bus service message for empty list and allow user to add bus services
        if (busService.isEmpty()) {
            holder.noBusServiceMessage.setVisibility(View.VISIBLE);
            holder.noBusServiceMessage.setOnClickListener(view -> {
                try {
                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000)
                        return;
                    lastClickTime = SystemClock.elapsedRealtime();

                    new SelectBusServicesDialog(context, busStop.getBusStopId(), this.journey.getBusServices(busStopCode), busServices -> {
                        this.journey.removeBusStop(busStopCode);
                        this.journey.addBusStop(busStopCode);
                        for (String serviceNo : busServices) {
                            this.journey.addBusService(busStopCode, serviceNo);
                        }
                        Journey.updateJourney(context, this.journey);
                        requestPersistToGoogleDrive();
                        reload();
                    }).show();
                } catch (Exception ex) {
                    Analytics.trackException(ex);
                }
            });
        } else {
            // On a recycled view the message must be hidden again, since an earlier bind may have
            // shown it.
            holder.noBusServiceMessage.setVisibility(View.GONE);
        }

        return v;
    }

    public void refresh(final Runnable runnable) {
        if (this.journey != null) {
            // Tracks stops still waiting for a reply. The list is redrawn and runnable is run after
            // the last reply, or at once when there are no stops.
            final List<String> processingList = new ArrayList<>();
            for (final String busStopCode : this.journey.getBusStops()) {
                processingList.add(busStopCode);
                // One asynchronous request is made per stop; the null argument is passed as given.
                DataMall.asyncGetBusArrivalInfo(context, busStopCode, null, busStopArrivalInfo ->
                {
                    // Each reply is merged into that stop's list and maps before it is counted as
                    // done.
                    updateBusArrivalInfo(busStopCode, busStopArrivalInfo);

                    processingList.remove(busStopCode);
                    if (processingList.isEmpty()) {
                        notifyDataSetChanged();
                        if (null != runnable)
                            runnable.run();
                    }
                });
            }
            // This branch covers a journey with no stops, where no request is made.
            if (processingList.isEmpty()) {
                notifyDataSetChanged();
                if (null != runnable)
                    runnable.run();
            }
        }
    }

    /**
     * Replies for stops that reload never loaded are dropped; a reply with an error passes null
     * arrival data to the helper along with the stop's list and both maps.
     */
    private void updateBusArrivalInfo(String busStopCode, BusStopArrivalInfo busStopArrivalInfo) {
        if (busStopArrivalInfoLists.containsKey(busStopCode)) {
            List<BusServiceArrivalInfo> busService = busStopArrivalInfoLists.get(busStopCode);
            Map<String, BusServiceArrivalInfo> dict = busStopArrivalInfoMaps.get(busStopCode);
            Map<String, BusServiceArrivalInfo> directionalDict = busStopArrivalInfoDirectionalMaps.get(busStopCode);
            BusArrivalHelper.updateBusArrivalInfo(context, busStopArrivalInfo.hasError() ? null : busStopArrivalInfo.getArrivalInfo(), busService, dict, directionalDict);
        }
    }

    /**
     * Failures are logged rather than thrown, so the save flows still go on to reload or run the
     * removal callback.
     */
    private void requestPersistToGoogleDrive() {
        try {
            context.getPreferenceSynchronizer().requestPersistToGoogleDrive();
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }
}
