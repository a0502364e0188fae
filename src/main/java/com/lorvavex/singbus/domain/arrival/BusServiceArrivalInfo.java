/*
 * Holds one bus service's arrival state at a stop: a status string, three reusable timing slots
 * for the next, subsequent and third bus, and route and display flags. copyFrom refreshes an
 * existing instance from another one, filling the three slots only when the source is in operation
 * and clearing them otherwise, so a row object can be updated in place. getNormalizedServiceNumber
 * builds and caches a lowercase, zero-padded form of the service number, for example "CT8" becomes
 * "ct008", so that string ordering of services follows the numeric part rather than plain text
 * order.
 */
package com.lorvavex.singbus.domain.arrival;

import com.lorvavex.singbus.domain.BusService;

import java.util.Calendar;

public class BusServiceArrivalInfo {
    /**
     * Statuses are compared with equals, as copyFrom does for STATUS_IN_OPERATION, so any other
     * string, including null, is treated as not in operation there.
     */
    public static final String STATUS_NOT_IN_OPERATION = "Not In Operation";
    public static final String STATUS_LOADING = "Loading";
    public static final String STATUS_IN_OPERATION = "In Operation";
    public static final String STATUS_NO_EST = "No Est";
    public static final String STATUS_NETWORK_ERROR = "Network Error";
    public static final String STATUS_SERVER_ERROR = "Server Error";

    /**
     * Values meant for the source field; nothing in this class checks that source holds one of
     * them.
     */
    public static final int SOURCE_DATABASE = 1;
    public static final int SOURCE_ARRIVAL_INFO = 2;

    private BusService busService;
    private String status;
    /**
     * The three slots are final and created once; copyFrom and clear change them in place, so a
     * reference obtained from getNextBus and the other getters keeps seeing later updates.
     */
    private final BusArrivalInfo nextBus = new BusArrivalInfo();
    private final BusArrivalInfo subsequentBus = new BusArrivalInfo();
    private final BusArrivalInfo thirdBus = new BusArrivalInfo();

    private String direction;
    private boolean stale;
    private int source;
    private String originatingBusStopID;
    private String terminatingBusStopID;
    private int visit;
    private boolean stopBy;
    private boolean showDestination;
    private boolean showVisit;

    private boolean isDeparture;
    private String key;

    // common variables
    private String normalizedServiceNumber;

    /**
     * Copies only the status and the three timings; busService, direction, key and the flags of
     * this instance stay as they were. When src is not in operation the slots are cleared rather
     * than copied, so timings from an earlier refresh do not survive a change to, for example,
     * STATUS_NO_EST.
     */
    public void copyFrom(BusServiceArrivalInfo src) {
        this.setStatus(src.getStatus());
        if (STATUS_IN_OPERATION.equals(src.getStatus())) {
            this.getNextBus().copyFrom(src.getNextBus());
            this.getSubsequentBus().copyFrom(src.getSubsequentBus());
            this.getThirdBus().copyFrom(src.getThirdBus());
        } else {
            this.getNextBus().clear();
            this.getSubsequentBus().clear();
            this.getThirdBus().clear();
        }
    }

    public String getNormalizedServiceNumber() {
        // busService must be set before the first call. The value is computed once, so a later
        // setBusService with a different number still returns the old cached string.
        if (normalizedServiceNumber == null)
            normalizedServiceNumber = convertServiceNumberToComparableString(busService.getServiceNumber());

        return normalizedServiceNumber;
    }

    /**
     * Splits the number into a leading run of letters, then a run of digits, then everything
     * after, and pads the digits to at least three places: "NR1" gives "nr001", "10e" gives
     * "010e", "1234" gives "1234". If no digit follows the leading letters, Integer.valueOf("")
     * throws NumberFormatException.
     */
    private String convertServiceNumberToComparableString(String serviceNumber) {
        int size = serviceNumber.length();

        String alphaString = "";
        int i;
        for (i = 0; i < size; i++) {
            char ch = serviceNumber.charAt(i);
            if (!Character.isLetter(ch))
                break;

            alphaString += ch;
        }

        String digitString = "";
        // The index i is shared by the three loops, so this one starts at the first non-letter
        // character.
        for (; i < size; i++) {
            char ch = serviceNumber.charAt(i);
            if (!Character.isDigit(ch))
                break;

            digitString += ch;
        }

        String postfixString = "";
        // Everything after the digit run is kept as is, including later digits: "2A3" gives
        // "002a3".
        for (; i < size; i++) {
            char ch = serviceNumber.charAt(i);
            postfixString += ch;
        }

        return String.format("%s%03d%s", alphaString.toLowerCase(), Integer.valueOf(digitString), postfixString.toLowerCase());
    }

    /**
     * Resets only the three timing slots; status and the other fields keep their values.
     */
    public void clear() {
        nextBus.clear();
        subsequentBus.clear();
        thirdBus.clear();
    }


    private static boolean isTimeNotWithinPeriod(Calendar time, String startTime, String endTime) {
        if (startTime == null || endTime == null
                || startTime.isEmpty() || endTime.isEmpty()
                || startTime.equals("?") || endTime.equals("?")
                || time == null)
            return false;

        if (startTime.equals("-") && endTime.equals("-"))
            return true;

        int timeCount = getTimeAsCount(time);
        int startCount = getTimeAsCount(startTime);
        int endCount = getTimeAsCount(endTime);
        // offset the tomorrow time using the 24hr
        if (startCount < endCount) {
            endCount += 2400;
            timeCount += 2400;
        }

        return timeCount < startCount || timeCount > endCount;
    }

    private static int getTimeAsCount(Calendar time) {
        int count = 100 * time.get(Calendar.HOUR_OF_DAY) + time.get(Calendar.MINUTE);
        if (count >= 2400)
            return count - 2400;

        return count;
    }

    private static int getTimeAsCount(String time) {
        try {
            while (time.startsWith("0") && time.length() > 1)
                time = time.substring(1);

            int count = Integer.parseInt(time);
            return count >= 2400 ? count - 2400 : count;
        } catch (Exception ex) {
            return -1;
        }
    }

    public BusService getBusService() {
        return busService;
    }

    public void setBusService(BusService busService) {
        this.busService = busService;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public BusArrivalInfo getNextBus() {
        return nextBus;
    }

    public BusArrivalInfo getSubsequentBus() {
        return subsequentBus;
    }

    public BusArrivalInfo getThirdBus() {
        return thirdBus;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public boolean isStale() {
        return stale;
    }

    public void setStale(boolean stale) {
        this.stale = stale;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public String getOriginatingBusStopID() {
        return originatingBusStopID;
    }

    public void setOriginatingBusStopID(String originatingBusStopID) {
        this.originatingBusStopID = originatingBusStopID;
    }

    public String getTerminatingBusStopID() {
        return terminatingBusStopID;
    }

    public void setTerminatingBusStopID(String terminatingBusStopID) {
        this.terminatingBusStopID = terminatingBusStopID;
    }

    public int getVisit() {
        return visit;
    }

    public void setVisit(int visit) {
        this.visit = visit;
    }

    public boolean isStopBy() {
        return stopBy;
    }

    public void setStopBy(boolean stopBy) {
        this.stopBy = stopBy;
    }

    public boolean isShowDestination() {
        return showDestination;
    }

    public void setShowDestination(boolean showDestination) {
        this.showDestination = showDestination;
    }

    public boolean isShowVisit() {
        return showVisit;
    }

    public void setShowVisit(boolean showVisit) {
        this.showVisit = showVisit;
    }

    public boolean isDeparture() {
        return this.isDeparture;
    }

    /**
     * Only the first slot is checked, so a service counts as having timings when the next bus has
     * an arrival time, whatever the other two slots hold.
     */
    public boolean hasTimings() {
        return this.getNextBus().getArrivalTime() != null;
    }

    public void setDeparture(boolean departure) {
        isDeparture = departure;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

}
