/*
 * Robolectric tests of microphone capture and PCM playback. ShadowAudioRecord reads through a
 * supplied function and collects every AudioRecord it creates. A ShadowAudioTrack listener keeps
 * the bytes written to the activity's track, so tests compare what was queued with what played.
 * hold blocks the activity's scheduler while frames are queued, and diagnostics releases it while
 * asking for the counters. After each test, finish removes the listener and destroys the activity.
 */
package net.ixvano.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class AudioPathTest {
    static final String MIC = "android.permission.RECORD_AUDIO";
    DartSide dart;
    final List<byte[]> played = new CopyOnWriteArrayList<>();
    volatile AudioTrack track;
    final ShadowAudioTrack.OnAudioDataWrittenListener listener = (t, data, format) -> {
        // Only writes to the activity's own track are kept, so no other track can shift the
        // indexes in played.
        if (t == dart.activity.audioTrack) {
            track = t;
            played.add(data);
        }
    };
    final Set<AudioRecord> records = new CopyOnWriteArraySet<>();
    /**
     * Starts at zero so diagnostics can count it down even in tests that never call hold.
     */
    CountDownLatch hold = new CountDownLatch(0);

    @After
    public void finish() {
        ShadowAudioTrack.removeAudioDataListener(listener);
        dart.controller.pause().stop().destroy();
    }

    /**
     * Builds one frame of 960 equal 16-bit little-endian samples. For example, frame(-1000)
     * repeats the byte pair 0x18, 0xFC.
     */
    static byte[] frame(int sample) {
        byte[] pcm = new byte[1920];
        for (int i = 0; i < pcm.length; i += 2) {
            pcm[i] = (byte) sample;
            pcm[i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }

    /**
     * Every AudioRecord created afterwards joins records, and each read fills the buffer through
     * read and returns its count; a negative count makes the read fail.
     */
    void mic(ToIntFunction<byte[]> read) {
        ShadowAudioRecord.setSourceProvider(record -> {
            records.add(record);
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                    return read.applyAsInt(data);
                }
            };
        });
    }

    boolean released() {
        // True only once at least one record exists and every record has state 0 (uninitialized),
        // so it is false before any capture.
        return !records.isEmpty() && records.stream().allMatch(r -> r.getState() == 0);
    }

    void start() {
        // Permission is granted before the activity exists, so starting capture needs no prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MIC);
        dart = new DartSide();
        ShadowAudioTrack.addAudioDataListener(listener);
    }

    /** Holds the scheduler, so what is queued meanwhile runs before the playback tick. */
    void hold() {
        // The latch is also stored in hold so diagnostics can open it later.
        CountDownLatch latch = hold = new CountDownLatch(1);
        dart.activity.scheduler.execute(() -> {
            try {
                latch.await();
            } catch (InterruptedException e) {
            }
        });
    }

    void queue(long sequence, int sample) {
        assertEquals(true, dart.call("queuePcm", Map.of("sequence", sequence, "pcm", frame(sample))));
    }

    Map<?, ?> diagnostics() {
        int id = dart.send("getAudioDiagnostics", null);
        // Sending first and releasing afterwards makes the reply describe the queue as it was
        // built while the scheduler was held.
        hold.countDown();
        return (Map<?, ?>) dart.answer(id).get(0);
    }

    List<Object> micFrames() {
        // Microphone frames travel on their own channel, separate from control calls.
        return dart.jni.sentToDart.stream().filter(m -> DartSide.MICROPHONE.equals(m[0])).map(m -> m[1]).collect(Collectors.toList());
    }

    @Test
    public void microphonePermissionIsAskedAndAnswered() {
        dart = new DartSide();
        int id = dart.send("requestMicrophonePermission", null);
        // The permission call stays unanswered until the permission result arrives.
        assertFalse(dart.jni.answers.containsKey(id));
        assertEquals(false, dart.call("prepareCapture", null));
        // 4810 is the request code the activity uses for the microphone; the -1 result below is a
        // denial.
        assertEquals(4810, shadowOf(dart.activity).getLastRequestedPermission().requestCode);
        assertEquals(MIC, shadowOf(dart.activity).getLastRequestedPermission().requestedPermissions[0]);
        dart.activity.onRequestPermissionsResult(4810, new String[]{MIC}, new int[]{-1});
        // After the denial, the parked reply is answered false.
        assertEquals(Arrays.asList(false), dart.answer(id));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MIC);
        // Once granted, the request answers true straight away.
        assertEquals(true, dart.call("requestMicrophonePermission", null));
        assertEquals(true, dart.call("prepareCapture", null));
    }

    @Test
    public void captureSendsScaledFramesToDartUntilStopped() {
        mic(data -> {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
            System.arraycopy(frame(-2000), 0, data, 0, 1920);
            return 1920;
        });
        start();
        // Level 0.5 halves each sample, so the -2000 the recorder reads arrives at Dart as -1000.
        dart.call("setAudioLevels", Map.of("microphone", 0.5));
        // Nobody listens on the microphone channel yet, so nothing starts.
        assertEquals(false, dart.call("startCapture", null));
        dart.jni.sendFromDart(DartSide.MICROPHONE, Arrays.asList("listen", null));
        assertEquals(true, dart.call("startCapture", null));
        // At least two frames show that capture keeps reading after the first read.
        DartSide.waitFor(() -> micFrames().size() >= 2);
        assertTrue(micFrames().size() >= 2);
        for (Object pcm : micFrames()) {
            assertArrayEquals(frame(-1000), (byte[]) pcm);
        }
        Map<?, ?> live = diagnostics();
        assertEquals(true, live.get("captureActive"));
        assertEquals(48000, live.get("inputSampleRate"));
        assertEquals(true, dart.call("stopCapture", null));
        // stopCapture answers before the recorder is freed, so the test waits until every record
        // is released.
        DartSide.waitFor(this::released);
        assertTrue(released());
    }

    @Test
    public void aFailedReadIsReportedOnceAndAFailureAfterStopNot() {
        CountDownLatch stopped = new CountDownLatch(1);
        mic(data -> {
            // Only the second recorder blocks, and only until the test has stopped capture, so its
            // failure comes after the stop.
            if (records.size() > 1) {
                try {
                    stopped.await();
                } catch (InterruptedException e) {
                }
            }
            return -1;
        });
        start();
        dart.jni.sendFromDart(DartSide.MICROPHONE, Arrays.asList("listen", null));
        assertEquals(true, dart.call("startCapture", null));
        // The first failure must be reported once and its recorder released before capture is
        // started again.
        DartSide.waitFor(() -> dart.toDart("microphoneCaptureFailed").size() > 0 && released());
        assertEquals(1, dart.toDart("microphoneCaptureFailed").size());
        assertEquals(true, dart.call("startCapture", null));
        DartSide.waitFor(() -> records.size() > 1);
        assertEquals(true, dart.call("stopCapture", null));
        stopped.countDown();
        DartSide.waitFor(this::released);
        // Running the main looper flushes any posted report, so a late one would appear in the
        // count below.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(records.size() > 1 && released());
        // Still one report: the failure after stopCapture is not sent to Dart.
        assertEquals(1, dart.toDart("microphoneCaptureFailed").size());
    }

    @Test
    public void framesPlayInOrderAcrossWrapAndLateOnesAreDropped() {
        start();
        hold();
        // Sequences straddle 2147483648, so ordering must not rely on a signed 32-bit compare.
        // 2147483645 arrives after 2147483646 has been queued and counts as late; the other four
        // play with samples 1 to 4.
        queue(2147483646L, 1);
        queue(2147483648L, 3);
        queue(2147483645L, 9);
        queue(2147483647L, 2);
        queue(2147483649L, 4);
        Map<?, ?> queued = diagnostics();
        assertEquals(4, queued.get("queueFrames"));
        assertEquals(1L, queued.get("lateDropped"));
        assertEquals(0L, queued.get("resyncs"));
        // Exactly thirteen diagnostic fields are expected, so adding or removing a key fails here.
        assertEquals(13, queued.size());
        assertTrue((Double) queued.get("jitterMs") > 0);
        DartSide.waitFor(() -> played.size() >= 4);
        for (int i = 0; i < 4; i++) {
            // Sequences 2147483646 to 2147483649 carry samples 1 to 4, so index i holding frame(i
            // + 1) proves that playback follows sequence order.
            assertArrayEquals(frame(i + 1), played.get(i));
        }
        assertEquals(48000, diagnostics().get("outputSampleRate"));
        assertEquals(true, dart.call("stopPlayback", null));
        DartSide.waitFor(() -> track.getState() == 0);
        // State 0 is STATE_UNINITIALIZED, which shows stopPlayback released the track. Afterwards
        // outputSampleRate reads 0 and audio focus has been abandoned.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
        assertEquals(0, diagnostics().get("outputSampleRate"));
        assertNotNull(shadowOf(dart.activity.getSystemService(AudioManager.class)).getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void aRestartResyncsAndAGapIsConcealed() {
        start();
        hold();
        queue(1000, 7);
        queue(1001, 7);
        // The jump from 1001 to 4294967295 counts as a restart: the two frames of 7 never play,
        // and one resync is recorded.
        queue(4294967295L, 1000);
        queue(4294967296L, 2000);
        // 4294967296 follows 4294967295 and wraps to 0. Sequence 1 is never queued, so one
        // concealed frame plays between sample 2000 and sequence 2.
        queue(2, 3);
        queue(3, 4);
        hold.countDown();
        DartSide.waitFor(() -> played.size() >= 5);
        assertArrayEquals(frame(1000), played.get(0));
        assertArrayEquals(frame(2000), played.get(1));
        byte[] concealed = played.get(2);
        // The concealed frame starts at 1440 and is 720 at sample 480, both below the preceding
        // 2000.
        assertEquals((short) 1440, (short) ((concealed[1] << 8) | (concealed[0] & 255)));
        assertEquals((short) 720, (short) ((concealed[961] << 8) | (concealed[960] & 255)));
        assertArrayEquals(frame(3), played.get(3));
        assertArrayEquals(frame(4), played.get(4));
        assertEquals(true, dart.call("resetPlaybackBuffer", null));
        Map<?, ?> diag = diagnostics();
        assertEquals(1L, diag.get("resyncs"));
        // Every frame played beyond the four real ones counts as concealed, because the track
        // keeps being fed after the queue runs dry.
        assertEquals((long) played.size() - 4, diag.get("concealed"));
        // After the reset the queue is empty and the target stays at 60 ms.
        assertEquals(60, diag.get("targetMs"));
        assertEquals(0, diag.get("queueFrames"));
    }

    @Test
    public void aPauseInReceptionSkipsNoFramesThatWereNeverQueued() throws Exception {
        start();
        queue(1, 1);
        DartSide.waitFor(() -> played.size() >= 1);
        // The pause lets playback run well past sequence 1, but the later frames were never
        // queued, so most of them must still play rather than count as late.
        Thread.sleep(700);
        for (int sequence = 2; sequence < 14; sequence++) {
            queue(sequence, sequence);
        }
        // A missing frame is given up after ten ticks of waiting, so the pause costs about three.
        assertTrue((Long) diagnostics().get("lateDropped") < 8);
    }
}
