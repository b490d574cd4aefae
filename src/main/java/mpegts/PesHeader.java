/*
 * Holds the fields of one parsed PES header. PesParser fills pts and dts with -1 when the header
 * carries no timestamp, and always passes null for data.
 */
package mpegts;

import java.nio.ByteBuffer;

public class PesHeader {
    public ByteBuffer data;
    public long pts;
    public long dts;
    public int streamId;
    public int length;
    public long position;

    /**
     * The constructor takes dts last, after position, even though the field is declared second.
     */
    public PesHeader(ByteBuffer data, long pts, int streamId, int length, long position, long dts) {
        this.data = data;
        this.pts = pts;
        this.streamId = streamId;
        this.length = length;
        this.position = position;
        this.dts = dts;
    }
}
