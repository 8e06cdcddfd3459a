/*
 * Runs the app's audio engine behind a method channel. onCreate wires the control and microphone
 * channels, loads the saved route, levels and USB device ids from the "link73" preferences, and
 * registers watchers for audio devices, volume, routing intents and the default network. Received
 * frames wait in jitterBuffer, keyed by sequence number. pumpRxAudio takes them in order: it
 * primes the buffer, skips frames when it is too deep and conceals gaps, then hands each frame to
 * writePendingChunk, which feeds a lazily built AudioTrack. Capture uses an AudioRecord guarded by
 * captureGeneration. Routing, USB selection and track volume all share audioRoute, outputDeviceId,
 * speakerLevel and txLevel.
 */
package net.ixvano.app;

import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import unnamed.AudioBuilderHelper;
import unnamed.AudioTask;
import unnamed.UsbRadio;
import unnamed.ResultCallback;
import unnamed.AudioBuffer;
import unnamed.FocusChangeListener;
import unnamed.AppUtils;
import unnamed.SecureUtils;
import unnamed.DeviceCallback;
import unnamed.NetworkCallback;
import unnamed.MicrophoneSink;
import unnamed.SystemReceiver;
import unnamed.ControlChannel;
import unnamed.CompatApi;
import unnamed.Checks;
import unnamed.VolumeCompat;
import unnamed.VolumeObserver;
import unnamed.KeyValue;
import unnamed.BaseActivity;
import unnamed.EngineMessenger;
import unnamed.LinkChannelHandler;
import unnamed.MapBuilder;

public final class MainActivity extends BaseActivity {
    public int syncOffset;
    public int silentFrames;
    public int repeatFrames;
    /**
     * Printed once a second by pumpRxAudio with one decimal place; resetState sets it back to 0.
     */
    public double jitterMs;
    public long resyncCount;
    public long lateDroppedCount;
    /**
     * Incremented on every pumpRxAudio tick whose expected frame was missing, whether it waits for
     * the frame or moves past it.
     */
    public long underrunCount;
    /**
     * Stays false from resetState until the first frame plays; while false, pumpRxAudio waits for
     * the buffer to fill.
     */
    public boolean bufferPrimed;
    /**
     * Start of the priming wait, compared with System.nanoTime in pumpRxAudio.
     */
    public long startNanos;
    /**
     * Frame currently being written to the track, with its offset marking how much the track has
     * taken. While it is set, pumpRxAudio only finishes it and takes no new frame.
     */
    public AudioBuffer pendingChunk;
    /**
     * Time the buffer first became too deep, or 0 while it is within limits; frame skipping may
     * begin 200 ms after it.
     */
    public long stallSinceNanos;
    /**
     * Time of the last skipped frame, used to space skips 40 or 100 ms apart.
     */
    public long lastSkipNanos;
    /**
     * Wall-clock time of the last stats log, so that line is printed at most once a second.
     */
    public long lastLogMillis;
    public ToneGenerator alertTone;
    /**
     * Id of the chosen USB audio input, where 0 means none; saved as radio_audio_input_id.
     */
    public int inputDeviceId;
    /**
     * Id of the chosen USB audio output, where 0 means none. A non-zero id also makes the track
     * volume txLevel instead of 1.
     */
    public int outputDeviceId;
    public DeviceCallback audioDeviceCallback;
    public ControlChannel controlChannel;
    public UsbRadio usbRadio;
    /**
     * Each of these registration flags lets onDestroy unregister only what was actually
     * registered.
     */
    public boolean routeReceiverRegistered;
    public boolean volumeObserverRegistered;
    public boolean networkCallbackRegistered;
    public boolean phoneReceiverRegistered;
    /**
     * Completed by onRequestPermissionsResult for the matching request code and then cleared.
     */
    public ResultCallback pendingPermissionCallback;
    public ResultCallback pendingBtPermissionCallback;
    public MicrophoneSink microphoneSink;
    public AudioRecord audioRecord;
    public Thread captureThread;
    public volatile boolean capturing;
    /**
     * Bumped by stopCapture. notifyCaptureFailed acts only while the generation it was handed
     * still matches, so failure reports from a capture that was already stopped are dropped.
     */
    public volatile int captureGeneration;
    public AudioTrack audioTrack;
    public AudioFocusRequest focusRequest;
    public ScheduledFuture playbackTick;
    /**
     * Sequence number of the next frame to play. pumpRxAudio returns at once while it is null.
     */
    public Integer expectedSeq;
    /**
     * Newest sequence number known; pumpRxAudio uses it to measure lag and to decide whether a
     * missing frame is worth waiting for.
     */
    public Integer latestSeq;
    public Integer lastSeqSeen;
    public long lastFrameTime;
    /**
     * Last frame actually received and played; it is the source for gap concealment.
     */
    public byte[] lastFrame;
    /**
     * At 16-bit mono this is 96000 bytes a second, so 1920 bytes is 20 ms and 3840 bytes is 40 ms.
     */
    public final int sampleRate = 48000;
    public final int recordPermRequestCode = 4810;
    public final int btPermRequestCode = 4811;
    public final int phonePermRequestCode = 4812;
    /**
     * A single thread, so tasks queued with runOnScheduler run one at a time in submission order.
     */
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Maps an Integer sequence number to a byte[] frame. pumpRxAudio removes each entry as it
     * plays or skips it.
     */
    public final HashMap jitterBuffer = new HashMap();
    /**
     * Frames wanted before playback starts; the priming timeout is 20 ms per frame of this depth.
     */
    public int targetDepth = 3;
    public String audioRoute = "speaker";
    /**
     * At or below 0 the track is silenced regardless of the stream volume.
     */
    public volatile float speakerLevel = 1f;
    public float microphoneLevel = 1f;
    /**
     * Volume of the alert tone, scaled to a percentage by createAlertTone.
     */
    public float notificationLevel = 0.70f;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Track volume used while a USB output is selected; also reported by getAudioStatus.
     */
    public float txLevel = 0.20f;
    /**
     * Receives PHONE_STATE broadcasts once startPhoneStateListener registers it.
     */
    public final SystemReceiver phoneStateReceiver = new SystemReceiver(this, 1);
    public final NetworkCallback networkCallback = new NetworkCallback(this);
    public final VolumeObserver volumeObserver = new VolumeObserver(this, mainHandler, 2);
    /**
     * Registered for USB detach in onCreate and unregistered together with volumeObserver in
     * onDestroy.
     */
    public final SystemReceiver deviceReceiver = new SystemReceiver(this, 2);
    /**
     * Registered in onCreate for noisy-audio, headset-plug and SCO state intents.
     */
    public final SystemReceiver routeReceiver = new SystemReceiver(this, 0);

    /**
     * Sets the app up on the engine that BaseActivity built: the method channel and the
     * microphone event channel, the USB radio, the saved settings and the system watchers.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EngineMessenger messenger = this.engine.messenger;
        // controlChannel is also the path back to the UI for every invokeMethod event sent from
        // this class, so it must be set before those events fire.
        this.controlChannel = new ControlChannel(messenger, "net.ixvano.app/control", new LinkChannelHandler(this));
        new ControlChannel(messenger, "net.ixvano.app/microphone", new MicrophoneSink(this, messenger, "net.ixvano.app/microphone"));
        this.usbRadio = new UsbRadio(this);
        // Each stored value overrides the field default, and a missing key keeps that default;
        // device ids default to 0, meaning no USB device.
        SharedPreferences preferences = getSharedPreferences("link73", 0);
        this.audioRoute = preferences.getString("audio_route", this.audioRoute);
        this.speakerLevel = preferences.getFloat("speaker_level", this.speakerLevel);
        this.microphoneLevel = preferences.getFloat("microphone_level", this.microphoneLevel);
        this.notificationLevel = preferences.getFloat("notification_level", this.notificationLevel);
        this.inputDeviceId = preferences.getInt("radio_audio_input_id", 0);
        this.outputDeviceId = preferences.getInt("radio_audio_output_id", 0);
        this.txLevel = preferences.getFloat("radio_tx_level", this.txLevel);
        this.audioDeviceCallback = new DeviceCallback(this);
        ((AudioManager) getSystemService("audio")).registerAudioDeviceCallback(this.audioDeviceCallback, this.mainHandler);
        // The observer watches all system settings and their descendants, so volume changes reach
        // volumeObserver.
        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, this.volumeObserver);
        CompatApi.registerReceiverCompat(this, this.deviceReceiver, new IntentFilter("android.hardware.usb.action.USB_DEVICE_DETACHED"));
        // This one flag covers both the content observer and deviceReceiver, and onDestroy
        // unregisters the two together.
        this.volumeObserverRegistered = true;
        IntentFilter routeFilter = new IntentFilter("android.media.AUDIO_BECOMING_NOISY");
        routeFilter.addAction("android.intent.action.HEADSET_PLUG");
        routeFilter.addAction("android.media.ACTION_SCO_AUDIO_STATE_UPDATED");
        CompatApi.registerReceiverCompat(this, this.routeReceiver, routeFilter);
        this.routeReceiverRegistered = true;
        ((ConnectivityManager) getSystemService("connectivity")).registerDefaultNetworkCallback(this.networkCallback);
        this.networkCallbackRegistered = true;
    }

    // True when seq lies before other, allowing for 32-bit wrap-around
    public static boolean isSeqBefore(int seq, int other) {
        // The difference is taken mod 2^32, and a result of 2^31 or more means seq is behind. For
        // seq 10 and other 12, -2 masks to 4294967294, which gives true; for seq 12 and other 10
        // the result is 2, which gives false. Across the wrap, seq -1 before other 0 also gives
        // true. Equal values give false.
        return (((long) seq - other) & 4294967295L) >= 2147483648L;
    }

    /**
     * Returns receive playback to its start state, so the next frames must prime the buffer again.
     * The AudioTrack and underrunCount are left as they are.
     */
    public final void resetState() {
        this.pendingChunk = null;
        this.jitterBuffer.clear();
        this.expectedSeq = null;
        this.latestSeq = null;
        this.lastSeqSeen = null;
        this.lastFrameTime = 0;
        this.lastFrame = null;
        this.targetDepth = 3;
        this.syncOffset = 0;
        this.silentFrames = 0;
        this.repeatFrames = 0;
        this.jitterMs = 0.0;
        this.bufferPrimed = false;
        this.startNanos = 0;
        this.stallSinceNanos = 0;
        this.lastSkipNanos = 0;
        if (this.playbackTick != null) {
            // Stops the playback tick without interrupting a tick that is already running.
            this.playbackTick.cancel(false);
        }
        this.playbackTick = null;
    }

    public final void stopCapture() {
        // Bumping the generation before anything else makes a failure later reported by the old
        // capture thread fail to match, so it is ignored.
        this.captureGeneration++;
        this.capturing = false;
        // stop throws IllegalStateException on a record that is not initialized; that case is
        // swallowed so shutdown carries on.
        try {
            if (this.audioRecord != null) {
                AudioRecord audioRecord = this.audioRecord;
                if (audioRecord != null) {
                    audioRecord.stop();
                }
            }
        } catch (IllegalStateException e) {
        }
        Thread thread = this.captureThread;
        this.captureThread = null;
        if (thread != null) {
            try {
                // Waits at most 100 ms for the capture loop to end. An interrupt during the wait
                // is re-asserted rather than lost.
                thread.join(100L);
            } catch (InterruptedException e2) {
                Thread.currentThread().interrupt();
            }
        }
        if (thread == null && this.audioRecord != null) {
            AudioRecord audioRecord2 = this.audioRecord;
            if (audioRecord2 != null) {
                audioRecord2.release();
            }
        }
        this.audioRecord = null;
    }

    public final void runOnScheduler() {
        // Queues AudioTask mode 1 behind any task already waiting on the single scheduler thread.
        this.scheduler.execute(new AudioTask(this, 1));
    }

    public static void notifyCaptureFailed(MainActivity mainActivity, int generation) {
        // Only the capture that is still current may clear the capture state and tell the UI about
        // microphoneCaptureFailed.
        if (mainActivity.captureGeneration == generation) {
            mainActivity.capturing = false;
            mainActivity.audioRecord = null;
            mainActivity.captureThread = null;
            // controlChannel is assigned in onCreate; if it is still null, an exception is thrown
            // here.
            if (mainActivity.controlChannel == null) {
                Checks.throwUninitialized("controlChannel");
                throw null;
            }
            mainActivity.controlChannel.invokeMethod("microphoneCaptureFailed", null, null);
        }
    }

    /**
     * Reports the music stream volume as a fraction of its maximum, in the range 0 to 1, and
     * reports muted when the volume is at or below the stream minimum. For example, 5 of 15 gives
     * 0.333 and not muted; with a minimum of 0, a volume of 0 is muted.
     */
    public final Map getVolumeState() {
        AudioManager audioManager = (AudioManager) getSystemService("audio");
        int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Keeps the division below from dividing by zero.
        if (streamMaxVolume < 1) {
            streamMaxVolume = 1;
        }
        // Below API 28 the floor is 0; from 28 on, VolumeCompat supplies it.
        int minVolume = Build.VERSION.SDK_INT >= 28 ? VolumeCompat.getMinVolume(audioManager) : 0;
        int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        double volume = (double) streamVolume / streamMaxVolume;
        if (volume < 0.0d) {
            volume = 0.0d;
        } else if (volume > 1.0d) {
            volume = 1.0d;
        }
        return MapBuilder.of(new KeyValue[]{new KeyValue("volume", Double.valueOf(volume)), new KeyValue("muted", Boolean.valueOf(streamVolume <= minVolume))});
    }

    /**
     * Does nothing until onCreate has set controlChannel. After that it reapplies the track volume
     * with the current mute state and pushes the same map to the UI as systemAudioStateChanged.
     */
    public final void onSystemAudioChanged() {
        ControlChannel channel = this.controlChannel;
        if (channel == null) {
            return;
        }
        Map volumeState = getVolumeState();
        applyTrackVolume(Checks.areEqual(volumeState.get("muted"), Boolean.TRUE));
        ControlChannel channel2 = this.controlChannel;
        if (channel2 != null) {
            channel2.invokeMethod("systemAudioStateChanged", volumeState, null);
        } else {
            Checks.throwUninitialized("controlChannel");
            throw null;
        }
    }

    public static boolean isUsbDevice(AudioDeviceInfo audioDeviceInfo) {
        // Only USB device and USB headset types count here; every USB lookup in this class goes
        // through this test.
        return audioDeviceInfo.getType() == AudioDeviceInfo.TYPE_USB_DEVICE || audioDeviceInfo.getType() == AudioDeviceInfo.TYPE_USB_HEADSET;
    }

    /**
     * Builds one map per USB audio device, with inputs first and then outputs. A device id seen in
     * both lists is kept once, at its input position. Each map carries id, product name, type, and
     * input and output flags from isSource and isSink, so a device that does both still reports
     * both.
     */
    public final ArrayList listAudioDevices() {
        AudioManager audioManager = (AudioManager) getSystemService("audio");
        AudioDeviceInfo[] inputDevices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
        ArrayList usbInputs = new ArrayList();
        for (AudioDeviceInfo audioDeviceInfo : inputDevices) {
            if (isUsbDevice(audioDeviceInfo)) {
                usbInputs.add(audioDeviceInfo);
            }
        }
        AudioDeviceInfo[] outputDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        ArrayList usbOutputs = new ArrayList();
        for (AudioDeviceInfo audioDeviceInfo2 : outputDevices) {
            if (isUsbDevice(audioDeviceInfo2)) {
                usbOutputs.add(audioDeviceInfo2);
            }
        }
        ArrayList allDevices = new ArrayList(usbInputs.size() + usbOutputs.size());
        allDevices.addAll(usbInputs);
        allDevices.addAll(usbOutputs);
        HashSet seenIds = new HashSet();
        ArrayList uniqueDevices = new ArrayList();
        for (Object device : allDevices) {
            // HashSet.add returns false for an id already kept, which drops the repeat.
            if (seenIds.add(Integer.valueOf(((AudioDeviceInfo) device).getId()))) {
                uniqueDevices.add(device);
            }
        }
        ArrayList result = new ArrayList(uniqueDevices.size());
        Iterator it = uniqueDevices.iterator();
        while (it.hasNext()) {
            AudioDeviceInfo audioDeviceInfo3 = (AudioDeviceInfo) it.next();
            result.add(MapBuilder.of(new KeyValue[]{new KeyValue("id", Integer.valueOf(audioDeviceInfo3.getId())), new KeyValue("name", audioDeviceInfo3.getProductName().toString()), new KeyValue("input", Boolean.valueOf(audioDeviceInfo3.isSource())), new KeyValue("output", Boolean.valueOf(audioDeviceInfo3.isSink())), new KeyValue("type", Integer.valueOf(audioDeviceInfo3.getType()))}));
        }
        return result;
    }

    /**
     * Offers the rest of pendingChunk to the track, creating the track on first use. Example: a
     * 1920-byte chunk at offset 0 of which the track takes 1000 bytes is left at offset 1000, and
     * the next call offers the remaining 920.
     */
    public final void writePendingChunk() {
        AudioBuffer audioBuffer = this.pendingChunk;
        if (audioBuffer != null) {
            byte[] data = (byte[]) audioBuffer.data;
            AudioTrack track = getOrCreateAudioTrack();
            int length = data.length;
            int offset = audioBuffer.offset;
            // A non-blocking write may accept only part of the chunk. The rest stays in
            // pendingChunk at the advanced offset for the next call.
            int written = track.write(data, offset, length - offset, AudioTrack.WRITE_NON_BLOCKING);
            // A negative result is an error code, and a count beyond the bytes offered cannot be
            // trusted. Either one is logged and the offset is left alone, so the same bytes are
            // offered again on the next call.
            if (written < 0 || written > data.length - offset) {
                Log.w("73LinkAudio", "AudioTrack write failed: " + written);
            } else {
                audioBuffer.offset = offset + written;
                // The chunk is cleared only once every byte is taken, which lets pumpRxAudio queue
                // the next frame.
                if (data.length - audioBuffer.offset == 0) {
                    this.pendingChunk = null;
                }
            }
        }
    }

    /**
     * Switches communication audio to the speaker, the earpiece or bluetooth and returns whether
     * it worked. Only on success is the route kept in audioRoute and saved as audio_route. Any
     * other string returns false.
     */
    public final boolean setAudioRoute(String route) {
        AudioManager audioManager = (AudioManager) getSystemService("audio");
        // The mode is set before any branch, so even a failed or unknown route leaves the manager
        // in communication mode.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        int hashCode = route.hashCode();
        boolean success = true;
        // Each hash test is followed by equals, so a different string with the same hash is still
        // rejected.
        if (hashCode != -2008522753) {
            if (hashCode != -805885608) {
                if (hashCode != 1968882350 || !route.equals("bluetooth")) {
                    success = false;
                } else {
                    List bluetoothDevices = findBluetoothDevices();
                    // Uses the first device that findBluetoothDevices lists; with none, it returns
                    // false without saving.
                    AudioDeviceInfo audioDeviceInfo = (AudioDeviceInfo) (!bluetoothDevices.isEmpty() ? bluetoothDevices.get(0) : null);
                    if (audioDeviceInfo == null) {
                        return false;
                    }
                    // Below API 31, SCO is started and success is assumed; from 31 on, the result
                    // of setCommunicationDevice decides.
                    if (Build.VERSION.SDK_INT < 31) {
                        audioManager.startBluetoothSco();
                        audioManager.setBluetoothScoOn(true);
                    } else if (!audioManager.setCommunicationDevice(audioDeviceInfo)) {
                        success = false;
                    }
                }
            } else if (!route.equals("earpiece")) {
                success = false;
            } else if (Build.VERSION.SDK_INT < 31) {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
                audioManager.setSpeakerphoneOn(false);
            } else {
                // Returns false without saving when no built-in earpiece is offered or the device
                // is refused.
                Iterable<AudioDeviceInfo> availableCommunicationDevices = audioManager.getAvailableCommunicationDevices();
                AudioDeviceInfo earpiece = null;
                for (AudioDeviceInfo device : availableCommunicationDevices) {
                    if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                        earpiece = device;
                        break;
                    }
                }
                if (earpiece == null) {
                    return false;
                }
                if (!audioManager.setCommunicationDevice(earpiece)) {
                    return false;
                }
            }
        } else if (!route.equals("speaker")) {
            success = false;
        } else if (Build.VERSION.SDK_INT < 31) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
            audioManager.setSpeakerphoneOn(true);
        } else {
            // Same search as the earpiece branch but for the built-in speaker, with the same early
            // returns.
            Iterable<AudioDeviceInfo> availableCommunicationDevices2 = audioManager.getAvailableCommunicationDevices();
            AudioDeviceInfo speaker = null;
            for (AudioDeviceInfo device : availableCommunicationDevices2) {
                if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    speaker = device;
                    break;
                }
            }
            if (speaker == null) {
                return false;
            }
            if (!audioManager.setCommunicationDevice(speaker)) {
                return false;
            }
        }
        // The early returns above skip this step, so a failed switch never overwrites the saved
        // route.
        if (success) {
            this.audioRoute = route;
            getSharedPreferences("link73", 0).edit().putString("audio_route", route).apply();
        }
        return success;
    }

    /**
     * Volume is 0 when speakerLevel is at or below 0 or the stream is muted. Otherwise it is
     * txLevel when a USB output is selected, else 1. getOrCreateAudioTrack applies the same rule
     * and must stay in step.
     */
    public final void applyTrackVolume(boolean muted) {
        // With no track yet there is nothing to set; getOrCreateAudioTrack works out the volume
        // itself when it builds one.
        if (this.audioTrack != null) {
            boolean silenced = this.speakerLevel <= 0.0f;
            boolean zeroVolume = silenced || muted;
            float volume = 0.0f;
            if (!zeroVolume) {
                volume = this.outputDeviceId != 0 ? txLevel : 1f;
            }
            this.audioTrack.setVolume(volume);
        }
    }

    /**
     * From API 31 it lists communication devices of the SCO, BLE headset and BLE speaker types.
     * Earlier versions scan the outputs for SCO, plus A2DP from API 26. A SecurityException yields
     * an empty list, which setAudioRoute treats as no device.
     */
    public final List findBluetoothDevices() {
        AudioManager audioManager = (AudioManager) getSystemService("audio");
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                Iterable<AudioDeviceInfo> availableCommunicationDevices = audioManager.getAvailableCommunicationDevices();
                ArrayList result = new ArrayList();
                for (AudioDeviceInfo audioDeviceInfo : availableCommunicationDevices) {
                    if (audioDeviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || audioDeviceInfo.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET || audioDeviceInfo.getType() == AudioDeviceInfo.TYPE_BLE_SPEAKER) {
                        result.add(audioDeviceInfo);
                    }
                }
                return result;
            }
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            ArrayList result2 = new ArrayList();
            for (AudioDeviceInfo audioDeviceInfo2 : devices) {
                if (audioDeviceInfo2.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || (Build.VERSION.SDK_INT >= 26 && audioDeviceInfo2.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)) {
                    result2.add(audioDeviceInfo2);
                }
            }
            return result2;
        } catch (SecurityException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Replaces alertTone with a new generator on the music stream and returns it. If construction
     * throws, it returns null and alertTone keeps its earlier value.
     */
    public final ToneGenerator createAlertTone() {
        try {
            // Tone volume is notificationLevel as a percentage clamped to 0..100, so the default 0.70
            // gives 70.
            this.alertTone = new ToneGenerator(AudioManager.STREAM_MUSIC, AppUtils.clamp((int) (this.notificationLevel * 100.0f), 0, 100));
        } catch (RuntimeException e) {
            Log.w("73LinkAudio", "Unable to initialize alert tone", e);
            return null;
        }
        return this.alertTone;
    }

    /**
     * Stops and releases any current tone and clears the field, so createAlertTone starts fresh.
     */
    public final void releaseTone() {
        if (this.alertTone != null) {
            this.alertTone.stopTone();
        }
        if (this.alertTone != null) {
            this.alertTone.release();
        }
        this.alertTone = null;
    }

    /**
     * Returns true if a record already exists or one is built now. It returns false without a
     * RECORD_AUDIO grant, when the saved USB input is missing, when the minimum buffer size is not
     * positive, or when the record fails to initialize.
     */
    public final boolean ensureAudioRecord() {
        if (this.audioRecord != null) {
            return true;
        }
        if (SecureUtils.checkPermission(this, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // A saved input id with no matching USB input switches usbRadio off and gives up, rather
        // than recording from some other input.
        if (this.inputDeviceId != 0 && findUsbDevice(this.inputDeviceId, true) == null) {
            if (this.usbRadio == null) {
                Checks.throwUninitialized("usbRadio");
                throw null;
            }
            this.usbRadio.setEnabled(false);
            return false;
        }
        int minBufferSize = AudioRecord.getMinBufferSize(this.sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minBufferSize > 0) {
            // The buffer is at least 3840 bytes, which is 40 ms at this format.
            AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, this.sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize, 3840));
            // A record that did not initialize is released at once, so its native resources are
            // not held.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release();
                return false;
            }
            AudioDeviceInfo usbDevice = findUsbDevice(this.inputDeviceId, true);
            // A refused preferred device is only logged, and the record is kept anyway.
            if (usbDevice != null && !audioRecord.setPreferredDevice(usbDevice)) {
                Log.w("73LinkAudio", "Android rejected preferred USB audio input " + usbDevice.getId());
            }
            this.audioRecord = audioRecord;
            return true;
        }
        return false;
    }

    /**
     * Builds the playback track once and reuses it after that. The saved route is applied and
     * audio focus requested before the track is built and started. Its starting volume follows the
     * same rule as applyTrackVolume, with the mute state read from getVolumeState.
     */
    public final AudioTrack getOrCreateAudioTrack() {
        if (this.audioTrack != null) {
            return this.audioTrack;
        }
        int minBufferSize = AudioTrack.getMinBufferSize(this.sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
        AudioManager audioManager = (AudioManager) getSystemService("audio");
        // The result of setAudioRoute is ignored, so a failed route still lets the track be built.
        setAudioRoute(this.audioRoute);
        AudioFocusRequest.Builder focusBuilder = AudioBuilderHelper.newFocusRequestBuilder().setAudioAttributes(attributes);
        this.focusRequest = focusBuilder.setOnAudioFocusChangeListener(new FocusChangeListener()).build();
        CompatApi.requestAudioFocus(audioManager, this.focusRequest);
        // Streaming mode with a buffer of at least 3840 bytes, or 40 ms, so frames can be written
        // piece by piece.
        AudioTrack.Builder trackBuilder = new AudioTrack.Builder().setAudioAttributes(attributes).setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(this.sampleRate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()).setBufferSizeInBytes(Math.max(minBufferSize, 3840)).setTransferMode(AudioTrack.MODE_STREAM);
        if (Build.VERSION.SDK_INT >= 26) {
            AudioBuilderHelper.configureTrackBuilder(trackBuilder);
        }
        AudioTrack track = trackBuilder.build();
        AudioDeviceInfo usbDevice = findUsbDevice(this.outputDeviceId, false);
        // A refused preferred output is only logged, and the track plays on whatever device the
        // system picks.
        if (usbDevice != null && !track.setPreferredDevice(usbDevice)) {
            Log.w("73LinkAudio", "Android rejected preferred USB audio output " + usbDevice.getId());
        }
        // speakerLevel is checked first, so the stream volume is only queried when it could change
        // the result.
        boolean zeroVolume = this.speakerLevel <= 0.0f;
        if (!zeroVolume) {
            Map volumeState = getVolumeState();
            zeroVolume = Checks.areEqual(volumeState.get("muted"), Boolean.TRUE);
        }
        float volume = 0.0f;
        if (!zeroVolume) {
            volume = this.outputDeviceId != 0 ? txLevel : 1f;
        }
        track.setVolume(volume);
        // The track starts at once, and writePendingChunk feeds it from then on.
        track.play();
        this.audioTrack = track;
        return track;
    }

    /**
     * Returns the USB device with this id from the input or output list. It returns null for id 0,
     * for an id that is not present, or for a device with that id that is not USB.
     */
    public final AudioDeviceInfo findUsbDevice(int id, boolean input) {
        if (id == 0) {
            return null;
        }
        AudioManager audioManager = (AudioManager) getSystemService("audio");
        AudioDeviceInfo[] devices = audioManager.getDevices(input ? AudioManager.GET_DEVICES_INPUTS : AudioManager.GET_DEVICES_OUTPUTS);
        for (AudioDeviceInfo audioDeviceInfo : devices) {
            if (audioDeviceInfo.getId() == id && isUsbDevice(audioDeviceInfo)) {
                return audioDeviceInfo;
            }
        }
        return null;
    }

    /**
     * Plays at most one frame per call. It finishes any pending chunk first; otherwise it picks
     * the frame for expectedSeq, conceals or silences a missing one, writes it, and logs the
     * buffer state at most once a second.
     */
    public final void pumpRxAudio() {
        byte[] frame;
        // If the chosen USB output has gone, the radio is turned off and the pending chunk
        // dropped, so nothing is written to another device.
        if (this.outputDeviceId != 0 && findUsbDevice(this.outputDeviceId, false) == null) {
            if (this.usbRadio == null) {
                Checks.throwUninitialized("usbRadio");
                throw null;
            }
            this.usbRadio.setEnabled(false);
            this.pendingChunk = null;
            return;
        }
        // A partly written chunk is finished first, and no new frame is taken until it is gone.
        if (this.pendingChunk != null) {
            writePendingChunk();
            return;
        }
        Integer expected = this.expectedSeq;
        if (expected == null) {
            return;
        }
        int seq = expected.intValue();
        // Hold playback until the buffer reaches its target depth or has waited long enough
        if (!this.bufferPrimed) {
            int size = this.jitterBuffer.size();
            // Example with targetDepth 3: two buffered frames wait until 60 ms have passed since
            // startNanos, while three frames start playback at once. An empty buffer always waits.
            if (size <= 0 || (size < this.targetDepth && ((System.nanoTime() - this.startNanos) / 1000000) < this.targetDepth * 20L)) {
                return;
            }
            // Once primed it stays primed until resetState, so a later short buffer goes to
            // concealment rather than waiting again.
            this.bufferPrimed = true;
        }
        // Drop frames when the buffer stays too deep, faster the deeper it gets
        if (this.latestSeq != null) {
            // Lag is latestSeq minus seq modulo 2^32, so it stays right across wrap-around. For
            // example, latestSeq 2 and seq 4294967294 give a lag of 4. Once the buffer has drained,
            // latestSeq lies before seq and the lag is 0.
            long lag = isSeqBefore(this.latestSeq.intValue(), seq) ? 0L : ((long) this.latestSeq.intValue() - seq) & 4294967295L;
            long nanoTime = System.nanoTime();
            // With at most 10 buffered frames and a lag of at most 11, the buffer counts as
            // healthy and the stall timer is cleared.
            if (this.jitterBuffer.size() <= 10 && lag <= 11) {
                this.stallSinceNanos = 0L;
            } else {
                if (this.stallSinceNanos == 0) {
                    this.stallSinceNanos = nanoTime;
                }
                // Skips are spaced 40 ms apart when more than 15 frames are buffered or the lag
                // exceeds 16; otherwise they are spaced 100 ms apart.
                long skipInterval = (this.jitterBuffer.size() > 15 || lag > 16) ? 40000000L : 100000000L;
                // Example: with 18 frames buffered and staying deep, the first skip comes 200 ms
                // after the stall began and then one follows every 40 ms.
                if (nanoTime - this.stallSinceNanos >= 200000000 && nanoTime - this.lastSkipNanos >= skipInterval) {
                    // The skipped frame is removed and seq moves on, so the lookup below plays the
                    // frame after it.
                    this.jitterBuffer.remove(Integer.valueOf(seq));
                    seq++;
                    this.expectedSeq = Integer.valueOf(seq);
                    this.lastSkipNanos = nanoTime;
                }
            }
        }
        byte[] received = (byte[]) this.jitterBuffer.remove(Integer.valueOf(seq));
        if (received != null) {
            // A frame that arrived moves playback forward and clears both gap counters.
            this.expectedSeq = Integer.valueOf(seq + 1);
            this.lastFrame = received;
            this.silentFrames = 0;
            this.repeatFrames = 0;
            frame = received;
        } else {
            // Wait a few ticks for a late frame before moving past it
            if ((this.latestSeq == null || this.latestSeq.intValue() == seq || isSeqBefore(this.latestSeq.intValue(), seq)) && this.repeatFrames < 10) {
                this.repeatFrames++;
            } else {
                this.expectedSeq = Integer.valueOf(seq + 1);
                this.repeatFrames = 0;
            }
            this.underrunCount++;
            this.silentFrames++;
            // With no previous frame, or after two concealed ticks, a 1920-byte block of zeros is
            // written instead: 960 samples, or 20 ms.
            if (this.lastFrame == null || this.silentFrames > 2) {
                frame = new byte[1920];
            } else {
                // Conceal the gap by replaying the last frame with a fading gain
                double gain = this.silentFrames == 1 ? 0.72d : 0.32d;
                frame = new byte[this.lastFrame.length];
                // A floor of 1 keeps the fade from dividing by zero on a frame shorter than two
                // bytes.
                int sampleCount = this.lastFrame.length / 2;
                if (sampleCount < 1) {
                    sampleCount = 1;
                }
                for (int i = 0; i + 1 < this.lastFrame.length; i += 2) {
                    int sampleIndex = i / 2;
                    // Samples are little-endian 16-bit: the high byte keeps its sign and the low
                    // byte is masked to 0..255.
                    int sample = (short) ((this.lastFrame[i + 1] << 8) | (this.lastFrame[i] & 255));
                    // Clamping to the short range stops the written bytes from wrapping.
                    int scaled = AppUtils.clamp((int) (sample * gain * (1.0d - ((double) sampleIndex) / sampleCount)), Short.MIN_VALUE, Short.MAX_VALUE);
                    frame[i] = (byte) (scaled & 255);
                    frame[i + 1] = (byte) ((scaled >> 8) & 255);
                }
            }
        }
        // The frame goes through pendingChunk, so a partial write is finished on later calls.
        this.pendingChunk = new AudioBuffer(frame);
        writePendingChunk();
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - this.lastLogMillis >= 1000) {
            Object[] formatArgs = new Object[1];
            formatArgs[0] = Double.valueOf(this.jitterMs);
            Log.d("73LinkAudio", "RX native queue=" + this.jitterBuffer.size() + " target=" + this.targetDepth + " jitter=" + String.format("%.1f", Arrays.copyOf(formatArgs, formatArgs.length)) + "ms");
            this.lastLogMillis = currentTimeMillis;
        }
    }

    /**
     * Registers for PHONE_STATE only once, then sends the current call state to the UI as
     * phoneCallStateChanged, which is true for any state but idle.
     */
    public final void startPhoneStateListener() {
        if (this.phoneReceiverRegistered) {
            return;
        }
        IntentFilter intentFilter = new IntentFilter("android.intent.action.PHONE_STATE");
        // From API 33, registration goes through CompatApi; earlier versions use plain
        // registerReceiver.
        if (Build.VERSION.SDK_INT >= 33) {
            CompatApi.registerReceiverCompat(this, this.phoneStateReceiver, intentFilter);
        } else {
            registerReceiver(this.phoneStateReceiver, intentFilter);
        }
        this.phoneReceiverRegistered = true;
        Object systemService = getSystemService("phone");
        boolean inCall = ((TelephonyManager) systemService).getCallState() != TelephonyManager.CALL_STATE_IDLE;
        if (this.controlChannel != null) {
            this.controlChannel.invokeMethod("phoneCallStateChanged", Boolean.valueOf(inCall), null);
        }
    }

    /**
     * Ends the USB radio session: it disables usbRadio, stops capture, queues AudioTask mode 1,
     * clears and saves both device ids as 0, returns to the speaker and tells the UI
     * radioAudioDisconnected.
     */
    public final void disconnectRadio() {
        if (this.usbRadio == null) {
            Checks.throwUninitialized("usbRadio");
            throw null;
        }
        this.usbRadio.setEnabled(false);
        stopCapture();
        runOnScheduler();
        // With the ids at 0, a new track plays at volume 1 instead of txLevel, and the USB
        // presence checks in ensureAudioRecord and pumpRxAudio no longer apply.
        this.inputDeviceId = 0;
        this.outputDeviceId = 0;
        getSharedPreferences("link73", 0).edit().putInt("radio_audio_input_id", 0).putInt("radio_audio_output_id", 0).apply();
        setAudioRoute("speaker");
        ControlChannel channel = this.controlChannel;
        if (channel != null) {
            Map routeMap = Collections.singletonMap("route", "speaker");
            channel.invokeMethod("radioAudioDisconnected", routeMap, null);
        }
    }

    /**
     * Reports the saved ids, whether each one is among the listed USB devices with the right
     * direction, and txLevel widened to a Double.
     */
    public final Map getAudioStatus() {
        ArrayList devices = listAudioDevices();
        boolean inputReady = false;
        Iterator it = devices.iterator();
        while (it.hasNext()) {
            Map map = (Map) it.next();
            if (Checks.areEqual(map.get("id"), Integer.valueOf(this.inputDeviceId)) && Checks.areEqual(map.get("input"), Boolean.TRUE)) {
                inputReady = true;
                break;
            }
        }
        boolean outputReady = false;
        Iterator it2 = devices.iterator();
        while (it2.hasNext()) {
            Map map2 = (Map) it2.next();
            if (Checks.areEqual(map2.get("id"), Integer.valueOf(this.outputDeviceId)) && Checks.areEqual(map2.get("output"), Boolean.TRUE)) {
                outputReady = true;
                break;
            }
        }
        return MapBuilder.of(new KeyValue[]{new KeyValue("inputId", Integer.valueOf(this.inputDeviceId)), new KeyValue("outputId", Integer.valueOf(this.outputDeviceId)), new KeyValue("inputReady", Boolean.valueOf(inputReady)), new KeyValue("outputReady", Boolean.valueOf(outputReady)), new KeyValue("txLevel", Double.valueOf(this.txLevel))});
    }

    /**
     * Routes each result by its request code, and an empty grantResults counts as denied. The
     * record request completes with the first grant. The bluetooth request completes with the
     * grant and a successful switch to the bluetooth route. A granted phone request starts the
     * listener.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == this.recordPermRequestCode) {
            ResultCallback callback = this.pendingPermissionCallback;
            if (callback != null) {
                callback.complete(grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            }
            // Cleared after use so that a later result with no new request completes nothing.
            this.pendingPermissionCallback = null;
        } else if (requestCode == this.btPermRequestCode) {
            boolean granted = grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            ResultCallback callback2 = this.pendingBtPermissionCallback;
            if (callback2 != null) {
                // setAudioRoute is only tried when permission was granted, because of the
                // short-circuit.
                callback2.complete(granted && setAudioRoute("bluetooth"));
            }
            this.pendingBtPermissionCallback = null;
        } else if (requestCode == this.phonePermRequestCode && grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startPhoneStateListener();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // post runs AudioTask mode 0 on the main looper after onResume has returned.
        this.mainHandler.post(new AudioTask(this, 0));
    }

    /**
     * Undoes each registration behind its flag, stops capture, queues AudioTask mode 1, frees the
     * tone and closes the USB radio. It then waits up to 500 ms for queued scheduler tasks.
     */
    @Override
    public final void onDestroy() {
        if (this.audioDeviceCallback != null) {
            AudioManager audioManager = (AudioManager) getSystemService("audio");
            if (this.audioDeviceCallback == null) {
                Checks.throwUninitialized("audioDeviceCallback");
                throw null;
            }
            audioManager.unregisterAudioDeviceCallback(this.audioDeviceCallback);
        }
        if (this.volumeObserverRegistered) {
            getContentResolver().unregisterContentObserver(this.volumeObserver);
            // deviceReceiver is unregistered here because onCreate registered it alongside the
            // volume observer.
            unregisterReceiver(this.deviceReceiver);
            this.volumeObserverRegistered = false;
        }
        if (this.networkCallbackRegistered) {
            Object systemService = getSystemService("connectivity");
            ((ConnectivityManager) systemService).unregisterNetworkCallback(this.networkCallback);
            this.networkCallbackRegistered = false;
        }
        if (this.phoneReceiverRegistered) {
            unregisterReceiver(this.phoneStateReceiver);
            this.phoneReceiverRegistered = false;
        }
        if (this.routeReceiverRegistered) {
            unregisterReceiver(this.routeReceiver);
            this.routeReceiverRegistered = false;
        }
        stopCapture();
        // Queued before shutdown so the scheduler still accepts it; the task can then run within
        // the 500 ms wait.
        runOnScheduler();
        releaseTone();
        UsbRadio radio = this.usbRadio;
        if (radio != null) {
            // Unkeys the transmitter before the port closes: closing alone leaves RTS as it was.
            radio.disconnect();
            // shutdownNow stops the radio's own executor and interrupts any work it is running.
            radio.executor.shutdownNow();
            if (radio.receiverRegistered) {
                // Unregister errors are ignored so the rest of teardown still runs.
                try {
                    radio.context.unregisterReceiver(radio.receiver);
                } catch (Exception e) {
                }
                radio.receiverRegistered = false;
            }
        }
        this.scheduler.shutdown();
        try {
            // Tasks that run longer than 500 ms are interrupted.
            if (!this.scheduler.awaitTermination(500L, TimeUnit.MILLISECONDS)) {
                this.scheduler.shutdownNow();
            }
        } catch (InterruptedException e2) {
            // On interrupt the scheduler is forced down and the thread's interrupt flag is
            // restored.
            this.scheduler.shutdownNow();
            Thread.currentThread().interrupt();
        }
        super.onDestroy();
    }
}
