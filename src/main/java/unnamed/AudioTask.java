/*
 * Runs one of several audio jobs on the activity, chosen by the numeric kind given at
 * construction. Kinds 0 and 3 re-read system audio, kind 1 tears down playback and audio focus,
 * kind 2 disconnects the radio when a chosen USB device has gone, kind 4 restarts playback from an
 * empty buffer, kind 5 plays a test tone, and kind 6 pumps received audio and recovers if playback
 * fails. Any other kind tells the control channel that the network is available. All state lives
 * in the activity's fields (audioTrack, focusRequest, device ids, sampleRate), which run reads and
 * overwrites directly.
 */
package unnamed;

import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import net.ixvano.app.MainActivity;

public final class AudioTask implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public AudioTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        MainActivity activity = this.activity;
        switch (kind) {
            case 0:
                activity.onSystemAudioChanged();
                return;
            case 1:
                activity.resetState();
                // The field is cleared before stop and release, so the activity stops pointing at
                // this track even if a later step throws.
                AudioTrack t = activity.audioTrack;
                activity.audioTrack = null;
                if (t != null) {
                    // stop throws IllegalStateException on a track in the wrong state; it is
                    // swallowed so that release still runs.
                    try {
                        t.stop();
                    } catch (IllegalStateException dropped) {
                    }
                    t.release();
                }
                AudioFocusRequest focus = activity.focusRequest;
                if (focus != null) {
                    Object service = activity.getSystemService("audio");
                    AudioManager audio = (AudioManager) service;
                    AudioBuilderHelper.abandonFocus(audio, focus);
                }
                activity.focusRequest = null;
                return;
            case 2:
                int inId = activity.inputDeviceId;
                // An id of 0 means no device was chosen, so it never counts as unplugged; the
                // lookup passes true for the input device and false for the output device.
                boolean inUnplugged = (inId != 0) && (activity.findUsbDevice(inId, true) == null);
                int outId = activity.outputDeviceId;
                boolean outUnplugged = (outId != 0) && (activity.findUsbDevice(outId, false) == null);
                if (inUnplugged || outUnplugged) {
                    // Losing either the input or the output device is enough to disconnect.
                    activity.disconnectRadio();
                }
                return;
            case 3:
                activity.onSystemAudioChanged();
                return;
            case 4:
                activity.resetState();
                // Pause, flush, then play drops whatever audio is queued and restarts playback
                // from an empty buffer; each step checks for a null track before calling it.
                AudioTrack track = activity.audioTrack;
                if (track != null) {
                    track.pause();
                }
                track = activity.audioTrack;
                if (track != null) {
                    track.flush();
                }
                track = activity.audioTrack;
                if (track != null) {
                    track.play();
                }
                return;
            case 5:
                // 900 ms sine tone with a short fade in and out
                int sr = activity.sampleRate;
                // At 48000 Hz this gives 43200 samples, and the buffer below holds 86400 bytes at
                // two bytes per sample.
                int beepSamples = sr * 900 / 1000;
                byte[] beepPcm = new byte[beepSamples * 2];
                for (int n = 0; n < beepSamples; n++) {
                    int idx0 = n;
                    int idx1 = beepSamples - idx0;
                    // The envelope rises linearly over the first 960 samples and falls over the
                    // last 960; at 48000 Hz that is 20 ms each way, and sample 480 gets 0.5.
                    double env =
                            Math.min(
                                    1.0,
                                    Math.min(idx0 / 960.0, idx1 / 960.0));
                    // 6283.185307179586 is 2π·1000, so the tone is 1000 Hz at any sample rate.
                    double phase = idx0 * 6283.185307179586 / sr;
                    // Peak amplitude is 8% of full 16-bit scale, about 2621.
                    double sample = Math.sin(phase) * 32767.0 * 0.08 * env;
                    short s = (short) sample;
                    // Each sample is written as 16-bit little-endian PCM, low byte first.
                    beepPcm[n * 2] = (byte) (s & 255);
                    beepPcm[n * 2 + 1] = (byte) (s >> 8 & 255);
                }
                activity.getOrCreateAudioTrack().write(beepPcm, 0, beepPcm.length);
                return;
            case 6:
                try {
                    activity.pumpRxAudio();
                } catch (IllegalStateException e) {
                    Log.w("73LinkAudio",
                            "Playback device failed; next packet will retry", e);
                    activity.resetState();
                    try {
                        // On failure, the track is released without stop, and the field is then
                        // cleared.
                        AudioTrack t0 = activity.audioTrack;
                        if (t0 != null) t0.release();
                    } catch (IllegalStateException ignored) {
                    }
                    activity.audioTrack = null;
                    AudioFocusRequest fr0 = activity.focusRequest;
                    if (fr0 != null) {
                        Object sv0 = activity.getSystemService("audio");
                        AudioBuilderHelper.abandonFocus((AudioManager) sv0, fr0);
                    }
                    activity.focusRequest = null;
                }
                return;
            default:
                // Does nothing when no control channel is set.
                ControlChannel cc = activity.controlChannel;
                if (cc != null) {
                    cc.invokeMethod("networkAvailable", null, null);
                }
        }
    }
}
