/*
 * Maps tracks to cache keys by source type and media id, reports how much of a track the shared
 * cache holds, and streams whole tracks into it on one background thread, posting results to the
 * main thread. Removal and size queries walk the keys and spans of the cache the application
 * holds. Per-source switches and the queue-order switch live in the default shared preferences,
 * and isCacheEnabled combines them to decide whether a queue is cached ahead.
 */
package app.cache;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.annimon.stream.Stream;
import com.annimon.stream.function.BiConsumer;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.cache.CacheSpan;
import com.google.android.exoplayer2.upstream.cache.CacheWriter;
import com.solritra.murglar.R;
import com.solritra.murglar.common.app.MurglarApplication;
import com.solritra.murglar.common.library.BaseTrack;
import com.solritra.murglar.common.library.TrackDzr;
import com.solritra.murglar.common.library.TrackLocal;
import com.solritra.murglar.common.library.TrackSC;
import com.solritra.murglar.common.library.TrackVk;
import com.solritra.murglar.common.library.TrackYnd;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mpegts2.DeviceInfo;

/**
 * The app's view of the track cache: cache keys, the cache state of a track, background caching,
 * removal and sizes, and the cache settings.
 */
public class TrackCacheManager {

    /**
     * NOT_CACHED also covers local files and keys without spans; FULLY_CACHED needs a known length
     * whose every byte is cached.
     */
    public enum CacheState {
        NOT_CACHED,
        PARTIALLY_CACHED,
        FULLY_CACHED
    }

    /**
     * Whether the tracks of a source are cached ahead while a queue of them plays.
     */
    public enum CacheMode {
        DISABLED(R.string.player_cache_mode_disabled),
        ENABLED(R.string.player_cache_mode_enabled);

        private final int titleResId;

        CacheMode(int titleResId) {
            this.titleResId = titleResId;
        }

        public String getTitle() {
            return DeviceInfo.getString(titleResId);
        }
    }

    // Tracks are cached one after another, in the order they were asked for.
    private static final ExecutorService cacheExecutor = Executors.newSingleThreadExecutor();
    /**
     * Caching results are posted to the main looper, so callbacks may touch views.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static TrackCache cache() {
        return MurglarApplication.getMusicCache();
    }

    /**
     * Checked in this order; any other track type, local files included, gets "local". The same
     * word, after "cache_", is the preference key of the source's cache mode.
     */
    private static String getSourceKey(BaseTrack track) {
        if (track instanceof TrackVk) return "vk";
        if (track instanceof TrackYnd) return "ynd";
        if (track instanceof TrackSC) return "sc";
        if (track instanceof TrackDzr) return "dzr";
        return "local";
    }

    /**
     * The cache key of a track: its source and its media id, such as "vk-456_123". Keys must
     * match [\w-]+, since the cache file names are parsed back with that pattern.
     */
    public static String getCacheKey(BaseTrack track) {
        return getSourceKey(track) + "-" + track.getMediaId();
    }

    /**
     * Turns a key of an index of version 1 into the key form of version 2.
     */
    public static String extractTrackId(String key) {
        // Every character outside letters, digits, underscore and hyphen becomes an underscore:
        // "vk-456:123" turns into "vk-456_123".
        return key.replaceAll("[^\\w\\-]", "_");
    }

    public static String getTrackDisplayName(BaseTrack track) {
        return track == null ? null : track.getTag();
    }

    public static CacheState getCacheState(BaseTrack track) {
        // Local files are never reported as cached, whatever the cache holds.
        if (track instanceof TrackLocal) {
            return CacheState.NOT_CACHED;
        }
        TrackCache cache = cache();
        // Lookup and span checks run under the cache's monitor, so spans don't change between
        // isEmpty and isFullyCached.
        synchronized (cache) {
            CachedContent content = cache.getCachedContent(track);
            if (content == null || content.isEmpty()) {
                return CacheState.NOT_CACHED;
            }
            return content.isFullyCached() ? CacheState.FULLY_CACHED : CacheState.PARTIALLY_CACHED;
        }
    }

    public static List<BaseTrack> getCachedTracks() {
        return cache().getCompletedTracks();
    }

    public static void cacheTrackInBackground(BaseTrack track, BiConsumer<Exception, BaseTrack> callback) {
        cacheTracksInBackground(Collections.singletonList(track), callback);
    }

    /**
     * Each track is streamed whole into the cache; the callback runs on the main thread once per
     * track, with the error or null.
     */
    public static void cacheTracksInBackground(List<? extends BaseTrack> tracks, BiConsumer<Exception, BaseTrack> callback) {
        for (BaseTrack track : tracks) {
            // One task per track; the executor's single thread runs them in submit order, so a
            // long list delays whatever is queued after it.
            cacheExecutor.execute(() -> {
                Exception error = null;
                try {
                    cacheTrack(track);
                } catch (Exception e) {
                    error = e;
                }
                // A copy, because the posted lambda can only capture an effectively final
                // variable.
                Exception result = error;
                mainHandler.post(() -> callback.accept(result, track));
            });
        }
    }

    private static void cacheTrack(BaseTrack track) throws Exception {
        // Complete tracks skip the URL lookup and the network; partly cached ones go through the
        // cache, where CacheWriter reads what is held and downloads the gaps.
        if (getCacheState(track) == CacheState.FULLY_CACHED) {
            return;
        }
        String downloadUrl = track.getDownloadUrl(MurglarApplication.getContext());
        // The key, not the URL, names the cache entry, so a fresh download URL still lands in the
        // same track's spans.
        DataSpec dataSpec = new DataSpec.Builder()
                .setUri(Uri.parse(downloadUrl))
                .setKey(getCacheKey(track))
                .build();
        // Blocks this worker thread until the whole track is written or an exception ends it.
        new CacheWriter(MurglarApplication.getCacheDataSourceFactory().createDataSource(track), dataSpec, null, null).cache();
    }

    public static void removeCachedTrack(BaseTrack track) {
        cache().removeResource(getCacheKey(track));
    }

    public static long getAllCacheSize() {
        return cache().getCacheSpace();
    }

    public static long getPartialCacheSize() {
        long size = 0;
        // Sums partial span lengths only; spans of 100 and 250 bytes give 350.
        for (CacheSpan span : getPartialSpans()) {
            size += span.length;
        }
        return size;
    }

    public static void clearAllCache() {
        TrackCache cache = cache();
        for (String key : cache.getKeys()) {
            cache.removeResource(key);
        }
    }

    public static void clearPartialCache() {
        for (CacheSpan span : getPartialSpans()) {
            // Each partial span is removed on its own; spans of other types under the same key
            // stay.
            cache().removeSpan(span);
        }
    }

    private static List<CacheSpan> getPartialSpans() {
        TrackCache cache = cache();
        // Only PartialCacheSpan instances count as partial, for both the size and the clearing.
        return Stream.of(cache.getKeys())
                .flatMap(key -> Stream.of(cache.getCachedSpans(key)))
                .filter(span -> span instanceof PartialCacheSpan)
                .toList();
    }

    /**
     * A queue is cached ahead when caching in queue order is on, it is not shuffled, and every
     * track's source has caching enabled.
     */
    public static boolean isCacheEnabled(boolean shuffle, List<? extends BaseTrack> tracks) {
        // Example: shuffle off, cache_order true, a VK and a Deezer track with cache_dzr DISABLED
        // gives false. An empty queue gives true once the first two hold, since allMatch holds on
        // no elements.
        return !shuffle && isCacheOrderEnabled()
                && Stream.of(tracks).allMatch(track -> getCacheMode(track) == CacheMode.ENABLED);
    }

    private static CacheMode getCacheMode(BaseTrack track) {
        // Local tracks always count as disabled, so any local track in a queue turns caching ahead
        // off; others read "cache_vk", "cache_ynd", "cache_sc" or "cache_dzr", the keys the
        // setters below write.
        return track instanceof TrackLocal ? CacheMode.DISABLED : getCacheMode("cache_" + getSourceKey(track));
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(MurglarApplication.getContext());
    }

    private static CacheMode getCacheMode(String key) {
        // Unset keys read as ENABLED; a stored string that names no constant makes valueOf throw
        // IllegalArgumentException.
        return CacheMode.valueOf(prefs().getString(key, CacheMode.ENABLED.name()));
    }

    private static void setCacheMode(String key, CacheMode mode) {
        prefs().edit().putString(key, mode.name()).apply();
    }

    public static boolean isCacheOrderEnabled() {
        // Off until set, so caching ahead stays off by default although every source defaults to
        // ENABLED.
        return prefs().getBoolean("cache_order", false);
    }

    public static void setCacheOrderEnabled(boolean enabled) {
        prefs().edit().putBoolean("cache_order", enabled).apply();
    }

    public static CacheMode getVkCacheMode() {
        return getCacheMode("cache_vk");
    }

    public static void setVkCacheMode(CacheMode mode) {
        setCacheMode("cache_vk", mode);
    }

    public static CacheMode getYandexCacheMode() {
        return getCacheMode("cache_ynd");
    }

    public static void setYandexCacheMode(CacheMode mode) {
        setCacheMode("cache_ynd", mode);
    }

    public static CacheMode getSoundCloudCacheMode() {
        return getCacheMode("cache_sc");
    }

    public static void setSoundCloudCacheMode(CacheMode mode) {
        setCacheMode("cache_sc", mode);
    }

    public static CacheMode getDeezerCacheMode() {
        return getCacheMode("cache_dzr");
    }

    public static void setDeezerCacheMode(CacheMode mode) {
        setCacheMode("cache_dzr", mode);
    }
}
