// Stand-in for ExoPlayer 2, for running under Robolectric: a type the app casts to and passes on;
// no media transfer happens to report.
package com.google.android.exoplayer2.upstream;

public interface TransferListener {
}
