/*
 * Loads bus stops and bus services from the local bus-info SQLite database into static lists and
 * maps on first use. It answers search, nearby-stop, route, terminal and road-index queries from
 * those caches and from further SQL on the bus_route, bus_stop and bus_service tables. It also
 * fetches live arrival JSON over HTTP and reshapes it into per-service, per-visit rows. ensureData
 * builds the shared stop and service caches under a class lock, and most lookups call it first;
 * ensureBusTerminals builds the terminal cache in the same lazy way. Several methods drop service
 * numbers ending in A, B, C or T unless the short-trip preference is on.
 */
package com.lorvavex.singbus.domain;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.text.TextUtils;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.domain.arrival.BusServiceArrivalInfo;
import com.lorvavex.singbus.domain.preference.Preferences;
import com.lorvavex.singbus.util.DBHelper;
import com.lorvavex.singbus.util.ListHelper;
import com.lorvavex.singbus.util.LocationHelper;
import com.lorvavex.singbus.util.Logger;
import com.lorvavex.singbus.util.NetworkHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so each cache below is built at most once per process and is then shared
 * by all callers. The BusStop objects in those caches are handed out directly and have their
 * distance overwritten by later queries.
 */
public class DataMall {

    /**
     * Receives the result of one arrival query. On success the error is ERROR_NONE and the arrival
     * list is set; on failure the error is ERROR_DATA or ERROR_NETWORK and the list is null.
     */
    public interface BusArrivalInfoListener{
        void onReady(BusStopArrivalInfo info);
    }

    /**
     * Receives the next-bus location, its arrival time and the response reference time. All three
     * are null when the query failed or no entry matched the requested direction and visit.
     */
    public interface OnLocationAndTimingReadyListener{
        void onLocationAndTimingReady(Location location, Date arrivalTime, Date referenceTime);
    }

    /**
     * One BusService per service number, sorted by normalized service number; filled by
     * ensureData.
     */
    private static List<BusService> allBusServices;
	/**
	 * Stops whose non_stop flag is not 1, sorted by title; this is the list used for searching and
	 * for nearby-stop lookups.
	 */
	private static List<BusStop> allBusStops;
    /**
     * Stop ID to BusStop, including non-stop stops, so that titles and route entries still resolve
     * for stops that allBusStops leaves out.
     */
    private static Map<String, BusStop> busStopMap;
	/**
	 * Service number to the BusService created from that number's first bus_service row; later
	 * rows for the same number only add direction-2 data to it.
	 */
	private static Map<String, BusService> busServiceMap;
    /**
     * Looked up with "serviceNumber#direction" keys by getDirectionalBusService before it falls
     * back to cloning from busServiceMap; ensureData creates it empty.
     */
    private static Map<String, BusService> directionalBusServiceMap;
    /**
     * Terminal stops resolved through getBusStop; built by ensureBusTerminals and re-sorted by
     * title on each getBusTerminals call.
     */
    private static List<BusStop> allBusTerminals;
    /**
     * Terminal stop ID to BusStop, used for the membership test in isBusTerminal.
     */
    private static Map<String, BusStop> busTerminalMap;
    /**
     * The same BusService objects as allBusServices minus those whose number ends in A, B, C or T;
     * getAllBusServices returns this list when the short-trip preference is off.
     */
    private static List<BusService> allNonShortTripBusServices;

    /**
     * Requests arrivals for every service at busStopID and keeps only serviceNumber when it is
     * non-null. Each NetworkHelper callback ends in one listener call, carrying either a parsed
     * list with ERROR_NONE or an error code with a null list.
     */
    public static void asyncGetBusArrivalInfo(final Context context, final String busStopID, final String serviceNumber, final BusArrivalInfoListener listener) {
        // query all services, filtered by service number later
        String url = context.getString(R.string.datamall_bus_arrival_query_all);
        // Puts the stop code into the {BusStopCode} placeholder of the URL template held in a
        // string resource.
        url = url.replaceAll("\\{BusStopCode\\}", busStopID);

        // Both headers go with every request; the AccountKey value is read from a string resource.
        Map<String, String> headers = new HashMap<>();
        headers.put("AccountKey", context.getString(R.string.datamall_account_key));
        headers.put("Accept", "application/json");

        // Parsing happens inside the NetworkHelper callback, so the listener is called from
        // whatever thread NetworkHelper uses for onJsonReady and onError.
        NetworkHelper.asyncHttpGetJson(context, url, headers, new NetworkHelper.OnJsonReadyListener() {
            // The timestamp becomes the reference time of the result and is passed into each
            // copyFrom, so every arrival is tied to the moment of the response.
            @Override
            public void onJsonReady(JSONObject json, Date timestamp) {
                // Any failure that escapes the per-service handling, such as a missing "Services"
                // array, drops to the outer catch and is reported as ERROR_DATA.
                try {
                    Logger.debug("#: data received, processing ..");
                    BusStopArrivalInfo info = new BusStopArrivalInfo();
                    info.setBusStopId(busStopID);
                    info.setReferenceTime(timestamp);
                    List<BusServiceArrivalInfo> serviceInfo = new ArrayList<>();
                    // Holds the first entry of each service number that arrived without origin or
                    // destination stops, so that a second such entry of the same number can give
                    // the pair directions "1" and "2".
                    Map<String, BusServiceArrivalInfo> firstDirectionalService = new HashMap<>();
                    JSONArray services = json.getJSONArray("Services");
                    // The preference is read once per response, not once per service entry.
                    boolean showShortTripServices = Preferences.isShowShortTripServices(context);
                    for(int i=0; i<services.length(); i++) {
                        // A malformed service entry is tracked and skipped, and the remaining
                        // entries are still processed.
                        try {
                            BusServiceArrivalInfo busArrivalInfo = new BusServiceArrivalInfo();
                            JSONObject service = (JSONObject) services.get(i);
                            String serviceNo = service.getString("ServiceNo");
                            // For example, with serviceNumber "14" an entry "12" is skipped; with
                            // the short-trip preference off, "14A" or "14T" is skipped whatever
                            // serviceNumber is.
                            if ((serviceNumber != null && !serviceNumber.equals(serviceNo)) || (!showShortTripServices && (serviceNo.endsWith("A") || serviceNo.endsWith("B") || serviceNo.endsWith("C") || serviceNo.endsWith("T")))) {
                                continue;
                            }

                            // getBusService calls ensureData, so the service caches are loaded
                            // here if needed; entries for numbers not in the local database are
                            // tracked and dropped from the result.
                            BusService busService = getBusService(context, serviceNo);
                            if (busService == null) {
                                // Bus service unknown.
                                Analytics.trackUnknownBusService(busStopID, serviceNo);
                                Logger.error("#: unknown bus service: %s", serviceNo);
                                continue;
                            }
                            busArrivalInfo.setBusService(busService);
                            String originCode = null;
                            String destinationCode = null;
                            // Origin and destination are read only from NextBus. With no NextBus
                            // both stay null, which sends the entry into the missing-stops branch
                            // below.
                            if (!service.isNull("NextBus")) {
                                // there is an arrival computed
                                JSONObject nextBus = service.getJSONObject("NextBus");
                                if (!nextBus.isNull("OriginCode")) {
                                    originCode = nextBus.getString("OriginCode");
                                }
                                busArrivalInfo.setOriginatingBusStopID(originCode);
                                if (!nextBus.isNull("DestinationCode")) {
                                    destinationCode = nextBus.getString("DestinationCode");
                                }
                                busArrivalInfo.setTerminatingBusStopID(destinationCode);

                                busArrivalInfo.getNextBus().copyFrom(nextBus, timestamp);
                            } else {
                                busArrivalInfo.setOriginatingBusStopID(null);
                                busArrivalInfo.setTerminatingBusStopID(null);
                                busArrivalInfo.getNextBus().clear();
                            }
                            // Missing NextBus2 or NextBus3 are cleared instead of left as they
                            // were, so the later visit comparisons read cleared values and not
                            // stale ones.
                            if (!service.isNull("NextBus2")) {
                                busArrivalInfo.getSubsequentBus().copyFrom(service.getJSONObject("NextBus2"), timestamp);
                            } else {
                                busArrivalInfo.getSubsequentBus().clear();
                            }
                            if (!service.isNull("NextBus3")) {
                                busArrivalInfo.getThirdBus().copyFrom(service.getJSONObject("NextBus3"), timestamp);
                            } else {
                                busArrivalInfo.getThirdBus().clear();
                            }

                            // Direction is chosen in this order: equal origin and destination (a
                            // loop) gives "1"; a match on the direction-1 first or last stop gives
                            // "1"; a match on the direction-2 first or last stop gives "2".
                            // Otherwise the direction keeps its initial value and a warning is
                            // logged. For example, origin S and destination S gives "1" before any
                            // endpoint is checked.
                            if (busArrivalInfo.getOriginatingBusStopID() != null && busArrivalInfo.getTerminatingBusStopID() != null) {
                                // detect circular routes
                                if (busArrivalInfo.getOriginatingBusStopID().equals(busArrivalInfo.getTerminatingBusStopID())) {
                                    busArrivalInfo.setDirection("1");
                                } else if (busArrivalInfo.getOriginatingBusStopID().equals(busService.getDirection1FirstBusStopID()) || busArrivalInfo.getTerminatingBusStopID().equals(busService.getDirection1LastBusStopID()) ) {
                                    busArrivalInfo.setDirection("1");
                                } else if (busArrivalInfo.getOriginatingBusStopID().equals(busService.getDirection2FirstBusStopID()) || busArrivalInfo.getTerminatingBusStopID().equals(busService.getDirection2LastBusStopID()) ) {
                                    busArrivalInfo.setDirection("2");
                                } else {
                                    Logger.warn("#: unable to resolve bus service direction based on originating and terminating bus stop ids: %s (%s->%s)", busService.getServiceNumber(), busArrivalInfo.getOriginatingBusStopID(), busArrivalInfo.getTerminatingBusStopID());
                                }
                            } else {
                                // Entries without stops are paired by service number: the first
                                // gets a null direction and is remembered; a later one gets "2"
                                // and retroactively sets the remembered entry to "1". A third such
                                // entry also gets "2".
                                Logger.warn("#: source/destination stops is null for service %s", busService.getServiceNumber(), busArrivalInfo.getOriginatingBusStopID(), busArrivalInfo.getTerminatingBusStopID());

                                if (firstDirectionalService.containsKey(serviceNo)) {
                                    firstDirectionalService.get(serviceNo).setDirection("1");
                                    busArrivalInfo.setDirection("2");
                                } else {
                                    busArrivalInfo.setDirection(null);
                                    firstDirectionalService.put(serviceNo, busArrivalInfo);
                                }
                            }

                            // Only a next-bus arrival time earns "In Operation"; entries without
                            // one keep whatever status a new BusServiceArrivalInfo starts with.
                            if (busArrivalInfo.getNextBus() != null && busArrivalInfo.getNextBus().getArrivalTime() != null) {
                                busArrivalInfo.setStatus("In Operation");
                            }

                            serviceInfo.add(busArrivalInfo);
                            
                        } catch (Exception e) {
                            Analytics.trackException(e);
                        }
                    }
                    // if no service in operation has any timing, report the services in operation as a server error
                    boolean hasTiming = false;
                    Iterator<BusServiceArrivalInfo> it = serviceInfo.iterator();
                    while (it.hasNext()) {
                        BusServiceArrivalInfo item = it.next();
                        if ("In Operation".equals(item.getStatus())) {
                            if (!((item.getNextBus()==null || item.getNextBus().getArrivalTime() == null) && (item.getSubsequentBus()==null || item.getSubsequentBus().getArrivalTime() == null) && (item.getThirdBus()==null || item.getThirdBus().getArrivalTime() == null))) {
                                hasTiming = true;
                                break;
                            }
                        }
                    }
                    if (!hasTiming) {
                        for (BusServiceArrivalInfo item : serviceInfo) {
                            if ("In Operation".equals(item.getStatus())) {
                                item.setStatus("Server Error");
                            }
                        }
                    }

                    // Splits each entry by visit number. The next bus fixes the entry's visit, and
                    // a later bus with a different visit moves into a new entry placed right after
                    // it, so a service that calls twice at this stop shows as two rows.
                    List<BusServiceArrivalInfo> combinedServiceInfo = new ArrayList<>();
                    for(BusServiceArrivalInfo item : serviceInfo) {
                        // The entry takes its visit from its next bus, so a cleared next bus gives
                        // the entry whatever visit clear() leaves behind.
                        item.setVisit(item.getNextBus().getVisit());
                        BusServiceArrivalInfo otherInfo = null;
                        // Example: visits next 1, subsequent 2, third 2 give the original entry
                        // only bus 1, and the new entry gets bus 2 as its next and bus 3 as its
                        // subsequent.
                        if (item.getSubsequentBus().getVisit()!=item.getVisit()) {
                            otherInfo = new BusServiceArrivalInfo();
                            otherInfo.setBusService(item.getBusService());
                            otherInfo.setStatus(item.getStatus());
                            otherInfo.setVisit(item.getSubsequentBus().getVisit());
                            otherInfo.setOriginatingBusStopID(item.getOriginatingBusStopID());
                            otherInfo.setTerminatingBusStopID(item.getTerminatingBusStopID());
                            otherInfo.setDirection(item.getDirection());
                            otherInfo.getNextBus().copyFrom(item.getSubsequentBus());
                            // The third bus joins the new entry only when it shares the subsequent
                            // bus's visit; otherwise it moves up to become the original entry's
                            // subsequent bus.
                            if (item.getThirdBus().getVisit()==otherInfo.getVisit()) {
                                otherInfo.getSubsequentBus().copyFrom(item.getThirdBus());
                                item.getSubsequentBus().clear();
                                item.getThirdBus().clear();
                            } else {
                                // Example: visits 1, 2, 1 leave the original entry with buses 1
                                // and 3 (visit 1), and the new entry holds bus 2 alone.
                                item.getSubsequentBus().copyFrom(item.getThirdBus());
                                item.getThirdBus().clear();
                            }
                        } else if (item.getThirdBus().getVisit()!=item.getVisit()) {
                            otherInfo = new BusServiceArrivalInfo();
                            otherInfo.setBusService(item.getBusService());
                            otherInfo.setStatus(item.getStatus());
                            otherInfo.setVisit(item.getThirdBus().getVisit());
                            otherInfo.setOriginatingBusStopID(item.getOriginatingBusStopID());
                            otherInfo.setTerminatingBusStopID(item.getTerminatingBusStopID());
                            otherInfo.setDirection(item.getDirection());
                            otherInfo.getNextBus().copyFrom(item.getThirdBus());
                            item.getThirdBus().clear();
                        }
                        // The original entry is added before its split-off entry, so the rows of
                        // one service stay adjacent in the order in which they were split.
                        combinedServiceInfo.add(item);
                        if (otherInfo != null) {
                            combinedServiceInfo.add(otherInfo);
                        }
                    }

                    // The parse-failure path uses ERROR_DATA, and onError keeps a connection error
                    // as ERROR_NETWORK and maps everything else to ERROR_DATA.
                    info.setError(BusStopArrivalInfo.ERROR_NONE);
                    // The error is set to ERROR_NONE only after the whole list is built, so a
                    // failure anywhere above reaches the listener as ERROR_DATA with no list.
                    info.setArrivalInfo(combinedServiceInfo);
                    // A listener failure is caught here and tracked; it does not fall into the
                    // outer catch, which would call the listener a second time with a data error.
                    try {
                        listener.onReady(info);
                    } catch (Exception e) {
                        Analytics.trackException(e);
                    }
                } catch (Exception e) {
                    // The failure result carries only the stop ID and ERROR_DATA; the reference
                    // time and the arrival list are not set.
                    Analytics.trackException(e);
                    BusStopArrivalInfo info = new BusStopArrivalInfo();
                    info.setBusStopId(busStopID);
                    info.setError(BusStopArrivalInfo.ERROR_DATA);
                    info.setArrivalInfo(null);
                    try {
                        listener.onReady(info);
                    } catch (Exception ex) {
                        Logger.error(ex);
                    }
                }
            }

            // The network layer's error code is mapped before the listener call; arrival info is
            // null in every onError result.
            @Override
            public void onError(int errorCode) {
                BusStopArrivalInfo info = new BusStopArrivalInfo();
                info.setBusStopId(busStopID);
                // A connection error stays a network error; every other code becomes the data
                // error used for parse failures.
                info.setError(errorCode==NetworkHelper.CONNECTION_ERROR?BusStopArrivalInfo.ERROR_NETWORK:BusStopArrivalInfo.ERROR_DATA);
                // The listener is called from inside a try block so that an exception it throws is
                // logged and does not reach NetworkHelper.
                info.setArrivalInfo(null);
                try {
                    listener.onReady(info);
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        });
    }

    /**
     * Runs the arrival query filtered to aServiceNumber and passes on the next bus of the first
     * entry whose visit equals aVisit and whose direction is null or equal to aDirection. The
     * caller is invoked exactly once per arrival result: with the match, or with three nulls on an
     * error or when nothing matches.
     */
    public static void asyncGetNextBusLocationAndTiming(Context context, final String aBusStopID, final String aServiceNumber, final String aDirection, final int aVisit, final OnLocationAndTimingReadyListener caller) {
        asyncGetBusArrivalInfo(context, aBusStopID, aServiceNumber, new BusArrivalInfoListener() {
            @Override
            public void onReady(BusStopArrivalInfo info) {
                // Tracks whether the caller was already invoked, so the three-null fallback below
                // is not sent a second time.
                boolean sentDefaults = false;
                if (!info.hasError()) {
                    // Entries come in split order, so with visits 1 and 2 of one service, aVisit 2
                    // skips the first row and matches the row split off after it.
                    for(BusServiceArrivalInfo service : info.getArrivalInfo()) {
                        Logger.debug("#: checking request (%s %s %s %d) with info(%s %s %d)", aBusStopID, aServiceNumber, aDirection, aVisit, service.getBusService().getServiceNumber(), service.getDirection(), service.getVisit());
                        // An entry whose direction could not be resolved matches any requested
                        // direction; aDirection must be non-null once an entry has a direction,
                        // since it is the receiver of equals.
                        if ((service.getDirection()==null || aDirection.equals(service.getDirection())) && service.getVisit()==aVisit) {
                            sentDefaults = true;
                            try {
                                // The response reference time is passed along with the arrival
                                // time and location of the matched entry's next bus.
                                caller.onLocationAndTimingReady(service.getNextBus().getLocation(), service.getNextBus().getArrivalTime(), info.getReferenceTime());
                            } catch (Exception e) {
                                Analytics.trackException(e);
                            }
                            break;
                        }
                    }
                }
                // Covers an error result, an empty list and a list with no matching entry alike.
                if (!sentDefaults) {
                    try {
                        caller.onLocationAndTimingReady(null, null, null);
                    } catch (Exception e) {
                        Analytics.trackException(e);
                    }
                }
            }
        });
    }

    /**
     * Loads the stop and service caches, each only while its list field is still null;
     * synchronized so that concurrent first callers do not fill the same collections together. The
     * list fields are assigned before the queries run, so a load that throws is tracked and leaves
     * partly filled caches that are not loaded again.
     */
    public static synchronized void ensureData(Context context) {
        if (allBusStops == null) {
            Logger.debug("#: loading all bus stops into memory ..");
            // The sizes are initial capacities only; more rows simply grow the collections.
            allBusStops = new ArrayList<>(5200);
            busStopMap = new HashMap<>(5200);
            try {
                SQLiteDatabase db = DBHelper.getBusInfoDatabase(context);
                Cursor cursor = db.rawQuery("select distinct bus_stop_id,title,road,latitude,longitude,non_stop from bus_stop", null);
                while(cursor.moveToNext()) {
                    BusStop busStop = new BusStop();
                    busStop.setBusStopId(cursor.getString(0));
                    busStop.setTitle(cursor.getString(1));
                    busStop.setRoad(cursor.getString(2));
                    // Stops without coordinates keep BusStop's own latitude and longitude; the
                    // distance methods below skip any stop whose latitude or longitude is 0.
                    if (!cursor.isNull(3) && !cursor.isNull(4)) {
                        busStop.setLatitude(cursor.getFloat(3));
                        busStop.setLongitude(cursor.getFloat(4));
                    }
                    // Non-stop stops are left out of the searchable list but still enter the map,
                    // so ID lookups for titles and routes can find them.
                    busStop.setNonStop(cursor.getInt(5)==1);
                    if (!busStop.isNonStop()) {
                        allBusStops.add(busStop);
                    }
                    busStopMap.put(busStop.getBusStopId(), busStop);
                }
                cursor.close();

                // Sorting by title here gives getAllBusStops and the searches a title-ordered
                // source list.
                Collections.sort(allBusStops, (lhs, rhs) -> lhs.getTitle().compareTo(rhs.getTitle()));
                Logger.debug("#: %s bus stops loaded.", allBusStops.size());
            } catch (Exception e) {
                Analytics.trackException(e);
            }
        }

        // Services are built from bus_service, where each service number can have one row per
        // direction.
        if (allBusServices == null) {
            Logger.debug("#: loading all bus services into memory ..");
            allBusServices = new ArrayList<>(650);
            allNonShortTripBusServices = new ArrayList<>(650);
            busServiceMap = new HashMap<>();
            directionalBusServiceMap = new HashMap<>();
            try {
                SQLiteDatabase db = DBHelper.getBusInfoDatabase(context);
                // Rows come grouped by service number with direction ascending, so the first row
                // of a number creates its BusService and any later row only adds direction data.
                Cursor cursor = db.rawQuery("select service_number,operator,direction,first_bus_stop_id,last_bus_stop_id,loop_location from bus_service order by service_number asc,direction asc", null);


                while(cursor.moveToNext()) {
                    String serviceNumber = cursor.getString(0);
                    String operator = cursor.getString(1);
                    String direction = cursor.getString(2);
                    String firstBusStopID = cursor.getString(3);
                    String lastBusStopID = cursor.getString(4);
                    final String loopLocation = cursor.getString(5);
                    // A loop_location such as "X(11)/Y(22)" yields the display text "X/Y" and the
                    // ID list "11,22".
                    String loopLocationActual = getLoopLocation(loopLocation);
                    String loopLocationBusStopIDs = getLoopLocationBusStopIds(loopLocation);

                    BusService busService;
                    // A repeated row with direction "1" fills the direction-1 stops; any other
                    // direction fills direction 2 and switches the type to DUAL_DIRECTION.
                    // Operator and loop data come from the first row only.
                    if (busServiceMap.containsKey(serviceNumber)) {
                        busService = busServiceMap.get(serviceNumber);
                        if (direction.equals("1")) {
                            busService.setDirection1FirstBusStopID(firstBusStopID);
                            busService.setDirection1LastBusStopID(lastBusStopID);
                        } else {
                            busService.setDirection2FirstBusStopID(firstBusStopID);
                            busService.setDirection2LastBusStopID(lastBusStopID);
                            busService.setDirectionType(BusService.DUAL_DIRECTION);
                        }
                    } else {
                        // A service first seen through a direction-2 row gets only direction-2
                        // stops and SINGLE_DIRECTION, unless a loop location overrides it below.
                        busService = new BusService();
                        busService.setServiceNumber(serviceNumber);
                        busService.setOperator(operator);
                        // Services built here are non-directional with visit 1; directional copies
                        // are made later with BusService.clone.
                        busService.setDirectional(false);
                        busService.setVisit(1);

                        if (direction.equals("1")) {
                            busService.setDirection1FirstBusStopID(firstBusStopID);
                            busService.setDirection1LastBusStopID(lastBusStopID);
                            busService.setDirectionType(BusService.SINGLE_DIRECTION);
                        } else {
                            busService.setDirection2FirstBusStopID(firstBusStopID);
                            busService.setDirection2LastBusStopID(lastBusStopID);
                            busService.setDirectionType(BusService.SINGLE_DIRECTION);
                        }
                        // A loop location overrides SINGLE_DIRECTION with LOOP, but a later
                        // direction-2 row for the same number still sets DUAL_DIRECTION.
                        if (!TextUtils.isEmpty(loopLocationActual)) {
                            busService.setLoopLocation(loopLocationActual);
                            busService.setLoopBusStopIds(loopLocationBusStopIDs);
                            busService.setDirectionType(BusService.LOOP);
                        }

                        allBusServices.add(busService);
                        // This is the same suffix rule the other filters use, applied once here so
                        // getAllBusServices can return a ready-made list.
                        if (!busService.getServiceNumber().endsWith("A") && !busService.getServiceNumber().endsWith("B") && !busService.getServiceNumber().endsWith("C") && !busService.getServiceNumber().endsWith("T")) {
                            allNonShortTripBusServices.add(busService);
                        }
                        busServiceMap.put(serviceNumber, busService);
                    }
                }
                cursor.close();

                // Sorting uses the normalized service number from BusService, not the raw string,
                // for both lists.
                Collections.sort(allBusServices, (lhs, rhs) -> {
                    String left = lhs.getNormalizedServiceNumber();
                    String right = rhs.getNormalizedServiceNumber();
                    return left.compareTo(right);
                });
                Collections.sort(allNonShortTripBusServices, (lhs, rhs) -> {
                    String left = lhs.getNormalizedServiceNumber();
                    String right = rhs.getNormalizedServiceNumber();
                    return left.compareTo(right);
                });
                Logger.debug("#: %d bus services loaded.", allBusServices.size());
            } catch (Exception e) {
                Analytics.trackException(e);
            }
        }
    }

    /**
     * Gets loop location from a string containing location and bus stop ids,
     * e.g. Opp Parkroyal On Beach Rd(97009)/Ramada Singapore At Zhongshan Pk(95071)
     * */
    private static String getLoopLocation(String loopLocation) {
        // Removes every parenthesised run of digits, including an empty "()", and trims the rest:
        // "X(11)/Y(22)" becomes "X/Y". Null input gives null.
        if (loopLocation != null) {
            return loopLocation.replaceAll("\\(\\d*\\)", "").trim();
        }
        return null;
    }

    /**
     * Gets loop location bus stop ids from a string containing location and bus stop ids,
     * e.g. Opp Parkroyal On Beach Rd(97009)/Ramada Singapore At Zhongshan Pk(95071)
     * */
    private static String getLoopLocationBusStopIds(String loopLocation) {
        // Returns the digits of each parenthesised group, joined by commas; "X(11)/Y(22)" gives
        // "11,22". Returns null for null input or when there is no group at all; an empty "()"
        // contributes an empty ID.
        if (loopLocation != null) {
            // This is the same pattern getLoopLocation removes, so the IDs collected here are
            // exactly the groups stripped from the display text.
            Pattern exp = Pattern.compile("\\(\\d*\\)");
            Matcher matcher = exp.matcher(loopLocation);
            StringBuilder sb = new StringBuilder();
            boolean isMatched = false;
            while (matcher.find()) {
                isMatched = true;
                if (sb.length()>0) {
                    sb.append(',');
                }
                // The start and end offsets are shifted by one to drop the surrounding
                // parentheses.
                String busStopId = loopLocation.substring(matcher.start()+1, matcher.end()-1);
                sb.append(busStopId);
            }
            if (isMatched)
                return sb.toString();
        }
        return null;
    }

    /**
     * Returns the shared cached list itself, not a copy, so callers see and share each other's
     * distance updates on its stops.
     */
    public static List<BusStop> getAllBusStops(Context context) {
        ensureData(context);
		return allBusStops;
	}

    /**
     * Sets a distance on every cached stop on each call; -1 marks an unknown distance, caused by
     * location service being off, a null location, or a zero coordinate.
     */
    public static List<BusStop> getAllBusStops(Context context, Location userLocation) {
        List<BusStop> allBusStops = getAllBusStops(context);
        int distance;
        boolean locationAvailable = LocationHelper.isLocationServiceAvailable(context);
        for(BusStop stop : allBusStops) {
            if (locationAvailable && userLocation != null && stop.getLatitude() != 0 && stop.getLongitude()!=0) {
                distance = LocationHelper.computeDistance(userLocation, stop.getLatitude(), stop.getLongitude());
                stop.setDistance(distance);
            } else {
                stop.setDistance(-1);
            }
        }
        return allBusStops;
    }

    /**
     * Builds the terminal cache once, outside the class lock. Each ID goes through getBusStop, so
     * a terminal missing from busStopMap becomes a placeholder stop whose title is its ID.
     */
    private static void ensureBusTerminals(Context context) {
        if (allBusTerminals == null) {
            busTerminalMap = new HashMap<>();
            allBusTerminals = new ArrayList<>();
            SQLiteDatabase db = DBHelper.getBusInfoDatabase(context);
            Cursor cursor = db.rawQuery("select bus_stop_id from bus_terminal", null);
            while(cursor.moveToNext()){
                // getBusStop calls ensureData, so the stop cache is loaded before any terminal is
                // resolved.
                BusStop stop = getBusStop(context, cursor.getString(0));
                allBusTerminals.add(stop);
                busTerminalMap.put(stop.getBusStopId(), stop);
            }
            cursor.close();
        }
    }

    /**
     * Recomputes distances like getAllBusStops, then sorts the shared terminal list in place by
     * title and returns it.
     */
    public static List<BusStop> getBusTerminals(Context context, Location userLocation) {
        ensureBusTerminals(context);
        int distance;
        boolean locationAvailable = LocationHelper.isLocationServiceAvailable(context);
        for(BusStop stop : allBusTerminals) {
            if (locationAvailable && userLocation != null && stop.getLatitude() != 0 && stop.getLongitude()!=0) {
                distance = LocationHelper.computeDistance(userLocation, stop.getLatitude(), stop.getLongitude());
                stop.setDistance(distance);
            } else {
                stop.setDistance(-1);
            }
        }
        ListHelper.sort(allBusTerminals, (lhs, rhs) -> lhs.getTitle().compareTo(rhs.getTitle()), "DataMallD");
        return allBusTerminals;
    }

    /**
     * Lookup is by stop ID only; the terminal cache is built on the first call.
     */
    public static boolean isBusTerminal(Context context, String stopId) {
        ensureBusTerminals(context);
        return busTerminalMap.containsKey(stopId);
    }

    /**
     * Returns one of the two shared lists depending on the short-trip preference, not a copy.
     */
    public static List<BusService> getAllBusServices(Context context) {
        ensureData(context);
		if (Preferences.isShowShortTripServices(context)) {
			return allBusServices;
		}
		return allNonShortTripBusServices;
	}

    /**
     * Unknown IDs give an empty string, not null, so the result can go straight into text.
     */
    public static String getBusStopTitleById(Context context, String busStopID) {
        ensureData(context);
        if (busStopMap.containsKey(busStopID)) {
            return busStopMap.get(busStopID).getTitle();
        }
        return "";
    }

    /**
     * First tries the stop ID with its last digit swapped between 1 and 9, e.g. "12341" to
     * "12349", and returns that stop if it is cached. Otherwise it checks the opp_bus_stop table
     * and returns its answer only if that stop is cached. Null when neither step finds a known
     * stop; busStopID must not be null.
     */
    public static BusStop findOppositeBusStopOrNull(Context context, String busStopID) {
        ensureData(context);
        String oppositeBusStopID = null;
        if (busStopID.endsWith("1")) {
            oppositeBusStopID = busStopID.substring(0, busStopID.length()-1) + "9";
        } else if (busStopID.endsWith("9")) {
            oppositeBusStopID = busStopID.substring(0, busStopID.length()-1) + "1";
        }
        if (oppositeBusStopID != null) {
            if (busStopMap.containsKey(oppositeBusStopID))
                return busStopMap.get(oppositeBusStopID);
        }

        SQLiteDatabase db = DBHelper.getBusInfoDatabase(context);
        // The union reads a pair stored with this stop in either column; only the first row
        // returned is used.
        Cursor cursor = db.rawQuery("select opp_bus_stop_id from opp_bus_stop where bus_stop_id=? union select bus_stop_id from opp_bus_stop where opp_bus_stop_id=?", new String[]{busStopID, busStopID});
        if (cursor.moveToNext()) {
            oppositeBusStopID = cursor.getString(0);
        } else {
            oppositeBusStopID = null;
        }
        cursor.close();
        if (oppositeBusStopID != null) {
            if (busStopMap.containsKey(oppositeBusStopID))
                return busStopMap.get(oppositeBusStopID);
        }
        return null;
    }

    /**
     * Non-stop stops count as existing, since the check uses the full map.
     */
    public static boolean existsBusStop(Context context, String busStopID) {
        ensureData(context);
        return busStopMap.containsKey(busStopID);
    }

	/**
	 * Does not return null: an unknown ID gives a new placeholder with the ID as title and "-" as
	 * road. The placeholder is not cached, so each miss creates a new object.
	 */
	public static BusStop getBusStop(Context context, String busStopID) {
        ensureData(context);
		if (busStopMap.containsKey(busStopID)) {
            return busStopMap.get(busStopID);
		} else {
            Logger.error("cannot find bus stop with id: %s", busStopID);
            BusStop busStop = new BusStop();
            busStop.setBusStopId(busStopID);
            busStop.setTitle(busStopID);
            busStop.setRoad("-");
            return busStop;
        }
	}

    /**
     * Unlike getBusStop, an unknown ID gives null.
     */
    public static BusStop getBusStopOrNull(Context context, String busStopID) {
        ensureData(context);
        return busStopMap.get(busStopID);
    }

    /**
     * Gets the nearest bus stop.
     * */
    public static BusStop findNearestBusStop(Context context, Location currentLocation) {
        // Scans the title-sorted stop list with a strict comparison, so on equal distance the stop
        // with the earlier title wins. Returns null without a location or when no stop has usable
        // coordinates and a distance other than -1.
        ensureData(context);
        BusStop nearestBusStop = null;
        int shortestDistance = Integer.MAX_VALUE;
        if (currentLocation != null) {
            for(BusStop bs : allBusStops) {
                if (bs.getLatitude() != 0 && bs.getLongitude() != 0) {
                    int distance = LocationHelper.computeDistance(currentLocation, bs.getLatitude(), bs.getLongitude());
                    if (distance != -1 && distance < shortestDistance) {
                        nearestBusStop = bs;
                        shortestDistance = distance;
                    }
                }
            }
        }
        return nearestBusStop;
    }

    /**
     * Splits on runs of commas and whitespace and lowercases each token; empty tokens, such as the
     * one from a leading separator, are dropped. Example: ", Foo  bar" gives ["foo", "bar"].
     */
    private static List<String> extractSearchKeywords(String searchText) {
        List<String> keywords = new ArrayList<>();
        String[] tags = searchText.split("[,\\s]+");
        for(String str : tags) {
            str = str.trim().toLowerCase();
            if (!str.equals("")) {
                keywords.add(str);
            }
        }
        return keywords;
    }

    /**
     * Searches the bus stop with matching keyword pattern.
     * The list of result will be sorted by bus stop title.
     * @param searchText
     * a string of search terms, terms are delimited by empty space
     * */
    public static List<BusStop> searchBusStops(Context context, String searchText, Location userLocation) {
        // Every keyword must match a stop, either as a prefix of its ID or as a substring of its
        // lowercased title or road. Empty text returns every searchable stop. Results are new
        // lists sorted by title, with distances set on the shared stop objects.
        Logger.debug("#: begin processing..");
        List<BusStop> allBusStops = getAllBusStops(context);
        List<BusStop> busStops = new ArrayList<>();


		boolean locationAvailable = LocationHelper.isLocationServiceAvailable(context);
		if (!TextUtils.isEmpty(searchText)) {

            // extract keywords
            List<String> keywords = extractSearchKeywords(searchText);

            // The label lets one failing keyword move straight on to the next stop.
            BusStopLoop:
            for(BusStop busStop : allBusStops) {
                String busStopID = busStop.getBusStopId();
                String title = busStop.getTitle().toLowerCase();
                String road = busStop.getRoad().toLowerCase();
                for(String keyword : keywords) {
                    // Example: keywords ["123", "foo"] keep a stop whose ID starts with "123" and
                    // whose title or road contains "foo".
                    if (!busStopID.startsWith(keyword) && !title.contains(keyword) && !road.contains(keyword)) {
                        continue BusStopLoop;
                    }
                }
                // Each matched stop gets a fresh distance or -1, so no value is left over from an
                // earlier call on the shared object.
                int distance = -1;
                if (locationAvailable && userLocation != null && busStop.getLatitude() != 0 && busStop.getLongitude() != 0) {
                    distance = LocationHelper.computeDistance(userLocation, busStop.getLatitude(), busStop.getLongitude());
                }
                busStop.setDistance(distance);
                busStops.add(busStop);
            }

		} else {
            // Without search text every stop is returned, with distances worked out the same way.
            for(BusStop busStop : allBusStops) {
                int distance = -1;
                if (locationAvailable && userLocation != null && busStop.getLatitude() != 0 && busStop.getLongitude()!=0) {
                    distance = LocationHelper.computeDistance(userLocation, busStop.getLatitude(), busStop.getLongitude());
                }
                busStop.setDistance(distance);
                busStops.add(busStop);
            }
        }
        // Titles are compared case-sensitively, matching the order ensureData gives the cache.
        ListHelper.sort(busStops,(lhs, rhs) -> lhs.getTitle().compareTo(rhs.getTitle()), "DataMallG");
        Logger.debug("#: processing completed, returning %d results.", busStops.size());
        return busStops;
    }

    /**
     * Same as the three-argument form with opposite-side stops left out.
     */
    public static List<BusStop> findNearestBusStops(Context context, Location userLocation) {
        return findNearestBusStops(context, userLocation, false);
    }

	/**
     * Gets a list of nearby bus stops in order to cover atleast number of Configurations.minimumNearbyBusStops
     * or more nearby bus stops within Configuration.nearbyBusStopsDistanceRange.
     * There can be a case when no bus stop is nearby.
     * */
    public static List<BusStop> findNearestBusStops(Context context, Location currentLocation, boolean bin) {
		// Returns stops sorted by distance: all stops within the range when more than the minimum
		// count lie within it, and otherwise the nearest minimum-count stops. With bin set, each
		// chosen stop's opposite stop is added and the list is re-sorted. Returns an empty list
		// without location service or a location.
		Logger.debug("#: begin processing..");

        boolean locationAvailable = LocationHelper.isLocationServiceAvailable(context);
        if (!locationAvailable || currentLocation == null) {
            Logger.debug("#: no location available: completed.");
            return new ArrayList<>();
		}
        int distance;
		int nearbyBusStopsCount = 0;
		// Range is in the same unit as LocationHelper.computeDistance; both limits come from
		// Configurations at each call.
		int nearbyBusStopsDistanceRange = Configurations.getNearbyBusStopsDistanceRange();
		int nearbyBusStopsMinCount = Configurations.getMinimumNearbyBusStops();
		int i;

        List<BusStop> allBusStops = getAllBusStops(context);
        List<BusStop> busStops = new ArrayList<>();

        for(BusStop busStop : allBusStops) {
			// Stops with a zero coordinate are left out entirely, not given -1, so they cannot be
			// selected.
			if (busStop.getLatitude()==0 || busStop.getLongitude()==0) {
				continue;
			}
			distance = LocationHelper.computeDistance(currentLocation, busStop.getLatitude(), busStop.getLongitude());
            busStop.setDistance(distance);
            busStops.add(busStop);
		}

        // The comparator orders by distance and puts -1 (unknown) distances after all known ones.
        if (busStops.size() > 1) {
            ListHelper.sort(busStops, (lhs, rhs) -> {
                if (lhs.getDistance()==-1 || rhs.getDistance()==-1) {
                    if (lhs.getDistance()!=-1) return -1;
                    if (rhs.getDistance()!=-1) return 1;
                    return 0;
                }
                return Integer.compare(lhs.getDistance(), rhs.getDistance());
            }, "DataMallA");
        }
		// Counts the leading run of sorted stops inside the range; i stops at the first stop
		// beyond it.
		for(i=0; i<busStops.size(); i++) {
			if (busStops.get(i).getDistance() <= nearbyBusStopsDistanceRange) {
				nearbyBusStopsCount++;
			} else {
				break;
			}
		}
		// Example with range 500 and minimum 5: distances 100, 200, 600 give a count of 2, so 5
		// stops are returned. Eight stops inside the range followed by one at 700 give 8. If all
		// 10 stops are inside the range, the count is reset and 5 are returned.
		if (i >= busStops.size()) {
			// no bus stop beyond the range: fall back to the minimum count
			nearbyBusStopsCount = 0;
		}
		// The count is compared with the minimum using <=, so a count equal to the minimum also
		// goes through the same capped assignment, with the same result.
		if (nearbyBusStopsCount <= nearbyBusStopsMinCount) {
			nearbyBusStopsCount = Math.min(busStops.size(), nearbyBusStopsMinCount); // the case when total bus stops are fewer than nearbyBusStopsMinCount
		}
		// subList returns a view of the freshly built list, so the shared cache is not cut.
		busStops = busStops.subList(0, nearbyBusStopsCount);

        // The opposite stop of each chosen stop is inserted right after it, and the final sort
        // puts every stop back in distance order.
        if (bin) {
            List<BusStop> sortedBusStops = new ArrayList<>();
            for(BusStop busStop : busStops) {
                BusStop sideBusStop = findOppositeBusStopOrNull(context, busStop.getBusStopId());
                sortedBusStops.add(busStop);
                // An opposite stop already among the chosen stops is not added a second time; its
                // distance is whatever was last set on that shared object.
                if (sideBusStop != null && !busStops.contains(sideBusStop)) {
                    sortedBusStops.add(sideBusStop);
                }
            }
            if (sortedBusStops.size()>1) {
                ListHelper.sort(sortedBusStops,(BusStop lhs, BusStop rhs) -> {
                    if (lhs.getDistance() != -1 && rhs.getDistance() != -1) {
                        if (lhs.getDistance() > rhs.getDistance()) { // lhs distance is further
                            return 1;
                        } else if (lhs.getDistance() < rhs.getDistance()) { // lhs distance is closer
                            return -1;
                        } else {
                            return 0;
                        }
                    } else {
                        if (lhs.getDistance()!=-1) return -1;
                        if (rhs.getDistance()!=-1) return 1;
                        return 0;
                    }
                } , "DataMallB");
            }
            busStops = sortedBusStops;
        }



		Logger.debug("#: processing completed.");
        return busStops;
    }

    /**
     * Searches bus services using String contains expression.
     * */
    public static List<BusService> searchBusServices(Context context, String searchText, boolean normalizeServiceNumber) {
		// In normalize mode a mix of letters and digits such as "12e" matches only the service
		// with that exact number, case-insensitively. Any other text is compared with each service
		// number stripped of its letters, so "12" matches "12", "12A" and "12e". Otherwise every
		// keyword must occur in the number, and empty text returns all services.
		Logger.debug("#: begin processing..");
        List<BusService> allBusServices = getAllBusServices(context);
        List<BusService> list = new ArrayList<>();
		if (normalizeServiceNumber) {
			// Normalize mode calls toLowerCase on searchText straight away, so the text must not
			// be null there.
			searchText = searchText.toLowerCase().trim();
			// The whole text must match, so "a1b" fails this test and then falls to the
			// digits-only comparison, where it matches nothing.
			if (searchText.matches("([a-z]+[0-9]+)|([0-9]+[a-z]+)")) {
                for(BusService busService : allBusServices) {
					Logger.debug("#: keywords contains letters %s %s", busService.getServiceNumber().toLowerCase(), searchText);
					if (busService.getServiceNumber().toLowerCase().equals(searchText)) {
						list.add(busService);
						break;
					}
				}
			} else {
                for(BusService busService : allBusServices) {
					// no letters, assume pattern of digits only
					String serviceNumber = busService.getServiceNumber().toLowerCase();
					// Example: "12A" becomes "12" and "n9" becomes "9" before the comparison.
					serviceNumber = serviceNumber.replaceAll("[a-z]+", "");
					if (serviceNumber.equals(searchText)) {
						list.add(busService);
					}
				}
			}
		} else if (!TextUtils.isEmpty(searchText)) {
            // Keywords here come from the same splitter as stop search, and all of them must occur
            // in the lowercased service number.
            List<String> keywords = extractSearchKeywords(searchText);
            BusServiceLoop:
            for(BusService busService : allBusServices) {
                for(String keyword : keywords) {
                    if (!busService.getServiceNumber().toLowerCase().contains(keyword)) {
                        continue BusServiceLoop;
                    }
                }
                list.add(busService);
            }
        } else {
			// The source list follows the short-trip preference, and the copy leaves the shared
			// list unaffected by changes to the result.
			list.addAll(allBusServices);
		}
		Logger.debug("#: processing completed.");
        return list;
    }

	/**
	 * Collects peak and off-peak frequencies from the service's bus_service row and first and last
	 * bus times from its bus_route row at this stop. Fields whose row is missing keep the new
	 * BusServiceInfo's own values.
	 */
	public static BusServiceInfo getBusServiceInfo(Context context, String busStopID, String serviceNumber, String direction) {
		BusServiceInfo busServiceInfo = new BusServiceInfo();

		SQLiteDatabase db = DBHelper.getBusInfoDatabase(context);

		// frequency info
		Cursor cursor = db.rawQuery("select freq_am_peek,freq_am_off_peek,freq_pm_peek,freq_pm_off_peek from bus_service where service_number=? and direction=?", new String[]{ serviceNumber, direction });
		if (cursor.moveToNext()) {
			busServiceInfo.setAmPeekFrequency(cursor.getString(0));
			busServiceInfo.setAmOffPeekFrequency(cursor.getString(1));
			busServiceInfo.setPmPeekFrequency(cursor.getString(2));
			busServiceInfo.setPmOffPeekFrequency(cursor.getString(3));
		}
		cursor.close();

		// timing info
		cursor = db.rawQuery("select weekday_first_bus_timing,weekday_last_bus_timing,sat_first_bus_timing,sat_last_bus_timing,sun_first_bus_timing,sun_last_bus_timing from bus_route where service_number=? and bus_stop_id=? and direction=?", new String[]{serviceNumber, busStopID, direction});
		// The stop, service and direction select the route row; only the first matching row is
		// read.
		if (cursor.moveToNext()) {
			busServiceInfo.setWeekdayFirstBusTiming(cursor.getString(0));
			busServiceInfo.setWeekdayLastBusTiming(cursor.getString(1));
			busServiceInfo.setSaturdayFirstBusTiming(cursor.getString(2));
			busServiceInfo.setSaturdayLastBusTiming(cursor.getString(3));
			busServiceInfo.setSundayFirstBusTiming(cursor.getString(4));
			busServiceInfo.setSundayLastBusTiming(cursor.getString(5));
		}
		cursor.close();

		return busServiceInfo;
	}

    /**
     * Like the stop-specific form, but the timings are read at the direction's first stop taken
     * from bus_service; without a bus_service row no timing query runs.
     */
    public static BusServiceInfo getBusServiceInfo(Context context, String serviceNumber, String direction) {
        BusServiceInfo busServiceInfo = new BusServiceInfo();

        SQLiteDatabase db = DBHelper.getBusInfoDatabase(context);

        // frequency info
        String startBusStopID = null;
        Cursor cursor = db.rawQuery("select first_bus_stop_id,freq_am_peek,freq_am_off_peek,freq_pm_peek,freq_pm_off_peek from bus_service where service_number=? and direction=?", new String[]{ serviceNumber, direction });
        if (cursor.moveToNext()) {
            startBusStopID = cursor.getString(0);
            busServiceInfo.setAmPeekFrequency(cursor.getString(1));
            busServiceInfo.setAmOffPeekFrequency(cursor.getString(2));
            busServiceInfo.setPmPeekFrequency(cursor.getString(3));
            busServiceInfo.setPmOffPeekFrequency(cursor.getString(4));
        }
        cursor.close();

        // timing info
        if (startBusStopID != null) {
            cursor = db.rawQuery("select weekday_first_bus_timing,weekday_last_bus_timing,sat_first_bus_timing,sat_last_bus_timing,sun_first_bus_timing,sun_last_bus_timing from bus_route where service_number=? and bus_stop_id=? and direction=?", new String[]{serviceNumber, startBusStopID, direction});
            if (cursor.moveToNext()) {
                busServiceInfo.setWeekdayFirstBusTiming(cursor.getString(0));
                busServiceInfo.setWeekdayLastBusTiming(cursor.getString(1));
                busServiceInfo.setSaturdayFirstBusTiming(cursor.getString(2));
                busServiceInfo.setSaturdayLastBusTiming(cursor.getString(3));
                busServiceInfo.setSundayFirstBusTiming(cursor.getString(4));
                busServiceInfo.setSundayLastBusTiming(cursor.getString(5));
            }
            cursor.close();
        }

        return busServiceInfo;
    }

    /**
     * Gets bus service by service number and direction.
     * */
    public static BusService getDirectionalBusService(Context context, String serviceNumber, String direction) {
        // Keys combine number and direction, e.g. "12#2". When there is no entry, a clone of the
        // cached service is made with the requested direction and visit 1. Unknown numbers give
        // null.
        ensureData(context);
        String key = String.format("%s#%s", serviceNumber, direction);
        if (directionalBusServiceMap.containsKey(key)) {
            return directionalBusServiceMap.get(key);
        } else if (busServiceMap.containsKey(serviceNumber)) {
            BusService service = busServiceMap.get(serviceNumber);
            return BusService.clone(service, direction, 1);
        }
        return null;
    }

    /**
     * Gets bus service by service number.
     * */
    public static BusService getBusService(Context context, String serviceNumber) {
        // The plain service map is checked first; the directional map is tried with the same
        // string as key. Null when neither holds it.
        ensureData(context);

        Map<String, BusService> map;
        if (busServiceMap.containsKey(serviceNumber)) {
            map = busServiceMap;
        } else if (directionalBusServiceMap.containsKey(serviceNumber)) {
            map = directionalBusServiceMap;
        } else {
            return null;

        }
        return map.get(serviceNumber);
    }

    /**
     * Gets list of all bus services by bus stop.
     * */
	public static List<BusService> getBusServices(Context context, String busStopID) {
		// Lists the services that stop at busStopID in service-number order. A service and
		// direction seen again at this stop, for example on a loop, is cloned with visit 2; every
		// repeat after the first gets visit 2.
		Logger.debug("#: getting bus services for bus stop: %s", busStopID);
        ensureData(context);
		List<BusService> list = new ArrayList<>();

        Map<String, BusService> added = new HashMap<>();

        boolean showShortTripServices = Preferences.isShowShortTripServices(context);
		SQLiteDatabase db = DBHelper.getBusInfoDatabase(context);
        // The route sequence is cast to integer so that "10" sorts after "9" within each service.
        String sql = "select service_number, direction, distance from bus_route where bus_stop_id=? order by service_number asc, cast(route_sequence as integer) asc";
        Cursor cursor = db.rawQuery(sql, new String[]{ busStopID });
		while(cursor.moveToNext()) {
			String serviceNumber = cursor.getString(0);
			String direction = cursor.getString(1);
            String distance = cursor.getString(2);
			if (distance == null || "".equals(distance) || "-".equals(distance)) {
                // this must be a non stop bus service just passes through the bus stop
                Logger.error("#: ignoring non-stop bus service: %s", serviceNumber);
				continue;
			}
			// Each row becomes a directional service, cloned from the cache when no directional
			// entry exists.
			BusService busService = getDirectionalBusService(context, serviceNumber, direction);
			if (busService != null) {
                // The visit is decided before the short-trip filter, so a filtered-out service
                // still takes up its key.
                String key = String.format("%s#%s", busService.getServiceNumber(), busService.getDirection());
                if (added.containsKey(key)) {
                    busService = BusService.clone(busService, busService.getDirection(),  2);
                } else {
                    added.put(key, busService);
                }
                if (showShortTripServices || !(busService.getServiceNumber().endsWith("A") || busService.getServiceNumber().endsWith("B") || busService.getServiceNumber().endsWith("C") || busService.getServiceNumber().endsWith("T"))) {
                    list.add(busService);
                }
            } else {
                Logger.error("#: cannot find bus service: %s", serviceNumber);
            }
		}
		cursor.close();
		Logger.debug("#: number of services found: %d", list.size());
		return list;
	}

    /**
     * Builds a placeholder arrival row per service and direction calling at this stop, with status
     * "Loading", and leaves out a route's final stop. Repeat visits are cloned with visit 2,
     * departures are flagged at terminals, and display keys are computed at the end.
     */
    public static List<BusServiceArrivalInfo> getBusServicesAsArrivalDepartureInfo(Context context, String aBusStopID) {
        List<BusServiceArrivalInfo> list = new ArrayList<>();

        Map<String, BusService> added = new HashMap<>();

        boolean showShortTripServices = Preferences.isShowShortTripServices(context);
        ensureData(context);
        SQLiteDatabase db = DBHelper.getBusInfoDatabase(context);
        boolean isTerminal = isBusTerminal(context, aBusStopID);
        // The subquery gives each service and direction its highest route sequence, and rows at
        // that sequence are excluded, so a service ending here is not listed.
        String sql = "select service_number, direction, distance, route_sequence, (select max(cast(route_sequence as integer)) from bus_route where service_number=r.service_number and direction=r.direction) as max_route_sequence from bus_route r where bus_stop_id=? and route_sequence <> max_route_sequence order by service_number asc";
        Cursor cursor = db.rawQuery(sql, new String[]{ aBusStopID });
        while (cursor.moveToNext()) {
            String serviceNumber = cursor.getString(0);
            String direction = cursor.getString(1);
            String distance = cursor.getString(2);
            String routeSequence = cursor.getString(3);
            if (distance == null || "-".equals(distance) || "".equals(distance)) {
                continue;
            }
            BusService busService = getDirectionalBusService(context, serviceNumber, direction);
            if (busService != null) {
                // Here the short-trip filter runs before the visit bookkeeping, unlike
                // getBusServices, so filtered services take up no key.
                if (showShortTripServices || !(busService.getServiceNumber().endsWith("A") || busService.getServiceNumber().endsWith("B") || busService.getServiceNumber().endsWith("C") || busService.getServiceNumber().endsWith("T"))) {
                    String key = String.format("%s#%s", busService.getServiceNumber(), busService.getDirection());
                    if (added.containsKey(key)) {
                        busService = BusService.clone(busService, busService.getDirection(), 2);
                    } else {
                        added.put(key, busService);
                    }
                } else {
                    continue;
                }
                BusServiceArrivalInfo item = new BusServiceArrivalInfo();
                item.setBusService(busService);
                item.setStatus("Loading");
                item.setDirection(direction);
                item.setStopBy(true);
                // A departure is a service starting its route (sequence "1") at a stop that is a
                // terminal.
                item.setDeparture(isTerminal && routeSequence.equals("1"));
                list.add(item);
            } else {
                Logger.error("#: cannot find bus service: %s", serviceNumber);
            }
        }
        cursor.close();
        // Must run after the list is complete, since its flags depend on every service number and
        // direction present.
        computeDestinationAndVisitFlagsAndKeys(list);
        return list;
    }

    /**
     * Uses the same query and filters as getBusServicesAsArrivalDepartureInfo but returns the
     * BusService objects without arrival rows or display keys.
     */
    public static List<BusService> getBusServicesAtBusStopOrTerminal(Context context, String aBusStopID) {
        List<BusService> list = new ArrayList<>();

        Map<String, BusService> added = new HashMap<>();

        boolean showShortTripServices = Preferences.isShowShortTripServices(context);
        ensureData(context);
        SQLiteDatabase db = DBHelper.getBusInfoDatabase(context);

        String sql = "select service_number, direction, distance, route_sequence, (select max(cast(route_sequence as integer)) from bus_route where service_number=r.service_number and direction=r.direction) as max_route_sequence from bus_route r where bus_stop_id=? and route_sequence <> max_route_sequence order by service_number asc";
        Cursor cursor = db.rawQuery(sql, new String[]{ aBusStopID });
        while (cursor.moveToNext()) {
            String serviceNumber = cursor.getString(0);
            String direction = cursor.getString(1);
            String distance = cursor.getString(2);
            if (distance == null || "-".equals(distance) || "".equals(distance)) {
                continue;
            }
            BusService busService = getDirectionalBusService(context, serviceNumber, direction);
            if (busService != null) {
                if (!showShortTripServices && (busService.getServiceNumber().endsWith("A") || busService.getServiceNumber().endsWith("B") || busService.getServiceNumber().endsWith("C") || busService.getServiceNumber().endsWith("T"))) {
                    continue;
                }
                String key = String.format("%s#%s", busService.getServiceNumber(), busService.getDirection());
                if (added.containsKey(key)) {
                    busService = BusService.clone(busService, busService.getDirection(),  2);
                } else {
                    added.put(key, busService);
                }
                list.add(busService);
            } else {
                Logger.error("#: cannot find bus service: %s", serviceNumber);
            }
        }
        cursor.close();
        return list;
    }

    /**
     * Departures are rows where the terminal is route sequence 1 and arrivals are the other rows.
     * The result holds the non-directional cached service for each number. When a number shows up
     * again and a "G" or "W" variant of it is cached, the plain service is swapped for those
     * variants.
     */
    public static List<BusService> getBusTerminalServices(Context context, String aBusTerminalID, boolean isDeparture) {
        Logger.debug("#: getting bus services for terminal: %s, isDeparture: %s", aBusTerminalID, isDeparture);
        ensureData(context);

        boolean showShortTripServices = Preferences.isShowShortTripServices(context);
        List<BusService> list = new ArrayList<>();
        SQLiteDatabase db = DBHelper.getBusInfoDatabase(context);

        Cursor cursor;
        if (isDeparture) {
            cursor = db.rawQuery("select distinct service_number,direction from bus_route where bus_stop_id=? and route_sequence='1'", new String[]{ aBusTerminalID });
        } else {
            cursor = db.rawQuery("select distinct service_number,direction from bus_route where bus_stop_id=? and route_sequence<>'1'", new String[]{ aBusTerminalID });
        }
        while(cursor.moveToNext()) {
            Logger.debug("#: %s %s", cursor.getString(0), cursor.getString(1));
            String serviceNumber = cursor.getString(0);
            // Only the service number is used; the direction column does not select between
            // directional copies here.
            if (busServiceMap.containsKey(serviceNumber)) {
                BusService busService = busServiceMap.get(serviceNumber);
                if (!showShortTripServices && (busService.getServiceNumber().endsWith("A") || busService.getServiceNumber().endsWith("B") || busService.getServiceNumber().endsWith("C") || busService.getServiceNumber().endsWith("T"))) {
                    continue;
                } else {
                    // A second row for the same number usually means both directions meet here;
                    // for example "12" seen twice with "12G" cached leaves "12G" in place of "12".
                    if (list.contains(busService)) {
                        BusService serviceG = getBusService(context, serviceNumber + "G");
                        BusService serviceW = getBusService(context, serviceNumber + "W");
                        if (serviceG != null || serviceW != null) {
                            list.remove(busService);
                            Logger.debug("#: adding : %sG and %sW: %s %s", serviceNumber, serviceNumber, serviceG, serviceW);
                            if (serviceG != null) {
                                list.add(serviceG);
                            }
                            if (serviceW != null) {
                                list.add(serviceW);
                            }
                        }
                    } else {
                        list.add(busService);
                    }
                }
            } else {
                Logger.error("#: cannot find bus service: %s", serviceNumber);
            }
        }
        cursor.close();
        Logger.debug("#: number of services found: %d", list.size());
        return list;
    }

    /**
     * Sets the display flags and key of each row. A number seen in several directions shows its
     * destination; a number repeated in one direction shows its visit. Example: 12/1, 12/2, 14/1
     * visit 1, 14/1 visit 2 and 15 give keys "12/1", "12/2", "14/1/1", "14/1/2" and "15".
     */
    private static void computeDestinationAndVisitFlagsAndKeys(List<BusServiceArrivalInfo> list) {
        Map<String, List<String>> directions = new HashMap<>();
        List<String> duplicatedServiceNumbers = new ArrayList<>();
        // create a map to store the directions of each service number
        for (BusServiceArrivalInfo item : list) {
            BusService service = item.getBusService();
            List<String> directionList = directions.get(service.getServiceNumber());
            if (directionList == null) {
                directionList = new ArrayList<>(2);
                directionList.add(service.getDirection());
                directions.put(service.getServiceNumber(), directionList);
            } else {
                // A repeated number and direction can only come from a visit clone, so the number
                // is marked for showing visits; the number is added once per repeat.
                if (directionList.contains(service.getDirection())) {
                    // duplicated entry
                    duplicatedServiceNumbers.add(service.getServiceNumber());
                } else {
                    directionList.add(service.getDirection());
                }
            }
        }
        // show the destination when a service has more than one direction
        for (BusServiceArrivalInfo item : list) {
            BusService service = item.getBusService();
            // Every number in the list was put into directions by the first pass, so this lookup
            // finds an entry.
            item.setShowDestination(directions.get(service.getServiceNumber()).size() > 1);

            // check if the service number appears in the duplicatedServiceNumbers list
            item.setShowVisit(duplicatedServiceNumbers.contains(service.getServiceNumber()));

            // The visit key still contains the direction even when the destination itself is not
            // shown.
            if (item.isShowVisit()) {
                item.setKey(String.format("%s/%s/%d", service.getServiceNumber(), service.getDirection(), service.getVisit()));
            } else {
                if (item.isShowDestination()) {
                    item.setKey(String.format("%s/%s", service.getServiceNumber(), service.getDirection()));
                } else {
                    item.setKey(service.getServiceNumber());
                }
            }
        }
    }

    /**
     * Groups the route's stops, first and last left out, into rows that share a region title, or
     * the expanded road when the region is missing. Each row holds its distinct road names, sorted
     * with numeric suffixes compared as numbers. The total distance is the last non-"-" distance
     * read, ending at the final stop.
     */
    public static BusRouteSummaryInfo getBusRouteSummaryInfo(Context context, String aServiceNumber, String aDirection) {
        BusRouteSummaryInfo info = new BusRouteSummaryInfo();
        List<BusRouteSummary> list = new ArrayList<>();
        List<String> visitedStopIDs = new ArrayList<>();

        SQLiteDatabase db = DBHelper.getBusInfoDatabase(context);
        String sql = "select b.road,c.title,b.bus_stop_id,a.distance from bus_route a inner join bus_stop b on a.bus_stop_id=b.bus_stop_id left outer join region c on b.region_id=c.region_id where a.service_number=? and a.direction=? and b.non_stop=0 order by cast(a.route_sequence as integer) asc";
        Cursor cursor = db.rawQuery(sql, new String[]{ aServiceNumber, aDirection });
        // This step reads the first row, the origin, and skips it; the loop starts on the second
        // row, with index counting the current row.
        cursor.moveToNext();
        int totalStops = cursor.getCount();
        // The first pattern matches roads starting with "Lor" and a number; the second matches
        // roads ending in a number.
        Pattern pattern = Pattern.compile("^(Lor )(\\d)+");
        Pattern pattern2 = Pattern.compile("( )(\\d)+$");
        int index = 1;

        BusRouteSummary busRouteSummary = null;
        String title = null;
        String lastTitle = null;
        String road = null;
        String prevDistance = "0";
        String distance;
        Matcher matcher;
        String busStopID;
        while(cursor.moveToNext()) {
            // For example, with 10 stops the loop reads rows 2 to 10 and stops at row 10 before it
            // is summarised.
            index++;
            distance = cursor.getString(3);
            // The final stop's distance is stored before the break below, so the total covers the
            // whole route; a "-" row keeps the previous value.
            if (!"-".equals(distance)) {
                prevDistance = distance;
            }
            if (index==totalStops) { // skip the last stop
                break;
            }
            road = cursor.getString(0);
            title = cursor.getString(1);
            busStopID = cursor.getString(2);
            // Without a region title the road becomes the row title and adds no detail of its own.
            if (title == null) {
                // use road instead
                title = BusStop.expandRoadAbbreviation(road);
                road = null;
            } else {
                // For a "Lor <n>" road the abbreviated title after a space is removed; for a road
                // ending in a number the abbreviated title before a space is removed, leaving the
                // distinguishing part as the detail.
                matcher = pattern.matcher(road);
                if (matcher.find()) {
                    road = road.replace(" "+BusStop.compressRoadToAbbreviation(title),"");
                } else {
                    matcher = pattern2.matcher(road);
                    if (matcher.find()) {
                        road = road.replace(BusStop.compressRoadToAbbreviation(title)+" ", "");
                    }
                }
            }

            // Only consecutive stops are merged, so a title that comes back later in the route
            // starts a new row.
            if (!title.equals(lastTitle)) {
                busRouteSummary = new BusRouteSummary();
                busRouteSummary.setTitle(title);

                busRouteSummary.setBusStop(getBusStop(context, busStopID));

                // The visit counts earlier rows that started at the same stop ID: a third row
                // starting there gets visit 3. Only stops that start a row are recorded.
                if (visitedStopIDs.contains(busStopID)) {
                    busRouteSummary.setVisit(Collections.frequency(visitedStopIDs, busStopID)+1);
                    visitedStopIDs.add(busStopID);
                } else {
                    busRouteSummary.setVisit(1);
                    visitedStopIDs.add(busStopID);
                }


                // The first road of a new row is added without a duplicate check, since the row's
                // detail list is still empty.
                if (road != null) {
                    busRouteSummary.getDetails().add(road);
                }
                list.add(busRouteSummary);
                lastTitle = title;
            } else {
                if (road != null && !busRouteSummary.getDetails().contains(road)) {
                    busRouteSummary.getDetails().add(road);
                }
            }
        }
        cursor.close();
        for (BusRouteSummary item : list) {
            // Example: "Lor 9" sorts before "Lor 10" because the shared prefix makes the numbers
            // compare as integers; different prefixes or non-numeric endings fall back to plain
            // string order.
            ListHelper.sort(item.getDetails(), (lhs, rhs) -> {
                try {
                    int i = lhs.lastIndexOf(' ');
                    int j = rhs.lastIndexOf(' ');
                    String lhsNumber, rhsNumber;
                    if (i != -1 && j != -1) {
                        lhsNumber = lhs.substring(i + 1);
                        rhsNumber = rhs.substring(j + 1);
                        // Digit runs too long for an int make parseInt throw; the catch then falls
                        // back to string comparison.
                        if (lhsNumber.matches("\\d+") && rhsNumber.matches("\\d+")) {
                            if (lhs.substring(0, i).equals(rhs.substring(0, j))) {
                                return Integer.compare(Integer.parseInt(lhsNumber), Integer.parseInt(rhsNumber));
                            }
                        }
                    }
                } catch (Exception e) {
                    // swallow...
                }
                return lhs.compareTo(rhs);
            } , "DataMallC");
        }
        info.setRouteSummary(list);
        info.setTotalDistance(prevDistance);
        return info;
    }

    /**
     * Returns every stop of the route in sequence order, non-stop ones included. The cumulative
     * distance carries the last numeric value across "-" or empty entries: "0", "2.5", "-", "4.1"
     * give 0, 2.5, 2.5, 4.1.
     */
    public static List<BusRoute> getBusRoute(Context context, String aServiceNumber, String aDirection) {
        List<BusRoute> list = new ArrayList<>();
        SQLiteDatabase db = DBHelper.getBusInfoDatabase(context);
        Cursor cursor = db.rawQuery("select bus_stop_id,distance from bus_route where service_number=? and direction=? order by cast(route_sequence as integer) asc", new String[] {aServiceNumber, aDirection});
        BusRoute busRoute;
        float cumulativeDistance = 0;
        while(cursor.moveToNext()) {
            busRoute = new BusRoute();
            busRoute.setBusStop(getBusStop(context, cursor.getString(0)));
            busRoute.setDistance(cursor.getString(1)); // could return "-"
            if (!busRoute.getDistance().equals("") && !busRoute.getDistance().equals("-")) {
                cumulativeDistance = Float.parseFloat(busRoute.getDistance());
            }
            busRoute.setCumulativeDistance(cumulativeDistance);
            list.add(busRoute);
        }
        cursor.close();
        return list;
    }

    /**
     * Returns the route from the visit-th time it passes busStopID to the end, with distances
     * measured from the first numeric distance in that range. If the stop occurs fewer times than
     * visit, or visit is below 1, the last occurrence is used; an empty list means the stop is not
     * on the route.
     */
    public static List<BusRoute> getBusRouteFromBusStop(Context context, String busStopID, String serviceNumber, String direction, int visit) {
        Logger.debug("#: busStopID: %s, serviceNumber: %s, direction: %s, visit: %d", busStopID, serviceNumber, direction, visit);
        List<BusRoute> list = new ArrayList<>();
        SQLiteDatabase db = DBHelper.getBusInfoDatabase(context);
        Cursor cursor = db.rawQuery("select route_sequence from bus_route where service_number=? and direction=? and bus_stop_id=? order by cast(route_sequence as integer) asc", new String[] {serviceNumber, direction, busStopID});
        String routeSequence = null;
        int count = 1;
        while(cursor.moveToNext()) {
            routeSequence = cursor.getString(0);
            // Example: a loop passing this stop at sequences 3 and 17 with visit 2 starts the
            // route at 17.
            if (count == visit) {
                break;
            }
            count += 1;
        }
        cursor.close();
        if (routeSequence == null) {
            Logger.error("#: fail to retrieve route sequence: bus stop: %s, service number: %s, direction: %s", busStopID, serviceNumber, direction);
            return list;
        }

        // The sequence is compared as an integer on both sides so that "17" is not ordered as
        // text.
        cursor = db.rawQuery("select bus_stop_id,distance from bus_route where service_number=? and direction=? and cast(route_sequence as integer)>=cast(? as integer) order by cast(route_sequence as integer) asc", new String[] {serviceNumber, direction, routeSequence});
        BusRoute busRoute;
        float offsetCumulativeDistance = -1;
        float actualCumulativeDistance = 0;
        while(cursor.moveToNext()) {
            busRoute = new BusRoute();
            busRoute.setBusStop(getBusStop(context, cursor.getString(0)));
            String distance = cursor.getString(1);
            // Rows with "-" or empty distance keep that text and repeat the previous cumulative
            // value.
            if (distance.equals("") || distance.equals("-")) {
                busRoute.setDistance(distance);
            } else {
                float cumulativeDistance = Float.parseFloat(distance);
                if (offsetCumulativeDistance == -1) { // get the starting point
                    offsetCumulativeDistance = cumulativeDistance;
                }
                actualCumulativeDistance = cumulativeDistance-offsetCumulativeDistance;
                // Example: distances "10.2", "11.0", "-", "12.5" become "0.0", "0.8", "-"
                // (cumulative 0.8) and "2.3".
                busRoute.setDistance(String.format("%.1f", actualCumulativeDistance));
            }
            busRoute.setCumulativeDistance(actualCumulativeDistance);
            list.add(busRoute);
        }
        cursor.close();
        return list;
    }

    /**
     * Arriving at a terminal takes the direction of the highest-sequence row, since the stop ends
     * that route; in all other cases the lowest-sequence row is used. Falls back to "1" when the
     * service has no row at this stop.
     */
    public static String getBusDirection(Context context, String busStopId, String serviceNumber, boolean isDeparture) {
        SQLiteDatabase db = DBHelper.getBusInfoDatabase(context);
        String sql = String.format("select direction from bus_route where bus_stop_id=? and service_number=? order by cast(route_sequence as integer) %s", isBusTerminal(context, busStopId)&&!isDeparture?"desc":"asc");
        Cursor cursor = db.rawQuery(sql, new String[]{busStopId, serviceNumber});
        String direction;
        if (cursor.moveToNext()) {
            direction = cursor.getString(0);
        } else {
            Logger.error("#: cannot find direction for bus stop: %s, service number: %s", busStopId, serviceNumber);
            direction = "1";
        }
        cursor.close();
        return direction;
    }

    /**
     * Gets a list of bus stops before this bus stop.
     * @param step
     * step 1: route sequence ascending, otherwise route sequence descending
     * */
    public static List<BusRoute> getPreviousBusStops(Context context, String busStopID, String serviceNumber, String direction, int step) {
        // Finds this stop's sequence, the first occurrence above 1 when step is 1 and the last
        // otherwise, and returns the route's stops from there back down to sequence 2, nearest
        // first. The current stop is included, and non-stop or unknown stops are left out. Without
        // a direction, the direction comes from the same lookup.
        ensureData(context);
        List<BusRoute> list = new ArrayList<>();
        SQLiteDatabase db = DBHelper.getBusInfoDatabase(context);

        // The order picks which occurrence of the stop is used when a route passes it more than
        // once.
        String orderby = step==1?"asc":"desc";
        String routeSequence = "";
        if (direction != null) {
            // Sequence 1 is excluded, so a stop that is only a route's origin has no earlier stops
            // here.
            Cursor cursor = db.rawQuery("select route_sequence from bus_route where bus_stop_id=? and service_number=? and direction=? and cast(route_sequence as integer)>1 order by cast(route_sequence as integer) "+orderby, new String[] {busStopID, serviceNumber, direction});
            if (cursor.moveToNext()) {
                routeSequence = cursor.getString(0);
            }
            Logger.debug("#: (currentBusStopID=%s, serviceNumber=%s): direction: %s, route sequence: %s", busStopID, serviceNumber, direction, routeSequence);
            cursor.close();
        } else { // no direction given, resolve direction and route sequence from the first matching route entry
            Cursor cursor = db.rawQuery("select direction,route_sequence from bus_route where bus_stop_id=? and service_number=? and cast(route_sequence as integer)>1 order by cast(route_sequence as integer) "+orderby, new String[] {busStopID, serviceNumber});
            if (cursor.moveToNext()) {
                direction = cursor.getString(0);
                routeSequence = cursor.getString(1);
            }
            Logger.debug("#: (currentBusStopID=%s, serviceNumber=%s): direction: %s, route sequence: %s", busStopID, serviceNumber, direction, routeSequence);
            cursor.close();
            // No matching row leaves the direction null, and the method returns the empty list
            // before the main query.
            if (direction == null) {
                return list;
            }
        }

        // When no sequence was found for a given direction, the empty string casts to 0 in SQLite,
        // so no row passes the range and the list stays empty.
        Cursor cursor = db.rawQuery("select bus_stop_id,distance from bus_route where service_number=? and direction=? and cast(route_sequence as integer)<=cast(? as integer) and cast(route_sequence as integer)>1 order by cast(route_sequence as integer) desc", new String[] {serviceNumber, direction, routeSequence});
        BusRoute busRoute;
        String id;
        StringBuilder sb = new StringBuilder();
        while(cursor.moveToNext()) {
            id = cursor.getString(0);
            // Only cached stops whose non_stop flag is off enter the result.
            if (busStopMap.containsKey(id)) {
                BusStop busStop = busStopMap.get(id);
                if (!busStop.isNonStop()) {
                    busRoute = new BusRoute();
                    busRoute.setBusStop(busStop);
                    busRoute.setDistance(cursor.getString(1)); // could return "-"
                    list.add(busRoute);
                    sb.append("->").append(id);
                }
            }
        }
        cursor.close();
        Logger.debug("#: (currentBusStopID=%s, serviceNumber=%s): returns %s", busStopID, serviceNumber, sb.toString());
        return list;
    }

    /**
     * Gets a list of road related to a bus stop or all road if no bus stop is provided.
     * This is used for index bookmark.
     * */
    public static List<String> getRoadIndexBookmarks(Context context, BusStop busStop) {
        // Returns the distinct first letters of road names, in order. Without a stop it covers
        // every road on a route; with a stop, only roads reached at or after this stop's sequence
        // on any service and direction through it.
        List<String> list = new ArrayList<>();
        SQLiteDatabase db = DBHelper.getBusInfoDatabase(context);
        Cursor cursor;
        if (busStop == null) {

            cursor = db.rawQuery("select distinct substr(road, 1, 1) as bookmark from bus_route, bus_stop where bus_route.bus_stop_id=bus_stop.bus_stop_id and non_stop=0 order by bookmark", null);
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
            cursor.close();

        } else {
            // The self-join pairs each route row through this stop with the rows of the same
            // service and direction at an equal or later sequence.
            String query = "select distinct substr(stop.road, 1, 1) as bookmark from bus_route route, bus_stop stop, bus_route this_stop "
                + " where route.bus_stop_id=stop.bus_stop_id and this_stop.service_number=route.service_number and this_stop.direction=route.direction "
                + " and cast(this_stop.route_sequence as integer)<=cast(route.route_sequence as integer) and this_stop.bus_stop_id=? and stop.non_stop=0 order by bookmark";

            cursor = db.rawQuery(query, new String[]{busStop.getBusStopId()});
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Groups services by road for roads starting with the bookmark, in the same two scopes as
     * getRoadIndexBookmarks. Roads are sorted by name and each road's services by normalized
     * number; every road starts collapsed.
     */
    public static List<RoadIndexInfo> getRoadIndexInfo(Context context, BusStop busStop, String bookmark) {
        Map<String, RoadIndexInfo> map = new HashMap<>();
        List<RoadIndexInfo> list = new ArrayList<>();
        RoadIndexInfo RoadIndexInfo;

        SQLiteDatabase db = DBHelper.getBusInfoDatabase(context);
        Cursor cursor;
        String query;
        if (busStop == null) {

            // Rows with distance "-" are left out, so a service only passing a stop does not list
            // that road.
            query = "select distinct road, service_number from bus_route, bus_stop where bus_route.bus_stop_id=bus_stop.bus_stop_id and road like ? and distance<>'-'";
            cursor = db.rawQuery(query, new String[]{ bookmark + "%" });
            while(cursor.moveToNext()) {
                String road = cursor.getString(0);
                String serviceNumber = cursor.getString(1);
                BusService busService = getBusService(context, serviceNumber);
                if (busService != null) {
                    // The first row of a road creates its entry; later rows of that road add more
                    // services to it.
                    if (map.containsKey(road)) {
                        RoadIndexInfo = map.get(road);
                    } else {
                        RoadIndexInfo = new RoadIndexInfo();
                        RoadIndexInfo.setRoad(road);
                        RoadIndexInfo.setExpanded(false);
                        map.put(road, RoadIndexInfo);
                        list.add(RoadIndexInfo);
                    }
                    RoadIndexInfo.getBusServices().add(busService);
                } else {
                    Logger.error("#: cannot find bus service: %s", serviceNumber);
                }
            }
            cursor.close();

        } else {
            query = "select distinct stop.road, this_stop.service_number from bus_route route, bus_stop stop, bus_route this_stop "
                    + " where route.bus_stop_id=stop.bus_stop_id and this_stop.service_number=route.service_number and this_stop.direction=route.direction "
                    + " and cast(this_stop.route_sequence as integer)<=cast(route.route_sequence as integer) and this_stop.bus_stop_id=? and stop.road like ? and this_stop.distance<>'-'";

            cursor = db.rawQuery(query, new String[]{ busStop.getBusStopId(), bookmark + "%" });
            while(cursor.moveToNext()) {
                String road = cursor.getString(0);
                String serviceNumber = cursor.getString(1);
                BusService busService = getBusService(context, serviceNumber);
                if (busService != null) {
                    if (map.containsKey(road)) {
                        RoadIndexInfo = map.get(road);
                    } else {
                        RoadIndexInfo = new RoadIndexInfo();
                        RoadIndexInfo.setRoad(road);
                        RoadIndexInfo.setExpanded(false);
                        map.put(road, RoadIndexInfo);
                        list.add(RoadIndexInfo);
                    }
                    RoadIndexInfo.getBusServices().add(busService);
                } else {
                    Logger.error("#: cannot find bus service: %s", serviceNumber);
                }
            }
            cursor.close();

        }
        // Services are sorted within each road only after all rows are read, since rows arrive in
        // no set order.
        for (RoadIndexInfo item : list) {
            ListHelper.sort(item.getBusServices(), (lhs, rhs) -> lhs.getNormalizedServiceNumber().compareTo(rhs.getNormalizedServiceNumber()), "DataMallE");
        }
        // Roads are compared case-sensitively by their full name.
        ListHelper.sort(list, (lhs, rhs) -> lhs.getRoad().compareTo(rhs.getRoad()), "DataMallF");

        return list;
    }

    /**
     * Gets specific loop location of visit from bus stop
     * */
    public static String getBusServiceLoopLocation(Context context, BusService busService, String direction, String busStopID, int visit) {
        // For a LOOP service, walks the route and returns the loop point that follows the visit-th
        // occurrence of busStopID. Loop markers move forward as the route passes each marker stop,
        // and after the last one the route's final stop becomes the target. Other direction types
        // give null.
        if (busService.getDirectionType() == BusService.LOOP) {
            List<BusRoute> busRoutes = getBusRoute(context, busService.getServiceNumber(), direction);
            int index = 0;
            // The fast path needs a non-empty ID array of the same length as the location array,
            // so each marker stop pairs with its name.
            String[] id = busService.getLoopBusStopIdsAsArray();
            String[] locations = busService.getLoopLocationsAsArray();
            if (id.length>0 && id.length==locations.length) { // in case bus stop ids are not found
                String busStopID2 = id[0];
                String loopLocation2 = locations[0];
                for (int i = 0; i < busRoutes.size(); i++) {
                    String id2 = busRoutes.get(i).getBusStop().getBusStopId();
                    // The stop is checked before the marker step, so when busStopID is itself the
                    // current marker its own location is returned. Example: markers P, Q on route
                    // S1, P, S2, Q, S3 give P for S1 and Q for S2.
                    if (id2.equals(busStopID)) {
                        if (visit > 1) {
                            visit--;
                        } else {
                            return loopLocation2;
                        }
                    }
                    // Passing the current marker moves the target to the next marker, or to the
                    // final stop's title once every marker is passed.
                    if (id2.equals(busStopID2)) {
                        index++;
                        if (index < id.length) {
                            busStopID2 = id[index];
                            loopLocation2 = locations[index];
                        } else { // is end point, return end point stop location
                            BusStop endPointBusStop = busRoutes.get(busRoutes.size() - 1).getBusStop();
                            busStopID2 = endPointBusStop.getBusStopId();
                            loopLocation2 = endPointBusStop.getTitle();
                        }
                    }
                }
                // When busStopID occurs fewer than visit times, the target reached at the end of
                // the walk is returned.
                return loopLocation2;
            }

            for(int i=0; i<(busRoutes.size()/2); i++) { // since we dont know the exact location, we are forced to assume the location is at middle of the route
                String id2 = busRoutes.get(i).getBusStop().getBusStopId();
                if (id2.equals(busStopID)) {
                    if (visit>1) {
                        visit--;
                    } else {
                        return busService.getLoopLocation();
                    }
                }
            }
            // not found, resolve to starting bus stop instead
            return getBusStopTitleById(context, busService.getDirection1FirstBusStopID()!=null?busService.getDirection1FirstBusStopID():busService.getDirection2FirstBusStopID());
        } else {
            // Non-loop services have no loop location.
            return null;
        }
    }

    /**
     * Returns the stops before the visit-th occurrence of busStopID, in sequence order, using the
     * same occurrence rules as getBusRouteFromBusStop. Distances are measured from the first
     * numeric distance on the route, so they count from the route's start.
     */
    public static List<BusRoute> getBusRouteToBusStop(Context context, String busStopID, String serviceNumber, String direction, int visit) {
        Logger.debug("#: busStopID: %s, serviceNumber: %s, direction: %s, visit: %d", busStopID, serviceNumber, direction, visit);
        List<BusRoute> list = new ArrayList<>();
        SQLiteDatabase db = DBHelper.getBusInfoDatabase(context);
        Cursor cursor = db.rawQuery("select route_sequence from bus_route where service_number=? and direction=? and bus_stop_id=? order by cast(route_sequence as integer) asc", new String[] {serviceNumber, direction, busStopID});
        String routeSequence = null;
        int count = 1;
        while(cursor.moveToNext()) {
            routeSequence = cursor.getString(0);
            if (count == visit) {
                break;
            }
            count += 1;
        }
        cursor.close();
        if (routeSequence == null) {
            Logger.error("#: fail to retrieve route sequence: bus stop: %s, service number: %s, direction: %s", busStopID, serviceNumber, direction);
            return list;
        }

        // The strict comparison leaves the chosen stop itself out of the result.
        cursor = db.rawQuery("select bus_stop_id,distance from bus_route where service_number=? and direction=? and cast(route_sequence as integer)<cast(? as integer) order by cast(route_sequence as integer) asc", new String[] {serviceNumber, direction, routeSequence});
        BusRoute busRoute;
        float offsetCumulativeDistance = -1;
        float actualCumulativeDistance = 0;
        while(cursor.moveToNext()) {
            busRoute = new BusRoute();
            busRoute.setBusStop(getBusStop(context, cursor.getString(0)));
            String distance = cursor.getString(1);
            // As in getBusRouteFromBusStop, rows with "-" or empty distance keep that text and
            // repeat the previous cumulative value.
            if (distance.equals("") || distance.equals("-")) {
                busRoute.setDistance(distance);
            } else {
                float cumulativeDistance = Float.parseFloat(distance);
                if (offsetCumulativeDistance == -1) { // get the starting point
                    offsetCumulativeDistance = cumulativeDistance;
                }
                actualCumulativeDistance = cumulativeDistance-offsetCumulativeDistance;
                busRoute.setDistance(String.format("%.1f", actualCumulativeDistance));
            }
            busRoute.setCumulativeDistance(actualCumulativeDistance);
            list.add(busRoute);
        }
        cursor.close();
        return list;
    }
}
