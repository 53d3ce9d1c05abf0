// Stand-in for ExoPlayer 2, for running under Robolectric: a type the app holds; no bandwidth is
// measured since no media is loaded.
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
}
