package com.calvatro.horse.api.model.original;

import java.util.HashMap;

/**
 * The "aggregations" object of a search reply, kept as parsed JSON (name to result).
 */
public class AggregationsPO extends HashMap<String, Object> {
}
