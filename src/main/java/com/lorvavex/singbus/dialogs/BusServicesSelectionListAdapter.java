/*
 * Lists the bus services at a stop or terminal as plates whose selection can be switched on and
 * off. The rows come from DataMall through BusServiceDisplayInfo when the adapter is built.
 * Tapping a plate adds or removes that service's key in a working selection list and redraws the
 * whole list. Each row's views are cached in a BusServicesSelectionListHolder stored in the row's
 * tag. The caller reads the final choice from getSelectedBusServiceNumbers.
 */
package com.lorvavex.singbus.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.domain.BusServiceDisplayInfo;
import com.lorvavex.singbus.domain.DataMall;

import java.util.ArrayList;
import java.util.List;

public class BusServicesSelectionListAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Holds the keys of the selected services. It is copied in the constructor, so taps never
     * change the list the caller passed in.
     */
    private final List<String> selectedBusServiceNumbers;
    private final List<BusServiceDisplayInfo> list;

    public BusServicesSelectionListAdapter(Context context, String busStopOrTerminalId, List<String> selectedBusServiceNumbers) {
        this.context = context;
        this.list = BusServiceDisplayInfo.generateBusServiceDisplayInfo(DataMall.getBusServicesAtBusStopOrTerminal(context, busStopOrTerminalId));
        this.selectedBusServiceNumbers = new ArrayList<>(selectedBusServiceNumbers);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are simply positions; the rows have no stable identity of their own.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        BusServiceDisplayInfo info = list.get(position);
        View view = convertView;
        // The row is inflated and given its holder only once. Recycled rows reuse the holder in
        // their tag.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_bus_service_selection_compact, parent, false);
            BusServicesSelectionListHolder holder = new BusServicesSelectionListHolder(view);
            view.setTag(holder);
        }

        BusServicesSelectionListHolder holder = (BusServicesSelectionListHolder) view.getTag();
        // A selected row shows the plate with the three-argument call plus a visible checkmark.
        // Any other row uses the four-argument call with true and hides the mark.
        if (selectedBusServiceNumbers.contains(info.getKey())) {
            holder.serviceNumberPlate.setBusService(info.getBusService(), info.isShowDestination(), info.isShowVisit());
            holder.selection.setVisibility(View.VISIBLE);
        } else {
            holder.serviceNumberPlate.setBusService(info.getBusService(), info.isShowDestination(), info.isShowVisit(), true);
            holder.selection.setVisibility(View.GONE);
        }

        // The listener is set again on every bind, so a recycled view always acts on the row it
        // currently shows.
        holder.serviceNumberPlate.setOnClickListener( (v) -> {
            if (selectedBusServiceNumbers.contains(info.getKey())) {
                // Removes a single matching key. Duplicates cannot build up, because a key is
                // added only when it is absent.
                selectedBusServiceNumbers.remove(info.getKey());
            } else {
                selectedBusServiceNumbers.add(info.getKey());
            }
            this.notifyDataSetChanged();
        });

        return view;
    }

    /**
     * Returns the live list rather than a copy, so any later taps still change what the caller
     * holds.
     */
    public List<String> getSelectedBusServiceNumbers() {
        return selectedBusServiceNumbers;
    }

}
