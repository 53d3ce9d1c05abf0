// Stand-in for ExoPlayer 2, for running under Robolectric. prepare() requests the source's URL
// (HTTP GET on a background thread) and reports, on the main thread, buffering at once, then the
// playlist's audio/subtitle tracks and ready - or an error on a non-200 answer or IO failure.
// It decodes and draws nothing: position and play state are what the app set.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.media.MediaPlaylist;

public class SimpleExoPlayer implements Player {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new ArrayList<>();
    // Raised by prepare, stop and release (stop may come from any thread); a load reports only
    // while its number is still the latest.
    private final AtomicInteger loads = new AtomicInteger();
    private boolean playWhenReady;
    private int windowIndex;
    private long positionMs;
    private long durationMs = C.TIME_UNSET;

    SimpleExoPlayer() {
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        // This value is only stored, so no listener hears of it, whereas ExoPlayer calls
        // onPlayerStateChanged with the new value when it changes.
        this.playWhenReady = playWhenReady;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void seekTo(long positionMs) {
        this.positionMs = positionMs;
    }

    /** A negative window is an illegal seek position, as for the real player. */
    public void seekTo(int windowIndex, long positionMs) {
        if (windowIndex < 0) {
            throw new IllegalStateException("Illegal seek position: window " + windowIndex);
        }
        this.windowIndex = windowIndex;
        this.positionMs = positionMs;
    }

    public long getCurrentPosition() {
        return positionMs;
    }

    public int getCurrentWindowIndex() {
        return windowIndex;
    }

    /** Sum of the playlist's #EXTINF in ms once ready, C.TIME_UNSET before. */
    public long getDuration() {
        return durationMs;
    }

    public void prepare(BaseMediaSource mediaSource) {
        prepare(mediaSource, true, true);
    }

    /** resetState changes nothing here: each prepare starts from a fresh playlist anyway. */
    public void prepare(BaseMediaSource mediaSource, boolean resetPosition, boolean resetState) {
        if (resetPosition) {
            windowIndex = 0;
            positionMs = 0;
        }
        durationMs = C.TIME_UNSET;
        int load = loads.incrementAndGet();
        String url = mediaSource.uri.toString();
        report(load, () -> {
            for (EventListener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, STATE_BUFFERING);
            }
        });
        new Thread(() -> {
            try {
                MediaPlaylist playlist = MediaPlaylist.fetch(url);
                List<TrackGroup> groups = new ArrayList<>();
                for (String[] track : playlist.tracks) {
                    if ("AUDIO".equals(track[0])) {
                        groups.add(new TrackGroup(new Format("audio/mp4a-latm", track[1])));
                    } else if ("SUBTITLES".equals(track[0])) {
                        // A SUBTITLES rendition gets CEA-608 here, but ExoPlayer's HLS parser
                        // gives SUBTITLES renditions WebVTT and keeps CEA-608 for CLOSED-CAPTIONS.
                        groups.add(new TrackGroup(new Format("application/cea-608", track[1])));
                    }
                }
                TrackGroupArray trackGroups = new TrackGroupArray(groups.toArray(new TrackGroup[0]));
                report(load, () -> {
                    durationMs = playlist.durationMs;
                    for (EventListener listener : listeners) {
                        listener.onTracksChanged(trackGroups, new TrackSelectionArray());
                        listener.onPlayerStateChanged(playWhenReady, STATE_READY);
                    }
                });
            } catch (IOException e) {
                report(load, () -> {
                    for (EventListener listener : listeners) {
                        listener.onPlayerError(new ExoPlaybackException(e));
                    }
                });
            }
        }).start();
    }

    /** Drops the pending load: nothing more is reported until the next prepare. */
    public void stop() {
        // No STATE_IDLE is reported, unlike ExoPlayer, whose stop moves the player to the idle
        // state and tells its listeners.
        loads.incrementAndGet();
    }

    public void release() {
        stop();
    }

    // Runs the report on the main thread unless a later prepare, stop or release came first.
    private void report(int load, Runnable report) {
        mainHandler.post(() -> {
            if (loads.get() == load) {
                report.run();
            }
        });
    }
}
