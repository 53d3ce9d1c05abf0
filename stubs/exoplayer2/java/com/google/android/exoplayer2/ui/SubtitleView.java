// Stand-in for ExoPlayer 2, for running under Robolectric: the subtitle view inside PlayerView. It
// is a real view the app shows and hides; no subtitle is decoded, so it stays empty.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView here; ExoPlayer's SubtitleView is not.
 */
public class SubtitleView extends TextView {
    public SubtitleView(Context context) {
        super(context);
    }

    public SubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
