// Stand-in for ExoPlayer 2, for running under Robolectric. Nothing is decoded or drawn, so it
// makes no renderers; it only stands where the app passes one.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {
    public DefaultRenderersFactory(Context context) {
    }
}
