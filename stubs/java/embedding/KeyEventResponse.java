// Stand-in for the Flutter engine: waits for the Dart side to say whether it handled a key event.
package embedding;

public interface KeyEventResponse {
    void complete(boolean handled);
}
