/*
 * Supplies the rows of a list of bus arrival options, each showing a description and, when the
 * option has a button resource, an image button. setBusArrivalOptionList swaps in a new list and
 * triggers a redraw. getView then picks one of two layouts for each row, keyed on whether the
 * button resource id is -1, and keeps the found views in a holder stored in the view's tag. One
 * click listener is shared by the panel and the button; it runs the option's handler and passes
 * any exception to Analytics rather than letting it propagate.
 */
package com.lorvavex.singbus.adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.activities.SingBusActivity;
import com.lorvavex.singbus.adapters.holders.BusArrivalOptionListHolder;
import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.domain.BusArrivalOption;
import com.lorvavex.singbus.fragments.BusArrivalFragment;

import java.util.ArrayList;
import java.util.List;

public class BusArrivalOptionListAdapter extends BaseAdapter {
    private final SingBusActivity activity;

    private List<BusArrivalOption> list;


    // Constructor.
    public BusArrivalOptionListAdapter(final BusArrivalFragment fragment) {
        super();

        // The fragment must already be attached when the adapter is built, because its activity is
        // kept here and used later to get the layout inflater.
        this.activity = (SingBusActivity)fragment.getActivity();
        this.list = new ArrayList<>();
    }


    // Public.
    public void setBusArrivalOptionList(final List<BusArrivalOption> list) {
        // The caller's list is stored by reference, so the caller must not change it between this
        // call and later redraws.
        this.list = list;

        notifyDataSetChanged();
    }


    // BaseAdapter.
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
    public int getViewTypeCount() {
        // Two view types keep recycled rows from crossing layouts: a row inflated without a button
        // is never handed back for an option that needs one.
        return 2;
    }

    @Override
    public int getItemViewType(final int position) {
        // Type 0 is the button layout and type 1 the no-icon layout, matching the -1 test used to
        // inflate in getView.
        return (this.list.get(position).getButtonResourceId() != -1) ? 0 : 1;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup viewGroup) {
        final BusArrivalOption busArrivalOption = this.list.get(position);

        if (view == null) {
            final LayoutInflater layoutInflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Try an option with a button first.
            if (busArrivalOption.getButtonResourceId() != -1) {
                view = layoutInflater.inflate(R.layout.list_bus_arrival_option, viewGroup, false);
            }
            else {
                // Prepare a different layout.
                view = layoutInflater.inflate(R.layout.list_bus_arrival_option_no_icon, viewGroup, false);
            }

            // The holder is created only on first inflation; recycled views reuse it from the tag.
            view.setTag(new BusArrivalOptionListHolder(view));
        }

        final BusArrivalOptionListHolder holder = (BusArrivalOptionListHolder)view.getTag();

        // The listener is rebuilt on each bind so it captures this position's option; a recycled
        // view would otherwise still run the handler of the row it last showed.
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                try {
                    if (busArrivalOption.getOnClickHandler() != null) {
                        busArrivalOption.getOnClickHandler().run();
                    }
                }
                catch (final Exception exception) {
                    // Log.
                    Analytics.trackException(exception);
                }
            }
        };

        // Description.
        holder.description.setText(busArrivalOption.getDescription());

        // Button?
        if (busArrivalOption.getButtonResourceId() != -1) {
            // The button is set up only for options with a resource; its content description
            // reuses the row text.
            holder.button.setBackgroundResource(busArrivalOption.getButtonResourceId());
            holder.button.setContentDescription(busArrivalOption.getDescription());
            holder.button.setOnClickListener(onClickListener);
            // Tooltips exist only from API 26 (O), so older devices get the content description
            // alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                holder.button.setTooltipText(busArrivalOption.getDescription());
            }
        }

        // The panel is always clickable, so rows without a button can still run their handler.
        holder.panel.setOnClickListener(onClickListener);

        return view;
    }
}
