/*
 * Maps a fully cached track to a single mp3 file named "display name (track id).mp3" and back
 * again: buildMp3File makes the name, and fromMp3File parses a file into a span that covers the
 * whole file from position 0.
 */
package app.cache;

import com.google.android.exoplayer2.upstream.cache.CacheSpan;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Mp3CacheSpan extends CacheSpan {

    /**
     * The greedy prefix makes the last parenthesized word-and-hyphen group before ".mp3" the track
     * id; "Song (live) (abc-1).mp3" gives "abc-1".
     */
    private static final Pattern mp3FilePattern = Pattern.compile("^.* \\(([\\w\\-]+)\\)\\.mp3$",
            Pattern.DOTALL);

    public static Mp3CacheSpan fromMp3File(File file) {
        Matcher matcher = mp3FilePattern.matcher(file.getName());
        if (!matcher.matches()) {
            return null;
        }

        long length = file.length();
        String trackId = matcher.group(1);

        // Length is the file's size and the last-touch time is 0.
        return trackId != null ? new Mp3CacheSpan(trackId, 0, length, 0L, file) : null;
    }

    private Mp3CacheSpan(String trackId, long position, long length, long lastTouchTimestamp, File file) {
        super(trackId, position, length, lastTouchTimestamp, file);
    }

    public static File buildMp3File(File trackCacheDir, String trackDisplayName, String trackId) {
        return new File(trackCacheDir, String.format("%s (%s).mp3", toFileNamePart(trackDisplayName), trackId));
    }

    private static String toFileNamePart(String name) {
        if (name == null) {
            return null;
        }
        // Slashes become underscores so the name stays one path segment; "AC/DC" gives "AC_DC".
        return name.replace('/', '_').replace(File.separatorChar, '_');
    }
}
