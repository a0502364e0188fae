/*
 * A dialog for choosing how favorites are sorted. The radio choices store "distance",
 * "alphabetical_order" or "custom_order" under pref_favorites_sort_by, and only custom order shows
 * the button that opens DefineOrderDialog. A checkbox stores whether the sort button appears on
 * the favorites screen and refreshes that screen at once. On dismiss, the favorites fragment and
 * the activity's preferences fragment are refreshed so they reflect the saved choices.
 */
package com.lorvavex.singbus.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.activities.SingBusActivity;
import com.lorvavex.singbus.domain.preference.Preferences;
import com.lorvavex.singbus.fragments.FavoritesFragment;

public class SortFavoritesDialog extends Dialog {

	private FavoritesFragment fragment;
	
	public SortFavoritesDialog(FavoritesFragment fragment) {
		super(fragment.getContext());
		this.fragment = fragment;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final Dialog dialog = this;
		// The fragment must be attached to a SingBusActivity, or this cast fails.
		SingBusActivity activity = (SingBusActivity) this.fragment.getActivity();
		Context context = this.getContext();
		final Context final_context = context;
		final FavoritesFragment final_fragment = this.fragment;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_sort_favorites);
		
		ImageButton close_button = (ImageButton) findViewById(R.id.close_button);		
		final Button define_order_button = (Button) findViewById(R.id.define_order_button);
		RadioGroup sort_options = (RadioGroup) findViewById(R.id.sort_options);
		final CheckBox show_sort_button = (CheckBox) findViewById(R.id.show_button_in_favorites);
		// Defaults to showing the button when the preference was never set.
		show_sort_button.setChecked(Preferences.getBoolean(context, "show_sort_button_in_favorites_screen", true));
		
		// Registered before the saved option is checked below, so restoring the selection also
		// fires this listener, which rewrites the same value and sets the define-order button
		// visibility.
		sort_options.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.sort_by_distance:
					Preferences.setString(final_context, "pref_favorites_sort_by", "distance");
					define_order_button.setVisibility(View.GONE);
					break;
				case R.id.sort_by_alphabetical_order:
					Preferences.setString(final_context, "pref_favorites_sort_by", "alphabetical_order");
					define_order_button.setVisibility(View.GONE);
					break;
				case R.id.sort_by_custom_order:
					Preferences.setString(final_context, "pref_favorites_sort_by", "custom_order");
					define_order_button.setVisibility(View.VISIBLE);
					break;
				}
			}
		});
		
		show_sort_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The new setting is applied to the favorites screen immediately rather than
				// waiting for dismissal.
				Preferences.setBoolean(activity, "show_sort_button_in_favorites_screen", show_sort_button.isChecked());
				activity.getFavoritesFragment().refreshSortButton();
			}
		});
		
		// An unknown stored value falls to the default case, which checks distance; the listener
		// above then overwrites the preference with "distance".
		String sortBy = Preferences.getString(context, 
				"pref_favorites_sort_by", 
				"distance");
		
		switch (sortBy) {
		case "distance":
			sort_options.check(R.id.sort_by_distance);
			break;
		case "alphabetical_order":
			sort_options.check(R.id.sort_by_alphabetical_order);
			break;
		case "custom_order":
			sort_options.check(R.id.sort_by_custom_order);
			break;
		default:
			sort_options.check(R.id.sort_by_distance);
			break;
		}
		
		close_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		define_order_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens on top of this dialog; the new order is saved as the user taps, but the
				// favorites list is refreshed only when this dialog is dismissed.
				DefineOrderDialog dialog = new DefineOrderDialog(final_context);
				dialog.show();
			}
		});
		
		// Runs for every way this dialog closes, including the close button and back navigation.
		this.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				final_fragment.refresh();
				activity.getPreferencesFragment().refresh();
			}
		});
	}
}
