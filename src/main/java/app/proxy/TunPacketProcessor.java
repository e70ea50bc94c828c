/*
 * Takes raw IPv4 packets read from a TUN descriptor, answers them locally and writes the replies
 * back to the same descriptor. handlePacket dispatches on the protocol byte: ICMP echo requests
 * get an echo reply, TCP segments drive a per-flow state machine held in TcpConnection objects,
 * and UDP payloads are sent straight back to their sender. TCP and UDP flows live in two maps
 * keyed by the same "srcIp:srcPort-dstIp:dstPort" string. A new TCP flow may also open an HTTP
 * proxy tunnel on its own relay thread when the service's proxy is running. closeUdpFlow and stop
 * share these maps with handlePacket and check each UDP flow's closed flag before closing it.
 */
package app.proxy;

import android.util.Log;

import app.net.lwip.LwipOutputStream;

import com.onevnet.app.OneVpnService;

import format.StringFormats;

import kotlin.collections.ArraysKt;
import kotlin.text.StringsKt;

import state.TcpStateMapper;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class TunPacketProcessor {
    public OneVpnService vpnService;
    public OneVpnService udpVpnService;
    /**
     * Gate for stop: only a change from true to false runs the shutdown, so every stop call after
     * the first does nothing.
     */
    public final AtomicBoolean running = new AtomicBoolean(false);
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Only a SYN segment for an unknown key adds an entry here; stop empties the map.
     */
    public final ConcurrentHashMap<String, TcpConnection> tcpFlows = new ConcurrentHashMap<>();
    /**
     * Uses the same key format as the TCP map; any UDP packet with an unknown key creates an
     * entry, and closeUdpFlow or stop remove entries.
     */
    public final ConcurrentHashMap<String, TcpConnectionInfo> udpFlows = new ConcurrentHashMap<>();
    public final FileInputStream tunInput;
    public final FileOutputStream tunOutput;

    /**
     * Both streams wrap one descriptor, so packets are read from and replies written to the same
     * TUN interface; neither stream is closed here.
     */
    public TunPacketProcessor(FileDescriptor tunFd) {
        this.tunInput = new FileInputStream(tunFd);
        this.tunOutput = new FileOutputStream(tunFd);
    }

    /**
     * The key is rebuilt in the order handlePacket uses, so the sender's address and port must
     * come first. Removal happens before the closed check, so the entry leaves the map even when
     * its flow was already closed.
     */
    public final void closeUdpFlow(String sourceIp, int sourcePort, String destIp, int destPort) {
        String flowKey = sourceIp + ':' + sourcePort + '-' + destIp + ':' + destPort;
        TcpConnectionInfo flow = this.udpFlows.remove(flowKey);
        if (flow == null || !flow.closed.compareAndSet(false, true)) {
            return;
        }
        // Passes the flow's own stored endpoints to its lwip owner; since the entry is gone and
        // closed is now true, a repeat call for the same key returns early.
        flow.lwip.closeUdpFlow(flow.sourceAddress, flow.sourcePort, flow.destinationAddress, flow.destinationPort);
    }

    /**
     * Parses one IPv4 packet and writes any reply to the TUN output. Packets under the 20-byte
     * minimum IPv4 header, other protocols and packets too short for their transport header are
     * dropped silently, and an IOException from a write is rethrown unchecked.
     */
    public final void handlePacket(byte[] packetBytes) {
        try {
            if (packetBytes.length < 20) {
                return;
            }
            IpPacketRouter packet = new IpPacketRouter(packetBytes);
            // Byte 9 of the IPv4 header is the protocol number: 1 is ICMP, 6 TCP, 17 UDP.
            int protocol = packetBytes[9] & 255;
            if (protocol == 1) {
                String srcIp = packet.getSourceAddress();
                String dstIp = packet.getDestinationAddress();
                if (!new AtomicBoolean(false).get() && packetBytes.length != 0) {
                    // The ICMP message starts after the IP header, whose length comes from the
                    // parsed header rather than a fixed 20, so IP options are skipped; 8 bytes is
                    // the fixed echo header.
                    int icmpStart = packet.getHeaderLength();
                    // Answer ICMP echo requests (type 8) with an echo reply
                    if (packetBytes.length >= icmpStart + 8) {
                        if ((packetBytes[icmpStart] & 255) == 8) {
                            byte[] icmpMessage = new byte[packetBytes.length - icmpStart];
                            System.arraycopy(packetBytes, icmpStart, icmpMessage, 0, icmpMessage.length);
                            int replyStart = packet.getHeaderLength();
                            int icmpLength = packetBytes.length - replyStart;
                            if (icmpLength < 8) {
                                return;
                            }
                            byte[] reply = new byte[icmpLength];
                            System.arraycopy(packetBytes, replyStart, reply, 0, reply.length);
                            // Type 0 and code 0 turn the copy into an echo reply; identifier,
                            // sequence number and data stay as received.
                            reply[0] = 0;
                            reply[1] = 0;
                            ByteBuffer buffer = ByteBuffer.wrap(reply).order(ByteOrder.BIG_ENDIAN);
                            // The checksum field must be zero while the new checksum is computed
                            // over the whole message, or the request's old checksum would be
                            // folded in.
                            buffer.putShort(2, (short) 0);
                            buffer.putShort(2, IpPacketUtilsKt.checksum(reply));
                            // Source and destination are swapped so the reply appears to come from
                            // the host the request was sent to.
                            byte[] response = IpPacketUtilsKt.buildIpPacket(dstIp, srcIp, 1, reply);
                            this.tunOutput.write(response);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            if (protocol == 6) {
                String tcpSrcIp = packet.getSourceAddress();
                String tcpDstIp = packet.getDestinationAddress();
                // 20 bytes is the minimum TCP header, which covers the ports, sequence,
                // acknowledgment, flags and window read below.
                if (packetBytes.length < packet.getHeaderLength() + 20) {
                    return;
                }
                // Ports are big-endian 16-bit values: bytes 0x01 0xBB give 1*256+187 = 443. The
                // &255 masks stop signed bytes from sign-extending.
                int srcPort = (packetBytes[packet.getHeaderLength()] & 255) << 8 | (packetBytes[packet.getHeaderLength() + 1] & 255);
                int dstPort = ((packetBytes[packet.getHeaderLength() + 2] & 255) << 8) | (packetBytes[packet.getHeaderLength() + 3] & 255);
                String tcpFlowKey = tcpSrcIp + ':' + srcPort + '-' + tcpDstIp + ':' + dstPort;
                TcpConnection tcpFlow = this.tcpFlows.get(tcpFlowKey);
                // Only a segment with the SYN bit (2) creates a flow; any other segment for an
                // unknown key is dropped at the null check below.
                if (tcpFlow == null && (packet.getTcpFlags() & 2) != 0) {
                    TcpConnection newFlow = new TcpConnection(this, tcpSrcIp, srcPort, tcpDstIp, dstPort);
                    this.tcpFlows.put(tcpFlowKey, newFlow);
                    tcpFlow = newFlow;
                    OneVpnService vpnService = this.vpnService;
                    if (vpnService != null) {
                        IpPacketRouter packetFlow = newFlow.streams;
                        HttpProxyManager proxyManager = vpnService.httpProxy;
                        if (proxyManager != null && proxyManager.running.get()) {
                            // Adding the current time to the destination gives two connections to
                            // the same host and port distinct entries in the proxy's map.
                            String tunnelId = tcpDstIp + ':' + dstPort + '-' + System.currentTimeMillis();
                            try {
                                // The counter rises before the tunnel is built, so the catch block
                                // has to undo it.
                                ProxyStats.activeConnections.incrementAndGet();
                                HttpProxyTunnel proxyConnection = new HttpProxyTunnel(proxyManager, packetFlow, tunnelId, tcpDstIp, dstPort);
                                proxyManager.activeConnections.put(tunnelId, proxyConnection);
                                // The relay runs on its own thread named after the tunnel, not on
                                // this processor's executor.
                                new Thread(new RelayTask(proxyConnection, 1), "Proxy-".concat(tunnelId)).start();
                            } catch (Exception e) {
                                String failureMessage = "创建代理连接失败: " + e.getMessage();
                                if (ArraysKt.contains(IpPacketUtilsKt.logTags, "HttpProxy")) {
                                    Log.e("HttpProxy", failureMessage);
                                }
                                try {
                                    ((LwipOutputStream) packetFlow.store).close();
                                } catch (Exception e2) {
                                }
                                // The guard keeps the shared counter from going below zero.
                                if (ProxyStats.activeConnections.get() > 0) {
                                    ProxyStats.activeConnections.decrementAndGet();
                                }
                            }
                        }
                    }
                }
                // Null here means a non-SYN segment for a key with no flow.
                if (tcpFlow == null) {
                    return;
                }
                // A closed flow ignores every further segment, retransmits included, for as long
                // as its entry stays in the map.
                if (tcpFlow.closed.get()) {
                    return;
                }
                int previousState = tcpFlow.state;
                int tcpFlags = packet.getTcpFlags();
                // The flag text serves only the log line: bit 1 is FIN, 2 SYN, 4 RST, 8 PSH, 16
                // ACK, 32 URG, listed in SYN ACK FIN RST PSH URG order with the trailing space
                // trimmed.
                StringBuilder flagsBuilder = new StringBuilder();
                if ((tcpFlags & 2) != 0) {
                    flagsBuilder.append("SYN ");
                }
                if ((tcpFlags & 16) != 0) {
                    flagsBuilder.append("ACK ");
                }
                if ((tcpFlags & 1) != 0) {
                    flagsBuilder.append("FIN ");
                }
                if ((tcpFlags & 4) != 0) {
                    flagsBuilder.append("RST ");
                }
                if ((tcpFlags & 8) != 0) {
                    flagsBuilder.append("PSH ");
                }
                if ((tcpFlags & 32) != 0) {
                    flagsBuilder.append("URG ");
                }
                String flagsText;
                if (flagsBuilder.length() == 0) {
                    flagsText = "无标志";
                } else {
                    String string = flagsBuilder.toString();
                    flagsText = StringsKt.trim(string).toString();
                }
                String currentState = StringFormats.stateName(tcpFlow.state);
                int incomingSequence = packet.getSequenceNumber();
                // The acknowledgment field sits 8 bytes into the TCP header. Moving the position
                // of the packet's shared buffer affects later relative reads, which is why the
                // window read below sets the position again.
                int ackOffset = packet.getHeaderLength() + 8;
                ByteBuffer packetBuffer = (ByteBuffer) packet.store;
                ((Buffer) packetBuffer).position(ackOffset);
                IpPacketUtilsKt.logVerbose("LwipTcp", "[" + tcpFlow.connectionId + "] 收到" + flagsText + "包，当前状态=" + currentState + "，seq=" + incomingSequence + "，ack=" + packetBuffer.getInt());
                // Payload bytes count toward bytesReceived in every state, even for retransmitted
                // segments that are later only re-acknowledged.
                int payloadSize = packet.getPayload().length;
                if (payloadSize > 0) {
                    tcpFlow.bytesReceived += payloadSize;
                    IpPacketUtilsKt.logVerbose("LwipTcp", "[" + tcpFlow.connectionId + "] 收到数据包，大小=" + payloadSize + "字节，总接收=" + tcpFlow.bytesReceived + "字节");
                }
                // Drive the per-connection TCP state machine
                switch (TcpStateMapper.stateKind(tcpFlow.state)) {
                    // The switch value comes from TcpStateMapper.stateKind, not from the raw
                    // state, so case labels and the state numbers assigned inside the branches are
                    // on different scales. Kind 0 answers only a bare SYN; a SYN that also carries
                    // ACK is ignored.
                    case 0:
                        if ((packet.getTcpFlags() & 2) != 0 && !packet.isAck()) {
                            // A SYN consumes one sequence number, so a client SYN at sequence 1000
                            // is acknowledged with 1001.
                            tcpFlow.acknowledgmentNumber.set(packet.getSequenceNumber() + 1);
                            // 24 bytes is the 20-byte TCP header plus one 4-byte option.
                            byte[] synAck = new byte[24];
                            ByteBuffer buf = ByteBuffer.wrap(synAck).order(ByteOrder.BIG_ENDIAN);
                            // Ports are swapped because the segment travels from the remote side
                            // back to the client.
                            buf.putShort((short) tcpFlow.destinationPort);
                            buf.putShort((short) tcpFlow.sourcePort);
                            buf.putInt(tcpFlow.sequenceNumber.get());
                            buf.putInt(tcpFlow.acknowledgmentNumber.get());
                            // 96 is 0x60, a data offset of 6 32-bit words (24 bytes); 18 is 0x12,
                            // the SYN and ACK flags.
                            buf.put((byte) 96);
                            buf.put((byte) 18);
                            buf.putShort((short) tcpFlow.windowSize);
                            buf.putShort((short) 0);
                            buf.putShort((short) 0);
                            // 516 is 0x0204, TCP option kind 2 (maximum segment size) with length
                            // 4, followed by the value 1460.
                            buf.putShort((short) 516);
                            buf.putShort((short) 1460);
                            byte[] pseudo = TcpConnection.buildPseudoHeader(24, tcpFlow.destinationAddress, tcpFlow.sourceAddress);
                            // The checksum covers the pseudo header built for length 24 plus the
                            // segment, computed while the checksum field is still zero, and is
                            // then stored at offset 16, the TCP checksum field.
                            short checksumValue = IpPacketUtilsKt.checksum(ArraysKt.plus(pseudo, synAck));
                            ((Buffer) buf).position(16);
                            buf.putShort(checksumValue);
                            byte[] ipRaw = IpPacketUtilsKt.buildIpPacket(tcpFlow.destinationAddress, tcpFlow.sourceAddress, 6, synAck);
                            tcpFlow.lwip.tunOutput.write(ipRaw);
                            // Our SYN also consumes a sequence number, so the next segment sent
                            // starts one past the value placed in the SYN+ACK.
                            tcpFlow.sequenceNumber.incrementAndGet();
                            tcpFlow.state = 4;
                            IpPacketUtilsKt.logVerbose("LwipTcp", "[" + tcpFlow.connectionId + "] 状态变更: " + StringFormats.stateName(previousState) + " -> " + StringFormats.stateName(tcpFlow.state) + "，收到SYN，发送SYN+ACK");
                            return;
                        }
                        return;
                    default:
                        IpPacketUtilsKt.logVerbose("LwipTcp", "[" + tcpFlow.connectionId + "] 在" + StringFormats.stateName(tcpFlow.state) + "状态下收到数据包，不做处理");
                        return;
                    // In kind 3 a plain ACK moves the flow to state 5 and an RST tears it down;
                    // any other segment is ignored.
                    case 3:
                        if (packet.isAck() && (packet.getTcpFlags() & 2) == 0 && !packet.isFin()) {
                            tcpFlow.state = 5;
                            IpPacketUtilsKt.logVerbose("LwipTcp", "[" + tcpFlow.connectionId + "] 状态变更: " + StringFormats.stateName(previousState) + " -> " + StringFormats.stateName(tcpFlow.state) + "，三次握手完成，连接建立");
                            return;
                        }
                        if ((packet.getTcpFlags() & 4) != 0) {
                            tcpFlow.state = 1;
                            IpPacketUtilsKt.logVerbose("LwipTcp", "[" + tcpFlow.connectionId + "] 状态变更: " + StringFormats.stateName(previousState) + " -> " + StringFormats.stateName(tcpFlow.state) + "，收到RST，连接重置");
                            tcpFlow.close();
                            return;
                        }
                        return;
                    // Kind 4 handles established traffic, checking FIN, then RST, then empty
                    // segments, then data, in that order.
                    case 4:
                        if (packet.isFin()) {
                            // Data sent with the FIN is queued too, and the FIN's number follows it.
                            if (payloadSize > 0) {
                                tcpFlow.pendingData.add(packet.getPayload());
                            }
                            // Example: a FIN at sequence 5000 carrying 100 bytes is acknowledged
                            // with 5101, since the FIN takes one number after the data.
                            tcpFlow.acknowledgmentNumber.set(packet.getSequenceNumber() + payloadSize + 1);
                            tcpFlow.sendAck();
                            tcpFlow.state = 8;
                            IpPacketUtilsKt.logVerbose("LwipTcp", "[" + tcpFlow.connectionId + "] 状态变更: " + StringFormats.stateName(previousState) + " -> " + StringFormats.stateName(tcpFlow.state) + "，收到FIN，发送ACK，等待应用层关闭");
                            return;
                        }
                        if ((packet.getTcpFlags() & 4) != 0) {
                            tcpFlow.state = 1;
                            IpPacketUtilsKt.logVerbose("LwipTcp", "[" + tcpFlow.connectionId + "] 状态变更: " + StringFormats.stateName(previousState) + " -> " + StringFormats.stateName(tcpFlow.state) + "，收到RST，连接重置");
                            tcpFlow.close();
                            return;
                        }
                        if (packet.getPayload().length == 0) {
                            if (packet.isAck()) {
                                ((Buffer) packetBuffer).position(packet.getHeaderLength() + 6 + 4 + 4);
                                // Header plus 6+4+4 is header plus 14, the TCP window field; the
                                // mask reads it as unsigned, so 0xFFFF gives 65535 rather than -1.
                                tcpFlow.windowSize = packetBuffer.getShort() & 65535;
                                IpPacketUtilsKt.logVerbose("LwipTcp", "[" + tcpFlow.connectionId + "] 收到ACK确认，当前窗口大小=" + tcpFlow.windowSize);
                            }
                            return;
                        }
                        byte[] payload = packet.getPayload();
                        IpPacketUtilsKt.logVerbose("LwipTcp", "[" + tcpFlow.connectionId + "] 在ESTAB状态收到" + payload.length + "字节数据");
                        // Only a segment at the expected number carries new bytes; a retransmitted
                        // one is just acknowledged again.
                        if (packet.getSequenceNumber() == tcpFlow.acknowledgmentNumber.get()) {
                            // Example: with acknowledgmentNumber at 2000, a 500-byte segment at
                            // sequence 2000 is queued and moves it to 2500, while a repeat at
                            // sequence 1500 is only acknowledged again.
                            tcpFlow.pendingData.add(payload);
                            tcpFlow.acknowledgmentNumber.set(packet.getSequenceNumber() + payload.length);
                        }
                        tcpFlow.sendAck();
                        return;
                    // Kind 5: an ACK without FIN moves to state 7; a FIN with ACK is acknowledged
                    // and the flow closes at once.
                    case 5:
                        if (packet.isAck() && !packet.isFin()) {
                            tcpFlow.state = 7;
                            IpPacketUtilsKt.logVerbose("LwipTcp", "[" + tcpFlow.connectionId + "] 状态变更: " + StringFormats.stateName(previousState) + " -> " + StringFormats.stateName(tcpFlow.state) + "，收到对我们FIN的ACK，等待对方FIN");
                            return;
                        }
                        if (packet.isFin() && packet.isAck()) {
                            tcpFlow.acknowledgmentNumber.set(packet.getSequenceNumber() + 1);
                            tcpFlow.sendAck();
                            // State 11 is set only so the log names that step; the flow then goes
                            // to state 1 and is closed without waiting.
                            tcpFlow.state = 11;
                            IpPacketUtilsKt.logVerbose("LwipTcp", "[" + tcpFlow.connectionId + "] 状态变更: " + StringFormats.stateName(previousState) + " -> " + StringFormats.stateName(tcpFlow.state) + "，收到FIN+ACK，发送ACK，进入TIME_WAIT");
                            tcpFlow.state = 1;
                            tcpFlow.close();
                            return;
                        }
                        return;
                    // Kind 6 closes on a FIN the same way, whether or not ACK is set.
                    case 6:
                        if (packet.isFin()) {
                            tcpFlow.acknowledgmentNumber.set(packet.getSequenceNumber() + 1);
                            tcpFlow.sendAck();
                            tcpFlow.state = 11;
                            IpPacketUtilsKt.logVerbose("LwipTcp", "[" + tcpFlow.connectionId + "] 状态变更: " + StringFormats.stateName(previousState) + " -> " + StringFormats.stateName(tcpFlow.state) + "，收到FIN，发送ACK，进入TIME_WAIT");
                            tcpFlow.state = 1;
                            tcpFlow.close();
                            return;
                        }
                        return;
                    // Kind 7 checks RST first, then ACK, then data; data is queued and the
                    // acknowledgment moved to the end of the segment.
                    case 7:
                        if ((packet.getTcpFlags() & 4) != 0) {
                            tcpFlow.state = 1;
                            IpPacketUtilsKt.logVerbose("LwipTcp", "[" + tcpFlow.connectionId + "] 状态变更: " + StringFormats.stateName(previousState) + " -> " + StringFormats.stateName(tcpFlow.state) + "，收到RST，连接重置");
                            tcpFlow.close();
                            return;
                        }
                        if (packet.isAck()) {
                            IpPacketUtilsKt.logVerbose("LwipTcp", "[" + tcpFlow.connectionId + "] 在CLOSE_WAIT状态收到ACK");
                            return;
                        }
                        if (packet.getPayload().length != 0) {
                            byte[] closeWaitPayload = packet.getPayload();
                            IpPacketUtilsKt.logVerbose("LwipTcp", "[" + tcpFlow.connectionId + "] 在CLOSE_WAIT状态收到" + closeWaitPayload.length + "字节数据（半关闭状态）");
                            tcpFlow.pendingData.add(closeWaitPayload);
                            tcpFlow.acknowledgmentNumber.set(packet.getSequenceNumber() + closeWaitPayload.length);
                            tcpFlow.sendAck();
                            return;
                        }
                        return;
                    // Kind 9 closes the flow on any segment carrying ACK.
                    case 9:
                        if (packet.isAck()) {
                            tcpFlow.state = 1;
                            IpPacketUtilsKt.logVerbose("LwipTcp", "[" + tcpFlow.connectionId + "] 状态变更: " + StringFormats.stateName(previousState) + " -> " + StringFormats.stateName(tcpFlow.state) + "，收到最后的ACK，连接关闭");
                            tcpFlow.close();
                            return;
                        }
                        return;
                    // Kind 10 closes the flow on whatever segment arrives next.
                    case 10:
                        tcpFlow.state = 1;
                        IpPacketUtilsKt.logVerbose("LwipTcp", "[" + tcpFlow.connectionId + "] 状态变更: " + StringFormats.stateName(previousState) + " -> " + StringFormats.stateName(tcpFlow.state) + "，TIME_WAIT完成，连接关闭");
                        tcpFlow.close();
                        return;
                }
            }
            // Every TCP branch above returns, so only UDP gets past this check.
            if (protocol != 17) {
                return;
            }
            String udpSrcIp = packet.getSourceAddress();
            String udpDstIp = packet.getDestinationAddress();
            // 8 bytes is the UDP header: both ports, the length and the checksum.
            if (packetBytes.length < packet.getHeaderLength() + 8) {
                return;
            }
            int udpSrcPort = (packetBytes[packet.getHeaderLength()] & 255) << 8 | (packetBytes[packet.getHeaderLength() + 1] & 255);
            int udpDstPort = ((packetBytes[packet.getHeaderLength() + 2] & 255) << 8) | (packetBytes[packet.getHeaderLength() + 3] & 255);
            String udpFlowKey = udpSrcIp + ':' + udpSrcPort + '-' + udpDstIp + ':' + udpDstPort;
            TcpConnectionInfo udpFlow = this.udpFlows.get(udpFlowKey);
            // A flow is created for each new key, even when the payload turns out empty and
            // nothing is sent.
            if (udpFlow == null) {
                udpFlow = new TcpConnectionInfo(this, udpSrcIp, udpSrcPort, udpDstIp, udpDstPort);
                this.udpFlows.put(udpFlowKey, udpFlow);
            }
            byte[] udpPayload;
            // Empty datagrams and datagrams on a closed flow get no reply.
            if (udpFlow.closed.get() || (udpPayload = packet.getPayload()).length == 0) {
                return;
            }
            // Echo the payload back to the sender as a UDP datagram
            byte[] udpHeader = new byte[8];
            ByteBuffer udpHeaderBuffer = ByteBuffer.wrap(udpHeader);
            udpHeaderBuffer.order(ByteOrder.BIG_ENDIAN);
            // Ports are swapped so the reply goes from the original destination port to the
            // sender's port.
            udpHeaderBuffer.putShort((short) udpFlow.destinationPort);
            udpHeaderBuffer.putShort((short) udpFlow.sourcePort);
            // The UDP length includes the header: a 12-byte payload gives 20.
            udpHeaderBuffer.putShort((short) (8 + udpPayload.length));
            udpHeaderBuffer.putShort((short) 0);
            byte[] udpPacketBytes = new byte[8 + udpPayload.length];
            System.arraycopy(udpHeader, 0, udpPacketBytes, 0, 8);
            System.arraycopy(udpPayload, 0, udpPacketBytes, 8, udpPayload.length);
            // The 12-byte pseudo header holds the reply's source address, its destination address,
            // a zero byte, protocol 17 and the UDP length. Each address is split on dots into four
            // decimal parts, each cast to a byte, so 200 is stored as 0xC8.
            ByteBuffer pseudoHeaderBuffer = ByteBuffer.allocate(12).order(ByteOrder.BIG_ENDIAN);
            for (String octet : StringsKt.split(udpFlow.destinationAddress, new String[]{"."}, false, 0)) {
                pseudoHeaderBuffer.put((byte) Integer.parseInt(octet));
            }
            for (String sourceOctet : StringsKt.split(udpFlow.sourceAddress, new String[]{"."}, false, 0)) {
                pseudoHeaderBuffer.put((byte) Integer.parseInt(sourceOctet));
            }
            pseudoHeaderBuffer.put((byte) 0);
            pseudoHeaderBuffer.put((byte) 17);
            pseudoHeaderBuffer.putShort((short) udpPacketBytes.length);
            byte[] pseudoHeader = pseudoHeaderBuffer.array();
            short udpChecksum = IpPacketUtilsKt.checksum(ArraysKt.plus(pseudoHeader, udpPacketBytes));
            ((Buffer) udpHeaderBuffer).position(6);
            // The checksum goes at offset 6, the UDP checksum field, and was computed while that
            // field was still zero.
            udpHeaderBuffer.putShort(udpChecksum);
            // The header is copied again because the first copy still held a zero checksum;
            // writing through udpHeaderBuffer changed only the udpHeader array.
            System.arraycopy(udpHeader, 0, udpPacketBytes, 0, 8);
            // The datagram goes from the original destination to the original source, with
            // protocol 17.
            byte[] ipData = IpPacketUtilsKt.buildIpPacket(udpFlow.destinationAddress, udpFlow.sourceAddress, 17, udpPacketBytes);
            udpFlow.lwip.tunOutput.write(ipData);
        } catch (IOException e) {
            // sneakyThrow never returns; the throw keyword only satisfies the compiler's flow
            // analysis.
            throw sneakyThrow(e);
        }
    }

    /**
     * Acts only while running is true. It shuts down the executor, closes each TCP connection,
     * closes UDP flows through their lwip owner, then empties both maps, so packets arriving
     * afterwards would start new flows.
     */
    public final void stop() throws IOException {
        if (this.running.compareAndSet(true, false)) {
            this.executor.shutdown();
            for (TcpConnection connection : this.tcpFlows.values()) {
                connection.close();
            }
            for (TcpConnectionInfo flow : this.udpFlows.values()) {
                // The compareAndSet skips any flow whose closed flag is already set, so its close
                // does not run twice.
                if (flow.closed.compareAndSet(false, true)) {
                    String udpSourceAddress = flow.sourceAddress;
                    flow.lwip.closeUdpFlow(udpSourceAddress, flow.sourcePort, flow.destinationAddress, flow.destinationPort);
                }
            }
            this.tcpFlows.clear();
            this.udpFlows.clear();
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the checked exception passes through without any
        // throws clause at the callers.
        throw (T) thrown;
    }
}
