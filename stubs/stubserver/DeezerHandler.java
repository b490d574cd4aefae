// Local stand-in for the Deezer endpoints (api.deezer.com, www.deezer.com), used by the tests and
// the start command. It answers the plain JSON API that DeezerApi calls.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Deezer's endpoints, from the "deezer" section of the data file.
 *
 * <p>api.deezer.com answers JSON. Lists are {data:[...], total}, paged by index (first item) and
 * limit; without a limit the whole list comes back. Errors are {error} with a 4xx status.
 * <ul>
 * <li>GET /search/{track|artist|album|playlist}?q= : case-insensitive substring search</li>
 * <li>GET /album/{id}/tracks, /artist/{id}/albums, /playlist/{id}/tracks</li>
 * <li>GET /track/{id}/lyrics : {id, lyrics}, 404 for a track without lyrics</li>
 * <li>GET /user/me : {id, name}; /user/me/{tracks|albums|artists|playlists|history}</li>
 * <li>POST and DELETE /user/me/{tracks|albums|artists|playlists}/{id} : {result}</li>
 * </ul>
 * /user/me/... needs the cookie arl=&lt;a user's arl&gt;, else 401. The sign-in page
 * www.deezer.com/login sets that cookie for the data file's sign-in user and links to /home.
 * Favourites live in memory: an added item goes first, and removing an item that is not there
 * answers result false.
 */
final class DeezerHandler implements ServiceHandler {
    private static final Pattern CHILD_PATH = Pattern.compile("/(album|artist|playlist|track)/(\\d+)/(tracks|albums|lyrics)");
    private static final Pattern FAVOURITE_PATH = Pattern.compile("/user/me/(tracks|albums|artists|playlists)/(\\d+)");

    // ---- the data file's "deezer" section ----

    static final class Data {
        long loginUser;
        List<User> users = new ArrayList<>();
        List<Artist> artists = new ArrayList<>();
        List<Album> albums = new ArrayList<>();
        List<Track> tracks = new ArrayList<>();
        List<Playlist> playlists = new ArrayList<>();
    }

    static final class User {
        long id;
        String name = "";
        String arl = "";
        /** Favourite ids, most recent first. */
        List<Long> tracks = new ArrayList<>();
        List<Long> albums = new ArrayList<>();
        List<Long> artists = new ArrayList<>();
        List<Long> playlists = new ArrayList<>();
        /** Track ids, most recently played first. */
        List<Long> history = new ArrayList<>();
    }

    static final class Artist {
        long id;
        String name = "";
        /** Image base name under /images/. */
        String picture = "";
    }

    static final class Album {
        long id;
        long artistId;
        String title = "";
        String year = "";
        /** Image base name: "cover-1" is cover-1-large.png (small) and cover-1-t500x500.png (big). */
        String cover = "";
    }

    static final class Track {
        long id;
        /** The album's tracks are its tracks in data file order; the artist is the album's. */
        long albumId;
        String title = "";
        /** Seconds. */
        int duration;
        /** File names under /audio/; flac may be null. */
        String audio = "";
        String flac;
        String gain;
        String lyrics;
    }

    static final class Playlist {
        long id;
        /** A user id. */
        long creatorId;
        String title = "";
        String picture = "";
        List<Long> tracks = new ArrayList<>();
    }

    // ---- state ----

    private final Data data;
    private final Map<Long, User> users = new HashMap<>();
    private final Map<Long, Artist> artists = new LinkedHashMap<>();
    private final Map<Long, Album> albums = new LinkedHashMap<>();
    private final Map<Long, Track> tracks = new LinkedHashMap<>();
    private final Map<Long, Playlist> playlists = new LinkedHashMap<>();

    DeezerHandler(JsonObject section) {
        data = StubRequest.GSON.fromJson(section, Data.class);
        data.users.forEach(u -> users.put(u.id, u));
        data.artists.forEach(a -> artists.put(a.id, a));
        for (Album a : data.albums) {
            albums.put(a.id, a);
            find(artists, a.artistId, "album " + a.id);
        }
        for (Track t : data.tracks) {
            tracks.put(t.id, t);
            find(albums, t.albumId, "track " + t.id);
        }
        for (Playlist p : data.playlists) {
            playlists.put(p.id, p);
            find(users, p.creatorId, "playlist " + p.id);
            p.tracks.forEach(id -> find(tracks, id, "playlist " + p.id));
        }
        for (User u : data.users) {
            String where = "favourites of " + u.id;
            u.tracks.forEach(id -> find(tracks, id, where));
            u.albums.forEach(id -> find(albums, id, where));
            u.artists.forEach(id -> find(artists, id, where));
            u.playlists.forEach(id -> find(playlists, id, where));
            u.history.forEach(id -> find(tracks, id, where));
        }
        find(users, data.loginUser, "loginUser");
    }

    private static <T> T find(Map<Long, T> map, long id, String where) {
        T item = map.get(id);
        if (item == null) {
            throw new IllegalArgumentException("deezer: no item " + id + " (" + where + ")");
        }
        return item;
    }

    @Override
    public List<String> hosts() {
        return Arrays.asList("api.deezer.com", "www.deezer.com");
    }

    @Override
    public synchronized void handle(StubRequest r) throws IOException {
        String path = r.getPath();
        if (r.getHost().equals("www.deezer.com")) {
            web(r, path);
            return;
        }
        if (path.startsWith("/search/")) {
            search(r, path.substring("/search/".length()));
            return;
        }
        Matcher child = CHILD_PATH.matcher(path);
        if (child.matches()) {
            child(r, child.group(1), Long.parseLong(child.group(2)), child.group(3));
            return;
        }
        if (path.equals("/user/me") || path.startsWith("/user/me/")) {
            // Deezer's public API identifies the user by an access_token parameter; here a request
            // counts as signed in only when its arl cookie equals the arl of a user in the data
            // file, and any token is ignored.
            User user = users.values().stream().filter(u -> u.arl.equals(r.cookie("arl"))).findFirst().orElse(null);
            if (user == null) {
                error(r, 401, "Not signed in: the arl cookie is missing or unknown");
            } else {
                me(r, user, path);
            }
            return;
        }
        error(r, 404, "No such endpoint: " + path);
    }

    // ---- sign-in ----

    /** /login sets the arl cookie of the sign-in user; /home is where the sign-in ends. */
    private void web(StubRequest r, String path) throws IOException {
        if (path.equals("/login")) {
            User u = users.get(data.loginUser);
            r.setCookie("arl", u.arl);
            r.sendHtml(200, page("Deezer sign-in", "Signed in as " + StubRequest.escapeHtml(u.name)
                    + ". <a href=\"" + r.baseUrl() + "/www.deezer.com/home\">Continue</a>"));
        } else if (path.equals("/home")) {
            r.sendHtml(200, page("Deezer", "You are signed in."));
        } else {
            error(r, 404, "No such page: " + path);
        }
    }

    // ---- catalogue ----

    private void search(StubRequest r, String kind) throws IOException {
        String q = r.param("q", "").trim().toLowerCase(Locale.ROOT);
        switch (kind) {
            case "track":
                sendList(r, matching(tracks, q, t -> Arrays.asList(t.title, artistOf(t).name, albums.get(t.albumId).title)), this::trackJson);
                return;
            case "artist":
                sendList(r, matching(artists, q, a -> Arrays.asList(a.name)), this::artistJson);
                return;
            case "album":
                sendList(r, matching(albums, q, a -> Arrays.asList(a.title, artists.get(a.artistId).name)), this::albumJson);
                return;
            case "playlist":
                sendList(r, matching(playlists, q, p -> Arrays.asList(p.title, users.get(p.creatorId).name)), this::playlistJson);
                return;
            default:
                error(r, 404, "No such search: " + kind);
        }
    }

    /** Items one of whose texts holds q; an empty q finds nothing. */
    private static <T> List<T> matching(Map<Long, T> items, String q, Function<T, List<String>> texts) {
        List<T> found = new ArrayList<>();
        for (T item : items.values()) {
            if (!q.isEmpty() && texts.apply(item).stream().anyMatch(s -> s.toLowerCase(Locale.ROOT).contains(q))) {
                found.add(item);
            }
        }
        return found;
    }

    private void child(StubRequest r, String kind, long id, String list) throws IOException {
        String key = kind + "/" + list;
        switch (key) {
            case "album/tracks":
                if (albums.containsKey(id)) {
                    sendList(r, filter(tracks, t -> t.albumId == id), this::trackJson);
                    return;
                }
                break;
            case "artist/albums":
                if (artists.containsKey(id)) {
                    sendList(r, filter(albums, a -> a.artistId == id), this::albumJson);
                    return;
                }
                break;
            case "playlist/tracks":
                if (playlists.containsKey(id)) {
                    sendList(r, ids(tracks, playlists.get(id).tracks), this::trackJson);
                    return;
                }
                break;
            case "track/lyrics":
                Track t = tracks.get(id);
                if (t != null && t.lyrics != null) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", t.id);
                    o.addProperty("lyrics", t.lyrics);
                    r.sendJson(200, o);
                    return;
                }
                break;
            default:
        }
        error(r, 404, "No such item: " + kind + " " + id + " (" + list + ")");
    }

    // ---- the signed-in user ----

    private void me(StubRequest r, User user, String path) throws IOException {
        if (path.equals("/user/me")) {
            JsonObject o = new JsonObject();
            o.addProperty("id", user.id);
            o.addProperty("name", user.name);
            r.sendJson(200, o);
            return;
        }
        Matcher favourite = FAVOURITE_PATH.matcher(path);
        if (favourite.matches() && (r.getMethod().equals("POST") || r.getMethod().equals("DELETE"))) {
            changeFavourite(r, user, favourite.group(1), Long.parseLong(favourite.group(2)));
            return;
        }
        switch (path) {
            case "/user/me/tracks":
                sendList(r, ids(tracks, user.tracks), this::trackJson);
                return;
            case "/user/me/albums":
                sendList(r, ids(albums, user.albums), this::albumJson);
                return;
            case "/user/me/artists":
                sendList(r, ids(artists, user.artists), this::artistJson);
                return;
            case "/user/me/playlists":
                sendList(r, ids(playlists, user.playlists), this::playlistJson);
                return;
            case "/user/me/history":
                sendList(r, ids(tracks, user.history), this::trackJson);
                return;
            default:
                error(r, 404, "No such endpoint: " + path);
        }
    }

    private void changeFavourite(StubRequest r, User user, String list, long id) throws IOException {
        Map<Long, ?> items = list.equals("tracks") ? tracks : list.equals("albums") ? albums
                : list.equals("artists") ? artists : playlists;
        List<Long> favourites = list.equals("tracks") ? user.tracks : list.equals("albums") ? user.albums
                : list.equals("artists") ? user.artists : user.playlists;
        if (!items.containsKey(id)) {
            error(r, 404, "No such item: " + id);
            return;
        }
        boolean result = true;
        if (r.getMethod().equals("POST")) {
            if (!favourites.contains(id)) {
                favourites.add(0, id);
            }
        } else {
            result = favourites.remove(Long.valueOf(id));
        }
        JsonObject o = new JsonObject();
        o.addProperty("result", result);
        r.sendJson(200, o);
    }

    // ---- answer shapes ----

    private static <T> List<T> filter(Map<Long, T> items, Predicate<T> test) {
        List<T> found = new ArrayList<>();
        items.values().stream().filter(test).forEach(found::add);
        return found;
    }

    private static <T> List<T> ids(Map<Long, T> items, List<Long> ids) {
        List<T> found = new ArrayList<>();
        ids.forEach(id -> found.add(items.get(id)));
        return found;
    }

    /** {data, total}, paged by index and limit when a limit is given. */
    private static <T> void sendList(StubRequest r, List<T> all, BiFunction<StubRequest, T, JsonObject> toJson) throws IOException {
        int index = Math.max(0, r.intParam("index", 0));
        // Unlike Deezer's API, which returns 25 items when no limit is sent and adds a next link
        // while more remain, this sends every item from index on and never adds a next field.
        int limit = r.intParam("limit", Integer.MAX_VALUE);
        JsonArray page = new JsonArray();
        for (int i = index; i < all.size() && i - index < limit; i++) {
            page.add(toJson.apply(r, all.get(i)));
        }
        JsonObject body = new JsonObject();
        body.add("data", page);
        body.addProperty("total", all.size());
        r.sendJson(200, body);
    }

    private Artist artistOf(Track t) {
        return artists.get(albums.get(t.albumId).artistId);
    }

    /** The track with its artist, its album and its stream URLs (flac_url null when there is none). */
    private JsonObject trackJson(StubRequest r, Track t) {
        Album album = albums.get(t.albumId);
        JsonObject o = new JsonObject();
        o.addProperty("id", t.id);
        o.addProperty("title", t.title);
        o.addProperty("duration", t.duration);
        o.addProperty("track_position", filter(tracks, x -> x.albumId == t.albumId).indexOf(t) + 1);
        o.addProperty("has_lyrics", t.lyrics != null);
        o.addProperty("gain", t.gain);
        o.addProperty("stream_url", r.baseUrl() + "/audio/" + t.audio);
        o.addProperty("flac_url", t.flac == null ? null : r.baseUrl() + "/audio/" + t.flac);
        o.add("artist", artistRef(artistOf(t)));
        JsonObject a = new JsonObject();
        a.addProperty("id", album.id);
        a.addProperty("title", album.title);
        a.addProperty("year", album.year);
        a.addProperty("cover_small", image(r, album.cover + "-large"));
        a.addProperty("cover_big", image(r, album.cover + "-t500x500"));
        o.add("album", a);
        return o;
    }

    private JsonObject albumJson(StubRequest r, Album a) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("title", a.title);
        o.addProperty("year", a.year);
        o.addProperty("cover_small", image(r, a.cover + "-large"));
        o.addProperty("cover_big", image(r, a.cover + "-t500x500"));
        o.addProperty("nb_tracks", filter(tracks, t -> t.albumId == a.id).size());
        o.add("artist", artistRef(artists.get(a.artistId)));
        return o;
    }

    private JsonObject artistJson(StubRequest r, Artist a) {
        JsonObject o = artistRef(a);
        o.addProperty("picture", image(r, a.picture));
        o.addProperty("nb_album", filter(albums, x -> x.artistId == a.id).size());
        return o;
    }

    private JsonObject playlistJson(StubRequest r, Playlist p) {
        User creator = users.get(p.creatorId);
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("title", p.title);
        o.addProperty("picture_small", image(r, p.picture + "-large"));
        o.addProperty("picture_big", image(r, p.picture + "-t500x500"));
        o.addProperty("nb_tracks", p.tracks.size());
        JsonObject c = new JsonObject();
        c.addProperty("id", creator.id);
        c.addProperty("name", creator.name);
        o.add("creator", c);
        return o;
    }

    private static JsonObject artistRef(Artist a) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("name", a.name);
        return o;
    }

    private static String image(StubRequest r, String name) {
        return r.baseUrl() + "/images/" + name + ".png";
    }

    /**
     * Deezer's API reports errors with status 200 and an error object holding type, message and
     * code; here the error is a plain message string sent with the 4xx status passed in.
     */
    private static void error(StubRequest r, int status, String message) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        r.sendJson(status, o);
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title>"
                + "<meta name=\"viewport\" content=\"width=device-width\"></head><body><p>"
                + body + "</p></body></html>";
    }
}
