/*
 * Opens a USB serial adapter and drives its RTS line. The constructor registers the receiver for
 * the permission answer. A grant leads to openDevice, which probes the device and opens its first
 * port on the single-thread executor, then answers pendingResult with a map from buildState; a
 * denial answers at once. setRts, setEnabled, disconnect and close then work on the port held in
 * the volatile serialPort, which the executor writes and other threads read. pendingResult is
 * one-shot, because answer clears it before replying.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The USB serial radio: RTS keys its transmitter. Ports are opened on the executor, and the
 * parked connect result is answered from there (it hops to the main thread itself). Its receiver
 * takes the answer to the USB permission request.
 */
public final class UsbRadio {
    public final Context context;
    public final UsbManager usbManager;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * answer reads and clears this; a newer value replaces one that has not been answered.
     */
    public ResultCallback pendingResult;
    public volatile UsbSerialPort serialPort;
    public volatile UsbDevice device;
    public volatile boolean enabled = true;
    public boolean receiverRegistered;
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice granted = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // A missing device and a missing or false grant flag both count as a denial.
            if (granted != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                openDevice(granted);
            } else {
                answer(buildState("USB permission denied.", false));
            }
        }
    };

    public UsbRadio(Context context) {
        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService("usb");
        context.registerReceiver(receiver, new IntentFilter("net.ixvano.app.USB_RADIO_PERMISSION"), Context.RECEIVER_NOT_EXPORTED);
        // Tests read this flag to check that the receiver was registered.
        this.receiverRegistered = true;
    }

    public void openDevice(UsbDevice usbDevice) {
        executor.execute(() -> {
            String error = null;
            UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(usbDevice);
            UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
            // Both the driver and the connection are needed; if either is null, the generic error
            // is reported.
            if (driver == null || connection == null) {
                error = "Unable to open the USB serial adapter.";
            } else {
                // Only the first port of a multi-port adapter is used.
                UsbSerialPort port = driver.getPorts().get(0);
                try {
                    port.open(connection);
                    // RTS starts low, so the transmitter is unkeyed as soon as the port opens.
                    port.setRTS(false);
                    serialPort = port;
                    device = usbDevice;
                    // A successful open re-enables a radio that was disabled, as the setEnabled
                    // note requires.
                    enabled = true;
                } catch (IOException e) {
                    connection.close();
                    error = "Unable to open the USB serial adapter: " + e.getMessage();
                }
            }
            // connected comes from whether a port is held after the attempt, not from whether
            // error is set.
            answer(buildState(error, serialPort != null));
        });
    }

    public void answer(Map state) {
        ResultCallback result = pendingResult;
        pendingResult = null;
        if (result != null) {
            // When this runs on the executor, success posts the reply to the main thread itself.
            result.success(state);
        }
    }

    public Map buildState(String error, boolean connected) {
        // deviceId is null unless connected. After a denial the answer is {connected: false,
        // deviceId: null, error: "USB permission denied."}.
        UsbDevice open = connected ? device : null;
        return MapBuilder.of(new KeyValue[]{new KeyValue("connected", Boolean.valueOf(connected)), new KeyValue("deviceId", open != null ? Integer.valueOf(open.getDeviceId()) : null), new KeyValue("error", error)});
    }

    /** Raises or lowers RTS; false when no port is open, the radio is disabled or the adapter fails. */
    public boolean setRts(boolean on) {
        UsbSerialPort port = serialPort;
        if (port == null || !enabled) {
            return false;
        }
        try {
            port.setRTS(on);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** A disabled radio is unkeyed and keys nothing until it is connected again. */
    public void setEnabled(boolean value) {
        if (!value) {
            // This must run before enabled is cleared, because setRts refuses once enabled is
            // false and the line would stay keyed.
            setRts(false);
        }
        enabled = value;
    }

    public void disconnect() {
        // RTS is lowered while the port is still open; after close, setRts has no port.
        setRts(false);
        close();
    }

    public void close() {
        UsbSerialPort port = serialPort;
        // The fields are cleared before the close, so a concurrent setRts finds no port. A failed
        // close is ignored because the port is dropped either way.
        serialPort = null;
        device = null;
        if (port != null) {
            try {
                port.close();
            } catch (IOException e) {
            }
        }
    }
}
