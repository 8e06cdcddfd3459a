/*
 * Handles job completion as a node that disposes itself from its job's state without locking.
 * dispose reads the job's state through an atomic updater. If the state is a handler list, it
 * marks this node removed by compare-and-set on its next link. If the state is this node alone, it
 * swaps in the empty state. requireJob guards every use of the job field.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public abstract class JobCompletionNode extends ListNode implements CompletionHandle, CompletionInfo {
    public JobState job;

    @Override
    public final void dispose() {
        JobState saved = requireJob();
        while (true) {
            AtomicReferenceFieldUpdater localUpdater = JobState.stateUpdater;
            Object obj = localUpdater.get(saved);
            // A state that is not a single node is either a handler list or something without
            // handlers, and the latter needs no change.
            if (!(obj instanceof JobCompletionNode)) {
                // The job keeps its handlers in a list: unlink this node from it
                if (obj instanceof CompletionInfo && ((CompletionInfo) obj).getCallbacks() != null) {
                    while (true) {
                        AtomicReferenceFieldUpdater nextUpdater = ListNode.nextUpdater;
                        Object next = nextUpdater.get(this);
                        // The node is already marked removed, or it links to itself and so sits in
                        // no list; either way there is nothing to do.
                        if (next instanceof RemovedMarker) {
                            return;
                        }
                        if (next == this) {
                            return;
                        }
                        ListNode nextNode = (ListNode) next;
                        AtomicReferenceFieldUpdater removedRefUpdater = ListNode.removedRefUpdater;
                        // The removed marker is cached on the next node, so repeated removals
                        // reuse one marker.
                        RemovedMarker removed = (RemovedMarker) removedRefUpdater.get(nextNode);
                        if (removed == null) {
                            removed = new RemovedMarker(nextNode);
                            removedRefUpdater.set(nextNode, removed);
                        }
                        do {
                            // When the swap succeeds, correctPrevious repairs the back link. If
                            // next is unchanged after a failure, the swap is retried; if it
                            // changed, the outer loop reads it again.
                            if (nextUpdater.compareAndSet(this, next, removed)) {
                                nextNode.correctPrevious();
                                return;
                            }
                        } while (nextUpdater.get(this) == next);
                    }
                }
                return;
            }

            // The job holds a different single node, so this one is not installed and nothing
            // changes.
            if (obj != this) {
                break;
            }

            // This node is the job's only state: replace it with the empty state
            EmptyState empty = AppUtils.EMPTY_STATE;
            // The swap is retried while the state is still this node; if another thread changed
            // it, the outer loop looks at the new state.
            do {
                if (localUpdater.compareAndSet(saved, obj, empty)) {
                    return;
                }
            } while (localUpdater.get(saved) == obj);
        }
    }

    public JobState getParent() {
        return requireJob();
    }

    @Override
    public final boolean isCancellable() {
        return true;
    }

    /**
     * The job field must be set before dispose, getParent or toString; if it is null,
     * throwUninitialized is called, and throw null follows in case it returns.
     */
    public final JobState requireJob() {
        JobState localVar = job;
        if (localVar != null) {
            return localVar;
        }
        Checks.throwUninitialized("job");
        throw null;
    }

    public abstract boolean isCompleted();

    public abstract void onCancelled(Throwable th);

    @Override
    public final String toString() {
        // The result looks like "Name@addr[job@addr]", using the addresses from SystemUtils.
        String simpleName = getClass().getSimpleName();
        String memory = SystemUtils.addressOf(this);
        Object obj = requireJob();
        String jobMemory = SystemUtils.addressOf(obj);
        StringBuilder sb = new StringBuilder();
        sb.append(simpleName);
        sb.append('@');
        sb.append(memory);
        sb.append("[job@");
        sb.append(jobMemory);
        sb.append(']');
        return sb.toString();
    }

    /**
     * Returns null; dispose only walks a list when the state's getCallbacks is non-null.
     */
    @Override
    public final Callbacks getCallbacks() {
        return null;
    }
}
