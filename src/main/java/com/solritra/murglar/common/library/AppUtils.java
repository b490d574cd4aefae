package com.solritra.murglar.common.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.annimon.stream.Optional;
import com.annimon.stream.function.BiConsumer;
import com.annimon.stream.function.Consumer;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.Headers;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.cookie.CookieMiddleware;
import com.solritra.murglar.common.app.MurglarApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Helpers shared by the music services: the sign-in web view and the cookies it leaves, the store
 * of the services' login data, request callbacks, and the debug log.
 */
public class AppUtils {
    /**
     * The last lines given to logMessage; a crash report carries them.
     */
    public static final List<String> logLines = Collections.synchronizedList(new ArrayList<>());
    /**
     * The debug log files that writeLog has opened and that are not closed yet.
     */
    public static final Set<String> debugLogPaths = Collections.synchronizedSet(new LinkedHashSet<>());

    private static final int MAX_LOG_LINES = 100;
    // Android cuts a log entry at about 4000 characters
    private static final int LOG_CHUNK = 4000;
    private static final String DEBUG_LOG_FILE = "debugLog.txt";
    private static final Map<String, Writer> logWriters = new HashMap<>();

    /**
     * Opens startUrl in a web view inside a dialog. When the view reaches a page starting with
     * successUrl, the web view's cookies of cookieUrl, the two pages and hosts are handed to Ion's
     * cookie store, the dialog closes and loginAction runs with onLoginFinished, which then reports
     * the result. Closing the dialog before that reports false.
     */
    public static void showLoginWebView(
            Context context,
            boolean javaScriptEnabled,
            String userAgent,
            String helpText,
            Consumer<Consumer<Boolean>> loginAction,
            Consumer<Boolean> onLoginFinished,
            String startUrl,
            String successUrl,
            String cookieUrl,
            String[] hosts
    ) {
        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(javaScriptEnabled);
        if (userAgent != null) {
            webView.getSettings().setUserAgentString(userAgent);
        }
        CookieManager.getInstance().setAcceptCookie(true);

        final boolean[] finished = {false};
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(helpText)
                .setView(webView)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.setOnDismissListener(d -> {
            if (!finished[0]) {
                finished[0] = true;
                onLoginFinished.accept(false);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (!finished[0] && url != null && url.startsWith(successUrl)) {
                    finished[0] = true;
                    copyCookiesToIon(context, cookieUrl);
                    copyCookiesToIon(context, startUrl);
                    copyCookiesToIon(context, successUrl);
                    for (String host : hosts) {
                        copyCookiesToIon(context, host);
                    }
                    dialog.dismiss();
                    loginAction.accept(onLoginFinished);
                }
            }
        });
        webView.loadUrl(startUrl);
        dialog.show();
    }

    /**
     * Entries that are no URL (a bare host part such as "id.vk.") have no cookies of their own.
     */
    private static void copyCookiesToIon(Context context, String url) {
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies == null || cookies.isEmpty()) {
            return;
        }
        URI uri;
        try {
            uri = URI.create(url);
        } catch (IllegalArgumentException e) {
            return;
        }
        if (uri.getHost() == null) {
            return;
        }
        Headers headers = new Headers();
        for (String cookie : cookies.split(";")) {
            headers.add("Set-Cookie", cookie.trim() + "; Path=/");
        }
        Ion.getDefault(context).getCookieMiddleware().put(uri, headers);
    }

    /**
     * An exception thrown by the callback is logged instead of reaching the request's thread.
     */
    public static <T> FutureCallback<T> wrapCallback(FutureCallback<T> callback) {
        return (e, result) -> {
            try {
                callback.onCompleted(e, result);
            } catch (Exception callbackException) {
                Log.e("CALLBACK", "Exception in a request callback", callbackException);
                logMessage("CALLBACK", String.valueOf(callbackException));
            }
        };
    }

    /**
     * Logs the failure together with the answer it happened on.
     */
    public static void reportError(String tag, Response<String> response, Exception e) {
        Log.w(tag, e);
        logMessage(tag, e + "\nAnswer: " + (response == null ? null : response.getResult()));
    }

    /**
     * Logs a message of any length in pieces and keeps it for the crash report.
     */
    public static void logMessage(String tag, String message) {
        for (int start = 0; start < message.length(); start += LOG_CHUNK) {
            Log.w(tag, message.substring(start, Math.min(message.length(), start + LOG_CHUNK)));
        }
        synchronized (logLines) {
            logLines.add(tag + ": " + message);
            if (logLines.size() > MAX_LOG_LINES) {
                logLines.remove(0);
            }
        }
    }

    /**
     * Unescapes HTML entities and trims, e.g. " Rock &amp; Roll " gives "Rock & Roll".
     */
    public static String normalizeText(String text) {
        return StringEscapeUtils.unescapeHtml4(text).trim();
    }

    /**
     * The store of the services' login data (user ids, tokens); resetAuthData empties it.
     */
    public static SharedPreferences getPreferences() {
        return MurglarApplication.getContext().getSharedPreferences("services", Context.MODE_PRIVATE);
    }

    /**
     * Removes the cookies of each URL, both from Ion's store and from the web view's.
     */
    public static void clearCookies(Context context, String... urls) {
        CookieStore cookieStore = Ion.getDefault(context).getCookieMiddleware().getCookieManager().getCookieStore();
        CookieManager webCookies = CookieManager.getInstance();
        for (String url : urls) {
            URI uri = URI.create(url);
            for (HttpCookie cookie : cookieStore.get(uri)) {
                cookieStore.remove(uri, cookie);
            }
            String cookies = webCookies.getCookie(url);
            if (cookies != null) {
                for (String cookie : cookies.split(";")) {
                    String name = cookie.split("=", 2)[0].trim();
                    webCookies.setCookie(url, name + "=; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
                }
            }
        }
    }

    public static String urlDecode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Null when the URL has no such parameter.
     */
    public static String getQueryParameter(String url, String name) {
        return Uri.parse(url).getQueryParameter(name);
    }

    /**
     * Asks for the first byte only: the size is the total of the Content-Range ("bytes 0-0/24999"),
     * or the Content-Length where the server sends the whole file.
     */
    public static void loadFileSize(Context context, String url, BiConsumer<Exception, Long> callback) {
        Ion.with(context).load("GET", url).setHeader("Range", "bytes=0-0").asString().withResponse().setCallback(wrapCallback((e, response) -> {
            if (e != null) {
                callback.accept(e, null);
                return;
            }
            Headers headers = response.getHeaders().getHeaders();
            String range = headers.get("Content-Range");
            String length = range != null ? range.substring(range.lastIndexOf('/') + 1) : headers.get("Content-Length");
            if (length == null) {
                callback.accept(new IllegalStateException("No file size for " + url), null);
            } else {
                callback.accept(null, Long.parseLong(length.trim()));
            }
        }));
    }

    /**
     * The big URL where there is one, otherwise the small one.
     */
    public static String pickUrl(String smallUrl, String bigUrl) {
        return bigUrl != null && !bigUrl.isEmpty() ? bigUrl : smallUrl;
    }

    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Appends a line to the debug log file, keeping the file open until closeLogFile.
     */
    public static void writeLog(Context context, String line) {
        File file = getLogFile(context);
        String path = file.getPath();
        synchronized (logWriters) {
            try {
                Writer writer = logWriters.get(path);
                if (writer == null) {
                    writer = new FileWriter(file, true);
                    logWriters.put(path, writer);
                    debugLogPaths.add(path);
                }
                writer.write(line);
                writer.write('\n');
                writer.flush();
            } catch (IOException e) {
                Log.w("DEBUG_LOG", e);
            }
        }
    }

    public static void closeLogFile(Context context, String path) {
        synchronized (logWriters) {
            Writer writer = logWriters.remove(path);
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    Log.w("DEBUG_LOG", e);
                }
            }
        }
    }

    /**
     * Empty while nothing has been written to the debug log.
     */
    public static Optional<File> getDebugLogFile(Context context) {
        File file = getLogFile(context);
        return file.exists() ? Optional.of(file) : Optional.empty();
    }

    private static File getLogFile(Context context) {
        File dir = context.getExternalFilesDir(null);
        return new File(dir != null ? dir : context.getFilesDir(), DEBUG_LOG_FILE);
    }

    /**
     * Signs out of every service: drops their stored login data and all cookies.
     */
    public static void resetAuthData() {
        Context context = MurglarApplication.getContext();
        getPreferences().edit().clear().apply();
        CookieMiddleware cookies = Ion.getDefault(context).getCookieMiddleware();
        cookies.clear();
        CookieManager.getInstance().removeAllCookies(null);
    }
}
