package app.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * Static entry points that pass each call unchanged to StreamAdapters or BufferExtensions. The
 * IOException and FileNotFoundException declared on the socket and file variants are thrown by
 * those delegates.
 */
public final class IoStreamsKt {

	public static final boolean isAndroidGetsocknameError(AssertionError e) {
		return StreamAdapters.isAndroidGetsocknameError(e);
	}

	public static final Sink sinkFromSocket(Socket $this$sinkFromSocket) throws IOException {
		return StreamAdapters.sinkFromSocket($this$sinkFromSocket);
	}

	public static final Source sourceFromFile(File $this$sourceFromFile) throws FileNotFoundException {
		return StreamAdapters.sourceFromFile($this$sourceFromFile);
	}

	public static final Source sourceFromStream(InputStream $this$sourceFromStream) {
		return StreamAdapters.sourceFromStream($this$sourceFromStream);
	}

	public static final BufferedSource bufferSource(Source $this$bufferSource) {
		return BufferExtensions.bufferSource($this$bufferSource);
	}

	public static final BufferedSink bufferSink(Sink $this$bufferSink) {
		return BufferExtensions.bufferSink($this$bufferSink);
	}

	public static final Source sourceFromSocket(Socket $this$sourceFromSocket) throws IOException {
		return StreamAdapters.sourceFromSocket($this$sourceFromSocket);
	}
}
