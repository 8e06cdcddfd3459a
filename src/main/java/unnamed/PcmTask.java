package unnamed;

import java.util.concurrent.TimeUnit;

import net.ixvano.app.MainActivity;

/**
 * Puts one received frame into the jitter buffer, on the scheduler. The rules:
 * - the first frame sets expectedSeq and startNanos and starts the 20 ms playback tick;
 * - a frame more than RESYNC_FRAMES before or after expectedSeq means the sender restarted: the
 *   buffer is reset, the resync counted (resyncCount) and the frame starts a new stream;
 * - any other frame before expectedSeq is too late and is dropped and counted (lateDroppedCount);
 * - latestSeq follows the newest frame across wrap-around;
 * - jitterMs is a running mean (1/16 weight) of how far arrival intervals stray from 20 ms, and
 *   targetDepth is 3 frames plus one per 20 ms of jitter, at most 10.
 */
public final class PcmTask implements Runnable {
    public static final int RESYNC_FRAMES = 50;

    public final MainActivity activity;
    public final int sequence;
    public final byte[] pcm;
    public final int kind;

    public PcmTask(MainActivity activity, int sequence, byte[] pcm, int kind) {
        this.activity = activity;
        this.sequence = sequence;
        this.pcm = pcm;
        this.kind = kind;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        int seq = sequence;
        long now = System.nanoTime();
        if (activity.expectedSeq != null) {
            int expected = activity.expectedSeq.intValue();
            boolean late = MainActivity.isSeqBefore(seq, expected);
            long distance = (late ? (long) expected - seq : (long) seq - expected) & 4294967295L;
            if (distance > RESYNC_FRAMES) {
                activity.resetState();
                activity.resyncCount++;
            } else if (late) {
                activity.lateDroppedCount++;
                return;
            }
        }
        if (activity.expectedSeq == null) {
            activity.expectedSeq = Integer.valueOf(seq);
            activity.startNanos = now;
        }
        activity.jitterBuffer.put(Integer.valueOf(seq), pcm);
        if (activity.latestSeq == null || MainActivity.isSeqBefore(activity.latestSeq.intValue(), seq)) {
            activity.latestSeq = Integer.valueOf(seq);
        }
        activity.lastSeqSeen = Integer.valueOf(seq);
        if (activity.lastFrameTime != 0) {
            double strayMs = Math.abs((now - activity.lastFrameTime) / 1000000.0 - 20.0);
            activity.jitterMs += (strayMs - activity.jitterMs) / 16.0;
            activity.targetDepth = Math.min(10, 3 + (int) (activity.jitterMs / 20.0));
        }
        activity.lastFrameTime = now;
        if (activity.playbackTick == null) {
            activity.playbackTick = activity.scheduler.scheduleAtFixedRate(new AudioTask(activity, 6), 0L, 20L, TimeUnit.MILLISECONDS);
        }
    }
}
