// Local stand-in for the web endpoints of VK, SoundCloud, Yandex Music, Deezer and Firebase Storage,
// used by the tests and the start command: the contract of one service's handler inside the
// stand-in server.
package stubserver;

import java.io.IOException;
import java.util.List;

/**
 * Answers the requests of one service. StubServer routes a request for
 * http://localhost:PORT/&lt;host&gt;/&lt;path&gt; to the handler that lists &lt;host&gt;
 * among its hosts. A handler keeps its own in-memory state, loaded from its section of the data
 * file, so each server instance starts fresh.
 */
public interface ServiceHandler {
    /** The real hosts this handler stands in for, e.g. "vk.com", "api.vk.me". */
    List<String> hosts();

    /** Answers the request; an unknown path answers 404. */
    void handle(StubRequest request) throws IOException;
}
