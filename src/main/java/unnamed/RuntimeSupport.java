package unnamed;

/** The shared runtime support object. */
public final class RuntimeSupport {
    public static final RuntimeSupport INSTANCE = new RuntimeSupport();

    private RuntimeSupport() {
    }
}
