/*
 * Checks how MusicProvider steps through a queue of four tracks, t0 to t3, with t1 current after
 * setUp: next and previous stop at the ends without repeat, repeat-all wraps round in both
 * directions, and shuffle plays each track once and then ends, with previous walking the same
 * order back to the start.
 */
package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v4.media.session.PlaybackStateCompat;

import com.solritra.murglar.common.library.BaseTrack;
import com.solritra.murglar.common.library.FakeTrack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MusicProviderTest {
    private final MusicProvider provider = new MusicProvider();

    @Before
    public void setUp() {
        List<BaseTrack> tracks = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            tracks.add(new FakeTrack("t" + i, "Title " + i, "Artist", "http://example.invalid/" + i));
        }
        provider.replaceQueue(tracks, 1, false);
        // Makes t1 the current track, which every test starts from.
        provider.getTrack("t1");
    }

    @Test
    public void nextAndPreviousStopAtTheEndsWithoutRepeat() {
        assertEquals("t2", provider.skipToNext().get().getMediaId());
        assertEquals("t3", provider.skipToNext().get().getMediaId());
        // Past the last track without repeat there is no next, and the current track stays t3.
        assertFalse(provider.skipToNext().isPresent());
        assertEquals("t3", provider.getCurrentTrack().getMediaId());

        // Repeat-one still lets previous move: from t3 it gives t2, and at t0 there is no
        // previous, the index staying 0.
        provider.setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ONE);
        assertEquals("t2", provider.skipToPrevious().get().getMediaId());
        provider.getTrack("t0");
        assertFalse(provider.skipToPrevious().isPresent());
        assertEquals(0, provider.getCurrentIndex());
    }

    @Test
    public void repeatAllWrapsAround() {
        provider.setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ALL);
        provider.getTrack("t3");
        // From the last track next wraps to t0, and previous from t0 wraps back to t3.
        assertEquals("t0", provider.skipToNext().get().getMediaId());
        assertEquals("t3", provider.skipToPrevious().get().getMediaId());
    }

    @Test
    public void shufflePlaysEveryTrackOnceThenEnds() {
        // With t1 already counted as played, the three nexts must be t0, t2 and t3 in some order;
        // HashSet.add returns false on a repeat.
        provider.setShuffleMode(true);
        Set<String> played = new HashSet<>();
        played.add(provider.getCurrentTrack().getMediaId());
        List<String> order = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            String id = provider.skipToNext().get().getMediaId();
            order.add(id);
            assertTrue(played.add(id));
        }
        // All four tracks have played, so shuffle has no next.
        assertFalse(provider.skipToNext().isPresent());

        // Previous walks the same shuffled order back.
        assertEquals(order.get(1), provider.skipToPrevious().get().getMediaId());
        assertEquals(order.get(0), provider.skipToPrevious().get().getMediaId());
        // The third step back reaches t1, the track the shuffle started from.
        assertEquals("t1", provider.skipToPrevious().get().getMediaId());
    }
}
