// Stands in for the maker's message-queue client settings reader
// (com.calvatro.mq.common.properties.OmqConfigUtil): reads the project's settings files.
package com.calvatro.mq.common.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Settings from every .properties file in /data/config (the folder the project's own settings
 * come from); a system property of the same name wins over the files.
 */
public final class OmqConfigUtil {

    private static final Properties PROPERTIES = new Properties();

    static {
        File[] files = new File("/data/config").listFiles((dir, name) -> name.endsWith(".properties"));
        if (files != null) {
            for (File file : files) {
                try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                    PROPERTIES.load(reader);
                } catch (Exception e) {
                    throw new IllegalStateException("cannot read " + file, e);
                }
            }
        }
    }

    private OmqConfigUtil() {
    }

    public static String getProperty(String key, String defaultValue) {
        return System.getProperty(key, PROPERTIES.getProperty(key, defaultValue));
    }
}
