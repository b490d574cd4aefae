/*
 * Tests YandexMusicApi against a fresh stub server started before each test and stopped after it,
 * with the API's base URL pointed at it. Requests are callback-style; await turns them into return
 * values and fails the test on any error, while awaitError returns only the error. The tests cover
 * search for each kind and its paging, filling an album, artist or playlist with its contents,
 * resolving a stream URL and lyrics, and the signed-in library. The library test signs in by
 * fetching the server's sign-in page through Ion, so the session cookie lands in Ion's store, and
 * loadAccount then reads the account.
 */
package com.solritra.murglar.common.library;

import android.app.Activity;
import android.content.Context;

import com.annimon.stream.function.BiConsumer;
import com.annimon.stream.function.Consumer;
import com.koushikdutta.ion.Ion;
import com.solritra.murglar.AppRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * YandexMusicApi against the Yandex part of the local stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class YandexMusicApiTest {
    /**
     * Unlike the VK test, each test gets its own server, so library changes made by one test never
     * reach another.
     */
    private StubServer server;
    private Context context;

    @Before
    public void setUp() {
        server = StubServer.start(0);
        context = RuntimeEnvironment.getApplication();
        // The trailing slash is added because the API's paths are joined straight onto this base.
        YandexMusicApi.setBaseUrl(server.getBaseUrl() + "/");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void searchFindsEachKindAndNothingForUnknownText() throws Exception {
        List<TrackYnd> tracks = await(cb -> YandexMusicApi.loadSearchTracks(context, cb, "paper moons", 0));
        assertEquals(1, tracks.size());
        assertEquals("Paper Moons", tracks.get(0).getTitle());
        assertEquals("Ola Verne", tracks.get(0).getArtistName());
        // The album id is kept as a string, so it compares against "24", not 24.
        assertEquals("24", tracks.get(0).getAlbumId());

        // The query is in capitals and still finds the artist, so matching ignores case.
        List<ArtistYnd> artists = await(cb -> YandexMusicApi.loadSearchArtists(context, cb, "VERNE", 0));
        assertEquals("Ola Verne", artists.get(0).getName());
        assertEquals(2, artists.get(0).getAlbumCount());

        List<AlbumYnd> albums = await(cb -> YandexMusicApi.loadSearchAlbums(context, cb, "lumen drift", 0));
        assertEquals(3, albums.size());

        List<PlaylistYnd> playlists = await(cb -> YandexMusicApi.loadSearchPlaylists(context, cb, "jazz", 0));
        assertEquals("Late Night Jazz", playlists.get(0).getTitle());
        assertEquals(4, playlists.get(0).getTrackCount());

        // The explicit type argument on await is needed here, because isEmpty() gives the call no
        // target type to infer T from.
        assertTrue(this.<List<TrackYnd>>await(cb -> YandexMusicApi.loadSearchTracks(context, cb, "no such song", 0)).isEmpty());
        assertTrue(this.<List<ArtistYnd>>await(cb -> YandexMusicApi.loadSearchArtists(context, cb, "no such song", 0)).isEmpty());
        assertTrue(this.<List<AlbumYnd>>await(cb -> YandexMusicApi.loadSearchAlbums(context, cb, "no such song", 0)).isEmpty());
        assertTrue(this.<List<PlaylistYnd>>await(cb -> YandexMusicApi.loadSearchPlaylists(context, cb, "no such song", 0)).isEmpty());
    }

    @Test
    public void searchPagesDoNotOverlapAndEndEmpty() throws Exception {
        List<String> ids = new ArrayList<>();
        for (int page = 0; page < 3; page++) {
            // The loop counter is copied into an effectively final variable so that the lambda can
            // capture it.
            int p = page;
            List<TrackYnd> tracks = await(cb -> YandexMusicApi.loadSearchTracks(context, cb, "lumen", p));
            // The expected sizes 10, 2 and 0 mean the query matches 12 tracks at 10 a page: page 0
            // holds 10, page 1 holds 2, and page 2 is empty.
            assertEquals(new int[]{10, 2, 0}[page], tracks.size());
            for (TrackYnd t : tracks) {
                // No track id may appear on two pages.
                assertFalse(ids.contains(t.getTrackId()));
                ids.add(t.getTrackId());
            }
        }
    }

    @Test
    public void fillsAlbumArtistAndPlaylistAndResolvesStreamAndLyrics() throws Exception {
        // create builds the album from its id and title only; fillAlbum then loads its track list.
        AlbumYnd album = await(cb -> YandexMusicApi.fillAlbum(context, cb, AlbumYnd.create("23", "Night Ferry")));
        assertEquals(4, album.getTracks().size());
        TrackYnd last = album.getTracks().get(3);
        assertEquals("Night Ferry (Extended Mix)", last.getTitle());
        // The index in the album counts from 1, so the element at list index 3 reports 4.
        assertEquals(4, last.getIndexInAlbum());

        ArtistYnd artist = await(cb -> YandexMusicApi.fillArtist(context, cb, ArtistYnd.create("12", "Ola Verne")));
        assertEquals(2, artist.getAlbums().size());
        assertEquals("Paper Moons", artist.getAlbums().get(0).getTitle());

        // The playlist found by search has no tracks yet; fillPlaylist loads the 5 it holds.
        PlaylistYnd found = this.<List<PlaylistYnd>>await(cb -> YandexMusicApi.loadSearchPlaylists(context, cb, "focus", 0)).get(0);
        PlaylistYnd playlist = await(cb -> YandexMusicApi.fillPlaylist(context, cb, found));
        assertEquals(5, playlist.getTracks().size());

        String url = await(cb -> last.getDownloadUrl(context, cb));
        assertEquals(server.getBaseUrl() + "/audio/tone-d.mp3", url);
        TrackYnd first = album.getTracks().get(0);
        // The one-argument getDownloadUrl returns the URL directly instead of through a callback.
        assertEquals(server.getBaseUrl() + "/audio/tone-a.mp3", first.getDownloadUrl(context));

        TrackYnd withLyrics = this.<List<TrackYnd>>await(cb -> YandexMusicApi.loadSearchTracks(context, cb, "tidewater", 0)).get(0);
        assertTrue(this.<String>await(cb -> withLyrics.getLyrics(context, cb)).startsWith("The water comes"));
    }

    @Test
    public void libraryNeedsLoginAndKeepsAddsAndRemoves() throws Exception {
        // Before sign-in, the library reports an IllegalStateException instead of a value.
        assertTrue(this.<List<TrackYnd>>awaitError(cb -> YandexMusicApi.loadAllTracks(context, cb, 0)) instanceof IllegalStateException);

        // What the sign-in web view leaves behind: the session cookie in Ion's store.
        Ion.with(context).load(server.getBaseUrl() + "/api.music.yandex.net/signin").asString().get();
        // loadAccount answers with a single Boolean, so it is wrapped into the two-argument
        // callback with a null error.
        assertTrue(this.<Boolean>await(cb -> YandexMusicApi.loadAccount(context, ok -> cb.accept(null, ok))));
        assertTrue(YandexMusicApi.getLoginSummary().contains("mira.ostrova"));

        AlbumYnd album = this.<List<AlbumYnd>>await(cb -> YandexMusicApi.loadSearchAlbums(context, cb, "signal garden", 0)).get(0);
        // Checked before the add, so the contains check that follows shows the add itself put
        // album 27 there.
        assertFalse(ids(this.<List<AlbumYnd>>await(cb -> YandexMusicApi.loadLibraryAlbums(context, cb))).contains("27"));
        assertTrue(this.<Boolean>await(cb -> YandexMusicApi.addAlbumToLibrary(context, cb, album)));
        assertTrue(ids(this.<List<AlbumYnd>>await(cb -> YandexMusicApi.loadLibraryAlbums(context, cb))).contains("27"));
        assertTrue(this.<Boolean>await(cb -> YandexMusicApi.removeAlbumFromLibrary(context, cb, album)));
        assertFalse(ids(this.<List<AlbumYnd>>await(cb -> YandexMusicApi.loadLibraryAlbums(context, cb))).contains("27"));

        TrackYnd track = this.<List<TrackYnd>>await(cb -> YandexMusicApi.loadSearchTracks(context, cb, "relay", 0)).get(0);
        assertTrue(this.<Boolean>await(cb -> YandexMusicApi.addTrackToLibrary(context, cb, track)));
        // The newly added track comes first on page 0 of the library.
        assertEquals("124", this.<List<TrackYnd>>await(cb -> YandexMusicApi.loadAllTracks(context, cb, 0)).get(0).getTrackId());
        assertEquals(3, this.<List<TrackYnd>>await(cb -> YandexMusicApi.loadAllTracks(context, cb, 1)).size());
        assertTrue(this.<Boolean>await(cb -> YandexMusicApi.removeTrackFromLibrary(context, cb, track)));
        // Removing the track shifts every later track back by one place, so page 1 falls from 3
        // tracks to 2.
        assertEquals(2, this.<List<TrackYnd>>await(cb -> YandexMusicApi.loadAllTracks(context, cb, 1)).size());

        ArtistYnd artist = ArtistYnd.create("13", "Copper Fox Trio");
        assertTrue(this.<Boolean>await(cb -> YandexMusicApi.addArtistToLibrary(context, cb, artist)));
        // artistIds reads the ids from a list of artists the same way ids does for playlists.
        assertTrue(artistIds(await(cb -> YandexMusicApi.loadLibraryArtists(context, cb))).contains("13"));
        assertTrue(this.<Boolean>await(cb -> YandexMusicApi.removeArtistFromLibrary(context, cb, artist)));
        assertFalse(artistIds(await(cb -> YandexMusicApi.loadLibraryArtists(context, cb))).contains("13"));

        // The first playlist from the home screen serves as the one to add and remove.
        PlaylistYnd playlist = this.<List<PlaylistYnd>>await(cb -> YandexMusicApi.loadHomePlaylists(context, cb)).get(0);
        assertTrue(this.<Boolean>await(cb -> YandexMusicApi.addPlaylistToLibrary(context, cb, playlist)));
        assertTrue(ids(this.<List<PlaylistYnd>>await(cb -> YandexMusicApi.loadLibraryPlaylists(context, cb))).contains(playlist.getId()));
        assertTrue(this.<Boolean>await(cb -> YandexMusicApi.removePlaylistFromLibrary(context, cb, playlist)));
        assertFalse(ids(this.<List<PlaylistYnd>>await(cb -> YandexMusicApi.loadLibraryPlaylists(context, cb))).contains(playlist.getId()));

        // Playing a track puts it first in the history.
        this.<String>await(cb -> track.getDownloadUrl(context, cb));
        assertEquals("124", this.<List<TrackYnd>>await(cb -> YandexMusicApi.loadHistoryTracks(context, cb, 0)).get(0).getTrackId());

        // resetAuthData takes an activity, so one is built here without being set up.
        YandexMusicApi.resetAuthData(Robolectric.buildActivity(Activity.class).get());
        assertFalse(YandexMusicApi.getLoginSummary().contains("mira.ostrova"));
        // Once signed out, a library load reports an error.
        assertNotNull(this.<List<AlbumYnd>>awaitError(cb -> YandexMusicApi.loadLibraryAlbums(context, cb)));
    }

    /**
     * Collects the ids of albums or playlists in list order, so contains can check whether one is
     * in the library.
     */
    private static List<String> ids(List<? extends BasePlaylist<?>> playlists) {
        List<String> ids = new ArrayList<>();
        for (BasePlaylist<?> p : playlists) {
            ids.add(p.getId());
        }
        return ids;
    }

    private static List<String> artistIds(List<ArtistYnd> artists) {
        List<String> ids = new ArrayList<>();
        for (ArtistYnd a : artists) {
            ids.add(a.getId());
        }
        return ids;
    }

    /**
     * Throws an AssertionError that wraps the callback's error, so the test fails with the
     * server's cause.
     */
    private <T> T await(Consumer<BiConsumer<Exception, T>> call) {
        Object[] answer = AppRun.answer(call);
        if (answer[0] != null) {
            throw new AssertionError((Exception) answer[0]);
        }
        //noinspection unchecked
        return (T) answer[1];
    }

    private <T> Exception awaitError(Consumer<BiConsumer<Exception, T>> call) {
        // Returns null when the call succeeds, so callers assert on the type or on non-null.
        return (Exception) AppRun.answer(call)[0];
    }

}
