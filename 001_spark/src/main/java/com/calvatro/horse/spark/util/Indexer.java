/*
 * Declares the Indexer class, which has no fields or methods.
 */
package com.calvatro.horse.spark.util;

public class Indexer {

}
