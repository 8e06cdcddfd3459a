package unnamed;

public final class SystemUtils {
    /** Engine setup for a system engine: nothing beyond the session's own channels is needed here. */
    public static void initSystem(FlutterEngineSession session) {
    }

    public static String addressOf(Object o) {
        return Integer.toHexString(System.identityHashCode(o));
    }
}
