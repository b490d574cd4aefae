/*
 * Parses PES packet headers out of a ByteBuffer. parsePacketHeader reads the stream id and packet
 * length. It then branches on the next byte: the flagged layout is handled by
 * parseHeaderWithFlags, and the stuffing and prefix layout by parseOptionalHeader. Both decode
 * 33-bit timestamps with readTimestamp or readPtsWithPrefix and leave the buffer just past the
 * header. The Descriptor subclasses are empty markers, looked up by tag number through tagClasses.
 */
package mpegts;

import coreutil.Clock;
import java.nio.ByteBuffer;
import numbers.Rational;
import streamio.BufferUtils;

public class PesParser {

    public static class Descriptor {

    }

    public static class SequenceHeaderTable extends Descriptor {

        /**
         * There are 16 entries, so any 4-bit code can index the table; codes 0 and 9 to 15 map to
         * null.
         */
        Rational[] frameRates = {null, new Rational(24000, 1001), new Rational(24, 1), new Rational(25, 1), new Rational(30000, 1001),
                new Rational(30, 1),
                new Rational(50, 1), new Rational(60000, 1001), new Rational(60, 1), null, null, null, null, null, null, null };

    }

    public static class ContextStream extends Descriptor {

    }

    public static class ExtendedClock extends Descriptor {

        private Clock clock = Clock.create();
    }

    public static class HeaderStream extends Descriptor {

    }

    public static class GraphicsStream extends Descriptor {

    }

    public static class BitstreamStream extends Descriptor {

    }

    public static class AudioStream extends Descriptor {

    }

    public static class DataStream extends Descriptor {

    }

    public static class PcrTable extends Descriptor {

        private Clock clock = Clock.create();
    }

    // Descriptor classes indexed by descriptor tag.
    public static Class<? extends Descriptor>[] tagClasses = new Class[256];
    static {
        // The array has 256 slots so any unsigned tag byte indexes it; tags not assigned here stay
        // null.
        tagClasses[2] = SequenceHeaderTable.class;
        tagClasses[3] = ContextStream.class;
        tagClasses[6] = DataStream.class;
        tagClasses[5] = PcrTable.class;
        tagClasses[10] = ExtendedClock.class;
        tagClasses[27] = HeaderStream.class;
        tagClasses[28] = GraphicsStream.class;
        tagClasses[40] = BitstreamStream.class;
        tagClasses[43] = AudioStream.class;
    }

    static int unsigned(int b) {
        // Keeps only the low 8 bits, so the constants 0xC0 to 0xDF used below pass through
        // unchanged, for example unsigned(0xC0) is 192.
        return b & 0xff;
    }

    public static final boolean isMpegStreamId(int sid) {
        return sid >= 445 && sid <= 495;
    }

    // Reads a 33-bit timestamp whose first byte has already been consumed.
    public static long readPtsWithPrefix(ByteBuffer buffer, int first) {
        // The first byte supplies bits 32 to 30 of the timestamp from its bits 3 to 1, and the
        // next byte supplies bits 29 to 22. For example, a first byte of 0x23 masks to 2, which
        // adds 2 << 29 = 1073741824.
        long hi = (((long) (first & 0xE)) << 29) | ((buffer.get() & 0xff) << 22);
        int otherb = buffer.get() & 0xff;
        // The top 7 bits of this byte become bits 21 to 15; its lowest bit is dropped by the
        // shift.
        long mid = (otherb >> 1) << 15;
        int lastb = buffer.get() & 0xff;
        hi |= mid | (lastb << 7);
        otherb = buffer.get() & 0xff;
        // The last byte's top 7 bits become bits 6 to 0, completing the 33-bit value after four
        // more bytes have been read.
        hi |= otherb >> 1;
        return hi;
    }

    public static long readTimestamp(ByteBuffer buffer) {
        // Uses the same bit layout as readPtsWithPrefix but reads all five bytes itself.
        long hi = (((long) (buffer.get() & 0xE)) << 29) | ((buffer.get() & 0xff) << 22);
        int otherb = buffer.get() & 0xff;
        long mid = (otherb >> 1) << 15;
        int lastb = buffer.get() & 0xff;
        hi |= mid | (lastb << 7);
        otherb = buffer.get() & 0xff;
        hi |= otherb >> 1;

        return hi;
    }

    public static boolean isAudioStreamId(int sid) {
        // Matches ids 0xC0 through 0xDF, plus the two single ids 0xBD and 0xBF.
        return (sid >= unsigned(0xC0) && sid <= unsigned(0xDF)) || sid == unsigned(0xBD) || sid == unsigned(0xBF);
    }

    public static PesHeader parseOptionalHeader(int b, int length, int sid, ByteBuffer buffer, long position) {
        long pts, dts;
        // Skips 0xFF stuffing bytes until the first byte that carries data.
        while (b == 0xff) {
            b = buffer.get() & 0xff;
        }
        // When the top two bits are 01, the byte after b is discarded and the one after that
        // becomes the new flag byte.
        if ((b & 0xc0) == 0x40) {
            buffer.get();
            b = buffer.get() & 0xff;
        }
        // A top nibble of 0011 means a PTS followed by a DTS, ten bytes in all counting b.
        if ((b & 0xf0) == 0x30) {
            pts = readPtsWithPrefix(buffer, b);
            dts = readTimestamp(buffer);
        } else if ((b & 0xf0) == 0x20) {
            // A top nibble of 0010 means a PTS only, so dts stays -1.
            pts = readPtsWithPrefix(buffer, b);
            dts = -1;
        } else if (b == 0x0f) {
            // The exact byte 0x0F means the header has no timestamps.
            pts = dts = -1;
        } else {
            // Any other byte pattern ends parsing with an exception.
            throw new RuntimeException("Invalid data");
        }

        return new PesHeader(null, pts, sid, length, position, dts);
    }

    public static PesHeader parseHeaderWithFlags(int b, int length, int sid, ByteBuffer buffer, long position) {
        int flags = buffer.get() & 0xff;
        long pts = -1;
        long dts = -1;
        // This is the number of header bytes that follow; the code subtracts what it reads from it
        // and skips the rest so the buffer ends at the payload.
        int headerDataLen = buffer.get() & 0xff;
        // With the top flag bits 10 only a PTS is present; for example, a header length of 8 reads
        // 5 bytes and skips 3.
        if ((flags & 0xc0) == 0x80) {
            pts = readTimestamp(buffer);
            headerDataLen -= 5;
            BufferUtils.skip(buffer, headerDataLen);
        } else if ((flags & 0xc0) == 0xc0) {
            pts = readTimestamp(buffer);
            dts = readTimestamp(buffer);
            headerDataLen -= 10;
            BufferUtils.skip(buffer, headerDataLen);
        } else {
            // When the top bits are 00 or 01 there is no timestamp, and the whole header data is
            // skipped.
            BufferUtils.skip(buffer, headerDataLen);
        }

        return new PesHeader(null, pts, sid, length, position, dts);
    }

    public static PesHeader parsePacketHeader(ByteBuffer buffer, long position) {
        // Reads four bytes and keeps only the last as the stream id; the next two bytes, unsigned,
        // are the packet length.
        int sid = buffer.getInt() & 0xff;
        int length = buffer.getShort() & 0xFFFF;

        // Stream id 0xBF returns with no timestamps and leaves the buffer just after the length
        // field.
        if (sid == 0xbf) {
            return new PesHeader(null, -1, sid, length, position, -1);
        }
        int b = buffer.get() & 0xff;
        // A first byte whose top bits are 10 selects the flagged layout; anything else goes to the
        // stuffing and prefix parser.
        if ((b & 0xc0) == 0x80) {
            return parseHeaderWithFlags(b, length, sid, buffer, position);
        }
        return parseOptionalHeader(b, length, sid, buffer, position);
    }
}
