/*
 * Models a saved journey, meaning a named set of bus stops with chosen services at each stop, a
 * schedule held as JSON text and sort settings, and stores it as JSON in preferences under
 * "journey@" plus its id. getJourneys and getJourney read stored objects through
 * getJourneyFromJSON, and updateJourney writes them through getJSONfromJourney. busStops holds the
 * stop order while busServices maps each stop id to its services, and addBusStop and removeBusStop
 * change both together. sortBusStops reorders busStops in place according to sortOrder.
 * getScheduledJourneyIndex ranks a list of journeys against the current day and time and returns
 * the index of the best match.
 */
package com.lorvavex.singbus.domain;

import android.content.Context;
import android.location.Location;

import com.lorvavex.singbus.domain.preference.Preferences;
import com.lorvavex.singbus.util.CalendarHelper;
import com.lorvavex.singbus.util.ListHelper;
import com.lorvavex.singbus.util.LocationHelper;
import com.lorvavex.singbus.util.Logger;
import com.lorvavex.singbus.util.TimeHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class Journey {

    /**
     * Gets a random UUID on construction and is replaced on load; it is also the suffix of the
     * preference key, so changing it saves under a new key.
     */
    private String id;
    private String name;
    /**
     * JSON text that may hold "days", "startTime" and "endTime"; loading sets "{}" when the stored
     * object has no schedule.
     */
    private String schedule;
    /**
     * Stop ids in the order they are listed; sortBusStops rearranges this list in place.
     */
    private final List<String> busStops;
    /**
     * Service numbers per stop id; containsBusStop checks the keys of this map rather than the
     * list.
     */
    private final Map<String, List<String>> busServices;

    /**
     * Expected values are "alphabetical_order", "custom_order" and "distance"; sortBusStops treats
     * null and any other value as distance.
     */
    private String sortOrder;
    /**
     * Comma-separated stop ids, used only by the "custom_order" sort.
     */
    private String customSortOrder;

    public Journey() {
        this.id = UUID.randomUUID().toString();

        this.busStops = new ArrayList<>();
        this.busServices = new HashMap<>();
    }

    public String getId() {

        return this.id;
    }

    public void setId(String value) {

        this.id = value;
    }

    public void setName(String name) {

        this.name = name;
    }

    public String getName() {

        return this.name;
    }

    public String getSchedule() {

        return this.schedule;
    }

    public void setSchedule(String value) {

        this.schedule = value;
    }

    public String getSortOrder() {

        return sortOrder;
    }

    public void setSortOrder(String sortOrder) {

        this.sortOrder = sortOrder;
    }

    public String getCustomSortOrder() {

        return customSortOrder;
    }

    public void setCustomSortOrder(String customSortOrder) {

        this.customSortOrder = customSortOrder;
    }

    /**
     * Duplicate ids are ignored. A new id goes to index 0 and gets an empty service list so
     * addBusService can attach services to it, e.g. adding C to [A, B] gives [C, A, B].
     */
    public void addBusStop(String busStopId) {

        if (!this.busStops.contains(busStopId)) {
            this.busStops.add(0, busStopId);
            this.busServices.put(busStopId, new ArrayList<>());
        }
    }

    public void removeBusStop(String busStopId) {

        this.busStops.remove(busStopId);
        this.busServices.remove(busStopId);
    }

    /**
     * Sorts the stored list first, which changes getBusStops as a side effect, then looks up each
     * id and drops ids for which getBusStopOrNull returns null, so the result can be shorter than
     * the id list.
     */
    public List<BusStop> getOrderedBusStops(Context context) {

        List<BusStop> busStops = new ArrayList<>();

        this.sortBusStops(context);

        for (String id: this.busStops) {
            BusStop busStop = DataMall.getBusStopOrNull(context, id);
            if (busStop != null) {
                busStops.add(busStop);
            }
        }

        return busStops;
    }

    public void sortBusStops(Context context) {

        // A null sortOrder falls through to the distance case.
        switch (this.sortOrder != null ? this.sortOrder : "distance") {
            case "alphabetical_order":
                // Orders by title after populateBusStopWithFavoriteTitle has filled it in for each
                // stop.
                ListHelper.sort(this.busStops, (id1, id2) -> {
                    BusStop busStop1 = Preferences.populateBusStopWithFavoriteTitle(context, DataMall.getBusStop(context, id1));
                    BusStop busStop2 = Preferences.populateBusStopWithFavoriteTitle(context, DataMall.getBusStop(context, id2));
                    return busStop1.getTitle().compareTo(busStop2.getTitle());
                }, "JourneyA");
                break;
            case "custom_order":
                // Sorts by title first, so the stops that are not named in customSortOrder end up
                // in title order behind the named ones.
                ListHelper.sort(this.busStops, (id1, id2) -> {
                    BusStop busStop1 = Preferences.populateBusStopWithFavoriteTitle(context, DataMall.getBusStop(context, id1));
                    BusStop busStop2 = Preferences.populateBusStopWithFavoriteTitle(context, DataMall.getBusStop(context, id2));
                    return busStop1.getTitle().compareTo(busStop2.getTitle());
                }, "JourneyA");

                // move the custom ordered bus stops to the front, keeping their listed order
                if (this.customSortOrder != null) {
                    String[] ids = this.customSortOrder.split(",");
                    // Walks backwards and moves each found id to index 0, so the named ids keep
                    // their listed order. For example, "B,C" on [A, B, C, D] gives [C, A, B, D]
                    // and then [B, C, A, D].
                    for (int i = ids.length - 1; i >= 0; i--) {
                        String id = ids[i];
                        // Empty segments and ids that are not in this journey are skipped.
                        if (!id.isEmpty()) {
                            String found = this.busStops.stream()
                                    .filter(busStopId -> busStopId.equals(id))
                                    .findFirst().orElse(null);
                            if (found != null) {
                                this.busStops.remove(found);
                                this.busStops.add(0, found);
                            }
                        }
                    }
                }
                break;
            case "distance":
            default:
                // Sorts by distance only when location tracking is enabled and the location
                // service is available; otherwise it falls back to the title sort below.
                if (Preferences.isLocationTrackingEnabled(context)
                        && LocationHelper.isLocationServiceAvailable(context)) {
                    Location location = LocationHelper.getCachedLatestLocation(context);
                    ListHelper.sort(this.busStops, (id1, id2) -> {
                        BusStop busStop1 = DataMall.getBusStop(context, id1);
                        BusStop busStop2 = DataMall.getBusStop(context, id2);

                        // A value of -1 means the distance is unknown, which includes stops whose
                        // latitude or longitude is 0. Known distances sort first in ascending
                        // order, unknown ones go last, and two unknowns compare equal; e.g. 300
                        // against unknown returns -1.
                        int distance1 = -1;
                        int distance2 = -1;

                        if (busStop1.getLatitude() != 0 && busStop1.getLongitude() != 0) {
                            distance1 = LocationHelper.computeDistance(location,
                                    busStop1.getLatitude(), busStop1.getLongitude());
                        }

                        if (busStop2.getLatitude() != 0 && busStop2.getLongitude() != 0) {
                            distance2 = LocationHelper.computeDistance(location,
                                    busStop2.getLatitude(), busStop2.getLongitude());
                        }

                        if (distance1 != -1 && distance2 != -1) {
                            return Integer.valueOf(distance1).compareTo(distance2);
                        } else {
                            if (distance1 != -1) {
                                return -1;
                            } else if (distance2 != -1) {
                                return 1;
                            } else {
                                return 0;
                            }
                        }
                    }, "JourneyD");
                } else {
                    ListHelper.sort(this.busStops, (id1, id2) -> {
                        BusStop busStop1 = Preferences.populateBusStopWithFavoriteTitle(context, DataMall.getBusStop(context, id1));
                        BusStop busStop2 = Preferences.populateBusStopWithFavoriteTitle(context, DataMall.getBusStop(context, id2));
                        return busStop1.getTitle().compareTo(busStop2.getTitle());
                    }, "JourneyDA");
                }

                break;
        }
    }

    /**
     * Returns the live list, so changes made by a caller change the journey.
     */
    public List<String> getBusStops() {

        return this.busStops;
    }

    /**
     * Does nothing when the stop has not been added or the service is already listed.
     */
    public void addBusService(String busStopId, String serviceNumber) {

        if (this.busServices.containsKey(busStopId)) {
            List<String> serviceNumbers = this.busServices.get(busStopId);
            if (serviceNumbers != null && !serviceNumbers.contains(serviceNumber)) {
                serviceNumbers.add(serviceNumber);
            }
        }
    }

    /**
     * Returns false for a stop that is not in the journey, because getBusServices then yields an
     * empty list.
     */
    public boolean containsBusService(String busStopId, String serviceNumber) {

        return this.getBusServices(busStopId).contains(serviceNumber);
    }

    /**
     * Removes the service when listed and adds it otherwise. Ignored when the stop is not in the
     * journey.
     */
    public void toggleBusService(String busStopId, String serviceNumber) {

        if (this.containsBusService(busStopId, serviceNumber)) {
            this.busServices.get(busStopId).remove(serviceNumber);
        } else {
            this.addBusService(busStopId, serviceNumber);
        }
    }

    public boolean containsBusStop(String id) {

        return this.busServices.containsKey(id);
    }

    /**
     * A known stop returns its live list. An unknown stop returns a new empty list that is not
     * stored, so adding to it has no effect on the journey.
     */
    public List<String> getBusServices(String busStopId) {

        if (this.busServices.containsKey(busStopId)) {
            return this.busServices.get(busStopId);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Parses one stored journey. A missing "id", "name" or "busStops" key, or a stop entry without
     * "busStopId" or "busServices", throws; the exception is logged and null is returned, and
     * getJourneys skips such journeys.
     */
    private static Journey getJourneyFromJSON(JSONObject data) {

        try {
            Journey journey = new Journey();
            journey.setId(data.getString("id"));
            journey.setName(data.getString("name"));

            JSONArray busStopsData = data.getJSONArray("busStops");
            for (int i = 0; i < busStopsData.length(); i++) {
                JSONObject busStopData = busStopsData.getJSONObject(i);
                String busStopId = busStopData.getString("busStopId");
                // addBusStop inserts at the front, so the stored array [A, B, C] loads as [C, B,
                // A]. A repeated stop id adds no second stop, but its services are merged into the
                // first entry's list.
                journey.addBusStop(busStopId);

                JSONArray busServicesData = busStopData.getJSONArray("busServices");
                for (int j = 0; j < busServicesData.length(); j++) {
                    JSONObject busServiceData = busServicesData.getJSONObject(j);
                    String serviceNumber = busServiceData.getString("serviceNumber");
                    journey.addBusService(busStopId, serviceNumber);
                }
            }

            // customSortOrder is read only when sortOrder is present; when sortOrder is absent it
            // defaults to "distance".
            if (data.has("sortOrder")) {
                journey.sortOrder = data.getString("sortOrder");
                if (data.has("customSortOrder")) {
                    journey.customSortOrder = data.getString("customSortOrder");
                }
            }
            else {
                journey.sortOrder = "distance";
            }

            if (data.has("schedule")) {
                JSONObject scheduleData = data.getJSONObject("schedule");
                journey.setSchedule(scheduleData.toString());
            }
            else {
                journey.setSchedule("{}");
            }

            return journey;
        }
        catch (Exception ex) {
            Logger.error("#: error parsing json: %s", ex.getMessage());
        }

        return null;
    }

    /**
     * Writes stops in the current list order. With org.json, putting a null value removes the key,
     * so a null sortOrder or customSortOrder is left out of the object, and on reload the sort
     * order defaults to "distance".
     */
    private static JSONObject getJSONfromJourney(Journey journey) {

        try {
            JSONArray busStopsData = new JSONArray();
            for (String busStopId: journey.getBusStops()) {
                JSONArray busServicesData = new JSONArray();
                List<String> serviceNumbers = journey.getBusServices(busStopId);
                for (String serviceNumber: serviceNumbers) {
                    JSONObject busServiceData = new JSONObject();
                    busServiceData.put("serviceNumber", serviceNumber);
                    busServicesData.put(busServiceData);
                }
                JSONObject busStopData = new JSONObject();
                busStopData.put("busStopId", busStopId);
                busStopData.put("busServices", busServicesData);
                busStopsData.put(busStopData);
            }

            JSONObject data = new JSONObject();
            data.put("id", journey.getId());
            data.put("name", journey.getName());
            data.put("busStops", busStopsData);
            data.put("sortOrder", journey.sortOrder);
            data.put("customSortOrder", journey.customSortOrder);

            if (journey.getSchedule() != null) {
                // Parses the schedule text again so it is stored as a nested object. Invalid text
                // throws, which makes this method return null, and updateJourney then saves
                // nothing.
                JSONObject schedule = new JSONObject(journey.getSchedule());
                data.put("schedule", schedule);
            }
            else {
                data.put("schedule", new JSONObject());
            }

            return data;
        }
        catch (Exception ex) {
            Logger.error("#: error generating json: %s", ex.getMessage());
        }

        return null;
    }

    /**
     * Loads every stored object whose key has the "journey@" prefix, skips those that fail to
     * parse, and sorts the rest by name without regard to case.
     */
    public static List<Journey> getJourneys(Context context) {

        List<JSONObject> journeysData =
                Preferences.getJSONObjects(context, "journey@");

        List<Journey> journeys = new ArrayList<>();

        for (JSONObject data : journeysData) {
            Journey journey = Journey.getJourneyFromJSON(data);
            if (journey != null) {
                journeys.add(journey);
            }
        }

        ListHelper.sort(journeys, (j1, j2) -> {
            String name1 = j1.getName();
            String name2 = j2.getName();

            return name1.toLowerCase().compareTo(name2.toLowerCase());
        }, "JourneyA");

        Logger.debug("#: returning %d journey(s)", journeys.size());

        return journeys;
    }

    /**
     * The key is the bare journey id; the "journey@" prefix is added here.
     */
    public static Journey getJourney(Context context, String key) {

        JSONObject data = Preferences.getJSONObject(context, "journey@" + key);
        if (data != null) {
            return Journey.getJourneyFromJSON(data);
        }

        return null;
    }

    public static void deleteJourney(Context context, String key) {

        Preferences.deleteJSONObject(context, "journey@" + key);
    }

    /**
     * Overwrites any object already stored under "journey@" plus the id, so one call serves both
     * to insert and to update.
     */
    public static void updateJourney(Context context, Journey journey) {

        JSONObject data = Journey.getJSONfromJourney(journey);
        if (data != null) {
            String key = "journey@" + journey.getId();
            Preferences.setJSONObject(context, key, data);
        }
    }

    /**
     * Each journey starts at rank 0. A matching "days" list adds 1 and a mismatch sets -1; after
     * that, "startTime" (now at or after) and "endTime" (now at or before) each add 1 on a match
     * or set -1 on a miss. For example, days ["Mon"] from 07:00 to 09:00 at 08:00 on a non-holiday
     * Monday gives rank 3, and "{}" gives rank 0, which beats any -1. An empty list or an outer
     * failure returns 0.
     */
    public static int getScheduledJourneyIndex(Context context, List<Journey> journeys) {

        // returns the index of the highest ranked journey

        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(TimeHelper.getCurrentTime());
            // The time is taken once, so every journey is checked against the same moment.
            calendar.set(Calendar.MILLISECOND, 0);

            boolean isPH = CalendarHelper.isPublicHoliday(context);
            Logger.debug("#: today: %d PH: %s",
                    calendar.get(Calendar.DAY_OF_WEEK), isPH);

            List<int[]> ranks = new ArrayList<>();
            for (int index = 0; index < journeys.size(); index++) {
                Journey journey = journeys.get(index);
                ranks.add(new int[] { index, 0 });

                if (journey.getSchedule() == null) {
                    continue;
                }

                try {
                    JSONObject schedule = new JSONObject(journey.getSchedule());
                    if (schedule.has("days")) {
                        JSONArray days = schedule.getJSONArray("days");

                        boolean isMatch = false;

                        // Stops at the first matching name. On a public holiday only "PH" can
                        // match, and unknown names never match.
                        for (int day = 0; day < days.length(); day++) {
                            String name = days.getString(day);
                            Logger.debug("#: journey: %s: day: %s", journey.getName(), name);

                            switch (name) {
                                case "PH":
                                    isMatch = isPH;
                                    break;

                                case "Sun":
                                    isMatch = !isPH && (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);
                                    break;

                                case "Sat":
                                    isMatch = !isPH && (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY);
                                    break;

                                case "Fri":
                                    isMatch = !isPH && (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY);
                                    break;

                                case "Thu":
                                    isMatch = !isPH && (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY);
                                    break;

                                case "Wed":
                                    isMatch = !isPH && (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY);
                                    break;

                                case "Tue":
                                    isMatch = !isPH && (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY);
                                    break;

                                case "Mon":
                                    isMatch = !isPH && (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY);
                                    break;
                            }
                            if (isMatch) {
                                break;
                            }
                        }

                        if (isMatch) {
                            Logger.debug("#: journey: %s: day matched", journey.getName());
                            ranks.get(index)[1]++;
                        }
                        else {
                            Logger.debug("#: journey: %s: day mismatched", journey.getName());
                            ranks.get(index)[1] = -1;
                        }
                    }

                    if (ranks.get(index)[1] != -1) {
                        if (schedule.has("startTime")) {
                            String startTime = schedule.getString("startTime");
                            // Both bounds are inclusive and are compared as the integers produced
                            // by TimeHelper.
                            if (TimeHelper.getTimeAsInteger(calendar.getTime()) >= TimeHelper.parseTimeAsInteger(startTime)) {
                                Logger.debug("#: journey: %s: start time matched", journey.getName());
                                ranks.get(index)[1]++;
                            } else {
                                Logger.debug("#: journey: %s: start time mismatched", journey.getName());
                                ranks.get(index)[1] = -1;
                            }
                        }
                    }

                    if (ranks.get(index)[1] != -1) {
                        if (schedule.has("endTime")) {
                            String endTime = schedule.getString("endTime");
                            if (TimeHelper.getTimeAsInteger(calendar.getTime()) <= TimeHelper.parseTimeAsInteger(endTime)) {
                                Logger.debug("#: journey: %s: end time matched", journey.getName());
                                ranks.get(index)[1]++;
                            } else {
                                Logger.debug("#: journey: %s: end time mismatched", journey.getName());
                                ranks.get(index)[1] = -1;
                            }
                        }
                    }
                }
                catch (Exception ex) {
                    Logger.error(ex);
                }
            }

            if (!ranks.isEmpty()) {
                // Sorts by rank in descending order. Any order among tied ranks is left to
                // ListHelper.sort, and index 0 of the sorted list is the result.
                ListHelper.sort(ranks, (r1, r2) -> Integer.compare(r2[1], r1[1]), "JourneyB");
                int[] entry = ranks.get(0);
                Logger.debug("#: return index: %d, rank: %d", entry[0], entry[1]);
                return entry[0];
            }
        }
        catch (Exception ex) {
            Logger.error(ex);
        }

        return 0;
    }

    /**
     * Loads all journeys from storage on each call and keeps those whose service map has no entry
     * for the stop.
     */
    public static List<Journey> getJourneysNotContainingBusStop(Context context, String busStopId) {

        List<Journey> journeys = new ArrayList<>();
        for (Journey journey: Journey.getJourneys(context)) {
            if (!journey.containsBusStop(busStopId)) {
                journeys.add(journey);
            }
        }

        return journeys;
    }
}
