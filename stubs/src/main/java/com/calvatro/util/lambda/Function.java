// Stands in for the maker's collection helpers (com.calvatro.util.lambda.Function): entry, map,
// group by key, reduce per key and filter, on plain java.util collections.
package com.calvatro.util.lambda;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Function {

    private Function() {
    }

    public static <K, V> Map.Entry<K, V> entry(K key, V value) {
        return new AbstractMap.SimpleImmutableEntry<>(key, value);
    }

    /** One output per input, in the input's order. */
    public static <I, O> List<O> map(Collection<I> inputs, FuncIO<I, O> func) {
        List<O> ret = new ArrayList<>(inputs.size());
        for (I input : inputs) {
            ret.add(func.call(input));
        }
        return ret;
    }

    /** Groups the values by key, keys in first-seen order, values in the input's order. */
    public static <I, K, V> Map<K, List<V>> map(Collection<I> inputs, FuncIKV<I, K, V> func) {
        Map<K, List<V>> ret = new LinkedHashMap<>();
        for (I input : inputs) {
            Map.Entry<K, V> e = func.call(input);
            ret.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).add(e.getValue());
        }
        return ret;
    }

    /** Folds each key's values from the left into one value; keys without values are left out. */
    public static <K, V> Map<K, V> reduce(Map<K, List<V>> groups, FuncLRO<V, V, V> func) {
        Map<K, V> ret = new LinkedHashMap<>();
        for (Map.Entry<K, List<V>> group : groups.entrySet()) {
            Iterator<V> it = group.getValue().iterator();
            if (!it.hasNext()) {
                continue;
            }
            V acc = it.next();
            while (it.hasNext()) {
                acc = func.call(acc, it.next());
            }
            ret.put(group.getKey(), acc);
        }
        return ret;
    }

    /** The elements for which func gives true (null counts as false), in order. */
    public static <T> List<T> filter(List<T> list, FuncIO<T, Boolean> func) {
        List<T> ret = new ArrayList<>();
        for (T t : list) {
            if (Boolean.TRUE.equals(func.call(t))) {
                ret.add(t);
            }
        }
        return ret;
    }
}
