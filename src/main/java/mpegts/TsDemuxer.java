/*
 * Splits a stream of fixed 188-byte transport packets into one ReadableByteChannel per PID. The
 * constructor scans the source with findPids for PIDs whose payload begins with a PES start code,
 * makes a PidChannel for each, and then rewinds the source to 0. Reading any channel pulls packets
 * lazily from the shared source through readNextPacket, which routes each payload to its PID's
 * queue. Packets for other PIDs therefore wait in memory until those channels are read, and all
 * channels advance the same source position.
 */
package mpegts;

import coreutil.Assertions;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import streamio.BufferUtils;
import streamio.InputSource;

public class TsDemuxer {

    public static class TsPacket {
        public int pid;
        public boolean payloadStart;
        public ByteBuffer payload;

        public TsPacket(int pid,
                        boolean payloadStart,
                        ByteBuffer payload) {
            this.pid = pid;
            this.payloadStart = payloadStart;
            this.payload = payload;
        }
    }

    /**
     * Queues the payload buffers themselves, each still backed by its packet's 188-byte array,
     * rather than copying them.
     */
    private static class PidChannel implements ReadableByteChannel {
        private final TsDemuxer tsDemuxer;
        private List<ByteBuffer> queue;
        private boolean closed;

        public PidChannel(TsDemuxer tsDemuxer) {
            this.tsDemuxer = tsDemuxer;

            queue = new ArrayList<ByteBuffer>();
        }

        @Override
        public boolean isOpen() {
            // A channel reports open only while it has not been closed and the shared source is
            // still open.
            return !closed && tsDemuxer.source.isOpen();
        }

        @Override
        public void close() throws IOException {
            closed = true;
            // Closing drops queued payloads, and enqueue ignores any packet that arrives
            // afterwards.
            queue.clear();
        }

        public void enqueue(TsPacket packet) {
            if (closed)
                return;
            // A packet with only an adaptation field has no payload, so nothing is queued.
            if (packet.payload == null)
                return;
            queue.add(packet.payload);
        }

        @Override
        public int read(ByteBuffer buf) throws IOException {
            int l;
            int total = 0;
            // Fills buf until it is full, pulling packets from the shared source whenever the
            // queue is empty; those pulls can also fill other channels' queues. For example, with
            // 200 bytes of room and one 184-byte payload queued, it copies 184 bytes, then reads
            // packets until 16 more bytes arrive.
            while (buf.hasRemaining()) {
                while (queue.size() == 0)
                    if (!tsDemuxer.readNextPacket())
                        return total > 0 ? total : -1;

                ByteBuffer buffer = queue.get(0);
                l = Math.min(buf.remaining(), buffer.remaining());
                buf.put(BufferUtils.read(buffer, l));
                // A payload that is only partly copied stays at the head of the queue with its
                // position advanced.
                if (!buffer.hasRemaining())
                    queue.remove(0);
                total += l;
            }
            return total;
        }
    }

    private InputSource source;
    private Map<Integer, PidChannel> channels;

    public TsDemuxer(InputSource f) throws IOException {
        this.source = f;

        channels = new HashMap<Integer, PidChannel>();
        Set<Integer> pids = findPids(f);
        for (int pid : pids) {
            channels.put(pid, new PidChannel(this));
        }
        f.setPosition(0);
    }

    private boolean readNextPacket() throws IOException {
        TsPacket packet = readPacket(source);

        if (packet == null)
            return false;
        PidChannel channel = channels.get(packet.pid);
        // Packets whose PID was not found during the scan are read and dropped.
        if (channel != null)
            channel.enqueue(packet);
        return true;
    }

    public static TsPacket readPacket(ReadableByteChannel source) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(188);
        // A short read at the end of the source returns null, so a trailing partial packet is
        // discarded.
        if (BufferUtils.readFromChannel(source, header) != 188)
            return null;

        header.flip();

        return parsePacket(header);
    }

    public static TsPacket parsePacket(ByteBuffer header) {
        // Every packet must begin with the sync byte 0x47.
        Assertions.check(0x47 == (header.get() & 0xff));
        // getShort sign-extends, but the 0x1fff mask keeps only the 13-bit PID, and bit 14 is the
        // payload-start flag.
        int bytes2 = header.getShort();
        int pid = bytes2 & 0x1fff;
        boolean payloadStart = (((bytes2 >> 14) & 1) == 1);
        int cc_flags = header.get() & 0xff;
        // Flag 0x20 marks an adaptation field; its first byte gives how many bytes to skip.
        if ((cc_flags & 0x20) != 0) {
            BufferUtils.skip(header, header.get() & 0xff);
        }
        // Flag 0x10 marks a payload. The returned payload is the packet buffer itself, positioned
        // just after the header.
        return new TsPacket(pid, payloadStart, (cc_flags & 0x10) == 0 ? null : header);
    }

    // Collects the PIDs whose payload starts with a PES start code prefix.
    public Set<Integer> findPids(InputSource f) throws IOException {
        long pos = f.getPosition();
        Set<Integer> pids = new HashSet<Integer>();
        int i = 0;
        // Reads until one PID is found, then continues until the packet count reaches 500 times
        // the number of PIDs found, or the data ends. For example, with one PID the scan stops at
        // 500 packets unless a second PID raises the limit to 1000.
        while (pids.size() == 0 || i < pids.size() * 500) {
            TsPacket tsPacket = readPacket(f);
            if (tsPacket == null)
                break;
            if (tsPacket.payload != null && !pids.contains(tsPacket.pid)) {
                // Reads from a duplicate so the payload position is unchanged; masking off the low
                // byte and comparing with 0x100 tests for the bytes 00 00 01.
                if ((tsPacket.payload.duplicate().getInt() & ~0xFF) == 0x100)
                    pids.add(tsPacket.pid);
            }
            i++;
        }
        // Restores the position the scan began at, although the constructor then resets it to 0
        // anyway.
        f.setPosition(pos);
        return pids;
    }

    public ReadableByteChannel getChannel(int pid) {
        return this.channels.get(pid);
    }

    public Set<Integer> getPids() {
        // Returns the map's live key set rather than a copy.
        return channels.keySet();
    }
}
