/*
 * Tests the dashboard: each tile opens its screen by touch or D-pad, the logout tile returns to
 * login, the reload tile fetches the guide and the channels again, and the reminder check runs
 * every 30 s. Focus is detected by comparing each tile's bitmap with the dplay_butf resource.
 * TILES and SCREENS line up by index for the first five tiles.
 */
package com.ixrator.main;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.ixrator.R;
import com.ixrator.model.ChannelItem;
import com.ixrator.model.ItemTopic;
import com.ixrator.utils.AppConstants;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static android.view.KeyEvent.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DashboardTest extends GuideTestBase {
    /**
     * Index 5 is the reload tile and index 6 is logout. Neither has an entry in SCREENS.
     */
    static final int[] TILES = {R.id.dplay_but1, R.id.dplay_but2, R.id.dplay_but4, R.id.dplay_but6,
            R.id.dsetting_butu, R.id.dmsg_butu, R.id.drecord_butu};
    static final Class<?>[] SCREENS = {TvGuideActivity.class, CatchUpTVActivity.class, DemandActivity.class,
            SeriesActivity.class, SettingActivity.class};

    private static String started(DashboardActivity dash) {
        return shadowOf(dash).getNextStartedActivity().getComponent().getClassName();
    }

    /** Index of the tile showing the focused image, -1 if none, fails if several. */
    private static int focused(DashboardActivity dash) {
        // Pixel comparison with sameAs. The assert fails the test if a second tile also shows the
        // focus image.
        int found = -1;
        for (int i = 0; i < TILES.length; i++) {
            ImageView tile = dash.findViewById(TILES[i]);
            if (((BitmapDrawable) tile.getDrawable()).getBitmap()
                    .sameAs(BitmapFactory.decodeResource(dash.getResources(), R.drawable.dplay_butf))) {
                assertEquals(-1, found);
                found = i;
            }
        }
        return found;
    }

    @Test
    public void tilesOpenTheirScreensByTouchAndLogOut() {
        DashboardActivity dash = login();
        assertEquals(-1, focused(dash));
        // Each touch both starts the matching screen and leaves the focus image on that tile.
        for (int i = 0; i < SCREENS.length; i++) {
            dash.findViewById(TILES[i]).performClick();
            assertEquals(SCREENS[i].getName(), started(dash));
            assertEquals(i, focused(dash));
        }
        dash.findViewById(TILES[6]).performClick();
        Intent logout = shadowOf(dash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), logout.getComponent().getClassName());
        // The default is true, so a missing extra fails the test as well.
        assertFalse(logout.getBooleanExtra("AutoLogin", true));
        assertTrue(dash.isFinishing());
    }

    @Test
    public void dpadMovesTheFocusWithWrapAroundsAndEnterOpensTheTile() {
        DashboardActivity dash = login();
        // key, tile focused after it: the first key only takes focus; rows are 0-3 and 4-6
        int[][] steps = {{KEYCODE_DPAD_LEFT, 0}, {KEYCODE_DPAD_LEFT, 6}, {KEYCODE_DPAD_RIGHT, 0},
                {KEYCODE_DPAD_UP, 0}, {KEYCODE_DPAD_DOWN, 4}, {KEYCODE_DPAD_UP, 0}, {KEYCODE_DPAD_RIGHT, 1},
                {KEYCODE_DPAD_DOWN, 5}, {KEYCODE_DPAD_RIGHT, 6}, {KEYCODE_DPAD_UP, 2}, {KEYCODE_DPAD_RIGHT, 3},
                {KEYCODE_DPAD_DOWN, 6}, {KEYCODE_DPAD_DOWN, 6}, {KEYCODE_DPAD_RIGHT, 0}, {KEYCODE_DPAD_LEFT, 6},
                {KEYCODE_DPAD_LEFT, 5}, {KEYCODE_DPAD_UP, 1}};
        for (int[] step : steps) {
            key(dash, step[0]);
            assertEquals("after key " + step[0], step[1], focused(dash));
        }
        // The steps end on tile 1, so ENTER opens catch-up. Two RIGHTs then reach tile 3, and
        // CENTER opens series.
        key(dash, KEYCODE_ENTER);
        assertEquals(CatchUpTVActivity.class.getName(), started(dash));
        key(dash, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
        assertEquals(SeriesActivity.class.getName(), started(dash));
        key(dash, KEYCODE_BACK);
        assertTrue(dash.isFinishing());
    }

    @Test
    public void reloadFetchesTheGuideAndChannelsAgain() {
        DashboardActivity dash = login();
        // Marks where the reload's requests begin in the server log.
        int from = server.requests().size();
        dash.findViewById(R.id.dmsg_butu).performClick();
        assertTrue(dash.progressDialog.isShowing());
        idleUntil(() -> !dash.progressDialog.isShowing());

        List<String> sent = server.requests().subList(from, server.requests().size());
        // The guide must be requested before the live-stream list.
        int guide = sent.indexOf("/xmltv.php?username=demo&password=demo123");
        assertTrue(guide >= 0);
        assertTrue(sent.indexOf("/player_api.php?username=demo&password=demo123&action=get_live_streams") > guide);
        List<String> rows = new ArrayList<>();
        for (ChannelItem ch : AppConstants.EPGDATA) rows.add(ch.m_sTvName);
        // the channels by number, then one row for each sports group appended at the end
        assertEquals(Arrays.asList("ABC East", "CBS East", "FOX East", "ESPN", "FS1", "Velvet TV",
                "MLB 01", "NBA 01", "NFL 01", "NHL 01", "EPL 01", "PPV 01"), rows);
        assertTrue(AppConstants.EPGDATA.get(0).m_arrItemTopic.size() > 10);
        // After the reload there are two PPV channels and three catch-up channels.
        assertEquals(2, AppConstants.PPVCHANNEL.size());
        assertEquals(3, AppConstants.EPG_CATCH_UP_DATA.size());
    }

    /**
     * A reminder whose start and end are minutes from now. Negative values lie in the past.
     */
    private static ItemTopic reminder(int startMin, int endMin) {
        ItemTopic topic = new ItemTopic();
        topic.m_sChannelID = "none";
        topic.m_dateTopicStart = new Date(System.currentTimeMillis() + startMin * 60000L);
        topic.m_dateTopicEnd = new Date(System.currentTimeMillis() + endMin * 60000L);
        return topic;
    }

    private long reminderBroadcasts(DashboardActivity dash) {
        return shadowOf(dash.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "ReminderAction".equals(i.getAction())).count();
    }

    @Test
    public void everyThirtySecondsAReminderDueWithinFiveMinutesIsBroadcast() {
        server.activate(USER);
        // The controller is kept so that the dashboard can be destroyed later.
        ActivityController<DashboardActivity> controller = started(typeLogin(USER, PASS), DashboardActivity.class);
        DashboardActivity dash = controller.get();
        AppConstants.REMINDER_TOPIC_ARRAY.add(reminder(-60, -5));
        AppConstants.REMINDER_TOPIC_ARRAY.add(reminder(10, 40));
        // One 30 s check: the reminder that ended is removed, and the one starting in ten minutes
        // is outside the five-minute window, so it stays and nothing is sent.
        idle(30000);
        // the ended one is dropped, the one in ten minutes is not due yet
        assertEquals(0, reminderBroadcasts(dash));
        assertEquals(1, AppConstants.REMINDER_TOPIC_ARRAY.size());

        AppConstants.REMINDER_TOPIC_ARRAY.add(reminder(4, 30));
        idle(30000);
        // The reminder four minutes away is due. It is sent on this check and again on the next,
        // so a due reminder is not removed after it is sent.
        assertEquals(1, reminderBroadcasts(dash));
        idle(30000);
        assertEquals(2, reminderBroadcasts(dash));
        // the check ends with the dashboard
        controller.pause().stop().destroy();
        // No more broadcasts once the dashboard is destroyed.
        idle(30000);
        assertEquals(2, reminderBroadcasts(dash));
    }
}
