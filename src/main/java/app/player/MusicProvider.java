package app.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.annimon.stream.Optional;

import app.cache.TrackCacheManager;

import com.solritra.murglar.common.app.MurglarApplication;
import com.solritra.murglar.common.library.BaseTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import prefs.Prefs;

/**
 * The play queue: the tracks a list handed over, the current one, the repeat and shuffle modes
 * that choose the next one, and the session metadata of the tracks. Tracks cached in the
 * background outside the queue are registered here too, so the cache can name their files.
 */
public class MusicProvider {
    private List<BaseTrack> queue = new ArrayList<>();
    private int currentIndex = -1;

    private int repeatMode = PlaybackStateCompat.REPEAT_MODE_NONE;
    private boolean shuffleMode;
    // Queue indexes in play order while shuffled, and the place of the current track in it.
    private List<Integer> shuffleOrder = new ArrayList<>();
    private int shufflePosition;

    private boolean cacheAhead;

    private final Map<String, Bitmap[]> albumArts = new HashMap<>();
    private final Map<String, BaseTrack> tempTracks = new LinkedHashMap<>();

    /**
     * Makes the tracks the queue and plays the one at the position. With cacheAhead, the track
     * after the playing one is cached in the background.
     */
    public static void setQueue(Context context, List<? extends BaseTrack> tracks, int position, boolean cacheAhead) {
        MurglarApplication.getMusicProvider().replaceQueue(tracks, position, cacheAhead);

        MediaControllerCompat controller = MediaControllerCompat.getMediaController((Activity) context);
        if (controller != null) {
            controller.getTransportControls().playFromMediaId(tracks.get(position).getMediaId(), null);
        }
    }

    /**
     * A new list instance each time, so a holder of the previous queue sees the change.
     */
    public synchronized void replaceQueue(List<? extends BaseTrack> tracks, int position, boolean cacheAhead) {
        queue = new ArrayList<>(tracks);
        currentIndex = position;
        this.cacheAhead = cacheAhead;
        albumArts.clear();
        if (shuffleMode) {
            buildShuffleOrder();
        }
    }

    public synchronized BaseTrack getCurrentTrack() {
        return currentIndex >= 0 && currentIndex < queue.size() ? queue.get(currentIndex) : null;
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    public synchronized List<BaseTrack> getCurrentQueue() {
        return queue;
    }

    public synchronized List<BaseTrack> getTracks() {
        return queue;
    }

    private int indexOf(String mediaId) {
        BaseTrack current = getCurrentTrack();
        if (current != null && current.getMediaId() != null && current.getMediaId().equals(mediaId)) {
            return currentIndex;
        }
        for (int i = 0; i < queue.size(); i++) {
            if (mediaId != null && mediaId.equals(queue.get(i).getMediaId())) {
                return i;
            }
        }
        return -1;
    }

    public synchronized BaseTrack getTrackById(String mediaId) {
        int index = indexOf(mediaId);
        return index == -1 ? null : queue.get(index);
    }

    /**
     * Finds the track in the queue and makes it the current one; null for an unknown id.
     */
    public synchronized BaseTrack getTrack(String mediaId) {
        int index = indexOf(mediaId);
        if (index == -1) {
            return null;
        }
        currentIndex = index;
        if (shuffleMode) {
            shufflePosition = shuffleOrder.indexOf(index);
        }
        cacheNextTrack();
        return queue.get(index);
    }

    public synchronized Optional<BaseTrack> skipToNext() {
        return move(1);
    }

    public synchronized Optional<BaseTrack> skipToPrevious() {
        return move(-1);
    }

    /**
     * Steps through the queue, or through the shuffled order. Past either end the queue wraps
     * around only with repeat all; otherwise there is no track and the current one stays.
     */
    private Optional<BaseTrack> move(int step) {
        if (queue.isEmpty()) {
            return Optional.empty();
        }
        int size = queue.size();
        int position = (shuffleMode ? shufflePosition : currentIndex) + step;
        if (position < 0 || position >= size) {
            if (repeatMode != PlaybackStateCompat.REPEAT_MODE_ALL) {
                return Optional.empty();
            }
            position = (position + size) % size;
        }
        if (shuffleMode) {
            shufflePosition = position;
            currentIndex = shuffleOrder.get(position);
        } else {
            currentIndex = position;
        }
        cacheNextTrack();
        return Optional.of(queue.get(currentIndex));
    }

    public synchronized int getRepeatMode() {
        return repeatMode;
    }

    public synchronized void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    public synchronized boolean isShuffleMode() {
        return shuffleMode;
    }

    public synchronized void setShuffleMode(boolean shuffleMode) {
        if (shuffleMode && !this.shuffleMode) {
            this.shuffleMode = true;
            buildShuffleOrder();
        }
        this.shuffleMode = shuffleMode;
    }

    /**
     * The current track comes first, the rest follow in random order.
     */
    private void buildShuffleOrder() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < queue.size(); i++) {
            if (i != currentIndex) {
                shuffleOrder.add(i);
            }
        }
        Collections.shuffle(shuffleOrder);
        if (currentIndex >= 0 && currentIndex < queue.size()) {
            shuffleOrder.add(0, currentIndex);
        }
        shufflePosition = 0;
    }

    /**
     * Only queues the work: the cache state is checked on the caching thread, since the cache
     * calls back into this provider while it holds its own lock.
     */
    private void cacheNextTrack() {
        if (cacheAhead && currentIndex + 1 < queue.size()) {
            TrackCacheManager.cacheTrackInBackground(queue.get(currentIndex + 1), (e, track) -> {
            });
        }
    }

    /**
     * The session metadata of a queued track, with the album art once it is loaded; null for an
     * unknown id. Cover addresses are included when the lock screen shows art.
     */
    public synchronized MediaMetadataCompat getMetadata(String mediaId) {
        BaseTrack track = getTrackById(mediaId);
        if (track == null) {
            return null;
        }
        boolean showArt = Prefs.isShowArtOnLockscreen();
        MediaMetadataCompat metadata = track.toMediaMetadataCompat(showArt);
        Bitmap[] art = albumArts.get(mediaId);
        if (art == null || !showArt) {
            return metadata;
        }
        return new MediaMetadataCompat.Builder(metadata)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, art[0])
                .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, art[1])
                .build();
    }

    public synchronized void updateAlbumArt(String mediaId, Bitmap albumArt, Bitmap icon) {
        albumArts.put(mediaId, new Bitmap[]{albumArt, icon});
    }

    /**
     * Finds a queued or registered track by its cache key.
     */
    public synchronized BaseTrack getTrackByKey(String key) {
        for (BaseTrack track : queue) {
            if (TrackCacheManager.getCacheKey(track).equals(key)) {
                return track;
            }
        }
        return tempTracks.get(key);
    }

    public synchronized void addTempTrack(BaseTrack track) {
        tempTracks.put(TrackCacheManager.getCacheKey(track), track);
    }

    public void prepareTrack(BaseTrack track) {
        addTempTrack(track);
    }
}
