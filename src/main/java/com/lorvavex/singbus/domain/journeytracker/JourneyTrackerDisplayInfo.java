/*
 * Display state for one stop row in the journey tracker list: the stop, its fixed cumulative
 * distance along the route, a signed distance relative to the rider, flag bits for current,
 * destination, was current, selectable and sticky, and an expanded toggle. Flags are only ever set
 * by the setters; clearState is the one way to drop them.
 */
package com.lorvavex.singbus.domain.journeytracker;

import com.lorvavex.singbus.domain.BusStop;

public class JourneyTrackerDisplayInfo {
    /**
     * Separate bits so that several states can hold at once, for example 0x01 | 0x02 = 0x03 for a
     * current stop that is also the destination.
     */
    private static final int CURRENT_BUS_STOP = 0x01;
    private static final int DESTINATION_BUS_STOP = 0x02;
    private static final int WAS_CURRENT_BUS_STOP = 0x04;
    private static final int SELECTABLE = 0x08;
    private static final int STICKY = 0x10;

    private final BusStop busStop;
    private final int cumulativeDistance;
    private int relativeDistance;
    private int state;
    private boolean expanded;

    public JourneyTrackerDisplayInfo(BusStop busStop, int cumulativeDistance) {
        this.busStop = busStop;
        this.cumulativeDistance = cumulativeDistance;
        relativeDistance = 0;
        state = 0;
        expanded = false;
    }

    /**
     * Clears the flags and relative distance but keeps expanded, so a row stays open across state
     * refreshes.
     */
    public void clearState() {
        relativeDistance = 0;
        state = 0;
    }

    /**
     * Sign shows direction: a distance coming from the previous stop is stored negative, one going
     * to the next stop positive, and both at-stop and any other relativity store 0. Only the
     * at-stop case also marks the row as current.
     */
    public void setRelativity(int relativity, int distance) {
        if (relativity == JourneyTrackerModel.RELATIVITY_AT_BUS_STOP) {
            relativeDistance = 0;
            setAsCurrent();
        } else if (relativity == JourneyTrackerModel.RELATIVITY_FROM_PREVIOUS_BUS_STOP)
            relativeDistance = -distance;
        else if (relativity == JourneyTrackerModel.RELATIVITY_TO_NEXT_BUS_STOP)
            relativeDistance = distance;
        else
            relativeDistance = 0;
    }

    public BusStop getBusStop() {
        return busStop;
    }

    public int getCumulativeDistance() {
        return cumulativeDistance;
    }

    public int getRelativeDistance() {
        return relativeDistance;
    }

    public void setAsSelectable() {
        state |= SELECTABLE;
    }

    public void setAsCurrent() {
        state |= CURRENT_BUS_STOP;
    }

    public void setAsDestination() {
        state |= DESTINATION_BUS_STOP;
    }

    public void setAsWasCurrent() {
        state |= WAS_CURRENT_BUS_STOP;
    }

    public boolean wasCurrent() {
        return (state & WAS_CURRENT_BUS_STOP) != 0;
    }

    public boolean isCurrent() {
        return (state & CURRENT_BUS_STOP) != 0;
    }

    public boolean isDestination() {
        return (state & DESTINATION_BUS_STOP) != 0;
    }

    /**
     * Example: with state 0x06 (was current and destination) the row counts as arrived, while 0x02
     * alone does not.
     */
    public boolean isArrived() {
        return (isCurrent() || wasCurrent()) && isDestination();
    }

    public boolean isSelectable() {
        return (state & SELECTABLE) != 0;
    }

    public void setAsSticky() {
        state |= STICKY;
    }

    public boolean isSticky() {
        return (state & STICKY) != 0;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean value) {
        expanded = value;
    }
}
