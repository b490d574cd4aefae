package com.solritra.murglar.common.utils;

import androidx.collection.SparseArrayCompat;

import com.solritra.murglar.common.library.BasePlaylist;
import com.solritra.murglar.common.library.BaseTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Holds track lists, playlists and other models under random integer keys so they can be fetched
 * later by key, for example by the screen that a key is handed to in its arguments.
 */

public class DownloadProvider {

    private static final DownloadProvider INSTANCE = new DownloadProvider();
    public static DownloadProvider getInstance() {
        return INSTANCE;
    }
    private DownloadProvider() {
        tracksIndex = new SparseArrayCompat<>();
        playlistIndex = new SparseArrayCompat<>();
        objectIndex = new SparseArrayCompat<>();
    }

    private static final Random random = new Random();

    private SparseArrayCompat<List<? extends BaseTrack>> tracksIndex;
    private SparseArrayCompat<BasePlaylist<? extends BaseTrack>> playlistIndex;
    private SparseArrayCompat<Object> objectIndex;

    public <T extends BaseTrack>int putTracks(List<T> tracks) {
        int key;
        do {
            // Keys are in [0, Integer.MAX_VALUE); redraw until the key is unused so an existing
            // entry is never overwritten.
            key = random.nextInt(Integer.MAX_VALUE);
        } while (tracksIndex.get(key) != null);

        // Copied, so later changes to the caller's list do not affect the stored one.
        tracksIndex.put(key, new ArrayList<>(tracks));
        return key;
    }

    /**
     * Returns null for an unknown key; the element type is not checked.
     */
    public <T extends BaseTrack>List<T> getTracks(int key) {
        //noinspection unchecked
        return (List<T>) tracksIndex.get(key);
    }

    public <P extends BasePlaylist<? extends BaseTrack>>int putPlaylist(P playlist) {
        int key;
        do {
            key = random.nextInt(Integer.MAX_VALUE);
        } while (playlistIndex.get(key) != null);

        // Stored by reference, unlike track lists.
        playlistIndex.put(key, playlist);
        return key;
    }

    public <P extends BasePlaylist<? extends BaseTrack>>P getPlaylist(int key) {
        //noinspection unchecked
        return (P) playlistIndex.get(key);
    }

    /**
     * Stored by reference, like playlists.
     */
    public int put(Object object) {
        int key;
        do {
            key = random.nextInt(Integer.MAX_VALUE);
        } while (objectIndex.get(key) != null);

        objectIndex.put(key, object);
        return key;
    }

    /**
     * Returns null for an unknown key; the type is not checked.
     */
    public <T> T get(int key) {
        //noinspection unchecked
        return (T) objectIndex.get(key);
    }
}
