package unnamed;

import android.content.Context;

/** Loads the engine once per process: here there is no native library, so it only records that it ran. */
public final class EngineLoader {
    public boolean started;
    public boolean initialized;

    public void startInitialization(Context context) {
        started = true;
    }

    public void ensureInitialized(Context context, String[] args) {
        initialized = true;
    }
}
