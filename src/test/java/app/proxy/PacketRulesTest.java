/*
 * Runs a VPN through TunDevice: packets go in with tun.send, and the VPN's answers come back with
 * tun.receive. The ICMP and UDP tests go through the VPN's own processing. The TCP tests call
 * handlePacket on a second processor and read its SYN/ACK, ACK, data and FIN segments from the
 * same TUN. The open helper drives a flow to SYN_RECEIVED or ESTABLISHED, and udp builds datagrams
 * to port 53. Each test starts a fresh TunDevice and stops it afterwards.
 */
package app.proxy;

import static app.proxy.IpPacketUtilsKt.buildIpPacket;
import static app.proxy.IpPacketUtilsKt.checksum;
import static app.proxy.TunDevice.*;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.util.Arrays.copyOfRange;
import static org.junit.Assert.*;

import app.net.lwip.LwipInputStream;
import app.net.lwip.LwipOutputStream;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ICMP and UDP answered by the running VPN, and the packet rules its TCP flows rest on. */
@RunWith(RobolectricTestRunner.class)
public class PacketRulesTest {
    private static final byte[] SWAPPED = {127, 0, 0, 1, 10, 0, 0, 2};
    private TunDevice tun;
    /** Over the VPN's TUN but outside the service, so a SYN opens no tunnel. */
    private TunPacketProcessor processor;

    @Before
    public void startVpn() throws Exception {
        tun = new TunDevice(1, "user", "password");
        // Tests hand it packets through handlePacket, and its replies are written to the same TUN,
        // where tun.receive reads them.
        processor = new TunPacketProcessor(tun.service().tunInterface.getFileDescriptor());
    }

    @After
    public void stopVpn() throws Exception {
        tun.stop();
    }

    @Test
    public void echoRequestGetsReplyOtherIcmpNothing() throws Exception {
        // An ICMP packet (protocol 1) whose type byte is 0 is not an echo request and gets no
        // reply, so the next receive returns the answer to the echo.
        tun.send(buildIpPacket(APP, HOST, 1, new byte[8]));
        // Echo request: type 8, code 0, zero checksum, identifier 0x1234, sequence 7, then three
        // payload bytes.
        byte[] echo = {8, 0, 0, 0, 0x12, 0x34, 0, 7, 'p', 'i', 'n'};
        tun.send(buildIpPacket(APP, HOST, 1, echo));
        byte[] reply = tun.receive();
        assertArrayEquals(SWAPPED, copyOfRange(reply, 12, 20));
        // Bytes 20 and 21 are the reply's ICMP type and code, and both must be 0, an echo reply.
        assertEquals(0, reply[20] | reply[21]);
        // From byte 24 on, the reply repeats the identifier, sequence and payload of the request
        // unchanged.
        assertArrayEquals(copyOfRange(echo, 4, echo.length), copyOfRange(reply, 24, reply.length));
        assertTrue(checksumsHold(reply));
    }

    @Test
    public void udpDatagramGoesBackToSender() throws Exception {
        // An empty datagram gets no answer, so the following receive returns the answer to query.
        tun.send(udp(5000, NONE));
        byte[] query = "query".getBytes(US_ASCII);
        tun.send(udp(5000, query));
        byte[] answer = tun.receive();
        assertArrayEquals(SWAPPED, copyOfRange(answer, 12, 20));
        // UDP header of the answer: source port 53, destination port 5000 (19, -120 is 0x1388),
        // and length 13, that is 8 header bytes plus the 5 bytes of query.
        assertArrayEquals(new byte[] {0, 53, 19, -120, 0, 13}, copyOfRange(answer, 20, 26));
        assertArrayEquals(query, copyOfRange(answer, 28, answer.length));
        assertTrue(checksumsHold(answer));
        // A second flow from port 5001 gives stop an open flow to close later.
        tun.send(udp(5001, query));
        tun.receive();
        var service = tun.processor;
        // Flows are keyed as "source:port-destination:port".
        var closed = service.udpFlows.get(APP + ":5000-" + HOST + ":53");
        var closedByStop = service.udpFlows.get(APP + ":5001-" + HOST + ":53");
        // closeUdpFlow closes and removes only the named flow, so the 5001 flow stays open and is
        // the only entry left.
        service.closeUdpFlow(APP, 5000, HOST, 53);
        assertTrue(closed.closed.get());
        assertFalse(closedByStop.closed.get());
        assertEquals(1, service.udpFlows.size());
        // stop closes every remaining flow and empties the map.
        service.stop();
        assertTrue(closedByStop.closed.get());
        assertTrue(service.udpFlows.isEmpty());
    }

    @Test
    public void ipHeaderChecksumAndPayloadRules() throws Exception {
        byte[] packet = buildIpPacket(APP, HOST, 17, new byte[] {1, 2, 3});
        // Version 4 with five header words (0x45), total length 23 (20 + 3), zero id and fragment
        // fields, TTL 64 and protocol 17.
        assertArrayEquals(new byte[] {0x45, 0, 0, 23, 0, 0, 0, 0, 64, 17}, copyOfRange(packet, 0, 10));
        assertArrayEquals(new byte[] {10, 0, 0, 2, 127, 0, 0, 1, 1, 2, 3}, copyOfRange(packet, 12, 23));
        // A valid header, checksum field included, has a ones'-complement sum of 0xFFFF.
        assertEquals(0xFFFF, sum(copyOfRange(packet, 0, 20)));
        // Worked: 0x4500 + 0x001C = 0x451C, whose complement is 0xBAE3.
        assertEquals((short) 0xBAE3, checksum(new byte[] {0x45, 0, 0, 0x1C}));
        // An odd last byte is the high half of a word; carries are folded back in.
        assertEquals((short) 0xFEFF, checksum(new byte[] {1}));
        // 0xFFFF + 0x0001 = 0x10000, which folds to 0x0001 and complements to 0xFFFE.
        assertEquals((short) 0xFFFE, checksum(new byte[] {-1, -1, 0, 1}));
        byte[] segment = new byte[27];
        // Byte 12 holds the TCP data offset: 0x60 is 6 words, or 24 bytes, so the payload is bytes
        // 24 to 26, {9, 0, 0}.
        segment[12] = 0x60;
        segment[24] = 9;
        assertArrayEquals(new byte[] {9, 0, 0}, new IpPacketRouter(buildIpPacket(APP, HOST, 6, segment)).getPayload());
        // A UDP payload starts right after the fixed 8-byte header.
        assertArrayEquals(new byte[] {7}, new IpPacketRouter(udp(5000, new byte[] {7})).getPayload());
    }

    @Test
    public void lwipStreamsFollowConnectionState() throws Exception {
        // Built directly rather than through a SYN, so the test sets the state and the queue by
        // hand.
        var flow = new TcpConnection(processor, APP, 5000, HOST, 80);
        var in = (LwipInputStream) flow.streams.source;
        var out = (LwipOutputStream) flow.streams.store;
        byte[] buffer = new byte[4];
        // In state 4, SYN_RECEIVED, both streams throw instead of reading or writing.
        flow.state = 4;
        flow.pendingData.add("abcdef".getBytes(US_ASCII));
        assertThrows(IOException.class, () -> in.read(buffer));
        assertThrows(IOException.class, () -> out.write(buffer));
        flow.state = 5;
        flow.pendingData.add("gh".getBytes(US_ASCII));
        // The rest of a partly read chunk stays in front (a read of an empty queue would wait).
        assertEquals(4, in.read(buffer));
        // After abcd is read, 4 bytes remain: ef from the first chunk and gh from the second.
        assertEquals(4, in.available());
        assertEquals('e', in.read());
        assertEquals(3, in.available());
        // In CLOSE_WAIT (8) reads still drain the queue. A read returns only the rest of the
        // current chunk, f, and the next read returns gh.
        flow.state = 8;
        assertEquals(1, in.read(buffer));
        assertEquals('f', buffer[0]);
        assertEquals(2, in.read(buffer));
        // An empty chunk ends the stream.
        flow.pendingData.add(NONE);
        assertEquals(-1, in.read(buffer));
        // Each segment carries acknowledgment 77, and its sequence number advances by the bytes
        // sent: 1 for xyz, 4 for 12, and 6 for the FIN.
        flow.acknowledgmentNumber.set(77);
        out.write("xyz".getBytes(US_ASCII));
        out.write("12".getBytes(US_ASCII));
        assertEquals("xyz", segment(tun.receive(), PSH | ACK, 1, 77));
        assertEquals("12", segment(tun.receive(), PSH | ACK, 4, 77));
        // Closing from CLOSE_WAIT sends FIN+ACK and moves to LAST_ACK.
        flow.close();
        segment(tun.receive(), FIN | ACK, 6, 77);
        assertEquals(10, flow.state);
        // In LAST_ACK both read forms report end of stream.
        assertEquals(-1, in.read());
        assertEquals(-1, in.read(buffer));
    }

    @Test
    public void closeFinsAndResetsFollowTheStateMachine() throws Exception {
        // Closing an ESTABLISHED flow sends one FIN+ACK and leaves it in FIN_WAIT_1.
        var closed = open(6000, true);
        closed.close();
        // A second close adds no segment; otherwise the final receive, which expects nothing,
        // would get it.
        closed.close();
        byte[] fin = tun.receive();
        segment(fin, FIN | ACK, 2, 101);
        // Bytes 20 to 23 hold the TCP ports: 80 in the high half and 6000 in the low half, so the
        // FIN goes from the host port back to the app.
        assertEquals(80 << 16 | 6000, s32(fin, 20));
        assertEquals(6, closed.state);
        // A FIN in ESTABLISHED is acknowledged and waits in CLOSE_WAIT; a RST there closes.
        var finished = open(6001, true);
        // The FIN at sequence 101 uses one sequence number, so the ACK carries 102.
        processor.handlePacket(tcp(6001, 80, 101, 2, FIN | ACK, NONE));
        segment(tun.receive(), ACK, 2, 102);
        assertEquals(8, finished.state);
        processor.handlePacket(tcp(6001, 80, 102, 2, RST, NONE));
        // Resets in SYN_RECEIVED and in ESTABLISHED close too; none is answered.
        TcpConnection[] flows = {finished, open(6002, false), open(6003, true)};
        processor.handlePacket(tcp(6002, 80, 101, 2, RST, NONE));
        processor.handlePacket(tcp(6003, 80, 101, 2, RST | ACK, NONE));
        for (TcpConnection flow : flows) {
            assertTrue(flow.closed.get());
            // Each reset flow ends in state 1, CLOSED, and is removed from tcpFlows.
            assertEquals(1, flow.state);
        }
        assertTrue(processor.tcpFlows.isEmpty());
        assertNull(tun.receive(300));
    }

    @Test
    public void establishedDataIsQueuedOnceWithTheFinsToo() throws Exception {
        var flow = open(7000, true);
        // Two data bytes at sequence 101 are acknowledged with 101 + 2 = 103.
        processor.handlePacket(tcp(7000, 80, 101, 2, PSH | ACK, "ab".getBytes(US_ASCII)));
        segment(tun.receive(), ACK, 2, 103);
        // A retransmission is acknowledged again, not queued again.
        processor.handlePacket(tcp(7000, 80, 101, 2, PSH | ACK, "ab".getBytes(US_ASCII)));
        segment(tun.receive(), ACK, 2, 103);
        // cd plus FIN at sequence 103 is acknowledged with 103 + 2 + 1 = 106, and the flow moves
        // to CLOSE_WAIT.
        processor.handlePacket(tcp(7000, 80, 103, 2, FIN | PSH | ACK, "cd".getBytes(US_ASCII)));
        segment(tun.receive(), ACK, 2, 106);
        assertEquals(8, flow.state);
        var in = (LwipInputStream) flow.streams.source;
        byte[] buffer = new byte[8];
        // The two reads return ab and cd as separate chunks, so the retransmitted ab was queued
        // only once.
        assertEquals(2, in.read(buffer));
        assertEquals(2, in.read(buffer, 2, 6));
        assertEquals("abcd", new String(buffer, 0, 4, US_ASCII));
        assertTrue(flow.pendingData.isEmpty());
    }

    /** A flow past the SYN (SYN_RECEIVED), or past the handshake's ACK too (ESTABLISHED). */
    private TcpConnection open(int port, boolean established) throws Exception {
        // A SYN at sequence 100 with no ACK. Byte 33 of the reply, the 20-byte IP header plus 13,
        // is the TCP flags byte.
        processor.handlePacket(tcp(port, 80, 100, 0, SYN, NONE));
        assertEquals(SYN | ACK, tun.receive()[33]);
        if (established) {
            // The ACK at sequence 101 with acknowledgment 2 completes the handshake and moves the
            // flow to ESTABLISHED.
            processor.handlePacket(tcp(port, 80, 101, 2, ACK, NONE));
        }
        var flow = processor.tcpFlows.get(APP + ":" + port + "-" + HOST + ":80");
        assertEquals(established ? 5 : 4, flow.state);
        return flow;
    }

    private static byte[] udp(int srcPort, byte[] data) throws Exception {
        // Destination port 53, length 8 plus the data, and a checksum of 0, which UDP over IPv4
        // treats as no checksum.
        byte[] datagram = ByteBuffer.allocate(8 + data.length).putShort((short) srcPort).putShort((short) 53)
                .putShort((short) (8 + data.length)).putShort((short) 0).put(data).array();
        return buildIpPacket(APP, HOST, 17, datagram);
    }
}
