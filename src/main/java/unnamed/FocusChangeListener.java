package unnamed;

import android.media.AudioManager;

/** Playback keeps its own volume rules, so a change of audio focus leaves it as it is. */
public final class FocusChangeListener implements AudioManager.OnAudioFocusChangeListener {
    @Override
    public void onAudioFocusChange(int focusChange) {
    }
}
