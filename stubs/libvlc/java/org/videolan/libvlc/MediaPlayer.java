// Stand-in for LibVLC, for running under Robolectric. play() requests the media's URL (HTTP GET on
// a background thread) and reports Buffering, then Playing - or EncounteredError on a non-200
// answer or IO failure - to the listener on the main thread; pause and stop report Paused and
// Stopped. It decodes and draws nothing: time is what the app set, length and audio tracks come
// from the playlist (#EXTINF, #EXT-X-MEDIA). After release nothing is reported.
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.media.MediaPlaylist;

public class MediaPlayer {
    public static class Event {
        public static final int MediaChanged = 1;
        public static final int Opening = 2;
        public static final int Buffering = 3;
        public static final int Playing = 4;
        public static final int Paused = 5;
        public static final int Stopped = 6;
        public static final int EndReached = 7;
        public static final int EncounteredError = 8;
        public static final int TimeChanged = 9;
        public static final int PositionChanged = 10;
        public static final int Vout = 11;
        public static final int ESAdded = 12;
        public static final int ESDeleted = 13;
        public static final int PausableChanged = 14;

        public final int type;

        /**
         * An event carries only its type, with no buffering percent, time or position, which
         * LibVLC's events give through getters such as getBuffering.
         */
        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final IVLCVout vout = new IVLCVout() {
    };
    // Raised by each play and stop; a report goes out only while its number is still the latest.
    private final AtomicInteger actions = new AtomicInteger();
    private EventListener listener;
    private Uri uri;
    private boolean playing;
    private boolean paused;
    private boolean released;
    private long time;
    private long length = -1;
    private TrackDescription[] audioTracks = new TrackDescription[0];

    public MediaPlayer(LibVLC libVLC) {
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setMedia(Media media) {
        uri = media.uri;
        length = -1;
        audioTracks = new TrackDescription[0];
    }

    public void play() {
        if (playing) {
            return;
        }
        int action = actions.incrementAndGet();
        String url = uri.toString();
        report(action, Event.Buffering, null);
        new Thread(() -> {
            try {
                MediaPlaylist playlist = MediaPlaylist.fetch(url);
                // VLC lists a "Disable" entry first, then the audio tracks with ids from 1.
                List<TrackDescription> tracks = new ArrayList<>();
                tracks.add(new TrackDescription(-1, "Disable"));
                for (String[] track : playlist.tracks) {
                    if ("AUDIO".equals(track[0])) {
                        tracks.add(new TrackDescription(tracks.size(), track[2]));
                    }
                }
                report(action, Event.Playing, () -> {
                    length = playlist.durationMs;
                    audioTracks = tracks.toArray(new TrackDescription[0]);
                    playing = true;
                    paused = false;
                });
            } catch (IOException e) {
                report(action, Event.EncounteredError, null);
            }
        }).start();
    }

    public void pause() {
        if (!playing) {
            return;
        }
        playing = false;
        paused = true;
        report(actions.get(), Event.Paused, null);
    }

    /** Drops a pending play; reports Stopped only when it was playing or paused. */
    public void stop() {
        int action = actions.incrementAndGet();
        if (!playing && !paused) {
            return;
        }
        playing = false;
        paused = false;
        report(action, Event.Stopped, null);
    }

    public void release() {
        released = true;
        playing = false;
        paused = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /** Sum of the playlist's #EXTINF in ms once loaded, -1 before. */
    public long getLength() {
        return length;
    }

    public float getPosition() {
        // The position comes from the time the app set, not from playback as in LibVLC. For
        // example, setTime(30000) on a 120000 ms playlist gives 0.25, and a time past the length
        // gives more than 1.
        return length > 0 ? (float) time / length : -1;
    }

    public int getAudioTracksCount() {
        return audioTracks.length;
    }

    public TrackDescription[] getAudioTracks() {
        return audioTracks;
    }

    /** No audio is decoded, so there is nothing to switch. */
    public void setAudioTrack(int index) {
    }

    /** Nothing is decoded, so no video track is known. */
    public Media.VideoTrack getCurrentVideoTrack() {
        return null;
    }

    /** Nothing is drawn, so there is nothing to scale. */
    public void setScale(float scale) {
    }

    public void setAspectRatio(String aspect) {
    }

    // Runs update and tells the listener on the main thread, unless released or a later play or
    // stop came first.
    private void report(int action, int type, Runnable update) {
        mainHandler.post(() -> {
            if (released || actions.get() != action) {
                return;
            }
            if (update != null) {
                update.run();
            }
            if (listener != null) {
                listener.onEvent(new Event(type));
            }
        });
    }
}
