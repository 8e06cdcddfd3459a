package unnamed;

/** One of the engine's channels; it only keeps the messenger it runs on. */
public final class SettingsMessageChannel {
    public final EngineMessenger messenger;

    public SettingsMessageChannel(EngineMessenger messenger) {
        this.messenger = messenger;
    }
}
