package com.calvatro.horse.api.model.original;

import java.util.List;

/**
 * The "hits" object of a search reply.
 */
public class Hits<T> {
    private Total total;
    private Double max_score;
    private List<SecondaryHits<T>> hits;

    public Total getTotal() { return total; }

    public List<SecondaryHits<T>> getHits() { return hits; }

    /**
     * The hit count object, e.g. {"value": 37, "relation": "eq"}.
     */
    public static class Total {
        private Long value;
        private String relation;

        public Long getValue() { return value; }
    }
}
