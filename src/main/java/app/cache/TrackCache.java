/*
 * Implements the player library's Cache over a directory: parts of a track are written as partial
 * files, and once a track's content is fully cached its bytes are copied into one tagged mp3 file
 * whose span replaces the partial spans. A CachedContentIndex holds the spans and the track for
 * each key and is saved to disk after changes. The constructor loads the directory on a background
 * thread that holds the cache's monitor, so every synchronized method waits until loading ends.
 * Writers lock a key with startReadWrite, get a file from startFile and hand it to commitFile, and
 * the lock is released with releaseHoleSpan; each span addition and removal is reported to per-key
 * listeners and to the evictor.
 */
package app.cache;

import android.content.Context;
import android.net.Uri;
import android.os.ConditionVariable;
import android.util.Log;

import com.solritra.murglar.common.app.MurglarApplication;
import com.solritra.murglar.common.library.BaseTrack;
import com.solritra.murglar.common.library.Saver;
import com.annimon.stream.Stream;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheEvictor;
import com.google.android.exoplayer2.upstream.cache.CacheSpan;
import com.google.android.exoplayer2.upstream.cache.ContentMetadata;
import com.google.android.exoplayer2.upstream.cache.ContentMetadataMutations;
import com.google.android.exoplayer2.upstream.cache.DefaultContentMetadata;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * A cache that keeps tracks as partial files and, once fully cached, as mp3 files.
 */
public class TrackCache implements Cache {
    private Context context;

    private final File cacheDir;
    /**
     * Receives initialization and file-start events and every span addition and removal.
     */
    private final CacheEvictor listener;
    private final CachedContentIndex index;
    /**
     * Listeners registered per key through addListener; a key's list is dropped once its last
     * listener is removed.
     */
    private final HashMap<String, ArrayList<Listener>> listenersByKey;
    /**
     * Holds at most one locked span per key. startReadWriteNonBlocking() adds it,
     * releaseHoleSpan() removes it, and startFile() and commitFile() require it.
     */
    private final HashMap<String, CacheSpan> lockedSpans;

    /**
     * Sum of the lengths of all spans in the index, kept by addSpan and removeSpanEntry and
     * returned by getCacheSpace.
     */
    private long totalSize = 0;

    public TrackCache(File cacheDir, CacheEvictor listener, Context context) {
        this.cacheDir = cacheDir;
        this.listener = listener;
        this.lockedSpans = new HashMap<>();
        this.index = new CachedContentIndex(cacheDir);
        this.listenersByKey = new HashMap<>();
        this.context = context;

        // Start cache initialization.
        final ConditionVariable conditionVariable = new ConditionVariable();
        new Thread("TrackCache.initialize()") {
            @Override
            public void run() {
                // The condition opens only after this thread holds the monitor, so when the
                // constructor returns, loading already holds the lock and any synchronized call
                // waits for it to finish.
                synchronized (TrackCache.this) {
                    conditionVariable.open();
                    loadFromDisk();
                    listener.onCacheInitialized();
                }
            }
        }.start();
        conditionVariable.block();
    }

    private void notifySpanRemoved(CacheSpan span) {
        ArrayList<Listener> keyListeners = listenersByKey.get(span.key);
        if (keyListeners != null) {
            // Iterating from the end lets a listener remove itself from the list during its
            // callback without skipping one not yet called.
            for (int i = keyListeners.size() - 1; i >= 0; i--) {
                keyListeners.get(i).onSpanRemoved(this, span);
            }
        }
        listener.onSpanRemoved(this, span);
    }

    private void notifySpanAdded(CacheSpan span) {
        ArrayList<Listener> keyListeners = listenersByKey.get(span.key);
        if (keyListeners != null) {
            for (int i = keyListeners.size() - 1; i >= 0; i--) {
                keyListeners.get(i).onSpanAdded(this, span);
            }
        }
        listener.onSpanAdded(this, span);
    }

    /**
     * Opens the data source at dataSpec and writes up to maxReadPosition bytes to the stream in
     * reads of 128 KiB, stopping early at end of input. Returns the bytes written, or 0 after an
     * I/O error; the source is closed in every case.
     */
    private long copyData(DataSpec dataSpec, long maxReadPosition, DataSource datasource, FileOutputStream outputStream) {
        try {
            datasource.open(dataSpec);

            byte[] buffer = new byte[1024 * 128];
            long totalReadCount = 0;

            while (totalReadCount != maxReadPosition) {
                int readCount = datasource.read(buffer, 0, buffer.length);
                if (readCount == C.RESULT_END_OF_INPUT) {
                    break;
                }

                outputStream.write(buffer, 0, readCount);
                totalReadCount += readCount;
            }

            return totalReadCount;
        } catch (IOException e) {
            Log.e("TrackCache", "Error copying from datasource: ", e);
        } finally {
            Util.closeQuietly(datasource);
        }
        return 0;
    }

    /**
     * Removes the span from its content and its length from totalSize; a span not in the index is
     * ignored. Only the eviction path also drops a content left empty and saves the index at once.
     */
    private void removeSpanEntry(CacheSpan span, boolean calledFromEviction) throws CacheException {
        CachedContent content = index.getContent(span.key);
        if (content == null || !content.removeSpan(span)) {
            return;
        }
        totalSize -= span.length;
        if (calledFromEviction) {
            try {
                if (content.isEmpty()) {
                    index.removeContent(content.key);
                    index.store();
                }
            } finally {
                // Listeners hear of the removal even if storing the index throws.
                notifySpanRemoved(span);
            }
        } else {
            notifySpanRemoved(span);
        }
    }

    private void removeStaleSpans() throws CacheException {
        // Stale spans are collected first so a content's spans are not changed while being
        // iterated.
        ArrayList<CacheSpan> spansToBeRemoved = new ArrayList<>();
        for (CachedContent cachedContent : index.getAllContents()) {
            for (CacheSpan span : cachedContent.getSpans()) {
                if (!span.file.exists()) {
                    spansToBeRemoved.add(span);
                }
            }
        }
        for (int i = 0; i < spansToBeRemoved.size(); i++) {
            removeSpanEntry(spansToBeRemoved.get(i), false);
        }
        // Contents left with no spans are dropped before the index is saved.
        index.removeUnusedContents();
        index.store();
    }

    private void addSpan(CacheSpan span, BaseTrack track) {
        // An mp3 span holds the whole track, so its size becomes the content length; partial spans
        // leave the length unchanged.
        CachedContent content = index.getOrCreateContent(span.key, track);
        content.addSpan(span);

        if (span instanceof Mp3CacheSpan) {
            index.setContentLength(span.key, span.length, track);
        }

        totalSize += span.length;
        notifySpanAdded(span);
    }

    private void deleteRecursively(File file) {
        if (file.isDirectory()) {
            // listFiles returns null when the directory cannot be listed; then only the delete is
            // tried.
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleteRecursively(child);
                }
            }
        }
        file.delete();
    }

    private CacheSpan getExistingSpan(String trackId, long position) throws CacheException {
        CachedContent content = index.getContent(trackId);
        if (content == null) {
            // A key with no content is one open hole at the position.
            return PartialCacheSpan.createHoleSpan(trackId, position);
        }

        while (true) {
            CacheSpan span = content.findSpan(position);
            // A span marked cached whose file has been deleted outside the cache makes the lookup
            // purge every stale span and search again, so no cached span without a file is
            // returned.
            if (span.isCached && !span.file.exists()) {
                removeStaleSpans();
                continue;
            }
            return span;
        }
    }

    private void loadFromDisk() {
        // A new directory has nothing to load, so the index is neither read nor stored.
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
            return;
        }

        if (!index.initialize()) {
            // A failed index load wipes the whole directory, partial and mp3 files included.
            deleteRecursively(cacheDir);
        } else {
            File[] files = cacheDir.listFiles();
            if (files == null) {
                return;
            }

            for (File file : files) {
                if (file.getName().equals("cached_content_index.mrg")) {
                    continue;
                }

                // Files in the "partial" subdirectory become partial spans and other top-level
                // files are read as mp3 files; empty files and names that do not match their
                // pattern are deleted.
                boolean isPartialFilesDirectory = file.getName().equals("partial");
                CacheSpan span = null;
                if (isPartialFilesDirectory && file.isDirectory()) {
                    File[] partialFiles = file.listFiles();
                    if (partialFiles != null) {
                        for (File partialFile : partialFiles) {
                            span = partialFile.length() > 0 ? PartialCacheSpan.fromPartialFile(partialFile) : null;
                            if (span != null) {
                                // The track comes from the loaded index; it is null when the index
                                // has no entry for the key.
                                addSpan(span, index.getTrack(span.key));
                            } else {
                                deleteRecursively(partialFile);
                            }
                        }
                    }
                } else {
                    span = file.length() > 0 ? Mp3CacheSpan.fromMp3File(file) : null;
                    if (span != null) {
                        addSpan(span, index.getTrack(span.key));
                    } else {
                        deleteRecursively(file);
                    }
                }
            }
            // Index entries whose files were not found on disk have no spans and are removed here.
            index.removeUnusedContents();
        }
        try {
            // Saves any change made while loading, such as a version upgrade or removed entries; a
            // failure is only logged.
            index.store();
        } catch (CacheException e) {
            Log.e("TrackCache", "Storing index file failed", e);
        }
    }

    @Override
    public synchronized void releaseHoleSpan(CacheSpan span) {
        // Must be given the very span that startReadWriteNonBlocking() locked for this key.
        // notifyAll wakes callers waiting in startReadWrite().
        Assertions.checkState(span == lockedSpans.remove(span.key));
        notifyAll();
    }

    @Override
    public synchronized void removeSpan(CacheSpan span) {
        try {
            // Eviction path: an emptied content is dropped from the index and the index is saved;
            // a save failure is logged, not thrown.
            removeSpanEntry(span, true);
        } catch (CacheException e) {
            Log.e("TrackCache", "Storing index file failed", e);
        }
    }

    @Override
    public synchronized File startFile(String key, long position, long length) throws CacheException {
        // The caller must hold the key's lock, taken through startReadWrite().
        Assertions.checkState(lockedSpans.containsKey(key));

        // If the directory or its "partial" subdirectory was deleted outside the cache, spans
        // pointing into it are purged before it is recreated.
        if (!cacheDir.exists()) {
            removeStaleSpans();
            cacheDir.mkdirs();
        }
        File partialDir = new File(cacheDir, "partial");
        if (!partialDir.exists()) {
            removeStaleSpans();
            partialDir.mkdirs();
        }

        listener.onStartFile(this, key, position, length);

        // The file name carries the key and start position, which commitFile parses back, so the
        // key must match the partial file pattern or commitFile fails its check.
        return PartialCacheSpan.getPartialFile(cacheDir, TrackCacheManager.getTrackDisplayName(findTrack(key)), key, position);
    }

    /**
     * The track of a key is looked up for each key, so tracks cached at the same time keep their
     * own names and index entries.
     */
    private BaseTrack findTrack(String key) {
        return MurglarApplication.getMusicProvider().getTrackByKey(key);
    }

    @Override
    public synchronized CacheSpan startReadWrite(String key, long position, long length) throws InterruptedException, CacheException {
        CacheSpan span;
        do {
            span = startReadWriteNonBlocking(key, position, length);
            if (span != null) {
                break;
            }
            // Releases the monitor until releaseHoleSpan() or commitFile() calls notifyAll, then
            // retries the lock.
            wait();
        } while (true);
        return span;
    }

    @Override
    public synchronized CacheSpan startReadWriteNonBlocking(String key, long position, long length) throws CacheException {
        CacheSpan span = getExistingSpan(key, position);

        // A cached span is returned for reading without taking the lock. A hole is locked only if
        // nothing for the key is locked yet, so there is one writer per key whatever the range;
        // otherwise null tells the caller to retry.
        if (span.isCached) {
            return span;
        } else if (!lockedSpans.containsKey(key)) {
            lockedSpans.put(key, span);
            return span;
        }
        return null;
    }

    @Override
    public synchronized void commitFile(File file, long length) throws CacheException {
        // The position comes from the offset in the file name and the length from the file's size
        // on disk.
        CacheSpan span = PartialCacheSpan.fromPartialFile(file);
        Assertions.checkState(span != null);

        String key = span.key;
        Assertions.checkState(lockedSpans.containsKey(key));
        // A missing file is ignored and an empty one deleted, and neither adds a span.
        if (!file.exists()) {
            return;
        }
        if (file.length() == 0) {
            file.delete();
            return;
        }

        long contentLength = index.getContentLength(key);
        if (contentLength != C.LENGTH_UNSET) {
            // A part may not reach past a known content length.
            Assertions.checkState(span.position + span.length <= contentLength);
        }
        addSpan(span, findTrack(key));
        // The partial span is saved before the mp3 copy, so it stays recorded if that copy fails.
        index.store();
        CachedContent content = index.getContent(key);
        // Once the spans cover the whole content, its bytes are read back through the cache into
        // one mp3 file. A copy that ends short of the content length deletes the mp3 and keeps the
        // partial spans; otherwise tags are written and all partial spans are replaced by a single
        // mp3 span.
        if (content.isFullyCached()) {
            BaseTrack track = index.getTrack(key);
            File mp3File = Mp3CacheSpan.buildMp3File(cacheDir, TrackCacheManager.getTrackDisplayName(track), key);

            DataSpec dataSpec = new DataSpec(Uri.parse(track.getDownloadUrl()), 0, 0, content.getLength(), key, 0);
            if (downloadToFile(dataSpec, mp3File, track) != content.getLength()) {
                mp3File.delete();
            } else {
                Saver.writeTags(MurglarApplication.getContext(), mp3File, track);

                Mp3CacheSpan mp3Span = Mp3CacheSpan.fromMp3File(mp3File);
                if (mp3Span != null) {
                    // The spans are copied to a list first because removeSpanEntry changes the
                    // content's span set.
                    Iterator<CacheSpan> it = new ArrayList<>(content.getSpans()).iterator();
                    while (it.hasNext()) {
                        CacheSpan oldSpan = it.next();
                        removeSpanEntry(oldSpan, false);
                    }
                    addSpan(mp3Span, track);
                    index.store();
                }
            }
        }

        // Wakes callers waiting in startReadWrite.
        notifyAll();

    }

    @Override
    public synchronized ContentMetadata getContentMetadata(String key) {
        // Only the content length is exposed, as C.LENGTH_UNSET when it is unknown.
        return DefaultContentMetadata.EMPTY.copyWithMutationsApplied(
                ContentMetadataMutations.setContentLength(new ContentMetadataMutations(), index.getContentLength(key)));
    }

    @Override
    public synchronized long getCacheSpace() {
        return totalSize;
    }

    @Override
    public synchronized void applyContentMetadataMutations(String key, ContentMetadataMutations mutations) throws CacheException {
        // Only the content length is kept; other metadata, such as a redirect, is not stored.
        long length = ContentMetadata.getContentLength(DefaultContentMetadata.EMPTY.copyWithMutationsApplied(mutations));
        if (length != C.LENGTH_UNSET) {
            index.setContentLength(key, length, findTrack(key));
            index.store();
        }
    }

    @Override
    public synchronized long getCachedLength(String key, long position, long length) {
        // An unset length means up to the end of the content.
        if (length == C.LENGTH_UNSET) {
            length = Long.MAX_VALUE;
        }
        CachedContent content = index.getContent(key);
        // Per the Cache contract, a positive result is the count of cached bytes from position and
        // a negative one the length of a hole; a key with no content is one hole of the requested
        // length.
        return content != null ? content.getCachedBytes(position, length) : -length;
    }

    @Override
    public synchronized long getCachedBytes(String key, long position, long length) {
        // With length unset, or when position plus length overflows, the range runs to
        // Long.MAX_VALUE.
        long endPosition = length == C.LENGTH_UNSET ? Long.MAX_VALUE : position + length;
        if (endPosition < 0) {
            endPosition = Long.MAX_VALUE;
        }
        long currentPosition = position;
        long cachedBytes = 0;
        // Walks alternating cached blocks and holes from position and adds only the cached ones.
        // Example: position 100, length 50, bytes 100 to 129 cached: the first call gives 30, then
        // a hole of -20 moves to 150 and the result is 30. A block of Long.MAX_VALUE ends the
        // loop, as for a key with no content and no length.
        while (currentPosition < endPosition) {
            long blockLength = getCachedLength(key, currentPosition, endPosition - currentPosition);
            if (blockLength > 0) {
                cachedBytes += blockLength;
            } else {
                blockLength = -blockLength;
            }
            if (blockLength == Long.MAX_VALUE) {
                break;
            }
            currentPosition += blockLength;
        }
        return cachedBytes;
    }

    @Override
    public synchronized boolean isCached(String key, long position, long length) {
        return getCachedLength(key, position, length) >= length;
    }

    @Override
    public synchronized NavigableSet<CacheSpan> getCachedSpans(String key) {
        CachedContent content = index.getContent(key);
        // Returns a copy, so callers may iterate it while spans change.
        return content == null ? new TreeSet<>() : new TreeSet<>(content.getSpans());
    }

    @Override
    public synchronized Set<String> getKeys() {
        return new HashSet<>(Stream.of(index.getAllContents()).map(CachedContent::getKey).toList());
    }

    @Override
    public synchronized void removeResource(String key) {
        // getCachedSpans returns a copy, so removing spans inside the loop is allowed; each
        // removal takes the eviction path.
        for (CacheSpan span : getCachedSpans(key)) {
            removeSpan(span);
        }
    }

    @Override
    public synchronized NavigableSet<CacheSpan> addListener(String key, Listener listener) {
        ArrayList<Listener> keyListeners = listenersByKey.get(key);
        if (keyListeners == null) {
            keyListeners = new ArrayList<>();
            listenersByKey.put(key, keyListeners);
        }
        keyListeners.add(listener);
        // Returns a copy of the spans present when the listener was added.
        return getCachedSpans(key);
    }

    @Override
    public synchronized void removeListener(String key, Listener listener) {
        ArrayList<Listener> keyListeners = listenersByKey.get(key);
        if (keyListeners != null) {
            keyListeners.remove(listener);
            if (keyListeners.isEmpty()) {
                // The empty list is removed so listenersByKey holds only keys that have listeners.
                listenersByKey.remove(key);
            }
        }
    }

    @Override
    public long getUid() {
        return UID_UNSET;
    }

    /**
     * The cache lives as long as the process; releasing only stores the index.
     */
    @Override
    public synchronized void release() {
        try {
            index.store();
        } catch (CacheException e) {
            Log.e("TrackCache", "Storing index file failed", e);
        }
    }

    /**
     * Walks the content's blocks from dataSpec's position and copies each cached block through the
     * cache data source; a copy shorter than its block stops the loop with position at that
     * block's start.
     */
    private long downloadToFile(DataSpec dataSpec, File destinationFile, BaseTrack track) {
        String key = dataSpec.key;
        long position = dataSpec.position;
        long length = dataSpec.length;

        try (FileOutputStream outputStream = new FileOutputStream(destinationFile)) {
            CacheDataSource dataSource = MurglarApplication.getCacheDataSourceFactory().createDataSource(track);

            while (length != 0) {
                long blockLength = getCachedLength(key, position, length);
                if (blockLength > 0 && copyData(dataSpec, blockLength, dataSource, outputStream) < blockLength) {
                    break;
                }
                position += blockLength;
                length -= blockLength;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The final position. commitFile() accepts the mp3 file only when this equals the content
        // length.
        return position;
    }

    public CachedContent getCachedContent(BaseTrack track) {
        // Looks up content under the key TrackCacheManager derives from the track; null for a
        // track not in the index.
        String id = TrackCacheManager.getCacheKey(track);
        return index.getContent(id);
    }

    public synchronized List<BaseTrack> getCompletedTracks() {
        // Tracks whose content is fully cached, as CachedContent reports; contents with no stored
        // track are skipped.
        return Stream.of(index.getAllContents())
                .filter(CachedContent::isFullyCached)
                .map(CachedContent::getKey)
                .map(index::getTrack)
                .filter(baseTrack -> baseTrack != null)
                .toList();
    }

    public synchronized List<BaseTrack> getIncompleteTracks() {
        // Same as getCompletedTracks, for contents not yet fully cached.
        return Stream.of(index.getAllContents())
                .filter(cachedContent -> !cachedContent.isFullyCached())
                .map(CachedContent::getKey)
                .map(index::getTrack)
                .filter(baseTrack -> baseTrack != null)
                .toList();
    }
}
