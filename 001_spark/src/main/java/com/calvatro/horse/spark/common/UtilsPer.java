/*
 * Measures how alike two token lists are as the cosine of their term-count vectors, giving 0 when
 * either list is null or empty. Each distinct term maps to a pair of counts, one per list. The dot
 * product and the two squared lengths are then summed over those pairs.
 */
package com.calvatro.horse.spark.common;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UtilsPer {
    /**
     * 余弦相似度
     *
     * @param T1
     * @param T2
     * @return
     */
    public static double getSimilarity(List<String> T1, List<String> T2) throws Exception {

        if (T1 == null || T1.size() <= 0 || T2 == null || T2.size() <= 0) {
            return 0;
        } else {
            // Key is the term; slot 0 counts it in T1, slot 1 in T2.
            Map<String, int[]> T = new HashMap<String, int[]>();
            int[] c = null;
            for (String term : T1) {
                if (T.containsKey(term))
                    (T.get(term))[0]++;
                else {
                    c = new int[2];
                    c[0] = 1;
                    c[1] = 0;
                    // A null term from T1 is counted into a fresh array that is then dropped, so
                    // it adds nothing.
                    if (term != null) {
                        T.put(term, c);
                    }
                }
            }
            for (String term : T2) {
                if (T.containsKey(term))
                    (T.get(term))[1]++;
                else {
                    c = new int[2];
                    c[0] = 0;
                    c[1] = 1;
                    T.put(term, c);
                }
            }
            Iterator<String> iterator = T.keySet().iterator();
            double Ssum = 0;
            double s1 = 0;
            double s2 = 0;
            while (iterator.hasNext()) {
                c = T.get(iterator.next());
                Ssum += (c[0] * c[1]);
                s1 += (c[0] * c[0]);
                s2 += (c[1] * c[1]);
            }

            // Example: T1 = [a, a, b] and T2 = [a, c] give a:[2,1], b:[1,0], c:[0,1], so Ssum = 2,
            // s1 = 5, s2 = 2 and the result is 2 / sqrt(10), about 0.632.
            return Ssum / Math.sqrt(s1 * s2);
        }
    }
}
