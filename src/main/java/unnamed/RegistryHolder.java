/*
 * Gives one process-wide RegistryHolder, created lazily. getInstance uses double-checked locking
 * on a volatile field and tries a static getEmptyRegistry method on RegistryLoader.registryClass
 * by reflection. If that class is absent or the call fails, it falls back to an empty instance
 * built in the static initializer.
 */
package unnamed;

import java.lang.reflect.Method;

public final class RegistryHolder {
    public static volatile RegistryHolder instance;

    public static final RegistryHolder EMPTY_INSTANCE;

    public static RegistryHolder getInstance() {
        RegistryHolder localInstance = RegistryHolder.instance;
        // The second read inside the lock stops two threads that both saw null from each creating
        // an instance.
        if (localInstance == null) {
            synchronized (RegistryHolder.class) {
                localInstance = RegistryHolder.instance;
                if (localInstance == null) {
                    RegistryHolder newInstance = null;
                    Class<?> loaderClass = RegistryLoader.registryClass;

                    if (loaderClass != null) {
                        try {
                            Method method = loaderClass.getDeclaredMethod("getEmptyRegistry");
                            // invoke(null) calls the method as static. Any exception, including a
                            // failed cast, is swallowed, and the empty instance is used instead.
                            newInstance = (RegistryHolder) method.invoke(null);
                        } catch (Exception ignored) {
                        }
                    }

                    if (newInstance == null) {
                        newInstance = EMPTY_INSTANCE;
                    }
                    RegistryHolder.instance = newInstance;
                    return newInstance;
                }
            }
        }
        return localInstance;
    }

    static {
        RegistryHolder emptyInstance = new RegistryHolder();
        EMPTY_INSTANCE = emptyInstance;
    }
}
