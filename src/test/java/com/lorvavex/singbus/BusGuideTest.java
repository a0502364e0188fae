/*
 * Drives the bus guide screen through Robolectric, starting from the new-install state that the
 * newInstall rule sets up. Each test first gets a SingBusActivity in one of three ways: from the
 * bus_guide startup preference, from the VIEW_BUS_GUIDE intent, or by picking the guide in the
 * drawer. It then taps the guide's views and asserts on their texts, selected tabs, saved
 * preferences, NavigationHistory and the route map. The helpers look views up inside the guide
 * fragment's view tree through activity, so they only work once a test has set activity and the
 * guide is the current fragment.
 */
package com.lorvavex.singbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.lorvavex.singbus.activities.SingBusActivity;
import com.lorvavex.singbus.domain.BusRouteDisplayInfo;
import com.lorvavex.singbus.domain.BusService;
import com.lorvavex.singbus.domain.BusStop;
import com.lorvavex.singbus.domain.NavigationHistory;
import com.lorvavex.singbus.domain.preference.Preferences;
import com.lorvavex.singbus.fragments.BusGuideFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bus guide jobs, from the app's start: the drawer's "Bus Guide", the bus_guide startup screen or
 * the VIEW_BUS_GUIDE intent, then taps on the guide's own views.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class BusGuideTest {

    /**
     * JUnit only applies a rule held in a public field, so this one must stay public.
     */
    @Rule
    public final Harness.NewInstall newInstall = new Harness.NewInstall();
    /**
     * Set at the start of every test, either directly or through openGuideFromDrawer. view(),
     * guide() and plate() all read through it.
     */
    private SingBusActivity activity;

    @Test
    public void startupScreenOpensTheSavedServiceAndDirection() {
        // The preferences are written before the launch so the new activity finds them when it
        // picks its first screen and service.
        Preferences.setStartupScreen(Harness.app(), "bus_guide");
        Preferences.setPreviousServiceNumber(Harness.app(), "12");
        Preferences.setPreviousServiceDirection(Harness.app(), "2");
        activity = Harness.launch(Harness.intent(null)).get();

        assertEquals(SingBusActivity.FRAGMENT_BUS_GUIDE, activity.getCurrentFragmentIndex());
        // The top panel reads as plate, then the first terminal, then the second terminal.
        assertEquals(Arrays.asList("12", "Bt Selasih Int", "Kembang Utara Int"), Harness.texts(view(R.id.top_display_panel)));
        assertEquals(Arrays.asList("To Kembang Utara Int", "To Bt Selasih Int"), Harness.texts(view(R.id.direction_selector_panel)));
        // The saved direction "2" selects the second tab.
        assertTrue(Harness.isSelectedTab(view(R.id.direction2_title)));
        assertTrue(view(R.id.arrow_loop_left).isShown());
        // Direction 2 of service 12 starts at Kembang Utara.
        assertEquals("Kembang Utara Interchange", Harness.texts(list(R.id.bus_route_overview).getChildAt(0)).get(0));
    }

    @Test
    public void intentQueuesAServiceAndALoopHasNoDirectionTabs() {
        // The intent names only a service number, with no direction.
        activity = Harness.launch(Harness.intent(SingBusActivity.ACTION_VIEW_BUS_GUIDE, "serviceNumber", "7")).get();

        assertEquals(SingBusActivity.FRAGMENT_BUS_GUIDE, activity.getCurrentFragmentIndex());
        assertEquals(Arrays.asList("7", "Bt Selasih Int", "Selasih Hill Pk"), Harness.texts(view(R.id.top_display_panel)));
        assertTrue(view(R.id.arrow_loop_left).isShown());
        // Service 7 is a loop: the loop arrow shows and the direction tabs are hidden.
        assertFalse(view(R.id.direction_selector_panel).isShown());
        // Opening a service from the intent saves it as the previous service too.
        assertEquals("7", Preferences.getPreviousServiceNumber(activity));
    }

    @Test
    public void plateSearchFiltersServicesAndAPickIsRecorded() {
        openGuideFromDrawer();
        Harness.tap(view(R.id.service_number));
        assertTrue(view(R.id.search_result_panel).isShown());
        // With no keywords every service is listed, in this order.
        assertEquals(Arrays.asList("2", "2A", "7", "12", "25", "31", "56"), serviceNumbers(list(R.id.search_result)));

        EditText keywords = (EditText) view(R.id.search_keywords);
        keywords.setText("99");
        // Waits so the filter that runs on the text change has finished before the panel is
        // checked.
        Harness.settle(500);
        assertTrue(view(R.id.no_search_result).isShown());
        // "1" keeps 12 and 31 and drops 2A and 56, so a number matches when it contains the
        // keywords anywhere, not only at its start.
        keywords.setText("1");
        Harness.settle(500);
        assertFalse(view(R.id.no_search_result).isShown());
        assertEquals(Arrays.asList("12", "31"), serviceNumbers(list(R.id.search_result)));

        Harness.click(list(R.id.search_result), "12");
        assertFalse(view(R.id.search_result_panel).isShown());
        // Picking a result also empties the keywords.
        assertEquals("", keywords.getText().toString());
        assertEquals(Arrays.asList("12", "Bt Selasih Int", "Kembang Utara Int"), Harness.texts(view(R.id.top_display_panel)));
        // The drawer opened service 2, and switching to 12 pushed service 2 onto the history,
        // which is what pop() returns here.
        assertEquals("2", ((BusService) NavigationHistory.pop().getValue()).getServiceNumber());
    }

    @Test
    public void roadIndexShowsLettersRoadsAndAPlatePicksTheService() {
        openGuideFromDrawer();
        Harness.tap(view(R.id.road_index_button));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Road Index", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals(Arrays.asList("B", "C", "J", "K", "L"), Harness.texts(dialog.findViewById(R.id.bookmarks)));

        Harness.click(dialog.findViewById(R.id.bookmarks), "K");
        View roads = dialog.findViewById(R.id.road_index);
        // Tapping the letter K narrows the road list to the roads that start with K.
        assertEquals(Arrays.asList("Kembang Utara Ave 1", "Kembang Utara Ave 3", "Kenari Rd"), Harness.texts(roads));
        Harness.click(roads, "Kenari Rd");
        // Tapping a road appends the services that use it below the roads instead of replacing the
        // list.
        assertEquals(Arrays.asList("Kembang Utara Ave 1", "Kembang Utara Ave 3", "Kenari Rd", "2", "12", "56"), Harness.texts(roads));

        Harness.click(roads, "56");
        // Choosing a service closes the dialog and loads that service in the guide.
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("56", "Beting Sq", "Bt Selasih Int"), Harness.texts(view(R.id.top_display_panel)));
        // The first direction of service 56 starts at Beting Sq.
        assertEquals("Beting Sq", overviewRow(0).get(0));
    }

    @Test
    public void directionTabsSwitchTheRoute() {
        openGuideFromDrawer();
        assertTrue(Harness.isSelectedTab(view(R.id.direction1_title)));
        // The drawer opens the guide on service 2, first direction.
        assertEquals("Kembang Utara Interchange", overviewRow(0).get(0));

        Harness.tap(view(R.id.direction2_title));
        assertTrue(Harness.isSelectedTab(view(R.id.direction2_title)));
        assertFalse(Harness.isSelectedTab(view(R.id.direction1_title)));
        // Row 0 is the selected direction's starting terminal with its operating hours and route
        // length; these hours differ from the first direction's hours checked in the overview
        // test.
        assertEquals(Arrays.asList("Bukit Selasih Interchange", "Mon – Sat: 5:35am – 11:45pm\nSun & PH: 6:05am – 11:45pm", "8.8 km"),
                overviewRow(0));
        // Switching tabs saves the direction, which is the value the startup-screen test reads
        // back.
        assertEquals("2", Preferences.getPreviousServiceDirection(activity));
    }

    @Test
    public void overviewListsTerminalsRegionsAndOperatorAndARowOpensTheRoute() {
        openGuideFromDrawer();
        ListView overview = list(R.id.bus_route_overview);
        // The 8 rows are one starting terminal, five region rows (1 to 5), the final terminal (row
        // 6) and the operator row (row 7).
        assertEquals(8, overview.getAdapter().getCount());
        assertEquals(Arrays.asList("Kembang Utara Interchange", "Mon – Sat: 5:30am – 11:30pm\nSun & PH: 6am – 11:30pm", "8.8 km"),
                overviewRow(0));
        List<List<String>> regions = new ArrayList<>();
        for (int i = 1; i <= 5; i++) {
            regions.add(overviewRow(i));
        }
        // A region row holds the region name, followed by its roads when it lists any.
        assertEquals(Arrays.asList(Arrays.asList("Kembang Utara", "Ave 1, Ave 3"), Arrays.asList("Jalan Kemboja"),
                Arrays.asList("Civic Centre", "Cempaka Rd"), Arrays.asList("Kenari Road"), Arrays.asList("Bukit Selasih", "Lor 2")), regions);
        assertEquals(Arrays.asList("Bukit Selasih Interchange"), overviewRow(6));

        // The operator view in the last row fires an ACTION_VIEW intent; shadowOf(activity)
        // records that intent instead of starting another activity.
        rowView(overview, 7).findViewById(R.id.bus_operator).performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(activity.getString(R.string.link_sbst), link.getDataString());

        // Tapping a region switches to the route tab and scrolls so that the region's road header
        // is the first visible row.
        Harness.click(rowView(overview, 3), "Civic Centre");
        ListView route = list(R.id.bus_route);
        assertTrue(route.isShown());
        assertTrue(Harness.isSelectedTab(view(R.id.tab_route)));
        assertEquals(positionOf(route, "Cempaka Rd"), route.getFirstVisiblePosition());
    }

    @Test
    public void scheduleMarksTodayAndTheCurrentPeriod() {
        Preferences.setStartupScreen(Harness.app(), "bus_guide");
        activity = Harness.launch(Harness.intent(null)).get();
        // These are the schedule panel's texts in layout order: three day groups, each with first
        // and last bus, then the AM and PM frequencies.
        List<String> timings = Arrays.asList("Mon – Fri", "5:30am", "11:30pm", "Sat", "5:30am", "11:30pm",
                "Sun & PH", "6am", "11:30pm", "AM peak, off-peak (min)", "6 - 9", "10 - 12", "PM peak, off-peak (min)",
                "7 - 10", "10 - 14");

        // New Year's Day 2027 is a Friday: a public holiday runs the Sunday timings.
        showScheduleAt(LocalDateTime.of(2027, 1, 1, 7, 0));
        assertEquals(timings, Harness.texts(view(R.id.schedule_panel)));
        // At 7:00 on a holiday, the Sunday times and the AM peak frequency are bold.
        assertEquals(Arrays.asList(R.id.sun_first_bus, R.id.sun_last_bus, R.id.freq_am_peek), boldTimings());

        // Three days after a Friday is a Monday; 17:30 is in the PM peak, so the weekday times and
        // the PM peak frequency are bold.
        showScheduleAt(LocalDateTime.of(2027, 1, 4, 17, 30));
        assertEquals(Arrays.asList(R.id.weekday_first_bus, R.id.weekday_last_bus, R.id.freq_pm_peek), boldTimings());

        // On the Saturday at 21:00, the Saturday times and the PM off-peak frequency are bold.
        showScheduleAt(LocalDateTime.of(2027, 1, 2, 21, 0));
        assertEquals(Arrays.asList(R.id.sat_first_bus, R.id.sat_last_bus, R.id.freq_pm_off_peek), boldTimings());
    }

    @Test
    public void routeStopExpandsToOtherServicesAndOneSwitchesTheGuide() {
        openGuideFromDrawer();
        Harness.tap(view(R.id.tab_route));
        // Stop 61040's panel does not take taps, unlike the panel of 14141 that is expanded below.
        assertFalse(stopRow("61040").findViewById(R.id.bus_stop_panel).isClickable());
        // A collapsed row shows the distance, the stop name and the stop id.
        assertEquals(Arrays.asList("4.8km", "Cempaka Sq", "14141"), Harness.texts(stopRow("14141")));

        Harness.tap(stopRow("14141").findViewById(R.id.bus_stop_panel));
        // Expanded, the row adds the other services at this stop (service 2 itself is not among
        // them), plus the Schedule and Bus Arrival buttons.
        assertEquals(Arrays.asList("4.8km", "Cempaka Sq", "14141", "Other services at this stop", "2A", "12", "25", "31",
                "Schedule", "Bus Arrival"), Harness.texts(stopRow("14141")));

        Harness.click(stopRow("14141"), "31");
        // Switching service from a stop row opens the new service on its overview tab.
        assertEquals(Arrays.asList("31", "Kembang Utara Int", "Opp Beting Lib"), Harness.texts(view(R.id.top_display_panel)));
        assertTrue(Harness.isSelectedTab(view(R.id.tab_route_overview)));
        assertEquals("2", ((BusService) NavigationHistory.pop().getValue()).getServiceNumber());
    }

    @Test
    public void routeStopOpensItsScheduleAndArrivals() {
        openGuideFromDrawer();
        Harness.tap(view(R.id.tab_route));
        Harness.tap(stopRow("14141").findViewById(R.id.bus_stop_panel));

        Harness.tap(stopRow("14141").findViewById(R.id.button_schedule));
        Dialog schedule = ShadowDialog.getLatestDialog();
        List<String> texts = Harness.texts(schedule.getWindow().getDecorView());
        // containsAll is used because the dialog holds more texts than these; the message prints
        // all of them if the check fails.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("2", "Cempaka Sq", "5:46am", "11:46pm", "6:16am")));
        schedule.dismiss();
        Harness.settle(300);

        Harness.tap(stopRow("14141").findViewById(R.id.button_arrival));
        // Waits before checking that the activity has moved to the arrival fragment for stop
        // 14141.
        Harness.settle(1500);
        assertEquals(SingBusActivity.FRAGMENT_BUS_ARRIVAL, activity.getCurrentFragmentIndex());
        assertEquals("14141", activity.getBusArrivalFragment().getBusStop().getBusStopId());
    }

    @Test
    public void mapMarksEachStopFitsTheRouteAndAMarkerLeadsToArrivals() {
        openGuideFromDrawer();
        Harness.tap(view(R.id.tab_map));
        GoogleMap map = Harness.map((SupportMapFragment) guide().getChildFragmentManager().findFragmentById(R.id.route_map));
        List<String> ids = new ArrayList<>();
        // The bounds start inverted (south 90, north -90, west 180, east -180), so the first
        // marker sets all four.
        double south = 90, north = -90, west = 180, east = -180;
        for (Marker marker : map.getMarkers()) {
            ids.add(((BusStop) marker.getTag()).getBusStopId());
            south = Math.min(south, marker.getPosition().latitude);
            north = Math.max(north, marker.getPosition().latitude);
            west = Math.min(west, marker.getPosition().longitude);
            east = Math.max(east, marker.getPosition().longitude);
        }
        // The two stops the bus passes without stopping get no marker.
        assertEquals(Arrays.asList("62009", "62011", "62021", "61031", "61051", "14151", "14141", "14131", "46011",
                "47011", "47021", "47009"), ids);
        List<Marker> markers = map.getMarkers();
        // Every marker between the first and the last must have a lower z-index than both end
        // markers.
        for (Marker marker : markers.subList(1, markers.size() - 1)) {
            assertTrue(markers.get(0).getZIndex() > marker.getZIndex());
            assertTrue(markers.get(markers.size() - 1).getZIndex() > marker.getZIndex());
        }
        double latitude = map.getCameraPosition().target.latitude;
        double longitude = map.getCameraPosition().target.longitude;
        // The camera target must lie strictly inside the markers' bounding box, and the zoom must
        // be above 11.
        assertTrue(latitude > south && latitude < north && longitude > west && longitude < east);
        assertTrue(map.getCameraPosition().zoom > 11);

        // Index 6 in the id list above is stop 14141.
        map.performMarkerClick(markers.get(6));
        Harness.settle(300);
        View mapView = view(R.id.route_map);
        // The info window lists the services at the stop, with 2 and 2A shown together as "2/A".
        assertEquals(Arrays.asList("Bus services", "2/A, 12, 25, 31"), Harness.texts(mapView));
        Harness.click(mapView, "2/A, 12, 25, 31");
        Harness.settle(1000);
        assertEquals(SingBusActivity.FRAGMENT_BUS_ARRIVAL, activity.getCurrentFragmentIndex());
        assertEquals("14141", activity.getBusArrivalFragment().getBusStop().getBusStopId());
    }

    @Test
    public void mapWithoutNetworkShowsTheMessage() {
        openGuideFromDrawer();
        // The active network is cleared before the map tab is opened.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Harness.tap(view(R.id.tab_map));
        assertTrue(view(R.id.msg_no_network).isShown());
        assertFalse(view(R.id.route_map).isShown());
    }

    @Test
    public void backClosesTheSearchPanelThenStepsBackThroughTheGuide() {
        openGuideFromDrawer();
        Harness.tap(view(R.id.service_number));
        // The first back press only closes the search panel; the guide stays the current fragment.
        activity.onBackPressed();
        Harness.settle(1000);
        assertFalse(view(R.id.search_result_panel).isShown());
        assertEquals(SingBusActivity.FRAGMENT_BUS_GUIDE, activity.getCurrentFragmentIndex());

        // Opens 12 and then 31, which pushes 2 and then 12 onto the history.
        for (String number : new String[] {"12", "31"}) {
            Harness.tap(view(R.id.service_number));
            Harness.click(list(R.id.search_result), number);
        }
        // Back steps from 31 to 12, then from 12 to 2; the third press leaves the guide for the
        // arrival fragment.
        activity.onBackPressed();
        Harness.settle(500);
        assertEquals("12", plate());
        activity.onBackPressed();
        Harness.settle(500);
        assertEquals("2", plate());
        activity.onBackPressed();
        Harness.settle(500);
        assertEquals(SingBusActivity.FRAGMENT_BUS_ARRIVAL, activity.getCurrentFragmentIndex());
    }

    // ---- helpers

    private void openGuideFromDrawer() {
        // Each call launches a fresh activity and replaces activity, so it must run before any
        // view helper.
        activity = Harness.launch(Harness.intent(null)).get();
        Harness.openFromDrawer(activity, activity.getString(R.string.title_bus_guide));
        assertEquals(SingBusActivity.FRAGMENT_BUS_GUIDE, activity.getCurrentFragmentIndex());
    }

    private String plate() {
        // The plate's first text is the service number that is shown.
        return Harness.texts(view(R.id.service_number)).get(0);
    }

    /**
     * Reads the adapter's items rather than row views, so rows scrolled off screen are counted
     * too.
     */
    private static List<String> serviceNumbers(ListView list) {
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            numbers.add(((BusService) list.getAdapter().getItem(i)).getServiceNumber());
        }
        return numbers;
    }

    /** Scrolls the list to the row, as a finger would, and returns its view. */
    private static View rowView(ListView list, int position) {
        // getChildAt counts from the first visible row, hence the offset: position 7 with row 3
        // first visible reads child 4.
        list.setSelection(position);
        Harness.settle(200);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private List<String> overviewRow(int position) {
        return Harness.texts(rowView(list(R.id.bus_route_overview), position));
    }

    /** Position of the route list's road header or stop row. */
    private static int positionOf(ListView route, String roadOrStop) {
        // A road header matches on its road name and a stop row on its stop id; a name that
        // matches no row fails the test.
        for (int i = 0; i < route.getAdapter().getCount(); i++) {
            BusRouteDisplayInfo row = (BusRouteDisplayInfo) route.getAdapter().getItem(i);
            if (roadOrStop.equals(row.getType() == BusRouteDisplayInfo.ROAD ? row.getRoad() : row.getBusStop().getBusStopId())) {
                return i;
            }
        }
        throw new AssertionError("no route row " + roadOrStop);
    }

    private View stopRow(String busStopId) {
        ListView route = list(R.id.bus_route);
        // Scrolls the route list to the stop before returning its row view.
        return rowView(route, positionOf(route, busStopId));
    }

    /** Sets the app's clock to a local time, as network time would, and opens the schedule tab again. */
    private void showScheduleAt(LocalDateTime time) {
        Harness.setNetworkTime(time);
        // Clicking the overview tab first means the schedule tab is opened again rather than
        // already being the selected tab.
        view(R.id.tab_route_overview).performClick();
        view(R.id.tab_schedule).performClick();
        Harness.settle(300);
    }

    private List<Integer> boldTimings() {
        List<Integer> bold = new ArrayList<>();
        // The ten timing views are checked in a fixed order, so the result comes out in this order
        // whichever are bold.
        for (int id : new int[] {R.id.weekday_first_bus, R.id.weekday_last_bus, R.id.sat_first_bus, R.id.sat_last_bus,
                R.id.sun_first_bus, R.id.sun_last_bus, R.id.freq_am_peek, R.id.freq_am_off_peek, R.id.freq_pm_peek,
                R.id.freq_pm_off_peek}) {
            Typeface typeface = ((TextView) view(id)).getTypeface();
            // A null typeface counts as not bold, and the style is masked so that a bold italic
            // face also counts as bold.
            if (typeface != null && (typeface.getStyle() & Typeface.BOLD) != 0) {
                bold.add(id);
            }
        }
        return bold;
    }

    private View view(int id) {
        // Searches only the guide fragment's view; views in dialogs need the dialog's own
        // findViewById.
        return guide().getView().findViewById(id);
    }

    private ListView list(int id) {
        return (ListView) view(id);
    }

    private BusGuideFragment guide() {
        return activity.getBusGuideFragment();
    }
}
