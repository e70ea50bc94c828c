/*
 * Turns bytes written by the caller into TCP segments sent out through the connection's lwip tun
 * output. Each write builds a 20-byte PSH|ACK header from the connection's ports, sequence and
 * acknowledgment numbers and window. It computes the checksum over a pseudo-header plus the
 * segment, wraps the segment in an IP packet with protocol 6 and writes it at once. It then
 * advances the sequence number by the payload length. Writes throw IOException once the connection
 * is closed or outside states 5 and 8, and closing the stream closes the whole connection.
 */
package app.net.lwip;

import android.util.Log;

import app.proxy.IpPacketUtilsKt;
import app.proxy.TcpConnection;
import format.StringFormats;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public final class LwipOutputStream extends OutputStream {

    private final TcpConnection tcpConnection;

    public LwipOutputStream(TcpConnection tcpConnection) {
        this.tcpConnection = tcpConnection;
    }

    @Override
    public void write(int b) throws IOException {
        if (tcpConnection.closed.get()) {
            String msg = "[" + tcpConnection.connectionId + "] 输出流write(int)失败 - 连接已关闭";
            if (Arrays.asList(IpPacketUtilsKt.getLogTags()).contains("LwipTcp")) {
                Log.e("LwipTcp", msg);
            }
            throw new IOException("连接已关闭");
        }
        // Delegates through OutputStream.write(byte[]) to write(b, 0, 1), so a single byte becomes
        // its own one-byte segment.
        write(new byte[]{(byte) b});
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        boolean closed = tcpConnection.closed.get();
        if (closed) {
            String msg = "[" + tcpConnection.connectionId + "] 输出流write(byte[],offset,len)失败 - 连接已关闭";
            if (Arrays.asList(IpPacketUtilsKt.getLogTags()).contains("LwipTcp")) {
                Log.e("LwipTcp", msg);
            }
            throw new IOException("连接已关闭");
        }
        if (tcpConnection.state != 5 &&
                tcpConnection.state != 8) {
            String msg = "[" + tcpConnection.connectionId + "] 输出流write(byte[],offset,len)失败 - 连接未建立"
                    +"，当前状态="+ StringFormats.stateName(tcpConnection.state);
            if (Arrays.asList(IpPacketUtilsKt.getLogTags()).contains("LwipTcp")) {
                Log.e("LwipTcp", msg);
            }
            throw new IOException("连接未建立");
        }
        // 封装数据包并发送
        byte[] payload = new byte[len];
        // Copies only the requested slice; len 0 still sends a header-only segment and leaves the
        // sequence number unchanged.
        System.arraycopy(b, off, payload, 0, len);
        if (tcpConnection.state != 5 &&
                tcpConnection.state != 8) {
            String msg = "[" + tcpConnection.connectionId + "] 发送数据失败 - 连接未建立"
                    +"，当前状态="+ StringFormats.stateName(tcpConnection.state);
            if (Arrays.asList(IpPacketUtilsKt.getLogTags()).contains("LwipTcp")) {
                Log.e("LwipTcp", msg);
            }
            throw new IOException("连接未建立");
        }
        // TCP 头部（20 字节，大端序）
        byte[] header = new byte[20];
        ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.BIG_ENDIAN);
        // Ports, and the addresses below, are written swapped relative to the connection's fields,
        // so the packet travels in the reverse direction of its recorded source and destination.
        buffer.putShort((short) tcpConnection.destinationPort);
        buffer.putShort((short) tcpConnection.sourcePort);
        AtomicInteger seq = tcpConnection.sequenceNumber;
        // The sequence number is read here but advanced only after the packet is written, so if
        // tunOutput.write throws, it stays unchanged.
        buffer.putInt(seq.get());
        AtomicInteger ack = tcpConnection.acknowledgmentNumber;
        buffer.putInt(ack.get());
        buffer.put((byte) 0x50); // 数据偏移 = 5（20 字节头部）
        buffer.put((byte) 0x18); // PSH | ACK
        // The cast keeps only the low 16 bits of windowSize.
        buffer.putShort((short) tcpConnection.windowSize);
        buffer.putShort((short) 0); // 校验和，稍后填入
        buffer.putShort((short) 0); // 紧急指针
        byte[] data = Arrays.copyOf(payload, len);
        // The length passed is the full TCP segment, header plus payload; e.g. a 100-byte payload
        // gives 120.
        byte[] pseudoHeader = TcpConnection.buildPseudoHeader(data.length + 20, tcpConnection.destinationAddress, tcpConnection.sourceAddress);
        byte[] segment = new byte[data.length + 20];
        System.arraycopy(header, 0, segment, 0, 20);
        System.arraycopy(data, 0, segment, 20, data.length);
        // 校验和覆盖伪头部 + TCP 段
        byte[] checksumInput = new byte[pseudoHeader.length + segment.length];
        System.arraycopy(pseudoHeader, 0, checksumInput, 0, pseudoHeader.length);
        System.arraycopy(segment, 0, checksumInput, pseudoHeader.length, segment.length);
        // Computed while the checksum field is still zero, as the TCP checksum requires.
        short checksum = IpPacketUtilsKt.checksum(checksumInput);
        ((Buffer) buffer).position(16);
        // Offset 16 is the checksum field. The checksum is written into header, while segment
        // still holds the zero-checksum copy, which is why the header is copied into segment
        // again.
        buffer.putShort(checksum);
        System.arraycopy(header, 0, segment, 0, 20);
        byte[] packet = IpPacketUtilsKt.buildIpPacket(tcpConnection.destinationAddress, tcpConnection.sourceAddress, 6, segment);
        // Each call sends one packet carrying the whole payload; nothing is split or buffered,
        // which is why flush has nothing to do.
        tcpConnection.lwip.tunOutput.write(packet);
        // bytesSent counts payload bytes only, not headers.
        tcpConnection.bytesSent += data.length;
        seq.addAndGet(data.length);
    }

    @Override
    public void flush() throws IOException {
        // 数据在 write 中已直接发送，无需额外操作
    }

    @Override
    public void close() throws IOException {
        // Closes the TcpConnection itself. An LwipInputStream on the same connection then returns
        // -1 once its queue is empty.
        tcpConnection.close();
    }
}
