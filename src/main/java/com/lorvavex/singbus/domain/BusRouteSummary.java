package com.lorvavex.singbus.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * One region of a route summary: its title, the first stop of the region, which visit of that
 * stop along the route it is (1 for the first, so a stop seen again counts 2), and the roads as
 * details.
 */
public class BusRouteSummary {
    private String title;
    private BusStop busStop;
    private int visit = 1;
    private final List<String> details = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public BusStop getBusStop() {
        return busStop;
    }

    public void setBusStop(BusStop busStop) {
        this.busStop = busStop;
    }

    public int getVisit() {
        return visit;
    }

    public void setVisit(int visit) {
        this.visit = visit;
    }

    public List<String> getDetails() {
        return details;
    }

    public String getDetailsAsString() {
        return String.join(", ", details);
    }
}
