// Stand-in for the Flutter engine's messenger: the channels the Dart side calls, each with the
// handler the app registered on it.
package channel;

import callback.CallResult;

import engine.CallBundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Messenger {
    private final Map<String, MessageHandler> messageHandlers = new ConcurrentHashMap<>();
    private final Map<String, CallHandler> callHandlers = new ConcurrentHashMap<>();

    public void setMessageHandler(String channel, MessageHandler handler) {
        if (handler == null) {
            messageHandlers.remove(channel);
        } else {
            messageHandlers.put(channel, handler);
        }
    }

    public void setCallHandler(String channel, CallHandler handler) {
        callHandlers.put(channel, handler);
    }

    /** Sends a message as the Dart side would; false when nothing handles the channel. */
    public boolean send(String channel, Object message, ReplyCallback callback) {
        MessageHandler handler = messageHandlers.get(channel);
        if (handler == null) {
            return false;
        }
        handler.onMessage(message, new CallBundle(channel, message, callback));
        return true;
    }

    /** Calls a method on a method channel as the Dart side would; false when nothing handles it. */
    public boolean invoke(String channel, String method, Object arguments, CallResult result) {
        CallHandler handler = callHandlers.get(channel);
        if (handler == null) {
            return false;
        }
        handler.onCall(new CallBundle(method, arguments), result);
        return true;
    }
}
