/*
 * Renders the compact arrival rows for one favorite bus stop, one row per BusServiceArrivalInfo.
 * getView binds the service plate and sizes the timing text according to the third-bus preference.
 * It then attaches a debounced tap handler that opens BusServiceInfoDialog for rows from the
 * database and shows a snackbar for all other rows. Finally it shows either three arrival timings
 * or a status message. lastClickTime is shared by every row, so a tap anywhere within the
 * configured interval of the last accepted tap is ignored.
 */
package com.lorvavex.singbus.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.activities.SingBusActivity;
import com.lorvavex.singbus.adapters.holders.BusArrivalListHolder;
import com.lorvavex.singbus.dialogs.BusServiceInfoDialog;
import com.lorvavex.singbus.domain.BusService;
import com.lorvavex.singbus.domain.BusStop;
import com.lorvavex.singbus.domain.Configurations;
import com.lorvavex.singbus.domain.DataMall;
import com.lorvavex.singbus.domain.NoEstimationInfo;
import com.lorvavex.singbus.domain.arrival.BusServiceArrivalInfo;
import com.lorvavex.singbus.domain.preference.Preferences;
import com.lorvavex.singbus.util.SnackbarHelper;

import java.util.List;

public class FavoriteBusArrivalListAdapter extends BaseAdapter {

	private final SingBusActivity context;
	private final BusStop busStop;
	private final List<BusServiceArrivalInfo> list;
	/**
	 * Holds the elapsedRealtime of the last accepted tap on any row; it starts at 0.
	 */
	private long lastClickTime;

	public FavoriteBusArrivalListAdapter(SingBusActivity context, BusStop busStop, List<BusServiceArrivalInfo> list) {
		this.context = context;
		this.busStop = busStop;
		this.list = list;
		lastClickTime = 0;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view;

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_bus_arrival_compact, parent, false);
			convertView.setTag(new BusArrivalListHolder(convertView));
		}
		view = convertView;

		BusArrivalListHolder holder = (BusArrivalListHolder)view.getTag();

		BusServiceArrivalInfo info = list.get(position);
		final BusService busService = info.getBusService();

		holder.serviceNumberPanel.setBusService(busService, info.isShowDestination(), info.isShowVisit());

		// With the third bus shown, the first two timings shrink to 18dip and the third becomes
		// visible; otherwise they are 22dip and the third is GONE. Both cases set every value, so
		// recycled rows carry no earlier sizing.
		if (Preferences.isShowThirdBusInBusArrival(context)) {
			holder.nextBusArrivalPanel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			holder.subsequentBusArrivalPanel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			holder.thirdBusTiming.setVisibility(View.VISIBLE);
		} else {
			holder.nextBusArrivalPanel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
			holder.subsequentBusArrivalPanel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
			holder.thirdBusTiming.setVisibility(View.GONE);
		}

		// Only rows whose data came from the database open the service info dialog.
		if (info.getSource() == BusServiceArrivalInfo.SOURCE_DATABASE) {
			FavoriteBusArrivalListAdapter adapter = this;
			holder.serviceNumberPanel.setOnClickListener (view1 -> {
				// Example: with a 500 ms interval, taps at 10,000 and 10,300 ms differ by 300, so
				// the second is dropped; lastClickTime stays at 10,000, so a tap at 10,600 is
				// accepted.
				if (SystemClock.elapsedRealtime() - lastClickTime < Configurations.getDuplicatedClickIntervalInMilliseconds()){
					return;
				}
				lastClickTime = SystemClock.elapsedRealtime();

				String busDirection;
				// A directional service carries its own direction; otherwise the direction is
				// looked up from the stop ID, the non-directional service number and the departure
				// flag.
				if (busService.isDirectional()) {
					busDirection = busService.getDirection();
				} else {
					busDirection = DataMall.getBusDirection(context, adapter.busStop.getBusStopId(), busService.getNonDirectionalServiceNumber(), info.isDeparture());
				}

				// Arrival-related options in the dialog are on only when timings exist and the row
				// is not a departure, and this one flag is passed to three of the dialog
				// arguments.
				boolean hasArrivalTimings = info.hasTimings() && !info.isDeparture();

				BusServiceInfoDialog busDetailsDialog = BusServiceInfoDialog.newInstance(adapter.busStop, busService, busDirection, busService.getVisit(), hasArrivalTimings, hasArrivalTimings, true, true, hasArrivalTimings, true, BusServiceInfoDialog.REFERRER_FAVORITES);
				busDetailsDialog.show(context.getSupportFragmentManager(), "BusServiceInfoDialog");
			});
		} else {
			FavoriteBusArrivalListAdapter adapter = this;
			holder.serviceNumberPanel.setOnClickListener (view1 -> {
				if (SystemClock.elapsedRealtime() - lastClickTime < Configurations.getDuplicatedClickIntervalInMilliseconds()){
					return;
				}
				lastClickTime = SystemClock.elapsedRealtime();

				// Rows not from the database only show a snackbar naming the service number and
				// the stop title.
				SnackbarHelper.show(context, String.format(context.getString(R.string.msg_no_bus_info), busService.getServiceNumber(), adapter.busStop.getTitle()));
			});
		}

		// A next bus with no arrival time counts as nothing to show, even when the status is In
		// Operation.
		boolean noNextBus = (info.getNextBus().getArrivalTime() == null);

		//no arrival timings to show
		if (!("In Operation".equals(info.getStatus())) || (noNextBus)) {
			// The message panel replaces the timings both when the status is not In Operation and
			// when there is no next bus.
			holder.timingsPanel.setVisibility(View.GONE);
			holder.messagePanel.setVisibility(View.VISIBLE);

			if ("In Operation".equals(info.getStatus())) {
				// Reaching here means the status is In Operation but no next bus exists, so a
				// service-specific message in orange is preferred, with the generic no-estimate
				// text as the fallback.
				String msg = NoEstimationInfo.getNoEstimationInfoMessage(context, info.getBusService().getServiceNumber());
				if (msg != null) {
					holder.messagePanel.setText(msg);
					holder.messagePanel.setTextColor(Color.parseColor("#E67E22"));
				} else {
					holder.messagePanel.setText(context.getString(R.string.status_no_est));
					holder.messagePanel.setTextColor(Color.parseColor("#cccccc"));
				}
			} else if ("Not In Operation".equals(info.getStatus())) {
				holder.messagePanel.setText(context.getString(R.string.status_not_in_operation));
				holder.messagePanel.setTextColor(Color.parseColor("#cccccc"));
			} else if ("Loading".equals(info.getStatus())) {
				// While loading, the message is left blank.
				holder.messagePanel.setText("");
				holder.messagePanel.setTextColor(Color.parseColor("#ffffff"));
			} else if ("Network Error".equals(info.getStatus())) {
				holder.messagePanel.setText(context.getString(R.string.status_network_error));
				holder.messagePanel.setTextColor(Color.parseColor("#ff7766"));
			} else if ("Server Error".equals(info.getStatus())) {
				holder.messagePanel.setText(context.getString(R.string.status_server_error));
				holder.messagePanel.setTextColor(Color.parseColor("#ff7766"));
			} else {
				// Any status not matched above gets the same fallback as In Operation without a
				// next bus.
				String msg = NoEstimationInfo.getNoEstimationInfoMessage(context, info.getBusService().getServiceNumber());
				if (msg != null) {
					holder.messagePanel.setText(msg);
					holder.messagePanel.setTextColor(Color.parseColor("#E67E22"));
				} else {
					holder.messagePanel.setText(context.getString(R.string.status_no_est));
					holder.messagePanel.setTextColor(Color.parseColor("#cccccc"));
				}
			}
		} else {
			holder.timingsPanel.setVisibility(View.VISIBLE);
			holder.messagePanel.setVisibility(View.GONE);

			// Departure rows pass false, so the buses are displayed without arrival times.
			boolean showArrivalTime = !info.isDeparture();
			boolean showAbsoluteArrival = Preferences.isShowAbsoluteTimings(context);
			boolean showScheduledBusIndicator = Preferences.isDenoteScheduledTimings(context);

			//Bus Arrival
			info.getNextBus().setListDisplay(holder.nextBusArrivalPanel, holder.nextBusVehicleTypeImage, holder.nextBusFeaturePanel, holder.nextBusScheduledImage, showArrivalTime, showScheduledBusIndicator, showAbsoluteArrival);
			info.getSubsequentBus().setListDisplay(holder.subsequentBusArrivalPanel, holder.subsequentBusVehicleTypeImage, holder.subsequentBusFeaturePanel, holder.subsequentBusScheduledImage, showArrivalTime, showScheduledBusIndicator, showAbsoluteArrival);
			// The third bus is bound even when its panel is hidden, so turning the preference on
			// shows current data.
			info.getThirdBus().setListDisplay(holder.thirdBusArrivalPanel, holder.thirdBusVehicleTypeImage, holder.thirdBusFeaturePanel, holder.thirdBusScheduledImage, showArrivalTime, showScheduledBusIndicator, showAbsoluteArrival);
		}

		return view;
	}

}
