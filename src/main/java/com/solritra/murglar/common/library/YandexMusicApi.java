/*
 * Every public call follows one path: createRequest builds an Ion request for getApiUrl(path) with
 * no cache and, when a token is stored, the OAuth header; search and history add paging; call then
 * sends it and passes the JSON answer through checkAnswer and a parser into the callback. The
 * blocking getters use callSync instead, which blocks and turns the same failures into
 * ExecutionException. Login runs in two steps: the web view sign-in, then loadAccount, which
 * stores the token and login that isLoggedIn and createRequest read on every later request.
 * Library calls stop early when no token is stored, while search, fill, download and lyrics calls
 * are sent with or without one. The fill methods change the object they are given and hand that
 * same object back.
 */
package com.solritra.murglar.common.library;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.annimon.stream.function.BiConsumer;
import com.annimon.stream.function.Consumer;
import com.annimon.stream.function.Function;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;
import com.solritra.murglar.R;
import com.solritra.murglar.common.app.MurglarApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import mpegts2.DeviceInfo;

/**
 * Calls the Yandex Music JSON API at getBaseUrl() + "api.music.yandex.net" and turns its answers
 * into TrackYnd, AlbumYnd, ArtistYnd and PlaylistYnd. The login state is the token stored under
 * "yandex-token"; while it is set, every request carries it as "Authorization: OAuth &lt;token&gt;".
 * Callbacks run on the main thread.
 */
public class YandexMusicApi {
    /**
     * Only getVersion reads this; no request built here sends it.
     */
    private static final String VERSION = "1";
    private static final String HOST = "api.music.yandex.net";
    /**
     * Paged lists (search, library tracks, history) ask for pages of this size; page numbers count
     * from 0.
     */
    private static final int PAGE_SIZE = 10;

    /**
     * Read through getSettings, while the token and login go through AppUtils.getPreferences;
     * resetAuthData removes only the token and login keys, never this one.
     */
    private static final String KEY_BASE_URL = "yandex_base_url";
    /**
     * An empty value means logged out for isLoggedIn, so an account answer without a "token" field
     * stores "" and leaves the user logged out.
     */
    private static final String KEY_TOKEN = "yandex-token";
    /**
     * Read only by getLoginSummary to name the signed-in account.
     */
    private static final String KEY_LOGIN = "yandex-login";

    public static String getVersion() {
        return VERSION;
    }

    /**
     * The prefix put before the host: "https://" for the real service, "http://localhost:PORT/"
     * for the local stand-in. A setting, so it stays when the login data is reset.
     */
    public static String getBaseUrl() {
        return getSettings().getString(KEY_BASE_URL, "https://");
    }

    public static void setBaseUrl(String baseUrl) {
        // apply writes to disk later, but the in-memory preferences change at once, so the next
        // getApiUrl already uses the new prefix.
        getSettings().edit().putString(KEY_BASE_URL, baseUrl).apply();
    }

    private static SharedPreferences getSettings() {
        // Uses the application context, so callers need no activity.
        return PreferenceManager.getDefaultSharedPreferences(MurglarApplication.getContext());
    }

    private static String getApiUrl(String path) {
        // Plain concatenation with no separator added: the base must end in "://" or "/", and the
        // path must start with "/".
        return getBaseUrl() + HOST + path;
    }

    //region Login

    /**
     * The sign-in page sets the session cookie, which the web view hands to Ion; loadAccount then
     * exchanges it for the token and the login name.
     */
    public static void login(Activity activity, Consumer<Boolean> onLoginFinished) {
        // The sign-in address is passed both as the page to open and in the array at the end.
        String signInUrl = getApiUrl("/signin");
        // The step handed in as a lambda calls loadAccount with the activity and forwards its
        // callback, so loadAccount's boolean is the result of that step.
        AppUtils.showLoginWebView(
            activity,
            true,
            null,
            DeviceInfo.getString(R.string.yandex_login_help),
            callback -> loadAccount(activity, callback),
            onLoginFinished,
            signInUrl,
            getApiUrl("/signin/done"),
            getApiUrl("/"),
            new String[]{signInUrl}
        );
    }

    /**
     * Stores the token and login name of the current session; false when there is none.
     */
    static void loadAccount(Context context, Consumer<Boolean> callback) {
        // The parser is the identity, so the callback gets the checked account object itself. On
        // the first login no token is stored yet and no Authorization header is sent.
        call(createRequest(context, "GET", "/account/status"), (e, account) -> {
            if (e == null) {
                // Token and login are written together and only on success; a missing field is
                // stored as "".
                AppUtils.getPreferences().edit()
                        .putString(KEY_TOKEN, getString(account, "token"))
                        .putString(KEY_LOGIN, getString(account, "login"))
                        .apply();
            }
            // Reports true for any answer that passed checkAnswer and parsing, even when the
            // stored token turned out empty.
            callback.accept(e == null);
        }, account -> account);
    }

    public static void resetAuthData(Activity activity) {
        // Clearing the cookies for the API root means the next login web view starts without the
        // old session.
        AppUtils.clearCookies(activity, getApiUrl("/"));
        AppUtils.getPreferences().edit().remove(KEY_TOKEN).remove(KEY_LOGIN).apply();
    }

    public static String getLoginSummary() {
        // Shows "" as the name if no login was stored.
        return isLoggedIn()
                ? DeviceInfo.getString(R.string.yandex_logged_in_as, AppUtils.getPreferences().getString(KEY_LOGIN, ""))
                : DeviceInfo.getString(R.string.yandex_not_logged_in);
    }

    private static boolean isLoggedIn() {
        // Only checks whether a token is present; nothing here checks whether it has expired.
        return !getToken().isEmpty();
    }

    private static String getToken() {
        return AppUtils.getPreferences().getString(KEY_TOKEN, "");
    }

    /**
     * When logged out, shows a toast and hands the callback an error; the caller then sends
     * nothing.
     */
    private static <T> boolean isNotLoggedIn(Context context, BiConsumer<Exception, T> callback) {
        // Logged in: the caller goes on and sends its request.
        if (isLoggedIn()) {
            return false;
        }
        // Toast.makeText needs a thread with a Looper, so this path must run on the main thread or
        // a looper thread.
        Toast.makeText(context, DeviceInfo.getString(R.string.yandex_not_logged_in), Toast.LENGTH_SHORT).show();
        // The callback runs synchronously, before this method returns, unlike call, where it runs
        // later when the answer arrives.
        callback.accept(new IllegalStateException(DeviceInfo.getString(R.string.yandex_not_logged_in)), null);
        return true;
    }

    //endregion

    //region Search

    public static void loadSearchTracks(Context context, BiConsumer<Exception, List<TrackYnd>> callback, String query, int page) {
        // No login check, so search also works logged out; the request then just has no
        // Authorization header.
        search(context, callback, "tracks", query, page, YandexMusicApi::parseTrack);
    }

    public static void loadSearchArtists(Context context, BiConsumer<Exception, List<ArtistYnd>> callback, String query, int page) {
        search(context, callback, "artists", query, page, YandexMusicApi::parseArtist);
    }

    public static void loadSearchAlbums(Context context, BiConsumer<Exception, List<AlbumYnd>> callback, String query, int page) {
        search(context, callback, "albums", query, page, YandexMusicApi::parseAlbum);
    }

    public static void loadSearchPlaylists(Context context, BiConsumer<Exception, List<PlaylistYnd>> callback, String query, int page) {
        search(context, callback, "playlists", query, page, YandexMusicApi::parsePlaylist);
    }

    /**
     * The type string chooses which kind of results the server returns, and the parser handed in
     * must match it.
     */
    private static <T> void search(Context context, BiConsumer<Exception, List<T>> callback, String type, String query, int page,
                                   Function<JsonObject, T> parser) {
        // addQuery URL-encodes the query text, so spaces and other symbols in the query need no
        // escaping here.
        Builders.Any.B request = createRequest(context, "GET", "/search")
                .addQuery("type", type)
                .addQuery("text", query);
        // If the answer has no "results" array, getAsJsonArray returns null and the loop in
        // parseList throws. call catches that and hands it on as the error.
        call(paged(request, page), callback, answer -> parseList(answer.getAsJsonArray("results"), parser));
    }

    //endregion

    //region Library

    public static void loadAllTracks(Context context, BiConsumer<Exception, List<TrackYnd>> callback, int page) {
        loadUserTracks(context, callback, "/library/tracks", page);
    }

    public static void loadHistoryTracks(Context context, BiConsumer<Exception, List<TrackYnd>> callback, int page) {
        // History uses the same paging and the same "results" shape as the library tracks.
        loadUserTracks(context, callback, "/history", page);
    }

    private static void loadUserTracks(Context context, BiConsumer<Exception, List<TrackYnd>> callback, String path, int page) {
        // isNotLoggedIn has already called the callback with an error, so returning here avoids
        // calling it twice.
        if (isNotLoggedIn(context, callback)) {
            return;
        }
        // Each call returns one page of at most PAGE_SIZE tracks; the caller asks for the next
        // page number to get more.
        call(paged(createRequest(context, "GET", path), page), callback,
                answer -> parseList(answer.getAsJsonArray("results"), YandexMusicApi::parseTrack));
    }

    public static void loadLibraryAlbums(Context context, BiConsumer<Exception, List<AlbumYnd>> callback) {
        loadUserList(context, callback, "/library/albums", YandexMusicApi::parseAlbum);
    }

    public static void loadLibraryArtists(Context context, BiConsumer<Exception, List<ArtistYnd>> callback) {
        loadUserList(context, callback, "/library/artists", YandexMusicApi::parseArtist);
    }

    /**
     * The user's own playlists and the liked ones.
     */
    public static void loadLibraryPlaylists(Context context, BiConsumer<Exception, List<PlaylistYnd>> callback) {
        loadUserList(context, callback, "/library/playlists", YandexMusicApi::parsePlaylist);
    }

    /**
     * The playlists recommended to the user.
     */
    public static void loadHomePlaylists(Context context, BiConsumer<Exception, List<PlaylistYnd>> callback) {
        loadUserList(context, callback, "/landing/playlists", YandexMusicApi::parsePlaylist);
    }

    /**
     * Not paged: the whole list comes back in one answer under "results".
     */
    private static <T> void loadUserList(Context context, BiConsumer<Exception, List<T>> callback, String path, Function<JsonObject, T> parser) {
        if (isNotLoggedIn(context, callback)) {
            return;
        }
        call(createRequest(context, "GET", path), callback, answer -> parseList(answer.getAsJsonArray("results"), parser));
    }

    public static void addTrackToLibrary(Context context, BiConsumer<Exception, Boolean> callback, TrackYnd track) {
        // Tracks send getTrackId, while albums, artists and playlists send getId.
        changeLibrary(context, callback, "/library/tracks/add", track.getTrackId());
    }

    public static void removeTrackFromLibrary(Context context, BiConsumer<Exception, Boolean> callback, TrackYnd track) {
        changeLibrary(context, callback, "/library/tracks/remove", track.getTrackId());
    }

    public static void addAlbumToLibrary(Context context, BiConsumer<Exception, Boolean> callback, AlbumYnd album) {
        changeLibrary(context, callback, "/library/albums/add", album.getId());
    }

    public static void removeAlbumFromLibrary(Context context, BiConsumer<Exception, Boolean> callback, AlbumYnd album) {
        changeLibrary(context, callback, "/library/albums/remove", album.getId());
    }

    public static void addArtistToLibrary(Context context, BiConsumer<Exception, Boolean> callback, ArtistYnd artist) {
        changeLibrary(context, callback, "/library/artists/add", artist.getId());
    }

    public static void removeArtistFromLibrary(Context context, BiConsumer<Exception, Boolean> callback, ArtistYnd artist) {
        changeLibrary(context, callback, "/library/artists/remove", artist.getId());
    }

    public static void addPlaylistToLibrary(Context context, BiConsumer<Exception, Boolean> callback, PlaylistYnd playlist) {
        changeLibrary(context, callback, "/library/playlists/add", playlist.getId());
    }

    public static void removePlaylistFromLibrary(Context context, BiConsumer<Exception, Boolean> callback, PlaylistYnd playlist) {
        changeLibrary(context, callback, "/library/playlists/remove", playlist.getId());
    }

    /**
     * One POST helper serves all eight add and remove calls; only the path and the id differ.
     */
    private static void changeLibrary(Context context, BiConsumer<Exception, Boolean> callback, String path, String id) {
        if (isNotLoggedIn(context, callback)) {
            return;
        }
        // The id goes in a form body. Any "result" other than "ok", including a missing one, gives
        // (null, false): no error, but no change either.
        call(createRequest(context, "POST", path).setBodyParameter("id", id), callback,
                answer -> "ok".equals(getString(answer, "result")));
    }

    //endregion

    //region Albums, artists and playlists

    /**
     * Replaces the album's loaded tracks with its track list and hands the same album on.
     */
    public static void fillAlbum(Context context, BiConsumer<Exception, AlbumYnd> callback, AlbumYnd album) {
        // No login check; the answer's "tracks" array replaces the album's list through
        // fillTracks.
        call(createRequest(context, "GET", "/albums/" + album.getId()), callback, answer -> fillTracks(album, answer));
    }

    public static void fillPlaylist(Context context, BiConsumer<Exception, PlaylistYnd> callback, PlaylistYnd playlist) {
        // Like fillAlbum: the playlist's track list is replaced, and the same object is passed to
        // the callback.
        call(createRequest(context, "GET", "/playlists/" + playlist.getId()), callback, answer -> fillTracks(playlist, answer));
    }

    /**
     * Replaces the artist's loaded albums with its albums and hands the same artist on.
     */
    public static void fillArtist(Context context, BiConsumer<Exception, ArtistYnd> callback, ArtistYnd artist) {
        call(createRequest(context, "GET", "/artists/" + artist.getId()), callback, answer -> {
            // Parsed before the clear, so a bad answer throws here and leaves the artist's old
            // albums in place.
            List<AlbumYnd> albums = parseList(answer.getAsJsonArray("albums"), YandexMusicApi::parseAlbum);
            // The callback runs on the main thread, so the list is changed there; the same artist
            // object comes back.
            artist.getAlbums().clear();
            artist.getAlbums().addAll(albums);
            return artist;
        });
    }

    private static <P extends BasePlaylist<TrackYnd>> P fillTracks(P playlist, JsonObject answer) {
        // As in fillArtist, parsing comes first, so a failure leaves the old tracks untouched.
        List<TrackYnd> tracks = parseList(answer.getAsJsonArray("tracks"), YandexMusicApi::parseTrack);
        playlist.getTracks().clear();
        playlist.getTracks().addAll(tracks);
        return playlist;
    }

    //endregion

    //region Stream URL and lyrics

    static void loadMp3Url(Context context, BiConsumer<Exception, String> callback, String trackId) {
        // A missing "url" field gives "" with a null error, not a failure.
        call(createRequest(context, "GET", "/tracks/" + trackId + "/download"), callback, answer -> getString(answer, "url"));
    }

    /**
     * Blocking form of loadMp3Url, for background threads.
     */
    static String getMp3UrlSync(Context context, String trackId) throws ExecutionException, InterruptedException {
        // Blocks until the answer arrives. Failures surface as ExecutionException from callSync.
        return getString(callSync(createRequest(context, "GET", "/tracks/" + trackId + "/download")), "url");
    }

    static void loadLyrics(Context context, BiConsumer<Exception, String> callback, String trackId) {
        // A track without lyrics in the answer gets "" rather than an error.
        call(createRequest(context, "GET", "/tracks/" + trackId + "/lyrics"), callback, answer -> getString(answer, "lyrics"));
    }

    static String getLyricsSync(Context context, String trackId) throws ExecutionException, InterruptedException {
        return getString(callSync(createRequest(context, "GET", "/tracks/" + trackId + "/lyrics")), "lyrics");
    }

    //endregion

    //region Requests

    private static Builders.Any.B createRequest(Context context, String method, String path) {
        // noCache makes every call reach the network, so library changes show at once on the next
        // load.
        Builders.Any.B request = Ion.with(context)
                .load(method, getApiUrl(path))
                .noCache();
        // The token is read each time a request is built, so a login or reset affects the next
        // request without any other step.
        if (isLoggedIn()) {
            request.setHeader("Authorization", "OAuth " + getToken());
        }
        return request;
    }

    private static Builders.Any.B paged(Builders.Any.B request, int page) {
        // For example, page 2 adds page=2&pageSize=10 to the query.
        return request.addQuery("page", String.valueOf(page))
                .addQuery("pageSize", String.valueOf(PAGE_SIZE));
    }

    /**
     * A failed request, an answer other than 200 (its "error" becomes the message) and an answer
     * the parser cannot read all reach the callback as the error, with a null result.
     */
    private static <R> void call(Builders.Any.F request, BiConsumer<Exception, R> callback, Function<JsonObject, R> parser) {
        // withResponse gives the status code and the parsed body together, which checkAnswer
        // needs.
        request.asJsonObject().withResponse().setCallback((e, response) -> {
            // The future's own failure comes first; otherwise any exception Ion stored on the
            // response is used.
            Exception error = e != null ? e : response.getException();
            R result = null;
            if (error == null) {
                try {
                    // checkAnswer throws IllegalStateException for a non-200 code. The parsers
                    // throw NullPointerException or ClassCastException for missing or wrongly
                    // typed fields, and each of these lands in the catch.
                    result = parser.apply(checkAnswer(response));
                } catch (RuntimeException parseError) {
                    error = parseError;
                }
            }
            // Called once per request, with either an error and a null result or a null error and
            // the parsed result.
            callback.accept(error, result);
        });
    }

    private static JsonObject callSync(Builders.Any.F request) throws ExecutionException, InterruptedException {
        // get() blocks the calling thread until the request finishes.
        Response<JsonObject> response = request.asJsonObject().withResponse().get();
        if (response.getException() != null) {
            // A network or JSON failure is wrapped, so callers handle the same ExecutionException
            // as with a failed future.
            throw new ExecutionException(response.getException());
        }
        try {
            return checkAnswer(response);
        } catch (RuntimeException e) {
            // The HTTP-code error is wrapped as well, so the blocking getters throw only
            // ExecutionException or InterruptedException.
            throw new ExecutionException(e);
        }
    }

    private static JsonObject checkAnswer(Response<JsonObject> response) {
        JsonObject answer = response.getResult();
        int code = response.getHeaders().code();
        if (code != 200) {
            // For example, a 401 whose body is {"error":"unauthorized"} gives the message
            // "unauthorized", and a 500 with no body gives "HTTP 500".
            throw new IllegalStateException(answer != null && answer.has("error") ? getString(answer, "error") : "HTTP " + code);
        }
        // On 200 a null body is passed on, and the parser then fails on it; call or callSync
        // reports that as the error.
        return answer;
    }

    //endregion

    //region Parsing

    private static <T> List<T> parseList(JsonArray array, Function<JsonObject, T> parser) {
        List<T> list = new ArrayList<>();
        // Keeps the answer's order. A single element that is not an object, or that fails its
        // parser, fails the whole list.
        for (JsonElement element : array) {
            list.add(parser.apply(element.getAsJsonObject()));
        }
        return list;
    }

    /**
     * A track without an album gets the album id "-1" and empty album fields.
     */
    private static TrackYnd parseTrack(JsonObject track) {
        // "artist" is required: without it getString gets null and throws. "position",
        // "durationMs" and "hasLyrics" are also required, because get returns null for a missing
        // field.
        JsonObject artist = track.getAsJsonObject("artist");
        JsonElement albumElement = track.get("album");
        // An empty object makes getString return "" for the album title, version and year.
        JsonObject album = albumElement == null || albumElement.isJsonNull() ? new JsonObject() : albumElement.getAsJsonObject();
        return new TrackYnd(
                getString(track, "id"),
                getString(artist, "name"),
                getString(track, "version"),
                getString(artist, "id"),
                getString(track, "title"),
                album.has("id") ? getString(album, "id") : "-1",
                getString(album, "title"),
                getString(album, "version"),
                getString(album, "year"),
                getString(track, "cover"),
                getString(track, "coverBig"),
                track.get("position").getAsInt(),
                track.get("durationMs").getAsLong(),
                track.get("hasLyrics").getAsBoolean()
        );
    }

    /**
     * "albumCount" and "trackCount" must be present, or get returns null and getAsInt throws.
     */
    private static ArtistYnd parseArtist(JsonObject artist) {
        return new ArtistYnd(
                getString(artist, "id"),
                getString(artist, "name"),
                getString(artist, "genre"),
                getString(artist, "cover"),
                artist.get("albumCount").getAsInt(),
                artist.get("trackCount").getAsInt()
        );
    }

    private static AlbumYnd parseAlbum(JsonObject album) {
        // The "artist" object and "trackCount" are required; the other fields fall back to "".
        return new AlbumYnd(
                getString(album, "id"),
                getString(album, "title"),
                getString(album, "genre"),
                getString(album.getAsJsonObject("artist"), "id"),
                getString(album, "cover"),
                getString(album, "coverBig"),
                album.get("trackCount").getAsInt(),
                getString(album, "year")
        );
    }

    /**
     * The owner's uid takes the artist id's place.
     */
    private static PlaylistYnd parsePlaylist(JsonObject playlist) {
        // The "owner" object and "trackCount" are required; the fifth argument is always passed as
        // "".
        return new PlaylistYnd(
                getString(playlist, "id"),
                getString(playlist, "title"),
                getString(playlist, "description"),
                getString(playlist, "cover"),
                "",
                playlist.get("trackCount").getAsInt(),
                getString(playlist.getAsJsonObject("owner"), "uid"),
                getString(playlist, "coverBig")
        );
    }

    /**
     * A missing or null field reads as "".
     */
    private static String getString(JsonObject object, String name) {
        // get returns null for an absent name, and JsonNull for an explicit null; both read as "".
        JsonElement element = object.get(name);
        // Numbers and booleans come back as their text (year 2020 becomes "2020"); an object or
        // array element makes getAsString throw.
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    //endregion
}
