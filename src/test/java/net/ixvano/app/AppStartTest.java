/*
 * Robolectric tests that start the activity through DartSide and check its startup and teardown,
 * stored identity and settings, and a few control channel methods. Each test builds a fresh
 * DartSide, calls methods as Dart would, and checks replies and calls back to Dart in the recorded
 * engine traffic.
 */
package net.ixvano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startSetsUpRestoresSettingsAndDestroyUndoesIt() {
        // Settings are written before DartSide is built so the activity reads them during setup.
        // "link73" is the preferences file every test here uses.
        RuntimeEnvironment.getApplication().getSharedPreferences("link73", 0).edit()
                .putString("audio_route", "earpiece").putFloat("speaker_level", 0.5f).putFloat("microphone_level", 0.25f)
                .putFloat("notification_level", 0.1f).putInt("radio_audio_input_id", 7).putInt("radio_audio_output_id", 8)
                .putFloat("radio_tx_level", 0.3f).apply();
        DartSide dart = new DartSide();
        MainActivity activity = dart.activity;
        // Levels come back exactly as saved, in the order speaker, microphone, notification, radio
        // transmit.
        assertEquals(Arrays.asList(0.5f, 0.25f, 0.1f, 0.3f), Arrays.asList(activity.speakerLevel, activity.microphoneLevel, activity.notificationLevel, activity.txLevel));
        // The saved radio audio devices are not attached, so the start drops them.
        assertEquals(Arrays.asList(0, 0), Arrays.asList(activity.inputDeviceId, activity.outputDeviceId));
        // Dropping the devices is announced to Dart with the speaker route, although "earpiece"
        // was saved.
        assertEquals(Map.of("route", "speaker"), dart.toDart("radioAudioDisconnected").get(0));
        Map<?, ?> state = (Map<?, ?>) dart.toDart("systemAudioStateChanged").get(0);
        // Only the presence of the keys is checked, since their values come from the emulated
        // audio manager.
        assertTrue(state.containsKey("volume") && state.containsKey("muted"));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // Setup must register the USB detach and noisy audio receivers, the network callback, the
        // volume observer, the route receiver and the radio permission receiver.
        assertTrue(app.hasReceiverForIntent(new Intent("android.hardware.usb.action.USB_DEVICE_DETACHED")));
        assertTrue(app.hasReceiverForIntent(new Intent("android.media.AUDIO_BECOMING_NOISY")));
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().contains(activity.networkCallback));
        assertTrue(activity.volumeObserverRegistered && activity.routeReceiverRegistered && activity.usbRadio.receiverRegistered);

        // Driving the lifecycle through to destroy must undo each of those registrations and shut
        // down both executors.
        dart.controller.pause().stop().destroy();
        assertFalse(app.hasReceiverForIntent(new Intent("android.hardware.usb.action.USB_DEVICE_DETACHED")));
        assertFalse(app.hasReceiverForIntent(new Intent("android.media.AUDIO_BECOMING_NOISY")));
        assertFalse(app.hasReceiverForIntent(new Intent("net.ixvano.app.USB_RADIO_PERMISSION")));
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        // isShutdown shows only that shutdown was requested, not that queued tasks finished.
        assertTrue(activity.scheduler.isShutdown() && activity.usbRadio.executor.isShutdown());
    }

    @Test
    public void clientInstanceIdIsKeptAndAMalformedOneReplaced() {
        DartSide dart = new DartSide();
        Object id = dart.call("getClientInstanceId", null);
        // The id must be canonical: parsing it as a UUID and printing it again gives the same
        // text.
        assertEquals(id, java.util.UUID.fromString((String) id).toString());
        // A second call returns the stored id instead of making a new one.
        assertEquals(id, dart.call("getClientInstanceId", null));
        // A value that is not a UUID is planted straight into preferences. The next call must
        // replace it and then keep the replacement.
        dart.activity.getSharedPreferences("link73", 0).edit().putString("client_instance_id", "not-a-uuid").apply();
        Object replaced = dart.call("getClientInstanceId", null);
        assertNotEquals("not-a-uuid", replaced);
        assertEquals(replaced, dart.call("getClientInstanceId", null));
    }

    @Test
    public void lastChannelAndImageCacheAreStored() {
        DartSide dart = new DartSide();
        // With nothing saved, the answer is an empty string, not null.
        assertEquals("", dart.call("loadLastChannel", null));
        dart.call("saveLastChannel", "ch-42");
        assertEquals("ch-42", dart.call("loadLastChannel", null));

        assertEquals(new HashMap<>(), dart.call("loadImageCache", null));
        Map<Object, Object> cache = new HashMap<>();
        cache.put("a", "file-a");
        cache.put("empty", "");
        cache.put("number", 5);
        // The empty string and the non-string value are left out of what loads back, so only "a"
        // survives.
        assertEquals(true, dart.call("saveImageCache", cache));
        assertEquals(Map.of("a", "file-a"), dart.call("loadImageCache", null));
        // The cache is stored as image_cache.json in the app's files directory.
        assertTrue(new File(dart.activity.getFilesDir(), "image_cache.json").exists());
    }

    @Test
    public void urlsSettingsAndUnknownMethods() {
        DartSide dart = new DartSide();
        // An https link is opened with an ACTION_VIEW intent carrying the same URL, and the call
        // answers true.
        assertEquals(true, dart.call("openExternalUrl", "https://radioapp.example/help"));
        Intent view = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://radioapp.example/help", view.getDataString());
        // An http link gets an invalid_url error reply in the [code, message, details] shape, and
        // no activity is started.
        assertEquals(Arrays.asList("invalid_url", "Only secure RadioApp website links are allowed.", null),
                dart.answer(dart.send("openExternalUrl", "http://radioapp.example/help")));
        assertNull(shadowOf(dart.activity).getNextStartedActivity());

        assertEquals(true, dart.call("openBluetoothSettings", null));
        assertEquals("android.settings.BLUETOOTH_SETTINGS", shadowOf(dart.activity).getNextStartedActivity().getAction());
        // An unknown method gets the not-implemented answer, which is recorded as null.
        assertNull(dart.answer(dart.send("noSuchMethod", null)));
    }
}
