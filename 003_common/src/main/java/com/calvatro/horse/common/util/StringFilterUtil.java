package com.calvatro.horse.common.util;

public class StringFilterUtil {

    /**
     * Removes the characters outside the Basic Multilingual Plane (emoji and others that take four
     * bytes in UTF-8).
     */
    public static String replaceEmoji(String text) {
        return text.replaceAll("[\\x{10000}-\\x{10FFFF}]", "");
    }
}
