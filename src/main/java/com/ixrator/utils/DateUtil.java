/*
 * Converts XMLTV timestamps between time zones without changing the instant they stand for.
 */
package com.ixrator.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateUtil {

    /**
     * Date and time digits, then the numeric offset such as +0000.
     */
    private static final String XMLTV_TIME_FORMAT = "yyyyMMddHHmmss Z";

    /**
     * Gives an XMLTV time such as "20261215193000 +0000", whatever its offset, as the same instant
     * written in the device's time zone, in the same format.
     */
    public static String UTCStringToLocalString(String xmltvTime) throws ParseException {
        // A new formatter is made on every call. SimpleDateFormat keeps state, so sharing one
        // between threads is not sound. Locale.US keeps the digits ASCII.
        SimpleDateFormat format = new SimpleDateFormat(XMLTV_TIME_FORMAT, Locale.US);
        // parse reads the string's own offset; format writes in the device's zone. For example, an
        // input at +0000 on a device at +0100 comes back one hour later, marked +0100.
        return format.format(format.parse(xmltvTime));
    }
}
