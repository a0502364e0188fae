/*
 * Lets the user choose which bus services at one stop are favourites. The constructor loads the
 * services serving the stop, builds display entries for them, reads the stop's current favourite
 * keys and copies them into a working selection. Tapping a plate, selectAll, clearAll and
 * invertSelection change only that working selection and redraw the list. Nothing is saved until
 * applySelectedBusServices compares the selection with the favourites read at construction, writes
 * the differences to Preferences, and logs an analytics event carrying the referer.
 */
package com.lorvavex.singbus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.adapters.holders.BusServiceSelectionListHolder;
import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.domain.BusService;
import com.lorvavex.singbus.domain.BusServiceDisplayInfo;
import com.lorvavex.singbus.domain.BusStop;
import com.lorvavex.singbus.domain.DataMall;
import com.lorvavex.singbus.domain.preference.Preferences;

import java.util.ArrayList;
import java.util.List;

public class BusServiceSelectionListAdapter extends BaseAdapter {

    private final Context context;

    /**
     * Display entries for every service at the stop; each row's key is what the selection and
     * favourites hold.
     */
    private final List<BusServiceDisplayInfo> list;
    /**
     * A snapshot of the favourites at construction, used by applySelectedBusServices as the
     * starting state.
     */
    private final List<String> favoriteServices;
    private final String referer;
    private final String busStopId;
    /**
     * Not final because invertSelection replaces it with a new list.
     */
    private List<String> selectedBusServiceNumbers;


    // Constructor.
    public BusServiceSelectionListAdapter(final Context context, final BusStop busStop, final String referer) {
        super();

        this.context = context;
        this.busStopId = busStop.getBusStopId();
        this.referer = referer;

        // Generate the list of services to display.
        final List<BusService> displayServices = DataMall.getBusServicesAtBusStopOrTerminal(context, busStopId);
        this.list = BusServiceDisplayInfo.generateBusServiceDisplayInfo(displayServices);

        // Get the preferred services.
        this.favoriteServices = Preferences.getFavoriteBusStopServiceNumbers(context, busStopId);

        // Prepare a list of the service numbers that we are going to use as our selected list.
        this.selectedBusServiceNumbers = new ArrayList<>();
        // The favourites are copied, not aliased, so that edits to the selection leave
        // favoriteServices as the original state to compare against.
        this.selectedBusServiceNumbers.addAll(favoriteServices);
    }


    // Adapter methods.
    @Override
    public int getCount() {
        return this.list.size();
    }

    @Override
    public Object getItem(final int position) {
        return this.list.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup viewGroup) {
        final BusServiceDisplayInfo busServiceDisplayInfo = this.list.get(position);

        if (view == null) {
            final LayoutInflater layoutInflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.list_service_selection, viewGroup, false);

            view.setTag(new BusServiceSelectionListHolder(view));
        }

        // Get the holder.
        final BusServiceSelectionListHolder holder = (BusServiceSelectionListHolder)view.getTag();

        // A selected service is drawn in colour with its check mark; an unselected one is drawn
        // grey (fourth argument true) with the check mark removed from the layout.
        if (this.selectedBusServiceNumbers.contains(busServiceDisplayInfo.getKey())) {
            // Service is selected.
            holder.serviceNumberPlate.setBusService(busServiceDisplayInfo.getBusService(), busServiceDisplayInfo.isShowDestination(), busServiceDisplayInfo.isShowVisit());
            holder.selection.setVisibility(View.VISIBLE);
        }
        else {
            // Service is not selected.
            holder.serviceNumberPlate.setBusService(busServiceDisplayInfo.getBusService(), busServiceDisplayInfo.isShowDestination(), busServiceDisplayInfo.isShowVisit(), true);
            holder.selection.setVisibility(View.GONE);
        }

        // Reattached on every bind so it toggles the key of the service currently shown in this
        // recycled view.
        holder.serviceNumberPlate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Because the list holds Strings, remove here resolves to remove(Object) and drops
                // the first entry equal to the key.
                if (BusServiceSelectionListAdapter.this.selectedBusServiceNumbers.contains(busServiceDisplayInfo.getKey())) {
                    // Deselect the service.
                    BusServiceSelectionListAdapter.this.selectedBusServiceNumbers.remove(busServiceDisplayInfo.getKey());
                }
                else {
                    // Add the bus service.
                    BusServiceSelectionListAdapter.this.selectedBusServiceNumbers.add(busServiceDisplayInfo.getKey());
                }

                // Notify the data set has changed.
                notifyDataSetChanged();
            }
        });

        return view;
    }


    // Public.
    public void selectAll() {
        // Clearing first keeps a key from being added twice when it was already selected.
        this.selectedBusServiceNumbers.clear();

        for (final BusServiceDisplayInfo busServiceDisplayInfo : this.list) {
            this.selectedBusServiceNumbers.add(busServiceDisplayInfo.getKey());
        }

        notifyDataSetChanged();
    }

    public void clearAll() {
        this.selectedBusServiceNumbers.clear();

        notifyDataSetChanged();
    }

    /**
     * Keeps only keys of the displayed services that are not selected, in list order. With
     * services A, B, C and A selected, the result is B, C. Selected keys for services that are not
     * displayed are dropped.
     */
    public void invertSelection() {
        final List<String> invertedList = new ArrayList<>();

        for (final BusServiceDisplayInfo busServiceDisplayInfo : this.list) {
            if (!this.selectedBusServiceNumbers.contains(busServiceDisplayInfo.getKey())) {
                invertedList.add(busServiceDisplayInfo.getKey());
            }
        }

        this.selectedBusServiceNumbers = invertedList;

        notifyDataSetChanged();
    }

    /**
     * Writes only the differences. With favourites [A] and selection [B], B is added and A
     * removed. Favourites whose services are not in the displayed list are never touched, because
     * the loop covers only that list.
     */
    public void applySelectedBusServices() {
        // Go through the list and adjust the preferences.
        for (final BusServiceDisplayInfo busServiceDisplayInfo : this.list) {
            final String key = busServiceDisplayInfo.getKey();

            if (this.selectedBusServiceNumbers.contains(key)) {
                if (!this.favoriteServices.contains(key)) {
                    // Should be added to the list of preferred services.
                    Preferences.addFavoriteBusStopServiceNumber(this.context, this.busStopId, key, false);
                }
            }
            else {
                // A displayed service that was a favourite but is no longer selected is removed
                // from the stop's favourites.
                if (this.favoriteServices.contains(key)) {
                    // Should be removed from the list of preferred services.
                    Preferences.removeFavoriteBusStopServiceNumber(this.context, this.busStopId, key, false);
                }
            }
        }

        // Log.
        Analytics.trackServiceSelectionEvent("Select Services", this.referer);
    }
}
