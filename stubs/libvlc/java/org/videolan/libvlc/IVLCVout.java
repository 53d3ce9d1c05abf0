// Stand-in for LibVLC, for running under Robolectric: video output. The stand-in draws nothing,
// so the surface calls do nothing and no callback is ever made.
package org.videolan.libvlc;

import android.view.SurfaceView;

public interface IVLCVout {
    interface Callback {
        void onSurfacesCreated(IVLCVout vlcVout);

        void onSurfacesDestroyed(IVLCVout vlcVout);
    }

    interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight,
                              int sarNum, int sarDen);
    }

    default void setVideoView(SurfaceView videoSurfaceView) {
    }

    default void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
    }

    default void detachViews() {
    }

    default void addCallback(Callback callback) {
    }

    default void removeCallback(Callback callback) {
    }

    default void setWindowSize(int width, int height) {
    }
}
