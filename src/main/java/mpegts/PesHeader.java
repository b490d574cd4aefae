package mpegts;

import java.nio.ByteBuffer;

/**
 * Parsed PES header fields; pts and dts hold -1 when absent, and the parsers in this package
 * always pass null data.
 */
public class PesHeader {
    public ByteBuffer data;
    public long pts;
    public long dts;
    public int streamId;
    public int pid;
    public long position;

    public PesHeader(ByteBuffer data, long pts, int streamId, int pid, long position, long dts) {
        this.data = data;
        this.pts = pts;
        this.streamId = streamId;
        this.pid = pid;
        this.position = position;
        this.dts = dts;
    }
}
