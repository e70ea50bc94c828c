/*
 * Answers channel calls about the proxy byte counters held in ProxyStats. "updateStats" writes
 * both counters from the call arguments, and "getStats" reads them back as a map. A null or
 * unknown method name is reported as not implemented.
 */
package app.compat.window;

import app.proxy.ProxyStats;

import callback.CallResult;

import channel.CallHandler;

import engine.CallBundle;

import java.util.LinkedHashMap;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class StatsChannelHandler implements CallHandler {
    @Override
    public void onCall(CallBundle call, CallResult result) {
        String method = (String) call.first;
        if (method == null) {
            result.notImplemented();
            return;
        }
        switch (method) {
            case "updateStats":
                // The cast requires an Integer argument; any other boxed type throws
                // ClassCastException out of onCall.
                Integer sentArg = (Integer) call.argument("bytesSent");
                // A missing argument counts as zero, so an update that sends only bytesSent still
                // resets bytesReceived to 0.
                if (sentArg == null) {
                    sentArg = 0;
                }
                int bytesSent = sentArg.intValue();
                Integer receivedArg = (Integer) call.argument("bytesReceived");
                if (receivedArg == null) {
                    receivedArg = 0;
                }
                int bytesReceived = receivedArg.intValue();
                ProxyStats.bytesSent.set(bytesSent);
                ProxyStats.bytesReceived.set(bytesReceived);
                result.success(Boolean.TRUE);
                return;
            case "getStats":
                Pair[] statsEntries = {new Pair("bytesSent", ProxyStats.bytesSent.get()), new Pair("bytesReceived", ProxyStats.bytesReceived.get())};
                // LinkedHashMap keeps insertion order, so the reply always lists bytesSent before
                // bytesReceived; mapCapacity(2) sizes the map for exactly these two entries.
                LinkedHashMap stats = new LinkedHashMap<>(MapsKt.mapCapacity(2));
                MapsKt.putAll(stats, statsEntries);
                result.success(stats);
                return;
            default:
                result.notImplemented();
                return;
        }
    }
}
