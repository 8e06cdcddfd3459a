package unnamed;

/** One of the engine's channels; it only keeps the messenger it runs on. */
public final class SystemMessageChannel {
    public final EngineMessenger messenger;

    public SystemMessageChannel(EngineMessenger messenger) {
        this.messenger = messenger;
    }
}
