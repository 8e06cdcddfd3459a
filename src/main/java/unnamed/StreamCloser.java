package unnamed;

import java.io.Closeable;

public final class StreamCloser {
    /** Closes the stream after a failure, keeping a failure to close beside the first one. */
    public static void closeFinally(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable t) {
            cause.addSuppressed(t);
        }
    }
}
