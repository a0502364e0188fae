/*
 * Drives the journeys screen of a Robolectric-launched SingBusActivity the way a user would,
 * through menus, dialogs, pickers, popups and list rows. It then checks both what is shown and
 * what Journey and Preferences stored. A test seeds any extra journey with journey() before
 * openJourneys() launches the app, so the screen finds it on opening. Every view helper looks up
 * widgets under the journeys fragment's view, so each one needs openJourneys() to have set
 * activity first. A fixed network time makes the scheduled journey that the screen selects
 * predictable.
 */
package com.lorvavex.singbus;

import static com.lorvavex.singbus.Harness.click;
import static com.lorvavex.singbus.Harness.dialog;
import static com.lorvavex.singbus.Harness.pick;
import static com.lorvavex.singbus.Harness.tap;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorvavex.singbus.activities.SingBusActivity;
import com.lorvavex.singbus.domain.Journey;
import com.lorvavex.singbus.domain.models.PreferenceSynchronizer;
import com.lorvavex.singbus.domain.preference.Preferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Jobs 8-11 of issue 12: the journeys screen, from the app's start, against the arrival stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JourneysTest {
    /** A Saturday noon: no journey but those a test adds is scheduled then. */
    private static final LocalDateTime UNSCHEDULED = LocalDateTime.of(2026, 12, 19, 12, 0);

    /**
     * Starts each test from a new install; the expected spinner contents assume the install's
     * default journeys, Going Home and Going to Work, are present.
     */
    @Rule
    public final Harness.NewInstall newInstall = new Harness.NewInstall();
    /**
     * Both stay null until openJourneys() or a test's own launch sets them, so every view helper
     * fails before that.
     */
    private ActivityController<SingBusActivity> controller;
    private SingBusActivity activity;

    @Before
    public void setUp() {
        // A device that has been up for a while, as the screens' five-minute view memory expects.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
    }

    /**
     * Saves a journey on the application context before the app opens. Each argument is a stop id,
     * optionally followed by services after colons: "14141:31:2" adds stop 14141 with services 31
     * and 2, while "14141" adds the stop with none.
     */
    private static void journey(String name, String schedule, String... stopsAndServices) throws Exception {
        Journey journey = new Journey();
        journey.setName(name);
        journey.setSchedule(schedule);
        for (String stop : stopsAndServices) {
            // parts[0] is the stop id; any further parts are services under that stop.
            String[] parts = stop.split(":");
            journey.addBusStop(parts[0]);
            for (int i = 1; i < parts.length; i++) {
                journey.addBusService(parts[0], parts[i]);
            }
        }
        Journey.updateJourney(Harness.app(), journey);
    }

    /** Starts the app as the launcher does and opens Journeys from the drawer. */
    private void openJourneys() {
        // Without a time, the device clock stays as setUp left it.
        openJourneys(null);
    }

    /** The same, with the network time at the given local time once the app has calibrated. */
    private void openJourneys(LocalDateTime time) {
        // A null action gives a plain launcher-style start.
        controller = Harness.launch(Harness.intent(null));
        activity = controller.get();
        if (time != null) {
            Harness.setNetworkTime(time);
        }
        // The drawer is opened only after the time is set, so the choice of journey sees that
        // time.
        Harness.openFromDrawer(activity, "Journeys");
    }

    private View screen() {
        // The fragment's view, which is null if the fragment has not yet built it.
        return activity.getJourneysFragment().getView();
    }

    private View view(int id) {
        return screen().findViewById(id);
    }

    /** The spinner's journeys, in order. */
    private List<String> journeys() {
        // Reads the adapter's items as Journey objects, so the names come out in the spinner's own
        // order.
        Spinner spinner = (Spinner) view(R.id.journey_selector);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            names.add(((Journey) spinner.getItemAtPosition(i)).getName());
        }
        return names;
    }

    private String selected() {
        return ((Journey) ((Spinner) view(R.id.journey_selector)).getSelectedItem()).getName();
    }

    /** The shown stops' titles, in list order. */
    private List<String> stops() {
        // Empty when the list is hidden, for example while the no-stop message shows, because
        // isShown() is part of the loop condition.
        List<String> titles = new ArrayList<>();
        ListView list = (ListView) view(R.id.journey_list);
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
            // Only rows the ListView has laid out are children, so this lists the rows on screen.
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private View stop(String title) {
        // The index into stops() is also the child index, because both walk getChildAt in the same
        // order.
        int index = stops().indexOf(title);
        assertTrue("no stop " + title + " in " + stops(), index >= 0);
        return ((ListView) view(R.id.journey_list)).getChildAt(index);
    }

    private List<List<String>> rows(String title) {
        List<List<String>> rows = new ArrayList<>();
        // In each arrival row, the tests read the first text as the service number and the later
        // texts as its arrivals.
        ListView arrivals = stop(title).findViewById(R.id.arrival);
        for (int i = 0; i < arrivals.getChildCount(); i++) {
            rows.add(Harness.texts(arrivals.getChildAt(i)));
        }
        return rows;
    }

    private void menu(String option) {
        // The screen's overflow button opens a dialog, and the option is then clicked in that
        // dialog.
        tap(view(R.id.more_button));
        click(dialog(), option);
    }

    private void stopAction(String title, String action) {
        // The per-stop button opens a ListPopupWindow rather than a dialog, so the option is
        // looked for in the latest popup's list.
        tap(stop(title).findViewById(R.id.more_button));
        click(ShadowListPopupWindow.getLatestListPopupWindow().getListView(), action);
    }

    private static void type(int id, String text) {
        ((EditText) dialog().findViewById(id)).setText(text);
        // Lets queued work run for 300 ms, so the dialog has taken the text before the next click.
        Harness.settle(300);
    }

    private boolean snackbar(View root, int message) {
        // Searches only under the given root, so a snackbar inside the schedule dialog needs that
        // dialog's decor view.
        return Harness.texts(root).contains(activity.getString(message));
    }

    /** Whether a Drive sync of the preferences is pending, as the journey changes ask for. */
    private boolean driveSyncRequested() throws Exception {
        // Reads the private field by reflection; renaming that field makes every caller throw
        // NoSuchFieldException.
        Field field = PreferenceSynchronizer.class.getDeclaredField("syncToGoogleDriveWhenReady");
        field.setAccessible(true);
        return field.getBoolean(activity.getPreferenceSynchronizer());
    }

    /**
     * Every weekday plus PH, from 12:00AM to 11:59PM, so a journey with this schedule counts as
     * scheduled at any test time.
     */
    private static final String ALWAYS = "{\"days\":[\"Mon\",\"Tue\",\"Wed\",\"Thu\",\"Fri\",\"Sat\",\"Sun\",\"PH\"],"
            + "\"startTime\":\"12:00AM\",\"endTime\":\"11:59PM\"}";

    @Test
    public void showsTheScheduledJourneyWithItsStopsLiveArrivals() throws Exception {
        journey("Airport", ALWAYS, "14141:31:2");
        openJourneys();

        // The added journey comes first in the list and, since it is always scheduled, it is also
        // the selected one.
        assertEquals(Arrays.asList("Airport", "Going Home", "Going to Work"), journeys());
        assertEquals("Airport", selected());
        assertEquals(Arrays.asList("Cempaka Sq"), stops());
        // A row shows its plate alone until its arrivals are in.
        Harness.waitUntil(() -> rows("Cempaka Sq").size() == 2 && rows("Cempaka Sq").stream().allMatch(row -> row.size() > 1), 10000);
        List<List<String>> rows = rows("Cempaka Sq");
        // Rows with a coming bus go first, so the order follows the clock.
        assertEquals(new HashSet<>(Arrays.asList("2", "31")), new HashSet<>(Arrays.asList(rows.get(0).get(0), rows.get(1).get(0))));
        for (List<String> row : rows) {
            // Neither row may show an error text in place of arrivals.
            assertFalse(row.toString(), row.contains("Network error") || row.contains("Server error"));
        }
    }

    @Test
    public void scheduledJourneyFollowsDaysHolidaysAndTimes() throws Exception {
        journey("Commute", "{\"days\":[\"Mon\",\"Tue\",\"Wed\",\"Thu\",\"Fri\"],\"startTime\":\"07:00AM\",\"endTime\":\"09:00AM\"}");
        journey("Outing", "{\"days\":[\"PH\"],\"startTime\":\"07:00AM\",\"endTime\":\"09:00AM\"}");

        // Both Outing (PH only) and weekday Commute cover 8:00 on this holiday Friday; the
        // expected Outing shows the holiday schedule is preferred.
        openJourneys(LocalDateTime.of(2026, 12, 25, 8, 0)); // Christmas, a Friday
        assertEquals("Outing", selected());
        // Each check needs a fresh launch, so the previous activity is closed first.
        controller.close();

        // An ordinary weekday at 8:00, where only Commute's 07:00AM-09:00AM window applies.
        openJourneys(LocalDateTime.of(2026, 12, 24, 8, 0));
        assertEquals("Commute", selected());
        controller.close();

        openJourneys(LocalDateTime.of(2026, 12, 24, 9, 30)); // past Commute's end, in Going to Work's
        assertEquals("Going to Work", selected());
    }

    @Test
    public void createsRenamesAndDeletesJourneys() throws Exception {
        openJourneys();

        menu("Add journey");
        type(R.id.title, "Gym");
        click(dialog(), "Create");
        assertEquals(Arrays.asList("Going Home", "Going to Work", "Gym"), journeys());
        assertEquals("Gym", selected());
        // A new journey has no stops, so the empty-stop message shows in place of the list.
        assertTrue(view(R.id.no_bus_stop_message).isShown());
        assertTrue(driveSyncRequested());

        menu("Rename journey");
        type(R.id.title, "Pool");
        click(dialog(), "Rename");
        assertEquals("Pool", selected());
        assertEquals(Arrays.asList("Going Home", "Going to Work", "Pool"), journeys());

        // Once Gym is renamed to Pool there are three journeys; deleting the selected one three
        // times empties the list.
        for (int i = 0; i < 3; i++) {
            menu("Delete journey");
            click(dialog(), activity.getString(android.R.string.yes));
        }
        assertTrue(Journey.getJourneys(activity).isEmpty());
        assertTrue(view(R.id.no_journey_message).isShown());
        // With no journeys left, the spinner is hidden and the no-journey message shows.
        assertFalse(view(R.id.journey_selector).isShown());

        // On the empty screen, add_button is the way into the same create dialog.
        tap(view(R.id.add_button));
        type(R.id.title, "Gym");
        click(dialog(), "Create");
        assertEquals(Arrays.asList("Gym"), journeys());
        assertTrue(view(R.id.journey_selector).isShown());
    }

    @Test
    public void scheduleNeedsADayAndAnEndAfterItsStart() throws Exception {
        openJourneys(UNSCHEDULED);
        menu("Define schedule");
        Dialog schedule = ShadowDialog.getLatestDialog();

        // After the day switch is tapped with no day ticked, OK is refused: the dialog stays open
        // and shows a select-a-day snackbar.
        tap(schedule.findViewById(R.id.day_switch));
        tap(schedule.findViewById(R.id.ok_button));
        assertTrue(schedule.isShowing());
        assertTrue(snackbar(schedule.getWindow().getDecorView(), R.string.msg_select_a_day));

        tap(schedule.findViewById(R.id.monday));
        // With times switched on, a 9:00 start and an 8:00 end is refused as an incorrect time.
        tap(schedule.findViewById(R.id.time_switch));
        setTime(schedule.findViewById(R.id.start_time), 9, 0);
        setTime(schedule.findViewById(R.id.end_time), 8, 0);
        tap(schedule.findViewById(R.id.ok_button));
        assertTrue(schedule.isShowing());
        assertTrue(snackbar(schedule.getWindow().getDecorView(), R.string.msg_incorrect_time));

        // 18:30 ends after 9:00, so OK closes the dialog. The schedule is stored in 12-hour form,
        // so 18:30 becomes "06:30PM".
        setTime(schedule.findViewById(R.id.end_time), 18, 30);
        tap(schedule.findViewById(R.id.ok_button));
        assertFalse(schedule.isShowing());
        JSONObject saved = new JSONObject(Journey.getJourneys(activity).get(0).getSchedule());
        assertEquals("[\"Mon\"]", saved.getJSONArray("days").toString());
        assertEquals("09:00AM", saved.getString("startTime"));
        assertEquals("06:30PM", saved.getString("endTime"));
    }

    @Test
    public void scheduleComparesTimesOfDayWhicheverWasPickedNow() throws Exception {
        openJourneys(LocalDateTime.of(2026, 12, 24, 8, 0)); // in Going to Work's 06:00AM-10:00AM
        assertEquals("Going to Work", selected());
        // The id lets the saved journey be read back whatever the list order.
        String id = ((Journey) ((Spinner) view(R.id.journey_selector)).getSelectedItem()).getId();
        menu("Define schedule");
        Dialog schedule = ShadowDialog.getLatestDialog();
        setTime(schedule.findViewById(R.id.start_time), 7, 15); // before the saved end
        tap(schedule.findViewById(R.id.ok_button));
        assertFalse(schedule.isShowing());
        JSONObject saved = new JSONObject(Journey.getJourney(activity, id).getSchedule());
        assertEquals("07:15AM", saved.getString("startTime"));
        // The end was not touched, so it keeps its saved value.
        assertEquals("10:00AM", saved.getString("endTime"));

        menu("Define schedule");
        schedule = ShadowDialog.getLatestDialog();
        // A 5:30 end is before the 7:15 start saved a moment ago, so OK is refused.
        setTime(schedule.findViewById(R.id.end_time), 5, 30); // before the saved start
        tap(schedule.findViewById(R.id.ok_button));
        assertTrue(schedule.isShowing());
        assertTrue(snackbar(schedule.getWindow().getDecorView(), R.string.msg_incorrect_time));
        // An equal start and end of 13:00 is refused too, so the end must be strictly after the
        // start.
        setTime(schedule.findViewById(R.id.start_time), 13, 0);
        setTime(schedule.findViewById(R.id.end_time), 13, 0);
        tap(schedule.findViewById(R.id.ok_button));
        assertTrue(schedule.isShowing());
    }

    @Test
    @Config(qualifiers = "ko-rKR")
    public void aScheduleHoldsUnderAnotherDeviceLanguage() throws Exception {
        openJourneys(LocalDateTime.of(2026, 12, 24, 8, 0)); // in Going to Work's 06:00AM-10:00AM
        assertEquals("Going to Work", selected());
        String id = ((Journey) ((Spinner) view(R.id.journey_selector)).getSelectedItem()).getId();
        menu("Define schedule");
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.ok_button));
        JSONObject saved = new JSONObject(Journey.getJourney(activity, id).getSchedule());
        assertEquals("06:00AM", saved.getString("startTime"));
        assertEquals("10:00AM", saved.getString("endTime"));
    }

    /** Taps a time and sets it in the time picker that opens. */
    private void setTime(View time, int hour, int minute) {
        // The latest dialog must be the TimePickerDialog this tap opened; otherwise the cast
        // fails.
        tap(time);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        // The picker's positive button commits the time to the schedule dialog's field.
        tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void addsStopsFromTheMessageAndTheMenuRefusingOneAlreadyIn() throws Exception {
        openJourneys(UNSCHEDULED);
        // With no schedule matching, the expected selection is Going Home.
        assertEquals("Going Home", selected());

        // Tapping the empty-stop message opens the stop picker, and pick chooses a stop by its
        // name.
        tap(view(R.id.no_bus_stop_message));
        pick("Cempaka Sq");
        assertEquals(Arrays.asList("Cempaka Sq"), stops());
        assertFalse(view(R.id.no_bus_stop_message).isShown());
        assertTrue(driveSyncRequested());

        menu("Add bus stop");
        // Adding a stop that is already there is refused with a snackbar on the activity's decor
        // view.
        pick("Cempaka Sq");
        assertTrue(snackbar(activity.getWindow().getDecorView(), R.string.msg_bus_stop_already_added_to_journey));
        menu("Add bus stop");
        pick("Opp Cempaka Sq");
        // Nearest first, from the default location.
        assertEquals(Arrays.asList("Opp Cempaka Sq", "Cempaka Sq"), stops());
        // The refused duplicate was not stored, so the journey holds exactly two stops.
        assertEquals(2, Journey.getJourneys(activity).get(0).getBusStops().size());
    }

    @Test
    public void arrivalScreensAddToJourneyOpensThatJourney() throws Exception {
        // Opens straight on the arrival screen for stop 14141, not the journeys screen.
        controller = Harness.launch(Harness.intent(SingBusActivity.ACTION_VIEW_BUS_ARRIVAL, "busStopId", "14141"));
        activity = controller.get();
        tap(activity.getBusArrivalFragment().getView().findViewById(R.id.more_button));
        click(dialog(), "Add to journey");
        ((Spinner) dialog().findViewById(R.id.journeys)).setSelection(1);
        Harness.settle(300);
        // The second "Add to journey" is the dialog's confirm button, not the menu entry.
        click(dialog(), "Add to journey");

        assertEquals(SingBusActivity.FRAGMENT_JOURNEYS, activity.getCurrentFragmentIndex());
        assertEquals("Going to Work", selected());
        assertEquals(Arrays.asList("Cempaka Sq"), stops());
    }

    @Test
    public void stopActionsChooseServicesAndRemoveTheStop() throws Exception {
        journey("Airport", ALWAYS, "14141");
        openJourneys();
        // "Select services" is a text inside the stop's row, and clicking it opens the service
        // choice.
        click(stop("Cempaka Sq"), "Select services");
        click(dialog(), "31");
        click(dialog(), "Apply");
        // After only 31 is applied, the stop shows a single row, for 31.
        assertEquals("31", rows("Cempaka Sq").get(0).get(0));
        assertEquals(Arrays.asList("31"), Journey.getJourneys(activity).get(0).getBusServices("14141"));
        assertTrue(driveSyncRequested());

        stopAction("Cempaka Sq", "Remove bus stop");
        click(dialog(), activity.getString(android.R.string.yes));
        assertEquals(Arrays.asList(), stops());
        assertTrue(view(R.id.no_bus_stop_message).isShown());
    }

    @Test
    public void sortsStopsByNameOrInACustomOrder() throws Exception {
        journey("Airport", ALWAYS, "62009", "14149", "47009");
        // With location tracking off, the expected default order is alphabetical by stop name.
        Preferences.setLocationTrackingEnabled(Harness.app(), false);
        openJourneys();
        assertEquals(Arrays.asList("Bt Selasih Int", "Kembang Utara Int", "Opp Cempaka Sq"), stops());

        menu("Sort bus stops");
        click(dialog(), "Custom order");
        click(dialog(), "Define order");
        ListView order = dialog().findViewById(R.id.order_list);
        // Moving the third row up swaps Opp Cempaka Sq above Kembang Utara Int, and the screen's
        // list follows at once.
        tap(order.getChildAt(2).findViewById(R.id.up_button));
        assertEquals(Arrays.asList("Bt Selasih Int", "Opp Cempaka Sq", "Kembang Utara Int"), stops());
        assertEquals("custom_order", Journey.getJourneys(activity).get(0).getSortOrder());
    }

    @Test
    public void refreshStopsSpinningAlsoForAJourneyWithoutStops() throws Exception {
        openJourneys();
        assertEquals(Arrays.asList(), stops());
        SwipeRefreshLayout layout = (SwipeRefreshLayout) view(R.id.refresh_layout);

        // Even with no stops to fetch, the spinner must stop within 5 s and leave the button
        // clickable.
        view(R.id.refresh_button).performClick();
        assertTrue(layout.isRefreshing());
        Harness.waitUntil(() -> !layout.isRefreshing(), 5000);
        assertTrue(view(R.id.refresh_button).isClickable());

        // A pull gesture goes through the same path and must also end with the button shown.
        Harness.pull(layout);
        Harness.waitUntil(() -> !layout.isRefreshing() && view(R.id.refresh_button).isShown(), 5000);
    }

    @Test
    public void legendHomeScreenAndAStopTitleOpensItsArrivals() throws Exception {
        journey("Airport", ALWAYS, "14141:31");
        openJourneys();

        menu("Legend");
        assertNotNull(dialog().findViewById(R.id.section_relative_timings));
        // Dismissed so the legend does not stay on top when the next menu opens.
        ShadowDialog.getLatestDialog().dismiss();

        menu("Set as home screen");
        assertEquals("journeys", Preferences.getStartupScreen(activity));
        assertTrue(snackbar(activity.getWindow().getDecorView(), R.string.msg_journeys_set_as_home_screen));

        // Tapping a stop's title panel opens the arrival screen for that stop's id.
        tap(stop("Cempaka Sq").findViewById(R.id.title_panel));
        assertEquals(SingBusActivity.FRAGMENT_BUS_ARRIVAL, activity.getCurrentFragmentIndex());
        assertTrue(Harness.texts(activity.getBusArrivalFragment().getView()).contains("14141"));
    }
}
