/*
 * Shared helpers for the proxy code: log tag filtering, publishing VPN status into static fields
 * of OneVpnService, and building raw IPv4 packets with their header checksum.
 */
package app.proxy;

import android.util.Log;

import com.onevnet.app.OneVpnService;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

public final class IpPacketUtilsKt {
    /**
     * Index 1 is the tag used by the HTTP proxy code; logError writes only for tags found in this
     * array.
     */
    public static final String[] logTags = {"MainActivity", "HttpProxy"};

    public static String[] getLogTags() {
        return logTags;
    }

    public static final void setVpnStatus(int port, String host, boolean running) {
        OneVpnService.isRunning = running;
        OneVpnService.sharedProxyHost = host;
        OneVpnService.sharedProxyPort = port;
        if (OneVpnService.isRunning) {
            OneVpnService.serverTitle = host + ":" + port;
            return;
        }
        OneVpnService.serverTitle = "尚未启动服务";
    }

    // Ones' complement sum of 16-bit big-endian words; an odd trailing byte is padded with zero.
    public static short checksum(byte[] data) {
        int sum = 0;
        for (int index = 0; index < data.length - 1; index += 2) {
            sum += ((data[index] & 255) << 8) | (data[index + 1] & 255);
        }
        if (data.length % 2 != 0) {
            sum += (data[data.length - 1] & 255) << 8;
        }
        // Folds carries back into the low 16 bits; e.g. words 0xFFFF and 0x0002 sum to 0x10001,
        // fold to 0x0002, and the returned value is ~0x0002 = 0xFFFD.
        while (sum > 65535) {
            sum = (sum >> 16) + (sum & 65535);
        }
        return (short) (~sum);
    }

    // Wraps the payload in an IPv4 header (version 4, 20-byte header, TTL 64) with its header checksum.
    public static byte[] buildIpPacket(String srcIp, String dstIp, int protocol, byte[] payload) throws UnknownHostException {
        Intrinsics.checkNotNullParameter(srcIp, "srcIp");
        Intrinsics.checkNotNullParameter(dstIp, "dstIp");
        // Total length is header plus payload, e.g. a 100-byte payload gives 120, written as a
        // 16-bit field.
        int length = payload.length + 20;
        ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.BIG_ENDIAN);
        buffer.put((byte) 69);
        buffer.put((byte) 0);
        buffer.putShort((short) length);
        // Identification and flags/fragment offset are zero, and the checksum field starts at zero
        // so the sum below covers it as zero.
        buffer.putShort((short) 0);
        buffer.putShort((short) 0);
        buffer.put((byte) 64);
        buffer.put((byte) protocol);
        buffer.putShort((short) 0);
        // Addresses are expected to be IPv4 so their four bytes each end the header at offset 20;
        // getByName throws UnknownHostException for a name it cannot resolve.
        for (byte addressByte : InetAddress.getByName(srcIp).getAddress()) {
            buffer.put(addressByte);
        }
        for (byte addressByte : InetAddress.getByName(dstIp).getAddress()) {
            buffer.put(addressByte);
        }
        byte[] headerBytes = buffer.array();
        Intrinsics.checkNotNullExpressionValue(headerBytes, "buf.array()");
        short headerChecksum = checksum(Arrays.copyOf(headerBytes, 20));
        ((Buffer) buffer).position(10);
        buffer.putShort(headerChecksum);
        ((Buffer) buffer).position(20);
        buffer.put(payload);
        byte[] packet = buffer.array();
        Intrinsics.checkNotNullExpressionValue(packet, "buf.array()");
        return packet;
    }

    public static void logVerbose(String tag, String message) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(message, "message");
    }

    public static void logError(String tag, String message) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        if (ArraysKt.contains(logTags, tag)) {
            Log.e(tag, message);
        }
    }

    public static void logInfo(String tag, String message) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(message, "message");
    }
}
