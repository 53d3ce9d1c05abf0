// Stand-in for ExoPlayer 2, for running under Robolectric: a media source is only the URL the
// stand-in player requests.
package com.google.android.exoplayer2.source;

import android.net.Uri;

public abstract class BaseMediaSource {
    public final Uri uri;

    protected BaseMediaSource(Uri uri) {
        this.uri = uri;
    }
}
