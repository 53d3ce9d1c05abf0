/*
 * Drives the live player from the guide with key events and checks which channel is tuned, by
 * watching the stream requests that the test server records. The tuned helper lets a pending
 * channel change run, then asserts the name label and the request for that channel's playlist. The
 * tests cover channel stepping, direct number entry, going back to the previous channel and the
 * result returned to the guide; they also cover the ends of the list, the parental lock, unknown
 * numbers, recreation and stopping, recovery after a lost connection, and timeshift playback of a
 * past programme.
 */
package com.ixrator.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.ixrator.R;
import com.ixrator.model.ItemTopic;
import com.ixrator.utils.AppConstants;
import com.ixrator.utils.Utils;
import com.ixrator.view.EPGView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;

import static android.view.KeyEvent.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LivePlayerTest extends GuideTestBase {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The request count is taken before idling 1000 ms, so only requests made by the pending
     * change are counted; for example, CBS East must lead to a request for 102.m3u8.
     */
    private static void tuned(LivePlayerActivity live, String name, int stream) {
        int from = server.requests().size();
        idle(1000);
        assertEquals(name, text(live, R.id.ID_CHANNEL_NAME));
        awaitRequest(from, "/live/demo/demo123/" + stream + ".m3u8");
    }

    @Test
    public void channelsChangeByKeysAndBackReturnsTheChannelToTheGuide() {
        TvGuideActivity g = openGuide();
        int from = server.requests().size();
        key(g, KEYCODE_ENTER);
        LivePlayerActivity live = next(g, LivePlayerActivity.class);
        // Pressing Enter on the guide passes ChannelIndex 0 and WatchFromBeginning -1; the
        // catch-up test below instead receives a topic index in WatchFromBeginning.
        assertEquals(0, live.getIntent().getIntExtra("ChannelIndex", -1));
        assertEquals(-1, live.getIntent().getIntExtra("WatchFromBeginning", 0));
        awaitRequest(from, "/live/demo/demo123/101.m3u8");
        assertEquals("ABC East", text(live, R.id.ID_CHANNEL_NAME));

        key(live, KEYCODE_DPAD_DOWN);
        // The name label and the selected number change as soon as the key is handled, before the
        // one-second wait inside tuned.
        assertEquals("CBS East", text(live, R.id.ID_CHANNEL_NAME));
        assertEquals("2", text(live, R.id.ID_TEXT_VEW_SEL_CHANNEL_NUMBER));
        tuned(live, "CBS East", 102);
        key(live, KEYCODE_DPAD_DOWN);
        tuned(live, "FOX East", 103);
        // left goes back to the channel watched before
        key(live, KEYCODE_DPAD_LEFT);
        tuned(live, "CBS East", 102);
        // Typing the digits 1 and 0 selects channel number 10, which is ESPN and stream 110.
        key(live, KEYCODE_1, KEYCODE_0);
        tuned(live, "ESPN", 110);

        View details = live.findViewById(R.id.ID_LL_DETAILS);
        assertEquals(View.VISIBLE, details.getVisibility());
        // The first Back only hides the details panel; the second one finishes the player.
        key(live, KEYCODE_BACK);
        assertEquals(View.GONE, details.getVisibility());
        key(live, KEYCODE_BACK);
        assertTrue(live.isFinishing());
        Intent result = shadowOf(live).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(live).getResultCode());
        // The result still carries ChannelIndex 0 even after ESPN was typed, so the guide's
        // reaction is checked through its number label, which reads 10, and through a new request
        // for 110.m3u8.
        assertEquals(0, result.getIntExtra("ChannelIndex", -1));
        from = server.requests().size();
        g.onActivityResult(1, Activity.RESULT_OK, result);
        assertEquals("10", text(g, R.id.ID_CURRENT_CHANNEL_NUMBER));
        awaitRequest(from, "/live/demo/demo123/110.m3u8");
    }

    @Test
    public void edgesAndLockedChannelsLeaveThePlayerWhereItIs() {
        TvGuideActivity g = openGuide();
        key(g, KEYCODE_ENTER);
        LivePlayerActivity live = next(g, LivePlayerActivity.class);
        // nothing before the first channel, no channel watched before
        key(live, KEYCODE_DPAD_UP, KEYCODE_DPAD_LEFT);
        idle(1000);
        assertEquals("ABC East", text(live, R.id.ID_CHANNEL_NAME));
        assertEquals("", text(live, R.id.ID_TEXT_VEW_SEL_CHANNEL_NUMBER));
        // nothing after the last one
        key(live, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN);
        assertEquals("3", text(live, R.id.ID_TEXT_VEW_SEL_CHANNEL_NUMBER));
        tuned(live, "FOX East", 103);
        // the adult channel is not tuned while the parental lock is on
        Utils.setSharePreferenceValue(live, "ParentalLock", "true");
        key(live, KEYCODE_9, KEYCODE_0);
        idle(1000);
        assertEquals("FOX East", text(live, R.id.ID_CHANNEL_NAME));
        assertEquals(3, AppConstants.EPG_FILTERED_DATA.size());
        Utils.setSharePreferenceValue(live, "ParentalLock", "false");
        // With the lock off, the same digits tune Velvet TV on stream 190.
        key(live, KEYCODE_9, KEYCODE_0);
        tuned(live, "Velvet TV", 190);
    }

    @Test
    public void anUnknownNumberARecreationAndAStopKeepTheChannelState() {
        TvGuideActivity g = openGuide();
        key(g, KEYCODE_ENTER);
        // started returns the controller, which the test needs in order to recreate and stop the
        // activity later.
        ActivityController<LivePlayerActivity> controller = started(g, LivePlayerActivity.class);
        LivePlayerActivity live = controller.get();
        // a number no channel has leaves the US list, so down goes on to CBS
        key(live, KEYCODE_9, KEYCODE_9);
        idle(1000);
        assertEquals(TvGuideTest.US, names());
        key(live, KEYCODE_DPAD_DOWN);
        tuned(live, "CBS East", 102);

        // paused, then recreated: the new player stays paused
        live.findViewById(R.id.btnPlay).performClick();
        assertFalse(live.player.getPlayWhenReady());
        live = controller.recreate().get();
        assertFalse(live.player.getPlayWhenReady());

        // a channel change still pending when the screen stops builds no player
        key(live, KEYCODE_DPAD_DOWN);
        controller.pause().stop();
        idle(1000);
        assertNull(live.player);
    }

    @Test
    public void theLiveViewHiddenOnALostConnectionShowsAgainWhenARetryPlays() throws Exception {
        // the first request for the stream fails with the network gone; the retry passes
        boolean[] failed = {false};
        HttpServer proxy = proxy((request, body) -> {
            if (!request.startsWith("/live/") || failed[0]) return body;
            failed[0] = true;
            return null;
        });
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the failed request happens while the device reports no
        // connection.
        shadowOf(network).setActiveNetworkInfo(null);
        String url = "http://127.0.0.1:" + proxy.getAddress().getPort() + "/live/demo/demo123/101.m3u8";
        // The RecordedMap extra hands the player a URL directly, without going through the guide.
        LivePlayerActivity live = Robolectric.buildActivity(LivePlayerActivity.class,
                new Intent().putExtra("RecordedMap", url)).setup().get();
        View view = live.findViewById(R.id.player_view);
        // The view becomes invisible after the failure; idling 5000 ms lets the retry run, and
        // once the player knows a duration the view is visible again.
        idleUntil(() -> view.getVisibility() == View.INVISIBLE);
        idle(5000);
        idleUntil(() -> live.player.getDuration() > 0);
        assertEquals(View.VISIBLE, view.getVisibility());
        proxy.stop(0);
    }

    @Test
    public void watchFromBeginningPlaysThePastProgrammeThroughTimeshift() {
        TvGuideActivity g = openGuide();
        // Left moves the guide's selection to an earlier programme, and the assertion below
        // confirms that it has already ended.
        key(g, KEYCODE_DPAD_LEFT);
        int topic = ((EPGView) g.findViewById(R.id.epg)).getSelectedTopicIndex();
        ItemTopic past = AppConstants.EPG_FILTERED_DATA.get(0).m_arrItemTopic.get(topic);
        assertTrue(past.m_dateTopicEnd.getTime() <= System.currentTimeMillis());
        int from = server.requests().size();
        menu(g, "Watch from Beginning");
        LivePlayerActivity live = next(g, LivePlayerActivity.class);
        assertEquals(topic, live.getIntent().getIntExtra("WatchFromBeginning", -1));
        // The start time is formatted as yyyy-MM-dd:HH-mm and the duration is given in seconds: a
        // 30-minute programme gives 1800000 ms / 1000 = 1800.
        awaitRequest(from, "/streaming/timeshift.php?username=demo&password=demo123&stream=101&start="
                + new SimpleDateFormat("yyyy-MM-dd:HH-mm").format(past.m_dateTopicStart)
                + "&duration=" + (past.m_dateTopicEnd.getTime() - past.m_dateTopicStart.getTime()) / 1000);
        assertEquals(past.m_sTitle, text(live, R.id.ID_TEXT_VIEW_EPG_NAME));
        // the server answered the playlist: the player is ready and the progress bar hides
        idleUntil(() -> live.player.getDuration() > 0);
        assertEquals(View.GONE, live.findViewById(R.id.pbProgress).getVisibility());
    }
}
