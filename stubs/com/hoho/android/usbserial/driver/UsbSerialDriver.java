// Stand-in for the USB serial adapter driver library, which no registry here serves: one serial
// adapter, its protocol and its single port.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import java.util.Collections;
import java.util.List;

public class UsbSerialDriver {
    public static final int FTDI = 0x0403;
    public static final int SILABS = 0x10C4;
    public static final int CDC_ACM = 0;

    private final UsbDevice device;
    final int protocol;
    final UsbInterface controlInterface;
    private final List<UsbSerialPort> ports;

    UsbSerialDriver(UsbDevice device, int protocol, UsbInterface controlInterface) {
        this.device = device;
        this.protocol = protocol;
        this.controlInterface = controlInterface;
        this.ports = Collections.singletonList(new UsbSerialPort(this));
    }

    public UsbDevice getDevice() {
        return device;
    }

    public List<UsbSerialPort> getPorts() {
        return ports;
    }
}
