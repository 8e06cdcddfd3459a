/*
 * Runs one of four small jobs, chosen by kind, on target and payload. Kind 0 passes the payload to
 * the target's delegate. Kind 1 gathers audio statistics from the activity on the current thread
 * and posts a kind-2 task to the UI thread to deliver the map. Kind 2 reports the payload as
 * success. Any other kind passes a loaded Typeface to its handler.
 */
package unnamed;

import android.graphics.Typeface;
import android.media.AudioDeviceInfo;
import android.media.AudioRecord;
import android.media.AudioTrack;

import java.util.Map;

import net.ixvano.app.MainActivity;

public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    public TaskRunnable(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                ResultCallback target = (ResultCallback) this.target;
                Object t = payload;
                ResultCallback delegate = target.delegate;
                delegate.success(t);
                return;
            }
            case 1: {
                MainActivity activity = (MainActivity) target;
                ResultCallback callback = (ResultCallback) payload;
                KeyValue qEntry = new KeyValue("queueFrames", activity.jitterBuffer.size());
                AudioBuffer buf = activity.pendingChunk;
                // The bytes still to be written from the pending chunk are its length minus its
                // offset; a 640-byte chunk at offset 160 leaves 480, and no chunk gives 0.
                int remaining = (buf != null) ? ((byte[]) buf.data).length - buf.offset : 0;
                KeyValue rEntry = new KeyValue("pendingOutputBytes", remaining);
                // Each unit of target depth counts as 20 ms, so a depth of 3 is reported as 60.
                int ms = activity.targetDepth * 20;
                KeyValue msEntry = new KeyValue("targetMs", ms);
                KeyValue jitEntry = new KeyValue("jitterMs", activity.jitterMs);
                KeyValue reEntry = new KeyValue("resyncs", activity.resyncCount);
                KeyValue ldEntry = new KeyValue("lateDropped", activity.lateDroppedCount);
                KeyValue cEntry = new KeyValue("concealed", activity.underrunCount);
                AudioTrack outTrack = activity.audioTrack;
                // When there is no track or record, the rates, underrun count and device types are
                // reported as 0.
                int underruns = (outTrack != null) ? outTrack.getUnderrunCount() : 0;
                KeyValue uEntry = new KeyValue("underruns", underruns);
                outTrack = activity.audioTrack;
                int outRate = (outTrack != null) ? outTrack.getSampleRate() : 0;
                KeyValue orEntry = new KeyValue("outputSampleRate", outRate);
                AudioRecord inRecord = activity.audioRecord;
                int inRate = (inRecord != null) ? inRecord.getSampleRate() : 0;
                KeyValue irEntry = new KeyValue("inputSampleRate", inRate);
                AudioTrack track = activity.audioTrack;

                AudioDeviceInfo dev = (track != null) ? track.getRoutedDevice() : null;
                // A track with no routed device reports type 0.
                int outDeviceType = (dev != null) ? dev.getType() : 0;

                KeyValue outDevEntry = new KeyValue("outputDeviceType", outDeviceType);

                AudioRecord record = activity.audioRecord;
                AudioDeviceInfo devIn = (record != null) ? record.getRoutedDevice() : null;
                int inDeviceType = (devIn != null) ? devIn.getType() : 0;
                KeyValue inDevEntry = new KeyValue("inputDeviceType", inDeviceType);
                KeyValue cap = new KeyValue("captureActive", activity.capturing);
                Map dataMap = MapBuilder.of(new KeyValue[] {
                        qEntry,
                        rEntry,
                        msEntry,
                        jitEntry,
                        reEntry,
                        ldEntry,
                        cEntry,
                        uEntry,
                        orEntry,
                        irEntry,
                        outDevEntry,
                        inDevEntry,
                        cap
                });

                // The map is built here, but the callback is invoked on the UI thread through a
                // kind-2 task.
                activity.runOnUiThread(new TaskRunnable(2, callback, dataMap));
                return;
            }
            case 2: {
                ResultCallback cb = (ResultCallback) target;
                cb.success(payload);
                return;
            }
            default: {
                // Default covers every kind other than 0, 1 and 2, so target must be a
                // TypefaceHandler and payload a Typeface.
                TypefaceHandler th = (TypefaceHandler) target;
                Typeface load = (Typeface) payload;
                th.onTypefaceLoaded(load);
                return;
            }
        }
    }
}
