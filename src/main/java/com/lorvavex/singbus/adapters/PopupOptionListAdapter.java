/*
 * Backs a list of popup options. Each row shows a description and may also show an icon button,
 * and tapping either the row's panel or the button runs the option's handler. getItemViewType
 * splits options into two view types by whether a button resource id is set, so ListView only
 * hands getView a recycled view inflated from the matching layout. Both click handlers go through
 * one isDuplicatedClick check and one last-click time shared by all rows. An exception from a
 * handler is passed to Analytics rather than thrown.
 */
package com.lorvavex.singbus.adapters;

import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.adapters.holders.PopupOptionListHolder;
import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.domain.Configurations;
import com.lorvavex.singbus.domain.PopupOption;

import java.util.List;

public class PopupOptionListAdapter extends BaseAdapter {
    private final Context _Context;
    private final List<PopupOption> _List;
    private long _LastClickTime;

    public PopupOptionListAdapter(Context context, List<PopupOption> list) {
        _Context = context;
        _List = list;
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
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // -1 marks an option with no button. Type 0 uses the icon layout and type 1 the plain one,
        // and this must agree with the layout chosen in getView.
        return _List.get(position).getButtonResourceId() != -1 ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final PopupOption option = _List.get(position);

        PopupOptionListHolder holder;
        View view = convertView;
        if(view == null) {
            LayoutInflater inflater = (LayoutInflater) _Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(option.getButtonResourceId() != -1
                        ? R.layout.list_bus_arrival_option
                        : R.layout.list_bus_arrival_option_no_icon, parent, false);
            // The holder is made and stored as the tag only when the view is new; a recycled view
            // keeps the holder made when it was first inflated.
            holder = new PopupOptionListHolder(view);
            view.setTag(holder);
        }

        holder = (PopupOptionListHolder) view.getTag();

        View.OnClickListener listener = (v) -> {
            // The panel and the button share this check, so a tap on one blocks a tap on the other
            // within the interval.
            if (isDuplicatedClick())
                return;

            try {
                if (option.getOnClickHandler() != null)
                    option.getOnClickHandler().run();
            }
            catch (Exception ex) {
                Analytics.trackException(ex);
            }
        };

        holder.description.setText(option.getDescription());

        // The null check covers a layout without a button. Only an option with a resource id, in a
        // view that has a button, gets the icon, its accessibility text and a click handler.
        if (option.getButtonResourceId() != -1 && holder.button != null) {
            holder.button.setBackgroundResource(option.getButtonResourceId());
            holder.button.setContentDescription(option.getDescription());
            holder.button.setOnClickListener((v) -> {
                if (isDuplicatedClick())
                    return;

                try {
                    if (option.getOnClickHandler() != null)
                        option.getOnClickHandler().run();
                }
                catch (Exception ex) {
                    Analytics.trackException(ex);
                }
            });
        }

        holder.panel.setOnClickListener(listener);

        return view;
    }

    private boolean isDuplicatedClick() {
        if (SystemClock.elapsedRealtime() - _LastClickTime < Configurations.getDuplicatedClickIntervalInMilliseconds())
            return true;

        _LastClickTime = SystemClock.elapsedRealtime();

        return false;
    }
}
