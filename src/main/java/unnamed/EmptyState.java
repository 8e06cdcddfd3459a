package unnamed;

/** The state of a job that holds no completion handler. */
public final class EmptyState {
}
