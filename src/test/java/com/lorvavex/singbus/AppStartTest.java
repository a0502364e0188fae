package com.lorvavex.singbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.lorvavex.singbus.activities.HelpActivity;
import com.lorvavex.singbus.activities.SingBusActivity;
import com.lorvavex.singbus.domain.BusRoute;
import com.lorvavex.singbus.domain.BusService;
import com.lorvavex.singbus.domain.Configurations;
import com.lorvavex.singbus.domain.DataMall;
import com.lorvavex.singbus.domain.Favorite;
import com.lorvavex.singbus.domain.Journey;
import com.lorvavex.singbus.domain.NavigationHistory;
import com.lorvavex.singbus.domain.preference.Preferences;
import com.lorvavex.singbus.dialogs.WelcomeDialog;

import org.junit.After;
import org.junit.Before;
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

    private Context app;
    private final List<ActivityController<SingBusActivity>> launched = new ArrayList<>();

    @Before
    public void setUp() {
        app = Harness.app();
        Preferences.setPreviousInstalledMajorVersion(app, 65);
        Preferences.setStartupScreen(app, Preferences.PREF_STARTUP_SCREEN_DEFAULT_VALUE);
        // the stop and service the screens open with when no intent names one
        Preferences.setPreviousBusStopId(app, "14141");
        Preferences.setPreviousServiceNumber(app, "2");
    }

    @After
    public void tearDown() {
        close(launched);
        Preferences.setStartupScreen(app, Preferences.PREF_STARTUP_SCREEN_DEFAULT_VALUE);
        NavigationHistory.clear();
    }

    @Test
    public void processStartLoadsConfigurationDataAndAnalyticsAndTracksCrashes() {
        assertEquals("localhost", Configurations.getSntpServers());
        assertEquals(29, DataMall.getAllBusStops(app).size());
        assertEquals(6, DataMall.getAllBusServices(app).size());
        assertTrue(analyticsLog().stream().anyMatch(message -> message.startsWith("user property location_tracking=")));

        Throwable crash = new IllegalStateException("crash");
        try {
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
        for (BusRoute stop : DataMall.getBusRoute(app, "2", "1")) {
            route.add(stop.getBusStop().getBusStopId());
        }
        assertEquals(14, route.size());
        assertEquals("62009", route.get(0));
        assertEquals("47009", route.get(13));
        assertEquals("[12, 2, 2A, 31]", numbers(DataMall.getBusTerminalServices(app, "62009", true)));

        Favorite favorite = new Favorite();
        favorite.setBusStopID("14181");
        favorite.setTitle("Office");
        Journey journey = new Journey();
        journey.setName("Trip");
        journey.addBusStop("14141");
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
        clickLink(welcome.findViewById(R.id.welcome_message), "Quick Start");
        assertEquals(HelpActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(welcome.isShowing());
        assertEquals(65, Preferences.getPreviousInstalledMajorVersion(app));
    }

    @Test
    public void laterLaunchOpensTheStartupScreenWithoutWelcome() {
        Preferences.setStartupScreen(app, Preferences.PREF_STARTUP_SCREEN_VALUE_FAVORITES);
        SingBusActivity activity = launch(Harness.intent(null));

        assertEquals(SingBusActivity.FRAGMENT_FAVORITES, activity.getCurrentFragmentIndex());
        assertTrue(activity.getFavoritesFragment().isVisible());
        assertFalse(activity.getBusArrivalFragment().isVisible());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void viewBusArrivalIntentShowsTheStop() {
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
        ActivityController<SingBusActivity> controller = Harness.launch(Harness.intent(null));
        launched.add(controller);
        // Android pauses an activity before delivering a new intent and resumes it after.
        controller.pause().newIntent(Harness.intent(SingBusActivity.ACTION_VIEW_BUS_GUIDE, "serviceNumber", "7")).resume();
        Harness.settle(2000);
        SingBusActivity activity = controller.get();

        assertEquals(SingBusActivity.FRAGMENT_BUS_GUIDE, activity.getCurrentFragmentIndex());
        assertEquals("7", activity.getBusGuideFragment().getBusService().getServiceNumber());
    }

    @Test
    public void unknownStopOrServiceOrMissingExtraFallsBackToTheStartupScreen() {
        Preferences.setStartupScreen(app, Preferences.PREF_STARTUP_SCREEN_VALUE_JOURNEYS);
        Intent[] intents = {
                Harness.intent(SingBusActivity.ACTION_VIEW_BUS_ARRIVAL, "busStopId", "99999"),
                Harness.intent(SingBusActivity.ACTION_VIEW_BUS_GUIDE, "serviceNumber", "999"),
                Harness.intent(SingBusActivity.ACTION_VIEW_BUS_GUIDE),
        };
        for (Intent intent : intents) {
            SingBusActivity activity = launch(intent);
            assertEquals(intent.toString(), SingBusActivity.FRAGMENT_JOURNEYS, activity.getCurrentFragmentIndex());
        }
    }

    private SingBusActivity launch(Intent intent) {
        launched.add(Harness.launch(intent));
        return launched.get(launched.size() - 1).get();
    }

    /**
     * Takes the launched activities through pause, stop and destroy, as leaving the app does, so
     * that what they registered (receivers, the network callback) does not outlive the test.
     */
    static void close(List<? extends ActivityController<?>> launched) {
        for (ActivityController<?> controller : launched) {
            controller.pause().stop().destroy();
        }
        launched.clear();
    }

    /** Taps the link with the given text in a text view built by RichTextHelper. */
    static void clickLink(TextView view, String linkText) {
        Spanned text = (Spanned) view.getText();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(linkText)) {
                span.onClick(view);
                return;
            }
        }
        throw new AssertionError("no link " + linkText + " in " + text);
    }

    static List<String> analyticsLog() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static String numbers(List<BusService> services) {
        List<String> numbers = new ArrayList<>();
        for (BusService service : services) {
            numbers.add(service.getServiceNumber());
        }
        Collections.sort(numbers);
        return numbers.toString();
    }
}
