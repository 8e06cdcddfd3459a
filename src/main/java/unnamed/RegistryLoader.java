package unnamed;

/**
 * The class whose static getEmptyRegistry supplies the registry, or null if none is provided.
 */
public final class RegistryLoader {
    public static Class<?> registryClass;
}
