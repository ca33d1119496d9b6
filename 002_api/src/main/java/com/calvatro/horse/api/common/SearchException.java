package com.calvatro.horse.api.common;

/**
 * Declared by the search services; nothing in the module throws it yet.
 */
public class SearchException extends Exception {
}
