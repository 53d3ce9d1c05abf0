// Shared by the stand-ins for ExoPlayer 2 and LibVLC, for running under Robolectric: the one place
// that fetches a media playlist (plain HTTP GET) and reads its length (#EXTINF) and tracks
// (#EXT-X-MEDIA). No media segment is loaded.
package stubs.media;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MediaPlaylist {
    public long durationMs;
    // One {TYPE, LANGUAGE, NAME} per #EXT-X-MEDIA line.
    public final List<String[]> tracks = new ArrayList<>();

    /** GETs url (call off the main thread). HTTP 200 gives the parsed body; anything else throws. */
    public static MediaPlaylist fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = connection.getResponseCode();
            if (code != 200) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            MediaPlaylist playlist = new MediaPlaylist();
            double seconds = 0;
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    seconds += Double.parseDouble(line.substring(8, comma < 0 ? line.length() : comma).trim());
                } else if (line.startsWith("#EXT-X-MEDIA:")) {
                    playlist.tracks.add(new String[]{attribute(line, "TYPE"), attribute(line, "LANGUAGE"), attribute(line, "NAME")});
                }
            }
            in.close();
            playlist.durationMs = Math.round(seconds * 1000);
            return playlist;
        } catch (NumberFormatException e) {
            throw new IOException("Bad #EXTINF in " + url, e);
        } finally {
            connection.disconnect();
        }
    }

    // NAME="value" or NAME=value from an attribute list; null when absent.
    private static String attribute(String line, String name) {
        Matcher m = Pattern.compile("[:,]" + name + "=(?:\"([^\"]*)\"|([^,]*))").matcher(line);
        return !m.find() ? null : m.group(1) != null ? m.group(1) : m.group(2);
    }
}
