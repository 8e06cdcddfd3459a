package unnamed;

/** The engine session's lifecycle listener on the JNI. */
public final class EngineListener {
    public final FlutterEngineSession session;

    public EngineListener(FlutterEngineSession session) {
        this.session = session;
    }
}
