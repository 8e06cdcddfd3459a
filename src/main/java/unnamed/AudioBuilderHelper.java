package unnamed;

import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.AudioTrack;

public final class AudioBuilderHelper {
    /** Playback asks for transient focus that lets other audio duck. */
    public static AudioFocusRequest.Builder newFocusRequestBuilder() {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
    }

    /** Received speech is played with low latency. */
    public static void configureTrackBuilder(AudioTrack.Builder builder) {
        builder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY);
    }

    public static void abandonFocus(AudioManager audioManager, AudioFocusRequest request) {
        audioManager.abandonAudioFocusRequest(request);
    }
}
