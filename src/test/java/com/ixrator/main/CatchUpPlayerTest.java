/*
 * Drives the catch-up player started from the EPG list against the test server. It covers previous
 * and next programmes, ten-second jumps, the delayed seek bar, the subtitle and audio menus, the
 * two-press exit, finishing past either end of the day, and reconnecting after a failed stream.
 * openEspnDay must run first, because it fills the catchUp, epg and day fields that start and
 * waitReady read. count, imported from MoviesTest, returns how many requests the server got for a
 * URL, so each programme played shows up as a new timeshift request.
 */
package com.ixrator.main;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import com.google.android.exoplayer2.C;
import com.ixrator.AppTestBase;
import com.ixrator.R;
import com.ixrator.model.ChannelItem;
import com.ixrator.model.ItemTopic;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static com.ixrator.main.CatchUpTest.text;
import static com.ixrator.main.MoviesTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CatchUpPlayerTest extends AppTestBase {
    private CatchUpTVActivity catchUp;
    private ListView epg;
    /**
     * ESPN's programmes on the chosen day in guide order. Index i here is the same programme as
     * EPG row i.
     */
    private List<ItemTopic> day;

    /** ESPN on the catch-up screen, on the first day after the first with four programmes, all past. */
    private void openEspnDay() {
        catchUp = CatchUpTest.openCatchUp();
        epg = CatchUpTest.openDay(catchUp, R.id.ID_CATEGORY_SPORTS, 0, 0);
        ChannelItem espn = (ChannelItem) ((ListView) catchUp.findViewById(R.id.ID_CHANNLE_LIST)).getAdapter().getItem(0);
        TabLayout tabs = catchUp.findViewById(R.id.ID_TAB_DATE);
        // Starts at tab 1 and moves on while there is no day yet, or it has fewer than four
        // programmes, or its last programme ended less than a minute ago or has not ended. The
        // chosen day therefore has at least four programmes, all over.
        for (int t = 1; day == null || day.size() < 4 || day.get(day.size() - 1).m_dateTopicEnd.getTime() > System.currentTimeMillis() - 60000; t++) {
            tabs.getTabAt(t).select();
            day = CatchUpTest.topicsOn(espn, tabs.getTabAt(t).getText().toString());
        }
    }

    private ActivityController<CatchUpTVPlayerActivity> start(int index) {
        // The row click makes the catch-up screen start the player, and the started Intent is then
        // polled for.
        epg.performItemClick(null, index, index);
        Intent[] started = new Intent[1];
        // A one-element array, because the lambda cannot assign to a local variable.
        idleUntil(() -> (started[0] = shadowOf(catchUp).getNextStartedActivity()) != null);
        ActivityController<CatchUpTVPlayerActivity> player = Robolectric.buildActivity(CatchUpTVPlayerActivity.class, started[0]).setup();
        waitReady(player.get(), index);
        return player;
    }

    private CatchUpTVPlayerActivity play(int index) {
        return start(index).get();
    }

    private void waitReady(CatchUpTVPlayerActivity p, int index) {
        // A known duration means the stream has loaded. The test then also requires at least one
        // request for that programme's timeshift URL on ESPN's stream 110, a hidden spinner and
        // the programme's title.
        idleUntil(() -> p.player != null && p.player.getDuration() != C.TIME_UNSET);
        assertTrue(count(CatchUpTest.timeshift("110", day.get(index))) > 0);
        assertEquals(View.GONE, p.findViewById(R.id.ID_PROGRESS).getVisibility());
        assertEquals(day.get(index).m_sTitle, text(p.getWindow().getDecorView(), R.id.ID_IJK_TV_TITLE));
    }

    /**
     * Opens the button's popup and checks its item titles in order.
     */
    private static PopupMenu menu(View button, String... titles) {
        button.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(titles.length, menu.getMenu().size());
        for (int i = 0; i < titles.length; i++) assertEquals(titles[i], menu.getMenu().getItem(i).getTitle().toString());
        return menu;
    }

    private static void pick(PopupMenu menu, int i) {
        // Calls the menu's click listener directly, because the shadow popup has no item views to
        // click.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void catchUpPlayerPlaysTheProgrammeAndMovesToTheNextOne() {
        openEspnDay();
        CatchUpTVPlayerActivity p = play(1);
        String second = CatchUpTest.timeshift("110", day.get(1)), third = CatchUpTest.timeshift("110", day.get(2));
        // Counts are taken before, so each later assertion proves that next and previous each sent
        // exactly one new request.
        long before = count(second), after = count(third);
        p.findViewById(R.id.ID_IJK_BTN_NEXT).performClick();
        waitReady(p, 2);
        assertEquals(after + 1, count(third));
        p.findViewById(R.id.ID_IJK_BTN_PREV).performClick();
        waitReady(p, 1);
        assertEquals(before + 1, count(second));
    }

    @Test
    public void catchUpPlayerSeeksMenusAndLeaves() {
        openEspnDay();
        CatchUpTVPlayerActivity p = play(1);
        long slot = day.get(1).m_dateTopicEnd.getTime() - day.get(1).m_dateTopicStart.getTime();
        idleFor(500);
        assertTrue(text(p.getWindow().getDecorView(), R.id.ID_IJK_TV_DURATION).startsWith("00:00 / "));

        // +-10 s: replay stops at 0
        p.findViewById(R.id.ID_IJK_BTN_FORWARD).performClick();
        // Forward adds 10 000 ms. Two replays then go 10 000 to 0, and then stay at 0 instead of
        // going to -10 000.
        assertEquals(10000, p.player.getCurrentPosition());
        p.findViewById(R.id.ID_IJK_BTN_REPLAY).performClick();
        p.findViewById(R.id.ID_IJK_BTN_REPLAY).performClick();
        assertEquals(0, p.player.getCurrentPosition());

        // the seek bar seeks once, 1 s after the last move, to that percent of the slot
        SeekBar bar = p.findViewById(R.id.ID_IJK_SEEKBAR);
        // Trace: 10 at 0 ms, 50 at 600 ms. At 1200 ms the last move was only 600 ms ago, so the
        // position is still 0. At 1600 ms it seeks once to 50% of the slot, and the 10 is never
        // applied.
        p.onProgressChanged(bar, 10, true);
        idleFor(600);
        p.onProgressChanged(bar, 50, true);
        idleFor(600);
        assertEquals(0, p.player.getCurrentPosition());
        idleFor(400);
        assertEquals(slot / 2, p.player.getCurrentPosition());
        p.onProgressChanged(bar, 100, true);
        idleFor(1000);
        // forward stops at the end
        p.findViewById(R.id.ID_IJK_BTN_FORWARD).performClick();
        assertEquals(slot, p.player.getCurrentPosition());
        // past the slot's end the next programme plays, and the seek bar seeks in it too
        p.player.seekTo(slot + 1000);
        idleFor(500);
        waitReady(p, 2);
        idleFor(500);
        p.onProgressChanged(bar, 50, true);
        idleFor(1000);
        // After the switch, p.duration belongs to the new programme, so 50% is measured against
        // it.
        assertEquals(p.duration / 2, p.player.getCurrentPosition());

        // ESPN: English and Spanish audio, English subtitles
        PopupMenu cc = menu(p.findViewById(R.id.ID_IJK_BTN_CLOSED_CAPTION), "Disable", "English");
        pick(cc, 1);
        assertEquals(View.VISIBLE, p.playerView.getSubtitleView().getVisibility());
        assertEquals("en", p.trackSelector.getParameters().preferredTextLanguage);
        pick(cc, 0);
        assertEquals(View.GONE, p.playerView.getSubtitleView().getVisibility());
        pick(menu(p.findViewById(R.id.ID_IJK_BTN_AUDIO_TRACK), "English", "Español"), 1);
        assertEquals("es", p.trackSelector.getParameters().preferredAudioLanguage);
        // the other choices stay
        assertEquals("en", p.trackSelector.getParameters().preferredTextLanguage);
        // The audio change keeps the lowest-bitrate setting as well.
        assertTrue(p.trackSelector.getParameters().forceLowestBitrate);

        // double back: a toast first, and the first press expires after 2 s
        int toasts = ShadowToast.shownToastCount();
        p.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        idleFor(2000);
        p.onBackPressed();
        assertFalse(p.isFinishing());
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        p.onBackPressed();
        assertTrue(p.isFinishing());
    }

    @Test
    public void catchUpPlayerFinishesPastEitherEndAndReconnectsAfterAnError() {
        openEspnDay();
        // the progress loop stops with the finished screen, before the system stops it
        ActivityController<CatchUpTVPlayerActivity> first = start(0);
        first.get().findViewById(R.id.ID_IJK_BTN_PREV).performClick();
        assertTrue(first.get().isFinishing());
        idleFor(1000);
        first.pause().stop().destroy();
        ActivityController<CatchUpTVPlayerActivity> last = start(day.size() - 1);
        last.get().findViewById(R.id.ID_IJK_BTN_NEXT).performClick();
        assertTrue(last.get().isFinishing());
        idleFor(1000);
        last.pause().stop().destroy();

        // an unknown stream answers 404: the error path schedules a reconnect 5 s later
        String url = "http://" + server.address() + "/streaming/timeshift.php?username=demo&password=demo123&stream=999&start=2020-01-01:00-00&duration=60";
        Intent intent = new Intent(catchUp, CatchUpTVPlayerActivity.class).putExtra("streamUrl", url).putExtra("catchUpIndex", 0);
        CatchUpTVPlayerActivity p = Robolectric.buildActivity(CatchUpTVPlayerActivity.class, intent).setup().get();
        // The first request is made at once. Four seconds later there is still only one. Polling
        // in 100 ms steps then catches the retry at about five seconds, with the spinner showing.
        idleUntil(() -> count(url) == 1);
        idleFor(4000);
        assertEquals(1, count(url));
        idleUntil(() -> {
            idleFor(100);
            return count(url) == 2;
        });
        assertEquals(View.VISIBLE, p.findViewById(R.id.ID_PROGRESS).getVisibility());
    }
}
