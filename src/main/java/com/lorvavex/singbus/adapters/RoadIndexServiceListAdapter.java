/*
 * Backs a road's list of bus services in the road index. Each row is a service number styled by
 * BusPlate, and a tapped service is reported to the listener. Taps are held back by one last-click
 * time shared by all rows of this adapter, with a fixed one-second window.
 */
package com.lorvavex.singbus.adapters;

import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.adapters.holders.RoadIndexServiceListHolder;
import com.lorvavex.singbus.domain.BusService;
import com.lorvavex.singbus.views.BusPlate;

import java.util.List;

public class RoadIndexServiceListAdapter extends BaseAdapter {
    private final Context _Context;
    private final List<BusService> _List;
    private final OnBusServiceSelectedListener _Listener;
    /**
     * Time of the last accepted tap in elapsedRealtime milliseconds; it starts at 0, which lets
     * the first tap through.
     */
    private long _LastClickTime;

    public RoadIndexServiceListAdapter(Context context, List<BusService> list, OnBusServiceSelectedListener listener) {
        _Context = context;
        _List = list;
        _Listener = listener;

        _LastClickTime = 0L;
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
        RoadIndexServiceListHolder holder;
        final BusService service = _List.get(position);

        View view = convertView;
        if(view == null) {
            LayoutInflater inflater = (LayoutInflater) _Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_road_index_service, parent, false);
            holder = new RoadIndexServiceListHolder(view);
            view.setTag(holder);
        }

        // The holder is read back from the tag on every bind, so new and recycled views go through
        // the same path.
        holder = (RoadIndexServiceListHolder) view.getTag();
        holder.serviceNumber.setText(service.getServiceNumber());
        BusPlate.setBusServicePlate(_Context, holder.serviceNumber, service);
        holder.serviceNumber.setOnClickListener(v -> {
            // ignore repeated taps within one second
            if (SystemClock.elapsedRealtime() - _LastClickTime < 1000)
                return;

            // Only accepted taps move the time. Taps at 5000, 5800 and 6000 ms give accept,
            // ignore, accept, since 6000 - 5000 is not below 1000.
            _LastClickTime = SystemClock.elapsedRealtime();

            if (_Listener != null)
                _Listener.onBusServiceSelected(service);
        });

        return view;
    }

    public interface OnBusServiceSelectedListener {
        void onBusServiceSelected(BusService service);
    }
}
