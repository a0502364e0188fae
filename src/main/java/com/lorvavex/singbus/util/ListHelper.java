/*
 * Sorts in place and reports a failing sort to Analytics instead of throwing. For example, tag
 * stops on 12 items reports SortError:stops:12, and a null list reports its size as null.
 */
package com.lorvavex.singbus.util;

import com.lorvavex.singbus.domain.Analytics;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class ListHelper {

    public static <T> void sort(List<T> list, Comparator<? super T> comparator, String tag) {
        try {
            Collections.sort(list, comparator);
        } catch (Exception ex) {  // IllegalArgumentException or general ClassCastException for bad comparator
            try {
                Analytics.trackException(String.format("SortError:%s:%s", tag == null ? "" : tag,
                        list == null ? "null" : String.valueOf(list.size())));
            } catch (Exception su) {
                // suppress
            }
        }
    }

}
