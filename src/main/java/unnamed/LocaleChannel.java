package unnamed;

import android.content.pm.PackageManager;

/** The engine's plain channels, each kept by the id of the engine channel it stands for. */
public final class LocaleChannel {
    public EngineMessenger messenger;
    public int channelId;
    public PackageManager packageManager;
    public boolean enabled;
    public PlatformViewsManager platformViewsController;
    public PlatformViewsHost platformViewsHost;

    public LocaleChannel(EngineMessenger messenger, int channelId) {
        this.messenger = messenger;
        this.channelId = channelId;
    }

    public LocaleChannel(EngineMessenger messenger, PackageManager packageManager) {
        this.messenger = messenger;
        this.packageManager = packageManager;
    }

    public LocaleChannel(int channelId, boolean enabled) {
        this.channelId = channelId;
        this.enabled = enabled;
    }
}
