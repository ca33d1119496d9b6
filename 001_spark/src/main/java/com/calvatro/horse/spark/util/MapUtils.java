/*
 * Ranks a map's entries by value.
 */
package com.calvatro.horse.spark.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MapUtils {

    /** The map's entries, highest value first. */
    public static <K, V extends Comparable<? super V>> List<Map.Entry<K, V>> sortDescByValue(Map<K, V> map) {
        // Sorting a copy leaves the map untouched, and the stable sort keeps equal values in the
        // map's own order.
        List<Map.Entry<K, V>> ret = new ArrayList<Map.Entry<K, V>>(map.entrySet());
        ret.sort(Map.Entry.<K, V>comparingByValue().reversed());
        return ret;
    }
}
