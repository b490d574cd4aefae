// Local stand-in for the web endpoints of VK, SoundCloud, Yandex Music, Deezer and Firebase Storage,
// used by the tests and the start command: the HTTP server that routes each real host to its
// service handler and serves the media files.
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Listens on localhost. Each real host is the first path segment: a request meant for
 * https://vk.com/al_audio.php arrives as http://localhost:PORT/vk.com/al_audio.php. Besides the
 * service hosts it serves /audio/&lt;name&gt;.mp3 and /images/&lt;name&gt;.png from the folders
 * next to the data file.
 *
 * <p>To add a service, write a {@link ServiceHandler} that reads its own section of the data
 * file and register it in the constructor.
 */
public final class StubServer {
    public static final int DEFAULT_PORT = 8089;
    public static final String DEFAULT_DATA = "stubs/data/stub-data.json";

    private static final Pattern SAFE_NAME = Pattern.compile("[A-Za-z0-9._-]+");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final Map<String, ServiceHandler> handlers = new LinkedHashMap<>();
    private final Path audioDir;
    private final Path imageDir;
    private final HttpServer server;
    private final ExecutorService executor;

    private StubServer(int port, Path data) throws IOException {
        JsonObject root;
        try (Reader reader = Files.newBufferedReader(data, StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
        }
        Path dataDir = data.toAbsolutePath().getParent();
        audioDir = dataDir.resolve("audio");
        imageDir = dataDir.resolve("images");

        register(new VkHandler(root.getAsJsonObject("vk")));
        register(new SoundCloudHandler(root.getAsJsonObject("soundcloud")));
        register(new YandexHandler(root.getAsJsonObject("yandex")));
        register(new DeezerHandler(root.getAsJsonObject("deezer")));

        register(new StorageHandler(dataDir.resolve("storage")));

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::dispatch);
        server.start();
    }

    private void register(ServiceHandler handler) {
        for (String host : handler.hosts()) {
            handlers.put(host, handler);
        }
    }

    /** Starts a server on port (0: any free port) with the default data file. */
    public static StubServer start(int port) {
        return start(port, Paths.get(DEFAULT_DATA));
    }

    public static StubServer start(int port, Path data) {
        try {
            return new StubServer(port, data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://localhost:" + getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Arguments: port (default 8089), data file (default stubs/data/stub-data.json). */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path data = Paths.get(args.length > 1 ? args[1] : DEFAULT_DATA);
        StubServer stub = start(port, data);
        System.out.println("Stub server listening on " + stub.getBaseUrl() + " with " + data);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String full = exchange.getRequestURI().getPath();
            String rest = full.startsWith("/") ? full.substring(1) : full;
            int slash = rest.indexOf('/');
            String first = (slash < 0 ? rest : rest.substring(0, slash)).toLowerCase(Locale.ROOT);
            String path = slash < 0 ? "/" : rest.substring(slash);
            StubRequest request = new StubRequest(exchange, first, path);

            if (first.equals("audio")) {
                serveFile(request, exchange, audioDir, path.substring(1), "audio/mpeg");
            } else if (first.equals("images")) {
                serveFile(request, exchange, imageDir, path.substring(1), "image/png");
            } else if (handlers.containsKey(first)) {
                handlers.get(first).handle(request);
            } else {
                request.sendText(404, "No stand-in for host '" + first + "'");
            }
        } catch (IOException e) {
            // the client hung up, or the server is stopping
        } catch (RuntimeException e) {
            e.printStackTrace();
            try {
                byte[] bytes = ("Stub server error: " + e).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(500, bytes.length);
                exchange.getResponseBody().write(bytes);
            } catch (IOException | RuntimeException ignored) {
                // the answer had already started
            }
        } finally {
            exchange.close();
        }
    }

    /** Serves a file by name, with a single byte range when the player asks for one. */
    private static void serveFile(StubRequest request, HttpExchange exchange, Path dir, String name,
                                  String contentType) throws IOException {
        Path file = dir.resolve(name);
        if (!SAFE_NAME.matcher(name).matches() || !Files.isRegularFile(file)) {
            request.sendText(404, "No such file: " + name);
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        int start = 0;
        int end = bytes.length - 1;
        int status = 200;
        String range = request.header("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) {
                start = Math.max(0, bytes.length - Integer.parseInt(m.group(2)));
            } else {
                start = Integer.parseInt(m.group(1));
                if (!m.group(2).isEmpty()) {
                    end = Math.min(end, Integer.parseInt(m.group(2)));
                }
            }
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + bytes.length);
        }
        int length = end - start + 1;
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if ("HEAD".equalsIgnoreCase(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes, start, length);
        }
    }
}
