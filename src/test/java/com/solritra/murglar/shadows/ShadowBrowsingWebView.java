/*
 * Makes WebView.loadUrl fetch real pages under Robolectric. loadUrl posts browse to the main
 * looper, so the fetch runs on the main thread once that looper is idled. browse follows up to
 * five pages, each with up to five redirect hops. Cookies go through CookieManager in both
 * directions, and onPageFinished is called for each page before the page's first anchor link is
 * followed. An exception stops browsing and is reported through onReceivedError.
 */
package com.solritra.murglar.shadows;

import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Robolectric's web view loads no page. This one does what the device's browser and its user do
 * on a sign-in page: it loads the page with the browser's cookies, keeps the cookies the answers
 * set, follows redirects, reports each page to the client, and taps the page's first link.
 */
@Implements(WebView.class)
public class ShadowBrowsingWebView extends ShadowWebView {
    /**
     * Matches only a double-quoted href directly after "<a ". Group 1 is the target exactly as
     * written.
     */
    private static final Pattern LINK = Pattern.compile("<a href=\"([^\"]+)\"");

    @RealObject
    private WebView realView;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        // Keeps the base shadow's handling of the call before the page is fetched.
        super.loadUrl(url);
        // After the caller has shown the view, as a page loads after its dialog appears.
        new Handler(Looper.getMainLooper()).post(() -> browse(url));
    }

    private void browse(String url) {
        try {
            // Ends after five pages, or sooner when a page has no link and url becomes null.
            for (int page = 0; page < 5 && url != null; page++) {
                String body = null;
                // If all five hops redirect, body stays null, the page counts as empty, and
                // onPageFinished gets the last redirect's URL.
                for (int hop = 0; hop < 5; hop++) {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Redirects are followed by hand so that each hop's Set-Cookie values are
                    // stored and sent on the next request.
                    connection.setInstanceFollowRedirects(false);
                    String cookie = CookieManager.getInstance().getCookie(url);
                    if (cookie != null) {
                        connection.setRequestProperty("Cookie", cookie);
                    }
                    // Reading the header fields sends the request. Every Set-Cookie value is
                    // stored against the URL of this hop.
                    for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                        if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                            for (String setCookie : header.getValue()) {
                                CookieManager.getInstance().setCookie(url, setCookie);
                            }
                        }
                    }
                    String location = connection.getHeaderField("Location");
                    if (connection.getResponseCode() / 100 == 3 && location != null) {
                        url = new URL(new URL(url), location).toString();
                        continue;
                    }
                    // Any other answer ends the hops with its body.
                    body = read(connection);
                    break;
                }
                WebViewClient client = getWebViewClient();
                if (client != null) {
                    // The client is told after every page, with the URL reached after redirects,
                    // and the cookies are already stored by then.
                    client.onPageFinished(realView, url);
                }
                Matcher link = LINK.matcher(body == null ? "" : body);
                // The next page is the first link, resolved against this page's URL. No link sets
                // url to null, which ends the outer loop.
                url = link.find() ? new URL(new URL(url), link.group(1)).toString() : null;
            }
        } catch (Exception e) {
            WebViewClient client = getWebViewClient();
            if (client != null) {
                // url is the address being fetched when the failure happened.
                client.onReceivedError(realView, WebViewClient.ERROR_CONNECT, e.toString(), url);
            }
        }
    }

    private static String read(HttpURLConnection connection) throws Exception {
        // A 4xx or 5xx answer is read from the error stream, and a missing stream gives "". The
        // body is always decoded as UTF-8, whatever the headers say.
        try (InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            if (in == null) {
                return "";
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
