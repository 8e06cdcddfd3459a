// Stand-in for the Flutter engine's renderer: the engine draws nothing here, so it only keeps the
// engine interface it was made for.
package io.flutter.embedding.engine.renderer;

import io.flutter.embedding.engine.FlutterJNI;

public class FlutterRenderer {
    public final FlutterJNI flutterJNI;

    public FlutterRenderer(FlutterJNI flutterJNI) {
        this.flutterJNI = flutterJNI;
    }
}
