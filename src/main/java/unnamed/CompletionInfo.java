package unnamed;

/** A job state that is not yet complete. */
public interface CompletionInfo {
    boolean isCancellable();

    /** The handler list this state holds, or null if it holds none. */
    Callbacks getCallbacks();
}
