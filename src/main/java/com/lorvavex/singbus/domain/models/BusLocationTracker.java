/*
 * Works out how far away the next bus of one service is from a stop by walking back along the
 * route one stop at a time. track queries arrivals at the current stop. onReady is the DataMall
 * listener for that query and for every later one, and it keeps its place in the mutable fields
 * stopsAway, index, previousArrivalTime, busArrivalTime and busLoad. Each response either ends the
 * walk and reports stop count, minutes, load and a message to the listener, or fetches the next
 * earlier stop with this object as the listener again. None of this state is reset, so calling
 * track a second time on the same instance continues from the leftover fields.
 */
package com.lorvavex.singbus.domain.models;

import android.content.Context;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.domain.BusRoute;
import com.lorvavex.singbus.domain.BusService;
import com.lorvavex.singbus.domain.BusStop;
import com.lorvavex.singbus.domain.BusStopArrivalInfo;
import com.lorvavex.singbus.domain.DataMall;
import com.lorvavex.singbus.domain.arrival.BusArrivalInfo;
import com.lorvavex.singbus.domain.arrival.BusServiceArrivalInfo;
import com.lorvavex.singbus.util.Logger;

import java.util.Date;
import java.util.List;

public class BusLocationTracker implements DataMall.BusArrivalInfoListener {
    public interface BusLocationTrackerListener {
        /**
         * On failure only message is non-null; the other three arguments are passed as null.
         */
        void onBusLocationTrackerReady(String stopsAway, String arrivalTime, String busLoad, String message);
    }

    private final Context context;
    private final String currentBusStopID;
    private final BusService busService;
    private final String direction;
    private final int visit;
    /**
     * Route stops leading up to the current stop, loaded once in the constructor; after the
     * current stop, the walk queries entries from index 1 onward.
     */
    private final List<BusRoute> previousBusStops;
    /**
     * Arrival seconds seen at the last queried stop; -1 until the first response has been handled.
     */
    private int previousArrivalTime;
    /**
     * Set only from the current stop's response, so the minutes reported always refer to arrival
     * at the current stop, whichever stop ended the walk.
     */
    private Date busArrivalTime;
    private String busLoad;
    /**
     * Number of stops stepped back so far; 0 means the response being handled is for the current
     * stop itself.
     */
    private int stopsAway;
    /**
     * Position in previousBusStops of the next stop to query.
     */
    private int index;
    private final BusLocationTrackerListener listener;

    public BusLocationTracker(Context context,
                              String currentBusStopID,
                              BusService busService,
                              String direction,
                              int visit,
                              BusLocationTrackerListener listener) {
        this.context = context;
        this.currentBusStopID = currentBusStopID;
        this.busService = busService;
        this.direction = direction;
        this.visit = visit;

        this.previousBusStops = DataMall.getPreviousBusStops(context, currentBusStopID,
                busService.getNonDirectionalServiceNumber(), direction, visit);
        this.previousArrivalTime = -1;
        this.busArrivalTime = null;
        this.busLoad = null;
        this.stopsAway = 0;
        this.index = 1;
        this.listener = listener;
    }

    public void track() {
        // Starts the walk at the current stop; the response comes back to onReady.
        DataMall.asyncGetBusArrivalInfo(context, currentBusStopID,
                busService.getServiceNumber(), this);
    }

    @Override
    public void onReady(BusStopArrivalInfo busStopArrivalInfo) {
        try {
            if (!busStopArrivalInfo.hasError()) {
                List<BusServiceArrivalInfo> arrivalInfo = busStopArrivalInfo.getArrivalInfo();

                BusServiceArrivalInfo matchingArrivalInfo = null;
                // With exactly one entry, that entry is used without checking direction or visit.
                // Otherwise the first entry matching visit is chosen, and it must also match
                // direction when direction is set.
                if (arrivalInfo.size() != 1) {
                    for (BusServiceArrivalInfo info : arrivalInfo) {
                        Logger.debug("#: matching arrival info returned: %s %s %d",
                                info.getBusService().getNonDirectionalServiceNumber(),
                                info.getDirection(), info.getVisit());

                        if (direction != null && direction.equals(info.getDirection()) &&
                                visit == info.getVisit()) {
                            matchingArrivalInfo = info;
                            break;
                        } else if (direction == null && visit == info.getVisit()) {
                            matchingArrivalInfo = info;
                            break;
                        }
                    }
                } else {
                    matchingArrivalInfo = arrivalInfo.get(0);
                }

                if (matchingArrivalInfo == null) {
                    Logger.debug("#: cannot find arrival info for bus %s %s %d",
                            busService.getNonDirectionalServiceNumber(), direction, visit);

                    listener.onBusLocationTrackerReady(null, null, null,
                            context.getString(R.string.msg_locate_next_bus_no_info));
                    return;
                }

                String status = matchingArrivalInfo.getStatus();
                // A server or network error ends the walk with the no-info message before any
                // other state is examined.
                boolean isError = "Server Error".equals(status) || "Network Error".equals(status);
                boolean isInOperation = "In Operation".equals(status);
                boolean isNoArrivalTime = matchingArrivalInfo.getNextBus().getArrivalTime() == null;
                int arrivalTime = 0;
                // arrivalTime stays 0 unless the service is in operation and has a time, so later
                // comparisons see only real seconds.
                if (isInOperation && !isNoArrivalTime) {
                    arrivalTime = matchingArrivalInfo.getNextBus().getArrivalTimeInSeconds();
                }

                if (isError) {
                    listener.onBusLocationTrackerReady(null, null, null,
                            context.getString(R.string.msg_locate_next_bus_no_info));
                    return;
                }

                boolean terminate = false;
                // A response for an earlier stop: decide whether the bus is still behind that
                // stop.
                if (stopsAway != 0) {
                    if (isInOperation) {
                        if (isNoArrivalTime) {
                            listener.onBusLocationTrackerReady(null, null, null,
                                    context.getString(R.string.msg_locate_next_bus_no_info));
                            return;
                        }

                        // If this stop's arrival is no later than that of the stop after it and at
                        // least 30 s away, the bus has not reached this stop yet and the walk
                        // continues. For example, 300 s at the current stop and 180 s here
                        // continues the walk; 400 s here, or 20 s, ends it.
                        if (arrivalTime <= previousArrivalTime && arrivalTime >= 30) {
                            ; // the bus has not passed this stop yet, keep looking back
                        } else {
                            // the previous bus stop is ok to use.
                            terminate = true;
                        }
                    } else {
                        // the previous bus stop is ok to use.
                        terminate = true;
                    }
                } else {
                    // At the current stop the walk starts only when the service is in operation
                    // and has a time; the time and load stored here are the values finally
                    // reported.
                    if (!isInOperation) {
                        listener.onBusLocationTrackerReady(null, null, null,
                                context.getString(R.string.msg_locate_next_bus_not_in_operation));
                        return;
                    }

                    if (isNoArrivalTime) {
                        listener.onBusLocationTrackerReady(null, null, null,
                                context.getString(R.string.msg_locate_next_bus_no_info));
                        return;
                    }

                    busArrivalTime = matchingArrivalInfo.getNextBus().getArrivalTime();
                    busLoad = matchingArrivalInfo.getNextBus().getLoad();
                }

                // Running out of route stops also ends the walk. With a one-stop list this happens
                // right after the current stop's response, because index starts at 1.
                boolean noMoreStops = previousBusStops.size() <= index;
                if (noMoreStops) terminate = true;
                if (terminate) {
                    // Minutes between the current stop's arrival time and this response's
                    // reference time.
                    int mins = BusArrivalInfo.getTimeDifferenceInMinutes(busArrivalTime, busStopArrivalInfo.getReferenceTime());
                    String stops;
                    int stopsInt = -1;

                    String schedule;
                    // With a single route entry there is no earlier stop to describe, so only the
                    // arrival minutes are shown, with 0 stops.
                    if (previousBusStops.size() == 1) {
                        if (mins < 2) {
                            schedule = mins < 1 ?
                                    context.getString(R.string.msg_locate_next_bus_arr_less_than_1_min) : context.getString(R.string.msg_locate_next_bus_arr_1_min);
                        } else {
                            schedule = String.format(context.getString(R.string.msg_locate_next_bus_arr_n_min), mins);
                        }
                        stopsInt = 0;
                    } else if(!noMoreStops) {
                        // stopsAway still counts the stop that ended the walk; stepping back one
                        // gives the last stop the bus has not reached. For example, a walk ending
                        // at stopsAway 2 reports 1 stop away along the road of
                        // previousBusStops[1].
                        stopsAway--;
                        if (stopsAway > 0) {
                            BusRoute busRoute = previousBusStops.get(stopsAway);
                            BusStop busStop = busRoute.getBusStop();
                            String road = busStop.getRoadWithoutAbbreviation();
                            stopsInt = stopsAway;
                            if (mins < 1) {
                                if (stopsAway > 1) {
                                    schedule = String.format(context.getString(R.string.msg_locate_next_bus_n_stops_away_along_road_less_than_1_min), stopsAway, road);
                                } else {
                                    schedule = String.format(context.getString(R.string.msg_locate_next_bus_1_stops_away_along_road_less_than_1_min), road);
                                }
                            } else if (mins < 2) {
                                if (stopsAway > 1) {
                                    schedule = String.format(context.getString(R.string.msg_locate_next_bus_n_stops_away_along_road_1_min), stopsAway, road);
                                } else {
                                    schedule = String.format(context.getString(R.string.msg_locate_next_bus_1_stops_away_along_road_1_min), road);
                                }
                            } else {
                                if (stopsAway > 1) {
                                    schedule = String.format(context.getString(R.string.msg_locate_next_bus_n_stops_away_along_road_n_min), stopsAway, road, mins);
                                } else {
                                    schedule = String.format(context.getString(R.string.msg_locate_next_bus_1_stops_away_along_road_n_min), road, mins);
                                }
                            }
                        } else {
                            // Ending at the first earlier stop leaves stopsAway at 0, so the bus
                            // is next at the current stop and only minutes are shown, with 0
                            // stops.
                            if (mins < 1) {
                                schedule = context.getString(R.string.msg_locate_next_bus_arr_less_than_1_min);
                            } else if (mins < 2) {
                                schedule = context.getString(R.string.msg_locate_next_bus_arr_1_min);
                            } else {
                                schedule = String.format(context.getString(R.string.msg_locate_next_bus_arr_n_min), mins);
                            }
                            stopsInt = 0;
                        }
                    } else {
                        // The route stops ran out while the bus was still behind every one of
                        // them, so its position is unknown. Only the scheduled minutes are
                        // reported, and stops shows a dash.
                        schedule = String.format(context.getString(R.string.msg_locate_next_bus_schedule_n_min), mins);
                    }

                    stops = stopsInt != -1 ? String.valueOf(stopsInt) : "—";
                    // Zero or negative minutes show the arriving text instead of a count.
                    String arr = mins > 0 ?
                            String.format(context.getString(R.string.msg_n_min), mins) : context.getString(R.string.msg_arriving);
                    listener.onBusLocationTrackerReady(stops, arr, busLoad, schedule);
                    return;
                }

                // Remembers this stop's time for the next comparison, then queries the next
                // earlier stop with this tracker as the listener again.
                previousArrivalTime = arrivalTime;
                BusRoute previous = previousBusStops.get(index);
                String busStopID = previous.getBusStop().getBusStopId();
                stopsAway++;
                index++;
                DataMall.asyncGetBusArrivalInfo(context, busStopID,
                        busService.getServiceNumber(), this);
                return;
            }

            // Reached only when the response itself reports an error.
            if (listener != null) {
                listener.onBusLocationTrackerReady(null, null, null,
                        context.getString(R.string.msg_locate_next_bus_no_info));
            }
        } catch (Exception e) {
            // Any exception thrown while handling the response is sent to analytics and turned
            // into the no-info message.
            Analytics.trackException(e);

            if (listener != null) {
                listener.onBusLocationTrackerReady(null, null, null,
                        context.getString(R.string.msg_locate_next_bus_no_info));
            }
        }
    }
}
