package app.ralbedor;

/**
 * A launch that needs the host activity was asked for while none is attached.
 */
public final class ActivityMissingException extends RuntimeException {
    public ActivityMissingException() {
        super("Launching a URL requires a foreground activity.");
    }
}
