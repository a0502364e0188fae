/*
 * Backs a popup list of titled menu entries. Each row shows its item's title and runs the item's
 * Runnable when its panel is tapped. getView binds a row from the item at that position and
 * attaches a click handler. The handler first skips items with no listener, then asks
 * isDuplicatedClick whether the tap came too soon after the last accepted one, and only then runs
 * the listener. Any exception from the listener goes to Analytics instead of escaping. All rows
 * share one last-click time, so a quick tap on any row blocks taps on every other row.
 */
package com.lorvavex.singbus.adapters;

import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.domain.Configurations;

import java.util.ArrayList;
import java.util.List;

public class PopupMenuAdapter extends BaseAdapter {
    private final Context _Context;
    private final List<PopupMenuItem> _List;
    private long _LastClickTime;

    public PopupMenuAdapter(Context context, List<PopupMenuItem> list) {
        _Context = context;
        // The caller's list is copied into a new ArrayList, so later changes to that list do not
        // reach the menu.
        _List = new ArrayList<>();
        _List.addAll(list);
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        final PopupMenuItem item = _List.get(position);

        View view = convertView;
        if(view == null) {
            LayoutInflater inflater = (LayoutInflater) _Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_journey_menu_item, parent, false);
        }

        TextView txtTitle = view.findViewById(R.id.title);
        txtTitle.setText(item.getTitle());

        View vwPanel = view.findViewById(R.id.panel);
        vwPanel.setOnClickListener(v -> {
            // A row without a listener returns before the duplicate check, so tapping it does not
            // start a new waiting window.
            if (item.getListener() == null)
                return;

            if (isDuplicatedClick())
                return;

            try {
                Runnable listener = item.getListener();
                listener.run();
            }
            catch (Exception ex) {
                Analytics.trackException(ex);
            }
        });

        return view;
    }

    /**
     * The wait is measured from the last accepted tap only. With an interval of 500 ms, taps at
     * 1000, 1300 and 1600 ms give accept, reject, accept, because the rejected tap at 1300 does
     * not move _LastClickTime. _LastClickTime starts at 0 while elapsedRealtime counts from boot,
     * so the first tap goes through.
     */
    private boolean isDuplicatedClick() {
        if (SystemClock.elapsedRealtime() - _LastClickTime < Configurations.getDuplicatedClickIntervalInMilliseconds())
            return true;

        _LastClickTime = SystemClock.elapsedRealtime();

        return false;
    }

    public static class PopupMenuItem {
        private final String _Title;
        private final Runnable _Listener;

        public PopupMenuItem(String title, Runnable listener) {
            _Title = title;
            _Listener = listener;
        }

        public String getTitle() {
            return _Title;
        }

        public Runnable getListener() {
            return _Listener;
        }
    }
}
