// Stands in for the maker's date helper (com.calvatro.common.utils.date.DateUtils): parsing only, on
// commons-lang3's DateUtils.
package com.calvatro.common.utils.date;

import java.text.ParseException;
import java.util.Date;

public final class DateUtils {

    private static final String[] PATTERNS = {
            "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyyMMdd", "yyyy/MM/dd", "yyyy/MM/dd HH:mm:ss"};

    private DateUtils() {
    }

    /** The first of PATTERNS that reads the whole text, strictly. */
    public static Date parseDate(String text) throws ParseException {
        return org.apache.commons.lang3.time.DateUtils.parseDateStrictly(text, PATTERNS);
    }
}
