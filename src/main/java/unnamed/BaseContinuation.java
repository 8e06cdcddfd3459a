package unnamed;

/** A suspended step; completion is the step to resume when this one finishes. */
public abstract class BaseContinuation {
    public final BaseContinuation completion;

    public BaseContinuation(BaseContinuation completion) {
        this.completion = completion;
    }

    public abstract Object resumeWith(Object value);
}
