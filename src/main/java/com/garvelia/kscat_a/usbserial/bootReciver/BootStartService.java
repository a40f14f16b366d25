/*
 * Runs after boot to find out which attached USB device answers as the card reader and which as
 * the sign pad, and saves each match's device path. onCreate starts DeviceRecvThread, whose
 * Handler receives device replies, and builds Reader and Signpad objects on that handler for the
 * types enabled in StateSetting. DeviceCheckThread then tries every device: it connects, sends an
 * init request and blocks in Wait.execute for up to one second. When a reply's command byte
 * matches the pending transaction flag, commandIDProc calls Wait.setNotifyResData, which wakes the
 * waiter. After every device has been tried, finishApp releases any waiter, drops the device
 * objects, interrupts both threads and stops the service.
 */
package com.garvelia.kscat_a.usbserial.bootReciver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.garvelia.kscat_a.common.GarveLiaCode;
import com.garvelia.kscat_a.common.StateSetting;
import com.garvelia.kscat_a.common.Utils;
import com.garvelia.kscat_a.reader.Reader;
import com.garvelia.kscat_a.signpad.Signpad;

import java.util.Arrays;
import java.util.HashMap;

public class BootStartService extends Service {
    final String TAG = "BootStartService";
    private StateSetting mApp;
    Context mContext;
    Reader mReader = null;
    Signpad mPad = null;
    private DeviceRecvThread mDeviceRecvThread = null;
    private Thread mDeviceThread = null;
    /**
     * Static and shared by the handler and the checking thread; finishApp sets it to null, which
     * is why callers test it for null.
     */
    static Wait mWait;

    /**
     * Holds the last outcome, either from Wait.execute or an error code set by the handler.
     */
    int mRes = GarveLiaCode.ERROR_SUCCESS;
    private byte[] mResBuffer;
    private int mResBuffLen = 0;
    int mDeviceKind = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        mApp =(StateSetting) getApplication();
        mWait = new Wait();
        mContext = getApplication();
        mResBuffer = new byte[1024];
        Utils.LogWrapper.writeLog(this, TAG,"BootStartService Start");
        Toast.makeText(this, "리부팅 완료_KSCAT, 서비스 시작", Toast.LENGTH_LONG).show();

        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        // With no devices neither thread starts, so finishApp and stopSelf are not reached from
        // this path.
        if(deviceList.isEmpty()){
            Utils.LogWrapper.writeLog(mContext, TAG,"Device List is Empty");
        } else {
            Utils.LogWrapper.writeLog(mContext, TAG,"start device check");
            deviceCheckThreadStart();
        }
    }

    public void deviceCheckThreadStart() {
        // The receive thread must exist first because Reader and Signpad are built on its handler.
        startDeviceRecvThread();
        Runnable deviceCheckThread = new DeviceCheckThread();
        mDeviceThread = new Thread(deviceCheckThread);
        mDeviceThread.start();
    }

    private void startDeviceRecvThread() {
        mDeviceRecvThread = new DeviceRecvThread();
        mDeviceRecvThread.setDaemon(true);
        mDeviceRecvThread.start();

        // Polls every 10 ms until run() has assigned the handler, since Reader and Signpad need
        // it.
        while(mDeviceRecvThread.mDeviceRecvHandler == null) {
            try {
                Thread.sleep(10);
            } catch(InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Only enabled device types get an object; deviceConnectionCheck tests the same flags
        // before touching mReader or mPad.
        if(mApp.mReaderState.isSetFlag()) {
            mReader = new Reader(this, mDeviceRecvThread.mDeviceRecvHandler, "U");
        }

        if(mApp.mSignPadState.isSetFlag()) {
            mPad = new Signpad(this, mDeviceRecvThread.mDeviceRecvHandler, "U");
        }
    }

    private class DeviceRecvThread extends Thread {
        Handler mDeviceRecvHandler;

        public void run() {
            super.run();
            Looper.prepare();

              // The Handler is bound to the main looper, so handleMessage runs on the main thread;
              // the Looper prepared here only keeps this thread alive with an empty queue.
              mDeviceRecvHandler = new Handler(Looper.getMainLooper()) {
                  @Override
                  public void handleMessage(Message msg) {
                      super.handleMessage(msg);

              // what 200 is the reader and 300 the sign pad; a data reply has arg1 equal to what,
              // the command byte in obj and the bytes under "resData".
              switch(msg.what) {
                  // 리더기
                  case 200:
                      if(msg.arg1 == 200) {
                          byte cmd = (byte)msg.obj;
                          byte[] resData = msg.getData().getByteArray("resData");

                          // Replaces the bundle's "resData" entry with a zeroed array (zero, then
                          // 0xFF, then zero) so the message no longer holds the reply; the local
                          // resData still refers to the original bytes.
                          byte[] resetArray = new byte[resData.length];
                          Arrays.fill(resetArray, (byte) 0);
                          msg.getData().putByteArray("resData", resetArray);
                          Arrays.fill(resetArray, (byte) -1);
                          msg.getData().putByteArray("resData", resetArray);
                          Arrays.fill(resetArray, (byte) 0);
                          msg.getData().putByteArray("resData", resetArray);

                          // Replies are processed only while a request is pending, that is while
                          // Wait is not ready.
                          if(mWait != null && !mWait.getIsReady()) {
                              commandIDProc(cmd, resData);
                          }

                          Utils.clearMemory(resData, resData.length);
                      } else if(msg.arg1 == 198) {
                          Log.e(TAG, "리더기 포트 열기 실패");
                          mRes = 2001;
                      } else if(msg.arg1 == 196) {
                          Log.e(TAG, "리더기 연결 끊어짐");
                          mRes = 2099;
                      } else if(msg.arg1 == 197) {
                          Log.e(TAG, "Data parsing error");
                          mRes = 2006;
                      }
                      break;
                  case 300:
                      if (msg.arg1 == 300) {
                          byte cmd = (byte)msg.obj;
                          byte[] resData = msg.getData().getByteArray("resData");

                          byte[] resetArray = new byte[resData.length];
                          Arrays.fill(resetArray, (byte) 0);
                          msg.getData().putByteArray("resData", resetArray);
                          Arrays.fill(resetArray, (byte) -1);
                          msg.getData().putByteArray("resData", resetArray);
                          Arrays.fill(resetArray, (byte) 0);
                          msg.getData().putByteArray("resData", resetArray);

                          if(mWait != null && !mWait.getIsReady()) {
                              commandIDProc(cmd, resData);
                          }

                          Utils.clearMemory(resData, resData.length);
                      }
                      else if(msg.arg1 == 297) {
                          Log.e(TAG, "Data parsing error");
                          mRes = 2102;
                      }
                      break;
                  default:
                      break;
              }
                Utils.LogWrapper.writeLog(mContext, TAG, "Device handleMessage() end");

                  }
              };

            Looper.loop();
        }

        /**
         * A reply counts only when it matches the pending request: 0x06 with flag 25 for pad init,
         * 0xD0 with flag 1 for reader init; everything else is dropped.
         */
        public void commandIDProc(byte cmdID, byte[] resData) {
            Wait wait = mWait;
            if(wait == null) return;
            switch(cmdID) {
                case 0x06: //signpadCheck;
                    if(wait.getTranFlag() == 25) {
                        Log.e(TAG, "서명패드 초기화 성공");
                        Utils.LogWrapper.writeLog(mContext, TAG, "SignPad init Success");
                        wait.setNotifyResData(resData);
                    }
                    break;
                case (byte) 0xD0: //readerCheck;
                    if(wait.getTranFlag() == 1) {
                        Log.e(TAG, "리더기 초기화 성공");
                        Utils.LogWrapper.writeLog(mContext, TAG, "Reader init Success");
                        wait.setNotifyResData(resData);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    private class DeviceCheckThread implements Runnable {
        @Override
        public void run() {
            deviceCheck();
        }

        /**
         * Devices are tried one at a time, and finishApp runs after the last one whatever the
         * results.
         */
        public synchronized void deviceCheck() {
            UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            for (UsbDevice device : deviceList.values()) {
                Utils.LogWrapper.writeLog(mContext, TAG, "연결 시도 : " + device.getDeviceName());
                deviceConnectionCheck(device);
            }

            finishApp();
        }

        /**
         * Each device is tried as a reader and then as a sign pad; a device that answers init has
         * its path stored in app state and in the "Reader" or "SignPad" preferences under
         * "DevicePath", and it is closed afterwards in both outcomes.
         */
        public synchronized void deviceConnectionCheck(UsbDevice device) {
            if(mApp.mReaderState.isSetFlag()) {
                if(mReader.ConnectDevice(device.getDeviceName(), device.getProductName())) {
                    if(mReader.IsConnection()) {
                        if(ReaderInitSub()) {
                            Utils.LogWrapper.writeLog(mContext, TAG, "set Reader device");
                            mApp.mReaderState.setDevicePath(device.getDeviceName());

                            SharedPreferences readerPrefs = getSharedPreferences("Reader", Context.MODE_PRIVATE);
                            SharedPreferences.Editor readerEditor = readerPrefs.edit();
                            readerEditor.putString("DevicePath", device.getDeviceName());
                            // commit writes synchronously, which blocks only this background
                            // thread.
                            readerEditor.commit();

                            mReader.CloseDevice();
                        } else {
                            mReader.CloseDevice();
                        }
                    }
                }
            }

            if(mApp.mSignPadState.isSetFlag()) {
                if(mPad.ConnectDevice(device.getDeviceName(), device.getProductName())) {
                    if(mPad.IsConnection()) {
                        if(PadInitSub()) {
                            Utils.LogWrapper.writeLog(mContext, TAG, "set SignPad device");
                            mApp.mSignPadState.setDevicePath(device.getDeviceName());

                            SharedPreferences signpad = getSharedPreferences("SignPad", Context.MODE_PRIVATE);
                            SharedPreferences.Editor signpadEditor = signpad.edit();
                            signpadEditor.putString("DevicePath", device.getDeviceName());
                            signpadEditor.commit();

                            mPad.CloseDevice();
                        } else {
                            mPad.CloseDevice();
                        }
                    }
                }
            }
        }

        /**
         * Returns true only when the reader answers the state request within 1000 ms; the reply
         * content is not used.
         */
        public boolean ReaderInitSub() {
            Log.e(TAG, "ReaderInitSub");
            if(mReader == null) {
                return false;
            }
            if(!mReader.IsConnection()) return false;

            // The flag is set before sending because setTranFlag clears readiness and the buffer,
            // so a fast reply is matched and no stale reply is left.
            mWait.setTranFlag(1);
            mReader.SendDataDevice(mReader.requestReaderState("3"));
            mRes = mWait.execute(1000);
            if(mRes != GarveLiaCode.ERROR_SUCCESS) {
                Log.e(TAG, "Reader Init TimeOut!");
                return false;
            }

            // The reply is copied out and then wiped; only its arrival matters.
            mResBuffLen = mWait.getResData(mResBuffer);
            Utils.clearMemory(mResBuffer, mResBuffLen);
            mResBuffLen = 0;

            return true;
        }

        /**
         * Same handshake as ReaderInitSub, but with flag 25 and the pad initialization command.
         */
        public boolean PadInitSub() {
            Log.e(TAG, "PadInitSub");
            if(mPad == null) {
                return false;
            }
            if(!mPad.IsConnection()) return false;

            mWait.setTranFlag(25);
            mPad.SendDataDevice(mPad.PadInitialization());
            mRes = mWait.execute(1000);
            if(mRes != GarveLiaCode.ERROR_SUCCESS) {
                Log.e(TAG, "Pad Init TimeOut");
                return false;
            }

            mResBuffLen = mWait.getResData(mResBuffer);
            Utils.clearMemory(mResBuffer, mResBuffLen);
            mResBuffLen = 0;

            return true;
        }
    }

    /**
     * setNotify wakes any execute still blocked before mWait is dropped, so a waiter returns
     * ERROR_SUCCESS instead of hanging; stopSelf then ends the service.
     */
    public void finishApp() {
        if(mWait != null && !mWait.getIsReady()) {
            mWait.setNotify();
            mWait = null;
        }

        if(mReader != null) {
            mReader = null;
        }

        if(mPad != null) {
            mPad = null;
        }

        if(mDeviceThread != null) {
            mDeviceThread.interrupt();
        }

        if(mDeviceRecvThread != null) {
            mDeviceRecvThread.interrupt();
        }

        mDeviceThread = null;
        mDeviceRecvThread = null;

        stopSelf();
    }

    /**
     * A monitor-based rendezvous between one waiting thread and the reply handler, where mIsReady
     * false means a request is pending.
     */
    public class Wait {
        private byte[] mResData = new byte[1024*4];
        private int mResLen;
        private long mTimeOut = 0;
        private boolean mIsReady = false;
        private int mTranFlag = 0;
        private String mStrResData = "";

        public Wait() {
            ClearBuff();
        }

        public synchronized void ClearBuff() {
            Utils.clearMemory(mResData,mResData.length);
            mResLen = 0;
        }

        public synchronized boolean getIsReady() {
            return mIsReady;
        }

        public synchronized void setIsReady(boolean flag) {
            mIsReady = flag;
        }

        public synchronized void setTranFlag(int flag) {
            setIsReady(false);
            // Clearing here discards any reply stored before this request went out.
            ClearBuff();
            mTranFlag = flag;
        }

        public synchronized int getTranFlag() {
            return mTranFlag;
        }

        /**
         * Returns the number of bytes copied into data and clears the buffer, or 0 when no reply
         * is stored; data must hold mResLen bytes.
         */
        public synchronized int getResData(byte[] data) {
            Utils.LogWrapper.writeLog(mContext, TAG, "getResData");
            int ret = mResLen;

            if(ret > 0) {
                System.arraycopy(mResData, 0, data, 0, ret);
                ClearBuff();
            }else{
                ret = 0;
            }

            return ret;
        }

        /**
         * Resetting mTranFlag to 0 makes commandIDProc ignore any later duplicate reply to the
         * same request.
         */
        public synchronized void setNotifyResData(byte[] data) {
            Utils.LogWrapper.writeLog(mContext, TAG, "setNotifyResData");
            setIsReady(true);
            mResLen = data.length;
            System.arraycopy(data, 0, mResData, 0, mResLen);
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

        public synchronized void setNotifyResData(String data) {
            Utils.LogWrapper.writeLog(mContext, TAG, "setNotifyResData");
            setIsReady(true);
            mStrResData = data;
            mTranFlag = 0;
            notifyAll();
        }

        /**
         * A timeOut of 0 waits without limit; otherwise the remaining time is recomputed after
         * each wake, so a 1000 ms call woken without a reply at 300 ms waits another 700 ms. It
         * returns 1004 on timeout and 1000 on interrupt.
         */
        public synchronized int execute(long timeOut) {
            Utils.LogWrapper.writeLog(mContext, TAG, "wait execute " + timeOut);
            long startTime = System.currentTimeMillis();
            mTimeOut = timeOut;
            while(!getIsReady()) {
                try {
                    if(mTimeOut == 0) wait();
                    else {
                        long time = (System.currentTimeMillis() - startTime);
                        long remain = mTimeOut - time;
                        if(remain <= 0) return 1004;
                        wait(remain);
                    }
                } catch(InterruptedException e) {
                    e.printStackTrace();
                    return 1000;
                }
            }

            return GarveLiaCode.ERROR_SUCCESS;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.LogWrapper.writeLog(mContext, TAG, "Service Finish");
    }
}
