// Stand-in for LibVLC, for running under Robolectric (its native core cannot load on the JVM):
// there is no core to start or free, so the options are accepted and release has nothing to do.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

public class LibVLC {
    public LibVLC(Context context, ArrayList<String> options) {
    }

    public void release() {
    }
}
