package unnamed;

/** One of the engine's channels; it only keeps the messenger it runs on. */
public final class PlatformMessageChannel {
    public final EngineMessenger messenger;

    public PlatformMessageChannel(EngineMessenger messenger) {
        this.messenger = messenger;
    }
}
