// Stand-in for the Flutter engine: handles a message sent on a channel; the bundle takes the reply.
package channel;

import engine.CallBundle;

public interface MessageHandler {
    void onMessage(Object message, CallBundle reply);
}
