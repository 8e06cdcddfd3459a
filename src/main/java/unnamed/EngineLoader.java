package unnamed;

import android.content.Context;

/** Loads the engine once per process: here there is no native library to load, so both steps do nothing. */
public final class EngineLoader {
    public void startInitialization(Context context) {
    }

    public void ensureInitialized(Context context, String[] args) {
    }
}
