package com.lorvavex.singbus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorvavex.singbus.activities.SingBusActivity;
import com.lorvavex.singbus.domain.Favorite;
import com.lorvavex.singbus.domain.NavigationHistory;
import com.lorvavex.singbus.domain.NavigationMenuItem;
import com.lorvavex.singbus.domain.preference.Preferences;
import com.lorvavex.singbus.util.DBHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Jobs 1-7 of issue 12: the favourites screen, from the app's start, against the arrival stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    private ActivityController<SingBusActivity> controller;
    private SingBusActivity activity;

    @Before
    public void setUp() throws Exception {
        resetPreferenceDatabase();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        NavigationHistory.clear();
        resetPreferenceDatabase();
    }

    /** DBHelper keeps the preference database open for the process: each test starts on a new one. */
    static void resetPreferenceDatabase() throws Exception {
        Field field = DBHelper.class.getDeclaredField("preferenceDatabase");
        field.setAccessible(true);
        android.database.sqlite.SQLiteDatabase db = (android.database.sqlite.SQLiteDatabase) field.get(null);
        if (db != null) db.close();
        field.set(null, null);
    }

    private static void favourite(String busStopId, String title, String... services) {
        Favorite favorite = new Favorite();
        favorite.setBusStopID(busStopId);
        favorite.setTitle(title);
        Preferences.addFavorite(Harness.app(), favorite);
        Preferences.setFavoriteBusStopServiceNumbers(Harness.app(), busStopId, Arrays.asList(services));
    }

    /** Starts the app as the launcher does and opens Favourites from the drawer. */
    private void openFavourites() {
        controller = Harness.launch(Harness.intent(null));
        activity = controller.get();
        openFromDrawer(activity, "Favourites");
    }

    static void openFromDrawer(SingBusActivity activity, String title) {
        activity.openNavigationMenu();
        Harness.settle(300);
        ListView menu = activity.findViewById(R.id.navigation_menu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (title.equals(((NavigationMenuItem) menu.getAdapter().getItem(i)).getTitle())) {
                // The closed drawer is not laid out here: its row is taken as the adapter makes it.
                menu.getAdapter().getView(i, null, menu).findViewById(R.id.panel).performClick();
            }
        }
        Harness.settle(2000);
    }

    private View screen() {
        return activity.getFavoritesFragment().getView();
    }

    private View view(int id) {
        return screen().findViewById(id);
    }

    /** The shown cards' titles, in list order. */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        ListView list = (ListView) view(R.id.favorite_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private View card(String title) {
        ListView list = (ListView) view(R.id.favorite_list);
        int index = titles().indexOf(title);
        assertTrue("no card " + title + " in " + titles(), index >= 0);
        return list.getChildAt(index);
    }

    private boolean expanded(String title) {
        return card(title).findViewById(R.id.arrival_panel).getVisibility() == View.VISIBLE;
    }

    /** Texts of each arrival row of a card, its service plate first. */
    private List<List<String>> rows(String title) {
        List<List<String>> rows = new ArrayList<>();
        ListView arrivals = card(title).findViewById(R.id.arrival);
        for (int i = 0; i < arrivals.getChildCount(); i++) {
            rows.add(Harness.texts(arrivals.getChildAt(i)));
        }
        return rows;
    }

    /** Clicks the shown text's nearest clickable view under root, as a tap on it would. */
    static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull("no " + text + " in " + Harness.texts(root), view);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        Harness.settle(1000);
    }

    private static View find(View root, String text) {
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

    private void tap(int id) {
        view(id).performClick();
        Harness.settle(1000);
    }

    /** Opens the screen's options menu and picks an option. */
    private void menu(String option) {
        tap(R.id.more_button);
        click(dialog(), option);
    }

    /** Opens a card's actions and picks one. */
    private void cardAction(String title, String action) {
        card(title).findViewById(R.id.more_button).performClick();
        Harness.settle(500);
        click(ShadowListPopupWindow.getLatestListPopupWindow().getListView(), action);
    }

    /** Searches the stop picker for a stop and picks it. */
    static void pick(String title) {
        EditText keywords = dialog().findViewById(R.id.search_keywords);
        keywords.requestFocus();
        keywords.setText(title);
        Harness.settle(1000);
        click(dialog().findViewById(R.id.search_result), title);
    }

    @Test
    public void cardShowsLiveArrivalsOfItsChosenServices() {
        favourite("14141", "Cempaka Sq", "2", "12");
        openFavourites();

        assertEquals(Arrays.asList("Cempaka Sq"), titles());
        assertTrue(expanded("Cempaka Sq"));
        // A row shows its plate alone until its arrivals are in.
        Harness.waitUntil(() -> rows("Cempaka Sq").size() == 2 && rows("Cempaka Sq").stream().allMatch(row -> row.size() > 1), 10000);
        List<List<String>> rows = rows("Cempaka Sq");
        // Rows with a coming bus go first, so the order follows the clock.
        assertEquals(new HashSet<>(Arrays.asList("2", "12")), new HashSet<>(Arrays.asList(rows.get(0).get(0), rows.get(1).get(0))));
        for (List<String> row : rows) {
            assertFalse(row.toString(), row.contains("Network error") || row.contains("Server error"));
        }
        assertFalse(view(R.id.warning_message).isShown());
    }

    @Test
    public void arrivalsRefreshWhileShownOnly() {
        AtomicInteger requests = new AtomicInteger();
        ProxySelector proxySelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (uri.toString().contains("BusStopCode=14141")) requests.incrementAndGet();
                return Arrays.asList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException ex) {
            }
        });
        try {
            favourite("14141", "Cempaka Sq", "31");
            Preferences.setBusArrivalRefreshFrequency(Harness.app(), "high");
            openFavourites();
            int shown = requests.get();
            Harness.settle(11000);
            assertTrue(requests.get() > shown);

            activity.displayFragment(SingBusActivity.FRAGMENT_JOURNEYS, true);
            Harness.settle(500);
            int hidden = requests.get();
            Harness.settle(11000);
            assertEquals(hidden, requests.get());
        } finally {
            ProxySelector.setDefault(proxySelector);
        }
    }

    @Test
    public void noFavouritesShowsTheMessageWhoseAddButtonAddsTheFirst() {
        openFavourites();
        assertTrue(view(R.id.no_favorite_message).isShown());
        assertTrue(view(R.id.add_button).isShown());
        assertFalse(view(R.id.more_button).isShown());

        tap(R.id.add_button);
        pick("Bt Selasih Int");

        assertEquals(Arrays.asList("Bt Selasih Int"), titles());
        assertNotNull(Preferences.getFavorite(activity, "47009"));
        assertFalse(view(R.id.no_favorite_message).isShown());
        assertFalse(view(R.id.add_button).isShown());
        assertTrue(view(R.id.more_button).isShown());
    }

    @Test
    public void optionsMenuAndTheArrivalScreensStarAddFavourites() {
        controller = Harness.launch(Harness.intent(SingBusActivity.ACTION_VIEW_BUS_ARRIVAL, "busStopId", "14141"));
        activity = controller.get();
        activity.getBusArrivalFragment().getView().findViewById(R.id.favorite).performClick();
        Harness.settle(500);
        click(dialog(), "Add favourite");
        controller.pause().stop().destroy();

        openFavourites();
        menu("Add favourite");
        pick("Kembang Utara Int");

        assertEquals(Arrays.asList("Cempaka Sq", "Kembang Utara Int"), titles());
    }

    @Test
    public void offlineShowsTheBannerThatOpensNetworkSettings() {
        favourite("14182", "Opp Beting Lib");
        shadowOf(Harness.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        openFavourites();

        assertTrue(view(R.id.warning_message).isShown());
        tap(R.id.warning_message);
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void cardActionsRenameChooseServicesAndRemove() {
        favourite("14141", "Cempaka Sq");
        openFavourites();
        assertTrue(card("Cempaka Sq").findViewById(R.id.select_services_panel).isShown());

        cardAction("Cempaka Sq", "Rename favourite");
        ((EditText) dialog().findViewById(R.id.title)).setText("Office");
        click(dialog(), "Rename");
        assertEquals(Arrays.asList("Office"), titles());

        cardAction("Office", "Select bus services");
        click(dialog(), "31");
        click(dialog(), "Apply");
        assertEquals(Arrays.asList("31"), Preferences.getFavoriteBusStopServiceNumbers(activity, "14141"));
        assertEquals("31", rows("Office").get(0).get(0));
        assertFalse(card("Office").findViewById(R.id.select_services_panel).isShown());

        cardAction("Office", "Remove favourite");
        click(dialog(), Harness.app().getString(android.R.string.yes));
        assertNull(Preferences.getFavorite(activity, "14141"));
        assertTrue(view(R.id.no_favorite_message).isShown());
    }

    @Test
    public void optionsMenuExpandsFirstOrAllAndCollapsesAll() {
        favourite("14182", "Opp Beting Lib");
        favourite("62009", "Kembang Utara Int");
        Preferences.setLocationTrackingEnabled(Harness.app(), false);
        // The host's clock starts as on a device booted a moment ago.
        openFavourites();
        // By name, with the nearest to the default location expanded.
        assertEquals(Arrays.asList("Kembang Utara Int", "Opp Beting Lib"), titles());
        assertEquals(Arrays.asList(false, true), Arrays.asList(expanded("Kembang Utara Int"), expanded("Opp Beting Lib")));

        menu("Expand all favourites");
        assertEquals("all", Preferences.getAutoExpandFavorites(activity));
        assertEquals(Arrays.asList(true, true), Arrays.asList(expanded("Kembang Utara Int"), expanded("Opp Beting Lib")));

        menu("Collapse all favourites");
        assertEquals(Arrays.asList(false, false), Arrays.asList(expanded("Kembang Utara Int"), expanded("Opp Beting Lib")));

        menu("Expand first favourite only");
        assertEquals(Arrays.asList(true, false), Arrays.asList(expanded("Kembang Utara Int"), expanded("Opp Beting Lib")));
        card("Opp Beting Lib").findViewById(R.id.toggle_button).performClick();
        Harness.settle(500);
        assertEquals(Arrays.asList(true, true), Arrays.asList(expanded("Kembang Utara Int"), expanded("Opp Beting Lib")));
    }

    @Test
    public void sortsByDistanceByNameOrInACustomOrder() {
        favourite("62009", "Kembang Utara Int");
        favourite("14149", "Opp Cempaka Sq");
        favourite("47009", "Bt Selasih Int");
        Harness.setLocation(1.290783, 103.851795);
        openFavourites();
        assertEquals("Opp Cempaka Sq", titles().get(0));

        menu("Sort favourites");
        click(dialog(), "Alphabetical order");
        assertEquals("alphabetical_order", Preferences.getFavoritesSortBy(activity));
        assertEquals(Arrays.asList("Bt Selasih Int", "Kembang Utara Int", "Opp Cempaka Sq"), titles());

        click(dialog(), "Custom order");
        click(dialog(), "Define order");
        ListView order = dialog().findViewById(R.id.order_list);
        order.getChildAt(0).findViewById(R.id.down_button).performClick();
        Harness.settle(500);
        assertEquals("62009,47009,14149", Preferences.getFavoritesCustomOrder(activity));
        assertEquals(Arrays.asList("Kembang Utara Int", "Bt Selasih Int", "Opp Cempaka Sq"), titles());
    }

    @Test
    public void distanceSortFallsBackToNamesWhileTrackingIsOff() {
        favourite("62009", "Kembang Utara Int");
        favourite("14149", "Opp Cempaka Sq");
        Preferences.setLocationTrackingEnabled(Harness.app(), false);
        Harness.setLocation(1.290783, 103.851795);
        openFavourites();

        assertEquals("distance", Preferences.getFavoritesSortBy(activity));
        assertEquals(Arrays.asList("Kembang Utara Int", "Opp Cempaka Sq"), titles());
    }

    @Test
    public void refreshButtonAndPullRefreshThenStopSpinning() throws Exception {
        favourite("14182", "Opp Beting Lib");
        openFavourites();
        SwipeRefreshLayout layout = (SwipeRefreshLayout) view(R.id.refresh_layout);

        view(R.id.refresh_button).performClick();
        assertTrue(layout.isRefreshing());
        Harness.waitUntil(() -> !layout.isRefreshing(), 10000);
        assertTrue(view(R.id.refresh_button).isClickable());

        pull(layout);
        assertFalse(view(R.id.refresh_button).isShown());
        Harness.waitUntil(() -> !layout.isRefreshing() && view(R.id.refresh_button).isShown(), 10000);
    }

    /**
     * A finger pulling the list down far enough to start a refresh. The layout then calls its
     * listener when its spinner's view animation ends, which needs drawn frames that this host does
     * not make: the listener is called as that end would.
     */
    static void pull(SwipeRefreshLayout layout) throws Exception {
        long time = android.os.SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 120; y <= 700; y += 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 800, MotionEvent.ACTION_UP, 100, 700, 0));
        assertTrue(layout.isRefreshing());
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    @Test
    public void legendAndSetAsHomeScreen() {
        favourite("14182", "Opp Beting Lib");
        openFavourites();

        menu("Legend");
        assertNotNull(dialog().findViewById(R.id.section_relative_timings));
        ShadowDialog.getLatestDialog().dismiss();

        menu("Set as home screen");
        assertEquals("favorites", Preferences.getStartupScreen(activity));
        tap(R.id.more_button);
        assertFalse(Harness.texts(dialog()).contains("Set as home screen"));
    }

    @Test
    public void servicePlateOpensItsInfoAndTheTitleOpensTheStopsArrivals() {
        favourite("14141", "Cempaka Sq", "31");
        openFavourites();

        click(card("Cempaka Sq").findViewById(R.id.arrival), "31");
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("BusServiceInfoDialog"));

        card("Cempaka Sq").findViewById(R.id.title_panel).performClick();
        Harness.settle(2000);
        assertEquals(SingBusActivity.FRAGMENT_BUS_ARRIVAL, activity.getCurrentFragmentIndex());
        assertTrue(Harness.texts(activity.getBusArrivalFragment().getView()).contains("14141"));
    }
}
