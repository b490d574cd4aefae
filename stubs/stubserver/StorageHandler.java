// Local stand-in for the Firebase Storage download host, used by the tests and the start command:
// it answers every file with a small stand-in release file, so an update download stays local.
package stubserver;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public final class StorageHandler implements ServiceHandler {
    @Override
    public List<String> hosts() {
        return Collections.singletonList("firebasestorage.googleapis.com");
    }

    @Override
    public void handle(StubRequest request) throws IOException {
        request.send(200, "application/vnd.android.package-archive", "stand-in release file " + request.getPath());
    }
}
