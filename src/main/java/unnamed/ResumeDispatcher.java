package unnamed;

/** Continues a suspended call with its resume state; the result goes back to the resumer. */
public interface ResumeDispatcher {
    Object dispatch(Object context, ResumeState state);
}
