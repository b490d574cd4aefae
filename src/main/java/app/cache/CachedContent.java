package app.cache;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.cache.CacheSpan;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.TreeSet;

/**
 * The spans cached for one key, with the content length (-1 while unknown). Spans are ordered by
 * position.
 */
public class CachedContent {
    public final int contentId;
    public final String key;
    private final TreeSet<CacheSpan> cachedSpans;
    private long length;

    public CachedContent(int id, String key, long length) {
        this.contentId = id;
        this.key = key;
        this.length = length;
        this.cachedSpans = new TreeSet<>();
    }

    /**
     * Reads what writeToStream writes: the id, the key and the length.
     */
    public CachedContent(ObjectInputStream input) throws IOException {
        this(input.readInt(), input.readUTF(), input.readLong());
    }

    public void writeToStream(ObjectOutputStream output) throws IOException {
        output.writeInt(contentId);
        output.writeUTF(key);
        output.writeLong(length);
    }

    public String getKey() {
        return key;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public void addSpan(CacheSpan span) {
        cachedSpans.add(span);
    }

    public TreeSet<CacheSpan> getSpans() {
        return cachedSpans;
    }

    public boolean isEmpty() {
        return cachedSpans.isEmpty();
    }

    /**
     * Returns the cached span that covers the position, else a hole span: closed up to the next
     * cached span, or open when none follows.
     */
    public CacheSpan findSpan(long position) {
        CacheSpan lookupSpan = PartialCacheSpan.createLookupSpan(key, position);
        CacheSpan floorSpan = cachedSpans.floor(lookupSpan);
        if (floorSpan != null && floorSpan.position + floorSpan.length > position) {
            return floorSpan;
        }
        CacheSpan ceilSpan = cachedSpans.ceiling(lookupSpan);
        return ceilSpan == null ? PartialCacheSpan.createHoleSpan(key, position)
                : PartialCacheSpan.createPartialSpan(key, position, ceilSpan.position - position);
    }

    /**
     * Returns the length of continuously cached data from the position, at most the given length.
     * If the position is not cached, the length of the hole there is returned negated.
     */
    public long getCachedBytes(long position, long length) {
        CacheSpan span = findSpan(position);
        if (!span.isCached) {
            return -Math.min(span.isOpenEnded() ? Long.MAX_VALUE : span.length, length);
        }
        long queryEndPosition = position + length;
        if (queryEndPosition < 0) {
            queryEndPosition = Long.MAX_VALUE;
        }
        long currentEndPosition = span.position + span.length;
        if (currentEndPosition < queryEndPosition) {
            for (CacheSpan next : cachedSpans.tailSet(span, false)) {
                if (next.position > currentEndPosition) {
                    break;
                }
                currentEndPosition = Math.max(currentEndPosition, next.position + next.length);
                if (currentEndPosition >= queryEndPosition) {
                    break;
                }
            }
        }
        return Math.min(currentEndPosition - position, length);
    }

    /**
     * Removes the span and deletes its file. Returns false if the span was not held.
     */
    public boolean removeSpan(CacheSpan span) {
        if (cachedSpans.remove(span)) {
            if (span.file != null) {
                span.file.delete();
            }
            return true;
        }
        return false;
    }

    public boolean isFullyCached() {
        return length != C.LENGTH_UNSET && getCachedBytes(0, length) == length;
    }

    public int computeHashCode() {
        int result = contentId;
        result = 31 * result + key.hashCode();
        result = 31 * result + (int) (length ^ (length >>> 32));
        return result;
    }
}
