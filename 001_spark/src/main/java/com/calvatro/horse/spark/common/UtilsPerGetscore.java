/*
 * Holds one static method taking a name and a list of names; its body is empty.
 */
package com.calvatro.horse.spark.common;

import java.util.List;

public class UtilsPerGetscore {
    public static void  getScore(String name,List<String> nameList){
    }
}
