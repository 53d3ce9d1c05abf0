// Stand-in for ExoPlayer 2, for running under Robolectric: a real FrameLayout for layouts holding a
// SubtitleView. It keeps the player and controller settings the app gives it; it draws no video
// and no controller.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

public class PlayerView extends FrameLayout {
    private final SubtitleView subtitleView;
    private Player player;
    private boolean useController = true;
    private int controllerShowTimeoutMs;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        subtitleView = new SubtitleView(context);
        addView(subtitleView);
    }

    public SubtitleView getSubtitleView() {
        return subtitleView;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public void setUseController(boolean useController) {
        this.useController = useController;
    }

    public void setControllerShowTimeoutMs(int controllerShowTimeoutMs) {
        this.controllerShowTimeoutMs = controllerShowTimeoutMs;
    }

    /** No controller is drawn, so it is never shown; nothing to hide. */
    public void hideController() {
    }
}
