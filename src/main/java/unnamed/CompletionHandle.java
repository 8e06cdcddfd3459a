package unnamed;

/** A registered handler that can be removed from its job. */
public interface CompletionHandle {
    void dispose();
}
