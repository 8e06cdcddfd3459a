/*
 * Throws IllegalStateException with the given message, so fail never returns normally.
 */
package unnamed;

public final class EngineErrors {
    public static void fail(String message) {
        throw new IllegalStateException(message);
    }
}
