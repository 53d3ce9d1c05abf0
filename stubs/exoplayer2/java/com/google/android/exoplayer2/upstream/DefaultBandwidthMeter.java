// Stand-in for ExoPlayer 2, for running under Robolectric: also a TransferListener, as the app
// casts it; it measures nothing (no media is loaded).
package com.google.android.exoplayer2.upstream;

public class DefaultBandwidthMeter implements BandwidthMeter, TransferListener {
}
