package com.lorvavex.singbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lorvavex.singbus.activities.SelectBusStopActivity;
import com.lorvavex.singbus.activities.SingBusActivity;
import com.lorvavex.singbus.domain.BusStop;
import com.lorvavex.singbus.domain.Journey;
import com.lorvavex.singbus.domain.NavigationHistory;
import com.lorvavex.singbus.domain.preference.Preferences;
import com.lorvavex.singbus.util.DBHelper;

import org.junit.After;
import org.junit.Before;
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

    private static final String[] TABLES = {"preferences", "favorite_bus_stop", "favorite_bus_stop_service"};
    private final List<List<String[]>> savedTables = new ArrayList<>();
    private SingBusActivity activity;

    @Before
    public void setUp() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        NavigationHistory.clear();
        // The preference database outlives a test: keep its rows and start from the defaults.
        for (String table : TABLES) {
            List<String[]> rows = new ArrayList<>();
            try (Cursor cursor = preferences().rawQuery("select * from " + table, null)) {
                while (cursor.moveToNext()) {
                    rows.add(new String[] {cursor.getString(0), cursor.getString(1)});
                }
            }
            savedTables.add(rows);
        }
        preferences().execSQL("delete from favorite_bus_stop");
        // One journey, still without stops, so the journeys screen offers to add one.
        preferences().execSQL("delete from preferences where name like 'journey@%'");
        preferences().execSQL("insert into preferences (name,value) values (?,?)", new String[] {"journey@j11",
                "{\"id\":\"j11\",\"name\":\"Going Home\",\"busStops\":[],\"schedule\":{}}"});
        for (String name : new String[] {"pref_bus_stop_preload_selection", "pref_location_tracking",
                "pref_recent_bus_stops", "pref_startup_screen"}) {
            preferences().execSQL("delete from preferences where name=?", new String[] {name});
        }
        Harness.setLocation(1.290783, 103.851795);
    }

    @After
    public void tearDown() {
        for (int i = 0; i < TABLES.length; i++) {
            preferences().execSQL("delete from " + TABLES[i]);
            for (String[] row : savedTables.get(i)) {
                preferences().execSQL("insert into " + TABLES[i] + " values (?,?)", row);
            }
        }
        NavigationHistory.clear();
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
    }

    @Test
    public void favouritesAddListsNearbyStopsSearchesAndRefusesAFavourite() {
        launchAndOpen(R.string.title_favorites);
        activity.getFavoritesFragment().getView().findViewById(R.id.add_button).performClick();
        Harness.settle(1000);
        Dialog picker = ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("Recent", "Nearby", "Terminals"), Harness.texts((View) picker.findViewById(R.id.tab_recent).getParent()));
        assertTrue(isSelectedTab(picker.findViewById(R.id.tab_nearest)));
        assertEquals(Arrays.asList("14149", "14141", "14178", "14182", "14171"), stopIds(picker).subList(0, 5));

        search(picker, "1414");
        assertEquals(Arrays.asList("14141", "14149"), stopIds(picker));
        search(picker, "kenari");
        assertEquals(Arrays.asList("46011", "46019"), stopIds(picker));
        search(picker, "beting st");
        assertEquals(Arrays.asList("14181", "14171", "14182", "14178"), stopIds(picker));

        tap(picker.findViewById(R.id.search_result), "14171");
        assertFalse(picker.isShowing());
        assertTrue(Harness.texts(activity.getFavoritesFragment().getView()).contains("Beting Sq"));

        activity.getFavoritesFragment().getView().findViewById(R.id.more_button).performClick();
        Harness.settle(500);
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.menu_add_favorite));
        picker = ShadowDialog.getLatestDialog();
        search(picker, "14171");
        tap(picker.findViewById(R.id.search_result), "14171");
        assertTrue(picker.isShowing());
        assertTrue(Harness.texts(picker.getWindow().getDecorView()).contains("This bus stop is already a favourite."));
    }

    @Test
    public void journeyAddOffersFavouritesFirstWhenPreferredAndAddsThePick() {
        favourite("47009", "Home");
        Preferences.setBusStopPreloadSelection(Harness.app(), "favorite");
        launchAndOpen(R.string.title_journeys);
        activity.getJourneysFragment().getView().findViewById(R.id.no_bus_stop_message).performClick();
        Harness.settle(1000);
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.findViewById(R.id.tab_favorite).isShown());
        assertTrue(isSelectedTab(picker.findViewById(R.id.tab_favorite)));
        assertEquals(Arrays.asList("3.2km", "Home", "47009", "Lor 2 Bt Selasih"), Harness.texts(picker.findViewById(R.id.search_result)));

        tap(picker.findViewById(R.id.search_result), "47009");
        assertFalse(picker.isShowing());
        assertEquals(Arrays.asList("47009"), Journey.getJourney(activity, "j11").getBusStops());
    }

    @Test
    public void withoutTrackingThePickerOpensOnRecentOrFavourites() {
        Preferences.setLocationTrackingEnabled(Harness.app(), false);
        // Viewing a stop's arrivals makes it a recent stop.
        activity = Harness.launch(Harness.intent(SingBusActivity.ACTION_VIEW_BUS_ARRIVAL, "busStopId", "14131")).get();
        launchAndOpen(R.string.title_favorites);
        activity.getFavoritesFragment().getView().findViewById(R.id.add_button).performClick();
        Harness.settle(1000);
        Dialog picker = ShadowDialog.getLatestDialog();
        assertFalse(picker.findViewById(R.id.tab_nearest).isShown());
        assertTrue(isSelectedTab(picker.findViewById(R.id.tab_recent)));
        assertTrue(stopIds(picker).contains("14131"));
        picker.dismiss();

        favourite("47009", "Home");
        launchAndOpen(R.string.title_journeys);
        activity.getJourneysFragment().getView().findViewById(R.id.no_bus_stop_message).performClick();
        Harness.settle(1000);
        assertTrue(isSelectedTab(ShadowDialog.getLatestDialog().findViewById(R.id.tab_favorite)));
    }

    @Test
    public void selectBusStopActivityReturnsThePickedStopToItsCaller() {
        // As EditJourneyActivity starts it: startActivityForResult with no extras.
        SelectBusStopActivity picker = Robolectric.buildActivity(SelectBusStopActivity.class,
                new Intent(Harness.app(), SelectBusStopActivity.class)).setup().get();
        Harness.settle(1000);
        assertTrue(isSelectedTab(picker.findViewById(R.id.tab_nearest)));
        assertEquals(Arrays.asList("14149", "14141", "14178", "14182", "14171"), stopIds(picker.findViewById(R.id.search_result)).subList(0, 5));

        picker.findViewById(R.id.tab_terminal).performClick();
        Harness.settle(500);
        assertEquals(Arrays.asList("47009", "62009"), stopIds(picker.findViewById(R.id.search_result)));

        EditText keywords = picker.findViewById(R.id.search_keywords);
        keywords.requestFocus();
        keywords.setText("zzz");
        Harness.settle(500);
        assertTrue(picker.findViewById(R.id.no_search_result).isShown());
        keywords.setText("Beting Lib");
        Harness.settle(500);
        tap(picker.findViewById(R.id.search_result), "14181");

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("14181", shadowOf(picker).getResultIntent().getStringExtra("bus_stop_id"));
    }

    // ---- helpers

    private void launchAndOpen(int menuTitle) {
        if (activity == null) {
            activity = Harness.launch(Harness.intent(null)).get();
        }
        activity.openNavigationMenu();
        Harness.settle(300);
        tap(activity.findViewById(R.id.navigation_menu), activity.getString(menuTitle));
        Harness.settle(1000);
    }

    private static void favourite(String busStopId, String title) {
        preferences().execSQL("insert into favorite_bus_stop (bus_stop_id,title) values (?,?)", new String[] {busStopId, title});
    }

    private static SQLiteDatabase preferences() {
        return DBHelper.getPreferenceDatabase(Harness.app());
    }

    private static boolean isSelectedTab(View tab) {
        return tab.getBackground().getConstantState()
                == tab.getContext().getDrawable(R.drawable.background_tab_selected).getConstantState();
    }

    private static void search(Dialog picker, String keywords) {
        EditText box = picker.findViewById(R.id.search_keywords);
        box.requestFocus();
        box.setText(keywords);
        Harness.settle(500);
    }

    private static List<String> stopIds(Dialog picker) {
        return stopIds(picker.findViewById(R.id.search_result));
    }

    private static List<String> stopIds(ListView list) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((BusStop) list.getAdapter().getItem(i)).getBusStopId());
        }
        return ids;
    }

    /** The first view showing the text under root, or its first clickable parent, is clicked. */
    private static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull("no view shows " + text, view);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        Harness.settle(500);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

