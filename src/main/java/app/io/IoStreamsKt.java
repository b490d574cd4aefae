/*
 * Static entry points that turn sockets, files and input streams into Source and Sink objects and
 * wrap those in buffered forms. Each method only forwards its argument to StreamAdapters or
 * BufferExtensions and returns that result unchanged, so both the behaviour and the declared
 * exceptions come from those classes.
 */
package app.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public final class IoStreamsKt {

	public static final boolean isAndroidGetsocknameError(AssertionError e) {
		return StreamAdapters.isAndroidGetsocknameError(e);
	}

	public static final Sink sinkFromSocket(Socket socket) throws IOException {
		return StreamAdapters.sinkFromSocket(socket);
	}

	public static final Source sourceFromFile(File file) throws FileNotFoundException {
		return StreamAdapters.sourceFromFile(file);
	}

	public static final Source sourceFromStream(InputStream input) {
		return StreamAdapters.sourceFromStream(input);
	}

	public static final BufferedSource bufferSource(Source source) {
		return BufferExtensions.bufferSource(source);
	}

	public static final BufferedSink bufferSink(Sink output) {
		return BufferExtensions.bufferSink(output);
	}

	public static final Source sourceFromSocket(Socket socket) throws IOException {
		return StreamAdapters.sourceFromSocket(socket);
	}
}
