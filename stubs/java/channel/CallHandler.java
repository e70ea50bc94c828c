// Stand-in for the Flutter engine: handles a method call on a method channel.
package channel;

import callback.CallResult;

import engine.CallBundle;

public interface CallHandler {
    void onCall(CallBundle call, CallResult result);
}
