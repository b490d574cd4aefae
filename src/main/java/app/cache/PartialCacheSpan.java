/*
 * Names and parses the files that hold parts of a track still being cached, all kept under a
 * "partial" subdirectory as "display name (track id).offset.tmp". The offset in the name is the
 * span's start position, so fromPartialFile turns a file into a span at that position with the
 * file's size as its length. The other factories make spans that have no file.
 */
package app.cache;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.cache.CacheSpan;

import java.io.File;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PartialCacheSpan extends CacheSpan {

    /**
     * Group 1 is the track id and group 2 the start offset; "Song (t1).1048576.tmp" gives id "t1"
     * and position 1048576.
     */
    private static final Pattern partialFilePattern = Pattern.compile("^.* \\(([\\w\\-]+)\\)\\.(\\d+)\\.tmp$",
            Pattern.DOTALL);

    public static PartialCacheSpan fromPartialFile(File file) {
        Matcher matcher = partialFilePattern.matcher(file.getName());
        if (!matcher.matches()) {
            return null;
        }

        long length = file.length();
        String trackId = matcher.group(1);
        long cacheFileOffset = Long.parseLong(matcher.group(2));

        return trackId != null ? new PartialCacheSpan(trackId, cacheFileOffset, length, 0L, file) : null;
    }

    private PartialCacheSpan(String key, long position, long length, long lastTouchTimestamp, File file) {
        super(key, position, length, lastTouchTimestamp, file);
    }

    public static PartialCacheSpan createPartialSpan(String trackId, long position, long length) {
        // A span with no file and an unset timestamp, describing a range only by position and
        // length.
        return new PartialCacheSpan(trackId, position, length, C.TIME_UNSET, null);
    }

    public static PartialCacheSpan createLookupSpan(String trackId, long position) {
        // Lookup and hole spans are built alike: unknown length at the position, no file, as
        // getExistingSpan returns for a key with no content.
        return new PartialCacheSpan(trackId, position, C.LENGTH_UNSET, C.TIME_UNSET, null);
    }

    public static PartialCacheSpan createHoleSpan(String trackId, long position) {
        return new PartialCacheSpan(trackId, position, C.LENGTH_UNSET, C.TIME_UNSET, null);
    }

    public static File getPartialFile(File cacheDir, String trackDisplayName, String trackId, long cacheFileOffset) {
        return new File(cacheDir,
                String.format(Locale.ROOT, "%s/%s (%s).%d.tmp", "partial", toFileNamePart(trackDisplayName), trackId, cacheFileOffset)
        );
    }

    private static String toFileNamePart(String name) {
        if (name == null) {
            return null;
        }
        return name.replace('/', '_').replace(File.separatorChar, '_');
    }
}
