/*
 * Shows one bus service at one bus stop in a dialog with up to five panels: arrival, live bus
 * locations on a map, timetable, route and alert. The arguments bundle carries only ids, flags and
 * a referrer, and setArguments turns them into BusStop and BusService objects before onCreateView
 * fills each enabled panel and wires the tabs to displayView. The map panel goes through
 * refreshLocationView, which filters arrival data and passes the buses to renderMap on an initial
 * rendering or to updateMap otherwise. createMarkers leaves nextBusMarkers and nextBusZIndex
 * behind for updateNextBusMarker to reuse. The alert panel is redrawn by renderAlarmPanel each
 * time AlarmManager reports a Schedule, including after setAlarm and after a cancel.
 */
package com.lorvavex.singbus.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.activities.SingBusActivity;
import com.lorvavex.singbus.adapters.BusRouteListAdapter;
import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.domain.BusRoute;
import com.lorvavex.singbus.domain.BusRouteDisplayInfo;
import com.lorvavex.singbus.domain.BusService;
import com.lorvavex.singbus.domain.BusServiceInfo;
import com.lorvavex.singbus.domain.BusStop;
import com.lorvavex.singbus.domain.DataMall;
import com.lorvavex.singbus.domain.alarm.AlarmManager;
import com.lorvavex.singbus.domain.alarm.Schedule;
import com.lorvavex.singbus.domain.arrival.BusArrivalInfo;
import com.lorvavex.singbus.domain.arrival.BusServiceArrivalInfo;
import com.lorvavex.singbus.domain.journeytracker.JourneyTrackerInfo;
import com.lorvavex.singbus.domain.journeytracker.JourneyTrackerManager;
import com.lorvavex.singbus.domain.models.BusLocationTracker;
import com.lorvavex.singbus.domain.preference.Preferences;
import com.lorvavex.singbus.fragments.BusArrivalFragment;
import com.lorvavex.singbus.fragments.BusGuideFragment;
import com.lorvavex.singbus.fragments.JourneyTrackerFragment;
import com.lorvavex.singbus.util.BitmapHelper;
import com.lorvavex.singbus.util.CalendarHelper;
import com.lorvavex.singbus.util.LocationHelper;
import com.lorvavex.singbus.util.Logger;
import com.lorvavex.singbus.util.MetricHelper;
import com.lorvavex.singbus.util.NotificationHelper;
import com.lorvavex.singbus.util.PackageHelper;
import com.lorvavex.singbus.util.PowerHelper;
import com.lorvavex.singbus.util.RichTextHelper;
import com.lorvavex.singbus.util.SnackbarHelper;
import com.lorvavex.singbus.util.TimeHelper;
import com.lorvavex.singbus.views.BusPlate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Instances come from newInstance, which puts all state into the argument bundle; the fields below
 * are filled from that bundle in setArguments and from views in onCreateView.
 */
public class BusServiceInfoDialog extends DialogFragment {
	private BusStop busStop;
	private BusService busService;
	private BusPlate busServicePanel;
	private TextView busStopTitlePanel;
	private TextView toLocation;
	/**
	 * Each display flag enables one panel. Only arrival, schedule and route take part in the
	 * multiView test, so location and alert can only be reached by a tab when at least two of
	 * those three are also on. linkBusGuide makes the service plate open the bus guide.
	 */
	private boolean displayArrival, displayLocation, displaySchedule, displayRoute, displayAlarm, linkBusGuide;
	/**
	 * A null or empty direction selects the non-directional service lookup in setArguments; the
	 * same value is passed unchanged to every DataMall, Schedule and journey call.
	 */
	private String direction;
	/**
	 * visit goes into every route, arrival and alert lookup next to direction; referrer is one of
	 * the REFERRER_* values and only picks the analytics screen name in displayView.
	 */
	private int visit, referrer;
	private View viewSelector, arrivalTab, locationTab, scheduleTab, routeTab, alarmTab;
	private ImageView arrivalIcon, locationIcon, scheduleIcon, routeIcon, alarmIcon;
	private ImageButton refreshLocationButton;
	/**
	 * VIEW_NONE is the starting value of viewType, so the first displayView call with any real
	 * panel type always gets past the unchanged-type guard.
	 */
	public final static int VIEW_NONE = -1, VIEW_ARRIVAL = 1, VIEW_LOCATION = 2, VIEW_SCHEDULE = 3, VIEW_ROUTE = 4, VIEW_ALARM = 5;
	private int viewType = VIEW_NONE;
	public final static int REFERRER_BUS_ARRIVAL = 1;
	public final static int REFERRER_BUS_ARRIVAL_ROAD_INDEX = 2;
	public final static int REFERRER_BUS_GUIDE = 3;
	public final static int REFERRER_FAVORITES = 4;
	/**
	 * Minute choices offered by the alert spinner. Spinner position i maps to scheduleInMinutes[i]
	 * in setAlarm, and the stored preference keeps the minute value, not the position.
	 */
	private final int[] scheduleInMinutes = new int[] { 1, 2, 3, 5, 10, 15, 20, 25, 30 };
	/**
	 * Permission result for bus alerts. When granted, setAlarm runs at once with the current view
	 * so the user does not need a second tap; when refused, a rationale is shown. The launcher is
	 * registered in a field initializer because AndroidX needs registration before the fragment is
	 * created.
	 */
	private final ActivityResultLauncher<String> requestAlertNotificationPermissionLauncher = registerForActivityResult(
			new ActivityResultContracts.RequestPermission(),
			g -> {
				if (g) setAlarm(getView());
				else NotificationHelper.showRequestPermissionRationale(getActivity());
			}
	);
	/**
	 * Permission result for journey tracking. A grant does nothing more here, so the user taps the
	 * destination button again; a refusal shows the rationale.
	 */
	private final ActivityResultLauncher<String> requestJourneyNotificationPermissionLauncher = registerForActivityResult(
			new ActivityResultContracts.RequestPermission(),
			g -> {
				if (!g) NotificationHelper.showRequestPermissionRationale(getActivity());
			}
	);

	// region :: variables for location view ::

	private Marker nextBusMarker;
	/**
	 * Every bus marker drawn by the latest createMarkers or updateNextBusMarker call;
	 * updateNextBusMarker removes them all before it draws new ones.
	 */
	private List<Marker> nextBusMarkers;
	/**
	 * First z-index after the route and stop markers, so redrawn bus markers stay stacked above
	 * them.
	 */
	private float nextBusZIndex;

	// endregion

	@Override
	public void setArguments(Bundle args) {
		// The bundle is stored first through the superclass and then read back into fields.
		super.setArguments(args);

		this.busStop = DataMall.getBusStop(getActivity(), args.getString("busStop"));
		this.direction = args.getString("direction");

		// With a direction the service is resolved as a directional variant; otherwise the plain
		// service number is looked up.
		if (this.direction != null && !this.direction.isEmpty())
			this.busService = DataMall.getDirectionalBusService(getActivity(), args.getString("busService"), direction);
		else
			this.busService = DataMall.getBusService(getActivity(), args.getString("busService"));

		// Absent keys read as 0 or false, which leaves that panel turned off.
		this.visit = args.getInt("visit");
		this.displayArrival = args.getBoolean("displayArrival");
		this.displayLocation = args.getBoolean("displayLocation");
		this.displaySchedule = args.getBoolean("displaySchedule");
		this.displayRoute = args.getBoolean("displayRoute");
		this.displayAlarm = args.getBoolean("displayAlarm");
		this.linkBusGuide = args.getBoolean("linkBusGuide");
		this.referrer = args.getInt("referrer");
	}

	/**
	 * Stores the stop id and the non-directional service number rather than the objects, so the
	 * bundle holds only strings, ints and booleans; setArguments recombines the number with
	 * direction to find the directional service again.
	 */
	public static BusServiceInfoDialog newInstance(BusStop busStop, BusService busService, String direction, int visit, boolean displayArrival, boolean displayLocation, boolean displaySchedule, boolean displayRoute, boolean displayAlarm, boolean linkBusGuide, int referrer) {
		Logger.debug("#: bus stop: %s, service number: %s, direction: %s, visit: %d", busStop.getBusStopId(), busService.getServiceNumber(), direction, visit);

		BusServiceInfoDialog f = new BusServiceInfoDialog();

		Bundle args = new Bundle();
		args.putString("busStop", busStop.getBusStopId());
		args.putString("busService", busService.getNonDirectionalServiceNumber());
		args.putString("direction", direction);
		args.putInt("visit", visit);
		args.putBoolean("displayArrival", displayArrival);
		args.putBoolean("displayLocation", displayLocation);
		args.putBoolean("displaySchedule", displaySchedule);
		args.putBoolean("displayRoute", displayRoute);
		args.putBoolean("displayAlarm", displayAlarm);
		args.putBoolean("linkBusGuide", linkBusGuide);
		args.putInt("referrer", referrer);
		f.setArguments(args);

		return f;
	}

	/**
	 * Builds the dialog in three try blocks. An exception in the first block returns the view at
	 * once and skips the route and alert setup; one in the route block skips only the alert setup.
	 * Everything is logged and the dialog still shows.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Dialog dialog = getDialog();
		// The title bar is dropped before the content view is attached, as
		// Window.requestWindowFeature requires.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		boolean multiView;
		ImageView scheduleLogo;

		final View view = inflater.inflate(R.layout.dialog_bus_service_info, container);
		final Context activity = getActivity();
		// Captured so the listeners and callbacks below can reach this fragment's fields and
		// methods.
		final BusServiceInfoDialog dialogThis = this;

		try {
			final ImageButton closeButton = view.findViewById(R.id.close_button);
			closeButton.setOnClickListener(v -> dismiss());

			// region :: view selector ::
			
			viewSelector = view.findViewById(R.id.view_selector);
			arrivalTab = view.findViewById(R.id.tab_arrival);
			locationTab = view.findViewById(R.id.tab_location);
			scheduleTab = view.findViewById(R.id.tab_schedule);
			routeTab = view.findViewById(R.id.tab_route);
			alarmTab = view.findViewById(R.id.tab_alarm);

			arrivalIcon = view.findViewById(R.id.icon_arrival);
			locationIcon = view.findViewById(R.id.icon_location);
			scheduleIcon = view.findViewById(R.id.icon_schedule);
			routeIcon = view.findViewById(R.id.icon_route);
			alarmIcon = view.findViewById(R.id.icon_alarm);

			refreshLocationButton = view.findViewById(R.id.refresh_location_button);
			
			// True when at least two of arrival, schedule and route are on. For example arrival
			// plus location gives false, so the tab bar is hidden and only the arrival panel is
			// shown.
			multiView = displayArrival && displaySchedule || displayArrival && displayRoute || displaySchedule && displayRoute;
			
			if (!multiView)
				viewSelector.setVisibility(View.GONE);
			else {
				// Tabs and their icons both call displayView with the same root view, so a tap on
				// either selects the same panel.
				arrivalTab.setOnClickListener(v -> dialogThis.displayView(view, VIEW_ARRIVAL));
				locationTab.setOnClickListener(v -> dialogThis.displayView(view, VIEW_LOCATION));
				scheduleTab.setOnClickListener(v -> dialogThis.displayView(view, VIEW_SCHEDULE));
				routeTab.setOnClickListener(v -> dialogThis.displayView(view, VIEW_ROUTE));
				alarmTab.setOnClickListener(v -> dialogThis.displayView(view, VIEW_ALARM));
				
				arrivalIcon.setOnClickListener(v -> dialogThis.displayView(view, VIEW_ARRIVAL));
				locationIcon.setOnClickListener(v -> dialogThis.displayView(view, VIEW_LOCATION));
				scheduleIcon.setOnClickListener(v -> dialogThis.displayView(view, VIEW_SCHEDULE));
				routeIcon.setOnClickListener(v -> dialogThis.displayView(view, VIEW_ROUTE));
				alarmIcon.setOnClickListener(v -> dialogThis.displayView(view, VIEW_ALARM));

				// A tab is shown only when its panel is enabled; location and alert tabs follow
				// their own flags here even though they do not count toward multiView.
				arrivalTab.setVisibility(displayArrival ? View.VISIBLE : View.GONE);
				locationTab.setVisibility(displayLocation ? View.VISIBLE : View.GONE);
				scheduleTab.setVisibility(displaySchedule ? View.VISIBLE : View.GONE);
				routeTab.setVisibility(displayRoute ? View.VISIBLE : View.GONE);
				alarmTab.setVisibility(displayAlarm ? View.VISIBLE : View.GONE);
			}

			// The first enabled panel in this fixed order is shown first. With no flag set,
			// viewType stays VIEW_NONE and this code makes no panel visible.
			if (displayArrival)
				displayView(view, VIEW_ARRIVAL);
			else if (displayLocation)
				displayView(view, VIEW_LOCATION);
			else if (displaySchedule)
				displayView(view, VIEW_SCHEDULE);
			else if (displayRoute)
				displayView(view, VIEW_ROUTE);
			else if (displayAlarm)
				displayView(view, VIEW_ALARM);

			// endregion

			busStopTitlePanel = view.findViewById(R.id.bus_stop_title);
			busServicePanel = view.findViewById(R.id.service_number);
			toLocation = view.findViewById(R.id.to_location);

			busStopTitlePanel.setText(this.busStop.getTitle());
			// Header shows the stop title and the service plate for the resolved service.
			busServicePanel.setBusService(this.busService, false, false);

			// The plate closes any open RoadIndexDialog and this dialog, then opens the bus guide
			// overview for this service; the null check covers a fragment that is no longer
			// attached.
			if (this.linkBusGuide) {
				busServicePanel.setClickable(true);
				busServicePanel.setOnClickListener(v -> {
					try {
						RoadIndexDialog.dismissDialogIfOpened();
						dismiss();

						SingBusActivity sba = (SingBusActivity)getActivity();
						if (sba != null) {
							sba.displayFragment(SingBusActivity.FRAGMENT_BUS_GUIDE, BusGuideFragment.VIEW_OVERVIEW, true);
							BusGuideFragment busGuideFragment = sba.getBusGuideFragment();
							busGuideFragment.setBusService(busService);

							Analytics.trackPickBusServiceEvent("From Arr/Service");
						}
					}
					catch (Exception e) {
						Analytics.trackException(e);
					}
				});
			}

			// The destination text depends on direction, stop and visit, so a looping service can
			// show a different destination for each visit.
			toLocation.setText(busService.getDestination(activity, direction, this.busStop.getBusStopId(), visit));

			if (this.displayArrival) {
				final ImageView busArrImage = view.findViewById(R.id.bus_arr_image);
				final TextView arrivalInfo = view.findViewById(R.id.arrival_info);
				final TextView stopsAway = view.findViewById(R.id.stops_away);
				final TextView minutesAway = view.findViewById(R.id.minutes_away);
				final ImageButton refreshArrivalButton = view.findViewById(R.id.refresh_arrival_button);

				// Placeholder state shown until the first tracker result arrives.
				busArrImage.setImageResource(R.mipmap.bus_arr_empty);
				stopsAway.setText("?");
				minutesAway.setText("");

				// One refresh disables the button, spins it and resets the placeholders, then
				// BusLocationTracker reports stops away, minutes away, a load code and an info
				// text to the callback, which stops the spin and enables the button again.
				Runnable refreshBusArrival = () -> {
					try {

						refreshArrivalButton.setClickable(false);

						// Turns the button around its own centre once every 500 ms with no end;
						// only the cancel in the tracker callback stops it.
						RotateAnimation rotate = new RotateAnimation(
								0f, 360f,
								Animation.RELATIVE_TO_SELF, 0.5f,
								Animation.RELATIVE_TO_SELF, 0.5f);
						rotate.setDuration(500);
						rotate.setRepeatCount(Animation.INFINITE);
						refreshArrivalButton.startAnimation(rotate);

						busArrImage.setImageResource(R.mipmap.bus_arr_empty);
						stopsAway.setText("?");
						minutesAway.setText("");
						arrivalInfo.setText(activity.getString(R.string.msg_locating_next_bus));

						new BusLocationTracker(
								activity,
								dialogThis.busStop.getBusStopId(),
								dialogThis.busService,
								dialogThis.direction,
								dialogThis.visit,
								(stopsAwayText, minutesAwayText, loadIndicatorCode, arrivalInfoText) -> {
									try {
										if (refreshArrivalButton.getAnimation() != null) refreshArrivalButton.getAnimation().cancel();
										refreshArrivalButton.setClickable(true);

										// A null or empty stops-away text keeps the "?" and the
										// empty bus image from the reset, but the info text below
										// is still replaced.
										if ((stopsAwayText != null) && !stopsAwayText.equals("")) {
											stopsAway.setText(stopsAwayText);
											minutesAway.setText(minutesAwayText);

											// Each of the three load codes picks its own bus
											// image; any other code leaves the empty image from
											// the reset in place.
											switch (loadIndicatorCode) {
												case "SEA":
													busArrImage.setImageResource(R.mipmap.bus_arr_load1);
													break;
												case "SDA":
													busArrImage.setImageResource(R.mipmap.bus_arr_load2);
													break;
												case "LSD":
													busArrImage.setImageResource(R.mipmap.bus_arr_load3);
													break;
											}
										}

										// The tracker's info text is turned into styled text with
										// a size factor of 1.2 and the two given colours.
										arrivalInfo.setText(
												RichTextHelper.buildRichTextWithEnlargedText(
														arrivalInfoText,
														1.2f,
														Color.parseColor("#ffffff"),
														Color.parseColor("#00ff00")));
									}
									catch (Exception e) {
										Analytics.trackException(e);
									}
								}).track();
					}
					catch (Exception e) {
						Analytics.trackException(e);
					}
				};

				// A manual refresh runs the same Runnable as the delayed first refresh and also
				// records the event.
				refreshArrivalButton.setOnClickListener(v -> {
					refreshBusArrival.run();
					Analytics.trackRefreshEvent("Refresh Bus Loc", "By Button");
				});

				// first refresh runs after a short delay
				new Handler().postDelayed(refreshBusArrival, 200);
			}

			if (displayLocation) {
				// Both the manual and the first refresh pass true, so each one takes the renderMap
				// path, which reuses the map fragment if it already exists and redraws every
				// marker.
				refreshLocationButton.setOnClickListener(v -> {
					refreshLocationView(true);
					Analytics.trackRefreshEvent("Refresh Bus Loc Map", "By Button");
				});

				// first refresh runs after a short delay
				new Handler().postDelayed(() -> refreshLocationView(true), 200);
			}

			// Looked up outside the schedule branch because the route branch below may also hide
			// it.
			scheduleLogo = view.findViewById(R.id.schedule_logo);

			if (displaySchedule) {
				final TextView weekdayFirstBus = view.findViewById(R.id.weekday_first_bus);
				final TextView weekdayLastBus = view.findViewById(R.id.weekday_last_bus);
				final TextView satFirstBus = view.findViewById(R.id.sat_first_bus);
				final TextView satLastBus = view.findViewById(R.id.sat_last_bus);
				final TextView sunFirstBus = view.findViewById(R.id.sun_first_bus);
				final TextView sunLastBus = view.findViewById(R.id.sun_last_bus);

				final TextView freqAmPeek = view.findViewById(R.id.freq_am_peek);
				final TextView freqAmOffPeek = view.findViewById(R.id.freq_am_off_peek);
				final TextView freqPmPeek = view.findViewById(R.id.freq_pm_peek);
				final TextView freqPmOffPeek = view.findViewById(R.id.freq_pm_off_peek);

				String busStopId = this.busStop.getBusStopId();
				String serviceNumber = this.busService.getNonDirectionalServiceNumber();
				// Timetable data for this stop, service, direction and visit.
				BusServiceInfo busServiceInfo = DataMall.getBusServiceInfo(activity, busStopId, serviceNumber, this.direction);

				// The clock comes from TimeHelper instead of the device directly, and the same
				// calendar drives every bold choice below.
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(TimeHelper.getCurrentTime());
				boolean publicHoliday = CalendarHelper.isPublicHoliday(activity);
				int currentDay = calendar.get(Calendar.DAY_OF_WEEK);
				int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
				int currentMinute = calendar.get(Calendar.MINUTE);

				weekdayFirstBus.setText(BusServiceInfo.formatTimeForDisplay(busServiceInfo.getWeekdayFirstBusTiming()));
				weekdayLastBus.setText(BusServiceInfo.formatTimeForDisplay(busServiceInfo.getWeekdayLastBusTiming()));

				satFirstBus.setText(BusServiceInfo.formatTimeForDisplay(busServiceInfo.getSaturdayFirstBusTiming()));
				satLastBus.setText(BusServiceInfo.formatTimeForDisplay(busServiceInfo.getSaturdayLastBusTiming()));

				sunFirstBus.setText(BusServiceInfo.formatTimeForDisplay(busServiceInfo.getSundayFirstBusTiming()));
				sunLastBus.setText(BusServiceInfo.formatTimeForDisplay(busServiceInfo.getSundayLastBusTiming()));

				freqAmPeek.setText(BusServiceInfo.formatFrequencyForDisplay(busServiceInfo.getAmPeekFrequency()));
				freqAmOffPeek.setText(BusServiceInfo.formatFrequencyForDisplay(busServiceInfo.getAmOffPeekFrequency()));
				freqPmPeek.setText(BusServiceInfo.formatFrequencyForDisplay(busServiceInfo.getPmPeekFrequency()));
				freqPmOffPeek.setText(BusServiceInfo.formatFrequencyForDisplay(busServiceInfo.getPmOffPeekFrequency()));

				// Today's column is bold. Calendar.MONDAY to FRIDAY are consecutive values, so the
				// range test picks weekdays; a public holiday moves the bold from the weekday or
				// Saturday column to the Sunday column, so on a holiday Wednesday only the Sunday
				// times are bold.
				weekdayFirstBus.setTypeface(null, !publicHoliday && currentDay >= Calendar.MONDAY && currentDay <= Calendar.FRIDAY ? Typeface.BOLD : Typeface.NORMAL);
				weekdayLastBus.setTypeface(null, !publicHoliday && currentDay >= Calendar.MONDAY && currentDay <= Calendar.FRIDAY ? Typeface.BOLD : Typeface.NORMAL);
				satFirstBus.setTypeface(null, !publicHoliday && currentDay == Calendar.SATURDAY ? Typeface.BOLD : Typeface.NORMAL);
				satLastBus.setTypeface(null, !publicHoliday && currentDay == Calendar.SATURDAY ? Typeface.BOLD : Typeface.NORMAL);
				sunFirstBus.setTypeface(null, publicHoliday || currentDay == Calendar.SUNDAY ? Typeface.BOLD : Typeface.NORMAL);
				sunLastBus.setTypeface(null, publicHoliday || currentDay == Calendar.SUNDAY ? Typeface.BOLD : Typeface.NORMAL);
				// AM peak is bold from 06:30 to 08:30 inclusive: at 07:15 the outer test passes
				// and hour < 8, so BOLD; at 08:31 the inner test fails, so NORMAL.
				freqAmPeek.setTypeface(null, currentHour > 6 || currentHour == 6 && currentMinute >= 30 ? currentHour < 8 || currentHour == 8 && currentMinute <= 30 ? Typeface.BOLD : Typeface.NORMAL : Typeface.NORMAL);
				// AM off-peak is bold from 08:31 to 16:59: at 08:31 the outer test passes and hour
				// < 17; at 17:00 the inner test fails.
				freqAmOffPeek.setTypeface(null, currentHour > 8 || currentHour == 8 && currentMinute > 30 ? currentHour < 17 ? Typeface.BOLD : Typeface.NORMAL : Typeface.NORMAL);
				// PM peak is bold from 17:00 to 18:59.
				freqPmPeek.setTypeface(null, currentHour >= 17 && currentHour < 19 ? Typeface.BOLD : Typeface.NORMAL);
				// PM off-peak depends only on whether the last bus has passed, so it can be bold
				// at the same time as another frequency row, for example at 07:15.
				freqPmOffPeek.setTypeface(null, !busServiceInfo.overLastBusTiming() ? Typeface.BOLD : Typeface.NORMAL);

				scheduleLogo.setVisibility(View.VISIBLE);
			}
		}
		catch (Exception e) {
			// The view is returned as far as it was built; later panels are left as the layout
			// defines them.
			Logger.error(e);
			return view;
		}
		
		try {
			// The route list gets two callbacks: choosing a service opens the bus guide for it,
			// and choosing a stop opens arrivals for that stop.
			if (displayRoute) {
				final ListView busRouteList = view.findViewById(R.id.bus_route);

				final BusRouteListAdapter busRouteListAdapter = new BusRouteListAdapter((SingBusActivity)activity, busRouteList);
				
				// Route rows for this stop, service number, direction and visit, handed to the
				// adapter together with the current stop and service.
				List<BusRoute> busRouteDisplayInfoList = DataMall.getBusRouteFromBusStop(
						activity,
						this.busStop.getBusStopId(),
						this.busService.getNonDirectionalServiceNumber(),
						this.direction,
						this.visit);
				
				busRouteListAdapter.setBusServiceList(
						busRouteDisplayInfoList,
						this.busStop,
						this.busService,
						s -> {
							// The bus guide fragment is shown before it receives the chosen
							// service, and this dialog and any RoadIndexDialog are closed
							// afterwards.
							try {
								final SingBusActivity sba = (SingBusActivity)getActivity();
								final BusGuideFragment busGuideFragment = sba.getBusGuideFragment();
								sba.displayFragment(SingBusActivity.FRAGMENT_BUS_GUIDE, BusGuideFragment.VIEW_OVERVIEW, true);

								busGuideFragment.setBusService(s);
								dialogThis.dismiss();
								RoadIndexDialog.dismissDialogIfOpened();

								Analytics.trackPickBusServiceEvent("From Arr/Route");
							}
							catch (Exception e) {
								Analytics.trackException(e);
							}
						}, s -> {
							// From the bus arrival screen the stop is shown straight away; from
							// any other referrer it is queued with showBusStopOnResume and the
							// arrival fragment is brought to the front to display it.
							try {
								final SingBusActivity sba = (SingBusActivity)getActivity();
								final BusArrivalFragment busArrivalFragment = sba.getBusArrivalFragment();
								if (this.referrer == REFERRER_BUS_ARRIVAL) busArrivalFragment.showBusStop(s.getBusStop(), true);
								else {
									busArrivalFragment.showBusStopOnResume(s.getBusStop());
									sba.displayFragment(SingBusActivity.FRAGMENT_BUS_ARRIVAL, true);
								}

								dialogThis.dismiss();
								RoadIndexDialog.dismissDialogIfOpened();

								Analytics.trackPickBusStopEvent("From Arr/Route");
							}
							catch (Exception e) {
								Analytics.trackException(e);
							}
						}, null);

				busRouteList.setAdapter(busRouteListAdapter);
			}
			else if (!multiView && displaySchedule)
				scheduleLogo.setVisibility(View.GONE);
		}
		catch (Exception e) {
			Logger.error(e);
			return view;
		}
		
		try {
			// Both alert subpanels stay hidden until AlarmManager.checkSchedule reports the
			// current Schedule to renderAlarmPanel.
			if (displayAlarm) {
				View scheduleAlertPanel = view.findViewById(R.id.alarm_schedule_panel);
				View cancelAlertPanel = view.findViewById(R.id.alarm_cancel_schedule_panel);

				scheduleAlertPanel.setVisibility(View.GONE);
				cancelAlertPanel.setVisibility(View.GONE);

				// A schedule is identified by stop id, service number, direction and visit;
				// setAlarm and the cancel handler build the same four fields again.
				Schedule schedule = new Schedule();
				schedule.setBusStopId(busStop.getBusStopId());
				schedule.setServiceNumber(busService.getServiceNumber());
				schedule.setDirection(direction);
				schedule.setVisit(visit);
				
				AlarmManager.checkSchedule(getContext(), schedule, s -> {
					// The callback asks the fragment for its current view at the time it runs
					// instead of using the captured one.
					try { renderAlarmPanel(dialogThis.getView(), s); }
					catch (Exception e) { Analytics.trackException(e); }
				});

				// Starts journey tracking from this stop. If notifications are not enabled, the
				// check returns false and the dialog stays open while the permission flow runs;
				// otherwise tracking is set up and the dialog is dismissed, even when no
				// SingBusActivity is attached.
				Button setDestinationButton = view.findViewById(R.id.set_destination);
				setDestinationButton.setOnClickListener(v -> {
					try {
						SingBusActivity sba = (SingBusActivity)getActivity();

						if (sba != null) {
							// check notification
							if (!NotificationHelper.checkNotificationEnabled(getActivity(), requestJourneyNotificationPermissionLauncher, "com.lorvavex.singbus.notification.JOURNEY_TRACKING", R.string.title_journey_tracking)) return;

							PackageHelper.ensureProtectedApp(getActivity());
							setJourneyTracking(sba);
						}

						dismiss();
					}
					catch (Exception e) {
						Analytics.trackException(e);
					}
				});
			}
		}
		catch (Exception e) {
			Logger.error(e);
		}

		return view;
	}

	/**
	 * A Schedule with minutes of -1 shows the set form; any other value shows the cancel form with
	 * that many minutes. Every button handler ends in a call back to this method, so the panel
	 * always reflects the latest Schedule.
	 */
	private void renderAlarmPanel(View v, Schedule schedule) {
		try {
			// Labels use the singular string for 1 and the plural one for every other value, so 1
			// gives the singular label and 5 the plural one.
			List<String> scheduleInMinutesStr = new ArrayList<>(scheduleInMinutes.length);
			for (int m : scheduleInMinutes)
				scheduleInMinutesStr.add(String.format(getString(m <= 1 ? R.string.label_n_min : R.string.label_n_mins), m));

			final View scheduleAlertPanel = v.findViewById(R.id.alarm_schedule_panel);
			final View cancelAlertPanel = v.findViewById(R.id.alarm_cancel_schedule_panel);

			if (schedule.getMinutes() == -1) {
				scheduleAlertPanel.setVisibility(View.VISIBLE);
				cancelAlertPanel.setVisibility(View.GONE);

				final Spinner schedules = v.findViewById(R.id.schedule);
				final Button setButton = v.findViewById(R.id.set_button);

				schedules.setAdapter(new ArrayAdapter<>(getContext(), R.layout.list_spinner_big, scheduleInMinutesStr));

				// Finds the position of the last used minute value: a stored 10 gives index 4. A
				// value not in the list, such as 7, leaves the index at 9, equal to the array
				// length, so no selection is made and the spinner keeps its first item.
				int previousScheduleMinutes = Preferences.getPreviousAlarmSchedule(getContext());
				int previousScheduleMinutesIndex = 0;
				for (int m : scheduleInMinutes)
					if (m == previousScheduleMinutes)
						break;
					else
						previousScheduleMinutesIndex++;

				if (previousScheduleMinutesIndex < scheduleInMinutes.length) schedules.setSelection(previousScheduleMinutesIndex);

				// setAlarm disables the button and spinner, so both are enabled again whenever the
				// set form is drawn.
				setButton.setClickable(true);
				schedules.setEnabled(true);
				setButton.setText(getText(R.string.action_set_alert));
				setButton.setOnClickListener(j -> {
					try {
						// check notification
						if (!NotificationHelper.checkNotificationEnabled(getActivity(), requestAlertNotificationPermissionLauncher, "com.lorvavex.singbus.notification.BUS_ALERT", R.string.title_bus_arrival_alert)) return;

						PackageHelper.ensureProtectedApp(getActivity());
						setAlarm(v);
					}
					catch (Exception e) {
						Analytics.trackException(e);
					}
				});
			}
			else {
				scheduleAlertPanel.setVisibility(View.GONE);
				cancelAlertPanel.setVisibility(View.VISIBLE);

				final Button cancelButton = v.findViewById(R.id.cancel_button);
				final TextView scheduled = v.findViewById(R.id.scheduled);

				// Shows how many minutes before arrival the current alert is set for, with the
				// same singular and plural rule as the spinner.
				scheduled.setText(String.format(
						getText(schedule.getMinutes() <= 1 ? R.string.label_n_min : R.string.label_n_mins).toString(),
						schedule.getMinutes()));

				cancelButton.setClickable(true);
				cancelButton.setText(getText(R.string.action_cancel_alert));
				cancelButton.setOnClickListener(j -> {
					try {
						// The button stays disabled until checkSchedule answers and this method
						// redraws the panel.
						cancelButton.setClickable(false);
						cancelButton.setText(getText(R.string.msg_canceling_alert));

						Schedule newSchedule = new Schedule();
						newSchedule.setBusStopId(busStop.getBusStopId());
						newSchedule.setServiceNumber(busService.getServiceNumber());
						newSchedule.setDirection(direction);
						newSchedule.setVisit(visit);

						// Cancels by the four identifying fields and then asks for the schedule
						// again, so the panel switches back to the set form from the reported
						// state.
						AlarmManager.cancelMonitor(getContext(), newSchedule);

						AlarmManager.checkSchedule(getContext(), newSchedule, s -> renderAlarmPanel(getView(), s));
					}
					catch (Exception e) {
						Analytics.trackException(e);
					}
				});
			}
		}
		catch (Exception e) {
			Analytics.trackException(e);
		}
	}

	/**
	 * Sizes the window on every resume: 320 dp wide when the reported window width is under 340,
	 * else 340 dp; 380 dp tall for a single-panel schedule dialog, else 480 dp. multiView is
	 * computed with the same formula as in onCreateView, so the two must be kept in step.
	 */
	@Override
	public void onResume() {
		try {
			super.onResume();
			
			final FragmentActivity activity = getActivity();
			int screenWidth = MetricHelper.getWindowWidth(activity);
			int screenHeight = MetricHelper.getWindowHeight(activity);
			boolean multiView = displayArrival && displaySchedule || displayArrival && displayRoute || displaySchedule && displayRoute;
			
			int windowWidth = MetricHelper.dipToPixel(activity, screenWidth < 340 ? 320 : 340);
			int windowHeight = MetricHelper.dipToPixel(activity, !multiView && displaySchedule ? 380 : 480);
			
			getDialog().getWindow().setLayout(windowWidth, windowHeight);
			
			// Short windows, under 600 by the MetricHelper measure, also hide the schedule logo.
			if (screenHeight < 600) getView().findViewById(R.id.schedule_logo).setVisibility(View.GONE);
		}
		catch (Exception e) {
			Analytics.trackException(e);
		}
	}
	
	/**
	 * Shows one panel, highlights its tab and logs a screen view chosen by referrer. Referrers
	 * without a case, such as the bus guide for arrival and location, log nothing. A type outside
	 * the five cases is still stored but changes nothing on screen.
	 */
	public void displayView(View view, int viewType) {
		// Choosing the panel already shown does nothing, so repeated taps on one tab neither
		// redraw it nor log it again.
		if (view != null && this.viewType != viewType) {
			this.viewType = viewType;
			
			View arrivalPanel = view.findViewById(R.id.arrival_panel);
			View locationPanel = view.findViewById(R.id.location_panel);
			View schedulePanel = view.findViewById(R.id.schedule_panel);
			View routePanel = view.findViewById(R.id.route_panel);
			View alarmPanel = view.findViewById(R.id.alarm_panel);
			View tabArrival = view.findViewById(R.id.tab_arrival);
			View tabLocation = view.findViewById(R.id.tab_location);
			View tabSchedule = view.findViewById(R.id.tab_schedule);
			View tabRoute = view.findViewById(R.id.tab_route);
			View tabAlarm = view.findViewById(R.id.tab_alarm);
			
			switch (viewType) {
				case VIEW_ARRIVAL:
					
					tabArrival.setBackgroundResource(R.drawable.background_tab_selected);
					tabLocation.setBackgroundResource(R.drawable.background_tab);
					tabSchedule.setBackgroundResource(R.drawable.background_tab);
					tabRoute.setBackgroundResource(R.drawable.background_tab);
					tabAlarm.setBackgroundResource(R.drawable.background_tab);
					
					arrivalPanel.setVisibility(View.VISIBLE);
					locationPanel.setVisibility(View.GONE);
					schedulePanel.setVisibility(View.GONE);
					routePanel.setVisibility(View.GONE);
					alarmPanel.setVisibility(View.GONE);

					switch (referrer) {
						case REFERRER_BUS_ARRIVAL: Analytics.trackScreenView(getActivity(), "Arrival/Service/Arrival"); break;
						case REFERRER_BUS_ARRIVAL_ROAD_INDEX: Analytics.trackScreenView(getActivity(), "Arrival/Index/Service/Arrival"); break;
						case REFERRER_FAVORITES: Analytics.trackScreenView(getActivity(), "Favorites/Service/Arrival"); break;
					}
					
					break;
				case VIEW_LOCATION:
					
					tabArrival.setBackgroundResource(R.drawable.background_tab);
					tabLocation.setBackgroundResource(R.drawable.background_tab_selected);
					tabSchedule.setBackgroundResource(R.drawable.background_tab);
					tabRoute.setBackgroundResource(R.drawable.background_tab);
					tabAlarm.setBackgroundResource(R.drawable.background_tab);

					arrivalPanel.setVisibility(View.GONE);
					locationPanel.setVisibility(View.VISIBLE);
					schedulePanel.setVisibility(View.GONE);
					routePanel.setVisibility(View.GONE);
					alarmPanel.setVisibility(View.GONE);

					switch (referrer) {
						case REFERRER_BUS_ARRIVAL:  Analytics.trackScreenView(getActivity(), "Arrival/Service/Location"); break;
						case REFERRER_BUS_ARRIVAL_ROAD_INDEX: Analytics.trackScreenView(getActivity(), "Arrival/Index/Service/Location"); break;
						case REFERRER_FAVORITES: Analytics.trackScreenView(getActivity(), "Favorites/Service/Location"); break;
					}
					
					break;
				case VIEW_SCHEDULE:
					
					tabArrival.setBackgroundResource(R.drawable.background_tab);
					tabLocation.setBackgroundResource(R.drawable.background_tab);
					tabSchedule.setBackgroundResource(R.drawable.background_tab_selected);
					tabRoute.setBackgroundResource(R.drawable.background_tab);
					tabAlarm.setBackgroundResource(R.drawable.background_tab);
					
					arrivalPanel.setVisibility(View.GONE);
					locationPanel.setVisibility(View.GONE);
					schedulePanel.setVisibility(View.VISIBLE);
					routePanel.setVisibility(View.GONE);
					alarmPanel.setVisibility(View.GONE);

					switch (referrer) {
						case REFERRER_BUS_ARRIVAL: Analytics.trackScreenView(getActivity(), "Arrival/Service/Schedule"); break;
						case REFERRER_BUS_ARRIVAL_ROAD_INDEX: Analytics.trackScreenView(getActivity(), "Arrival/Index/Service/Schedule"); break;
						case REFERRER_BUS_GUIDE: Analytics.trackScreenView(getActivity(), "Guide/Service/Schedule"); break;
						case REFERRER_FAVORITES: Analytics.trackScreenView(getActivity(), "Favorites/Service/Schedule"); break;
					}

					break;
				case VIEW_ROUTE:

					tabArrival.setBackgroundResource(R.drawable.background_tab);
					tabLocation.setBackgroundResource(R.drawable.background_tab);
					tabSchedule.setBackgroundResource(R.drawable.background_tab);
					tabRoute.setBackgroundResource(R.drawable.background_tab_selected);
					tabAlarm.setBackgroundResource(R.drawable.background_tab);
					
					arrivalPanel.setVisibility(View.GONE);
					locationPanel.setVisibility(View.GONE);
					schedulePanel.setVisibility(View.GONE);
					routePanel.setVisibility(View.VISIBLE);
					alarmPanel.setVisibility(View.GONE);
					
					switch (referrer) {
						case REFERRER_BUS_ARRIVAL: Analytics.trackScreenView(getActivity(), "Arrival/Service/Route"); break;
						case REFERRER_BUS_ARRIVAL_ROAD_INDEX: Analytics.trackScreenView(getActivity(), "Arrival/Index/Service/Route"); break;
						case REFERRER_BUS_GUIDE: Analytics.trackScreenView(getActivity(), "Guide/Service/Route"); break;
						case REFERRER_FAVORITES: Analytics.trackScreenView(getActivity(), "Favorites/Service/Route"); break;
					}
					
					break;
				case VIEW_ALARM:

					tabArrival.setBackgroundResource(R.drawable.background_tab);
					tabLocation.setBackgroundResource(R.drawable.background_tab);
					tabSchedule.setBackgroundResource(R.drawable.background_tab);
					tabRoute.setBackgroundResource(R.drawable.background_tab);
					tabAlarm.setBackgroundResource(R.drawable.background_tab_selected);

					arrivalPanel.setVisibility(View.GONE);
					locationPanel.setVisibility(View.GONE);
					schedulePanel.setVisibility(View.GONE);
					routePanel.setVisibility(View.GONE);
					alarmPanel.setVisibility(View.VISIBLE);

					switch (referrer) {
						case REFERRER_BUS_ARRIVAL: Analytics.trackScreenView(getActivity(), "Arrival/Service/Alarm"); break;
						case REFERRER_BUS_ARRIVAL_ROAD_INDEX: Analytics.trackScreenView(getActivity(), "Arrival/Index/Service/Alarm"); break;
						case REFERRER_BUS_GUIDE: Analytics.trackScreenView(getActivity(), "Guide/Service/Alarm"); break;
						case REFERRER_FAVORITES: Analytics.trackScreenView(getActivity(), "Favorites/Service/Alarm"); break;
					}

					// The journey tracker section shows only while location tracking is enabled in
					// preferences and is checked again each time the alert tab is chosen.
					View journeyTrackerPanel = view.findViewById(R.id.journey_tracker_panel);
                    journeyTrackerPanel.setVisibility(Preferences.isLocationTrackingEnabled(getContext()) ? View.VISIBLE : View.GONE);

					TextView linkAlertNotWorking = view.findViewById(R.id.link_alert_not_working);
					// The "alert not working" link and the battery optimization check run each
					// time this tab is selected after another one.
					linkAlertNotWorking.setOnClickListener(v -> PowerHelper.showBatteryOptimizationsExplanation(getContext()));

					PowerHelper.checkBatteryOptimizations(getContext());

					break;
			}
		}
	}

	/**
	 * Disables the form, builds a Schedule with the chosen minute value and remembers that value
	 * as the next default. When AlarmManager.monitor reports back, any message is shown in a
	 * snackbar and the panel is redrawn from the returned Schedule.
	 */
	private void setAlarm(View v) {
		try {
			final Spinner schedules = v.findViewById(R.id.schedule);
			final Button setButton = v.findViewById(R.id.set_button);

			setButton.setClickable(false);
			schedules.setEnabled(false);
			setButton.setText(getText(R.string.msg_setting_alert));

			Schedule schedule = new Schedule();
			schedule.setBusStopId(busStop.getBusStopId());
			schedule.setServiceNumber(busService.getServiceNumber());
			schedule.setDirection(direction);
			schedule.setVisit(visit);
			// The spinner position indexes scheduleInMinutes directly; position 3, for example,
			// gives 5 minutes.
			schedule.setMinutes(scheduleInMinutes[schedules.getSelectedItemPosition()]);

			Preferences.setPreviousAlarmSchedule(getContext(), scheduleInMinutes[schedules.getSelectedItemPosition()]);

			AlarmManager.monitor(getContext(), schedule, s -> {
				if (s.getMessage() != null && !s.getMessage().isEmpty())
					SnackbarHelper.show(getView(), s.getMessage());

				renderAlarmPanel(v, s);
			});
		}
		catch (Exception e) {
			Analytics.trackException(e);
		}
	}

	/**
	 * Cancels any running journey monitor first, then hands the fragment a tracker with this stop
	 * as the source, no destination and alerts on. The info is set before the fragment is
	 * displayed, and the route view is chosen after that.
	 */
	private void setJourneyTracking(SingBusActivity sba) {
		JourneyTrackerManager.cancelMonitor(getContext());

		JourneyTrackerInfo info = new JourneyTrackerInfo();
        info.setServiceNumber(busService.getServiceNumber());
        info.setDirection(direction);
        info.setSourceBusStopId(busStop.getBusStopId());
        info.setVisit(visit);
        info.setAlert(true);
        info.setDestinationBusStopId(null);

        final JourneyTrackerFragment journeyTrackerFragment = sba.getJourneyTrackerFragment();
        journeyTrackerFragment.setJourneyTrackerInfo(info);

		sba.displayFragment(SingBusActivity.FRAGMENT_JOURNEY_TRACKER, true);
		journeyTrackerFragment.displayView(JourneyTrackerFragment.VIEW_ROUTE);

		Analytics.trackPickBusServiceEvent("From Journey Tracker");
	}

	// region :: methods for location view ::

	private void refreshLocationView(boolean initialRendering) {
		// Spins the refresh button the same way as the arrival refresh, and the arrival callback
		// stops it again.
		try {
			refreshLocationButton.setClickable(false);

			RotateAnimation rotate = new RotateAnimation(
					0f, 360f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			rotate.setDuration(500);
			rotate.setRepeatCount(Animation.INFINITE);
			refreshLocationButton.startAnimation(rotate);

			Logger.debug("#: refreshing location view..");
			DataMall.asyncGetBusArrivalInfo(getContext(), busStop.getBusStopId(), busService.getServiceNumber(),
					busArrival -> {
						// Up to three buses are taken from each matching service entry, in next,
						// subsequent, third order, and any bus without a location is skipped, so
						// index 0 is the earliest bus that has a position. An entry matches when
						// its direction is null or equal to this direction and its visit equals
						// this visit. An error reply leaves the list empty.
						List<BusArrivalInfo> displayBusArrivals = new ArrayList<>(3);

						if (!busArrival.hasError()) {
							List<BusServiceArrivalInfo> busServiceArrivalInfoList = busArrival.getArrivalInfo();
							for (BusServiceArrivalInfo busServiceArrivalInfo : busServiceArrivalInfoList) {
								if ((busServiceArrivalInfo.getDirection() == null || busServiceArrivalInfo.getDirection().equals(direction))
								&& (busServiceArrivalInfo.getVisit() == visit)) {
									BusArrivalInfo nextBus = busServiceArrivalInfo.getNextBus();
									if (nextBus != null && nextBus.getLocation() != null) displayBusArrivals.add(nextBus);

									BusArrivalInfo subsequentBus = busServiceArrivalInfo.getSubsequentBus();
									if (subsequentBus != null && subsequentBus.getLocation() != null) displayBusArrivals.add(subsequentBus);

									BusArrivalInfo thirdBus = busServiceArrivalInfo.getThirdBus();
									if (thirdBus != null && thirdBus.getLocation() != null) displayBusArrivals.add(thirdBus);
								}
							}
						}

						// True rebuilds every marker through renderMap; false only replaces the
						// bus markers through updateMap.
						if (initialRendering) renderMap(displayBusArrivals);
						else updateMap(displayBusArrivals);

						if (refreshLocationButton.getAnimation() != null) refreshLocationButton.getAnimation().cancel();
						refreshLocationButton.setClickable(true);
					});
		}
		catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Adds the map fragment only once, centred at zoom 16 on the stop, or on the cached device
	 * location when either stop coordinate is 0. Markers are drawn only after the map reports it
	 * has loaded, using the stop fetched again from DataMall.
	 */
	private void renderMap(List<BusArrivalInfo> busArrivals) {
		try {
			SupportMapFragment mapFragment = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.map_layout);
			if (mapFragment == null) {
				Location location = LocationHelper.getCachedLatestLocation(getContext());

				LatLng latlng;
				if (busStop.getLatitude() != 0 && busStop.getLongitude() != 0)
					latlng = new LatLng(busStop.getLatitude(), busStop.getLongitude());
				else
					latlng = new LatLng(location.getLatitude(), location.getLongitude());

				CameraPosition camera = new CameraPosition.Builder().
						target(latlng).
						zoom(16).
						build();

				mapFragment = SupportMapFragment.newInstance(new GoogleMapOptions().camera(camera));
				// The transaction is committed without waiting; getMapAsync below hands back the
				// map once it is ready.
				getChildFragmentManager().beginTransaction().add(R.id.map_layout, mapFragment).commit();
			}

			mapFragment.getMapAsync(googleMap -> {
				try {
					googleMap.getUiSettings().setMapToolbarEnabled(false);
					googleMap.setOnMapLoadedCallback(() -> {
						try {
							BusStop updatedBusStop = DataMall.getBusStop(getContext(), busStop.getBusStopId());
							createMarkers(googleMap, updatedBusStop, busArrivals);
						}
						catch (Exception e) {
							Logger.error(e);
						}
					});
				}
				catch (Exception e) {
					Logger.error(e);
				}
			});
		}
		catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Expects renderMap to have added the map fragment and createMarkers to have filled
	 * nextBusMarkers; it replaces only the bus markers and leaves the camera where it is.
	 */
	private void updateMap(List<BusArrivalInfo> busArrivals) {
		SupportMapFragment mapFragment = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.map_layout);

		mapFragment.getMapAsync(googleMap -> {
			try {
				updateNextBusMarker(googleMap, busArrivals);
			}
			catch (Exception e) {
				Logger.error(e);
			}
		});
	}

	/**
	 * Clears the map, then draws route stops, this stop and the buses with rising z-indexes. Route
	 * stops are numbered downward from the route length: with 3 rows they read "3", "2", "1" at z
	 * 1, 2, 3. This stop gets z 4 and its info window, and nextBusZIndex becomes 5. The camera
	 * bounds hold this stop plus only the first bus.
	 */
	private void createMarkers(GoogleMap map, BusStop updatedBusStop, List<BusArrivalInfo> busArrivals) {
		try {
			Logger.debug("#: creating markers..");
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			map.clear();

			List<BusRoute> busRoutes = DataMall.getBusRouteToBusStop(
					getContext(),
					updatedBusStop.getBusStopId(),
					busService.getServiceNumber(), direction, visit);

			// Start value for the countdown labels on the route stop markers.
			int movement = busRoutes.size();
			LatLng currLatLng;
			Bitmap busStopBmp;
			float zIndex = 1;
			for (BusRoute busRoute : busRoutes) {
				Location location = busRoute.getBusStop().getLocation();
				currLatLng = new LatLng(location.getLatitude(), location.getLongitude());

				map.addMarker(new MarkerOptions().
						position(currLatLng).
						anchor(0.5f, 0.5f).title(busRoute.getBusStop().getTitle()).
						zIndex(zIndex++).
						icon(BitmapDescriptorFactory.fromBitmap(updatedBusStop.generateSimpleBusStopMarkerBitmap(getActivity(), String.valueOf(movement--)))));
			}
			
			Location location = updatedBusStop.getLocation();
			LatLng busStopLatLng = new LatLng(location.getLatitude(), location.getLongitude());
			// This stop uses a fixed 32 by 32 shadow icon instead of a numbered one.
			busStopBmp = BitmapHelper.getBitmap(getContext(), R.mipmap.bus_stop_shadow, 32, 32);
			
			Marker busStopMarker = map.addMarker(new MarkerOptions().
					position(busStopLatLng).
					anchor(0.5f, 0.5f).
					title(getContext().getString(R.string.label_bus_stop)).
					snippet(updatedBusStop.getTitle()).
					zIndex(zIndex++).
					icon(BitmapDescriptorFactory.fromBitmap(busStopBmp)));
			
			busStopMarker.showInfoWindow();
			builder.include(busStopLatLng);

			Location nextBusLocation = null;

			// Starts a new list and records the z-index base that updateNextBusMarker uses for its
			// redraws.
			nextBusMarkers = new ArrayList<>();
			nextBusZIndex = zIndex;

			Bitmap nextBusBmp;
			
			// draw next buses in descending order so that the latter will appear in front
			for (int i = busArrivals.size() - 1; i >= 0; i--) {
				BusArrivalInfo nextBus = busArrivals.get(i);
				String vehicleType = nextBus.getVehicleType();

				nextBusLocation = nextBus.getLocation();
				currLatLng = new LatLng(nextBusLocation.getLatitude(), nextBusLocation.getLongitude());

				// Vehicle type "DD" gets the taller 28 by 37 icon; every other type, null
				// included, gets the 28 by 28 icon.
				nextBusBmp = "DD".equals(vehicleType) == true ?
						BitmapHelper.getBitmap(getContext(), R.mipmap.bus_dd_shadow, 28, 37) :
						BitmapHelper.getBitmap(getContext(), R.mipmap.bus_shadow, 28, 28);

				int arrivalTimeInMinutes = nextBus.getArrivalTimeInMinutes();
				// 0 minutes gives the arriving text, 1 the singular text, and any other value the
				// formatted n-minutes text.
				String arrivalInfo = arrivalTimeInMinutes == 0 ?
						getContext().getString(R.string.msg_arriving) :
						(arrivalTimeInMinutes == 1 ? getContext().getString(R.string.msg_arriving_in_1_min) : String.format(getContext().getString(R.string.msg_arriving_in_n_min), arrivalTimeInMinutes));

				Marker nextBusLocationMarker = map.addMarker(new MarkerOptions().
						position(currLatLng).
						anchor(0.5f, 0.5f).
						title(String.format(getContext().getString(R.string.label_bus_n), busService.getServiceNumber())).
						zIndex(zIndex++).
						snippet(arrivalInfo).
						icon(BitmapDescriptorFactory.fromBitmap(nextBusBmp)));

				nextBusMarkers.add(nextBusLocationMarker);

				// Index 0 is drawn last and so sits on top; it becomes the marker whose info
				// window opens and the only bus added to the camera bounds.
				if (i == 0) {
					nextBusMarker = nextBusLocationMarker;
					builder.include(currLatLng);
				}
			}
			
			// nextBusLocation is set on every loop pass, so it stays null only when the list is
			// empty.
			if (nextBusLocation == null) SnackbarHelper.show(getView(), R.string.msg_no_bus_location);
			
			// Distance is 0 when the stop has a zero coordinate or no bus was drawn, which takes
			// the zoom-on-stop branch. For example a bus 150 m away also zooms to the stop at
			// level 15, while one 800 m away fits both points with 80 dp padding.
			float distance = updatedBusStop.getLatitude() != 0 && updatedBusStop.getLongitude() != 0 && nextBusLocation != null ?
					LocationHelper.computeDistance(nextBusLocation, updatedBusStop.getLocation()) : 0;
			
			if (distance < 200) {
				map.animateCamera(
						CameraUpdateFactory.newLatLngZoom(busStopLatLng, 15),
						new GoogleMap.CancelableCallback() {
							// Whether the animation finishes or is cancelled, the first bus's info
							// window opens; any exception from this, such as when no bus marker
							// exists, is ignored.
							@Override public void onFinish() { try { nextBusMarker.showInfoWindow(); } catch (Exception e) {} }
							@Override public void onCancel() { try { nextBusMarker.showInfoWindow(); } catch (Exception e) {} }
						});
			}
			else {
				map.animateCamera(
						CameraUpdateFactory.newLatLngBounds(builder.build(), MetricHelper.dipToPixel(getContext(), 80)),
						new GoogleMap.CancelableCallback() {
							@Override public void onFinish() { try { nextBusMarker.showInfoWindow(); } catch (Exception e) {} }
							@Override public void onCancel() { try { nextBusMarker.showInfoWindow(); } catch (Exception e) {} }
						});
			}
		}
		catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Removes the previous bus markers and draws new ones from nextBusZIndex upward, so they stay
	 * above the route and stop markers. The top bus at index 0 opens its info window at once; the
	 * nextBusMarker field and the camera are left unchanged.
	 */
	private void updateNextBusMarker(GoogleMap map, List<BusArrivalInfo> busArrivals) {
		Logger.debug("#: updating markers..");
		LatLng currLatLng;
		float zIndex = nextBusZIndex;

		for (Marker nextBusMarker : nextBusMarkers) {
			nextBusMarker.remove();
		}
		nextBusMarkers.clear();

		Bitmap nextBusBmp;

		// draw next buses in descending order so that the latter will appear in front
		for (int i = busArrivals.size() - 1; i >= 0; i--) {
			BusArrivalInfo nextBus = busArrivals.get(i);
			String vehicleType = nextBus.getVehicleType();

			Location nextBusLocation = nextBus.getLocation();
			currLatLng = new LatLng(nextBusLocation.getLatitude(), nextBusLocation.getLongitude());

			nextBusBmp = "DD".equals(vehicleType) == true ?
					BitmapHelper.getBitmap(getContext(), R.mipmap.bus_dd_shadow, 28, 37) :
					BitmapHelper.getBitmap(getContext(), R.mipmap.bus_shadow, 28, 28);

			int arrivalTimeInMinutes = nextBus.getArrivalTimeInMinutes();
			String arrivalInfo = arrivalTimeInMinutes == 0 ?
					getContext().getString(R.string.msg_arriving) :
					(arrivalTimeInMinutes == 1 ? getContext().getString(R.string.msg_arriving_in_1_min) : String.format(getContext().getString(R.string.msg_arriving_in_n_min), arrivalTimeInMinutes));

			Marker nextBusLocationMarker = map.addMarker(new MarkerOptions().
					position(currLatLng).
					anchor(0.5f, 0.5f).
					title(String.format(getContext().getString(R.string.label_bus_n), busService.getServiceNumber())).
					zIndex(zIndex++).
					snippet(arrivalInfo).
					icon(BitmapDescriptorFactory.fromBitmap(nextBusBmp)));

			nextBusMarkers.add(nextBusLocationMarker);

			if (i == 0) nextBusLocationMarker.showInfoWindow();
		}
	}

	// endregion
}
