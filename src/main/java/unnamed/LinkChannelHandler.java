/*
 * Answers named method-channel calls by acting on the MainActivity held in target. Each case reads
 * its arguments defensively: a wrong type counts as absent and falls back to null or a default. It
 * then works on the activity, its usbRadio, audio fields, the "link73" SharedPreferences, files or
 * Link73StandbyService, and answers through the ResultCallback. The USB, microphone and Bluetooth
 * permission paths instead store the callback on the radio or the activity and return without
 * answering. Audio work that can wait goes to activity.scheduler, alert tones are posted to
 * mainHandler, and reply forwards a "handled" flag from a JSON key-event reply to a
 * KeyEventResponder.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.ixvano.app.Link73StandbyService;
import net.ixvano.app.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One class serves as both the channel call handler and the key-event callback. target is typed
 * Object and each entry point casts it to what it needs, so an instance must be built with the
 * object that matches the role it is registered in.
 */
public final class LinkChannelHandler implements ChannelCallHandler, KeyEventCallback {
    /**
     * The only state here, set once in the constructor. handleMethodCall casts it to MainActivity
     * and reply casts it to LinkChannelHandler, so a mismatched object fails with
     * ClassCastException on the first call.
     */
    public final Object target;

    public LinkChannelHandler(Object obj) {
        this.target = obj;
    }

    @Override
    public final void handleMethodCall(MethodCall call, ResultCallback result) {
        // The cast happens before the switch, so even an unknown method name needs target to be a
        // MainActivity.
        MainActivity activity = (MainActivity) this.target;
        switch (call.method) {
            case "connectUsbRadio":
                Object arguments = call.arguments;
                // Arguments that are not a Map count as absent: deviceId then becomes null and the
                // first adapter found is chosen below.
                Map<?, ?> map = arguments instanceof Map ? (Map<?, ?>) arguments : null;
                UsbRadio radio = activity.usbRadio;
                Object deviceIdArg = map != null ? map.get("deviceId") : null;
                Number deviceNumber = deviceIdArg instanceof Number ? (Number) deviceIdArg : null;
                // Any Number is narrowed with intValue. A Long outside int range would wrap before
                // it is compared with device ids.
                Integer deviceId = deviceNumber != null ? Integer.valueOf(deviceNumber.intValue()) : null;
                Context radioContext = radio.context;
                // Any open connection is dropped first, so a failed lookup below still leaves the
                // radio disconnected.
                radio.disconnect();
                UsbSerialProber prober = UsbSerialProber.getDefaultProber();
                UsbManager usbManager = radio.usbManager;
                List<UsbSerialDriver> drivers = prober.findAllDrivers(usbManager);
                UsbSerialDriver driver = null;
                if (deviceId != null) {
                    // The match is on UsbDevice.getDeviceId, the same id listUsbSerialDevices
                    // reports. An id that matches nothing leaves driver null even when other
                    // adapters are attached.
                    for (UsbSerialDriver candidate : drivers) {
                        if (candidate.getDevice().getDeviceId() == deviceId.intValue()) {
                            driver = candidate;
                            break;
                        }
                    }
                } else {
                    // With no id given, the first adapter in prober order is used, or none if the
                    // list is empty.
                    driver = !drivers.isEmpty() ? drivers.get(0) : null;
                }
                if (driver == null) {
                    // No adapter is reported through success with a state map whose connected flag
                    // is false, not through result.error.
                    result.success(radio.buildState("No compatible USB serial adapter found.", false));
                    return;
                }
                // The callback is stored on the radio, and both branches below return without
                // calling result, leaving the answer to later radio code. A second connect call
                // before that replaces the stored callback.
                radio.pendingResult = result;
                if (usbManager.hasPermission(driver.getDevice())) {
                    radio.openDevice(driver.getDevice());
                    return;
                }
                // Mutable: the system fills in the device and the grant.
                PendingIntent permissionIntent = PendingIntent.getBroadcast(radioContext, 0,
                        new Intent("net.ixvano.app.USB_RADIO_PERMISSION").setPackage(radioContext.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                // setPackage limits the broadcast to this app, and the fixed action lets the app's
                // receiver recognise the permission reply for this device.
                usbManager.requestPermission(driver.getDevice(), permissionIntent);
                return;
            case "disconnectUsbRadio":
                activity.usbRadio.disconnect();
                result.success(Boolean.TRUE);
                return;
            case "getUsbRadioState":
                UsbRadio stateRadio = activity.usbRadio;
                // The connected flag comes only from whether serialPort is non-null, and no
                // message is passed.
                result.success(stateRadio.buildState(null, stateRadio.serialPort != null));
                return;
            case "setRadioRts":
                // Only a Boolean TRUE argument raises RTS; null, false or any other type lowers
                // it.
                result.success(activity.usbRadio.setRts(Objects.equals(call.arguments, Boolean.TRUE)));
                return;
            case "getAudioDiagnostics":
                // The callback is handed to the task scheduled with argument 1 instead of being
                // answered here.
                activity.scheduler.execute(new TaskRunnable(1, activity, result));
                return;
            case "listUsbSerialDevices":
                // Each adapter becomes a map with id, name, vendorId and productId. The id is the
                // value connectUsbRadio later matches against.
                List<UsbSerialDriver> serialDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(activity.usbRadio.usbManager);
                ArrayList<Object> devices = new ArrayList<>(serialDrivers.size());
                for (UsbSerialDriver serialDriver : serialDrivers) {
                    UsbDevice device = serialDriver.getDevice();
                    KeyValue idEntry = new KeyValue("id", Integer.valueOf(device.getDeviceId()));
                    String productName = device.getProductName();
                    // getProductName may return null, so the device's system path name stands in
                    // to keep name non-null.
                    if (productName == null) {
                        productName = device.getDeviceName();
                    }
                    devices.add(MapBuilder.of(new KeyValue[]{idEntry, new KeyValue("name", productName), new KeyValue("vendorId", Integer.valueOf(device.getVendorId())), new KeyValue("productId", Integer.valueOf(device.getProductId()))}));
                }
                result.success(devices);
                return;
            case "listUsbAudioDevices":
                result.success(activity.listAudioDevices());
                return;
            case "getRadioAudioState":
                result.success(activity.getAudioStatus());
                return;
            case "getAudioLevels":
                // Float levels are widened to Double for the channel map.
                result.success(MapBuilder.of(new KeyValue[]{new KeyValue("speaker", Double.valueOf(activity.speakerLevel)), new KeyValue("microphone", Double.valueOf(activity.microphoneLevel)), new KeyValue("notification", Double.valueOf(activity.notificationLevel))}));
                return;
            case "setAudioLevels":
                Object arguments2 = call.arguments;
                Map<?, ?> map2 = arguments2 instanceof Map ? (Map<?, ?>) arguments2 : null;
                Object obj = map2 != null ? map2.get("speaker") : null;
                Number number = obj instanceof Number ? (Number) obj : null;
                // A missing or non-numeric key keeps the current level, so a caller may send only
                // one of the two levels. For example, {"speaker": 0.4} leaves microphoneLevel
                // unchanged.
                float f = number != null ? number.floatValue() : activity.speakerLevel;
                activity.speakerLevel = SecureUtils.coerceFloat(f, 0.0f, 1.0f);
                Object obj2 = map2 != null ? map2.get("microphone") : null;
                Number number2 = obj2 instanceof Number ? (Number) obj2 : null;
                float f2 = number2 != null ? number2.floatValue() : activity.microphoneLevel;
                activity.microphoneLevel = SecureUtils.coerceFloat(f2, 0.0f, 1.0f);
                // The speaker level goes through coerceFloat with 0 and 1 again before it scales
                // the system stream.
                float outputLevel = SecureUtils.coerceFloat(activity.speakerLevel, 0.0f, 1.0f);
                // Track volume is reapplied with the current mute flag. Only a Boolean TRUE under
                // "muted" counts as muted.
                activity.applyTrackVolume(Objects.equals(activity.getVolumeState().get("muted"), Boolean.TRUE));
                AudioManager audioManager = (AudioManager) activity.getSystemService("audio");
                // Only STREAM_MUSIC is adjusted. A RuntimeException from the stream is logged and
                // the call still answers TRUE.
                for (int streamType : new int[]{AudioManager.STREAM_MUSIC}) {
                    try {
                        // getStreamMinVolume exists from API 28; earlier versions use 0 as the
                        // minimum.
                        int minVolume = Build.VERSION.SDK_INT >= 28 ? audioManager.getStreamMinVolume(streamType) : 0;
                        int maxVolume = audioManager.getStreamMaxVolume(streamType);
                        // A zero level writes 0 directly. A positive level is scaled and passed to
                        // AppUtils.clamp with a floor of at least 1; for example, max 15 at level 0.05
                        // gives (int) 0.75 = 0 before that floor.
                        audioManager.setStreamVolume(streamType,
                                outputLevel <= 0.0f ? 0 : AppUtils.clamp((int) (maxVolume * outputLevel), Math.max(1, minVolume), maxVolume), 0);
                    } catch (RuntimeException volumeError) {
                        Log.w("RadioAppAudio", "Unable to update Android output stream " + streamType, volumeError);
                    }
                }
                // The levels are saved with apply, which writes in the background, so TRUE is
                // answered without waiting for the disk.
                activity.getSharedPreferences("link73", 0).edit().putFloat("speaker_level", activity.speakerLevel).putFloat("microphone_level", activity.microphoneLevel).apply();
                result.success(Boolean.TRUE);
                return;
            case "setNotificationLevel":
                Object arguments3 = call.arguments;
                Number number3 = arguments3 instanceof Number ? (Number) arguments3 : null;
                float f3 = number3 != null ? number3.floatValue() : activity.notificationLevel;
                // The argument is a bare number, not a map. A missing or non-numeric value keeps
                // the current level.
                activity.notificationLevel = SecureUtils.coerceFloat(f3, 0.0f, 1.0f);
                // The new level is stored before releaseTone and before the preference write.
                activity.releaseTone();
                activity.getSharedPreferences("link73", 0).edit().putFloat("notification_level", activity.notificationLevel).apply();
                result.success(Boolean.TRUE);
                return;
            case "startPhoneCallMonitoring":
                // Without READ_PHONE_STATE, the call requests it and answers FALSE at once. This
                // path does not start the listener.
                if (SecureUtils.checkPermission(activity, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
                    SecureUtils.requestPermissions(activity, new String[]{"android.permission.READ_PHONE_STATE"}, activity.phonePermRequestCode);
                    result.success(Boolean.FALSE);
                    return;
                } else {
                    activity.startPhoneStateListener();
                    result.success(Boolean.TRUE);
                    return;
                }
            case "openBluetoothSettings":
                activity.startActivity(new Intent("android.settings.BLUETOOTH_SETTINGS"));
                result.success(Boolean.TRUE);
                return;
            case "getAudioRoute":
                // bluetoothAvailable is true when findBluetoothDevices returns a non-empty result.
                // route is passed through as stored on the activity.
                result.success(MapBuilder.of(new KeyValue[]{new KeyValue("route", activity.audioRoute), new KeyValue("bluetoothAvailable", Boolean.valueOf(!activity.findBluetoothDevices().isEmpty()))}));
                return;
            case "setAudioRoute":
                Object arguments4 = call.arguments;
                // A missing or non-string argument selects the speaker route.
                String str2 = arguments4 instanceof String ? (String) arguments4 : null;
                if (str2 == null) {
                    str2 = "speaker";
                }
                boolean needsBtPermission = false;
                // The check applies only to the bluetooth route on API 31 and later, where
                // BLUETOOTH_CONNECT is a runtime permission. Every other route is set directly.
                if (str2.equals("bluetooth") && Build.VERSION.SDK_INT >= 31 && SecureUtils.checkPermission(activity, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                    needsBtPermission = true;
                }
                if (needsBtPermission) {
                    // The callback waits in pendingBtPermissionCallback and is not answered here.
                    // A second such call before the permission result replaces it.
                    activity.pendingBtPermissionCallback = result;
                    SecureUtils.requestPermissions(activity, new String[]{"android.permission.BLUETOOTH_CONNECT"}, activity.btPermRequestCode);
                    return;
                } else {
                    result.success(activity.setAudioRoute(str2));
                    return;
                }
            case "getClientInstanceId":
                SharedPreferences preferences = activity.getSharedPreferences("link73", 0);
                // If nothing is stored, or the stored text fails UUID.fromString, a fresh random
                // UUID is generated and saved. Later calls then return that same id.
                String string = preferences.getString("client_instance_id", "");
                String str3 = string != null ? string : "";
                try {
                    // A valid stored id is answered in UUID.toString's lowercase form. The stored
                    // copy is not rewritten, so an uppercase value stays uppercase in preferences.
                    str3 = UUID.fromString(str3).toString();
                } catch (IllegalArgumentException e) {
                    str3 = UUID.randomUUID().toString();
                    preferences.edit().putString("client_instance_id", str3).apply();
                }
                result.success(str3);
                return;
            case "requestMicrophonePermission":
                // If RECORD_AUDIO is already granted, TRUE is answered at once. Otherwise the
                // callback waits in pendingPermissionCallback for the permission result.
                if (SecureUtils.checkPermission(activity, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                    result.success(Boolean.TRUE);
                    return;
                } else {
                    activity.pendingPermissionCallback = result;
                    SecureUtils.requestPermissions(activity, new String[]{"android.permission.RECORD_AUDIO"}, activity.recordPermRequestCode);
                    return;
                }
            case "prepareCapture":
                // Answers whether ensureAudioRecord succeeded, without starting recording.
                result.success(Boolean.valueOf(activity.ensureAudioRecord()));
                return;
            case "startCapture":
                boolean started = false;
                // A call while already capturing, or with no microphoneSink, starts nothing and
                // reports the current capturing flag.
                if (activity.capturing || activity.microphoneSink == null) {
                    started = activity.capturing;
                } else if (activity.ensureAudioRecord()) {
                    // The record is read after ensureAudioRecord. A null record leaves started
                    // false.
                    AudioRecord audioRecord = activity.audioRecord;
                    if (audioRecord != null) {
                        try {
                            // If startRecording throws, the capture state is torn down and false
                            // is answered right away, skipping the shared answer at the end.
                            audioRecord.startRecording();
                        } catch (IllegalStateException e) {
                            Log.w("RadioAppAudio", "Microphone startup failed", e);
                            activity.stopCapture();
                            result.success(false);
                            return;
                        }
                        // The recording state is checked after the call instead of trusting
                        // startRecording alone. Any state other than RECORDSTATE_RECORDING is torn
                        // down and started stays false.
                        if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                            // Each start increments captureGeneration and passes the new value to
                            // its reader thread. After two successful starts, for example, the
                            // second thread holds a number one higher than the first.
                            activity.captureGeneration++;
                            int generation = activity.captureGeneration;
                            // capturing is set before the thread starts, so a repeated
                            // startCapture takes the first branch and reports true without opening
                            // a second reader.
                            activity.capturing = true;
                            Thread thread = new Thread(new CaptureTask(generation, 1, activity, audioRecord));
                            thread.setName("RadioAppMicrophone");
                            thread.start();
                            activity.captureThread = thread;
                            started = true;
                        } else {
                            activity.stopCapture();
                        }
                    }
                }
                result.success(started);
                return;
            case "stopCapture":
                activity.stopCapture();
                result.success(Boolean.TRUE);
                return;
            case "queuePcm":
                Object arguments5 = call.arguments;
                Map<?, ?> map3 = arguments5 instanceof Map ? (Map<?, ?>) arguments5 : null;
                Object obj3 = map3 != null ? map3.get("sequence") : null;
                Number number4 = obj3 instanceof Number ? (Number) obj3 : null;
                // sequence is read as a long and then narrowed to int, so values beyond int range
                // wrap.
                Long sequenceArg = number4 != null ? Long.valueOf(number4.longValue()) : null;
                Object obj4 = map3 != null ? map3.get("pcm") : null;
                byte[] pcm = obj4 instanceof byte[] ? (byte[]) obj4 : null;
                if (sequenceArg != null && pcm != null) {
                    int sequence = (int) sequenceArg.longValue();
                    // Only whole 16-bit samples are queued.
                    if (pcm.length != 0 && pcm.length % 2 == 0) {
                        // Each valid chunk is queued on the scheduler with its sequence. A 3-byte
                        // chunk, for example, is dropped, yet the call still answers TRUE.
                        activity.scheduler.execute(new PcmTask(activity, sequence, pcm, 0));
                    }
                }
                // The answer only reports that both arguments had usable types, not that the chunk
                // was queued.
                result.success(Boolean.valueOf(sequenceArg != null && pcm != null));
                return;
            case "resetPlaybackBuffer":
                // The reset runs later on the scheduler as AudioTask with argument 4, and TRUE is
                // answered before it runs.
                activity.scheduler.execute(new AudioTask(activity, 4));
                result.success(Boolean.TRUE);
                return;
            case "stopPlayback":
                activity.runOnScheduler();
                result.success(Boolean.TRUE);
                return;
            case "playAlert":
                Object arguments6 = call.arguments;
                Map<?, ?> map4 = arguments6 instanceof Map ? (Map<?, ?>) arguments6 : null;
                Object obj5 = map4 != null ? map4.get("kind") : null;
                // A missing kind defaults to "chat", which takes the default beep below.
                String kind = obj5 instanceof String ? (String) obj5 : null;
                if (kind == null) {
                    kind = "chat";
                }
                Object obj6 = map4 != null ? map4.get("sound") : null;
                Boolean bool = obj6 instanceof Boolean ? (Boolean) obj6 : null;
                // Both sound and vibrate default to true when absent or not Boolean.
                boolean sound = bool != null ? bool.booleanValue() : true;
                Object obj7 = map4 != null ? map4.get("vibrate") : null;
                Boolean bool2 = obj7 instanceof Boolean ? (Boolean) obj7 : null;
                boolean vibrate = bool2 != null ? bool2.booleanValue() : true;
                int tone;
                // Unknown kinds, "chat" among them, use TONE_PROP_BEEP.
                switch (kind) {
                    case "ptt_queue":
                        tone = ToneGenerator.TONE_PROP_NACK;
                        break;
                    case "ptt_start":
                        tone = ToneGenerator.TONE_PROP_ACK;
                        break;
                    case "rx_end":
                        tone = ToneGenerator.TONE_PROP_PROMPT;
                        break;
                    case "error":
                        tone = ToneGenerator.TONE_SUP_ERROR;
                        break;
                    default:
                        tone = ToneGenerator.TONE_PROP_BEEP;
                        break;
                }
                if (vibrate) {
                    // "ptt_queue" and "error" vibrate for 220 ms; every other kind vibrates for
                    // 140 ms.
                    long duration = (kind.equals("ptt_queue") || kind.equals("error")) ? 220L : 140L;
                    int sdk = Build.VERSION.SDK_INT;
                    Vibrator vibrator;
                    // From API 31 the vibrator comes from VibratorManager; older versions use the
                    // legacy service lookup. Either lookup may yield null, and then vibration is
                    // skipped.
                    if (sdk >= 31) {
                        VibratorManager vibratorManager = activity.getSystemService(VibratorManager.class);
                        vibrator = vibratorManager != null ? vibratorManager.getDefaultVibrator() : null;
                    } else {
                        Object systemService = activity.getSystemService("vibrator");
                        vibrator = systemService instanceof Vibrator ? (Vibrator) systemService : null;
                    }
                    if (vibrator != null && vibrator.hasVibrator()) {
                        // VibrationEffect exists from API 26; older devices use the duration-only
                        // overload.
                        if (sdk >= 26) {
                            vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
                        } else {
                            vibrator.vibrate(duration);
                        }
                    }
                }
                // A notification level of 0 or below suppresses the tone even when sound is true.
                // Vibration above is not affected by the level.
                if (sound && !(activity.notificationLevel <= 0.0f)) {
                    // The tone is posted to the main handler, so TRUE is answered before it plays.
                    activity.mainHandler.post(new AlertTask(activity, tone, 0));
                }
                result.success(Boolean.TRUE);
                return;
            case "saveLastChannel":
                Object arguments7 = call.arguments;
                String str5 = arguments7 instanceof String ? (String) arguments7 : null;
                // A missing or non-string argument stores an empty id, and loadLastChannel returns
                // it as-is.
                activity.getSharedPreferences("link73", 0).edit().putString("last_channel_id", str5 != null ? str5 : "").apply();
                result.success(Boolean.TRUE);
                return;
            case "loadLastChannel":
                String string2 = activity.getSharedPreferences("link73", 0).getString("last_channel_id", "");
                result.success(string2 != null ? string2 : "");
                return;
            case "saveImageCache":
                Object arguments8 = call.arguments;
                Map<?, ?> map5 = arguments8 instanceof Map ? (Map<?, ?>) arguments8 : null;
                try {
                    // file2 is the pending copy. Only a write that completes reaches the delete
                    // and rename below.
                    File file = new File(activity.getFilesDir(), "image_cache.json");
                    File file2 = new File(activity.getFilesDir(), "image_cache.pending");
                    JSONObject jSONObject = new JSONObject();
                    if (map5 != null) {
                        for (Map.Entry<?, ?> entry : map5.entrySet()) {
                            Object key = entry.getKey();
                            Object value = entry.getValue();
                            // Only String-to-String entries are kept; other pairs are dropped
                            // without error.
                            if ((key instanceof String) && (value instanceof String)) {
                                jSONObject.put((String) key, value);
                            }
                        }
                    }
                    String jSONObject2 = jSONObject.toString();
                    Charset charset = StandardCharsets.UTF_8;
                    // Written to a pending file first, then swapped in.
                    FileOutputStream pendingStream = new FileOutputStream(file2);
                    try {
                        SecureUtils.writeText(pendingStream, jSONObject2, charset);
                    } catch (Throwable t) {
                        StreamCloser.closeFinally(pendingStream, t);
                        throw t;
                    }
                    pendingStream.close();
                    // The existing cache is deleted before the rename so the pending file can take
                    // its name.
                    if (file.exists()) {
                        file.delete();
                    }
                    file2.renameTo(file);
                    result.success(Boolean.TRUE);
                    return;
                } catch (Exception e2) {
                    Log.w("RadioAppImageCache", "Could not save image cache", e2);
                    result.success(Boolean.FALSE);
                    return;
                }
            case "loadImageCache":
                File file3 = new File(activity.getFilesDir(), "image_cache.json");
                // LinkedHashMap keeps keys in the order keys() yields them.
                Map<String, String> cache = new LinkedHashMap<>();
                try {
                    if (file3.exists()) {
                        JSONObject jSONObject3 = new JSONObject(SecureUtils.readText(file3));
                        Iterator<String> keys = jSONObject3.keys();
                        while (keys.hasNext()) {
                            String next = keys.next();
                            String optString = jSONObject3.optString(next);
                            // Entries whose string form is empty are left out of the answer.
                            if (optString.length() > 0) {
                                cache.put(next, optString);
                            }
                        }
                    }
                } catch (Exception e3) {
                    // On an error the answer is whatever was collected before it, which is an
                    // empty map if parsing failed. A missing file also answers an empty map.
                    Log.w("RadioAppImageCache", "Could not read image cache", e3);
                }
                result.success(cache);
                return;
            case "configureRadioAudio":
                Object arguments9 = call.arguments;
                Map<?, ?> map6 = arguments9 instanceof Map ? (Map<?, ?>) arguments9 : null;
                Object obj8 = map6 != null ? map6.get("inputId") : null;
                Number number5 = obj8 instanceof Number ? (Number) obj8 : null;
                // A missing id becomes 0. An outputId of 0, for example, forces the speaker route
                // below.
                activity.inputDeviceId = number5 != null ? number5.intValue() : 0;
                Object obj9 = map6 != null ? map6.get("outputId") : null;
                Number number6 = obj9 instanceof Number ? (Number) obj9 : null;
                activity.outputDeviceId = number6 != null ? number6.intValue() : 0;
                Object obj10 = map6 != null ? map6.get("txLevel") : null;
                Number number7 = obj10 instanceof Number ? (Number) obj10 : null;
                float f4 = number7 != null ? number7.floatValue() : activity.txLevel;
                // The transmit level uses coerceFloat with 0.02 and 0.5, not the 0 and 1 used for
                // the other levels.
                activity.txLevel = SecureUtils.coerceFloat(f4, 0.02f, 0.5f);
                // Capture is stopped and runOnScheduler called before the route change and the
                // save.
                activity.stopCapture();
                activity.runOnScheduler();
                if (activity.outputDeviceId == 0) {
                    activity.setAudioRoute("speaker");
                }
                // All three radio settings are saved together with apply; the answer is the fresh
                // audio status, not a Boolean.
                activity.getSharedPreferences("link73", 0).edit().putInt("radio_audio_input_id", activity.inputDeviceId).putInt("radio_audio_output_id", activity.outputDeviceId).putFloat("radio_tx_level", activity.txLevel).apply();
                result.success(activity.getAudioStatus());
                return;
            case "testRadioTxAudio":
                // The test audio is queued only when findUsbDevice returns non-null, but the
                // answer is TRUE for any non-zero outputDeviceId.
                if (activity.findUsbDevice(activity.outputDeviceId, false) != null) {
                    UsbRadio usbRadio = activity.usbRadio;
                    // RTS is lowered and runOnScheduler is called before AudioTask with argument 5
                    // is queued.
                    usbRadio.setRts(false);
                    activity.runOnScheduler();
                    activity.scheduler.execute(new AudioTask(activity, 5));
                }
                result.success(Boolean.valueOf(activity.outputDeviceId != 0));
                return;
            case "requestOverlayPermission":
                // Opens the system overlay-permission screen for this package. TRUE only means the
                // screen was launched, not that the permission was granted.
                activity.startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + activity.getPackageName())));
                result.success(Boolean.TRUE);
                return;
            case "canDrawOverlays":
                // Reports the current grant directly from Settings.canDrawOverlays.
                result.success(Boolean.valueOf(Settings.canDrawOverlays(activity)));
                return;
            case "startStandbyService":
                Intent intent = new Intent(activity, Link73StandbyService.class);
                // On API 26 and later the service is started through
                // ForegroundStarter.startForegroundService; older versions call startService
                // directly.
                if (Build.VERSION.SDK_INT >= 26) {
                    ForegroundStarter.startForegroundService(activity, intent);
                } else {
                    activity.startService(intent);
                }
                result.success(Boolean.TRUE);
                return;
            case "showSystemOverlay":
                // Without overlay permission, no intent is sent and FALSE is answered.
                if (!Settings.canDrawOverlays(activity)) {
                    result.success(Boolean.FALSE);
                    return;
                }
                Object arguments10 = call.arguments;
                String str6 = arguments10 instanceof String ? (String) arguments10 : null;
                if (str6 == null) {
                    // A missing or non-string channel name is sent as "RadioApp".
                    str6 = "RadioApp";
                }
                Intent intent2 = new Intent(activity, Link73StandbyService.class);
                intent2.setAction("net.ixvano.app.SHOW_OVERLAY");
                intent2.putExtra("channel_name", str6);
                if (Build.VERSION.SDK_INT >= 26) {
                    ForegroundStarter.startForegroundService(activity, intent2);
                } else {
                    activity.startService(intent2);
                }
                result.success(Boolean.TRUE);
                return;
            case "hideSystemOverlay":
                Intent intent3 = new Intent(activity, Link73StandbyService.class);
                intent3.setAction("net.ixvano.app.HIDE_OVERLAY");
                // Hide and update use plain startService on every API level, while show and
                // standby choose between the two starts by API level.
                activity.startService(intent3);
                result.success(Boolean.TRUE);
                return;
            case "updateSystemOverlayPttState":
                Intent intent4 = new Intent(activity, Link73StandbyService.class);
                intent4.setAction("net.ixvano.app.UPDATE_OVERLAY");
                Object arguments11 = call.arguments;
                String str7 = arguments11 instanceof String ? (String) arguments11 : null;
                if (str7 == null) {
                    // A missing or non-string state is sent as "idle".
                    str7 = "idle";
                }
                intent4.putExtra("ptt_state", str7);
                activity.startService(intent4);
                result.success(Boolean.TRUE);
                return;
            case "stopStandbyService":
                activity.stopService(new Intent(activity, Link73StandbyService.class));
                result.success(Boolean.TRUE);
                return;
            case "openExternalUrl":
                Object arguments12 = call.arguments;
                String url = arguments12 instanceof String ? (String) arguments12 : null;
                Uri parse = Uri.parse(url != null ? url : "");
                if (Objects.equals(parse.getScheme(), "https") && Objects.equals(parse.getHost(), "radioapp.example")) {
                    activity.startActivity(new Intent("android.intent.action.VIEW", parse));
                    result.success(Boolean.TRUE);
                    return;
                } else {
                    result.error("invalid_url", "Only secure RadioApp website links are allowed.", null);
                    return;
                }
            default:
                // Unknown method names answer notImplemented.
                result.notImplemented();
                return;
        }
    }

    @Override
    public void reply(Object message) {
        // Unlike handleMethodCall, this expects target to be another LinkChannelHandler whose own
        // target is a KeyEventResponder.
        LinkChannelHandler owner = (LinkChannelHandler) this.target;
        boolean handled = false;
        // A null reply, or one without a readable boolean "handled", reports false.
        if (message != null) {
            try {
                // getBoolean throws JSONException when "handled" is missing or not a boolean. That
                // is logged, and handled stays false, so the responder is still notified.
                handled = ((JSONObject) message).getBoolean("handled");
            } catch (JSONException e4) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e4);
            }
        }
        ((KeyEventResponder) owner.target).onKeyHandled(handled);
    }
}
