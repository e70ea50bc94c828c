/*
 * Runs end-to-end TCP flows from a simulated app, through the VPN that TunDevice starts, to a
 * loopback target server. The path goes over TLS (stunnel) and then a Basic-auth HTTP proxy
 * (tinyproxy). startProxy makes two self-signed certificates, has the JVM trust both, writes the
 * daemon configs, starts the daemons and waits until they listen; stopProxy kills them and deletes
 * the work directory. The target, served by serveTarget on its own threads, appends every byte it
 * reads to RECEIVED and queues each accepted socket in ACCEPTED. Each test builds a fresh
 * TunDevice and stops it in finally, so the VPN's static state is down before the next test
 * starts.
 */
package app.proxy;

import static app.proxy.TunDevice.*;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.*;

import com.onevnet.app.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TCP flows through tinyproxy (Basic auth) behind stunnel (TLS) to a server, all on loopback. */
@RunWith(RobolectricTestRunner.class)
public class TunnelThroughProxyTest {
    private static final String USER = "user";
    private static final String PASSWORD = "s3cret";
    /** The target's answer to every chunk it reads: it can pass for a proxy too. */
    private static final String REPLY = "HTTP/1.1 200 OK\r\n\r\n";
    /** What the target sends with its answer to a CONNECT, as a server that speaks first. */
    private static final String GREETING = "220 ready\r\n";
    /**
     * Tinyproxy and stunnel processes, destroyed in start order by stopProxy.
     */
    private static final List<Process> DAEMONS = new ArrayList<>();
    /**
     * Every socket the target accepts, in order; a test polls one to close the far end of a flow
     * itself.
     */
    private static final BlockingQueue<Socket> ACCEPTED = new LinkedBlockingQueue<>();
    /**
     * Bytes read on any target connection, appended in arrival order; relaysTcpFlowThroughProxy
     * resets it before sending.
     */
    private static final ByteArrayOutputStream RECEIVED = new ByteArrayOutputStream();
    private static ServerSocket target;
    private static Path dir;
    /**
     * stunnel port that relays TLS to tinyproxy; the working proxy handed to the VPN.
     */
    private static int proxyPort;
    /**
     * stunnel port that relays TLS straight to the target, so the proxy answer is whatever the
     * target writes.
     */
    private static int fakeProxyPort;
    /**
     * stunnel port in front of tinyproxy whose certificate names other.example, not HOST.
     */
    private static int otherHostProxyPort;

    @BeforeClass
    public static void startProxy() throws Exception {
        // Configs, keys, the trust store and logs all live here; start() runs every command in
        // this directory.
        dir = Files.createTempDirectory("proxy");
        // Port 0 picks any free port, bound on the loopback address only, with a backlog of 50.
        target = new ServerSocket(0, 50, InetAddress.getByName(HOST));
        new Thread(TunnelThroughProxyTest::serveTarget).start();
        // freePort releases its socket before returning, so these ports are bound later by the
        // daemons themselves.
        int tinyproxyPort = freePort();
        proxyPort = freePort();
        fakeProxyPort = freePort();
        otherHostProxyPort = freePort();
        // Both certificates are trusted; only the first names this host.
        for (String name : new String[] {HOST, "other.example"}) {
            // An IP entry for the loopback address and a DNS entry for the other name, e.g.
            // subjectAltName=IP:127.0.0.1.
            String san = (name.equals(HOST) ? "IP:" : "DNS:") + name;
            // Self-signed with an unencrypted key (-nodes), so stunnel can read the key without a
            // passphrase; both files land in dir.
            assertEquals(0, start("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-subj", "/CN=" + name,
                    "-addext", "subjectAltName=" + san, "-keyout", name + ".key", "-out", name + ".pem").waitFor());
            // Both certificates go into one PKCS12 store, so the chain is trusted either way and
            // otherHostProxyPort can fail only on the host name.
            assertEquals(0, start("keytool", "-importcert", "-noprompt", "-alias", name, "-file", name + ".pem",
                    "-keystore", "trust.p12", "-storepass", "changeit").waitFor());
        }
        // These JSSE defaults make TLS clients in this JVM, the app's included, trust the
        // generated certificates; they are read when the default SSL context is first built.
        System.setProperty("javax.net.ssl.trustStore", dir.resolve("trust.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // Without ConnectPort lines, CONNECT may reach any port.
        Files.writeString(dir.resolve("tinyproxy.conf"), "Port " + tinyproxyPort + "\nListen " + HOST
                + "\nBasicAuth " + USER + " " + PASSWORD + "\n");
        // [fake] puts TLS in front of the target itself, which answers anything with 200.
        Files.writeString(dir.resolve("stunnel.conf"), "foreground = yes\npid =\ncert = " + HOST + ".pem\nkey = "
                + HOST + ".key" + relay("proxy", proxyPort, tinyproxyPort) + relay("fake", fakeProxyPort,
                target.getLocalPort()) + relay("other", otherHostProxyPort, tinyproxyPort)
                + "cert = other.example.pem\nkey = other.example.key\n");
        // tinyproxy -d stays in the foreground, as stunnel does with foreground = yes, so
        // destroy() reaches the real daemon processes.
        DAEMONS.add(start("tinyproxy", "-d", "-c", "tinyproxy.conf"));
        // In stunnel.conf the last cert and key lines follow the [other] header, so they apply to
        // that service only, while the global pair serves [proxy] and [fake].
        DAEMONS.add(start("stunnel", "stunnel.conf"));
        // Only tinyproxy and stunnel's proxy port are probed; each await retries a connect every
        // 50 ms for up to 10 s and fails the class setup if none succeeds.
        for (int port : new int[] {tinyproxyPort, proxyPort}) {
            await(() -> {
                try (Socket probe = new Socket(HOST, port)) {
                    return true;
                } catch (IOException notYet) {
                    return false;
                }
            });
        }
    }

    @AfterClass
    public static void stopProxy() throws Exception {
        // Each daemon gets up to 10 s to exit before its directory is removed.
        for (Process daemon : DAEMONS) {
            daemon.destroy();
            daemon.waitFor(10, TimeUnit.SECONDS);
        }
        // Closing the server socket makes serveTarget's blocked accept throw, which ends its loop.
        target.close();
        // Reverse order lists children before their directory, so each directory is already empty
        // when it is deleted.
        Files.walk(dir).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
    }

    @Test
    public void relaysTcpFlowThroughProxy() throws Exception {
        // The constructor waits for zero counted connections, then starts the VPN against the
        // working proxy.
        TunDevice tun = new TunDevice(proxyPort, USER, PASSWORD);
        try {
            // Sockets and bytes left by other tests on the shared target would spoil the checks
            // below.
            ACCEPTED.clear();
            RECEIVED.reset();
            // updateStats is called with no arguments before any traffic; getStats is later
            // expected to report exactly this flow's bytes.
            tun.call(MainActivity.STATS_CHANNEL, "updateStats", null);
            int dst = target.getLocalPort();
            // SYN from app port 40001 with sequence 1000 to the target's real port; the VPN
            // answers the handshake itself.
            tun.send(tcp(40001, dst, 1000, 0, SYN, NONE));
            byte[] synAck = tun.receive();
            // The VPN's initial sequence number plus one is the next byte number it will send.
            int seq = s32(synAck, 24) + 1;
            // The SYN-ACK acknowledges 1000 + 1 = 1001.
            segment(synAck, SYN | ACK, seq - 1, 1001);
            // Data offset of 6 words: a 24-byte TCP header with one 4-byte option, read at byte 40
            // (20 IP + 20 TCP).
            assertEquals(0x60, synAck[32]);
            assertEquals(0x020405B4, s32(synAck, 40));
            // The proxy connection is already counted by the time the SYN-ACK comes back, before
            // the app completes the handshake.
            assertEquals(1, ProxyStats.activeConnections.get());
            tun.send(tcp(40001, dst, 1001, seq, ACK, NONE));
            String request = "GET / HTTP/1.0\r\n\r\n";
            // Same seq as the bare ACK, since that ACK carried no data.
            tun.send(tcp(40001, dst, 1001, seq, PSH | ACK, request.getBytes(US_ASCII)));
            // The request is 18 bytes, so acked = 1001 + 18 = 1019.
            int acked = 1001 + request.length();
            // Its ACK and the answer relayed back, shortest first.
            byte[][] out = {tun.receive(), tun.receive()};
            // The empty ACK is 40 bytes and the reply segment 40 + 19 = 59, so sorting by length
            // fixes their order whatever order they arrived in.
            Arrays.sort(out, Comparator.comparingInt(packet -> packet.length));
            assertEquals("", segment(out[0], ACK, seq, acked));
            assertEquals(REPLY, segment(out[1], PSH | ACK, seq, acked));
            // The target saw exactly the app's bytes: tinyproxy consumed the CONNECT, and nothing
            // else went into the tunnel.
            assertEquals(request, RECEIVED.toString(US_ASCII));
            // Counters update asynchronously; expected are 18 bytes sent and 19 received.
            await(() -> stats(request.length(), REPLY.length())
                    .equals(tun.call(MainActivity.STATS_CHANNEL, "getStats", null)));
            // The app's FIN is acknowledged; the flow waits in CLOSE_WAIT for the far end to close.
            seq += REPLY.length();
            // seq moved past the 19 reply bytes; the FIN takes number 1019, so its ACK must
            // acknowledge 1020.
            tun.send(tcp(40001, dst, acked, seq, FIN | ACK, NONE));
            segment(tun.receive(), ACK, seq, acked + 1);
            // Closing the target's accepted socket ends the proxy side of the flow, after which
            // the VPN sends its own FIN; poll returns null, and this line throws, if nothing was
            // accepted within 10 s.
            ACCEPTED.poll(10, TimeUnit.SECONDS).close();
            // The VPN's FIN keeps the same seq, since it sent no further data.
            segment(tun.receive(), FIN | ACK, seq, acked + 1);
            // Flow, tunnel and count must all be gone, so the next TunDevice's wait for zero
            // connections passes.
            await(tun::idle);
        } finally {
            tun.stop();
        }
    }

    @Test
    public void failedProxyClosesTunnelAndFlow() throws Exception {
        // Nothing listens on the first port; tinyproxy answers wrong credentials with 401 (407 is for
        // none); the third answers 200, but empty credentials are refused before asking; the fourth's
        // certificate names another host.
        Object[][] failures = {{freePort(), PASSWORD}, {proxyPort, "wrong"}, {fakeProxyPort, ""},
                {otherHostProxyPort, PASSWORD}};
        for (Object[] failure : failures) {
            // Each failure gets its own VPN, built with that port and password.
            TunDevice tun = new TunDevice((Integer) failure[0], USER, (String) failure[1]);
            try {
                tun.call(MainActivity.STATS_CHANNEL, "updateStats", null);
                int dst = target.getLocalPort();
                // All three segments go out without reading any answer, so every case gets the
                // same input however early its proxy fails.
                tun.send(tcp(40002, dst, 1, 0, SYN, NONE));
                tun.send(tcp(40002, dst, 2, 2, ACK, NONE));
                tun.send(tcp(40002, dst, 2, 2, PSH | ACK, "GET /".getBytes(US_ASCII)));
                // The echo's reply shows that the packets before it were handled; none carries data.
                tun.send(IpPacketUtilsKt.buildIpPacket(APP, HOST, 1, new byte[] {8, 0, -9, -1, 0, 0, 0, 0}));
                byte[] packet;
                // Reads until the ICMP reply (IPv4 protocol byte 9 equal to 1); no TCP packet
                // before it may have flag byte 33 set to PSH|ACK, i.e. carry data.
                while ((packet = tun.receive())[9] != 1) {
                    assertNotEquals(PSH | ACK, packet[33]);
                }
                // The failed flow must be dropped; then anything still arriving within 300 ms is
                // drained and checked the same way.
                await(tun::idle);
                while ((packet = tun.receive(300)) != null) {
                    assertNotEquals(PSH | ACK, packet[33]);
                }
                // No bytes are counted either way, since no data went through.
                assertEquals(stats(0, 0), tun.call(MainActivity.STATS_CHANNEL, "getStats", null));
            } finally {
                tun.stop();
            }
        }
    }

    @Test
    public void bytesArrivingWithTheProxyAnswerReachTheApp() throws Exception {
        // fakeProxyPort leads to the target itself, which answers the VPN's CONNECT with the 200
        // and the greeting in one write.
        TunDevice tun = new TunDevice(fakeProxyPort, USER, PASSWORD);
        try {
            tun.send(tcp(40003, target.getLocalPort(), 1, 0, SYN, NONE));
            // The VPN's initial sequence number plus one.
            int seq = s32(tun.receive(), 24) + 1;
            tun.send(tcp(40003, target.getLocalPort(), 2, seq, ACK, NONE));
            // The greeting must arrive as the first data segment, so bytes read past the proxy
            // answer are not lost; ack stays 2 because the app sent no data.
            assertEquals(GREETING, segment(tun.receive(), PSH | ACK, seq, 2));
        } finally {
            tun.stop();
        }
    }

    private static Map<String, Object> stats(int sent, int received) {
        return Map.of("bytesSent", sent, "bytesReceived", received);
    }

    /**
     * Accepts forever on one thread and reads each connection on a thread of its own, until the
     * peer or a close ends it.
     */
    private static void serveTarget() {
        try {
            while (true) {
                Socket socket = target.accept();
                // Queued before reading starts, so a test can close the socket at any point.
                ACCEPTED.add(socket);
                new Thread(() -> {
                    byte[] buffer = new byte[4096];
                    try (InputStream in = socket.getInputStream()) {
                        // Answers every chunk it reads; a CONNECT is recognised only when a chunk
                        // starts with it.
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            // RECEIVED is shared by all connection threads;
                            // ByteArrayOutputStream's write is synchronized.
                            RECEIVED.write(buffer, 0, n);
                            boolean connect = new String(buffer, 0, n, US_ASCII).startsWith("CONNECT");
                            socket.getOutputStream().write((connect ? REPLY + GREETING : REPLY).getBytes(US_ASCII));
                        }
                    } catch (IOException closed) {
                        // by the peer or the test
                    }
                }).start();
            }
        } catch (IOException closed) {
            // after the class
        }
    }

    private static String relay(String name, int accept, int connect) {
        return "\n[" + name + "]\naccept = " + HOST + ":" + accept + "\nconnect = " + HOST + ":" + connect + "\n";
    }

    /**
     * The socket is closed on return, so the port is only known to have been free at that moment.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
            return socket.getLocalPort();
        }
    }

    /**
     * Runs in dir with stdout and stderr merged into a log named after the program, e.g.
     * openssl.log.
     */
    private static Process start(String... command) throws IOException {
        return new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve(command[0] + ".log").toFile()).start();
    }
}
