package unnamed;

import io.flutter.embedding.engine.FlutterJNI;

/**
 * The shared instance holds the process-wide engine loader; one made for a session is that
 * session's Dart executor over its messenger.
 */
public final class EngineRegistry {
    public static EngineRegistry sharedInstance;

    public EngineLoader loader;
    public EngineMessenger messenger;
    public FlutterJNI jni;

    public EngineRegistry(EngineMessenger messenger, FlutterJNI jni) {
        this.messenger = messenger;
        this.jni = jni;
    }

    public static synchronized EngineRegistry shared() {
        if (sharedInstance == null) {
            sharedInstance = new EngineRegistry(null, null);
            sharedInstance.loader = new EngineLoader();
        }
        return sharedInstance;
    }
}
