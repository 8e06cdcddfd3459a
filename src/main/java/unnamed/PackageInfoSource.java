package unnamed;

/** The plugin that answers package info over its channel. */
public final class PackageInfoSource {
    public final LocaleChannel channel;

    public PackageInfoSource(LocaleChannel channel) {
        this.channel = channel;
    }
}
