/*
 * Tests the catch-up screen, from category counts to channel rows, day tabs, EPG rows, the player
 * Intent and back navigation. The second test shows that channels without a past guide are not
 * counted and that today's tab also lists later programmes. The static helpers are package-private
 * and are also used by the catch-up player test. Expected values are computed from the same
 * ChannelItem data the screen reads, with the same date patterns, so the tests hold whatever the
 * current date is.
 */
package com.ixrator.main;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrator.AppTestBase;
import com.ixrator.R;
import com.ixrator.model.ChannelItem;
import com.ixrator.model.ItemTopic;
import com.ixrator.utils.AppConstants;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CatchUpTest extends AppTestBase {
    /**
     * Tab labels and row times are compared as text, so these patterns must match what the screen
     * renders. They use the default locale and time zone.
     */
    static final SimpleDateFormat DAY = new SimpleDateFormat("dd MMM yyyy");
    static final SimpleDateFormat HM = new SimpleDateFormat("hh:mm a");

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Builds a fresh row view from the adapter, so a row can be checked without the ListView being
     * laid out.
     */
    static View row(AdapterView<?> list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    /**
     * Logs in, then taps the catch-up tile. next returns the activity that the tap started.
     */
    static CatchUpTVActivity openCatchUp() {
        DashboardActivity dashboard = login();
        dashboard.findViewById(R.id.dplay_but2).performClick();
        return next(dashboard, CatchUpTVActivity.class);
    }

    /** Opens the tile's channel at index ch and selects the day tab. */
    static ListView openDay(CatchUpTVActivity c, int tile, int ch, int tab) {
        c.findViewById(tile).performClick();
        ListView channels = c.findViewById(R.id.ID_CHANNLE_LIST);
        channels.performItemClick(null, ch, ch);
        ((TabLayout) c.findViewById(R.id.ID_TAB_DATE)).getTabAt(tab).select();
        return c.findViewById(R.id.ID_EPG_LIST);
    }

    /**
     * Builds the URL the player must request. Start is formatted as yyyy-MM-dd:HH-mm and duration
     * is given in seconds, so a programme from 10:00 to 10:30 gives duration=1800.
     */
    static String timeshift(String stream, ItemTopic t) {
        return "http://" + server.address() + "/streaming/timeshift.php?username=demo&password=demo123&stream=" + stream
                + "&start=" + new SimpleDateFormat("yyyy-MM-dd:HH-mm").format(t.m_dateTopicStart)
                + "&duration=" + (t.m_dateTopicEnd.getTime() - t.m_dateTopicStart.getTime()) / 1000;
    }

    /**
     * Each day with at least one programme started by now, in guide order and without repeats.
     * Topics with a null start are skipped.
     */
    static List<String> startedDays(ChannelItem ch, Date now) {
        return ch.m_arrItemTopic.stream().filter(t -> t.m_dateTopicStart != null && !t.m_dateTopicStart.after(now))
                .map(t -> DAY.format(t.m_dateTopicStart)).distinct().collect(Collectors.toList());
    }

    /**
     * Every programme on the day, including ones that have not begun.
     */
    static List<ItemTopic> topicsOn(ChannelItem ch, String day) {
        return ch.m_arrItemTopic.stream().filter(t -> t.m_dateTopicStart != null && DAY.format(t.m_dateTopicStart).equals(day))
                .collect(Collectors.toList());
    }

    /**
     * Checks the row count, then each row's title and its "hh:mm a - hh:mm a" time range, against
     * the guide data.
     */
    private static void assertDay(ListView epg, ChannelItem ch, String day) {
        List<ItemTopic> expected = topicsOn(ch, day);
        assertEquals(expected.size(), epg.getAdapter().getCount());
        for (int i = 0; i < expected.size(); i++) {
            ItemTopic t = expected.get(i);
            assertEquals(t.m_sTitle, text(row(epg, i), R.id.text_programme_title));
            assertEquals(HM.format(t.m_dateTopicStart) + " - " + HM.format(t.m_dateTopicEnd), text(row(epg, i), R.id.text_programme_time));
        }
    }

    @Test
    public void catchUpListsChannelsDaysAndProgrammesAndStartsThePlayer() {
        CatchUpTVActivity c = openCatchUp();
        View us = c.findViewById(R.id.ID_CATEGORY_US_ENTERTAINMENT), sports = c.findViewById(R.id.ID_CATEGORY_SPORTS);
        assertEquals("2", text(c.getWindow().getDecorView(), R.id.ID_TEXT_COUNT_US));
        assertEquals("1", text(c.getWindow().getDecorView(), R.id.ID_TEXT_COUNT_SPORTS));

        us.performClick();
        ListView channels = c.findViewById(R.id.ID_CHANNLE_LIST);
        // Opening a category hides its tile and shows the channel list in its place.
        assertEquals(View.GONE, us.getVisibility());
        assertEquals(View.VISIBLE, channels.getVisibility());
        assertEquals(2, channels.getAdapter().getCount());
        assertEquals("ABC East", text(row(channels, 0), R.id.text_channel_name));
        assertEquals("1", text(row(channels, 0), R.id.text_channel_num));
        assertEquals("CBS East", text(row(channels, 1), R.id.text_channel_name));

        Date now = new Date();
        channels.performItemClick(null, 0, 0);
        ChannelItem abc = (ChannelItem) channels.getAdapter().getItem(0);
        TabLayout tabs = c.findViewById(R.id.ID_TAB_DATE);
        List<String> tabTexts = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) tabTexts.add(tabs.getTabAt(i).getText().toString());
        List<String> days = startedDays(abc, now);
        // At least three days are required so that tab 1, used below, exists.
        assertTrue(days.size() >= 3);
        assertEquals(days, tabTexts);
        ListView epg = c.findViewById(R.id.ID_EPG_LIST);
        assertEquals(View.VISIBLE, c.findViewById(R.id.ID_LL_EPG_LAYOUT).getVisibility());
        assertEquals(View.GONE, channels.getVisibility());
        assertDay(epg, abc, days.get(0));

        tabs.getTabAt(1).select();
        assertDay(epg, abc, days.get(1));
        int last = epg.getAdapter().getCount() - 1;
        ItemTopic programme = topicsOn(abc, days.get(1)).get(last);
        epg.performItemClick(null, last, last);
        Intent play = shadowOf(c).getNextStartedActivity();
        assertEquals(CatchUpTVPlayerActivity.class.getName(), play.getComponent().getClassName());
        // ABC plays on stream 101, and catchUpIndex is the clicked row's index.
        assertEquals(timeshift("101", programme), play.getStringExtra("streamUrl"));
        assertEquals(programme.m_sTitle, play.getStringExtra("videoName"));
        assertEquals(last, play.getIntExtra("catchUpIndex", -1));

        // Each back press goes up one level: EPG to channels, then channels to categories, and
        // from categories it finishes the activity.
        c.onBackPressed();
        assertEquals(View.GONE, c.findViewById(R.id.ID_LL_EPG_LAYOUT).getVisibility());
        assertEquals(View.VISIBLE, channels.getVisibility());
        c.onBackPressed();
        assertEquals(View.GONE, channels.getVisibility());
        assertEquals(View.VISIBLE, sports.getVisibility());
        sports.performClick();
        assertEquals(1, channels.getAdapter().getCount());
        assertEquals("ESPN", text(row(channels, 0), R.id.text_channel_name));
        c.onBackPressed();
        c.onBackPressed();
        assertTrue(c.isFinishing());
    }

    @Test
    public void catchUpSkipsChannelsWithoutPastGuideAndTodayListsLaterProgrammes() {
        DashboardActivity dashboard = login();
        // an archive channel with no guide, and one whose guide begins in the future: neither counts
        ChannelItem noGuide = new ChannelItem(AppConstants.EPG_CATCH_UP_DATA.get(0)), future = new ChannelItem(noGuide);
        noGuide.m_sCategory_ID = future.m_sCategory_ID = "3";
        noGuide.m_arrItemTopic.clear();
        ItemTopic none = new ItemTopic();
        none.m_dateTopicStart = none.m_dateTopicEnd = null;
        noGuide.m_arrItemTopic.add(none);
        // Drops every programme that has already ended.
        future.m_arrItemTopic.removeIf(t -> !t.m_dateTopicEnd.after(new Date()));
        AppConstants.EPG_CATCH_UP_DATA.add(noGuide);
        AppConstants.EPG_CATCH_UP_DATA.add(future);
        dashboard.findViewById(R.id.dplay_but2).performClick();
        CatchUpTVActivity c = next(dashboard, CatchUpTVActivity.class);
        assertEquals("2", text(c.getWindow().getDecorView(), R.id.ID_TEXT_COUNT_US));
        c.findViewById(R.id.ID_CATEGORY_US_ENTERTAINMENT).performClick();
        assertEquals(2, ((ListView) c.findViewById(R.id.ID_CHANNLE_LIST)).getAdapter().getCount());

        // tabs end with the day of the programme on air although the guide goes on; that day's
        // tab also lists what has not begun
        c.onBackPressed();
        c.findViewById(R.id.ID_CATEGORY_SPORTS).performClick();
        ListView channels = c.findViewById(R.id.ID_CHANNLE_LIST);
        ChannelItem espn = (ChannelItem) channels.getAdapter().getItem(0);
        Date now = new Date();
        channels.performItemClick(null, 0, 0);
        // The last programme started by now is the one on air, and its day must be the last tab.
        String onAir = DAY.format(espn.m_arrItemTopic.stream().filter(t -> !t.m_dateTopicStart.after(now)).reduce((a, b) -> b).get().m_dateTopicStart);
        TabLayout tabs = c.findViewById(R.id.ID_TAB_DATE);
        assertEquals(onAir, tabs.getTabAt(tabs.getTabCount() - 1).getText().toString());
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        // assertDay expects every programme of that day, so the tab also lists programmes that
        // have not started yet.
        assertDay(c.findViewById(R.id.ID_EPG_LIST), espn, onAir);
    }
}
