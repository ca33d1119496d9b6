package com.calvatro.horse.api.model.original;

/**
 * One hit: where the document lives, its score and its source.
 */
public class SecondaryHits<T> {
    private String _index;
    private String _id;
    private Double _score;
    private T _source;

    public T get_source() { return _source; }
}
