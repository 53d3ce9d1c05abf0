// Stand-in for LibVLC, for running under Robolectric: a media is the URL the stand-in MediaPlayer
// requests. Nothing is decoded, so no VideoTrack is ever made.
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    final Uri uri;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    /** Holds no native resources. */
    public void release() {
    }

    public static class VideoTrack {
        public int width;
        public int height;
        public int sarNum;
        public int sarDen;
        public int orientation;

        public static final class Orientation {
            public static final int LeftBottom = 1;
            public static final int RightTop = 2;
        }
    }
}
