/*
 * Checks the Settings screen end to end: it is opened from the main screen's drawer, its checkbox
 * and spinner rows are changed, and each change is read back through the Preferences getters or
 * the main screen's menu. Leaving Settings hands the result to the main screen the way the
 * platform would. The Drive tests pick an account through a faked chooser answer, wait for the
 * first sync, and read the account's pref.txt over HTTP from the server at driveUrl. Each test
 * opens Settings through openSettings and must leave through leave before opening it again,
 * because both use the shared main, settings and settingsIntent fields.
 */
package com.lorvavex.singbus;

import static com.lorvavex.singbus.Harness.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import com.lorvavex.singbus.activities.PreferencesActivity;
import com.lorvavex.singbus.activities.SingBusActivity;
import com.lorvavex.singbus.domain.ColorScheme;
import com.lorvavex.singbus.domain.Journey;
import com.lorvavex.singbus.domain.NavigationMenuItem;
import com.lorvavex.singbus.domain.preference.PreferenceItem;
import com.lorvavex.singbus.domain.preference.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Settings (PreferencesActivity, opened from the drawer) and their backup to Google Drive through
 * the real Drive client, the account-credential stand-in and the Drive stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * JUnit applies this rule around every test, so each one starts from the state
     * Harness.NewInstall sets up.
     */
    @Rule
    public final Harness.NewInstall newInstall = new Harness.NewInstall();
    private final Context app = Harness.app();
    /** An account of its own per test, as the Drive stand-in keeps files per account. */
    private final String account = "rider-" + UUID.randomUUID() + "@gmail.com";
    /**
     * The property is read once per test instance, so this value is the address that tearDown puts
     * back after a test points the app at another server.
     */
    private final String driveUrl = System.getProperty("singbus.drive.url", "http://127.0.0.1:8732");
    private ActivityController<SingBusActivity> main;
    private ActivityController<PreferencesActivity> settings;
    private Intent settingsIntent;

    @Before
    public void setUp() {
        // Every test starts on the main screen, because Settings is only reached through its
        // drawer.
        main = Harness.launch(Harness.intent(null));
    }

    @After
    public void tearDown() {
        // This restores the address even when failedDriveReadIsNotTakenForAMissingFile fails
        // between changing the property and putting it back, so later tests still reach the real
        // server.
        System.setProperty("singbus.drive.url", driveUrl);
    }

    @Test
    public void settingsOpenFromTheDrawerAndLeaveByUpArrowOrBackApplyingChanges() {
        // The two rounds leave Settings by the two exits, up arrow and back key, so each exit is
        // shown to apply the changed start screen to the drawer's home entry.
        openSettings();
        pick(string(R.string.pref_show_screen), 1);
        leave(true);
        assertEquals(string(R.string.title_favorites), homeMenuEntry());

        openSettings();
        pick(string(R.string.pref_show_screen), 0);
        leave(false);
        assertEquals(string(R.string.title_bus_arrival), homeMenuEntry());
    }

    @Test
    public void checkboxRowsStoreWhatTheScreensRead() {
        openSettings();
        // The null entry is the favour-favourites row, which has no title. ArrayList.contains and
        // containsAll accept null, so that row is checked like the others.
        String[] trackingOnly = {string(R.string.pref_auto_select_nearest_bus_stop_for_me), null,
                string(R.string.pref_show_nearby_bus_stop_map)};
        click(row(string(R.string.pref_location_tracking)), R.id.checkbox);
        assertFalse(Preferences.isLocationTrackingEnabled(app));
        for (String title : trackingOnly) {
            assertFalse(titles().contains(title));
        }
        // With location tracking off, this spinner loses one of its three options, so the count
        // drops from 3 to 2.
        assertEquals(2, spinner(string(R.string.pref_when_selecting_bus_stop_manually)).getCount());
        leave(true);
        assertFalse(menuEntries().contains(string(R.string.title_journey_tracker)));

        openSettings();
        click(row(string(R.string.pref_location_tracking)), R.id.checkbox);
        assertTrue(titles().containsAll(Arrays.asList(trackingOnly)));
        assertEquals(3, spinner(string(R.string.pref_when_selecting_bus_stop_manually)).getCount());

        // Each toggle flips a row and expects the stored flag to flip, so no default value is
        // assumed.
        toggle(R.string.pref_show_nearby_bus_stop_map, () -> Preferences.isShowNearbyBusStopMap(app));
        toggle(R.string.pref_bus_arr_search_bus_services, () -> Preferences.isSearchBusServicesInBusArrival(app));
        toggle(R.string.pref_show_third_oncoming_bus, () -> Preferences.isShowThirdBusInBusArrival(app));
        toggle(R.string.pref_show_absolute_timings, () -> Preferences.isShowAbsoluteTimings(app));
        toggle(R.string.pref_denote_scheduled_timings, () -> Preferences.isDenoteScheduledTimings(app));
        toggle(R.string.pref_switch_arrival_view_by_swipe, () -> Preferences.isSwitchArrivalViewBySwipe(app));
        toggle(R.string.pref_show_short_trip_services, () -> Preferences.isShowShortTripServices(app));
        toggle(R.string.pref_warn_power_optimization, () -> Preferences.isWarnPowerOptimization(app));
        leave(false);
        assertTrue(menuEntries().contains(string(R.string.title_journey_tracker)));
    }

    @Test
    public void spinnerRowsStoreWhatTheScreensRead() {
        openSettings();
        select(R.string.pref_bus_plate_color_scheme, 1, "lush_green", () -> ColorScheme.getColorScheme(app));
        select(R.string.pref_auto_select_nearest_bus_stop_for_me, 0, "manual", () -> Preferences.getBusStopTrackingMode(app));
        select(R.string.pref_when_selecting_bus_stop_manually, 2, "favorite", () -> Preferences.getBusStopPreloadSelection(app));
        select(R.string.pref_show_arr_view, 2, "smart", () -> Preferences.getStartupBusArrivalView(app));
        select(R.string.pref_refresh_rate, 0, "high", () -> Preferences.getBusArrivalRefreshFrequency(app));
        select(R.string.pref_back_button_pressed, 2, "close_app", () -> Preferences.getBackButtonAction(app));
        // After these spinner changes, Settings holds result code 1; leave() passes this code on
        // to the main screen.
        assertEquals(1, shadowOf(settings.get()).getResultCode());
    }

    @Test
    public void favourFavouriteRowEnablesItsDistance() {
        openSettings();
        View row = row(null);
        Spinner distance = row.findViewById(R.id.spinner);
        // The distance spinner stays disabled until its row's checkbox is ticked.
        assertFalse(distance.isEnabled());

        click(row, R.id.checkbox);
        assertTrue(Preferences.isFavorFavoriteInBusStopTracking(app));
        assertTrue(distance.isEnabled());
        distance.setSelection(2);
        // The settle lets the spinner's selection callback run; position 2 is then stored as
        // "far".
        Harness.settle(100);
        assertEquals("far", Preferences.getBusStopTrackingFavorFavoriteDistance(app));
    }

    @Test
    public void accountRowSelectsShowsAndRemovesTheAccount() throws Exception {
        openSettings();
        selectAccount();
        // Leaving and opening Settings again builds the sync row anew, so it shows the saved
        // account and last sync time.
        reopenSettings();
        List<String> texts = Harness.texts(row(string(R.string.pref_sync_pref)));
        assertTrue(texts.toString(), texts.contains(account));
        // Only the fixed text before the first '%' placeholder is compared, so the check does not
        // depend on the formatted sync time.
        String lastSync = string(R.string.msg_last_sync_on).substring(0, string(R.string.msg_last_sync_on).indexOf('%'));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith(lastSync)));

        click(row(string(R.string.pref_sync_pref)), R.id.remove_account);
        assertEquals("", Preferences.getGoogleAccount(app));
        assertTrue(Harness.texts(row(string(R.string.pref_sync_pref))).contains(string(R.string.pref_select_google_acct_to_sync)));
        // The backup is captured after the account is removed. Changing a setting and waiting a
        // second must leave it unchanged, which shows no sync runs without an account.
        String backup = driveContent();
        click(row(string(R.string.pref_show_third_oncoming_bus)), R.id.checkbox);
        Harness.settle(1000);
        assertEquals(backup, driveContent());
    }

    @Test
    public void backupPushesSettingsFavouritesAndJourneys() throws Exception {
        addFavouriteAndJourney();
        openSettings();
        selectAccount();
        String backup = driveContent();
        assertTrue(backup, backup.contains("pref_favorite_bus_stops:14141:My Stop"));
        assertTrue(backup, backup.contains("Night Ride"));

        click(row(null), R.id.checkbox);
        ((Spinner) row(null).findViewById(R.id.spinner)).setSelection(2);
        // Ticking the row and picking distance 2 must reach Drive without any further user action;
        // the wait allows up to 10 s for the upload.
        Harness.waitUntil(() -> driveContent().contains("pref_bus_stop_tracking_favor_favorite_distance:far"), 10000);
    }

    @Test
    public void secondDeviceGetsTheFirstOnesFavouritesAndJourneys() throws Exception {
        addFavouriteAndJourney();
        openSettings();
        selectAccount();
        settings.close();
        main.close();

        // a second phone, the app new on it, signed in to the same account
        Harness.reset();
        main = Harness.launch(Harness.intent(null));
        // The null here shows the favourite did not survive the reset, so the later assertions can
        // only pass through the restore from Drive.
        assertNull(Preferences.getFavorite(app, "14141"));
        openSettings();
        // The account field is the same within one test instance, so the second sign-in reads the
        // file the first one wrote.
        selectAccount();
        assertEquals("My Stop", Preferences.getFavorite(app, "14141").getTitle());
        assertTrue(Journey.getJourneys(app).stream().anyMatch(j -> "Night Ride".equals(j.getName())));
    }

    @Test
    public void failedDriveReadIsNotTakenForAMissingFile() throws Exception {
        openSettings();
        selectAccount();
        long lastSync = Preferences.getLastSync(app);

        // Nothing is expected to listen on port 1, so the sync that the checkbox click starts
        // cannot reach Drive. An unchanged last sync time shows that the failure did not start a
        // fresh upload.
        System.setProperty("singbus.drive.url", "http://127.0.0.1:1");
        click(row(string(R.string.pref_show_third_oncoming_bus)), R.id.checkbox);
        Harness.settle(2000);
        System.setProperty("singbus.drive.url", driveUrl);
        assertEquals(lastSync, Preferences.getLastSync(app));
    }

    // ---- helpers

    private void addFavouriteAndJourney() {
        Harness.favourite("14141", "My Stop");
        Journey journey = new Journey();
        journey.setName("Night Ride");
        Journey.updateJourney(app, journey);
    }

    /** The drawer footer's settings icon, as the user taps it. */
    private void openSettings() {
        // Scrolling the menu to its last position lays out the footer. findViewById only finds
        // views that exist in the layout, and the settle gives the list time to build them.
        SingBusActivity activity = main.get();
        activity.openNavigationMenu();
        ListView menu = activity.findViewById(R.id.navigation_menu);
        menu.setSelection(menu.getCount() - 1);
        Harness.settle(300);
        menu.findViewById(R.id.settings).performClick();
        // Robolectric records the started activity instead of running it. The intent is kept so
        // that leave() can return the result against the same request.
        settingsIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), settingsIntent.getComponent().getClassName());
        // Pausing main before building PreferencesActivity follows the order of a real switch
        // between activities.
        main.pause();
        settings = Harness.start(PreferencesActivity.class, settingsIntent);
    }

    /** Leaves Settings by the toolbar's up arrow or the back key; the main screen gets the result. */
    private void leave(boolean upArrow) {
        PreferencesActivity activity = settings.get();
        if (upArrow) {
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            // The toolbar's up arrow is its ImageButton child, so clicking every ImageButton child
            // presses it.
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                if (toolbar.getChildAt(i) instanceof ImageButton) {
                    toolbar.getChildAt(i).performClick();
                }
            }
        } else {
            activity.onBackPressed();
        }
        assertTrue(activity.isFinishing());
        // The result is delivered to main before main.resume(), the order in which a device calls
        // onActivityResult and then onResume. This lets the main screen apply changes before it
        // redraws.
        settings.pause();
        shadowOf(main.get()).receiveResult(settingsIntent, shadowOf(activity).getResultCode(),
                shadowOf(activity).getResultIntent());
        main.resume();
        settings.stop().destroy();
        Harness.settle(300);
    }

    private void reopenSettings() {
        leave(false);
        openSettings();
    }

    /**
     * "Select account", then the system chooser's answer with the picked account; on resume the app
     * connects and syncs.
     */
    private void selectAccount() {
        // The click only starts the account chooser; its intent is captured so that a RESULT_OK
        // answer with KEY_ACCOUNT_NAME can be returned as the chooser would.
        click(row(string(R.string.pref_sync_pref)), R.id.select_account);
        Intent picker = shadowOf(settings.get()).getNextStartedActivity();
        assertNotNull(picker);
        settings.pause();
        shadowOf(settings.get()).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
        settings.resume();
        // A last sync time above zero is the sign that the first sync has finished; the wait
        // allows up to 10 s.
        Harness.waitUntil(() -> Preferences.getLastSync(app) > 0, 10000);
    }

    private List<String> menuEntries() {
        ListView menu = main.get().findViewById(R.id.navigation_menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) {
            // Titles come from the adapter, not from laid-out rows, so entries scrolled out of
            // view are included.
            titles.add(((NavigationMenuItem) menu.getItemAtPosition(i)).getTitle());
        }
        return titles;
    }

    private String homeMenuEntry() {
        ListView menu = main.get().findViewById(R.id.navigation_menu);
        for (int i = 0; i < menu.getCount(); i++) {
            NavigationMenuItem item = (NavigationMenuItem) menu.getItemAtPosition(i);
            if (item.isHome()) {
                return item.getTitle();
            }
        }
        // This returns null when no entry is marked as home.
        return null;
    }

    private List<String> titles() {
        ListView list = settings.get().findViewById(R.id.pref_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // A row without a title adds null, which is how row(null) finds the favour-favourites
            // row.
            titles.add(((PreferenceItem) list.getItemAtPosition(i)).getTitle());
        }
        return titles;
    }

    /** The row with the given title (null: the favour-favourites row), scrolled into view. */
    private View row(String title) {
        ListView list = settings.get().findViewById(R.id.pref_list);
        int position = titles().indexOf(title);
        list.setSelection(position);
        Harness.settle(100);
        // A ListView only holds children for visible rows, so the child index is the adapter
        // position minus the first visible one. For example, position 12 with first visible 9
        // gives child 3.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private Spinner spinner(String title) {
        return row(title).findViewById(R.id.spinner);
    }

    private static void click(View row, int id) {
        row.findViewById(id).performClick();
        // The settle lets the listeners and posted work that the click starts run before the
        // caller checks the result.
        Harness.settle(100);
    }

    private void pick(String title, int position) {
        spinner(title).setSelection(position);
        Harness.settle(100);
    }

    private void toggle(int title, BooleanSupplier stored) {
        boolean before = stored.getAsBoolean();
        click(row(string(title)), R.id.checkbox);
        // The row title is the failure message, so a failing toggle names its row.
        assertEquals(string(title), !before, stored.getAsBoolean());
    }

    private void select(int title, int position, String expected, Supplier<String> stored) {
        pick(string(title), position);
        assertEquals(string(title), expected, stored.get());
    }

    /** The account's pref.txt on the Drive stand-in, or null if it has none. */
    private String driveContent() {
        try {
            // The file list is queried by title, and the first drive#file id in the JSON is
            // fetched with alt=media. If no id is found, the result is null.
            String list = get("/drive/v2/files?q=" + URLEncoder.encode("title = 'pref.txt'", StandardCharsets.UTF_8));
            Matcher file = Pattern.compile("\"drive#file\",\"id\":\"(\\w+)\"").matcher(list);
            return file.find() ? get("/drive/v2/files/" + file.group(1) + "?alt=media") : null;
        } catch (IOException e) {
            // The IOException is wrapped as an error so that this method can be called from the
            // BooleanSupplier passed to Harness.waitUntil, which cannot throw checked exceptions.
            throw new AssertionError(e);
        }
    }

    private String get(String path) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(driveUrl + path).openConnection();
        // The bearer token is the account name, so each test sees only its own files.
        http.setRequestProperty("Authorization", "Bearer " + account);
        // HttpURLConnection.getInputStream throws IOException for error statuses, so a failed
        // request surfaces as an exception rather than as an error page.
        try (InputStream in = http.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
