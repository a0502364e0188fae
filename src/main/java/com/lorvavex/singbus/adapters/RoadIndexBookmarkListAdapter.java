/*
 * Backs a strip of bookmark letters for the road index, with one bookmark highlighted as selected.
 * A tap on a letter makes it the selected bookmark and invalidates the list, so every row redraws
 * with its colours. It then reports the choice to the listener if one was given.
 */
package com.lorvavex.singbus.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.adapters.holders.RoadIndexBookmarkListHolder;

import java.util.List;

public class RoadIndexBookmarkListAdapter extends BaseAdapter {
    private final Context _Context;
    private final List<String> _List;
    private final OnBookmarkSelectedListener _Listener;
    private String _SelectedBookmark;

    public RoadIndexBookmarkListAdapter(Context context, List<String> list, OnBookmarkSelectedListener listener) {
        _Context = context;
        _List = list;
        _Listener = listener;

        // The first bookmark starts as selected, so the list passed in must not be empty or
        // list.get(0) throws.
        _SelectedBookmark = list.get(0);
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
        final String bookmark = _List.get(position);
        // A reference to the adapter is captured for use inside the click lambda.
        final RoadIndexBookmarkListAdapter adapter = this;

        View view = convertView;
        if(view == null) {
            LayoutInflater inflater = (LayoutInflater) _Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_road_index_bookmark, parent, false);
            view.setTag(new RoadIndexBookmarkListHolder(view));
        }

        final RoadIndexBookmarkListHolder holder = (RoadIndexBookmarkListHolder) view.getTag();

        holder.letter.setText(bookmark);
        holder.letter.setOnClickListener((v) -> {
            // The text is read from the view at tap time. It equals the bookmark bound to this row
            // because getView sets it on every bind.
            _SelectedBookmark = holder.letter.getText().toString();

            // Every row must be rebound so the previously selected letter loses its highlight as
            // well.
            adapter.notifyDataSetInvalidated();

            if (_Listener != null)
                _Listener.onBookmarkSelected(_SelectedBookmark);
        });

        // The selected letter is drawn inverted: white background with coloured text, while the
        // others have a coloured background and white text.
        if (bookmark.equals(_SelectedBookmark)) {
            holder.letter.setBackgroundColor(Color.parseColor("#ffffff"));
            holder.letter.setTextColor(Color.parseColor("#2FE0E6"));
        }
        else {
            holder.letter.setBackgroundColor(Color.parseColor("#2FE0E6"));
            holder.letter.setTextColor(Color.parseColor("#ffffff"));
        }

        return view;
    }

    public interface OnBookmarkSelectedListener {
        void onBookmarkSelected(String bookmark);
    }
}
