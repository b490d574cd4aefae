package com.solritra.murglar.common.library;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.annimon.stream.function.BiConsumer;
import com.annimon.stream.function.Consumer;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.solritra.murglar.R;

import java.io.IOException;

import prefs.Prefs;

/**
 * SoundCloud sign-in and stream addresses. Searches and the user's lists are in LibrarySC, which
 * keeps the token.
 */
public class SoundCloudApi {

    /**
     * A host and path of SoundCloud ("api-v2.soundcloud.com/search/tracks?...") put after the
     * address setting.
     */
    static String url(String hostAndPath) {
        return Prefs.getSoundCloudBaseUrl() + hostAndPath;
    }

    public static void login(Activity activity, Consumer<Boolean> callback) {
        LibrarySC.tryLogin(activity, callback);
    }

    /**
     * The pasted value of the site's oauth_token cookie. LibrarySC reads the user id from its third
     * dash-separated part, so a value without one is not stored.
     */
    public static void loginViaToken(Activity activity, Consumer<Boolean> callback) {
        EditText input = new EditText(activity);
        input.setHint(R.string.sc_token_hint);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.sc_token_title)
                .setView(input)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    String token = input.getText().toString().trim();
                    if (token.split("-").length >= 3) {
                        LibrarySC.setOauthToken(token);
                    }
                    callback.accept(LibrarySC.ensureIsLogged(activity, false));
                })
                .setNegativeButton(R.string.str_cancel, (dialog, which) -> callback.accept(false))
                .show();
    }

    public static void resetAuthData(Activity activity) {
        LibrarySC.logout(activity);
    }

    public static String getLoginSummary() {
        return LibrarySC.getLoginInfo();
    }

    /**
     * The stored address is an API one that answers with a redirect to the audio. Its Location is
     * read without following it. When a downloadable track's download address gives none, its
     * stream address is tried.
     */
    public static void resolveTrackUrl(Context context, BiConsumer<Exception, String> callback, String downloadUrl, boolean downloadable) {
        request(context, downloadUrl).setCallback((e, response) -> {
            String location = e == null ? response.getHeaders().getHeaders().get("Location") : null;
            if (location != null) {
                callback.accept(null, location);
            } else if (downloadable) {
                resolveTrackUrl(context, callback, toStreamUrl(downloadUrl), false);
            } else {
                callback.accept(e != null ? e : noRedirect(response), null);
            }
        });
    }

    /**
     * Blocking form of resolveTrackUrl; not for the main thread.
     */
    public static String resolveUrl(Context context, String downloadUrl, boolean downloadable) throws Exception {
        Response<String> response = request(context, downloadUrl).get();
        String location = response.getHeaders().getHeaders().get("Location");
        if (location != null) {
            return location;
        }
        if (downloadable) {
            return resolveUrl(context, toStreamUrl(downloadUrl), false);
        }
        throw noRedirect(response);
    }

    private static Future<Response<String>> request(Context context, String url) {
        return Ion.with(context)
                .load(url)
                .followRedirect(false)
                .asString()
                .withResponse();
    }

    private static String toStreamUrl(String downloadUrl) {
        return downloadUrl.replace("/download?", "/stream?");
    }

    private static IOException noRedirect(Response<String> response) {
        return new IOException("No redirect for " + response.getRequest().getUri() + ": " + response.getHeaders().code());
    }
}
