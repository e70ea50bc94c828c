// Stand-in for Android's VPN/TUN subsystem (a device, not rebuilt here): a Robolectric shadow of
// VpnService.Builder that records what the app configured, and whose establish() gives one end of a
// loopback UDP pair as the TUN descriptor, one datagram per IPv4 packet. The other end is the device
// side, where a test or another program on this machine sends the VPN packets and reads its answers.
// Ports come from the system properties tun.app.port and tun.device.port; unset, any free port is
// taken and the device side is opened here.
package host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** The builder that established the last interface. */
    public static volatile ShadowVpnBuilder last;
    /** The app closes the descriptor itself, so no channel may be collected and close it again. */
    private static final List<DatagramChannel> ESTABLISHED = Collections.synchronizedList(new ArrayList<>());

    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public boolean metered = true;
    public int mtu;
    public String session;
    public DatagramChannel appSide;
    public DatagramChannel deviceSide;
    public InetSocketAddress deviceAddress;

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return builder;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return builder;
    }

    @Implementation
    protected VpnService.Builder setMetered(boolean metered) {
        this.metered = metered;
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        appSide = DatagramChannel.open().bind(new InetSocketAddress(loopback, Integer.getInteger("tun.app.port", 0)));
        int devicePort = Integer.getInteger("tun.device.port", 0);
        if (devicePort == 0) {
            deviceSide = DatagramChannel.open().bind(new InetSocketAddress(loopback, 0));
            deviceSide.connect(appSide.getLocalAddress());
            deviceAddress = (InetSocketAddress) deviceSide.getLocalAddress();
        } else {
            deviceAddress = new InetSocketAddress(loopback, devicePort);
        }
        appSide.connect(deviceAddress);
        last = this;
        ESTABLISHED.add(appSide);
        Field fd = appSide.getClass().getDeclaredField("fd");
        fd.setAccessible(true);
        return new ParcelFileDescriptor((FileDescriptor) fd.get(appSide));
    }
}
