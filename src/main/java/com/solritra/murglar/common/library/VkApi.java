/*
 * Drives VK's web endpoints through Ion to log in, load tracks, playlists, friends, groups and
 * wall posts, search, add or delete tracks, fetch lyrics and resolve playable track URLs. Most
 * list requests pass their raw body through wrapResponse or wrapJsonResponse. These check whether
 * the session must be renewed; if so they reload the login page and rerun the whole request
 * through its tryAgain runnable. Otherwise they parse a JsonElement out of the body for the
 * caller's listener. The methods share the preference keys "vk-user-id" and "vk-access-token", the
 * Ion cookie store and the static offsetCache of paging cursors. Track lists reach callers through
 * deliverTracks, which drops restricted tracks.
 */
package com.solritra.murglar.common.library;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.annimon.stream.function.BiConsumer;
import com.annimon.stream.function.Consumer;
import com.annimon.stream.function.Function;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.Headers;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;
import com.koushikdutta.ion.cookie.CookieMiddleware;
import com.solritra.murglar.R;

import java.net.CookieStore;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mpegts2.DeviceInfo;

import prefs.Prefs;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * Holds no instance state: every method is static and reads the login state from preferences on
 * each call.
 */
public class VkApi {
    /**
     * Matches a form tag up to and including the quote that opens its action value, so the
     * matcher's end index is where the action URL starts; extractFormAction reads from there to
     * the next quote.
     */
    private static final Pattern formActionPattern = Pattern.compile("<form[^>]+action=\"");
    // Plain-text answer that means a fresh login is required
    private static final Pattern loginRequiredPattern = Pattern.compile(".*\\d+<!><!>\\d+<!>\\d+<!>\\d+<!>\\w{18}<!>[\\w/+\\-]+");
    /**
     * Group 1 captures the digits after the underscore of a post element id, so id="post-12_345"
     * yields "345"; the optional hyphen accepts negative owner ids. The lookahead is tried at each
     * class character after "all", so a class list containing post_fixed fails to match and find()
     * moves on to a later post.
     */
    private static final Pattern wallPostIdPattern = Pattern.compile(
            "id=\"post[\\-]?\\d+_(\\d+)\" class=\"_post post page_block all((?!post_fixed)[\\-\\w\\s])*\"",
            Pattern.DOTALL
    );

    /**
     * One cache serves both searchTracks (keyed by query) and loadCatalogSection (keyed by catalog
     * id), together with the caller's page index, so a search text equal to a catalog id would
     * share entries.
     */
    private static final PageCursorCache offsetCache = new PageCursorCache();

    /**
     * The version of VK's API that audio.getById is called with.
     */
    private static final String API_VERSION = "5.155";

    /**
     * Exposes the same constant that fetchTrackById sends as the "v" parameter.
     */
    public static String getVersion() {
        return API_VERSION;
    }

    /**
     * Every address is the base from the settings followed by the real host and path: with the
     * default base "https://", "vk.com/al_audio.php" gives https://vk.com/al_audio.php.
     */
    private static String url(String hostAndPath) {
        return Prefs.getVkBaseUrl() + hostAndPath;
    }

    /**
     * AppUtils.showLoginWebView receives loginAction alongside onLoginFinished; when loginAction
     * runs it calls loginThenFastChat, which reports true only after a user id has been stored.
     */
    public static void login(Context context, Consumer<Boolean> onLoginFinished) {
        Consumer<Consumer<Boolean>> loginAction = callback -> loginThenFastChat(context, callback);
        // Mixes full addresses built by url() with bare host prefixes that carry no base, so the
        // last two entries do not follow the settings base.
        String[] loginHosts = {url("m.vk.com/login"), url("login.vk.com"), url("m.vk.com"), "login.vk.", "id.vk."};
        AppUtils.showLoginWebView(
            context,
            true,
            null,
            DeviceInfo.getString(R.string.vk_login_title),
            loginAction,
            onLoginFinished,
            url("m.vk.com/login"),
            url("m.vk.com/"),
            url("login.vk.com"),
            loginHosts
        );
    }


    /**
     * Takes two requests: the "section" request finds the user's playlist of type "my" in the
     * second payload item, then loadCatalogSection loads page offset of that id as a catalog
     * section. If no user id is stored, the caller gets a toast and an exception, and no request
     * is sent.
     */
    public static void loadUserTracks(Context context, BiConsumer<Exception, List<TrackVk>> callback, int offset) {
        if (isNotLoggedIn()) {
            showNotLoggedInToast(context);
            callback.accept(createNoUserException(), null);
            return;
        }

        Builders.Any.U request = createRequest(context, "POST", url("vk.com/al_audio.php"))
                .setBodyParameter("act", "section")
                .setBodyParameter("al", "1")
                .setBodyParameter("claim", "0")
                .setBodyParameter("is_layer", "0")
                .setBodyParameter("owner_id", getUserId())
                .setBodyParameter("section", "all");

        request.asString().withResponse().setCallback(wrapResponse(
                (e, itemPlaylists) -> {
                    if (e == null) {
                        // Only the first playlist whose type is "my" is used; when none matches,
                        // the caller gets an IllegalStateException instead of an empty list.
                        Optional<String> oPlaylistId = Stream.of(itemPlaylists.getAsJsonObject().getAsJsonArray("playlists"))
                                .map(JsonElement::getAsJsonObject)
                                .filter(playlist -> "my".equals(playlist.get("type").getAsString()))
                                .map(playlist -> playlist.get("id").getAsString())
                                .findFirst();
                        oPlaylistId.ifPresentOrElse(
                                playlistId -> loadCatalogSection(context, callback, playlistId, offset),
                                () -> callback.accept(new IllegalStateException("No playlist found!"), null)
                        );

                    } else {
                        callback.accept(e, null);
                    }
                },
                context,
                response -> parseSecondPayloadItem(response),
                () -> loadUserTracks(context, callback, offset)
        ));
    }

    /**
     * Reuses loadOwnerPlaylists with the stored user id, so a logged-out user still gets the toast
     * and the exception from there.
     */
    public static void loadMyPlaylists(Context context, BiConsumer<Exception, List<PlaylistVk>> callback, int offset) {
        loadOwnerPlaylists(context, callback, getUserId(), offset);
    }

    /**
     * offset is a page index of 50 playlists, so page 2 sends "100". The body goes through
     * parseJsonUntilMarker and must hold a JSON array of playlist objects, each turned into a
     * PlaylistVk by parsePlaylist.
     */
    public static void loadOwnerPlaylists(Context context, BiConsumer<Exception, List<PlaylistVk>> callback, String uid, int offset) {
        if (isNotLoggedIn()) {
            showNotLoggedInToast(context);
            callback.accept(createNoUserException(), null);
            return;
        }

        Builders.Any.U request = createRequest(context, "POST", url("vk.com/al_audio.php"))
                .setBodyParameter("act", "owner_playlists")
                .setBodyParameter("al", "1")
                .setBodyParameter("offset", offsetString(offset, 50))
                .setBodyParameter("owner_id", uid);

        request.asString().withResponse().setCallback(wrapJsonResponse(
                (e, response) -> {
                    if (e == null) {
                        callback.accept(
                                null,
                                Stream.of(response.getAsJsonArray())
                                        .map(JsonElement::getAsJsonObject)
                                        .map(VkApi::parsePlaylist)
                                        .toList()
                        );
                    } else {
                        callback.accept(e, null);
                    }
                },
                context,
                () -> loadOwnerPlaylists(context, callback, uid, offset)
        ));
    }

    /**
     * getUserId falls back to "-1" when no id is stored, so that value alone marks the logged-out
     * state; saveUserId ends it and clearUserId restores it.
     */
    private static boolean isNotLoggedIn() {
        return getUserId().equals("-1");
    }

    public static boolean isLoggedIn() {
        return !isNotLoggedIn();
    }

    /**
     * Reads the "all" array of the parsed object; when it is absent, parseUsers yields an empty
     * list. The caller gets a read-only list either way.
     */
    public static void loadFriends(Context context, BiConsumer<Exception, List<UserVk>> callback) {
        if (isNotLoggedIn()) {
            showNotLoggedInToast(context);
            callback.accept(createNoUserException(), null);
            return;
        }

        Builders.Any.U request = createRequest(context, "POST", url("vk.com/al_friends.php"))
                .setBodyParameter("act", "load_friends_silent")
                .setBodyParameter("al", "1")
                .setBodyParameter("gid", "0")
                .setBodyParameter("id", getUserId());

        request.asString().withResponse().setCallback(wrapJsonResponse(
                (e, response) -> {
                    if (e == null) {
                        callback.accept(null, Collections.unmodifiableList(parseUsers(response.getAsJsonObject().getAsJsonArray("all"))));
                    } else {
                        callback.accept(e, null);
                    }
                },
                context,
                () -> loadFriends(context, callback)
        ));
    }

    /**
     * Uses parseJsonToEnd rather than the marker-bounded parser, so everything after "<!json>" up
     * to the end of the body must parse as one JSON array of group arrays.
     */
    public static void loadGroups(Context context, BiConsumer<Exception, List<GroupVk>> callback) {
        if (isNotLoggedIn()) {
            showNotLoggedInToast(context);
            callback.accept(createNoUserException(), null);
            return;
        }

        Builders.Any.U request = createRequest(context, "POST", url("vk.com/al_groups.php"))
                .setBodyParameter("act", "get_list")
                .setBodyParameter("al", "1")
                .setBodyParameter("mid", getUserId())
                .setBodyParameter("tab", "groups");

        request.asString().withResponse().setCallback(wrapResponse(
                (e, response) -> {
                    if (e == null) {
                        callback.accept(null, Collections.unmodifiableList(parseGroups(response.getAsJsonArray())));
                    } else {
                        callback.accept(e, null);
                    }
                },
                context,
                response -> parseJsonToEnd(response),
                () -> loadGroups(context, callback)
        ));
    }

    /**
     * Takes two requests: the first fetches the wall page, and parseWallInfo scrapes a post id and
     * a wall type from it; the second loads the wall's audio section with those two values. A
     * login-required answer at either step reruns loadWall from the first request.
     */
    public static void loadWall(Context context, BiConsumer<Exception, List<TrackVk>> callback, final String ownerId) {
        if (isNotLoggedIn()) {
            showNotLoggedInToast(context);
            callback.accept(createNoUserException(), null);
            return;
        }

        Builders.Any.U request = createRequest(context, "POST", url("vk.com/al_wall.php"))
                .setBodyParameter("act", "get_wall").setBodyParameter("al", "1").setBodyParameter("offset", "0")
                .setBodyParameter("onlyCache", "false").setBodyParameter("owner_id", ownerId).setBodyParameter("type", "all")
                .setBodyParameter("wall_start_from", "0");

        request.asString().withResponse().setCallback(wrapResponse(
                (e, response) -> {
                    if (e == null) {
                        // These two keys exist because parseWallInfo builds its result object with
                        // exactly postId and wallType.
                        String wallType = response.getAsJsonObject().get("wallType").getAsString();
                        String postId = response.getAsJsonObject().get("postId").getAsString();
                        Builders.Any.U request2 = createRequest(context, "POST", url("vk.com/al_audio.php"))
                                .setBodyParameter("access_hash", "")
                                .setBodyParameter("act", "load_section")
                                .setBodyParameter("al", "1")
                                .setBodyParameter("claim", "0")
                                .setBodyParameter("owner_id", ownerId)
                                .setBodyParameter("post_id", postId)
                                .setBodyParameter("offset", "0")
                                .setBodyParameter("type", "wall")
                                .setBodyParameter("wall_type", wallType);
                        // The second request gets its JSON through wrapJsonResponse, and
                        // onWallTracksLoaded turns its "list" array into tracks.
                        request2.asString().withResponse().setCallback(wrapJsonResponse(
                                (_e, r) -> onWallTracksLoaded(context, callback, _e, r),
                                context,
                                () -> loadWall(context, callback, ownerId)
                        ));
                    } else {
                        callback.accept(e, null);
                    }
                },
                context,
                response -> parseWallInfo(response),
                () -> loadWall(context, callback, ownerId)
        ));
    }

    /**
     * The login check repeats the one in loadWall, which receives the stored user id as owner.
     */
    public static void loadMyWall(Context context, BiConsumer<Exception, List<TrackVk>> callback) {
        if (isNotLoggedIn()) {
            showNotLoggedInToast(context);
            callback.accept(createNoUserException(), null);
            return;
        }
        loadWall(context, callback, getUserId());
    }

    /**
     * Resolves the owner's "all" section to a playlist id, then onCatalogIdLoaded loads page
     * offset of it through loadCatalogSection, which pages by cursor.
     */
    public static void loadOwnerTracks(Context context, BiConsumer<Exception, List<TrackVk>> callback, String uid, int offset) {
        requestSectionPlaylistId(
                context,
                (e, playlistId) -> onCatalogIdLoaded(context, callback, offset, e, playlistId),
                uid,
                "all"
        );
    }

    /**
     * Follows the same two steps as loadOwnerTracks; for a group, uid is the negative id that
     * parseGroups builds.
     */
    public static void loadGroupTracks(Context context, BiConsumer<Exception, List<TrackVk>> callback, String uid, int offset) {
        requestSectionPlaylistId(
                context,
                (e, playlistId) -> onCatalogIdLoaded(context, callback, offset, e, playlistId),
                uid,
                "all"
        );
    }

    /**
     * Answers the callback with the id found at playlist.id inside the second payload item, or
     * with the error; a login-required answer reruns this lookup after the login page reloads.
     */
    private static void requestSectionPlaylistId(
            Context context,
            BiConsumer<Exception, String> callback,
            String ownerId,
            String section
    ) {
        if (isNotLoggedIn()) {
            showNotLoggedInToast(context);
            callback.accept(createNoUserException(), null);
            return;
        }

        Builders.Any.U request = createRequest(context, "POST", url("vk.com/al_audio.php"))
                .setBodyParameter("act", "section")
                .setBodyParameter("al", "1")
                .setBodyParameter("claim", "0")
                .setBodyParameter("is_layer", "0")
                .setBodyParameter("owner_id", ownerId)
                .setBodyParameter("section", section);

        request.asString().withResponse().setCallback(wrapResponse(
                (e, response) -> onPlaylistIdLoaded(callback, e, response),
                context,
                response -> parseSecondPayloadItem(response),
                () -> requestSectionPlaylistId(context, callback, ownerId, section)
        ));
    }

    /**
     * Requests playlist "-1" of the stored user with an empty access hash; offset is a page index
     * of 2000 tracks.
     */
    public static void loadAllUserTracks(Context context, BiConsumer<Exception, List<TrackVk>> callback, int offset) {
        requestPlaylistTracks(context, callback, getUserId(), "-1", "", offset);
    }

    /**
     * Loads a fixed catalog section id and pages through it by cursor through offsetCache.
     */
    public static void loadDefaultSection(Context context, BiConsumer<Exception, List<TrackVk>> callback, int offset) {
        loadCatalogSection(context, callback, "PUlQVA8GR0R3W0tMF2teRGpJUVQPGVpScVNdQwMGW0pkXktMF1ETFioEGxMXGElSZFFYWhcFXkR8WhQ", offset);
    }

    /**
     * Works like loadDefaultSection with a different fixed section id; both keep separate cursor
     * entries because the id is the cache key.
     */
    public static void loadAlternateSection(Context context, BiConsumer<Exception, List<TrackVk>> callback, int offset) {
        loadCatalogSection(context, callback, "PUlQVA8GR0R3W0tMF0AZByUAGilWXAoUMklFVA0WUVRwWV5DDQ1dX2pJXFQPFg4eNgcGBFAWR0RySVNHGRZaU2RRWAs", offset);
    }

    /**
     * Always loads the first page, index 0, of playlist "-21" of the stored user.
     */
    public static void loadSpecialPlaylist(Context context, BiConsumer<Exception, List<TrackVk>> callback) {
        requestPlaylistTracks(context, callback, getUserId(), "-21", "", 0);
    }


    /**
     * First obtains an access token, from preferences or through the OAuth redirect flow, then
     * asks audio.getById for the track. No request sends the two URL hashes; they are only carried
     * along so onTrackUrlResponse can restart this method when the token is rejected.
     */
    static void resolveTrackUrl(
        Context context,
        BiConsumer<Exception, String> callback,
        String trackId,
        String ownerId,
        String urlFirstHash,
        String urlSecondHash
    ) {
        requestAccessToken(
                context,
                (e, accessToken) -> {
                    if (e == null) {
                        fetchTrackById(context, callback, trackId, ownerId, urlFirstHash, urlSecondHash, accessToken);
                    } else {
                        callback.accept(e, null);
                    }
                }
        );
    }

    /**
     * Blocks the calling thread on a latch until resolveTrackUrl answers, then returns the URL or
     * throws.
     */
    static String resolveTrackUrlBlocking(
        Context context,
        String trackId,
        String ownerId,
        String urlFirstHash,
        String urlSecondHash
    ) throws ExecutionException, InterruptedException {
        final CountDownLatch signal = new CountDownLatch(1);
        final AtomicReference<String> resultUrl = new AtomicReference<>();
        final AtomicReference<Exception> exception = new AtomicReference<>();
        resolveTrackUrl(context, (e, url) -> {
            exception.set(e);
            resultUrl.set(url);
            signal.countDown();
        }, trackId, ownerId, urlFirstHash, urlSecondHash);
        signal.await();
        // Fails when either an error arrived or the URL is null; in the second case the
        // ExecutionException may wrap a null cause.
        if (resultUrl.get() == null || exception.get() != null) {
            throw new ExecutionException(exception.get());
        }
        return resultUrl.get();
    }

    /**
     * A track can be added only when it carries an add hash and belongs to another owner than the
     * stored user.
     */
    public static boolean canAddTrack(TrackVk track) {
        return StringUtils.isNotEmpty(track.getAddHash()) && !getUserId().equals(track.getOwnerId());
    }

    /**
     * Sends the add hash parsed from the track's hash column. Success is reported as true, and a
     * failure or a missing login as false.
     */
    public static void addTrackToLibrary(Context context, Consumer<Boolean> callback, TrackVk track) {
        if (isNotLoggedIn()) {
            showNotLoggedInToast(context);
            callback.accept(false);
            return;
        }

        Builders.Any.U request = createRequest(context, "POST", url("vk.com/al_audio.php"))
                .setBodyParameter("act", "add")
                .setBodyParameter("al", "1")
                .setBodyParameter("audio_id", track.getTrackId())
                .setBodyParameter("audio_owner_id", track.getOwnerId())
                .setBodyParameter("from", "search:external")
                .setBodyParameter("group_id", "0")
                .setBodyParameter("hash", track.getAddHash());

        // Only a transport error counts as failure: onAddTrackResponse never looks at the response
        // body.
        request.asString().withResponse().setCallback(AppUtils.wrapCallback((e, response) -> onAddTrackResponse(callback, e, response)));
    }

    /**
     * Mirrors canAddTrack: a delete hash is needed and the track must belong to the stored user.
     */
    public static boolean canDeleteTrack(TrackVk track) {
        return StringUtils.isNotEmpty(track.getDeleteHash()) && getUserId().equals(track.getOwnerId());
    }

    public static void deleteTrack(Context context, Consumer<Boolean> callback, TrackVk track) {
        if (isNotLoggedIn()) {
            showNotLoggedInToast(context);
            callback.accept(false);
            return;
        }

        Builders.Any.U request = createRequest(context, "POST", url("vk.com/al_audio.php"))
                .setBodyParameter("act", "delete_audio")
                .setBodyParameter("al", "1")
                .setBodyParameter("aid", track.getTrackId())
                .setBodyParameter("oid", track.getOwnerId())
                .setBodyParameter("hash", track.getDeleteHash());

        // As with adding, the result is true whenever the request itself completes without an
        // error, whatever the body says.
        request.asString().withResponse().setCallback(AppUtils.wrapCallback((e, response) -> onDeleteTrackResponse(callback, e, response)));
    }

    /**
     * offset is a page index, not an item count: getCursor maps the query and index to the cursor
     * string VK expects. When it gives nothing, paging has ended and the caller receives an empty
     * list without any request.
     */
    public static void searchTracks(Context context, BiConsumer<Exception, List<TrackVk>> callback, String query, int offset) {
        if (isNotLoggedIn()) {
            showNotLoggedInToast(context);
            callback.accept(createNoUserException(), null);
            return;
        }

        Optional<String> oOffsetString = offsetCache.getCursor(query, offset);
        if (!oOffsetString.isPresent()) {
            callback.accept(null, Collections.emptyList());
            return;
        }

        Builders.Any.U request = createRequest(context, "POST", url("vk.com/al_audio.php"))
                .setBodyParameter("access_hash", "")
                .setBodyParameter("act", "load_section")
                .setBodyParameter("al", "1")
                .setBodyParameter("claim", "0")
                .setBodyParameter("offset", oOffsetString.get())
                .setBodyParameter("search_history", "0")
                .setBodyParameter("search_q", query)
                .setBodyParameter("type", "search");

        request.asString().withResponse().setCallback(wrapJsonResponse(
                (e, r) -> {
                    if (e == null) {
                        JsonObject response = r.getAsJsonObject();
                        List<TrackVk> tracks = parseTracks(response.getAsJsonArray("list"));
                        // A missing or JSON-null nextOffset leaves nextOffset null, and that null
                        // is what putCursor stores for this query and page.
                        JsonElement next = response.get("nextOffset");
                        String nextOffset = null;
                        if (next != null && !next.isJsonNull()) {
                            nextOffset = next.getAsString();
                        }
                        // The cursor is stored before delivery, so a caller that asks for the next
                        // page inside its callback already finds it.
                        offsetCache.putCursor(query, offset, nextOffset);
                        deliverTracks(context, callback, tracks);
                    } else {
                        callback.accept(e, null);
                    }
                },
                context,
                () -> searchTracks(context, callback, query, offset)
        ));
    }

    /**
     * Shows the numeric user id from preferences in the logged-in text.
     */
    public static String getLoginSummary() {
        return isNotLoggedIn() ? DeviceInfo.getString(R.string.vk_not_logged_in) : DeviceInfo.getFormattedString(R.string.vk_logged_in_as, getUserId());
    }

    /**
     * Blocks on get() and skips the login check that requestLyrics performs. aid joins owner and
     * track as "12_345". A failed request surfaces from get() as ExecutionException, and a body
     * parseLyricsPayload rejects is wrapped into one.
     */
    static String fetchLyrics(
            Context context,
            String ownerId,
            String trackId,
            String lyricsId
    ) throws ExecutionException, InterruptedException {
        Builders.Any.U request = createRequest(context, "POST", url("vk.com/al_audio.php"))
                .setBodyParameter("act", "get_lyrics")
                .setBodyParameter("al", "1")
                .setBodyParameter("aid", String.format("%s_%s", ownerId, trackId))
                .setBodyParameter("lid", lyricsId);

        Response<String> response = request.asString().withResponse().get();
        try {
            return parseLyricsPayload(response).getAsJsonObject().get("lyrics").getAsString();
        } catch (IllegalStateException e) {
            throw new ExecutionException(e);
        }
    }

    /**
     * A logged-out user gets an empty string and no error here, unlike the list loaders, which
     * pass an exception.
     */
    static void requestLyrics(
        Context context,
        BiConsumer<Exception, String> callback,
        String ownerId,
        String trackId,
        String lyricsId
    ) {
        if (isNotLoggedIn()) {
            showNotLoggedInToast(context);
            callback.accept(null, "");
            return;
        }

        Builders.Any.U request = createRequest(context, "POST", url("vk.com/al_audio.php"))
                .setBodyParameter("act", "get_lyrics")
                .setBodyParameter("al", "1")
                .setBodyParameter("aid", String.format("%s_%s", ownerId, trackId))
                .setBodyParameter("lid", lyricsId);

        // Bypasses wrapResponse, so a login-required answer is never detected here; onLyricsLoaded
        // parses the raw body.
        request.asString().withResponse().setCallback(AppUtils.wrapCallback((e, response) -> onLyricsLoaded(callback, e, response)));
    }

    /**
     * Every request goes through Ion's shared instance for the context, so all calls use the same
     * cookie middleware that clearCookies edits.
     */
    private static Builders.Any.B createRequest(Context context, String method, String url) {
        return Ion.with(context).load(method, url);
    }

    private static Builders.Any.B createGetRequest(Context context, String url) {
        return createRequest(context, "GET", url);
    }

    /**
     * Removes the remixq_ cookies first, then fetches the login host; the page body is ignored.
     * onLoginFinished receives the transport error or null either way, and a toast appears only on
     * error.
     */
    private static void requestLoginPage(Context context, Consumer<Exception> onLoginFinished) {
        clearCookies(context);
        createGetRequest(context, url("login.vk.com"))
                .asString().withResponse().setCallback((e, loginPage) -> {
                    if (e != null) {
                        Toast.makeText(context, DeviceInfo.getString(R.string.vk_login_error), Toast.LENGTH_LONG).show();
                    }
                    onLoginFinished.accept(e);
                });
    }

    /**
     * _e comes from requestLoginPage; when it is set, the stored auth data is wiped and the login
     * reports false without contacting the chat endpoint.
     */
    private static void fetchFastChat(Context context, Consumer<Boolean> onLoginFinished, Exception _e) {
        if (_e != null) {
            resetAuthData(context);
            onLoginFinished.accept(false);
            return;
        }

        // The a_get_fast_chat answer holds the user's own id, which onFastChatResponse reads as
        // me.id.
        Builders.Any.U fastChatRequest = createRequest(context, "POST", url("vk.com/al_im.php"))
                .setBodyParameter("act", "a_get_fast_chat")
                .setBodyParameter("al", "1");

        fastChatRequest
                .asString()
                .withResponse()
                .setCallback((_e1, resp) -> onFastChatResponse(onLoginFinished, context, _e1, resp));
    }

    /**
     * Applies parseJsonUntilMarker, which reads only the JSON between "<!json>" and the next "<!>"
     * in plain-text bodies.
     */
    private static FutureCallback<Response<String>> wrapJsonResponse(
            final FutureCallback<JsonElement> listener,
            final Context context,
            final Runnable tryAgain
    ) {
        return wrapResponse(listener, context, response -> parseJsonUntilMarker(response), tryAgain);
    }

    /**
     * parser chooses how the body becomes JSON; tryAgain must rerun the whole request, because
     * after a re-login the first response is dropped.
     */
    private static FutureCallback<Response<String>> wrapResponse(
            final FutureCallback<JsonElement> listener,
            final Context context,
            final Function<Response<String>, JsonElement> parser,
            final Runnable tryAgain
    ) {
        return AppUtils.wrapCallback((e, response) -> handleResponseWithLogin(context, tryAgain, listener, parser, e, response));
    }

    /**
     * On a transport error the listener gets it at once. A login-required answer triggers
     * requestLoginPage, and this listener is then called only if that fails; on success tryAgain
     * issues a fresh request with its own callback.
     */
    private static void handleResponseWithLogin(
            Context context,
            Runnable tryAgain,
            FutureCallback<JsonElement> listener,
            Function<Response<String>, JsonElement> parser,
            Exception errorLoadingRequest,
            Response<String> resp
    ) {
        if (errorLoadingRequest == null) {
            try {
                if (isLoginRequired(resp)) {
                    requestLoginPage(
                            context,
                            _e -> runOnLoginSuccess(tryAgain, listener, _e)
                    );
                } else {
                    JsonElement result = parser.apply(resp);
                    // A null, JSON null or primitive result counts as a failure, yet the result is
                    // still handed to the listener next to the new IllegalStateException.
                    if (result == null || result.isJsonNull() || result.isJsonPrimitive()) {
                        errorLoadingRequest = new IllegalStateException("Answer doesn't contain JSON: " + resp.getResult());
                    }
                    listener.onCompleted(errorLoadingRequest, result);
                }
            } catch (Exception e) {
                // Exceptions from the login check or from parsing are reported and reach the
                // listener with a null result.
                AppUtils.reportError("WRAP", resp, e);
                listener.onCompleted(e, null);
            }
        } else {
            listener.onCompleted(errorLoadingRequest, null);
        }
    }

    /**
     * Bridges requestLoginPage to the retry: an error goes to the listener, and null reruns the
     * request.
     */
    private static void runOnLoginSuccess(Runnable tryAgain, FutureCallback<JsonElement> listener, Exception _e) {
        if (_e != null) {
            listener.onCompleted(_e, null);
        } else {
            tryAgain.run();
        }
    }

    /**
     * Forwards unchanged to requestPlaylistTracks, so a retry after login repeats the same owner,
     * playlist, hash and page.
     */
    private static void retryPlaylistTracks(
            Context context,
            BiConsumer<Exception, List<TrackVk>> callback,
            String ownerId,
            String playlistId,
            String accessHash,
            int offset
    ) {
        requestPlaylistTracks(context, callback, ownerId, playlistId, accessHash, offset);
    }

    /**
     * Pages of 2000 tracks: offset 1 sends "2000". accessHash may be empty, as loadAllUserTracks
     * and loadSpecialPlaylist pass.
     */
    private static void requestPlaylistTracks(
            Context context,
            BiConsumer<Exception, List<TrackVk>> callback,
            String ownerId,
            String playlistId,
            String accessHash,
            int offset
    ) {
        if (isNotLoggedIn()) {
            showNotLoggedInToast(context);
            callback.accept(createNoUserException(), null);
            return;
        }

        final Builders.Any.U request = createRequest(context, "POST", url("vk.com/al_audio.php"))
                .setBodyParameter("access_hash", accessHash)
                .setBodyParameter("act", "load_section")
                .setBodyParameter("al", "1")
                .setBodyParameter("claim", "0")
                .setBodyParameter("is_loading_all", "1")   // loads all audios!!!
                .setBodyParameter("offset", offsetString(offset, 2000))
                .setBodyParameter("owner_id", ownerId)
                .setBodyParameter("playlist_id", playlistId)
                .setBodyParameter("type", "playlist");

        request.asString().withResponse().setCallback(wrapJsonResponse(
                (e, r) -> {
                    if (e == null) {
                        JsonObject response = r.getAsJsonObject();
                        // Only later pages are checked: if nextOffset exceeds totalCount plus one
                        // page, the page lies past the end and yields an empty list. With
                        // totalCount 1500 and nextOffset 4000, 4000 > 3500, so nothing is
                        // delivered.
                        if (offset > 0) {
                            JsonElement nextOffset = response.get("nextOffset");
                            if (nextOffset != null && nextOffset.isJsonPrimitive() && nextOffset.getAsJsonPrimitive().isNumber()
                                    && response.has("totalCount")) {
                                if (nextOffset.getAsInt() > response.get("totalCount").getAsInt() + 2000) {
                                    callback.accept(null, Collections.emptyList());
                                    return;
                                }
                            }
                        }

                        deliverTracks(context, callback, parseTracks(response.getAsJsonArray("list")));
                    } else {
                        callback.accept(e, null);
                    }
                },
                context,
                () -> retryPlaylistTracks(context, callback, ownerId, playlistId, accessHash, offset)
        ));
    }

    /**
     * Fills the playlist's own track list with page 0 and returns the same object, so a later call
     * with non-empty tracks answers without a request; a playlist whose page came back empty is
     * requested again each time.
     */
    public static void loadPlaylistTracks(Context context, BiConsumer<Exception, PlaylistVk> callback, PlaylistVk playlist) {
        if (!playlist.getTracks().isEmpty()) {
            callback.accept(null, playlist);
            return;
        }

        requestPlaylistTracks(
                context,
                (_e, tracks) -> {
                    if (_e == null) {
                        playlist.getTracks().addAll(tracks);
                    }
                    callback.accept(_e, playlist);
                },
                playlist.getOwnerId(),
                playlist.getPlaylistId(),
                playlist.getAccessHash(),
                0
        );
    }

    /**
     * The payload array holds a status at index 0, where 0 means success, and items at index 1;
     * for [0, ["a", "b"]] this gives "a". It yields null when the payload could not be extracted
     * or the status is not 0.
     */
    private static JsonElement parseFirstPayloadItem(Response<String> response) {
        return Optional.ofNullable(extractPayload(response))
                .filter(payload -> payload.get(0).getAsInt() == 0)
                .map(payload -> payload.get(1).getAsJsonArray().get(0))
                .orElse(null);
    }

    /**
     * Same as parseFirstPayloadItem but takes index 1 of the items, so [0, ["a", "b"]] gives "b".
     */
    private static JsonElement parseSecondPayloadItem(Response<String> response) {
        return Optional.ofNullable(extractPayload(response))
                .filter(payload -> payload.get(0).getAsInt() == 0)
                .map(payload -> payload.get(1).getAsJsonArray().get(1))
                .orElse(null);
    }

    /**
     * A JSON-prefixed body carries the wall HTML as a string in the first payload item; any other
     * body is scanned as HTML directly. With no post matched, postId falls back to "0".
     */
    private static JsonElement parseWallInfo(Response<String> response) {
        String result = response.getResult();
        if (isJsonPrefixed(result)) {
            JsonElement r = parseFirstPayloadItem(response);
            if (r == null) {
                return null;
            }
            result = r.getAsString();
        }

        Matcher matcher = wallPostIdPattern.matcher(result);
        String postId = matcher.find() ? matcher.group(1) : "0";
        // The wall type is "all" only when the page has the hidden page_wall_count_all input;
        // otherwise it is "own".
        String wallType = result.contains("<input type=\"hidden\" id=\"page_wall_count_all\"") ? "all" : "own";

        JsonObject res = new JsonObject();
        res.add("postId", new JsonPrimitive(postId));
        res.add("wallType", new JsonPrimitive(wallType));
        return res;
    }

    /**
     * In "x<!json>[1]<!>y", indexOf gives 1, start becomes 8 and end 11, so "[1]" is parsed. A
     * missing marker makes indexOf -1, and -1 + 7 equals 7 - 1, so that check returns null.
     */
    private static JsonElement parseJsonUntilMarker(Response<String> response) {
        String result = response.getResult();
        if (isJsonPrefixed(result)) {
            return parseFirstPayloadItem(response);
        } else {
            int start = result.indexOf("<!json>") + "<!json>".length();
            if (start == "<!json>".length() - 1) {
                return null;
            }
            int end = result.indexOf("<!>", start);
            try {
                // When no "<!>" follows, end is -1 and substring throws; the catch logs and
                // reports the body and returns null.
                result = result.substring(start, end);
            } catch (IndexOutOfBoundsException ioob) {
                Log.w("VK:GET_JSON_FROM_STRING", String.format("Out of bounds: (%d,%d)", start, end), ioob);
                AppUtils.logMessage("VK:GET_JSON_FROM_STRING", String.format("Result: '%s'", result));
                AppUtils.reportError("VK:GET_JSON_FROM_STRING", response, ioob);
                return null;
            }
            return parseJsonSafe(result, response, "VK:GET_JSON_FROM_STRING");
        }
    }

    /**
     * Differs from parseJsonUntilMarker only in taking the rest of the body after "<!json>", for
     * responses with no closing "<!>".
     */
    private static JsonElement parseJsonToEnd(Response<String> response) {
        String result = response.getResult();
        if (isJsonPrefixed(result)) {
            return parseFirstPayloadItem(response);
        } else {
            int start = result.indexOf("<!json>") + "<!json>".length();
            if (start == "<!json>".length() - 1) {
                return null;
            }
            int end = result.length();
            try {
                result = result.substring(start, end);
            } catch (IndexOutOfBoundsException ioob) {
                Log.w("VK:GET_JSON_FROM_STRING", String.format("Out of bounds: (%d,%d)", start, end), ioob);
                AppUtils.logMessage("VK:GET_JSON_FROM_STRING", String.format("Result: '%s'", result));
                AppUtils.reportError("VK:GET_JSON_FROM_STRING", response, ioob);
                return null;
            }
            return parseJsonSafe(result, response, "VK:GET_JSON_FROM_STRING");
        }
    }

    /**
     * Drops the first four characters on the assumption that they are "<!--"; a body shorter than
     * that throws, which is reported and turned into null. The rest must parse as an object with a
     * "payload" array.
     */
    private static JsonArray extractPayload(Response<String> response) {
        String result = response.getResult();
        try {
            result = result.substring("<!--".length());
        } catch (IndexOutOfBoundsException ioob) {
            Log.w(
                    "VK:GET_JSON_FROM_PYLD",
                    String.format("Out of bounds: (%d,%d)", "<!--".length(), result.length()),
                    ioob
            );
            AppUtils.logMessage("VK:GET_JSON_FROM_PYLD", String.format("Result: '%s'", result));
            AppUtils.reportError("VK:GET_JSON_FROM_PYLD", response, ioob);
            return null;
        }
        JsonElement payload = parseJsonSafe(result, response, "VK:GET_JSON_FROM_PYLD");
        return payload == null ? null : payload.getAsJsonObject().getAsJsonArray("payload");
    }

    /**
     * Only bodies starting with "<!--{" take the payload route; the others are treated as plain
     * text with markers.
     */
    private static boolean isJsonPrefixed(String response) {
        return response.startsWith("<!--{");
    }

    /**
     * A leading payload value of 3, or a plain-text body matching loginRequiredPattern, means the
     * session has to be renewed.
     */
    private static boolean isLoginRequired(Response<String> response) {
        if (isJsonPrefixed(response.getResult())) {
            JsonArray payload = extractPayload(response);
            // A payload that cannot be extracted does not count as login-required, so the body
            // goes on to the parser, which then yields null.
            return payload != null && payload.get(0).getAsInt() == 3;
        } else {
            return loginRequiredPattern.matcher(response.getResult()).matches();
        }
    }

    /**
     * Keeps only arrays and objects: a primitive or JSON null parses without error but still
     * returns null, and a syntax error is logged, reported and also returns null.
     */
    private static JsonElement parseJsonSafe(String response, Response<String> fromRequest, String TAG) {
        JsonElement element = null;
        try {
            JsonElement _element = new JsonParser().parse(response);
            if (_element.isJsonArray() || _element.isJsonObject()) {
                element = _element;
            }
        } catch (JsonSyntaxException s) {
            Log.w(TAG, "Syntax exception", s);
            AppUtils.reportError(TAG, fromRequest, s);
        }
        return element;
    }

    /**
     * Hands the playlist id found by requestSectionPlaylistId to loadCatalogSection, which treats
     * it as a catalog section id.
     */
    private static void onCatalogIdLoaded(
            Context context,
            BiConsumer<Exception, List<TrackVk>> callback,
            int offset,
            Exception e,
            String catalogId
    ) {
        if (e == null) {
            loadCatalogSection(context, callback, catalogId, offset);
        } else {
            callback.accept(e, null);
        }
    }

    /**
     * The id is read only when no error arrived; otherwise the callback gets the error and null.
     */
    private static void onPlaylistIdLoaded(BiConsumer<Exception, String> callback, Exception e, JsonElement response) {
        callback.accept(
                e,
                (e == null) ? response.getAsJsonObject().getAsJsonObject("playlist").get("id").getAsString() : null
        );
    }

    /**
     * Each user is an array with the id at 0, photo at 1, status at 2 and HTML-escaped name at 5.
     * Non-array and empty entries are skipped. A relative photo "/a.jpg" becomes the base address
     * plus "vk.com/a.jpg".
     */
    private static List<UserVk> parseUsers(JsonArray users) {
        if (users == null) {
            return Collections.emptyList();
        }

        final List<UserVk> userList = new ArrayList<>();
        for (JsonElement _user : users) {
            if (!_user.isJsonArray()) {
                continue;
            }

            final JsonArray user = _user.getAsJsonArray();
            if (user.size() == 0) {
                continue;
            }

            String id = user.get(0).getAsString();
            String name = StringEscapeUtils.unescapeHtml4(user.get(5).getAsString());
            String photoUrl = user.get(1).getAsString();
            String status = user.get(2).getAsString();
            if (photoUrl.startsWith("/")) {
                photoUrl = url("vk.com") + photoUrl;
            }

            userList.add(new UserVk(id, name, photoUrl, status));
        }
        return userList;
    }

    /**
     * Each group is an array with the name at 0, the id at 2, the status at 3 and the photo at 4.
     * The id gets a leading minus, e.g. "123" becomes "-123".
     */
    private static List<GroupVk> parseGroups(JsonArray groups) {
        if (groups == null) {
            return Collections.emptyList();
        }

        final List<GroupVk> groupList = new ArrayList<>();
        for (JsonElement _group : groups) {
            if (!_group.isJsonArray()) {
                continue;
            }

            final JsonArray group = _group.getAsJsonArray();

            String id = "-" + group.get(2).getAsString();
            String name = StringEscapeUtils.unescapeHtml4(group.get(0).getAsString());
            String photoUrl = group.get(4).getAsString();
            String status = group.get(3).getAsString();
            if (photoUrl.startsWith("/")) {
                photoUrl = url("vk.com") + photoUrl;
            }

            groupList.add(new GroupVk(id, name, photoUrl, status));
        }
        return groupList;
    }

    /**
     * When thumb is empty, the cover comes from the grid_covers CSS, where
     * "background-image:url('X')" yields X. Owner and playlist ids are read as numbers and written
     * back as strings.
     */
    private static PlaylistVk parsePlaylist(JsonObject jsonPlaylist) {
        String title = AppUtils.normalizeText(jsonPlaylist.get("title").getAsString());
        String description = jsonPlaylist.get("description").getAsString();
        int tracksCount = jsonPlaylist.get("size").getAsInt();
        String artworkUrl = jsonPlaylist.get("thumb").getAsString();
        if (artworkUrl.isEmpty()) {
            final String grid = jsonPlaylist.get("grid_covers").getAsString();
            if (!grid.isEmpty()) {
                int startIndex = grid.indexOf("background-image:url('") + "background-image:url('".length();
                int endIndex = grid.indexOf("')", startIndex);
                artworkUrl = grid.substring(startIndex, endIndex);
            }
        }

        String ownerId = String.valueOf(jsonPlaylist.get("owner_id").getAsLong());
        String playlistId = String.valueOf(jsonPlaylist.get("id").getAsLong());
        String accessHash = jsonPlaylist.get("access_hash").getAsString();
        return new PlaylistVk(title, description, artworkUrl, tracksCount, ownerId, accessHash, playlistId);
    }

    /**
     * Each track is a positional array. Column 5 holds seconds and becomes milliseconds (215 gives
     * 215000). Column 14 holds the cover URLs "small,big", of which the last is kept ("," gives "");
     * column 9 is the lyrics id, 0 when there are none.
     * A "claim" in column 12 flags the track as restricted.
     */
    private static List<TrackVk> parseTracks(JsonArray tracks) {
        if (tracks == null) {
            return Collections.emptyList();
        }

        final List<TrackVk> trackList = new ArrayList<>();
        for (JsonElement _track : tracks) {
            final JsonArray track = _track.getAsJsonArray();
            // Restricted tracks are still parsed here; deliverTracks removes them before callers
            // see the list.
            boolean isRestricted = track.get(12).getAsString().contains("claim");

            String artist = track.get(3).getAsString();
            // A non-empty subtitle is appended in parentheses, so "Artist" and "Live" become
            // "Artist (Live)" before normalising.
            String subtitle = track.get(16).getAsString();
            if (!subtitle.isEmpty()) {
                artist += " (" + subtitle + ")";
            }
            artist = AppUtils.normalizeText(artist);

            String title = AppUtils.normalizeText(track.get(4).getAsString());
            long duration = track.get(5).getAsInt() * 1000;
            String trackUrl = track.get(2).getAsString();
            String coverUrl = track.get(14).getAsString();
            if (!coverUrl.isEmpty()) {
                String[] split = coverUrl.split(",");
                if (split.length > 0) {
                    coverUrl = split[split.length - 1];
                } else {
                    coverUrl = "";
                }
            }
            // Reading ids as longs turns numeric strings and numbers alike into plain decimal
            // text.
            String trackId = String.valueOf(track.get(0).getAsLong());
            String ownerId = String.valueOf(track.get(1).getAsLong());

            // The -1 limit keeps empty fields, so "a/b//d//f" still splits into six parts; the
            // field needs at least five slashes, or reading part 5 throws. Part 0 is the add hash,
            // part 1 the recommendation hash, parts 2 and 5 the URL hashes and part 3 the delete
            // hash; part 4 is not read.
            String[] hashes = track.get(13).getAsString().split("/", -1);
            String addHash = hashes[0];
            String deleteHash = hashes[3];
            String recommendationHash = hashes[1];
            String urlFirstHash = hashes[2];
            String urlSecondHash = hashes[5];
            // The lyrics id goes through the same long conversion, so a numeric 0 becomes "0".
            String lyricsId = String.valueOf(track.get(9).getAsLong());

            trackList.add(
                    new TrackVk(
                            artist,
                            title,
                            duration,
                            coverUrl,
                            trackUrl,
                            trackId,
                            ownerId,
                            addHash,
                            deleteHash,
                            recommendationHash,
                            urlFirstHash,
                            urlSecondHash,
                            lyricsId,
                            isRestricted
                    )
            );
        }
        return trackList;
    }

    /**
     * Runs after the second wall request and uses the same "list" parsing and restriction filter
     * as the other track loaders.
     */
    private static void onWallTracksLoaded(
            Context context,
            BiConsumer<Exception, List<TrackVk>> callback,
            Exception e,
            JsonElement r
    ) {
        if (e == null) {
            deliverTracks(context, callback, parseTracks(r.getAsJsonObject().getAsJsonArray("list")));
        } else {
            callback.accept(e, null);
        }
    }

    /**
     * Pages by cursor: offset is a page index that offsetCache turns into the start_from string
     * for catalogId. When no cursor exists, the caller gets an empty list and no request is sent.
     */
    private static void loadCatalogSection(
        Context context,
        BiConsumer<Exception, List<TrackVk>> callback,
        String catalogId,
        int offset
    ) {
        if (isNotLoggedIn()) {
            showNotLoggedInToast(context);
            callback.accept(createNoUserException(), null);
            return;
        }

        Optional<String> oOffsetString = offsetCache.getCursor(catalogId, offset);
        if (!oOffsetString.isPresent()) {
            callback.accept(null, Collections.emptyList());
            return;
        }

        Builders.Any.U request = createRequest(context, "POST", url("vk.com/al_audio.php"))
                .setBodyParameter("act", "load_catalog_section")
                .setBodyParameter("al", "1")
                .setBodyParameter("claim", "0")
                .setBodyParameter("section_id", catalogId)
                .setBodyParameter("start_from", oOffsetString.get());

        request.asString().withResponse().setCallback(wrapResponse(
                (e, response) -> onCatalogSectionLoaded(catalogId, offset, context, callback, e, response),
                context,
                response -> parseSecondPayloadItem(response),
                () -> loadCatalogSection(context, callback, catalogId, offset)
        ));
    }

    /**
     * The tracks and the next cursor both sit under the "playlist" object of the second payload
     * item.
     */
    private static void onCatalogSectionLoaded(
        String catalogId,
        int offset,
        Context context,
        BiConsumer<Exception, List<TrackVk>> callback,
        Exception _e,
        JsonElement r
    ) {
        if (_e == null) {
            JsonObject response = r.getAsJsonObject().getAsJsonObject("playlist");
            List<TrackVk> tracks = parseTracks(response.getAsJsonArray("list"));
            // A missing, JSON-null or empty nextOffset becomes null, which is stored as this
            // page's cursor for catalogId.
            String nextOffset = Optional.ofNullable(response.get("nextOffset"))
                    .filter(VkApi::hasNextOffset)
                    .map(JsonElement::getAsString)
                    .filter(StringUtils::isNotEmpty).orElse(null);

            offsetCache.putCursor(catalogId, offset, nextOffset);
            deliverTracks(context, callback, tracks);
        } else {
            callback.accept(_e, null);
        }
    }

    /**
     * Only IllegalStateException is caught because that is what parseLyricsPayload throws for an
     * unusable body.
     */
    private static void onLyricsLoaded(BiConsumer<Exception, String> callback, Exception e, Response<String> response) {
        if (e == null) {
            try {
                callback.accept(null, parseLyricsPayload(response).getAsJsonObject().get("lyrics").getAsString());
            } catch (IllegalStateException ils) {
                callback.accept(ils, null);
            }
        } else {
            callback.accept(e, null);
        }
    }

    /**
     * A JSON-prefixed body carries the lyrics HTML as the string in the first payload item; a
     * plain body carries it after the last "<!>". Both routes end in the same {"lyrics": text}
     * object that onLyricsLoaded and fetchLyrics read.
     */
    private static JsonElement parseLyricsPayload(Response<String> response) {
        String result = response.getResult();
        if (isJsonPrefixed(result)) {
            JsonElement r = parseFirstPayloadItem(response);
            if (r == null) {
                throw new IllegalStateException();
            }
            result = r.getAsString();
        } else {
            try {
                result = result.substring(result.lastIndexOf("<!>") + "<!>".length(), result.length());
            } catch (IndexOutOfBoundsException ioob) {
                throw new IllegalStateException(ioob);
            }
        }

        // Html.fromHtml turns markup such as line-break tags and entities into plain text before
        // storing it.
        result = Html.fromHtml(result).toString();
        JsonObject lyrics = new JsonObject();
        lyrics.add("lyrics", new JsonPrimitive(result));
        return lyrics;
    }

    /**
     * Stores the token under "vk-access-token" before answering, so requestAccessToken returns it
     * later without network. Any failure while extracting it reaches the callback instead of being
     * thrown.
     */
    private static void onOauthTokenResponse(BiConsumer<Exception, String> callback, Exception e, Response<String> response) {
        if (e == null) {
            try {
                String accessToken = extractAccessToken(response);
                AppUtils.getPreferences().edit().putString("vk-access-token", accessToken).apply();
                callback.accept(null, accessToken);
            } catch (Exception callbackE) {
                callback.accept(callbackE, null);
            }
        } else {
            callback.accept(e, null);
        }
    }

    /**
     * Looks for the next URL first in the Location header and otherwise in the action of a form in
     * the page. That URL is fetched without following redirects so its own Location, which holds
     * the token, can be read.
     */
    private static void onOauthRedirect(
            BiConsumer<Exception, String> callback,
            Context context,
            Exception e,
            Response<String> oauthLoginRedirectPage
    ) {
        if (e == null) {
            String oauthUrl = extractLocationHeader(oauthLoginRedirectPage)
                    .orElseGet(() -> getOauthRedirectUrl(oauthLoginRedirectPage));
            if (oauthUrl == null) {
                callback.accept(new IllegalStateException("No token in the oauth flow!"), null);
                return;
            }
            // Redirects are not followed here because extractAccessToken needs the Location header
            // of this response.
            createRequest(context, "GET", oauthUrl).followRedirect(false).asString().withResponse()
                    .setCallback(AppUtils.wrapCallback((_e, resp) -> onOauthTokenResponse(callback, _e, resp)));
        } else {
            callback.accept(e, null);
        }
    }

    private static Optional<String> extractLocationHeader(Response<String> response) {
        return Optional.ofNullable(response.getHeaders().getHeaders().get("location"));
    }

    private static String getOauthRedirectUrl(Response<String> response) {
        return extractFormAction(response);
    }

    private static String extractFormAction(Response<String> response) {
        String result = response.getResult();

        Matcher m = formActionPattern.matcher(result);
        if (!m.find()) {
            return null;
        }
        int start = m.end();
        int end = result.indexOf('"', start);

        return result.substring(start, end);
    }

    /**
     * Matches by prefix, so "access_token=abc" passes while "expires_in=0" does not.
     */
    private static boolean isAccessTokenParam(String param) {
        return param.startsWith("access_token");
    }

    // The token is in the fragment of the redirect location
    private static String extractAccessToken(Response<String> resp) {
        // A location like ".../blank.html#access_token=abc&expires_in=0" splits its fragment on
        // "&" and the access_token part on "=", giving "abc". An auth_redirect location first
        // swaps in its URL-decoded authorize_url parameter. A missing header or token throws
        // NoSuchElementException.
        String location = extractLocationHeader(resp).orElseThrow();
        String oauthRedirect = location.startsWith(url("oauth.vk.com/auth_redirect"))
                ? AppUtils.urlDecode(AppUtils.getQueryParameter(location, "authorize_url"))
                : location;
        return Stream.of(
                        StringUtils.substringAfter(oauthRedirect, "#").split("&")
                ).filter(VkApi::isAccessTokenParam).findFirst().orElseThrow().split("=")[1];
    }

    /**
     * A stored token is returned at once without a request. Otherwise the implicit OAuth flow
     * starts with response_type token, and redirects are not followed so onOauthRedirect can read
     * the next hop itself.
     */
    private static void requestAccessToken(
        Context context,
        BiConsumer<Exception, String> callback
    ) {
        if (AppUtils.getPreferences().contains("vk-access-token")) {
            callback.accept(null, AppUtils.getPreferences().getString("vk-access-token", "-1"));
            return;
        }

        createRequest(context, "GET", url("oauth.vk.com/authorize"))
                .followRedirect(false)
                .addQuery("client_id", "YOUR_VK_CLIENT_ID")
                .addQuery("scope", "offline,audio")
                .addQuery("response_type", "token")
                .addQuery("display", "mobile")
                .addQuery("redirect_uri", url("oauth.vk.com/blank.html"))
                .asString().withResponse().setCallback(AppUtils.wrapCallback((e, response) -> onOauthRedirect(callback, context, e, response)));
    }

    /**
     * audios names the track as "owner_track", e.g. "12_345"; the hashes are passed on to
     * onTrackUrlResponse only for a possible retry.
     */
    private static void fetchTrackById(
        Context context,
        BiConsumer<Exception, String> callback,
        String trackId,
        String ownerId,
        String urlFirstHash,
        String urlSecondHash,
        String accessToken
    ) {
        createRequest(context, "POST", url("api.vk.me/method/audio.getById"))
                .setBodyParameter("v", API_VERSION)
                .setBodyParameter("access_token", accessToken)
                .setBodyParameter("audios", ownerId + "_" + trackId)
                .asString().withResponse()
                .setCallback(
                        AppUtils.wrapCallback(
                                (e, response) -> onTrackUrlResponse(callback, context, trackId, ownerId, urlFirstHash, urlSecondHash, e, response)
                        )
                );
    }

    /**
     * Success needs an absent error object and a url on the first item of "response". Missing
     * pieces simply leave the Optionals empty, which leads to the IllegalStateException carrying
     * the raw body.
     */
    private static void onTrackUrlResponse(
            BiConsumer<Exception, String> callback,
            Context context,
            String trackId,
            String ownerId,
            String urlFirstHash,
            String urlSecondHash,
            Exception e,
            Response<String> response
    ) {
        if (e == null) {
            String body = response.getResult();
            JsonElement safeBody = parseJsonSafe(body, response, "VK_GET_JSON_FROM_VKME");
            Optional<JsonObject> oBodyObject = Optional.ofNullable(safeBody).map(JsonElement::getAsJsonObject);
            Optional<Integer> errorCode = oBodyObject
                    .map(VkApi::getError)
                    .map(VkApi::getErrorCode)
                    .map(JsonElement::getAsInt);
            Optional<String> url = oBodyObject
                    .map(VkApi::getResponseArray)
                    .map(VkApi::getFirstItem)
                    .map(JsonElement::getAsJsonObject)
                    .map(VkApi::getUrl)
                    .map(JsonElement::getAsString);

            if (errorCode.isEmpty() && url.isPresent()) {
                callback.accept(null, url.get());
            } else {
                // error code 5: the stored token is no longer valid
                if (errorCode.isPresent() && errorCode.get() == 5) {
                    // Clearing the stored token makes the repeated resolveTrackUrl call run the
                    // OAuth flow again instead of reusing the rejected token.
                    clearAccessToken();
                    resolveTrackUrl(context, callback, trackId, ownerId, urlFirstHash, urlSecondHash);
                } else {
                    callback.accept(
                            new IllegalStateException("Can't get track url!\n" + response.getResult()),
                            null
                    );
                }
            }
        } else {
            callback.accept(e, null);
        }
    }

    private static JsonObject getError(JsonObject obj) {
        return obj.getAsJsonObject("error");
    }

    private static JsonElement getErrorCode(JsonObject obj) {
        return obj.get("error_code");
    }

    private static JsonArray getResponseArray(JsonObject obj) {
        return obj.getAsJsonArray("response");
    }

    private static JsonElement getFirstItem(JsonArray arr) {
        return arr.get(0);
    }

    private static JsonElement getUrl(JsonObject audio) {
        return audio.get("url");
    }

    /**
     * Also called by resetAuthData, so logging out drops the token together with the user id.
     */
    static void clearAccessToken() {
        AppUtils.getPreferences().edit().remove("vk-access-token").apply();
    }

    /**
     * The body is ignored, so any completed request reports true.
     */
    private static void onAddTrackResponse(Consumer<Boolean> callback, Exception e, Response<String> _r) {
        callback.accept(e == null);
    }

    private static void onDeleteTrackResponse(Consumer<Boolean> callback, Exception e, Response<String> _r) {
        callback.accept(e == null);
    }

    /**
     * Follows first payload item, then me, then id; if any step is missing, onUserIdFetchFailed
     * wipes the auth data and the login reports false.
     */
    private static void onFastChatResponse(Consumer<Boolean> callback, Context context, Exception _e, Response<String> resp) {
        if (_e == null) {
            Optional.ofNullable(parseFirstPayloadItem(resp))
                    .map(JsonElement::getAsJsonObject)
                    .map(VkApi::getMe)
                    .map(JsonElement::getAsJsonObject)
                    .map(VkApi::getId)
                    .map(JsonElement::getAsString)
                    .ifPresentOrElse(id -> saveUserId(callback, id), () -> onUserIdFetchFailed(context, callback));
        } else {
            resetAuthData(context);
            callback.accept(false);
        }
    }

    private static JsonElement getMe(JsonObject object) {
        return object.get("me");
    }

    private static JsonElement getId(JsonObject object) {
        return object.get("id");
    }

    /**
     * Leaves the same state as a failed login page: cookies, user id and token cleared, and false
     * reported.
     */
    private static void onUserIdFetchFailed(Context context, Consumer<Boolean> callback) {
        resetAuthData(context);
        callback.accept(false);
    }

    /**
     * Clears cookies for both the plain and the leading-dot form of each host, then drops the
     * stored user id and token; afterwards isNotLoggedIn is true and the next track URL request
     * starts OAuth again.
     */
    public static void resetAuthData(Context context) {
        AppUtils.clearCookies(
            context,
            url(".vk.com"),
            url("vk.com"),
            url(".m.vk.com"),
            url("m.vk.com"),
            url(".login.vk.com"),
            url("login.vk.com")
        );
        clearUserId();
        clearAccessToken();
    }

    /**
     * Removes only cookies named with the "remixq_" prefix for three hosts, then feeds the
     * middleware a Set-Cookie header line with no value for each host; other cookies stay.
     */
    private static void clearCookies(Context context) {
        CookieMiddleware httpClient = Ion.getDefault(context).getCookieMiddleware();
        CookieStore cookieStore = httpClient.getCookieManager().getCookieStore();
        for (URI u : Arrays.asList(URI.create(url("vk.com")), URI.create(url("m.vk.com")), URI.create(url("login.vk.com")))) {
            Stream.of(cookieStore.get(u))
                    .filter(cookie -> cookie.getName().startsWith("remixq_"))
                    .forEach(cookie -> cookieStore.remove(u, cookie));
            httpClient.put(u, new Headers().addLine("Set-Cookie:"));
        }
    }

    /**
     * Storing the id here is what isNotLoggedIn checks, so true is reported only after the id is
     * saved.
     */
    private static void saveUserId(Consumer<Boolean> callback, String id) {
        AppUtils.getPreferences().edit().putString("vk-user-id", id).apply();
        callback.accept(true);
    }

    static void clearUserId() {
        AppUtils.getPreferences().edit().remove("vk-user-id").apply();
    }

    private static void showNotLoggedInToast(Context context) {
        Toast.makeText(context, DeviceInfo.getString(R.string.vk_not_logged_in), Toast.LENGTH_SHORT).show();
    }

    /**
     * offset is a page index and pageSize the items a page holds: page 3 of 50 gives "150".
     */
    private static String offsetString(int offset, int pageSize) {
        // Used only for offset-paged requests, with 50 for playlists and 2000 for playlist tracks;
        // cursor-paged calls go through offsetCache instead.
        return String.valueOf(offset * pageSize);
    }

    /**
     * Uses the same text as the not-logged-in toast, so the error message matches what the user
     * saw.
     */
    private static RuntimeException createNoUserException() {
        return new IllegalStateException(DeviceInfo.getString(R.string.vk_not_logged_in));
    }

    /**
     * Lets a JSON-null nextOffset count as "no next page" before getAsString would be applied.
     */
    private static boolean hasNextOffset(JsonElement _n) {
        return !_n.isJsonNull();
    }

    /**
     * "-1" doubles as the logged-out marker that isNotLoggedIn compares against.
     */
    private static String getUserId() {
        return AppUtils.getPreferences().getString("vk-user-id", "-1");
    }

    /**
     * Runs the two login steps in order: reload the login page, then read the user id from the
     * fast chat endpoint.
     */
    private static void loginThenFastChat(Context context, Consumer<Boolean> callback) {
        requestLoginPage(context, _e -> fetchFastChat(context, callback, _e));
    }

    private static void deliverTracks(
            Context context,
            BiConsumer<Exception, List<TrackVk>> callback,
            List<TrackVk> tracks
    ) {
        // Filters in place, so the list must allow removal; parseTracks builds an ArrayList for
        // any non-null track array.
        tracks.removeAll(Stream.of(tracks).filter(TrackVk::isRestricted).toList());
        callback.accept(null, tracks);
    }
}
