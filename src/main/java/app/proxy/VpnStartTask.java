/*
 * Runs one VPN lifecycle action on the service: action 0 brings the VPN up in three steps, and any
 * other value stops it. Setup creates the TUN device, loads and applies routes, then starts the
 * protocol stack, reporting progress through updateStatus before each step.
 */
package app.proxy;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.onevnet.app.OneVpnService;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

public final class VpnStartTask implements Runnable {

    public final int action;

    public final OneVpnService service;

    public VpnStartTask(OneVpnService service, int action) {
        this.action = action;
        this.service = service;
    }

    @Override
    public final void run() {
        OneVpnService service = this.service;
        switch (this.action) {
            case 0: {
                String[] logTags = IpPacketUtilsKt.logTags;
                String tag = service.tag;
                IpPacketUtilsKt.logInfo(tag, "=== 开始VPN建立流程 ===");
                IpPacketUtilsKt.logInfo(tag, "代理配置: " + service.proxyHost + ":" + service.proxyPort + ", DNS: " + service.dnsHost + ":" + service.dnsPort);
                try {
                    service.updateStatus("VPN 连接中...步骤1：创建TUN设备");
                    ParcelFileDescriptor descriptor = service.tunInterface = service.createTunInterface();
                    boolean running = OneVpnService.isRunning;
                    String errorTag = service.tag;
                    // Nothing else can run without a TUN device, so the status is reset to port 0
                    // with no host, and the task ends without calling stopVpn.
                    if (descriptor == null) {
                        IpPacketUtilsKt.logError(errorTag, "步骤1失败: 无法创建TUN设备");
                        IpPacketUtilsKt.setVpnStatus(0, null, false);
                        service.updateStatus("VPN 连接失败: 无法创建TUN设备");
                        return;
                    }
                    IpPacketUtilsKt.logInfo(tag, "步骤1完成: TUN设备创建成功");
                    service.updateStatus("VPN 连接中...步骤2：加载路由表");
                    // A route failure is only a warning, and setup goes on to step 3 without
                    // routes.
                    if (!service.setupRoutes()) {
                        IpPacketUtilsKt.logError(errorTag, "步骤2失败: 无法加载或应用路由规则");
                        if (ArraysKt.contains(logTags, tag)) {
                            Log.w(tag, "尽管路由加载失败，仍将继续VPN设置");
                        }
                        service.updateStatus("VPN 连接中...警告：路由加载失败但继续处理");
                    } else {
                        IpPacketUtilsKt.logInfo(tag, "步骤2完成: 路由规则加载并应用成功");
                    }
                    service.updateStatus("VPN 连接中...步骤3：初始化协议栈");
                    service.initProtocolStack();
                    IpPacketUtilsKt.logInfo(tag, "步骤3完成: Lwip和HTTP代理初始化完成");
                    service.updateStatus("VPN 已连接到 " + OneVpnService.serverName);
                    String proxyHost = service.proxyHost;
                    // The VPN is marked active with the proxy host and port only after every step
                    // has finished without throwing.
                    IpPacketUtilsKt.setVpnStatus(service.proxyPort, proxyHost, true);
                    IpPacketUtilsKt.logInfo(tag, "=== VPN建立流程完成 ===");
                    return;
                } catch (Exception e) {
                    String message = "建立VPN连接时出错: " + e.getMessage();
                    Intrinsics.checkNotNullParameter(message, "message");
                    if (ArraysKt.contains(logTags, tag)) {
                        Log.e(tag, message, e);
                    }
                    service.updateStatus("VPN 连接失败: " + e.getMessage());
                    service.stopVpn();
                    return;
                }
            }
            // Every action other than 0 stops the VPN.
            default: {
                boolean running = OneVpnService.isRunning;
                service.stopVpn();
                return;
            }
        }
    }
}
