/*
 * Exercises the TV guide screen through the helpers of GuideTestBase. It covers the initial
 * channel list and preview stream, the categories dialog, group sub-channel lists, typed channel
 * numbers, favourite and reminder menu actions, and parental-lock filtering. It also covers
 * cleanup after destroy, key and touch selection in EPGView, and which context-menu rows each kind
 * of programme gets. Tests read the selected programme from AppConstants.EPG_FILTERED_DATA,
 * indexed by EPGView's selected channel and topic indices, so the shared filtered list and the
 * view's selection must describe the same filter result. filterChannel is fed both category labels
 * such as "Favorites" and numeric strings.
 */
package com.ixrator.main;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.ixrator.R;
import com.ixrator.model.ArrayItemTopic;
import com.ixrator.model.ChannelItem;
import com.ixrator.model.ItemTopic;
import com.ixrator.utils.AppConstants;
import com.ixrator.utils.Utils;
import com.ixrator.view.EPGView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static android.view.KeyEvent.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TvGuideTest extends GuideTestBase {
    /**
     * The default view shows exactly these three channels, in this order.
     */
    static final List<String> US = Arrays.asList("ABC East", "CBS East", "FOX East");
    /**
     * Expected order of the SPORTS category; PPV 01 comes first, so it is the row that is selected
     * when the category opens.
     */
    static final List<String> SPORTS = Arrays.asList("PPV 01", "EPL 01", "NHL 01", "NFL 01", "NBA 01", "MLB 01", "ESPN", "FS1");

    private static String text(TvGuideActivity g, int id) {
        return ((TextView) g.findViewById(id)).getText().toString();
    }

    private static ItemTopic selected(TvGuideActivity g) {
        EPGView epg = g.findViewById(R.id.epg);
        // The lookup is only valid while the filtered list and the view's indices come from the
        // same filter call.
        return AppConstants.EPG_FILTERED_DATA.get(epg.getSelectedChannelIndex()).m_arrItemTopic.get(epg.getSelectedTopicIndex());
    }

    @Test
    public void guideOpensOnUsChannelsWithPreviewAndPicksCategoriesAndGroupChannels() {
        // Requests are counted before opening, so awaitRequest only looks at the ones the guide
        // makes, where the first channel's preview stream must appear.
        int from = server.requests().size();
        TvGuideActivity g = openGuide();
        assertEquals(US, names());
        ChannelItem abc = AppConstants.EPG_FILTERED_DATA.get(0);
        assertEquals("1", text(g, R.id.ID_CURRENT_CHANNEL_NUMBER));
        assertEquals(abc.m_arrItemTopic.get(abc.getCurrentTopicIndex()).m_sTitle, text(g, R.id.ID_CURRENT_TOPIC_NAME));
        awaitRequest(from, "/live/demo/demo123/101.m3u8");
        assertEquals(EXPIRY, text(g, R.id.ID_EXPIRATION_DATE));
        // The date is formatted both before and after the wait, so the check still holds if
        // midnight passes in between.
        SimpleDateFormat day = new SimpleDateFormat("EEE dd/MM", Locale.US);
        String today = day.format(new Date());
        // Idling one UPDATE_TIME_DELAY lets the clock update run at least once before the time
        // text is read.
        idle(AppConstants.UPDATE_TIME_DELAY);
        // A 12-hour clock with two-digit fields, for example "07:05 PM".
        assertTrue(text(g, R.id.ID_CURRENT_TIME).matches("\\d\\d:\\d\\d [AP]M"));
        String shown = text(g, R.id.ID_CURRENT_DATE);
        assertTrue(shown, shown.equals(today) || shown.equals(day.format(new Date())));

        menu(g, "Categories");
        assertEquals(Arrays.asList("US ENTERTAINMENT", "Favorites", "All Channels", "SPORTS", "NFL", "MLB", "NHL",
                "NBA", "EPL", "PPV", "ADULT XXX"), rows(R.id.ID_MENU));
        pick(R.id.ID_MENU, "All Channels");
        // All Channels holds twelve channels; the parental-lock tests expect eleven once one
        // channel is hidden.
        assertEquals(12, names().size());
        menu(g, "Categories");
        // After a pick, the chosen category moves to the top of the dialog's list.
        assertEquals("All Channels", rows(R.id.ID_MENU).get(0));
        pick(R.id.ID_MENU, "SPORTS");
        assertEquals(SPORTS, names());

        // the selected PPV row opens its group; a channel picked there plays by its own stream
        key(g, KEYCODE_ENTER);
        assertEquals(Arrays.asList("PPV 01", "PPV 02"), rows(R.id.ID_LIST_VIEW_SUB_CHANNEL));
        pick(R.id.ID_LIST_VIEW_SUB_CHANNEL, "PPV 02");
        Intent play = shadowOf(g).getNextStartedActivity();
        assertEquals(LivePlayerActivity.class.getName(), play.getComponent().getClassName());
        // The URL uses the picked member's own stream path, not that of the group's first row,
        // while ChannelIndex is still 0.
        assertEquals("http://" + server.address() + "/live/demo/demo123/171.m3u8", play.getStringExtra("RecordedMap"));
        assertEquals(0, play.getIntExtra("ChannelIndex", -1));
    }

    @Test
    public void contextMenuAddsAndRemovesFavouritesAndReminders() {
        TvGuideActivity g = openGuide();
        menu(g, "Add to Favorites");
        assertEquals(Arrays.asList("101"), AppConstants.FAVORITE_CHANNEL_ARRAY);
        menu(g, "Categories");
        pick(R.id.ID_MENU, "Favorites");
        assertEquals(Arrays.asList("ABC East"), names());
        menu(g, "Remove from Favorites");
        assertTrue(AppConstants.FAVORITE_CHANNEL_ARRAY.isEmpty());

        g.filterChannel("3");
        key(g, KEYCODE_DPAD_RIGHT);
        ItemTopic next = selected(g);
        // Moving right selects the next programme, which must start in the future for the menu to
        // offer Add Reminder.
        assertTrue(next.m_dateTopicStart.after(new Date()));
        assertEquals(next.m_sTitle, text(g, R.id.ID_CURRENT_TOPIC_NAME));
        menu(g, "Add Reminder");
        // The reminder list now holds exactly one topic, equal to the selected one.
        assertEquals(Arrays.asList(next), AppConstants.REMINDER_TOPIC_ARRAY);
        menu(g, "Remove Reminder");
        assertTrue(AppConstants.REMINDER_TOPIC_ARRAY.isEmpty());
    }

    @Test
    public void digitsTuneTheChannelInItsCategory() {
        TvGuideActivity g = openGuide();
        int from = server.requests().size();
        // Digits 1 then 0 show "10" at once; after the one-second idle the guide switches to
        // SPORTS and selects index 6, ESPN.
        key(g, KEYCODE_1, KEYCODE_0);
        assertEquals("10", text(g, R.id.ID_CURRENT_CHANNEL_NUMBER));
        idle(1000);
        assertEquals(SPORTS, names());
        assertEquals(6, ((EPGView) g.findViewById(R.id.epg)).getSelectedChannelIndex());
        ChannelItem espn = AppConstants.EPG_FILTERED_DATA.get(6);
        assertEquals(espn.m_arrItemTopic.get(espn.getCurrentTopicIndex()).m_sTitle, text(g, R.id.ID_CURRENT_TOPIC_NAME));
        awaitRequest(from, "/live/demo/demo123/110.m3u8");

        // a number no channel has shows all channels and keeps the first selected
        key(g, KEYCODE_9, KEYCODE_9);
        idle(1000);
        assertEquals(12, names().size());
        // With no match, the display falls back to the first channel of the full list, numbered
        // 70.
        assertEquals("70", text(g, R.id.ID_CURRENT_CHANNEL_NUMBER));
    }

    @Test
    public void filtersHonourFavouritesParentalLockAndSportsGroups() {
        // Favourites are seeded before opening, and the guide then opens on exactly those two
        // channels.
        AppConstants.FAVORITE_CHANNEL_ARRAY.addAll(Arrays.asList("101", "190"));
        TvGuideActivity g = openGuide();
        assertEquals(Arrays.asList("ABC East", "Velvet TV"), names());

        // The lock is read from preferences when filtering, so setting it after opening affects
        // the next filterChannel call.
        Utils.setSharePreferenceValue(g, "ParentalLock", "true");
        g.filterChannel("Favorites");
        assertEquals(Arrays.asList("ABC East"), names());
        g.filterChannel("All Channels");
        // The lock hides Velvet TV from All Channels, leaving eleven of twelve.
        assertEquals(11, names().size());
        assertFalse(names().contains("Velvet TV"));
        g.filterChannel("20");
        // With the lock on, "20" yields no channels at all.
        assertTrue(names().isEmpty());
        g.filterChannel("5");
        menu(g, "Categories");
        assertEquals("SPORTS", rows(R.id.ID_MENU).get(0));
        // ADULT XXX also disappears from the categories list while the lock is on.
        assertFalse(rows(R.id.ID_MENU).contains("ADULT XXX"));
        pick(R.id.ID_MENU, "NBA");
        // A group category such as NBA lists every member in the sub-channel list, while the guide
        // itself shows only the first member.
        assertEquals(Arrays.asList("NBA 01", "NBA 02"), rows(R.id.ID_LIST_VIEW_SUB_CHANNEL));
        assertEquals(Arrays.asList("NBA 01"), names());

        Utils.setSharePreferenceValue(g, "ParentalLock", "false");
        g.filterChannel("20");
        assertEquals(Arrays.asList("Velvet TV"), names());
        // Each pair maps a filter string to the second member expected in the group list it opens.
        String[][] groups = {{"6", "NFL 02"}, {"7", "MLB 02"}, {"8", "NHL 02"}, {"10", "EPL 02"}, {"16", "PPV 02"}};
        for (String[] group : groups) {
            g.filterChannel(group[0]);
            assertEquals(group[1], rows(R.id.ID_LIST_VIEW_SUB_CHANNEL).get(1));
        }
    }

    @Test
    public void guideOpensEmptyWhenTheLockHidesEveryFavourite() {
        AppConstants.FAVORITE_CHANNEL_ARRAY.add("190");
        dash = login();
        Utils.setSharePreferenceValue(dash, "ParentalLock", "true");
        dash.findViewById(R.id.dplay_but1).performClick();
        TvGuideActivity g = next(dash, TvGuideActivity.class);
        // The only favourite is locked, so the guide starts with no channels and creates no
        // player; picking All Channels still works afterwards.
        assertTrue(names().isEmpty());
        assertNull(g.player);
        menu(g, "Categories");
        pick(R.id.ID_MENU, "All Channels");
        assertEquals(11, names().size());
    }

    @Test
    public void leavingTheGuideStopsItsClockAndTimeLine() {
        dash = login();
        dash.findViewById(R.id.dplay_but1).performClick();
        ActivityController<TvGuideActivity> controller = started(dash, TvGuideActivity.class);
        EPGView epg = controller.get().findViewById(R.id.epg);
        TextView clock = controller.get().findViewById(R.id.ID_CURRENT_TIME);
        // After destroy, the clock is blanked and the EPG laid out again, so any update still
        // running would rewrite the text or request a layout during the ten-second idle.
        controller.pause().stop().destroy();
        clock.setText("");
        // laid out once more, so a later redraw would ask for a layout again
        epg.layout(epg.getLeft(), epg.getTop(), epg.getRight(), epg.getBottom());
        idle(10000);
        assertEquals("", clock.getText().toString());
        assertFalse(epg.isLayoutRequested());
    }

    private static void touch(EPGView epg, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same and meta state is 0; the 100 ms idle lets
        // scrolling and tap handling settle before the next event.
        epg.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        idle(100);
    }

    @Test
    public void downPicksTheProgrammeAtTheVisibleTimeAndATapPastTheGuideKeepsTheSelection() {
        TvGuideActivity g = openGuide();
        EPGView epg = g.findViewById(R.id.epg);
        // ABC's programme on now starts at the left edge of the programme area
        long start = selected(g).m_dateTopicStart.getTime();
        // The programme area begins after two fixed columns whose widths are the 70dp and 170dp
        // dimensions.
        int column = g.getResources().getDimensionPixelSize(R.dimen.img_size_70dp) + g.getResources().getDimensionPixelSize(R.dimen.img_size_170dp);
        // The viewport's time span is divided by the pixels left after the columns and a 2dp pad;
        // integer division truncates, so scroll distances are approximate to within a pixel's
        // worth of time.
        long millisPerPixel = EPGView.HOURS_IN_VIEWPORT_MILLIS / (epg.getWidth() - column - g.getResources().getDimensionPixelSize(R.dimen.pad_2dp));
        // dragged on to 10 minutes before a programme on CBS begins
        ArrayItemTopic cbs = AppConstants.EPG_FILTERED_DATA.get(1).m_arrItemTopic;
        // Keeps the start of the first CBS programme beginning more than 20 minutes after ABC's
        // current one; if none does, begin ends as the last programme's start.
        long begin = 0;
        for (ItemTopic topic : cbs) {
            begin = topic.m_dateTopicStart.getTime();
            if (begin > start + 20 * 60000) break;
        }
        // The visible time is scrolled to 10 minutes before that start, so the CBS programme
        // running then is the one ending at begin, which DPAD_DOWN must select.
        epg.scrollBy((int) ((begin - 10 * 60000 - start) / millisPerPixel), 0);
        key(g, KEYCODE_DPAD_DOWN);
        assertEquals("CBS East", AppConstants.EPG_FILTERED_DATA.get(epg.getSelectedChannelIndex()).m_sTvName);
        assertEquals(begin, selected(g).m_dateTopicEnd.getTime());

        // dragged to the end of the guide, then a tap at the right edge, past every programme
        ItemTopic before = selected(g);
        // Ten pixels below the time bar, so the touches land in the programme rows rather than on
        // the bar.
        float y = g.getResources().getDimensionPixelSize(R.dimen.time_bar_height) + 10;
        touch(epg, MotionEvent.ACTION_DOWN, 900, y);
        // A move far to the left drags the guide to its end.
        touch(epg, MotionEvent.ACTION_MOVE, -200000, y);
        touch(epg, MotionEvent.ACTION_UP, -200000, y);
        touch(epg, MotionEvent.ACTION_DOWN, epg.getWidth() - 1, y);
        touch(epg, MotionEvent.ACTION_UP, epg.getWidth() - 1, y);
        // The same topic object stays selected and keeps its flag, so the tap past every programme
        // replaced nothing.
        assertSame(before, selected(g));
        assertTrue(before.m_bIsSelected);
    }

    /** Opens the context menu, checks its rows and that each common row does its own thing. */
    private static void checkMenu(TvGuideActivity g, String... expected) {
        key(g, KEYCODE_MENU);
        assertEquals(Arrays.asList(expected), rows(R.id.ID_CONTEXT_MENU));
        pick(R.id.ID_CONTEXT_MENU, "Categories");
        // Categories opens a dialog holding the ID_MENU list; it is dismissed so the next menu
        // call starts clean.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.ID_MENU));
        ShadowDialog.getLatestDialog().dismiss();
        // Enlarge toggles a stored flag, so the value is compared before and after rather than
        // against a fixed value.
        String enlarge = Utils.getSharePreferenceValue(g, "Enlarge", "false");
        menu(g, "Enlarge");
        assertNotEquals(enlarge, Utils.getSharePreferenceValue(g, "Enlarge", "false"));
        menu(g, "Multiview");
        assertEquals(MultiViewActivity.class.getName(), shadowOf(g).getNextStartedActivity().getComponent().getClassName());
    }

    private static void checkWatchFromBeginning(TvGuideActivity g) {
        // The index is read before the menu acts; the default of -2 tells a missing extra apart
        // from a real -1.
        int topic = ((EPGView) g.findViewById(R.id.epg)).getSelectedTopicIndex();
        menu(g, "Watch from Beginning");
        Intent play = shadowOf(g).getNextStartedActivity();
        assertEquals(LivePlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(topic, play.getIntExtra("WatchFromBeginning", -2));
    }

    @Test
    public void contextMenuRowsActByLabelWhicheverRowsAreShown() {
        TvGuideActivity g = openGuide();
        // ABC now: started programme on an archive channel
        checkMenu(g, "Add to Favorites", "Watch from Beginning", "Categories", "Enlarge", "Multiview");
        checkWatchFromBeginning(g);
        // ABC next: a future programme
        key(g, KEYCODE_DPAD_RIGHT);
        checkMenu(g, "Add to Favorites", "Add Reminder", "Categories", "Enlarge", "Multiview");
        // ABC now with a reminder on it
        g.filterChannel("3");
        // A copy is added, so showing Remove Reminder proves the menu matches reminders by
        // content, not by reference.
        AppConstants.REMINDER_TOPIC_ARRAY.add(new ItemTopic(selected(g)));
        checkMenu(g, "Add to Favorites", "Remove Reminder", "Watch from Beginning", "Categories", "Enlarge", "Multiview");
        checkWatchFromBeginning(g);
        menu(g, "Remove Reminder");
        assertTrue(AppConstants.REMINDER_TOPIC_ARRAY.isEmpty());
        // FOX: no guide and no archive
        key(g, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN);
        // Two steps down land on FOX, channel 3.
        assertEquals("3", text(g, R.id.ID_CURRENT_CHANNEL_NUMBER));
        checkMenu(g, "Add to Favorites", "Categories", "Enlarge", "Multiview");
        // no channel at all
        g.filterChannel("Favorites");
        // Favorites is empty at this point, so no channel is selected and only the three common
        // rows remain.
        checkMenu(g, "Categories", "Enlarge", "Multiview");
    }
}
