// Stand-in for ExoPlayer 2, for running under Robolectric: the SDK level and the user agent text.
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.os.Build;

public final class Util {
    public static final int SDK_INT = Build.VERSION.SDK_INT;

    public static String getUserAgent(Context context, String applicationName) {
        // Leaves out the app version and library version that ExoPlayer's adds.
        return applicationName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }
}
