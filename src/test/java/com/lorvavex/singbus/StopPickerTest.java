/*
 * Drives the bus stop pickers the way a user does. It opens the dialog from the favourites add
 * button, from the favourites menu, and from a journey with no stops, and it starts
 * SelectBusStopActivity for a result. Each test depends on the setUp fixture: the single journey
 * j11 with no stops and a fixed position, which sets the Nearby order and distances asserted
 * below. The tests type into the search box and tap a result by its stop id. They then check which
 * tab opened, which stop ids the list holds, and where the picked stop went: into favourites, into
 * the journey, or into the activity's result intent.
 */
package com.lorvavex.singbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lorvavex.singbus.activities.SelectBusStopActivity;
import com.lorvavex.singbus.activities.SingBusActivity;
import com.lorvavex.singbus.domain.BusStop;
import com.lorvavex.singbus.domain.Journey;
import com.lorvavex.singbus.domain.preference.Preferences;
import com.lorvavex.singbus.util.DBHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The stop pickers: SelectBusStopDialog from the favourites' and journeys' add, and
 * SelectBusStopActivity started for a result as EditJourneyActivity starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class StopPickerTest {

    /**
     * JUnit applies this rule around every test, so each one starts from the state
     * Harness.NewInstall sets up.
     */
    @Rule
    public final Harness.NewInstall newInstall = new Harness.NewInstall();
    private SingBusActivity activity;

    @Before
    public void setUp() {
        // One journey, still without stops, so the journeys screen offers to add one.
        SQLiteDatabase preferences = DBHelper.getPreferenceDatabase(Harness.app());
        // All stored journeys are cleared first, so the inserted j11 is the only one, and an empty
        // busStops array makes the journeys screen show its no-stop message.
        preferences.execSQL("delete from preferences where name like 'journey@%'");
        preferences.execSQL("insert into preferences (name,value) values (?,?)", new String[] {"journey@j11",
                "{\"id\":\"j11\",\"name\":\"Going Home\",\"busStops\":[],\"schedule\":{}}"});
        // The Nearby order and the "3.2km" distance asserted below follow from this fixed
        // position.
        Harness.setLocation(1.290783, 103.851795);
    }

    @Test
    public void favouritesAddListsNearbyStopsSearchesAndRefusesAFavourite() {
        launchAndOpen(R.string.title_favorites);
        Harness.tap(activity.getFavoritesFragment().getView().findViewById(R.id.add_button));
        Dialog picker = ShadowDialog.getLatestDialog();
        // The tab labels are read from the parent of the Recent tab, so the order of all three
        // tabs is checked together.
        assertEquals(Arrays.asList("Recent", "Nearby", "Terminals"), Harness.texts((View) picker.findViewById(R.id.tab_recent).getParent()));
        assertTrue(Harness.isSelectedTab(picker.findViewById(R.id.tab_nearest)));
        assertEquals(Arrays.asList("14149", "14141", "14178", "14182", "14171"), stopIds(picker).subList(0, 5));

        search(picker, "1414");
        // Search matches stop codes by prefix here ("1414"), names by a single word ("kenari"),
        // and names by several words ("beting st").
        assertEquals(Arrays.asList("14141", "14149"), stopIds(picker));
        search(picker, "kenari");
        assertEquals(Arrays.asList("46011", "46019"), stopIds(picker));
        search(picker, "beting st");
        assertEquals(Arrays.asList("14181", "14171", "14182", "14178"), stopIds(picker));

        Harness.click(picker.findViewById(R.id.search_result), "14171");
        assertFalse(picker.isShowing());
        // Picking a stop closes the dialog and adds the stop to the favourites list, which then
        // shows its name.
        assertTrue(Harness.texts(activity.getFavoritesFragment().getView()).contains("Beting Sq"));

        Harness.tap(activity.getFavoritesFragment().getView().findViewById(R.id.more_button));
        Harness.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.menu_add_favorite));
        picker = ShadowDialog.getLatestDialog();
        search(picker, "14171");
        Harness.click(picker.findViewById(R.id.search_result), "14171");
        // Picking 14171 again keeps the dialog open, because it is already a favourite, and an
        // in-dialog message says so instead.
        assertTrue(picker.isShowing());
        assertTrue(Harness.texts(picker.getWindow().getDecorView()).contains("This bus stop is already a favourite."));
    }

    @Test
    public void journeyAddOffersFavouritesFirstWhenPreferredAndAddsThePick() {
        Harness.favourite("47009", "Home");
        // With the preload selection set to "favorite", the journey picker opens on the Favourites
        // tab.
        Preferences.setBusStopPreloadSelection(Harness.app(), "favorite");
        launchAndOpen(R.string.title_journeys);
        Harness.tap(activity.getJourneysFragment().getView().findViewById(R.id.no_bus_stop_message));
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.findViewById(R.id.tab_favorite).isShown());
        assertTrue(Harness.isSelectedTab(picker.findViewById(R.id.tab_favorite)));
        // A favourite row reads as distance from the fixed position, title, stop id and road.
        assertEquals(Arrays.asList("3.2km", "Home", "47009", "Lor 2 Bt Selasih"), Harness.texts(picker.findViewById(R.id.search_result)));

        Harness.click(picker.findViewById(R.id.search_result), "47009");
        assertFalse(picker.isShowing());
        // The picked stop becomes j11's only stop.
        assertEquals(Arrays.asList("47009"), Journey.getJourney(activity, "j11").getBusStops());
    }

    @Test
    public void withoutTrackingThePickerOpensOnRecentOrFavourites() {
        Preferences.setLocationTrackingEnabled(Harness.app(), false);
        // Viewing a stop's arrivals makes it a recent stop.
        activity = Harness.launch(Harness.intent(SingBusActivity.ACTION_VIEW_BUS_ARRIVAL, "busStopId", "14131")).get();
        launchAndOpen(R.string.title_favorites);
        Harness.tap(activity.getFavoritesFragment().getView().findViewById(R.id.add_button));
        Dialog picker = ShadowDialog.getLatestDialog();
        // With tracking off, the Nearby tab is not shown at all, and the picker opens on Recent.
        assertFalse(picker.findViewById(R.id.tab_nearest).isShown());
        assertTrue(Harness.isSelectedTab(picker.findViewById(R.id.tab_recent)));
        assertTrue(stopIds(picker).contains("14131"));
        picker.dismiss();

        Harness.favourite("47009", "Home");
        launchAndOpen(R.string.title_journeys);
        Harness.tap(activity.getJourneysFragment().getView().findViewById(R.id.no_bus_stop_message));
        // Once a favourite exists, the journey picker opens on Favourites even though the preload
        // selection was never set here.
        assertTrue(Harness.isSelectedTab(ShadowDialog.getLatestDialog().findViewById(R.id.tab_favorite)));
    }

    @Test
    public void selectBusStopActivityReturnsThePickedStopToItsCaller() {
        // As EditJourneyActivity starts it: startActivityForResult with no extras.
        SelectBusStopActivity picker = Robolectric.buildActivity(SelectBusStopActivity.class,
                new Intent(Harness.app(), SelectBusStopActivity.class)).setup().get();
        // setup() runs the activity through create, start and resume; the settle gives the Nearby
        // list time to fill before it is read.
        Harness.settle(1000);
        assertTrue(Harness.isSelectedTab(picker.findViewById(R.id.tab_nearest)));
        assertEquals(Arrays.asList("14149", "14141", "14178", "14182", "14171"), stopIds(picker.findViewById(R.id.search_result)).subList(0, 5));

        Harness.tap(picker.findViewById(R.id.tab_terminal));
        assertEquals(Arrays.asList("47009", "62009"), stopIds(picker.findViewById(R.id.search_result)));

        EditText keywords = picker.findViewById(R.id.search_keywords);
        keywords.requestFocus();
        keywords.setText("zzz");
        Harness.settle(500);
        // A search with no match shows the no-result view.
        assertTrue(picker.findViewById(R.id.no_search_result).isShown());
        keywords.setText("Beting Lib");
        Harness.settle(500);
        Harness.click(picker.findViewById(R.id.search_result), "14181");

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The activity finishes with RESULT_OK, and the picked id is in the extra "bus_stop_id".
        assertEquals("14181", shadowOf(picker).getResultIntent().getStringExtra("bus_stop_id"));
    }

    // ---- helpers

    private void launchAndOpen(int menuTitle) {
        // The activity is launched once per test, so a second call only opens another drawer entry
        // on the same screen.
        if (activity == null) {
            activity = Harness.launch(Harness.intent(null)).get();
        }
        Harness.openFromDrawer(activity, activity.getString(menuTitle));
    }

    private static void search(Dialog picker, String keywords) {
        EditText box = picker.findViewById(R.id.search_keywords);
        box.requestFocus();
        box.setText(keywords);
        // The settle gives the typed text time to refresh the result list before the caller reads
        // it.
        Harness.settle(500);
    }

    private static List<String> stopIds(Dialog picker) {
        return stopIds(picker.findViewById(R.id.search_result));
    }

    private static List<String> stopIds(ListView list) {
        List<String> ids = new ArrayList<>();
        // Ids are read from the adapter, not from laid-out rows, so stops below the visible part
        // of the list are included.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((BusStop) list.getAdapter().getItem(i)).getBusStopId());
        }
        return ids;
    }
}
