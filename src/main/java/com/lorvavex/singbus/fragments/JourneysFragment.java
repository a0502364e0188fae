/*
 * Shows the bus stops of one saved journey, picked from a spinner, with their bus timings, and
 * lets the user add, rename, schedule, sort and delete journeys and their stops. The journey list
 * is loaded in onCreate, and the views are wired in onCreateView. Every edit saves through
 * Journey, asks the activity to persist preferences, and then calls reload or refresh. reload
 * rebuilds the spinner and refresh switches the views between the journey and no-journey layouts.
 * onShow and onHidden resume and pause the periodic timing refresh and record the last view time,
 * which decides whether the current selection survives.
 */
package com.lorvavex.singbus.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.activities.SingBusActivity;
import com.lorvavex.singbus.adapters.JourneyListAdapter;
import com.lorvavex.singbus.adapters.JourneySelectionListAdapter;
import com.lorvavex.singbus.dialogs.AddJourneyDialog;
import com.lorvavex.singbus.dialogs.DefineScheduleDialog;
import com.lorvavex.singbus.dialogs.LegendDialog;
import com.lorvavex.singbus.dialogs.PopupOptionDialog;
import com.lorvavex.singbus.dialogs.RenameJourneyDialog;
import com.lorvavex.singbus.dialogs.SelectBusStopDialog;
import com.lorvavex.singbus.dialogs.SortBusStopsDialog;
import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.domain.BusStop;
import com.lorvavex.singbus.domain.Journey;
import com.lorvavex.singbus.domain.PopupOption;
import com.lorvavex.singbus.domain.models.BusTimingRefreshModel;
import com.lorvavex.singbus.domain.preference.Preferences;
import com.lorvavex.singbus.receivers.NetworkBroadcastReceiver;
import com.lorvavex.singbus.util.Logger;
import com.lorvavex.singbus.util.NetworkHelper;
import com.lorvavex.singbus.util.SnackbarHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class JourneysFragment extends AppFragment {

	public static final long REFRESH_ANIMATION_DELAY = 1000;
	/**
	 * 60 * 5000 = 300000 ms, which is five minutes; preserveView compares the time since the last
	 * view against this.
	 */
	public static final long PRESERVE_VIEW_TIME_IN_MILLISECONDS = 60 * 5000; // 5min
	
	private ListView journeyListView;
	private ImageButton refreshButton;
	private SwipeRefreshLayout refreshLayout;
	private ImageView addButton;
	private ImageView moreButton;
	private View noJourneyMessage;
	private View noBusStopMessage;
	private Spinner journeySelector;
	
	private JourneyListAdapter adapter;
	
	/**
	 * All saved journeys in spinner order; replaced by reload and indexed by spinner positions.
	 */
	private List<Journey> journeys;
	/**
	 * The selected journey, or null once reload finds no journeys; the edit dialogs read and
	 * change this object.
	 */
	private Journey journey;

	/**
	 * Runs adapter.refresh between onShow (resume) and onHidden (pause).
	 */
	private BusTimingRefreshModel refreshModel;

	/**
	 * elapsedRealtime of the last hide or spinner selection; 0 until either happens.
	 */
	private long lastViewTime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		refreshModel = new BusTimingRefreshModel(getActivity());
		
		adapter = null;
		lastViewTime = 0;
		// Loaded here, before onCreateView, because the spinner adapter and the initial selection
		// both index into this list.
		journeys = Journey.getJourneys(getContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.debug("FRAG: %s: onCreateView()", getClass().getName());
		
		View view = inflater.inflate(R.layout.fragment_journeys, container, false);

		final SingBusActivity activity = (SingBusActivity)getActivity();
		
		ImageButton menuButton = view.findViewById(R.id.menu_button);
		menuButton.setOnClickListener(v -> activity.openNavigationMenu());

		refreshLayout = view.findViewById(R.id.refresh_layout);
		refreshButton = view.findViewById(R.id.refresh_button);
		addButton = view.findViewById(R.id.add_button);
		moreButton = view.findViewById(R.id.more_button);
		noJourneyMessage = view.findViewById(R.id.no_journey_message);
		noBusStopMessage = view.findViewById(R.id.no_bus_stop_message);

		journeyListView = view.findViewById(R.id.journey_list);
		
		// The adapter gets refresh as a callback, so changes it makes redraw the layout through
		// this fragment.
		adapter = new JourneyListAdapter((SingBusActivity)getActivity(), JourneysFragment.this::refresh);
		journeyListView.setAdapter(adapter);

		journeySelector = view.findViewById(R.id.journey_selector);
		
		journeySelector.setAdapter(new JourneySelectionListAdapter(getContext(), journeys));
		journeySelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				journey = journeys.get(position);
				adapter.setJourney(journey);
				// A manual pick counts as a view, so onShow within five minutes keeps this journey
				// instead of jumping to the scheduled one.
				updatePreserveView();
		    	refresh();
		    }
		
		    @Override
		    public void onNothingSelected(AdapterView<?> parentView) {
		    }
		});
		// The starting selection is the journey Journey reports for the current schedule; the
		// listener above then sets journey and refreshes.
		journeySelector.setSelection(Journey.getScheduledJourneyIndex(getContext(), journeys));

		addButton.setOnClickListener(v -> {
			if (isDuplicatedClick()) {
				return;
			}

			AddJourneyDialog dialog = new AddJourneyDialog(getContext(), description -> {
				// The journey is looked up again by its description after the dialog saves it, so
				// reload can select it by id.
				journey = Journey.getJourney(getContext(), description);
				requestPersistToGoogleDrive();
				reload(journey.getId());
			});
			dialog.show();
		});
		
		moreButton.setOnClickListener(v -> {
			if (isDuplicatedClick()) {
				return;
			}

			// The list goes to the dialog while still empty and is filled below; show is called
			// only after the last option is added.
			List<PopupOption> options = new ArrayList<>();

			PopupOptionDialog dialog = new PopupOptionDialog(getContext(), options, null);
			
			// Journey-specific actions appear only while a journey is selected; otherwise the menu
			// holds at most the home-screen option and cancel.
			if (journey != null) {
				options.add(new PopupOption(getString(R.string.menu_add_journey), R.mipmap.add_green, () -> {
					AddJourneyDialog addJourneyDialog = new AddJourneyDialog(getContext(), description -> {
						journey = Journey.getJourney(getContext(), description);
						requestPersistToGoogleDrive();
						reload(journey.getId());
					});
					addJourneyDialog.show();
					dialog.dismiss();
				}));

				options.add(new PopupOption(getString(R.string.menu_rename_journey), R.mipmap.button_rename, () -> {
					RenameJourneyDialog addJourneyDialog = new RenameJourneyDialog(getContext(), journey, description -> {
						journey.setName(description);
						Journey.updateJourney(getContext(), journey);
						requestPersistToGoogleDrive();
						reload(journey.getId());
					});
					addJourneyDialog.show();
					dialog.dismiss();
				}));

				options.add(new PopupOption(getString(R.string.menu_define_schedule), R.mipmap.button_schedule, () -> {
					DefineScheduleDialog scheduleDialog = new DefineScheduleDialog(getContext(), journey.getSchedule(), schedule -> {
						journey.setSchedule(schedule);
						Journey.updateJourney(getContext(), journey);
						requestPersistToGoogleDrive();
					});
					scheduleDialog.show();
					dialog.dismiss();
				}));
		
				options.add(new PopupOption(getString(R.string.menu_add_bus_stop), R.mipmap.add_green, () -> {
					SelectBusStopDialog selectBusStopDialog = new SelectBusStopDialog(getContext(), busStop -> {
						// A stop already in the journey is not added again, and a snackbar
						// explains why.
						if (!journey.containsBusStop(busStop.getBusStopId())) {
							journey.addBusStop(busStop.getBusStopId());
							Journey.updateJourney(getContext(), journey);
							requestPersistToGoogleDrive();
							refresh();
						}
						else {
							SnackbarHelper.show(getActivity(), R.string.msg_bus_stop_already_added_to_journey);
						}
					}, true);
					selectBusStopDialog.show();
					dialog.dismiss();
				}));
				
				options.add(new PopupOption(getString(R.string.menu_sort_bus_stops), R.mipmap.sort, () -> {
					// The sort dialog reads and writes the order through this listener; each
					// setter saves the journey and redraws the list.
					SortBusStopsDialog sortDialog = new SortBusStopsDialog(getContext(), new SortBusStopsDialog.SortBusStopsListener() {
						@Override
						public String getSortOrder() {
							return journey.getSortOrder();
						}

						@Override
						public String getCustomSortOrder() {
							return journey.getCustomSortOrder();
						}

						@Override
						public List<BusStop> getOrderedBusStops() {
							return journey.getOrderedBusStops(getContext());
						}

						@Override
						public void setSortOrder(String order) {
							journey.setSortOrder(order);
							Journey.updateJourney(getContext(), journey);
							refresh();
						}

						@Override
						public void setCustomSortOrder(String order) {
							journey.setCustomSortOrder(order);
							Journey.updateJourney(getContext(), journey);
							refresh();
						}
					});
					sortDialog.show();
					dialog.dismiss();
				}));

				options.add(new PopupOption(getString(R.string.menu_delete_journey), R.mipmap.button_delete, () -> {
					new AlertDialog.Builder(getContext())
							.setTitle(getString(R.string.title_delete_journey))
							.setMessage(getString(R.string.msg_delete_journey_prompt))
							.setPositiveButton(android.R.string.yes, (dialog1, which) -> {
								// Runs only after the user confirms; reloadFragment then reloads
								// with a null id because the deleted journey can no longer be
								// selected.
								Journey.deleteJourney(getContext(), journey.getId());
								requestPersistToGoogleDrive();
								reloadFragment();
							})
							.setNegativeButton(android.R.string.no, (dialog1, which) -> { } )
							.setIcon(android.R.drawable.ic_dialog_alert).show();
					dialog.dismiss();
				}));
		
				options.add(new PopupOption(getString(R.string.menu_legend), R.mipmap.button_legend, () -> {
					LegendDialog legendDialog = new LegendDialog(getContext());
					legendDialog.show();
					dialog.dismiss();
				}));
			}
			
			String startupScreen = Preferences.getStartupScreen(getContext());
			// The option is hidden when the journeys screen is already the startup screen; setting
			// it rebuilds the navigation menu to match.
			if (!"journeys".equals(startupScreen)) {
				options.add(new PopupOption(getString(R.string.menu_set_as_home_screen), R.mipmap.button_home, () -> {
					Preferences.setStartupScreen(getContext(), "journeys");
					activity.buildNavigationMenu();
					SnackbarHelper.show(getActivity(), getString(R.string.msg_journeys_set_as_home_screen));
					dialog.dismiss();
				}));
			}
			
			// -1 is passed in place of an icon resource for the cancel entry.
			options.add(new PopupOption(getContext().getString(R.string.action_cancel), -1, () -> {
				dialog.dismiss();
			}));

			dialog.show();
		});
		
		refreshButton.setOnClickListener(v -> {
			if (isDuplicatedClick()) {
				return;
			}

			// The start time lets the callback keep the spinner visible for at least
			// REFRESH_ANIMATION_DELAY.
			long timeStarted = new Date().getTime();
			// The button stays unclickable until the 500 ms rotation ends and, again, until the
			// refresh finishes, which blocks overlapping refreshes.
			refreshButton.setClickable(false);
			RotateAnimation rotate = new RotateAnimation(0, 360,
					refreshButton.getWidth()/2, refreshButton.getHeight()/2);
			rotate.setDuration(500);
			rotate.setRepeatCount(0);
			rotate.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) { }
				@Override
				public void onAnimationRepeat(Animation animation) { }
				@Override
				public void onAnimationEnd(Animation animation) {
					refreshButton.setClickable(true);
				}
			});
			refreshButton.startAnimation(rotate);

			refreshLayout.setRefreshing(true);
			adapter.refresh(() -> {
				long elapsed = new Date().getTime() - timeStarted;
				// For example, if the refresh returns after 300 ms, the spinner is hidden after
				// another 700 ms, so it never flashes briefly.
				if (elapsed < REFRESH_ANIMATION_DELAY) {
					new Handler().postDelayed(() -> {
						refreshLayout.setRefreshing(false);
						refreshButton.setClickable(true);
					}, REFRESH_ANIMATION_DELAY - elapsed);
				}
				else {
					refreshLayout.setRefreshing(false);
					refreshButton.setClickable(true);
				}
			});
		});

		refreshLayout.setColorSchemeResources(R.color.green);
		refreshLayout.setOnRefreshListener(() -> {
			long timeStarted = new Date().getTime();
			// During a pull-to-refresh the button is hidden rather than disabled, and the same
			// one-second minimum applies.
			refreshButton.setVisibility(View.INVISIBLE);
			adapter.refresh(() -> {
				long elapsed = new Date().getTime() - timeStarted;
				if (elapsed < REFRESH_ANIMATION_DELAY) {
					new Handler().postDelayed(() -> {
						refreshLayout.setRefreshing(false);
						refreshButton.setVisibility(View.VISIBLE);
					}, REFRESH_ANIMATION_DELAY - elapsed);
				}
				else {
					refreshLayout.setRefreshing(false);
					refreshButton.setVisibility(View.VISIBLE);
				}
			});
		});
		
		noJourneyMessage.setVisibility(View.GONE);
		noBusStopMessage.setVisibility(View.GONE);
		
		// A first visibility guess based on favourite bus stops; refresh later sets the final
		// state from the journeys list.
		if (!Preferences.getOrderedFavoriteBusStops(activity, false).isEmpty()) {
			refreshLayout.setVisibility(View.VISIBLE);
			refreshButton.setVisibility(View.VISIBLE);
			noJourneyMessage.setVisibility(View.GONE);
		}
		else {
			refreshLayout.setVisibility(View.GONE);
			refreshButton.setVisibility(View.GONE);
			noJourneyMessage.setVisibility(View.VISIBLE);
		}

		// Tapping the offline warning opens the system wireless settings.
		view.findViewById(R.id.warning_message).setOnClickListener(v ->
				activity.startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS)));

		noBusStopMessage.setOnClickListener(v -> {
			if (isDuplicatedClick()) {
				return;
			}

			// Same as the menu's add-stop action, but reached from the empty-journey message and
			// without a dialog to dismiss.
			SelectBusStopDialog selectBusStopDialog = new SelectBusStopDialog(getContext(), busStop -> {
				if (!journey.containsBusStop(busStop.getBusStopId())) {
					journey.addBusStop(busStop.getBusStopId());
					Journey.updateJourney(getContext(), journey);
					requestPersistToGoogleDrive();
					refresh();
				}
				else {
					SnackbarHelper.show(getActivity(), R.string.msg_bus_stop_already_added_to_journey);
				}
			}, true);
			selectBusStopDialog.show();
		});


		return view;
	}
	
	/**
	 * Reloads journeys from storage and selects the one whose id matches journeyId. Failures are
	 * reported to Analytics only and never rethrown.
	 */
	public void reload(String journeyId) {
		try {
			journeys = Journey.getJourneys(getContext());

			if (!journeys.isEmpty()) {
				// A fresh adapter is needed because the list object was replaced; the old adapter
				// would still show the stale list.
				journeySelector.setAdapter(new JourneySelectionListAdapter(getContext(), journeys));
			
				if (journeyId != null) {
					// Counts journeys up to the first one whose id equals journeyId; that index
					// becomes the spinner selection.
					int position = 0;
					for (Journey o : journeys) {
						if (o.getId().equals(journeyId)) {
							break;
						}
						position++;
					}
					journeySelector.setSelection(position);
				}
			}
			else {
				// With no journeys left, journey is cleared, so the layout switches to the
				// no-journey state.
				journey = null;
			}
			refresh();
		}
		catch (Exception e) {
			
			Analytics.trackException(e);
		}
	}
	
	/**
	 * Reloads the timing list and then switches the views: with journeys, it shows the selector,
	 * list and more button, and shows the no-bus-stop message only when the selected journey is
	 * empty; with none, it shows the add button and the no-journey message.
	 */
	public void refresh() {
		try {
			// The adapter reloads first, so the list content matches whatever layout state is set
			// below.
			adapter.reload();

	        // A bus-stop count of -1 in this log means no journey is selected.
	        Logger.debug("#: journeys: %d bus stops: %d", journeys.size(), journey != null ? journey.getBusStops().size() : -1);
			if (!journeys.isEmpty()) { // have journey
				journeySelector.setVisibility(View.VISIBLE);
				addButton.setVisibility(View.GONE);
				refreshLayout.setVisibility(View.VISIBLE);
				refreshButton.setVisibility(View.VISIBLE);
				noJourneyMessage.setVisibility(View.GONE);
				moreButton.setVisibility(View.VISIBLE);
				
				if (journey.getBusStops().isEmpty()) { // have no bus stop
					Logger.debug("#: showing no bus stop message..");
					noBusStopMessage.setVisibility(View.VISIBLE);
				}
				else {
					noBusStopMessage.setVisibility(View.GONE);
				}
			}
			else { // no journey
				journeySelector.setVisibility(View.GONE);
				addButton.setVisibility(View.VISIBLE);
				refreshLayout.setVisibility(View.GONE);
				refreshButton.setVisibility(View.GONE);
				noJourneyMessage.setVisibility(View.VISIBLE);
				noBusStopMessage.setVisibility(View.GONE);
				moreButton.setVisibility(View.GONE);
			}
		}
		catch (Exception ex) {
			Logger.error(ex);
			Analytics.trackException(ex);
		}
	}
	
	@Override
	protected void onShow() {
		Logger.debug("#: invoked.");
		super.onShow();
		
		View view = getView();
		// onShow can run while the fragment has no view; every step below needs it.
		if (view == null) {
			return;
		}
		
		Spinner journeySelector = view.findViewById(R.id.journey_selector);

		// After more than five minutes away, the selection returns to the scheduled journey;
		// within five minutes, the user's choice is kept.
		if (!preserveView()) {
			journeySelector.setSelection(Journey.getScheduledJourneyIndex(getContext(), journeys));
		}
		
		// journey is read back from the spinner, because setSelection may not fire the listener
		// when the position does not change.
		journey = !journeys.isEmpty() ? journeys.get(journeySelector.getSelectedItemPosition()) : null;
		refresh();

		// Periodic timing updates run only while the fragment is shown; onHidden pauses them.
		refreshModel.resume(() -> adapter.refresh(null));

		view.findViewById(R.id.warning_message).setVisibility(NetworkHelper.isNetworkAvailable(getContext()) ? View.GONE : View.VISIBLE);
	}
	
	@Override
	protected void onHidden() {
		Logger.debug("#: invoked.");
		refreshModel.pause();
		// This hide time is what preserveView measures against on the next onShow.
		lastViewTime = SystemClock.elapsedRealtime();
		super.onHidden();
	}

	@Override
	protected void onNetworkConfigChanged(boolean networkAvailable) {
		Logger.debug("#: invoked..");
		View view = getView();
		if (view != null) {
			// Visibility comes from NetworkBroadcastReceiver's state, while the refresh below runs
			// only when the passed flag says the network is back.
			view.findViewById(R.id.warning_message).setVisibility(NetworkBroadcastReceiver.isNetworkAvailable() ? View.GONE : View.VISIBLE);
			if (networkAvailable) {
				refresh();
			}
		}
	}

	public boolean preserveView() {
		// True when fewer than 300000 ms have passed since lastViewTime, for example when the
		// fragment is reshown four minutes after being hidden.
		boolean preserve = (SystemClock.elapsedRealtime() - lastViewTime) < PRESERVE_VIEW_TIME_IN_MILLISECONDS;
		Logger.debug("#: last view: %s, preserve: %s", lastViewTime, preserve);
		return preserve;
	}

	public void updatePreserveView() {
		lastViewTime = SystemClock.elapsedRealtime();
	}

	/**
	 * Reaches the journeys fragment through the activity and reloads it with no id to select; this
	 * is used after a journey is deleted.
	 */
	private void reloadFragment() {
		SingBusActivity activity = (SingBusActivity)getActivity();
		
		activity.getPreferenceSynchronizer().requestPersistToGoogleDrive();
		activity.getJourneysFragment().reload(null);
	}
	
	/**
	 * Persistence errors, such as a cast failure or no attached activity, are logged and
	 * swallowed, so the local edit still stands.
	 */
	private void requestPersistToGoogleDrive() {
		try {
			((SingBusActivity)getActivity()).getPreferenceSynchronizer().requestPersistToGoogleDrive();
		}
		catch (Exception ex) {
			Logger.error(ex);			
		}
	}
}
