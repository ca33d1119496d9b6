/*
 * Shares one Gson instance through getInstance; the private constructor stops anyone from creating
 * the class.
 */
package com.calvatro.horse.common.util;

import com.google.gson.Gson;

/**
 * json工具类
 */
public class GsonUtil {
    /**
     * 这里无所谓多线程问题
     */
    static Gson gson = new Gson();

    private GsonUtil() {
    }

    public static Gson getInstance() {
        return gson;
    }
}
