package com.calvatro.horse.constants;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Names of the order return reasons. The code-to-name table is a setting: the classpath file
 * return_reason.properties, one {@code code=name} a line. A code without an entry is its own name.
 */
public enum ReturnReasonEnum {
    ;

    private static final Properties NAMES = load();

    private static Properties load() {
        Properties names = new Properties();
        try (InputStream in = ReturnReasonEnum.class.getClassLoader().getResourceAsStream("return_reason.properties")) {
            if (in != null) {
                names.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return names;
    }

    public static String getReturnReasonNameByCode(String code) {
        return code == null ? null : NAMES.getProperty(code, code);
    }
}
