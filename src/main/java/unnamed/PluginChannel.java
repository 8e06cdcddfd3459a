package unnamed;

/** One of the engine's channels; it only keeps the messenger it runs on. */
public final class PluginChannel {
    public final EngineMessenger messenger;

    public PluginChannel(EngineMessenger messenger) {
        this.messenger = messenger;
    }
}
