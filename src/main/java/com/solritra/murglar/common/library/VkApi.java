package com.solritra.murglar.common.library;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import b6.q_2;

import com.google.gson.JsonSyntaxException;

import j0.d_2;
import j0.e_2;

import j5.i_2;
import j5.l_2;
import j5.n_2;
import j5.o_2;
import j5.p_2;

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

import k0.a_2;
import k0.b_2;

import k6.j_2;
import k6.z_2;

import n6.c_2;
import n6.f_2;

/**
 * Calls the vk.com web endpoints with the session cookies and reads their mixed HTML and JSON
 * answers. The login state is the stored "vk-user-id"; when the key is missing, the default "-1"
 * means logged out.
 */
public class VkApi {
    /**
     * Matches up to the opening quote of a form's action attribute; extractFormAction reads from
     * the match end to the next quote.
     */
    private static final Pattern formActionPattern = Pattern.compile("<form[^>]+action=\"");
    // Plain-text answer that means a fresh login is required
    private static final Pattern payloadPattern = Pattern.compile(".*\\d+<!><!>\\d+<!>\\d+<!>\\d+<!>\\w{18}<!>[\\w/+\\-]+");
    /**
     * Captures the post number of the first wall post block whose class lacks "post_fixed", so a
     * pinned post is skipped. Example: id="post-12_345" yields "345".
     */
    private static final Pattern wallPostIdPattern = Pattern.compile(
            "id=\"post[\\-]?\\d+_(\\d+)\" class=\"_post post page_block all((?!post_fixed)[\\-\\w\\s])*\"",
            Pattern.DOTALL
    );

    /**
     * Shared by search and catalog paging. Search keys by query text and catalog sections by
     * section id, each together with the page index.
     */
    private static final PageCursorCache offsetCache = new PageCursorCache();

    /**
     * loginAction runs loginThenFastChat. It drops the remixq_ cookies, fetches the login page and
     * then reads the user id from the fast chat answer, reporting true only once that id is
     * stored.
     */
    public static void showLoginDialog(Context context, b_2<Boolean> onLoginFinished) {
        b_2<b_2<Boolean>> loginAction = callback -> loginThenFastChat(context, callback);
        String[] loginHosts = {"https://m.vk.com/login", "https://login.vk.com", "https://m.vk.com", "login.vk.", "id.vk."};
        AppUtils.showLoginWebView(
            context,
            true,
            null,
            x0.f_2.f(2131690032),
            loginAction,
            onLoginFinished,
            "https://m.vk.com/login",
            "https://m.vk.com/",
            "https://login.vk.com",
            loginHosts
        );
    }


    /**
     * Loads the catalog section of the playlist whose type is "my" in the user's section listing;
     * offset is a page index handed on to the catalog cursor cache. With no such playlist the
     * callback gets an IllegalStateException.
     */
    public static void loadUserTracks(Context context, a_2<Exception, List<TrackVk>> callback, int offset) {
        if (isNotLoggedIn()) {
            showNotLoggedInToast(context);
            callback.a(createNoUserException(), null);
            return;
        }

        f_2 request = createRequest(context, "POST", "https://vk.com/al_audio.php")
                .k("act", "section")
                .k("al", "1")
                .k("claim", "0")
                .k("is_layer", "0")
                .k("owner_id", getUserId())
                .k("section", "all");

        request.asString().k().d(wrapResponse(
                (e, itemPlaylists) -> {
                    if (e == null) {
                        // The section answer keeps its playlists in the second payload item, which
                        // is why parseSecondPayloadItem is the parser here.
                        d_2<String> oPlaylistId = e_2.c0(itemPlaylists.o().z("playlists"))
                                .Z(l_2::o)
                                .v(playlist -> "my".equals(playlist.y("type").r()))
                                .Z(playlist -> playlist.y("id").r())
                                .F();
                        oPlaylistId.e(
                                playlistId -> loadCatalogSection(context, callback, playlistId, offset),
                                () -> callback.a(new IllegalStateException("No playlist found!"), null)
                        );

                    } else {
                        callback.a(e, null);
                    }
                },
                context,
                response -> parseSecondPayloadItem(response),
                () -> loadUserTracks(context, callback, offset)
        ));
    }

    public static void loadMyPlaylists(Context context, a_2<Exception, List<PlaylistVk>> callback, int offset) {
        loadOwnerPlaylists(context, callback, getUserId(), offset);
    }

    /**
     * Offsets are page indexes of 50 playlists: page 2 sends offset "100".
     */
    public static void loadOwnerPlaylists(Context context, a_2<Exception, List<PlaylistVk>> callback, String uid, int offset) {
        if (isNotLoggedIn()) {
            showNotLoggedInToast(context);
            callback.a(createNoUserException(), null);
            return;
        }

        f_2 request = createRequest(context, "POST", "https://vk.com/al_audio.php")
                .k("act", "owner_playlists")
                .k("al", "1")
                .k("offset", offsetString(offset, 50))
                .k("owner_id", uid);

        request.asString().k().d(wrapJsonResponse(
                (e, response) -> {
                    if (e == null) {
                        callback.a(
                                null,
                                e_2.c0(response.f())
                                        .Z(l_2::o)
                                        .Z(VkApi::parsePlaylist)
                                        .j0()
                        );
                    } else {
                        callback.a(e, null);
                    }
                },
                context,
                () -> loadOwnerPlaylists(context, callback, uid, offset)
        ));
    }

    /**
     * getUserId falls back to "-1" when no id is stored, so a missing id and a cleared one both
     * count as logged out.
     */
    private static boolean isNotLoggedIn() {
        return getUserId().equals("-1");
    }

    public static boolean isLoggedIn() {
        return !isNotLoggedIn();
    }

    /**
     * Friends come from the "all" array of the JSON after the <!json> marker; a missing array
     * gives an empty list.
     */
    public static void loadFriends(Context context, a_2<Exception, List<UserVk>> callback) {
        if (isNotLoggedIn()) {
            showNotLoggedInToast(context);
            callback.a(createNoUserException(), null);
            return;
        }

        f_2 request = createRequest(context, "POST", "https://vk.com/al_friends.php")
                .k("act", "load_friends_silent")
                .k("al", "1")
                .k("gid", "0")
                .k("id", getUserId());

        request.asString().k().d(wrapJsonResponse(
                (e, response) -> {
                    if (e == null) {
                        callback.a(null, Collections.unmodifiableList(parseUsers(response.o().z("all"))));
                    } else {
                        callback.a(e, null);
                    }
                },
                context,
                () -> loadFriends(context, callback)
        ));
    }

    /**
     * The groups answer runs from <!json> to the end of the body, hence parseJsonToEnd instead of
     * the default marker-to-<!> parser.
     */
    public static void loadGroups(Context context, a_2<Exception, List<GroupVk>> callback) {
        if (isNotLoggedIn()) {
            showNotLoggedInToast(context);
            callback.a(createNoUserException(), null);
            return;
        }

        f_2 request = createRequest(context, "POST", "https://vk.com/al_groups.php")
                .k("act", "get_list")
                .k("al", "1")
                .k("mid", getUserId())
                .k("tab", "groups");

        request.asString().k().d(wrapResponse(
                (e, response) -> {
                    if (e == null) {
                        callback.a(null, Collections.unmodifiableList(parseGroups(response.f())));
                    } else {
                        callback.a(e, null);
                    }
                },
                context,
                response -> parseJsonToEnd(response),
                () -> loadGroups(context, callback)
        ));
    }

    /**
     * Two requests: the wall page yields a post id and a wall type, and the second request needs
     * both to load the wall's audio section.
     */
    public static void loadWall(Context context, a_2<Exception, List<TrackVk>> callback, final String me) {
        if (isNotLoggedIn()) {
            showNotLoggedInToast(context);
            callback.a(createNoUserException(), null);
            return;
        }

        f_2 request = createRequest(context, "POST", "https://vk.com/al_wall.php")
                .k("act", "get_wall").k("al", "1").k("offset", "0")
                .k("onlyCache", "false").k("owner_id", me).k("type", "all")
                .k("wall_start_from", "0");

        request.asString().k().d(wrapResponse(
                (e, response) -> {
                    if (e == null) {
                        // With no error set, parseWallInfo has filled both keys, using "0" and
                        // "own" as fallbacks.
                        String wallType = response.o().y("wallType").r();
                        String postId = response.o().y("postId").r();
                        f_2 request2 = createRequest(context, "POST", "https://vk.com/al_audio.php")
                                .k("access_hash", "")
                                .k("act", "load_section")
                                .k("al", "1")
                                .k("claim", "0")
                                .k("owner_id", me)
                                .k("post_id", postId)
                                .k("offset", "0")
                                .k("type", "wall")
                                .k("wall_type", wallType);
                        // A login prompt at this second step retries loadWall from the first
                        // request.
                        request2.asString().k().d(wrapJsonResponse(
                                (_e, r) -> onWallTracksLoaded(context, callback, _e, r),
                                context,
                                () -> loadWall(context, callback, me)
                        ));
                    } else {
                        callback.a(e, null);
                    }
                },
                context,
                response -> parseWallInfo(response),
                () -> loadWall(context, callback, me)
        ));
    }

    public static void loadMyWall(Context context, a_2<Exception, List<TrackVk>> callback) {
        if (isNotLoggedIn()) {
            showNotLoggedInToast(context);
            callback.a(createNoUserException(), null);
            return;
        }
        loadWall(context, callback, getUserId());
    }

    /**
     * Resolves the playlist id of uid's "all" section, then loads it as a catalog section with the
     * given page index.
     */
    public static void loadOwnerTracks(Context context, a_2<Exception, List<TrackVk>> callback, String uid, int offset) {
        requestSectionPlaylistId(
                context,
                (e, playlistId) -> onCatalogIdLoaded(context, callback, offset, e, playlistId),
                uid,
                "all"
        );
    }

    public static void loadOwnerTracksFallback(Context context, a_2<Exception, List<TrackVk>> callback, String uid, int offset) {
        requestSectionPlaylistId(
                context,
                (e, playlistId) -> onCatalogIdLoaded(context, callback, offset, e, playlistId),
                uid,
                "all"
        );
    }

    /**
     * Looks up the playlist id of the named audio section of ownerId and passes either that id or
     * the error to callback.
     */
    private static void requestSectionPlaylistId(
            Context context,
            a_2<Exception, String> callback,
            String ownerId,
            String section
    ) {
        if (isNotLoggedIn()) {
            showNotLoggedInToast(context);
            callback.a(createNoUserException(), null);
            return;
        }

        f_2 request = createRequest(context, "POST", "https://vk.com/al_audio.php")
                .k("act", "section")
                .k("al", "1")
                .k("claim", "0")
                .k("is_layer", "0")
                .k("owner_id", ownerId)
                .k("section", section);

        request.asString().k().d(wrapResponse(
                (e, response) -> onPlaylistIdLoaded(callback, e, response),
                context,
                response -> parseSecondPayloadItem(response),
                () -> requestSectionPlaylistId(context, callback, ownerId, section)
        ));
    }

    public static void loadAllUserTracks(Context context, a_2<Exception, List<TrackVk>> callback, int offset) {
        requestPlaylistTracks(context, callback, getUserId(), "-1", "", offset);
    }

    public static void loadDefaultSection(Context context, a_2<Exception, List<TrackVk>> callback, int offset) {
        loadCatalogSection(context, callback, "PUlQVA8GR0R3W0tMF2teRGpJUVQPGVpScVNdQwMGW0pkXktMF1ETFioEGxMXGElSZFFYWhcFXkR8WhQ", offset);
    }

    public static void loadAlternateSection(Context context, a_2<Exception, List<TrackVk>> callback, int offset) {
        loadCatalogSection(context, callback, "PUlQVA8GR0R3W0tMF0AZByUAGilWXAoUMklFVA0WUVRwWV5DDQ1dX2pJXFQPFg4eNgcGBFAWR0RySVNHGRZaU2RRWAs", offset);
    }

    public static void loadSpecialPlaylist(Context context, a_2<Exception, List<TrackVk>> callback) {
        requestPlaylistTracks(context, callback, getUserId(), "-21", "", 0);
    }


    static void resolveTrackUrl(
        Context context,
        a_2<Exception, String> callback,
        String trackId,
        String ownerId,
        String actionHash,
        String urlActionHash
    ) {
        requestAccessToken(
                context,
                (e, accessToken) -> {
                    if (e == null) {
                        fetchTrackById(context, callback, trackId, ownerId, actionHash, urlActionHash, accessToken);
                    } else {
                        callback.a(e, null);
                    }
                }
        );
    }

    /**
     * Blocks the calling thread until resolveTrackUrl reports. A null URL counts as failure even
     * without an exception, so the ExecutionException may carry a null cause.
     */
    static String resolveTrackUrlBlocking(
        Context context,
        String trackId,
        String ownerId,
        String actionHash,
        String urlActionHash
    ) throws ExecutionException, InterruptedException {
        final CountDownLatch signal = new CountDownLatch(1);
        final AtomicReference<String> resultUrl = new AtomicReference<>();
        final AtomicReference<Exception> exception = new AtomicReference<>();
        resolveTrackUrl(context, (e, url) -> {
            exception.set(e);
            resultUrl.set(url);
            signal.countDown();
        }, trackId, ownerId, actionHash, urlActionHash);
        signal.await();
        if (resultUrl.get() == null || exception.get() != null) {
            throw new ExecutionException(exception.get());
        }
        return resultUrl.get();
    }

    /**
     * Adding is offered only for tracks owned by someone else, and deleting (canDeleteTrack) only
     * for the user's own tracks; both also test the track's hash.
     */
    public static boolean canAddTrack(TrackVk track) {
        return ea.c_2.e(track.getAddHash()) && !getUserId().equals(track.getOwnerId());
    }

    /**
     * The callback only learns whether the request itself failed; the answer body is not examined.
     */
    public static void addTrackToLibrary(Context context, b_2<Boolean> callback, TrackVk track) {
        if (isNotLoggedIn()) {
            showNotLoggedInToast(context);
            callback.a(false);
            return;
        }

        f_2 request = createRequest(context, "POST", "https://vk.com/al_audio.php")
                .k("act", "add")
                .k("al", "1")
                .k("audio_id", track.getTrackId())
                .k("audio_owner_id", track.getOwnerId())
                .k("from", "search:external")
                .k("group_id", "0")
                .k("hash", track.getAddHash());

        request.asString().k().d(AppUtils.wrapCallback((e, response) -> onAddTrackResponse(callback, e, response)));
    }

    public static boolean canDeleteTrack(TrackVk track) {
        return ea.c_2.e(track.getDeleteHash()) && getUserId().equals(track.getOwnerId());
    }

    public static void deleteTrack(Context context, b_2<Boolean> callback, TrackVk track) {
        if (isNotLoggedIn()) {
            showNotLoggedInToast(context);
            callback.a(false);
            return;
        }

        f_2 request = createRequest(context, "POST", "https://vk.com/al_audio.php")
                .k("act", "delete_audio")
                .k("al", "1")
                .k("aid", track.getTrackId())
                .k("oid", track.getOwnerId())
                .k("hash", track.getDeleteHash());

        request.asString().k().d(AppUtils.wrapCallback((e, response) -> onDeleteTrackResponse(callback, e, response)));
    }

    /**
     * Paging goes through offsetCache. Each answer's nextOffset is stored under the query and page
     * index. A page with no cursor in the cache returns an empty list and sends no request.
     */
    public static void searchTracks(Context context, a_2<Exception, List<TrackVk>> callback, String query, int offset) {
        if (isNotLoggedIn()) {
            showNotLoggedInToast(context);
            callback.a(createNoUserException(), null);
            return;
        }

        d_2<String> oOffsetString = offsetCache.getCursor(query, offset);
        if (!oOffsetString.g()) {
            callback.a(null, Collections.emptyList());
            return;
        }

        f_2 request = createRequest(context, "POST", "https://vk.com/al_audio.php")
                .k("access_hash", "")
                .k("act", "load_section")
                .k("al", "1")
                .k("claim", "0")
                .k("offset", oOffsetString.c())
                .k("search_history", "0")
                .k("search_q", query)
                .k("type", "search");

        request.asString().k().d(wrapJsonResponse(
                (e, r) -> {
                    if (e == null) {
                        n_2 response = r.o();
                        List<TrackVk> tracks = parseTracks(response.z("list"));
                        l_2 next = response.y("nextOffset");
                        String nextOffset = null;
                        // Without a usable nextOffset, null is stored as the cursor for this page.
                        if (next != null && !next.t()) {
                            nextOffset = next.r();
                        }
                        offsetCache.putCursor(query, offset, nextOffset);
                        deliverTracks(context, callback, tracks);
                    } else {
                        callback.a(e, null);
                    }
                },
                context,
                () -> searchTracks(context, callback, query, offset)
        ));
    }

    public static String getLoginStatusText() {
        return isNotLoggedIn() ? x0.f_2.f(2131690047) : x0.f_2.g(2131690043, getUserId());
    }

    /**
     * Synchronous variant of requestLyrics. It waits on the request, and a body without readable
     * lyrics becomes an ExecutionException. The aid value joins the two ids with "_", e.g.
     * "12_34".
     */
    static String fetchLyrics(
            Context context,
            String audioId,
            String hash,
            String hash2
    ) throws ExecutionException, InterruptedException {
        f_2 request = createRequest(context, "POST", "https://vk.com/al_audio.php")
                .k("act", "get_lyrics")
                .k("al", "1")
                .k("aid", String.format("%s_%s", audioId, hash))
                .k("lid", hash2);

        z_2<String> response = request.asString().k().get();
        try {
            return parseLyricsPayload(response).o().y("lyrics").r();
        } catch (IllegalStateException e) {
            throw new ExecutionException(e);
        }
    }

    /**
     * When logged out, the callback gets an empty text and no error, unlike the other loaders.
     */
    static void requestLyrics(
        Context context,
        a_2<Exception, String> callback,
        String ownerId,
        String trackId,
        String lyricsId
    ) {
        if (isNotLoggedIn()) {
            showNotLoggedInToast(context);
            callback.a(null, "");
            return;
        }

        f_2 request = createRequest(context, "POST", "https://vk.com/al_audio.php")
                .k("act", "get_lyrics")
                .k("al", "1")
                .k("aid", String.format("%s_%s", ownerId, trackId))
                .k("lid", lyricsId);

        request.asString().k().d(AppUtils.wrapCallback((e, response) -> onLyricsLoaded(callback, e, response)));
    }

    private static c_2 createRequest(Context context, String method, String url) {
        return j_2.p(context).i(method, url);
    }

    private static c_2 createGetRequest(Context context, String url) {
        return createRequest(context, "GET", url);
    }

    /**
     * Drops the remixq_ cookies before fetching the login page. A failed fetch shows a toast and
     * passes the error on; a successful one passes null.
     */
    private static void requestLoginPage(Context context, b_2<Exception> onLoginFinished) {
        clearCookies(context);
        createGetRequest(context, "https://login.vk.com")
                .asString().k().d((e, loginPage) -> {
                    if (e != null) {
                        Toast.makeText(context, x0.f_2.f(2131690033), Toast.LENGTH_LONG).show();
                    }
                    onLoginFinished.a(e);
                });
    }

    /**
     * Runs after requestLoginPage; any error there clears the whole session so no stale user id
     * survives.
     */
    private static void fetchFastChat(Context context, b_2<Boolean> onLoginFinished, Exception _e) {
        if (_e != null) {
            clearSession(context);
            onLoginFinished.a(false);
            return;
        }

        f_2 fastChatRequest = createRequest(context, "POST", "https://vk.com/al_im.php")
                .k("act", "a_get_fast_chat")
                .k("al", "1");

        fastChatRequest
                .asString()
                .k()
                .d((_e1, resp) -> onFastChatResponse(onLoginFinished, context, _e1, resp));
    }

    /**
     * Default wrapper for answers whose JSON sits between "<!json>" and the next "<!>".
     */
    private static a6.e_2<z_2<String>> wrapJsonResponse(
            final a6.e_2<l_2> listener,
            final Context context,
            final Runnable tryAgain
    ) {
        return wrapResponse(listener, context, response -> parseJsonUntilMarker(response), tryAgain);
    }

    private static a6.e_2<z_2<String>> wrapResponse(
            final a6.e_2<l_2> listener,
            final Context context,
            final k0.c_2<z_2<String>, l_2> parser,
            final Runnable tryAgain
    ) {
        return AppUtils.wrapCallback((e, response) -> handleResponseWithLogin(context, tryAgain, listener, parser, e, response));
    }

    /**
     * The login check comes before parsing because an expired-session answer does not hold the
     * expected JSON. On a login prompt the listener is not called yet. After the login page loads,
     * tryAgain repeats the original request; if loading fails, the listener gets that error.
     */
    private static void handleResponseWithLogin(
            Context context,
            Runnable tryAgain,
            a6.e_2<l_2> listener,
            k0.c_2<z_2<String>, l_2> parser,
            Exception errorLoadingRequest,
            z_2<String> resp
    ) {
        if (errorLoadingRequest == null) {
            try {
                if (isLoginRequired(resp)) {
                    requestLoginPage(
                            context,
                            _e -> runOnLoginSuccess(tryAgain, listener, _e)
                    );
                } else {
                    l_2 result = parser.apply(resp);
                    // A parse that yields nothing usable still reaches the listener, with an
                    // IllegalStateException holding the full body.
                    if (result == null || result.t() || result.v()) {
                        errorLoadingRequest = new IllegalStateException("Answer doesn't contain JSON: " + resp.d());
                    }
                    listener.a(errorLoadingRequest, result);
                }
            } catch (Exception e) {
                AppUtils.reportError("WRAP", resp, e);
                listener.a(e, null);
            }
        } else {
            listener.a(errorLoadingRequest, null);
        }
    }

    private static void runOnLoginSuccess(Runnable tryAgain, a6.e_2<l_2> listener, Exception _e) {
        if (_e != null) {
            listener.a(_e, null);
        } else {
            tryAgain.run();
        }
    }

    private static void retryPlaylistTracks(
            Context context,
            a_2<Exception, List<TrackVk>> callback,
            String ownerId,
            String trackId,
            String actionHash,
            int offset
    ) {
        requestPlaylistTracks(context, callback, ownerId, trackId, actionHash, offset);
    }

    /**
     * Loads a playlist in pages of 2000 tracks, so page 1 sends offset "2000". Tracks flagged
     * restricted are dropped before delivery.
     */
    private static void requestPlaylistTracks(
            Context context,
            a_2<Exception, List<TrackVk>> callback,
            String ownerId,
            String trackId,
            String actionHash,
            int offset
    ) {
        if (isNotLoggedIn()) {
            showNotLoggedInToast(context);
            callback.a(createNoUserException(), null);
            return;
        }

        final f_2 request = createRequest(context, "POST", "https://vk.com/al_audio.php")
                .k("access_hash", actionHash)
                .k("act", "load_section")
                .k("al", "1")
                .k("claim", "0")
                .k("is_loading_all", "1")   // loads all audios!!!
                .k("offset", offsetString(offset, 2000))
                .k("owner_id", ownerId)
                .k("playlist_id", trackId)
                .k("type", "playlist");

        request.asString().k().d(wrapJsonResponse(
                (e, r) -> {
                    if (e == null) {
                        n_2 response = r.o();
                        // Beyond the first page, a nextOffset more than one page past totalCount
                        // means the request went past the end, so an empty list is returned.
                        // Example: totalCount 3500 gives the limit 5500.
                        if (offset > 0) {
                            l_2 nextOffset = response.y("nextOffset");
                            if (nextOffset.v() && nextOffset.p().B()) {
                                if (nextOffset.e() > response.y("totalCount").e() + 2000) {
                                    callback.a(null, Collections.emptyList());
                                    return;
                                }
                            }
                        }

                        deliverTracks(context, callback, parseTracks(response.z("list")));
                    } else {
                        callback.a(e, null);
                    }
                },
                context,
                () -> retryPlaylistTracks(context, callback, ownerId, trackId, actionHash, offset)
        ));
    }

    /**
     * Tracks are cached in the playlist object: a playlist that already holds tracks comes back
     * without a request, while an empty one is fetched again each time. On failure the callback
     * still gets the playlist, together with the error.
     */
    public static void requestPlaylistTracksPublic(Context context, a_2<Exception, PlaylistVk> callback, PlaylistVk playlist) {
        if (!playlist.getTracks().isEmpty()) {
            callback.a(null, playlist);
            return;
        }

        requestPlaylistTracks(
                context,
                (_e, tracks) -> {
                    if (_e == null) {
                        playlist.getTracks().addAll(tracks);
                    }
                    callback.a(_e, playlist);
                },
                playlist.getOwnerId(),
                playlist.getPlaylistId(),
                playlist.getAccessHash(),
                0
        );
    }

    /**
     * Reads answers in the payload format. The leading payload value must be 0, and the result is
     * item 0 of the next payload entry; anything else gives null. isLoginRequired treats a leading
     * 3 as an expired session.
     */
    private static l_2 parseFirstPayloadItem(z_2<String> response) {
        return d_2
                .j(extractPayload(response))
                .b(payload -> payload.x(0).e() == 0)
                .h(payload -> payload.x(1).f().x(0))
                .k(null);
    }

    /**
     * Same as parseFirstPayloadItem but returns item 1, where section and catalog answers place
     * their data.
     */
    private static l_2 parseSecondPayloadItem(z_2<String> response) {
        return d_2
                .j(extractPayload(response))
                .b(payload -> payload.x(0).e() == 0)
                .h(payload -> payload.x(1).f().x(1))
                .k(null);
    }

    /**
     * The wall markup arrives either as a string in the first payload item or as the raw body, and
     * both are scanned the same way.
     */
    private static l_2 parseWallInfo(z_2<String> response) {
        String result = response.d();
        if (isJsonPrefixed(result)) {
            l_2 r = parseFirstPayloadItem(response);
            if (r == null) {
                return null;
            }
            result = r.r();
        }

        Matcher matcher = wallPostIdPattern.matcher(result);
        String postId = matcher.find() ? matcher.group(1) : "0";
        // The hidden page_wall_count_all input selects "all"; otherwise the wall type is "own".
        String wallType = result.contains("<input type=\"hidden\" id=\"page_wall_count_all\"") ? "all" : "own";

        n_2 res = new n_2();
        res.w("postId", new p_2(postId));
        res.w("wallType", new p_2(wallType));
        return res;
    }

    /**
     * Returns the JSON between "<!json>" and the next "<!>", e.g. x<!json>{"a":1}<!>y gives
     * {"a":1}. Answers starting with "<!--{" use the payload format instead.
     */
    private static l_2 parseJsonUntilMarker(z_2<String> response) {
        String result = response.d();
        if (isJsonPrefixed(result)) {
            return parseFirstPayloadItem(response);
        } else {
            int start = result.indexOf("<!json>") + "<!json>".length();
            // indexOf returns -1 without the marker, so start becomes -1 + 7 = 6, one less than
            // the marker length.
            if (start == "<!json>".length() - 1) {
                return null;
            }
            // Without a closing "<!>", end is -1 and substring throws, which is handled below as
            // null.
            int end = result.indexOf("<!>", start);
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
     * Like parseJsonUntilMarker, but takes everything after "<!json>" up to the end of the body.
     */
    private static l_2 parseJsonToEnd(z_2<String> response) {
        String result = response.d();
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
     * Strips the 4-character "<!--" prefix and returns the "payload" array of the rest. Returns
     * null when the body is shorter than the prefix or the rest is not valid JSON.
     */
    private static i_2 extractPayload(z_2<String> response) {
        String result = response.d();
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
        l_2 payload = parseJsonSafe(result, response, "VK:GET_JSON_FROM_PYLD");
        return payload == null ? null : payload.o().z("payload");
    }

    /**
     * Answers in the payload format start with "<!--{"; the others use <!>-separated text.
     */
    private static boolean isJsonPrefixed(String response) {
        return response.startsWith("<!--{");
    }

    /**
     * A leading payload value of 3, or a plain-text body matching payloadPattern, means the
     * session has to be renewed.
     */
    private static boolean isLoginRequired(z_2<String> response) {
        if (isJsonPrefixed(response.d())) {
            i_2 payload = extractPayload(response);
            return payload != null && payload.x(0).e() == 3;
        } else {
            return payloadPattern.matcher(response.d()).matches();
        }
    }

    /**
     * Malformed JSON is logged under TAG, reported with the request and turned into null, so
     * callers check for null instead of catching.
     */
    private static l_2 parseJsonSafe(String response, z_2<String> fromRequest, String TAG) {
        l_2 element = null;
        try {
            l_2 _element = new o_2().b(response);
            if (_element.s() || _element.u()) {
                element = _element;
            }
        } catch (JsonSyntaxException s) {
            Log.w(TAG, "Syntax exception", s);
            AppUtils.reportError(TAG, fromRequest, s);
        }
        return element;
    }

    private static void onCatalogIdLoaded(
            Context context,
            a_2<Exception, List<TrackVk>> callback,
            int offset,
            Exception e,
            String catalogId
    ) {
        if (e == null) {
            loadCatalogSection(context, callback, catalogId, offset);
        } else {
            callback.a(e, null);
        }
    }

    /**
     * The response is only read when e is null; the id comes from the "playlist" object of the
     * section answer.
     */
    private static void onPlaylistIdLoaded(a_2<Exception, String> callback, Exception e, l_2 response) {
        callback.a(
                e,
                (e == null) ? response.o().A("playlist").y("id").r() : null
        );
    }

    private static List<UserVk> parseUsers(i_2 users) {
        if (users == null) {
            return Collections.emptyList();
        }

        final List<UserVk> userList = new ArrayList<>();
        for (l_2 _user : users) {
            if (!_user.s()) {
                continue;
            }

            final i_2 user = _user.f();
            if (user.size() == 0) {
                continue;
            }

            String id = user.x(0).r();
            String name = ia.a_2.a(user.x(5).r());
            String desc = user.x(1).r();
            String photo = user.x(2).r();
            if (desc.startsWith("/")) {
                desc = "https://vk.com" + desc;
            }

            userList.add(new UserVk(id, name, desc, photo));
        }
        return userList;
    }

    /**
     * Each group is an array with the name at 0, the id at 2, the photo at 3 and the link at 4.
     * The id gets a leading minus, e.g. "123" becomes "-123".
     */
    private static List<GroupVk> parseGroups(i_2 groups) {
        if (groups == null) {
            return Collections.emptyList();
        }

        final List<GroupVk> groupList = new ArrayList<>();
        for (l_2 _group : groups) {
            if (!_group.s()) {
                continue;
            }

            final i_2 group = _group.f();

            String id = "-" + group.x(2).r();
            String name = ia.a_2.a(group.x(0).r());
            String desc = group.x(4).r();
            String photo = group.x(3).r();
            if (desc.startsWith("/")) {
                desc = "https://vk.com" + desc;
            }

            groupList.add(new GroupVk(id, name, desc, photo));
        }
        return groupList;
    }

    /**
     * Without a thumb, the first background-image URL in grid_covers is used, e.g.
     * background-image:url('u') gives u; the 22-character prefix is skipped.
     */
    private static PlaylistVk parsePlaylist(n_2 jsonPlaylist) {
        String title = AppUtils.normalizeText(jsonPlaylist.y("title").r());
        String description = jsonPlaylist.y("description").r();
        int tracksCount = jsonPlaylist.y("size").e();
        String artworkUrl = jsonPlaylist.y("thumb").r();
        if (artworkUrl.isEmpty()) {
            final String grid = jsonPlaylist.y("grid_covers").r();
            if (!grid.isEmpty()) {
                int startIndex = grid.indexOf("background-image:url('") + "background-image:url('".length();
                int endIndex = grid.indexOf("')", startIndex);
                artworkUrl = grid.substring(startIndex, endIndex);
            }
        }

        String ownerId = String.valueOf(jsonPlaylist.y("owner_id").q());
        String trackId = String.valueOf(jsonPlaylist.y("id").q());
        String actionHash = jsonPlaylist.y("access_hash").r();
        return new PlaylistVk(title, description, artworkUrl, tracksCount, ownerId, actionHash, trackId);
    }

    /**
     * Each track is a positional array. Column 5 holds seconds and becomes milliseconds (215 gives
     * 215000). Column 14 keeps only its last comma-separated id ("3,18" gives "18", "," gives "").
     * A "claim" in column 12 flags the track as restricted.
     */
    private static List<TrackVk> parseTracks(i_2 tracks) {
        if (tracks == null) {
            return Collections.emptyList();
        }

        final List<TrackVk> trackList = new ArrayList<>();
        for (l_2 _track : tracks) {
            final i_2 track = _track.f();
            boolean isRestricted = track.x(12).r().contains("claim");

            String artist = track.x(3).r();
            String subtitle = track.x(16).r();
            if (!subtitle.isEmpty()) {
                artist += " (" + subtitle + ")";
            }
            artist = AppUtils.normalizeText(artist);

            String title = AppUtils.normalizeText(track.x(4).r());
            long duration = track.x(5).e() * 1000;
            String trackUrl = track.x(2).r();
            String genreId = track.x(14).r();
            if (!genreId.isEmpty()) {
                String[] split = genreId.split(",");
                if (split.length > 0) {
                    genreId = split[split.length - 1];
                } else {
                    genreId = "";
                }
            }
            String trackId = String.valueOf(track.x(0).q());
            String ownerId = String.valueOf(track.x(1).q());

            // The -1 limit keeps empty fields, so "a/b//d//f" still splits into six parts; the
            // field needs at least five slashes, or reading part 5 throws. Part 0 is the URL hash,
            // parts 1 and 2 the album owner and album, part 3 the action hash and part 5 the
            // search hash; part 4 is not read.
            String[] urlArray = track.x(13).r().split("/", -1);
            String urlActionHash = urlArray[0];
            String actionHash = urlArray[3];
            String albumOwnerId = urlArray[1];
            String albumId = urlArray[2];
            String searchHash = urlArray[5];
            String coverUrl = String.valueOf(track.x(9).q());

            trackList.add(
                    new TrackVk(
                            artist,
                            title,
                            duration,
                            genreId,
                            trackUrl,
                            trackId,
                            ownerId,
                            urlActionHash,
                            actionHash,
                            albumOwnerId,
                            albumId,
                            searchHash,
                            coverUrl,
                            isRestricted
                    )
            );
        }
        return trackList;
    }

    private static void onWallTracksLoaded(
            Context context,
            a_2<Exception, List<TrackVk>> callback,
            Exception e,
            l_2 r
    ) {
        if (e == null) {
            deliverTracks(context, callback, parseTracks(r.o().z("list")));
        } else {
            callback.a(e, null);
        }
    }

    /**
     * Pages through a catalog section. offset is a page index whose start_from cursor comes from
     * offsetCache, keyed by section id; with no cached cursor the result is an empty list and no
     * request is sent.
     */
    private static void loadCatalogSection(
        Context context,
        a_2<Exception, List<TrackVk>> callback,
        String catalogId,
        int offset
    ) {
        if (isNotLoggedIn()) {
            showNotLoggedInToast(context);
            callback.a(createNoUserException(), null);
            return;
        }

        d_2<String> oOffsetString = offsetCache.getCursor(catalogId, offset);
        if (!oOffsetString.g()) {
            callback.a(null, Collections.emptyList());
            return;
        }

        f_2 request = createRequest(context, "POST", "https://vk.com/al_audio.php")
                .k("act", "load_catalog_section")
                .k("al", "1")
                .k("claim", "0")
                .k("section_id", catalogId)
                .k("start_from", oOffsetString.c());

        request.asString().k().d(wrapResponse(
                (e, response) -> onCatalogSectionLoaded(catalogId, offset, context, callback, e, response),
                context,
                response -> parseSecondPayloadItem(response),
                () -> loadCatalogSection(context, callback, catalogId, offset)
        ));
    }

    private static void onCatalogSectionLoaded(
        String query,
        int offset,
        Context context,
        a_2<Exception, List<TrackVk>> callback,
        Exception _e,
        l_2 r
    ) {
        if (_e == null) {
            n_2 response = r.o().A("playlist");
            List<TrackVk> tracks = parseTracks(response.z("list"));
            // A missing nextOffset, or one that fails either check, is stored as a null cursor.
            String nextOffset = d_2.j(response.y("nextOffset"))
                    .b(VkApi::hasNextOffset)
                    .h(l_2::r)
                    .b(ea.c_2::e).k(null);

            offsetCache.putCursor(query, offset, nextOffset);
            deliverTracks(context, callback, tracks);
        } else {
            callback.a(_e, null);
        }
    }

    private static void onLyricsLoaded(a_2<Exception, String> callback, Exception e, z_2<String> response) {
        if (e == null) {
            try {
                callback.a(null, parseLyricsPayload(response).o().y("lyrics").r());
            } catch (IllegalStateException ils) {
                callback.a(ils, null);
            }
        } else {
            callback.a(e, null);
        }
    }

    /**
     * Answers in the payload format hold the lyrics as the first payload item; others hold them
     * after the last "<!>". The HTML becomes plain text and is wrapped under "lyrics" so both
     * callers read it the same way. Failures are IllegalStateException, which both callers catch.
     */
    private static l_2 parseLyricsPayload(z_2<String> response) {
        String result = response.d();
        if (isJsonPrefixed(result)) {
            l_2 r = parseFirstPayloadItem(response);
            if (r == null) {
                throw new IllegalStateException();
            }
            result = r.r();
        } else {
            try {
                result = result.substring(result.lastIndexOf("<!>") + "<!>".length(), result.length());
            } catch (IndexOutOfBoundsException ioob) {
                throw new IllegalStateException(ioob);
            }
        }

        result = Html.fromHtml(result).toString();
        n_2 lyrics = new n_2();
        lyrics.w("lyrics", new p_2(result));
        return lyrics;
    }

    /**
     * The token is cached under "vk-access-token" and reused by requestAccessToken until
     * clearAccessToken runs. Any exception while extracting or storing it reaches the callback as
     * an error.
     */
    private static void onOauthTokenResponse(a_2<Exception, String> callback, Exception e, z_2<String> response) {
        if (e == null) {
            try {
                String accessToken = extractAccessToken(response);
                AppUtils.getPreferences().edit().putString("vk-access-token", accessToken).apply();
                callback.a(null, accessToken);
            } catch (Exception callbackE) {
                callback.a(callbackE, null);
            }
        } else {
            callback.a(e, null);
        }
    }

    /**
     * The next OAuth URL comes from the Location header, or else from the action of a form in the
     * page. With neither, the flow stops with an error.
     */
    private static void onOauthRedirect(
            a_2<Exception, String> callback,
            Context context,
            Exception e,
            z_2<String> oauthLoginRedirectPage
    ) {
        if (e == null) {
            String oauthUrl = extractLocationHeader(oauthLoginRedirectPage)
                    .l(() -> getOauthRedirectUrl(oauthLoginRedirectPage));
            if (oauthUrl == null) {
                callback.a(new IllegalStateException("No token in the oauth flow!"), null);
                return;
            }
            createRequest(context, "GET", oauthUrl).c(false).asString().k()
                    .d(AppUtils.wrapCallback((_e, resp) -> onOauthTokenResponse(callback, _e, resp)));
        } else {
            callback.a(e, null);
        }
    }

    private static d_2<String> extractLocationHeader(z_2<String> response) {
        return d_2.j(response.b().b().d("location"));
    }

    private static String getOauthRedirectUrl(z_2<String> response) {
        return extractFormAction(response);
    }

    /**
     * Returns the action of the first form, e.g. <form method="post" action="/x"> gives "/x".
     * Returns null when the page has no form with an action.
     */
    private static String extractFormAction(z_2<String> response) {
        String result = response.d();

        Matcher m = formActionPattern.matcher(result);
        boolean found = m.find();
        if (!found) {
            return null;
        }
        int start = m.end();
        int end = result.indexOf('"', start);

        return result.substring(start, end);
    }

    private static boolean isAccessTokenParam(String param) {
        return param.startsWith("access_token");
    }

    // The token is in the fragment of the redirect location
    private static String extractAccessToken(z_2<String> resp) {
        // An auth_redirect location carries the real target URL-encoded in its authorize_url
        // parameter, so that is decoded first.
        String location = extractLocationHeader(resp).m();
        String oauthRedirect = location.startsWith("https://oauth.vk.com/auth_redirect")
                ? AppUtils.urlDecode(AppUtils.getQueryParameter(location, "authorize_url"))
                : location;
        // Example: a fragment "access_token=abc&expires_in=0" yields "abc".
        return e_2
                .e0(
                        ea.c_2.n(oauthRedirect, "#").split("&")
                ).v(VkApi::isAccessTokenParam).F().m().split("=")[1];
    }

    /**
     * A cached token skips the OAuth round trip entirely; a new one is fetched only after the key
     * is removed.
     */
    private static void requestAccessToken(
        Context context,
        a_2<Exception, String> callback
    ) {
        if (AppUtils.getPreferences().contains("vk-access-token")) {
            callback.a(null, AppUtils.getPreferences().getString("vk-access-token", "-1"));
            return;
        }

        // The token response type returns the token in the fragment of a redirect to blank.html,
        // which is why extractAccessToken reads the Location header.
        createRequest(context, "GET", "https://oauth.vk.com/authorize")
                .c(false)
                .f("client_id", "YOUR_VK_CLIENT_ID")
                .f("scope", "offline,audio")
                .f("response_type", "token")
                .f("display", "mobile")
                .f("redirect_uri", "https://oauth.vk.com/blank.html")
                .asString().k().d(AppUtils.wrapCallback((e, response) -> onOauthRedirect(callback, context, e, response)));
    }

    /**
     * The audios parameter joins the owner and track ids with "_", e.g. "-5_17".
     */
    private static void fetchTrackById(
        Context context,
        a_2<Exception, String> callback,
        String trackId,
        String ownerId,
        String actionHash,
        String urlActionHash,
        String accessToken
    ) {
        createRequest(context, "POST", "https://api.vk.me/method/audio.getById")
                .k("v", "5.155")
                .k("access_token", accessToken)
                .k("audios", ownerId + "_" + trackId)
                .asString().k()
                .d(
                        AppUtils.wrapCallback(
                                (e, response) -> onTrackUrlResponse(callback, context, trackId, ownerId, actionHash, urlActionHash, e, response)
                        )
                );
    }

    /**
     * The URL is the "url" field of the first item in "response". Error code 5 forces a fresh
     * token and a full retry; any other failure puts the body text into the exception.
     */
    private static void onTrackUrlResponse(
            a_2<Exception, String> callback,
            Context context,
            String trackId,
            String ownerId,
            String actionHash,
            String urlActionHash,
            Exception e,
            z_2<String> response
    ) {
        if (e == null) {
            String body = response.d();
            l_2 safeBody = parseJsonSafe(body, response, "VK_GET_JSON_FROM_VKME");
            d_2<n_2> oBodyObject = d_2.j(safeBody).h(l_2::o);
            d_2<Integer> errorCode = oBodyObject
                    .h(VkApi::getError)
                    .h(VkApi::getErrorCode)
                    .h(l_2::e);
            d_2<String> url = oBodyObject
                    .h(VkApi::getResponseArray)
                    .h(VkApi::getFirstItem)
                    .h(l_2::o)
                    .h(VkApi::getUrl)
                    .h(l_2::r);

            if (errorCode.f() && url.g()) {
                callback.a(null, url.c());
            } else {
                // error code 5: the stored token is no longer valid
                if (errorCode.g() && errorCode.c() == 5) {
                    // With the token removed, the retried resolveTrackUrl goes through OAuth
                    // again.
                    clearAccessToken();
                    resolveTrackUrl(context, callback, trackId, ownerId, actionHash, urlActionHash);
                } else {
                    callback.a(
                            new IllegalStateException("Can't get track url!\n" + response.d()),
                            null
                    );
                }
            }
        } else {
            callback.a(e, null);
        }
    }

    private static n_2 getError(n_2 obj) {
        return obj.A("error");
    }

    private static l_2 getErrorCode(n_2 obj) {
        return obj.y("error_code");
    }

    private static i_2 getResponseArray(n_2 obj) {
        return obj.z("response");
    }

    private static l_2 getFirstItem(i_2 arr) {
        return arr.x(0);
    }

    private static l_2 getUrl(n_2 audio) {
        return audio.y("url");
    }

    static void clearAccessToken() {
        AppUtils.getPreferences().edit().remove("vk-access-token").apply();
    }

    private static void onAddTrackResponse(b_2<Boolean> callback, Exception e, z_2<String> _r) {
        callback.a(e == null);
    }

    private static void onDeleteTrackResponse(b_2<Boolean> callback, Exception e, z_2<String> _r) {
        callback.a(e == null);
    }

    /**
     * The user id is me.id inside the first payload item. If any step of that path is missing, the
     * session is cleared and the callback gets false.
     */
    private static void onFastChatResponse(b_2<Boolean> callback, Context context, Exception _e, z_2<String> resp) {
        if (_e == null) {
            d_2.j(parseFirstPayloadItem(resp))
                    .h(l_2::o)
                    .h(VkApi::getMe)
                    .h(l_2::o)
                    .h(VkApi::getId)
                    .h(l_2::r)
                    .e(id -> saveUserId(callback, id), () -> onUserIdFetchFailed(context, callback));
        } else {
            clearSession(context);
            callback.a(false);
        }
    }

    private static l_2 getMe(n_2 object) {
        return object.y("me");
    }

    private static l_2 getId(n_2 object) {
        return object.y("id");
    }

    private static void onUserIdFetchFailed(Context context, b_2<Boolean> callback) {
        clearSession(context);
        callback.a(false);
    }

    /**
     * Cookies are removed for both the dotted and the plain form of each host. Afterwards
     * getUserId returns "-1", so every loader reports not logged in.
     */
    public static void clearSession(Context context) {
        AppUtils.clearCookies(
            context,
            "https://.vk.com",
            "https://vk.com",
            "https://.m.vk.com",
            "https://m.vk.com",
            "https://.login.vk.com",
            "https://login.vk.com"
        );
        clearUserId();
        clearAccessToken();
    }

    /**
     * Only cookies whose names start with remixq_ are removed here; the rest of the vk.com cookies
     * stay in place.
     */
    private static void clearCookies(Context context) {
        p6.a_2 httpClient = j_2.j(context).i();
        CookieStore cookieStore = httpClient.k().getCookieStore();
        for (URI u : Arrays.asList(URI.create("https://vk.com"), URI.create("https://m.vk.com"), URI.create("https://login.vk.com"))) {
            e_2.c0(cookieStore.get(u))
                    .v(cookie -> cookie.getName().startsWith("remixq_"))
                    .W(cookie -> cookieStore.remove(u, cookie));
            httpClient.n(u, new q_2().c("Set-Cookie:"));
        }
    }

    private static void saveUserId(b_2<Boolean> callback, String id) {
        AppUtils.getPreferences().edit().putString("vk-user-id", id).apply();
        callback.a(true);
    }

    static void clearUserId() {
        AppUtils.getPreferences().edit().remove("vk-user-id").apply();
    }

    private static void showNotLoggedInToast(Context context) {
        Toast.makeText(context, x0.f_2.f(2131690047), Toast.LENGTH_SHORT).show();
    }

    /**
     * offset is a page index and lastCount the page size: page 3 of 50 gives "150".
     */
    private static String offsetString(int offset, int lastCount) {
        return String.valueOf(offset * lastCount);
    }

    private static RuntimeException createNoUserException() {
        return new IllegalStateException(x0.f_2.f(2131690047));
    }

    private static boolean hasNextOffset(l_2 _n) {
        return !_n.t();
    }

    private static String getUserId() {
        return AppUtils.getPreferences().getString("vk-user-id", "-1");
    }

    private static void loginThenFastChat(Context context, b_2<Boolean> callback) {
        requestLoginPage(context, _e -> fetchFastChat(context, callback, _e));
    }

    /**
     * Restricted tracks are removed from the given list in place, so the list must be modifiable
     * whenever it holds one.
     */
    private static void deliverTracks(
            Context context,
            a_2<Exception, List<TrackVk>> callback,
            List<TrackVk> tracks
    ) {
        tracks.removeAll(e_2.c0(tracks).v(TrackVk::isRestricted).j0());
        callback.a(null, tracks);
    }
}
