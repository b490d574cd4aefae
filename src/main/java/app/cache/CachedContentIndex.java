/*
 * Keeps an in-memory index that maps each cache key to its CachedContent and to the BaseTrack it
 * belongs to, and saves both to one index file in the cache directory. The two maps share the same
 * keys and are changed together by putContent and removeContent. Every change sets a modified
 * flag; store() writes the file only while that flag is set and clears it afterwards. initialize()
 * must run first, before any change, to load the file; a file that cannot be read or whose
 * checksum does not match is deleted and the index starts empty.
 */
package app.cache;

import android.util.Log;

import com.solritra.murglar.common.library.BaseTrack;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.cache.Cache;

import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.AtomicFile;
import com.google.android.exoplayer2.util.ReusableBufferedOutputStream;
import com.google.android.exoplayer2.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Random;

class CachedContentIndex {
    /**
     * Both maps hold the same keys; LinkedHashMap keeps insertion order, so entries are written in
     * the order they were added and reload in that order.
     */
    private final LinkedHashMap<String, CachedContent> cachedContents = new LinkedHashMap<>();
    private final LinkedHashMap<String, BaseTrack> tracks = new LinkedHashMap<>();

    private final AtomicFile atomicFile;
    /**
     * Created on the first write and reset onto each new output stream afterwards, so later writes
     * reuse its buffer.
     */
    private ReusableBufferedOutputStream reusableOutput;


    /**
     * Set by any change to lengths or entries and by a version-1 upgrade during load; cleared only
     * after a successful write.
     */
    private boolean modified;

    CachedContentIndex(File cacheDir) {
        atomicFile = new AtomicFile(new File(cacheDir, "cached_content_index.mrg"));

    }

    // Content related operations.

    /** Returns the {@link CachedContent} for the given key, or null if there isn't one. */
    public CachedContent getContent(String key) {
        return cachedContents.get(key);
    }

    /**
     * Returns the track stored with the key when its content was created or loaded, or null if
     * there is none.
     */
    public BaseTrack getTrack(String key) {
        return tracks.get(key);
    }

    public Collection<CachedContent> getAllContents() {
        return cachedContents.values();
    }

    /**
     * Returns the {@link CachedContent} for the given key if exists, otherwise creates a new one.
     */
    public CachedContent getOrCreateContent(String key, BaseTrack track) {
        CachedContent cachedContent = getContent(key);
        // A new content starts with an unknown length (-1).
        return cachedContent != null ? cachedContent : createContent(key, C.LENGTH_UNSET, track);
    }

    /**
     * Writes to both maps without setting modified, so entries read from the file do not count as
     * a change.
     */
    private void putContent(CachedContent cachedContent, BaseTrack track) {
        cachedContents.put(cachedContent.key, cachedContent);
        tracks.put(cachedContent.key, track);
    }

    private CachedContent createContent(String key, long length, BaseTrack track) {
        // A random int is drawn for each new content; it is kept with the content and written to
        // the index file.
        int id = new Random().nextInt();
        CachedContent cachedContent = new CachedContent(id, key, length);
        addContent(cachedContent, track);
        return cachedContent;
    }

    /**
     * Same as putContent, but marks the index as changed so the next store() writes it.
     */
    private void addContent(CachedContent cachedContent, BaseTrack track) {
        putContent(cachedContent, track);
        modified = true;
    }

    /**
     * Returns the content length for the given key, or -1 if there is no content for it.
     */
    public long getContentLength(String key) {
        CachedContent cachedContent = getContent(key);
        return cachedContent == null ? C.LENGTH_UNSET : cachedContent.getLength();
    }

    /**
     * Sets the content length for the given key.
     */
    public void setContentLength(String key, long length, BaseTrack track) {
        CachedContent cachedContent = getContent(key);
        if (cachedContent != null) {
            // Setting the length it already has leaves the index unmodified, so store() skips the
            // write.
            if (cachedContent.getLength() != length) {
                cachedContent.setLength(length);
                modified = true;
            }
        } else {
            createContent(key, length, track);
        }
    }

    public void removeContent(String key) {
        CachedContent cachedContent = cachedContents.remove(key);
        BaseTrack track = tracks.remove(key);
        // Unknown keys are ignored; otherwise the key must have content that, as CachedContent
        // reports, holds no spans, or the state check fails, including when only a track was
        // stored.
        if (cachedContent != null
                || track != null) {
            Assertions.checkState(cachedContent != null && cachedContent.isEmpty());
            modified = true;
        }
    }

    /** Removes unused {@link CachedContent}. */
    public void removeUnusedContents() {
        // Keys are collected first because removeContent changes cachedContents, which must not
        // happen while iterating its values.
        ArrayList<String> itemsToBeRemoved = new ArrayList<>();
        for (CachedContent content : cachedContents.values()) {
            if (content.isEmpty()) {
                itemsToBeRemoved.add(content.key);
            }
        }

        for (int i = 0; i < itemsToBeRemoved.size(); i++) {
            removeContent(itemsToBeRemoved.get(i));
        }
    }

    // Disk storage related operations.
    /**
     * Loads the index data from the storage. If loading fails, the index file is deleted and the
     * index is cleared.
     *
     * @return Whether the loading succeeded.
     */
    public boolean initialize() {
        // Must be called before any change, because a failed load clears both maps and would drop
        // unsaved entries.
        Assertions.checkState(!modified);
        if (!readIndex()) {
            atomicFile.delete();
            // readIndex may already have put some entries before it failed, so both maps are
            // cleared to leave no partial index.
            cachedContents.clear();
            tracks.clear();
            return false;
        }
        return true;
    }

    /** Stores the index data to the storage if there are any changes. */
    public void store() throws Cache.CacheException {
        if (!modified) {
            return;
        }
        writeIndex();
        modified = false;
    }

    private boolean readIndex() {
        ObjectInputStream input = null;
        try {
            input = new ObjectInputStream(new BufferedInputStream(atomicFile.openRead()));

            // File layout: version int, reserved int, entry count, then for each entry the
            // CachedContent fields followed by a serialized BaseTrack, then an int checksum.
            int version = input.readInt();

            // Indexes older than version 2 get their keys converted to track ids.
            boolean upgradeFromVersion1 = version < 2;

            // Reserved field, written as 0.
            input.readInt();
            int count = input.readInt();
            int hashCode = 0;
            for (int i = 0; i < count; i++) {
                CachedContent cachedContent = new CachedContent(input);
                BaseTrack baseTrack = (BaseTrack) input.readObject();

                // The checksum adds each content's hash as read, before any upgrade, matching the
                // sum writeIndex computed; int overflow wraps the same way on both sides.
                hashCode += cachedContent.computeHashCode();
                if (upgradeFromVersion1) {
                    cachedContent = new CachedContent(cachedContent.contentId, TrackCacheManager.extractTrackId(cachedContent.key), cachedContent.getLength());
                    // Marks the index changed so the next store() rewrites it in the current
                    // format with the converted keys.
                    modified = true;
                }

                putContent(cachedContent, baseTrack);
            }

            int storedHashCode = input.readInt();
            if (storedHashCode != hashCode) {
                // A mismatch rejects the whole file; entries already put stay in the maps until
                // initialize() clears them.
                return false;
            }
        } catch (FileNotFoundException e) {
            // A missing index file counts as a failed load, so initialize() deletes and clears
            // just as for a damaged one.
            return false;
        } catch (IOException e) {
            Log.e("CachedContentIndex", "Error reading cache content index file.", e);
            return false;
        } catch (ClassNotFoundException e) {
            Log.e("CachedContentIndex", "Deserialization error.", e);
            return false;
        } finally {
            Util.closeQuietly(input);
        }

        return true;
    }

    private void writeIndex() throws Cache.CacheException {
        ObjectOutputStream output = null;
        try {
            // AtomicFile replaces the old index file only when endWrite completes, so a failed
            // write leaves the previous file in place.
            OutputStream outputStream = atomicFile.startWrite();
            if (reusableOutput == null) {
                reusableOutput = new ReusableBufferedOutputStream(outputStream);
            } else {
                reusableOutput.reset(outputStream);
            }
            output = new ObjectOutputStream(reusableOutput);

            final int VERSION = 2;
            output.writeInt(VERSION);

            output.writeInt(0);

            int hashCode = 0;
            output.writeInt(cachedContents.size());
            for (CachedContent cachedContent : cachedContents.values()) {
                cachedContent.writeToStream(output);
                BaseTrack baseTrack = getTrack(cachedContent.key);
                output.writeObject(baseTrack);
                // The checksum adds computeHashCode of each content in write order; readIndex
                // recomputes it to validate the file.
                hashCode += cachedContent.computeHashCode();
            }
            output.writeInt(hashCode);

            atomicFile.endWrite(output);
            // The stream is not closed again after a successful write.
            output = null;
        } catch (IOException e) {
            // Any I/O failure is raised as a CacheException, and modified stays set because
            // store() clears it only after writeIndex returns.
            throw new Cache.CacheException(e);
        } finally {
            Util.closeQuietly(output);
        }
    }

}
