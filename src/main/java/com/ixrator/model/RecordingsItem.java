/*
 * Holds a recording's name, thumbnail URL, video URL and key as Strings.
 */
package com.ixrator.model;

public class RecordingsItem {
    public String recordingVideoName;
    public String recordingThumbUrl;
    public String recordingVideoUrl;
    public String recordingKey;
}
