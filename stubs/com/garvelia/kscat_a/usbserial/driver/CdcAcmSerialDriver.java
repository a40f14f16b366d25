package com.garvelia.kscat_a.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the usb-serial driver library: a USB CDC-ACM device (one port). The line settings
 * go out as the CDC SET_LINE_CODING request, DTR and RTS are raised on open.
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {
    private final UsbDevice mDevice;
    private final UsbSerialPort mPort;

    public CdcAcmSerialDriver(UsbDevice device) {
        mDevice = device;
        mPort = new BulkSerialPort(device) {
            private int controlIndex() {
                for (int i = 0; i < mDevice.getInterfaceCount(); i++) {
                    if (mDevice.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) return i;
                }
                return 0;
            }

            @Override
            public void open(UsbDeviceConnection connection) throws IOException {
                super.open(connection);
                connection.controlTransfer(0x21, 0x22, 0x03, controlIndex(), null, 0, 5000);
            }

            @Override
            public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
                // A stopBits of 3, the library's value for one and a half stop bits, goes out here
                // as 0, meaning one stop bit, whereas the library sends 1.
                byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                        (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits};
                if (mConnection.controlTransfer(0x21, 0x20, 0, controlIndex(), coding, coding.length, 5000) < 0) {
                    throw new IOException("SET_LINE_CODING failed");
                }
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
