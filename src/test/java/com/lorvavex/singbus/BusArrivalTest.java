package com.lorvavex.singbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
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
import com.lorvavex.singbus.domain.Favorite;
import com.lorvavex.singbus.domain.Journey;
import com.lorvavex.singbus.domain.NavigationHistory;
import com.lorvavex.singbus.domain.preference.Preferences;
import com.lorvavex.singbus.fragments.BusArrivalFragment;
import com.lorvavex.singbus.util.DBHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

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
        assertEquals(Set.of("2", "2A", "12", "31"), answer.keySet());
        Map<String, List<String>> rows = rows();
        assertEquals(answer.keySet(), rows.keySet());
        answer.forEach((service, minutes) -> assertTimings(minutes, rows.get(service)));

        int requests = relay.answers.size();
        eventually(() -> assertEquals(requests + 1, relay.answers.size()));
        Harness.settle(500);
        Map<String, List<Long>> next = relay.lastAnswer();
        next.forEach((service, minutes) -> assertTimings(minutes, rows().get(service)));
    }

    @Test
    public void theTrackingModelChoosesTheStopShownAtTheStart() {
        Preferences.setLocationTrackingEnabled(Harness.app(), false);
        Preferences.setPreviousBusStopId(Harness.app(), "62009");
        launch();
        assertEquals("62009", header().get(1));
        controller.pause().stop().destroy();

        Preferences.setLocationTrackingEnabled(Harness.app(), true);
        launchWithFix(1.2968, 103.8236);
        assertEquals("47009", header().get(1));
        controller.pause().stop().destroy();

        Favorite favorite = new Favorite();
        favorite.setBusStopID("14141");
        favorite.setTitle("Home");
        Preferences.addFavorite(Harness.app(), favorite);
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
        eventually(() -> assertEquals("62009", header().get(1)));

        view(R.id.locate_button).performClick();
        moveTo(1.2911, 103.8516);
        assertEquals("62009", header().get(1));

        view(R.id.locate_button).performClick();
        eventually(() -> assertEquals("14141", header().get(1)));
    }

    @Test
    public void failedAnswersShowNetworkAndServerErrors() {
        relay.status = 0;
        launch("14141");
        assertEquals(List.of(string(R.string.status_network_error)), rows().get("31"));

        relay.status = 500;
        view(R.id.refresh_button).performClick();
        eventually(() -> assertEquals(List.of(string(R.string.status_server_error)), rows().get("31")));
    }

    @Test
    public void timingPreferencesShapeTheRows() throws Exception {
        relay.body = answer(0, 5, 12);
        launch("14141");
        assertEquals(List.of("Arr", "5", "12"), rows().get("2"));
        assertEquals(List.of(string(R.string.status_no_est)), rows().get("31"));
        View row = row("2");
        assertFalse(row.findViewById(R.id.next_bus_scheduled).isShown());
        assertTrue(row.findViewById(R.id.subsequent_bus_scheduled).isShown());
        assertTrue(row.findViewById(R.id.next_bus_feature).isShown());
        assertTrue(row.findViewById(R.id.next_bus_vehicle_type).isShown());
        controller.pause().stop().destroy();

        Preferences.setShowAbsoluteTimings(Harness.app(), true);
        Preferences.setShowThirdBusInBusArrival(Harness.app(), false);
        Preferences.setDenoteScheduledTimings(Harness.app(), false);
        Preferences.setShowShortTripServices(Harness.app(), false);
        launch("14141");
        String second = new JSONObject(relay.body).getJSONArray("Services").getJSONObject(0).getJSONObject("NextBus2").getString("EstimatedArrival");
        String at = new SimpleDateFormat("HH:mm").format(new Date(OffsetDateTime.parse(second).toInstant().toEpochMilli()));
        assertEquals(2, rows().get("2").size());
        assertEquals(at, rows().get("2").get(1));
        assertFalse(rows().containsKey("2A"));
        assertFalse(row("2").findViewById(R.id.subsequent_bus_scheduled).isShown());
    }

    @Test
    public void aLiveServiceNotListedAtTheStopGetsARowButNoInfo() {
        relay.body = answer(7).replace("\"ServiceNo\":\"2\"", "\"ServiceNo\":\"56\"");
        launch("14141");

        assertEquals(List.of("7"), rows().get("56"));
        assertEquals(List.of(string(R.string.status_no_est)), rows().get("2"));
        tapPlate("56");
        assertTrue(screen().contains(String.format(string(R.string.msg_no_bus_info), "56", "Cempaka Sq")));
    }

    // Job 2: manual refresh.

    @Test
    public void refreshButtonPullAndOptionRefreshTheTimings() throws Exception {
        launch("14141");
        int requests = relay.answers.size();

        view(R.id.refresh_button).performClick();
        eventually(() -> assertEquals(requests + 1, relay.answers.size()));

        SwipeRefreshLayout spinner = view(R.id.bus_arrival_refresh_layout);
        eventually(() -> assertFalse(spinner.isRefreshing()));
        touch(view(R.id.bus_arrival), 0, 500);
        endSpinnerAnimation(spinner);
        eventually(() -> assertEquals(requests + 2, relay.answers.size()));

        Preferences.setShowRefreshButtonInArrival(Harness.app(), false);
        option(string(R.string.tooltip_refresh_timings));
        eventually(() -> assertEquals(requests + 3, relay.answers.size()));
    }

    // Job 3: locate.

    @Test
    public void locateButtonPicksTheNearestStopOrAsksForLocation() {
        Harness.setLocation(1.2968, 103.8236);
        launch("14141");
        moveTo(1.3025, 103.8839);

        view(R.id.locate_button).performClick();
        eventually(() -> assertEquals("62009", header().get(1)));

        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Harness.settle(500);
        view(R.id.locate_button).performClick();
        Harness.settle(1000);
        assertTrue(screen().contains(string(R.string.msg_prompt_enable_loc_services)));
    }

    // Job 4: opposite stop.

    @Test
    public void swipeOnTheStopPanelShowsTheOppositeStop() {
        launch("14141");

        touch(view(R.id.bus_stop_display_inner_panel), 300, 0);
        assertEquals(List.of("Opp Cempaka Sq", "14149", "Cempaka Rd"), header());
        touch(view(R.id.bus_stop_display_inner_panel), -300, 0);
        assertEquals("14141", header().get(1));
    }

    @Test
    public void oppositeStopComesFromTheTableElseASnackbarSaysThereIsNone() {
        launch("14181");
        touch(view(R.id.bus_stop_display_inner_panel), 300, 0);
        assertEquals("14182", header().get(1));
        controller.pause().stop().destroy();

        launch("47009");
        touch(view(R.id.bus_stop_display_inner_panel), 300, 0);
        assertEquals("47009", header().get(1));
        assertTrue(screen().contains(string(R.string.msg_no_opposite_bus_stop)));
    }

    // Job 5: choose a stop.

    @Test
    public void tapOnTheStopPanelOpensTheSelectionToPickAStop() throws Exception {
        launch("14141");

        touch(view(R.id.bus_stop_display_inner_panel), 0, 0);
        assertTrue(view(R.id.search_panel).isShown());
        EditText keywords = view(R.id.search_keywords);
        keywords.requestFocus();
        keywords.setText("Beting");
        Harness.settle(1000);
        assertEquals(List.of("Beting Lib", "Beting Sq", "Opp Beting Lib", "Opp Beting Sq"), titles());
        click(view(R.id.search_result), "Opp Beting Lib");

        assertFalse(view(R.id.search_panel).isShown());
        assertEquals(List.of("Opp Beting Lib", "14182", "Beting St"), header());
        eventually(() -> assertEquals(Set.of("31"), rows().keySet()));
    }

    @Test
    public void theSelectionTabsListNearestRecentTerminalAndFavouriteStops() {
        Harness.setLocation(1.290783, 103.851795);
        launch("14141");
        touch(view(R.id.bus_stop_display_inner_panel), 0, 0);

        assertEquals(List.of("Opp Cempaka Sq", "Cempaka Sq"), titles().subList(0, 2));
        click(view(R.id.search_panel), string(R.string.tab_recent));
        assertEquals(List.of("Cempaka Sq"), titles());
        click(view(R.id.search_panel), string(R.string.tab_terminals));
        assertEquals(List.of("Bt Selasih Int", "Kembang Utara Int"), titles());
        click(view(R.id.search_panel), string(R.string.title_favorites));
        assertTrue(view(R.id.no_favorite_message).isShown());

        view(R.id.close_button).performClick();
        Harness.settle(1000);
        assertFalse(view(R.id.search_panel).isShown());
        touch(view(R.id.bus_stop_display_inner_panel), 0, 0);
        activity.onBackPressed();
        Harness.settle(1000);
        assertFalse(view(R.id.search_panel).isShown());
        assertEquals("14141", header().get(1));
    }

    @Test
    public void theNearbyMapMarksTheStopsAndItsInfoWindowPicksOne() {
        Harness.setLocation(1.290783, 103.851795);
        launch("14141");
        touch(view(R.id.bus_stop_display_inner_panel), 0, 0);

        SupportMapFragment mapFragment = (SupportMapFragment) fragment().getChildFragmentManager().findFragmentById(R.id.map);
        GoogleMap map = map(mapFragment);
        Marker marker = map.getMarkers().stream().filter(m -> m.getTag() instanceof BusStop
                && "14149".equals(((BusStop) m.getTag()).getBusStopId())).findFirst().get();
        assertTrue(map.getMarkers().stream().anyMatch(m -> string(R.string.msg_you_are_here).equals(m.getTag())));
        map.performMarkerClick(marker);
        Harness.settle(500);
        ViewGroup mapView = (ViewGroup) mapFragment.getView();
        mapView.getChildAt(mapView.getChildCount() - 1).performClick();
        Harness.settle(1000);

        assertFalse(view(R.id.search_panel).isShown());
        assertEquals("14149", header().get(1));
    }

    @Test
    public void searchFindsStopsByIdOrRoadAndServicesThatLeadToTheGuide() {
        launch("14141");
        touch(view(R.id.bus_stop_display_inner_panel), 0, 0);
        EditText keywords = view(R.id.search_keywords);
        keywords.requestFocus();
        search("6201");
        assertEquals(List.of("Blk 110", "Opp Blk 110"), titles());
        search("Kembang Utara Ave 3");
        assertEquals(List.of("Kembang Utara Stn", "Opp Kembang Utara Stn"), titles());
        search("2");
        click(view(R.id.search_result), "2A");

        assertTrue(activity.getBusGuideFragment().isVisible());
        assertTrue(Harness.texts(activity.getBusGuideFragment().getView()).contains("2A"));
    }

    @Test
    public void searchLeavesServicesOutWhenItsSettingIsOff() {
        Preferences.setSearchBusServicesInBusArrival(Harness.app(), false);
        launch("14141");
        touch(view(R.id.bus_stop_display_inner_panel), 0, 0);
        view(R.id.search_keywords).requestFocus();
        search("2");

        assertEquals(null, find(view(R.id.search_result), "2A"));
        assertTrue(titles().contains("Blk 23"));
    }

    // Job 6: favourite the stop.

    @Test
    public void theStarAddsRenamesAndRemovesTheStopsFavourite() {
        launch("14141");

        view(R.id.favorite).performClick();
        Harness.settle(500);
        assertEquals(string(R.string.title_add_favorite), ((TextView) dialog().findViewById(R.id.title)).getText().toString());
        ((EditText) dialog().findViewById(R.id.edit_title)).setText("Home");
        dialog().findViewById(R.id.add_button).performClick();
        Harness.settle(500);
        assertEquals(List.of("Home", "14141", "Cempaka Rd"), header());
        assertEquals(R.drawable.favorite, shadowOf(view(R.id.favorite).getBackground()).getCreatedFromResId());
        assertEquals("Home", Preferences.getFavorite(activity, "14141").getTitle());

        view(R.id.favorite).performClick();
        Harness.settle(500);
        assertFalse(dialog().findViewById(R.id.update_button).isEnabled());
        ((EditText) dialog().findViewById(R.id.edit_title)).setText("Work");
        dialog().findViewById(R.id.update_button).performClick();
        Harness.settle(500);
        assertEquals("Work", header().get(0));

        view(R.id.favorite).performClick();
        Harness.settle(500);
        dialog().findViewById(R.id.delete_button).performClick();
        Harness.settle(500);
        assertEquals("Cempaka Sq", header().get(0));
        assertEquals(R.drawable.no_favorite, shadowOf(view(R.id.favorite).getBackground()).getCreatedFromResId());
        assertEquals(null, Preferences.getFavorite(activity, "14141"));
    }

    // Job 7: service filter.

    @Test
    public void selectedServicesAreStoredAndFilterTheStop() {
        launch("14141");

        option(string(R.string.action_select_services));
        assertEquals(List.of("Cempaka Sq", "2", "2A", "12", "31"), Harness.texts(dialog()).subList(0, 5));
        click(dialog(), "31");
        click(dialog(), "Apply");
        assertEquals(List.of("31"), Preferences.getFavoriteBusStopServiceNumbers(activity, "14141"));
        assertEquals(Set.of("31", string(R.string.action_show_all_services) + " »"), rows().keySet());

        view(R.id.filter_button).performClick();
        Harness.settle(500);
        assertEquals(Set.of("2", "2A", "12", "31"), rows().keySet());
        view(R.id.filter_button).performClick();
        Harness.settle(500);
        assertTrue(rows().containsKey("31") && !rows().containsKey("2"));
    }

    // Job 8: list and queue views.

    @Test
    public void viewButtonShowsTheQueueWithTheNonOperatingServicesGrid() {
        relay.body = answer(3, 9);
        launch("14141");

        view(R.id.view_button).performClick();
        Harness.settle(1000);
        ListView list = view(R.id.bus_arrival);
        assertTrue(list.getAdapter() instanceof BusArrivalQueueAdapter);
        List<String> queue = Harness.texts(list);
        assertEquals(List.of("2", "3 min", "2", "9 min", string(R.string.msg_non_operating_services), "2A", "12", "31"), queue);

        click(list, "12");
        List<String> info = Harness.texts(serviceInfo());
        assertTrue(info.toString(), info.containsAll(List.of("12", "Cempaka Sq", "Bt Selasih Int")));
    }

    @Test
    public void theStartupSettingSwipeAndOptionsSwitchTheView() {
        Preferences.setStartupBusArrivalView(Harness.app(), "queue");
        Preferences.setSwitchArrivalViewBySwipe(Harness.app(), true);
        Preferences.setShowViewButtonInArrival(Harness.app(), false);
        launch("14141");
        ListView list = view(R.id.bus_arrival);
        assertTrue(list.getAdapter() instanceof BusArrivalQueueAdapter);

        touch(list, -300, 0);
        assertTrue(list.getAdapter() instanceof BusArrivalListAdapter);
        option(string(R.string.action_switch_queue_view));
        assertTrue(list.getAdapter() instanceof BusArrivalQueueAdapter);
    }

    // Job 9: more options.

    @Test
    public void moreOptionsOpenTheirActions() {
        Preferences.setStartupScreen(Harness.app(), "favorites");
        launch("14141");

        option(string(R.string.action_view_services_by_road_index));
        click(dialog(), "C");
        click(dialog(), "Cempaka Rd");
        click(dialog(), "31");
        assertTrue(Harness.texts(serviceInfo()).containsAll(List.of("31", "Cempaka Sq", "Opp Beting Lib")));
        serviceInfoDialog().dismiss();
        ShadowDialog.getLatestDialog().dismiss();

        option(string(R.string.action_street_view));
        assertEquals("google.streetview", shadowOf(activity).getNextStartedActivity().getData().getScheme());
        option(string(R.string.action_navigate_to_bus_stop));
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("1.291"));
        option(string(R.string.action_add_to_journey));
        assertTrue(Harness.texts(dialog()).contains(string(R.string.title_going_home)));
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
        controller.pause().resume();
        Harness.settle(500);
        click(fragment().getView(), string(R.string.msg_no_network));
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        touch(view(R.id.bus_stop_display_inner_panel), 0, 0);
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
    static final String VIEW_BUS_ARRIVAL = "com.lorvavex.singbus.intent.action.VIEW_BUS_ARRIVAL";

    ActivityController<SingBusActivity> controller;
    SingBusActivity activity;
    Relay relay;
    private ProxySelector proxySelector;

    @Before
    public void setUp() throws Exception {
        resetPreferenceDatabase();
        relay = new Relay();
        proxySelector = ProxySelector.getDefault();
        ProxySelector.setDefault(relay);
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        ProxySelector.setDefault(proxySelector);
        relay.server.stop(0);
        NavigationHistory.clear();
        resetPreferenceDatabase();
    }

    /** DBHelper keeps the preference database open for the process: each test gets a new one. */
    static void resetPreferenceDatabase() throws Exception {
        Field field = DBHelper.class.getDeclaredField("preferenceDatabase");
        field.setAccessible(true);
        SQLiteDatabase db = (SQLiteDatabase) field.get(null);
        if (db != null) db.close();
        field.set(null, null);
    }

    /**
     * An HTTP proxy that the app's arrival requests go through. It passes them on to the stand-in
     * and keeps each answer with its time, or answers with its own body, a status, or a dropped
     * connection.
     */
    static final class Relay extends ProxySelector implements HttpHandler {
        final HttpServer server;
        final List<String> answers = new CopyOnWriteArrayList<>();
        final List<Long> times = new CopyOnWriteArrayList<>();
        /** 200 answers, 0 drops the connection, any other is sent as the status. */
        volatile int status = 200;
        /** Sent instead of the stand-in's answer when set. */
        volatile String body;

        Relay() throws IOException {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", this);
            server.start();
        }

        @Override
        public List<Proxy> select(URI uri) {
            boolean arrivals = "http".equals(uri.getScheme()) && uri.getPath().contains("BusArrival");
            return List.of(arrivals ? new Proxy(Proxy.Type.HTTP, server.getAddress()) : Proxy.NO_PROXY);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException ex) {
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            if (status != 200) {
                if (status != 0) exchange.sendResponseHeaders(status, -1);
                exchange.close();
                return;
            }
            String answer = body;
            if (answer == null) {
                HttpURLConnection stand = (HttpURLConnection) exchange.getRequestURI().toURL().openConnection(Proxy.NO_PROXY);
                stand.setRequestProperty("AccountKey", exchange.getRequestHeaders().getFirst("AccountKey"));
                try (InputStream in = stand.getInputStream()) {
                    answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            times.add(System.currentTimeMillis());
            answers.add(answer);
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        }

        /** Minutes to each bus of the last answer (for the given stop), by service. */
        Map<String, List<Long>> lastAnswer(String... stopId) throws Exception {
            int last = answers.size() - 1;
            while (stopId.length > 0 && !new JSONObject(answers.get(last)).getString("BusStopCode").equals(stopId[0])) last--;
            Map<String, List<Long>> answer = new HashMap<>();
            JSONArray services = new JSONObject(answers.get(last)).getJSONArray("Services");
            for (int i = 0; i < services.length(); i++) {
                JSONObject service = services.getJSONObject(i);
                List<Long> minutes = new ArrayList<>();
                for (String bus : new String[] {"NextBus", "NextBus2", "NextBus3"}) {
                    String at = service.getJSONObject(bus).getString("EstimatedArrival");
                    if (!at.isEmpty()) {
                        minutes.add((OffsetDateTime.parse(at).toInstant().toEpochMilli() - times.get(last)) / 60000);
                    }
                }
                answer.put(service.getString("ServiceNo"), minutes);
            }
            return answer;
        }
    }

    /**
     * An answer for stop 14141 with service 2's buses in the given minutes (and a half): the first
     * on its way at Teluk Gate, the others not yet left (scheduled), none wheelchair accessible.
     */
    static String answer(int... minutes) {
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.ofHours(8));
        StringBuilder service = new StringBuilder("{\"ServiceNo\":\"2\",\"Operator\":\"SBST\"");
        for (int i = 0; i < 3; i++) {
            String at = i < minutes.length ? format.format(now.plusSeconds(minutes[i] * 60L + 30)) : "";
            service.append(",\"NextBus").append(i == 0 ? "" : String.valueOf(i + 1)).append("\":{\"OriginCode\":\"62009\",")
                    .append("\"DestinationCode\":\"47009\",\"EstimatedArrival\":\"").append(at).append("\",")
                    .append(i == 0 ? "\"Latitude\":\"1.293\",\"Longitude\":\"103.859\"" : "\"Latitude\":\"0.0\",\"Longitude\":\"0.0\"")
                    .append(",\"VisitNumber\":\"1\",\"Load\":\"LSD\",\"Feature\":\"\",\"Type\":\"DD\",\"Monitored\":")
                    .append(i == 0 ? 1 : 0).append("}");
        }
        return "{\"BusStopCode\":\"14141\",\"Services\":[" + service + "}]}";
    }

    /** Starts the app (on a stop's arrivals if given) and waits for the stop's arrivals. */
    void launch(String... stopId) {
        controller = Harness.launch(stopId.length == 0 ? Harness.intent(null)
                : Harness.intent(VIEW_BUS_ARRIVAL, "busStopId", stopId[0]));
        activity = controller.get();
        Harness.waitUntil(() -> fragment().getBusStop() == null || loaded(), 20000);
    }

    /** Every row of the arrival list shows timings or a message. */
    boolean loaded() {
        Map<String, List<String>> rows = rows();
        return !rows.isEmpty() && rows.values().stream().noneMatch(List::isEmpty);
    }

    /** Runs the assertion until it holds, while the app works, for up to 15 s. */
    static void eventually(Runnable assertion) {
        for (long waited = 0; ; waited += 100) {
            try {
                assertion.run();
                return;
            } catch (AssertionError | RuntimeException e) {
                if (waited > 15000) throw e;
            }
            Harness.settle(100);
        }
    }

    /** Starts from the launcher on a device with location on, which then gets a fix. */
    void launchWithFix(double latitude, double longitude) {
        Harness.setLocation(latitude, longitude);
        launch();
        Harness.setLocation(latitude, longitude);
        Harness.waitUntil(() -> fragment().getBusStop() != null && loaded(), 20000);
    }

    /** The device moves and gets a fix there, after the 5 s the app asks between updates. */
    static void moveTo(double latitude, double longitude) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Harness.setLocation(latitude, longitude);
        Harness.settle(1000);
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
        row(service).findViewById(R.id.service_number).performClick();
        Harness.settle(1000);
    }

    List<String> screen() {
        return Harness.texts(activity.getWindow().getDecorView());
    }

    static String string(int id) {
        return Harness.app().getString(id);
    }

    /** Touches the view through the window: a tap (0, 0) or a fling by dx, dy pixels. */
    void touch(View view, int dx, int dy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + Math.min(view.getHeight() / 2f, 40);
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10f, y + dy * i / 10f, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        Harness.settle(1500);
    }

    /**
     * Ends the pull-to-refresh spinner's move into place as a drawn frame would: Robolectric runs a
     * view's animation but never calls its onAnimationEnd, where SwipeRefreshLayout notifies.
     */
    static void endSpinnerAnimation(ViewGroup refreshLayout) throws Exception {
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < refreshLayout.getChildCount(); i++) {
            if (refreshLayout.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) end.invoke(refreshLayout.getChildAt(i));
        }
        Harness.settle(1500);
    }

    /** Clicks the shown text's nearest clickable view under root, as a tap on it does. */
    static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull("no " + text + " in " + Harness.texts(root), view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        Harness.settle(1000);
    }

    static View find(View root, String text) {
        if (!root.isShown()) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString().trim())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    void option(String text) {
        view(R.id.more_button).performClick();
        Harness.settle(500);
        click(dialog(), text);
    }

    DialogFragment serviceInfoDialog() {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("BusServiceInfoDialog");
    }

    View serviceInfo() {
        return serviceInfoDialog().getDialog().getWindow().getDecorView();
    }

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
        List<String> titles = new ArrayList<>();
        ListView list = view(R.id.search_result);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.bus_stop_title);
            if (title != null) titles.add(title.getText().toString());
        }
        return titles;
    }

    void search(String keywords) {
        ((EditText) view(R.id.search_keywords)).setText(keywords);
        Harness.settle(1000);
    }

    static GoogleMap map(SupportMapFragment fragment) {
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        Harness.settle(200);
        return map[0];
    }
}
