/*
 * Turns a bus stop's per-service arrival data into the rows of an Android list. Each change to the
 * list inherited from BusArrivalBaseAdapter rebuilds displayList under the shared lock and then
 * notifies the view, so getCount, getItem and getView read a prebuilt flat row list. Such changes
 * are setting a stop, applying fresh arrivals, clearing them, or toggling the service filter. Rows
 * are timing rows, expand/collapse links, grouped non-operating services or a spacer. getView
 * inflates a different layout for each kind and reuses holders stored as view tags. Tapping a
 * service opens an info dialog or shows a snackbar.
 */
package com.lorvavex.singbus.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.adapters.holders.BusArrivalListHolder;
import com.lorvavex.singbus.dialogs.BusServiceInfoDialog;
import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.domain.BusService;
import com.lorvavex.singbus.domain.BusStop;
import com.lorvavex.singbus.domain.BusStopArrivalInfo;
import com.lorvavex.singbus.domain.DataMall;
import com.lorvavex.singbus.domain.NoEstimationInfo;
import com.lorvavex.singbus.domain.arrival.BusArrivalListDisplayInfo;
import com.lorvavex.singbus.domain.arrival.BusServiceArrivalInfo;
import com.lorvavex.singbus.domain.arrival.BusServiceDisplayInfo;
import com.lorvavex.singbus.domain.preference.Preferences;
import com.lorvavex.singbus.fragments.BusArrivalFragment;
import com.lorvavex.singbus.util.ListHelper;
import com.lorvavex.singbus.util.Logger;
import com.lorvavex.singbus.util.MetricHelper;
import com.lorvavex.singbus.util.SnackbarHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Bus arrival list adapter
 */
public class BusArrivalListAdapter extends BusArrivalBaseAdapter {

    /**
     * Flat row list built by generateBusArrivalDisplayInfoList from the inherited list. It is
     * replaced as a whole on every rebuild, and the reads in getCount, getItem and getView take
     * lock so they see one complete list.
     */
    private List<BusArrivalListDisplayInfo> displayList = new ArrayList<>();

    /**
     * elapsedRealtime of the last accepted service tap. One value is shared by every row, so a tap
     * on any service within 1000 ms of the previous accepted tap, on any row, is dropped.
     */
    private long lastClickTime = 0;

    public BusArrivalListAdapter(BusArrivalFragment busArrivalFragment) {
        super(busArrivalFragment);
    }

    /**
     * Lets the base class install the stop and initial filter, then rebuilds rows inside the same
     * lock so readers never pair the new list with old rows; the notify runs after the lock is
     * released.
     */
    @Override
    public void setBusStop(BusStop busStop, List<String> initialServiceFilter) {
        synchronized (lock) {
            super.setBusStop(busStop, initialServiceFilter);
            displayList = generateBusArrivalDisplayInfoList(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public void updateBusArrivalInfo(BusStopArrivalInfo busStopArrivalInfo) {
        try {
            // A response whose stop id differs from the current busStop is dropped, so a late
            // reply for a previous stop cannot overwrite this stop's rows. Any exception here is
            // only logged, and the previous rows stay shown.
            if (!busStopArrivalInfo.getBusStopId().equals(busStop.getBusStopId())) {
                Logger.debug("#: bus stop changed since last arrival timing request, ignored.");
                return;
            }
            synchronized (lock) {
                Logger.debug("#: updating bus arrival info..");
                super.updateBusArrivalInfo(busStopArrivalInfo);
                displayList = generateBusArrivalDisplayInfoList(list);
            }
            notifyDataSetChanged();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    @Override
    public void clearBusArrivalInfo() {
        // Base state is cleared first, outside lock. Each service is then marked Loading and
        // emptied, so getView shows the message panel with empty text until the next update. A
        // null list skips both the rebuild and the notify.
        super.clearBusArrivalInfo();
        synchronized (lock) {
            if (list != null) {
                for (BusServiceArrivalInfo busServiceArrivalInfo : list) {
                    busServiceArrivalInfo.setStatus("Loading");
                    busServiceArrivalInfo.clear();
                }
                displayList = generateBusArrivalDisplayInfoList(list);
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType returns, which ranges from 0 to 4.
        return 5;
    }

    @Override
    public int getCount() {
        synchronized(lock) {
            return displayList.size();
        }
    }

    @Override
    public Object getItem(int position) {
        synchronized(lock) {
            return displayList.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Link rows map to 0, the non-operating group to 3 and the spacer to 4. Timing rows map to
        // 1 or 2 depending on the third-bus preference. Keeping the layouts apart means a view
        // handed back to getView for reuse carries the holder for the matching layout.
        int viewType;
        BusArrivalListDisplayInfo displayInfo = displayList.get(position);
        // 2 and 3: action links, 4: non-operating services, 5: spacer, anything else: timings
        if (displayInfo.getType() == BusArrivalListDisplayInfo.COLLAPSE_BUTTON || displayInfo.getType() == BusArrivalListDisplayInfo.EXPAND_BUTTON) {
            viewType = 0;
        } else if (displayInfo.getType() == BusArrivalListDisplayInfo.NON_OPERATION) {
            viewType = 3;
        } else if (displayInfo.getType() == BusArrivalListDisplayInfo.SPACER) {
            viewType = 4;
        } else if (Preferences.isShowThirdBusInBusArrival(context)) {
            viewType = 1;
        } else {
            viewType = 2;
        }

        return viewType;
    }

    @Override
    public View getView(final int index, View view, final ViewGroup container) {
        synchronized(lock) {
            // Everything below binds from this one entry. The convertView passed in has the same
            // view type, so its tag is a holder created for the same layout.
            BusArrivalListDisplayInfo displayInfo = displayList.get(index);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

            if (displayInfo.getType() == BusArrivalListDisplayInfo.NON_OPERATION) {
                View nonOperatingRow;
                // A newly inflated row gets its holder stored as the tag; recycled rows reuse that
                // holder instead of looking up their child views again.
                if (view == null) {
                    nonOperatingRow = inflater.inflate(R.layout.list_bus_arrival_non_operation, container, false);
                    BusArrivalListHolder holder = new BusArrivalListHolder(nonOperatingRow);
                    nonOperatingRow.setTag(holder);
                } else {
                    nonOperatingRow = view;
                }
                ((BusArrivalListHolder)nonOperatingRow.getTag()).nonOperatingServicesView.setNonOperatingBusServices(
                        displayInfo.getServiceNumbers(),
                        this,
                        (serviceDisplay) -> {
                            // Tap on a service inside the grouped row. Services sourced from the
                            // database open the info dialog with the feedback and timing options
                            // off; any other service only gets a snackbar naming the service and
                            // the stop.
                            try {
                                BusService busService = serviceDisplay.getBusService();
                                if (serviceDisplay.getSource() == BusServiceArrivalInfo.SOURCE_DATABASE) {
                                    // Directional services carry their own direction. For the
                                    // others it is looked up through DataMall by stop id, the
                                    // non-directional service number and whether the fragment is
                                    // showing a terminal.
                                    String direction = busService.isDirectional() ?
                                            busService.getDirection() : DataMall.getBusDirection(context, busStop.getBusStopId(), busService.getNonDirectionalServiceNumber(), fragment.isBusTerminalView());
                                    BusServiceInfoDialog dialog = BusServiceInfoDialog.newInstance(busStop, busService, direction, busService.getVisit(),
                                            false, false, true, true, false, true, BusServiceInfoDialog.REFERRER_BUS_ARRIVAL);
                                    dialog.show(context.getSupportFragmentManager(), "BusServiceInfoDialog");
                                } else {
                                    SnackbarHelper.show(context, String.format(
                                            context.getString(R.string.msg_no_bus_info),
                                            busService.getServiceNumber(), busStop.getTitle()));
                                }
                            } catch (Exception e) {
                                // Failures while opening the dialog are reported to analytics
                                // rather than propagating out of the click.
                                Analytics.trackException(e);
                            }
                        },
                        displayInfo.getLabel());
                return nonOperatingRow;
            } else if (displayInfo.getType() == BusArrivalListDisplayInfo.SPACER) {
                final boolean viewRequiresInit = (view == null);
                View spacerRow = viewRequiresInit ? inflater.inflate(R.layout.list_bus_arrival_queue_spacer, container, false) : view;
                BusArrivalListHolder holder = (BusArrivalListHolder) spacerRow.getTag();
                if (viewRequiresInit) {
                    holder = new BusArrivalListHolder(spacerRow);
                    spacerRow.setTag(holder);
                }
                // The height is in dip: the stored 200 becomes dipToPixel(200), while zero or a
                // negative value falls back to 20 dip. It is set on every bind because a recycled
                // spacer may still carry another height.
                holder.panel.getLayoutParams().height = MetricHelper.dipToPixel(context, (displayInfo.getHeight() > 0) ? displayInfo.getHeight() : 20);
                return spacerRow;
            } else if (displayInfo.getType() != BusArrivalListDisplayInfo.EXPAND_BUTTON &&
                       displayInfo.getType() != BusArrivalListDisplayInfo.COLLAPSE_BUTTON) {
                // Preferences are read on each bind, so a changed setting applies on the next
                // redraw without rebuilding the rows.
                boolean showThirdBus = Preferences.isShowThirdBusInBusArrival(context);
                boolean denoteScheduledTimings = Preferences.isDenoteScheduledTimings(context);
                boolean showAbsoluteTimings = Preferences.isShowAbsoluteTimings(context);
                final boolean viewRequiresInit = (view == null);
                View arrivalRow = viewRequiresInit ? inflater.inflate(R.layout.list_bus_arrival, container, false) : view;
                BusServiceArrivalInfo busServiceArrivalInfo = displayInfo.getBusArrivalInfo();
                final BusService busService = busServiceArrivalInfo.getBusService();
                BusArrivalListHolder holder = (BusArrivalListHolder) arrivalRow.getTag();
                if (viewRequiresInit) {
                    holder = new BusArrivalListHolder(arrivalRow);
                    arrivalRow.setTag(holder);
                }
                final String busStopId = busStop.getBusStopId();
                holder.serviceNumberPanel.setBusService(
                        busService,
                        busServiceArrivalInfo.isShowDestination(),
                        busServiceArrivalInfo.isShowVisit());

                // With the third bus shown, three timing columns share the row, so the first two
                // drop from 22 to 18 dip. Both branches set all three values because the row may
                // be recycled from the other mode.
                if (showThirdBus) {
                    holder.nextBusArrivalPanel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                    holder.subsequentBusArrivalPanel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                    holder.thirdBusTiming.setVisibility(View.VISIBLE);
                } else {
                    holder.nextBusArrivalPanel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
                    holder.subsequentBusArrivalPanel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
                    holder.thirdBusTiming.setVisibility(View.GONE);
                }
                // Listeners are reassigned on each bind, since a recycled row still holds the
                // listener of the service it showed before.
                if (busServiceArrivalInfo.getSource() == BusServiceArrivalInfo.SOURCE_DATABASE) {
                    holder.serviceNumberPanel.setOnClickListener((v) -> {
                        // ignore repeated clicks within a second
                        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                            return;
                        }
                        // Stamped before the dialog opens, so a second tap while the dialog is
                        // still appearing is dropped.
                        lastClickTime = SystemClock.elapsedRealtime();

                        try {
                            String direction = busService.isDirectional() ?
                                    busService.getDirection() : DataMall.getBusDirection(context, busStopId, busService.getNonDirectionalServiceNumber(), fragment.isBusTerminalView());
                            // The dialog's feedback options are enabled only when the service has
                            // timings and is not a departure; the plain timings flag is passed on
                            // its own as well.
                            boolean displayFeedbackPanel = busServiceArrivalInfo.hasTimings() && !busServiceArrivalInfo.isDeparture();
                            BusServiceInfoDialog dialog = BusServiceInfoDialog.newInstance(busStop, busService, direction, busService.getVisit(),
                                    displayFeedbackPanel, displayFeedbackPanel, true, true, busServiceArrivalInfo.hasTimings(),
                                    true, BusServiceInfoDialog.REFERRER_BUS_ARRIVAL);
                            dialog.show(context.getSupportFragmentManager(), "BusServiceInfoDialog");
                        } catch (Exception e) {
                            Analytics.trackException(e);
                        }
                    });
                } else {
                    // For services not sourced from the database, a tap only shows a snackbar,
                    // with the same one-second guard on the shared timestamp.
                    holder.serviceNumberPanel.setOnClickListener((v) -> {
                        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                            return;
                        }
                        lastClickTime = SystemClock.elapsedRealtime();
                        SnackbarHelper.show(context,
                                String.format(context.getString(R.string.msg_no_bus_info),
                                        busService.getServiceNumber(), busStop.getTitle()));
                    });
                }

                // Timings are shown only when the status is exactly "In Operation" and the next
                // bus has an arrival time. An in-operation service with a null time falls through
                // to the message panel as having no estimate.
                boolean noArrivalTime = busServiceArrivalInfo.getNextBus().getArrivalTime() == null;
                if ("In Operation".equals(busServiceArrivalInfo.getStatus()) &&
                    !noArrivalTime) {
                    // For departure services, setListDisplay is told not to display the ETA; this
                    // flag is applied to all three buses alike.
                    boolean displayETA = !busServiceArrivalInfo.isDeparture();
                    busServiceArrivalInfo.getNextBus().setListDisplay(
                            holder.nextBusArrivalPanel,
                            holder.nextBusVehicleTypeImage,
                            holder.nextBusFeaturePanel,
                            holder.nextBusScheduledImage,
                            displayETA,
                            denoteScheduledTimings,
                            showAbsoluteTimings);
                    busServiceArrivalInfo.getSubsequentBus().setListDisplay(
                            holder.subsequentBusArrivalPanel,
                            holder.subsequentBusVehicleTypeImage,
                            holder.subsequentBusFeaturePanel,
                            holder.subsequentBusScheduledImage,
                            displayETA,
                            denoteScheduledTimings,
                            showAbsoluteTimings);
                    // The third bus is bound only when its column is visible.
                    if (showThirdBus) {
                        busServiceArrivalInfo.getThirdBus().setListDisplay(
                                holder.thirdBusArrivalPanel,
                                holder.thirdBusVehicleTypeImage,
                                holder.thirdBusFeaturePanel,
                                holder.thirdBusScheduledImage,
                                displayETA,
                                denoteScheduledTimings,
                                showAbsoluteTimings);
                    }
                    // Each branch makes exactly one of the timings panel and the message panel
                    // visible, so a recycled row never shows both.
                    holder.timingsPanel.setVisibility(View.VISIBLE);
                    holder.messagePanel.setVisibility(View.GONE);
                } else {
                    holder.timingsPanel.setVisibility(View.GONE);
                    holder.messagePanel.setVisibility(View.VISIBLE);

                    // The message is chosen by status string. In operation without a time shows a
                    // per-service note from NoEstimationInfo when one exists, else the generic
                    // no-estimate text. Loading shows empty text, and network and server errors
                    // share one colour. An unrecognised status is handled like no estimate, but
                    // its generic fallback uses a different colour.
                    if ("In Operation".equals(busServiceArrivalInfo.getStatus())) {
                        String infoMessage = NoEstimationInfo.getNoEstimationInfoMessage(context, busServiceArrivalInfo.getBusService().getServiceNumber());
                        if (infoMessage != null) {
                            holder.messagePanel.setText(infoMessage);
                            holder.messagePanel.setTextColor(Color.parseColor("#E67E22"));
                        } else {
                            holder.messagePanel.setText(context.getString(R.string.status_no_est));
                            holder.messagePanel.setTextColor(Color.parseColor("#ffaa55"));
                        }
                    } else if ("Not In Operation".equals(busServiceArrivalInfo.getStatus())) {
                        holder.messagePanel.setText(context.getString(R.string.status_not_in_operation));
                        holder.messagePanel.setTextColor(Color.parseColor("#cccccc"));
                    } else if ("Loading".equals(busServiceArrivalInfo.getStatus())) {
                        holder.messagePanel.setText("");
                        holder.messagePanel.setTextColor(Color.parseColor("#ffffff"));
                    } else if ("Network Error".equals(busServiceArrivalInfo.getStatus())) {
                        holder.messagePanel.setText(context.getString(R.string.status_network_error));
                        holder.messagePanel.setTextColor(Color.parseColor("#ff7766"));
                    } else if ("Server Error".equals(busServiceArrivalInfo.getStatus())) {
                        holder.messagePanel.setText(context.getString(R.string.status_server_error));
                        holder.messagePanel.setTextColor(Color.parseColor("#ff7766"));
                    } else {
                        String infoMessage = NoEstimationInfo.getNoEstimationInfoMessage(context, busServiceArrivalInfo.getBusService().getServiceNumber());
                        if (infoMessage != null) {
                            holder.messagePanel.setText(infoMessage);
                            holder.messagePanel.setTextColor(Color.parseColor("#E67E22"));
                        } else {
                            holder.messagePanel.setText(context.getString(R.string.status_no_est));
                            holder.messagePanel.setTextColor(Color.parseColor("#cccccc"));
                        }
                    }
                }

                return arrivalRow;
            } else {
                // Expand and collapse links share one placeholder layout; only the text and the
                // click action differ.
                final boolean viewRequiresInit = (view == null);
                View actionLinkRow = viewRequiresInit ? inflater.inflate(R.layout.list_bus_arrival_placeholder, container, false) : view;
                BusArrivalListHolder holder = (BusArrivalListHolder) actionLinkRow.getTag();
                if (viewRequiresInit) {
                    holder = new BusArrivalListHolder(actionLinkRow);
                    actionLinkRow.setTag(holder);
                }

                switch (displayInfo.getType()) {
                    case BusArrivalListDisplayInfo.EXPAND_BUTTON:
                        holder.actionMessage.setText(context.getString(R.string.action_show_all_services) + " »");
                        holder.actionPanel.setOnClickListener((v) -> {
                            // Turning filterOn off and rebuilding switches from the filtered
                            // services plus an expand link to all services; the collapse branch
                            // below sets it back on.
                            filterOn = false;
                            onSelectedFavoriteServicesChanged();
                            Analytics.trackServiceSelectionEvent("Show All", "By Link");
                        });
                        break;
                    case BusArrivalListDisplayInfo.COLLAPSE_BUTTON:
                        holder.actionMessage.setText(context.getString(R.string.action_show_selected_services) + " »");
                        holder.actionPanel.setOnClickListener((v) -> {
                            filterOn = true;
                            onSelectedFavoriteServicesChanged();
                            Analytics.trackServiceSelectionEvent("Show Selected", "By Link");
                        });
                        break;
                }
                return actionLinkRow;
            }
        }
    }

    /**
     * Rebuilds the rows for the current filter state, notifies the list, then asks the fragment to
     * refresh its arrival view, so link taps in getView take effect at once.
     */
    @Override
    public void onSelectedFavoriteServicesChanged() {
        synchronized (lock) {
            displayList = generateBusArrivalDisplayInfoList(list);
        }
        notifyDataSetChanged();
        fragment.refreshBusArrivalView();
    }

    /**
     * Builds the rows in a fixed order. Timing rows for the visible services come first, then the
     * expand link while filtering is applied. One grouped row follows for each non-empty queue,
     * then a grouped row for services without arrival info, and finally a 200 dip spacer if any
     * grouped row was added.
     */
    private List<BusArrivalListDisplayInfo> generateBusArrivalDisplayInfoList(List<BusServiceArrivalInfo> timings) {
        List<BusArrivalListDisplayInfo> displayList = new ArrayList<>(timings.size());
        List<BusServiceDisplayInfo> noArrivalInfoList = new ArrayList<>();
        HashMap<String, List<BusServiceDisplayInfo>> queuedServices = new HashMap<>();

        // services with arrival timings first, then by service number
        ListHelper.sort(timings, (item1, item2) -> {
            // Example: an "In Operation" service with a next arrival compared with a Loading one
            // returns -1, so it comes first. Two services in the same group compare by their
            // normalized service number strings.
            boolean item1HasArrivalInfo = "In Operation".equals(item1.getStatus()) && item1.getNextBus().getArrivalTime() != null;
            boolean item2HasArrivalInfo = "In Operation".equals(item2.getStatus()) && item2.getNextBus().getArrivalTime() != null;

            if (item1HasArrivalInfo == item2HasArrivalInfo) {
                return item1.getNormalizedServiceNumber().compareTo(item2.getNormalizedServiceNumber());
            } else if (item1HasArrivalInfo) {
                return -1;
            } else {
                return 1;
            }
        }, "BusArrivalListAdapterA");

        for (BusServiceArrivalInfo info : timings) {
            // Services that do not stop here are skipped. While filterOn is set, services whose
            // key is not in filter are skipped too.
            if (!info.isStopBy() || (filterOn && !filter.contains(info.getKey()))) {
                continue;
            }
            BusArrivalListDisplayInfo displayInfo = new BusArrivalListDisplayInfo();
            displayInfo.setBusArrivalInfo(info);
            displayInfo.setType(BusArrivalListDisplayInfo.BUS_ARRIVAL_INFO);
            displayList.add(displayInfo);
        }
        // The expand link appears only when the base class reports filtering as enabled and the
        // filter is currently applied.
        if (isFilterEnabled() && filterOn) {
            // "show all services" link
            displayList.add(new BusArrivalListDisplayInfo(BusArrivalListDisplayInfo.EXPAND_BUTTON));
        }

        for (List<BusServiceDisplayInfo> queueInfoList : queuedServices.values()) {
            ListHelper.sort(queueInfoList,
                    (item1, item2) -> item1.getBusService().getNormalizedServiceNumber().compareTo(item2.getBusService().getNormalizedServiceNumber()),
                    "BusArrivalQueueAdapterB");
        }

        ListHelper.sort(noArrivalInfoList,
                (item1, item2) -> item1.getBusService().getNormalizedServiceNumber().compareTo(item2.getBusService().getNormalizedServiceNumber()),
                "BusArrivalQueueAdapterC");


        boolean needSpacer = false;
        // Queue groups follow HashMap iteration order relative to each other; only the services
        // within each group were sorted above.
        for (String queueName : queuedServices.keySet()) {
            List<BusServiceDisplayInfo> queueInfoList = queuedServices.get(queueName);
            if (queueInfoList.isEmpty()) {
                continue;
            }
            displayList.add(new BusArrivalListDisplayInfo(queueInfoList, queueName));
            needSpacer = true;
        }

        if (!noArrivalInfoList.isEmpty()) {
            // The non-operating group gets a null label, which getView passes on to
            // setNonOperatingBusServices.
            displayList.add(new BusArrivalListDisplayInfo(noArrivalInfoList, null));
            needSpacer = true;
        }

        if (needSpacer) {
            BusArrivalListDisplayInfo spacerInfo = new BusArrivalListDisplayInfo(BusArrivalListDisplayInfo.SPACER);
            // Adds room below the grouped rows; getView converts this value from dip when binding
            // the spacer.
            spacerInfo.setHeight(200);
            displayList.add(spacerInfo);
        }

        return displayList;
    }
}
