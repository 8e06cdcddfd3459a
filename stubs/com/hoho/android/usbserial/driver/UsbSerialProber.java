// Stand-in for the USB serial adapter driver library, which no registry here serves: it finds the
// serial adapters among the USB devices the UsbManager lists.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class UsbSerialProber {
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    /** The serial adapters among the attached devices, in device name order. */
    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : new TreeMap<>(usbManager.getDeviceList()).values()) {
            UsbSerialDriver driver = probeDevice(device);
            if (driver != null) {
                drivers.add(driver);
            }
        }
        return drivers;
    }

    /**
     * FTDI and Silicon Labs adapters are known by their vendor id and driven through their first
     * interface; any other device with a CDC communication interface is a CDC ACM adapter.
     */
    public UsbSerialDriver probeDevice(UsbDevice device) {
        int vendorId = device.getVendorId();
        if ((vendorId == UsbSerialDriver.FTDI || vendorId == UsbSerialDriver.SILABS) && device.getInterfaceCount() > 0) {
            return new UsbSerialDriver(device, vendorId, device.getInterface(0));
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                return new UsbSerialDriver(device, UsbSerialDriver.CDC_ACM, device.getInterface(i));
            }
        }
        return null;
    }
}
