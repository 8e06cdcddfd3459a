package unnamed;

import java.util.Objects;

/** Checks shared by the app's classes. */
public final class Checks {
    /** Throws for a late-initialised field read before it was set. */
    public static void throwUninitialized(String name) {
        throw new IllegalStateException("lateinit property " + name + " has not been initialized");
    }

    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
