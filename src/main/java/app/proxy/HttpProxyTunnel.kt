/*
 * Opens a connection to a configured HTTP proxy, over TLS when config.configured is true, asks it
 * with CONNECT for a tunnel to one target host and port, and after a reply containing 200 relays
 * data on two threads until both finish. connectAndRelay drives the sequence: connectToProxyServer
 * fills proxyConnection, establishTunnel writes the request from buildConnectRequest and consumes
 * the reply headers, then two RelayTask threads are started and joined. The closed flag lets the
 * body of close run once, so the repeated calls on failure paths and in finally do no harm.
 */
package app.proxy

import android.util.Base64
import android.util.Log
import app.net.lwip.LwipOutputStream
import app.proxy.IpPacketUtilsKt.logError
import app.proxy.IpPacketUtilsKt.logTags
import app.proxy.IpPacketUtilsKt.logVerbose
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.charset.StandardCharsets
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket

/**
 * HTTP代理隧道实现
 * 负责通过HTTP CONNECT方法建立隧道连接
 */
class HttpProxyTunnel(
    @JvmField val config: HttpProxyManager,
    @JvmField val flow: IpPacketRouter,
    @JvmField val connectionId: String,
    private val targetHost: String,
    private val targetPort: Int
) {
    // 连接到代理服务器的套接字
    @JvmField var proxyConnection: Socket? = null

    // 连接状态标志
    @JvmField val closed = AtomicBoolean(false)
    /**
     * Set only after the CONNECT reply is accepted, and reset by close.
     */
    @JvmField val tunnelEstablished = AtomicBoolean(false)

    /**
     * 连接到代理服务器并开始数据中继
     */
    fun connectAndRelay() {
        // With no host or a port of zero or less, nothing is opened, but close still runs so the
        // client-side stream is released.
        if (config.host.isNullOrEmpty() || config.port <= 0) {
            if (logTags.contains("HttpProxy")) Log.e("HttpProxy", "代理未配置，无法处理连接")
            close()
            return
        }

        try {
            // 创建到代理服务器的连接，失败时已记录并关闭
            if (!connectToProxyServer()) {
                // connectToProxyServer has already logged and called close; the finally block
                // calls close again, which the closed flag turns into a no-op.
                return
            }

            // Catches a socket that connectToProxyServer reported as usable but that is null or
            // not connected.
            if (proxyConnection == null || !proxyConnection!!.isConnected) {
                if (logTags.contains("HttpProxy")) Log.e("HttpProxy", "无法连接到代理服务器: ${config.host}:${config.port}")
                close()
                return
            }

            // Only a log label; the TLS choice itself is made in connectToProxyServer from the
            // same flag.
            val securityMode = if (config.configured) "(SSL)" else ""
            logVerbose("HttpProxy", "已连接到代理服务器: ${config.host}:${config.port} $securityMode")

            // 建立HTTP隧道
            if (!establishTunnel()) {
                logError("HttpProxy", "建立代理隧道失败")
                close()
                return
            }

            tunnelEstablished.set(true)
            logVerbose("HttpProxy", "成功建立代理隧道到 $targetHost:$targetPort")

            // 启动两个线程进行数据中继
            val clientToProxyThread = Thread(RelayTask(this, 0))
            // Each direction gets its own thread named with connectionId; the caller then blocks
            // in join, so connectAndRelay returns only after both relay tasks end.
            clientToProxyThread.name = "ClientToProxy-$connectionId"
            clientToProxyThread.start()

            val proxyToClientThread = Thread(RelayTask(this, 2))
            proxyToClientThread.name = "ProxyToClient-$connectionId"
            proxyToClientThread.start()

            // 等待两个线程完成
            clientToProxyThread.join()
            proxyToClientThread.join()

            logVerbose("HttpProxy", "数据传输完成")

        } catch (e: Exception) {
            // Any failure here, including an interrupted join, is only logged; finally still
            // closes everything.
            if (logTags.contains("HttpProxy")) Log.e("HttpProxy", "连接处理过程中出错: ${e.message}")
        } finally {
            close()
        }
    }

    /**
     * 连接到配置的代理服务器，连接失败时关闭并返回false
     */
    @Throws(IOException::class)
    private fun connectToProxyServer(): Boolean {
        val proxyHost = config.host!!
        val proxyPort = config.port

        // 根据配置创建适当类型的套接字连接
        if (config.configured) {
            // 使用SSL套接字
            try {
                val sslContext = SSLContext.getInstance("TLS")
                // Passing null managers makes the context use the default key managers and trust
                // store.
                sslContext.init(null, null, null)
                val socketFactory = sslContext.socketFactory
                proxyConnection = socketFactory.createSocket() as SSLSocket

                // protect is called before connect so it covers the connection from its first
                // packet.
                config.vpnService.protect(proxyConnection!!)

                // The 10000 ms limit applies to the TCP connect only; no timeout is set here for
                // the handshake or later reads.
                proxyConnection!!.connect(
                    InetSocketAddress(proxyHost, proxyPort),
                    10000 // 10 seconds timeout
                )
                // 启用TLSv1.2和TLSv1.3
                (proxyConnection as SSLSocket).enabledProtocols = arrayOf(
                    "TLSv1.2", "TLSv1.3"
                )
                // The handshake also checks that the certificate names proxyHost.
                val sslParameters = (proxyConnection as SSLSocket).sslParameters
                // The protocol list and these parameters are set before startHandshake, which is
                // when they take effect.
                sslParameters.endpointIdentificationAlgorithm = "HTTPS"
                (proxyConnection as SSLSocket).sslParameters = sslParameters

                // 强制执行SSL握手并检查证书
                (proxyConnection as SSLSocket).startHandshake()
            } catch (e: SocketTimeoutException) {
                // SocketTimeoutException is a subclass of IOException, so it must be caught first
                // to get its own message; handshake and certificate errors fall to the next
                // branch.
                val errorMsg = "连接SSL代理服务器超时: $proxyHost:$proxyPort"
                if (logTags.contains("HttpProxy")) Log.e("HttpProxy", errorMsg)
                close()
                return false
            } catch (e: IOException) {
                val errorMsg = "连接SSL代理服务器失败: ${e.message}"
                if (logTags.contains("HttpProxy")) Log.e("HttpProxy", errorMsg)
                close()
                return false
            }
        } else {
            // 使用普通套接字
            proxyConnection = Socket()
            // The plain socket is protected before connect, as in the TLS branch.
            config.vpnService.protect(proxyConnection!!)
            try {
                proxyConnection!!.connect(
                    InetSocketAddress(proxyHost, proxyPort),
                    10000 // 10 seconds timeout
                )
            } catch (e: SocketTimeoutException) {
                val errorMsg = "连接代理服务器超时: $proxyHost:$proxyPort"
                if (logTags.contains("HttpProxy")) Log.e("HttpProxy", errorMsg)
                close()
                return false
            } catch (e: IOException) {
                val errorMsg = "连接代理服务器失败: ${e.message}"
                if (logTags.contains("HttpProxy")) Log.e("HttpProxy", errorMsg)
                close()
                return false
            }
        }
        return true
    }

    /**
     * 构建并发送HTTP CONNECT请求，建立到目标的隧道
     */
    @Suppress("DEPRECATION")
    private fun establishTunnel(): Boolean {
        try {
            // 检查是否提供了认证凭据
            val needAuth = config.username != null && config.username!!.isNotEmpty() &&
                    config.password != null && config.password!!.isNotEmpty()
            // Credentials are mandatory: if either username or password is null or empty, no
            // request is sent and the tunnel fails, so buildConnectRequest always adds the auth
            // header when called from here.
            if (!needAuth) {
                if (logTags.contains("HttpProxy")) Log.e("HttpProxy", "代理需要认证但未提供凭据")
                return false
            }

            // 构建CONNECT请求
            val connectRequest = buildConnectRequest(targetHost, targetPort)

            // 发送CONNECT请求
            val out: OutputStream? = proxyConnection?.getOutputStream()
            if (out == null) {
                if (logTags.contains("HttpProxy")) Log.e("HttpProxy","无法获取代理服务器输出流")
                return false
            }
            // The whole request is written and flushed before any reply is read.
            out.write(connectRequest.toByteArray(StandardCharsets.UTF_8))
            out.flush()

            // 读取响应
            val ins: InputStream? = proxyConnection?.getInputStream()
            if (ins == null) {
                if (logTags.contains("HttpProxy")) Log.e("HttpProxy","无法获取代理服务器输入流")
                return false
            }
            // Unbuffered, so bytes the target sends right after the headers stay for the relay.
            val reader = DataInputStream(ins)
            // DataInputStream.readLine is deprecated, hence the Suppress; it ends a line at CR, LF
            // or CRLF and maps each byte to one char, and end of stream becomes an empty string.
            var responseLine = reader.readLine() ?: ""

            // 检查响应是否为200 OK
            if (responseLine.contains("200")) {
                // 读取并忽略响应头，直到遇到空行
                var headerLine: String?
                while ((reader.readLine().also { headerLine = it }) != null && headerLine!!.isNotEmpty()) {
                    // 只读取不处理
                }
                // The header loop stops at the first empty line or at end of stream, and both
                // count as success.
                return true
            } else {
                // Any status line without 200, such as "HTTP/1.1 407 Proxy Authentication
                // Required", is logged and fails; the caller closes the socket.
                if (logTags.contains("HttpProxy")) Log.e("HttpProxy","代理隧道建立失败，应答: $responseLine")
                return false
            }
        } catch (e: Exception) {
            if (logTags.contains("HttpProxy")) Log.e("HttpProxy","建立代理隧道时出错: ${e.message}")
            return false
        }
    }

    /**
     * 构建HTTP CONNECT请求
     */
    private fun buildConnectRequest(host: String, port: Int): String {
        // For host example.org, port 443, username u and password p, this yields "CONNECT
        // example.org:443 HTTP/1.1", a Host line of example.org:443, and "Proxy-Authorization:
        // Basic dTpw".
        val sb = StringBuilder()

        // 请求行
        sb.append("CONNECT $host:$port HTTP/1.1\r\n")

        // 必需的Host头
        sb.append("Host: $host:$port\r\n")

        // 用户代理
        sb.append("User-Agent: SampleClient/1.0\r\n")

        // 如果需要代理认证
        if (config.username != null && config.username!!.isNotEmpty() &&
            config.password != null && config.password!!.isNotEmpty()) {

            // 构建Basic认证头
            val credentials = "${config.username}:${config.password}"
            // NO_WRAP keeps the encoding on one line; a line break inside it would end the header
            // early.
            val encoded = Base64.encodeToString(credentials.toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP)
            sb.append("Proxy-Authorization: Basic $encoded\r\n")
            sb.append("Proxy-Connection: Keep-Alive\r\n")
        }

        // 连接保持
        sb.append("Connection: keep-alive\r\n")

        // 结束头部
        sb.append("\r\n")

        return sb.toString()
    }

    /**
     * 关闭所有连接
     */
    fun close() {
        // compareAndSet lets only the first caller, from any thread, run the teardown.
        if (closed.compareAndSet(false, true)) {
            // Errors from the cast or close of flow.store are swallowed so the proxy socket is
            // still closed.
            try {
                // 标记隧道关闭
                tunnelEstablished.set(false)

                // 关闭客户端写入器
                try {
                    (flow.store as LwipOutputStream).close()
                } catch (e: Exception) {
                    // 忽略
                }

                // 关闭代理连接
                if (proxyConnection!=null) {
                    try {
                        proxyConnection?.close()
                    } catch (e: Exception) {
                        // 忽略
                    }
                    // Clearing the field after closing makes later checks in connectAndRelay see
                    // no socket.
                    proxyConnection = null
                }

            } catch (e: Exception) {
                // Only logged; closed stays true, so close is not retried.
                if (logTags.contains("HttpProxy")) Log.e("HttpProxy","关闭连接时出错: ${e.message}")
            }
        }
    }
}
