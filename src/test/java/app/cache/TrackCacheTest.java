/*
 * Streams an mp3 from the test data through ExoPlayer's CacheDataSource into the app's music
 * cache, then checks what the cache made of it: one mp3 named after the track's artist, title and
 * key, an empty partial folder, the FULLY_CACHED state, its place in the cached list, and that
 * removal deletes the file and resets the state.
 */
package app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheWriter;
import com.solritra.murglar.common.app.MurglarApplication;
import com.solritra.murglar.common.library.FakeTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.config.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class TrackCacheTest {

    /**
     * A track streamed through the app's cache ends up as one "Artist - Title (key).mp3" file,
     * listed as cached, and is gone after removal.
     */
    @Test
    public void streamedTrackBecomesATaggedMp3InTheCacheFolder() throws Exception {
        File audio = new File("stubs/data/audio/tone-a.mp3");
        FakeTrack track = new FakeTrack("7", "Title", "Artist", Uri.fromFile(audio).toString());
        // The expected file name carries this track's artist, title and id, so the track is made
        // known to the music provider before anything is written.
        MurglarApplication.getMusicProvider().addTempTrack(track);

        // FLAG_BLOCK_ON_CACHE makes a read wait while another writer holds the cache span instead
        // of going around the cache.
        CacheDataSource dataSource = new CacheDataSource(MurglarApplication.getMusicCache(), new FileDataSource(),
                CacheDataSource.FLAG_BLOCK_ON_CACHE);
        DataSpec dataSpec = new DataSpec.Builder()
                .setUri(Uri.fromFile(audio))
                .setKey(TrackCacheManager.getCacheKey(track))
                .build();
        // Reads the whole spec through the data source, so every byte lands in the cache; it gets
        // no buffer of its own and no progress listener.
        new CacheWriter(dataSource, dataSpec, null, null).cache();

        File mp3 = new File(AppConfig.getCacheDirPath(), "Artist - Title (local-7).mp3");
        assertTrue(mp3.exists());
        // Once the track is complete, no piece of it is left in the partial folder.
        assertEquals(0, new File(AppConfig.getCacheDirPath(), "partial").list().length);
        assertEquals(TrackCacheManager.CacheState.FULLY_CACHED, TrackCacheManager.getCacheState(track));
        assertEquals(track, TrackCacheManager.getCachedTracks().get(0));

        TrackCacheManager.removeCachedTrack(track);
        assertFalse(mp3.exists());
        assertEquals(TrackCacheManager.CacheState.NOT_CACHED, TrackCacheManager.getCacheState(track));
    }
}
