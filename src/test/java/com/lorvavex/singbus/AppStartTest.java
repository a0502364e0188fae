/*
 * Robolectric tests that check what the app has ready after process start and which screen
 * SingBusActivity opens for each kind of launch intent. Each test runs under a Harness.NewInstall
 * rule, and setUp then stores the preferences a later launch would find: a previous installed
 * major version and a previous stop and service. Launch tests start the activity through Harness
 * and read its current fragment index and fragment visibility. Analytics output is read back from
 * Robolectric's log under the FirebaseAnalytics tag, and the data test removes the favourite and
 * journey it writes in a finally block.
 */
package com.lorvavex.singbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;

import com.lorvavex.singbus.activities.HelpActivity;
import com.lorvavex.singbus.activities.SingBusActivity;
import com.lorvavex.singbus.domain.BusRoute;
import com.lorvavex.singbus.domain.BusService;
import com.lorvavex.singbus.domain.Configurations;
import com.lorvavex.singbus.domain.DataMall;
import com.lorvavex.singbus.domain.Favorite;
import com.lorvavex.singbus.domain.Journey;
import com.lorvavex.singbus.domain.preference.Preferences;
import com.lorvavex.singbus.dialogs.WelcomeDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Jobs 1-3 of issue 9 (process start, launch, intents) and the data check of issue 5. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Rule
    public final Harness.NewInstall newInstall = new Harness.NewInstall();
    private final Context app = Harness.app();

    @Before
    public void setUp() {
        // A stored previous major version of 65 makes each launch count as a later one, with no
        // welcome dialog; the first-launch test overrides it with 0.
        Preferences.setPreviousInstalledMajorVersion(app, 65);
        // the stop and service the screens open with when no intent names one
        Preferences.setPreviousBusStopId(app, "14141");
        Preferences.setPreviousServiceNumber(app, "2");
    }

    @Test
    public void processStartLoadsConfigurationDataAndAnalyticsAndTracksCrashes() {
        // These checks need no activity, so their data has to be in place once the process has
        // started.
        assertEquals("localhost", Configurations.getSntpServers());
        assertEquals(29, DataMall.getAllBusStops(app).size());
        assertEquals(7, DataMall.getAllBusServices(app).size());
        assertTrue(analyticsLog().stream().anyMatch(message -> message.startsWith("user property location_tracking=")));

        // The exception is built here so that the first frame of its stack trace is this line. The
        // expected "source=AppStartTest:<line>:IllegalStateException" event is then built from
        // that same frame, so it stays right when lines move.
        Throwable crash = new IllegalStateException("crash");
        try {
            // Calling the default handler directly, instead of throwing, records the crash while
            // keeping the test thread alive.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        } catch (RuntimeException ignored) {
            // the host's own handler below the app's hook may rethrow
        }
        assertTrue(analyticsLog().contains("event critical source=AppStartTest:"
                + crash.getStackTrace()[0].getLineNumber() + ":IllegalStateException"));
    }

    @Test
    public void dataMallPreferencesAndJourneysReadAndStoreData() {
        assertEquals("Cempaka Sq", DataMall.getBusStop(app, "14141").getTitle());
        List<String> route = new ArrayList<>();
        // Service "2", direction "1": the route is expected to have 14 stops, starting at 62009
        // and ending at 47009.
        for (BusRoute stop : DataMall.getBusRoute(app, "2", "1")) {
            route.add(stop.getBusStop().getBusStopId());
        }
        assertEquals(14, route.size());
        assertEquals("62009", route.get(0));
        assertEquals("47009", route.get(13));
        // numbers() sorts plain strings, so "12" sorts before "2", and "25" before "2A".
        assertEquals("[12, 2, 25, 2A, 31]", numbers(DataMall.getBusTerminalServices(app, "62009", true)));

        Favorite favorite = new Favorite();
        favorite.setBusStopID("14181");
        favorite.setTitle("Office");
        Journey journey = new Journey();
        journey.setName("Trip");
        journey.addBusStop("14141");
        // The finally block removes both records even when an assertion fails.
        try {
            Preferences.addFavorite(app, favorite);
            Journey.updateJourney(app, journey);
            assertEquals("Office", Preferences.getFavorite(app, "14181").getTitle());
            Journey stored = Journey.getJourney(app, journey.getId());
            assertEquals("Trip", stored.getName());
            assertEquals(List.of("14141"), stored.getBusStops());
        } finally {
            Preferences.removeFavorite(app, "14181");
            Journey.deleteJourney(app, journey.getId());
        }
        // After removal, a lookup of the same stop id is expected to return null rather than a
        // stale favourite.
        assertNull(Preferences.getFavorite(app, "14181"));
    }

    @Test
    public void firstLaunchShowsStartupScreenAndWelcomeWhoseQuickStartLinkOpensHelp() {
        Preferences.setPreviousInstalledMajorVersion(app, 0);
        SingBusActivity activity = launch(Harness.intent(null));

        assertTrue(activity.findViewById(R.id.drawer) instanceof DrawerLayout);
        assertTrue(((ViewGroup) activity.findViewById(R.id.ad_banner)).getChildCount() > 0);
        assertEquals(SingBusActivity.FRAGMENT_BUS_ARRIVAL, activity.getCurrentFragmentIndex());
        assertTrue(activity.getBusArrivalFragment().isVisible());

        Dialog welcome = ShadowDialog.getLatestDialog();
        assertTrue(welcome instanceof WelcomeDialog);
        // The welcome message is expected to carry a "Quick Start" link. Clicking it both starts
        // HelpActivity and closes the dialog.
        Harness.clickLink(welcome.findViewById(R.id.welcome_message), "Quick Start");
        assertEquals(HelpActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(welcome.isShowing());
        assertEquals(65, Preferences.getPreviousInstalledMajorVersion(app));
    }

    @Test
    public void laterLaunchOpensTheStartupScreenWithoutWelcome() {
        // With a favourites startup screen, and the version of 65 from setUp, the activity should
        // open on favourites with no dialog.
        Preferences.setStartupScreen(app, Preferences.PREF_STARTUP_SCREEN_VALUE_FAVORITES);
        SingBusActivity activity = launch(Harness.intent(null));

        assertEquals(SingBusActivity.FRAGMENT_FAVORITES, activity.getCurrentFragmentIndex());
        assertTrue(activity.getFavoritesFragment().isVisible());
        assertFalse(activity.getBusArrivalFragment().isVisible());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void viewBusArrivalIntentShowsTheStop() {
        // ".WIDGET" is appended to the action, and the test expects the suffixed action to still
        // open the stop's arrivals.
        SingBusActivity activity = launch(Harness.intent(
                SingBusActivity.ACTION_VIEW_BUS_ARRIVAL + ".WIDGET", "busStopId", "14181"));

        assertEquals(SingBusActivity.FRAGMENT_BUS_ARRIVAL, activity.getCurrentFragmentIndex());
        assertEquals("14181", activity.getBusArrivalFragment().getBusStop().getBusStopId());
        assertTrue(Harness.texts(activity.getBusArrivalFragment().getView()).contains("14181"));
    }

    @Test
    public void trackJourneyIntentOpensTheTracker() {
        SingBusActivity activity = launch(Harness.intent(SingBusActivity.ACTION_TRACK_JOURNEY));

        assertEquals(SingBusActivity.FRAGMENT_JOURNEY_TRACKER, activity.getCurrentFragmentIndex());
        assertTrue(activity.getJourneyTrackerFragment().isVisible());
    }

    @Test
    public void viewBusGuideIntentThroughOnNewIntentOpensTheService() {
        // Launches with a plain intent first, so the bus guide can only come from the second
        // intent, delivered through onNewIntent.
        ActivityController<SingBusActivity> controller = Harness.launch(Harness.intent(null));
        Harness.newIntent(controller, Harness.intent(SingBusActivity.ACTION_VIEW_BUS_GUIDE, "serviceNumber", "7"));
        SingBusActivity activity = controller.get();

        assertEquals(SingBusActivity.FRAGMENT_BUS_GUIDE, activity.getCurrentFragmentIndex());
        assertEquals("7", activity.getBusGuideFragment().getBusService().getServiceNumber());
    }

    @Test
    public void unknownStopOrServiceOrMissingExtraFallsBackToTheStartupScreen() {
        // Journeys is chosen so that a fallback can be told apart from the bus arrival screen,
        // which the view-arrival intent would otherwise show.
        Preferences.setStartupScreen(app, Preferences.PREF_STARTUP_SCREEN_VALUE_JOURNEYS);
        Intent[] intents = {
                Harness.intent(SingBusActivity.ACTION_VIEW_BUS_ARRIVAL, "busStopId", "99999"),
                Harness.intent(SingBusActivity.ACTION_VIEW_BUS_GUIDE, "serviceNumber", "999"),
                Harness.intent(SingBusActivity.ACTION_VIEW_BUS_GUIDE),
        };
        for (Intent intent : intents) {
            SingBusActivity activity = launch(intent);
            // Passing intent.toString() as the message shows which of the three intents failed.
            assertEquals(intent.toString(), SingBusActivity.FRAGMENT_JOURNEYS, activity.getCurrentFragmentIndex());
        }
    }

    private static SingBusActivity launch(Intent intent) {
        return Harness.launch(intent).get();
    }

    /**
     * Collects each message logged under the FirebaseAnalytics tag, in log order.
     */
    private static List<String> analyticsLog() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Sorting makes the result independent of the order DataMall returns. For example, services
     * 31, 2A, 2 give "[2, 2A, 31]".
     */
    private static String numbers(List<BusService> services) {
        List<String> numbers = new ArrayList<>();
        for (BusService service : services) {
            numbers.add(service.getServiceNumber());
        }
        Collections.sort(numbers);
        return numbers.toString();
    }
}
