package com.lorvavex.singbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.lorvavex.singbus.activities.SingBusActivity;
import com.lorvavex.singbus.domain.alarm.AlarmService;
import com.lorvavex.singbus.domain.preference.Preferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Arrival alerts (issue 13, jobs 1-3): the service info dialog's alert tab, AlarmManager and
 * AlarmService with its notifications. The started service is driven here with the intents the
 * app sent. The arrival stand-in follows the real clock, so each test picks its stop, service and
 * minutes from the stand-in's current arrivals (service 25 runs round the clock).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AlertsTest {

    private static final int[] MINUTES = {1, 2, 3, 5, 10, 15, 20, 25, 30};
    /** The stops a passenger boards at: all but the interchanges and the stop a loop passes twice. */
    private static final String[] STOPS = {"14141", "14149", "14131", "14139", "14151", "14159", "14171",
            "14178", "14181", "14182", "61031", "61039", "61051", "61059", "62011", "62019", "62021",
            "62029", "46011", "46019", "47011", "47019", "47021", "47029", "47121", "47131"};

    @Rule
    public final Harness.NewInstall newInstall = new Harness.NewInstall();
    private final Context app = Harness.app();
    private ActivityController<SingBusActivity> controller;
    private SingBusActivity activity;
    private Harness.Started<AlarmService> service;
    /** Passes the arrival requests on, or answers for a rule that needs a fixed answer. */
    private Harness.Relay relay;

    /** An alert to set: stop, service and the spinner's minutes. */
    private static final class Alert {
        final String stop, serviceNumber;
        final int minutes;

        Alert(String stop, String serviceNumber, int minutes) {
            this.stop = stop;
            this.serviceNumber = serviceNumber;
            this.minutes = minutes;
        }
    }

    @Before
    public void setUp() throws Exception {
        relay = new Harness.Relay();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service = new Harness.Started<>(AlarmService.class);
        controller = Harness.launch(Harness.intent(null));
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // no monitor may keep polling, nor the wake lock stay held, into the next test
        service.get().cancelAllMonitors();
        relay.remove();
    }

    @Test
    public void settingAnAlertMonitorsTheBusAndPostsTheArrivingNotification() {
        Alert alert = soonDue();
        View tab = openAlertTab(alert.stop, alert.serviceNumber);
        setAlert(tab, alert.minutes);

        assertEquals(alert.minutes, Preferences.getPreviousAlarmSchedule(app));
        assertTrue(tab.findViewById(R.id.alarm_cancel_schedule_panel).isShown());
        assertEquals("Monitoring 1 bus", Harness.text(serviceNotification()));
        assertEquals("Cancel alert", alertNotification(alert).actions[0].title.toString());

        String arrivingTitle = "Bus " + alert.serviceNumber + " is coming";
        Harness.waitUntil(() -> Harness.notification(arrivingTitle) != null, 120000);
        Notification arriving = Harness.notification(arrivingTitle);
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE,
                arriving.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
        assertNull(alertNotification(alert));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // its tap opens the stop's arrivals
        controller.close();
        controller = Harness.launch(shadowOf(arriving.contentIntent).getSavedIntent());
        activity = controller.get();
        assertEquals(SingBusActivity.FRAGMENT_BUS_ARRIVAL, activity.getCurrentFragmentIndex());
        assertTrue(Harness.texts(activity.getBusArrivalFragment().getView()).contains(alert.stop));
    }

    @Test
    public void anAlertThatCannotBeMonitoredIsReportedBack() {
        // 30 minutes before a bus when every listed bus comes sooner
        relay.body = Harness.answer(3, 9, 15);
        Alert alert = new Alert("14141", "2", 30);
        View tab = openAlertTab(alert.stop, alert.serviceNumber);
        setAlert(tab, alert.minutes);

        assertTrue(Harness.texts(tab.getRootView()).contains(app.getString(R.string.msg_insufficient_data_for_monitoring)));
        assertTrue(tab.findViewById(R.id.alarm_schedule_panel).isShown());
        assertEquals("Set alert", ((TextView) tab.findViewById(R.id.set_button)).getText().toString());
        assertNull(shadowOf(service.get()).getLastForegroundNotification());
        assertNull(alertNotification(alert));
    }

    @Test
    public void setAsksForNotificationsFirst() {
        Alert alert = safe(1).get(0);
        View tab = openAlertTab(alert.stop, alert.serviceNumber);

        // notifications turned off for the alerts' channel: explained, with a way to the settings
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(AlarmService.NOTIFICATION_CHANNEL_ID, "alerts", NotificationManager.IMPORTANCE_NONE));
        tab.findViewById(R.id.set_button).performClick();
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(activity).clearNextStartedActivities();
        rationale.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Harness.settle(100);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        manager.deleteNotificationChannel(AlarmService.NOTIFICATION_CHANNEL_ID);

        // no permission yet: asked for, and the alert is set once granted
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        tab.findViewById(R.id.set_button).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
        service.deliver();
        assertEquals("Monitoring 1 bus", Harness.text(serviceNotification()));
    }

    @Test
    public void theAlertTabShowsTheAlertSetOrNone() {
        List<Alert> alerts = safe(2);
        View tab = openAlertTab(alerts.get(0).stop, alerts.get(0).serviceNumber);
        setAlert(tab, alerts.get(0).minutes);
        closeDialog();

        tab = openAlertTab(alerts.get(1).stop, alerts.get(1).serviceNumber);
        assertTrue(tab.findViewById(R.id.alarm_schedule_panel).isShown());
        assertFalse(tab.findViewById(R.id.alarm_cancel_schedule_panel).isShown());
        // the last choice is offered again
        assertEquals(label(alerts.get(0).minutes), ((Spinner) tab.findViewById(R.id.schedule)).getSelectedItem());
        closeDialog();

        tab = openAlertTab(alerts.get(0).stop, alerts.get(0).serviceNumber);
        assertFalse(tab.findViewById(R.id.alarm_schedule_panel).isShown());
        assertEquals(label(alerts.get(0).minutes), ((TextView) tab.findViewById(R.id.scheduled)).getText().toString());
    }

    @Test
    public void cancellingAlertsOneByOneStopsTheServiceAfterTheLast() {
        List<Alert> alerts = safe(2);
        setAlert(openAlertTab(alerts.get(0).stop, alerts.get(0).serviceNumber), alerts.get(0).minutes);
        closeDialog();
        View tab = openAlertTab(alerts.get(1).stop, alerts.get(1).serviceNumber);
        setAlert(tab, alerts.get(1).minutes);
        assertEquals("Monitoring 2 buses", Harness.text(serviceNotification()));

        // from the dialog
        tab.findViewById(R.id.cancel_button).performClick();
        service.deliver();
        assertTrue(tab.findViewById(R.id.alarm_schedule_panel).isShown());
        assertNull(alertNotification(alerts.get(1)));
        assertEquals("Monitoring 1 bus", Harness.text(serviceNotification()));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        // from the alert's notification
        service.send(alertNotification(alerts.get(0)).actions[0].actionIntent);
        assertNull(alertNotification(alerts.get(0)));
        assertNull(serviceNotification());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void cancelAllFromTheServiceNotificationStopsTheService() {
        List<Alert> alerts = safe(2);
        setAlert(openAlertTab(alerts.get(0).stop, alerts.get(0).serviceNumber), alerts.get(0).minutes);
        closeDialog();
        setAlert(openAlertTab(alerts.get(1).stop, alerts.get(1).serviceNumber), alerts.get(1).minutes);

        Notification.Action cancelAll = serviceNotification().actions[0];
        assertEquals("Cancel all alerts", cancelAll.title.toString());
        service.send(cancelAll.actionIntent);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    // ---- helpers

    /** Opens the stop's arrivals as a notification would, taps the service's plate and the alert tab. */
    private View openAlertTab(String stop, String serviceNumber) {
        Harness.newIntent(controller, Harness.intent(SingBusActivity.ACTION_VIEW_BUS_ARRIVAL, "busStopId", stop));
        ListView list = activity.getBusArrivalFragment().getView().findViewById(R.id.bus_arrival);
        Harness.waitUntil(() -> plate(list, serviceNumber) != null, 10000);
        Harness.tap(plate(list, serviceNumber));
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("BusServiceInfoDialog");
        View view = dialog.getView();
        view.findViewById(R.id.tab_alarm).performClick();
        service.deliver();
        return view;
    }

    /** The plate of the service's row once it shows the service's timings, or null. */
    private static View plate(ListView list, String serviceNumber) {
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = Harness.texts(list.getChildAt(i));
            if (texts.size() > 1 && texts.get(0).equals(serviceNumber) && texts.get(1).matches("\\d+|Arr")) {
                return list.getChildAt(i).findViewById(R.id.service_number);
            }
        }
        return null;
    }

    private void closeDialog() {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("BusServiceInfoDialog");
        Harness.tap(dialog.getView().findViewById(R.id.close_button));
    }

    private static String label(int minutes) {
        return minutes + (minutes <= 1 ? " min" : " mins");
    }

    /** Picks the minutes in the alert tab's spinner, taps Set and lets the service answer. */
    private void setAlert(View tab, int minutes) {
        Spinner spinner = tab.findViewById(R.id.schedule);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (label(minutes).equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
            }
        }
        tab.findViewById(R.id.set_button).performClick();
        service.deliver();
    }

    /** The alert's own notification (with its cancel action), or null. */
    private Notification alertNotification(Alert alert) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (("Alert for bus " + alert.serviceNumber).equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))
                    && Harness.text(notification).startsWith("Bus stop " + alert.stop + ",")) {
                return notification;
            }
        }
        return null;
    }

    /** The service's own notification (the one offering to cancel all alerts), or null. */
    private Notification serviceNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (notification.actions != null && "Cancel all alerts".equals(notification.actions[0].title.toString())) {
                return notification;
            }
        }
        return null;
    }

    /**
     * The stop, service and minutes whose alert falls due soonest after 15 s (time to set it up):
     * the next bus's arrival, less the minutes and the monitor's 30 s allowance.
     */
    private Alert soonDue() {
        Alert best = null;
        long bestWait = Long.MAX_VALUE;
        for (String stop : STOPS) {
            for (JSONObject entry : services(stop)) {
                long next = seconds(entry.optJSONObject("NextBus"));
                for (int minutes : MINUTES) {
                    long wait = next - minutes * 60L - 30;
                    if (wait >= 15 && wait < bestWait && offeredAt(stop, entry)) {
                        bestWait = wait;
                        best = new Alert(stop, entry.optString("ServiceNo"), minutes);
                    }
                }
            }
        }
        assertNotNull("no bus runs now", best);
        return best;
    }

    /**
     * The given number of alerts (stop and service) that the service accepts and that do not fall
     * due for two minutes: the first bus at or after the minutes comes 2.5 minutes later.
     */
    private List<Alert> safe(int count) {
        List<Alert> alerts = new ArrayList<>();
        for (String stop : STOPS) {
            for (JSONObject entry : services(stop)) {
                for (int minutes : MINUTES) {
                    long first = Long.MAX_VALUE;
                    for (String bus : new String[] {"NextBus", "NextBus2", "NextBus3"}) {
                        long arrival = seconds(entry.optJSONObject(bus));
                        if (arrival >= minutes * 60L && arrival < first) {
                            first = arrival;
                        }
                    }
                    if (first != Long.MAX_VALUE && first >= minutes * 60L + 150 && offeredAt(stop, entry)) {
                        alerts.add(new Alert(stop, entry.optString("ServiceNo"), minutes));
                        break;
                    }
                }
            }
            if (alerts.size() >= count) {
                return alerts.subList(0, count);
            }
        }
        throw new AssertionError("not enough buses run now");
    }

    /** Whether the stop's arrivals offer the service's info dialog: not where the service ends. */
    private static boolean offeredAt(String stop, JSONObject entry) {
        return !stop.equals(entry.optJSONObject("NextBus").optString("DestinationCode"));
    }

    /** The arrival stand-in's services at a stop, as the app asks for them. */
    private List<JSONObject> services(String stop) {
        List<JSONObject> services = new ArrayList<>();
        try {
            URL url = new URL(app.getString(R.string.datamall_bus_arrival_query_all).replace("{BusStopCode}", stop));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("AccountKey", app.getString(R.string.datamall_account_key));
            try (InputStream in = connection.getInputStream()) {
                JSONArray array = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("Services");
                for (int i = 0; i < array.length(); i++) {
                    services.add(array.getJSONObject(i));
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return services;
    }

    /** Seconds from now to a bus's estimated arrival; -1 for no bus. */
    private static long seconds(JSONObject bus) {
        String arrival = bus == null ? "" : bus.optString("EstimatedArrival");
        return arrival.isEmpty() ? -1 : OffsetDateTime.parse(arrival).toEpochSecond() - System.currentTimeMillis() / 1000;
    }
}
