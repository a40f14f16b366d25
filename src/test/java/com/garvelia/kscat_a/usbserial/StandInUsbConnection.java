package com.garvelia.kscat_a.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Robolectric shadow of UsbDeviceConnection: an opened USB device's bulk transfers go to the
 * device stand-in on path (a StandInLink's appPath); with no path the device takes what is sent
 * and never answers. Claiming interfaces and control requests succeed.
 */
@Implements(UsbDeviceConnection.class)
public class StandInUsbConnection {
    /**
     * This is static, so it applies to every connection in the test. It must be set before the
     * device is opened, and null gives a silent device.
     */
    public static String path;
    private FileInputStream in;
    private FileOutputStream out;

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        try {
            if (path != null && in == null) {
                in = new FileInputStream(path);
                out = new FileOutputStream(path);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        // Control requests report every byte as sent, so line settings never fail here.
        return length;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    /** Returns the bytes carried, 0 when nothing came within timeout milliseconds, -1 once closed. */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        try {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                // With no path, written bytes are dropped but still reported in full.
                if (out != null) out.write(buffer, offset, length);
                return length;
            }
            long end = System.currentTimeMillis() + timeout;
            // With no path, in stays null, so every read waits out its timeout and returns 0.
            while (in == null || in.available() == 0) {
                if (System.currentTimeMillis() >= end) return 0;
                Thread.sleep(5);
            }
            // At least one byte is available here, and reading no more than available() keeps the
            // call from blocking past the timeout.
            return in.read(buffer, offset, Math.min(length, in.available()));
        } catch (IOException | InterruptedException e) {
            return -1;
        }
    }

    @Implementation
    protected void close() {
        try {
            // out is opened together with in, so the one null check covers both.
            if (in != null) { in.close(); out.close(); }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
