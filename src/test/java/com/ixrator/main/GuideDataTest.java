/*
 * Checks how the channel guide is built, both at login and after a dashboard reload. It covers row
 * order, a single placeholder row for each sports group, padding to three days either side of now,
 * filler programmes in gaps, a channel with no guide, and the dashboard's ChannelComparator.
 */
package com.ixrator.main;

import com.ixrator.AppTestBase;
import com.ixrator.R;
import com.ixrator.model.ArrayItemTopic;
import com.ixrator.model.ChannelItem;
import com.ixrator.model.ItemTopic;
import com.ixrator.utils.AppConstants;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class GuideDataTest extends AppTestBase {
    /**
     * Three days in milliseconds. SLACK allows five minutes between building the guide and
     * checking it.
     */
    private static final long DAYS3 = 3 * 24 * 3600_000L, SLACK = 5 * 60_000L;

    private static String rows() {
        List<String> names = new ArrayList<>();
        for (ChannelItem c : AppConstants.EPGDATA) names.add(c.m_sTvName);
        return String.join(",", names);
    }

    private static ChannelItem row(String num) {
        for (ChannelItem c : AppConstants.EPGDATA) if (num.equals(c.m_sTvNum)) return c;
        throw new AssertionError("no channel " + num);
    }

    /** Sorted, contiguous, padded to now -/+ 3 days; the only inner fillers are CBS's one-hour gaps. */
    private static void assertFilled(ChannelItem c, int gaps) {
        ArrayItemTopic t = c.m_arrItemTopic;
        long now = System.currentTimeMillis();
        ItemTopic first = t.get(0), last = t.get(t.size() - 1);
        assertEquals("No Program", first.m_sTitle);
        assertEquals("No Program", last.m_sTitle);
        assertTrue(Math.abs(first.m_dateTopicStart.getTime() - (now - DAYS3)) < SLACK);
        assertTrue(Math.abs(last.m_dateTopicEnd.getTime() - (now + DAYS3)) < SLACK);
        int fillers = 0;
        for (int i = 0; i < t.size(); i++) {
            assertTrue(t.get(i).m_dateTopicStart.before(t.get(i).m_dateTopicEnd));
            if (i > 0) assertEquals(t.get(i - 1).m_dateTopicEnd, t.get(i).m_dateTopicStart);
            if (i > 0 && i < t.size() - 1 && t.get(i).m_sTitle.equals("No Program")) {
                fillers++;
                assertEquals("City Beat", t.get(i - 1).m_sTitle);
                assertEquals("Home Makeover", t.get(i + 1).m_sTitle);
                assertEquals(3600_000L, t.get(i).m_dateTopicEnd.getTime() - t.get(i).m_dateTopicStart.getTime());
            }
        }
        if (gaps == 0) assertEquals(0, fillers);
        else assertTrue(fillers >= gaps);
    }

    @Test
    public void loginFillsGapsPadsAndOrdersTheGuide() {
        login();
        // At login the group rows come first, PPV through MLB, followed by the channels in number
        // order.
        assertEquals("PPV 01,EPL 01,NHL 01,NFL 01,NBA 01,MLB 01,ABC East,CBS East,FOX East,ESPN,FS1,Velvet TV", rows());
        String[] groups = {"PPV", "EPL", "NHL", "NFL", "NBA", "MLB"};
        for (int i = 0; i < 6; i++) {
            ArrayItemTopic t = AppConstants.EPGDATA.get(i).m_arrItemTopic;
            assertEquals(1, t.size());
            assertEquals(groups[i] + " CHANNELS", t.get(0).m_sTitle);
        }
        // an hour-long gap every five hours over ~4 days of guide
        assertFilled(row("2"), 15);
        assertFilled(row("1"), 0);
        assertFilled(AppConstants.NFLCHANNEL.get(1), 0);
        ArrayItemTopic fox = row("3").m_arrItemTopic;
        assertEquals(1, fox.size());
        assertEquals("No Program", fox.get(0).m_sTitle);
        // FOX has no guide, so it gets one unpadded "No Program" with null times.
        assertNull(fox.get(0).m_dateTopicStart);
        assertNull(fox.get(0).m_dateTopicEnd);
    }

    @Test
    public void dashboardReloadRebuildsTheGuideWithGroupsLast() {
        DashboardActivity dashboard = login();
        dashboard.findViewById(R.id.dmsg_butu).performClick();
        assertTrue(dashboard.progressDialog.isShowing());
        idleUntil(() -> !dashboard.progressDialog.isShowing());
        // After a reload the channels come first and the groups last, in the opposite order, MLB
        // through PPV.
        assertEquals("ABC East,CBS East,FOX East,ESPN,FS1,Velvet TV,MLB 01,NBA 01,NFL 01,NHL 01,EPL 01,PPV 01", rows());
        assertFilled(row("2"), 15);
        assertNull(row("3").m_arrItemTopic.get(0).m_dateTopicStart);

        // numbers that are empty or not all digits sort first, among themselves as text
        List<ChannelItem> channels = new ArrayList<>();
        for (String num : new String[]{"12", "", "B2", "3", "", "A1"}) {
            ChannelItem channel = new ChannelItem();
            channel.m_sTvNum = num;
            channels.add(channel);
        }
        // ChannelComparator is an inner class, so it needs a dashboard instance.
        channels.sort(dashboard.new ChannelComparator());
        List<String> order = new ArrayList<>();
        for (ChannelItem c : channels) order.add(c.m_sTvNum);
        // Trace: the two empty numbers come first, then "A1" and "B2" in text order, then 3 before
        // 12 by numeric value, although "12" comes before "3" as text.
        assertEquals(Arrays.asList("", "", "A1", "B2", "3", "12"), order);
    }
}
