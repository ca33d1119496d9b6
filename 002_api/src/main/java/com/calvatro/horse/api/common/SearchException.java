package com.calvatro.horse.api.common;

/**
 * Declared by the search services; UserSearchServiceImpl throws it, with the cause, when the engine call fails.
 */
public class SearchException extends Exception {
}
