package unnamed;

import android.graphics.Typeface;

/** Receives a loaded typeface. */
public interface TypefaceHandler {
    void onTypefaceLoaded(Typeface typeface);
}
