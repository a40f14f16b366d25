/*
 * Reconnects the reader and sign pad on a background thread, checks that each one answers an init
 * command, saves the device path that worked, and returns a result telegram to the calling
 * activity. onCreate starts a looper thread first, because the devices are built with its handler,
 * and then starts the check thread that walks the USB device list. The check thread sends an init
 * command and then blocks on the shared Wait monitor for up to 1000 ms. The handler thread wakes
 * it through commandIDProc when the matching response arrives. After the list is done, finishApp
 * builds an O or X telegram, closes the devices, stops both threads and finishes.
 */
package com.garvelia.kscat_a.fnlib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.garvelia.kscat_a.common.GarveLiaCode;
import com.garvelia.kscat_a.common.StateSetting;
import com.garvelia.kscat_a.common.Utils;
import com.garvelia.kscat_a.reader.Reader;
import com.garvelia.kscat_a.signpad.Signpad;
import com.pax.communication.entity.UsbDeviceEntity;

import java.util.Arrays;

public class LibConnectActivity extends AppCompatActivity {
    static final String TAG = "LibConnectActivity";

    private StateSetting mApp;                      //Application

    private Thread mDeviceThread                    = null;
    private DeviceRecvThread mDeviceRecvThread      = null;

    private Reader mReader;
    private Signpad mPad;

    /**
     * Last error code. Both the handler thread and the check thread write it, and it also receives
     * the result of Wait.execute, such as 1004 on a timeout.
     */
    int mRes                                        = GarveLiaCode.ERROR_SUCCESS;
    private int mResBuffLen                         = 0;
    private byte [] mResBuffer;
    Context mContext;

    /**
     * Shared by the check thread, which waits on it, and the handler thread, which notifies it.
     * finishApp sets it to null so that late device messages are no longer dispatched.
     */
    static Wait mWait;

    /**
     * These become true only after a device at some USB entry answered its init and its path was
     * saved; finishApp bases the result telegram on them.
     */
    boolean mblReader                               = false;
    boolean mblPad                                  = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (StateSetting) getApplication();
        mWait = new Wait();
        mContext = this;

        // getResData copies the whole stored response into this buffer, so an init response must
        // fit in 1024 bytes.
        mResBuffer  = new byte[1024];

        Utils.LogWrapper.writeLog(this, TAG, "Start Lib ReConnection");
        deviceCheckThreadStart();
    }

    /**
     * Appends O for success or X for failure and then three spaces to "UC". For example, true
     * gives the 6 bytes "UCO   " before Utils repackages them.
     */
    public byte[] setTelegram(boolean state){
        byte[] ucData = "UC".getBytes();

        if(state){
            ucData = Utils.insertBytes(ucData, ucData.length, "O".getBytes());
            ucData = Utils.insertBytes(ucData, ucData.length, "   ".getBytes());
            return Utils.recreatePacketBySubFormat(ucData);
        } else {
            ucData = Utils.insertBytes(ucData, ucData.length, "X".getBytes());
            ucData = Utils.insertBytes(ucData, ucData.length, "   ".getBytes());
            return Utils.recreatePacketBySubFormat(ucData);
        }
    }

    /**
     * The result is true only when every device whose flag is set was verified. If both flags are
     * set but only the reader succeeded, no branch matches and X is returned. The same happens
     * when neither flag is set.
     */
    public void finishApp(){
        boolean retVal = false;

        if( mApp.mReaderState.isSetFlag() && mblReader && !mApp.mSignPadState.isSetFlag()){
            retVal = true;
            Utils.LogWrapper.writeLog(mContext, TAG, "One Device ReConnect Req");
        } else if( !mApp.mReaderState.isSetFlag() && mApp.mSignPadState.isSetFlag() && mblPad){
            retVal = true;
            Utils.LogWrapper.writeLog(mContext, TAG, "One Device ReConnect Req");
        } else if( mApp.mReaderState.isSetFlag() && mblReader && mApp.mSignPadState.isSetFlag() && mblPad){
            retVal = true;
            Utils.LogWrapper.writeLog(mContext, TAG, "Two Device ReConnect Req");
        }

        Utils.LogWrapper.writeLog(mContext, TAG, "LC finish return value : " + String.valueOf(retVal));

        byte[] resData = setTelegram(retVal);

        Intent intent = new Intent();
        intent.putExtra("resultByte", resData);
        // The telegram is returned under result code 30 in the "resultByte" extra.
        setResult(30, intent);

        // Wakes any thread still blocked in execute before the devices are closed, so that it
        // cannot hang.
        if(mWait!=null && !mWait.getIsReady()) {
            mWait.setNotify();
            mWait = null;
        }

        if(mReader!=null) {
            mReader.CloseDevice();
            mReader = null;
         }

        if(mPad!=null) {
            mPad.CloseDevice();
            mPad = null;
         }

        if(mDeviceThread!=null) {
            mDeviceThread.interrupt();
        }

        // Quitting the looper is what ends Looper.loop() in the receive thread; an interrupt alone
        // would leave it blocked.
        if(mDeviceRecvThread!=null) {
            mDeviceRecvThread.mDeviceRecvHandler.getLooper().quit();
            mDeviceRecvThread.interrupt();
        }

        mDeviceThread = null;
        mDeviceRecvThread = null;

        finish();
    }

    /**
     * The receive thread must run first, because Reader and Signpad are constructed with its
     * handler.
     */
    public void deviceCheckThreadStart() {
        startDeviceRecvThread();

        DeviceCheckThread deviceCheckThread = new DeviceCheckThread();
        mDeviceThread = new Thread(deviceCheckThread);
        mDeviceThread.start();
    }

    private void startDeviceRecvThread() {
        mDeviceRecvThread = new DeviceRecvThread();
        // Daemon, so the looper thread does not keep the process alive.
        mDeviceRecvThread.setDaemon(true);
        mDeviceRecvThread.start();

        /* 핸들러 아직 생성 안됨. */
        while(mDeviceRecvThread.mDeviceRecvHandler==null) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // A device is created only when its flag is set; otherwise it stays null, and deviceCheck
        // and finishApp rely on that.
        if( mApp.mReaderState.isSetFlag() ) mReader = new Reader( this, mDeviceRecvThread.mDeviceRecvHandler, "F" );
        if( mApp.mSignPadState.isSetFlag() ) mPad = new Signpad( this, mDeviceRecvThread.mDeviceRecvHandler, "F");
    }

    /**
     * Accepts a response only when the wait is armed for that command, so a reader response
     * arriving while flag 25 is set is ignored. The local copy guards against finishApp clearing
     * mWait on another thread.
     */
    public void commandIDProc(byte commandID, byte [] resData) {
        Wait wait = mWait;
        if(wait == null) return;
        // 6: pad initialization response, tran flag 25: waiting for pad init
        if(commandID == 6) {
            if(wait.getTranFlag()==25) {
                Log.e(TAG, "서명패드 초기화 성공");
                wait.setNotifyResData(resData);
            }
        // -48: reader state response, tran flag 1: waiting for reader init
        } else if(commandID == -48) {
            if(wait.getTranFlag()==1) {
                Log.e(TAG, "리더기 초기화 성공");
                wait.setNotifyResData(resData);
            }
        }
    }

    /**
     * Runs its own Looper so that device callbacks are handled one at a time, off the UI thread.
     */
    private class DeviceRecvThread extends Thread {

        Handler mDeviceRecvHandler;

        @Override
        public void run() {
            Looper.prepare();

            mDeviceRecvHandler = new Handler(Looper.myLooper()) {
                @Override
                public void handleMessage(Message msg) {

                    // 리더기
                    if(msg.what==200) {
                        if(msg.arg1==200) {
                            byte commandID = (Byte) msg.obj;
                            byte[] resData = msg.getData().getByteArray("resData");

                            // Replaces the bundle's array with a scrubbed one. The local resData
                            // still holds the response, which commandIDProc copies into Wait
                            // before clearMemory wipes it.
                            byte[] resetArray = new byte[resData.length];

                            // 버퍼해제
                            Arrays.fill(resetArray, (byte)0);
                            msg.getData().putByteArray("resData", resetArray);

                            Arrays.fill(resetArray, (byte)0xFF);
                            msg.getData().putByteArray("resData", resetArray);

                            Arrays.fill(resetArray, (byte)0);
                            msg.getData().putByteArray("resData", resetArray);

                            // The response is forwarded only while a wait is pending and not yet
                            // satisfied.
                            if( mWait!=null && !mWait.getIsReady() )
                                commandIDProc(commandID, resData);

                            Utils.clearMemory(resData, resData.length);

                        } else if(msg.arg1==198) {
                            Log.e(TAG, "리더기 포트 열기 실패");
                            mRes = 2001;

                        } else if(msg.arg1==196) {
                            Log.e(TAG, "리더기 연결 끊어짐");
                            mRes = 2099;

                        } else if(msg.arg1==197) {
                            Log.e(TAG, "Data parsing error");
                            mRes = 2006;
                        }

                        // 서명패드
                    } else if(msg.what==300) {
                        if(msg.arg1==300) {
                            byte commandID = (Byte) msg.obj;
                            byte[] resData = msg.getData().getByteArray("resData");

                            byte[] resetArray = new byte[resData.length];

                            // 버퍼해제
                            Arrays.fill(resetArray, (byte)0);
                            msg.getData().putByteArray("resData", resetArray);

                            Arrays.fill(resetArray, (byte)0xFF);
                            msg.getData().putByteArray("resData", resetArray);

                            Arrays.fill(resetArray, (byte)0);
                            msg.getData().putByteArray("resData", resetArray);

                            if( mWait!=null && !mWait.getIsReady() )
                                commandIDProc(commandID, resData);

                            Utils.clearMemory(resData, resData.length);

                        } else if(msg.arg1==297) {
                            Log.e(TAG, "Data parsing error");
                            mRes = 2102;
                        }
                    }
                    Utils.LogWrapper.writeLog(mContext, TAG, "Device handleMessage() end");
                }
            };

            Looper.loop();
        }
    }

    /**
     * One-shot monitor between the check thread and the handler thread. setTranFlag arms it,
     * execute blocks on it, and a setNotify variant completes it. Every method locks the Wait
     * instance.
     */
    public class Wait {
        private byte[] mResData;
        private int mResLen;
        private long mTimeOut;
        private boolean mIsReady;
        private int mTranFlag;
        private String mStrResData;

        public Wait() {
            mResData = new byte[4096];
            mTimeOut = 0;
            mIsReady = false;
            mTranFlag = 0;
            mStrResData = "";
            ClearBuff();
        }

        public synchronized void ClearBuff() {
            Utils.clearMemory(mResData, mResData.length);
            mResLen = 0;
        }

        public synchronized boolean getIsReady() {
            return mIsReady;
        }

        public synchronized void setIsReady(boolean isReady) {
            mIsReady = isReady;
        }

        /**
         * Clears the ready flag and the buffer before setting the flag, so a leftover response
         * from an earlier command cannot satisfy the next execute.
         */
        public synchronized void setTranFlag(int tranFlag) {
            setIsReady(false);
            ClearBuff();
            mTranFlag = tranFlag;
        }

        public synchronized int getTranFlag() {
            return mTranFlag;
        }

        /**
         * Returns 0 and copies nothing when no response is stored. The buffer is cleared after
         * copying, so each response is read only once.
         */
        public synchronized int getResData(byte[] resData) {
            Utils.LogWrapper.writeLog(mContext, TAG, "getResData");
            int resDataLen=0;

            if(mResLen > 0) {
                resDataLen = mResLen;
                System.arraycopy(mResData, 0, resData, 0, mResLen);
                ClearBuff();
            }
            return resDataLen;
        }

        /**
         * resData must fit the 4096-byte buffer. Resetting the flag to 0 makes commandIDProc
         * ignore duplicate responses.
         */
        public synchronized void setNotifyResData(byte[] resData) {
            Utils.LogWrapper.writeLog(mContext, TAG, "setNotifyResData");
            setIsReady(true);
            mResLen = resData.length;
            System.arraycopy(resData, 0, mResData, 0, mResLen);
            mTranFlag = 0;
            notifyAll();
        }

        public synchronized void setNotify() {
            Utils.LogWrapper.writeLog(mContext, TAG, "setNotify");
            setIsReady(true);
            mTranFlag = 0;
            notifyAll();
        }

        public synchronized String getResDataString() {
            return mStrResData;
        }

        public synchronized void setNotifyResData(String resData) {
            Utils.LogWrapper.writeLog(mContext, TAG, "setNotifyResData");
            setIsReady(true);
            mStrResData = resData;
            mTranFlag = 0;
            notifyAll();
        }

        /**
         * A timeout of 0 waits without limit. Otherwise the remaining time is recomputed on every
         * pass, so early wakeups do not extend the wait. For example, with 1000, a wake at 400 ms
         * waits 600 more, and reaching 1000 ms returns 1004. An interrupt returns 1000. If the
         * response came before this call, the method returns success at once.
         */
        public synchronized int execute(long timeout) {
            Utils.LogWrapper.writeLog(mContext, TAG, "wait execute " + timeout);
            int retVal = GarveLiaCode.ERROR_SUCCESS;
            long cur = System.currentTimeMillis();

            // 기본변수 초기화
            mTimeOut = timeout;

            while(!getIsReady()) {
                try {
                    if(mTimeOut==0) {
                        wait();
                    } else {
                        long curTimeout = System.currentTimeMillis() - cur;
                        long waitTime = mTimeOut - curTimeout;
                        if(waitTime<=0) {
                            // timeout
                            retVal = 1004;
                            break;
                        }
                        wait(waitTime);
                    }
                } catch (InterruptedException e) {
                    // interrupted
                    retVal = 1000;
                    e.printStackTrace();
                    break;
                }
            }
            return retVal;
        }
    }

    /**
     * Checks the devices once and then always calls finishApp, so the activity closes whatever the
     * outcome.
     */
    private class DeviceCheckThread implements Runnable {

        @Override
        public void run() {
            deviceCheck();
            finishApp();
        }

        /**
         * The reader and then the pad are tried on the same USB entry. The driver name is passed
         * as libName_libVersion. On success the path is stored in the state and in
         * SharedPreferences ("Reader" or "SignPad", key "DevicePath"), and the device is closed
         * again.
         */
        public synchronized void deviceConnectionCheck(UsbDeviceEntity usbDeviceEntity){
            //리더기
            if( mApp.mReaderState.isSetFlag() ) {
                if( mReader.ConnectDevice(usbDeviceEntity.getDeviceName(), usbDeviceEntity.getLibName() +"_"+ usbDeviceEntity.getLibVersion()) ) {
                    if( mReader.IsConnection() ) {
                        if( ReaderInitSub() ) {
                            mApp.mReaderState.setDevicePath(usbDeviceEntity.getDeviceName());
                            Utils.LogWrapper.writeLog(mContext, TAG, "Reader ReStart Comp " + "\nDevice name = " + usbDeviceEntity.getDeviceName());
                            SharedPreferences prefs = getSharedPreferences( "Reader", Context.MODE_PRIVATE );
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("DevicePath", usbDeviceEntity.getDeviceName());
                            // commit() writes synchronously, which is fine on this background
                            // thread.
                            editor.commit();
                            mReader.CloseDevice();
                            mblReader = true;
                        } else {
                            Utils.LogWrapper.writeLog(mContext, TAG, "Reader Time out\nDevice name = " + usbDeviceEntity.getDeviceName());
                            // When the init times out, both devices are closed, not only the
                            // reader.
                            if( mPad != null ) mPad.CloseDevice();
                            if( mReader != null ) mReader.CloseDevice();
                        }
                    }
                } else {
                    // A failed connect records 2001 and still goes on to try the pad on this
                    // entry.
                    mRes = 2001;
                }
            }

            //서명패드
            if( mApp.mSignPadState.isSetFlag() ) {
                if( mPad.ConnectDevice( usbDeviceEntity.getDeviceName(), usbDeviceEntity.getLibName() +"_"+ usbDeviceEntity.getLibVersion()) ){
                    if( mPad.IsConnection() ){
                        if( PadInitSub() ) {
                            mApp.mSignPadState.setDevicePath(usbDeviceEntity.getDeviceName());
                            Utils.LogWrapper.writeLog(mContext, TAG, "Pad ReStart Comp " + "\nDevice name = " + usbDeviceEntity.getDeviceName());
                            SharedPreferences prefs = getSharedPreferences( "SignPad", Context.MODE_PRIVATE );
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("DevicePath", usbDeviceEntity.getDeviceName());
                            editor.commit();
                            mPad.CloseDevice();
                            mblPad = true;
                        } else {
                            Utils.LogWrapper.writeLog(mContext, TAG, "Pad Time out\nDevice SerialNo = " + usbDeviceEntity.getDeviceName());
                            if( mPad != null ) mPad.CloseDevice();
                            if( mReader != null ) mReader.CloseDevice();
                        }
                    }

                } else {
                    mRes = 2101;
                }
            }
        }

        public synchronized void deviceCheck(){
            // Devices are listed through mReader, or through mPad when only the sign pad is set;
            // with neither set there is nothing to check.
            if (mReader == null && mPad == null) return;
            // Every entry is tried even after a success. A later entry that also answers
            // overwrites the saved path, and a later failure does not reset the flags.
            for (UsbDeviceEntity usbDeviceEntity : (mReader != null ? mReader.SearchFnDeviceList() : mPad.SearchFnDeviceList())) {
                deviceConnectionCheck(usbDeviceEntity);
            }
        }

        /**
         * The flag is armed before the request is sent, so a fast response is never dropped. The
         * method returns true if any reader-state response arrives within 1000 ms. The response
         * bytes are only read and wiped, not parsed.
         */
        public boolean ReaderInitSub() {
            Log.e(TAG, "ReaderInitSub");
            boolean retVal = false;

            if( mReader==null || !mReader.IsConnection() ) {
                return retVal;
            }

            mWait.setTranFlag(1);
            mReader.SendDataDevice(mReader.requestReaderState("3"));

            mRes = mWait.execute(1000);
            if(mRes != GarveLiaCode.ERROR_SUCCESS) {
                Log.e(TAG, "Reader Init TimeOut!");
                return retVal;
            } else {
                retVal = true;
            }

            mResBuffLen = mWait.getResData(mResBuffer);
            Utils.clearMemory(mResBuffer, mResBuffLen);
            mResBuffLen = 0;
            return retVal;
        }

        /**
         * This follows the same pattern as ReaderInitSub, using flag 25 and the pad initialization
         * command; on a timeout mRes holds the code from execute.
         */
        public boolean PadInitSub() {
            Log.e(TAG, "PadInitSub");
            boolean retval = false;

            if(mPad == null) {
                return retval;
            }

            if(!mPad.IsConnection()) {
                return retval;
            }

            mWait.setTranFlag(25);
            mPad.SendDataDevice(mPad.PadInitialization());
            mRes = mWait.execute(1000);
            if(mRes != GarveLiaCode.ERROR_SUCCESS) {
                Log.e(TAG, "Pad Init TimeOut");
                return retval;
            } else {
                retval = true;
            }

            mResBuffLen = mWait.getResData(mResBuffer);
            Utils.clearMemory(mResBuffer, mResBuffLen);
            mResBuffLen = 0;
            return retval;
        }
    }
}
