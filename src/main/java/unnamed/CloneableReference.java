/*
 * Wraps a ReferenceHandle held by the base class, returns it from getReference and makes clone
 * return copy().
 */
package unnamed;

public final class CloneableReference extends BaseReference implements Copyable {
    public CloneableReference(ReferenceHandle ref) {
        super(ref);
    }

    @Override
    public final ReferenceHandle getReference() {
        return handle;
    }

    @Override
    public final Object clone() {
        return copy();
    }
}
