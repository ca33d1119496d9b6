/*
 * Holds one constant that names the algorithm version.
 */
package com.calvatro.horse.spark.util;

/**
 *
 * 算法版本
 */
public final class AlgoVersion {
    public static final String ALGO_VERSION = "2017-07-12 v1.0.0 IdxWeight";
}
