package unnamed;

import android.content.Context;

import java.util.Objects;

public final class EngineUtils {
    /** Registers generated plugins with a new session: this app has none beyond its own channels. */
    public static void register(Context context, FlutterEngineSession session) {
    }

    public static boolean objectsEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static int hash(Object o) {
        return Objects.hashCode(o);
    }
}
