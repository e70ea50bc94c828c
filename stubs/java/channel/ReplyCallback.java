// Stand-in for the Flutter engine: receives the reply to a channel message.
package channel;

public interface ReplyCallback {
    void reply(Object reply);
}
