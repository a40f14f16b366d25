/*
 * Opens a USB serial device chosen by device name or serial number, writes to it, and passes
 * everything it reads to an Android Handler. PortOpen finds a permitted matching device and gets a
 * driver from the default prober, falling back to CustomProber. It then opens the driver's first
 * port at the given baud rate and calls StartRxThread, which sets mIsConnFlag and starts
 * UsbThread. UsbThread reads while that flag is set and posts each chunk through OnReceiveData.
 * WriteData sends only while the flag is set, and PortClose clears it so the read loop ends before
 * the port and connection are closed.
 */
package com.garvelia.kscat_a.usbserial;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.garvelia.kscat_a.common.StateSetting;
import com.garvelia.kscat_a.common.Utils;
import com.garvelia.kscat_a.usbserial.driver.UsbSerialDriver;
import com.garvelia.kscat_a.usbserial.driver.UsbSerialPort;
import com.garvelia.kscat_a.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

public class UsbComm {
    private final String TAG = "UsbComm";
    private static final int READ_WAIT_MILLIS = 2000;
    private static final int WRITE_WAIT_MILLIS = 2000;
    /**
     * 8192 bytes; UsbThread allocates a fresh buffer of this size for every read.
     */
    private static final int SIZE_OF_READ_BUFFER = 1024*8;
    /**
     * Set by StartRxThread and cleared by PortClose or a read IOException; it gates both WriteData
     * and the UsbThread loop.
     */
    private boolean mIsConnFlag = false;

    private UsbManager mUsbManager;
    private UsbDeviceConnection mUsbConnection;
    private UsbSerialPort mUsbSerialPort;
    private Context mContext;
    private Handler mHandler;
    /**
     * Overwritten on every OnReceiveData call, so it only ever holds the most recent data message.
     */
    private Message mMessage;
    StateSetting mApp;
    UsbThread mUsbThread;

    public UsbComm(Context context, Handler handler) {
        mHandler = handler;
        mContext = context;
        mApp = (StateSetting) context.getApplicationContext();
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
    }

    public HashMap<String, UsbDevice> getUsbDeviceList() {
        return mUsbManager.getDeviceList();
    }

    /**
     * Returns true only when the port is open and configured and the receive thread has started;
     * deviceName may match either the system device name or the USB serial number.
     */
    public boolean PortOpen(final String deviceName, final int baudrate) {
        Utils.LogWrapper.writeLog(mContext.getApplicationContext(), TAG, "Connect req Device : " + deviceName);
        UsbDevice Device = null;
        // The first device with permission whose name or serial matches wins; devices without
        // permission are skipped before any comparison.
        Iterator iterator = mUsbManager.getDeviceList().values().iterator();
        while (true) {
            if (iterator.hasNext()) {
                UsbDevice device = (UsbDevice) iterator.next();
                if (!mUsbManager.hasPermission(device)) {
                    continue;
                }
                try {
                    // When the name differs and getSerialNumber returns null, the equals call
                    // throws NullPointerException, which the catch turns into a skip to the next
                    // device.
                    if (!device.getDeviceName().equals(deviceName) && !device.getSerialNumber().equals(deviceName)) {
                        continue;
                    }
                    Device = device;
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
            }
            // Reached once the iterator is exhausted, leaving Device null when nothing matched.
            break;
        }
        if (Device == null) {
            Utils.LogWrapper.writeLog(mContext.getApplicationContext(),TAG,"connection failed: device not found");
            return false;
        }

        // The default prober is tried first; CustomProber is consulted only when it finds no
        // driver.
        UsbSerialDriver usbDriver = UsbSerialProber.getDefaultProber().probeDevice(Device);
        if(usbDriver == null) {
            usbDriver = CustomProber.getCustomProber().probeDevice(Device);
        }
        if (usbDriver == null) {
            Utils.LogWrapper.writeLog(mContext.getApplicationContext(), TAG, "connection failed: no driver for device");
            return false;
        }

        // Only the first port of a multi-port driver is used.
        if (usbDriver.getPorts().size() > 0) {
            mUsbSerialPort = usbDriver.getPorts().get(0);
        }

        mUsbConnection = mUsbManager.openDevice(usbDriver.getDevice());

        if (mUsbConnection == null) {
            // Permission is checked again here only to choose which failure to log.
            if (!mUsbManager.hasPermission(usbDriver.getDevice()))
                Utils.LogWrapper.writeLog(mContext.getApplicationContext(), TAG, "connection failed: permission denied");
            else
                Utils.LogWrapper.writeLog(mContext.getApplicationContext(), TAG, "connection failed: open failed");
            return false;
        }

        // Any exception from open or setParameters is logged and PortClose releases both the port
        // and the connection.
        try {
            mUsbSerialPort.open(mUsbConnection);
            // 8 data bits, 1 stop bit, no parity
            mUsbSerialPort.setParameters(baudrate, 8, 1, 0);
            if(StartRxThread()) {
                return true;
            }
        } catch (Exception e) {
            Utils.LogWrapper.writeLog(mContext.getApplicationContext(), TAG, "connection failed");
            Utils.LogWrapper.writeLog(mContext.getApplicationContext(), TAG,  Utils.getPrintStackTrace(e));
            PortClose();
            return false;
        }

        return false;
    }

    /**
     * Each close is null-checked, so this can be called repeatedly or before any open; the flag is
     * cleared first so UsbThread leaves its loop.
     */
    public boolean PortClose() {
        mIsConnFlag = false;

        try {
            if (mUsbSerialPort != null) mUsbSerialPort.close();
            if (mUsbConnection != null) mUsbConnection.close();
        } catch (IOException e) {
            Utils.LogWrapper.writeLog(mContext.getApplicationContext(), TAG,"Port close failed");
            Utils.LogWrapper.writeLog(mContext.getApplicationContext(), TAG, Utils.getPrintStackTrace(e));
        }

        mUsbSerialPort = null;
        mUsbConnection = null;
        return true;
    }

    /**
     * Returns data.length once the write finishes, or 0 when not connected or when the write
     * throws; with LOG_TYPE 1 the outgoing bytes are hex-dumped first.
     */
    public int WriteData(byte[] data) {
        if (mIsConnFlag) {
            try {
                if(Utils.LOG_TYPE == 1) {
                    Utils.LogWrapper.writeLog(mContext.getApplicationContext(), "#ICCheck","Device Input data(usb) : " + Utils.HexDump.dumpHexString(data));
                }
                mUsbSerialPort.write(data, WRITE_WAIT_MILLIS);
                return data.length;
            } catch (Exception e) {
                Utils.LogWrapper.writeLog(mContext.getApplicationContext(), TAG,Utils.getPrintStackTrace(e));
            }
        }
        return 0;
    }

    /**
     * Copies exactly nLength bytes, so a 5-byte read from the 8192-byte buffer reaches the handler
     * as a 5-byte "resData" array; the whole read buffer is then wiped.
     */
    private void OnReceiveData(byte[] nData, int nLength) {
        final byte[] resData = new byte[nLength];
        System.arraycopy(nData, 0, resData, 0, nLength);
        Utils.clearMemory(nData,nData.length);

        mMessage = mHandler.obtainMessage();
        Bundle data = new Bundle();
        data.putByteArray("resData", resData);

        mMessage.what = 0;
        // arg1 0x01 marks a data message; the read-error path in UsbThread sends arg1 196 with an
        // empty bundle instead.
        mMessage.arg1 = 0x01;
        mMessage.setData(data);
        mHandler.sendMessage(mMessage);
    }

    /**
     * The flag must be set before start so the new thread's first loop check passes.
     */
    private boolean StartRxThread() {
        if (mUsbSerialPort == null) {
            Utils.LogWrapper.writeLog(mContext.getApplicationContext(), TAG,"Can't open Usb Port");
            return false;
        }
        mIsConnFlag = true;
        mUsbThread = new UsbThread();
        // Daemon, so the read loop does not keep the process alive by itself.
        mUsbThread.setDaemon(true);
        mUsbThread.start();
        return true;
    }

    public boolean IsConnection() {
        return mIsConnFlag;
    }

    class UsbThread extends Thread {
        @Override
        public void run() {
            int nReadData;
            byte[] nBuf;

               // Each read has a READ_WAIT_MILLIS timeout, so the flag is checked again whenever a
               // read returns.
               while (mIsConnFlag) {
                   try {
                       nBuf = new byte[SIZE_OF_READ_BUFFER];
                       nReadData = mUsbSerialPort.read(nBuf, READ_WAIT_MILLIS);
                       if (nReadData > 0) {
                           if(Utils.LOG_TYPE == 1) {
                               Utils.LogWrapper.writeLog(mContext.getApplicationContext(), "#ICCheck","USB Output data(usb) : " + Utils.bytesToHexString(nBuf, nReadData));
                           }
                           OnReceiveData(nBuf, nReadData);
                       }
                   }  catch(IOException e) {
                       Utils.LogWrapper.writeLog(mContext.getApplicationContext(), TAG,Utils.getPrintStackTrace(e));
                       // Reports the failure as what 0 with arg1 196 and an empty bundle, then
                       // clears the flag so the loop exits.
                       Message message = mHandler.obtainMessage();
                       Bundle data = new Bundle();

                       message.what = 0;
                       message.arg1 = 196;
                       message.setData(data);
                       mHandler.sendMessage(message);

                       // An IO error ends the loop and reports arg1 196 to the handler; the port
                       // itself stays open until PortClose is called.
                       mIsConnFlag = false;
                       mUsbThread.interrupt();
                    } catch(NullPointerException e) {
                       Utils.LogWrapper.writeLog(mContext.getApplicationContext(), TAG,Utils.getPrintStackTrace(e));
                       mUsbThread.interrupt();
                    }
               }
        }
    }
}
