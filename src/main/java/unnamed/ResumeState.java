/*
 * A continuation frame: resumeWith stores the value, sets the top bit of flags and hands this
 * frame back to its owner's dispatch.
 */
package unnamed;

import java.io.FileOutputStream;

public final class ResumeState extends BaseContinuation {
    public final ResumeDispatcher owner;
    public Object result;

    public FileOutputStream outStream;
    public FileOutputStream errStream;

    public int flags;

    public ResumeState(ResumeDispatcher caller, BaseContinuation current) {
        super(current);
        this.owner = caller;
    }

    @Override
    public final Object resumeWith(Object value) {
        result = value;
        // Integer.MIN_VALUE sets only the sign bit and leaves the other flag bits as they were.
        flags |= Integer.MIN_VALUE;
        return owner.dispatch(null, this);
    }
}
