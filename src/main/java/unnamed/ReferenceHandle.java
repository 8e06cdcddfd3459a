package unnamed;

/** A handle shared by references and their copies. */
public final class ReferenceHandle {
}
