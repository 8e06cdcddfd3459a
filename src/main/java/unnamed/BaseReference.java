package unnamed;

/** A reference over a handle. */
public abstract class BaseReference {
    public final ReferenceHandle handle;

    public BaseReference(ReferenceHandle handle) {
        this.handle = handle;
    }

    /**
     * Returns a new reference of this one's class over the same handle, built with the class's
     * (ReferenceHandle) constructor.
     */
    public BaseReference copy() {
        try {
            return getClass().getConstructor(ReferenceHandle.class).newInstance(handle);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
