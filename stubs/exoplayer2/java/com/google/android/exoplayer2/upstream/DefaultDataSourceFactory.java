// Stand-in for ExoPlayer 2, for running under Robolectric: the factory the app hands to the media
// source factories; the stand-in player does its own plain GET, so nothing is kept here.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    public DefaultDataSourceFactory(Context context, String userAgent) {
    }

    public DefaultDataSourceFactory(Context context, String userAgent, TransferListener listener) {
    }
}
