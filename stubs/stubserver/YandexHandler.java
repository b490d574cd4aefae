// Local stand-in for the Yandex Music endpoints (api.music.yandex.net), used by the tests and the
// start command. A plain JSON API of its own, the one YandexMusicApi speaks, with a stand-in
// sign-in page.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Yandex Music, from the "yandex" section of the data file. Ids are strings in answers.
 *
 * <ul>
 * <li>GET /signin: the sign-in page; sets the ynd_token cookie for the data file's sign-in user
 * and links to /signin/done.</li>
 * <li>GET /account/status: {uid, login, token} of the token sent.</li>
 * <li>GET /search?type=tracks|artists|albums|playlists&amp;text=&amp;page=&amp;pageSize=: a
 * case-insensitive substring search (tracks by title or artist, artists by name, albums by title
 * or artist, playlists by title).</li>
 * <li>GET /albums/&lt;id&gt;, /artists/&lt;id&gt;, /playlists/&lt;id&gt;: the item with its
 * tracks (albums for an artist).</li>
 * <li>GET /tracks/&lt;id&gt;/download: {url} of the audio file; a signed-in request also puts the
 * track first in the user's history. GET /tracks/&lt;id&gt;/lyrics: {lyrics}, 404 without.</li>
 * <li>Signed in only: GET /library/tracks and /history (paged), /library/albums,
 * /library/artists, /library/playlists, /landing/playlists; POST
 * /library/&lt;kind&gt;/add|remove with id.</li>
 * </ul>
 * A token comes as "Authorization: OAuth &lt;token&gt;" or as the ynd_token cookie. Paged answers
 * are {page, pageSize, total, results}; the others {results} or the item. Errors are {error} with
 * a 4xx status.
 */
final class YandexHandler implements ServiceHandler {
    private static final int DEFAULT_PAGE_SIZE = 20;
    private static final String TOKEN_COOKIE = "ynd_token";

    private static final Pattern ITEM_PATH = Pattern.compile("/(albums|artists|playlists)/(\\d+)");
    private static final Pattern TRACK_PATH = Pattern.compile("/tracks/(\\d+)/(download|lyrics)");
    private static final Pattern LIBRARY_CHANGE_PATH = Pattern.compile("/library/(tracks|albums|artists|playlists)/(add|remove)");

    // ---- the data file's "yandex" section ----

    static final class Data {
        long loginUser;
        List<User> users = new ArrayList<>();
        List<Artist> artists = new ArrayList<>();
        List<Album> albums = new ArrayList<>();
        List<Track> tracks = new ArrayList<>();
        List<Playlist> playlists = new ArrayList<>();
    }

    static final class User {
        long uid;
        String login = "";
        /** Newest first. */
        List<Long> likedTracks = new ArrayList<>();
        List<Long> likedAlbums = new ArrayList<>();
        List<Long> likedArtists = new ArrayList<>();
        /** Own and liked playlists. */
        List<Long> playlists = new ArrayList<>();
        /** Most recent first. */
        List<Long> history = new ArrayList<>();
        /** Recommended playlists. */
        List<Long> home = new ArrayList<>();
    }

    static final class Artist {
        long id;
        String name = "";
        String genre = "";
        String cover;
    }

    static final class Album {
        long id;
        String title = "";
        String version = "";
        long artistId;
        String genre = "";
        String year = "";
        String cover;
        List<Long> tracks = new ArrayList<>();
    }

    static final class Track {
        long id;
        String title = "";
        String version = "";
        long artistId;
        /** Seconds. */
        int duration;
        /** File name under /audio/. */
        String audio = "";
        String lyrics = "";
        // set at load time from the album that lists the track
        transient Album album;
        transient int position = -1;
    }

    static final class Playlist {
        long id;
        long owner;
        String title = "";
        String description = "";
        String cover;
        List<Long> tracks = new ArrayList<>();
    }

    // ---- state ----

    private final Data data;
    private final Map<Long, User> users = new HashMap<>();
    private final Map<Long, Artist> artists = new LinkedHashMap<>();
    private final Map<Long, Album> albums = new LinkedHashMap<>();
    private final Map<Long, Track> tracks = new LinkedHashMap<>();
    private final Map<Long, Playlist> playlists = new LinkedHashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    YandexHandler(JsonObject section) {
        data = StubRequest.GSON.fromJson(section, Data.class);
        for (User u : data.users) {
            users.put(u.uid, u);
        }
        for (Artist a : data.artists) {
            artists.put(a.id, a);
        }
        for (Track t : data.tracks) {
            tracks.put(t.id, t);
            check(artists, t.artistId, "artist", "track " + t.id);
        }
        for (Album a : data.albums) {
            albums.put(a.id, a);
            check(artists, a.artistId, "artist", "album " + a.id);
            for (int i = 0; i < a.tracks.size(); i++) {
                Track t = check(tracks, a.tracks.get(i), "track", "album " + a.id);
                t.album = a;
                t.position = i + 1;
            }
        }
        for (Playlist p : data.playlists) {
            playlists.put(p.id, p);
            check(users, p.owner, "user", "playlist " + p.id);
            p.tracks.forEach(id -> check(tracks, id, "track", "playlist " + p.id));
        }
        for (User u : data.users) {
            String where = "user " + u.uid;
            u.likedTracks.forEach(id -> check(tracks, id, "track", where));
            u.history.forEach(id -> check(tracks, id, "track", where));
            u.likedAlbums.forEach(id -> check(albums, id, "album", where));
            u.likedArtists.forEach(id -> check(artists, id, "artist", where));
            u.playlists.forEach(id -> check(playlists, id, "playlist", where));
            u.home.forEach(id -> check(playlists, id, "playlist", where));
        }
        check(users, data.loginUser, "user", "loginUser");
    }

    private static <T> T check(Map<Long, T> map, long id, String kind, String where) {
        T item = map.get(id);
        if (item == null) {
            throw new IllegalArgumentException("yandex: no " + kind + " " + id + " (" + where + ")");
        }
        return item;
    }

    @Override
    public List<String> hosts() {
        return Collections.singletonList("api.music.yandex.net");
    }

    @Override
    public synchronized void handle(StubRequest r) throws IOException {
        String path = r.getPath();
        Matcher item = ITEM_PATH.matcher(path);
        Matcher track = TRACK_PATH.matcher(path);
        Matcher change = LIBRARY_CHANGE_PATH.matcher(path);
        switch (path) {
            case "/signin":
                signIn(r);
                return;
            case "/signin/done":
                r.sendHtml(200, page("Yandex Music", "You are signed in."));
                return;
            case "/search":
                search(r);
                return;
            default:
        }
        if (item.matches()) {
            item(r, item.group(1), Long.parseLong(item.group(2)));
        } else if (track.matches() && tracks.containsKey(Long.parseLong(track.group(1)))) {
            Track t = tracks.get(Long.parseLong(track.group(1)));
            if (track.group(2).equals("download")) {
                download(r, t);
            } else if (t.lyrics.isEmpty()) {
                error(r, 404, "No lyrics");
            } else {
                JsonObject o = new JsonObject();
                o.addProperty("lyrics", t.lyrics);
                r.sendJson(200, o);
            }
        } else {
            User user = authorizedUser(r);
            boolean known = change.matches() || path.equals("/account/status") || path.equals("/history")
                    || path.equals("/landing/playlists") || path.matches("/library/(tracks|albums|artists|playlists)");
            if (!known) {
                error(r, 404, "Not found: " + path);
            } else if (user == null) {
                error(r, 401, "Sign in first");
            } else if (change.matches()) {
                changeLibrary(r, user, change.group(1), change.group(2).equals("add"));
            } else {
                userList(r, user, path);
            }
        }
    }

    // ---- sign-in ----

    /** Starts a session for the sign-in user: a fresh token in the ynd_token cookie. */
    private void signIn(StubRequest r) throws IOException {
        // Any GET of /signin signs in the data file's loginUser at once, with no credentials or
        // consent step, unlike the real Yandex sign-in, which makes the user authenticate first;
        // each call adds a fresh token to the map and leaves earlier tokens valid.
        User u = users.get(data.loginUser);
        String token = randomHex(20);
        tokens.put(token, u.uid);
        r.setCookie(TOKEN_COOKIE, token);
        r.sendHtml(200, page("Yandex Music sign-in", "Signed in as " + StubRequest.escapeHtml(u.login)
                + ". <a href=\"" + r.baseUrl() + "/api.music.yandex.net/signin/done\">Continue</a>"));
    }

    private String token(StubRequest r) {
        String header = r.header("Authorization");
        return header != null && header.startsWith("OAuth ") ? header.substring(6).trim() : r.cookie(TOKEN_COOKIE);
    }

    /** The user of the token sent, or null. */
    private User authorizedUser(StubRequest r) {
        String token = token(r);
        Long uid = token == null ? null : tokens.get(token);
        return uid == null ? null : users.get(uid);
    }

    // ---- catalogue ----

    private void search(StubRequest r) throws IOException {
        String q = r.param("text", "").trim().toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        String type = r.param("type", "");
        if (!q.isEmpty()) {
            switch (type) {
                case "tracks":
                    for (Track t : tracks.values()) {
                        if (contains(t.title, q) || contains(artists.get(t.artistId).name, q)) {
                            found.add(trackJson(r, t));
                        }
                    }
                    break;
                case "artists":
                    for (Artist a : artists.values()) {
                        if (contains(a.name, q)) {
                            found.add(artistJson(r, a));
                        }
                    }
                    break;
                case "albums":
                    for (Album a : albums.values()) {
                        if (contains(a.title, q) || contains(artists.get(a.artistId).name, q)) {
                            found.add(albumJson(r, a));
                        }
                    }
                    break;
                case "playlists":
                    for (Playlist p : playlists.values()) {
                        if (contains(p.title, q)) {
                            found.add(playlistJson(r, p));
                        }
                    }
                    break;
                default:
                    error(r, 400, "Unknown type: " + type);
                    return;
            }
        }
        sendPage(r, found);
    }

    /** An album or a playlist with its tracks, an artist with its albums. */
    private void item(StubRequest r, String kind, long id) throws IOException {
        JsonObject o;
        JsonArray list = new JsonArray();
        if (kind.equals("albums") && albums.containsKey(id)) {
            o = albumJson(r, albums.get(id));
            albums.get(id).tracks.forEach(t -> list.add(trackJson(r, tracks.get(t))));
            o.add("tracks", list);
        } else if (kind.equals("playlists") && playlists.containsKey(id)) {
            o = playlistJson(r, playlists.get(id));
            playlists.get(id).tracks.forEach(t -> list.add(trackJson(r, tracks.get(t))));
            o.add("tracks", list);
        } else if (kind.equals("artists") && artists.containsKey(id)) {
            o = artistJson(r, artists.get(id));
            albumsOf(id).forEach(a -> list.add(albumJson(r, a)));
            o.add("albums", list);
        } else {
            error(r, 404, "No such item: " + kind + "/" + id);
            return;
        }
        r.sendJson(200, o);
    }

    /** The audio file's URL; a signed-in listener's history gets the track first. */
    private void download(StubRequest r, Track t) throws IOException {
        User user = authorizedUser(r);
        if (user != null) {
            user.history.remove((Long) t.id);
            user.history.add(0, t.id);
        }
        JsonObject o = new JsonObject();
        o.addProperty("url", r.baseUrl() + "/audio/" + t.audio);
        r.sendJson(200, o);
    }

    // ---- the signed-in user's lists ----

    private void userList(StubRequest r, User user, String path) throws IOException {
        switch (path) {
            case "/account/status":
                JsonObject o = new JsonObject();
                o.addProperty("uid", String.valueOf(user.uid));
                o.addProperty("login", user.login);
                o.addProperty("token", token(r));
                r.sendJson(200, o);
                return;
            case "/library/tracks":
                sendPage(r, map(user.likedTracks, id -> trackJson(r, tracks.get(id))));
                return;
            case "/history":
                sendPage(r, map(user.history, id -> trackJson(r, tracks.get(id))));
                return;
            case "/library/albums":
                sendAll(r, map(user.likedAlbums, id -> albumJson(r, albums.get(id))));
                return;
            case "/library/artists":
                sendAll(r, map(user.likedArtists, id -> artistJson(r, artists.get(id))));
                return;
            case "/library/playlists":
                sendAll(r, map(user.playlists, id -> playlistJson(r, playlists.get(id))));
                return;
            default:
                sendAll(r, map(user.home, id -> playlistJson(r, playlists.get(id))));
        }
    }

    /** Adds an item first in its library list (once) or removes it; an unknown id is a 404. */
    private void changeLibrary(StubRequest r, User user, String kind, boolean add) throws IOException {
        long id;
        try {
            id = Long.parseLong(r.param("id", "").trim());
        } catch (NumberFormatException e) {
            error(r, 400, "Bad id");
            return;
        }
        List<Long> list;
        Map<Long, ?> items;
        switch (kind) {
            case "tracks":
                list = user.likedTracks;
                items = tracks;
                break;
            case "albums":
                list = user.likedAlbums;
                items = albums;
                break;
            case "artists":
                list = user.likedArtists;
                items = artists;
                break;
            default:
                list = user.playlists;
                items = playlists;
        }
        if (!items.containsKey(id)) {
            error(r, 404, "No such item: " + kind + "/" + id);
            return;
        }
        list.remove((Long) id);
        if (add) {
            list.add(0, id);
        }
        JsonObject o = new JsonObject();
        o.addProperty("result", "ok");
        r.sendJson(200, o);
    }

    // ---- answer shapes ----

    private static <T> List<JsonObject> map(List<T> ids, Function<T, JsonObject> f) {
        List<JsonObject> list = new ArrayList<>();
        ids.forEach(id -> list.add(f.apply(id)));
        return list;
    }

    /** {page, pageSize, total, results}: page counts from 0. */
    private static void sendPage(StubRequest r, List<JsonObject> all) throws IOException {
        int page = Math.max(0, r.intParam("page", 0));
        int size = Math.max(1, r.intParam("pageSize", DEFAULT_PAGE_SIZE));
        JsonArray results = new JsonArray();
        for (long i = (long) page * size; i < Math.min(all.size(), (long) (page + 1) * size); i++) {
            results.add(all.get((int) i));
        }
        JsonObject body = new JsonObject();
        body.addProperty("page", page);
        body.addProperty("pageSize", size);
        body.addProperty("total", all.size());
        body.add("results", results);
        r.sendJson(200, body);
    }

    private static void sendAll(StubRequest r, List<JsonObject> all) throws IOException {
        JsonArray results = new JsonArray();
        all.forEach(results::add);
        JsonObject body = new JsonObject();
        body.add("results", results);
        r.sendJson(200, body);
    }

    private List<Album> albumsOf(long artistId) {
        List<Album> list = new ArrayList<>();
        for (Album a : albums.values()) {
            if (a.artistId == artistId) {
                list.add(a);
            }
        }
        return list;
    }

    /**
     * id, title, version, durationMs, hasLyrics, artist {id, name}, album {id, title, version,
     * year} or null, position in the album (from 1, -1 without), cover and coverBig (the album's).
     */
    private JsonObject trackJson(StubRequest r, Track t) {
        Artist artist = artists.get(t.artistId);
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(t.id));
        o.addProperty("title", t.title);
        o.addProperty("version", t.version);
        o.addProperty("durationMs", t.duration * 1000L);
        o.addProperty("hasLyrics", !t.lyrics.isEmpty());
        o.add("artist", ref(artist.id, "name", artist.name));
        if (t.album == null) {
            o.add("album", null);
        } else {
            JsonObject album = ref(t.album.id, "title", t.album.title);
            album.addProperty("version", t.album.version);
            album.addProperty("year", t.album.year);
            o.add("album", album);
        }
        o.addProperty("position", t.position);
        addCovers(r, o, t.album == null ? null : t.album.cover);
        return o;
    }

    /** id, name, genre, cover (or null), albumCount, trackCount. */
    private JsonObject artistJson(StubRequest r, Artist a) {
        JsonObject o = ref(a.id, "name", a.name);
        o.addProperty("genre", a.genre);
        o.addProperty("cover", a.cover == null ? null : r.baseUrl() + "/images/" + a.cover + ".png");
        int trackCount = 0;
        for (Track t : tracks.values()) {
            trackCount += t.artistId == a.id ? 1 : 0;
        }
        o.addProperty("albumCount", albumsOf(a.id).size());
        o.addProperty("trackCount", trackCount);
        return o;
    }

    /** id, title, version, genre, year, artist {id, name}, trackCount, cover and coverBig. */
    private JsonObject albumJson(StubRequest r, Album a) {
        Artist artist = artists.get(a.artistId);
        JsonObject o = ref(a.id, "title", a.title);
        o.addProperty("version", a.version);
        o.addProperty("genre", a.genre);
        o.addProperty("year", a.year);
        o.add("artist", ref(artist.id, "name", artist.name));
        o.addProperty("trackCount", a.tracks.size());
        addCovers(r, o, a.cover);
        return o;
    }

    /** id, title, description, owner {uid, login}, trackCount, cover and coverBig. */
    private JsonObject playlistJson(StubRequest r, Playlist p) {
        User owner = users.get(p.owner);
        JsonObject o = ref(p.id, "title", p.title);
        o.addProperty("description", p.description);
        JsonObject ownerJson = new JsonObject();
        ownerJson.addProperty("uid", String.valueOf(owner.uid));
        ownerJson.addProperty("login", owner.login);
        o.add("owner", ownerJson);
        o.addProperty("trackCount", p.tracks.size());
        addCovers(r, o, p.cover);
        return o;
    }

    private static JsonObject ref(long id, String nameField, String name) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(id));
        o.addProperty(nameField, name);
        return o;
    }

    /** "cover-1" gives cover-1-large.png (cover) and cover-1-t500x500.png (coverBig); null gives nulls. */
    private static void addCovers(StubRequest r, JsonObject o, String cover) {
        String base = cover == null ? null : r.baseUrl() + "/images/" + cover;
        o.addProperty("cover", base == null ? null : base + "-large.png");
        o.addProperty("coverBig", base == null ? null : base + "-t500x500.png");
    }

    private static boolean contains(String text, String q) {
        return text.toLowerCase(Locale.ROOT).contains(q);
    }

    private String randomHex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            sb.append(String.format("%02x", random.nextInt(256)));
        }
        return sb.toString();
    }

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
