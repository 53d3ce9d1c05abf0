/*
 * Plays video-on-demand titles in VlcPlayerActivity, reached through MoviesTest's movie grid. It
 * checks the play/pause icon, seeking by buttons, the seek bar and media keys, the audio-track
 * popup, and the toast for a stream with no media. playing waits for playback by showing the
 * controller and idling the main looper in 100 ms steps until the controller hides. key and click
 * idle the looper after each action so the displayed time is current. Times are read as "elapsed /
 * 01:30:00".
 */
package com.ixrator.main;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import com.ixrator.AppTestBase;
import com.ixrator.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.ixrator.main.CatchUpTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

public class VlcPlayerTest extends AppTestBase {

    private static VlcPlayerActivity playNightRun() {
        DemandActivity movies = MoviesTest.openMovies();
        ((GridView) movies.findViewById(R.id.grid_demandthumb)).performItemClick(null, 0, 0);
        // startPlayer is given the stream path, title and grid index the player is expected to
        // open with.
        VlcPlayerActivity player = MoviesTest.startPlayer(movies, "/movie/demo/demo123/501.mp4", "Night Run", 0);
        playing(player);
        return player;
    }

    /** Shows the controller with the centre key and waits for Playing, which hides it 1 s later. */
    private static void playing(VlcPlayerActivity player) {
        key(player, KeyEvent.KEYCODE_DPAD_CENTER);
        View controller = player.findViewById(R.id.llController);
        assertEquals(View.VISIBLE, controller.getVisibility());
        idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return controller.getVisibility() == View.GONE;
        });
    }

    private static void key(VlcPlayerActivity player, int code) {
        // onKeyDown is called directly rather than dispatched, so only the activity's own key
        // handling runs.
        player.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int icon(VlcPlayerActivity player) {
        // The play button's state is told by the resource its icon was created from.
        return shadowOf(((ImageButton) player.findViewById(R.id.btnPlay)).getDrawable()).getCreatedFromResId();
    }

    private static void click(VlcPlayerActivity player, int id, String time) {
        player.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A null time skips the check, for clicks that do not move the position.
        if (time != null) assertEquals(time + " / 01:30:00", text(player.getWindow().getDecorView(), R.id.tvDuration));
    }

    @Test
    public void vodPlayerPlaysPausesSeeksAndOffersAudioTracks() {
        VlcPlayerActivity player = playNightRun();
        assertEquals(R.drawable.player_pause, icon(player));
        click(player, R.id.btnPlay, null);
        assertEquals(R.drawable.player_play, icon(player));
        // Pausing leaves the controller on screen; only resuming hides it again, which playing
        // waits for.
        assertEquals(View.VISIBLE, player.findViewById(R.id.llController).getVisibility());
        click(player, R.id.btnPlay, null);
        playing(player);
        assertEquals(R.drawable.player_pause, icon(player));

        click(player, R.id.btnForward, "00:10");
        // From 00:10 one replay lands at 00:00, and a second replay stays clamped at 00:00.
        click(player, R.id.btnReplay, "00:00");
        click(player, R.id.btnReplay, "00:00");
        SeekBar bar = player.findViewById(R.id.vlc_seekbar);
        // Progress 50 of 100 seeks to half of 90 minutes, 45:00, and forward then adds 10 s to
        // give 45:10.
        player.onProgressChanged(bar, 50, true);
        click(player, R.id.btnForward, "45:10");
        // At 100 the position is the end; forward cannot pass 90:00 and the bar stays full.
        player.onProgressChanged(bar, 100, true);
        click(player, R.id.btnForward, "90:00");
        assertEquals(100, bar.getProgress());

        // the caption button opens no audio menu
        PopupMenu none = ShadowPopupMenu.getLatestPopupMenu();
        click(player, R.id.btnClosedCaption, null);
        assertSame(none, ShadowPopupMenu.getLatestPopupMenu());
        // Night Run has English and Spanish audio: VLC's Disable entry is left out
        click(player, R.id.btnAudioTrack, null);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(2, menu.getMenu().size());
        assertEquals("English", menu.getMenu().getItem(0).getTitle().toString());
        assertEquals("Spanish", menu.getMenu().getItem(1).getTitle().toString());
    }

    @Test
    public void vodPlayerMediaKeysSingleAudioAndUnknownStream() {
        VlcPlayerActivity player = playNightRun();
        key(player, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        key(player, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        key(player, KeyEvent.KEYCODE_MEDIA_REWIND);
        // Two fast-forwards and one rewind net a single 10 s step, so the time reads 00:10.
        assertEquals("00:10 / 01:30:00", text(player.getWindow().getDecorView(), R.id.tvDuration));
        key(player, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(R.drawable.player_play, icon(player));
        key(player, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        playing(player);
        assertEquals(R.drawable.player_pause, icon(player));
        // the pause key pauses, so the play key plays again
        key(player, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals(R.drawable.player_play, icon(player));
        key(player, KeyEvent.KEYCODE_MEDIA_PLAY);
        playing(player);

        // Deep Harbor has one audio language: no menu
        MoviesTest.step(player, R.id.btnNext, "/movie/demo/demo123/502.mkv", "Deep Harbor");
        playing(player);
        PopupMenu before = ShadowPopupMenu.getLatestPopupMenu();
        click(player, R.id.btnAudioTrack, null);
        assertSame(before, ShadowPopupMenu.getLatestPopupMenu());

        Intent unknown = new Intent(player, VlcPlayerActivity.class)
                .putExtra("streamUrl", "http://" + server.address() + "/movie/demo/demo123/999.mp4");
        // A fresh player on a stream id the server does not know must end with the no-media toast;
        // idleUntil waits for it to appear.
        Robolectric.buildActivity(VlcPlayerActivity.class, unknown).setup();
        idleUntil(() -> "There is no found real media.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
