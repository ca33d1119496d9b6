package com.calvatro.horse.api.model.original;

import java.util.Map;

/**
 * Fields common to every search reply.
 */
public class BaseESResponse {
    private Long took;
    private Boolean timed_out;
    private Map<String, Object> _shards;
}
