/*
 * Rows are built from the list_notice layout and reused when the list hands one back, and each
 * bind fills the row's title and message from the notice at that position.
 */
package com.lorvavex.singbus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.domain.Notice;

import java.util.List;

/**
 * Shows each current notice as its title over its message.
 */
public class NoticeAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Holds the caller's list itself rather than a copy, so later changes to it appear once the
     * list is redrawn.
     */
    private final List<Notice> notices;

    public NoticeAdapter(Context context, List<Notice> notices) {
        this.context = context;
        this.notices = notices;
    }

    @Override
    public int getCount() {
        return notices.size();
    }

    @Override
    public Object getItem(int position) {
        return notices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow rows rather than notices when the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Only a missing row is inflated; a recycled row already has this layout, since the
        // adapter uses a single view type.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_notice, parent, false);
        }

        Notice notice = notices.get(position);
        // Both text views are looked up on every bind, because no holder is kept in the row's tag.
        TextView title = view.findViewById(R.id.title);
        TextView message = view.findViewById(R.id.message);
        title.setText(notice.getTitle());
        message.setText(notice.getMessage());

        return view;
    }
}
