/*
 * Checks DateUtil's conversion of timestamps written as "yyyyMMddHHmmss ±hhmm" into the default
 * time zone, and Utils' builders for catch-up and live stream URLs from stored credentials and the
 * test server address, plus the repair of malformed URLs.
 */
package com.ixrator.utils;

import android.content.Context;

import com.ixrator.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.ParseException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class UtilsTest extends AppTestBase {

    @Test
    public void xmltvTimesBecomeTheSameInstantInLocalTime() throws Exception {
        TimeZone saved = TimeZone.getDefault();
        // Fixing New York makes the expected offsets deterministic; the finally block restores the
        // default so other tests are not affected.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            assertEquals("20261215143000 -0500", DateUtil.UTCStringToLocalString("20261215193000 +0000"));
            // A +0530 input is 14:00 UTC, which is 09:00 in New York winter time.
            assertEquals("20261215090000 -0500", DateUtil.UTCStringToLocalString("20261215193000 +0530"));
            assertEquals("20261215223000 -0500", DateUtil.UTCStringToLocalString("20261215193000 -0800"));
            // July falls in daylight time, so the offset becomes -0400.
            assertEquals("20260701153000 -0400", DateUtil.UTCStringToLocalString("20260701193000 +0000"));
            assertThrows(ParseException.class, () -> DateUtil.UTCStringToLocalString("2026-12-15 19:30"));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void streamUrlsCarryTheSavedCredentialsAndServer() {
        Context context = RuntimeEnvironment.getApplication();
        Utils.setSharePreferenceValue(context, "username", USER);
        Utils.setSharePreferenceValue(context, "pass", PASS);
        String host = "http://" + server.address();
        // Month 11 is December in GregorianCalendar; the 90-minute span appears as duration=5400,
        // in seconds.
        Date start = new GregorianCalendar(2026, 11, 15, 19, 5).getTime();
        assertEquals(host + "/streaming/timeshift.php?username=demo&password=demo123&stream=102&start=2026-12-15:19-05&duration=5400",
                Utils.makeCatchUpTVURL(context, "102", start, new Date(start.getTime() + 90 * 60_000L)));
        assertEquals(host + "/live/demo/demo123/101.m3u8", Utils.makeStreamURL(context, "101"));

        // A missing slash after the scheme is restored and spaces are encoded as %20.
        assertEquals("http://h/a%20b%20c.png", Utils.makeAvaiableUrl("http:/h/a b c.png"));
        assertEquals("https://h/x.m3u8", Utils.makeAvaiableUrl("https:/h/x.m3u8"));
        assertEquals("http://h/x%20y.ts", Utils.makeAvaiableUrl("http://h/x y.ts"));
    }
}
