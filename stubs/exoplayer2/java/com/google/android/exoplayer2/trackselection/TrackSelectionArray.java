// Stand-in for ExoPlayer 2, for running under Robolectric: passed with onTracksChanged; the app
// reads nothing from it, so it is empty.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
