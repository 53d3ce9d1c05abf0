/*
 * Plays one video stream through LibVLC on a full-screen surface, with on-screen and remote-key
 * controls for play/pause, 10-second seeks, a seek bar and stepping through a shared list of
 * episodes or movies. onCreate reads the stream URL, title, list index and saved play state, then
 * finds the views and wires their listeners. initializePlayer builds a fresh LibVLC and
 * MediaPlayer, attaches the surface and starts playback; releasePlayer tears them down again.
 * reloadVideo always runs the two as a pair, so each track change replaces mLibVLC and
 * mMediaPlayer rather than reusing them. Player events arrive through onEvent and drive the
 * spinner, play icon, time label and seek bar, while video layout callbacks store the video
 * geometry and feed updateVideoSurfaces, which sizes the surface.
 */
package com.ixrator.main;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrator.R;
import com.ixrator.utils.AppConstants;
import com.ixrator.utils.Utils;

import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Registers itself as every listener it implements, so clicks, seek bar drags, vout layout changes
 * and player events all land on this one instance and share mMediaPlayer.
 */
public class VlcPlayerActivity extends PlayerBaseActivity implements
        View.OnClickListener,
        IVLCVout.Callback,
        IVLCVout.OnNewVideoLayoutListener,
        MediaPlayer.EventListener,
        SeekBar.OnSeekBarChangeListener {
    private static final String VIDEO_PLAYER_TAG = "VideoPlayerActivity";
    /**
     * Bundle keys read in onCreate to restore whether playback should start and where it stood.
     */
    private static final String KEY_PLAY_WHEN_READY = "play_when_ready";
    private static final String KEY_POSITION = "position";
    /**
     * Milliseconds, the unit of MediaPlayer getTime and setTime, so each forward or rewind jumps
     * 10 seconds.
     */
    private static final int SEEK_OFFSET = 10000;
    private SurfaceView mVideoSurface = null;
    private FrameLayout mVideoSurfaceFrame = null;
    private LibVLC mLibVLC = null;
    private MediaPlayer mMediaPlayer = null;
    private final Handler mHandler = new Handler();
    private View.OnLayoutChangeListener mOnLayoutChangeListener = null;
    /**
     * Video geometry reported by onNewVideoLayout; it stays 0 until the first report, and
     * updateVideoSurfaces treats a zero size as the case where MediaPlayer scaling places the
     * video instead of LayoutParams.
     */
    private int mVideoHeight = 0;
    private int mVideoWidth = 0;
    private int mVideoVisibleHeight = 0;
    private int mVideoVisibleWidth = 0;
    private int mVideoSarNum = 0;
    private int mVideoSarDen = 0;

    //video player views
    private SeekBar vlcSeekbar;
    private LinearLayout llController;
    private TextView tvDuration;

    String videoTitle;
    /**
     * Index into EPISODE_ITEM_ARRAY_LIST when that list has items, otherwise into
     * DEMAND_ITEM_ARRAY_LIST; onPrev and onNext move it and reloadVideo clamps it.
     */
    int playPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vlc_player);
        streamUrl = "";
        if (getIntent().hasExtra("streamUrl")) {
            streamUrl = getIntent().getStringExtra("streamUrl");
        }
        videoTitle = "";
        if (getIntent().hasExtra("videoName")) {
            videoTitle = getIntent().getStringExtra("videoName");
        }
        if (getIntent().hasExtra("videoIndex")) {
            playPosition = getIntent().getIntExtra("videoIndex", 0);
        }

        // A first launch plays from the start; a recreated activity takes both values from the
        // saved state.
        if (savedInstanceState == null) {
            playWhenReady = true;
            playbackPosition = 0;
        } else {
            playWhenReady = savedInstanceState.getBoolean(KEY_PLAY_WHEN_READY);
            playbackPosition = savedInstanceState.getLong(KEY_POSITION);
        }

        // initControls must run first because setEventListener and the focus request use the
        // buttons it looks up.
        initControls();
        setEventListener();
        btnPlay.requestFocus();
    }

    /**
     * Example with 5 items: onNext raises playPosition from 4 to 5, the check sets it back to 4
     * and returns before releasePlayer, so the playing video is untouched. An empty list gives
     * count 0, so any index of 0 or more returns here as well.
     */
    public void reloadVideo() {
        // There is nothing before the first or after the last video of the list: the current one
        // stays.
        int count = AppConstants.EPISODE_ITEM_ARRAY_LIST.size() > 0 ? AppConstants.EPISODE_ITEM_ARRAY_LIST.size() : AppConstants.DEMAND_ITEM_ARRAY_LIST.size();
        if (playPosition < 0 || playPosition >= count) {
            playPosition = playPosition < 0 ? 0 : count - 1;
            return;
        }
        // The old player is released before streamUrl changes, and playbackPosition is reset only
        // after releasePlayer, so the new item always starts at 0.
        releasePlayer();
        playWhenReady = true;
        playbackPosition = 0;

        String userName = Utils.getSharePreferenceValue(VlcPlayerActivity.this,"username", "");
        String password = Utils.getSharePreferenceValue(VlcPlayerActivity.this,"pass", "");
        // Episode URLs take the form host/series/user/password/id.extension, with the host from
        // Utils.serverAddress and the credentials from shared preferences.
        if (AppConstants.EPISODE_ITEM_ARRAY_LIST.size() > 0 && (playPosition > -1 && playPosition < AppConstants.EPISODE_ITEM_ARRAY_LIST.size())) {
            streamUrl = "http://" + Utils.serverAddress("203.0.113.10:8989") + "/series/" + userName +
                    "/" + password +
                    "/" + AppConstants.EPISODE_ITEM_ARRAY_LIST.get(playPosition).id + "." +
                    AppConstants.EPISODE_ITEM_ARRAY_LIST.get(playPosition).container_extension;
            videoTitle = AppConstants.EPISODE_ITEM_ARRAY_LIST.get(playPosition).title;
        } else if (AppConstants.DEMAND_ITEM_ARRAY_LIST.size() > 0 && (playPosition > -1 && playPosition < AppConstants.DEMAND_ITEM_ARRAY_LIST.size())) {
            streamUrl = "http://" + Utils.serverAddress("203.0.113.10:8989") + "/movie/"+userName+
                    "/"+password+
                    "/"+AppConstants.DEMAND_ITEM_ARRAY_LIST.get(playPosition).stream_id +"."+
                    AppConstants.DEMAND_ITEM_ARRAY_LIST.get(playPosition).container_extension;
            videoTitle = AppConstants.DEMAND_ITEM_ARRAY_LIST.get(playPosition).name;
        }

        initializePlayer();
    }

    // Initialize all the views
    private void initControls() {
        mVideoSurface = findViewById(R.id.video_surface);
        mVideoSurfaceFrame = findViewById(R.id.video_surface_frame);

        vlcSeekbar = findViewById(R.id.vlc_seekbar);
        tvDuration = findViewById(R.id.tvDuration);
        llController = findViewById(R.id.llController);

        btnPlay = findViewById(R.id.btnPlay);
        btnReplay = findViewById(R.id.btnReplay);
        btnForward = findViewById(R.id.btnForward);
        btnPrev = findViewById(R.id.btnPrev);
        btnNext = findViewById(R.id.btnNext);
        btnClosedCaption = findViewById(R.id.btnClosedCaption);
        btnAudioTrack = findViewById(R.id.btnAudioTrack);
        tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(videoTitle);
        progressBar = findViewById(R.id.progress_bar);
        // onProgressChanged reads the seek bar progress as a percentage of the media length,
        // matching the position times 100 written by onPositionChanged.
        vlcSeekbar.setOnSeekBarChangeListener(this);
    }

    // Set clicks events
    @Override
    protected void setEventListener() {
        btnPlay.setOnClickListener(this);
        btnForward.setOnClickListener(this);
        btnReplay.setOnClickListener(this);
        btnPrev.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        btnClosedCaption.setOnClickListener(this);
        btnAudioTrack.setOnClickListener(this);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void initializePlayer() {
        // A tap anywhere on the video frame toggles play/pause while btnPlay is enabled; returning
        // false leaves the touch unconsumed.
        mVideoSurfaceFrame.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (btnPlay.isEnabled()) {
                    onPlay();
                }
            }
            return false;
        });

        tvTitle.setText(videoTitle);
        ArrayList<String> options = new ArrayList<>();
        options.add("-vvv"); // verbosity

        // A new LibVLC instance is made on every call; releasePlayer releases it after the player
        // built on it.
        mLibVLC = new LibVLC(this, options);

        mMediaPlayer = new MediaPlayer(mLibVLC);

        final org.videolan.libvlc.IVLCVout vout = mMediaPlayer.getVLCVout();

        // The surface is attached before play so decoded frames have an output; attachViews(this)
        // also makes this activity receive onNewVideoLayout.
        vout.setVideoView(mVideoSurface);
        vout.attachViews(this);

        mMediaPlayer.getVLCVout().addCallback(this);
        mMediaPlayer.setEventListener(this);

        Media media = new Media(mLibVLC, Uri.parse(Utils.makeAvaiableUrl(streamUrl)));
        mMediaPlayer.setMedia(media);
        // LibVLC reference-counts media and setMedia keeps its own reference, so the local one can
        // be released at once.
        media.release();

        // When playWhenReady is false the player is built with its media set but not started.
        if (playWhenReady) mMediaPlayer.play();

        // Created once and kept across reloads until releasePlayer clears it; removing the pending
        // runnable before posting means a burst of layout changes runs updateVideoSurfaces only
        // once.
        if (mOnLayoutChangeListener == null) {
            mOnLayoutChangeListener = new View.OnLayoutChangeListener() {
                private final Runnable mRunnable = () -> updateVideoSurfaces();

                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                        mHandler.removeCallbacks(mRunnable);
                        mHandler.post(mRunnable);
                    }
                }
            };
        }
        // Added on every initializePlayer call, which is why releasePlayer removes and nulls it
        // each time.
        mVideoSurfaceFrame.addOnLayoutChangeListener(mOnLayoutChangeListener);
    }

    @Override
    protected void releasePlayer() {
        // updateStartPosition runs first, before the player is stopped or released.
        updateStartPosition();
        if (mOnLayoutChangeListener != null) {
            mVideoSurfaceFrame.removeOnLayoutChangeListener(mOnLayoutChangeListener);
            mOnLayoutChangeListener = null;
        }
        // Teardown order: stop, detach the surface and callback, release the player, and release
        // LibVLC last because the player was created from it.
        mMediaPlayer.stop();
        mMediaPlayer.getVLCVout().detachViews();
        mMediaPlayer.getVLCVout().removeCallback(this);
        mMediaPlayer.release();
        mLibVLC.release();
    }

    // On click event
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnPlay:
                onPlay();
                break;
            case R.id.btnForward:
                onForward();
                break;
            case R.id.btnReplay:
                onReplay();
                break;
            case R.id.btnPrev:
                onPrev();
                break;
            case R.id.btnNext:
                onNext();
                break;
            case R.id.btnClosedCaption:
                onCC();
                break;
            case R.id.btnAudioTrack:
                onAudioTrack();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPlay() {
        if (mMediaPlayer.isPlaying()) {
            onPauseVideo();
        } else {
            onPlayVideo();
        }
    }

    @Override
    protected void onForward() {
        long position = mMediaPlayer.getTime();
        long duration = mMediaPlayer.getLength();
        // Clamped to the length: at 95000 ms of 100000, adding 10000 gives 105000, so 100000 is
        // used.
        long final_position = (position + SEEK_OFFSET) > duration ? duration : (position + SEEK_OFFSET);
        mMediaPlayer.setTime(final_position);
        // Refreshes the time label and seek bar now instead of waiting for the next player event.
        onPositionChanged();
    }

    @Override
    protected void onReplay() {
        long position = mMediaPlayer.getTime();
        // At 4000 ms, subtracting 10000 would be negative, so playback goes to 0.
        long final_position = (position - SEEK_OFFSET) < 0 ? 0 : (position - SEEK_OFFSET);
        mMediaPlayer.setTime(final_position);
        onPositionChanged();
    }

    @Override
    protected void onPrev() {
        // The index may leave the list range here; reloadVideo puts it back and keeps the current
        // video in that case.
        playPosition--;
        reloadVideo();
    }

    @Override
    protected void onNext() {
        playPosition++;
        reloadVideo();
    }

    @Override
    protected void onCC() {

    }

    @Override
    protected void onAudioTrack() {
        if (mMediaPlayer != null) {
            // The menu opens only with more than two tracks; for example a "Disable" entry plus
            // two real tracks gives 3. It is anchored to btnClosedCaption and lists every name
            // except "Disable".
            if (mMediaPlayer.getAudioTracksCount() > 2) {
                final MediaPlayer.TrackDescription[] trackDescription = mMediaPlayer.getAudioTracks();
                PopupMenu popup = new PopupMenu(this, btnClosedCaption);
                for (MediaPlayer.TrackDescription t : trackDescription) {
                    if (!t.name.equalsIgnoreCase("Disable")) {
                        popup.getMenu().add(t.name);
                    }
                }
                // Maps the chosen title back to a track id by case-insensitive name; if two tracks
                // share a name the first one wins, and with no match trackId stays -1.
                popup.setOnMenuItemClickListener(item -> {
                    int trackId = -1;
                    for (MediaPlayer.TrackDescription t : trackDescription) {
                        if (!t.name.equalsIgnoreCase("Disable")) {
                            if (t.name.equalsIgnoreCase(item.getTitle().toString())) {
                                trackId = t.id;
                                break;
                            }
                        }
                    }
                    mMediaPlayer.setAudioTrack(trackId);
                    return true;
                });
                popup.show();
            }
        }
    }

    @Override
    protected void onPlayVideo() {
        if (mMediaPlayer != null) {
            mMediaPlayer.play();
        }
    }

    @Override
    protected void onPauseVideo() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    /*************
     * Events
     *************/
    private void changeMediaPlayerLayout(int displayW, int displayH) {
        /* Change the video placement using the MediaPlayer API */
        Media.VideoTrack vtrack = mMediaPlayer.getCurrentVideoTrack();
        // Without a current video track there is nothing to size, so the layout is left as it is.
        if (vtrack == null)
            return;

        // These two orientations are rotated a quarter turn, so width and height trade places
        // before the ratios are computed.
        final boolean videoSwapped = vtrack.orientation == Media.VideoTrack.Orientation.LeftBottom
                || vtrack.orientation == Media.VideoTrack.Orientation.RightTop;
        int videoW = vtrack.width;
        int videoH = vtrack.height;

        if (videoSwapped) {
            int swap = videoW;
            videoW = videoH;
            videoH = swap;
        }
        // The sample aspect ratio is applied to the width: 720 pixels with SAR 16:15 become 768.
        if (vtrack.sarNum != vtrack.sarDen)
            videoW = videoW * vtrack.sarNum / vtrack.sarDen;

        float ar = videoW / (float) videoH;
        float dar = displayW / (float) displayH;

        // The scale fills the display and crops the overflow: a 1920x1080 video on 1280x800 has ar
        // 1.78 above dar 1.6, so scale = 800/1080 ≈ 0.74, giving about 1422 pixels of width on a
        // 1280 display.
        float scale;
        if (dar >= ar)
            scale = displayW / (float) videoW; /* horizontal */
        else
            scale = displayH / (float) videoH; /* vertical */
        mMediaPlayer.setScale(scale);
        // Clearing the aspect ratio leaves the scale alone to decide the video size.
        mMediaPlayer.setAspectRatio(null);
    }

    @SuppressLint("SwitchIntDef")
    @Override
    public void onEvent(MediaPlayer.Event event) {
        // Only the listed event types have handlers; every other type falls through to default and
        // is ignored.
        switch (event.type) {
            case MediaPlayer.Event.MediaChanged:
                onMediaChanged();
                break;
            case MediaPlayer.Event.Opening:
                onOpening();
                break;
            case MediaPlayer.Event.Buffering:
                onBuffering();
                break;
            case MediaPlayer.Event.Playing:
                onPlaying();
                break;
            case MediaPlayer.Event.Paused:
                onPaused();
                break;
            case MediaPlayer.Event.Stopped:
                onStopped();
                break;
            case MediaPlayer.Event.EncounteredError:
                onEncounteredError();
                break;
            case MediaPlayer.Event.TimeChanged:
                onTimeChanged();
                break;
            case MediaPlayer.Event.PositionChanged:
                onPositionChanged();
                break;
            case MediaPlayer.Event.Vout:
                onVout();
                break;
            case MediaPlayer.Event.EndReached:
                onEndReached();
                break;
            case MediaPlayer.Event.ESAdded:
                onESAdded();
                break;
            case MediaPlayer.Event.ESDeleted:
                onESDeleted();
                break;
            case MediaPlayer.Event.PausableChanged:
                onPausableChanged();
                break;
            default:
                break;
        }
    }

    private void onMediaChanged() {
    }

    private void onOpening() {
    }

    private void onBuffering() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void onPlaying() {
        btnPlay.setImageResource(R.drawable.player_pause);
        // Hides the controller one second after playback starts or resumes.
        mHandler.postDelayed(this::hideController, 1000);
    }

    private void onPaused() {
        btnPlay.setImageResource(R.drawable.player_play);
        showController();
    }

    private void onStopped() {
        // The MEDIA_STOP key calls this directly, which is why it stops the player itself rather
        // than only updating the icon.
        mMediaPlayer.stop();
        btnPlay.setImageResource(R.drawable.player_play);
    }

    private void onEncounteredError() {
        progressBar.setVisibility(View.GONE);
        Toast.makeText(this, "There is no found real media.", Toast.LENGTH_SHORT).show();
    }

    private void onTimeChanged() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Example: time 3725000 ms and length 5400000 ms give 3725 s, shown as 62:05, and 5400 s,
     * shown as 01:30:00; elapsed minutes are not split into hours, only the length is.
     */
    private void onPositionChanged() {
        progressBar.setVisibility(View.GONE);
        if (mMediaPlayer != null) {
            // getTime and getPosition return -1 when no media is loaded, so nothing is drawn then.
            if (mMediaPlayer.getTime() != -1 && mMediaPlayer.getPosition() != -1) {
                long elapsedTime = mMediaPlayer.getTime();
                long totalTime = mMediaPlayer.getLength();

                // elapsed time is shown as total minutes and seconds
                long elapsedInSec = elapsedTime / 1000;
                int minutesElapsed = (int) (elapsedInSec / 60);
                int secondsElapsed = (int) (elapsedInSec % 60);

                long length = totalTime / 1000;
                int hoursLength = (int) (length / 3600);
                int minutesLength = (int) ((length - hoursLength * 60 * 60) / 60);
                int secondsLength = (int) (length % 60);

                String timePlay = String.format("%02d:%02d / %02d:%02d:%02d", minutesElapsed, secondsElapsed, hoursLength, minutesLength, secondsLength);

                // getPosition is a fraction from 0 to 1, so 0.25 becomes progress 25.
                vlcSeekbar.setProgress((int) (mMediaPlayer.getPosition() * 100));
                tvDuration.setText(timePlay);
            }
        }
    }

    /**
     * Shows the full length in both halves of the label, fills the seek bar, then moves on to the
     * next list item.
     */
    private void onEndReached() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.getTime() != -1 && mMediaPlayer.getPosition() != -1) {
                long elapsedTime = mMediaPlayer.getLength();
                long totalTime = mMediaPlayer.getLength();

                int minutesElapsed = (int) (elapsedTime / (60 * 1000));
                int secondsElapsed = (int) ((elapsedTime / 1000) % 60);

                int minutesLength = (int) (totalTime / (60 * 1000));
                int secondsLength = (int) ((totalTime / 1000) % 60);

                String timePlay = String.format("%02d:%02d / %02d:%02d", minutesElapsed, secondsElapsed, minutesLength, secondsLength);

                vlcSeekbar.setProgress(100);
                tvDuration.setText(timePlay);
            }
        }
        // On the last item reloadVideo clamps the index and returns, so playback simply stays
        // ended.
        onNext();
    }

    private void onESAdded() {
    }

    private void onESDeleted() {
    }

    private void onPausableChanged() {
    }

    private void onVout() {
    }

    /*************
     * Surfaces
     *************/

    // Fits the video surface to the current window size
    private void updateVideoSurfaces() {
        int screenW, screenH;

        screenW = getWindow().getDecorView().getWidth();
        screenH = getWindow().getDecorView().getHeight();

        // sanity check
        if (screenW * screenH == 0) {
            Log.e(VIDEO_PLAYER_TAG, "Invalid surface size");
            return;
        }

        // Tells the vout the window size so it can place the video within it.
        mMediaPlayer.getVLCVout().setWindowSize(screenW, screenH);

        ViewGroup.LayoutParams lp = mVideoSurface.getLayoutParams();
        // No video size reported yet: both views fill the parent and changeMediaPlayerLayout
        // scales the video through MediaPlayer instead.
        if (mVideoWidth * mVideoHeight == 0) {
            /* Case of OpenGL vouts: handles the placement of the video using MediaPlayer API */
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mVideoSurface.setLayoutParams(lp);
            lp = mVideoSurfaceFrame.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mVideoSurfaceFrame.setLayoutParams(lp);
            changeMediaPlayerLayout(screenW, screenH);
            return;
        }

        // A surface still at MATCH_PARENT from that branch had MediaPlayer scaling set; resetting
        // scale and aspect ratio hands placement back to the LayoutParams set below.
        if (lp.width == lp.height && lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
            /* We handle the placement of the video using Android View LayoutParams */
            mMediaPlayer.setAspectRatio(null);
            mMediaPlayer.setScale(0);
        }

        double displayW = screenW;
        double displayH = screenH;

        // The screen is always treated as landscape, so a portrait size has its two sides swapped.
        if (screenW < screenH) {
            displayW = screenH;
            displayH = screenW;
        }

        double dar = displayW / displayH;

        double par;
        // Pixel aspect of the visible picture: 720x576 with SAR 16:15 gives 720*16/15/576 =
        // 768/576 ≈ 1.33.
        if (mVideoSarDen == mVideoSarNum) {
            par = (double) mVideoVisibleWidth / (double) mVideoVisibleHeight;
        } else {
            par = (double) mVideoVisibleWidth * mVideoSarNum / mVideoSarDen / (double) mVideoVisibleHeight;
        }

        // Shrinks the side that is too long: a 1920x1080 display (dar 1.78) with par 1.33 gives a
        // surface of 1440x1080.
        if (dar >= par) {
            displayW = displayH * par;
        } else {
            displayH = displayW / par;
        }

        lp.width = (int) Math.floor(displayW);
        lp.height = (int) Math.floor(displayH);
        mVideoSurface.setLayoutParams(lp);
        mVideoSurface.invalidate();
    }

    @Override
    public void onSurfacesCreated(org.videolan.libvlc.IVLCVout vout) {
    }

    @Override
    public void onSurfacesDestroyed(org.videolan.libvlc.IVLCVout vout) {
    }

    @Override
    public void onNewVideoLayout(org.videolan.libvlc.IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        // Stores the geometry that updateVideoSurfaces reads and resizes at once, since this
        // arrives whenever the video size changes.
        mVideoWidth = width;
        mVideoHeight = height;
        mVideoVisibleWidth = visibleWidth;
        mVideoVisibleHeight = visibleHeight;
        mVideoSarNum = sarNum;
        mVideoSarDen = sarDen;
        updateVideoSurfaces();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int vlcProgress, boolean fromUser) {
        // Only user drags seek: with a length of 600000 ms, progress 25 seeks to 150000 ms.
        // setProgress calls from onPositionChanged arrive with fromUser false and do not seek.
        if (fromUser) {
            if (mMediaPlayer != null) {
                mMediaPlayer.setTime(mMediaPlayer.getLength() * vlcProgress / 100);
            }
        }

        // Runs on every progress change, including those set by onPositionChanged; when the player
        // is not playing it calls pause.
        if (!mMediaPlayer.isPlaying()) {
            onPauseVideo();
        }
        // Posted to the handler, so the spinner is hidden after the current event finishes.
        mHandler.post(() -> progressBar.setVisibility(View.GONE));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Focus goes to btnPlay so a D-pad can reach the controls at once.
     */
    private void showController() {
        llController.setVisibility(View.VISIBLE);
        btnPlay.requestFocus();
    }

    private void hideController() {
        llController.setVisibility(View.GONE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int action = event.getAction();
        // Events other than ACTION_DOWN are consumed without action.
        if (action != KeyEvent.ACTION_DOWN) return true;
        Log.e("Keycode", String.valueOf(keyCode));
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                onPlay();
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                onPauseVideo();
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                showController();
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                onStopped();
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                onReplay();
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                onForward();
                break;
            // Next and previous media keys are consumed and do nothing; keys not listed fall back
            // to the default handling.
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }
}
