/*
 * Builds an ExoPlayer for `streamUrl`, shows it in `playerView` and ties its life to the activity
 * lifecycle. On API levels above 23 the player is built in `onStart` and released in `onStop`; on
 * older levels this happens in `onResume` and `onPause`, so each build is matched by one release.
 * `releasePlayer` stores the window, position and play state, and the next `initializePlayer`
 * seeks back to them. `progressBar`, `playerView` and `streamUrl` are not assigned here and must
 * be set before a player is built. A player error schedules `reconnectRunnable`, which rebuilds
 * from the default position; pausing or stopping cancels it.
 */
package com.ixrator.main;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;
import com.ixrator.R;
import com.ixrator.utils.AppConstants;
import com.ixrator.utils.Utils;

public class PlayerBaseActivity extends BaseActivity implements View.OnClickListener {
    protected TextView    tvTitle;
    protected PlayerView  playerView;
    protected ProgressBar progressBar;
    protected ImageButton btnPlay;
    protected ImageButton btnReplay;
    protected ImageButton btnForward;
    protected ImageButton btnPrev;
    protected ImageButton btnNext;
    protected ImageButton btnClosedCaption;
    protected ImageButton btnAudioTrack;
    protected DefaultTimeBar exo_progress;
    protected SimpleExoPlayer        player;
    protected DefaultTrackSelector   trackSelector;
    /**
     * Play-when-ready value given to a newly built player. It is seeded from `playWhenReady` in
     * `onCreate` and refreshed from the live player in `releasePlayer`.
     */
    protected boolean                shouldAutoPlay;
    protected BandwidthMeter         bandwidthMeter;
    protected DataSource.Factory     mediaDataSourceFactory;
    protected Timeline.Window window;
    protected boolean                playWhenReady;
    /**
     * Resume point used by `initializePlayer`. `C.INDEX_UNSET` here means prepare from the
     * stream's default position instead of seeking.
     */
    protected int                    currentWindow;
    protected long                   playbackPosition;

    protected Handler  reconnectHandler  = new Handler();
    /**
     * Clears the resume point before rebuilding, so `initializePlayer` skips the seek and prepares
     * with `resetPosition` true.
     */
    protected Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            currentWindow = C.INDEX_UNSET;
            playbackPosition = -1L;

            initializePlayer();
        }
    };


    protected String streamUrl;

    private static final String KEY_WINDOW = "window";
    private static final String KEY_POSITION = "position";
    private static final String KEY_PLAY_WHEN_READY = "play_when_ready";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh start uses window 0 and position 0. That is a real start position, so the first
        // `initializePlayer` seeks to 0.
        if (savedInstanceState == null) {
            playWhenReady = true;
            currentWindow = 0;
            playbackPosition = 0;
        }
        else {
            playWhenReady = savedInstanceState.getBoolean(KEY_PLAY_WHEN_READY);
            currentWindow = savedInstanceState.getInt(KEY_WINDOW);
            playbackPosition = savedInstanceState.getLong(KEY_POSITION);
        }

        shouldAutoPlay = playWhenReady;
        bandwidthMeter = new DefaultBandwidthMeter();
        // The meter is passed as the transfer listener, so it hears every transfer made by sources
        // from this factory. The field is typed as `BandwidthMeter`, which is why the cast is
        // needed.
        mediaDataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "mediaPlayerSample"), (TransferListener) bandwidthMeter);
        window = new Timeline.Window();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player is built only when a URL is set. If the subclass sets `streamUrl` later, it
        // has to call `initializePlayer` itself.
        if (Util.SDK_INT > 23 && streamUrl != null && !streamUrl.isEmpty()) {
            initializePlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Util.SDK_INT <= 23 && streamUrl != null && !streamUrl.isEmpty()) {
            initializePlayer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes any pending reconnect, so the runnable cannot rebuild the player after it has
        // been released.
        reconnectHandler.removeCallbacks(reconnectRunnable);
        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        reconnectHandler.removeCallbacks(reconnectRunnable);
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Reads the live player when there is one. If the player was already released, the values
        // stored by `releasePlayer` are saved instead.
        updateStartPosition();
        outState.putBoolean(KEY_PLAY_WHEN_READY, playWhenReady);
        outState.putInt(KEY_WINDOW, currentWindow);
        outState.putLong(KEY_POSITION, playbackPosition);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        // Clicks from views whose id has no case here are ignored.
        switch (v.getId()) {
            case R.id.btnClosedCaption:
                onCC();
                break;
            case R.id.btnAudioTrack:
                onAudioTrack();
                break;
            case R.id.btnForward:
                onForward();
                break;
            case R.id.btnNext:
                onNext();
                break;
            case R.id.btnPlay:
                onPlay();
                break;
            case R.id.btnPrev:
                onPrev();
                break;
            case R.id.btnReplay:
                onReplay();
                break;
        }
    }

    /**
     * Does not look up `playerView` or `progressBar`; the subclass has to assign them.
     */
    protected void initControl()
    {
        exo_progress = findViewById(R.id.exo_progress);
        btnPlay = findViewById(R.id.btnPlay);
        btnReplay = findViewById(R.id.btnReplay);
        btnForward = findViewById(R.id.btnForward);
        btnPrev = findViewById(R.id.btnPrev);
        btnNext = findViewById(R.id.btnNext);
        btnClosedCaption = findViewById(R.id.btnClosedCaption);
        btnAudioTrack = findViewById(R.id.btnAudioTrack);
        tvTitle = findViewById(R.id.tvTitle);
    }

    /**
     * `initControl` must run first, because every button is dereferenced here.
     */
    protected void setEventListener() {
        btnPlay.setOnClickListener(this);
        btnForward.setOnClickListener(this);
        btnReplay.setOnClickListener(this);
        btnPrev.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        btnClosedCaption.setOnClickListener(this);
        btnAudioTrack.setOnClickListener(this);
    }

    protected void onPlay() {
        // Toggles based on the player's own play-when-ready flag, so a player must exist. Focus is
        // moved to the play button only while it is visible.
        if (player.getPlayWhenReady()) {
            onPauseVideo();
            if (btnPlay.getVisibility() == View.VISIBLE) {
                btnPlay.requestFocus();
            }
        }
        else{
            onPlayVideo();
        }
    }

    protected void onAudioTrack()
    {

    }

    /**
     * Seeks to `min(position + SEEK_OFFSET, duration)`. For example, position 10000 with an offset
     * of 10000 and a duration of 15000 seeks to 15000.
     */
    protected void onForward() {
        long currentPos = player.getCurrentPosition();
        long duration = player.getDuration();

        currentPos = currentPos + AppConstants.SEEK_OFFSET;
        if (currentPos > duration) {
            currentPos = duration;
        }
        player.seekTo(currentPos);
    }

    /**
     * Seeks to `max(position - SEEK_OFFSET, 0)`, so a rewind near the start lands on 0.
     */
    protected void onReplay() {
        long currentPos = player.getCurrentPosition();
        currentPos = currentPos - AppConstants.SEEK_OFFSET;
        if (currentPos < 0) {
            currentPos = 0;
        }
        player.seekTo(currentPos);
    }

    protected void onPrev()
    {

    }

    protected void onNext()
    {

    }

    /**
     * The icon switches to pause even when there is no player.
     */
    protected void onPlayVideo() {
        if (player != null) {
            player.setPlayWhenReady(true);
        }
        btnPlay.setImageResource(R.drawable.player_pause);
    }

    protected void onPauseVideo() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
        btnPlay.setImageResource(R.drawable.player_play);
    }

    /**
     * Only shows or hides the subtitle view; the text track selection is left unchanged.
     */
    protected void onCC() {
        if(playerView.getSubtitleView().getVisibility() == View.VISIBLE) {
            playerView.getSubtitleView().setVisibility(View.GONE);
        }
        else{
            playerView.getSubtitleView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing without a player, so the values from `onCreate` or the last release are kept.
     */
    protected void updateStartPosition() {
        if (player == null) {
            return;
        }
        playbackPosition = player.getCurrentPosition();
        currentWindow = player.getCurrentWindowIndex();
        playWhenReady = player.getPlayWhenReady();
    }

    /**
     * The player, track selector and load control are built only on the first call. Later calls,
     * such as a reconnect, reuse the player and prepare a new media source on it.
     */
    protected void initializePlayer() {
        if (player == null) {
            progressBar.setVisibility(View.GONE);
            AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
            trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

            // `trimOnReset` is true, with 64 KiB allocation segments.
            DefaultAllocator allocator = new DefaultAllocator(
                    true, 65536);

            // Arguments in order: allocator, `minBufferMs` 360000, `maxBufferMs` 600000,
            // `bufferForPlaybackMs` 2500, `bufferForPlaybackAfterRebufferMs` 10000,
            // `targetBufferBytes` -1 (computed from the selected tracks), and
            // `prioritizeTimeOverSizeThresholds` true.
            DefaultLoadControl loadControl = new DefaultLoadControl(allocator, 360000,
                    600000, 2500,
                    10000, -1,
                    true);

            DefaultRenderersFactory defaultRenderersFactory = new DefaultRenderersFactory(this);

            player = ExoPlayerFactory.newSimpleInstance(this, defaultRenderersFactory, trackSelector, loadControl);

            playerView.setPlayer(player);
            playerView.setControllerShowTimeoutMs(3000);

            player.setPlayWhenReady(shouldAutoPlay);
            /* set listener for handle events */
            player.addListener(new PlayerEventListener());
        }
        playerView.setVisibility(View.VISIBLE);
        // The URL is passed through `makeAvaiableUrl` for loading. The format test below still
        // checks the untouched `streamUrl`.
        String strMediaUrl = Utils.makeAvaiableUrl(streamUrl);
        BaseMediaSource videoSource;

        // A `.m3u8` suffix selects HLS; any other URL goes to the extractor source.
        if (streamUrl.endsWith(".m3u8")) {
            videoSource = new HlsMediaSource.Factory(mediaDataSourceFactory)
                    .createMediaSource(Uri.parse(strMediaUrl));
        }
        else
        {
            videoSource = new ExtractorMediaSource.Factory(mediaDataSourceFactory).
                    createMediaSource(Uri.parse(strMediaUrl));
        }

        // After a release, for example window 0 at 42000 ms, the player seeks there and `prepare`
        // keeps that position. After a reconnect the window is `INDEX_UNSET`, so there is no seek
        // and `prepare` resets to the default position.
        boolean haveStartPosition = currentWindow != C.INDEX_UNSET;
        if (haveStartPosition) {
            player.seekTo(currentWindow, playbackPosition);
        }
        player.prepare(videoSource, !haveStartPosition, false);

    }

    /**
     * The state is read before `release`, and `player` is set to null so the next
     * `initializePlayer` builds a new player.
     */
    protected void releasePlayer() {
        if (player != null) {
            updateStartPosition();
            // Carries the user's play or pause choice into the next built player.
            shouldAutoPlay = player.getPlayWhenReady();
            player.release();
            player = null;
            trackSelector = null;
        }
    }

    /**
     * Drives the progress bar and keep-screen-on flag, and starts reconnects on errors.
     */
    protected class PlayerEventListener implements Player.EventListener {

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // The bar appears only while buffering and hides when ready; `IDLE` and `ENDED` leave
            // it as it is.
            if (playbackState == Player.STATE_BUFFERING)
                progressBar.setVisibility(View.VISIBLE);
            if (playbackState == Player.STATE_READY)
                progressBar.setVisibility(View.GONE);
            // The screen is kept on only while playback is wanted and the state is buffering or
            // ready.
            if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED || !playWhenReady) {
                playerView.setKeepScreenOn(false); // Allow screen to turn off again.
            } else {
                // This prevents the screen from getting dim/lock
                playerView.setKeepScreenOn(true);
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            // Connectivity is checked off the main thread. Every view change is posted back with
            // `runOnUiThread`.
            new Thread(() -> {

                int type = Utils.getConnectivityStatus(PlayerBaseActivity.this);
                if (type == Utils.TYPE_NOT_CONNECTED) {
                    runOnUiThread(() -> {
                        // the screen may have stopped and released the player meanwhile
                        if (player != null) player.stop();
                        playerView.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.GONE);
                    });
                }
                else {
                    runOnUiThread(() -> progressBar.setVisibility(View.GONE));
                }
            }).start();
            // Posted at once, without waiting for the connectivity check, so a reconnect follows
            // every error. Several errors post the runnable several times, and `removeCallbacks`
            // in `onPause`/`onStop` drops all of them.
            reconnectHandler.postDelayed(reconnectRunnable, AppConstants.RECONNECT_NEXT_TIME_OUT);
        }
    }
}
