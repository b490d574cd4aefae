/*
 * Tests LibrarySC and SoundCloudApi over HTTP against one StubServer that is shared by the whole
 * class. Before each test, the SoundCloud base URL is set from Prefs and any OAuth token is
 * cleared, so every test starts signed out. Searches, playlists, history and stream URLs are
 * awaited on the main looper through await, which fails the test on any callback error. Sign-in
 * goes through the token dialog in pasteToken, and the blocking stream URL lookup runs on its own
 * thread while the test pumps the main looper.
 */
package com.solritra.murglar.common.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;


import com.annimon.stream.Stream;
import com.annimon.stream.function.BiConsumer;
import com.annimon.stream.function.Consumer;
import com.solritra.murglar.AppRun;
import com.solritra.murglar.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import prefs.Prefs;
import stubserver.StubServer;

/**
 * LibrarySC and SoundCloudApi through Ion against the local stand-in and its data file.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundCloudTest {
    /**
     * Started once for the class; none of these tests change its data, so sharing one server is
     * enough.
     */
    private static StubServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() {
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAtServer() {
        Prefs.setSoundCloudBaseUrl(server.getBaseUrl() + "/");
        // Clears any token that an earlier test set, such as the one in the playlist and sign-in
        // tests.
        LibrarySC.clearOauthToken();
    }

    @Test
    public void searchFindsEachKindAndSplitsTitles() {
        List<TrackSC> tracks = await(cb -> LibrarySC.searchTracks(context, cb, "drift", 0));
        // Checks the first result's title and artist one by one.
        assertEquals(4, tracks.size());
        assertEquals("Slow Orbit (Extended)", tracks.get(0).getTitle());
        assertEquals("Lumen Drift", tracks.get(0).getArtistName());
        assertEquals(4, this.<List<PlaylistSC>>await(cb -> LibrarySC.searchPlaylists(context, cb, "drift", 0)).size());
        List<PlaylistSC> albums = await(cb -> LibrarySC.searchAlbums(context, cb, "drift", 0));
        // The same query gives 4 playlists but only 3 albums, so album search returns fewer
        // results than playlist search.
        assertEquals(3, albums.size());
        assertEquals("Afterglow", albums.get(0).getTitle());
    }

    @Test
    public void searchWithoutResultIsEmptyNotAnError() {
        assertTrue(this.<List<TrackSC>>await(cb -> LibrarySC.searchTracks(context, cb, "no such words", 0)).isEmpty());
        assertTrue(this.<List<PlaylistSC>>await(cb -> LibrarySC.searchPlaylists(context, cb, "no such words", 0)).isEmpty());
        assertTrue(this.<List<PlaylistSC>>await(cb -> LibrarySC.searchAlbums(context, cb, "no such words", 0)).isEmpty());
    }

    @Test
    public void nextSearchPageRepeatsNoTrack() {
        List<TrackSC> first = await(cb -> LibrarySC.searchTracks(context, cb, "o", 0));
        List<TrackSC> second = await(cb -> LibrarySC.searchTracks(context, cb, "o", 1));
        assertEquals(8, first.size());
        List<String> ids = new ArrayList<>(Stream.of(first).map(TrackSC::getTrackId).toList());
        // After retainAll, ids holds only the ids found on both pages, so an empty list means page
        // 1 repeats nothing from page 0.
        ids.retainAll(Stream.of(second).map(TrackSC::getTrackId).toList());
        assertTrue(ids.isEmpty());
    }

    @Test
    public void myPlaylistsComeOnceThenTheirTracksLoad() {
        // Sets the token directly, skipping the dialog; getMyPlaylists needs it.
        LibrarySC.setOauthToken("2-123456-3101-abcdef");
        List<PlaylistSC> playlists = await(cb -> LibrarySC.getMyPlaylists(context, cb, 0));
        assertEquals(4, playlists.size());
        // All 4 playlists fit on page 0, so page 1 comes back empty.
        assertTrue(this.<List<PlaylistSC>>await(cb -> LibrarySC.getMyPlaylists(context, cb, 1)).isEmpty());

        PlaylistSC commute = playlists.get(0);
        // Returns the playlist with its tracks and description loaded.
        PlaylistSC filled = await(cb -> LibrarySC.getPlaylistTracks(context, cb, commute));
        assertEquals(3, filled.getTracks().size());
        assertEquals("Short tracks for the tram", filled.getDescription());
    }

    @Test
    public void streamAddressIsTheRedirectTarget() throws Exception {
        List<TrackSC> found = await(cb -> LibrarySC.searchTracks(context, cb, "tidewater", 0));
        TrackSC streamed = found.get(0);
        // Not downloadable, so the stream URL comes from following the stream link, and its
        // redirect target is what gets returned.
        assertFalse(streamed.isDownloadable());
        assertEquals(server.getBaseUrl() + "/audio/tone-b.mp3", this.<String>await(cb -> streamed.getDownloadUrl(context, cb)));

        TrackSC downloadable = this.<List<TrackSC>>await(cb -> LibrarySC.searchTracks(context, cb, "slow orbit", 0)).get(0);
        AtomicReference<Object> blocking = new AtomicReference<>();
        Thread thread = new Thread(() -> {
            try {
                // Runs off the main thread, because this blocking call waits on a future that is
                // completed on the main looper.
                blocking.set(downloadable.getDownloadUrl(context));
            } catch (Exception e) {
                // A failure is stored in place of the URL, so the assertion below shows the
                // exception instead of hanging.
                blocking.set(e);
            }
        });
        thread.start();
        // Ion completes its futures on the main looper, so it runs while the thread waits.
        long end = System.currentTimeMillis() + 10000;
        // Pumps the main looper for up to 10 seconds; if the thread is still running after that,
        // blocking stays null and the assertion fails.
        while (thread.isAlive() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertEquals(server.getBaseUrl() + "/audio/tone-a.mp3", blocking.get());
    }

    @Test
    public void pastedTokenSignsInOnlyWithAUserPart() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Sets the app theme, so the dialog can inflate the app's own views.
        activity.setTheme(R.style.AppTheme);

        // The short token is refused and leaves the user signed out; the longer one signs in.
        assertFalse(pasteToken(activity, "abcdef"));
        assertEquals(context.getString(R.string.sc_not_logged_in), SoundCloudApi.getLoginSummary());
        assertTrue(pasteToken(activity, "2-123456-3101-abcdef"));
        assertEquals(context.getString(R.string.sc_logged_in), SoundCloudApi.getLoginSummary());

        // Reading history needs the login that was just made, and the data holds 5 entries.
        List<TrackSC> history = await(cb -> LibrarySC.getHistory(context, cb));
        assertEquals(5, history.size());
        SoundCloudApi.resetAuthData(activity);
        assertEquals(context.getString(R.string.sc_not_logged_in), SoundCloudApi.getLoginSummary());
    }

    /**
     * Opens the token dialog, types token into its EditText and presses the positive button, then
     * runs the main looper once so the login callback can run.
     */
    private static boolean pasteToken(Activity activity, String token) {
        AtomicReference<Boolean> result = new AtomicReference<>();
        SoundCloudApi.loginViaToken(activity, result::set);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        AppRun.findView(dialog.getWindow().getDecorView(), EditText.class).setText(token);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return result.get();
    }

    /**
     * Runs the main looper, where Ion answers, until the callback has run; fails on its error.
     */
    @SuppressWarnings("unchecked")
    private <T> T await(Consumer<BiConsumer<Exception, T>> call) {
        // The answer array holds the callback's error at index 0 and its result at index 1.
        Object[] answer = AppRun.answer(call);
        assertNull(answer[0]);
        return (T) answer[1];
    }
}
