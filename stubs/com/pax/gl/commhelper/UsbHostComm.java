package com.pax.gl.commhelper;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.pax.gl.commhelper.exception.CommException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the PAX GL communication helper's USB host channel, over android.hardware.usb:
 * peers are the attached USB devices (none is a PAX device here); the chosen interface's first
 * bulk in/out endpoints carry the data.
 */
public class UsbHostComm implements ICommUsbHost {
    private final UsbManager mUsbManager;
    private UsbDevice mDevice;
    private int mInterfaceIndex;
    private UsbDeviceConnection mConnection;
    private UsbEndpoint mIn, mOut;
    private int mRecvTimeout = 20000, mSendTimeout = 20000;
    private volatile boolean mCancelled;

    public UsbHostComm(Context context) {
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    @Override
    public List<IUsbDeviceInfo> getPeerDevice() {
        List<IUsbDeviceInfo> list = new ArrayList<>();
        for (final UsbDevice device : mUsbManager.getDeviceList().values()) {
            list.add(new IUsbDeviceInfo() {
                @Override public UsbDevice getDevice() { return device; }
                @Override public boolean isPaxDevice() { return false; }
            });
        }
        return list;
    }

    @Override
    public void setUsbDevice(UsbDevice device, Object listener, int interfaceIndex) {
        mDevice = device;
        mInterfaceIndex = interfaceIndex;
    }

    @Override
    public void setPaxSpecialDevice(boolean special) {
    }

    @Override public void setRecvTimeout(int timeout) { mRecvTimeout = timeout; }
    @Override public void setConnectTimeout(int timeout) { }
    @Override public void setSendTimeout(int timeout) { mSendTimeout = timeout; }

    @Override
    public void connect() throws CommException {
        if (mDevice == null || (mConnection = mUsbManager.openDevice(mDevice)) == null) {
            throw new CommException(-1, "cannot open USB device");
        }
        UsbInterface intf = mDevice.getInterface(mInterfaceIndex);
        mConnection.claimInterface(intf, true);
        for (int e = 0; e < intf.getEndpointCount(); e++) {
            UsbEndpoint ep = intf.getEndpoint(e);
            if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (ep.getDirection() == UsbConstants.USB_DIR_IN) mIn = ep; else mOut = ep;
        }
        if (mIn == null || mOut == null) {
            disconnect();
            throw new CommException(-2, "no bulk endpoints");
        }
    }

    @Override
    public void disconnect() {
        if (mConnection != null) {
            mConnection.close();
            mConnection = null;
        }
        mIn = mOut = null;
    }

    @Override
    public void send(byte[] data) throws CommException {
        if (mConnection == null) throw new CommException(-3, "not connected");
        if (mConnection.bulkTransfer(mOut, data, data.length, mSendTimeout) < 0) {
            throw new CommException(-4, "send failed");
        }
    }

    /** Returns up to expLen bytes; fewer when the receive timeout passes or recv is cancelled. */
    @Override
    public byte[] recv(int expLen) throws CommException {
        if (mConnection == null) throw new CommException(-3, "not connected");
        mCancelled = false;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long end = System.currentTimeMillis() + mRecvTimeout;
        byte[] buf = new byte[Math.max(expLen, mIn.getMaxPacketSize())];
        while (out.size() < expLen && !mCancelled && System.currentTimeMillis() < end) {
            int n = mConnection.bulkTransfer(mIn, buf, expLen - out.size(), 100);
            if (n > 0) out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @Override
    public byte[] recvNonBlocking() throws CommException {
        if (mConnection == null) throw new CommException(-3, "not connected");
        byte[] buf = new byte[mIn.getMaxPacketSize()];
        int n = mConnection.bulkTransfer(mIn, buf, buf.length, 1);
        byte[] data = new byte[Math.max(n, 0)];
        System.arraycopy(buf, 0, data, 0, data.length);
        return data;
    }

    /** Nothing is buffered here; a cancel that cancelRecv() has just set stays in force. */
    @Override
    public void reset() {
    }

    @Override
    public void cancelRecv() {
        mCancelled = true;
    }

    @Override
    public EConnectStatus getConnectStatus() {
        return mConnection != null ? EConnectStatus.CONNECTED : EConnectStatus.DISCONNECTED;
    }
}
