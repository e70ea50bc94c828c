package app.proxy;

import static org.junit.Assert.*;

import callback.CallResult;

import com.onevnet.app.MainActivity;
import com.onevnet.app.OneVpnService;

import host.AndroidHost;
import host.ShadowVpnBuilder;

import java.net.DatagramPacket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import kotlin.collections.ArraysKt;

/** The far end of the TUN device of the app's VPN, started as the app's UI starts it. */
final class TunDevice {
    static final String APP = "10.0.0.2";
    static final String HOST = "127.0.0.1";
    static final byte[] NONE = new byte[0];
    static final int FIN = 1, SYN = 2, RST = 4, PSH = 8, ACK = 16;

    final AndroidHost host;
    final DatagramChannel device;
    final TunPacketProcessor processor;

    TunDevice(int sslPort, String username, String password) throws Exception {
        await(() -> ProxyStats.activeConnections.get() == 0);
        host = new AndroidHost();
        call(MainActivity.VPN_CHANNEL, "startVpn", Map.of("proxyHost", HOST, "proxySSLPort", sslPort,
                "username", username, "password", password, "dnsServer", HOST));
        host.answerVpnPermission(true);
        host.deliverServiceIntents();
        await(() -> OneVpnService.isRunning);
        device = ShadowVpnBuilder.last.deviceSide;
        processor = service().processor;
    }

    OneVpnService service() {
        return host.service.get();
    }

    /** Calls a channel method as the Dart side does; its answer, if one came at once. */
    Object call(String channel, String method, Object args) {
        AtomicReference<Object> answer = new AtomicReference<>();
        host.activity.messenger.invoke(channel, method, args, new CallResult() {
            public void success(Object result) {
                answer.set(result);
            }

            public void notImplemented() {
                answer.set("notImplemented");
            }
        });
        return answer.get();
    }

    /** Whether no TCP flow, tunnel or counted proxy connection is left. */
    boolean idle() {
        return processor.tcpFlows.isEmpty() && service().httpProxy.activeConnections.isEmpty()
                && ProxyStats.activeConnections.get() == 0;
    }

    void send(byte[] packet) throws Exception {
        device.write(ByteBuffer.wrap(packet));
    }

    /** The next packet out of the VPN within the time, or null. */
    byte[] receive(int millis) throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
        device.socket().setSoTimeout(millis);
        try {
            device.socket().receive(packet);
        } catch (SocketTimeoutException none) {
            return null;
        }
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    byte[] receive() throws Exception {
        byte[] packet = receive(10_000);
        assertNotNull(packet);
        return packet;
    }

    void stop() throws Exception {
        call(MainActivity.VPN_CHANNEL, "stopVpn", null);
        host.deliverServiceIntents();
        await(() -> !OneVpnService.isRunning);
        await(host::reapService);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A TCP segment from the app to HOST. */
    static byte[] tcp(int srcPort, int dstPort, int seq, int ack, int flags, byte[] data) throws Exception {
        byte[] segment = ByteBuffer.allocate(20 + data.length).putShort((short) srcPort).putShort((short) dstPort)
                .putInt(seq).putInt(ack).put((byte) 0x50).put((byte) flags).putShort((short) -1).putInt(0)
                .put(data).array();
        int sum = sum(ArraysKt.plus(TcpConnection.buildPseudoHeader(segment.length, APP, HOST), segment));
        ByteBuffer.wrap(segment).putShort(16, (short) ~sum);
        return IpPacketUtilsKt.buildIpPacket(APP, HOST, 6, segment);
    }

    /** Ones' complement sum of 16-bit words, carries folded: 0xFFFF where a checksum holds. */
    static int sum(byte[] data) {
        int sum = 0;
        for (int i = 0; i < data.length; i += 2) {
            sum += (data[i] & 255) << 8 | (i + 1 < data.length ? data[i + 1] & 255 : 0);
        }
        while (sum > 0xFFFF) {
            sum = (sum & 0xFFFF) + (sum >>> 16);
        }
        return sum;
    }

    /** Whether the IPv4 header and the ICMP, or TCP/UDP with pseudo header, checksums hold. */
    static boolean checksumsHold(byte[] packet) {
        byte[] body = Arrays.copyOfRange(packet, 20, packet.length);
        byte[] pseudo = ByteBuffer.allocate(12).put(packet, 12, 8).put((byte) 0).put(packet[9])
                .putShort((short) body.length).array();
        return sum(Arrays.copyOf(packet, 20)) == 0xFFFF
                && sum(packet[9] == 1 ? body : ArraysKt.plus(pseudo, body)) == 0xFFFF;
    }

    /** Asserts a TCP segment's flags, numbers and checksums, and gives its payload. */
    static String segment(byte[] packet, int flags, int seq, int ack) {
        assertEquals(flags, packet[33]);
        assertEquals(seq, s32(packet, 24));
        assertEquals(ack, s32(packet, 28));
        assertTrue(checksumsHold(packet));
        return new String(packet, 40, packet.length - 40, StandardCharsets.US_ASCII);
    }

    static int s32(byte[] packet, int offset) {
        return ByteBuffer.wrap(packet).getInt(offset);
    }
}
