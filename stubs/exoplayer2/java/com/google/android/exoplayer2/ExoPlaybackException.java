// Stand-in for ExoPlayer 2, for running under Robolectric: the error the stand-in player reports
// when the media URL answers other than 200 or cannot be read.
package com.google.android.exoplayer2;

public class ExoPlaybackException extends Exception {
    /**
     * Keeps only the cause; ExoPlayer's exception also records an error type.
     */
    ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
