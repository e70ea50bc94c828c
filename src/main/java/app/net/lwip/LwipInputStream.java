/*
 * Adapts a TcpConnection's queue of received byte chunks into a blocking InputStream. Both read
 * methods poll the pendingData deque every 10 ms until a chunk arrives, the connection closes or
 * its state becomes 1, and they treat a zero-length chunk as end of stream. Bytes a read does not
 * consume go back to the head of the deque, so later reads see them in order. available() sums the
 * queued chunk sizes without blocking.
 */
package app.net.lwip;

import android.util.Log;

import app.proxy.IpPacketUtilsKt;
import app.proxy.TcpConnection;
import format.StringFormats;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public final class LwipInputStream extends InputStream {

    /**
     * Closing this stream does not close this connection.
     */
    private final TcpConnection tcpConnection;

    public LwipInputStream(TcpConnection tcpConnection) {
        this.tcpConnection = tcpConnection;
    }

    @Override
    public int read() throws IOException {
        // End of stream is checked before the state check, so a closed connection with nothing
        // queued reports -1 instead of throwing.
        if (tcpConnection.closed.get() && tcpConnection.pendingData.isEmpty()) {
            return -1; // EOF
        }
        // Only states 5 and 8 allow reading; any other state throws, even if data is queued.
        if (tcpConnection.state != 5 &&
                tcpConnection.state != 8) {
            String msg = "[" + tcpConnection.connectionId + "] 输入流read()失败 - 连接未建立"
                    +"，当前状态="+ StringFormats.stateName(tcpConnection.state);
            if (Arrays.asList(IpPacketUtilsKt.getLogTags()).contains("LwipTcp")) {
                Log.e("LwipTcp", msg);
            }
            throw new IOException("连接未建立");
        }
        // 阻塞读取数据
        byte[] data = null;
        while (data == null) {
            data = tcpConnection.pendingData.poll();
            // With the queue empty, the loop gives up with -1 once the connection is closed or in
            // state 1. Otherwise it sleeps 10 ms and polls again, so a read can wait indefinitely
            // while the connection stays open.
            if (data == null) {
                // 无数据时等待
                if (tcpConnection.closed.get() || tcpConnection.state == 1) {
                    return -1; // EOF
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    String msg = "[" + tcpConnection.connectionId + "] 输入流读取中断";
                    if (Arrays.asList(IpPacketUtilsKt.getLogTags()).contains("LwipTcp")) {
                        Log.e("LwipTcp", msg);
                    }
                    throw new IOException("读取中断");
                }
            }
        }
        // A zero-length chunk acts as an end-of-stream marker; it has already been removed by
        // poll, so the next read resumes polling.
        if (data.length == 0) {
            return -1; // EOF
        }
        // 剩余未读的数据重新加入队列
        if (data.length > 1) {
            byte[] remaining = new byte[data.length - 1];
            System.arraycopy(data, 1, remaining, 0, remaining.length);
            // addFirst, not add, keeps the leftover ahead of chunks that arrived later; e.g. a
            // 4-byte chunk returns its first byte and requeues the other 3.
            tcpConnection.pendingData.addFirst(remaining);
        }
        // Masking maps the byte to 0..255, so a 0xFF byte is not confused with the -1
        // end-of-stream value.
        return data[0] & 0xFF; // 返回第一个字节
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        boolean closed = tcpConnection.closed.get();
        if (closed && tcpConnection.pendingData.isEmpty()) {
            return -1; // EOF
        }
        if (tcpConnection.state != 5 &&
                tcpConnection.state != 8) {
            String msg = "[" + tcpConnection.connectionId + "] 输入流read(byte[],offset,len)失败 - 连接未建立"
                    +"，当前状态="+ StringFormats.stateName(tcpConnection.state);
            if (Arrays.asList(IpPacketUtilsKt.getLogTags()).contains("LwipTcp")) {
                Log.e("LwipTcp", msg);
            }
            throw new IOException("连接未建立");
        }

        byte[] data = null;
        while (data == null) {
            data = tcpConnection.pendingData.poll();
            if (data == null) {
                // 无数据时等待
                if (tcpConnection.closed.get() || tcpConnection.state == 1) {
                    return -1; // EOF
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    String msg = "[" + tcpConnection.connectionId + "] 输入流读取中断";
                    if (Arrays.asList(IpPacketUtilsKt.getLogTags()).contains("LwipTcp")) {
                        Log.e("LwipTcp", msg);
                    }
                    throw new IOException("读取中断");
                }
            }
        }
        if (data.length == 0) {
            return -1; // EOF
        }
        // At most one chunk is returned per call, even if len is larger; e.g. len 1024 with a
        // 300-byte chunk returns 300. With len 0 nothing is copied, the whole chunk is requeued
        // and 0 is returned, but only after a chunk has arrived.
        int bytesRead = Math.min(len, data.length);
        System.arraycopy(data, 0, b, off, bytesRead);
        // 如果数据没有消费完，剩余部分重新加入队列
        if (bytesRead < data.length) {
            byte[] remaining = new byte[data.length - bytesRead];
            System.arraycopy(data, bytesRead, remaining, 0, remaining.length);
            tcpConnection.pendingData.addFirst(remaining);
        }
        return bytesRead;
    }

    @Override
    public int available() throws IOException {
        int available = 0;
        // Counts bytes across all queued chunks, including any requeued remainder; an
        // end-of-stream marker chunk adds 0.
        for (byte[] data : tcpConnection.pendingData) {
            available += data.length;
        }
        return available;
    }

    @Override
    public void close() throws IOException {
        // Runs only the base close, which does nothing; LwipOutputStream.close() is what closes
        // the connection.
        super.close();
    }
}
