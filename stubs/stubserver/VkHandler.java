// Local stand-in for the VK web endpoints (vk.com, m.vk.com, login.vk.com, oauth.vk.com,
// api.vk.me), used by the tests and the start command. It answers in the shapes VkApi parses.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * VK's web endpoints, from the "vk" section of the data file.
 *
 * <p>The al_*.php answers use the payload form: the body is "&lt;!--" followed by
 * {"payload":[code,[item0,item1]]}; code 0 is success, 3 a dead session (the client then fetches
 * login.vk.com and retries), anything else a failure. A session is the remixsid cookie that
 * login.vk.com and the sign-in page set; a request without that cookie is served as the data
 * file's sign-in user, and one with an unknown remixsid gets code 3.
 *
 * <p>Tracks are positional arrays (see {@link #trackArray}). Each owner's audio list lives in
 * memory: act=add copies a track into the session user's list, act=delete_audio removes it.
 */
final class VkHandler implements ServiceHandler {
    private static final int OK = 0;
    private static final int SESSION_DEAD = 3;
    private static final int FAILED = 8;

    private static final int SEARCH_PAGE = 10;
    private static final int CATALOG_PAGE = 10;
    private static final int PLAYLISTS_PAGE = 50;
    private static final int PLAYLIST_PAGE = 2000;

    /** Section ids of an owner's audio list and of a user's listening history. */
    private static final String AUDIOS_SECTION = "audios";
    private static final String HISTORY_SECTION = "history";
    /** playlist_id values that name lists instead of playlists. */
    private static final String ALL_AUDIOS_PLAYLIST = "-1";
    private static final String RECOMMENDATIONS_PLAYLIST = "-21";

    // ---- the data file's "vk" section ----

    static final class Data {
        long loginUser;
        List<User> users = new ArrayList<>();
        List<Group> groups = new ArrayList<>();
        List<Track> tracks = new ArrayList<>();
        List<Playlist> playlists = new ArrayList<>();
        List<Wall> walls = new ArrayList<>();
        List<Section> catalog = new ArrayList<>();
    }

    static final class User {
        long id;
        String firstName = "";
        String lastName = "";
        String photo = "";
        String status = "";
        List<Long> friends = new ArrayList<>();
        /** Track refs "ownerId_id", most recent first. */
        List<String> history = new ArrayList<>();
        List<String> recommendations = new ArrayList<>();

        String name() {
            return firstName + " " + lastName;
        }
    }

    static final class Group {
        long id;
        String name = "";
        String photo = "";
        String status = "";
        List<Long> members = new ArrayList<>();
    }

    static final class Track {
        long ownerId;
        long id;
        String artist = "";
        String title = "";
        String subtitle = "";
        /** Seconds. */
        int duration;
        /** File name under /audio/. */
        String audio = "";
        /** Image base name: "cover-1" means cover-1-large.png and cover-1-t500x500.png. */
        String cover = "";
        String lyrics = "";
        boolean claimed;
        // set at load time or when copied
        transient long lyricsId;
        transient String copyOf;

        String key() {
            return ownerId + "_" + id;
        }

        Track copyFor(long newOwner, long newId) {
            Track t = new Track();
            t.ownerId = newOwner;
            t.id = newId;
            t.artist = artist;
            t.title = title;
            t.subtitle = subtitle;
            t.duration = duration;
            t.audio = audio;
            t.cover = cover;
            t.lyrics = lyrics;
            t.claimed = claimed;
            t.lyricsId = lyricsId;
            t.copyOf = key();
            return t;
        }
    }

    static final class Playlist {
        long ownerId;
        long id;
        String title = "";
        String description = "";
        String accessHash = "";
        String cover = "";
        List<String> tracks = new ArrayList<>();
    }

    static final class Wall {
        long ownerId;
        /** Newest first. */
        List<Post> posts = new ArrayList<>();
    }

    static final class Post {
        long id;
        long fromId;
        String text = "";
        boolean pinned;
        List<String> tracks = new ArrayList<>();
    }

    static final class Section {
        String id;
        String title = "";
        List<String> tracks = new ArrayList<>();
    }

    // ---- state ----

    private final Data data;
    private final Map<Long, User> users = new HashMap<>();
    private final Map<Long, Group> groups = new HashMap<>();
    private final Map<String, Track> tracks = new LinkedHashMap<>();
    /** Each owner's audio list, newest first. */
    private final Map<Long, List<Track>> libraries = new HashMap<>();
    private final Map<String, Playlist> playlists = new LinkedHashMap<>();
    private final Map<Long, Wall> walls = new HashMap<>();
    private final Map<String, Section> catalog = new HashMap<>();
    private final Map<String, Long> sessions = new HashMap<>();
    private final Map<String, Long> accessTokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextTrackId;

    VkHandler(JsonObject section) {
        data = StubRequest.GSON.fromJson(section, Data.class);
        for (User u : data.users) {
            users.put(u.id, u);
        }
        for (Group g : data.groups) {
            groups.put(g.id, g);
        }
        for (Track t : data.tracks) {
            if (!t.lyrics.isEmpty()) {
                t.lyricsId = 7000000 + t.id;
            }
            tracks.put(t.key(), t);
            libraries.computeIfAbsent(t.ownerId, k -> new ArrayList<>()).add(t);
            nextTrackId = Math.max(nextTrackId, t.id + 1);
        }
        for (Playlist p : data.playlists) {
            playlists.put(p.ownerId + "_" + p.id, p);
            resolve(p.tracks);
        }
        for (Wall w : data.walls) {
            walls.put(w.ownerId, w);
            for (Post p : w.posts) {
                resolve(p.tracks);
            }
        }
        for (Section s : data.catalog) {
            catalog.put(s.id, s);
            resolve(s.tracks);
        }
        for (User u : data.users) {
            resolve(u.history);
            resolve(u.recommendations);
        }
        if (!users.containsKey(data.loginUser)) {
            throw new IllegalArgumentException("vk.loginUser is not a user: " + data.loginUser);
        }
    }

    /** Resolves track refs; a ref to no track is a mistake in the data file. */
    private List<Track> resolve(List<String> refs) {
        List<Track> list = new ArrayList<>();
        for (String ref : refs) {
            Track t = tracks.get(ref);
            if (t == null) {
                throw new IllegalArgumentException("vk: no track " + ref);
            }
            list.add(t);
        }
        return list;
    }

    @Override
    public List<String> hosts() {
        return Arrays.asList("vk.com", "m.vk.com", "login.vk.com", "oauth.vk.com", "api.vk.me");
    }

    @Override
    public synchronized void handle(StubRequest r) throws IOException {
        String where = r.getHost() + r.getPath();
        switch (where) {
            case "vk.com/al_audio.php":
            case "vk.com/al_friends.php":
            case "vk.com/al_groups.php":
            case "vk.com/al_wall.php":
            case "vk.com/al_im.php":
                handleAl(r, r.getPath());
                break;
            case "m.vk.com/login":
                signInPage(r);
                break;
            case "m.vk.com/":
                r.sendHtml(200, page("VK", "You are signed in."));
                break;
            case "login.vk.com/":
                if ("grant_access".equals(r.param("act"))) {
                    grantAccess(r);
                } else {
                    loginPage(r);
                }
                break;
            case "oauth.vk.com/authorize":
                authorize(r);
                break;
            case "oauth.vk.com/blank.html":
                r.sendHtml(200, page("VK", "Authorized."));
                break;
            case "api.vk.me/method/audio.getById":
                audioGetById(r);
                break;
            default:
                r.sendText(404, "Not found: " + where);
        }
    }

    // ---- sessions and sign-in ----

    /**
     * The user of the request's session: the sign-in user when there is no remixsid cookie,
     * null when the cookie names no live session.
     */
    private Long sessionUser(StubRequest r) {
        String sid = r.cookie("remixsid");
        // A request with no remixsid cookie is served as the data file's sign-in user in this
        // stub, whereas the real vk.com treats a request without its session cookies as signed
        // out.
        if (sid == null || sid.isEmpty()) {
            return data.loginUser;
        }
        return sessions.get(sid);
    }

    /** Keeps a live session; otherwise starts one for the sign-in user. */
    private long ensureSession(StubRequest r) {
        String sid = r.cookie("remixsid");
        Long user = sid == null ? null : sessions.get(sid);
        if (user == null) {
            user = data.loginUser;
            sid = randomHex(16);
            sessions.put(sid, user);
            r.setCookie("remixsid", sid);
        }
        r.setCookie("l", String.valueOf(user));
        return user;
    }

    private void signInPage(StubRequest r) throws IOException {
        // The stub signs in with no login form and no password check: it only keeps or starts a
        // session for the data file's sign-in user, unlike the real m.vk.com sign-in, which asks
        // for credentials.
        long user = ensureSession(r);
        r.sendHtml(200, page("VK sign-in",
                "Signed in as " + StubRequest.escapeHtml(users.get(user).name()) + ". "
                        + "<a href=\"" + r.baseUrl() + "/m.vk.com/\">Continue</a>"));
    }

    /** GET login.vk.com: refreshes the session cookies; the body is not read. */
    private void loginPage(StubRequest r) throws IOException {
        ensureSession(r);
        r.sendHtml(200, page("VK", "Session is active."));
    }

    /**
     * The first OAuth step: a redirect to login.vk.com?act=grant_access, whose answer carries the
     * token (VkApi reads the second Location).
     */
    private void authorize(StubRequest r) throws IOException {
        if (sessionUser(r) == null) {
            r.sendText(401, "Sign in first");
            return;
        }
        String redirectUri = r.param("redirect_uri", "https://oauth.vk.com/blank.html");
        // client_id and scope are only copied into the redirect and never checked, whereas the
        // real oauth.vk.com rejects an unknown client_id.
        String next = r.baseUrl() + "/login.vk.com/?act=grant_access"
                + "&client_id=" + StubRequest.encode(r.param("client_id", ""))
                + "&scope=" + StubRequest.encode(r.param("scope", ""))
                + "&response_type=" + StubRequest.encode(r.param("response_type", "token"))
                + "&redirect_uri=" + StubRequest.encode(redirectUri);
        r.redirect(next, null);
    }

    private void grantAccess(StubRequest r) throws IOException {
        Long user = sessionUser(r);
        if (user == null) {
            r.sendText(401, "Sign in first");
            return;
        }
        // A token is always issued in the URL fragment, and client_id, scope and response_type are
        // ignored; with standard OAuth, as VK uses it, response_type=code would return a code in
        // the query instead of a token.
        String token = "vk1." + randomHex(24);
        accessTokens.put(token, user);
        String redirectUri = r.param("redirect_uri", "https://oauth.vk.com/blank.html");
        r.redirect(redirectUri + "#access_token=" + token + "&expires_in=0&user_id=" + user, null);
    }

    /** {response:[{id,owner_id,artist,title,duration,url}]}, or {error:{error_code:5}} for a bad token. */
    private void audioGetById(StubRequest r) throws IOException {
        if (!accessTokens.containsKey(r.param("access_token", ""))) {
            r.sendJson(200, error(5, "User authorization failed: invalid access_token"));
            return;
        }
        JsonArray items = new JsonArray();
        for (String ref : r.param("audios", "").split(",")) {
            Track t = tracks.get(ref.trim());
            if (t != null) {
                JsonObject item = new JsonObject();
                item.addProperty("id", t.id);
                item.addProperty("owner_id", t.ownerId);
                item.addProperty("artist", t.artist);
                item.addProperty("title", t.title);
                item.addProperty("duration", t.duration);
                item.addProperty("url", audioUrl(r, t));
                items.add(item);
            }
        }
        if (items.size() == 0) {
            r.sendJson(200, error(100, "One of the parameters specified was missing or invalid: audios"));
            return;
        }
        JsonObject body = new JsonObject();
        body.add("response", items);
        r.sendJson(200, body);
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error_code", code);
        error.addProperty("error_msg", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return body;
    }

    // ---- al_*.php ----

    private void handleAl(StubRequest r, String path) throws IOException {
        Long me = sessionUser(r);
        if (me == null) {
            sendPayload(r, SESSION_DEAD, new JsonPrimitive("Session expired"));
            return;
        }
        String act = r.param("act", "");
        switch (path + "?" + act) {
            case "/al_audio.php?section":
                section(r, me);
                break;
            case "/al_audio.php?load_catalog_section":
                catalogSection(r, me);
                break;
            case "/al_audio.php?owner_playlists":
                ownerPlaylists(r, me);
                break;
            case "/al_audio.php?load_section":
                loadSection(r, me);
                break;
            case "/al_audio.php?add":
                addTrack(r, me);
                break;
            case "/al_audio.php?delete_audio":
                deleteTrack(r, me);
                break;
            case "/al_audio.php?get_lyrics":
                lyrics(r);
                break;
            case "/al_friends.php?load_friends_silent":
                friends(r, me);
                break;
            case "/al_groups.php?get_list":
                groupList(r, me);
                break;
            case "/al_wall.php?get_wall":
                wall(r, me);
                break;
            case "/al_im.php?a_get_fast_chat":
                fastChat(r, me);
                break;
            default:
                sendPayload(r, FAILED, new JsonPrimitive("Unknown act: " + act));
        }
    }

    /** payload[1][1]: {playlist:{id}, playlists:[{type,id}]}; the type "my" list is the user's history. */
    private void section(StubRequest r, long me) throws IOException {
        long owner = longParam(r, "owner_id", me);
        String ownerName = ownerName(owner);
        if (ownerName == null) {
            sendPayload(r, FAILED, new JsonPrimitive("No such owner"));
            return;
        }
        JsonObject audios = new JsonObject();
        audios.addProperty("type", "all");
        audios.addProperty("id", AUDIOS_SECTION + owner);
        audios.addProperty("ownerId", owner);
        audios.addProperty("title", ownerName);
        JsonArray lists = new JsonArray();
        if (owner == me) {
            JsonObject history = new JsonObject();
            history.addProperty("type", "my");
            history.addProperty("id", HISTORY_SECTION + owner);
            history.addProperty("title", "Recently played");
            lists.add(history);
        }
        lists.add(audios);
        JsonObject body = new JsonObject();
        body.add("playlist", audios);
        body.add("playlists", lists);
        sendPayload(r, OK, new JsonPrimitive(StubRequest.escapeHtml(ownerName)), body);
    }

    /** The tracks of a catalog section id, or null for an unknown id. */
    private List<Track> sectionTracks(String sectionId) {
        Section fixed = catalog.get(sectionId);
        if (fixed != null) {
            return resolve(fixed.tracks);
        }
        try {
            if (sectionId.startsWith(AUDIOS_SECTION)) {
                return libraries.getOrDefault(Long.parseLong(sectionId.substring(AUDIOS_SECTION.length())), new ArrayList<>());
            }
            if (sectionId.startsWith(HISTORY_SECTION)) {
                User u = users.get(Long.parseLong(sectionId.substring(HISTORY_SECTION.length())));
                return u == null ? null : resolve(u.history);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }

    private String sectionTitle(String sectionId) {
        Section fixed = catalog.get(sectionId);
        if (fixed != null) {
            return fixed.title;
        }
        return sectionId.startsWith(HISTORY_SECTION) ? "Recently played"
                : String.valueOf(ownerName(Long.parseLong(sectionId.substring(AUDIOS_SECTION.length()))));
    }

    /** payload[1][1].playlist: {list, nextOffset}; nextOffset is the next start_from, null at the end. */
    private void catalogSection(StubRequest r, long me) throws IOException {
        String sectionId = r.param("section_id", "");
        List<Track> all = sectionTracks(sectionId);
        if (all == null) {
            sendPayload(r, FAILED, new JsonPrimitive("No such section"));
            return;
        }
        int start = Math.max(0, r.intParam("start_from", 0));
        List<Track> page = page(all, start, CATALOG_PAGE);
        JsonObject playlist = new JsonObject();
        playlist.addProperty("id", sectionId);
        playlist.addProperty("title", sectionTitle(sectionId));
        playlist.add("list", trackList(r, page));
        playlist.add("nextOffset", start + page.size() < all.size()
                ? new JsonPrimitive(String.valueOf(start + page.size()))
                : JsonNull.INSTANCE);
        JsonObject body = new JsonObject();
        body.add("playlist", playlist);
        sendPayload(r, OK, new JsonPrimitive(playlist.get("title").getAsString()), body);
    }

    /** payload[1][0]: an array of playlists, 50 a page from offset. */
    private void ownerPlaylists(StubRequest r, long me) throws IOException {
        long owner = longParam(r, "owner_id", me);
        if (ownerName(owner) == null) {
            sendPayload(r, FAILED, new JsonPrimitive("No such owner"));
            return;
        }
        List<Playlist> own = new ArrayList<>();
        for (Playlist p : playlists.values()) {
            if (p.ownerId == owner) {
                own.add(p);
            }
        }
        JsonArray list = new JsonArray();
        for (Playlist p : page(own, Math.max(0, r.intParam("offset", 0)), PLAYLISTS_PAGE)) {
            list.add(playlistJson(r, p));
        }
        sendPayload(r, OK, list);
    }

    private JsonObject playlistJson(StubRequest r, Playlist p) {
        List<Track> list = resolve(p.tracks);
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("owner_id", p.ownerId);
        o.addProperty("title", StubRequest.escapeHtml(p.title));
        o.addProperty("description", p.description);
        o.addProperty("size", list.size());
        o.addProperty("access_hash", p.accessHash);
        o.addProperty("thumb", p.cover.isEmpty() ? "" : imageUrl(r, p.cover + "-t500x500"));
        // without a thumb, the covers of the first tracks, as the client reads them
        StringBuilder grid = new StringBuilder();
        if (p.cover.isEmpty()) {
            Set<String> covers = new LinkedHashSet<>();
            for (Track t : list) {
                if (!t.cover.isEmpty() && covers.size() < 4) {
                    covers.add(t.cover);
                }
            }
            for (String cover : covers) {
                grid.append("<div class=\"audio_pl__cover\" style=\"background-image:url('")
                        .append(imageUrl(r, cover + "-large")).append("')\"></div>");
            }
        }
        o.addProperty("grid_covers", grid.toString());
        return o;
    }

    /** payload[1][0] for type=playlist ({list,nextOffset,totalCount} numbers), type=search and type=wall. */
    private void loadSection(StubRequest r, long me) throws IOException {
        String type = r.param("type", "");
        switch (type) {
            case "playlist":
                playlistSection(r, me);
                break;
            case "search":
                searchSection(r);
                break;
            case "wall":
                wallSection(r, me);
                break;
            default:
                sendPayload(r, FAILED, new JsonPrimitive("Unknown section type: " + type));
        }
    }

    private void playlistSection(StubRequest r, long me) throws IOException {
        long owner = longParam(r, "owner_id", me);
        String playlistId = r.param("playlist_id", ALL_AUDIOS_PLAYLIST);
        List<Track> all;
        String title;
        if (playlistId.equals(ALL_AUDIOS_PLAYLIST)) {
            title = ownerName(owner);
            all = title == null ? null : libraries.getOrDefault(owner, new ArrayList<>());
        } else if (playlistId.equals(RECOMMENDATIONS_PLAYLIST)) {
            User u = users.get(owner);
            title = "Recommendations";
            all = u == null ? null : resolve(u.recommendations);
        } else {
            Playlist p = playlists.get(owner + "_" + playlistId);
            title = p == null ? null : p.title;
            all = p == null ? null : resolve(p.tracks);
        }
        if (all == null) {
            sendPayload(r, FAILED, new JsonPrimitive("No such playlist"));
            return;
        }
        int offset = Math.max(0, r.intParam("offset", 0));
        List<Track> page = page(all, offset, PLAYLIST_PAGE);
        JsonObject body = new JsonObject();
        body.addProperty("type", "playlist");
        body.addProperty("ownerId", owner);
        body.addProperty("id", playlistId);
        body.addProperty("title", StubRequest.escapeHtml(title));
        body.add("list", trackList(r, page));
        body.addProperty("nextOffset", offset + page.size());
        body.addProperty("totalCount", all.size());
        body.addProperty("hasMore", offset + page.size() < all.size());
        sendPayload(r, OK, body);
    }

    /** Case-insensitive substring of artist or title; offset is the cursor the previous page gave. */
    private void searchSection(StubRequest r) throws IOException {
        String q = r.param("search_q", "").trim().toLowerCase(Locale.ROOT);
        List<Track> found = new ArrayList<>();
        if (!q.isEmpty()) {
            for (Track t : tracks.values()) {
                if (t.copyOf == null && matches(q, t.artist, t.title, t.artist + " " + t.title,
                        t.artist + " - " + t.title)) {
                    found.add(t);
                }
            }
        }
        int offset = Math.max(0, r.intParam("offset", 0));
        List<Track> page = page(found, offset, SEARCH_PAGE);
        JsonObject body = new JsonObject();
        body.addProperty("type", "search");
        body.add("list", trackList(r, page));
        body.add("nextOffset", offset + page.size() < found.size()
                ? new JsonPrimitive(String.valueOf(offset + page.size()))
                : JsonNull.INSTANCE);
        body.addProperty("totalCount", found.size());
        sendPayload(r, OK, body);
    }

    /** The audio of the wall from post_id down; wall_type "own" keeps the owner's own posts. */
    private void wallSection(StubRequest r, long me) throws IOException {
        long owner = longParam(r, "owner_id", me);
        List<Post> posts = wallPosts(owner, "own".equals(r.param("wall_type")));
        String postId = r.param("post_id", "0");
        int start = 0;
        for (int i = 0; i < posts.size(); i++) {
            if (String.valueOf(posts.get(i).id).equals(postId)) {
                start = i;
                break;
            }
        }
        List<Track> list = new ArrayList<>();
        for (Post p : posts.subList(start, posts.size())) {
            list.addAll(resolve(p.tracks));
        }
        JsonObject body = new JsonObject();
        body.addProperty("type", "wall");
        body.add("list", trackList(r, list));
        body.addProperty("totalCount", list.size());
        sendPayload(r, OK, body);
    }

    private List<Post> wallPosts(long owner, boolean ownOnly) {
        List<Post> posts = new ArrayList<>();
        Wall wall = walls.get(owner);
        if (wall != null) {
            for (Post p : wall.posts) {
                if (!ownOnly || p.fromId == owner) {
                    posts.add(p);
                }
            }
        }
        return posts;
    }

    /** Copies a track into the user's own list (owner = the user, a new id); the client ignores the body. */
    private void addTrack(StubRequest r, long me) throws IOException {
        String key = r.param("audio_owner_id", "") + "_" + r.param("audio_id", "");
        Track source = tracks.get(key);
        if (source == null || !hash("add", key).equals(r.param("hash"))) {
            sendPayload(r, FAILED, new JsonPrimitive("Access denied"));
            return;
        }
        List<Track> library = libraries.computeIfAbsent(me, k -> new ArrayList<>());
        for (Track t : library) {
            if (t == source || key.equals(t.copyOf)) {
                sendPayload(r, OK, trackArray(r, t));
                return;
            }
        }
        Track copy = source.copyFor(me, nextTrackId++);
        tracks.put(copy.key(), copy);
        library.add(0, copy);
        sendPayload(r, OK, trackArray(r, copy));
    }

    /** Removes a track from the user's own list. */
    private void deleteTrack(StubRequest r, long me) throws IOException {
        String key = r.param("oid", "") + "_" + r.param("aid", "");
        Track t = tracks.get(key);
        List<Track> library = libraries.get(me);
        if (t == null || t.ownerId != me || library == null || !library.contains(t)
                || !hash("del", key).equals(r.param("hash"))) {
            sendPayload(r, FAILED, new JsonPrimitive("Access denied"));
            return;
        }
        library.remove(t);
        sendPayload(r, OK, new JsonPrimitive(true));
    }

    /**
     * payload[1][0]: the lyrics as HTML. Found by lid (the track array's index 9); the client's aid
     * joins the two ids in either order, so it is not used to find the text.
     */
    private void lyrics(StubRequest r) throws IOException {
        String lid = r.param("lid", "0");
        for (Track t : tracks.values()) {
            if (t.lyricsId != 0 && String.valueOf(t.lyricsId).equals(lid)) {
                String html = StubRequest.escapeHtml(t.lyrics).replace("\n", "<br>");
                sendPayload(r, OK, new JsonPrimitive(html));
                return;
            }
        }
        sendPayload(r, FAILED, new JsonPrimitive("No lyrics"));
    }

    /** payload[1][0]: {all:[[id, photo, status, 0, link, nameHtml], ...]}. */
    private void friends(StubRequest r, long me) throws IOException {
        User user = users.get(longParam(r, "id", me));
        if (user == null) {
            sendPayload(r, FAILED, new JsonPrimitive("No such user"));
            return;
        }
        JsonArray all = new JsonArray();
        for (long id : user.friends) {
            User f = users.get(id);
            if (f == null) {
                continue;
            }
            JsonArray row = new JsonArray();
            row.add(f.id);
            row.add(f.photo.isEmpty() ? "" : imageUrl(r, f.photo));
            row.add(f.status);
            row.add(0);
            row.add("/id" + f.id);
            row.add(StubRequest.escapeHtml(f.name()));
            all.add(row);
        }
        JsonObject body = new JsonObject();
        body.add("all", all);
        sendPayload(r, OK, body);
    }

    /** payload[1][0]: [[nameHtml, link, id, status, photo], ...] for the groups mid is a member of. */
    private void groupList(StubRequest r, long me) throws IOException {
        long member = longParam(r, "mid", me);
        JsonArray list = new JsonArray();
        for (Group g : data.groups) {
            if (g.members.contains(member)) {
                JsonArray row = new JsonArray();
                row.add(StubRequest.escapeHtml(g.name));
                row.add("/club" + g.id);
                row.add(g.id);
                row.add(g.status);
                row.add(g.photo.isEmpty() ? "" : imageUrl(r, g.photo));
                list.add(row);
            }
        }
        sendPayload(r, OK, list);
    }

    /**
     * payload[1][0]: the wall as HTML. Each post is a block id="post&lt;owner&gt;_&lt;id&gt;" whose
     * class carries post_fixed when pinned; the hidden page_wall_count_all input is there when
     * the wall holds posts by others.
     */
    private void wall(StubRequest r, long me) throws IOException {
        long owner = longParam(r, "owner_id", me);
        if (ownerName(owner) == null) {
            sendPayload(r, FAILED, new JsonPrimitive("No such owner"));
            return;
        }
        List<Post> posts = wallPosts(owner, false);
        int own = wallPosts(owner, true).size();
        StringBuilder html = new StringBuilder("<div id=\"page_wall_posts\" class=\"page_wall_posts\">");
        if (own < posts.size()) {
            html.append("<input type=\"hidden\" id=\"page_wall_count_all\" value=\"").append(posts.size()).append("\" />");
        }
        html.append("<input type=\"hidden\" id=\"page_wall_count_own\" value=\"").append(own).append("\" />");
        for (Post p : posts) {
            html.append("<div id=\"post").append(owner).append('_').append(p.id)
                    .append("\" class=\"_post post page_block all")
                    .append(p.fromId == owner ? " own" : "")
                    .append(p.pinned ? " post_fixed" : "")
                    .append("\" data-post-id=\"").append(owner).append('_').append(p.id).append("\">")
                    .append("<a class=\"author\" href=\"/").append(p.fromId < 0 ? "club" + -p.fromId : "id" + p.fromId)
                    .append("\">").append(StubRequest.escapeHtml(String.valueOf(ownerName(p.fromId)))).append("</a>")
                    .append("<div class=\"wall_post_text\">").append(StubRequest.escapeHtml(p.text)).append("</div>")
                    .append("</div>");
        }
        html.append("</div>");
        sendPayload(r, OK, new JsonPrimitive(html.toString()));
    }

    /** payload[1][0].me.id: the signed-in user. */
    private void fastChat(StubRequest r, long me) throws IOException {
        User user = users.get(me);
        JsonObject meJson = new JsonObject();
        meJson.addProperty("id", me);
        meJson.addProperty("name", StubRequest.escapeHtml(user.name()));
        meJson.addProperty("photo", user.photo.isEmpty() ? "" : imageUrl(r, user.photo));
        JsonObject body = new JsonObject();
        body.add("me", meJson);
        sendPayload(r, OK, body);
    }

    // ---- answer shapes ----

    private static void sendPayload(StubRequest r, int code, JsonElement... items) throws IOException {
        JsonArray list = new JsonArray();
        for (JsonElement item : items) {
            list.add(item);
        }
        JsonArray payload = new JsonArray();
        payload.add(code);
        payload.add(list);
        JsonObject body = new JsonObject();
        body.add("payload", payload);
        r.sendText(200, "<!--" + StubRequest.GSON.toJson(body));
    }

    private JsonArray trackList(StubRequest r, List<Track> list) {
        JsonArray array = new JsonArray();
        for (Track t : list) {
            array.add(trackArray(r, t));
        }
        return array;
    }

    /**
     * A track as VkApi.parseTracks reads it (17 entries): 0 id, 1 owner id, 2 stream URL (empty),
     * 3 artist, 4 title, 5 seconds, 9 lyrics id (0: none), 12 flags ("claim": restricted),
     * 13 "addHash/recommendationHash/urlHash1/deleteHash//urlHash2", 14 "smallCover,bigCover",
     * 16 subtitle. The other entries are unused by the client.
     */
    private JsonArray trackArray(StubRequest r, Track t) {
        String key = t.key();
        JsonArray a = new JsonArray();
        a.add(t.id);
        a.add(t.ownerId);
        // no stream URL in lists: the client asks audio.getById for it
        a.add("");
        a.add(StubRequest.escapeHtml(t.artist));
        a.add(StubRequest.escapeHtml(t.title));
        a.add(t.duration);
        a.add(0);
        a.add(0);
        a.add("");
        a.add(t.lyricsId);
        a.add(0);
        a.add(0);
        a.add(t.claimed ? "claim" : "");
        a.add(hash("add", key) + "/" + hash("rec", key) + "/" + hash("url1", key) + "/"
                + hash("del", key) + "//" + hash("url2", key));
        a.add(t.cover.isEmpty() ? ""
                : imageUrl(r, t.cover + "-large") + "," + imageUrl(r, t.cover + "-t500x500"));
        a.add("");
        a.add(StubRequest.escapeHtml(t.subtitle));
        return a;
    }

    private static String audioUrl(StubRequest r, Track t) {
        return r.baseUrl() + "/audio/" + t.audio;
    }

    private static String imageUrl(StubRequest r, String name) {
        return r.baseUrl() + "/images/" + name + ".png";
    }

    /** The name of a user or (negative id) a group, or null. */
    private String ownerName(long owner) {
        if (owner < 0) {
            Group g = groups.get(-owner);
            return g == null ? null : g.name;
        }
        User u = users.get(owner);
        return u == null ? null : u.name();
    }

    private static boolean matches(String q, String... fields) {
        for (String f : fields) {
            if (f.toLowerCase(Locale.ROOT).contains(q)) {
                return true;
            }
        }
        return false;
    }

    private static <T> List<T> page(List<T> all, int offset, int count) {
        if (offset >= all.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(all.subList(offset, Math.min(all.size(), offset + count)));
    }

    private static long longParam(StubRequest r, String name, long fallback) {
        try {
            return Long.parseLong(r.param(name).trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** A stable 18-character hash of one kind for one track key. */
    private static String hash(String kind, String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest((kind + ":" + key).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.substring(0, 18);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title>"
                + "<meta name=\"viewport\" content=\"width=device-width\"></head><body><p>"
                + body + "</p></body></html>";
    }
}
