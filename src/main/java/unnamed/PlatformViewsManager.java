package unnamed;

import io.flutter.embedding.engine.FlutterJNI;

/** The platform views controller: no platform views are embedded here, so it keeps its state and engine. */
public final class PlatformViewsManager {
    public Object state = new Object();
    public FlutterJNI jni;
}
