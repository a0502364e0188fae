/*
 * Collects the services that stop at a bus stop, and refreshes an on-screen list of service
 * arrivals in place from a newly fetched list. updateBusArrivalInfo first flags every displayed
 * entry stale. It then matches each fetched arrival to a displayed entry through two
 * caller-supplied maps and copies the fetched data into it. It sets a status on whatever stayed
 * stale, or on every entry when no data came back. Finally it reorders the list so services with a
 * live estimate come first.
 */
package com.lorvavex.singbus.domain.arrival;

import android.content.Context;

import com.lorvavex.singbus.domain.DataMall;
import com.lorvavex.singbus.util.ListHelper;
import com.lorvavex.singbus.util.Logger;
import com.lorvavex.singbus.util.NetworkHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class BusArrivalHelper {

    //returns the stopping services; when more than one key is present, only those listed in busOrder
    public static List<BusServiceArrivalInfo> getBusServicesAsArrivalInfo(Context context, String busStopCode, List<String> busOrder){

        // Entries whose isStopBy is false are dropped, and the distinct keys of the rest are
        // gathered to decide whether to filter. With exactly one key, every stopping entry is
        // returned. With zero or several keys, only entries whose key is in busOrder are kept, so
        // an empty busOrder yields an empty list.
        List<BusServiceArrivalInfo> arrivalInfoList = DataMall.getBusServicesAsArrivalDepartureInfo(context, busStopCode);
        List<BusServiceArrivalInfo> arrivalResults = new ArrayList<>();
        List<BusServiceArrivalInfo> results = new ArrayList<>();
        List<String> buses = new ArrayList<>();

        for (BusServiceArrivalInfo busServiceArrival : arrivalInfoList){
            if (busServiceArrival.isStopBy()) {
                arrivalResults.add(busServiceArrival);
                if (!buses.contains(busServiceArrival.getKey())) {
                    buses.add(busServiceArrival.getKey());
                }
            }
        }

        if (buses.size() == 1)
            return arrivalResults;

        if (!busOrder.isEmpty()){
            for (BusServiceArrivalInfo a: arrivalResults) {
               if (busOrder.contains(a.getKey())) {
                   results.add(a);
               }
            }
        }

        return results;
    }

    /**
     * An entry of busServices escapes the "No Est" status only if the same object is reached
     * through one of the maps and updated. A null arrivalInfoList means nothing came back. Any
     * exception is logged and ends the update, which skips the sort.
     */
    public static void updateBusArrivalInfo(Context context, List<BusServiceArrivalInfo> arrivalInfoList,
                           List<BusServiceArrivalInfo> busServices,
                           Map<String, BusServiceArrivalInfo> dictBusServiceArrivalInfo,
                           Map<String, BusServiceArrivalInfo> dictBusServiceArrivalInfoWithVisit) {

        try {
            //update arrival info

            if (arrivalInfoList != null) {

                //mark
                for (BusServiceArrivalInfo busServiceArrival : busServices) {
                    // Starting every entry as stale means any entry that no fetched arrival
                    // matches keeps the flag and is marked below.
                    busServiceArrival.setStale(true);
                }

                for (BusServiceArrivalInfo busArrival : arrivalInfoList) {
                    final String key = busArrival.getBusService().getServiceNumber();

                    if (busArrival.getDirection() != null) {
                        // The most specific key comes first: service number, direction and visit
                        // number. For example, service "12", direction "1" and visit 2 give
                        // "12#1@2", which tells apart two visits of the same service in one
                        // direction.
                        String keyWithVisitNumber = String.format("%s#%s@%d", key, busArrival.getDirection(), busArrival.getVisit());

                        if (dictBusServiceArrivalInfoWithVisit.containsKey(keyWithVisitNumber)) {
                            BusServiceArrivalInfo targetBusArrivalInfo = dictBusServiceArrivalInfoWithVisit.get(keyWithVisitNumber);
                            targetBusArrivalInfo.copyFrom(busArrival);
                            targetBusArrivalInfo.setStale(false);

                        } else {
                            // This falls back to the key without the visit number, such as "12#1".
                            String oldKeyWithVisitNumber = String.format("%s#%s", key, busArrival.getDirection());

                            if (dictBusServiceArrivalInfoWithVisit.containsKey(oldKeyWithVisitNumber)) {
                                BusServiceArrivalInfo targetBusArrivalInfo = dictBusServiceArrivalInfoWithVisit.get(oldKeyWithVisitNumber);
                                targetBusArrivalInfo.copyFrom(busArrival);
                                targetBusArrivalInfo.setStale(false);

                            } else {
                                final String key2 = busArrival.getBusService().getServiceNumber();

                                if (dictBusServiceArrivalInfo.containsKey(key2)) {
                                    BusServiceArrivalInfo targetBusArrivalInfo = dictBusServiceArrivalInfo.get(key2);
                                    // The plain-service-number entry is overwritten only while it
                                    // is still stale, so an entry already refreshed earlier in
                                    // this pass keeps that data.
                                    if (targetBusArrivalInfo.isStale()) {
                                        targetBusArrivalInfo.copyFrom(busArrival);
                                        targetBusArrivalInfo.setStale(false);
                                    }
                                }
                            }
                        }

                    } else if (dictBusServiceArrivalInfo.containsKey(key)) {
                        BusServiceArrivalInfo targetBusArrivalInfo = dictBusServiceArrivalInfo.get(key);
                        targetBusArrivalInfo.copyFrom(busArrival);
                        targetBusArrivalInfo.setStale(false);
                    }

                }

                //mark stale
                for (BusServiceArrivalInfo busServiceArrival : busServices) {
                    if (busServiceArrival.isStale()) {
                        busServiceArrival.setStatus("No Est");
                    }
                }
            }
            else {

                // The network check only chooses the message; both branches clear every entry the
                // same way.
                if (!NetworkHelper.isNetworkAvailable(context)){
                    for (BusServiceArrivalInfo busServiceArrival : busServices) {
                        busServiceArrival.setStatus("Network Error");
                        busServiceArrival.clear();
                    }
                }
                else {
                    for (BusServiceArrivalInfo busServiceArrival : busServices) {
                        busServiceArrival.setStatus("Server Error");
                        busServiceArrival.clear();
                    }
                }
            }

            //sort "in Operation" bus service to the top
            sortArrivalInfo(context, busServices);

        } catch (Exception ex) {

            Logger.error(ex);
        }
    }


    private static void sortArrivalInfo(final Context context, final List<BusServiceArrivalInfo> busServices){

        // An entry has an estimate only when its status is exactly "In Operation" and its next bus
        // has an arrival time. Those entries sort ahead of the rest, and within each group entries
        // are ordered by normalized service number.
        final Comparator<BusServiceArrivalInfo> comparator = (a, b) -> {
            boolean a_has_eta = "In Operation".equals(a.getStatus()) && a.getNextBus().getArrivalTime() != null;
            boolean b_has_eta = "In Operation".equals(b.getStatus()) && b.getNextBus().getArrivalTime() != null;

            if (a_has_eta == b_has_eta) {
                return a.getNormalizedServiceNumber().compareTo(b.getNormalizedServiceNumber());
            }
            else if (a_has_eta) {
                return -1;
            }
            else {
                return 1;
            }
        };

        ListHelper.sort(busServices, comparator, "BusArrivalHelperA");

    }

}
