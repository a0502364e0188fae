/*
 * Robolectric tests that drive the favourites screen the way a user would. Each test seeds
 * favourites and preferences through Harness, starts SingBusActivity from the launcher intent and
 * opens Favourites from the drawer. It then taps buttons, menus and dialogs and checks card
 * titles, expanded panels, arrival rows and stored preferences. Seeds must be written before
 * openFavourites, because the screen reads them when it is first shown. The view helpers all go
 * through the activity's favourites fragment, so they only work after openFavourites has run.
 */
package com.lorvavex.singbus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorvavex.singbus.activities.SingBusActivity;
import com.lorvavex.singbus.domain.preference.Preferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Jobs 1-7 of issue 12: the favourites screen, from the app's start, against the arrival stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    /**
     * Before each test this resets process state and deletes the preference database, and after it
     * closes every activity Harness started, so favourites never leak between tests.
     */
    @Rule
    public final Harness.NewInstall newInstall = new Harness.NewInstall();
    /**
     * Set only by openFavourites; the helpers below throw NullPointerException if they are called
     * before it.
     */
    private SingBusActivity activity;

    /** Starts the app as the launcher does and opens Favourites from the drawer. */
    private void openFavourites() {
        // Harness.launch waits for queued background tasks and runs the looper for about a second,
        // so start-up requests end before the drawer is opened.
        activity = Harness.launch(Harness.intent(null)).get();
        Harness.openFromDrawer(activity, "Favourites");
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
        // getChildCount counts only the rows the ListView has laid out, so a card scrolled out of
        // view is missing from the list.
        ListView list = (ListView) view(R.id.favorite_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private View card(String title) {
        ListView list = (ListView) view(R.id.favorite_list);
        // The index into titles() matches the child index because both read the same laid-out
        // children in the same order. With duplicate titles, the first card wins.
        int index = titles().indexOf(title);
        assertTrue("no card " + title + " in " + titles(), index >= 0);
        return list.getChildAt(index);
    }

    private boolean expanded(String title) {
        // Only VISIBLE counts as expanded; GONE and INVISIBLE both read as collapsed.
        return card(title).findViewById(R.id.arrival_panel).getVisibility() == View.VISIBLE;
    }

    /** Texts of each arrival row of a card, its service plate first. */
    private List<List<String>> rows(String title) {
        List<List<String>> rows = new ArrayList<>();
        // Harness.texts skips hidden and blank text views, so a row whose arrivals have not loaded
        // yet has only its plate and a size of 1.
        ListView arrivals = card(title).findViewById(R.id.arrival);
        for (int i = 0; i < arrivals.getChildCount(); i++) {
            rows.add(Harness.texts(arrivals.getChildAt(i)));
        }
        return rows;
    }

    /** Opens the screen's options menu and picks an option. */
    private void menu(String option) {
        // The options appear in a dialog, which Harness.dialog reads as the latest dialog's
        // window. click then taps the nearest clickable ancestor of the matching text.
        Harness.tap(view(R.id.more_button));
        Harness.click(Harness.dialog(), option);
    }

    /** Opens a card's actions and picks one. */
    private void cardAction(String title, String action) {
        Harness.tap(card(title).findViewById(R.id.more_button));
        // Card actions open in a list popup rather than a dialog, so the latest ListPopupWindow's
        // list is searched instead.
        Harness.click(ShadowListPopupWindow.getLatestListPopupWindow().getListView(), action);
    }

    @Test
    public void cardShowsLiveArrivalsOfItsChosenServices() {
        // Only services 2 and 12 are chosen, so the card must show exactly two rows.
        Harness.favourite("14141", "Cempaka Sq", "2", "12");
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
    public void arrivalsRefreshWhileShownOnly() throws Exception {
        // While installed, the Relay is the default ProxySelector and records every http
        // BusArrival answer. The finally block restores the old selector so later tests are not
        // proxied.
        Harness.Relay relay = new Harness.Relay();
        try {
            Harness.favourite("14141", "Cempaka Sq", "31");
            Preferences.setBusArrivalRefreshFrequency(Harness.app(), "high");
            openFavourites();
            // Counts the answers already received at start-up; the 11 s wait allows one 10 s
            // period plus a margin.
            int shown = relay.answers.size();
            // every 10 s while shown
            Harness.waitUntil(() -> relay.answers.size() > shown, 11000);

            activity.displayFragment(SingBusActivity.FRAGMENT_JOURNEYS, true);
            // Half a second lets any request already in flight finish before the hidden count is
            // taken. The following 11 s, longer than one period, must add no answers.
            Harness.settle(500);
            int hidden = relay.answers.size();
            Harness.settle(11000);
            assertEquals(hidden, relay.answers.size());
        } finally {
            relay.remove();
        }
    }

    @Test
    public void noFavouritesShowsTheMessageWhoseAddButtonAddsTheFirst() {
        openFavourites();
        assertTrue(view(R.id.no_favorite_message).isShown());
        assertTrue(view(R.id.add_button).isShown());
        // In the empty state the options button is hidden; the last three assertions check that it
        // reverses once a favourite exists.
        assertFalse(view(R.id.more_button).isShown());

        Harness.tap(view(R.id.add_button));
        Harness.pick("Bt Selasih Int");

        assertEquals(Arrays.asList("Bt Selasih Int"), titles());
        assertNotNull(Preferences.getFavorite(activity, "47009"));
        assertFalse(view(R.id.no_favorite_message).isShown());
        assertFalse(view(R.id.add_button).isShown());
        assertTrue(view(R.id.more_button).isShown());
    }

    @Test
    public void optionsMenuAndTheArrivalScreensStarAddFavourites() {
        // Opens the arrival screen for stop 14141 directly through its action and stop extra. That
        // controller is closed before Favourites is opened in a second launch.
        ActivityController<SingBusActivity> arrival = Harness.launch(Harness.intent(SingBusActivity.ACTION_VIEW_BUS_ARRIVAL, "busStopId", "14141"));
        Harness.tap(arrival.get().getBusArrivalFragment().getView().findViewById(R.id.favorite));
        Harness.click(Harness.dialog(), "Add favourite");
        arrival.close();

        openFavourites();
        menu("Add favourite");
        Harness.pick("Kembang Utara Int");

        assertEquals(Arrays.asList("Cempaka Sq", "Kembang Utara Int"), titles());
    }

    @Test
    public void theStopPickerForANewFavouriteOpensOnRecentStopsWhenFavouritesArePreloaded() {
        Harness.favourite("14141", "Cempaka Sq");
        // Turning auto-locate off in the settings stores this choice.
        Preferences.setString(Harness.app(), "pref_bus_stop_preload_selection", "favorite");
        openFavourites();
        // With preloading set to favourites, the picker starts on the recent tab and hides its
        // favourites tab.
        menu("Add favourite");

        View picker = Harness.dialog();
        assertTrue(Harness.isSelectedTab(picker.findViewById(R.id.tab_recent)));
        assertFalse(picker.findViewById(R.id.tab_favorite).isShown());
    }

    @Test
    public void offlineShowsTheBannerThatOpensNetworkSettings() {
        Harness.favourite("14182", "Opp Beting Lib");
        // A null active network makes the app see the device as offline when the screen opens.
        shadowOf(Harness.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        openFavourites();

        assertTrue(view(R.id.warning_message).isShown());
        Harness.tap(view(R.id.warning_message));
        // The shadow records the intent the banner tap started, so its action can be read without
        // leaving the app.
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void cardActionsRenameChooseServicesAndRemove() {
        Harness.favourite("14141", "Cempaka Sq");
        openFavourites();
        assertTrue(card("Cempaka Sq").findViewById(R.id.select_services_panel).isShown());

        cardAction("Cempaka Sq", "Rename favourite");
        ((EditText) Harness.dialog().findViewById(R.id.title)).setText("Office");
        Harness.click(Harness.dialog(), "Rename");
        assertEquals(Arrays.asList("Office"), titles());

        cardAction("Office", "Select bus services");
        Harness.click(Harness.dialog(), "31");
        // Tapping 31 ticks it and Apply saves, so the stored list must be exactly [31], and the
        // card's first row must be 31.
        Harness.click(Harness.dialog(), "Apply");
        assertEquals(Arrays.asList("31"), Preferences.getFavoriteBusStopServiceNumbers(activity, "14141"));
        assertEquals("31", rows("Office").get(0).get(0));
        assertFalse(card("Office").findViewById(R.id.select_services_panel).isShown());

        cardAction("Office", "Remove favourite");
        // The confirm button uses the platform's yes string, so the match holds in any locale.
        Harness.click(Harness.dialog(), Harness.app().getString(android.R.string.yes));
        assertNull(Preferences.getFavorite(activity, "14141"));
        assertTrue(view(R.id.no_favorite_message).isShown());
    }

    @Test
    public void optionsMenuExpandsFirstOrAllAndCollapsesAll() {
        Harness.favourite("14182", "Opp Beting Lib");
        Harness.favourite("62009", "Kembang Utara Int");
        Preferences.setLocationTrackingEnabled(Harness.app(), false);
        // The host's clock starts as on a device booted a moment ago.
        openFavourites();
        // By name, with the nearest to the default location expanded.
        assertEquals(Arrays.asList("Kembang Utara Int", "Opp Beting Lib"), titles());
        // The flags follow title order, so the nearest stop is expanded even though it is listed
        // second.
        assertEquals(Arrays.asList(false, true), Arrays.asList(expanded("Kembang Utara Int"), expanded("Opp Beting Lib")));

        menu("Expand all favourites");
        // The choice is kept as the string all, which decides expansion the next time the screen
        // is built.
        assertEquals("all", Preferences.getAutoExpandFavorites(activity));
        assertEquals(Arrays.asList(true, true), Arrays.asList(expanded("Kembang Utara Int"), expanded("Opp Beting Lib")));

        menu("Collapse all favourites");
        assertEquals(Arrays.asList(false, false), Arrays.asList(expanded("Kembang Utara Int"), expanded("Opp Beting Lib")));

        menu("Expand first favourite only");
        assertEquals(Arrays.asList(true, false), Arrays.asList(expanded("Kembang Utara Int"), expanded("Opp Beting Lib")));
        // Toggling a collapsed card by hand expands it without collapsing the first one.
        Harness.tap(card("Opp Beting Lib").findViewById(R.id.toggle_button));
        assertEquals(Arrays.asList(true, true), Arrays.asList(expanded("Kembang Utara Int"), expanded("Opp Beting Lib")));
    }

    @Test
    public void sortsByDistanceByNameOrInACustomOrder() {
        Harness.favourite("62009", "Kembang Utara Int");
        Harness.favourite("14149", "Opp Cempaka Sq");
        Harness.favourite("47009", "Bt Selasih Int");
        // The fix is set before opening so the distance sort can use it; Opp Cempaka Sq is the
        // nearest.
        Harness.setLocation(1.290783, 103.851795);
        openFavourites();
        assertEquals("Opp Cempaka Sq", titles().get(0));

        menu("Sort favourites");
        Harness.click(Harness.dialog(), "Alphabetical order");
        assertEquals("alphabetical_order", Preferences.getFavoritesSortBy(activity));
        assertEquals(Arrays.asList("Bt Selasih Int", "Kembang Utara Int", "Opp Cempaka Sq"), titles());

        Harness.click(Harness.dialog(), "Custom order");
        Harness.click(Harness.dialog(), "Define order");
        ListView order = Harness.dialog().findViewById(R.id.order_list);
        // The list starts in name order, 47009, 62009, 14149. Moving the first row down swaps the
        // first two, giving 62009, 47009, 14149.
        Harness.tap(order.getChildAt(0).findViewById(R.id.down_button));
        assertEquals("62009,47009,14149", Preferences.getFavoritesCustomOrder(activity));
        assertEquals(Arrays.asList("Kembang Utara Int", "Bt Selasih Int", "Opp Cempaka Sq"), titles());
    }

    @Test
    public void distanceSortFallsBackToNamesWhileTrackingIsOff() {
        Harness.favourite("62009", "Kembang Utara Int");
        Harness.favourite("14149", "Opp Cempaka Sq");
        Preferences.setLocationTrackingEnabled(Harness.app(), false);
        Harness.setLocation(1.290783, 103.851795);
        openFavourites();

        // The stored sort stays distance; only the shown order falls back to names while tracking
        // is off.
        assertEquals("distance", Preferences.getFavoritesSortBy(activity));
        assertEquals(Arrays.asList("Kembang Utara Int", "Opp Cempaka Sq"), titles());
    }

    @Test
    public void refreshButtonAndPullRefreshThenStopSpinning() throws Exception {
        Harness.favourite("14182", "Opp Beting Lib");
        openFavourites();
        SwipeRefreshLayout layout = (SwipeRefreshLayout) view(R.id.refresh_layout);

        // performClick is called directly instead of tap, so the looper does not run and the
        // spinner is still on when checked.
        view(R.id.refresh_button).performClick();
        assertTrue(layout.isRefreshing());
        Harness.waitUntil(() -> !layout.isRefreshing(), 10000);
        assertTrue(view(R.id.refresh_button).isClickable());

        // The refresh button is hidden while a pull refresh runs and comes back when the refresh
        // ends.
        Harness.pull(layout);
        assertFalse(view(R.id.refresh_button).isShown());
        Harness.waitUntil(() -> !layout.isRefreshing() && view(R.id.refresh_button).isShown(), 10000);
    }

    @Test
    public void legendAndSetAsHomeScreen() {
        Harness.favourite("14182", "Opp Beting Lib");
        openFavourites();

        menu("Legend");
        assertNotNull(Harness.dialog().findViewById(R.id.section_relative_timings));
        // Dismissed so the next menu's dialog is the latest one for Harness.dialog.
        ShadowDialog.getLatestDialog().dismiss();

        menu("Set as home screen");
        assertEquals("favorites", Preferences.getStartupScreen(activity));
        Harness.tap(view(R.id.more_button));
        // Once the screen is the home screen, its options menu no longer offers Set as home
        // screen.
        assertFalse(Harness.texts(Harness.dialog()).contains("Set as home screen"));
    }

    @Test
    public void servicePlateOpensItsInfoAndTheTitleOpensTheStopsArrivals() {
        Harness.favourite("14141", "Cempaka Sq", "31");
        openFavourites();

        // Tapping the plate in the arrival list adds the service info dialog fragment under its
        // tag.
        Harness.click(card("Cempaka Sq").findViewById(R.id.arrival), "31");
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("BusServiceInfoDialog"));

        Harness.tap(card("Cempaka Sq").findViewById(R.id.title_panel));
        // The 1.5 s settle gives the switch to the arrival screen time to finish before the
        // current fragment index is read.
        Harness.settle(1500);
        assertEquals(SingBusActivity.FRAGMENT_BUS_ARRIVAL, activity.getCurrentFragmentIndex());
        assertTrue(Harness.texts(activity.getBusArrivalFragment().getView()).contains("14141"));
    }
}
