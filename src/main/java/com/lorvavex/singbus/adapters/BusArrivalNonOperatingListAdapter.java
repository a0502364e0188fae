package com.lorvavex.singbus.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lorvavex.singbus.domain.arrival.BusServiceDisplayInfo;
import com.lorvavex.singbus.views.BusPlate;

import java.util.List;

/**
 * Grid of plates for the services not in operation. Each cell is a BusPlate, and tapping it hands
 * its service to the listener.
 */
public class BusArrivalNonOperatingListAdapter extends BaseAdapter {
    private final Context context;
    private final List<BusServiceDisplayInfo> list;
    private final OnBusServiceDisplayInfoSelectListener listener;

    public BusArrivalNonOperatingListAdapter(Context context, List<BusServiceDisplayInfo> list, OnBusServiceDisplayInfoSelectListener listener) {
        this.context = context;
        // Keeps the caller's list itself, not a copy.
        this.list = list;
        this.listener = listener;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final BusServiceDisplayInfo info = list.get(position);

        // A BusPlate inflates its own layout, so it serves as the whole cell.
        BusPlate plate = (convertView instanceof BusPlate) ? (BusPlate) convertView : new BusPlate(context);
        plate.setBusService(info.getBusService(), info.isShowDestination(), info.isShowVisit());
        // Set on every bind, so a recycled cell selects its current service.
        plate.setOnClickListener(v -> listener.onBusServiceDisplayInfoSelect(info));

        return plate;
    }

    public interface OnBusServiceDisplayInfoSelectListener {
        void onBusServiceDisplayInfoSelect(BusServiceDisplayInfo busServiceDisplayInfo);
    }
}
