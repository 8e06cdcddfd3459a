/*
 * Robolectric tests for the app's audio and device-state calls. Audio levels are clamped, applied
 * to the music stream and saved. Routes are set through communication devices, with Bluetooth
 * waiting for its runtime permission. USB audio devices for a radio are listed, configured and
 * tested with a tone. Unplugging a configured device disconnects the radio. Alerts play tones and
 * vibration, phone calls are watched, and volume, route and network changes are pushed to Dart.
 * launch() installs fake input, output and communication devices before the app starts, and saved
 * values are checked in the "link73" preferences.
 */
package net.ixvano.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.VibratorManager;
import android.provider.Settings;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SystemAudioTest {
    /**
     * These are the two runtime permissions the app requests, with request codes 4811 and 4812 in
     * the tests below.
     */
    static final String BT = "android.permission.BLUETOOTH_CONNECT", PHONE = "android.permission.READ_PHONE_STATE";
    final AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
    final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("link73", 0);
    // USB device 5 (input, listed as output too); outputs: USB headset 6, speaker 9.
    final AudioDeviceInfo in5 = device(11, 5, 1), out5 = device(11, 5, 2), out6 = device(22, 6, 2);

    /**
     * Builds a device of the given AudioDeviceInfo type, then uses reflection on its port to set
     * the role, the name "dev" + id and the handle id that the app reports. This file uses role 1
     * for input devices and role 2 for outputs.
     */
    static AudioDeviceInfo device(int type, int id, int role) {
        AudioDeviceInfo info = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        Object port = ReflectionHelpers.getField(info, "mPort");
        ReflectionHelpers.setField(port, "mRole", role);
        ReflectionHelpers.setField(port, "mName", "dev" + id);
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", id);
        return info;
    }

    /**
     * Installs the fake devices before the DartSide is made, so the app sees them from its first
     * query.
     */
    DartSide launch() {
        ShadowAudioManager shadow = shadowOf(audio);
        shadow.setInputDevices(List.of(in5));
        // Type 2 is the built-in speaker, which is listed with the USB devices but is not a USB
        // device.
        shadow.setOutputDevices(List.of(out5, out6, device(2, 9, 2)));
        // Speaker, earpiece, Bluetooth SCO.
        shadow.setAvailableCommunicationDevices(List.of(device(2, 21, 2), device(1, 22, 2), device(7, 23, 2)));
        return new DartSide();
    }

    @Test
    public void levelsAreClampedSetTheMusicStreamAndComeBackAtStart() {
        DartSide dart = new DartSide();
        // The stream maximum here is 15, as the test below shows where 15 reads as 1.0. Speaker
        // 0.5 therefore gives 7.5, stored as volume 7. Microphone 2 is clamped to 1.0.
        assertEquals(true, dart.call("setAudioLevels", Map.of("speaker", 0.5, "microphone", 2)));
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The negative level is clamped to 0.0.
        assertEquals(true, dart.call("setNotificationLevel", -1));
        Object levels = Map.of("speaker", 0.5, "microphone", 1.0, "notification", 0.0);
        assertEquals(levels, dart.call("getAudioLevels", null));
        // A fresh DartSide returns the same levels, so they were saved and are read back at
        // startup.
        assertEquals(levels, new DartSide().call("getAudioLevels", null));
    }

    @Test
    public void routesUseCommunicationDevicesAndBluetoothWaitsForItsPermission() {
        DartSide dart = launch();
        // Bluetooth counts as available because a Bluetooth SCO device (type 7) is among the
        // communication devices.
        assertEquals(Map.of("route", "speaker", "bluetoothAvailable", true), dart.call("getAudioRoute", null));
        assertEquals(true, dart.call("setAudioRoute", "earpiece"));
        // Choosing the earpiece sets the type 1 communication device.
        assertEquals(1, audio.getCommunicationDevice().getType());
        assertEquals(false, dart.call("setAudioRoute", "car"));
        // An unknown route is refused and leaves the saved route unchanged.
        assertEquals("earpiece", prefs.getString("audio_route", null));

        // send() does not wait. The Bluetooth call stays unanswered while the permission request
        // is pending.
        int id = dart.send("setAudioRoute", "bluetooth");
        assertFalse(dart.jni.answers.containsKey(id));
        ShadowActivity.PermissionsRequest asked = shadowOf(dart.activity).getLastRequestedPermission();
        assertEquals(List.of(4811, BT), List.of(asked.requestCode, asked.requestedPermissions[0]));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BT);
        // A grant result of 0 (PERMISSION_GRANTED) for code 4811 resumes the parked call. Its
        // answer then arrives as a one-element list.
        dart.activity.onRequestPermissionsResult(4811, new String[]{BT}, new int[]{0});
        assertEquals(List.of(true), dart.answer(id));
        assertEquals(7, audio.getCommunicationDevice().getType());
        assertEquals("bluetooth", prefs.getString("audio_route", null));
    }

    @Test
    public void radioAudioDevicesAreListedConfiguredAndTested() {
        DartSide dart = launch();
        // Only the two USB devices are listed. Device 5 stays input-only even though an output
        // with the same id exists, and the speaker is left out.
        assertEquals(List.of(Map.of("id", 5, "name", "dev5", "input", true, "output", false, "type", 11),
                Map.of("id", 6, "name", "dev6", "input", false, "output", true, "type", 22)), dart.call("listUsbAudioDevices", null));
        Object state = Map.of("inputId", 5, "outputId", 6, "inputReady", true, "outputReady", true, "txLevel", 0.5);
        // The state returned by configuring equals the one getRadioAudioState returns next. Its
        // txLevel is 0.5, not the 0.9 that was passed.
        assertEquals(state, dart.call("configureRadioAudio", Map.of("inputId", 5, "outputId", 6, "txLevel", 0.9)));
        assertEquals(state, dart.call("getRadioAudioState", null));
        assertEquals(6, prefs.getInt("radio_audio_output_id", 0));

        AtomicInteger written = new AtomicInteger();
        // The listener totals the bytes written to any AudioTrack. The tone is written off the
        // test thread, hence the wait.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.addAndGet(data.length));
        assertEquals(true, dart.call("testRadioTxAudio", null));
        DartSide.waitFor(() -> written.get() >= 86400);
        // The total is checked for equality after the wait, so the test also fails if more than
        // 86400 bytes are written.
        assertEquals(86400, written.get());
    }

    @Test
    public void anUnpluggedRadioDeviceDisconnectsTheRadio() {
        DartSide dart = launch();
        dart.call("setAudioRoute", "earpiece");
        dart.call("configureRadioAudio", Map.of("inputId", 5, "outputId", 6));
        // Removing the configured output with notification on triggers the app's device callback.
        shadowOf(audio).removeOutputDevice(out6, true);
        assertEquals(List.of(Map.of("route", "speaker")), dart.toDart("radioAudioDisconnected"));
        assertFalse(dart.activity.usbRadio.enabled);
        // The defaults 1, 1 and "" make this fail unless the app actually wrote 0, 0 and
        // "speaker".
        assertEquals(List.of(0, 0, "speaker"), List.of(prefs.getInt("radio_audio_input_id", 1), prefs.getInt("radio_audio_output_id", 1), prefs.getString("audio_route", "")));

        // The device receiver notices a detached input the callback did not report.
        dart.call("configureRadioAudio", Map.of("inputId", 5));
        // This input is removed without a callback, so only the USB-detached broadcast can lead
        // the app to notice it is gone.
        shadowOf(audio).removeInputDevice(in5, false);
        dart.activity.sendBroadcast(new Intent("android.hardware.usb.action.USB_DEVICE_DETACHED"));
        DartSide.waitFor(() -> dart.toDart("radioAudioDisconnected").size() == 2);
        assertEquals(2, dart.toDart("radioAudioDisconnected").size());
    }

    @Test
    public void alertsPlayTheKindsToneAndVibrationUnlessSilenced() {
        DartSide dart = new DartSide();
        ShadowVibrator vibrator = shadowOf(dart.activity.getSystemService(VibratorManager.class).getDefaultVibrator());
        assertEquals(true, dart.call("playAlert", Map.of("kind", "ptt_queue")));
        DartSide.waitFor(() -> !ShadowToneGenerator.getPlayedTones().isEmpty());
        // A ptt_queue alert plays tone type 26 and vibrates for 220 ms.
        assertEquals(26, ShadowToneGenerator.getPlayedTones().get(0).type());
        assertEquals(220, vibrator.getMilliseconds());
        // With sound off the alert only vibrates, so the vibration time changes to 140 ms.
        dart.call("playAlert", Map.of("kind", "rx_end", "sound", false));
        assertEquals(140, vibrator.getMilliseconds());
        dart.call("setNotificationLevel", 0);
        dart.call("playAlert", Map.of("kind", "error", "vibrate", false));
        // A notification level of 0 silences the tone, and vibrate false suppresses the vibration.
        // Both the tone count and the last vibration stay as they were.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(140, vibrator.getMilliseconds());
    }

    @Test
    public void phoneCallsAreWatchedOnceThePermissionIsGranted() {
        DartSide dart = new DartSide();
        // Without the phone permission the call returns false and requests it with code 4812.
        assertEquals(false, dart.call("startPhoneCallMonitoring", null));
        assertEquals(4812, shadowOf(dart.activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHONE);
        dart.activity.onRequestPermissionsResult(4812, new String[]{PHONE}, new int[]{0});
        // Granting the permission makes the app push the current state, not in a call, once.
        assertEquals(List.of(false), dart.toDart("phoneCallStateChanged"));
        assertEquals(true, dart.call("startPhoneCallMonitoring", null));
        // An OFFHOOK phone-state broadcast is pushed to Dart as true.
        dart.activity.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra("state", "OFFHOOK"));
        DartSide.waitFor(() -> dart.toDart("phoneCallStateChanged").size() == 2);
        assertEquals(List.of(false, true), dart.toDart("phoneCallStateChanged"));
    }

    @Test
    public void volumeRouteAndNetworkChangesReachDart() {
        DartSide dart = new DartSide();
        // At startup the app pushes the music volume, which is 0 here and so reported as muted.
        assertEquals(List.of(Map.of("volume", 0.0, "muted", true)), dart.toDart("systemAudioStateChanged"));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
        // Notifying the content observer of the music volume setting makes the app read the stream
        // again: 15 becomes 1.0, unmuted.
        dart.activity.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
        DartSide.waitFor(() -> dart.toDart("systemAudioStateChanged").size() == 2);
        assertEquals(Map.of("volume", 1.0, "muted", false), dart.toDart("systemAudioStateChanged").get(1));
        // The becoming-noisy broadcast adds a third audio state message.
        dart.activity.sendBroadcast(new Intent("android.media.AUDIO_BECOMING_NOISY"));
        DartSide.waitFor(() -> dart.toDart("systemAudioStateChanged").size() == 3);
        assertEquals(3, dart.toDart("systemAudioStateChanged").size());

        // Every network callback the app registered is told a network is available, which it
        // pushes to Dart once.
        shadowOf(dart.activity.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().forEach(c -> c.onAvailable(ShadowNetwork.newInstance(1)));
        DartSide.waitFor(() -> !dart.toDart("networkAvailable").isEmpty());
        assertEquals(1, dart.toDart("networkAvailable").size());
    }
}
