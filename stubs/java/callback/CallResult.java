// Stand-in for the Flutter engine: the answer to a method call.
package callback;

public interface CallResult {
    void success(Object result);

    void notImplemented();
}
