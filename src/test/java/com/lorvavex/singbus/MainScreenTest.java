/*
 * Checks the main activity's frame around its screens: the drawer and its footer, back-key
 * handling, remote notices, the upgrade prompt, and reactions to time and network broadcasts. Each
 * test arranges preferences or remote config first and then calls launch(), because the activity
 * reads them at start. Remote config is passed as a temporary JSON file whose path is put in the
 * system property singbus.remoteconfig.file. tearDown clears that property so it cannot reach
 * later tests. Started activities, dialogs and the network are observed through Robolectric
 * shadows.
 */
package com.lorvavex.singbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvavex.singbus.activities.HelpActivity;
import com.lorvavex.singbus.activities.PreferencesActivity;
import com.lorvavex.singbus.activities.SingBusActivity;
import com.lorvavex.singbus.dialogs.AboutDialog;
import com.lorvavex.singbus.dialogs.DownloadAppDialog;
import com.lorvavex.singbus.dialogs.UpgradeDialog;
import com.lorvavex.singbus.domain.NavigationMenuItem;
import com.lorvavex.singbus.domain.preference.Preferences;
import com.lorvavex.singbus.util.TimeHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/** Jobs 4-9 of issue 9: drawer, drawer footer, back key, notices, upgrade prompt, system events. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Gives each test the state of a new install.
     */
    @Rule
    public final Harness.NewInstall newInstall = new Harness.NewInstall();
    /**
     * Screen titles are read from resources, so the assertions follow the app's own wording.
     */
    private final Context app = Harness.app();
    private final String arrival = app.getString(R.string.title_bus_arrival);
    private final String favorites = app.getString(R.string.title_favorites);
    private final String journeys = app.getString(R.string.title_journeys);
    private final String tracker = app.getString(R.string.title_journey_tracker);
    private final String guide = app.getString(R.string.title_bus_guide);

    @Before
    public void setUp() {
        // Set before every test, ahead of any launch that reads it.
        Preferences.setPreviousInstalledMajorVersion(app, 65);
    }

    @After
    public void tearDown() {
        // Runs even after a failed test, so a remote config file never carries over.
        System.clearProperty("singbus.remoteconfig.file");
    }

    @Test
    public void drawerListsScreensInStartupOrderAndOpensEach() {
        SingBusActivity activity = launch();
        activity.getBusArrivalFragment().getView().findViewById(R.id.menu_button).performClick();
        // Plays 500 ms of frames so the drawer's opening finishes before it is checked.
        Harness.frames(activity, 500);
        assertTrue(activity.isNavigationMenuOpened());
        assertEquals(List.of(app.getString(R.string.app_name), arrival, favorites, journeys, tracker, guide),
                drawerTitles(activity).subList(0, 6));
        // On a new install, the home icon marks the Bus arrival row.
        assertEquals(View.VISIBLE, drawerRow(activity, arrival).findViewById(R.id.home_icon).getVisibility());

        // The two arrays are parallel, and arrival comes last so the loop ends back on the first
        // screen.
        String[] titles = {favorites, journeys, tracker, guide, arrival};
        int[] screens = {SingBusActivity.FRAGMENT_FAVORITES, SingBusActivity.FRAGMENT_JOURNEYS,
                SingBusActivity.FRAGMENT_JOURNEY_TRACKER, SingBusActivity.FRAGMENT_BUS_GUIDE, SingBusActivity.FRAGMENT_BUS_ARRIVAL};
        for (int i = 0; i < titles.length; i++) {
            Harness.openFromDrawer(activity, titles[i]);
            assertEquals(titles[i], screens[i], activity.getCurrentFragmentIndex());
            assertFalse(activity.isNavigationMenuOpened());
        }
    }

    @Test
    public void singAppsEntryOffersDownloadOrOpensTheInstalledApp() {
        SingBusActivity activity = launch();
        String mrt = app.getString(R.string.singmrt_app);
        Harness.openFromDrawer(activity, app.getString(R.string.title_mrt_guide));
        // With the app not installed, the entry shows a download dialog, and confirming opens the
        // store page for that package.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DownloadAppDialog);
        assertEquals(app.getString(R.string.title_singmrt_app), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        dialog.findViewById(R.id.confirm_button).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("market://details?id=" + mrt, shadowOf(activity).getNextStartedActivity().getDataString());

        ComponentName launcher = new ComponentName(mrt, mrt + ".Main");
        // Registering a launcher activity for the package makes the next tap start the installed
        // app directly, with no dialog.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        Harness.openFromDrawer(activity, app.getString(R.string.title_mrt_guide));
        assertEquals(launcher, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void footerOpensSettingsAndReappliesThemOnReturnAndOpensHelp() {
        SingBusActivity activity = launch();
        footer(activity).findViewById(R.id.settings).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), settings.getComponent().getClassName());

        // what the user changes in the settings screen
        Preferences.setStartupScreen(app, Preferences.PREF_STARTUP_SCREEN_VALUE_BUS_GUIDE);
        Preferences.setLocationTrackingEnabled(app, false);
        // Even a cancelled result makes the activity reapply the settings. The guide now follows
        // the header, the tracker is gone with location tracking off, and SingApps moves up.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(guide, arrival, favorites, journeys, app.getString(R.string.title_singapps)),
                drawerTitles(activity).subList(1, 6));

        footer(activity).findViewById(R.id.help).performClick();
        assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutShowsVersionAndDatabaseDateAndItsLinksRateAndMail() {
        TimeZone zone = TimeZone.getDefault();
        // Pinned so the database date formats the same on any machine; the finally block restores
        // the old zone for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Singapore"));
        try {
            SingBusActivity activity = launch();
            footer(activity).findViewById(R.id.about).performClick();
            Dialog about = ShadowDialog.getLatestDialog();
            assertTrue(about instanceof AboutDialog);
            List<String> texts = Harness.texts(about.getWindow().getDecorView());
            assertTrue(texts.toString(), texts.contains("2.10.130"));
            assertTrue(texts.toString(), texts.contains("Bus data as of December 1, 2026"));

            TextView aboutText = about.findViewById(R.id.about_text);
            Harness.clickLink(aboutText, "rate the app");
            assertEquals("market://details?id=" + app.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
            Harness.clickLink(aboutText, "Send feedback");
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The mail intent is carried inside the chooser as its EXTRA_INTENT.
            Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("mailto:", mail.getDataString());
            assertEquals(app.getString(R.string.feedback_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
            assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App version: 2.10.130"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void backClosesDrawerThenPanelThenGoesBackwardThenExitsOnSecondPress() {
        SingBusActivity activity = launch();
        activity.openNavigationMenu();
        Harness.frames(activity, 500);
        assertTrue(activity.isNavigationMenuOpened());
        back(activity);
        assertFalse(activity.isNavigationMenuOpened());

        // Touching the inner panel switches the arrival screen to its second view, which back then
        // returns to the first.
        Harness.touch(activity.getBusArrivalFragment().getView().findViewById(R.id.bus_stop_display_inner_panel), 0, 0);
        assertEquals(2, activity.getBusArrivalFragment().getCurrentView());
        back(activity);
        assertEquals(1, activity.getBusArrivalFragment().getCurrentView());

        Harness.openFromDrawer(activity, favorites);
        back(activity);
        assertEquals(SingBusActivity.FRAGMENT_BUS_ARRIVAL, activity.getCurrentFragmentIndex());
        assertFalse(activity.isFinishing());
        // At the home screen, the first press only shows a press-again message and the second
        // finishes the activity.
        back(activity);
        assertTrue(Harness.texts(activity.getWindow().getDecorView()).contains(app.getString(R.string.msg_press_again_to_exit)));
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backGoesHomeOrClosesTheAppAsSet() {
        Preferences.setBackButtonAction(app, Preferences.PREF_BACK_BUTTON_ACTION_VALUE_NAVIGATE_HOME);
        SingBusActivity activity = launch();
        Harness.openFromDrawer(activity, journeys);
        Harness.openFromDrawer(activity, favorites);
        // With navigate-home set, back from Favorites skips the earlier Journeys screen and lands
        // on Bus arrival.
        back(activity);
        assertEquals(SingBusActivity.FRAGMENT_BUS_ARRIVAL, activity.getCurrentFragmentIndex());
        // At home, the first press leaves the app open and the second finishes it.
        back(activity);
        back(activity);
        assertTrue(activity.isFinishing());

        Preferences.setBackButtonAction(app, Preferences.PREF_BACK_BUTTON_ACTION_VALUE_CLOSE_APP);
        activity = launch();
        Harness.openFromDrawer(activity, journeys);
        // With close-app set, the first press stays on Journeys without finishing, and the second
        // finishes.
        back(activity);
        assertEquals(SingBusActivity.FRAGMENT_JOURNEYS, activity.getCurrentFragmentIndex());
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noticesShowOpenWhileUnreadToggleOnTapAndLeaveOutExpiredAndOtherVersions() throws Exception {
        // n2's end date has passed and n3 targets another version, so only n1 may show.
        remoteConfig("{\"notices\": ["
                + "{\"id\": \"n1\", \"title\": \"Road works\", \"message\": \"Stops moved\"},"
                + "{\"id\": \"n2\", \"title\": \"Old news\", \"message\": \"x\", \"endDate\": \"2020-01-01\"},"
                + "{\"id\": \"n3\", \"title\": \"Other version\", \"message\": \"y\", \"targetedVersion\": \"3.0+\"}]}");
        SingBusActivity activity = launch();
        View notice = activity.findViewById(R.id.notice);
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertEquals(List.of("Hide", "Road works", "Stops moved"), Harness.texts(notice));
        // Showing n1 records it as read.
        assertEquals("n1", Preferences.getNoticesRead(app));

        notice.performClick();
        // A tap collapses the notice to its Show label, and a second tap brings it back while the
        // notices area stays visible.
        assertEquals(List.of("Show"), Harness.texts(notice));
        notice.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.notices).getVisibility());

        // On relaunch n1 is already read, so it starts collapsed.
        activity = launch();
        assertEquals(List.of("Show"), Harness.texts(activity.findViewById(R.id.notice)));
    }

    @Test
    public void newerVersionPromptsUpgradeWhoseLinkOpensTheStore() throws Exception {
        // The remote latest version is above the app's 2.10.130, so the start-up prompt appears.
        remoteConfig("{\"latest_version\": \"2.10.131\"}");
        SingBusActivity activity = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof UpgradeDialog);
        assertTrue(Preferences.isUpgradeAvailable(app));
        assertEquals("2.10.131", Preferences.getUpgradeVersion(app));
        Harness.clickLink(dialog.findViewById(R.id.warning_message), "Upgrade now");
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void upgradeFlagStaysWhileStillNewerAndClearsAtStartOnceNot() throws Exception {
        remoteConfig("{\"latest_version\": \"2.10.131\"}");
        Preferences.setUpgradeAvailable(app, true);
        Preferences.setUpgradeVersion(app, "2.10.131");
        launch();
        assertTrue(Preferences.isUpgradeAvailable(app));
        // The flag was already set for this same version, so no dialog is shown again, yet the
        // flag stays set.
        assertNull(ShadowDialog.getLatestDialog());

        System.clearProperty("singbus.remoteconfig.file");
        // With no remote config and a stored upgrade version equal to the app's own, start-up
        // clears the flag.
        Preferences.setUpgradeVersion(app, "2.10.130");
        launch();
        assertFalse(Preferences.isUpgradeAvailable(app));
    }

    @Test
    public void timeChangeRecalibratesTheClock() {
        SingBusActivity activity = launch();
        // a calibration made before the phone's clock moved an hour
        Harness.setNetworkTime(LocalDateTime.now().plusHours(1));
        activity.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        // Waits up to 8 s for the app's time to come back within 5 s of the system clock.
        Harness.waitUntil(() -> Math.abs(TimeHelper.getCurrentTime().getTime() - System.currentTimeMillis()) < 5000, 8000);
    }

    @Test
    public void networkChangeReachesTheCurrentScreen() {
        SingBusActivity activity = launch();
        View warning = activity.getBusArrivalFragment().getView().findViewById(R.id.warning_message);
        assertEquals(View.GONE, warning.getVisibility());

        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the connected state can be restored later.
        NetworkInfo connected = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        // Iterates over a copy, so a callback that registers or unregisters during the call cannot
        // disturb the loop.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(manager).getNetworkCallbacks())) {
            callback.onLost(ShadowNetwork.newInstance(1));
        }
        // Gives the screen 200 ms to react before the warning is checked.
        Harness.settle(200);
        assertEquals(View.VISIBLE, warning.getVisibility());

        shadowOf(manager).setActiveNetworkInfo(connected);
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(manager).getNetworkCallbacks())) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        Harness.settle(200);
        assertEquals(View.GONE, warning.getVisibility());
    }

    private static SingBusActivity launch() {
        // Each call starts a new activity; earlier ones are left as they are.
        return Harness.launch(Harness.intent(null)).get();
    }

    /**
     * Must run before launch(), which reads the property; the file is deleted when the JVM exits.
     */
    private void remoteConfig(String json) throws Exception {
        File file = File.createTempFile("remote_config", ".json");
        file.deleteOnExit();
        Files.writeString(file.toPath(), json);
        System.setProperty("singbus.remoteconfig.file", file.getPath());
    }

    private static void back(SingBusActivity activity) {
        activity.onBackPressed();
        // Plays 500 ms of frames so drawer and panel changes finish before the caller checks them.
        Harness.frames(activity, 500);
    }

    private static List<String> drawerTitles(SingBusActivity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.navigation_menu)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Every adapter item is read as a NavigationMenuItem title, in adapter order.
            titles.add(((NavigationMenuItem) adapter.getItem(i)).getTitle());
        }
        return titles;
    }

    /** The drawer's row with the given title, as its adapter makes it. */
    private static View drawerRow(SingBusActivity activity, String title) {
        ListView menu = activity.findViewById(R.id.navigation_menu);
        int position = drawerTitles(activity).indexOf(title);
        assertTrue("no drawer entry " + title, position >= 0);
        // Builds a fresh row from the adapter instead of the on-screen child, so this works while
        // the drawer is closed.
        return menu.getAdapter().getView(position, null, menu);
    }


    private static View footer(SingBusActivity activity) {
        ListView menu = activity.findViewById(R.id.navigation_menu);
        // The adapter's last position holds the footer with the settings, help and about controls.
        int last = menu.getAdapter().getCount() - 1;
        return menu.getAdapter().getView(last, null, menu);
    }
}
