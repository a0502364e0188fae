/*
 * An untitled dialog for reordering favorite bus stops. It loads them through
 * Preferences.getOrderedFavoriteBusStops and hands them to a FavoriteOrderListAdapter, whose up
 * and down buttons save the order at each change, so the close button only needs to dismiss.
 */
package com.lorvavex.singbus.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.adapters.FavoriteOrderListAdapter;
import com.lorvavex.singbus.domain.BusStop;
import com.lorvavex.singbus.domain.preference.Preferences;

import java.util.List;

public class DefineOrderDialog extends Dialog {

	public DefineOrderDialog(Context context) {
		super(context);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final Dialog dialog = this;

		// Must come before setContentView; Android rejects feature requests once content has been
		// added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_define_order);
		
		ImageButton close_button = (ImageButton) findViewById(R.id.close_button);
		ListView order_list = (ListView) findViewById(R.id.order_list);
		
		close_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		// This list goes straight to the adapter, which reorders it in place.
		List<BusStop> busStopList = Preferences.getOrderedFavoriteBusStops(this.getContext(), true);
		FavoriteOrderListAdapter adapter = new FavoriteOrderListAdapter(getContext());
		adapter.setBusStopList(busStopList);
		order_list.setAdapter(adapter);
	}

}
