// Local stand-in for the SoundCloud web endpoints (soundcloud.com, api-v2.soundcloud.com,
// api.soundcloud.com), used by the tests and the start command. It answers in the shapes
// LibrarySC and SoundCloudApi parse.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SoundCloud's endpoints, from the "soundcloud" section of the data file. Lists answer
 * {collection:[...], next_href} paged by the offset and limit the client sends. The sign-in page
 * sets the oauth_token cookie, "2-&lt;n&gt;-&lt;userId&gt;-&lt;random&gt;": the client takes the
 * user id as token.split("-")[2]. /me/... needs "Authorization: OAuth &lt;token&gt;"; a token is
 * accepted when its third part is a user of the data file.
 */
final class SoundCloudHandler implements ServiceHandler {
    private static final int DEFAULT_LIMIT = 50;
    /** Dates in answers count back from here, one day per place in a list. */
    private static final Instant EPOCH = Instant.parse("2024-05-01T12:00:00Z");

    private static final Pattern USER_PATH = Pattern.compile("/users/(\\d+)/(tracks|track_likes|playlists/liked_and_owned)");
    private static final Pattern PLAYLIST_PATH = Pattern.compile("/playlists/(\\d+)");
    private static final Pattern STREAM_PATH = Pattern.compile("/tracks/(\\d+)/(stream|download)");

    // ---- the data file's "soundcloud" section ----

    static final class Data {
        long loginUser;
        List<User> users = new ArrayList<>();
        List<Track> tracks = new ArrayList<>();
        List<Playlist> playlists = new ArrayList<>();
    }

    static final class User {
        long id;
        String username = "";
        String permalink = "";
        String avatar = "";
        /** Track ids, most recent first. */
        List<Long> likes = new ArrayList<>();
        /** Playlist and album ids, most recent first. */
        List<Long> likedPlaylists = new ArrayList<>();
        /** Track ids, most recently played first. */
        List<Long> history = new ArrayList<>();
    }

    static final class Track {
        long id;
        long userId;
        /** "Artist - Title", as the client splits it; a title without " - " has no artist. */
        String title = "";
        /** Seconds; answers carry milliseconds. */
        int duration;
        boolean downloadable;
        /** File name under /audio/. */
        String audio = "";
        /** Image base name ("cover-1"), or null. */
        String artwork;
        /** "public" or "private"; searches find public tracks only. */
        String sharing = "public";
    }

    static final class Playlist {
        long id;
        long userId;
        String title = "";
        String description;
        boolean album;
        String artwork;
        List<Long> tracks = new ArrayList<>();
    }

    // ---- state ----

    private final Data data;
    private final Map<Long, User> users = new HashMap<>();
    private final Map<Long, Track> tracks = new LinkedHashMap<>();
    private final Map<Long, Playlist> playlists = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();

    SoundCloudHandler(JsonObject section) {
        data = StubRequest.GSON.fromJson(section, Data.class);
        for (User u : data.users) {
            users.put(u.id, u);
        }
        for (Track t : data.tracks) {
            tracks.put(t.id, t);
            user(t.userId, "track " + t.id);
        }
        for (Playlist p : data.playlists) {
            playlists.put(p.id, p);
            user(p.userId, "playlist " + p.id);
            for (long id : p.tracks) {
                track(id, "playlist " + p.id);
            }
        }
        for (User u : data.users) {
            u.likes.forEach(id -> track(id, "likes of " + u.id));
            u.history.forEach(id -> track(id, "history of " + u.id));
            u.likedPlaylists.forEach(id -> {
                if (!playlists.containsKey(id)) {
                    throw new IllegalArgumentException("soundcloud: no playlist " + id + " (likes of " + u.id + ")");
                }
            });
        }
        user(data.loginUser, "loginUser");
    }

    private User user(long id, String where) {
        User u = users.get(id);
        if (u == null) {
            throw new IllegalArgumentException("soundcloud: no user " + id + " (" + where + ")");
        }
        return u;
    }

    private Track track(long id, String where) {
        Track t = tracks.get(id);
        if (t == null) {
            throw new IllegalArgumentException("soundcloud: no track " + id + " (" + where + ")");
        }
        return t;
    }

    @Override
    public List<String> hosts() {
        return Arrays.asList("soundcloud.com", "api-v2.soundcloud.com", "api.soundcloud.com");
    }

    @Override
    public synchronized void handle(StubRequest r) throws IOException {
        String path = r.getPath();
        switch (r.getHost()) {
            case "soundcloud.com":
                if (path.equals("/signin")) {
                    signIn(r);
                } else if (path.equals("/stream")) {
                    r.sendHtml(200, page("SoundCloud", "You are signed in."));
                } else {
                    notFound(r);
                }
                return;
            case "api-v2.soundcloud.com":
                apiV2(r, path);
                return;
            default:
                api(r, path);
        }
    }

    private void apiV2(StubRequest r, String path) throws IOException {
        switch (path) {
            case "/search/tracks":
                searchTracks(r);
                return;
            case "/search/playlists_without_albums":
                searchPlaylists(r, false);
                return;
            case "/search/albums":
                searchPlaylists(r, true);
                return;
            case "/me/play-history/tracks":
                history(r);
                return;
            default:
        }
        Matcher m = USER_PATH.matcher(path);
        if (!m.matches() || !users.containsKey(Long.parseLong(m.group(1)))) {
            notFound(r);
            return;
        }
        User user = users.get(Long.parseLong(m.group(1)));
        switch (m.group(2)) {
            case "tracks":
                userTracks(r, user);
                break;
            case "track_likes":
                userLikes(r, user);
                break;
            default:
                likedAndOwned(r, user);
        }
    }

    private void api(StubRequest r, String path) throws IOException {
        Matcher playlist = PLAYLIST_PATH.matcher(path);
        Matcher stream = STREAM_PATH.matcher(path);
        if (playlist.matches() && playlists.containsKey(Long.parseLong(playlist.group(1)))) {
            fullPlaylist(r, playlists.get(Long.parseLong(playlist.group(1))));
        } else if (stream.matches() && tracks.containsKey(Long.parseLong(stream.group(1)))) {
            stream(r, tracks.get(Long.parseLong(stream.group(1))), stream.group(2).equals("download"));
        } else {
            notFound(r);
        }
    }

    // ---- sign-in ----

    /** Sets the oauth_token cookie for the sign-in user; the page links to redirect_url. */
    private void signIn(StubRequest r) throws IOException {
        User u = users.get(data.loginUser);
        // The sign-in issues a token without asking for any credentials, always for the data
        // file's loginUser, and builds it locally from a random six-digit number, the user id and
        // sixteen random letters and digits. Real SoundCloud only hands out a token after an
        // actual sign-in.
        String token = "2-" + (100000 + random.nextInt(900000)) + "-" + u.id + "-" + randomAlnum(16);
        r.setCookie("oauth_token", token);
        String next = r.param("redirect_url", "/stream");
        if (!next.startsWith("/")) {
            next = "/" + next;
        }
        r.sendHtml(200, page("SoundCloud sign-in", "Signed in as " + StubRequest.escapeHtml(u.username)
                + ". <a href=\"" + r.baseUrl() + "/soundcloud.com" + StubRequest.escapeHtml(next) + "\">Continue</a>"));
    }

    /** The user of "Authorization: OAuth a-b-&lt;userId&gt;-c", or null. */
    private User authorizedUser(StubRequest r) {
        String header = r.header("Authorization");
        String token = header != null && header.startsWith("OAuth ") ? header.substring(6).trim() : r.param("oauth_token");
        if (token == null) {
            return null;
        }
        String[] parts = token.split("-");
        try {
            // Any token with at least four dash-separated parts is accepted when its third part is
            // the id of a user in the data file, whatever the other parts hold. Real SoundCloud
            // checks the token itself on its side and rejects tokens it never issued.
            return parts.length >= 4 ? users.get(Long.parseLong(parts[2])) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---- lists ----

    /** Tracks whose "Artist - Title" or uploader name holds q, case-insensitive. */
    private void searchTracks(StubRequest r) throws IOException {
        String q = query(r);
        List<JsonObject> found = new ArrayList<>();
        if (!q.isEmpty()) {
            for (Track t : tracks.values()) {
                // Matching here is a plain case-insensitive substring test on the title or the
                // uploader name, with hits in data-file order. SoundCloud's own search ranks its
                // results instead.
                if (t.sharing.equals("public") && (contains(t.title, q) || contains(users.get(t.userId).username, q))) {
                    found.add(trackJson(r, t));
                }
            }
        }
        sendCollection(r, found, true);
    }

    private void searchPlaylists(StubRequest r, boolean albums) throws IOException {
        String q = query(r);
        List<JsonObject> found = new ArrayList<>();
        if (!q.isEmpty()) {
            for (Playlist p : playlists.values()) {
                if (p.album == albums && (contains(p.title, q) || contains(users.get(p.userId).username, q))) {
                    found.add(playlistJson(r, p));
                }
            }
        }
        sendCollection(r, found, true);
    }

    private void userTracks(StubRequest r, User user) throws IOException {
        List<JsonObject> list = new ArrayList<>();
        for (Track t : tracks.values()) {
            if (t.userId == user.id) {
                list.add(trackJson(r, t));
            }
        }
        sendCollection(r, list, false);
    }

    /** [{created_at, kind:"like", track}]. */
    private void userLikes(StubRequest r, User user) throws IOException {
        List<JsonObject> list = new ArrayList<>();
        for (int i = 0; i < user.likes.size(); i++) {
            JsonObject like = new JsonObject();
            // The created_at values are not real times: the like at place i is dated i days before
            // EPOCH. For example, the third like, at place 2, gets 2024-04-29T12:00:00Z.
            like.addProperty("created_at", date(i));
            like.addProperty("kind", "like");
            like.add("track", trackJson(r, tracks.get(user.likes.get(i))));
            list.add(like);
        }
        sendCollection(r, list, false);
    }

    /** The signed-in user's history: [{played_at, track}]. */
    private void history(StubRequest r) throws IOException {
        User user = authorizedUser(r);
        if (user == null) {
            JsonObject error = new JsonObject();
            error.addProperty("error", "401 - Unauthorized");
            r.sendJson(401, error);
            return;
        }
        List<JsonObject> list = new ArrayList<>();
        for (int i = 0; i < user.history.size(); i++) {
            JsonObject played = new JsonObject();
            // The played_at values are likewise made up: entry i is played i hours before EPOCH,
            // in epoch milliseconds.
            played.addProperty("played_at", EPOCH.minus(i, ChronoUnit.HOURS).toEpochMilli());
            played.add("track", trackJson(r, tracks.get(user.history.get(i))));
            list.add(played);
        }
        sendCollection(r, list, false);
    }

    /** The user's own playlists and albums, then the liked ones: [{created_at, type, playlist}]. */
    private void likedAndOwned(StubRequest r, User user) throws IOException {
        List<JsonObject> list = new ArrayList<>();
        for (Playlist p : playlists.values()) {
            if (p.userId == user.id) {
                list.add(playlistEntry(r, p, p.album ? "album" : "playlist", list.size()));
            }
        }
        for (long id : user.likedPlaylists) {
            Playlist p = playlists.get(id);
            list.add(playlistEntry(r, p, p.album ? "album-like" : "playlist-like", list.size()));
        }
        sendCollection(r, list, false);
    }

    private JsonObject playlistEntry(StubRequest r, Playlist p, String type, int place) {
        JsonObject entry = new JsonObject();
        entry.addProperty("created_at", date(place));
        entry.addProperty("type", type);
        entry.add("playlist", playlistJson(r, p));
        return entry;
    }

    /** api.soundcloud.com/playlists/&lt;id&gt;: the playlist with its tracks and description (may be null). */
    private void fullPlaylist(StubRequest r, Playlist p) throws IOException {
        JsonObject o = playlistJson(r, p);
        o.addProperty("description", p.description);
        JsonArray list = new JsonArray();
        for (long id : p.tracks) {
            list.add(trackJson(r, tracks.get(id)));
        }
        o.add("tracks", list);
        r.sendJson(200, o);
    }

    /** A 302 to the audio file; /download only for downloadable tracks. */
    private void stream(StubRequest r, Track t, boolean download) throws IOException {
        if (download && !t.downloadable) {
            notFound(r);
            return;
        }
        // The redirect points at this server's own /audio/ folder, not at SoundCloud's media
        // hosts, so playback never leaves the machine.
        String url = r.baseUrl() + "/audio/" + t.audio;
        JsonObject body = new JsonObject();
        body.addProperty("location", url);
        r.redirect(url, body);
    }

    // ---- answer shapes ----

    /** Pages by offset and limit; next_href is the next page or null. */
    private void sendCollection(StubRequest r, List<JsonObject> all, boolean withTotal) throws IOException {
        int offset = Math.max(0, r.intParam("offset", 0));
        int limit = Math.max(1, r.intParam("limit", DEFAULT_LIMIT));
        JsonArray collection = new JsonArray();
        for (int i = offset; i < Math.min(all.size(), offset + limit); i++) {
            collection.add(all.get(i));
        }
        JsonObject body = new JsonObject();
        body.add("collection", collection);
        if (withTotal) {
            body.addProperty("total_results", all.size());
        }
        if (offset + limit < all.size()) {
            // Unlike the real service, next_href points back at this local server under the real
            // host's path segment. It carries only offset, limit and q, so other parameters the
            // client sent are dropped from the next page's link.
            String next = r.baseUrl() + "/" + r.getHost() + r.getPath() + "?offset=" + (offset + limit) + "&limit=" + limit;
            if (r.param("q") != null) {
                next += "&q=" + StubRequest.encode(r.param("q"));
            }
            body.addProperty("next_href", next);
        } else {
            body.add("next_href", JsonNull.INSTANCE);
        }
        r.sendJson(200, body);
    }

    /** The fields LibrarySC reads: id, title, duration (ms), downloadable, artwork_url (or null), permalink_url, sharing. */
    private JsonObject trackJson(StubRequest r, Track t) {
        User u = users.get(t.userId);
        JsonObject o = new JsonObject();
        o.addProperty("id", t.id);
        o.addProperty("kind", "track");
        o.addProperty("title", t.title);
        o.addProperty("duration", t.duration * 1000L);
        o.addProperty("downloadable", t.downloadable);
        o.addProperty("artwork_url", artworkUrl(r, t.artwork));
        o.addProperty("permalink_url", "https://soundcloud.com/" + u.permalink + "/" + slug(t.title));
        o.addProperty("sharing", t.sharing);
        o.add("user", userJson(r, u));
        return o;
    }

    /** The fields LibrarySC reads: id, title, artwork_url (or null), track_count, permalink_url. */
    private JsonObject playlistJson(StubRequest r, Playlist p) {
        User u = users.get(p.userId);
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("kind", "playlist");
        o.addProperty("title", p.title);
        o.addProperty("artwork_url", artworkUrl(r, p.artwork));
        o.addProperty("track_count", p.tracks.size());
        o.addProperty("is_album", p.album);
        o.addProperty("set_type", p.album ? "album" : "");
        o.addProperty("permalink_url", "https://soundcloud.com/" + u.permalink + "/sets/" + slug(p.title));
        o.add("user", userJson(r, u));
        return o;
    }

    private JsonObject userJson(StubRequest r, User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("username", u.username);
        o.addProperty("permalink", u.permalink);
        o.addProperty("avatar_url", u.avatar.isEmpty() ? null : r.baseUrl() + "/images/" + u.avatar + ".png");
        return o;
    }

    /** "-large" in the name: TrackSC turns it into the "-t500x500" picture. */
    private static String artworkUrl(StubRequest r, String artwork) {
        return artwork == null || artwork.isEmpty() ? null : r.baseUrl() + "/images/" + artwork + "-large.png";
    }

    private static String query(StubRequest r) {
        return r.param("q", "").trim().toLowerCase(Locale.ROOT);
    }

    private static boolean contains(String text, String q) {
        return text.toLowerCase(Locale.ROOT).contains(q);
    }

    private static String date(int place) {
        return EPOCH.minus(place, ChronoUnit.DAYS).toString();
    }

    private static String slug(String title) {
        String s = title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
        return s.replaceAll("^-+|-+$", "");
    }

    private String randomAlnum(int n) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    private static void notFound(StubRequest r) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("error", "404 - Not Found");
        r.sendJson(404, error);
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title>"
                + "<meta name=\"viewport\" content=\"width=device-width\"></head><body><p>"
                + body + "</p></body></html>";
    }
}
