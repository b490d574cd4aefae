/*
 * Tests VkApi against a local stub server that one static field shares across the class. Each test
 * first points the API's base URL at that server and clears the preferences, so it starts signed
 * out. A test signs in through logIn, which drives the sign-in web view by hand. It then makes
 * callback-style requests, which call, tracks, text and callConsumer turn into plain return values
 * by waiting on AppRun. The tests check the sign-in state, the fields read from a track, adding
 * and deleting tracks, catalog paging, and the repeat of a request after the session has expired.
 */
package com.solritra.murglar.common.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.annimon.stream.function.BiConsumer;
import com.solritra.murglar.AppRun;
import com.annimon.stream.function.Consumer;
import com.koushikdutta.async.http.Headers;
import com.koushikdutta.ion.Ion;

import java.net.URI;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import prefs.Prefs;
import stubserver.StubServer;

/**
 * VkApi against the stand-in server: the sign-in, the payload answers, the track array columns
 * and the paging cursors.
 */
@RunWith(RobolectricTestRunner.class)
public class VkApiTest {
    /**
     * Started once for the whole class and stopped after the last test, so every test talks to the
     * same server instance.
     */
    private static StubServer server;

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
        // The trailing slash is added because the API's paths are joined straight onto this base.
        Prefs.setVkBaseUrl(server.getBaseUrl() + "/");
        // Clearing the preferences drops any sign-in left by an earlier test; the first test
        // relies on this to see the signed-out error.
        AppUtils.getPreferences().edit().clear().commit();
    }

    @Test
    public void signInStoresTheUserAndLoggedOutListsFail() {
        // The explicit BiConsumer type on the lambda lets call infer T as List<TrackVk>, since
        // nothing else gives it a target type.
        Result<List<TrackVk>> loggedOut = call((BiConsumer<Exception, List<TrackVk>> cb) -> VkApi.searchTracks(context(), cb, "lumen", 0));
        // While signed out, a list request reports an IllegalStateException through the callback
        // instead of a value.
        assertTrue(loggedOut.error instanceof IllegalStateException);

        logIn();
        assertTrue(VkApi.getLoginSummary().contains("1001"));

        // After the reset, isLoggedIn must turn false without another request.
        VkApi.resetAuthData(context());
        assertTrue(!VkApi.isLoggedIn());
    }

    @Test
    public void trackColumnsReachTheirFields() {
        logIn();
        List<TrackVk> found = tracks(cb -> VkApi.searchTracks(context(), cb, "paper moons", 0));
        assertEquals(1, found.size());
        TrackVk track = found.get(0);
        assertEquals("Paper Moons", track.getTitle());
        assertEquals("Ola Verne", track.getArtistName());
        assertEquals(243000, track.getDurationMs());
        assertEquals(server.getBaseUrl() + "/images/cover-2-t500x500.png", track.getSmallCoverUrl());
        assertTrue(track.hasLyrics());
        assertTrue(text(cb -> track.getLyrics(context(), cb)).startsWith("Paper moons"));
        assertEquals(server.getBaseUrl() + "/audio/tone-c.mp3",
                text(cb -> track.getDownloadUrl(context(), cb)));

        // the server takes an add or a delete only with that track's own hash
        assertTrue(VkApi.canAddTrack(track));
        // callConsumer blocks until the add answers with true or false, so the library load below
        // already sees the added track.
        assertTrue(callConsumer(cb -> VkApi.addTrackToLibrary(context(), cb, track)));
        List<TrackVk> mine = tracks(cb -> VkApi.loadAllUserTracks(context(), cb, 0));
        assertEquals("Paper Moons", mine.get(0).getTitle());
        assertTrue(VkApi.canDeleteTrack(mine.get(0)));
        assertTrue(callConsumer(cb -> VkApi.deleteTrack(context(), cb, mine.get(0))));
        // Deleting exactly one track shrinks the library by one; for example, a library of 3 after
        // the add holds 2 after the delete.
        assertEquals(mine.size() - 1, tracks(cb -> VkApi.loadAllUserTracks(context(), cb, 0)).size());
    }

    @Test
    public void catalogPagesFollowTheCursorAndDropClaimedTracks() {
        logIn();
        // 11 tracks, 10 a page; one of the first page is claimed
        assertEquals(9, tracks(cb -> VkApi.loadAlternateSection(context(), cb, 0)).size());
        // Page 1 holds only the 11th track, because the first page took tracks 1 to 10.
        assertEquals(1, tracks(cb -> VkApi.loadAlternateSection(context(), cb, 1)).size());
        // A page past the end comes back as an empty list, not an error.
        assertEquals(0, tracks(cb -> VkApi.loadAlternateSection(context(), cb, 2)).size());
        // A search with no hits also gives an empty list; a null value here would throw on size().
        assertEquals(0, tracks(cb -> VkApi.searchTracks(context(), cb, "no such song", 0)).size());
    }

    @Test
    public void anExpiredSessionIsRenewedAndTheRequestRepeated() {
        logIn();
        // a session the server no longer knows: it answers with the "sign in again" payload
        Headers expired = new Headers().add("Set-Cookie", "remixsid=expired; Path=/");
        // Overwrites the session cookie that Ion sends to the audio endpoint, so the next request
        // goes out with a session the server rejects.
        Ion.getDefault(context()).getCookieMiddleware().put(URI.create(server.getBaseUrl() + "/vk.com/al_audio.php"), expired);

        Result<List<TrackVk>> mine = call((BiConsumer<Exception, List<TrackVk>> cb) -> VkApi.loadAllUserTracks(context(), cb, 0));
        // The request must succeed without the test signing in again, so the renewal happens
        // inside loadAllUserTracks.
        assertNull(mine.error);
        assertTrue(!mine.value.isEmpty());
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Signs in the way the settings screen does: the sign-in page opens in a web view, which is
     * then taken to the page that ends the sign-in.
     */
    private static void logIn() {
        // A real activity is needed because login shows its web view in a dialog attached to it.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        assertTrue(callConsumer(cb -> {
            VkApi.login(activity, cb);
            // The web view is found inside the most recently shown dialog, which is the one login
            // has just opened.
            WebView webView = AppRun.findView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
            // The sign-in starts at the server's mobile login page.
            assertEquals(server.getBaseUrl() + "/m.vk.com/login", shadowOf(webView).getLastLoadedUrl());
            // Calling onPageFinished by hand with the address of the page that ends the sign-in
            // stands in for the user finishing the form; login then answers the callback.
            shadowOf(webView).getWebViewClient().onPageFinished(webView, server.getBaseUrl() + "/m.vk.com/");
        }));
    }

    /**
     * Holds both slots of a callback answer, so tests can check the error as well as the value.
     */
    private static final class Result<T> {
        Exception error;
        T value;
    }

    @SuppressWarnings("unchecked")
    private static <T> Result<T> call(Consumer<BiConsumer<Exception, T>> request) {
        // AppRun.answer waits for the callback and returns its two arguments: the error first, the
        // value second.
        Object[] answer = AppRun.answer(request);
        Result<T> result = new Result<>();
        result.error = (Exception) answer[0];
        result.value = (T) answer[1];
        // A value and an error together are treated as a failure; an error alone passes through
        // for the caller to check.
        if (result.value != null) {
            assertNull(result.error);
        }
        return result;
    }

    private static List<TrackVk> tracks(Consumer<BiConsumer<Exception, List<TrackVk>>> request) {
        // Returns null when the request failed, so callers that expect a list fail at its first
        // use.
        return call(request).value;
    }

    private static String text(Consumer<BiConsumer<Exception, String>> request) {
        return call(request).value;
    }

    /**
     * For requests that answer with a single Boolean, not with an error and a value.
     */
    private static boolean callConsumer(Consumer<Consumer<Boolean>> request) {
        AtomicReference<Boolean> answer = new AtomicReference<>();
        request.accept(answer::set);
        // Waits up to 10000 ms and fails with "no answer" if the callback never runs.
        assertTrue("no answer", AppRun.waitFor(() -> answer.get() != null, 10000));
        // Unboxing is safe here, because the wait above has already ensured the value is not null.
        return answer.get();
    }
}
