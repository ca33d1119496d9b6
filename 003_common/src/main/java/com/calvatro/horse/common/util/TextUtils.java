package com.calvatro.horse.common.util;

import org.springframework.web.util.HtmlUtils;

public class TextUtils {

    /**
     * The text with its HTML special characters (&amp; &lt; &gt; " ') escaped, so it cannot carry
     * markup or script.
     */
    public static String filterXssText(String text) {
        return HtmlUtils.htmlEscape(text);
    }
}
