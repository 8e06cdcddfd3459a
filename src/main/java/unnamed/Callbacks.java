package unnamed;

/**
 * The head of a job's handler list. As a job state it is its own list.
 */
public final class Callbacks extends ListNode implements CompletionInfo {
    @Override
    public final boolean isCancellable() {
        return true;
    }

    @Override
    public final Callbacks getCallbacks() {
        return this;
    }
}
