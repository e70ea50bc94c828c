/*
 * Wraps one of three kinds of value in two untyped fields and reads it according to which
 * constructor built it. Built from raw bytes, it reads IPv4 and TCP/UDP header fields: addresses,
 * header length, flags, sequence number and payload. Built from a Context, loadRoutes reads CIDR
 * lines from an asset into a shared list, and applyRoutes later adds that list to a
 * VpnService.Builder, so loadRoutes must run first. Built from a TcpConnection, it holds an input
 * and an output stream over that connection. A method meant for another mode fails with a
 * ClassCastException on the field cast.
 */
package app.proxy;

import android.content.Context;
import android.net.VpnService;
import android.util.Log;

import app.net.lwip.LwipInputStream;
import app.net.lwip.LwipOutputStream;

import format.StringFormats;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class IpPacketRouter {

    // Raw packet bytes, the context used for assets, or the input side of a connection
    public final Object source;

    // ByteBuffer over the packet, the loaded route list, or the output side of a connection
    public final Object store;

    /**
     * Stream-pair use: both ends take the same connection.
     */
    public IpPacketRouter(TcpConnection connection) {
        this.source = new LwipInputStream(connection);
        this.store = new LwipOutputStream(connection);
    }

    public IpPacketRouter(Context context) {
        this.source = context;
        // Starts empty; loadRoutes fills it and applyRoutes reads it, and both lock on the list
        // itself.
        this.store = new ArrayList();
    }

    public IpPacketRouter(byte[] packet) {
        this.source = packet;
        // Network byte order, so getSequenceNumber reads the 32-bit field as it sits in the
        // packet; the buffer wraps the same array, so both fields see the same bytes.
        ByteBuffer buffer = ByteBuffer.wrap(packet).order(ByteOrder.BIG_ENDIAN);
        this.store = buffer;
    }

    public static Pair parseRoute(String route) {
        List parts = StringsKt.split(route, new String[]{"/"}, false, 0);
        if (parts.size() != 2) {
            throw new IllegalArgumentException("无效的路由格式: ".concat(route));
        }
        String address = (String) parts.get(0);
        int prefixLength = Integer.parseInt((String) parts.get(1));
        boolean validAddress = true;
        try {
            List octets = StringsKt.split(address, new String[]{"."}, false, 0);
            // Four dot-separated parts are required, so "10.0.0/8" fails here.
            if (octets.size() != 4) {
                validAddress = false;
            } else {
                Iterator it = octets.iterator();
                while (it.hasNext()) {
                    int octet = Integer.parseInt((String) it.next());
                    // "-1" parses but is out of range, while "a" throws and is caught below; both
                    // end as an invalid address.
                    if (octet < 0 || octet > 255) {
                        validAddress = false;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            validAddress = false;
        }
        if (!validAddress) {
            throw new IllegalArgumentException(StringFormats.concatString("无效的IP地址: ", address));
        }
        if (prefixLength >= 0 && prefixLength <= 32) {
            return new Pair(address, Integer.valueOf(prefixLength));
        }
        throw new IllegalArgumentException(StringFormats.concatInt("无效的前缀长度: ", prefixLength));
    }

    /**
     * Adds each loaded route to the builder and counts successes and failures. A route the builder
     * rejects is logged and skipped, so the remaining routes are still added. Nothing reaches the
     * caller, because any other failure is caught and logged.
     */
    public final void applyRoutes(VpnService.Builder builder) {
        try {
            Intrinsics.checkNotNullParameter("正在应用路由规则，共" + ((ArrayList) this.store).size() + "条", "message");
            List routes;
            // Copies the list under its lock, so a loadRoutes on another thread cannot change it
            // during the loop.
            synchronized ((ArrayList) this.store) {
                routes = CollectionsKt.toList((ArrayList) this.store);
            }
            int succeeded = 0;
            int failed = 0;
            for (Object item : routes) {
                Pair route = (Pair) item;
                String address = (String) route.getFirst();
                int prefixLength = ((Number) route.getSecond()).intValue();
                try {
                    builder.addRoute(address, prefixLength);
                    succeeded++;
                } catch (Exception e) {
                    String message = "添加路由失败: " + address + "/" + prefixLength + " - " + e.getMessage();
                    Intrinsics.checkNotNullParameter(message, "message");
                    // Errors reach the Android log only when this tag is listed in logTags; the
                    // same check guards every Log call in this class.
                    if (ArraysKt.contains(IpPacketUtilsKt.logTags, "VpnRouteManager")) {
                        Log.e("VpnRouteManager", message);
                    }
                    failed++;
                }
            }
            Intrinsics.checkNotNullParameter("路由应用完成: 成功 " + succeeded + " 条，失败 " + failed + " 条", "message");
        } catch (Exception e) {
            String message = "应用路由规则失败: " + e.getMessage();
            Intrinsics.checkNotNullParameter(message, "message");
            if (ArraysKt.contains(IpPacketUtilsKt.logTags, "VpnRouteManager")) {
                Log.e("VpnRouteManager", message, e);
            }
        }
    }

    /**
     * Walks the asset root names and one level into a "data" folder. loadRoutes calls it when the
     * route asset cannot be read, and any asset error here is caught and logged.
     */
    public final void listAssets() {
        Context context = (Context) this.source;
        try {
            String[] names = context.getAssets().list("");
            if (names != null) {
                int length = names.length;
                int index = 0;
                while (index < length) {
                    String name = names[index];
                    index++;
                    Intrinsics.checkNotNullParameter("- ".concat(name), "message");
                    if (Intrinsics.areEqual(name, "data")) {
                        String[] dataNames = context.getAssets().list("data");
                        if (dataNames != null) {
                            for (String dataName : dataNames) {
                                Intrinsics.checkNotNullParameter("  - data/" + dataName, "message");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            String message = "列出assets文件时出错: " + e.getMessage();
            Intrinsics.checkNotNullParameter(message, "message");
            if (ArraysKt.contains(IpPacketUtilsKt.logTags, "VpnRouteManager")) {
                Log.e("VpnRouteManager", message);
            }
        }
    }

    public final String getDestinationAddress() throws UnknownHostException {
        byte[] address = new byte[4];
        System.arraycopy((byte[]) this.source, 16, address, 0, 4);
        String hostAddress = InetAddress.getByAddress(address).getHostAddress();
        Intrinsics.checkNotNullExpressionValue(hostAddress, "getByAddress(bytes).hostAddress");
        return hostAddress;
    }

    /**
     * The flags sit in byte 13 of the TCP header, counted from the end of the IP header; the 255
     * mask turns the signed byte into 0 to 255.
     */
    public final int getTcpFlags() {
        return ((byte[]) this.source)[getHeaderLength() + 13] & 255;
    }

    /**
     * The low four bits of byte 0 give the header length in 32-bit words, so 0x45 gives 5 × 4 = 20
     * bytes.
     */
    public final int getHeaderLength() {
        return (((byte[]) this.source)[0] & 15) * 4;
    }

    /**
     * Returns the bytes after the IP and transport headers. The TCP data offset is shifted and
     * then masked with 15, because the signed byte would otherwise carry sign bits.
     */
    public final byte[] getPayload() {
        int headerLength = getHeaderLength();
        byte[] packet = (byte[]) this.source;
        // Skip the IP header plus the TCP header (data offset) or the 8-byte UDP header
        int offset = headerLength + ((packet[9] & 255) == 6 ? ((packet[getHeaderLength() + 12] >> 4) & 15) * 4 : 0)
                + ((packet[9] & 255) == 17 ? 8 : 0);
        // For a 60-byte TCP packet with bytes 0x45 and 0x50, offset = 20 + 20 = 40 and length =
        // 20; a protocol other than 6 or 17 skips only the IP header.
        int length = packet.length - offset;
        // A header longer than the packet gives a negative length, which is handled the same as an
        // empty payload.
        if (length <= 0) {
            return new byte[0];
        }
        byte[] payload = new byte[length];
        System.arraycopy(packet, offset, payload, 0, length);
        return payload;
    }

    /**
     * Reads the sequence number 4 bytes into the TCP header through the shared ByteBuffer and
     * leaves the position there, so any other reader of that buffer must set its own position.
     */
    public final int getSequenceNumber() {
        ByteBuffer buffer = (ByteBuffer) this.store;
        ((Buffer) buffer).position(getHeaderLength() + 4);
        return buffer.getInt();
    }

    /**
     * Same as getDestinationAddress, but reads bytes 12 to 15, the source address.
     */
    public final String getSourceAddress() throws UnknownHostException {
        byte[] address = new byte[4];
        System.arraycopy((byte[]) this.source, 12, address, 0, 4);
        String hostAddress = InetAddress.getByAddress(address).getHostAddress();
        Intrinsics.checkNotNullExpressionValue(hostAddress, "getByAddress(bytes).hostAddress");
        return hostAddress;
    }

    /**
     * ACK is bit 0x10 of the flags; FIN+ACK, 0x11, makes both isAck and isFin true.
     */
    public final boolean isAck() {
        return (getTcpFlags() & 16) != 0;
    }

    public final boolean isFin() {
        return (getTcpFlags() & 1) != 0;
    }

    /**
     * Replaces the route list with the valid lines of the data/vpn.route asset and returns true
     * only if at least one route is then in the list. Blank lines and lines starting with # are
     * skipped, and a bad line is logged and skipped. A failure to open or read the asset is
     * logged, the assets are listed, and false is returned.
     */
    public final boolean loadRoutes() {
        try {
            // The list is cleared before reading, so after any failure it stays empty and
            // applyRoutes adds nothing.
            synchronized ((ArrayList) this.store) {
                ((ArrayList) this.store).clear();
            }
            try {
                InputStream stream = ((Context) this.source).getAssets().open("data/vpn.route");
                Intrinsics.checkNotNullExpressionValue(stream, "context.assets.open(assetPath)");
                // Routes collect in a local list and are added in one locked step, so applyRoutes
                // never copies a half-loaded set.
                ArrayList routes = new ArrayList();
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                int lineCount = 0;
                int validCount = 0;
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        lineCount++;
                        String trimmed = StringsKt.trim(line).toString();
                        if (trimmed != null && trimmed.length() > 0 && !trimmed.startsWith("#")) {
                            try {
                                Pair route = parseRoute(trimmed);
                                routes.add(new Pair((String) route.getFirst(), Integer.valueOf(((Number) route.getSecond()).intValue())));
                                validCount++;
                            } catch (Exception e) {
                                String message = "无效的路由格式: " + trimmed + ", " + e.getMessage();
                                Intrinsics.checkNotNullParameter(message, "message");
                                if (ArraysKt.contains(IpPacketUtilsKt.logTags, "VpnRouteManager")) {
                                    Log.e("VpnRouteManager", message);
                                }
                            }
                        }
                    }
                } catch (Throwable failure) {
                    // Closes the reader, attaching any close error to the original failure, then
                    // rethrows so the catch below reports it.
                    CloseableKt.closeFinally(reader, failure);
                    throw failure;
                }
                CloseableKt.closeFinally(reader, null);
                Intrinsics.checkNotNullParameter("路由文件解析完成，共读取 " + lineCount + " 行，有效路由 " + validCount + " 条", "message");
                synchronized ((ArrayList) this.store) {
                    ((ArrayList) this.store).addAll(routes);
                    Intrinsics.checkNotNullParameter("成功加载 " + ((ArrayList) this.store).size() + " 条路由", "message");
                }
            } catch (Exception e) {
                String message = "加载路由文件失败: " + e.getMessage();
                Intrinsics.checkNotNullParameter(message, "message");
                if (ArraysKt.contains(IpPacketUtilsKt.logTags, "VpnRouteManager")) {
                    Log.e("VpnRouteManager", message, e);
                }
                listAssets();
                return false;
            }
            boolean hasRoutes;
            synchronized ((ArrayList) this.store) {
                hasRoutes = !((ArrayList) this.store).isEmpty();
            }
            return hasRoutes;
        } catch (Exception e) {
            String message = "加载路由失败: " + e.getMessage();
            Intrinsics.checkNotNullParameter(message, "message");
            if (ArraysKt.contains(IpPacketUtilsKt.logTags, "VpnRouteManager")) {
                Log.e("VpnRouteManager", message, e);
            }
            return false;
        }
    }
}
