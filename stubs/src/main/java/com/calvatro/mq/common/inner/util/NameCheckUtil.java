// Stands in for the maker's message-queue name check (com.calvatro.mq.common.inner.util.NameCheckUtil).
package com.calvatro.mq.common.inner.util;

import java.util.regex.Pattern;

public final class NameCheckUtil {

    /** A letter, then letters, digits, '_' or '-': 2 to 30 characters in all. */
    private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z][0-9a-zA-Z_-]{1,29}");

    private NameCheckUtil() {
    }

    public static boolean isTopicNameValid(String name) {
        return name != null && TOPIC_NAME.matcher(name).matches();
    }
}
