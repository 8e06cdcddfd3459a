package unnamed;

import io.flutter.embedding.engine.FlutterJNI;

/** The second platform views controller; it shares the first one's state. */
public final class PlatformViewsHost {
    public Object state;
    public FlutterJNI jni;
}
