package unnamed;

/** An object that exposes the handle it refers to. */
public interface Copyable {
    ReferenceHandle getReference();
}
