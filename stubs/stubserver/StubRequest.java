// Local stand-in for the web endpoints of VK, SoundCloud, Yandex Music, Deezer and Firebase Storage,
// used by the tests and the start command: one request to the stand-in server, with its parameters
// and cookies, and the ways to answer it.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A request as a service handler sees it: the real host it was meant for ("vk.com"), the path
 * on that host ("/al_audio.php"), the query and form parameters merged (form wins), and the
 * cookies. Absolute URLs in answers are built from the Host header, so they point back at this
 * server whatever port it listens on.
 */
public final class StubRequest {
    /** Nulls are written out: the clients call isJsonNull() on fields that may be null. */
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final HttpExchange exchange;
    private final String host;
    private final String path;
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, String> cookies = new LinkedHashMap<>();

    StubRequest(HttpExchange exchange, String host, String path) throws IOException {
        this.exchange = exchange;
        this.host = host;
        this.path = path;
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            String type = header("Content-Type");
            if (!body.isEmpty() && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
                parseForm(body, params);
            }
        }
        List<String> cookieHeaders = exchange.getRequestHeaders().get("Cookie");
        if (cookieHeaders != null) {
            for (String line : cookieHeaders) {
                for (String pair : line.split(";")) {
                    int eq = pair.indexOf('=');
                    String name = eq > 0 ? pair.substring(0, eq).trim() : "";
                    if (!name.isEmpty() && !name.startsWith("$")) {
                        cookies.put(name, unquote(pair.substring(eq + 1).trim()));
                    }
                }
            }
        }
    }

    private static String unquote(String value) {
        return value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")
                ? value.substring(1, value.length() - 1) : value;
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(name), decode(value));
        }
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    public String getMethod() {
        return exchange.getRequestMethod();
    }

    /** The real host the request was meant for, e.g. "api-v2.soundcloud.com". */
    public String getHost() {
        return host;
    }

    /** The path on that host, always starting with "/", e.g. "/search/tracks". */
    public String getPath() {
        return path;
    }

    public String param(String name) {
        return params.get(name);
    }

    public String param(String name, String fallback) {
        String value = params.get(name);
        return value == null ? fallback : value;
    }

    /** An integer parameter; a missing or malformed value gives the fallback. */
    public int intParam(String name, int fallback) {
        try {
            return Integer.parseInt(params.get(name).trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    public String cookie(String name) {
        return cookies.get(name);
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** "http://localhost:PORT", from the Host header the client sent. */
    public String baseUrl() {
        String hostHeader = header("Host");
        if (hostHeader == null || hostHeader.isEmpty()) {
            hostHeader = "localhost:" + exchange.getLocalAddress().getPort();
        }
        return "http://" + hostHeader;
    }

    /**
     * A cookie for the whole server: every real host is a path under it. Expires, not Max-Age:
     * java.net.HttpCookie takes a Max-Age cookie for an RFC 2965 one and sends its value quoted.
     */
    public void setCookie(String name, String value) {
        String expires = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusYears(1));
        exchange.getResponseHeaders().add("Set-Cookie", name + "=" + value + "; Path=/; Expires=" + expires);
    }

    public void sendJson(int status, JsonElement body) throws IOException {
        send(status, "application/json; charset=utf-8", GSON.toJson(body));
    }

    public void sendHtml(int status, String body) throws IOException {
        send(status, "text/html; charset=utf-8", body);
    }

    public void sendText(int status, String body) throws IOException {
        send(status, "text/plain; charset=utf-8", body);
    }

    /** A 302 to location, with the given body (clients that do not follow it may read either). */
    public void redirect(String location, JsonElement body) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        send(302, "application/json; charset=utf-8", body == null ? "" : GSON.toJson(body));
    }

    public void send(int status, String contentType, String body) throws IOException {
        send(status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    public void send(int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equalsIgnoreCase(getMethod());
        exchange.sendResponseHeaders(status, head || bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(bytes);
            }
        }
    }

    /** Escapes text for HTML, the way the real answers carry names and titles. */
    public static String escapeHtml(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
