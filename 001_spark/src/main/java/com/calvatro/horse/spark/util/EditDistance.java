/*
 * Compares two texts with two rolling rows of a dynamic-programming table, so memory grows only
 * with the second text.
 */
package com.calvatro.horse.spark.util;

public class EditDistance {

    /** Levenshtein distance (insert, delete, replace each cost 1) of the two texts without their whitespace. */
    public static int edReplaceSpace(String a, String b) {
        String s = a.replaceAll("\\s+", "");
        String t = b.replaceAll("\\s+", "");
        // Row zero: j inserts turn an empty prefix into the first j characters of t.
        int[] prev = new int[t.length() + 1];
        int[] cur = new int[t.length() + 1];
        for (int j = 0; j <= t.length(); j++) {
            prev[j] = j;
        }
        for (int i = 1; i <= s.length(); i++) {
            cur[0] = i;
            for (int j = 1; j <= t.length(); j++) {
                int replace = prev[j - 1] + (s.charAt(i - 1) == t.charAt(j - 1) ? 0 : 1);
                cur[j] = Math.min(replace, Math.min(prev[j], cur[j - 1]) + 1);
            }
            // Swapping reuses the two arrays, and after the loop prev holds the last row, so "ab
            // c" against "abd" ends at 1.
            int[] swap = prev;
            prev = cur;
            cur = swap;
        }
        return prev[t.length()];
    }
}
