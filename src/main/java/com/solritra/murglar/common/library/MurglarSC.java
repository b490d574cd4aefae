package com.solritra.murglar.common.library;

import android.annotation.SuppressLint;
import android.content.Context;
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

import java.util.Collections;
import java.util.List;

/**
 * Static client for the SoundCloud web APIs. The OAuth token is kept in preferences, and the
 * string "-1" means not logged in.
 */
@SuppressLint("DefaultLocale")
public class MurglarSC {
    private static final String CLIENT_ID = "YOUR_SOUNDCLOUD_CLIENT_ID";

    private static final String OAUTH_TOKEN_PREFERENCE = "sc-oauth-token";

    private static final String DOWNLOAD_URL = "https://api.soundcloud.com/tracks/%s/%s?client_id=" + CLIENT_ID;
    private static final String SEARCH_TRACKS_URL = "https://api-v2.soundcloud.com/search/tracks?q=%s&limit=200&offset=%d&client_id=" + CLIENT_ID;
    private static final String SEARCH_PLAYLISTS_URL = "https://api-v2.soundcloud.com/search/playlists_without_albums?q=%s&limit=50&offset=%d&client_id=" + CLIENT_ID;
    private static final String SEARCH_ALBUMS_URL = "https://api-v2.soundcloud.com/search/albums?q=%s&limit=50&offset=%d&client_id=" + CLIENT_ID;
    private static final String MY_TRACKS_URL = "https://api-v2.soundcloud.com/users/%s/tracks?representation=owner&limit=200&offset=%d&client_id=" + CLIENT_ID;
    private static final String MY_LIKED_TRACKS_URL = "https://api-v2.soundcloud.com/users/%s/track_likes?limit=200&offset=%d&client_id=" + CLIENT_ID;
    /**
     * This URL carries no client_id and no offset, so it depends on the Authorization header and
     * returns a single page.
     */
    private static final String MY_TRACKS_HISTORY_URL = "https://api-v2.soundcloud.com/me/play-history/tracks?&limit=2000";
    private static final String MY_PLAYLISTS_URL = "https://api-v2.soundcloud.com/users/%s/playlists/liked_and_owned?limit=200&client_id=" + CLIENT_ID;
    private static final String GET_PLAYLIST_URL = "https://api.soundcloud.com/playlists/%s?client_id=" + CLIENT_ID;

    private static final String HELP_TEXT = "Если после входа в аккаунт ничего не происходит - нажмите на ссылку \"Stream\" в левом верхнем углу страницы.";

    public static void tryLogin(Context context, Consumer<Boolean> callback) {
        MurglarUtils.openLoginWebView(
                context,
                true,
                true,
                HELP_TEXT,
                MurglarSC::doAfterLogin,
                callback,
                "https://soundcloud.com/signin?redirect_url=/stream",
                "https://soundcloud.com/stream",
                "https://soundcloud.com/",
                new String[]{"https://api-v2.soundcloud.com"});
    }

    public static void logout(Context context) {
        MurglarUtils.clearCookiesForDomains(
                context,
                "https://soundcloud.com",
                "https://.soundcloud.com");
        // Both the cookies and the stored token are cleared, so isLogged returns false afterwards.
        clearOauthToken();
    }

    /**
     * The silent flag only suppresses the toast. The login state is returned either way.
     */
    public static boolean ensureIsLogged(Context context, boolean silent) {
        boolean isLogged = isLogged();
        if (!silent) {
            if (isLogged) {
                Toast.makeText(context, "Логин в SoundCloud успешен", Toast.LENGTH_SHORT).show();
            } else {
                notLoggedToast(context);
            }
        }
        return isLogged;
    }

    public static String getLoginInfo() {
        return isLogged() ? "Вы залогинены" : "Вы не залогинены";
    }

    public static void searchTracks(Context context, BiConsumer<Exception, List<TrackSC>> callback, String text, int page) {
        Ion.with(context)
                .load(getSearchUrl(SEARCH_TRACKS_URL, text, page * 200))
                .setHeader(oAuthHeader())
                .asJsonObject()
                .withResponse()
                .setCallback(MurglarUtils.wrapCallback((exception, response) -> {
                    if (exception == null) {
                        // The callback receives either an error with a null list, or null with an
                        // unmodifiable list.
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
                .setCallback(MurglarUtils.wrapCallback((exception, response) -> {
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
                .setCallback(MurglarUtils.wrapCallback((exception, response) -> {
                    if (exception == null) {
                        callback.accept(null, Collections.unmodifiableList(createPlaylistsListFromJsonArray(response.getResult().getAsJsonArray("collection"))));
                    } else {
                        callback.accept(exception, null);
                    }
                }));
    }

    public static void getMyTracks(Context context, BiConsumer<Exception, List<TrackSC>> callback, int page) {
        // Per-user endpoints need the user id from the token, so they run only when logged in.
        if (isLogged()) {
            Ion.with(context)
                    .load(getMyTracksUrl(getUserId(), page * 200))
                    .setHeader(oAuthHeader())
                    .asJsonObject()
                    .withResponse()
                    .setCallback(MurglarUtils.wrapCallback((exception, response) -> {
                        if (exception == null) {
                            callback.accept(null, Collections.unmodifiableList(createTracksListFromJsonArray(response.getResult().getAsJsonArray("collection"))));
                        } else {
                            callback.accept(exception, null);
                        }
                    }));
        } else {
            notLoggedToast(context);
            // When not logged in, the callback is still invoked with no error and an empty list,
            // after a toast.
            callback.accept(null, Collections.emptyList());
        }
    }

    public static void getMyLikedTracks(Context context, BiConsumer<Exception, List<TrackSC>> callback, int page) {
        if (isLogged()) {
            Ion.with(context)
                    .load(getMyLikedTracksUrl(getUserId(), page * 200))
                    .setHeader(oAuthHeader())
                    .asJsonObject()
                    .withResponse()
                    .setCallback(MurglarUtils.wrapCallback((exception, response) -> {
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

    public static void getMyHistoryTracks(Context context, BiConsumer<Exception, List<TrackSC>> callback) {
        if (isLogged()) {
            Ion.with(context)
                    .load(MY_TRACKS_HISTORY_URL)
                    .setHeader(oAuthHeader())
                    .asJsonObject()
                    .withResponse()
                    .setCallback(MurglarUtils.wrapCallback((exception, response) -> {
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

    public static void getMyAndLikedPlaylists(Context context, BiConsumer<Exception, List<PlaylistSC>> callback) {
        if (isLogged()) {
            Ion.with(context)
                    .load(getMyPlaylistsUrl(getUserId()))
                    .setHeader(oAuthHeader())
                    .asJsonObject()
                    .withResponse()
                    .setCallback(MurglarUtils.wrapCallback((exception, response) -> {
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

    public static void getPlaylist(Context context, BiConsumer<Exception, PlaylistSC> callback, PlaylistSC playlist) {
        // The tracks list doubles as a cache. A playlist is fetched only while its list is empty,
        // and the passed object is mutated in place.
        if (playlist.getTracks().isEmpty()) {
            Ion.with(context)
                    .load(getPlaylistUrl(playlist.getPlaylistId()))
                    .setHeader(oAuthHeader())
                    .asJsonObject()
                    .withResponse()
                    .setCallback(MurglarUtils.wrapCallback((exception, response) -> {
                        if (exception == null) {
                            List<TrackSC> tracks = createTracksListFromJsonArray(response.getResult().getAsJsonArray("tracks"));
                            playlist.getTracks().addAll(tracks);
                            JsonElement description = response.getResult().get("description");
                            // The description can be a JSON null, in which case the existing
                            // description is kept.
                            if (!description.isJsonNull()) {
                                playlist.setDescription(description.getAsString());
                            }
                        }
                        // On error the callback still receives the playlist, unchanged, together
                        // with the exception.
                        callback.accept(exception, playlist);
                    }));
        } else {
            callback.accept(null, playlist);
        }
    }

    private static List<TrackSC> createTracksListFromJsonArray(JsonArray collection) {
        return Stream.of(collection)
                .map(JsonElement::getAsJsonObject)
                .map(MurglarSC::createTrack)
                .toList();
    }

    private static TrackSC createTrack(JsonObject e) {
        // Like and history entries wrap the track under "track". A top-level object without "id"
        // is unwrapped first.
        if (!e.has("id")) {
            e = e.getAsJsonObject("track");
        }

        String id = e.get("id").getAsString();
        boolean downloadable = e.get("downloadable").getAsBoolean();
        String downloadUrl = getDownloadUrl(id, downloadable);

        // En dashes become hyphens so that "Artist – Title" and "Artist - Title" split the same
        // way.
        String fullTitle = e.get("title").getAsString().replaceAll("–", "-");
        int separatorIndex = fullTitle.indexOf(" - ");
        String artist = MurglarUtils.normalizeString(separatorIndex != -1 ? fullTitle.substring(0, separatorIndex) : "");
        // Adding 3 skips the " - " separator. "A - B" gives artist "A" and title "B". Without a
        // separator, the artist is empty and the whole string is the title.
        String title = separatorIndex != -1 ? fullTitle.substring(separatorIndex + 3) : fullTitle;
        title = MurglarUtils.normalizeString(title);
        long duration = e.get("duration").getAsLong();
        JsonElement artwork = e.get("artwork_url");
        // A JSON null artwork_url becomes an empty string, so callers never get null.
        String artworkUrl = artwork.isJsonNull()
                ? ""
                : artwork.getAsString();
        String sourceUrl = e.get("permalink_url").getAsString();

        return new TrackSC(title, artist, duration, artworkUrl, downloadUrl, id, downloadable, sourceUrl);
    }

    private static List<PlaylistSC> createPlaylistsListFromJsonArray(JsonArray collection) {
        // Liked entries nest the playlist under "playlist". It is unwrapped when the outer object
        // has no "id".
        return Stream.of(collection)
                .map(JsonElement::getAsJsonObject)
                .map(e -> !e.has("id")
                        ? e.getAsJsonObject("playlist")
                        : e)
                .map(MurglarSC::createPlaylistWithoutTracks)
                .toList();
    }

    private static PlaylistSC createPlaylistWithoutTracks(JsonObject e) {
        String title = e.get("title").getAsString();
        title = MurglarUtils.normalizeString(title);

        JsonElement artwork = e.get("artwork_url");
        String artworkUrl = artwork.isJsonNull()
                ? ""
                : artwork.getAsString();

        int trackCount = e.get("track_count").getAsInt();
        String playlistId = e.get("id").getAsString();

        // The description starts empty and the track list is filled later by getPlaylist.
        return new PlaylistSC(title, "", artworkUrl, trackCount, playlistId);
    }

    private static String getSearchUrl(String url, String text, int offset) {
        return String.format(
                url,
                MurglarUtils.urlEncode(text),
                offset);
    }

    private static String getMyPlaylistsUrl(String userId) {
        return String.format(
                MY_PLAYLISTS_URL,
                userId);
    }

    // The user id is the third dash-separated part of the OAuth token
    private static String getUserId() {
        // This assumes a stored token with at least three parts. Callers reach it only after
        // checking isLogged. For example, "1-23-456-x" gives "456".
        return getOauthToken().split("-")[2];
    }

    private static String getMyTracksUrl(String userId, int offset) {
        return String.format(
                MY_TRACKS_URL,
                userId,
                offset);
    }

    private static String getMyLikedTracksUrl(String userId, int offset) {
        return String.format(
                MY_LIKED_TRACKS_URL,
                userId,
                offset);
    }

    private static String getPlaylistUrl(String id) {
        return String.format(GET_PLAYLIST_URL, id);
    }

    private static String getDownloadUrl(String id, boolean downloadable) {
        // Downloadable tracks use the download endpoint and all others use stream. For example, id
        // 123 that is not downloadable gives ".../tracks/123/stream?client_id=...".
        String url = String.format(DOWNLOAD_URL, id, downloadable ? "download" : "stream");
        // The template already has a query string, so the token is appended with "&". It is added
        // only when a token is stored.
        return isLogged() ? url + oAuthParameter() : url;
    }

    private static void doAfterLogin() {
        // This runs after the login web view finishes. The token is read from the soundcloud.com
        // cookies.
        String cookies = CookieManager.getInstance().getCookie("https://soundcloud.com");
        // The cookie header is split on ";" and the first piece mentioning oauth_token is used. If
        // there is none, the fallback makes the stored value "-1", which isLogged treats as logged
        // out.
        String oauthToken = Stream.of(cookies.split(";"))
                .filter(e -> e.contains("oauth_token"))
                .findFirst()
                .orElse("oauth_token=-1")
                .split("=")[1];
        // This overwrites any earlier token, including with "-1" after a failed login.
        MurglarUtils.getPreferences().edit().putString(OAUTH_TOKEN_PREFERENCE, oauthToken).apply();
    }

    private static boolean isLogged() {
        // "-1" is the shared sentinel. It is the preference default here and the fallback in
        // doAfterLogin, so these values must stay identical.
        return !getOauthToken().equals("-1");
    }

    private static String oAuthParameter() {
        return String.format("&oauth_token=%s", getOauthToken());
    }

    private static NameValuePair[] oAuthHeader() {
        // When logged out, the array is empty, so requests go out with no Authorization header
        // rather than a bogus one.
        return (isLogged()
                ? Collections.singletonList(new BasicNameValuePair("Authorization", String.format("OAuth %s", getOauthToken())))
                : Collections.<BasicNameValuePair>emptyList()
        ).toArray(new NameValuePair[0]);
    }

    private static String getOauthToken() {
        return MurglarUtils.getPreferences().getString(OAUTH_TOKEN_PREFERENCE, "-1");
    }

    static void clearOauthToken() {
        MurglarUtils.getPreferences().edit().remove(OAUTH_TOKEN_PREFERENCE).apply();
    }

    private static void notLoggedToast(Context context) {
        Toast.makeText(context, "Вы не залогинены в SoundCloud", Toast.LENGTH_SHORT).show();
    }
}
