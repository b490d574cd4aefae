/*
 * Reads audio from an MPEG transport stream. open splits the stream by PID through TsDemuxer,
 * builds a reader on each channel and keeps the first one that has an audio stream. Each reader
 * scans PES packets from its channel and groups them by stream id into TsElementaryStream queues.
 * A stream that is pulling frames reads ahead and passes packets of other ids to their own queues.
 * Payloads live in 64 KiB buffers taken from a synchronized pool, and recycleBuffer returns them
 * to it.
 */
package mpegts2;

import java.io.Closeable;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import reader.BaseReader;
import stream.MediaStream;
import streamio.InputSource;
import mpegts.PesHeader;
import mpegts.PesParser;
import mpegts.TsDemuxer;
import sample.MediaSample;

public class TsProgramReader extends BaseReader implements Closeable {
    private Map<Integer, TsStream> streamsById = new HashMap();
    private ReadableByteChannel channel;
    private List<ByteBuffer> bufferPool;

    /**
     * Construction reads packets from the channel right away through discoverPrograms, so the
     * channel's position has moved before the caller uses it.
     */
    public TsProgramReader(ReadableByteChannel channel) throws IOException {
        super(channel, 4096);
        this.channel = channel;
        this.bufferPool = new ArrayList();
        this.discoverPrograms();
    }

    /**
     * A new stream id creates a stream whose queue starts with this packet; a known id appends the
     * packet to that stream's queue.
     */
    private void addPacket(PesHeader pkt) throws IOException {
        TsStream stream = this.streamsById.get(pkt.streamId);
        if (stream == null) {
            stream = new TsElementaryStream(this, pkt.streamId, pkt);
            this.streamsById.put(pkt.streamId, stream);
        } else {
            stream.queuePacket(pkt);
        }

    }

    /**
     * Throws IllegalStateException when there are no PIDs. Every other channel is closed,
     * including all that come after the chosen one. It returns null when no program has an audio
     * stream.
     */
    public static TsProgramReader open(InputSource source) throws IOException {
        TsDemuxer demuxer = new TsDemuxer(source);
        Set pids = demuxer.getPids();
        if (pids.size() == 0) {
            throw new IllegalStateException("The MPEG TS stream contains no programs");
        } else {
            TsProgramReader result = null;
            Iterator iterator = pids.iterator();

            while (iterator.hasNext()) {
                Integer programId = (Integer) iterator.next();
                ReadableByteChannel channel = demuxer.getChannel(programId);
                if (result != null) {
                    channel.close();
                } else {
                    TsProgramReader reader = new TsProgramReader(channel);
                    if (reader.getPlayableStreams().size() > 0) {
                        result = reader;
                    } else {
                        channel.close();
                    }
                }
            }

            return result;
        }
    }

    /**
     * Always reads at least one packet, then continues while fewer than two streams are known and
     * i is below five times the stream count. For example, with one stream the loop stops at i =
     * 5, and it stops as soon as a second id appears or the channel ends.
     */
    protected void discoverPrograms() throws IOException {
        int i = 0;

        while (i == 0 || i < this.streamsById.size() * 5 && this.streamsById.size() < 2) {
            PesHeader pkt = this.readPacket(this.obtainBuffer());
            if (pkt == null) {
                break;
            }

            this.addPacket(pkt);
            ++i;
        }

    }

    /**
     * Returns only streams whose id PesParser treats as audio, in HashMap iteration order.
     */
    public List<Object> getPlayableStreams() {
        List<Object> results = new ArrayList();
        Iterator iterator = this.streamsById.values().iterator();

        while (iterator.hasNext()) {
            TsStream stream = (TsStream) iterator.next();
            if (PesParser.isAudioStreamId(stream.streamId)) {
                results.add(stream);
            }
        }

        return results;
    }

    /**
     * Takes the oldest pooled buffer if there is one, otherwise allocates 65536 bytes; the
     * allocation happens outside the lock.
     */
    public ByteBuffer obtainBuffer() {
        synchronized (this.bufferPool) {
            if (this.bufferPool.size() > 0) {
                return this.bufferPool.remove(0);
            }
        }

        return ByteBuffer.allocate(65536);
    }

    /**
     * Skips markers until the current one is an MPEG stream id. It parses the header from tmp, a
     * snapshot taken at the start of the packet, then reads the rest of the packet into lb. It
     * returns null once skipToMarker finds no further marker. Duplicates are used so the caller's
     * buffer keeps its own position.
     */
    public PesHeader readPacket(ByteBuffer out) throws IOException {
        ByteBuffer lb = out.duplicate();

        ByteBuffer tmp;
        do {
            if (PesParser.isMpegStreamId(this.currentMarker)) {
                tmp = lb.duplicate();
                this.readToNextMarker(lb);
                PesHeader pesHeader = PesParser.parsePacketHeader(tmp, this.currentPosition());

                // A zero length gives no size, so bytes are read marker by marker until the
                // next MPEG stream id marker.
                if (pesHeader.length == 0) {
                    while (!PesParser.isMpegStreamId(this.currentMarker) && this.readToNextMarker(lb)) {
                    }
                } else {
                    // Asks for length + 6 bytes minus what lb already holds; for example, length 1000
                    // with 200 bytes in lb asks for 806 more.
                    this.read(lb, pesHeader.length - lb.position() + 6);
                }

                ((Buffer) tmp).limit(lb.position());
                // The data shares content with the pooled buffer, running from the packet start to
                // the end of what was read.
                pesHeader.data = tmp;

                return pesHeader;
            }
        } while (this.skipToMarker());

        return null;
    }

    /**
     * Only position and limit are reset, and obtainBuffer may hand the buffer out again. Neither
     * it nor any PesHeader.data view of it may be used after this call.
     */
    public void recycleBuffer(ByteBuffer buffer) {
        ((Buffer) buffer).clear();
        synchronized (this.bufferPool) {
            this.bufferPool.add(buffer);
        }

    }

    @Override
    public void close() throws IOException {
        this.channel.close();
    }

    public static class TsElementaryStream extends TsStream {
        /**
         * In 90 kHz ticks; used until two frames give a measured gap, and kept for the last frame.
         */
        private long frameDuration = 3003L;
        private int frameCounter;
        private MediaSample currentFrame;


        public TsElementaryStream(TsProgramReader demux, int streamId, PesHeader firstPkt) throws IOException {
            super(demux, streamId, firstPkt);
        }

        /**
         * Keeps one frame of lookahead so each duration is the gap to the next frame's pts; for
         * example, pts 9000 followed by 12003 gives 3003.
         */
        @Override
        public MediaSample readFrame() throws IOException {
            if (this.currentFrame == null) {
                this.currentFrame = this.nextFrame(null);
            }

            MediaSample result = this.currentFrame;
            if (result == null) {
                return null;
            } else {
                this.currentFrame = this.nextFrame(null);
                if (this.currentFrame != null) {
                    this.frameDuration = this.currentFrame.getPts() - result.getPts();
                }

                result.setDuration(this.frameDuration);

                return result;
            }
        }

        /**
         * Takes the oldest queued packet if there is one. Otherwise it reads packets from the
         * owner, queueing packets of other ids through addPacket, until it gets one of its own or
         * the end of the stream. frameCounter increases once per sample.
         */
        public MediaSample nextFrame(ByteBuffer buffer) throws IOException {
            PesHeader pp;
            if (this.packets.size() <= 0) {
                while (true) {
                    pp = this.owner.readPacket(this.owner.obtainBuffer());
                    if (pp == null || pp.streamId == this.streamId) {
                        break;
                    }

                    this.owner.addPacket(pp);
                }
            } else {
                pp = this.packets.remove(0);
            }

            return pp == null ? null : MediaSample.create(pp.data, pp.pts, 90000, 0L, this.frameCounter++, MediaSample.FrameType.UNKNOWN, null);
        }
    }

    public static abstract class TsStream implements MediaStream {
        protected int streamId;
        protected TsProgramReader owner;
        protected List<PesHeader> packets = new ArrayList();

        public TsStream(TsProgramReader owner, int streamId, PesHeader firstPkt) throws IOException {
            this.owner = owner;
            this.streamId = streamId;
            this.packets.add(firstPkt);
        }

        /**
         * Appends to the queue; when the list is null, the packet's buffer goes back to the
         * owner's pool instead.
         */
        public void queuePacket(PesHeader pp) {
            if (this.packets != null) {
                this.packets.add(pp);
            } else {
                this.owner.recycleBuffer(pp.data);
            }

        }
    }
}
