/*
 * Connects a music app to VK's web endpoints (al_audio, al_friends, al_groups, al_wall) by posting
 * form parameters with Ion and turning the string replies into TrackVk, PlaylistVk, UserVk and
 * GroupVk objects. Login goes through MurglarUtils.login, after which doAfterLogin copies the "l"
 * cookie into preferences as the user id that isLogged, the owner checks and URL decoding rely on.
 * Most asynchronous calls route their reply through wrapWithRetry. It either spots a
 * session-refresh reply, clears remixq_ cookies, loads login.vk.com and replays the call from
 * Base64-decoded parameters, or extracts JSON with a reply-specific extractor. Shared state is the
 * stored user id, Ion's default cookie store and the searchOffsets map, so search pages must be
 * requested in order.
 */
package com.solritra.murglar.common.library;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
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
import com.koushikdutta.ion.cookie.CookieMiddleware;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;

/**
 * All members are static. Most fetchers answer through a BiConsumer with either (null, result) or
 * (exception, null). Two differ: getPlaylist hands back the playlist even with an error, and
 * loadLyrics reports (null, "") when logged out.
 */
public class MurglarVk {
    /**
     * Uses matches(), so the whole reply must fit the pattern: numeric fields joined by "<!>", an
     * 18-character word token, then a Base64-like tail that getRetryParamsFromStringResponse
     * decodes. Without DOTALL, "." stops at line breaks, so a reply containing a newline never
     * counts as a refresh request.
     */
    private static final Pattern SESSION_UPDATE_PATTERN = Pattern.compile(".*\\d+<!><!>\\d+<!>\\d+<!>\\d+<!>\\w{18}<!>[\\w/+\\-]+");
    /**
     * Group 1 is the post number after the owner id and underscore. The negative lookahead is
     * checked before every class character, so a post whose class list contains "post_fixed" fails
     * to match. find() therefore lands on the first post in the page that is not fixed.
     */
    private static final Pattern TOP_WALL_POST_ID_PATTERN = Pattern.compile("id=\"post[\\-]?\\d+_(\\d+)\" class=\"_post post page_block all((?!post_fixed)[\\w\\s])*\"", Pattern.DOTALL);

    /**
     * When this key is missing, getUserId falls back to "-1", which isLogged reads as logged out.
     */
    private static final String USER_ID_PREFERENCE = "vk-user-id";
    private static final String MUSIC_API_URL = "https://vk.com/al_audio.php";
    private static final String FRIENDS_API_URL = "https://vk.com/al_friends.php";
    private static final String GROUPS_API_URL = "https://vk.com/al_groups.php";
    private static final String WALL_API_URL = "https://vk.com/al_wall.php";

    /**
     * MY_TRACKS_PLAYLIST_ID is also sent for friends' and groups' track lists, paired with their
     * owner id. The "recoms" ids are opaque values passed through unchanged with type "recoms".
     */
    private static final String
            MY_TRACKS_PLAYLIST_ID = "-1",
            POPULAR_PLAYLIST_ID = "recomsPUkLGlpXADkvD0tMDRhJFicMDClBTRsDZFFLFVRACgopDEsL",
            NOVELTIES_PLAYLIST_ID = "recomsPUkLGlpXADkvD0tMBABHRDYKDhNqQBIWI0lTVFZVHwcqBA5USA",
            RECOMMENDATIONS_PLAYLIST_ID = "recomsPUkLGlpXADkvD0tMBBhJFicMDClBTRsDZFFLFVRACgopDEsL",
            HISTORY_PLAYLIST_ID = "recomsPUkLGlpXADkvD0tMAxhJFicMDClBTRsDZFFLFVRACgopDEsL";

    /**
     * Step for numeric offsets, so page 2 of a playlist asks for offset 4000. Also the margin in
     * the end-of-list test in getPlaylistTracks.
     */
    private static final int MAX_VK_PAGE_SIZE = 2000;
    /**
     * Passed as maxPageSize for "recoms" sections, but calculateOffset ignores it for that type.
     * It does set the owner-playlist step: page 3 gives offset 150.
     */
    private static final int MAX_VK_RECOMMENDATIONS_PAGE_SIZE = 50;

    /**
     * Passed to MurglarUtils.login as help text. It tells the user to switch between mobile data
     * and Wi-Fi when VK rejects a correct password and asks for a captcha.
     */
    private static final String HELP_TEXT =
            "Если у вас не получается войти в аккаунт, т.к. Вконтакте пишет что пароль введен неверно и "
                    + "просит ввести капчу, а вы абсолютно уверены что почта и пароль введены верно - "
                    + "попробуйте включить мобильный интернет, выключив Wi-Fi, либо наоборот включите Wi-Fi, "
                    + "выключив мобильный интернет. После удачного входа вы можете обратно включить удобный "
                    + "вам способ доступа в интернет.";

    public static void tryLogin(Context context, Consumer<Boolean> consumer) {
        // doAfterLogin runs once the login flow succeeds and stores the user id; the consumer gets
        // the login outcome from MurglarUtils.login.
        MurglarUtils.login(context, false, true, HELP_TEXT, () -> doAfterLogin(context), consumer,
                "https://m.vk.com/login", "https://m.vk.com/", "https://login.vk.com",
                "https://m.vk.com/login", "https://login.vk.com",
                "https://m.vk.com");
    }

    public static void logout(Context context) {
        // Removing the user id as well makes isLogged false right away, even if some cookies
        // survive.
        MurglarUtils.clearCookiesForDomains(context, "https://.vk.com", "https://m.vk.com", "https://.login.vk.com");
        clearUserId();
    }

    public static boolean ensureIsLogged(Context context, boolean silentMode) {
        // With silentMode set, only the state is returned, with no toast in either case.
        boolean logged = isLogged();
        if (!silentMode) {
            if (logged) {
                Toast.makeText(context, "Логин в VK успешен: id" + getUserId(), Toast.LENGTH_SHORT).show();
            } else {
                notLoggedToast(context);
            }
        }
        return logged;
    }

    public static String getLoginInfo() {
        return isLogged() ? "Вы залогинены: id" + getUserId() : "Вы не залогинены";
    }

    public static void getMyTracks(Context context, BiConsumer<Exception, List<TrackVk>> consumer, int page) {
        // Sends the stored user id as owner, so when logged out the "-1" id reaches
        // getPlaylistTracks, which then refuses with notLoggedException.
        getPlaylistTracks(context, consumer, getUserId(), MY_TRACKS_PLAYLIST_ID, "playlist", "", page, MAX_VK_PAGE_SIZE);
    }

    public static void getMyWallTracks(Context context, BiConsumer<Exception, List<TrackVk>> consumer) {
        if (!isLogged()) {
            notLoggedToast(context);
            consumer.accept(notLoggedException(), null);
            return;
        }
        getWallTracks(context, consumer, getUserId());
    }

    public static void getRecommendations(Context context, BiConsumer<Exception, List<TrackVk>> consumer, int page) {
        // All four "recoms" getters share the paging table in calculateOffset. Pages 1 to 6 have
        // their own offsets, and page 7 or above falls back to "0", repeating page 0.
        getPlaylistTracks(context, consumer, getUserId(), RECOMMENDATIONS_PLAYLIST_ID, "recoms", "", page, MAX_VK_RECOMMENDATIONS_PAGE_SIZE);
    }

    public static void getHistory(Context context, BiConsumer<Exception, List<TrackVk>> consumer, int page) {
        getPlaylistTracks(context, consumer, getUserId(), HISTORY_PLAYLIST_ID, "recoms", "", page, MAX_VK_RECOMMENDATIONS_PAGE_SIZE);
    }

    public static void getNovelties(Context context, BiConsumer<Exception, List<TrackVk>> consumer, int page) {
        getPlaylistTracks(context, consumer, getUserId(), NOVELTIES_PLAYLIST_ID, "recoms", "", page, MAX_VK_RECOMMENDATIONS_PAGE_SIZE);
    }

    public static void getPopular(Context context, BiConsumer<Exception, List<TrackVk>> consumer, int page) {
        getPlaylistTracks(context, consumer, getUserId(), POPULAR_PLAYLIST_ID, "recoms", "", page, MAX_VK_RECOMMENDATIONS_PAGE_SIZE);
    }

    public static void getMyPlaylists(Context context, BiConsumer<Exception, List<PlaylistVk>> consumer, int page) {
        getPlaylistsByOwnerId(context, consumer, getUserId(), page);
    }

    public static void getPlaylist(Context context, BiConsumer<Exception, PlaylistVk> consumer, PlaylistVk playlist) {
        // Tracks load lazily, only when the list is empty, and always from page 0. A playlist
        // whose tracks came back empty is fetched again on the next call.
        if (playlist.getTracks().isEmpty()) {
            getPlaylistTracks(context, (e, tracks) -> {
                if (e == null) {
                    // Mutates the caller's PlaylistVk in place. On error the same, still empty,
                    // playlist is handed back together with the exception.
                    playlist.getTracks().addAll(tracks);
                }
                consumer.accept(e, playlist);
            }, playlist.getOwnerId(), playlist.getPlaylistId(), "playlist", playlist.getAccessHash(), 0, MAX_VK_PAGE_SIZE);
        } else {
            consumer.accept(null, playlist);
        }
    }

    private static void getPlaylistTracks(Context context, BiConsumer<Exception, List<TrackVk>> consumer, String ownerId,
            String playlistId, String type, String accessHash, int page, int maxPageSize) {
        // Every network entry point starts with this guard: a toast, then the failure is reported
        // synchronously without any request.
        if (!isLogged()) {
            notLoggedToast(context);
            consumer.accept(notLoggedException(), null);
            return;
        }
        // The offset depends on the section type (see calculateOffset). The reply goes through the
        // default wrapWithRetry, which takes the JSON between "<!json>" and the next "<!>".
        Ion.with(context).load("POST", MUSIC_API_URL)
                .setBodyParameter("access_hash", accessHash)
                .setBodyParameter("act", "load_section")
                .setBodyParameter("al", "1")
                .setBodyParameter("claim", "0")
                .setBodyParameter("is_loading_all", "1")
                .setBodyParameter("offset", calculateOffset(type, page, maxPageSize))
                .setBodyParameter("owner_id", ownerId)
                .setBodyParameter("playlist_id", playlistId)
                .setBodyParameter("type", type)
                .asString().withResponse().setCallback(wrapWithRetry((e, resultJson) -> {
            if (e == null) {
                JsonObject jsonObj = resultJson.getAsJsonObject();
                // End-of-list test for later pages: when the server's numeric nextOffset exceeds
                // totalCount plus 2000, an empty list is returned so the pager stops. Example:
                // totalCount 3500 and nextOffset 6000 gives 6000 > 5500, so the result is empty.
                if (page > 0) {
                    JsonElement nextOffset = jsonObj.get("nextOffset");
                    if (nextOffset.isJsonPrimitive() && nextOffset.getAsJsonPrimitive().isNumber()
                            && nextOffset.getAsInt() > jsonObj.get("totalCount").getAsInt() + MAX_VK_PAGE_SIZE) {
                        consumer.accept(null, Collections.emptyList());
                        return;
                    }
                }

                // getAsJsonArray returns null when "list" is absent, and
                // createTrackListFromJsonArray maps that to an empty list.
                consumer.accept(null, createTrackListFromJsonArray(jsonObj.getAsJsonArray("list")));
            } else {
                consumer.accept(e, null);
            }
        }, context));
    }

    private static String calculateOffset(String type, int page, int maxPageSize) {
        // Example for other types: "playlist", page 3, maxPageSize 2000 gives "6000". "recoms"
        // pages use fixed opaque tokens instead of numbers.
        if (type.equals("recoms")) {
            //noinspection EnhancedSwitchMigration
            switch (page) {
                case 0:
                    return "0";
                case 1:
                    return "PUkGEFNHDhJkUVxGSA";
                case 2:
                    return "PUkGEFNHDhJkUVhGBUk";
                case 3:
                    return "PUkGEFNHDhJkUVhDBUk";
                case 4:
                    return "PUkGEFNHDhJkUVtGBUk";
                case 5:
                    return "PUkGEFNHDhJkUVtDBUk";
                case 6:
                    return "PUkGEFNHDhJkUVFGBUk";
                // Unknown pages restart from the beginning rather than failing.
                default:
                    return "0";
            }
        } else {
            return String.valueOf(maxPageSize * page);
        }
    }

    /**
     * Maps each query to a sparse array of page index to the offset string that page must send.
     * saveSearchOffset fills it after every reply. Nothing here removes entries, so they last as
     * long as the class is loaded.
     */
    private static Map<String, SparseArray<String>> searchOffsets = new HashMap<>();

    public static void searchTracks(Context context, BiConsumer<Exception, List<TrackVk>> consumer, String query, int page) {
        if (!isLogged()) {
            notLoggedToast(context);
            consumer.accept(notLoggedException(), null);
            return;
        }
        // Page 0 always uses "0". Any later page needs the offset saved by the previous page's
        // reply; without it (page skipped, or no nextOffset) an empty list ends the results and no
        // request is sent.
        Optional<String> optOffset = getSearchOffset(query, page);
        if (!optOffset.isPresent()) {
            consumer.accept(null, Collections.emptyList());
            return;
        }
        Ion.with(context).load("POST", MUSIC_API_URL)
                .setBodyParameter("access_hash", "")
                .setBodyParameter("act", "load_section")
                .setBodyParameter("al", "1")
                .setBodyParameter("claim", "0")
                .setBodyParameter("offset", optOffset.get())
                .setBodyParameter("search_history", "0")
                .setBodyParameter("search_q", query)
                .setBodyParameter("type", "search")
                .asString().withResponse().setCallback(wrapWithRetry((e, resultJson) -> {
            if (e == null) {
                JsonObject resultJsonObj = resultJson.getAsJsonObject();
                List<TrackVk> tracks = createTrackListFromJsonArray(resultJsonObj.getAsJsonArray("list"));

                // An absent or JSON-null nextOffset is stored as null, so the following page finds
                // nothing in getSearchOffset and returns empty.
                JsonElement nextOffsetEl = resultJsonObj.get("nextOffset");
                String nextOffset = null;
                if (nextOffsetEl != null && !nextOffsetEl.isJsonNull()) {
                    nextOffset = nextOffsetEl.getAsString();
                }
                saveSearchOffset(query, page, nextOffset);
                // Search results are wrapped read-only, unlike the mutable lists from the playlist
                // loaders.
                consumer.accept(null, Collections.unmodifiableList(tracks));
            } else {
                consumer.accept(e, null);
            }
        }, context));
    }

    private static void saveSearchOffset(String query, int page, String nextOffset) {
        SparseArray<String> searchSession;
        // A search session is created on the first reply for a query and reused by later pages and
        // by repeated searches for the same text.
        if (searchOffsets.containsKey(query)) {
            searchSession = searchOffsets.get(query);
        } else {
            searchSession = new SparseArray<>();
            searchOffsets.put(query, searchSession);
        }
        // Stored under page + 1 so the next page looks it up by its own number. Example: page 0
        // returns nextOffset "X", put(1, "X") runs, and searchTracks(query, 1) then sends "X".
        searchSession.put(page + 1, nextOffset);
    }

    private static Optional<String> getSearchOffset(String query, int page) {
        // Optional.ofNullable turns a stored null, meaning no more results, into empty, the same
        // as an unknown query.
        return page == 0 ?
                Optional.of("0") :
                (searchOffsets.containsKey(query) ?
                        Optional.ofNullable(searchOffsets.get(query).get(page)) :
                        Optional.empty());
    }

    public static void getFriends(Context context, BiConsumer<Exception, List<UserVk>> consumer) {
        if (!isLogged()) {
            notLoggedToast(context);
            consumer.accept(notLoggedException(), null);
            return;
        }
        // Uses the friends extractor and FRIENDS_API_URL, so a session refresh replays against the
        // friends endpoint and parses the same way.
        Ion.with(context).load("POST", FRIENDS_API_URL)
                .setBodyParameter("act", "load_friends_silent")
                .setBodyParameter("al", "1")
                .setBodyParameter("gid", "1")
                .setBodyParameter("id", getUserId())
                .asString().withResponse().setCallback(wrapWithRetry((e, resultJson) -> {
            if (e == null) {
                // The extractor returns the value of the "all" key, which is expected to be an
                // array of friend arrays.
                consumer.accept(null, Collections.unmodifiableList(createFriendsListFromJsonArray(resultJson.getAsJsonArray())));
            } else {
                consumer.accept(e, null);
            }
        }, context, response -> getJsonFromFriendsStringResponse(response), FRIENDS_API_URL));
    }

    public static void getFriendTracks(Context context, BiConsumer<Exception, List<TrackVk>> consumer, String friendId, int page) {
        // Same request as getMyTracks, with a friend's id as owner.
        getPlaylistTracks(context, consumer, friendId, MY_TRACKS_PLAYLIST_ID, "playlist", "", page, MAX_VK_PAGE_SIZE);
    }

    public static void getGroups(Context context, BiConsumer<Exception, List<GroupVk>> consumer) {
        if (!isLogged()) {
            notLoggedToast(context);
            consumer.accept(notLoggedException(), null);
            return;
        }
        // This reply has no closing "<!>" after its JSON, so the extractor reads from "<!json>" to
        // the end of the text.
        Ion.with(context).load("POST", GROUPS_API_URL)
                .setBodyParameter("act", "get_list")
                .setBodyParameter("al", "1")
                .setBodyParameter("mid", getUserId())
                .setBodyParameter("tab", "groups")
                .asString().withResponse().setCallback(wrapWithRetry((e, resultJson) -> {
            if (e == null) {
                // Groups arrive as arrays. createGroupsListFromJsonArray builds their negative
                // owner ids, which getGroupTracks expects.
                consumer.accept(null, Collections.unmodifiableList(createGroupsListFromJsonArray(resultJson.getAsJsonArray())));
            } else {
                consumer.accept(e, null);
            }
        }, context, response -> getJsonFromStringWithoutEndTagResponse(response), GROUPS_API_URL));
    }

    public static void getGroupTracks(Context context, BiConsumer<Exception, List<TrackVk>> consumer, String groupId, int page) {
        // Суда передаем group(owner)Id
        getPlaylistTracks(context, consumer, groupId, MY_TRACKS_PLAYLIST_ID, "playlist", "", page, MAX_VK_PAGE_SIZE);
    }

    /**
     * Takes two steps. The wall page HTML is turned by getWallInfoFromStringResponse into a top
     * post id and wall type, and those feed an audio "wall" section request for the same owner.
     */
    public static void getWallTracks(Context context, BiConsumer<Exception, List<TrackVk>> consumer, String ownerId) {
        if (!isLogged()) {
            notLoggedToast(context);
            consumer.accept(notLoggedException(), null);
            return;
        }
        Ion.with(context).load("POST", WALL_API_URL)
                .setBodyParameter("act", "get_wall")
                .setBodyParameter("al", "1")
                .setBodyParameter("offset", "0")
                .setBodyParameter("onlyCache", "false")
                .setBodyParameter("owner_id", ownerId)
                .setBodyParameter("type", "all")
                .setBodyParameter("wall_start_from", "0")
                .asString().withResponse().setCallback(wrapWithRetry((e, wallInfoJson) -> {
            if (e == null) {
                // Both keys are always present, because the wall extractor builds them itself with
                // the defaults "0" and "own", also on the refresh path.
                String wallType = wallInfoJson.getAsJsonObject().get("wallType").getAsString();
                String topPostId = wallInfoJson.getAsJsonObject().get("postId").getAsString();

                // The inner call uses the default JSON extractor and MUSIC_API_URL for any
                // refresh, independent of the outer wall request.
                Ion.with(context).load("POST", MUSIC_API_URL)
                        .setBodyParameter("access_hash", "")
                        .setBodyParameter("act", "load_section")
                        .setBodyParameter("al", "1")
                        .setBodyParameter("claim", "0")
                        .setBodyParameter("owner_id", ownerId)
                        .setBodyParameter("post_id", topPostId)
                        .setBodyParameter("offset", "0")
                        .setBodyParameter("type", "wall")
                        .setBodyParameter("wall_type", wallType)
                        .asString().withResponse().setCallback(wrapWithRetry((ee, resultJson) -> {
                    if (ee == null) {
                        consumer.accept(null, createTrackListFromJsonArray(resultJson.getAsJsonObject().getAsJsonArray("list")));
                    } else {
                        consumer.accept(ee, null);
                    }
                }, context));
            } else {
                consumer.accept(e, null);
            }
        }, context, response -> getWallInfoFromStringResponse(response), WALL_API_URL));
    }

    //-------------- YOUR PERSON --------------//

    public static void getPlaylistsByOwnerId(Context context, BiConsumer<Exception, List<PlaylistVk>> consumer, String ownerId, int page) {
        if (!isLogged()) {
            notLoggedToast(context);
            consumer.accept(notLoggedException(), null);
            return;
        }
        // Offset comes from calculateOffset with an empty type, so it is page times 50. Each array
        // element must be an object with the keys read by createPlaylistWithoutTracks.
        Ion.with(context).load("POST", MUSIC_API_URL)
                .setBodyParameter("act", "owner_playlists")
                .setBodyParameter("al", "1")
                .setBodyParameter("offset", calculateOffset("", page, MAX_VK_RECOMMENDATIONS_PAGE_SIZE))
                .setBodyParameter("owner_id", ownerId)
                .asString().withResponse().setCallback(wrapWithRetry((e, resultJson) -> {
            if (e == null) {
                consumer.accept(null, Stream.of(resultJson.getAsJsonArray())
                        .map(JsonElement::getAsJsonObject)
                        .map(MurglarVk::createPlaylistWithoutTracks)
                        .toList());
            } else {
                consumer.accept(e, null);
            }
        }, context));
    }

    public static boolean isTrackAddable(TrackVk track) {
        // Addable only when an add hash was parsed and the track belongs to someone other than the
        // current user.
        return !track.getAddHash().isEmpty() && !getUserId().equals(track.getOwnerId());
    }

    public static void addTrack(Context context, Consumer<Boolean> consumer, TrackVk track) {
        if (!isLogged()) {
            notLoggedToast(context);
            consumer.accept(false);
            return;
        }
        // The consumer gets true when the request completes without a transport or wrapper error.
        // The reply body is not inspected, and no session refresh is attempted.
        Ion.with(context).load("POST", MUSIC_API_URL)
                .setBodyParameter("act", "add")
                .setBodyParameter("al", "1")
                .setBodyParameter("audio_id", track.getTrackId())
                .setBodyParameter("audio_owner_id", track.getOwnerId())
                .setBodyParameter("from", "search:external")
                .setBodyParameter("group_id", "0")
                .setBodyParameter("hash", track.getAddHash())
                .asString().withResponse().setCallback(MurglarUtils.wrapCallback((e, result) -> consumer.accept(e == null)));
    }

    public static boolean isTrackDeletable(TrackVk track) {
        // The mirror of isTrackAddable: it needs a delete hash and ownership by the current user.
        return !track.getDeleteHash().isEmpty() && getUserId().equals(track.getOwnerId());
    }

    public static void deleteTrack(Context context, Consumer<Boolean> consumer, TrackVk track) {
        if (!isLogged()) {
            notLoggedToast(context);
            consumer.accept(false);
            return;
        }
        // Like addTrack, success means only that the request itself did not fail.
        Ion.with(context).load("POST", MUSIC_API_URL)
                .setBodyParameter("act", "delete_audio")
                .setBodyParameter("al", "1")
                .setBodyParameter("aid", track.getTrackId())
                .setBodyParameter("oid", track.getOwnerId())
                .setBodyParameter("hash", track.getDeleteHash())
                .asString().withResponse().setCallback(MurglarUtils.wrapCallback((e, result) -> consumer.accept(e == null)));
    }

    //-------------- Low-Level --------------//

    static String getTrackDownloadUrl(Context context, String trackId, String ownerId, String trackHash, String urlHash)
            throws ExecutionException, InterruptedException {
        // Public entry point. It starts with sessionUpdated false so that at most one refresh and
        // retry happens.
        return getTrackDownloadUrl(context, trackId, ownerId, trackHash, urlHash, false);
    }

    /**
     * sessionUpdated tells that the session was already updated once for this link: an answer
     * still without JSON is then an error, as in retryCallFromParams.
     */
    private static String getTrackDownloadUrl(Context context, String trackId, String ownerId, String trackHash, String urlHash,
            boolean sessionUpdated) throws ExecutionException, InterruptedException {
        // get() blocks the calling thread until the reply arrives.
        Response<String> stringResponse = Ion.with(context).load("POST", MUSIC_API_URL)
                .setBodyParameter("al", "1")
                .setBodyParameter("act", "reload_audio")
                .setBodyParameter("ids", formatTrackIds(trackId, ownerId, trackHash, urlHash))
                .asString().withResponse().get();
        JsonElement jsonElement = getJsonFromStringResponse(stringResponse);
        // Если нет ссылки
        if (jsonElement == null) {
            // A second reply without JSON after a refresh ends the attempt, which stops the
            // recursion below.
            if (sessionUpdated) {
                throw new ExecutionException(new IllegalStateException("Ответ не содержит JSON: " + stringResponse.getResult()));
            }
            // Same steps as updateSession, done synchronously: drop remixq_ cookies, load
            // login.vk.com, then retry once with the flag set.
            removeRemixQCookies(context);
            // Задаем контрольный запрос на логин - и пробуем получить ссылку еще раз
            //noinspection ResultOfMethodCallIgnored
            Ion.with(context).load("https://login.vk.com").asString().get();
            return getTrackDownloadUrl(context, trackId, ownerId, trackHash, urlHash, true);
        }
        List<TrackVk> tracks = createTrackListFromJsonArray(jsonElement.getAsJsonArray());
        // Each raw URL is passed, with the current user id, through VkUrlDecoder.decodeUrl, and
        // the result replaces it on the track.
        processDownloadUrls(tracks, getUserId());

        try {
            // An empty track list means the server returned no usable entry, so it is reported as
            // ExecutionException.
            return tracks.get(0).getDownloadUrl();
        } catch (IndexOutOfBoundsException e) {
            throw new ExecutionException("Не получен url трека", e);
        }
    }

    static void loadTrackDownloadUrl(Context context, BiConsumer<Exception, String> consumer,
            String trackId, String ownerId, String trackHash, String urlHash) {
        // Asynchronous twin of getTrackDownloadUrl. Session refresh happens in wrapWithRetry
        // instead of by recursion.
        Ion.with(context).load("POST", MUSIC_API_URL)
                .setBodyParameter("al", "1")
                .setBodyParameter("act", "reload_audio")
                .setBodyParameter("ids", formatTrackIds(trackId, ownerId, trackHash, urlHash))
                .asString().withResponse().setCallback(wrapWithRetry((e, resultJson) -> {
            if (e == null) {
                List<TrackVk> tracks = createTrackListFromJsonArray(resultJson.getAsJsonArray());
                processDownloadUrls(tracks, getUserId());
                if (tracks.size() > 0) {
                    consumer.accept(null, tracks.get(0).getDownloadUrl());
                } else {
                    consumer.accept(new IllegalStateException("Не получен url трека"), null);
                }
            } else {
                consumer.accept(e, null);
            }
        }, context));
    }

    private static String formatTrackIds(String trackId, String ownerId, String trackHash, String urlHash) {
        // Owner comes first. Example: trackId "5", ownerId "7", hashes "a" and "b" give "7_5_a_b".
        return String.format("%s_%s_%s_%s", ownerId, trackId, trackHash, urlHash);
    }

    static void loadLyrics(Context context, BiConsumer<Exception, String> consumer,
            String trackOwnerId, String trackId, String lyricsId) {
        // Unlike the other loaders, a logged-out state is reported as success with empty lyrics.
        if (!isLogged()) {
            notLoggedToast(context);
            consumer.accept(null, "");
            return;
        }
        Ion.with(context).load("POST", MUSIC_API_URL)
                .setBodyParameter("act", "get_lyrics")
                .setBodyParameter("al", "1")
                .setBodyParameter("aid", String.format("%s_%s", trackOwnerId, trackId))
                .setBodyParameter("lid", lyricsId)
                .asString().withResponse().setCallback(MurglarUtils.wrapCallback((e, result) -> {
                    if (e == null) {
                        String resultString = result.getResult();
                        // Handles a refresh reply inline, because lyrics are plain text after
                        // "<!>" rather than JSON, so wrapWithRetry's extractors don't fit.
                        if (isSessionUpdateNeeded(resultString)) {
                            removeRemixQCookies(context);

                            Ion.with(context).load("https://login.vk.com")
                                    .asString().withResponse().setCallback((loginE, loginResult) -> {
                                if (loginE == null) {
                                    // Unlike retryCallFromParams, the decoded parameters are
                                    // appended to the URL whether or not they start with "?".
                                    Ion.with(context).load("POST", MUSIC_API_URL + getRetryParamsFromStringResponse(resultString))
                                            .setBodyParameter("al", "1")
                                            .asString().withResponse().setCallback(MurglarUtils.wrapCallback((ee, response) -> {
                                        if (ee == null) {
                                            // A second refresh request right after refreshing is
                                            // treated as not logged in, so the cycle cannot
                                            // repeat.
                                            if (isSessionUpdateNeeded(response.getResult())) {
                                                consumer.accept(notLoggedException(), null);
                                            } else {
                                                try {
                                                    consumer.accept(null, extractLyrics(response.getResult()));
                                                } catch (IllegalStateException eee) {
                                                    consumer.accept(eee, null);
                                                }
                                            }
                                        } else {
                                            consumer.accept(ee, null);
                                        }
                                    }));
                                } else {
                                    Toast.makeText(context, "Произошла ошибка при обновлении сессии!", Toast.LENGTH_LONG).show();
                                    consumer.accept(loginE, null);
                                }
                            });
                        } else {
                            try {
                                consumer.accept(null, extractLyrics(resultString));
                            } catch (IllegalStateException e1) {
                                consumer.accept(e1, null);
                            }
                        }
                    } else {
                        consumer.accept(e, null);
                    }
                }));
    }

    static String fetchLyrics(Context context, String trackOwnerId, String trackId, String lyricsId)
            throws ExecutionException, InterruptedException {
        // Blocking variant. Extraction failures are rethrown as ExecutionException to match the
        // method's checked exceptions.
        String result = Ion.with(context).load("POST", MUSIC_API_URL)
                .setBodyParameter("act", "get_lyrics")
                .setBodyParameter("al", "1")
                .setBodyParameter("aid", String.format("%s_%s", trackOwnerId, trackId))
                .setBodyParameter("lid", lyricsId)
                .asString().get();
        try {
            return extractLyrics(result);
        } catch (IllegalStateException e) {
            throw new ExecutionException(e);
        }
    }

    private static String extractLyrics(String stringResponse) {
        try {
            // Takes everything after the last "<!>" and decodes it as HTML, so entities and tags
            // become plain text. Example: "x<!>Hi&amp;yo" gives "Hi&yo". Without "<!>",
            // lastIndexOf gives -1 and the text is read from index 2.
            return Html.fromHtml(
                    stringResponse.substring(stringResponse.lastIndexOf("<!>") + 3, stringResponse.length())
            ).toString();
        } catch (IndexOutOfBoundsException e) {
            // Only a reply shorter than two characters without "<!>" reaches here, and callers
            // turn it into an error result.
            throw new IllegalStateException(e);
        }
    }

    //-------------- Parse Methods --------------//

    private static PlaylistVk createPlaylistWithoutTracks(JsonObject owerPlaylist) {
        // Only the title is cleaned with MurglarUtils.cleanText; the description is kept as sent.
        String playlistTitle = MurglarUtils.cleanText(owerPlaylist.get("title").getAsString());
        String playlistDescription = owerPlaylist.get("description").getAsString();
        int playlistSize = owerPlaylist.get("size").getAsInt();
        String playlistThumb = owerPlaylist.get("thumb").getAsString();
        if (playlistThumb.isEmpty()) {
            // Fallback cover: the URL inside a CSS background rule. Example:
            // "...background-image:url('p.jpg')..." gives "p.jpg". An empty grid_covers leaves the
            // thumb empty.
            playlistThumb = owerPlaylist.get("grid_covers").getAsString();
            if (!playlistThumb.isEmpty()) {
                String pattern = "background-image:url('";
                int beginIndex = playlistThumb.indexOf(pattern) + pattern.length();
                int endIndex = playlistThumb.indexOf("')", beginIndex);
                playlistThumb = playlistThumb.substring(beginIndex, endIndex);
            }
        }
        // Ids are read as numbers and stored as decimal strings, as getPlaylistTracks sends them.
        String ownerId = String.valueOf(owerPlaylist.get("owner_id").getAsLong());
        String playlistId = String.valueOf(owerPlaylist.get("id").getAsLong());
        String playlistAccessHash = owerPlaylist.get("access_hash").getAsString();

        // Tracks start empty; getPlaylist fills them on first open.
        return new PlaylistVk(playlistTitle, playlistDescription, playlistThumb, playlistSize, ownerId, playlistAccessHash, playlistId);
    }

    private static List<TrackVk> createTrackListFromJsonArray(JsonArray resultTracks) {
        // A missing "list" yields an empty result rather than an error.
        if (resultTracks == null) {
            return Collections.emptyList();
        }
        List<TrackVk> tracks = new ArrayList<>();
        for (JsonElement rawTrack : resultTracks) {
            // Each track is a positional array: 0 id, 1 owner, 2 URL, 3 artist, 4 title, 5
            // seconds, 9 album id, 12 flags, 13 slash-joined hashes, 14 lyrics ids.
            JsonArray trackJson = rawTrack.getAsJsonArray();

            // Entries whose flags contain "claim" are dropped, so a page can hold fewer tracks
            // than the server listed.
            if (trackJson.get(12).getAsString().contains("claim")) {
                // skip missed content :'(
            } else {
                String artist = MurglarUtils.cleanText(trackJson.get(3).getAsString());
                String track = MurglarUtils.cleanText(trackJson.get(4).getAsString());
                // Seconds become milliseconds, so 215 becomes 215000.
                long duration = trackJson.get(5).getAsInt() * 1000;
                String trackDownloadUrl = trackJson.get(2).getAsString();
                String trackLyricsId = trackJson.get(14).getAsString();
                // Keeps the last of a comma-separated id list, so "11,22" becomes "22". A value of
                // only commas splits to nothing and becomes "".
                if (!trackLyricsId.isEmpty()) {
                    String[] tmp = trackLyricsId.split(",");
                    if (tmp.length > 0) {
                        trackLyricsId = tmp[tmp.length - 1];
                    } else {
                        trackLyricsId = "";
                    }
                }
                String trackId = String.valueOf(trackJson.get(0).getAsLong());
                String trackOwnerId = String.valueOf(trackJson.get(1).getAsLong());
                // The limit -1 keeps trailing empty parts, so "h/d/a/u//g" gives six parts and
                // index 5 exists even when earlier slots are empty. Index 4 is not used.
                String[] trackVkMagic = trackJson.get(13).getAsString().split("/", -1);
                String trackHash = trackVkMagic[0];
                String trackUrlHash = trackVkMagic[3];
                String trackDeleteHash = trackVkMagic[1];
                String trackAddHash = trackVkMagic[2];
                String trackGenreHash = trackVkMagic[5];
                String trackAlbumId = String.valueOf(trackJson.get(9).getAsLong());

                TrackVk track1 = new TrackVk(artist, track, duration, trackLyricsId, trackDownloadUrl,
                        trackId, trackOwnerId, trackHash, trackUrlHash, trackDeleteHash, trackAddHash, trackGenreHash, trackAlbumId);
                tracks.add(track1);
            }
        }
        return tracks;
    }

    private static List<UserVk> createFriendsListFromJsonArray(JsonArray jsonArray) {
        if (jsonArray == null) {
            return Collections.emptyList();
        }
        List<UserVk> friends = new ArrayList<>();
        for (JsonElement rawFriend : jsonArray) {
            // Non-array entries in the list are skipped rather than failing the whole result.
            if (!rawFriend.isJsonArray()) {
                continue;
            }
            JsonArray friend = rawFriend.getAsJsonArray();
            String id = friend.get(0).getAsString();
            // Field 5 is the name, HTML-unescaped; fields 1 and 2 are the photo and status.
            String name = StringEscapeUtils.unescapeHtml4(friend.get(5).getAsString());
            String photoUrl = friend.get(1).getAsString();
            String status = friend.get(2).getAsString();

            if (photoUrl.startsWith("/")) {
                photoUrl = "https://vk.com" + photoUrl;
            }

            friends.add(new UserVk(id, name, photoUrl, status));
        }
        return friends;
    }

    private static List<GroupVk> createGroupsListFromJsonArray(JsonArray jsonArray) {
        if (jsonArray == null) {
            return Collections.emptyList();
        }
        List<GroupVk> groups = new ArrayList<>();
        for (JsonElement rawGroup : jsonArray) {
            if (!rawGroup.isJsonArray()) {
                continue;
            }
            JsonArray group = rawGroup.getAsJsonArray();
            // Field 2 is the positive group number; the "-" prefix makes it an owner id, so "123"
            // becomes "-123".
            String id = "-" + group.get(2).getAsString();
            String name = StringEscapeUtils.unescapeHtml4(group.get(0).getAsString());
            String photoUrl = group.get(4).getAsString();
            String status = group.get(3).getAsString();

            if (photoUrl.startsWith("/")) {
                photoUrl = "https://vk.com" + photoUrl;
            }

            groups.add(new GroupVk(id, name, photoUrl, status));
        }
        return groups;
    }

    //-------------- UTILS --------------//

    private static void processDownloadUrls(List<TrackVk> tracks, String id) {
        // Rewrites each track's URL in place, so callers read the decoded form afterwards.
        Stream.of(tracks).forEach(track -> track.setDownloadUrl(VkUrlDecoder.decodeUrl(track.getDownloadUrl(), id)));
    }

    private static JsonElement getJsonFromStringResponse(Response<String> stringResponse) {
        // Takes the text between the first "<!json>" and the following "<!>". Example:
        // "a<!json>[1,2]<!>b" gives "[1,2]".
        String result = stringResponse.getResult();
        int beginIndex = result.indexOf("<!json>") + "<!json>".length();
        // A missing "<!>" gives -1, and the substring then throws, so the reply is logged,
        // reported and null is returned.
        int endIndex = result.indexOf("<!>", beginIndex);
        String json;
        try {
            json = result.substring(beginIndex, endIndex);
        } catch (IndexOutOfBoundsException e) {
            Log.w("VK:GET_JSON_FROM_STRING", String.format("Out of bounds: (%d,%d)", beginIndex, endIndex), e);
            MurglarUtils.largeLogW("VK:GET_JSON_FROM_STRING", String.format("Result: '%s'", result));
            MurglarUtils.reportError("VK:GET_JSON_FROM_STRING", stringResponse, e);
            return null;
        }
        return parseJson(json, stringResponse, "VK:GET_JSON_FROM_STRING");
    }

    // For methods without endTag of json
    private static JsonElement getJsonFromStringWithoutEndTagResponse(Response<String> stringResponse) {
        // Same as getJsonFromStringResponse, but the JSON runs to the end of the reply.
        String result = stringResponse.getResult();
        int beginIndex = result.indexOf("<!json>") + "<!json>".length();
        int endIndex = result.length();
        String json;
        try {
            json = result.substring(beginIndex, endIndex);
        } catch (IndexOutOfBoundsException e) {
            Log.w("VK:GET_JSON_FROM_STRING", String.format("Out of bounds: (%d,%d)", beginIndex, endIndex), e);
            MurglarUtils.largeLogW("VK:GET_JSON_FROM_STRING", String.format("Result: '%s'", result));
            MurglarUtils.reportError("VK:GET_JSON_FROM_STRING", stringResponse, e);
            return null;
        }
        return parseJson(json, stringResponse, "VK:GET_JSON_FROM_STRING");
    }

    private static JsonElement getJsonFromFriendsStringResponse(Response<String> stringResponse) {
        String result = stringResponse.getResult();
        // Finds the array after "<!>{"all":", ending at the next "}<!>".
        int beginIndex = result.indexOf("<!>{\"all\":") + "<!>{\"all\":".length();
        int endIndex = result.indexOf("}<!>", beginIndex);
        String json;
        try {
            // Double quotes become "_" before single quotes become double quotes; the other order
            // would mangle the new quotes. Example: ['1','A "B"'] becomes ["1","A _B_"].
            json = result.substring(beginIndex, endIndex).replaceAll("\"", "_").replaceAll("'", "\"");
        } catch (IndexOutOfBoundsException e) {
            Log.w("VK:GET_JSON_FROM_FRIEND", String.format("Out of bounds: (%d,%d)", beginIndex, endIndex), e);
            MurglarUtils.largeLogW("VK:GET_JSON_FROM_FRIEND", String.format("Result: '%s'", result));
            MurglarUtils.reportError("VK:GET_JSON_FROM_FRIEND", stringResponse, e);
            return null;
        }
        return parseJson(json, stringResponse, "VK:GET_JSON_FROM_FRIEND");
    }

    private static JsonElement getWallInfoFromStringResponse(Response<String> stringResponse) {
        // Builds a small JSON object from the wall's HTML instead of parsing JSON, and never
        // returns null, so the missing-JSON error never fires for walls.
        String result = stringResponse.getResult();
        Matcher matcher = TOP_WALL_POST_ID_PATTERN.matcher(result);
        // Defaults to "0" when no matching post is found.
        String topPostId = "0";
        if (matcher.find()) {
            topPostId = matcher.group(1);
        }
        String wallType = "own";
        // The hidden "page_wall_count_all" input selects the "all" wall type; otherwise "own" is
        // sent.
        if (result.contains("<input type=\"hidden\" id=\"page_wall_count_all\"")) {
            wallType = "all";
        }

        JsonObject returnJson = new JsonObject();
        returnJson.add("postId", new JsonPrimitive(topPostId));
        returnJson.add("wallType", new JsonPrimitive(wallType));
        return returnJson;
    }

    private static JsonElement parseJson(String json, Response<String> stringResponse, String bugIdentifier) {
        JsonElement jsonElement = null;
        try {
            // Both syntax errors and a non-container result give null, which callers report as a
            // reply without JSON.
            jsonElement = new JsonParser().parse(json);
        } catch (JsonSyntaxException e) {
            Log.w(bugIdentifier, "Syntax exception", e);
            MurglarUtils.reportError(bugIdentifier, stringResponse, e);
        }
        if (jsonElement == null) return null;

        // Primitives and JSON null are rejected, because every caller reads an object or an array.
        if (jsonElement.isJsonArray() || jsonElement.isJsonObject()) {
            return jsonElement;
        } else {
            return null;
        }
    }

    private static boolean isLogged() {
        // "-1" is the fallback from getUserId and the value doAfterLogin writes when the login
        // cookie is absent.
        return !getUserId().equals("-1");
    }

    static void clearUserId() {
        // Package-visible so other parts of the library can reset the login state; logout also
        // calls it.
        MurglarUtils.getPreferences().edit().remove(USER_ID_PREFERENCE).apply();
    }

    private static String getUserId() {
        return MurglarUtils.getPreferences().getString(USER_ID_PREFERENCE, "-1");
    }

    private static void doAfterLogin(Context context) {
        // The user id is taken from the "l" cookie, matched case-insensitively, in Ion's default
        // cookie store, which the login flow shares.
        Optional<HttpCookie> loginCookie = Stream.of(
                Ion.getDefault(context).getCookieMiddleware().getCookieManager().getCookieStore()
                        .getCookies()
        ).filter(s -> s.getName().equalsIgnoreCase("l"))
                .findFirst();
        String userId = loginCookie.isPresent() ? loginCookie.get().getValue() : "-1";
        // Written even as "-1", so a login without the cookie leaves isLogged false.
        MurglarUtils.getPreferences().edit().putString(USER_ID_PREFERENCE, userId).apply();

        //do contrl request
        updateSession(context, "", (e, result) -> {
        }, response -> new JsonObject(),
                MUSIC_API_URL);
    }

    private static void notLoggedToast(Context context) {
        // Shown by every guard before the failure is passed on.
        Toast.makeText(context, "Вы не залогинены в VK", Toast.LENGTH_SHORT).show();
    }

    private static RuntimeException notLoggedException() {
        // A new IllegalStateException each time. It is also used when a refresh still leaves the
        // session invalid.
        return new IllegalStateException("Вы не залогинены в ВК!");
    }

    private static FutureCallback<Response<String>> wrapWithRetry(FutureCallback<JsonElement> cb, Context context) {
        // Default for al_audio calls: the "<!json>"…"<!>" extractor, with MUSIC_API_URL as the
        // base for any retry.
        return wrapWithRetry(cb, context, response -> getJsonFromStringResponse(response), MUSIC_API_URL);
    }

    // функция для обновления сессии - если состояние куки не обновится в системе через запрос - обновление сессии
    private static FutureCallback<Response<String>> wrapWithRetry(FutureCallback<JsonElement> cb, Context context, Function<Response<String>, JsonElement> function, String method) {
        // Transport errors pass straight through. A refresh reply starts updateSession with the
        // decoded parameters. Anything else goes through the extractor, and null becomes an
        // IllegalStateException carrying the raw reply.
        return MurglarUtils.wrapCallback((e, r) -> {
            if (e == null) {
                if (isSessionUpdateNeeded(r.getResult())) {
                    updateSession(context, getRetryParamsFromStringResponse(r.getResult()), cb, function, method);
                } else {
                    JsonElement jsonElement = function.apply(r);
                    cb.onCompleted(jsonElement == null ? new IllegalStateException("Ответ не содержит JSON: " + r.getResult()) : null, jsonElement);
                }
            } else {
                cb.onCompleted(e, null);
            }
        });
    }

    private static boolean isSessionUpdateNeeded(String result) {
        // Must match the entire reply, not a part of it (see SESSION_UPDATE_PATTERN).
        return SESSION_UPDATE_PATTERN.matcher(result).matches();
    }

    private static String getRetryParamsFromStringResponse(String stringResponse) {
        // Decodes the tail after the last "<!>" from Base64 as UTF-8. The text serves as a URL
        // suffix for the retried request.
        String base64Json = stringResponse.substring(stringResponse.lastIndexOf("<!>") + "<!>".length());
        return new String(Base64.decode(base64Json, Base64.DEFAULT), Charset.forName("UTF-8"));
    }

    private static void updateSession(Context context, @NonNull String params, @NonNull FutureCallback<JsonElement> cb, Function<Response<String>, JsonElement> function, String method) {
        // Cookies must be cleared before the login request so that it can set new ones, and the
        // retry only starts after that request succeeds.
        removeRemixQCookies(context);
        Ion.with(context).load("https://login.vk.com").asString().withResponse()
                .setCallback((e, result) -> {
                    if (e == null) {
                        retryCallFromParams(context, params, cb, function, method);
                    } else {
                        // On a failed refresh the user is notified, and the original callback
                        // still gets the error, so no caller waits forever.
                        Toast.makeText(context, "Произошла ошибка при обновлении сессии!", Toast.LENGTH_LONG).show();
                        cb.onCompleted(e, null);
                    }
                });
    }

    private static void removeRemixQCookies(Context context) {
        CookieMiddleware cookieMiddleware = Ion.getDefault(context).getCookieMiddleware();
        CookieStore cookieStore = cookieMiddleware.getCookieManager().getCookieStore();
        // The same three hosts that login and logout work with.
        List<URI> urls = Arrays.asList(URI.create("https://vk.com"), URI.create("https://m.vk.com"), URI.create("https://login.vk.com"));
        for (final URI url : urls) {
            // Only cookies whose names start with "remixq_" are removed; all others for the host
            // are kept.
            Stream.of(cookieStore.get(url))
                    .filter(httpCookie -> httpCookie.getName().startsWith("remixq_"))
                    .forEach(matchingCookie -> cookieStore.remove(url, matchingCookie));
            // re-set previous cookies from which expired removed
            cookieMiddleware.put(url, new Headers().addLine("Set-Cookie:"));
        }
    }

    private static void retryCallFromParams(Context context, String params, FutureCallback<JsonElement> cb, Function<Response<String>, JsonElement> function, String method) {
        if (params.startsWith("?")) {
            method = method + params;
        }
        // The body carries only al=1; all other parameters come from the URL suffix.
        Ion.with(context).load("POST", method)
                .setBodyParameter("al", "1")
                .asString().withResponse().setCallback(MurglarUtils.wrapCallback((e, r) -> {
                    if (e == null) {
                        // A second refresh request ends in notLoggedException, so at most one
                        // refresh happens per call.
                        if (isSessionUpdateNeeded(r.getResult())) {
                            cb.onCompleted(notLoggedException(), null);
                        } else {
                            JsonElement jsonElement = function.apply(r);
                            cb.onCompleted(jsonElement == null ? new IllegalStateException("Ответ не содержит JSON: " + r.getResult()) : null, jsonElement);
                        }
                    } else {
                        cb.onCompleted(e, null);
                    }
                }));
    }
}
