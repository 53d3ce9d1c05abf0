// Stand-in for ExoPlayer 2, for running under Robolectric: a track's format, as read from a
// playlist's #EXT-X-MEDIA line.
package com.google.android.exoplayer2;

public final class Format {
    public final String sampleMimeType;
    public final String language;

    Format(String sampleMimeType, String language) {
        this.sampleMimeType = sampleMimeType;
        this.language = language;
    }
}
