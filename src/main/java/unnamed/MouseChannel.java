package unnamed;

/** One of the engine's channels, kept by the id of the engine channel it stands for. */
public final class MouseChannel {
    public final EngineMessenger messenger;
    public final int channelId;

    public MouseChannel(EngineMessenger messenger, int channelId) {
        this.messenger = messenger;
        this.channelId = channelId;
    }
}
