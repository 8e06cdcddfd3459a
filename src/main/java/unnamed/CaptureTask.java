package unnamed;

import android.media.AudioRecord;

import net.ixvano.app.MainActivity;

/**
 * The microphone by kind. 1 is the capture thread: it reads 20 ms frames (960 mono 16-bit
 * samples) while capture is on and its generation is current, scales each by the microphone level
 * and posts it as kind 0, which hands it to Dart on the main thread; a failed read is reported as
 * kind 2, and the thread releases the record when it ends.
 */
public final class CaptureTask implements Runnable {
    public final int generation;
    public final int kind;
    public final MainActivity activity;
    public final Object payload;

    public CaptureTask(int generation, int kind, MainActivity activity, Object payload) {
        this.generation = generation;
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (kind) {
            case 0:
                MicrophoneSink sink = activity.microphoneSink;
                if (sink != null) {
                    sink.success(payload);
                }
                return;
            case 1:
                AudioRecord record = (AudioRecord) payload;
                // Each frame is copied into its own scaled array, so one read buffer serves them all.
                byte[] frame = new byte[1920];
                try {
                    while (activity.capturing && activity.captureGeneration == generation) {
                        int read = record.read(frame, 0, frame.length);
                        if (read < 0) {
                            activity.mainHandler.post(new CaptureTask(generation, 2, activity, null));
                            return;
                        }
                        if (read < 2) {
                            continue;
                        }
                        // Little-endian samples scaled by the level and clamped to 16 bits.
                        byte[] pcm = new byte[read & ~1];
                        for (int i = 0; i < pcm.length; i += 2) {
                            int sample = (short) ((frame[i + 1] << 8) | (frame[i] & 255));
                            int scaled = AppUtils.clamp(Math.round(sample * activity.microphoneLevel), Short.MIN_VALUE, Short.MAX_VALUE);
                            pcm[i] = (byte) scaled;
                            pcm[i + 1] = (byte) (scaled >> 8);
                        }
                        activity.mainHandler.post(new CaptureTask(generation, 0, activity, pcm));
                    }
                } finally {
                    record.release();
                }
                return;
            default:
                MainActivity.notifyCaptureFailed(activity, generation);
        }
    }
}
