/*
 * Wraps the Deezer JSON API in static calls that each build an Ion request, send it and pass the
 * parsed result to a callback. Every call goes through request(), which joins the base, host and
 * path and adds the arl cookie when one is given. It then goes through send(), which turns
 * transport errors and error statuses into one exception via checkResponse. Lists are read from
 * the answer's "data" array by parseList and one of the four parsers, which use text() so that
 * missing fields become empty strings. The stored arl and user name are the shared state: checkArl
 * writes them, resetAuthData removes them, and the calls on the user's own lists refuse to run
 * without them.
 */
package com.solritra.murglar.common.library;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.annimon.stream.function.BiConsumer;
import com.annimon.stream.function.Consumer;
import com.annimon.stream.function.Function;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;
import com.solritra.murglar.R;
import com.solritra.murglar.common.app.MurglarApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import mpegts2.DeviceInfo;

/**
 * Calls the Deezer JSON API. Every address is base + host + path: the base is the setting
 * getBaseUrl() (default "https://"), so a base of "http://localhost:PORT/" sends the calls to a
 * local server that serves each host as a path prefix. The login state is the stored
 * "deezer-arl", the session cookie that every call carries; without it the calls on the user's own
 * lists report not logged in. Lists are paged by a page index of PAGE_SIZE items.
 */
public class DeezerApi {
    private static final String API_HOST = "api.deezer.com";
    private static final String WEB_HOST = "www.deezer.com";
    /**
     * Page n starts at item n * PAGE_SIZE, so page 2 asks for index 40 with limit 20.
     */
    private static final int PAGE_SIZE = 20;

    public static String getVersion() {
        return "1.0";
    }

    /**
     * The prefix put before each host: "https://" for the real service, "http://localhost:PORT/"
     * for the local stand-in. A setting, so it stays when the login data is reset.
     */
    public static String getBaseUrl() {
        // Read on every call through url(), so a value set by setBaseUrl applies to the next
        // request.
        return PreferenceManager.getDefaultSharedPreferences(MurglarApplication.getContext()).getString("deezer_base_url", "https://");
    }

    public static void setBaseUrl(String baseUrl) {
        PreferenceManager.getDefaultSharedPreferences(MurglarApplication.getContext()).edit().putString("deezer_base_url", baseUrl).apply();
    }

    /**
     * The web sign-in is always offered; the ARL sign-in does not depend on this.
     */
    public static boolean isLoginDisabled() {
        return false;
    }

    /**
     * The sign-in ends on the web host's /home page. loginAction then reads the "arl" cookie that
     * the sign-in page set and checks it with the API, reporting true only once the user behind it
     * is stored.
     */
    public static void login(Activity activity, Consumer<Boolean> onLoginFinished) {
        // The web view runs this after the sign-in finishes; it only hands the context on to
        // loginWithCookie.
        Consumer<Consumer<Boolean>> loginAction = callback -> loginWithCookie(activity, callback);
        String[] loginHosts = {url(WEB_HOST, "/login"), url(API_HOST, "/")};
        AppUtils.showLoginWebView(
            activity,
            true,
            null,
            DeviceInfo.getString(R.string.deezer_login_help),
            loginAction,
            onLoginFinished,
            url(WEB_HOST, "/login"),
            url(WEB_HOST, "/home"),
            url(WEB_HOST, "/"),
            loginHosts
        );
    }

    /**
     * Asks for the "arl" value and checks it with the API. Cancelling reports false.
     */
    public static void loginViaArl(Activity activity, Consumer<Boolean> onLoginFinished) {
        EditText input = new EditText(activity);
        input.setHint(R.string.deezer_arl_hint);
        // OK, Cancel and a dismiss each call onLoginFinished; the text is trimmed, so a blank
        // entry reaches checkArl as "" and reports false without a request.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.deezer_arl_title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> checkArl(activity, input.getText().toString().trim(), onLoginFinished))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> onLoginFinished.accept(false))
                .setOnCancelListener(dialog -> onLoginFinished.accept(false))
                .show();
    }

    public static void resetAuthData(Activity activity) {
        AppUtils.clearCookies(activity, url(WEB_HOST, "/"), url(API_HOST, "/"));
        // After this isNotLoggedIn is true, so the calls on the user's own lists stop before
        // sending anything.
        AppUtils.getPreferences().edit().remove("deezer-arl").remove("deezer-user-name").apply();
    }

    public static String getLoginSummary() {
        // Logged in means only that an arl is stored; checkArl stores the user name alongside it,
        // so the "" default shows only if that key is missing.
        return isNotLoggedIn()
                ? DeviceInfo.getString(R.string.deezer_not_logged_in)
                : DeviceInfo.getString(R.string.deezer_logged_in_as, AppUtils.getPreferences().getString("deezer-user-name", ""));
    }

    public static void searchTracks(Context context, BiConsumer<Exception, List<TrackDzr>> callback, String query, int page) {
        // The kind becomes the last path segment, here /search/track; searches run with or without
        // a stored arl and carry the cookie only when there is one.
        search(context, callback, "track", query, page, DeezerApi::parseTrack);
    }

    public static void searchArtists(Context context, BiConsumer<Exception, List<ArtistDzr>> callback, String query, int page) {
        search(context, callback, "artist", query, page, DeezerApi::parseArtist);
    }

    public static void searchAlbums(Context context, BiConsumer<Exception, List<AlbumDzr>> callback, String query, int page) {
        search(context, callback, "album", query, page, DeezerApi::parseAlbum);
    }

    public static void searchPlaylists(Context context, BiConsumer<Exception, List<PlaylistDzr>> callback, String query, int page) {
        search(context, callback, "playlist", query, page, DeezerApi::parsePlaylist);
    }

    /**
     * The album's track list is replaced by the answer, and the same album goes to the callback.
     */
    public static void loadAlbumTracks(Context context, BiConsumer<Exception, AlbumDzr> callback, AlbumDzr album) {
        // The album's own track list is passed, so the list the caller already holds is the one
        // that changes.
        loadInto(context, callback, "/album/" + album.getId() + "/tracks", album, album.getTracks(), DeezerApi::parseTrack);
    }

    public static void loadPlaylistTracks(Context context, BiConsumer<Exception, PlaylistDzr> callback, PlaylistDzr playlist) {
        loadInto(context, callback, "/playlist/" + playlist.getId() + "/tracks", playlist, playlist.getTracks(), DeezerApi::parseTrack);
    }

    public static void loadArtistDiscography(Context context, BiConsumer<Exception, ArtistDzr> callback, ArtistDzr artist) {
        loadInto(context, callback, "/artist/" + artist.getId() + "/albums", artist, artist.getAlbums(), DeezerApi::parseAlbum);
    }

    public static void getFavoriteTracks(Context context, BiConsumer<Exception, List<TrackDzr>> callback) {
        // All four favourite lists pass -1 and so are never paged; only getHistory takes a page.
        loadUserList(context, callback, "tracks", -1, DeezerApi::parseTrack);
    }

    public static void getFavoriteAlbums(Context context, BiConsumer<Exception, List<AlbumDzr>> callback) {
        loadUserList(context, callback, "albums", -1, DeezerApi::parseAlbum);
    }

    public static void getFavoriteArtists(Context context, BiConsumer<Exception, List<ArtistDzr>> callback) {
        loadUserList(context, callback, "artists", -1, DeezerApi::parseArtist);
    }

    public static void getFavoritePlaylists(Context context, BiConsumer<Exception, List<PlaylistDzr>> callback) {
        loadUserList(context, callback, "playlists", -1, DeezerApi::parsePlaylist);
    }

    /**
     * Most recently played first.
     */
    public static void getHistory(Context context, BiConsumer<Exception, List<TrackDzr>> callback, int page) {
        loadUserList(context, callback, "history", page, DeezerApi::parseTrack);
    }

    public static void addTrackFavorite(Context context, BiConsumer<Exception, Boolean> callback, TrackDzr track) {
        // POST adds and DELETE removes on the same path, /user/me/tracks/<id>; tracks use
        // getTrackId while the other kinds use getId.
        changeFavorite(context, callback, "POST", "tracks", track.getTrackId());
    }

    public static void removeTrackFavorite(Context context, BiConsumer<Exception, Boolean> callback, TrackDzr track) {
        changeFavorite(context, callback, "DELETE", "tracks", track.getTrackId());
    }

    public static void addAlbumFavorite(Context context, BiConsumer<Exception, Boolean> callback, AlbumDzr album) {
        changeFavorite(context, callback, "POST", "albums", album.getId());
    }

    public static void removeAlbumFavorite(Context context, BiConsumer<Exception, Boolean> callback, AlbumDzr album) {
        changeFavorite(context, callback, "DELETE", "albums", album.getId());
    }

    public static void addArtistFavorite(Context context, BiConsumer<Exception, Boolean> callback, ArtistDzr artist) {
        changeFavorite(context, callback, "POST", "artists", artist.getId());
    }

    public static void removeArtistFavorite(Context context, BiConsumer<Exception, Boolean> callback, ArtistDzr artist) {
        changeFavorite(context, callback, "DELETE", "artists", artist.getId());
    }

    public static void addPlaylistFavorite(Context context, BiConsumer<Exception, Boolean> callback, PlaylistDzr playlist) {
        changeFavorite(context, callback, "POST", "playlists", playlist.getId());
    }

    public static void removePlaylistFavorite(Context context, BiConsumer<Exception, Boolean> callback, PlaylistDzr playlist) {
        changeFavorite(context, callback, "DELETE", "playlists", playlist.getId());
    }

    static void fetchLyrics(Context context, BiConsumer<Exception, String> callback, String trackId) {
        // The "lyrics" field is read only when send reports no error, since body is null
        // otherwise.
        send(request(context, "GET", "/track/" + trackId + "/lyrics"),
                (e, body) -> callback.accept(e, e == null ? body.get("lyrics").getAsString() : null));
    }

    /**
     * Synchronous variant of fetchLyrics. An error answer becomes an ExecutionException; an answer
     * without lyrics throws a NullPointerException.
     */
    static String fetchLyricsBlocking(Context context, String trackId) throws ExecutionException, InterruptedException {
        // get() blocks the calling thread until the answer or a failure arrives.
        Response<JsonObject> response = request(context, "GET", "/track/" + trackId + "/lyrics").asJsonObject().withResponse().get();
        // The same checks as send, so both lyrics variants treat error answers alike.
        Exception error = checkResponse(response.getException(), response);
        if (error != null) {
            throw new ExecutionException(error);
        }
        return response.getResult().get("lyrics").getAsString();
    }

    private static String url(String host, String path) {
        return getBaseUrl() + host + path;
    }

    private static boolean isNotLoggedIn() {
        // Only the presence of a stored arl is checked; whether the server still accepts it shows
        // up on the next request.
        return getArl() == null;
    }

    private static String getArl() {
        return AppUtils.getPreferences().getString("deezer-arl", null);
    }

    private static Builders.Any.B request(Context context, String method, String path) {
        // Uses the stored arl, which may be null; checkArl calls the four-argument form to test an
        // arl before it is stored.
        return request(context, method, path, getArl());
    }

    private static Builders.Any.B request(Context context, String method, String path, String arl) {
        Builders.Any.B request = Ion.with(context).load(method, url(API_HOST, path));
        // With no arl the request carries no Cookie header at all.
        if (arl != null) {
            request.setHeader("Cookie", "arl=" + arl);
        }
        return request;
    }

    /**
     * An answer with an error status reaches the callback as an IOException with the answer's
     * "error" text.
     */
    private static void send(Builders.Any.B request, BiConsumer<Exception, JsonObject> callback) {
        // The callback runs once with either an error and a null body, or null and the parsed
        // object.
        request.asJsonObject().withResponse().setCallback((e, response) -> {
            Exception error = checkResponse(e, response);
            callback.accept(error, error == null ? response.getResult() : null);
        });
    }

    private static Exception checkResponse(Exception e, Response<JsonObject> response) {
        // Failures Ion reports itself come first and are passed on unchanged.
        if (e != null) {
            return e;
        }
        JsonObject body = response.getResult();
        // A missing body counts as an error even with a success status, so callers can read fields
        // without a null check.
        if (body == null) {
            return new IOException("Empty answer: HTTP " + response.getHeaders().code());
        }
        // Status 400 and above is an error even when the body parsed: a 403 with {"error":"bad
        // arl"} becomes IOException("bad arl"), a 500 without "error" becomes "HTTP 500".
        if (response.getHeaders().code() >= 400) {
            return new IOException(body.has("error") ? body.get("error").getAsString() : "HTTP " + response.getHeaders().code());
        }
        return null;
    }

    private static <T> void search(Context context, BiConsumer<Exception, List<T>> callback, String kind, String query, int page, Function<JsonObject, T> parser) {
        // Page 1 sends index=20 and limit=20, asking for items 20 to 39 of the results.
        Builders.Any.B request = request(context, "GET", "/search/" + kind)
                .addQuery("q", query)
                .addQuery("index", String.valueOf(page * PAGE_SIZE))
                .addQuery("limit", String.valueOf(PAGE_SIZE));
        send(request, (e, body) -> callback.accept(e, e == null ? parseList(body, parser) : null));
    }

    /**
     * A negative page loads the whole list at once.
     */
    private static <T> void loadUserList(Context context, BiConsumer<Exception, List<T>> callback, String list, int page, Function<JsonObject, T> parser) {
        // No request is made; the callback gets an IllegalStateException and a null list after a
        // short toast.
        if (isNotLoggedIn()) {
            showNotLoggedInToast(context);
            callback.accept(createNoUserException(), null);
            return;
        }
        Builders.Any.B request = request(context, "GET", "/user/me/" + list);
        // Page 0 sends index=0, so the first page starts at the first item.
        if (page >= 0) {
            request.addQuery("index", String.valueOf(page * PAGE_SIZE)).addQuery("limit", String.valueOf(PAGE_SIZE));
        }
        send(request, (e, body) -> callback.accept(e, e == null ? parseList(body, parser) : null));
    }

    private static void changeFavorite(Context context, BiConsumer<Exception, Boolean> callback, String method, String list, String id) {
        // Without an arl the callback gets the exception and false, and nothing is sent.
        if (isNotLoggedIn()) {
            showNotLoggedInToast(context);
            callback.accept(createNoUserException(), false);
            return;
        }
        // Success needs both no error and "result" true in the answer; the && skips reading body
        // when e is set, since body is then null.
        send(request(context, method, "/user/me/" + list + "/" + id),
                (e, body) -> callback.accept(e, e == null && body.get("result").getAsBoolean()));
    }

    /**
     * The sign-in page sets "arl" for the web host; a page without it reports false.
     */
    private static void loginWithCookie(Context context, Consumer<Boolean> callback) {
        // The cookies are read for the web host under the current base, where the sign-in page set
        // them.
        String cookies = CookieManager.getInstance().getCookie(url(WEB_HOST, "/"));
        // Starts empty so that a missing cookie reaches checkArl's empty check and reports false.
        String arl = "";
        if (cookies != null) {
            // "a=1; arl=xyz; b=2" splits into three pieces and "arl=xyz" yields "xyz"; if "arl"
            // appears twice, the later value wins.
            for (String cookie : cookies.split(";")) {
                // The limit of 2 keeps any "=" inside the value: "arl=ab=c" gives "ab=c".
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("arl")) {
                    arl = pair[1];
                }
            }
        }
        checkArl(context, arl, callback);
    }

    /**
     * The arl is stored only once the API names the user behind it; an unknown arl leaves the
     * stored login as it was.
     */
    private static void checkArl(Context context, String arl, Consumer<Boolean> callback) {
        // Both callers pass a non-null string: the dialog's trimmed text or the cookie value,
        // which defaults to "".
        if (arl.isEmpty()) {
            callback.accept(false);
            return;
        }
        // The arl under test is sent explicitly instead of the stored one, so a failed check
        // leaves the stored login in place.
        send(request(context, "GET", "/user/me", arl), (e, user) -> {
            if (e == null) {
                // Both keys are written in one edit, so the arl and the user name are stored
                // together.
                AppUtils.getPreferences().edit()
                        .putString("deezer-arl", arl)
                        .putString("deezer-user-name", user.get("name").getAsString())
                        .apply();
                callback.accept(true);
            } else {
                // The toast shows the message built by checkResponse, such as the API's "error"
                // text.
                Toast.makeText(context, DeviceInfo.getString(R.string.deezer_login_error, e.getMessage()), Toast.LENGTH_LONG).show();
                callback.accept(false);
            }
        });
    }

    private static void showNotLoggedInToast(Context context) {
        Toast.makeText(context, DeviceInfo.getString(R.string.deezer_not_logged_in), Toast.LENGTH_SHORT).show();
    }

    private static RuntimeException createNoUserException() {
        // Unchecked and built fresh on each call, with the same text as the not-logged-in toast.
        return new IllegalStateException(DeviceInfo.getString(R.string.deezer_not_logged_in));
    }

    /**
     * The owner's list is replaced by the answer's items, and the same owner goes to the callback.
     */
    private static <O, T> void loadInto(Context context, BiConsumer<Exception, O> callback, String path, O owner, List<T> list,
                                        Function<JsonObject, T> parser) {
        // On error the owner's list is left as it was and the callback gets null, not the owner.
        send(request(context, "GET", path), (e, body) -> {
            if (e == null) {
                // Clearing first means loading the same album twice leaves one copy of each track,
                // not two.
                list.clear();
                list.addAll(parseList(body, parser));
                callback.accept(null, owner);
            } else {
                callback.accept(e, null);
            }
        });
    }

    /**
     * Keeps the answer's order; an empty "data" array gives an empty list.
     */
    private static <T> List<T> parseList(JsonObject body, Function<JsonObject, T> parser) {
        List<T> items = new ArrayList<>();
        for (JsonElement item : body.getAsJsonArray("data")) {
            // Each element must be a JSON object, because getAsJsonObject throws on anything else.
            items.add(parser.apply(item.getAsJsonObject()));
        }
        return items;
    }

    /**
     * Stream URLs come with the track: "stream_url" is played and saved as mp3, "flac_url" (may be
     * null) is the lossless file.
     */
    private static TrackDzr parseTrack(JsonObject track) {
        // Artist and album come as nested objects; their fields go through text(), so empty values
        // become "".
        JsonObject artist = track.getAsJsonObject("artist");
        JsonObject album = track.getAsJsonObject("album");
        return new TrackDzr(
                text(track, "title"),
                text(artist, "name"),
                track.get("duration").getAsLong() * 1000L,
                text(album, "cover_small"),
                text(album, "cover_big"),
                text(track, "id"),
                text(artist, "id"),
                text(album, "id"),
                text(album, "title"),
                text(album, "year"),
                track.get("track_position").getAsInt(),
                track.get("has_lyrics").getAsBoolean(),
                text(track, "gain"),
                text(track, "stream_url"),
                text(track, "flac_url")
        );
    }

    private static AlbumDzr parseAlbum(JsonObject album) {
        return new AlbumDzr(
                text(album, "id"),
                text(album, "title"),
                text(album.getAsJsonObject("artist"), "id"),
                text(album, "year"),
                text(album, "cover_big"),
                text(album, "cover_small"),
                album.get("nb_tracks").getAsInt()
        );
    }

    private static ArtistDzr parseArtist(JsonObject artist) {
        // nb_album must be present; every other field falls back to "" through text().
        return new ArtistDzr(text(artist, "id"), text(artist, "name"), text(artist, "picture"), artist.get("nb_album").getAsInt());
    }

    private static PlaylistDzr parsePlaylist(JsonObject playlist) {
        return new PlaylistDzr(
                text(playlist, "id"),
                text(playlist, "title"),
                text(playlist.getAsJsonObject("creator"), "id"),
                text(playlist, "picture_big"),
                text(playlist, "picture_small"),
                playlist.get("nb_tracks").getAsInt()
        );
    }

    /**
     * A missing or null field reads as "".
     */
    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        // Numbers come back as text through getAsString: an id of 3135556 becomes "3135556".
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
