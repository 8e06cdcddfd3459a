package unnamed;

/** The engine's accessibility channel and whether accessibility is on. */
public final class AccessibilityMessageChannel {
    public final EngineMessenger messenger;
    public final boolean accessible;

    public AccessibilityMessageChannel(EngineMessenger messenger, boolean accessible) {
        this.messenger = messenger;
        this.accessible = accessible;
    }
}
