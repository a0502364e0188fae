/*
 * Robolectric tests of the bus arrival screen, run on a 360x900 dp screen. The shared base
 * ArrivalScreen makes a Harness.Relay before each test and removes it after. A test either lets
 * arrival answers pass through the relay and compares the screen with relay.lastAnswer(), or sets
 * relay.status or relay.body to force one fixed answer. launch() starts SingBusActivity,
 * optionally on a stop, and blocks until the list is filled. Helpers then read the stop header and
 * the rows keyed by service plate, and tap views and More options entries. Preferences are set
 * before launch, and tests that change them mid-way close the controller and launch again.
 */
package com.lorvavex.singbus;

import static com.lorvavex.singbus.Harness.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorvavex.singbus.activities.SingBusActivity;
import com.lorvavex.singbus.adapters.BusArrivalListAdapter;
import com.lorvavex.singbus.adapters.BusArrivalQueueAdapter;
import com.lorvavex.singbus.dialogs.AddJourneyDialog;
import com.lorvavex.singbus.dialogs.LegendDialog;
import com.lorvavex.singbus.dialogs.SelectButtonsDialog;
import com.lorvavex.singbus.domain.BusStop;
import com.lorvavex.singbus.domain.Journey;
import com.lorvavex.singbus.domain.preference.Preferences;
import com.lorvavex.singbus.fragments.BusArrivalFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The bus arrival screen from the app's start, with arrivals from the arrival stand-in (through a
 * relay that keeps each answer) or, for the rules that need a fixed answer, from the relay itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class BusArrivalTest extends ArrivalScreen {
    // Job 1: a stop's live timings, refreshed while shown.

    @Test
    public void showsTheStopsLiveTimingsAndRefreshesThem() throws Exception {
        Preferences.setBusArrivalRefreshFrequency(Harness.app(), "high");
        launch("14141");

        assertEquals(List.of("Cempaka Sq", "14141", "Cempaka Rd"), header());
        Map<String, List<Long>> answer = relay.lastAnswer();
        assertEquals(Set.of("2", "2A", "12", "25", "31"), answer.keySet());
        Map<String, List<String>> rows = rows();
        assertEquals(answer.keySet(), rows.keySet());
        // assertTimings allows one minute either way, since the screen turns arrival times into
        // minutes when it renders them.
        answer.forEach((service, minutes) -> assertTimings(minutes, rows.get(service)));

        int requests = relay.answers.size();
        Harness.eventually(() -> assertEquals(requests + 1, relay.answers.size()));
        // Lets the second answer render before the rows are read again.
        Harness.settle(500);
        Map<String, List<Long>> next = relay.lastAnswer();
        next.forEach((service, minutes) -> assertTimings(minutes, rows().get(service)));
    }

    @Test
    public void theTrackingModelChoosesTheStopShownAtTheStart() {
        // With tracking off, the start stop comes from the stored previous stop id.
        Preferences.setLocationTrackingEnabled(Harness.app(), false);
        Preferences.setPreviousBusStopId(Harness.app(), "62009");
        launch();
        assertEquals("62009", header().get(1));
        controller.close();

        // With tracking on, the stop nearest to the fix is expected to be 47009, whatever the
        // previous stop.
        Preferences.setLocationTrackingEnabled(Harness.app(), true);
        launchWithFix(1.2968, 103.8236);
        assertEquals("47009", header().get(1));
        controller.close();

        // With favourites preferred, favourite 14141 wins over the nearest stop for this fix, and
        // the header shows its title "Home".
        Harness.favourite("14141", "Home");
        Preferences.setFavorFavoriteInBusStopTracking(Harness.app(), true);
        launchWithFix(1.290783, 103.851795);
        assertEquals(List.of("Home", "14141", "Cempaka Rd"), header());
    }

    @Test
    public void continuousTrackingFollowsTheFixUntilTheLocateButtonStopsIt() {
        Preferences.setBusStopTrackingMode(Harness.app(), "continuous");
        launchWithFix(1.2968, 103.8236);
        assertEquals("47009", header().get(1));

        moveTo(1.3025, 103.8839);
        Harness.eventually(() -> assertEquals("62009", header().get(1)));

        view(R.id.locate_button).performClick();
        moveTo(1.2911, 103.8516);
        assertEquals("62009", header().get(1));

        view(R.id.locate_button).performClick();
        Harness.eventually(() -> assertEquals("14141", header().get(1)));
    }

    @Test
    public void failedAnswersShowNetworkAndServerErrors() {
        // Status 0 gets the network-error message and 500 the server-error one, each shown as the
        // only text in service 31's row.
        relay.status = 0;
        launch("14141");
        assertEquals(List.of(string(R.string.status_network_error)), rows().get("31"));

        relay.status = 500;
        view(R.id.refresh_button).performClick();
        Harness.eventually(() -> assertEquals(List.of(string(R.string.status_server_error)), rows().get("31")));
    }

    @Test
    public void timingPreferencesShapeTheRows() throws Exception {
        // The answer lists service 2 alone, with buses in 0, 5 and 12 minutes. 0 is shown as
        // "Arr", and any service missing from the answer gets the no-estimate text.
        relay.body = Harness.answer(0, 5, 12);
        launch("14141");
        assertEquals(List.of("Arr", "5", "12"), rows().get("2"));
        assertEquals(List.of(string(R.string.status_no_est)), rows().get("31"));
        View row = row("2");
        assertFalse(row.findViewById(R.id.next_bus_scheduled).isShown());
        assertTrue(row.findViewById(R.id.subsequent_bus_scheduled).isShown());
        assertTrue(row.findViewById(R.id.next_bus_feature).isShown());
        assertTrue(row.findViewById(R.id.next_bus_vehicle_type).isShown());
        controller.close();

        // These four preferences change the rows, so the screen is launched again to see their
        // effect.
        Preferences.setShowAbsoluteTimings(Harness.app(), true);
        Preferences.setShowThirdBusInBusArrival(Harness.app(), false);
        Preferences.setDenoteScheduledTimings(Harness.app(), false);
        Preferences.setShowShortTripServices(Harness.app(), false);
        launch("14141");
        // The expected text is the body's second bus time, formatted as HH:mm in the default time
        // zone; with the third bus hidden, it is the last of the two entries.
        String second = new JSONObject(relay.body).getJSONArray("Services").getJSONObject(0).getJSONObject("NextBus2").getString("EstimatedArrival");
        String at = new SimpleDateFormat("HH:mm").format(new Date(OffsetDateTime.parse(second).toInstant().toEpochMilli()));
        assertEquals(2, rows().get("2").size());
        assertEquals(at, rows().get("2").get(1));
        // With short-trip services off, 2A is expected to have no row at all.
        assertFalse(rows().containsKey("2A"));
        assertFalse(row("2").findViewById(R.id.subsequent_bus_scheduled).isShown());
    }

    @Test
    public void aLiveServiceNotListedAtTheStopGetsARowButNoInfo() {
        // Renaming service 2 to 56 gives a live service that the stop does not list. Its row shows
        // the 7 minutes, and 2 falls back to no estimate.
        relay.body = Harness.answer(7).replace("\"ServiceNo\":\"2\"", "\"ServiceNo\":\"56\"");
        launch("14141");

        assertEquals(List.of("7"), rows().get("56"));
        assertEquals(List.of(string(R.string.status_no_est)), rows().get("2"));
        tapPlate("56");
        // Tapping the plate should give a message built from msg_no_bus_info, with the service
        // number and the stop title.
        assertTrue(screen().contains(String.format(string(R.string.msg_no_bus_info), "56", "Cempaka Sq")));
    }

    @Test
    public void aBusOnTheServicesNextVisitShowsOnlyInThatVisitsRow() {
        // Loop service 7 calls at Blk 40 twice; its second bus comes on the second call.
        relay.body = Harness.answer(3, 20).replace("14141", "47111").replace("\"ServiceNo\":\"2\"", "\"ServiceNo\":\"7\"")
                .replace("62009", "47009").replaceFirst("(\"NextBus2\":\\{[^}]*\"VisitNumber\":\")1", "$12");
        // The body above moves the answer to stop 47111 and service 7. Its replaceFirst changes
        // the first NextBus2 VisitNumber from 1 to 2. With one capturing group, Java reads "$12"
        // as group 1 followed by a literal 2.
        launch("47111");

        Map<String, List<String>> rows = rows();
        // The rows are keyed "1st visit" and "2nd visit" because rows() keys each row by its first
        // text.
        assertEquals(List.of("7", "3"), rows.get("1st visit"));
        assertEquals(List.of("7", "20"), rows.get("2nd visit"));
    }

    // Job 2: manual refresh.

    @Test
    public void refreshButtonPullAndOptionRefreshTheTimings() throws Exception {
        launch("14141");
        // Each later request count is measured from this count, so the counts do not depend on the
        // requests made during launch.
        int requests = relay.answers.size();

        view(R.id.refresh_button).performClick();
        Harness.eventually(() -> assertEquals(requests + 1, relay.answers.size()));

        SwipeRefreshLayout spinner = view(R.id.bus_arrival_refresh_layout);
        // The pull is made only after the spinner from the button refresh has stopped, so it
        // counts as a new refresh.
        Harness.eventually(() -> assertFalse(spinner.isRefreshing()));
        Harness.pull(spinner);
        Harness.eventually(() -> assertEquals(requests + 2, relay.answers.size()));

        // With the refresh button hidden, the More options entry is the route left for a manual
        // refresh.
        Preferences.setShowRefreshButtonInArrival(Harness.app(), false);
        option(string(R.string.tooltip_refresh_timings));
        Harness.eventually(() -> assertEquals(requests + 3, relay.answers.size()));
    }

    // Job 3: locate.

    @Test
    public void locateButtonPicksTheNearestStopOrAsksForLocation() {
        // The start stop comes from the intent, not from the location. Only the locate click moves
        // to the stop nearest the new fix, 62009.
        Harness.setLocation(1.2968, 103.8236);
        launch("14141");
        moveTo(1.3025, 103.8839);

        view(R.id.locate_button).performClick();
        Harness.eventually(() -> assertEquals("62009", header().get(1)));

        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, a locate tap is expected to prompt for location services, not
        // to pick a stop.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Harness.settle(500);
        Harness.tap(view(R.id.locate_button));
        assertTrue(screen().contains(string(R.string.msg_prompt_enable_loc_services)));
    }

    // Job 4: opposite stop.

    @Test
    public void swipeOnTheStopPanelShowsTheOppositeStop() {
        launch("14141");

        // A 300 px horizontal drag on the stop panel switches to the opposite stop, and dragging
        // back returns to 14141.
        Harness.touch(view(R.id.bus_stop_display_inner_panel), 300, 0);
        assertEquals(List.of("Opp Cempaka Sq", "14149", "Cempaka Rd"), header());
        Harness.touch(view(R.id.bus_stop_display_inner_panel), -300, 0);
        assertEquals("14141", header().get(1));
    }

    @Test
    public void oppositeStopComesFromTheTableElseASnackbarSaysThereIsNone() {
        launch("14181");
        Harness.touch(view(R.id.bus_stop_display_inner_panel), 300, 0);
        assertEquals("14182", header().get(1));
        controller.close();

        // Stop 47009 has no opposite stop, so the swipe keeps it and a message says so.
        launch("47009");
        Harness.touch(view(R.id.bus_stop_display_inner_panel), 300, 0);
        assertEquals("47009", header().get(1));
        assertTrue(screen().contains(string(R.string.msg_no_opposite_bus_stop)));
    }

    // Job 5: choose a stop.

    @Test
    public void tapOnTheStopPanelOpensTheSelectionToPickAStop() throws Exception {
        launch("14141");

        // A touch with no movement counts as a tap and opens the search panel.
        Harness.touch(view(R.id.bus_stop_display_inner_panel), 0, 0);
        assertTrue(view(R.id.search_panel).isShown());
        EditText keywords = view(R.id.search_keywords);
        keywords.requestFocus();
        keywords.setText("Beting");
        // Waits a second so that the search typed into the field can run before the titles are
        // read.
        Harness.settle(1000);
        assertEquals(List.of("Beting Lib", "Beting Sq", "Opp Beting Lib", "Opp Beting Sq"), titles());
        Harness.click(view(R.id.search_result), "Opp Beting Lib");

        assertFalse(view(R.id.search_panel).isShown());
        assertEquals(List.of("Opp Beting Lib", "14182", "Beting St"), header());
        // The newly picked stop, 14182, is expected to be served only by 31.
        Harness.eventually(() -> assertEquals(Set.of("31"), rows().keySet()));
    }

    @Test
    public void theSelectionTabsListNearestRecentTerminalAndFavouriteStops() {
        // The fix is set before launch so that the nearest tab sorts the stops closest to it
        // first.
        Harness.setLocation(1.290783, 103.851795);
        launch("14141");
        Harness.touch(view(R.id.bus_stop_display_inner_panel), 0, 0);

        assertEquals(List.of("Opp Cempaka Sq", "Cempaka Sq"), titles().subList(0, 2));
        Harness.click(view(R.id.search_panel), string(R.string.tab_recent));
        assertEquals(List.of("Cempaka Sq"), titles());
        Harness.click(view(R.id.search_panel), string(R.string.tab_terminals));
        assertEquals(List.of("Bt Selasih Int", "Kembang Utara Int"), titles());
        Harness.click(view(R.id.search_panel), string(R.string.title_favorites));
        assertTrue(view(R.id.no_favorite_message).isShown());

        // Both the close button and Back should hide the panel without changing the shown stop.
        Harness.tap(view(R.id.close_button));
        assertFalse(view(R.id.search_panel).isShown());
        Harness.touch(view(R.id.bus_stop_display_inner_panel), 0, 0);
        activity.onBackPressed();
        Harness.settle(1000);
        assertFalse(view(R.id.search_panel).isShown());
        assertEquals("14141", header().get(1));
    }

    @Test
    public void theNearbyMapMarksTheStopsAndItsInfoWindowPicksOne() {
        Harness.setLocation(1.290783, 103.851795);
        launch("14141");
        Harness.touch(view(R.id.bus_stop_display_inner_panel), 0, 0);

        // The map is a child fragment of the arrival fragment.
        SupportMapFragment mapFragment = (SupportMapFragment) fragment().getChildFragmentManager().findFragmentById(R.id.map);
        GoogleMap map = Harness.map(mapFragment);
        // Stop markers carry their BusStop as tag, and the user's marker carries the
        // msg_you_are_here string as tag.
        Marker marker = map.getMarkers().stream().filter(m -> m.getTag() instanceof BusStop
                && "14149".equals(((BusStop) m.getTag()).getBusStopId())).findFirst().get();
        assertTrue(map.getMarkers().stream().anyMatch(m -> string(R.string.msg_you_are_here).equals(m.getTag())));
        map.performMarkerClick(marker);
        Harness.settle(500);
        ViewGroup mapView = (ViewGroup) mapFragment.getView();
        // After the marker click, the test takes the map view's last child as the info window and
        // taps it to pick 14149.
        Harness.tap(mapView.getChildAt(mapView.getChildCount() - 1));

        assertFalse(view(R.id.search_panel).isShown());
        assertEquals("14149", header().get(1));
    }

    @Test
    public void searchFindsStopsByIdOrRoadAndServicesThatLeadToTheGuide() {
        launch("14141");
        Harness.touch(view(R.id.bus_stop_display_inner_panel), 0, 0);
        EditText keywords = view(R.id.search_keywords);
        keywords.requestFocus();
        // "6201" matches stops by id, and "Kembang Utara Ave 3" matches them by road. "2" also
        // lists services, and clicking 2A opens the bus guide.
        search("6201");
        assertEquals(List.of("Blk 110", "Opp Blk 110"), titles());
        search("Kembang Utara Ave 3");
        assertEquals(List.of("Kembang Utara Stn", "Opp Kembang Utara Stn"), titles());
        search("2");
        Harness.click(view(R.id.search_result), "2A");

        assertTrue(activity.getBusGuideFragment().isVisible());
        assertTrue(Harness.texts(activity.getBusGuideFragment().getView()).contains("2A"));
    }

    @Test
    public void searchLeavesServicesOutWhenItsSettingIsOff() {
        // With service search off, "2" still finds stops such as Blk 23 but no 2A entry.
        Preferences.setSearchBusServicesInBusArrival(Harness.app(), false);
        launch("14141");
        Harness.touch(view(R.id.bus_stop_display_inner_panel), 0, 0);
        view(R.id.search_keywords).requestFocus();
        search("2");

        assertEquals(null, Harness.find(view(R.id.search_result), "2A"));
        assertTrue(titles().contains("Blk 23"));
    }

    // Job 6: favourite the stop.

    @Test
    public void theStarAddsRenamesAndRemovesTheStopsFavourite() {
        launch("14141");

        // The first tap on the star opens the add dialog. After a favourite exists, the same
        // dialog offers update and delete instead.
        Harness.tap(view(R.id.favorite));
        assertEquals(string(R.string.title_add_favorite), ((TextView) Harness.dialog().findViewById(R.id.title)).getText().toString());
        ((EditText) Harness.dialog().findViewById(R.id.edit_title)).setText("Home");
        Harness.tap(Harness.dialog().findViewById(R.id.add_button));
        assertEquals(List.of("Home", "14141", "Cempaka Rd"), header());
        assertEquals(R.drawable.favorite, shadowOf(view(R.id.favorite).getBackground()).getCreatedFromResId());
        assertEquals("Home", Preferences.getFavorite(activity, "14141").getTitle());

        Harness.tap(view(R.id.favorite));
        // Update stays disabled until the title text changes.
        assertFalse(Harness.dialog().findViewById(R.id.update_button).isEnabled());
        ((EditText) Harness.dialog().findViewById(R.id.edit_title)).setText("Work");
        Harness.tap(Harness.dialog().findViewById(R.id.update_button));
        assertEquals("Work", header().get(0));

        Harness.tap(view(R.id.favorite));
        Harness.tap(Harness.dialog().findViewById(R.id.delete_button));
        assertEquals("Cempaka Sq", header().get(0));
        assertEquals(R.drawable.no_favorite, shadowOf(view(R.id.favorite).getBackground()).getCreatedFromResId());
        assertEquals(null, Preferences.getFavorite(activity, "14141"));
    }

    // Job 7: service filter.

    @Test
    public void selectedServicesAreStoredAndFilterTheStop() {
        launch("14141");

        // The first five dialog texts are the stop title, then the services in the order the
        // dialog lists them.
        option(string(R.string.action_select_services));
        assertEquals(List.of("Cempaka Sq", "2", "2A", "12", "25"), Harness.texts(Harness.dialog()).subList(0, 5));
        Harness.click(Harness.dialog(), "25");
        Harness.click(Harness.dialog(), "Apply");
        assertEquals(List.of("25"), Preferences.getFavoriteBusStopServiceNumbers(activity, "14141"));
        // After filtering, the list shows the chosen service plus an extra "show all services »"
        // row.
        assertEquals(Set.of("25", string(R.string.action_show_all_services) + " »"), rows().keySet());

        // The filter button toggles between all services and the stored selection.
        Harness.tap(view(R.id.filter_button));
        assertEquals(Set.of("2", "2A", "12", "25", "31"), rows().keySet());
        Harness.tap(view(R.id.filter_button));
        assertTrue(rows().containsKey("25") && !rows().containsKey("2"));
    }

    // Job 8: list and queue views.

    @Test
    public void viewButtonShowsTheQueueWithTheNonOperatingServicesGrid() {
        // With two buses for service 2 only, the queue is expected to list a number and minutes
        // per bus, then a grid of the services with no buses.
        relay.body = Harness.answer(3, 9);
        launch("14141");

        Harness.tap(view(R.id.view_button));
        ListView list = view(R.id.bus_arrival);
        assertTrue(list.getAdapter() instanceof BusArrivalQueueAdapter);
        List<String> queue = Harness.texts(list);
        assertEquals(List.of("2", "3 min", "2", "9 min", string(R.string.msg_non_operating_services), "2A", "12", "25", "31"), queue);

        // Clicking a non-operating service opens the BusServiceInfoDialog fragment, which names
        // the stop and a terminal.
        Harness.click(list, "12");
        List<String> info = Harness.texts(serviceInfo());
        assertTrue(info.toString(), info.containsAll(List.of("12", "Cempaka Sq", "Bt Selasih Int")));
    }

    @Test
    public void theStartupSettingSwipeAndOptionsSwitchTheView() {
        // Queue view at start, swipe switching on and the view button hidden, so only the swipe
        // and the option can switch views.
        Preferences.setStartupBusArrivalView(Harness.app(), "queue");
        Preferences.setSwitchArrivalViewBySwipe(Harness.app(), true);
        Preferences.setShowViewButtonInArrival(Harness.app(), false);
        launch("14141");
        ListView list = view(R.id.bus_arrival);
        assertTrue(list.getAdapter() instanceof BusArrivalQueueAdapter);

        Harness.touch(list, -300, 0);
        assertTrue(list.getAdapter() instanceof BusArrivalListAdapter);
        option(string(R.string.action_switch_queue_view));
        assertTrue(list.getAdapter() instanceof BusArrivalQueueAdapter);
    }

    // Job 9: more options.

    @Test
    public void moreOptionsOpenTheirActions() {
        // The startup screen starts as favorites, so the "set as home screen" option has a change
        // to show.
        Preferences.setStartupScreen(Harness.app(), "favorites");
        launch("14141");

        option(string(R.string.action_view_services_by_road_index));
        Harness.click(Harness.dialog(), "C");
        Harness.click(Harness.dialog(), "Cempaka Rd");
        Harness.click(Harness.dialog(), "25");
        assertTrue(Harness.texts(serviceInfo()).containsAll(List.of("25", "Cempaka Sq", "Beting Lib")));
        serviceInfoDialog().dismiss();
        // Closes the road index dialog left beneath the service info.
        ShadowDialog.getLatestDialog().dismiss();

        option(string(R.string.action_street_view));
        assertEquals("google.streetview", shadowOf(activity).getNextStartedActivity().getData().getScheme());
        option(string(R.string.action_navigate_to_bus_stop));
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("1.291"));
        option(string(R.string.action_add_to_journey));
        assertTrue(Harness.texts(Harness.dialog()).contains(string(R.string.title_going_home)));
        ShadowDialog.getLatestDialog().dismiss();
        option(string(R.string.action_legend));
        assertTrue(ShadowDialog.getLatestDialog() instanceof LegendDialog);
        ShadowDialog.getLatestDialog().dismiss();
        option(string(R.string.action_select_buttons));
        assertTrue(ShadowDialog.getLatestDialog() instanceof SelectButtonsDialog);
        ShadowDialog.getLatestDialog().dismiss();
        option(string(R.string.menu_set_as_home_screen));
        assertEquals("bus_arrival", Preferences.getStartupScreen(activity));
        option(string(R.string.action_cancel));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void addToJourneyStartsANewJourneyWhenEveryJourneyHasTheStop() {
        // Once every stored journey holds 14141, add-to-journey is expected to go straight to
        // AddJourneyDialog.
        for (Journey journey : Journey.getJourneys(Harness.app())) {
            journey.addBusStop("14141");
            Journey.updateJourney(Harness.app(), journey);
        }
        launch("14141");

        option(string(R.string.action_add_to_journey));
        assertTrue(ShadowDialog.getLatestDialog() instanceof AddJourneyDialog);
    }

    // Job 11: warnings.

    @Test
    public void theOfflineBannerAndTheLocationOffLinkOpenSettings() {
        launch("14141");
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // A pause and resume makes the fragment run its resume path again, now with no active
        // network.
        controller.pause().resume();
        Harness.settle(500);
        Harness.click(fragment().getView(), string(R.string.msg_no_network));
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Harness.touch(view(R.id.bus_stop_display_inner_panel), 0, 0);
        TextView message = view(R.id.no_loc_service_message);
        assertTrue(message.isShown());
        ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class)[0].onClick(message);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}

/**
 * The app started on the bus arrival screen, with its arrival requests going through a relay to
 * the arrival stand-in, and the helpers that look at and touch its views.
 */
abstract class ArrivalScreen {
    /**
     * launch() builds its stop intents with this literal action.
     */
    static final String VIEW_BUS_ARRIVAL = "com.lorvavex.singbus.intent.action.VIEW_BUS_ARRIVAL";

    /**
     * Public because JUnit only applies rules declared as public fields.
     */
    @Rule
    public final Harness.NewInstall newInstall = new Harness.NewInstall();
    /**
     * Set by each launch() and read by every helper, so a helper must not be called before launch.
     */
    ActivityController<SingBusActivity> controller;
    SingBusActivity activity;
    Harness.Relay relay;

    @Before
    public void setUp() throws Exception {
        // A new relay for each test, with its own recorded answers, status and body; tearDown
        // removes it.
        relay = new Harness.Relay();
    }

    @After
    public void tearDown() {
        relay.remove();
    }

    /** Starts the app (on a stop's arrivals if given) and waits for the stop's arrivals. */
    void launch(String... stopId) {
        // Only the first argument is used; with no argument the app starts from a plain intent.
        controller = Harness.launch(stopId.length == 0 ? Harness.intent(null)
                : Harness.intent(VIEW_BUS_ARRIVAL, "busStopId", stopId[0]));
        activity = controller.get();
        // Returns early when the screen has no stop, as when location tracking has no fix yet, and
        // otherwise waits up to 20 s for loaded().
        Harness.waitUntil(() -> fragment().getBusStop() == null || loaded(), 20000);
    }

    /** Every row of the arrival list shows timings or a message; the queue view shows rows. */
    boolean loaded() {
        // In the queue view any child counts as loaded. In the list view every row needs at least
        // one text after its plate.
        ListView list = view(R.id.bus_arrival);
        if (list.getAdapter() instanceof BusArrivalQueueAdapter) return list.getChildCount() > 0;
        Map<String, List<String>> rows = rows();
        return !rows.isEmpty() && rows.values().stream().noneMatch(List::isEmpty);
    }

    /** Starts from the launcher on a device with location on, which then gets a fix. */
    void launchWithFix(double latitude, double longitude) {
        // The location is set before launch, so the device has it at start. It is set again after,
        // so the running app gets a fix; the second wait then needs a stop.
        Harness.setLocation(latitude, longitude);
        launch();
        Harness.setLocation(latitude, longitude);
        Harness.waitUntil(() -> fragment().getBusStop() != null && loaded(), 20000);
    }

    /** The device moves and gets a fix there, after the 5 s the app asks between updates. */
    static void moveTo(double latitude, double longitude) {
        // Passes 5000 ms to Harness.moveTo, the wait between updates that the app asks for.
        Harness.moveTo(latitude, longitude, 5000);
    }

    BusArrivalFragment fragment() {
        return activity.getBusArrivalFragment();
    }

    <T extends View> T view(int id) {
        return fragment().getView().findViewById(id);
    }

    /** The stop panel's title, id and road. */
    List<String> header() {
        return Harness.texts(view(R.id.bus_stop_display_inner_panel));
    }

    /** The texts of each row of the arrival list, keyed by its first text (the plate). */
    Map<String, List<String>> rows() {
        // Rows with no text are skipped, and a repeated plate keeps the last row because put
        // overwrites. Only rows present as ListView children are read.
        Map<String, List<String>> rows = new HashMap<>();
        ListView list = view(R.id.bus_arrival);
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = Harness.texts(list.getChildAt(i));
            if (!texts.isEmpty()) rows.put(texts.get(0), texts.subList(1, texts.size()));
        }
        return rows;
    }

    /** The arrival list's row of the given plate. */
    View row(String plate) {
        ListView list = view(R.id.bus_arrival);
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = Harness.texts(list.getChildAt(i));
            if (!texts.isEmpty() && texts.get(0).equals(plate)) return list.getChildAt(i);
        }
        return null;
    }

    /** Taps the plate of the given service's row in the arrival list. */
    void tapPlate(String service) {
        Harness.tap(row(service).findViewById(R.id.service_number));
    }

    List<String> screen() {
        return Harness.texts(activity.getWindow().getDecorView());
    }

    /**
     * Opens the More menu and then clicks the entry with the given text in the newest dialog.
     */
    void option(String text) {
        Harness.tap(view(R.id.more_button));
        Harness.click(Harness.dialog(), text);
    }

    DialogFragment serviceInfoDialog() {
        // Looks up the service info dialog by its fragment tag.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("BusServiceInfoDialog");
    }

    View serviceInfo() {
        return serviceInfoDialog().getDialog().getWindow().getDecorView();
    }

    /**
     * Compares shown minutes with the answer, reading "Arr" as 0. For example, an answer of [5,
     * 12] passes with ["4", "13"] but fails with ["5", "10"]. An empty answer must show only the
     * no-estimate text.
     */
    static void assertTimings(List<Long> answer, List<String> shown) {
        if (answer.isEmpty()) {
            assertEquals(List.of(string(R.string.status_no_est)), shown);
            return;
        }
        assertEquals(answer.size(), shown.size());
        for (int i = 0; i < answer.size(); i++) {
            long minutes = "Arr".equals(shown.get(i)) ? 0 : Long.parseLong(shown.get(i));
            assertTrue(shown + " for " + answer, Math.abs(minutes - answer.get(i)) <= 1);
        }
    }

    /** The stop titles listed in the selection view. */
    List<String> titles() {
        // Only children with a bus_stop_title view are counted, so service results such as 2A are
        // left out.
        List<String> titles = new ArrayList<>();
        ListView list = view(R.id.search_result);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.bus_stop_title);
            if (title != null) titles.add(title.getText().toString());
        }
        return titles;
    }

    /**
     * Sets the text and waits a second for the results to refresh; the field needs focus first, as
     * the callers give it.
     */
    void search(String keywords) {
        ((EditText) view(R.id.search_keywords)).setText(keywords);
        Harness.settle(1000);
    }
}
