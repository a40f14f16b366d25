package com.garvelia.kscat_a.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the usb-serial driver library: an FTDI USB serial chip (one port). Line settings go
 * out as vendor requests (reset 0, baud rate 3, data characteristics 4); each packet read starts
 * with two modem-status bytes, which are dropped.
 */
public class FtdiSerialDriver implements UsbSerialDriver {
    private final UsbDevice mDevice;
    private final UsbSerialPort mPort;

    public FtdiSerialDriver(UsbDevice device) {
        mDevice = device;
        mPort = new BulkSerialPort(device) {
            @Override
            public void open(UsbDeviceConnection connection) throws IOException {
                super.open(connection);
                if (connection.controlTransfer(0x40, 0, 0, 0, null, 0, 5000) < 0) {
                    throw new IOException("reset failed");
                }
            }

            @Override
            public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
                int config = dataBits | (parity << 8) | ((stopBits == 2 ? 2 : 0) << 11);
                // The library also encodes the fractional part of the baud divisor. This stub
                // sends only the integer quotient, so 9600 gives 312 and the .5 remainder is lost.
                if (mConnection.controlTransfer(0x40, 3, 3000000 / baudRate, 0, null, 0, 5000) < 0
                        || mConnection.controlTransfer(0x40, 4, config, 0, null, 0, 5000) < 0) {
                    throw new IOException("setting parameters failed");
                }
            }

            @Override
            public int read(byte[] dest, int timeoutMillis) throws IOException {
                byte[] raw = new byte[dest.length];
                int n = super.read(raw, timeoutMillis);
                int packet = mReadEndpoint.getMaxPacketSize();
                int out = 0;
                for (int p = 0; p < n; p += packet) {
                    int len = Math.min(packet, n - p) - 2;
                    if (len <= 0) continue;
                    System.arraycopy(raw, p + 2, dest, out, len);
                    out += len;
                }
                return out;
            }
        };
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(mPort);
    }

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }
}
