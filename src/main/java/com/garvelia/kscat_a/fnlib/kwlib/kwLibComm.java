/*
 * Wraps GarveliaPaydroidApi for one USB port. A successful portOpen sets the connected flag and
 * starts a background loop that reads the port and posts each chunk to the Handler. portClose
 * clears that flag, which stops the loop after its current read, and then closes the port. Writes
 * go straight to the API from the caller's thread.
 */
package com.garvelia.kscat_a.fnlib.kwlib;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.garvelia.kscat_a.common.Utils;
import com.pax.communication.GarveliaPaydroidApi;
import com.pax.communication.entity.UsbDeviceEntity;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Wraps GarveliaPaydroidApi. After a successful open, received bytes arrive on the constructor's
 * Handler as what=0, arg1=1, with the bytes under the Bundle key "resData".
 */
public class kwLibComm {

    private static final String TAG = "kwLibComm";
    private static final int SIZE_OF_READ_BUFFER = 8192;
    private static final int READ_WAIT_MILLIS = 500;
    private static final int WRITE_WAIT_MILLIS = 2000;

    private ExecutorService recvThreadPool = null;
    /**
     * Checked by the read loop on every pass. Set by portOpen and cleared by portClose.
     */
    private boolean mblConnected			= false;
    private Context mContext;
    /**
     * Holds the most recent message posted by OnReceiveData. Each chunk obtains a new Message.
     */
    private Message mMessage;
    private Handler mHandler;

    private GarveliaPaydroidApi api;

    public kwLibComm(Context context, Handler handler){
        mContext = context;
        mHandler = handler;
        this.api = new GarveliaPaydroidApi(mContext, true);
    }

    public List<UsbDeviceEntity> deviceList() {
        return api.deviceList();
    }

    public boolean portOpen(String portName) {
        boolean portOpen = api.portOpen(portName);
        Utils.LogWrapper.writeLog(mContext, TAG, "KwDevice PortOpen : " + portOpen);
        if (portOpen) {
            this.mblConnected = true;
            readBlocking();
        }
        return portOpen;
    }


    public boolean portClose() {
        // Clear the flag before shutdown, because shutdown does not interrupt the running task.
        // The loop only stops when it sees this flag false after its current read returns, at most
        // about READ_WAIT_MILLIS later.
        this.mblConnected = false;
        if(this.recvThreadPool != null) {
            this.recvThreadPool.shutdown();
        }
        Utils.LogWrapper.writeLog(mContext, TAG, "KwDevice Port Close");
        return api.portClose();
    }

    public int write(byte[] dataBuffer) {
        if (Utils.LOG_TYPE == 1) {
            Utils.LogWrapper.writeLog(mContext, "#ICCheck", "Device Input data(KwFn) : " + Utils.HexDump.dumpHexString(dataBuffer));
        }
        // Blocks for up to WRITE_WAIT_MILLIS (2000 ms) and returns whatever the API reports.
        return api.write(dataBuffer, WRITE_WAIT_MILLIS);
    }

    public int printWrite(byte[] dataBuffer) {
        return api.printWrite(dataBuffer);
    }

    public void readBlocking() {
        // Each call creates a new executor, and portClose shuts down only the latest one.
        this.recvThreadPool = Executors.newCachedThreadPool();
        this.recvThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    while ( !Thread.interrupted() && mblConnected ) {
                        byte[] readBuffer = new byte[SIZE_OF_READ_BUFFER];
                        // Each read blocks for up to 500 ms and returns the byte count, so a chunk
                        // can be up to 8192 bytes.
                        int readLength = api.read(readBuffer, READ_WAIT_MILLIS);
                        // Reads of zero or fewer bytes are dropped, and the loop polls again.
                        if (readLength > 0){
                            if (Utils.LOG_TYPE == 1) {
                                Utils.LogWrapper.writeLog(mContext, "#ICCheck", "Device Output data(KwFn) : " + Utils.bytesToHexString(readBuffer, readLength));
                            }
                            OnReceiveData(readBuffer, readLength);
                        }
                    }
                } catch (Exception e) {
                    Utils.LogWrapper.writeLog(mContext.getApplicationContext(), TAG, Utils.getPrintStackTrace(e));
                }
            }
        });
    }

    private void OnReceiveData(byte[] readBuffer, int readLength) {
        // Trim the data to its exact length, so a 12-byte read yields a 12-byte array rather than
        // the full 8192-byte buffer.
        byte[] recvBuffer = new byte[readLength];
        System.arraycopy(readBuffer, 0, recvBuffer, 0, readLength);
        Utils.clearMemory(readBuffer, readBuffer.length);
        // mHandler must be non-null once a port is open. The message is handled on the Handler's
        // own thread, not the read thread.
        mMessage = mHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putByteArray("resData", recvBuffer);
        mMessage.what = 0;
        mMessage.arg1 = 1;
        mMessage.setData(bundle);
        mHandler.sendMessage(mMessage);
    }

}
