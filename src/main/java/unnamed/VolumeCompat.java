package unnamed;

import android.media.AudioManager;

public final class VolumeCompat {
    /** The music stream's lowest volume (API 28 and later). */
    public static int getMinVolume(AudioManager audioManager) {
        return audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC);
    }
}
