package com.garvelia.kscat_a.fnlib.fncomm;

import android.content.Context;
import android.os.Handler;

import com.garvelia.kscat_a.fnlib.kwlib.kwLibComm;
import com.pax.communication.entity.UsbDeviceEntity;

import java.util.List;

/**
 * Facade over the device library. Only "KW" is handled, and every call returns its failure value
 * (-1 or false) until setLib has chosen a library.
 */
public class LibComm {

    private static final String TAG = "LibComm";
    private Context mContext;
    private Handler mHandler;
    public kwLibComm kwLibComm = null;
    private String lib = null;
    private boolean mIsConnFlag = false;

    /**
     * Constructor
     * @param context Application or Activity Context
     * @param handler Handler instance for read device data
     */
    public LibComm(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    /**
     * Set Library (always "KW")
     * @param lib library name (ignored)
     */
    public void setLib(String lib) {
        // The argument is ignored. Calling this again replaces kwLibComm with a new instance built
        // on the stored handler.
        this.lib = "KW";
        kwLibComm = new kwLibComm(mContext, mHandler);
    }

    public List<UsbDeviceEntity> deviceList() {
        // Uses a separate instance with no handler, so listing devices needs no prior setLib or
        // connect.
        return new kwLibComm(mContext, null).deviceList();
    }

    /**
     * Connect to Device
     * @return Connect(true) or Disconnect(false)
     */
    public boolean connect(String portName) {
        // The first connect selects the library implicitly. Later calls reuse the existing
        // kwLibComm.
        if (lib == null) { setLib(portName); }

        boolean isOpen = false;
        if (lib != null) {
            switch (lib) {
                case "KW" :
                    isOpen = kwLibComm.portOpen(portName);
                    break;
            }
        }
        // The flag is set here on a successful open. PortClose clears it after a successful
        // close.
        if (isOpen) { mIsConnFlag = true; }
        return isOpen;

    }

    /**
     * Disconnect from Device
     * @return true or false
     */
    public boolean PortClose() {
        boolean isClose = false;
        if (lib != null) {
            switch (lib) {
                case "KW" :
                    isClose = kwLibComm.portClose();
                    break;
            }
        }
        if (isClose) { mIsConnFlag = false; }
        return isClose;
    }

    /**
     * Send data to Device
     * @param sendData data
     * @return write result
     */
    public int sendData(byte[] sendData) {
        // -1 is returned when no library is set, so callers can tell that case apart from a real
        // write result.
        int rtn = -1;
        if (lib != null) {
            switch (lib) {
                case "KW" :
                    rtn = kwLibComm.write(sendData);
                    break;
            }
        }
        return rtn;
    }

    /**
     * Send data to Device for Print
     * @param sendData data
     * @return write result
     */
    public int sendPrintData(byte[] sendData) {
        int rtn = -1;
        if (lib != null) {
            switch (lib) {
                case "KW" :
                    rtn = kwLibComm.printWrite(sendData);
                    break;
            }
        }
        return rtn;
    }

    /**
     * Boolean flag for connect status from Device
     * @return isConnect flag
     */
    public boolean IsConnection() {
        return mIsConnFlag;
    }

}
