package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A job. Its state is the empty state, a single completion handler, or a CompletionInfo holding a
 * handler list.
 */
public final class JobState {
    public volatile Object state = AppUtils.EMPTY_STATE;

    public static final AtomicReferenceFieldUpdater<JobState, Object> stateUpdater =
            AtomicReferenceFieldUpdater.newUpdater(JobState.class, Object.class, "state");
}
