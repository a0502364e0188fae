/*
 * Keeps a process-wide back stack of visited screens, where each entry is a screen index plus a
 * value such as a bus stop or a bus service. All static methods share one Stack and synchronize on
 * it, so pushes and pops from different threads do not interleave. The push overloads build an
 * entry from the activity or a fragment, and pop returns and removes the latest entry. Callers
 * should check hasHistory before pop, since popping an empty Stack throws EmptyStackException.
 */
package com.lorvavex.singbus.domain;

import com.lorvavex.singbus.activities.SingBusActivity;
import com.lorvavex.singbus.fragments.BusArrivalFragment;
import com.lorvavex.singbus.fragments.BusGuideFragment;
import com.lorvavex.singbus.util.Logger;

import java.util.Stack;

public class NavigationHistory {

    /**
     * Static and therefore shared by every screen for as long as the process lives.
     */
    private static final Stack<NavigationHistory> history = new Stack<>();

    private int screen;
    private Object value;

    /**
     * The bus arrival screen records its bus stop and the bus guide its service. Any other screen
     * records null.
     */
    public static void push(SingBusActivity activity) {
        int index = activity.getCurrentFragmentIndex();
        Object value;
        switch (index) {
            case SingBusActivity.FRAGMENT_BUS_ARRIVAL:
                value = activity.getBusArrivalFragment().getBusStop();
                break;
            case SingBusActivity.FRAGMENT_BUS_GUIDE:
                value = activity.getBusGuideFragment().getBusService();
                break;
            default:
                value = null;
        }
        push(index, value);
    }

    public static void push(BusArrivalFragment fragment) {
        // Records screen 0 together with the fragment's bus stop.
        push(0, fragment.getBusStop());
    }

    public static void push(BusGuideFragment fragment) {
        // Records screen 1 together with the fragment's bus service.
        push(1, fragment.getBusService());
    }

    public static void clear() {
        synchronized (history) {
            history.clear();
        }
    }

    public static void push(int screen, Object value) {
        Logger.debug("#: screen: %d, value: %s", screen, value);
        synchronized (history) {
            // Checking the size before the push caps the stack at 51 entries: at 51 the oldest
            // entry is dropped, which leaves 50, and the push brings it back to 51.
            if (history.size() > 50) {
                Logger.debug("#: stack size > 50, trimming head..");
                history.removeElementAt(0);
            }
            history.push(new NavigationHistory(screen, value));
        }
    }

    public static NavigationHistory pop() {
        NavigationHistory entry;
        synchronized (history) {
            // Throws when the stack is empty, because no emptiness check is made here.
            entry = history.pop();
            Logger.debug("#: screen: %d, value: %s",
                    entry.getScreen(), entry.getValue());
        }
        return entry;
    }

    public static boolean hasHistory() {
        synchronized (history) {
            return !history.isEmpty();
        }
    }

    public NavigationHistory(int screen, Object value) {
        this.screen = screen;
        this.value = value;
    }

    public int getScreen() {
        return this.screen;
    }

    public void setScreen(int screen) {
        this.screen = screen;
    }

    public Object getValue() {
        return this.value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
