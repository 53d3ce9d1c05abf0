// Stand-in for ExoPlayer 2, for running under Robolectric: the app holds a DataSource.Factory and
// passes it to the media source factories; the stand-in player fetches the URL itself.
package com.google.android.exoplayer2.upstream;

public interface DataSource {
    interface Factory {
    }
}
