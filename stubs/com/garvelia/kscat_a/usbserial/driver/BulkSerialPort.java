package com.garvelia.kscat_a.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

/**
 * Stand-in for the usb-serial driver library: the bulk-endpoint part shared by the drivers' ports.
 * open() claims every interface and takes the first bulk in and out endpoints.
 */
abstract class BulkSerialPort implements UsbSerialPort {
    protected final UsbDevice mDevice;
    protected UsbDeviceConnection mConnection;
    protected UsbEndpoint mReadEndpoint;
    protected UsbEndpoint mWriteEndpoint;

    BulkSerialPort(UsbDevice device) {
        mDevice = device;
    }

    @Override
    public void open(UsbDeviceConnection connection) throws IOException {
        // The library's open throws when the port is already open. This stub accepts a second open
        // and keeps the endpoints found the first time.
        mConnection = connection;
        for (int i = 0; i < mDevice.getInterfaceCount(); i++) {
            UsbInterface intf = mDevice.getInterface(i);
            if (!connection.claimInterface(intf, true)) {
                throw new IOException("could not claim interface " + i);
            }
            for (int e = 0; e < intf.getEndpointCount(); e++) {
                UsbEndpoint ep = intf.getEndpoint(e);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (ep.getDirection() == UsbConstants.USB_DIR_IN && mReadEndpoint == null) mReadEndpoint = ep;
                if (ep.getDirection() == UsbConstants.USB_DIR_OUT && mWriteEndpoint == null) mWriteEndpoint = ep;
            }
        }
        if (mReadEndpoint == null || mWriteEndpoint == null) {
            throw new IOException("no bulk endpoints");
        }
    }

    @Override
    public int read(byte[] dest, int timeoutMillis) throws IOException {
        if (mConnection == null) throw new IOException("port not open");
        long end = System.currentTimeMillis() + timeoutMillis;
        int n = mConnection.bulkTransfer(mReadEndpoint, dest, dest.length, timeoutMillis);
        // -1 also ends a read that timed out; one that fails before its time is up is a lost link,
        // which UsbComm takes as an IOException (its code 196)
        if (n < 0 && System.currentTimeMillis() < end) throw new IOException("USB read failed");
        return Math.max(n, 0);
    }

    @Override
    public int write(byte[] src, int timeoutMillis) throws IOException {
        if (mConnection == null) throw new IOException("port not open");
        int offset = 0;
        while (offset < src.length) {
            int n = mConnection.bulkTransfer(mWriteEndpoint, src, offset, src.length - offset, timeoutMillis);
            if (n <= 0) throw new SerialTimeoutException("write failed", offset);
            offset += n;
        }
        return offset;
    }

    @Override
    public void close() throws IOException {
        if (mConnection == null) return;
        for (int i = 0; i < mDevice.getInterfaceCount(); i++) {
            mConnection.releaseInterface(mDevice.getInterface(i));
        }
        mConnection.close();
        mConnection = null;
    }
}
