// Stand-in for ExoPlayer 2, for running under Robolectric: no media is buffered, so nothing is
// allocated; it only stands where the app passes one.
package com.google.android.exoplayer2.upstream;

public final class DefaultAllocator {
    public DefaultAllocator(boolean trimOnReset, int individualAllocationSize) {
    }
}
