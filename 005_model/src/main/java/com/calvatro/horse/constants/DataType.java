package com.calvatro.horse.constants;

/**
 * Time granularity of a realtime counter: per day, per hour or per minute.
 */
public enum DataType {
    DATE(1),
    DATE_HOUR(2),
    DATE_HOUR_MINUTE(3);

    private final int value;

    DataType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
