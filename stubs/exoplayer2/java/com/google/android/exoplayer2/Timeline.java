// Stand-in for ExoPlayer 2, for running under Robolectric: the app only creates a Window and holds
// it, so neither class carries anything.
package com.google.android.exoplayer2;

public final class Timeline {
    public static final class Window {
    }
}
