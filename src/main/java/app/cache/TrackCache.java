package app.cache;

import android.content.Context;
import android.net.Uri;
import android.os.ConditionVariable;
import android.util.Log;

import com.solritra.murglar.common.app.MurglarApplication;
import com.solritra.murglar.common.library.BaseTrack;
import com.solritra.murglar.common.library.Saver;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.b_2;

import upstream.DataSource;
import upstream.DataSpec;

import cachebase.CacheSetup;
import cachebase.CacheSpan;

import util.Assertions;
import util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import setup.ContextSetup;

import stream.Stream;

/**
 * A cache that keeps tracks as partial files and, once fully cached, as mp3 files.
 */
public class TrackCache implements Cache {
    private Context context;

    private final File cacheDir;
    private final b_2 listener;
    private final CachedContentIndex index;
    /**
     * Each list holds the listeners for one key. notifySpanAdded and notifySpanRemoved call them
     * before the main listener.
     */
    private final HashMap<String, ArrayList<a_2>> listenersByKey;
    /**
     * Holds at most one locked span per key. i() adds it, b() removes it, and a() and h() require
     * it.
     */
    private final HashMap<String, CacheSpan> lockedSpans;

    private long totalSize = 0;
    private BaseTrack currentTrack;

    public TrackCache(File cacheDir, b_2 listener, Context context) {
        this.cacheDir = cacheDir;
        this.listener = listener;
        this.lockedSpans = new HashMap<>();
        this.index = new CachedContentIndex(cacheDir);
        this.listenersByKey = new HashMap<>();
        this.context = context;

        ContextSetup.init(context);

        // Start cache initialization.
        final ConditionVariable conditionVariable = new ConditionVariable();
        new Thread("RealNameCache.initialize()") {
            @Override
            public void run() {
                synchronized (TrackCache.this) {
                    conditionVariable.open();
                    loadFromDisk();
                    listener.a();
                }
            }
        }.start();
        conditionVariable.block();
    }

    private void notifySpanRemoved(CacheSpan span) {
        ArrayList<a_2> keyListeners = listenersByKey.get(span.key);
        if (keyListeners != null) {
            // Walking the list from the end lets a listener remove itself during the callback
            // without the others being skipped.
            for (int i = keyListeners.size() - 1; i >= 0; i--) {
                keyListeners.get(i).c(this, span);
            }
        }
        listener.c(this, span);
    }

    private void notifySpanAdded(CacheSpan span) {
        ArrayList<a_2> keyListeners = listenersByKey.get(span.key);
        if (keyListeners != null) {
            for (int i = keyListeners.size() - 1; i >= 0; i--) {
                keyListeners.get(i).d(this, span);
            }
        }
        listener.d(this, span);
    }

    /**
     * Returns the number of bytes written, or 0 on any IOException, even if some bytes were
     * already written. The data source is closed in every case.
     */
    private long copyData(DataSpec dataSpec, long maxReadPosition, DataSource datasource, FileOutputStream outputStream) {
        try {
            datasource.open(dataSpec);

            byte[] buffer = new byte[1024 * 128];
            long totalReadCount = 0;

            while (totalReadCount != maxReadPosition) {
                int readCount = datasource.read(buffer, 0, buffer.length);
                if (readCount == -1) {
                    break;
                }

                outputStream.write(buffer, 0, readCount);
                totalReadCount += readCount;
            }

            return totalReadCount;
        } catch (IOException e) {
            Log.e("RealNameCache", "Error copying from datasource: ", e);
        } finally {
            Util.closeDataSourceQuietly(datasource);
        }
        return 0;
    }

    private void removeSpanEntry(CacheSpan span, boolean calledFromEviction) throws CacheException {
        CachedContent content = index.getContent(span.key);
        // Only a span the content still holds changes totalSize and reaches listeners.
        if (content == null || !content.removeSpan(span)) {
            return;
        }
        totalSize -= span.length;
        // On eviction an emptied content is also dropped and the index stored. Listeners are
        // notified even if storing throws.
        if (calledFromEviction) {
            try {
                if (content.isEmpty()) {
                    index.removeContent(content.key);
                    index.store();
                }
            } finally {
                notifySpanRemoved(span);
            }
        } else {
            notifySpanRemoved(span);
        }
    }

    private void removeStaleSpans() throws CacheException {
        // Collected first, because removeSpanEntry changes the span collections being iterated.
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
        index.removeUnusedContents();
        index.store();
    }

    private void addSpan(CacheSpan span, BaseTrack track) {
        CachedContent content = index.getOrCreateContent(span.key, track);
        content.addSpan(span);

        // Only a complete mp3 span sets the content length, from its file size.
        if (span instanceof Mp3CacheSpan) {
            index.setContentLength(span.key, span.length, track);
        }

        totalSize += span.length;
        notifySpanAdded(span);
    }

    private void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File deleyeFile : files) {
                    deleteRecursively(deleyeFile);
                }
            }
        }
        file.delete();
    }

    private CacheSpan getExistingSpan(String trackId, long position) throws CacheException {
        CachedContent content = index.getContent(trackId);
        if (content == null) {
            return PartialCacheSpan.createHoleSpan(trackId, position);
        }

        // removeStaleSpans drops spans whose files are gone, so the next findSpan returns a
        // different span.
        while (true) {
            CacheSpan span = content.findSpan(position);
            if (span.isCached && !span.file.exists()) {
                removeStaleSpans();
                continue;
            }
            return span;
        }
    }

    private void loadFromDisk() {
        CacheSetup.init(context);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
            return;
        }

        // If the index cannot be read, every file in the cache directory is deleted.
        if (!index.initialize()) {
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

                boolean isPartialFilesDirectory = file.getName().equals("partial");
                CacheSpan span = null;
                if (isPartialFilesDirectory && file.isDirectory()) {
                    File[] partialFiles = file.listFiles();
                    if (partialFiles != null) {
                        for (File partialFile : partialFiles) {
                            // Empty files and names that do not match the pattern are deleted
                            // rather than indexed.
                            span = partialFile.length() > 0 ? PartialCacheSpan.fromPartialFile(partialFile) : null;
                            if (span != null) {
                                addSpan(span, index.getTrack(span.key));
                            } else {
                                deleteRecursively(partialFile);
                            }
                        }
                    }
                } else {
                    // Any other entry, including a plain file named "partial", is tried as an mp3
                    // file.
                    span = file.length() > 0 ? Mp3CacheSpan.fromMp3File(file) : null;
                    if (span != null) {
                        addSpan(span, index.getTrack(span.key));
                    } else {
                        deleteRecursively(file);
                    }
                }
            }
            index.removeUnusedContents();
        }
        try {
            index.store();
        } catch (CacheException e) {
            Log.e("RealNameCache", "Storing index file failed", e);
        }
    }

    @Override
    public synchronized void b(CacheSpan span) {
        // Must be given the very span that i() locked for this key. notifyAll wakes callers
        // waiting in g().
        Assertions.checkState(span == lockedSpans.remove(span.key));
        notifyAll();
    }

    public synchronized void removeSpan(CacheSpan span) throws CacheException {
        removeSpanEntry(span, true);
    }

    @Override
    public synchronized File a(String key, long position, long maxSize) throws CacheException {
        // The caller must hold the key's lock, taken through i() or g().
        Assertions.checkState(lockedSpans.containsKey(key));

        if (!cacheDir.exists()) {
            removeStaleSpans();
            cacheDir.mkdirs();
        }
        File partialDir = new File(cacheDir, "partial");
        if (!partialDir.exists()) {
            removeStaleSpans();
            partialDir.mkdirs();
        }

        listener.b(this, key, position, maxSize);

        // currentTrack is later used by h(), c() and downloadToFile, so it always reflects the
        // last call to a().
        currentTrack = MurglarApplication.getMusicProvider().getTrackByKey(key);

        return PartialCacheSpan.getPartialFile(cacheDir, TrackCacheManager.getTrackDisplayName(currentTrack), key, position);
    }

    @Override
    public synchronized CacheSpan g(String key, long position) throws InterruptedException, CacheException {
        CacheSpan span;
        do {
            span = i(key, position);
            if (span != null) {
                break;
            }
            // Releases the monitor until b() or h() calls notifyAll, then retries the lock.
            wait();
        } while (true);
        return span;
    }

    @Override
    public synchronized CacheSpan i(String key, long position) throws CacheException {
        CacheSpan span = getExistingSpan(key, position);

        // Cached spans are returned without locking. An uncached span locks the key for this
        // caller, and another caller gets null until it is released.
        if (span.isCached) {
            return span;
        } else if (!lockedSpans.containsKey(key)) {
            lockedSpans.put(key, span);
            return span;
        }
        return null;
    }

    @Override
    public synchronized void h(File file) throws CacheException {
        // The file must be named as getPartialFile builds it, and its key must be locked.
        CacheSpan span = PartialCacheSpan.fromPartialFile(file);
        Assertions.checkState(span != null);

        String key = span.key;
        Assertions.checkState(lockedSpans.containsKey(key));
        if (!file.exists()) {
            return;
        }
        if (file.length() == 0) {
            file.delete();
            return;
        }

        Long length = d(key);
        if (length != -1L) {
            // A span must end within the known content length.
            Assertions.checkState(span.position + span.length <= length);
        }
        addSpan(span, currentTrack);
        index.store();
        CachedContent content = index.getContent(key);
        // Once fully cached, the whole range is read through the cache data source into one mp3
        // file. After a short copy the mp3 file is deleted and the partial spans stay.
        if (content.isFullyCached()) {
            BaseTrack track = index.getTrack(key);
            File mp3File = Mp3CacheSpan.buildMp3File(cacheDir, TrackCacheManager.getTrackDisplayName(track), key);

            DataSpec dataSpec = new DataSpec(Uri.parse(track.getDownloadUrl()), 0, 0, content.getLength(), key, 0);
            if (downloadToFile(dataSpec, mp3File) != content.getLength()) {
                mp3File.delete();
            } else {
                Saver.writeTags(MurglarApplication.getContext(), mp3File, track);

                Mp3CacheSpan mp3Span = Mp3CacheSpan.fromMp3File(mp3File);
                if (mp3Span != null) {
                    // A copy is iterated because removeSpanEntry changes the content's span list.
                    // The content itself stays in the index and receives the mp3 span.
                    Iterator<CacheSpan> it = new ArrayList<>(content.getSpans()).iterator();
                    while (it.hasNext()) {
                        CacheSpan oldSpan = it.next();
                        removeSpanEntry(oldSpan, false);
                    }
                    addSpan(mp3Span, currentTrack);
                    index.store();
                }
            }
        }

        notifyAll();

    }

    @Override
    public synchronized long d(String key) {
        return index.getContentLength(key);
    }

    @Override
    public synchronized long e() {
        return totalSize;
    }

    @Override
    public synchronized void c(String key, long length) throws CacheException {
        index.setContentLength(key, length, currentTrack);
        index.store();
    }

    @Override
    public synchronized long f(String key, long position, long length) {
        CachedContent content = index.getContent(key);
        // Without content, the whole requested length is returned negated.
        return content != null ? content.getCachedBytes(position, length) : -length;
    }

    private long downloadToFile(DataSpec dataSpec, File destinationFile) {
        String key = dataSpec.key;
        long position = dataSpec.position;
        long length = dataSpec.length;

        try (FileOutputStream outputStream = new FileOutputStream(destinationFile)) {
            com.google.android.exoplayer2.upstream.cache.a_2 dataSource = MurglarApplication.getCacheDataSourceFactory().createDataSource(currentTrack);

            while (length != 0) {
                long blockLength = f(key, position, length);
                if (blockLength > 0 && copyData(dataSpec, blockLength, dataSource, outputStream) < blockLength) {
                    break;
                }
                position += blockLength;
                length -= blockLength;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The final position. h() accepts the mp3 file only when this equals the content length.
        return position;
    }

    public CachedContent getCachedContent(BaseTrack track) {
        String id = TrackCacheManager.getMediaId(track);
        return index.getContent(id);
    }

    public synchronized List<BaseTrack> getCompletedTracks() {
        // Contents with no stored track are left out.
        return Stream.of(index.getAllContents())
                .filter(CachedContent::isFullyCached)
                .map(CachedContent::getKey)
                .map(index::getTrack)
                .filter(baseTrack -> baseTrack != null)
                .toList();
    }

    public synchronized List<BaseTrack> getIncompleteTracks() {
        return Stream.of(index.getAllContents())
                .filter(cachedContent -> !cachedContent.isFullyCached())
                .map(CachedContent::getKey)
                .map(index::getTrack)
                .filter(baseTrack -> baseTrack != null)
                .toList();
    }
}
