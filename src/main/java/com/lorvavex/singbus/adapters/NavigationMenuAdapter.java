/*
 * Binds navigation drawer entries to rows; each entry's type picks one of five layouts: header,
 * subheader, divider, footer or plain item. A row is inflated only when no recycled view is given,
 * and a NavigationMenuHolder built from it is kept in the view's tag so later binds reuse it.
 * Binding then sets title, click listener and icons by type, and for the footer wires the three
 * icon buttons and the version label.
 */
package com.lorvavex.singbus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.adapters.holders.NavigationMenuHolder;
import com.lorvavex.singbus.domain.NavigationFooterMenuItem;
import com.lorvavex.singbus.domain.NavigationMenuItem;

import java.util.List;

public class NavigationMenuAdapter extends BaseAdapter {
	private final Context context;
	private final List<NavigationMenuItem> menuItems;
	
	public NavigationMenuAdapter(Context context, List<NavigationMenuItem> menuItems) {	
		this.context  = context;
		this.menuItems = menuItems;
	}
	
	@Override
	public int getCount() {
		return menuItems.size();
	}
	
	@Override
	public Object getItem(int index) {
		return menuItems.get(index);
	}
	
	@Override
	public long getItemId(int index) {
		return index;
	}
	
	@Override
	public int getViewTypeCount() {
        // Must cover every type value: getItemViewType maps types 1 to 5 onto 0 to 4, and ListView
        // needs view types below this count.
        return 5;
    }

	@Override
    public int getItemViewType(int position) {
        // Types are 1-based here; a type of 0 or above 5 gives a view type outside the range
        // above.
        return menuItems.get(position).getType() - 1;
    }
	
	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		NavigationMenuItem menuItem = menuItems.get(index);
		View view = convertView;
		
		// ListView only recycles a view of the same view type, so a reused view already has the
		// layout this entry's type needs.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
			switch (menuItem.getType()) {
			case NavigationMenuItem.MENU_HEADER:
				view = inflater.inflate(R.layout.list_nav_header, parent, false);
				break;
			case NavigationMenuItem.MENU_SUBHEADER:
				view = inflater.inflate(R.layout.list_nav_subheader, parent, false);
				break;
			case NavigationMenuItem.MENU_DIVIDER:
				view = inflater.inflate(R.layout.list_nav_divider, parent, false);
				break;
			case NavigationMenuItem.MENU_FOOTER:
				view = inflater.inflate(R.layout.list_nav_footer, parent, false);
				break;
			// Items and any other type get the plain item layout.
			default:	// menu item
				view = inflater.inflate(R.layout.list_nav_item, parent, false);
				break;
			}
			
			// The holder is built once per inflated view and found again through the tag on later
			// binds.
			view.setTag(new NavigationMenuHolder(view));
		}
		
		NavigationMenuHolder holder = (NavigationMenuHolder)view.getTag();
			
		// Dividers need no binding.
		switch (menuItem.getType()) {
		case NavigationMenuItem.MENU_HEADER:
			holder.title.setText(menuItem.getTitle());
			
			// A null listener leaves whatever listener the panel already had.
			if (menuItem.getOnClickListener() != null) {
				holder.panel.setOnClickListener(menuItem.getOnClickListener());
			}
			break;
		case NavigationMenuItem.MENU_SUBHEADER:
			holder.title.setText(menuItem.getTitle());
			break;
		case NavigationMenuItem.MENU_ITEM:
			holder.title.setText(menuItem.getTitle());
			
			if (menuItem.getOnClickListener() != null) {
				holder.panel.setOnClickListener(menuItem.getOnClickListener());
			}
	
			// Home and new icons are set on every bind because item views are recycled across
			// items.
			holder.homeIcon.setVisibility(menuItem.isHome() ? View.VISIBLE : View.GONE);
			holder.newIcon.setVisibility(menuItem.isNew() ? View.VISIBLE : View.GONE);
			break;
			
		case NavigationMenuItem.MENU_FOOTER:
			// Footer items must be NavigationFooterMenuItem instances, or this cast throws.
			NavigationFooterMenuItem footerMenuItem = (NavigationFooterMenuItem)menuItem;
			ImageView settingsImageView = (ImageView)view.findViewById(R.id.settings);
			ImageView helpImageView = (ImageView)view.findViewById(R.id.help);
			ImageView aboutImageView = (ImageView)view.findViewById(R.id.about);
			
			// Each footer icon gets its listener from the footer item on every bind.
			settingsImageView.setOnClickListener(footerMenuItem.getOnPreferences());
			helpImageView.setOnClickListener(footerMenuItem.getOnHelp());
			aboutImageView.setOnClickListener(footerMenuItem.getOnAbout());

			TextView versionTextView = (TextView)view.findViewById(R.id.version);
			versionTextView.setText("V 2.10.130");
			break;
		}

		return view;
	}
}
