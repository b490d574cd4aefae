/*
 * Checks which queues TrackCacheManager caches ahead: none before ordered caching is switched on,
 * none when the first argument is true, never files on the device, and no SoundCloud tracks once
 * their mode is DISABLED. The settings are static, so each assert depends on the calls made before
 * it.
 */
package app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solritra.murglar.common.library.BaseTrack;
import com.solritra.murglar.common.library.TestTracks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackCacheManagerTest {

    @Test
    public void queueIsCachedAheadOnlyInOrderAndForEnabledSources() {
        List<BaseTrack> scTracks = Arrays.asList(TestTracks.soundCloud("1"), TestTracks.soundCloud("2"));
        assertFalse(TrackCacheManager.isCacheEnabled(false, scTracks));

        // Switched on here, and left on for the assertions that follow.
        TrackCacheManager.setCacheOrderEnabled(true);
        assertTrue(TrackCacheManager.isCacheEnabled(false, scTracks));
        assertFalse(TrackCacheManager.isCacheEnabled(true, scTracks));
        // Files on the device are never cached.
        assertFalse(TrackCacheManager.isCacheEnabled(false, Collections.singletonList(TestTracks.local("1"))));

        // The mode set is read back before its effect on the same queue is checked.
        TrackCacheManager.setSoundCloudCacheMode(TrackCacheManager.CacheMode.DISABLED);
        assertEquals(TrackCacheManager.CacheMode.DISABLED, TrackCacheManager.getSoundCloudCacheMode());
        assertFalse(TrackCacheManager.isCacheEnabled(false, scTracks));
    }
}
