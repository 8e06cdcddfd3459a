// Stand-in for the USB serial adapter driver library, which no registry here serves: a serial
// port that opens over a UsbDeviceConnection and sets its RTS line with the adapter's control
// request.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public class UsbSerialPort {
    private final UsbSerialDriver driver;
    private UsbDeviceConnection connection;

    UsbSerialPort(UsbSerialDriver driver) {
        this.driver = driver;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        if (!connection.claimInterface(driver.controlInterface, true)) {
            throw new IOException("Could not claim the adapter's interface");
        }
        this.connection = connection;
    }

    /**
     * FTDI: vendor request 1 (modem control), mask 0x0200 with the RTS bit 0x0002, index port 1.
     * Silicon Labs: vendor interface request 7 (modem handshaking) with the same mask and bit.
     * CDC ACM: class request 0x22 (SET_CONTROL_LINE_STATE) with RTS as bit 0x0002.
     */
    public void setRTS(boolean value) throws IOException {
        if (connection == null) {
            throw new IOException("Port not open");
        }
        int iface = driver.controlInterface.getId();
        int result;
        if (driver.protocol == UsbSerialDriver.FTDI) {
            result = connection.controlTransfer(0x40, 1, value ? 0x0202 : 0x0200, 1, null, 0, 5000);
        } else if (driver.protocol == UsbSerialDriver.SILABS) {
            result = connection.controlTransfer(0x41, 7, value ? 0x0202 : 0x0200, iface, null, 0, 5000);
        } else {
            result = connection.controlTransfer(0x21, 0x22, value ? 0x0002 : 0, iface, null, 0, 5000);
        }
        if (result < 0) {
            throw new IOException("Setting RTS failed: " + result);
        }
    }

    public void close() throws IOException {
        if (connection == null) {
            throw new IOException("Port not open");
        }
        connection.releaseInterface(driver.controlInterface);
        connection.close();
        connection = null;
    }
}
