package com.lorvavex.singbus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.activities.HelpActivity;
import com.lorvavex.singbus.domain.help.HelpItem;

import java.util.List;

/**
 * Adapter for the help screen's legends and FAQs tabs. It holds both lists and shows the one picked
 * by selectView; each item chooses its own layout and binds its own controls.
 */
public class HelpListAdapter extends BaseAdapter {
    private final Context _Context;
    private final List<HelpItem> _LegendItems;
    private final List<HelpItem> _FaqItems;
    private List<HelpItem> _HelpItems;

    public HelpListAdapter(Context context, List<HelpItem> legendItems, List<HelpItem> faqItems) {
        _Context = context;
        _LegendItems = legendItems;
        _FaqItems = faqItems;
        // The legends are shown until selectView picks another list.
        _HelpItems = legendItems;
    }

    /**
     * The fragment's activity is the context, so the fragment must be attached.
     */
    public HelpListAdapter(Fragment fragment, List<HelpItem> legendItems, List<HelpItem> faqItems) {
        this(fragment.getActivity(), legendItems, faqItems);
    }

    /**
     * Takes the tab constants shared by HelpActivity and HelpFragment: VIEW_FAQS shows the FAQs and
     * any other value the legends.
     */
    public void selectView(int viewType) {
        _HelpItems = (viewType == HelpActivity.VIEW_FAQS) ? _FaqItems : _LegendItems;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return _HelpItems.size();
    }

    @Override
    public Object getItem(int position) {
        return _HelpItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Item types start at 1 while ListView needs view types from 0 to getViewTypeCount() - 1.
        return _HelpItems.get(position).getHelpItemType() - 1;
    }

    @Override
    public int getViewTypeCount() {
        // Header, image and link items.
        return 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final HelpItem item = _HelpItems.get(position);

        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) _Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Recycled views come only from rows of the same view type, so items sharing a type
            // share a layout resource.
            view = inflater.inflate(item.getViewResourceId(), parent, false);
        }

        TextView txtDescription = view.findViewById(R.id.description);
        txtDescription.setText(item.getDescription());

        item.createView(view);

        return view;
    }
}
