/*
 * Typed word container whose add takes a key and an iterable of words and stores nothing.
 */
package com.calvatro.horse.spark.match;

public class FreqStatistics<W> {

    public void add(String scm, Iterable<? extends W> words) {
    }

}
