/*
 * Robolectric tests for the USB serial radio: listing adapters, connecting by id or to the first
 * compatible one, the USB permission round trip, keying RTS and disconnecting. Two custom shadows
 * support the checks. Transfers records each control transfer as hex "type/request/value" so the
 * RTS requests can be compared. Ids derives device ids from the digits of the device path.
 * attach() builds a fake device with one interface of a given class and adds it to the shadow
 * UsbManager. The answer to an asynchronous connect comes through the main thread.
 */
package net.ixvano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbRadioTest.Transfers.class, UsbRadioTest.Ids.class})
public class UsbRadioTest {
    // This is the state string returned when no attached device matches a compatible adapter.
    static final String NONE = "{connected=false, deviceId=null, error=No compatible USB serial adapter found.}";

    /** Records control transfers as hex "type/request/value". */
    @Implements(UsbDeviceConnection.class)
    public static class Transfers extends ShadowUsbDeviceConnection {
        /**
         * The list is static and shared by every test, so tests that check it clear it first.
         */
        static final List<String> sent = new ArrayList<>();

        @Implementation
        protected int controlTransfer(int type, int request, int value, int index, byte[] buffer, int length, int timeout) {
            sent.add(String.format("%x/%x/%x", type, request, value));
            // Returning the full length reports success, since a negative result would count as a
            // failure.
            return length;
        }
    }

    /** Device ids as Android gives them: bus * 1000 + device. */
    @Implements(UsbDevice.class)
    public static class Ids {
        @Implementation
        protected static int native_get_device_id(String name) {
            // Keeps only the digits of the path, so "/dev/bus/usb/001/002" gives "001002", which
            // is 1002.
            return Integer.parseInt(name.replaceAll("\\D", ""));
        }
    }

    // number must be a single digit to fit the "00" + number path. interfaceClass sets the USB
    // class of the device's only interface, and permission says whether access is already granted.
    static UsbDevice attach(DartSide dart, int number, int vendorId, String product, int interfaceClass, boolean permission) {
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new UsbInterface[]{new UsbInterface(0, 0, null, interfaceClass, 0, 0)});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/00" + number, vendorId, 1, 0, 0, 0, null, product, "1",
                new UsbConfiguration[]{configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf(dart.activity.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    /** The system answers the permission request through the app's PendingIntent. */
    static void systemAnswers(DartSide dart, UsbDevice device, boolean granted) throws Exception {
        // FLAG_NO_CREATE returns the app's existing PendingIntent for this action instead of
        // making a new one. The fill-in intent supplies the device and the grant flag.
        PendingIntent.getBroadcast(dart.activity, 0, new Intent("net.ixvano.app.USB_RADIO_PERMISSION").setPackage(dart.activity.getPackageName()),
                        PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE)
                .send(dart.activity, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    @Test
    public void listsAdaptersConnectsByIdKeysRtsAndDisconnects() throws Exception {
        DartSide dart = new DartSide();
        Transfers.sent.clear();
        attach(dart, 2, 0x0403, "FT232R", 255, true);
        attach(dart, 3, 0x1234, null, 2, true);
        attach(dart, 4, 0x1234, "Disk", 8, true);
        // FTDI vendor 0x0403 and a communications-class (2) interface both qualify, and a null
        // product name falls back to the device path. The mass-storage (class 8) device is left
        // out.
        assertEquals(Arrays.asList(Map.of("id", 1002, "name", "FT232R", "vendorId", 0x0403, "productId", 1),
                Map.of("id", 1003, "name", "/dev/bus/usb/001/003", "vendorId", 0x1234, "productId", 1)), dart.call("listUsbSerialDevices", null));

        int id = dart.jni.sendFromDart(DartSide.CONTROL, Arrays.asList("connectUsbRadio", Map.of("deviceId", 1003)));
        // An empty task submitted after the connect waits for the queued connect work. The answer
        // is still missing because it is posted to the main thread.
        dart.activity.usbRadio.executor.submit(() -> { }).get();
        assertFalse(dart.jni.answers.containsKey(id)); // answered via the main thread
        assertEquals("[{connected=true, deviceId=1003, error=null}]", String.valueOf(dart.answer(id)));
        assertEquals("{connected=true, deviceId=1003, error=null}", String.valueOf(dart.call("getUsbRadioState", null)));
        assertEquals(true, dart.call("setRadioRts", true));
        assertEquals(true, dart.call("setRadioRts", false));
        assertEquals(true, dart.call("disconnectUsbRadio", null));
        assertEquals("{connected=false, deviceId=null, error=null}", String.valueOf(dart.call("getUsbRadioState", null)));
        assertEquals(false, dart.call("setRadioRts", true));
        // Device 1003 is CDC ACM, so every transfer is class request 0x22. The on and off in the
        // middle come from the two setRadioRts calls, between RTS-off transfers at connect and at
        // disconnect.
        assertEquals(Arrays.asList("21/22/0", "21/22/2", "21/22/0", "21/22/0"), Transfers.sent);

        assertEquals(NONE, String.valueOf(dart.call("connectUsbRadio", Map.of("deviceId", 99))));
        // With no deviceId the app connects the first compatible adapter. The final FTDI transfer
        // below shows this was the FT232R.
        dart.call("connectUsbRadio", null);
        assertEquals(true, dart.call("setRadioRts", true));
        dart.controller.pause().stop().destroy();
        // Destroying the activity drops RTS on the open FTDI port: vendor request 1, value 0x200.
        assertEquals("40/1/200", Transfers.sent.get(Transfers.sent.size() - 1));
    }

    @Test
    public void connectAsksPermissionThenOpensOrRefuses() throws Exception {
        DartSide dart = new DartSide();
        assertEquals(NONE, String.valueOf(dart.call("connectUsbRadio", null)));
        UsbDevice device = attach(dart, 3, 0x1234, null, 2, false);
        // The device has no permission yet, so the connect is parked until the system answers.
        int id = dart.send("connectUsbRadio", null);
        assertFalse(dart.jni.answers.containsKey(id));
        ShadowUsbManager usb = shadowOf(dart.activity.getSystemService(UsbManager.class));
        // The shadow permission is granted before the broadcast so that the app's open succeeds.
        usb.addOrUpdateUsbDevice(device, true);
        systemAnswers(dart, device, true);
        assertEquals("[{connected=true, deviceId=1003, error=null}]", String.valueOf(dart.answer(id)));

        usb.revokePermission(device, dart.activity.getPackageName());
        id = dart.send("connectUsbRadio", null);
        assertFalse(dart.jni.answers.containsKey(id));
        // A denial answers the parked call with the permission error and leaves the radio
        // unconnected.
        systemAnswers(dart, device, false);
        assertEquals("[{connected=false, deviceId=null, error=USB permission denied.}]", String.valueOf(dart.answer(id)));
    }

    @Test
    public void radioDisabledWhenItsAudioIsGoneKeysNothing() {
        DartSide dart = new DartSide();
        Transfers.sent.clear();
        attach(dart, 2, 0x0403, "FT232R", 255, true);
        assertEquals("{connected=true, deviceId=1002, error=null}", String.valueOf(dart.call("connectUsbRadio", null)));
        assertEquals(true, dart.call("setRadioRts", true));
        // Seven is an output id that no attached device has, so the radio's audio counts as gone.
        dart.activity.outputDeviceId = 7; // a chosen radio output, now gone
        dart.activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        // Running the main looper delivers the detach broadcast before the next call.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, dart.call("setRadioRts", true));
        // Connect, RTS on, then RTS off when the radio is disabled. The refused setRadioRts call
        // adds no transfer.
        assertEquals(Arrays.asList("40/1/200", "40/1/202", "40/1/200"), Transfers.sent);

        dart.controller.pause().stop().destroy();
        assertNull(dart.activity.usbRadio.serialPort);
    }
}
