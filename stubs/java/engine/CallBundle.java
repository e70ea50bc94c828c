// Stand-in for the Flutter engine (the host of the app's Dart UI, not rebuilt here): one bundle
// serves as a method call (method, arguments), a plug-in binding (context, messenger) and the reply
// of a channel message.
package engine;

import channel.ReplyCallback;

import java.util.Map;

public final class CallBundle {
    public final Object first;
    public final Object second;
    private final ReplyCallback replyTo;

    public CallBundle(Object first, Object second) {
        this(first, second, null);
    }

    public CallBundle(Object first, Object second, ReplyCallback replyTo) {
        this.first = first;
        this.second = second;
        this.replyTo = replyTo;
    }

    public Object argument(String key) {
        return second instanceof Map ? ((Map) second).get(key) : null;
    }

    public void reply(Object value) {
        if (replyTo != null) {
            replyTo.reply(value);
        }
    }
}
