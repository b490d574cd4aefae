/*
 * Connects a music library to SoundCloud: it signs the user in through a web view, searches
 * tracks, playlists and albums, and reads the signed-in user's own tracks, liked tracks, play
 * history and playlists. The login state is an OAuth token kept in shared preferences under one
 * key, and the default "-1" means logged out. Each request is loaded as JSON with Ion, with an
 * Authorization header only when a token is present. Each entry of the response array becomes a
 * TrackSC or a PlaylistSC, and the result reaches a callback as an exception or as data.
 * User-specific calls read the user id out of the stored token, so they return results only after
 * login or setOauthToken has stored one.
 */
package com.solritra.murglar.common.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.annimon.stream.Stream;
import com.annimon.stream.function.BiConsumer;
import com.annimon.stream.function.Consumer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.http.BasicNameValuePair;
import com.koushikdutta.async.http.NameValuePair;
import com.koushikdutta.ion.Ion;
import com.solritra.murglar.R;

import java.util.Collections;
import java.util.List;

import mpegts2.DeviceInfo;

/**
 * The String.format calls below run without an explicit Locale, and this lint warning is silenced
 * for the whole class.
 */
@SuppressLint("DefaultLocale")
public class LibrarySC {
    private static final String CLIENT_ID = "YOUR_SOUNDCLOUD_CLIENT_ID";

    /**
     * A missing key reads back as "-1" in getOauthToken, which isLogged treats as logged out.
     */
    private static final String OAUTH_TOKEN_PREFERENCE = "sc-oauth-token";

    /**
     * The first placeholder is the track id and the second is "download" or "stream", as chosen in
     * getDownloadUrl.
     */
    private static final String DOWNLOAD_URL = "api.soundcloud.com/tracks/%s/%s?client_id=" + CLIENT_ID;
    /**
     * The placeholders are the URL-encoded query and an offset. The limit is 200, so callers pass
     * page * 200, and page 2 starts at offset 400.
     */
    private static final String SEARCH_TRACKS_URL = "api-v2.soundcloud.com/search/tracks?q=%s&limit=200&offset=%d&client_id=" + CLIENT_ID;
    /**
     * Playlist and album searches page by 50, so page 2 starts at offset 100.
     */
    private static final String SEARCH_PLAYLISTS_URL = "api-v2.soundcloud.com/search/playlists_without_albums?q=%s&limit=50&offset=%d&client_id=" + CLIENT_ID;
    private static final String SEARCH_ALBUMS_URL = "api-v2.soundcloud.com/search/albums?q=%s&limit=50&offset=%d&client_id=" + CLIENT_ID;
    private static final String MY_TRACKS_URL = "api-v2.soundcloud.com/users/%s/tracks?representation=owner&limit=200&offset=%d&client_id=" + CLIENT_ID;
    private static final String MY_LIKED_TRACKS_URL = "api-v2.soundcloud.com/users/%s/track_likes?limit=200&offset=%d&client_id=" + CLIENT_ID;
    /**
     * This URL has no placeholders and no client id. getHistory loads it as is, and only when a
     * token is stored, so it always goes out with the OAuth header.
     */
    private static final String MY_TRACKS_HISTORY_URL = "api-v2.soundcloud.com/me/play-history/tracks?&limit=2000";
    /**
     * The URL has no offset placeholder, which is why getMyPlaylists serves only page 0.
     */
    private static final String MY_PLAYLISTS_URL = "api-v2.soundcloud.com/users/%s/playlists/liked_and_owned?limit=200&client_id=" + CLIENT_ID;
    private static final String GET_PLAYLIST_URL = "api.soundcloud.com/playlists/%s?client_id=" + CLIENT_ID;

    /**
     * The lambda passed to the web view first copies the token out of the cookies and then reports
     * isLogged to its done consumer. This order matters because isLogged reads the preference that
     * doAfterLogin writes.
     */
    public static void tryLogin(Context context, Consumer<Boolean> callback) {
        AppUtils.showLoginWebView(
                context,
                true,
                null,
                DeviceInfo.getString(R.string.sc_login_help),
                done -> {
                    doAfterLogin();
                    done.accept(isLogged());
                },
                callback,
                SoundCloudApi.url("soundcloud.com/signin?redirect_url=/stream"),
                SoundCloudApi.url("soundcloud.com/stream"),
                SoundCloudApi.url("soundcloud.com/"),
                new String[]{SoundCloudApi.url("soundcloud.com"), SoundCloudApi.url("api-v2.soundcloud.com")});
    }

    /**
     * Cookies are cleared for the bare host and its dot-prefixed domain form. Once the token is
     * removed, getOauthToken falls back to "-1" and isLogged returns false.
     */
    public static void logout(Context context) {
        AppUtils.clearCookies(
                context,
                SoundCloudApi.url("soundcloud.com"),
                SoundCloudApi.url(".soundcloud.com"));
        clearOauthToken();
    }

    /**
     * This only reads the stored state. With silent false it also toasts success or the
     * not-logged-in message.
     */
    public static boolean ensureIsLogged(Context context, boolean silent) {
        boolean isLogged = isLogged();
        if (!silent) {
            if (isLogged) {
                Toast.makeText(context, DeviceInfo.getString(R.string.sc_login_success), Toast.LENGTH_SHORT).show();
            } else {
                notLoggedToast(context);
            }
        }
        return isLogged;
    }

    public static String getLoginInfo() {
        return DeviceInfo.getString(isLogged() ? R.string.sc_logged_in : R.string.sc_not_logged_in);
    }

    /**
     * The page is zero-based and becomes offset page * 200. The callback receives (null, list) on
     * success or (exception, null) on failure.
     */
    public static void searchTracks(Context context, BiConsumer<Exception, List<TrackSC>> callback, String text, int page) {
        Ion.with(context)
                .load(getSearchUrl(SEARCH_TRACKS_URL, text, page * 200))
                .setHeader(oAuthHeader())
                .asJsonObject()
                .withResponse()
                .setCallback(AppUtils.wrapCallback((exception, response) -> {
                    if (exception == null) {
                        // Each element of the "collection" array is turned into a TrackSC by
                        // createTrack, and the list is wrapped so callers cannot modify it.
                        callback.accept(null, Collections.unmodifiableList(createTracksListFromJsonArray(response.getResult().getAsJsonArray("collection"))));
                    } else {
                        callback.accept(exception, null);
                    }
                }));
    }

    public static void searchPlaylists(Context context, BiConsumer<Exception, List<PlaylistSC>> callback, String text, int page) {
        Ion.with(context)
                .load(getSearchUrl(SEARCH_PLAYLISTS_URL, text, page * 50))
                .setHeader(oAuthHeader())
                .asJsonObject()
                .withResponse()
                .setCallback(AppUtils.wrapCallback((exception, response) -> {
                    if (exception == null) {
                        callback.accept(null, Collections.unmodifiableList(createPlaylistsListFromJsonArray(response.getResult().getAsJsonArray("collection"))));
                    } else {
                        callback.accept(exception, null);
                    }
                }));
    }

    public static void searchAlbums(Context context, BiConsumer<Exception, List<PlaylistSC>> callback, String text, int page) {
        Ion.with(context)
                .load(getSearchUrl(SEARCH_ALBUMS_URL, text, page * 50))
                .setHeader(oAuthHeader())
                .asJsonObject()
                .withResponse()
                .setCallback(AppUtils.wrapCallback((exception, response) -> {
                    if (exception == null) {
                        callback.accept(null, Collections.unmodifiableList(createPlaylistsListFromJsonArray(response.getResult().getAsJsonArray("collection"))));
                    } else {
                        callback.accept(exception, null);
                    }
                }));
    }

    /**
     * When logged out, no request is made: a toast appears and the callback gets an empty list
     * with no exception. Callers cannot tell that apart from an account with no tracks.
     */
    public static void getMyTracks(Context context, BiConsumer<Exception, List<TrackSC>> callback, int page) {
        if (isLogged()) {
            Ion.with(context)
                    .load(getMyTracksUrl(getUserId(), page * 200))
                    .setHeader(oAuthHeader())
                    .asJsonObject()
                    .withResponse()
                    .setCallback(AppUtils.wrapCallback((exception, response) -> {
                        if (exception == null) {
                            callback.accept(null, Collections.unmodifiableList(createTracksListFromJsonArray(response.getResult().getAsJsonArray("collection"))));
                        } else {
                            callback.accept(exception, null);
                        }
                    }));
        } else {
            notLoggedToast(context);
            callback.accept(null, Collections.emptyList());
        }
    }

    public static void getLikedTracks(Context context, BiConsumer<Exception, List<TrackSC>> callback, int page) {
        if (isLogged()) {
            Ion.with(context)
                    .load(getMyLikedTracksUrl(getUserId(), page * 200))
                    .setHeader(oAuthHeader())
                    .asJsonObject()
                    .withResponse()
                    .setCallback(AppUtils.wrapCallback((exception, response) -> {
                        if (exception == null) {
                            callback.accept(null, Collections.unmodifiableList(createTracksListFromJsonArray(response.getResult().getAsJsonArray("collection"))));
                        } else {
                            callback.accept(exception, null);
                        }
                    }));
        } else {
            notLoggedToast(context);
            callback.accept(null, Collections.emptyList());
        }
    }

    /**
     * History takes no page argument; the URL asks for up to 2000 entries in a single request.
     */
    public static void getHistory(Context context, BiConsumer<Exception, List<TrackSC>> callback) {
        if (isLogged()) {
            Ion.with(context)
                    .load(SoundCloudApi.url(MY_TRACKS_HISTORY_URL))
                    .setHeader(oAuthHeader())
                    .asJsonObject()
                    .withResponse()
                    .setCallback(AppUtils.wrapCallback((exception, response) -> {
                        if (exception == null) {
                            callback.accept(null, Collections.unmodifiableList(createTracksListFromJsonArray(response.getResult().getAsJsonArray("collection"))));
                        } else {
                            callback.accept(exception, null);
                        }
                    }));
        } else {
            notLoggedToast(context);
            callback.accept(null, Collections.emptyList());
        }
    }

    /**
     * The endpoint answers every playlist in one page, so the pages after the first are empty.
     */
    public static void getMyPlaylists(Context context, BiConsumer<Exception, List<PlaylistSC>> callback, int page) {
        // Page 1 and later return an empty list at once, with no network call, even when logged
        // out.
        if (page > 0) {
            callback.accept(null, Collections.emptyList());
        } else if (isLogged()) {
            Ion.with(context)
                    .load(getMyPlaylistsUrl(getUserId()))
                    .setHeader(oAuthHeader())
                    .asJsonObject()
                    .withResponse()
                    .setCallback(AppUtils.wrapCallback((exception, response) -> {
                        if (exception == null) {
                            callback.accept(null, Collections.unmodifiableList(createPlaylistsListFromJsonArray(response.getResult().getAsJsonArray("collection"))));
                        } else {
                            callback.accept(exception, null);
                        }
                    }));
        } else {
            notLoggedToast(context);
            callback.accept(null, Collections.emptyList());
        }
    }

    /**
     * A playlist whose track list already holds tracks is returned at once without a request.
     * Otherwise the same object is filled in place on success and handed back. On failure it is
     * handed back unchanged, together with the exception.
     */
    public static void getPlaylistTracks(Context context, BiConsumer<Exception, PlaylistSC> callback, PlaylistSC playlist) {
        if (playlist.getTracks().isEmpty()) {
            Ion.with(context)
                    .load(getPlaylistUrl(playlist.getPlaylistId()))
                    .setHeader(oAuthHeader())
                    .asJsonObject()
                    .withResponse()
                    .setCallback(AppUtils.wrapCallback((exception, response) -> {
                        if (exception == null) {
                            List<TrackSC> tracks = createTracksListFromJsonArray(response.getResult().getAsJsonArray("tracks"));
                            // The tracks are appended to the playlist's own list, so a second call
                            // finds it non-empty and skips the request.
                            playlist.getTracks().addAll(tracks);
                            JsonElement description = response.getResult().get("description");
                            // A JSON-null description keeps the empty string set in
                            // createPlaylistWithoutTracks.
                            if (!description.isJsonNull()) {
                                playlist.setDescription(description.getAsString());
                            }
                        }
                        callback.accept(exception, playlist);
                    }));
        } else {
            callback.accept(null, playlist);
        }
    }

    private static List<TrackSC> createTracksListFromJsonArray(JsonArray collection) {
        // Every element must be a JSON object, and createTrack maps each one.
        return Stream.of(collection)
                .map(JsonElement::getAsJsonObject)
                .map(LibrarySC::createTrack)
                .toList();
    }

    /**
     * Entries arrive either as a bare track or wrapped under "track". The presence of "id" decides
     * which, and a wrapper is unwrapped before reading.
     */
    private static TrackSC createTrack(JsonObject e) {
        if (!e.has("id")) {
            e = e.getAsJsonObject("track");
        }

        String id = e.get("id").getAsString();
        boolean downloadable = e.get("downloadable").getAsBoolean();
        // The download URL is built while parsing, so whether the token gets appended depends on
        // the login state at that moment.
        String downloadUrl = getDownloadUrl(id, downloadable);

        // En dashes are turned into hyphens and the title is split at the first " - ". For
        // example, "Artist – Song" becomes artist "Artist" and title "Song". "A - B - C" gives
        // artist "A" and title "B - C", and a title with no separator gives an empty artist.
        String fullTitle = e.get("title").getAsString().replaceAll("–", "-");
        int separatorIndex = fullTitle.indexOf(" - ");
        String artist = AppUtils.normalizeText(separatorIndex != -1 ? fullTitle.substring(0, separatorIndex) : "");
        String title = separatorIndex != -1 ? fullTitle.substring(separatorIndex + 3) : fullTitle;
        title = AppUtils.normalizeText(title);
        long duration = e.get("duration").getAsLong();
        JsonElement artwork = e.get("artwork_url");
        // Artwork that is JSON null becomes an empty string rather than null.
        String artworkUrl = artwork.isJsonNull()
                ? ""
                : artwork.getAsString();
        String sourceUrl = e.get("permalink_url").getAsString();

        // Only the exact value "public" counts as public; any other sharing value gives false.
        boolean isPublic = e.get("sharing").getAsString().equals("public");

        return new TrackSC(title, artist, duration, artworkUrl, downloadUrl, id, downloadable, isPublic, sourceUrl);
    }

    private static List<PlaylistSC> createPlaylistsListFromJsonArray(JsonArray collection) {
        // Playlist entries may also be wrapped, here under "playlist". The same "id" check decides
        // whether to unwrap.
        return Stream.of(collection)
                .map(JsonElement::getAsJsonObject)
                .map(e -> !e.has("id")
                        ? e.getAsJsonObject("playlist")
                        : e)
                .map(LibrarySC::createPlaylistWithoutTracks)
                .toList();
    }

    private static PlaylistSC createPlaylistWithoutTracks(JsonObject e) {
        String title = e.get("title").getAsString();
        title = AppUtils.normalizeText(title);

        JsonElement artwork = e.get("artwork_url");
        String artworkUrl = artwork.isJsonNull()
                ? ""
                : artwork.getAsString();

        int trackCount = e.get("track_count").getAsInt();
        String playlistId = e.get("id").getAsString();

        String permalink = e.get("permalink_url").getAsString();

        // The description starts empty and the track list is filled later by getPlaylistTracks.
        return new PlaylistSC(title, "", artworkUrl, trackCount, playlistId, permalink);
    }

    /**
     * The search text is URL-encoded before it is formatted in, so "a b" becomes "a%20b" and an
     * "&" cannot break the query string.
     */
    private static String getSearchUrl(String url, String text, int offset) {
        return SoundCloudApi.url(String.format(
                url,
                Uri.encode(text),
                offset));
    }

    private static String getMyPlaylistsUrl(String userId) {
        return SoundCloudApi.url(String.format(
                MY_PLAYLISTS_URL,
                userId));
    }

    // The user id is the third dash-separated part of the OAuth token
    private static String getUserId() {
        // Callers check isLogged first. With the logged-out value "-1", the split yields two
        // parts, and index 2 would throw.
        return getOauthToken().split("-")[2];
    }

    private static String getMyTracksUrl(String userId, int offset) {
        return SoundCloudApi.url(String.format(
                MY_TRACKS_URL,
                userId,
                offset));
    }

    private static String getMyLikedTracksUrl(String userId, int offset) {
        return SoundCloudApi.url(String.format(
                MY_LIKED_TRACKS_URL,
                userId,
                offset));
    }

    private static String getPlaylistUrl(String id) {
        return SoundCloudApi.url(String.format(GET_PLAYLIST_URL, id));
    }

    /**
     * For id 42, a downloadable track gets the "tracks/42/download" path and any other gets
     * "tracks/42/stream". When logged in, "&oauth_token=<token>" is appended after the client id.
     */
    private static String getDownloadUrl(String id, boolean downloadable) {
        String url = SoundCloudApi.url(String.format(DOWNLOAD_URL, id, downloadable ? "download" : "stream"));
        return isLogged() ? url + oAuthParameter() : url;
    }

    /**
     * The cookie string looks like "a=1; oauth_token=xyz". It is split on ";", and the first piece
     * containing "oauth_token" is kept, along with the text between its first and second "=". With
     * no cookies (null) or no such cookie, the fallback "oauth_token=-1" stores "-1", which leaves
     * the user logged out.
     */
    private static void doAfterLogin() {
        String cookies = CookieManager.getInstance().getCookie(SoundCloudApi.url("soundcloud.com"));
        String oauthToken = Stream.of((cookies == null ? "" : cookies).split(";"))
                .filter(e -> e.contains("oauth_token"))
                .findFirst()
                .orElse("oauth_token=-1")
                .split("=")[1];
        AppUtils.getPreferences().edit().putString(OAUTH_TOKEN_PREFERENCE, oauthToken).apply();
    }

    private static boolean isLogged() {
        // "-1" is the only logged-out value; any other stored string, even an empty one, counts as
        // logged in.
        return !getOauthToken().equals("-1");
    }

    private static String oAuthParameter() {
        return String.format("&oauth_token=%s", getOauthToken());
    }

    /**
     * When logged in, this returns a one-element array holding "Authorization: OAuth <token>".
     * Otherwise it returns an empty array, so setHeader receives no Authorization pair and
     * anonymous requests go out without one.
     */
    private static NameValuePair[] oAuthHeader() {
        return (isLogged()
                ? Collections.singletonList(new BasicNameValuePair("Authorization", String.format("OAuth %s", getOauthToken())))
                : Collections.<BasicNameValuePair>emptyList()
        ).toArray(new NameValuePair[0]);
    }

    private static String getOauthToken() {
        return AppUtils.getPreferences().getString(OAUTH_TOKEN_PREFERENCE, "-1");
    }

    /**
     * This lets other classes in the package store a token directly, without cookie parsing. The
     * value must contain at least three dash-separated parts for getUserId to work.
     */
    static void setOauthToken(String token) {
        AppUtils.getPreferences().edit().putString(OAUTH_TOKEN_PREFERENCE, token).apply();
    }

    /**
     * This removes the key instead of writing "-1"; the default in getOauthToken then yields "-1".
     */
    static void clearOauthToken() {
        AppUtils.getPreferences().edit().remove(OAUTH_TOKEN_PREFERENCE).apply();
    }

    /**
     * This shows the same message that getLoginInfo returns when logged out.
     */
    private static void notLoggedToast(Context context) {
        Toast.makeText(context, DeviceInfo.getString(R.string.sc_not_logged_in), Toast.LENGTH_SHORT).show();
    }
}
