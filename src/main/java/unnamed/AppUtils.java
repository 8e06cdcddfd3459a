package unnamed;

public final class AppUtils {
    /** The state of a job that holds no completion handler. */
    public static final EmptyState EMPTY_STATE = new EmptyState();

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
