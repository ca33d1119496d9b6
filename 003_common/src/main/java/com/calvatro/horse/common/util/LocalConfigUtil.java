/*
 * Loads every .properties file in /data/config into one static Properties when the class is first
 * used, and answers lookups from it, with optional defaults and int, long and boolean parsing.
 * Files are read in whatever order listFiles returns, and a later file overwrites keys from
 * earlier ones. The first error while listing or reading is logged and stops loading, keeping what
 * was read so far. If the directory is missing, listFiles returns null and the loop throws, so the
 * properties stay empty.
 */
package com.calvatro.horse.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalConfigUtil {
    private static Properties properties = new Properties();
    static Logger logger  = LoggerFactory.getLogger(LocalConfigUtil.class);

    static {
        loadProperties();
    }

    private static synchronized void loadProperties() {
        File dir = null;
        InputStreamReader reader = null;
        FileInputStream fis = null;
        try {
            dir = new File ("/data/config");
            // Only regular files whose names end in .properties are loaded; subdirectories are not
            // searched.
            for (final File file : dir.listFiles()) {
                if(file.isFile() && file.getName().endsWith(".properties")){
                    fis = new FileInputStream(file.getPath());
                    try {
                        reader = new InputStreamReader(fis, "UTF-8");
                        properties.load(reader);
                    } finally {
                        fis.close();
                    }
                }
            }
        } catch(Exception e){
            logger.error(e.getMessage(),e);
        }
    }

    public static String get(String key) {
        return properties.getProperty(key);
    }

    public static String get(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    /**
     * Returns the live Properties object, not a copy, so a change made through it is seen by every
     * later get.
     */
    public static Properties get(){
        return properties;
    }

    public static Map<String,String> getMap(){
        return new HashMap<>((Map) properties);
    }

    public static int getInt(String name, int def) {
        String val = properties.getProperty(name);
        // A value that is present but not numeric throws NumberFormatException instead of
        // returning def. getBool, by contrast, gives false for anything other than "true" in any
        // case.
        return val != null ? Integer.parseInt(val) : def;
    }

    public static long getLong(String name, long def) {
        String val = properties.getProperty(name);
        return val != null ? Long.parseLong(val) : def;
    }

    public static boolean getBool(String name, boolean def) {
        String val = properties.getProperty(name);
        return val != null ? Boolean.parseBoolean(val) : def;
    }

    public static void main(String[] args) {
        System.out.println(get("es.admin.url","123"));
    }
}
