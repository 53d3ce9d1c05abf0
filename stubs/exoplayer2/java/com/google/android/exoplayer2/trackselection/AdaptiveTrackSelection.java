// Stand-in for ExoPlayer 2, for running under Robolectric: nothing is decoded, so there is no
// bitrate to adapt; the Factory only stands where the app passes one.
package com.google.android.exoplayer2.trackselection;

public final class AdaptiveTrackSelection {
    public static final class Factory {
    }
}
