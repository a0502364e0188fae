/*
 * Robolectric tests of the journey tracker screen and the service that tracks the journey in the
 * background, on a fixed 360x640 dp screen. setUp grants notification permission, gives the device
 * a fix, wraps the service in Harness.Started and launches the main activity. UI actions send
 * intents that service.deliver() hands to the service, and service.send() fires a notification
 * action at it. moveTo() feeds new fixes once the update interval has passed. The row() and
 * setDestination() helpers scroll the route list to a stop's row before using it, and tearDown
 * cancels any track so each test starts without a running one.
 */
package com.lorvavex.singbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.lorvavex.singbus.activities.SingBusActivity;
import com.lorvavex.singbus.domain.journeytracker.JourneyTrackerDisplayInfo;
import com.lorvavex.singbus.domain.journeytracker.JourneyTrackerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * The journey tracker (issue 13, jobs 4-9): JourneyTrackerFragment with its route list, the
 * service info dialog's journey button, and JourneyTrackerService with its notifications. The
 * started service is driven here with the intents the app sent; positions come from the location
 * shadow. The device starts at Opp Cempaka Sq (14149), where service 2 runs towards Kembang Utara
 * Int: ... 14139, 14149, 14159, 61059 (Opp Teluk Gate), 61039 ...
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class JourneyTrackerTest {

    @Rule
    public final Harness.NewInstall newInstall = new Harness.NewInstall();
    private final Context app = Harness.app();
    private ActivityController<SingBusActivity> controller;
    private SingBusActivity activity;
    /**
     * A single service instance per test; deliver(), send() and start() all act on it, so
     * isStoppedBySelf() can be checked after a notification action.
     */
    private Harness.Started<JourneyTrackerService> service;

    @Before
    public void setUp() {
        // Granted up front; the test of disabled notifications turns them off through the
        // notification manager instead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Every test starts from this fix unless moveTo() replaces it.
        Harness.setLocation(1.290783, 103.851795);
        service = new Harness.Started<>(JourneyTrackerService.class);
        controller = Harness.launch(Harness.intent(null));
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // no location updates, alarm or wake lock may outlast the test
        service.start(new Intent(JourneyTrackerService.ACTION_CANCEL_TRACK));
    }

    @Test
    public void theDrawerOpensTheLowestServiceAtTheNearestStop() {
        View tracker = openTracker();

        assertEquals("2", Harness.texts(tracker.findViewById(R.id.bus_plate)).get(0));
        assertEquals("Kembang Utara Int", ((Spinner) tracker.findViewById(R.id.direction)).getSelectedItem());
        // The bus anchor marks the stop where the device is, and row() scrolls it into view first.
        // The alert box starts ticked.
        assertTrue(row("14149").findViewById(R.id.bus_anchor).isShown());
        assertTrue(((CheckBox) tracker.findViewById(R.id.alert)).isChecked());
    }

    @Test
    public void theServiceInfoDialogTracksItsServiceFromItsStop() {
        // Opens the arrivals for Cempaka Sq (14141). The wait lasts up to 10000 ms, until the
        // first row's second text is minutes or "Arr", so the plate tapped below belongs to a
        // service with timings.
        Harness.newIntent(controller, Harness.intent(SingBusActivity.ACTION_VIEW_BUS_ARRIVAL, "busStopId", "14141"));
        ListView arrivals = activity.getBusArrivalFragment().getView().findViewById(R.id.bus_arrival);
        // the first row is a service with timings once the arrivals are in
        Harness.waitUntil(() -> arrivals.getChildCount() > 0 && Harness.texts(arrivals.getChildAt(0)).size() > 1
                && Harness.texts(arrivals.getChildAt(0)).get(1).matches("\\d+|Arr"), 10000);
        View plate = arrivals.getChildAt(0).findViewById(R.id.service_number);
        String serviceNumber = Harness.texts(plate).get(0);
        Harness.tap(plate);
        // Tapping the plate shows the service info dialog, found by its fragment tag.
        View dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("BusServiceInfoDialog")).getView();

        // The alarm tab holds the destination button. deliver() passes the resulting start intent
        // to the service before the tracker is checked.
        dialog.findViewById(R.id.tab_alarm).performClick();
        dialog.findViewById(R.id.set_destination).performClick();
        service.deliver();

        View tracker = activity.getJourneyTrackerFragment().getView();
        assertTrue(tracker.isShown());
        assertEquals(serviceNumber, Harness.texts(tracker.findViewById(R.id.bus_plate)).get(0));
        // every service at Cempaka Sq (14141) runs from Kembang Utara Int (62009) in its direction there
        assertEquals("62009", Harness.texts(route().getChildAt(0)).get(1));
        // The anchor sits at the stop the dialog was opened from, not at the device's nearest
        // stop.
        assertTrue(row("14141").findViewById(R.id.bus_anchor).isShown());
    }

    @Test
    public void theNotificationReopensTheRunningTrack() {
        openTracker();
        setDestination("61059");
        // The tracking notification is looked up by its title, the app name.
        Notification tracking = Harness.notification(app.getString(R.string.app_name));
        assertEquals("Tracking your journey to Opp Teluk Gate", Harness.text(tracking));

        controller.close();
        // The notification's content intent is a PendingIntent whose saved intent relaunches a
        // fresh activity. The activity must restore the running track from the service: same
        // destination anchor and the alert box still ticked.
        controller = Harness.launch(shadowOf(tracking.contentIntent).getSavedIntent());
        activity = controller.get();
        service.deliver();
        Harness.settle(1000);

        View tracker = activity.getJourneyTrackerFragment().getView();
        assertTrue(tracker.isShown());
        assertTrue(row("61059").findViewById(R.id.destination_anchor).isShown());
        assertTrue(((CheckBox) tracker.findViewById(R.id.alert)).isChecked());
    }

    @Test
    public void aServiceAndDirectionAreChosenFromThePlate() {
        View tracker = openTracker();
        // Tapping the plate opens the service search. "99" must show the no-result view; "56"
        // lists the service, and the row with that text is clicked.
        tracker.findViewById(R.id.bus_plate).performClick();
        assertTrue(tracker.findViewById(R.id.bus_service_selection).isShown());
        EditText search = tracker.findViewById(R.id.search_keywords);
        search.setText("99");
        Harness.settle(1000);
        assertTrue(tracker.findViewById(R.id.no_search_result).isShown());
        search.setText("56");
        Harness.settle(1000);
        Harness.click(tracker.findViewById(R.id.search_result), "56");

        assertFalse(tracker.findViewById(R.id.bus_service_selection).isShown());
        assertEquals("56", Harness.texts(tracker.findViewById(R.id.bus_plate)).get(0));
        assertEquals("14171", Harness.texts(route().getChildAt(0)).get(1));
        // Choosing another service cancels any running track, seen as the next started service
        // intent carrying ACTION_CANCEL_TRACK.
        assertEquals(JourneyTrackerService.ACTION_CANCEL_TRACK, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

        Spinner direction = tracker.findViewById(R.id.direction);
        // Service 56 opens in its first direction, towards Bt Selasih Int, starting at 14171.
        // Selecting the second spinner entry rebuilds the route from 47009, and the spinner then
        // shows Opp Beting Sq.
        assertEquals("Bt Selasih Int", direction.getSelectedItem());
        direction.setSelection(1);
        Harness.settle(500);
        assertEquals("47009", Harness.texts(route().getChildAt(0)).get(1));
        assertEquals("Opp Beting Sq", ((Spinner) tracker.findViewById(R.id.direction)).getSelectedItem());
    }

    @Test
    public void theTabsShowOverviewRouteAndMap() {
        // at Opp Kembang Utara Stn (62029), the tenth stop: the route opens scrolled to it
        moveTo(1.30045, 103.8796);
        View tracker = openTracker();
        // The tenth stop is at position 9, so a last visible position of at least 9 means it is on
        // screen.
        assertTrue(route().getLastVisiblePosition() >= 9);
        setDestination("62009");
        // Scrolling to the top pushes position 9 out of view, so the route tab's scroll back at
        // the end is really tested.
        route().setSelection(0);
        Harness.settle(300);
        assertTrue(route().getLastVisiblePosition() < 9);

        tracker.findViewById(R.id.header_overview).performClick();
        // The overview tab hides the route list. Its summary reads as a count, a unit and a time,
        // here "1", "stop away" and an "About ... away" estimate.
        assertFalse(route().isShown());
        // Opp Blk 110 (62019) lies between
        List<String> overview = Harness.texts(tracker.findViewById(R.id.journey_summary));
        assertEquals("1", overview.get(0));
        assertEquals("stop away", overview.get(1));
        assertTrue(overview.get(2), overview.get(2).matches("About .* away"));

        Harness.tap(tracker.findViewById(R.id.header_map));
        List<Marker> markers = Harness.map((SupportMapFragment) activity.getJourneyTrackerFragment()
                .getChildFragmentManager().findFragmentById(R.id.journey_map)).getMarkers();
        assertTrue(markers.stream().anyMatch(marker -> "You are here".equals(marker.getTag())));
        // Every route stop needs a marker tagged with the very same bus stop object (compared with
        // ==) that the route list's item holds.
        for (int i = 0; i < route().getCount(); i++) {
            Object stop = ((JourneyTrackerDisplayInfo) route().getItemAtPosition(i)).getBusStop();
            assertTrue(markers.stream().anyMatch(marker -> marker.getTag() == stop));
        }

        // the route tab brings the current stop back into view
        Harness.tap(tracker.findViewById(R.id.header_route));
        Harness.settle(1000);
        assertTrue(route().getLastVisiblePosition() >= 9);
    }

    @Test
    public void locationUpdatesMoveThePositionAlongTheRoute() {
        openTracker();

        // A fix nearer 14159 moves the bus anchor there and off 14149.
        moveTo(1.29075, 103.8541);
        assertTrue(row("14159").findViewById(R.id.bus_anchor).isShown());
        assertFalse(row("14149").findViewById(R.id.bus_anchor).isShown());

        // further on, the list follows (it was not scrolled, by row() above, in the last 3 seconds)
        Harness.settle(3000);
        moveTo(1.30185, 103.8819);
        // The next fix is nearer 62019, at position 10, and the list must have scrolled to show
        // it.
        assertTrue(route().getLastVisiblePosition() >= 10);
        assertTrue(row("62019").findViewById(R.id.bus_anchor).isShown());
    }

    @Test
    public void aDestinationAlertWakesYouNearYourStop() {
        // Every MediaPlayer created is collected. The media info provider gives any source a 60000
        // ms duration with no preparation delay, so the alarm sound can be playing when checked.
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        View tracker = openTracker();
        setDestination("61059");

        assertTrue(row("61059").findViewById(R.id.destination_anchor).isShown());
        // The service runs in the foreground with the tracking notification. Its first action,
        // "Stop tracking", is the one the next test fires.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        Notification tracking = Harness.notification(app.getString(R.string.app_name));
        assertEquals("Tracking your journey to Opp Teluk Gate", Harness.text(tracking));
        assertEquals("Stop tracking", tracking.actions[0].title.toString());

        // past Opp Merdeka Pk, then 350 m before Opp Teluk Gate
        moveTo(1.29075, 103.8541);
        moveTo(1.2925, 103.856);
        // Reaching the threshold posts a separate "Wake up!" notification, creates exactly one
        // player that is playing, and starts the vibrator.
        Notification wakeUp = Harness.notification("Wake up!");
        assertEquals("You are arriving at Opp Teluk Gate", Harness.text(wakeUp));
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());

        // Firing the wake-up notification's first action must remove that notification, stop the
        // service and stop the sound.
        service.send(wakeUp.actions[0].actionIntent);
        assertNull(Harness.notification("Wake up!"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(players.get(0).isPlaying());
    }

    @Test
    public void stoppingFromTheNotificationClearsTheAlertBox() {
        View tracker = openTracker();
        setDestination("61059");
        CheckBox alert = tracker.findViewById(R.id.alert);
        assertTrue(alert.isChecked());

        // The stop action reaches the service, which must also untick the alert box in the open
        // tracker and remove the tracking notification.
        service.send(Harness.notification(app.getString(R.string.app_name)).actions[0].actionIntent);
        assertFalse(alert.isChecked());
        assertNull(Harness.notification(app.getString(R.string.app_name)));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void theAlertBoxAndTheDestinationButtonStartAndStopTracking() {
        View tracker = openTracker();
        CheckBox alert = tracker.findViewById(R.id.alert);

        // the destination button asks for notifications when they are off
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With notifications off, the destination button shows the msg_oops dialog and sets no
        // destination; they are turned back on for the rest of the test.
        shadowOf(manager).setNotificationsEnabled(false);
        setDestination("61059");
        assertEquals(app.getString(R.string.msg_oops), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(row("61059").findViewById(R.id.destination_anchor).isShown());
        shadowOf(manager).setNotificationsEnabled(true);

        // With the alert unticked, a destination only marks the row and posts no tracking
        // notification. Ticking the box starts tracking to it, and unticking stops the service.
        alert.performClick();
        assertFalse(alert.isChecked());
        setDestination("61059");
        assertTrue(row("61059").findViewById(R.id.destination_anchor).isShown());
        assertNull(Harness.notification(app.getString(R.string.app_name)));

        alert.performClick();
        service.deliver();
        assertEquals("Tracking your journey to Opp Teluk Gate", Harness.text(Harness.notification(app.getString(R.string.app_name))));
        alert.performClick();
        service.deliver();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aRowOpensItsArrivalsAndStreetView() {
        openTracker();
        // Tapping the panel shows the row's buttons. The street view intent carries latitude and
        // longitude with six decimals.
        row("61059").findViewById(R.id.bus_stop_panel).performClick();
        Harness.settle(300);
        row("61059").findViewById(R.id.button_street_view).performClick();
        Intent streetView = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, streetView.getAction());
        assertEquals("google.streetview:cbll=1.293250,103.859100", streetView.getDataString());

        // without a street view app
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        row("61059").findViewById(R.id.button_street_view).performClick();
        Harness.settle(300);
        assertTrue(Harness.texts(activity.getWindow().getDecorView()).contains(app.getString(R.string.msg_cannot_show_street_view)));

        // The arrivals button switches the main screen to the bus arrival fragment for that stop.
        Harness.tap(row("61059").findViewById(R.id.button_arrival));
        Harness.settle(1000);
        assertEquals(SingBusActivity.FRAGMENT_BUS_ARRIVAL, activity.getCurrentFragmentIndex());
        assertTrue(Harness.texts(activity.getBusArrivalFragment().getView()).contains("61059"));
    }

    @Test
    public void warningsAndTheAlertLinkExplainAndOpenSettings() {
        View tracker = openTracker();
        TextView warning = tracker.findViewById(R.id.warning_message);
        assertFalse(warning.isShown());

        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With both providers off the warning explains it. The started-activity queue is cleared
        // first, so the check reads the warning's own intent and not an earlier one.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Harness.settle(300);
        assertEquals(app.getString(R.string.msg_no_location_services), warning.getText().toString());
        shadowOf(activity).clearNextStartedActivities();
        warning.performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // With fine location denied but GPS back on, the warning changes and leads to this app's
        // details settings page, shown by the package: URI.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Harness.settle(300);
        assertEquals(app.getString(R.string.msg_no_location_access), warning.getText().toString());
        warning.performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + app.getPackageName(), details.getDataString());

        // The dialog is compared with the latest one before the click, so the check fails if the
        // link opens nothing new.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tracker.findViewById(R.id.link_alert_not_working).performClick();
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertNotEquals(before, explanation);
        assertEquals(app.getString(R.string.title_battery_optimizations), shadowOf(explanation).getTitle().toString());
    }

    @Test
    public void aStopPassedWithoutStoppingMarksNoRow() {
        View tracker = openTracker();
        tracker.findViewById(R.id.bus_plate).performClick();
        ((EditText) tracker.findViewById(R.id.search_keywords)).setText("12");
        Harness.settle(1000);
        Harness.click(tracker.findViewById(R.id.search_result), "12");

        // service 12 passes Opp Merdeka Pk (14159) without stopping: its route list leaves it out
        moveTo(1.29075, 103.8541);
        // Moving past 14159 must not set the bus anchor on the 47009 row; the earlier position
        // stays marked on 14149 with the old-position anchor.
        assertFalse(row("47009").findViewById(R.id.bus_anchor).isShown());
        assertTrue(row("14149").findViewById(R.id.bus_anchor_old).isShown());
    }

    // ---- helpers

    /** Gives the device a new fix once the tracker's 3 s update interval has passed. */
    private static void moveTo(double latitude, double longitude) {
        Harness.moveTo(latitude, longitude, 3100);
    }

    /** Opens the journey tracker from the drawer. */
    private View openTracker() {
        Harness.openFromDrawer(activity, app.getString(R.string.title_journey_tracker));
        // Hands the service any intents sent while the tracker opened, so the tests find it
        // already in step.
        service.deliver();
        return activity.getJourneyTrackerFragment().getView();
    }

    private ListView route() {
        return activity.getJourneyTrackerFragment().getView().findViewById(R.id.journey_route);
    }

    /** The route list's row of the stop, scrolled into view. */
    private View row(String stopId) {
        ListView list = route();
        for (int i = 0; i < list.getCount(); i++) {
            if (stopId.equals(((JourneyTrackerDisplayInfo) list.getItemAtPosition(i)).getBusStop().getBusStopId())) {
                // Only visible rows exist as children, so the list is scrolled only when the stop
                // is off screen. The child index is then offset by the first visible position:
                // with position 12 and the first visible at 5, getChildAt(7).
                if (i < list.getFirstVisiblePosition() || i > list.getLastVisiblePosition()) {
                    list.setSelection(i);
                    Harness.settle(300);
                }
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        // Reached for a stop the route does not list, such as one the service passes without
        // stopping.
        throw new AssertionError("no row for " + stopId);
    }

    /** Taps the stop's row to show its buttons, if hidden, and taps the destination button. */
    private void setDestination(String stopId) {
        // row() is called again after each step, since the click and settle can lay the list out
        // anew and replace the row view.
        if (!row(stopId).findViewById(R.id.panel_options).isShown()) {
            row(stopId).findViewById(R.id.bus_stop_panel).performClick();
            Harness.settle(300);
        }
        row(stopId).findViewById(R.id.button_destination).performClick();
        // Passes the intent sent by the destination button to the service, so its notifications
        // and state are current for the assertions.
        service.deliver();
    }
}
