// Local stand-in for the Firebase Storage download host, used by the tests and the start command:
// it serves the stored files under stubs/data/storage by their path, so an update download stays local.
package stubserver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

public final class StorageHandler implements ServiceHandler {
    private final Path root;

    public StorageHandler(Path root) {
        this.root = root.normalize();
    }

    @Override
    public List<String> hosts() {
        return Collections.singletonList("firebasestorage.googleapis.com");
    }

    /** The file the path names, e.g. /releases/murglar-1.9.0_166.apk; any other path is not found. */
    @Override
    public void handle(StubRequest request) throws IOException {
        Path file = root.resolve(request.getPath().substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            request.sendText(404, "No such object: " + request.getPath());
            return;
        }
        request.send(200, "application/vnd.android.package-archive", Files.readAllBytes(file));
    }
}
