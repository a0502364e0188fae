/*
 * Hosts the app's main screen: a navigation drawer plus one container in which five screen
 * fragments are created on demand, kept hidden, and shown one at a time. displayFragment is the
 * single path for switching screens. It can push onto NavigationHistory, hides every other tagged
 * screen, shows the target and records currentFragmentIndex, which the back handler,
 * getCurrentFragment and the drawer items all read. onResume registers receivers and location
 * updates, and onPause removes them. A minute-based session timestamp decides on each resume
 * whether to replay the launching intent or jump to the configured home screen.
 */
package com.lorvavex.singbus.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.adapters.NavigationMenuAdapter;
import com.lorvavex.singbus.adapters.NoticeAdapter;
import com.lorvavex.singbus.dialogs.AboutDialog;
import com.lorvavex.singbus.dialogs.UpgradeDialog;
import com.lorvavex.singbus.dialogs.WelcomeDialog;
import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.domain.BusService;
import com.lorvavex.singbus.domain.BusStop;
import com.lorvavex.singbus.domain.Configurations;
import com.lorvavex.singbus.domain.DataMall;
import com.lorvavex.singbus.domain.NavigationFooterMenuItem;
import com.lorvavex.singbus.domain.NavigationHistory;
import com.lorvavex.singbus.domain.NavigationMenuItem;
import com.lorvavex.singbus.domain.NoticeManager;
import com.lorvavex.singbus.domain.UpdateManager;
import com.lorvavex.singbus.domain.alarm.AlarmManager;
import com.lorvavex.singbus.domain.journeytracker.JourneyTrackerManager;
import com.lorvavex.singbus.domain.models.PreferenceSynchronizer;
import com.lorvavex.singbus.domain.preference.Preferences;
import com.lorvavex.singbus.fragments.AppFragment;
import com.lorvavex.singbus.fragments.BusArrivalFragment;
import com.lorvavex.singbus.fragments.BusGuideFragment;
import com.lorvavex.singbus.fragments.FavoritesFragment;
import com.lorvavex.singbus.fragments.JourneyTrackerFragment;
import com.lorvavex.singbus.fragments.JourneysFragment;
import com.lorvavex.singbus.fragments.PreferencesFragment;
import com.lorvavex.singbus.receivers.NetworkBroadcastReceiver;
import com.lorvavex.singbus.util.Ad;
import com.lorvavex.singbus.util.LocationHelper;
import com.lorvavex.singbus.util.Logger;
import com.lorvavex.singbus.util.OrientationHelper;
import com.lorvavex.singbus.util.PackageHelper;
import com.lorvavex.singbus.util.SnackbarHelper;
import com.lorvavex.singbus.util.TimeHelper;
import com.lorvavex.singbus.util.VersionHelper;
import com.google.android.gms.maps.MapsInitializer;

import java.util.ArrayList;
import java.util.List;

public class SingBusActivity extends AppCompatActivity {
    /**
     * Screen indices serve as slots in the fragments cache, as values of currentFragmentIndex and
     * as screens in NavigationHistory entries; FRAGMENT_NONE means nothing has been shown yet, and
     * getCurrentFragment returns null for it.
     */
    public static final int FRAGMENT_NONE = -1;
    public static final int FRAGMENT_BUS_ARRIVAL = 0;
    public static final int FRAGMENT_BUS_GUIDE = 1;
    public static final int FRAGMENT_FAVORITES = 2;
    public static final int FRAGMENT_JOURNEYS = 3;
    public static final int FRAGMENT_JOURNEY_TRACKER = 4;

    /**
     * Passed as viewIndex by the two-argument displayFragment; only the bus guide branch forwards
     * viewIndex to its fragment.
     */
    public static final int VIEW_CURRENT = 0;

    /**
     * Sizes the fragments cache; slots 0 to 4 hold the screens and slot 5 is taken by
     * getPreferencesFragment.
     */
    public static final int TOTAL_FRAGMENTS = 7;
    /**
     * This shares the value 1 with REQUEST_CODE_SELECT_ACCOUNT, but the two are matched in
     * different callbacks (onRequestPermissionsResult versus onActivityResult), so they are never
     * compared against each other.
     */
    public static final int PERMISSIONS_REQUEST_LOCATION_SERVICES = 1;
    public static final int REQUEST_CODE_SELECT_ACCOUNT = 1;
    public static final int REQUEST_CODE_EDIT_ROUTE = 2;
    public static final int REQUEST_CODE_UPDATE_LOCATION_SERVICES = 3;
    public static final int REQUEST_CODE_UPDATE_LOCATION_ACCURACY = 4;

    /**
     * handleIntent matches this action with startsWith, so an action string that only begins with
     * it still opens bus arrival; the other two actions must match exactly.
     */
    public static final String ACTION_VIEW_BUS_ARRIVAL = "com.lorvavex.singbus.intent.action.VIEW_BUS_ARRIVAL";
    public static final String ACTION_TRACK_JOURNEY = "com.lorvavex.singbus.intent.action.TRACK_JOURNEY";
    public static final String ACTION_VIEW_BUS_GUIDE = "com.lorvavex.singbus.intent.action.VIEW_BUS_GUIDE";


    /**
     * Debounces the About drawer item: a tap within 1000 ms of the last accepted tap is dropped.
     */
    private long lastClickTime;
    /**
     * elapsedRealtime of the back press that last showed the press-again snackbar; a further press
     * within 2000 ms of it exits.
     */
    private long lastBackButtonClickTime;
    /**
     * Built by startHandleTimeChange and released by stopHandleTimeChange; both are reset to null
     * in onCreate.
     */
    private IntentFilter timeChangeIntentFilter;
    private BroadcastReceiver timeChangeReceiver;

    /**
     * Per-activity cache filled by getFragment; onCreate replaces it with an empty array so no
     * instance outlives the activity that created it.
     */
    private Fragment[] fragments;
    /**
     * Assigned only at the end of displayFragment, after the transaction has executed, so it
     * always names the screen last made visible.
     */
    private int currentFragmentIndex;
    /**
     * Created in onCreate; onPause, onResume and onActivityResult call it without a null check, so
     * onCreate must reach its construction.
     */
    private PreferenceSynchronizer preferenceSynchronizer;
    /**
     * onResume and onNetworkStateChanged dereference this without a null check, so it must be
     * assigned in onCreate before either runs.
     */
    private Ad ad;
    /**
     * Epoch milliseconds of the last session update from TimeHelper.getCurrentTime; 0 after
     * resetSession, so the next check compares the whole current time in minutes against the
     * timeout.
     */
    private long timestamp;

    /**
     * Registered as a field initializer, which satisfies the Activity Result API's need to
     * register before the activity starts; the callback does not use the grant result.
     */
    private final ActivityResultLauncher<String[]> requestLocationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
            isGranted -> {
        return;
    });

    /**
     * Any return from PreferencesActivity, whatever its result code, reapplies the settings to the
     * live screens, because the result itself is never read.
     */
    private final ActivityResultLauncher<Intent> preferencesLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
        // Each getter creates its fragment hidden if absent; the first exception skips every later
        // step and is only logged.
        try {
            getBusArrivalFragment().setTrackingModel(Preferences.getBusStopTrackingMode(this));
            getFavoritesFragment().refresh();
            getFavoritesFragment().resetView();
            getBusArrivalFragment().refreshBusArrivalView();
            getBusArrivalFragment().refresh();
            getBusGuideFragment().refresh();

            // re-register network receiver.
            resetNetworkBroadcastReceiver();

            // Rebuilt because both the item order and whether the journey tracker item appears
            // depend on preferences.
            buildNavigationMenu();
        } catch (Exception ex) {
            Logger.error(ex);
        }
    });

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes onResume's getIntent see this intent rather than the one that first
        // launched the activity.
        super.onNewIntent(intent);
        setIntent(intent);
        Logger.debug("#: handling new intent: %s", intent.getAction());

        // Refreshing the session only after a screen was shown makes the onResume that follows see
        // a recent timestamp, so it does not replace that screen with home().
        if (handleIntent(intent)) {
            updateSession();
        }
    }

    /**
     * Returns true only when a screen was displayed; a null action, an unknown action, a missing
     * extra or an id that DataMall cannot resolve all return false, and callers then fall back to
     * home().
     */
    private boolean handleIntent(Intent intent)
    {
        String action = intent.getAction();

        if (action != null) {
            Logger.debug("#: handling action: %s", action);

            if (action.startsWith(ACTION_VIEW_BUS_ARRIVAL)) {
                // The stop is taken from the "busStopId" extra and must resolve to a known BusStop
                // before any screen changes.
                String busStopId = intent.getStringExtra("busStopId");

                if (busStopId != null) {
                    BusStop busStop = DataMall.getBusStopOrNull(this, busStopId);

                    if (busStop != null) {
                        Logger.debug("#: display bus stop: %s", busStopId);
                        // The stop is handed to the fragment before it is shown; storeInHistory is
                        // true so back returns to the screen that was showing.
                        getBusArrivalFragment().showBusStopOnResume(busStop);
                        displayFragment(FRAGMENT_BUS_ARRIVAL, true);
                        return true;
                    } else {
                        Logger.error("#: cannot find bus stop: %s", busStopId);
                    }
                } else {
                    Logger.error("#: bus stop id is null");
                }
            } else if (action.equals(ACTION_TRACK_JOURNEY)) {
                displayFragment(FRAGMENT_JOURNEY_TRACKER, true);
                // The tracker is displayed first and then switched to its route view.
                getJourneyTrackerFragment().displayView(JourneyTrackerFragment.VIEW_ROUTE);
                return true;
            } else if (action.equals(ACTION_VIEW_BUS_GUIDE)) {
                String serviceNumber = intent.getStringExtra("serviceNumber");

                if (serviceNumber != null) {
                    // getBusService returning null means the number is unknown, and the intent is
                    // then reported as unhandled.
                    BusService busService = DataMall.getBusService(this, serviceNumber);

                    if (busService != null) {
                        Logger.debug("#: display bus service: %s", serviceNumber);
                        // Unlike the arrival branch, the fragment is shown first and then given
                        // the service and its overview view.
                        displayFragment(FRAGMENT_BUS_GUIDE, true);
                        getBusGuideFragment().showBusServiceOnResume(busService);
                        getBusGuideFragment().displayView(BusGuideFragment.VIEW_OVERVIEW, null, false);
                        return true;
                    } else {
                        Logger.error("#: cannot find bus service: %s", serviceNumber);
                    }
                } else {
                    Logger.error("#: service number is null");
                }
            }
        }

        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            Logger.debug("#: creating activity ..");
            // Forced before super.onCreate so the delegate applies light mode whatever the system
            // setting is.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

            // The saved bundle is not passed up; the local savedInstanceState is still checked
            // below to drop any screen fragments that the fragment manager already holds.
            super.onCreate(null);

            lastClickTime = 0;
            timeChangeIntentFilter = null;
            timeChangeReceiver = null;
            // A fresh cache for this instance; getFragment fills it lazily.
            fragments = new Fragment[TOTAL_FRAGMENTS];
            currentFragmentIndex = FRAGMENT_NONE;

            // With timestamp at 0, the first onResume counts as a new session and shows either the
            // intent's screen or home.
            resetSession();
            setContentView(R.layout.activity_main);
            // Keeps the display on while this window is visible.
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // check upgrade in app version

            if (Preferences.isUpgradeAvailable(this) && !VersionHelper.isNewerVersion(Preferences.getUpgradeVersion(this))) {
                Logger.debug("#: current version is newest, reset upgrade flag");
                Preferences.setUpgradeAvailable(this, false);
            }
            
            // Built here so the drawer is ready before any screen is shown; it is rebuilt later
            // after upgrades and preference changes.
            buildNavigationMenu();

            // Any of the five tagged screens still attached are removed in one transaction and
            // executed at once, so getFragment's tag lookup later creates new instances instead of
            // finding stale ones.
            if (savedInstanceState != null) {
                try {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    List<Fragment> fragments = getOtherFragments(null);

                    if (!fragments.isEmpty()) {
                        Logger.debug("#: removing restored fragments: count: %d", fragments.size());
                        FragmentTransaction transaction = fragmentManager.beginTransaction();

                        for (Fragment fragment : fragments) {
                            transaction.remove(fragment);
                        }

                        transaction.commit();
                        fragmentManager.executePendingTransactions();
                    }
                } catch (Exception ex) {
                    // Failures are only tracked; the activity goes on with whatever fragments
                    // remain.
                    Analytics.trackException(ex);
                }
            }

            // display notices
            setupNotice();

            // check if network and location service is available.
            if (Preferences.isLocationTrackingEnabled(this)) {
                Logger.debug("#: checking network and location service availability..");

                // In "manual" tracking mode the permission request and the location services check
                // are skipped, even with tracking enabled.
                if (!Preferences.getBusStopTrackingMode(this).equals("manual")) {
                    LocationHelper.requestForPermissionIfRequired(this, PERMISSIONS_REQUEST_LOCATION_SERVICES, REQUEST_CODE_UPDATE_LOCATION_ACCURACY);
                    LocationHelper.checkLocationServices(this, REQUEST_CODE_UPDATE_LOCATION_SERVICES);
                }
            }

            // The request code is passed in so the account picker result returns through
            // onActivityResult's REQUEST_CODE_SELECT_ACCOUNT branch.
            preferenceSynchronizer = new PreferenceSynchronizer(this, REQUEST_CODE_SELECT_ACCOUNT);

            //
            // initialize ad
            //
            ad = Ad.randomBanner(this, (FrameLayout) findViewById(R.id.ad_banner));

            // start listening to time change
            Logger.debug("#: start listening to time change..");
            // Paired with stopHandleTimeChange in onDestroy, so the receiver lives for the whole
            // activity and not just while it is resumed.
            startHandleTimeChange();

            // time calibration
            TimeHelper.asyncCalibrateTime(this, true, null);

            // initialize maps.
            try {
                // A failure to initialize maps is logged and does not stop the rest of onCreate;
                // the callback only logs which renderer was granted.
                MapsInitializer.initialize(this, MapsInitializer.Renderer.LATEST, renderer -> {
                    switch (renderer) {
                        case LATEST:
                            Logger.debug("#: google map: latest version of the renderer is used.");
                            break;

                        case LEGACY:
                            Logger.debug("#: google map: legacy version of the renderer is used.");
                            break;
                    }
                });
            } catch (Exception ex) {
                Logger.error(ex);
            }

            // check for upgrades
            Logger.debug("#: checking for updates..");
            // Alias used inside the update callback for storing preferences and building dialogs.
            final SingBusActivity activity = this;

            // The first callback receives the version of an available upgrade; the second calls
            // setupNotice again so the notice panel is rebuilt.
            UpdateManager.performUpdates(
               this, version -> {
                   try {
                       // Both values are stored so the startup check in a later onCreate can clear
                       // the flag once that version is installed.
                       Preferences.setUpgradeAvailable(activity, true);
                       Preferences.setUpgradeVersion(activity, version);

                       // update navigation menu when an upgrade is available.
                       activity.buildNavigationMenu();

                       // show upgrade dialog.
                       UpgradeDialog dialog = new UpgradeDialog(activity);
                       dialog.show();
                   } catch(Exception ex) {
                       Analytics.trackException(ex);
                   }
                },
                () -> setupNotice()
            );

            int previousMajorVersion = Preferences.getPreviousInstalledMajorVersion(this);
            Logger.debug("#: previously installed major version: %d", previousMajorVersion);

            // When the stored value is below 65 it is raised to 65 before the welcome dialog is
            // shown, so later launches skip the dialog until the stored value is lower again.
            if (previousMajorVersion < 65) {
                Preferences.setPreviousInstalledMajorVersion(this, 65);

                // display welcome message.
                WelcomeDialog dialog = new WelcomeDialog(this);
                dialog.show();
            }

            Logger.debug("#: activity created.");
        } catch (Exception ex) {
            // Any exception in creation is tracked and swallowed, so the activity can continue
            // half-initialized.
            Analytics.trackException(ex);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // The index is saved under the key "currentFragmentIndex".
        savedInstanceState.putInt("currentFragmentIndex", currentFragmentIndex);
    }

    @Override
    protected void onPause()
    {
        Logger.debug("#: pausing activity..");
        super.onPause();

        try {
            // Stamping the time on pause makes the next isNewSession measure how long the user was
            // away.
            updateSession();
            // The teardown steps mirror the registrations in onResume one for one.
            preferenceSynchronizer.onPause();
            AlarmManager.unregisterReceiver(this);
            JourneyTrackerManager.unregisterReceiver(this);
            OrientationHelper.stopListening(this);
            NetworkBroadcastReceiver.unregister(this);

            // Uses the same "App" tag as startLocationUpdates in onResume, and the same preference
            // gate.
            if (Preferences.isLocationTrackingEnabled(this)) {
                LocationHelper.stopLocationUpdates(this, "App");
            }
        } catch (Exception ex) {
            Analytics.trackException(ex);
        }
    }

    @Override
    protected void onResume()
    {
        Logger.debug("#: resuming activity..");
        super.onResume();
        // Called outside the try, so a missing ad throws from onResume itself.
        ad.reloadIfNecessary("onResume");

        try {
            if (Preferences.isLocationTrackingEnabled(this)) {
                // Registered under the "App" tag that onPause stops; the listener callbacks are
                // empty.
                LocationHelper.startLocationUpdates(this, "App",
                    new LocationHelper.LocationListener() {
                        public void onLocationAvailable(Location location) {
                        }
                        public void onLocationServiceEnabled() {
                        }
                        public void onLocationServiceDisabled() {
                        }
                    }, false, 1);
            }

            AlarmManager.registerReceiver(this);
            JourneyTrackerManager.registerReceiver(this);
            OrientationHelper.startListening(this);
            NetworkBroadcastReceiver.register(this);
            preferenceSynchronizer.onResume();
        } catch (Exception ex) {
            Analytics.trackException(ex);
        }

        try {
            // Example with a 30-minute timeout: after 45 minutes away the intent is replayed or
            // home() runs; after 10 minutes the previous screen stays.
            if (isNewSession()) {
                Intent intent = getIntent();

                // getIntent keeps returning the last intent, so an action intent is handled again
                // on each new session until another intent replaces it.
                if (intent == null || intent.getAction() == null || !handleIntent(intent)) {
                    Logger.debug("#: no action specified, proceed to display screen..");
                    home();
                }
            } else if (!Preferences.isLocationTrackingEnabled(this) && currentFragmentIndex == FRAGMENT_JOURNEY_TRACKER) {
                home();
            }
        } catch (Exception ex) {
            Analytics.trackException(ex);
        }
    }

    @Override
    protected void onDestroy()
    {
        try {
            Logger.debug("#: stop listening to time change..");
            stopHandleTimeChange();
        } catch (Exception ex) {
            Analytics.trackException(ex);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        try {
            // Back is resolved in priority order: close the drawer, then undo a screen-local
            // state, then apply the back button preference, then pop history, then the
            // double-press exit.
            Logger.debug("#: back button pressed initialized: history: %s", NavigationHistory.hasHistory());

            if (isNavigationMenuOpened()) {
                closeNavigationMenu();
                return;
            }

            switch(currentFragmentIndex) {
                case FRAGMENT_BUS_ARRIVAL:
                    // On bus arrival, back first returns from any other view to the arrival view
                    // before it navigates anywhere.
                    if (getBusArrivalFragment().getCurrentView() != BusArrivalFragment.VIEW_BUS_ARRIVAL) {
                        getBusArrivalFragment().switchView(BusArrivalFragment.VIEW_BUS_ARRIVAL, true);
                        return;
                    }
                    break;

                case FRAGMENT_BUS_GUIDE:
                    // On the guide and tracker screens, an open service number edit panel is
                    // closed first.
                    if (getBusGuideFragment().isServiceNumberPanelInEditMode()) {
                        getBusGuideFragment().switchServiceNumberPanelView(false);
                        return;
                    }
                    break;

                case FRAGMENT_JOURNEY_TRACKER:
                    if (getJourneyTrackerFragment().isServiceNumberPanelInEditMode()) {
                        getJourneyTrackerFragment().closeServiceNumberEditPanel();
                        return;
                    }
                    break;
            }

            // A value other than the three handled cases leaves navigateBackwardEnabled true and
            // so behaves like "navigate_backward".
            String buttonAction = Preferences.getBackButtonAction(this);
            boolean navigateBackwardEnabled = true;

            switch(buttonAction) {
                case "navigate_backward":
                    navigateBackwardEnabled = true;
                    break;

                case "close_app":
                    // "close_app" ignores history: the first press shows the snackbar and a second
                    // press within 2000 ms exits.
                    if (SystemClock.elapsedRealtime() - lastBackButtonClickTime < 2000) {
                        exitApp("By Back Button");
                        return;
                    } else {
                        lastBackButtonClickTime = SystemClock.elapsedRealtime();
                        SnackbarHelper.show(this, R.string.msg_press_again_to_exit);
                        return;
                    }

                case "navigate_home":
                    // When off the home screen, home() clears history and shows it; when already
                    // home, history is skipped and the double-press exit applies.
                    int startupScreenIndex = getHomeFragmentIndex();

                    if (startupScreenIndex != currentFragmentIndex) {
                        home();
                        return;
                    }

                    // already at home screen: press again to exit.
                    navigateBackwardEnabled = false;
                    break;
            }

            // storeInHistory is false so popping does not push a new entry; screens other than
            // arrival and guide are restored only as a screen.
            if (navigateBackwardEnabled && NavigationHistory.hasHistory()) {
                NavigationHistory history = NavigationHistory.pop();
                displayFragment(history.getScreen(), false);

                switch(history.getScreen()) {
                    case FRAGMENT_BUS_ARRIVAL:
                        // The stored value is cast by screen type, so arrival entries must hold a
                        // BusStop and guide entries a BusService.
                        BusStop busStop = (BusStop)history.getValue();
                        getBusArrivalFragment().showBusStop(busStop, false);
                        break;

                    case FRAGMENT_BUS_GUIDE:
                        BusService busService = (BusService)history.getValue();
                        // The service is restored with the direction stored inside it.
                        getBusGuideFragment().setBusService(busService, busService.getDirection());
                        break;

                    case FRAGMENT_FAVORITES:
                        // nothing to restore.
                        break;
                }
            } else {
                Logger.debug("#: back button pressed: time since last click: %dms", SystemClock.elapsedRealtime() - lastBackButtonClickTime);

                // Example: a press at 10000 ms records the time; a press at 11500 ms (1500 ms
                // later) exits, while one at 12500 ms shows the snackbar again and records the new
                // time.
                if (SystemClock.elapsedRealtime() - lastBackButtonClickTime < 2000) {
                    exitApp("By Back Button");
                    return;
                } else {
                    lastBackButtonClickTime = SystemClock.elapsedRealtime();
                    SnackbarHelper.show(this, R.string.msg_press_again_to_exit);
                    return;
                }
            }
        } catch(Exception ex) {
            Analytics.trackException(ex);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Requests made with these codes return here; codes not listed are ignored.
        switch(requestCode) {
            case REQUEST_CODE_SELECT_ACCOUNT:
                Logger.debug("#: request code: REQUEST_CODE_SELECT_ACCOUNT");
                // The account picker result is forwarded unchanged to the synchronizer that asked
                // for it.
                preferenceSynchronizer.onActivityResult(requestCode, resultCode, data);
                break;

            case REQUEST_CODE_EDIT_ROUTE:
                Logger.debug("#: request code: REQUEST_CODE_EDIT_ROUTE");

                // On a saved route edit, preferences are queued for persistence and the journeys
                // list reloads around the returned "journey" id, which may be null.
                if (resultCode == RESULT_OK) {
                    // synchronize preferences
                    getPreferenceSynchronizer().requestPersistToGoogleDrive();

                    String journeyId = null;
                    if (data != null) {
                        journeyId = data.getStringExtra("journey");
                    }

                    getJourneysFragment().reload(journeyId);
                }
                break;

            case REQUEST_CODE_UPDATE_LOCATION_SERVICES: {
                // The two location codes only log the outcome; any result code other than OK or
                // CANCELED logs "?".
                String result = "?";

                switch(resultCode) {
                    case Activity.RESULT_OK:
                        result = "ok";
                        break;

                    case Activity.RESULT_CANCELED:
                        result = "cancelled";
                        break;
                }

                Logger.debug("#: REQUEST_CODE_UPDATE_LOCATION_SERVICES: %s", result);
                break;
            }

            case REQUEST_CODE_UPDATE_LOCATION_ACCURACY: {
                String result = "?";

                switch(resultCode) {
                    case Activity.RESULT_OK:
                        result = "ok";
                        break;

                    case Activity.RESULT_CANCELED:
                        result = "cancelled";
                        break;
                }

                Logger.debug("#: REQUEST_CODE_UPDATE_LOCATION_ACCURACY: %s", result);
                break;
            }
        }
    }

    private void home()
    {
        try {
            // History is cleared first so back from the home screen cannot return to screens
            // visited earlier.
            NavigationHistory.clear();
            String defaultScreen = Preferences.getStartupScreen(this);

            // This mapping matches getHomeFragmentIndex; an unknown startup value shows bus
            // arrival in both, and the two must be changed together.
            switch(defaultScreen) {
                case "favorites":
                    Logger.debug("#: displaying favorites screen..");
                    displayFragment(FRAGMENT_FAVORITES, false);
                    break;

                case "bus_guide":
                    Logger.debug("#: displaying guide screen..");
                    displayFragment(FRAGMENT_BUS_GUIDE, false);
                    break;

                case "journeys":
                    Logger.debug("#: displaying journeys screen..");
                    displayFragment(FRAGMENT_JOURNEYS, false);
                    break;

                case "bus_arrival":
                default:
                    Logger.debug("#: displaying bus arrival screen..");
                    displayFragment(FRAGMENT_BUS_ARRIVAL, false);
                    break;
            }
        } catch (Exception ex) {
            Analytics.trackException(ex);
        }
    }

    public BusArrivalFragment getBusArrivalFragment()
    {
        // Each typed getter shares getFragment's lookup and returns null if that lookup failed.
        return (BusArrivalFragment)getFragment(FRAGMENT_BUS_ARRIVAL, "BusArrivalFragment", BusArrivalFragment.class);
    }

    public BusGuideFragment getBusGuideFragment()
    {
        return (BusGuideFragment)getFragment(FRAGMENT_BUS_GUIDE, "BusGuideFragment", BusGuideFragment.class);
    }
    
    public FavoritesFragment getFavoritesFragment()
    {
        return (FavoritesFragment)getFragment(FRAGMENT_FAVORITES, "FavoritesFragment", FavoritesFragment.class);
    }

    public JourneysFragment getJourneysFragment()
    {
        return (JourneysFragment)getFragment(FRAGMENT_JOURNEYS, "JourneysFragment", JourneysFragment.class);
    }

    public JourneyTrackerFragment getJourneyTrackerFragment()
    {
        return (JourneyTrackerFragment)getFragment(FRAGMENT_JOURNEY_TRACKER, "JourneyTrackerFragment", JourneyTrackerFragment.class);
    }

    /**
     * Takes slot 5 of the fragments array. No screen displays it: it is created hidden on first
     * use so that callers can refresh it.
     */
    public PreferencesFragment getPreferencesFragment()
    {
        return (PreferencesFragment)getFragment(5, "PreferencesFragment", PreferencesFragment.class);
    }

    /**
     * Maps the startup preference to a screen index; onBackPressed compares it with
     * currentFragmentIndex to see whether the user is already home.
     */
    private int getHomeFragmentIndex() {
        String defaultScreen = Preferences.getStartupScreen(this);
        int startupScreenIndex;

        switch(defaultScreen) {
            case "favorites":
                startupScreenIndex = FRAGMENT_FAVORITES;
                break;

            case "bus_guide":
                startupScreenIndex = FRAGMENT_BUS_GUIDE;
                break;

            case "journeys":
                startupScreenIndex = FRAGMENT_JOURNEYS;
                break;

            case "bus_arrival":
            default:
                startupScreenIndex = FRAGMENT_BUS_ARRIVAL;
                break;
        }

        return startupScreenIndex;
    }

    /**
     * Returns null for FRAGMENT_NONE or any index outside the five screens.
     */
    public AppFragment getCurrentFragment()
    {
        switch(currentFragmentIndex) {
            case FRAGMENT_BUS_ARRIVAL:      return getBusArrivalFragment();
            case FRAGMENT_BUS_GUIDE:        return getBusGuideFragment();
            case FRAGMENT_FAVORITES:        return getFavoritesFragment();
            case FRAGMENT_JOURNEYS:         return getJourneysFragment();
            case FRAGMENT_JOURNEY_TRACKER:  return getJourneyTrackerFragment();
        }

        return null;
    }

    /**
     * Resolves a slot in three steps: the cache, then the fragment manager by tag, then a new
     * instance created by reflection. It returns null after logging if any step throws.
     */
    private Fragment getFragment(int fragmentId, String fragmentName, Class fragmentClass)
    {
        Fragment fragment = null;

        try {
            fragment = fragments[fragmentId];

            if (fragment == null) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragment = fragmentManager.findFragmentByTag(fragmentName);

                if (fragment == null) {
                    // A new instance is added hidden, so creation alone never makes it visible;
                    // only displayFragment shows it.
                    fragment = (Fragment)fragmentClass.newInstance();

                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.add(R.id.fragment_container, fragment, fragmentName);
                    transaction.hide(fragment);
                    transaction.commit();
                    // Runs the add at once, so the fragment is attached by the time the caller
                    // uses it.
                    fragmentManager.executePendingTransactions();
                }

                // Cached so later calls skip the tag lookup and the transaction.
                fragments[fragmentId] = fragment;
            }
        } catch (Exception ex) {
            Logger.error(ex);
            fragment = null;
        }

        return fragment;
    }

    public int getCurrentFragmentIndex()
    {
        return currentFragmentIndex;
    }
    
    /**
     * Finds the attached screen fragments by tag, leaving out the named one; a null name returns
     * every one found. The preferences fragment's tag is not in the list, so it is never returned
     * here.
     */
    private List<Fragment> getOtherFragments(String exceptFragmentName)
    {
        String[] names = new String[]{
             "BusArrivalFragment"
            ,"BusGuideFragment" 
            ,"FavoritesFragment"
            ,"JourneysFragment"
            ,"JourneyTrackerFragment"
        };
        
        final int ENTRIES = 5;
        // The capacity is only an initial size; the list may hold up to all five when no name is
        // excluded.
        List<Fragment> fragments = new ArrayList<>(ENTRIES - 1);
        FragmentManager fragmentManager = getSupportFragmentManager();

        for(int i = 0; i < ENTRIES; i++) {
            String name = names[i];
            
            if (!name.equals(exceptFragmentName)) {
                Fragment fragment = fragmentManager.findFragmentByTag(name);
                if (fragment != null) {
                    fragments.add(fragment);
                }
            }
        }
        
        return fragments;
    }

    public void displayFragment(int fragmentIndex, boolean storeInHistory)
    {
        // Delegates with VIEW_CURRENT, which only the bus guide screen reads.
        displayFragment(fragmentIndex, VIEW_CURRENT, storeInHistory);
    }

    public void displayFragment(int fragmentIndex, int viewIndex, boolean storeInHistory)
    {
        Logger.debug("#: fragment: %d, current: %d", fragmentIndex, currentFragmentIndex);
        
        if (storeInHistory) {
            // Pushed before currentFragmentIndex changes, so the activity still reports the screen
            // being left.
            NavigationHistory.push(this);
        }

        Fragment fragment;
        List<Fragment> otherFragments;
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Each case fetches or creates the target, lists the others and stores a view name in
        // Preferences; an unknown index shows bus arrival, yet currentFragmentIndex still takes
        // the given value.
        switch(fragmentIndex) {
            case FRAGMENT_BUS_ARRIVAL: {
                fragment = getBusArrivalFragment();
                otherFragments = getOtherFragments("BusArrivalFragment");
                Preferences.setView(this, "arrival");
                    break;
            }
            case FRAGMENT_BUS_GUIDE: {
                fragment = getBusGuideFragment();
                otherFragments = getOtherFragments("BusGuideFragment");
                Preferences.setView(this, "guide");
                    break;
            }
            case FRAGMENT_FAVORITES: {
                fragment = getFavoritesFragment();
                otherFragments = getOtherFragments("FavoritesFragment");
                Preferences.setView(this, "favorites");
                break;
            }
            case FRAGMENT_JOURNEYS: {
                fragment = getJourneysFragment();
                otherFragments = getOtherFragments("JourneysFragment");
                Preferences.setView(this, "journeys");
                break;
            }
            case FRAGMENT_JOURNEY_TRACKER: {
                fragment = getJourneyTrackerFragment();
                otherFragments = getOtherFragments("JourneyTrackerFragment");
                Preferences.setView(this, "journey_tracker");
                break;
            }
            default: {
                fragment = getBusArrivalFragment();
                otherFragments = getOtherFragments("BusArrivalFragment");
                Preferences.setView(this, "arrival");
                break;
            }
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (!otherFragments.isEmpty()) {
            for (Fragment otherFragment : otherFragments) {
                // Only visible screens receive the AppFragment hide callback and a hide operation;
                // every tagged screen must therefore be an AppFragment.
                if (!otherFragment.isHidden()) {
                    ((AppFragment)otherFragment).hide();
                    transaction.hide(otherFragment);
                }
            }
        }

        // The target is shown even when it is already visible, so its show callback below runs on
        // every call.
        transaction.show(fragment);
        transaction.commit();
        // Executed synchronously so the visibility changes are applied before the show callbacks
        // and before currentFragmentIndex is updated.
        fragmentManager.executePendingTransactions();
        currentFragmentIndex = fragmentIndex;

        // The bus guide case forwards viewIndex to its fragment and, unlike the others, tracks no
        // screen view here; unknown indices share the arrival case.
        switch(fragmentIndex) {
            case FRAGMENT_BUS_ARRIVAL:
            default:
                getBusArrivalFragment().show();
                Analytics.trackScreenView(this, "Arrival");
                break;

            case FRAGMENT_BUS_GUIDE:
                getBusGuideFragment().show();
                getBusGuideFragment().displayView(viewIndex, null, true);
                break;

            case FRAGMENT_FAVORITES:
                getFavoritesFragment().show();
                Analytics.trackScreenView(this, "Favorites");
                break;

            case FRAGMENT_JOURNEYS:
                getJourneysFragment().show();
                Analytics.trackScreenView(this, "Journeys");
                break;

            case FRAGMENT_JOURNEY_TRACKER:
                getJourneyTrackerFragment().show();
                Analytics.trackScreenView(this, "Journey Tracker");
                break;
        }
    }

    private void setupNotice()
    {
        // The panel is visible only when NoticeManager has notices; otherwise it is hidden.
        final View noticeView = findViewById(R.id.notice);

        if (NoticeManager.hasNotices(this)) {
            final ListView noticeListView = findViewById(R.id.notices);
            noticeListView.setAdapter(new NoticeAdapter(this, NoticeManager.getNotices(this)));
            final TextView noticeToggle = findViewById(R.id.notice_toggle);
            final ImageView noticeIcon = findViewById(R.id.notice_icon);
            final String HIDE = getString(R.string.action_hide_notice);
            final String SHOW = getString(R.string.action_show_notice);

            noticeView.setVisibility(View.VISIBLE);

            // New notices open the list with the "hide" label, and the icon is hidden; old ones
            // leave it collapsed with the "show" label and the icon visible.
            if (NoticeManager.hasNewNotices(this)) {
                noticeListView.setVisibility(View.VISIBLE);
                noticeToggle.setText(HIDE);
                noticeIcon.setVisibility(View.GONE);
            } else {
                noticeListView.setVisibility(View.GONE);
                noticeToggle.setText(SHOW);
                noticeIcon.setVisibility(View.VISIBLE);
            }

            // Tapping the panel toggles the list and keeps the label and icon consistent with its
            // state.
            noticeView.setOnClickListener(v -> {
                if (noticeListView.getVisibility() == View.GONE) {
                    noticeListView.setVisibility(View.VISIBLE);
                    noticeToggle.setText(HIDE);
                    noticeIcon.setVisibility(View.GONE);
                } else {
                    noticeListView.setVisibility(View.GONE);
                    noticeToggle.setText(SHOW);
                    noticeIcon.setVisibility(View.VISIBLE);
                }
            });

            // store all notices read
            NoticeManager.cleanupNoticesRead(this);
            // All current notices are marked read as soon as the panel is built, whether or not
            // the user expands the list.
            NoticeManager.markNoticesAsRead(this, NoticeManager.getNotices(this));
        } else {
            noticeView.setVisibility(View.GONE);
        }
    }

    /**
     * Unregisters and then registers again, so the receiver is set up afresh after settings
     * change.
     */
    public void resetNetworkBroadcastReceiver() {
        NetworkBroadcastReceiver.unregister(this);
        NetworkBroadcastReceiver.register(this);
    }

    /**
     * Builds the drawer's items: a title row, the five screen entries with the home screen first,
     * a section of related apps, and a footer. The third constructor argument is passed as given.
     */
    private List<NavigationMenuItem> getNavigationMenuItems() {
        List<NavigationMenuItem> menuItems = new ArrayList<>();

        // application name
        menuItems.add(new NavigationMenuItem(
                getString(R.string.app_name), R.mipmap.singbus_white, 1,
                v -> SingBusActivity.this.closeNavigationMenu()));

        // arrival menu
        NavigationMenuItem arrivalMenu = new NavigationMenuItem(
                getString(R.string.title_bus_arrival), R.mipmap.arrow, 3,
                v -> {
                    // Each screen item skips displayFragment when that screen is already showing,
                    // so reselecting it pushes no duplicate history entry; the drawer is closed
                    // either way.
                    if (SingBusActivity.this.getCurrentFragmentIndex() != SingBusActivity.FRAGMENT_BUS_ARRIVAL) {
                        SingBusActivity.this.displayFragment(SingBusActivity.FRAGMENT_BUS_ARRIVAL, true);
                    }
                    SingBusActivity.this.closeNavigationMenu();
                });

        // favorite menu
        NavigationMenuItem favoritesMenu = new NavigationMenuItem(
                getString(R.string.title_favorites), R.mipmap.arrow, 3,
                v -> {
                    if (SingBusActivity.this.getCurrentFragmentIndex() != SingBusActivity.FRAGMENT_FAVORITES) {
                        SingBusActivity.this.displayFragment(SingBusActivity.FRAGMENT_FAVORITES, VIEW_CURRENT, true);
                    }
                    SingBusActivity.this.closeNavigationMenu();
                });

        // journeys menu
        NavigationMenuItem journeysMenu = new NavigationMenuItem(
                getString(R.string.title_journeys), R.mipmap.arrow, 3,
                v -> {
                    if (SingBusActivity.this.getCurrentFragmentIndex() != SingBusActivity.FRAGMENT_JOURNEYS) {
                        SingBusActivity.this.displayFragment(SingBusActivity.FRAGMENT_JOURNEYS, VIEW_CURRENT, true);
                    }
                    SingBusActivity.this.closeNavigationMenu();
                });

        // journey tracker menu
        NavigationMenuItem journeyTrackerMenu = new NavigationMenuItem(
                getString(R.string.title_journey_tracker), R.mipmap.arrow, 3,
                v -> {
                    if (SingBusActivity.this.getCurrentFragmentIndex() != SingBusActivity.FRAGMENT_JOURNEY_TRACKER) {
                        SingBusActivity.this.displayFragment(SingBusActivity.FRAGMENT_JOURNEY_TRACKER, true);
                    }
                    SingBusActivity.this.closeNavigationMenu();
                });

        // guide menu
        NavigationMenuItem guideMenu = new NavigationMenuItem(
                getString(R.string.title_bus_guide), R.mipmap.arrow, 3,
                v -> {
                    if (SingBusActivity.this.getCurrentFragmentIndex() != SingBusActivity.FRAGMENT_BUS_GUIDE) {
                        SingBusActivity.this.displayFragment(SingBusActivity.FRAGMENT_BUS_GUIDE, VIEW_CURRENT, true);
                    }
                    SingBusActivity.this.closeNavigationMenu();
                });

        // determine arrangement
        String defaultScreen = Preferences.getStartupScreen(this);

        // The home screen leads and is flagged with setHome; the rest keep a fixed order. Example:
        // startup "journeys" with tracking on gives journeys, arrival, favorites, tracker, guide.
        switch(defaultScreen) {
            case "favorites":
                menuItems.add(favoritesMenu);
                menuItems.add(arrivalMenu);
                menuItems.add(journeysMenu);

                // The journey tracker item is added only while location tracking is enabled.
                if (Preferences.isLocationTrackingEnabled(this)) {
                    menuItems.add(journeyTrackerMenu);
                }

                menuItems.add(guideMenu);
                favoritesMenu.setHome(true);
                break;

            case "journeys":
                menuItems.add(journeysMenu);
                menuItems.add(arrivalMenu);
                menuItems.add(favoritesMenu);

                if (Preferences.isLocationTrackingEnabled(this)) {
                    menuItems.add(journeyTrackerMenu);
                }

                menuItems.add(guideMenu);
                journeysMenu.setHome(true);
                break;

            case "bus_guide":
                menuItems.add(guideMenu);
                menuItems.add(arrivalMenu);
                menuItems.add(favoritesMenu);
                menuItems.add(journeysMenu);

                if (Preferences.isLocationTrackingEnabled(this)) {
                    menuItems.add(journeyTrackerMenu);
                }

                guideMenu.setHome(true);
                break;

            default:
                menuItems.add(arrivalMenu);
                menuItems.add(favoritesMenu);
                menuItems.add(journeysMenu);

                if (Preferences.isLocationTrackingEnabled(this)) {
                    menuItems.add(journeyTrackerMenu);
                }

                menuItems.add(guideMenu);
                arrivalMenu.setHome(true);
                break;
        }

        // singapps
        menuItems.add(
            new NavigationMenuItem(
                getString(R.string.title_singapps),
                R.mipmap.arrow,
                2,
                null
        ));

        // check if device has NFC
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            menuItems.add(
                    new NavigationMenuItem(
                            getString(R.string.title_check_ezlink_card), R.mipmap.arrow, 3,
                            v -> {
                                OpenSingCARDApp();
                                SingBusActivity.this.closeNavigationMenu();
                            }
                    )
            );
        }

        menuItems.add(
                new NavigationMenuItem(
                        getString(R.string.title_mrt_guide), R.mipmap.arrow, 3,
                        v -> {
                            OpenSingMRTApp();
                            SingBusActivity.this.closeNavigationMenu();
                        }
                )
        );

        menuItems.add(
                new NavigationMenuItem(
                        getString(R.string.title_traffic_cams), R.mipmap.arrow, 3,
                        v -> {
                            OpenSingTrafficApp();
                            SingBusActivity.this.closeNavigationMenu();
                        }
                )
        );

        // setting, help, about, exit
        menuItems.add(
                new NavigationFooterMenuItem(
                v -> {
                    // Settings go through preferencesLauncher so that its callback refreshes the
                    // screens when the user returns; Help uses plain startActivity.
                    Intent intent = new Intent(SingBusActivity.this, PreferencesActivity.class);
                    preferencesLauncher.launch(intent);
                    overridePendingTransition(R.anim.slide_in_right, 0);
                    SingBusActivity.this.closeNavigationMenu();
                },
                v -> {
                    Intent intent = new Intent(SingBusActivity.this, HelpActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, 0);
                    SingBusActivity.this.closeNavigationMenu();
                },
                v -> {
                    // The drawer is closed before the debounce check, so even a dropped tap closes
                    // it.
                    SingBusActivity.this.closeNavigationMenu();

                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                        return;
                    }

                    lastClickTime = SystemClock.elapsedRealtime();
                    AboutDialog dialog = new AboutDialog(SingBusActivity.this);
                    dialog.show();
                },
                v -> {
                    SingBusActivity.this.closeNavigationMenu();
                    SingBusActivity.this.exitApp("By Menu");
                }
        ));

        return menuItems;
    }

    public void buildNavigationMenu()
    {
        // Does nothing when the layout has no navigation_menu list; otherwise a new adapter
        // replaces the old one with freshly built items.
        ListView navigationMenuView = findViewById(R.id.navigation_menu);

        if (navigationMenuView != null) {
            NavigationMenuAdapter adapter = new NavigationMenuAdapter(this, getNavigationMenuItems());
            navigationMenuView.setAdapter(adapter);
            navigationMenuView.invalidate();
        }
    }

    /**
     * Each drawer helper looks up the drawer by id and does nothing when it is absent; true here
     * means the start-side drawer is open.
     */
    public boolean isNavigationMenuOpened()
    {
        DrawerLayout drawerLayout = findViewById(R.id.drawer);
        return drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    public void openNavigationMenu()
    {
        DrawerLayout drawerLayout = findViewById(R.id.drawer);
        if (drawerLayout != null) {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    public void closeNavigationMenu()
    {
        DrawerLayout drawerLayout = findViewById(R.id.drawer);
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    public void disableNavigationMenu()
    {
        // Locking closed stops the user from opening the drawer by swiping until
        // enableNavigationMenu unlocks it.
        DrawerLayout drawerLayout = findViewById(R.id.drawer);
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    public void enableNavigationMenu()
    {
        DrawerLayout drawerLayout = findViewById(R.id.drawer);
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }
    
    /**
     * Listens for manual time and time zone changes for as long as the activity exists;
     * stopHandleTimeChange unregisters only the receiver stored by the latest call.
     */
    public void startHandleTimeChange()
    {
        timeChangeIntentFilter = new IntentFilter();
        timeChangeIntentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        timeChangeIntentFilter.addAction(Intent.ACTION_TIME_CHANGED);

        final Activity activity = this;

        timeChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String action = intent.getAction();

                    // The action is checked again inside the receiver, so only the two registered
                    // actions trigger recalibration.
                    if (action != null && (action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_TIMEZONE_CHANGED))) {
                        Logger.debug("SingBusActivity.startHandleTimeChange(): time change detected, recalibrating time..");

                        // Calibration runs in an AsyncTask so the receiver's onReceive returns
                        // without waiting for it.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void ...voids) {
                                TimeHelper.calibrateTime(activity, true);
                                return null;
                            }
                        }.execute();
                    }
                } catch (Exception ex) {
                    Analytics.trackException(ex);
                }
            }
        };

        registerReceiver(timeChangeReceiver, timeChangeIntentFilter);
    }

    public void stopHandleTimeChange()
    {
        // The null check allows this to run when startHandleTimeChange never completed.
        if (timeChangeReceiver != null) {
            unregisterReceiver(timeChangeReceiver);
        }
    }

    public void exitApp(String method)
    {
        // The label records how the user exited; history is cleared so no navigation entries are
        // kept after finish.
        Analytics.trackExitEvent(method);
        NavigationHistory.clear();
        Logger.info("bye bye!");
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSIONS_REQUEST_LOCATION_SERVICES)
        {
            Logger.debug("#: checking permission request result ..");

            // Only the first grant result is checked; a grant only logs, while a denial or an
            // empty result shows a snackbar.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Logger.debug("#: location permission granted, restarting location requests..");
            } else {
                Logger.debug("#: location permission denied.");
                SnackbarHelper.show(this, getString(R.string.msg_no_location_permission));
            }
        }
    }

    public PreferenceSynchronizer getPreferenceSynchronizer()
    {
        return preferenceSynchronizer;
    }

    private void OpenSingCARDApp()
    {
        // Each Open helper passes a package name from a string resource along with image, title
        // and description resources to PackageHelper, then tracks an event for that app.
        PackageHelper.openPackage(this, getString(R.string.singcard_app),
            R.mipmap.pic_singcard_app,
            R.string.title_singcard_app,
            R.string.msg_singcard_app_desc);
        Analytics.trackOpenSingCARDEvent();
    }

    private void OpenSingMRTApp()
    {
        PackageHelper.openPackage(this, getString(R.string.singmrt_app),
                R.mipmap.pic_singmrt_app,
                R.string.title_singmrt_app,
                R.string.msg_singmrt_app_desc);
        Analytics.trackOpenSingMRTEvent();
    }

    private void OpenSingTrafficApp()
    {
        PackageHelper.openPackage(this, getString(R.string.singtraffic_app),
                R.mipmap.pic_singtraffic_app,
                R.string.title_singtraffic_app,
                R.string.msg_singtraffic_app_desc);
        Analytics.trackOpenSingTrafficEvent();
    }

    /**
     * Returning to 0 forces the next isNewSession to report true.
     */
    public void resetSession() {
        timestamp = 0;
    }

    public void updateSession() {
        timestamp = TimeHelper.getCurrentTime().getTime();
    }

    public boolean isNewSession() {
        // Integer division truncates: with a 30-minute timeout, 29 min 59 s away gives 29 and
        // keeps the session, while exactly 30 min gives 30 and starts a new one.
        long minutes = (TimeHelper.getCurrentTime().getTime() - timestamp) / 60000L;
        Logger.debug("#: minutes since last visited: %d, last visited: %d, session timeout: %d min", minutes, timestamp, Configurations.getSessionTimeoutInMinutes());
        return  (minutes >= Configurations.getSessionTimeoutInMinutes());
    }

    public void onNetworkStateChanged(boolean online) {
        // Going offline is ignored; only a return to online asks the ad to reload if needed.
        if (online) {
            ad.reloadIfNecessary("onNetworkStateChanged");
        }
    }
}
