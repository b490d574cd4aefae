/*
 * Runs DeezerApi through search, paging, ARL sign-in, favourites, history, artist, album and
 * playlist loading, stream and FLAC URLs, and lyrics, against a StubServer that setUp starts and
 * tearDown stops around every test. Each asynchronous call goes through await, which hands the API
 * a callback and gets back the error and result pair from AppRun.answer. A callback error is
 * rethrown as an exception, so a test can catch it. Sign-in drives the real login dialog through
 * signIn. The titles, ids and counts asserted all come from the server's data file.
 */
package com.solritra.murglar.common.library;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.annimon.stream.Stream;
import com.solritra.murglar.AppRun;
import com.annimon.stream.function.BiConsumer;
import com.annimon.stream.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * DeezerApi against the Deezer part of the local stand-in server (data: stubs/data/stub-data.json).
 */
@RunWith(RobolectricTestRunner.class)
public class DeezerApiTest {
    /**
     * ARL that the server's data accepts for the user named Mira Ostrova; signIn types it into the
     * login dialog's text field.
     */
    private static final String MIRA_ARL = "a1f0c9e27b3d48e6905c7d12e4b8f3a6";

    /**
     * A new instance per test, so favourites changed in one test are made on a server the next
     * test no longer talks to.
     */
    private StubServer server;
    private Context context;

    @Before
    public void setUp() {
        server = StubServer.start(0);
        context = RuntimeEnvironment.getApplication();
        // The trailing slash is added here, so DeezerApi gets a base URL ending in "/" to build
        // its request paths on.
        DeezerApi.setBaseUrl(server.getBaseUrl() + "/");
    }

    @After
    public void tearDown() {
        // Matches the start in setUp, so no server from an earlier test is left running.
        server.stop();
    }

    @Test
    public void searchFindsEachKindAndNothingForUnknownText() throws Exception {
        // The query is upper case and still finds "Plum Light", so matching here does not depend
        // on letter case.
        List<TrackDzr> tracks = await(cb -> DeezerApi.searchTracks(context, cb, "PLUM", 0));
        assertEquals(1, tracks.size());
        assertEquals("Plum Light", tracks.get(0).getTitle());
        assertEquals("Velvet Arcade", tracks.get(0).getArtistName());
        assertEquals("Neon Orchard", tracks.get(0).getAlbumName());

        List<ArtistDzr> artists = await(cb -> DeezerApi.searchArtists(context, cb, "light", 0));
        assertEquals("Harbor Lights", artists.get(0).getName());
        assertEquals(2, artists.get(0).getAlbumCount());

        List<AlbumDzr> albums = await(cb -> DeezerApi.searchAlbums(context, cb, "nadia frost", 0));
        // The order is asserted as well, so the server's result order reaches the list unchanged.
        assertEquals(Arrays.asList("Snowline", "Glass Garden"), Stream.of(albums).map(AlbumDzr::getTitle).toList());

        List<PlaylistDzr> playlists = await(cb -> DeezerApi.searchPlaylists(context, cb, "night", 0));
        assertEquals("Night Drive", playlists.get(0).getTitle());
        assertEquals(4, playlists.get(0).getTrackCount());

        // An unknown query has to come back as an empty list with no callback error, because await
        // would rethrow any error and fail the test.
        assertTrue(this.<List<TrackDzr>>await(cb -> DeezerApi.searchTracks(context, cb, "no such thing", 0)).isEmpty());
        assertTrue(this.<List<ArtistDzr>>await(cb -> DeezerApi.searchArtists(context, cb, "no such thing", 0)).isEmpty());
        assertTrue(this.<List<AlbumDzr>>await(cb -> DeezerApi.searchAlbums(context, cb, "no such thing", 0)).isEmpty());
        assertTrue(this.<List<PlaylistDzr>>await(cb -> DeezerApi.searchPlaylists(context, cb, "no such thing", 0)).isEmpty());
    }

    @Test
    public void searchPagesDoNotOverlapAndEndEmpty() throws Exception {
        List<String> ids = new ArrayList<>();
        int[] sizes = new int[3];
        // Pages are requested one after another with the same query "a", so each call reuses the
        // same search.
        for (int page = 0; page < 3; page++) {
            // Copied into an effectively final local, because the lambda cannot capture the loop
            // variable.
            int p = page;
            List<TrackDzr> tracks = await(cb -> DeezerApi.searchTracks(context, cb, "a", p));
            sizes[page] = tracks.size();
            ids.addAll(Stream.of(tracks).map(TrackDzr::getTrackId).toList());
        }
        assertEquals(20, sizes[0]);
        assertEquals(10, sizes[1]);
        assertEquals(0, sizes[2]);
        // There are 20 + 10 + 0 = 30 ids in all, so a distinct count of 30 proves no track id
        // appears on two pages.
        assertEquals(30, Stream.of(ids).distinct().count());
    }

    @Test
    public void arlLoginNamesTheUserAndResetSignsOut() throws Exception {
        // The login shows a dialog, so a real activity is needed to host it.
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        assertEquals("Not signed in to Deezer", DeezerApi.getLoginSummary());
        // A value the server rejects returns false and leaves the summary at "not signed in".
        assertFalse(signIn(activity, "not-an-arl"));
        assertEquals("Not signed in to Deezer", DeezerApi.getLoginSummary());

        assertTrue(signIn(activity, MIRA_ARL));
        assertEquals("Signed in as Mira Ostrova", DeezerApi.getLoginSummary());

        // After the reset, favourites must fail with IllegalStateException instead of returning an
        // empty list.
        DeezerApi.resetAuthData(activity);
        assertEquals("Not signed in to Deezer", DeezerApi.getLoginSummary());
        try {
            this.<List<TrackDzr>>await(cb -> DeezerApi.getFavoriteTracks(context, cb));
            fail("favourites need a login");
        } catch (IllegalStateException expected) {
            // not signed in
        }
    }

    @Test
    public void favouritesAddAndRemoveRoundTrip() throws Exception {
        // The sign-in result is not checked here; the favourites assertions that follow fail if
        // the login did not succeed.
        signIn(Robolectric.buildActivity(AppCompatActivity.class).setup().get(), MIRA_ARL);
        assertEquals(Arrays.asList("10005", "10013", "10022"), trackIds(await(cb -> DeezerApi.getFavoriteTracks(context, cb))));

        TrackDzr track = this.<List<TrackDzr>>await(cb -> DeezerApi.searchTracks(context, cb, "harbour wall", 0)).get(0);
        // Adding reports true, and track 10001 then appears in the favourites, asserted in the
        // first position.
        assertTrue(this.<Boolean>await(cb -> DeezerApi.addTrackFavorite(context, cb, track)));
        assertEquals(Arrays.asList("10001", "10005", "10013", "10022"), trackIds(await(cb -> DeezerApi.getFavoriteTracks(context, cb))));
        assertTrue(this.<Boolean>await(cb -> DeezerApi.removeTrackFavorite(context, cb, track)));
        // A second removal of the same track reports false, so the Boolean tells whether anything
        // was actually removed.
        assertFalse(this.<Boolean>await(cb -> DeezerApi.removeTrackFavorite(context, cb, track)));
        assertEquals(3, this.<List<TrackDzr>>await(cb -> DeezerApi.getFavoriteTracks(context, cb)).size());

        // Removing the first favourite artist moves the next one, "Ostrich Parade", to the front.
        ArtistDzr artist = this.<List<ArtistDzr>>await(cb -> DeezerApi.getFavoriteArtists(context, cb)).get(0);
        assertEquals("Nadia Frost", artist.getName());
        assertTrue(this.<Boolean>await(cb -> DeezerApi.removeArtistFavorite(context, cb, artist)));
        assertEquals("Ostrich Parade", this.<List<ArtistDzr>>await(cb -> DeezerApi.getFavoriteArtists(context, cb)).get(0).getName());

        PlaylistDzr playlist = this.<List<PlaylistDzr>>await(cb -> DeezerApi.searchPlaylists(context, cb, "lights out", 0)).get(0);
        assertTrue(this.<Boolean>await(cb -> DeezerApi.addPlaylistFavorite(context, cb, playlist)));
        assertEquals(2, this.<List<PlaylistDzr>>await(cb -> DeezerApi.getFavoritePlaylists(context, cb)).size());
        // Albums are not touched by this test, so their count of 2 comes straight from the data.
        assertEquals(2, this.<List<AlbumDzr>>await(cb -> DeezerApi.getFavoriteAlbums(context, cb)).size());

        List<TrackDzr> history = await(cb -> DeezerApi.getHistory(context, cb, 0));
        // Page 0 holds 20 history entries and page 1 holds 2, so the data has 22 entries at a page
        // size of 20.
        assertEquals(20, history.size());
        assertEquals("Midnight Arcade", history.get(0).getTitle());
        assertEquals(2, this.<List<TrackDzr>>await(cb -> DeezerApi.getHistory(context, cb, 1)).size());
    }

    @Test
    public void artistDiscographyFromATrackRow() throws Exception {
        // Built from only an id and a name, as a track row would give it, with no albums loaded
        // yet.
        ArtistDzr artist = ArtistDzr.create("8004", "Copper Lane");
        // The callback hands back the same object it was given, filled in place.
        assertEquals(artist, this.<ArtistDzr>await(cb -> DeezerApi.loadArtistDiscography(context, cb, artist)));
        // Loads a second time; the next assertion still expects two albums, so a repeated load
        // does not add them again.
        this.<ArtistDzr>await(cb -> DeezerApi.loadArtistDiscography(context, cb, artist));
        assertEquals(Arrays.asList("Rust and Rain", "Long Way Round"), Stream.of(artist.getAlbums()).map(AlbumDzr::getTitle).toList());
        assertEquals("2017", artist.getAlbums().get(0).getAlbumYear());
    }

    @Test
    public void albumTracksCarryPlayableStreamUrls() throws Exception {
        // Only the id and title are set; loadAlbumTracks fills the track list in place.
        AlbumDzr album = AlbumDzr.create("9001", "Low Tide Letters");
        this.<AlbumDzr>await(cb -> DeezerApi.loadAlbumTracks(context, cb, album));
        List<TrackDzr> tracks = album.getTracks();
        assertEquals(Arrays.asList("Harbour Wall", "Salt Letters", "Low Tide"), Stream.of(tracks).map(TrackDzr::getTitle).toList());
        TrackDzr first = tracks.get(0);
        // Positions in the album start at 1.
        assertEquals(1, first.getIndexInAlbum());
        assertEquals(2000L, first.getDurationMs());
        assertEquals(server.getBaseUrl() + "/audio/tone-a.mp3", first.getDownloadUrl());
        assertTrue(first.hasFlac());
        // status makes a real request, so these asserts check that both URLs are served, not just
        // how they are written.
        assertEquals(200, status(first.getDownloadUrl()));
        assertEquals(200, status(first.getFlacDownloadUrl()));
        assertFalse(tracks.get(2).hasFlac());
        // The FLAC size lookup is asynchronous and answers with a BaseTrack that carries the size.
        assertEquals(Long.valueOf(36910), this.<BaseTrack>await(cb -> first.getFlacFileSizeAndBitrate(context, cb)).getFileSize());

        PlaylistDzr playlist = this.<List<PlaylistDzr>>await(cb -> DeezerApi.searchPlaylists(context, cb, "lights out", 0)).get(0);
        this.<PlaylistDzr>await(cb -> DeezerApi.loadPlaylistTracks(context, cb, playlist));
        // Playlist tracks keep the order the server sends them in, which is not sorted by id.
        assertEquals(Arrays.asList("10024", "10008", "10001"), trackIds(playlist.getTracks()));
    }

    @Test
    public void flacSizeAndBitrateAreTheFlacFilesAndKeepTheRegularOnes() throws Exception {
        AlbumDzr album = AlbumDzr.create("9001", "Low Tide Letters");
        this.<AlbumDzr>await(cb -> DeezerApi.loadAlbumTracks(context, cb, album));
        TrackDzr first = album.getTracks().get(0);
        // The regular size is read before and again after the FLAC lookup; both reads give 24999,
        // so the FLAC lookup does not overwrite the regular size and bitrate.
        assertEquals(Long.valueOf(24999), this.<BaseTrack>await(cb -> first.getFileSizeAndBitrate(context, cb)).getFileSize());
        BaseTrack flac = this.<BaseTrack>await(cb -> first.getFlacFileSizeAndBitrate(context, cb));
        assertEquals(Long.valueOf(36910), flac.getFileSize());
        assertEquals(Integer.valueOf(144), flac.getBitrate());
        assertEquals(Long.valueOf(24999), this.<BaseTrack>await(cb -> first.getFileSizeAndBitrate(context, cb)).getFileSize());
    }

    @Test
    public void lyricsOnlyForTracksThatHaveThem() throws Exception {
        AlbumDzr album = AlbumDzr.create("9001", "Low Tide Letters");
        this.<AlbumDzr>await(cb -> DeezerApi.loadAlbumTracks(context, cb, album));
        String lyrics = await(cb -> album.getTracks().get(0).getLyrics(context, cb));
        assertTrue(lyrics.startsWith("Stone on stone"));
        // The blocking getLyrics(context) returns the same text as the callback version.
        assertEquals(lyrics, album.getTracks().get(0).getLyrics(context));
        // A track without lyrics gives an empty string, not an error.
        assertEquals("", this.<String>await(cb -> album.getTracks().get(1).getLyrics(context, cb)));
        try {
            // The blocking fetch reports the server's failure as an ExecutionException instead of
            // returning an empty string.
            DeezerApi.fetchLyricsBlocking(context, "10002");
            fail("no lyrics for 10002");
        } catch (ExecutionException expected) {
            // 404 from the server
        }
    }

    /**
     * Opens the ARL dialog, types arl into its only EditText, presses the positive button and
     * waits up to 10000 ms for the login callback.
     */
    private boolean signIn(Activity activity, String arl) {
        AtomicReference<Boolean> result = new AtomicReference<>();
        DeezerApi.loginViaArl(activity, result::set);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        AppRun.findView(dialog.getWindow().getDecorView(), EditText.class).setText(arl);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait ensures result is set before it is unboxed on the next line.
        assertTrue("no answer in time", AppRun.waitFor(() -> result.get() != null, 10000));
        return result.get();
    }

    /**
     * Maps to ids so that list comparisons show the order of the tracks.
     */
    private static List<String> trackIds(List<TrackDzr> tracks) {
        return Stream.of(tracks).map(TrackDzr::getTrackId).toList();
    }

    /**
     * Only the response code is read; disconnect in finally releases the connection even when
     * reading the code throws.
     */
    private static int status(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    /** Runs call and idles the main looper (where Ion delivers) until the callback came. */
    @SuppressWarnings("unchecked")
    private <T> T await(Consumer<BiConsumer<Exception, T>> call) throws Exception {
        // The answer array holds the callback's error at index 0 and its result at index 1.
        Object[] answer = AppRun.answer(call);
        if (answer[0] != null) {
            throw (Exception) answer[0];
        }
        return (T) answer[1];
    }
}
