/*
 * Tests the service info dialog that opens from a plate on the arrival screen, using
 * ArrivalScreen's launch, tapPlate, serviceInfo, serviceInfoDialog, relay and activity. Tests
 * assign relay.body or relay.status before launching or tapping, which picks the arrival answer
 * the screen gets. openService2 and routeOfService2 bring the dialog to a known tab for service 2
 * at stop 14141. waitForArrivalTab polls until the arrival tab has settled before its texts are
 * read.
 */
package com.lorvavex.singbus;

import static com.lorvavex.singbus.Harness.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvavex.singbus.domain.NavigationHistory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The service info dialog, opened by tapping a plate on the bus arrival screen: its arrival,
 * location, schedule and route tabs and its links (the alert tab is the alerts' own).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class BusServiceInfoTest extends ArrivalScreen {

    /** Opens service 2's dialog from its plate at Cempaka Sq and returns its view. */
    View openService2() {
        // Launches at stop 14141, taps plate 2 and waits for the arrival tab before returning the
        // dialog view.
        launch("14141");
        tapPlate("2");
        waitForArrivalTab();
        return serviceInfo();
    }

    @Test
    public void tappingAPlateShowsHowFarTheNextBusIs() throws Exception {
        View info = openService2();

        assertEquals(List.of("2", "Cempaka Sq", "Bt Selasih Int"), Harness.texts(info).subList(0, 3));
        // These are the minutes to the next buses of service 2 at stop 14141 in the last answer.
        // The arrival, location and alarm tabs show only when this list is not empty.
        List<Long> next = relay.lastAnswer("14141").get("2");
        for (int tab : new int[] {R.id.tab_arrival, R.id.tab_location, R.id.tab_alarm}) {
            assertEquals(!next.isEmpty(), info.findViewById(tab).isShown());
        }
        assertTrue(info.findViewById(R.id.tab_schedule).isShown() && info.findViewById(R.id.tab_route).isShown());
        if (!next.isEmpty()) {
            String minutes = ((TextView) info.findViewById(R.id.minutes_away)).getText().toString();
            // The arriving message counts as 0 minutes; otherwise the number is parsed from text
            // such as "4 min". The shown value may differ from the answer by at most one.
            long shown = minutes.equals(string(R.string.msg_arriving)) ? 0 : Long.parseLong(minutes.replace(" min", ""));
            assertTrue(minutes + " for " + next, Math.abs(shown - next.get(0)) <= 1);
            // Stops away is either digits or an em dash.
            assertTrue(((TextView) info.findViewById(R.id.stops_away)).getText().toString().matches("\\d+|—"));
            assertTrue(arrivalInfo().startsWith("The next bus"));
        }
    }

    @Test
    public void theArrivalTabSaysWhenTheBusHasStoppedOrCannotBeLocated() {
        relay.body = Harness.answer(4, 15);
        launch("14141");

        // The screen is launched with an answer that holds buses, then the answer is emptied
        // before the tap, so the dialog finds no bus.
        relay.body = Harness.answer();
        tapPlate("2");
        waitForArrivalTab();
        assertEquals(string(R.string.msg_locate_next_bus_not_in_operation), arrivalInfo());
        serviceInfoDialog().dismiss();

        // With relay.status set to 0, the dialog says it has no information and shows "?" for
        // stops away.
        relay.status = 0;
        Harness.settle(1000);
        tapPlate("2");
        waitForArrivalTab();
        assertEquals(string(R.string.msg_locate_next_bus_no_info), arrivalInfo());
        assertEquals("?", ((TextView) serviceInfo().findViewById(R.id.stops_away)).getText().toString());
    }

    /** Waits until the arrival tab (when shown) has located the bus or said why it cannot. */
    void waitForArrivalTab() {
        // Done once the arrival tab is hidden, or once its text is neither empty nor the locating
        // message (&& binds tighter than ||); the limit is 20000.
        Harness.waitUntil(() -> !serviceInfo().findViewById(R.id.tab_arrival).isShown()
                || !arrivalInfo().isEmpty() && !arrivalInfo().equals(string(R.string.msg_locating_next_bus)), 20000);
    }

    String arrivalInfo() {
        return ((TextView) serviceInfo().findViewById(R.id.arrival_info)).getText().toString();
    }

    @Test
    public void aServiceWithoutTimingsOpensOnItsScheduleWithoutArrivalAndLocation() {
        relay.body = Harness.answer(4, 15);
        launch("14141");

        // Service 31 has no arrival timings here, so the dialog opens straight on its schedule.
        tapPlate("31");
        View info = serviceInfo();
        assertFalse(info.findViewById(R.id.tab_arrival).isShown());
        assertFalse(info.findViewById(R.id.tab_location).isShown());
        assertTrue(info.findViewById(R.id.schedule_panel).isShown());
    }

    @Test
    public void theLocationTabMapsTheStopsBeforeAndTheBusesOnTheirWay() {
        relay.body = Harness.answer(4, 15);
        View info = openService2();

        info.findViewById(R.id.tab_location).performClick();
        List<String> titles = new ArrayList<>();
        // The block is retried until the stop marker appears; titles are cleared on each try so a
        // retry does not keep stale entries.
        Harness.eventually(() -> {
            GoogleMap map = Harness.map((SupportMapFragment) serviceInfoDialog().getChildFragmentManager().findFragmentById(R.id.map_layout));
            titles.clear();
            // A title and its snippet are joined as "title/snippet", or the title alone when there
            // is no snippet.
            for (Marker marker : map.getMarkers()) titles.add(marker.getTitle() + (marker.getSnippet() == null ? "" : "/" + marker.getSnippet()));
            assertTrue(titles.contains(string(R.string.label_bus_stop) + "/Cempaka Sq"));
        });
        assertTrue(titles.containsAll(List.of("Kembang Utara Int", "Merdeka Pk", string(R.string.label_bus_stop) + "/Cempaka Sq",
                "Bus 2/" + String.format(string(R.string.msg_arriving_in_n_min), 4))));
        // Exactly one bus marker is shown for service 2.
        assertEquals(1, titles.stream().filter(t -> t.startsWith("Bus 2")).count());
    }

    @Test
    public void theScheduleTabShowsFirstAndLastBusesAndFrequenciesWithTodayMarked() {
        View info = openService2();

        Harness.tap(info.findViewById(R.id.tab_schedule));
        // First and last bus for weekday, Saturday and Sunday, then the AM peak, AM off-peak, PM
        // peak and PM off-peak frequencies.
        assertEquals(List.of("5:46am", "11:46pm", "5:46am", "11:46pm", "6:16am", "11:46pm", "6 - 9", "10 - 12", "7 - 10", "10 - 14"),
                Harness.texts(info.findViewById(R.id.schedule_panel)));

        Calendar now = Calendar.getInstance();
        // minute counts from midnight, so 7:15 gives 435, which falls in the AM peak band of 390
        // to 510.
        int day = now.get(Calendar.DAY_OF_WEEK), minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        String date = String.format("%d-%d-%d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
        // The date has no zero padding, which matches the list's format; one day matches in any
        // year by its suffix alone.
        boolean holiday = date.endsWith("-12-25") || List.of("2027-1-1", "2027-2-6", "2027-2-7").contains(date);
        assertEquals(!holiday && day != Calendar.SATURDAY && day != Calendar.SUNDAY, bold(info, R.id.weekday_first_bus));
        assertEquals(!holiday && day == Calendar.SATURDAY, bold(info, R.id.sat_first_bus));
        assertEquals(holiday || day == Calendar.SUNDAY, bold(info, R.id.sun_last_bus));
        assertEquals(minute >= 390 && minute <= 510, bold(info, R.id.freq_am_peek));
        assertEquals(minute > 510 && minute < 1020, bold(info, R.id.freq_am_off_peek));
        assertEquals(minute >= 1020 && minute < 1140, bold(info, R.id.freq_pm_peek));
    }

    static boolean bold(View info, int id) {
        Typeface typeface = ((TextView) info.findViewById(id)).getTypeface();
        // Compares the style exactly, so a bold italic face does not count here, unlike the masked
        // check in BusGuideTest.
        return typeface != null && typeface.getStyle() == Typeface.BOLD;
    }

    @Test
    public void theRouteTabListsTheStopsFromHereOnAndOpensAStopsArrivals() {
        View route = routeOfService2();
        // The route starts at this stop: its road header, then the stop, then the next stop with
        // its distance from here.
        assertEquals(List.of("Cempaka Rd", "Cempaka Sq", "14141", "0.3km", "Civic Hall", "14131"), Harness.texts(route).subList(0, 6));

        Harness.click(route, "Civic Hall");
        Harness.tap(routeRow(route, "Civic Hall").findViewById(R.id.button_arrival));
        // Opening another stop's arrivals closes the dialog, shows that stop in the header and
        // leaves history to go back to.
        assertEquals(null, serviceInfoDialog());
        assertEquals(List.of("Civic Hall", "14131", "Cempaka Rd"), header());
        // The arrival screen now shows Civic Hall, so there is history to return to the stop the
        // dialog came from.
        assertTrue(NavigationHistory.hasHistory());
    }

    @Test
    public void theRoutesOtherServicesLeadToTheBusGuide() {
        View route = routeOfService2();

        Harness.click(route, "Civic Hall");
        assertEquals(List.of("2A", "12", "56"), Harness.texts(routeRow(route, "Civic Hall").findViewById(R.id.bus_services)));
        Harness.click(route, "56");
        assertGuideShows("56");
    }

    @Test
    public void thePlateLinksToTheBusGuide() {
        View info = openService2();

        Harness.tap(info.findViewById(R.id.service_number));
        assertGuideShows("2");
    }

    View routeOfService2() {
        View info = openService2();
        Harness.tap(info.findViewById(R.id.tab_route));
        return info.findViewById(R.id.bus_route);
    }

    static View routeRow(View route, String title) {
        ViewGroup list = (ViewGroup) route;
        // Scans only the child views that currently exist and returns null when none shows the
        // title.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Harness.texts(list.getChildAt(i)).contains(title)) return list.getChildAt(i);
        }
        return null;
    }

    void assertGuideShows(String serviceNumber) {
        // Passes when the dialog is gone, the guide is visible and the guide's first text is the
        // plate.
        assertEquals(null, serviceInfoDialog());
        assertTrue(activity.getBusGuideFragment().isVisible());
        assertEquals(serviceNumber, Harness.texts(activity.getBusGuideFragment().getView()).get(0));
    }
}
