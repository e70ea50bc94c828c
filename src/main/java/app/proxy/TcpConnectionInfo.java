/*
 * Holds the endpoints of one TCP flow and the processor that handles it, with a closed flag;
 * unlike TcpConnection it keeps no sequence state and sends nothing.
 */
package app.proxy;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.internal.Intrinsics;

public final class TcpConnectionInfo {

    public final TunPacketProcessor lwip;

    public final String sourceAddress;

    public final int sourcePort;

    public final String destinationAddress;

    public final int destinationPort;

    /**
     * Starts false; nothing in this class changes it.
     */
    public final AtomicBoolean closed;

    public TcpConnectionInfo(TunPacketProcessor lwip, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort) {
        Intrinsics.checkNotNullParameter(lwip, "lwip");
        this.lwip = lwip;
        this.sourceAddress = sourceAddress;
        this.sourcePort = sourcePort;
        this.destinationAddress = destinationAddress;
        this.destinationPort = destinationPort;
        this.closed = new AtomicBoolean(false);
    }
}
