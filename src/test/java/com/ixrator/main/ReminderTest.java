/*
 * Covers reminders that come due while different screens are showing. remind copies a channel's
 * next programme, moves its start to two minutes from now and adds it to the shared
 * REMINDER_TOPIC_ARRAY. Either idling the looper or broadcasting ReminderAction brings the dialog
 * up. shownOver checks which activity the dialog belongs to. The tests check what the Remind and
 * Remove buttons do over the guide, the dashboard and the live player, and check that paused
 * screens show nothing.
 */
package com.ixrator.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.ixrator.R;
import com.ixrator.model.ChannelItem;
import com.ixrator.model.ItemTopic;
import com.ixrator.utils.AppConstants;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReminderTest extends GuideTestBase {

    /** A reminder for the guide channel's next programme, moved to start in two minutes. */
    private static ItemTopic remind(int channel) {
        ChannelItem ch = AppConstants.EPG_FILTERED_DATA.get(channel);
        // The copy is taken from the topic after the current one, so the channel must have a later
        // programme. The start is moved to 2 minutes ahead and the end to 30 minutes ahead.
        ItemTopic topic = new ItemTopic(ch.m_arrItemTopic.get(ch.getCurrentTopicIndex() + 1));
        topic.m_dateTopicStart = new Date(System.currentTimeMillis() + 120000);
        topic.m_dateTopicEnd = new Date(System.currentTimeMillis() + 1800000);
        // The channel ID is what ties the reminder to its channel.
        topic.m_sChannelID = ch.m_sEPGChannelID;
        AppConstants.REMINDER_TOPIC_ARRAY.add(topic);
        return topic;
    }

    /** The shown reminder dialog, checked to belong to `screen`. */
    private static Dialog shownOver(Activity screen) {
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        // The dialog's base context must be the given screen itself, not just any activity.
        assertSame(screen, ((ContextWrapper) dlg.getContext()).getBaseContext());
        return dlg;
    }

    private static String text(Dialog dlg, int id) {
        return ((TextView) dlg.findViewById(id)).getText().toString();
    }

    @Test
    public void dueReminderShowsOverTheGuideAndWatchOpensItsChannel() {
        TvGuideActivity g = openGuide();
        // The dashboard is paused by hand so that only the guide remains resumed.
        getInstrumentation().callActivityOnPause(dash);
        ItemTopic topic = remind(0);
        // Idling 30 seconds lets the timed reminder check run without sending a broadcast.
        idle(30000);
        Dialog dlg = shownOver(g);
        assertEquals("ABC East", text(dlg, R.id.ID_CHANNEL_NAME));
        assertEquals("1", text(dlg, R.id.ID_CHANNEL_NUMBER));
        assertEquals(topic.m_sTitle, text(dlg, R.id.ID_TEXT_VIEW_EPG_NAME));

        int from = server.requests().size();
        dlg.findViewById(R.id.ID_BUTTON_REMIND).performClick();
        assertFalse(dlg.isShowing());
        // Remind empties the reminder list and opens the player at ChannelIndex 6, where ABC sits
        // in the full list after the six group rows.
        assertTrue(AppConstants.REMINDER_TOPIC_ARRAY.isEmpty());
        LivePlayerActivity live = next(g, LivePlayerActivity.class);
        assertEquals(6, live.getIntent().getIntExtra("ChannelIndex", -1));
        assertEquals("ABC East", ((TextView) live.findViewById(R.id.ID_CHANNEL_NAME)).getText());
        awaitRequest(from, "/live/demo/demo123/101.m3u8");
    }

    @Test
    public void pausedScreensShowNothingRemoveDropsAndOtherScreensOpenThePlayer() {
        TvGuideActivity g = openGuide();
        getInstrumentation().callActivityOnPause(dash);
        getInstrumentation().callActivityOnPause(g);
        remind(1);
        // The dialog count is recorded so the test can show that a broadcast reaching a paused
        // guide adds no dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        g.sendBroadcast(new Intent("ReminderAction"));
        idle(10);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        getInstrumentation().callActivityOnResume(g);
        g.sendBroadcast(new Intent("ReminderAction"));
        idle(10);
        Dialog dlg = shownOver(g);
        assertEquals("CBS East", text(dlg, R.id.ID_CHANNEL_NAME));
        // Remove closes the dialog and drops the reminder, leaving the filtered list unchanged and
        // starting no activity.
        dlg.findViewById(R.id.ID_BUTTON_REMOVE).performClick();
        assertFalse(dlg.isShowing());
        assertTrue(AppConstants.REMINDER_TOPIC_ARRAY.isEmpty());
        assertEquals(3, AppConstants.EPG_FILTERED_DATA.size());
        assertNull(shadowOf(g).getNextStartedActivity());

        // over the dashboard: the player gets the whole channel list
        getInstrumentation().callActivityOnPause(g);
        getInstrumentation().callActivityOnResume(dash);
        remind(1);
        idle(30000);
        dlg = shownOver(dash);
        dlg.findViewById(R.id.ID_BUTTON_REMIND).performClick();
        Intent play = shadowOf(dash).getNextStartedActivity();
        assertEquals(LivePlayerActivity.class.getName(), play.getComponent().getClassName());
        // CBS is at index 7 of the full list, and the filtered list is replaced by the whole of
        // EPGDATA.
        assertEquals(7, play.getIntExtra("ChannelIndex", -1));
        assertEquals(AppConstants.EPGDATA, AppConstants.EPG_FILTERED_DATA);

        // over the live player of a filtered guide: the player tunes the reminder's channel
        getInstrumentation().callActivityOnPause(dash);
        getInstrumentation().callActivityOnResume(g);
        // Filtering to category 3 makes the player's list different from the full list, and the
        // player still tunes CBS on 102.
        g.filterChannel("3");
        key(g, KeyEvent.KEYCODE_ENTER);
        LivePlayerActivity live = next(g, LivePlayerActivity.class);
        getInstrumentation().callActivityOnPause(g);
        remind(1);
        int from = server.requests().size();
        live.sendBroadcast(new Intent("ReminderAction"));
        idle(10);
        shownOver(live).findViewById(R.id.ID_BUTTON_REMIND).performClick();
        awaitRequest(from, "/live/demo/demo123/102.m3u8");
    }
}
