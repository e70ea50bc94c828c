/*
 * Holds the state of one TCP flow between a local and a remote address and port, and writes ACK
 * and FIN+ACK segments back toward the local side through the processor's tunOutput. Each segment
 * is a 20-byte TCP header with the ports swapped, checksummed over a 12-byte pseudo-header plus
 * the header, then wrapped in an IPv4 packet with protocol 6. The sequence and acknowledgment
 * counters are atomic, while state and the byte counters are plain fields. The body of close runs
 * at most once, and it removes the flow from the processor's tcpFlows map.
 */
package app.proxy;

import format.StringFormats;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class TcpConnection {

    /**
     * The next sequence number to send; it starts at 1, and close adds 1 after sending a FIN.
     */
    public final AtomicInteger sequenceNumber;

    public final AtomicInteger acknowledgmentNumber;

    /**
     * Written as a 16-bit field: the default 65535 fits exactly, and larger values would keep only
     * their low 16 bits.
     */
    public int windowSize;

    public final ConcurrentLinkedDeque<byte[]> pendingData;

    public final IpPacketRouter streams;

    public final TunPacketProcessor lwip;

    public final String sourceAddress;

    public final int sourcePort;

    public final String destinationAddress;

    public final int destinationPort;

    public final String connectionId;

    /**
     * Set once by close, so its body does not run again when close is reached a second time
     * through tcpFlows.
     */
    public final AtomicBoolean closed;

    public int state;

    public int bytesSent;

    public int bytesReceived;

    public TcpConnection(TunPacketProcessor lwip, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort) {
        Intrinsics.checkNotNullParameter(lwip, "lwip");
        this.lwip = lwip;
        this.sourceAddress = sourceAddress;
        this.sourcePort = sourcePort;
        this.destinationAddress = destinationAddress;
        this.destinationPort = destinationPort;
        this.connectionId = sourceAddress + ":" + sourcePort + "-" + destinationAddress + ":" + destinationPort;
        this.closed = new AtomicBoolean(false);
        this.state = 1;
        this.sequenceNumber = new AtomicInteger(1);
        this.acknowledgmentNumber = new AtomicInteger(0);
        this.windowSize = 65535;
        this.pendingData = new ConcurrentLinkedDeque<>();
        new ConcurrentLinkedQueue<>();
        this.streams = new IpPacketRouter(this);
        this.state = 1;
        Intrinsics.checkNotNullParameter("[" + this.connectionId + "] 创建TCP连接，初始状态=" + StringFormats.stateName(this.state), "message");
    }

    /**
     * Only the first call gets past compareAndSet. In state 5 or 8 it sends FIN+ACK and moves to
     * state 6 or 10; in any other state it sets state 1 without sending anything.
     */
    public final void close() throws IOException {
        if (this.closed.compareAndSet(false, true)) {
            Intrinsics.checkNotNullParameter("[" + this.connectionId + "] 关闭连接，当前状态=" + StringFormats.stateName(this.state), "message");
            int currentState = this.state;
            String source = this.sourceAddress;
            String destination = this.destinationAddress;
            TunPacketProcessor processor = this.lwip;
            int srcPort = this.sourcePort;
            int dstPort = this.destinationPort;
            if (currentState == 5 || currentState == 8) {
                byte[] header = new byte[20];
                ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.BIG_ENDIAN);
                buffer.putShort((short) dstPort);
                buffer.putShort((short) srcPort);
                buffer.putInt(this.sequenceNumber.get());
                buffer.putInt(this.acknowledgmentNumber.get());
                // data offset: 5 words
                buffer.put((byte) 80);
                // flags: FIN + ACK
                buffer.put((byte) 17);
                buffer.putShort((short) this.windowSize);
                buffer.putShort((short) 0);
                buffer.putShort((short) 0);
                // Addresses are swapped because the segment goes from the remote side to the local
                // one; 20 is the length of this header-only segment.
                byte[] pseudoHeader = buildPseudoHeader(20, destination, source);
                short checksum = IpPacketUtilsKt.checksum(ArraysKt.plus(pseudoHeader, header));
                ((Buffer) buffer).position(16);
                buffer.putShort(checksum);
                byte[] packet = IpPacketUtilsKt.buildIpPacket(destination, source, 6, header);
                processor.tunOutput.write(packet);
                Intrinsics.checkNotNullParameter("[" + this.connectionId + "] 发送FIN+ACK包，seq=" + this.sequenceNumber.get() + "，ack=" + this.acknowledgmentNumber.get(), "message");
                // The FIN uses one sequence number, so the next segment carries seq + 1.
                this.sequenceNumber.incrementAndGet();
                int nextState = this.state == 5 ? 6 : 10;
                this.state = nextState;
                Intrinsics.checkNotNullParameter("[" + this.connectionId + "] 发送FIN，状态变更为" + StringFormats.stateName(nextState), "message");
            } else {
                this.state = 1;
            }
            Intrinsics.checkNotNullParameter("[" + this.connectionId + "] 连接统计: 总发送=" + this.bytesSent + "字节，总接收=" + this.bytesReceived + "字节", "message");
            String flowKey = source + ":" + srcPort + "-" + destination + ":" + dstPort;
            processor.getClass();
            // Uses the same key layout as connectionId. If the removed entry is this connection,
            // the nested close returns at once because closed is already true.
            TcpConnection connection = (TcpConnection) processor.tcpFlows.remove(flowKey);
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Sends a header-only ACK with the current counters. It leaves sequenceNumber unchanged
     * because a segment without data or FIN uses no sequence space.
     */
    public final void sendAck() throws IOException {
        byte[] header = new byte[20];
        ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.BIG_ENDIAN);
        buffer.putShort((short) this.destinationPort);
        buffer.putShort((short) this.sourcePort);
        buffer.putInt(this.sequenceNumber.get());
        buffer.putInt(this.acknowledgmentNumber.get());
        // data offset: 5 words
        buffer.put((byte) 80);
        // flags: ACK
        buffer.put((byte) 16);
        buffer.putShort((short) this.windowSize);
        buffer.putShort((short) 0);
        buffer.putShort((short) 0);
        String destination = this.destinationAddress;
        String source = this.sourceAddress;
        byte[] pseudoHeader = buildPseudoHeader(20, destination, source);
        short checksum = IpPacketUtilsKt.checksum(ArraysKt.plus(pseudoHeader, header));
        ((Buffer) buffer).position(16);
        buffer.putShort(checksum);
        byte[] packet = IpPacketUtilsKt.buildIpPacket(destination, source, 6, header);
        this.lwip.tunOutput.write(packet);
        Intrinsics.checkNotNullParameter("[" + this.connectionId + "] 发送ACK包，seq=" + this.sequenceNumber.get() + "，ack=" + this.acknowledgmentNumber.get(), "message");
    }

    /**
     * Builds the 12-byte pseudo-header: four source bytes, four destination bytes, a zero,
     * protocol 6, then the TCP length. Each address must be four decimal octets; 192 is stored as
     * byte -64, which has the same bits. For a length of 20, the last two bytes are 0x00 0x14.
     */
    public static byte[] buildPseudoHeader(int length, String source, String destination) {
        ByteBuffer buffer = ByteBuffer.allocate(12);
        buffer.order(ByteOrder.BIG_ENDIAN);
        for (String octet : StringsKt.split(source, new String[]{"."}, false, 0)) {
            buffer.put((byte) Integer.parseInt(octet));
        }
        for (String octet : StringsKt.split(destination, new String[]{"."}, false, 0)) {
            buffer.put((byte) Integer.parseInt(octet));
        }
        buffer.put((byte) 0);
        // protocol: TCP
        buffer.put((byte) 6);
        buffer.putShort((short) length);
        byte[] bytes = buffer.array();
        Intrinsics.checkNotNullExpressionValue(bytes, "buf.array()");
        return bytes;
    }
}
