/*
 * Plays one catch-up TV programme at a time with ExoPlayer, stepping through the shared
 * AppConstants.currentCatchUpList by currentIndex. onCreate reads the stream URL and index from
 * the intent and binds the views. The lifecycle callbacks then create the player through
 * initializePlayer and tear it down through releasePlayer, keeping window, position and play state
 * in fields between the two. A 500 ms progress loop shows the time text and seek bar against the
 * programme length taken from its start and end dates, and moves to the next programme once
 * playback passes that length. Seek-bar drags are debounced through a delayed SeekRunnable, track
 * menus are built from languages gathered in onTracksChanged, and player errors schedule a full
 * re-initialisation after a delay.
 */
package com.ixrator.main;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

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
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;
import com.ixrator.R;
import com.ixrator.utils.AppConstants;
import com.ixrator.utils.Utils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public class CatchUpTVPlayerActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Audio languages read from the current stream's track groups; onTracksChanged fills it only
     * while it is empty, and onAudioTrack shows a menu only when it holds more than one entry.
     */
    private ArrayList<String> audioTrackList = new ArrayList<>();
    /**
     * Subtitle languages, rebuilt by onTracksChanged with the disable string as its first entry,
     * so the menu in onCC appears only when at least one real language was found.
     */
    private ArrayList<String> subTitleTrackList = new ArrayList<>();

    /**
     * Position of the playing programme in AppConstants.currentCatchUpList; it stays -1 unless the
     * intent carries catchUpIndex, and it is read by the progress loop, initializePlayer, onPrev
     * and onNext.
     */
    int currentIndex = -1;

    private LinearLayout llController;

    protected TextView tvTitle;
    protected TextView tvDuration;

    protected SeekBar seekBar;

    protected ImageButton btnPlay;
    protected ImageButton btnReplay;
    protected ImageButton btnForward;

    protected ImageButton btnPrev;
    protected ImageButton btnNext;

    protected ImageButton btnClosedCaption;
    protected ImageButton btnAudioTrack;

    private ProgressBar progressBar;

    protected Handler reconnectHandler = new Handler();
    /**
     * Setting currentWindow to C.INDEX_UNSET makes initializePlayer skip its seekTo, so the stream
     * is prepared again from its default position; onPlayerError posts this and releasePlayer
     * cancels it.
     */
    protected Runnable reconnectRunnable = new Runnable() {
        public void run() {
            currentWindow = C.INDEX_UNSET;
            playbackPosition = -1L;

            initializePlayer();
        }
    };

    protected Handler progressHandler = new Handler();
    /**
     * Repeats every 500 ms to refresh the time text and seek bar, and to advance to the next
     * programme when its scheduled length has been played.
     */
    protected Runnable progressRunnable = new Runnable() {
        public void run() {

            // Returning here without reposting ends the loop until the player reaches STATE_READY
            // again.
            if (AppConstants.currentCatchUpItem == null || AppConstants.currentCatchUpList.size() == 0)
                return;

            if (player != null) {
                // The programme length in ms comes from its scheduled dates, not from the player;
                // a 20:00 to 21:30 slot gives 5,400,000.
                duration = AppConstants.currentCatchUpList.get(currentIndex).m_dateTopicEnd.getTime() - AppConstants.currentCatchUpList.get(currentIndex).m_dateTopicStart.getTime();
                // onNext releases this player and builds the next one, so the loop returns without
                // reposting and is restarted by the next STATE_READY event.
                if (player.getCurrentPosition() > duration) {
                    onNext();
                    return;
                } else {
                    // format the duration to human readable format
                    long currentPosition = player.getCurrentPosition();

                    int position_hour, position_minute, position_second, duration_hour, duration_minute, duration_second;

                    // Example: a position of 3,725,000 ms gives hour 1, minute (3,725,000 −
                    // 3,600,000) / 60,000 = 2 and second 3,725 % 60 = 5, shown as "01:02:05 / ".
                    position_hour = (int) (currentPosition / (60 * 60 * 1000));
                    position_minute = (int) ((currentPosition - position_hour * 60 * 60 * 1000) / (60 * 1000));
                    position_second = (int) (currentPosition / 1000 % 60);

                    duration_hour = (int) (duration / (60 * 60 * 1000));
                    duration_minute = (int) ((duration - duration_hour * 60 * 60 * 1000) / (60 * 1000));
                    duration_second = (int) (duration / 1000 % 60);

                    String timeFormatStr = "";
                    // The hour field is dropped when zero, so 125,000 ms shows as "02:05 / ".
                    if (position_hour > 0)
                        timeFormatStr = String.format("%02d:%02d:%02d / ", position_hour, position_minute, position_second);
                    else
                        timeFormatStr = String.format("%02d:%02d / ", position_minute, position_second);

                    if (duration_hour > 0)
                        timeFormatStr += String.format("%02d:%02d:%02d", duration_hour, duration_minute, duration_second);
                    else
                        timeFormatStr += String.format("%02d:%02d", duration_minute, duration_second);
                    tvDuration.setText(timeFormatStr);

                    if (seekBar != null)
                        seekBar.setProgress((int) (player.getCurrentPosition() * 100 / duration));
                }
            }
            // Also reached while the player is null, so the loop keeps polling until a player
            // exists or one of the early returns stops it.
            progressHandler.postDelayed(this, 500);
        }
    };

    /**
     * Main-thread handler that SeekRunnable uses to hide the progress spinner.
     */
    private final Handler mHandler = new Handler();

    // exo player

    protected DataSource.Factory mediaDataSourceFactory;
    protected SimpleExoPlayer player;
    protected Timeline.Window window;
    protected DefaultTrackSelector trackSelector;

    protected BandwidthMeter bandwidthMeter;

    protected PlayerView playerView;

    private FrameLayout mVideoSurfaceFrame = null;

    /**
     * Bundle keys for the state saved in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_WINDOW = "window";
    private static final String KEY_POSITION = "position";
    private static final String KEY_PLAY_WHEN_READY = "play_when_ready";

    /**
     * Window to seek to in initializePlayer; C.INDEX_UNSET means play from the stream's default
     * position.
     */
    protected int currentWindow;
    protected boolean playWhenReady;
    /**
     * Set to -1 together with an unset window when a programme is to start fresh.
     */
    protected long playbackPosition;

    /**
     * Applied as playWhenReady only when a new player is created; releasePlayer copies the old
     * player's value here so a paused programme stays paused after a restart.
     */
    protected boolean shouldAutoPlay;

    private String streamUrl;

    /**
     * Set by the first back press and cleared 2000 ms later; a second press in that time closes
     * the activity.
     */
    private boolean doubleBackToExitPressedOnce = false;

    /**
     * Scheduled programme length in ms, written by the progress loop and read by SeekRunnable; it
     * is zero until the loop's first tick, so SeekRunnable does not seek before then.
     */
    long duration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // catchup tv layout
        setContentView(R.layout.activity_catchup_tv_player);

        // keep the screen on during playback
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A fresh start plays from window 0, position 0; a recreated activity resumes the saved
        // window, position and play state.
        if (savedInstanceState == null) {
            playWhenReady = true;
            currentWindow = 0;
            playbackPosition = 0L;
        } else {
            playWhenReady = savedInstanceState.getBoolean(KEY_PLAY_WHEN_READY);
            currentWindow = savedInstanceState.getInt(KEY_WINDOW);
            playbackPosition = savedInstanceState.getLong(KEY_POSITION);
        }

        shouldAutoPlay = playWhenReady;

        bandwidthMeter = new DefaultBandwidthMeter();
        // The bandwidth meter is cast to TransferListener and passed in so it observes the
        // transfers made by these data sources.
        mediaDataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "mediaPlayerSample"), (TransferListener) bandwidthMeter);
        window = new Timeline.Window();

        // get url from intent
        streamUrl = "";
        // Without this extra streamUrl stays empty, and onStart and onResume then never create the
        // player.
        if (getIntent().hasExtra("streamUrl"))
            streamUrl = getIntent().getStringExtra("streamUrl");
        // Without this extra currentIndex stays -1.
        if (getIntent().hasExtra("catchUpIndex"))
            currentIndex = getIntent().getIntExtra("catchUpIndex", 0);
        // initControl must run first because setEventListener dereferences the views it binds.
        initControl();

        setEventListener();
    }

    @Override
    public void onBackPressed() {
        // A second press inside the 2 s window, or any press when no player exists, goes straight
        // to the default back handling.
        if (doubleBackToExitPressedOnce || player == null) {
            doubleBackToExitPressedOnce = true;
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, getString(R.string.exit_back), Toast.LENGTH_SHORT).show();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Above API 23 the player lives from onStart to onStop. At 23 and below it lives from
        // onResume to onPause. Each init/release pair must use matching conditions.
        if (Build.VERSION.SDK_INT > 23) {
            if (streamUrl != null && !streamUrl.isEmpty())
                initializePlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT <= 23) {
            if (streamUrl != null && !streamUrl.isEmpty())
                initializePlayer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT <= 23) {
            releasePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Build.VERSION.SDK_INT > 23) {
            releasePlayer();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Copies the live player's state first; if the player was already released, the fields
        // still hold what releasePlayer captured.
        updateStartPosition();
        outState.putBoolean(KEY_PLAY_WHEN_READY, playWhenReady);
        outState.putInt(KEY_WINDOW, currentWindow);
        outState.putLong(KEY_POSITION, playbackPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        // Dispatches the control buttons by view id; other ids are ignored.
        int id = v.getId();
        if (id == R.id.ID_IJK_BTN_AUDIO_TRACK) {
            onAudioTrack();
        } else if (id == R.id.ID_IJK_BTN_CLOSED_CAPTION) {
            onCC();
        } else if (id == R.id.ID_IJK_BTN_FORWARD) {
            onForward();
        } else if (id == R.id.ID_IJK_BTN_NEXT) {
            onNext();
        } else if (id == R.id.ID_IJK_BTN_PLAY) {
            onPlay();
        } else if (id == R.id.ID_IJK_BTN_PREV) {
            onPrev();
        } else if (id == R.id.ID_IJK_BTN_REPLAY) {
            onReplay();
        }
    }

    /**
     * Copies the player's position, window and play state into fields so the next initializePlayer
     * resumes there; does nothing without a player.
     */
    protected void updateStartPosition() {
        if (player == null)
            return;
        playbackPosition = player.getCurrentPosition();
        currentWindow = player.getCurrentWindowIndex();
        playWhenReady = player.getPlayWhenReady();
    }

    /**
     * Binds every view this activity uses; each lookup must find its id in
     * activity_catchup_tv_player.
     */
    private void initControl() {
        llController = findViewById(R.id.ID_LL_CONTROLLER);

        seekBar = findViewById(R.id.ID_IJK_SEEKBAR);

        btnPlay = findViewById(R.id.ID_IJK_BTN_PLAY);
        btnReplay = findViewById(R.id.ID_IJK_BTN_REPLAY);
        btnForward = findViewById(R.id.ID_IJK_BTN_FORWARD);

        btnPrev = findViewById(R.id.ID_IJK_BTN_PREV);
        btnNext = findViewById(R.id.ID_IJK_BTN_NEXT);

        btnClosedCaption = findViewById(R.id.ID_IJK_BTN_CLOSED_CAPTION);
        btnAudioTrack = findViewById(R.id.ID_IJK_BTN_AUDIO_TRACK);

        tvTitle = findViewById(R.id.ID_IJK_TV_TITLE);
        tvDuration = findViewById(R.id.ID_IJK_TV_DURATION);

        progressBar = findViewById(R.id.ID_PROGRESS);
        playerView = findViewById(R.id.ID_EXO_PLAYER_VIEW);
        mVideoSurfaceFrame = findViewById(R.id.ID_FL_VIDEO_SURFACE);
    }

    private void setEventListener() {
        // Handles remote and media keys delivered to the video frame.
        mVideoSurfaceFrame.setOnKeyListener((v, keyCode, event) -> {
            // Returning false without a player leaves the key to the default handling.
            if (player == null)
                return false;

            Log.e("onkeyDown", "passed");
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_STOP:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    // Key-down and repeat events are consumed but ignored, so each action fires
                    // once, on key up.
                    if (event.getAction() != KeyEvent.ACTION_UP)
                        return true;
                    onPlay();
                    break;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    if (event.getAction() != KeyEvent.ACTION_UP)
                        return true;
                    onForward();
                    break;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    if (event.getAction() != KeyEvent.ACTION_UP)
                        return true;
                    onReplay();
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    if (event.getAction() != KeyEvent.ACTION_UP)
                        return true;
                    // The first centre press shows the controller for 10 s and focuses the seek
                    // bar; a centre press while it is visible skips 10 s forward instead.
                    if (player != null && llController.getVisibility() != View.VISIBLE) {
                        llController.setVisibility(View.VISIBLE);

                        // Each show posts its own hide, which runs 10,000 ms later.
                        new Handler().postDelayed(() -> {
                            llController.setVisibility(View.GONE);
                        }, 10 * 1000);

                        seekBar.requestFocus();
                    } else {
                        onForward();
                    }
                    break;
                // Returning false passes other keys, such as D-pad navigation, on to the default
                // handling.
                default:
                    return false;
            }
            return true;
        });
        // The activity itself handles the seek bar and all control buttons.
        seekBar.setOnSeekBarChangeListener(this);

        btnPlay.setOnClickListener(this);
        btnForward.setOnClickListener(this);
        btnReplay.setOnClickListener(this);
        btnPrev.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        btnClosedCaption.setOnClickListener(this);
        btnAudioTrack.setOnClickListener(this);
    }

    /**
     * Builds a player only when none exists, then prepares a new media source for streamUrl
     * whenever it is non-empty; reconnect, onPrev and onNext reuse this path.
     */
    private void initializePlayer() {
        // Needs currentIndex to be a valid index into AppConstants.currentCatchUpList.
        if (tvTitle != null) {
            // show program title
            tvTitle.setText(AppConstants.currentCatchUpList.get(currentIndex).m_sTitle);
        }

        Log.e("Stream URL : ", streamUrl);
        playerView.setVisibility(View.VISIBLE);

        if (player == null) {
            // init track selector
            trackSelector = new DefaultTrackSelector();
            // Forces the track selector to pick the lowest-bitrate variant.
            DefaultTrackSelector.Parameters lastParameter = trackSelector.getParameters().buildUpon().setForceLowestBitrate(true).build();
            trackSelector.setParameters(lastParameter);

            // create dynamic load control
            DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setBufferDurationsMs(15000, 50000, 2500, 5000).createDefaultLoadControl();

            player = ExoPlayerFactory.newSimpleInstance(this, new DefaultRenderersFactory(this), trackSelector, loadControl);

            player.addListener(new PlayerEventListener());
            playerView.setPlayer(player);

            // ExoPlayer's own controller is turned off; the activity's llController and buttons
            // are used instead.
            playerView.hideController();
            playerView.setUseController(false);
            playerView.setControllerShowTimeoutMs(5 * 1000);

            // Applied only at creation, so a player reused after an error keeps its current play
            // state.
            player.setPlayWhenReady(shouldAutoPlay);
        }

        if (streamUrl != null && !streamUrl.isEmpty()) {
            BaseMediaSource mediaSource;

            // content url
            if (streamUrl.endsWith(".m3u8")) {
                mediaSource = new HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(Uri.parse(Utils.makeAvaiableUrl(streamUrl)));
            } else {
                mediaSource = new ExtractorMediaSource.Factory(mediaDataSourceFactory)
                        .createMediaSource(Uri.parse(Utils.makeAvaiableUrl(streamUrl)));
            }

            // Example: a restored window 0 with position 120,000 seeks to 2 minutes, while an
            // unset window after onPrev, onNext or a reconnect skips the seek.
            boolean haveStartPosition = currentWindow != C.INDEX_UNSET;
            if (haveStartPosition) {
                player.seekTo(currentWindow, playbackPosition);
            }

            // start player
            player.prepare(mediaSource, false, false);
        }
    }

    /**
     * Cancels the progress, reconnect and pending seek callbacks first so none of them runs
     * against a released player, then saves state and disposes the player.
     */
    private void releasePlayer() {
        progressHandler.removeCallbacks(progressRunnable);
        reconnectHandler.removeCallbacks(reconnectRunnable);
        seekHandler.removeCallbacks(seekRunnable);

        updateStartPosition();
        if (player == null)
            return;

        // Keeps a paused programme paused when a new player is created.
        shouldAutoPlay = player.getPlayWhenReady();
        // the next player's tracks fill the lists again
        audioTrackList.clear();

        // Setting player to null is what makes the next initializePlayer build a fresh instance.
        player.stop();
        player.release();
        player = null;
        trackSelector = null;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Handler that delays a user seek by 1 s so rapid seek-bar moves collapse into one seekTo.
     */
    private Handler seekHandler = new Handler();
    private SeekRunnable seekRunnable = new SeekRunnable();

    /**
     * Turns the seek bar's 0–100 value back into ms; progress 25 of a 5,400,000 ms programme seeks
     * to 1,350,000.
     */
    public class SeekRunnable implements Runnable {
        private int progress = 0;

        @Override
        public void run() {
            if (player != null && duration > 0)
                player.seekTo(player.getCurrentWindowIndex(), (duration * progress) / 100);
            // Restarts the progress loop that onProgressChanged cancelled.
            progressHandler.post(progressRunnable);

            // hide progress
            mHandler.post(() -> progressBar.setVisibility(View.GONE));
        }

        /**
         * Written on each user drag; only the value present when run fires is used.
         */
        void setProgress(int progress) {
            this.progress = progress;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user changes are handled, so the loop's own setProgress calls do not trigger seeks.
        if (fromUser) {
            // Each move cancels the pending seek and pauses the progress loop; only the value
            // still set 1 s after the last move is applied.
            seekHandler.removeCallbacks(seekRunnable);
            progressHandler.removeCallbacks(progressRunnable);

            seekRunnable.setProgress(progress);
            seekHandler.postDelayed(seekRunnable, 1000);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Toggles on getPlayWhenReady; with no player it falls through to onPlayVideo, which then only
     * swaps the icon.
     */
    protected void onPlay() {
        if (player != null && player.getPlayWhenReady()) {   // currently playing
            onPauseVideo();
            if (btnPlay.getVisibility() == View.VISIBLE)
                btnPlay.requestFocus();
        } else {
            onPlayVideo();
        }
    }

    /**
     * Skips 10 s forward, clamped to the player's own media duration, which here shadows the
     * programme-length field.
     */
    protected void onForward() {
        long currentTime = player.getCurrentPosition();
        long duration = player.getDuration();

        currentTime += 10 * 1000;
        if (currentTime > duration) {
            currentTime = duration;
        }

        player.seekTo(currentTime);
    }

    /**
     * Skips 10 s back, clamped to the stream start.
     */
    protected void onReplay() {
        long currentTime = player.getCurrentPosition();

        currentTime -= 10 * 1000;
        if (currentTime < 0)
            currentTime = 0;

        player.seekTo(currentTime);
    }

    /**
     * Steps to the previous programme; leaving the list's range closes the activity.
     */
    protected void onPrev() {
        currentIndex -= 1;
        if (AppConstants.currentCatchUpList == null || currentIndex < 0 || AppConstants.currentCatchUpList.size() <= currentIndex) {
            // the progress loop would read the list at the index that left it
            progressHandler.removeCallbacks(progressRunnable);
            finish();
        } else {
            // The old player is released before the new URL is set so initializePlayer builds a
            // fresh one.
            releasePlayer();

            // Unset start position so the new programme plays from its default position.
            currentWindow = C.INDEX_UNSET;
            playbackPosition = -1L;

            seekBar.setProgress(0);
            tvTitle.setText("");
            tvDuration.setText("");

            // The URL is built from the current channel's stream id and the selected programme's
            // start and end dates.
            streamUrl = Utils.makeCatchUpTVURL(this, AppConstants.currentCatchUpItem.m_sStreamID, AppConstants.currentCatchUpList.get(currentIndex).m_dateTopicStart, AppConstants.currentCatchUpList.get(currentIndex).m_dateTopicEnd);
            initializePlayer();
        }
    }

    /**
     * Starts playback and shows the pause icon.
     */
    protected void onPlayVideo() {
        if (player != null)
            player.setPlayWhenReady(true);

        // play button selected
        btnPlay.setImageResource(R.drawable.player_pause);
    }

    /**
     * Pauses playback and shows the play icon.
     */
    protected void onPauseVideo() {
        if (player != null)
            player.setPlayWhenReady(false);

        // pause button selected
        btnPlay.setImageResource(R.drawable.player_play);
    }

    /**
     * Steps to the next programme, as onPrev does backwards; the progress loop also calls it once
     * a programme's scheduled length has been played.
     */
    protected void onNext() {
        currentIndex += 1;
        if (AppConstants.currentCatchUpList == null || currentIndex < 0 || AppConstants.currentCatchUpList.size() <= currentIndex) {
            progressHandler.removeCallbacks(progressRunnable);
            finish();
        } else {
            releasePlayer();

            currentWindow = C.INDEX_UNSET;
            playbackPosition = -1L;

            seekBar.setProgress(0);
            tvTitle.setText("");
            tvDuration.setText("");

            streamUrl = Utils.makeCatchUpTVURL(this, AppConstants.currentCatchUpItem.m_sStreamID, AppConstants.currentCatchUpList.get(currentIndex).m_dateTopicStart, AppConstants.currentCatchUpList.get(currentIndex).m_dateTopicEnd);
            initializePlayer();
        }
    }

    /**
     * Shows a subtitle menu only when a real language exists besides the disable entry.
     */
    protected void onCC() {
        if (subTitleTrackList.size() > 1) {
            ContextThemeWrapper wrapper = new ContextThemeWrapper(this, R.style.PopupMenuStyle);
            PopupMenu popupMenu = new PopupMenu(wrapper, btnClosedCaption);
            for (String lang : subTitleTrackList) {
                if (lang == null || lang.isEmpty())
                    continue;

                if (lang.equals(getString(R.string.disable))) {
                    popupMenu.getMenu().add(getString(R.string.disable));
                } else {
                    // Each language code is shown in its own language with a capital first letter,
                    // for example "de" as "Deutsch".
                    Locale loc = new Locale(lang);
                    String menuTitle = loc.getDisplayLanguage(loc);
                    menuTitle = menuTitle.substring(0, 1).toUpperCase() + menuTitle.substring(1);

                    popupMenu.getMenu().add(menuTitle);
                }
            }
            // Maps the clicked title back by recomputing each label in list order; the first match
            // wins.
            popupMenu.setOnMenuItemClickListener((item) -> {
                // No selector means the player was released, so the click is ignored.
                if (trackSelector == null)
                    return true;

                for (String lang : subTitleTrackList) {
                    if (lang == null || lang.isEmpty())
                        continue;

                    if (lang.equals(getString(R.string.disable))) {
                        if (item.getTitle().toString().equals(getString(R.string.disable))) {
                            // Disabling only hides the subtitle view; the selected text track is
                            // left unchanged.
                            playerView.getSubtitleView().setVisibility(View.GONE);
                            return true;
                        }
                    } else {
                        Locale loc = new Locale(lang);
                        String menuTitle = loc.getDisplayLanguage(loc);
                        menuTitle = menuTitle.substring(0, 1).toUpperCase() + menuTitle.substring(1);

                        if (menuTitle.equals(item.getTitle().toString())) {
                            // Asks the selector to prefer this text language and makes subtitles
                            // visible again.
                            trackSelector.setParameters(trackSelector.buildUponParameters().setPreferredTextLanguage(lang));
                            playerView.getSubtitleView().setVisibility(View.VISIBLE);
                            return true;
                        }
                    }
                }

                return true;
            });
            popupMenu.show();
        }
    }

    /**
     * Shows an audio-language menu only when at least two entries exist, labelled as in onCC.
     */
    protected void onAudioTrack() {
        if (audioTrackList.size() > 1) {
            ContextThemeWrapper wrapper = new ContextThemeWrapper(this, R.style.PopupMenuStyle);
            PopupMenu popupMenu = new PopupMenu(wrapper, btnAudioTrack);
            for (String lang : audioTrackList) {
                if (lang == null || lang.isEmpty())
                    continue;

                Locale loc = new Locale(lang);
                String menuTitle = loc.getDisplayLanguage(loc);
                menuTitle = menuTitle.substring(0, 1).toUpperCase() + menuTitle.substring(1);

                popupMenu.getMenu().add(menuTitle);
            }
            popupMenu.setOnMenuItemClickListener((item) -> {
                if (trackSelector == null)
                    return true;

                for (String lang : audioTrackList) {
                    if (lang == null || lang.isEmpty())
                        continue;

                    Locale loc = new Locale(lang);
                    String menuTitle = loc.getDisplayLanguage(loc);
                    menuTitle = menuTitle.substring(0, 1).toUpperCase() + menuTitle.substring(1);

                    if (menuTitle.equals(item.getTitle().toString())) {
                        // Asks the selector to prefer this audio language; the player switches
                        // tracks itself.
                        trackSelector.setParameters(trackSelector.buildUponParameters().setPreferredAudioLanguage(lang));
                        return true;
                    }
                }

                return true;
            });
            popupMenu.show();
        }
    }

    /**
     * Reacts to player state, track and error events for whichever player is current.
     */
    protected class PlayerEventListener implements Player.EventListener {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Buffering shows the spinner; ready hides it and restarts the progress loop.
            if (playbackState == Player.STATE_BUFFERING)
                progressBar.setVisibility(View.VISIBLE);
            else if (playbackState == Player.STATE_READY) {
                progressBar.setVisibility(View.GONE);

                // Removing first keeps a single loop running when READY is reported more than
                // once.
                progressHandler.removeCallbacks(progressRunnable);
                progressHandler.postDelayed(progressRunnable, 500);
            } else if (playbackState == Player.STATE_ENDED || !playWhenReady) {
                // Reached only for idle or ended states, because buffering and ready are handled
                // above: an ended or paused player drops keep-screen-on, while an idle one set to
                // play keeps it.
                playerView.setKeepScreenOn(false);
            } else {
                playerView.setKeepScreenOn(true);
            }
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            // Lists are filled only while the audio list is empty, and the subtitle list is then
            // filled anew. Only the first format of each track group is checked.
            if (audioTrackList.size() == 0) {
                // The subtitle list is rebuilt, with the disable choice placed first.
                subTitleTrackList.clear();
                subTitleTrackList.add(getString(R.string.disable));
                for (int i = 0; i < trackGroups.length; i++) {
                    // Track groups without formats or without a sample MIME type are skipped.
                    if (trackGroups.get(i) != null && trackGroups.get(i).length > 0 && trackGroups.get(i).getFormat(0).sampleMimeType != null) {
                        // Audio languages are added without a duplicate check, while subtitle
                        // languages below are added only once each.
                        if (Objects.requireNonNull(trackGroups.get(i).getFormat(0).sampleMimeType).startsWith("audio") && trackGroups.get(i).getFormat(0).language != null && !Objects.requireNonNull(trackGroups.get(i).getFormat(0).language).isEmpty())
                            audioTrackList.add(trackGroups.get(i).getFormat(0).language);
                        if (Objects.requireNonNull(trackGroups.get(i).getFormat(0).sampleMimeType).startsWith("application") && !subTitleTrackList.contains(trackGroups.get(i).getFormat(0).language) && trackGroups.get(i).getFormat(0).language != null && !Objects.requireNonNull(trackGroups.get(i).getFormat(0).language).isEmpty())
                            subTitleTrackList.add(trackGroups.get(i).getFormat(0).language);
                    }
                }
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            new Thread(() -> {
                if (Utils.getConnectivityStatus(CatchUpTVPlayerActivity.this) != Utils.TYPE_NOT_CONNECTED) {
                    runOnUiThread(() -> progressBar.setVisibility(View.VISIBLE));
                } else {
                    runOnUiThread(() -> {
                        Toast.makeText(CatchUpTVPlayerActivity.this, "Network Connection Error", Toast.LENGTH_SHORT).show();
                        playerView.setVisibility(View.INVISIBLE);
                    });
                    runOnUiThread(() -> progressBar.setVisibility(View.VISIBLE));
                }
            }).start();

            // The reconnect is scheduled on the main thread straight away, whatever the
            // connectivity check finds.
            reconnectHandler.postDelayed(reconnectRunnable, AppConstants.RECONNECT_NEXT_TIME_OUT);
        }
    }
}
