/*
 * Looks for an enabled card reader and sign pad over USB, re-initialises each one, and then
 * finishes with a result packet that says whether every enabled device came back. onCreate starts
 * a looper thread that receives device packets. Once that thread's handler exists, Reader and
 * Signpad objects are built around it. A separate check thread then walks the permitted USB
 * devices and sends each enabled device an init command. It blocks on the shared Wait until the
 * handler thread passes over the matching reply or one second passes, and for each device that
 * succeeds it saves the serial number or name as the device path. finishApp builds the result,
 * wakes any thread still waiting, closes the devices and stops both threads.
 */
package com.garvelia.kscat_a.usbserial;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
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

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class USBConnectActivity extends AppCompatActivity {
    // 로그에 사용할 TAG
    final static String TAG = "USBConnectActivity";

    // 장치 연결 확인 스레드
    private Thread mDeviceThread = null;
    // 기기 연결 시 패킷 정보를 수신하기 위한 스레드
    private DeviceRecvThread mDeviceRecvThread = null;
    // USB Device Manager
    private UsbManager mUsbManager;
    // USB Device
    private UsbDevice mDevice = null;
    // 업체앱 Application
    private StateSetting mApp;
    Context mContext;

    /**
     * Last result or error code, written by both the receive handler and the check thread, e.g.
     * 2001 when the reader port fails to open or 1004 when a wait times out.
     */
    int mRes = GarveLiaCode.ERROR_SUCCESS;
    /**
     * Scratch buffer that the init routines copy the Wait reply into and then wipe; it is 1024
     * bytes while Wait keeps up to 4096.
     */
    private byte[] mResBuffer;
    private int mResBuffLen = 0;
    // 기기 응답 Wait Sync
    static Wait mWait;
    // 재연결 성공 여부
    boolean mblReader = false;
    /**
     * mblReader and mblPad are set only after a device passes init and its path is saved; nothing
     * here resets them, so one success among several USB devices is enough.
     */
    boolean mblPad = false;

    /**
     * Created in startDeviceRecvThread only when the matching device is enabled, so either may
     * stay null.
     */
    private Signpad mPad;
    private Reader mReader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApp = (StateSetting)getApplication();
        // mWait is static, so the receive handler and the check thread reach the same instance.
        mWait = new Wait();
        mContext = this;
        mResBuffer = new byte[1024];

        // USB Manager 생성
        mUsbManager = (UsbManager)getSystemService(Context.USB_SERVICE);

        //connect된 device(들) 가져오기
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();

        Utils.LogWrapper.writeLog(mContext, TAG, "Start Usb ReConnection");

        // With no USB devices nothing can reconnect, so finishApp runs at once with no threads
        // started and reports the negative result.
        if(deviceList.isEmpty()) {
            Utils.LogWrapper.writeLog(mContext, TAG, "Device List is Empty");
            finishApp();
        } else {
            deviceCheckThreadStart();
        }
    }

    // 현재 연결된 장치의 갯수 반환
    public int getConnectedDeviceCount() {
        // Counts enabled device kinds, not live connections: the reader, sign pad and CAT flags
        // each add one, giving 0 to 3.
        int connectDeviceCount = 0;
        if(mApp.mReaderState.isSetFlag() == true)
            connectDeviceCount += 1;
        if(mApp.mSignPadState.isSetFlag() == true)
            connectDeviceCount += 1;
        if(mApp.mCATState.isSetFlag() == true)
            connectDeviceCount += 1;

        return connectDeviceCount;
    }

    public byte[] setTelegram(boolean reboot) {
        // The body is "UC", one flag byte ("O" when reboot is true, "X" otherwise) and three
        // spaces, so six bytes such as UCO plus three spaces before
        // Utils.recreatePacketBySubFormat reformats it.
        byte[] strCmd = "UC".getBytes();
        byte[] responseCode;
        if(reboot) {
            responseCode = "O".getBytes();
            strCmd = Utils.insertBytes(strCmd, strCmd.length, responseCode);
            responseCode = "   ".getBytes();
            strCmd = Utils.insertBytes(strCmd, strCmd.length, responseCode);
            strCmd = Utils.recreatePacketBySubFormat(strCmd);

        } else {
            responseCode = "X".getBytes();
            strCmd = Utils.insertBytes(strCmd, strCmd.length, responseCode);
            responseCode = "   ".getBytes();
            strCmd = Utils.insertBytes(strCmd, strCmd.length, responseCode);
            strCmd = Utils.recreatePacketBySubFormat(strCmd);
        }

        return strCmd;
    }

    // 연결 종료 처리 함수
    public void finishApp() {
        boolean rebootCondition = false;

        // 설정된 장치가 모두 재연결되었는지 확인
        if(mApp.mReaderState.isSetFlag() && !mApp.mSignPadState.isSetFlag() && mblReader){
            rebootCondition = true;
            Utils.LogWrapper.writeLog(mContext, TAG, "One Device ReConnect Req");
        } else if(!mApp.mReaderState.isSetFlag() && mApp.mSignPadState.isSetFlag() && mblPad) {
            rebootCondition = true;
            Utils.LogWrapper.writeLog(mContext, TAG, "One Device ReConnect Req");
        } else if(mApp.mReaderState.isSetFlag() && mblReader && mApp.mSignPadState.isSetFlag() && mblPad){
            rebootCondition = true;
            Utils.LogWrapper.writeLog(mContext, TAG, "Two Device ReConnect Req");
        }


        Utils.LogWrapper.writeLog(mContext, TAG, "UC finish return value : " + String.valueOf(rebootCondition));

        // The packet goes back to the caller as the "resultByte" extra under result code 30.
        byte[] senddata = setTelegram(rebootCondition);

        Intent mIntent = new Intent();
        mIntent.putExtra("resultByte",senddata);
        setResult(30, mIntent);

        // A thread still blocked in execute is woken before mWait is cleared. With mWait null, the
        // handler stops parsing later packets and commandIDProc returns at once. If a reply had
        // already arrived, the instance is kept.
        if(mWait != null) {
            if(!mWait.getIsReady()) {
                mWait.setNotify();
                mWait = null;
            }
        }

        // Each handle is nulled after closing, so a repeated call skips it.
        if(mReader != null) {
            mReader.CloseDevice();
            mReader = null;
        }

        if(mPad != null) {
            mPad.CloseDevice();
            mPad = null;
        }

        // 스레드도 중지되도록
        if(mDeviceThread != null)
            mDeviceThread.interrupt();

        if(mDeviceRecvThread != null) {
            // Looper.loop does not end on interrupt, so the looper is quit first; quitSafely still
            // delivers messages that are already due.
            mDeviceRecvThread.mDeviceRecvHandler.getLooper().quitSafely();
            mDeviceRecvThread.interrupt();
        }

        mDeviceThread = null;
        mDeviceRecvThread = null;

        finish();
    }

    // 장치 연결 문자열 확인을 위해 Thread 시작
    public void deviceCheckThreadStart() {
        // Device 데이터 수신 스레드 시작
        startDeviceRecvThread();

        // The receive thread is started first because Reader and Signpad need its handler, and the
        // check thread uses them as soon as it runs.
        DeviceCheckThread mThread = new DeviceCheckThread();
        mDeviceThread = new Thread(mThread);
        mDeviceThread.start();
    }

    // 장치 연결문자열 확인 Thread
    private class DeviceCheckThread implements Runnable {
        @Override
        public void run() {
            // One pass over the USB devices is made and finishApp always follows, so the activity
            // ends whether or not any device reconnected.
            deviceCheck();
            finishApp();
        }

        // 장치에 연결 후 초기화하여 장치 경로 저장
        public synchronized void deviceConnectionCheck(UsbDevice device) {
            // 장치의 SerialNo가 없으면 장치 이름을 사용한다.
            String deviceSerialNo;
            if(device.getSerialNumber() == null) {
                deviceSerialNo = device.getDeviceName();
            } else {
                deviceSerialNo = device.getSerialNumber();
            }

            // The reader is tried on every permitted device, and the pad is then tried on the same
            // device; whether a device counts depends only on its init reply arriving within one
            // second.
            if(mApp.mReaderState.isSetFlag()){
                // A failed ConnectDevice only records 2001 in mRes, and deviceCheck goes on to the
                // next device.
                if(mReader.ConnectDevice(deviceSerialNo, device.getProductName()) == true){
                    if(mReader.IsConnection() == true){
                        // On init timeout both handles are closed, so the next device starts from
                        // a closed state.
                        if(!ReaderInitSub()){
                            Utils.LogWrapper.writeLog(mContext, TAG, "Reader Time out\nDevice name = " + deviceSerialNo);
                            if(mPad != null)
                                mPad.CloseDevice();
                            if(mReader != null)
                                mReader.CloseDevice();
                        } else {
                            mApp.mReaderState.setDevicePath(deviceSerialNo);
                            Utils.LogWrapper.writeLog(mContext, TAG, "Reader ReStart Comp \nDevice name = " + deviceSerialNo);
                            // commit writes synchronously, so the saved path is stored before the
                            // device is closed and finishApp reports.
                            SharedPreferences.Editor editor = getSharedPreferences("Reader", MODE_PRIVATE).edit();
                            editor.putString("DevicePath", deviceSerialNo);
                            editor.commit();
                            mReader.CloseDevice();
                            mblReader = true;
                        }

                    }
                } else {
                    mRes = 2001;
                }
            }

            // Mirrors the reader branch, using mRes 2101 and the "SignPad" preferences.
            if(mApp.mSignPadState.isSetFlag()){
                if(mPad.ConnectDevice(deviceSerialNo, device.getProductName()) == true){
                    if(mPad.IsConnection() == true){
                        if(!PadInitSub()){
                            Utils.LogWrapper.writeLog(mContext, TAG, "Pad Time out\nDevice SerialNo = " + deviceSerialNo);
                            if(mPad != null)
                                mPad.CloseDevice();
                            if(mReader != null)
                                mReader.CloseDevice();
                        } else  {
                            mApp.mSignPadState.setDevicePath(deviceSerialNo);
                            Utils.LogWrapper.writeLog(mContext, TAG, "Pad ReStart Comp \nDevice name = " + deviceSerialNo);
                            SharedPreferences.Editor editor = getSharedPreferences("SignPad", MODE_PRIVATE).edit();
                            editor.putString("DevicePath", deviceSerialNo);
                            editor.commit();
                            mPad.CloseDevice();
                            mblPad = true;
                        }
                    }
                } else {
                    mRes = 2101;
                }
            }
        }

        // USB 장치 리스트 확인
        public synchronized void deviceCheck() {

            HashMap<String, UsbDevice> deviceList;

            // The list is read again here rather than reused from onCreate, so devices attached
            // since then are included.
            deviceList = mUsbManager.getDeviceList();
            Iterator<UsbDevice> iterator = deviceList.values().iterator();
            UsbDevice device;

            while(iterator.hasNext()) {
                // device 에 권한이 있는지 확인
                device = iterator.next();
                // Devices without permission are skipped and no permission is requested; an
                // exception from one device is printed and the loop moves to the next.
                if(mUsbManager.hasPermission(device)) {
                    try{
                        // device 연결 확인
                        deviceConnectionCheck(device);

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }

        public boolean ReaderInitSub(){
            Log.e(TAG, "ReaderInitSub");

            if(mReader == null)
                return false;

            if(mReader.IsConnection() == false)
                return false;

            // Flag 1 is set before sending, so commandIDProc accepts a 0xD0 reply for this
            // command.
            mWait.setTranFlag(1);
            mReader.SendDataDevice(mReader.requestReaderState("3"));

            // Blocks up to 1000 ms; mRes gets 1004 on timeout, or 1000 if this thread is
            // interrupted, e.g. by finishApp.
            mRes = mWait.execute(1000);

            if (mRes != GarveLiaCode.ERROR_SUCCESS) {
                Log.e(TAG, "Reader Init TimeOut!");
                return false;
            }

            // Only the arrival of the reply matters: it is copied out and wiped without being
            // inspected.
            mResBuffLen = mWait.getResData(mResBuffer);

            Utils.clearMemory(mResBuffer, mResBuffLen);
            mResBuffLen = 0;

            return true;
        }

        public boolean PadInitSub(){
            Log.e(TAG, "PadInitSub");

            if(mPad == null)
                return false;

            if(mPad.IsConnection() == false)
                return false;

            // Flag 25 pairs with sign pad reply id 0x06 in commandIDProc.
            mWait.setTranFlag(25);
            mPad.SendDataDevice(mPad.PadInitialization());

            // 장치에 송신 후 응답이 오면 체크
            mRes = mWait.execute(1000);

            // Time Out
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

    // device 수신 시작
    private void startDeviceRecvThread() {
        // USB 장치로 데이터 수신을 하기위한 스레드 시작
        mDeviceRecvThread = new DeviceRecvThread();
        // Daemon, so this thread alone does not block JVM exit if its looper is never quit.
        mDeviceRecvThread.setDaemon(true);
        mDeviceRecvThread.start();

        // 데이터 수신을 위한 Handler 세팅 시까지 대기
        while(mDeviceRecvThread.mDeviceRecvHandler == null){
            try {
                // Polls every 10 ms because the handler is assigned inside run() on the new
                // thread; an interrupt is printed and polling continues.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Reader and Signpad get the receive handler, so their packets arrive as messages on that
        // thread.
        if(mApp.mReaderState.isSetFlag())
            mReader = new Reader(this, mDeviceRecvThread.mDeviceRecvHandler, mApp.mReaderState.getConnType());
        if(mApp.mSignPadState.isSetFlag())
            mPad = new Signpad(this, mDeviceRecvThread.mDeviceRecvHandler, mApp.mSignPadState.getConnType());
    }

    // device recv Thread
    private class DeviceRecvThread extends Thread
    {
        /**
         * Assigned on the receive thread after Looper.prepare; startDeviceRecvThread polls until
         * it is non-null.
         */
        Handler mDeviceRecvHandler;
        public void run()
        {
            // 이 스레드용 Looper 생성
            Looper.prepare();

            // 데이터 수신 처리 핸들러
            mDeviceRecvHandler = new Handler(Looper.myLooper()){
                public void handleMessage(Message msg)
                {
                    // Reader의 처리
                    if(msg.what == 200)
                    {
                        // 데이터 수신이 정상이면 arg1 == 200 값으로 넘어온다.
                        if(msg.arg1 == 200)
                        {
                            // For a good packet, obj carries the command id and the bundle's
                            // resData carries the payload.
                            byte id = (byte)msg.obj;
                            byte[] recvData = msg.getData().getByteArray("resData");

                            // 수신된 데이터 null값 처리
                            byte[] resetArray = new byte[recvData.length];
                            // The bundle entry is replaced by a new array of the same length that
                            // ends zero-filled, so the message no longer references the received
                            // bytes; recvData still holds them for parsing.
                            Arrays.fill(resetArray,(byte)0x00);
                            msg.getData().putByteArray("resData", resetArray);

                            Arrays.fill(resetArray,(byte)0xFF);
                            msg.getData().putByteArray("resData", resetArray);

                            Arrays.fill(resetArray,(byte)0x00);
                            msg.getData().putByteArray("resData", resetArray);

                            // Wait객체가 null인지 확인
                            if(mWait != null)
                            {
                                // ready 상태로 들어오면 파싱자체를 안하도록함.
                                if(!mWait.getIsReady()) {
                                    // Parsed only while a wait is pending; once a reply has been
                                    // delivered or finishApp has released the wait, further
                                    // packets are dropped.
                                    commandIDProc(id, recvData);
                                }
                            }

                            // 배열의 정보를 제거
                            Utils.clearMemory(recvData, recvData.length);

                        }
                        else if(msg.arg1 == 198)
                        {
                            // Port-open failure, disconnect and parse errors only set mRes (2001,
                            // 2099, 2006); they do not wake the waiting thread, which runs on to
                            // its timeout.
                            Log.e(TAG, "리더기 포트 열기 실패");
                            mRes = 2001;
                        }
                        else if(msg.arg1 == 196)
                        {
                            Log.e(TAG, "리더기 연결 끊어짐");
                            mRes = 2099;
                        }
                        else if(msg.arg1 == 197)
                        {
                            Log.e(TAG,"Data parsing error");
                            mRes = 2006;
                        }
                    }
                    // signpad 처리
                    else if(msg.what == 300)
                    {
                        // Sign pad messages use what 300: arg1 300 is good data and 297 is a parse
                        // error that sets 2102; other arg1 values are ignored.
                        int arg1 = msg.arg1;
                        if(arg1 == 300)
                        {
                            byte id = (byte)msg.obj;
                            byte[] recvData = msg.getData().getByteArray("resData");

                            // 수신된 데이터 null값 처리
                            byte[] resetArray = new byte[recvData.length];
                            Arrays.fill(resetArray,(byte)0x00);
                            msg.getData().putByteArray("resData", resetArray);

                            Arrays.fill(resetArray,(byte)0xFF);
                            msg.getData().putByteArray("resData", resetArray);

                            Arrays.fill(resetArray,(byte)0x00);
                            msg.getData().putByteArray("resData", resetArray);

                            // Wait객체가 null인지 확인
                            if(mWait != null){
                                if(!mWait.getIsReady()) {
                                    commandIDProc(id, recvData);
                                }
                            }

                            // 배열의 정보를 제거
                            Utils.clearMemory(recvData, recvData.length);
                        }
                        else if(arg1 == 297)
                        {
                            Log.e(TAG,"Data parsing error");
                            mRes = 2102;
                        }
                    }
                    // Logged for every message, including ones with ignored codes.
                    Utils.LogWrapper.writeLog(mContext, TAG, "Device handleMessage() end");
                }
            };
            // Blocks here handling messages until finishApp quits the looper.
            Looper.loop();
        }
    }

    public class Wait {
        /**
         * Holds the latest reply; setNotifyResData copies into it, so callers may wipe their own
         * array afterwards.
         */
        private byte[] mResData = new byte[4096];
        private int mResLen;
        private long mTimeOut = 0;
        private boolean mIsReady = false;
        /**
         * Which reply is awaited: 1 for the reader, 25 for the sign pad, 0 for none; it is reset
         * to 0 once a waiter is released.
         */
        private int mTranFlag = 0;
        /**
         * Filled only by the String overload of setNotifyResData, which leaves the byte buffer
         * untouched.
         */
        private String mStrResData = "";

        public Wait()
        {
            ClearBuff();
        }

        public synchronized void ClearBuff()
        {
            Utils.clearMemory(mResData, mResData.length);
            mResLen = 0;
        }

        public synchronized boolean getIsReady()
        {
            return mIsReady;
        }

        public synchronized void setIsReady(boolean isReady)
        {
            mIsReady = isReady;
        }

        public synchronized void setTranFlag(int tranFlag)
        {
            // Clearing ready here is what lets execute block again; otherwise ready left true by
            // the previous reply would make execute return at once.
            setIsReady(false);
            ClearBuff();
            mTranFlag = tranFlag;
        }

        public synchronized int getTranFlag()
        {
            return mTranFlag;
        }

        public synchronized int getResData(byte[] resData)
        {
            // resData must hold at least mResLen bytes or arraycopy throws. The buffer is cleared
            // after copying, so a second call returns 0.
            int resDataLen;
            Utils.LogWrapper.writeLog(mContext, TAG, "getResData");
            if(mResLen > 0)
            {
                resDataLen = mResLen;
                System.arraycopy(mResData, 0, resData, 0, mResLen);
                ClearBuff();
            }
            else
            {
                resDataLen = 0;
            }
            return resDataLen;
        }

        // device 에서 응답이 오면 Data를 저장
        public synchronized void setNotifyResData(byte[] resData)
        {
            Utils.LogWrapper.writeLog(mContext, TAG, "setNotifyResData");
            setIsReady(true);
            // The reply must fit the 4096-byte buffer. Setting mTranFlag to 0 makes commandIDProc
            // ignore a repeat of the same id.
            mResLen = resData.length;
            System.arraycopy(resData, 0, mResData, 0, mResLen);
            mTranFlag = 0;
            notifyAll();
        }

        // 데이터 없이 대기 해제
        public synchronized void setNotify()
        {
            Utils.LogWrapper.writeLog(mContext, TAG, "setNotify");
            // Releases execute with success; a following getResData returns 0 because setTranFlag
            // emptied the buffer.
            setIsReady(true);
            mTranFlag = 0;
            notifyAll();
        }

        public synchronized String getResDataString()
        {
            return mStrResData;
        }

        public synchronized void setNotifyResData(String strResData)
        {
            Utils.LogWrapper.writeLog(mContext, TAG, "setNotifyResData");
            setIsReady(true);
            mStrResData = strResData;
            mTranFlag = 0;
            notifyAll();
        }

        public synchronized int execute(long timeout)
        {
            int retVal = GarveLiaCode.ERROR_SUCCESS;
            Utils.LogWrapper.writeLog(mContext, TAG, "wait execute " + timeout);
            // 시작시간 지정
            long startTime = System.currentTimeMillis();
            long lTimeOutSetValue = 0;

            // setTranFlag cleared ready and emptied the buffer before the command went out, so a
            // reply from an earlier command cannot end this wait, and a quick reply is kept.
            mTimeOut = timeout;
            while(getIsReady() == false)
            {
                try
                {
                    // TimeOut이 0일 경우를 처리
                    if(timeout == 0) {
                        // Timeout 0 means no limit: only a notify or an interrupt ends the wait.
                        wait();
                    } else {
                        // 사용자 설정 TimeOut 값이 0이 아닌 경우
                        long lexecuteTime = System.currentTimeMillis() - startTime;
                        // wait() can return early, so the remaining time is recomputed on each
                        // pass: with timeout 1000 and 400 ms gone it waits 600 more, and at zero
                        // or below it returns 1004.
                        lTimeOutSetValue = timeout - lexecuteTime;

                        if(lTimeOutSetValue <= 0) {
                            retVal = 1004;
                            break;
                        } else {
                            wait(lTimeOutSetValue);
                        }
                    }
                }
                catch(InterruptedException ex)
                {
                    ex.printStackTrace();
                    // An interrupt, such as the one finishApp sends to the check thread, ends the
                    // wait with 1000.
                    retVal = 1000;
                    break;
                }
            }
            return retVal;
        }
    }

    // 장치 데이터 수신 명령을 처리하고 결과를 가져온다.
    public void commandIDProc(byte id, byte[] resData)
    {
        // Read once into a local because finishApp can null mWait from another thread between the
        // check and its use.
        Wait wait = mWait;
        if(wait == null) return;
        switch(id)
        {
            // 리더기 처리
            case (byte)0xD0: // 리더기
                // 0xD0 is cast because it is outside the signed byte range; the reply counts only
                // while the reader init (flag 1) is pending.
                if(wait.getTranFlag() == 1) {
                    Log.e(TAG, "리더기 초기화 성공");
                    wait.setNotifyResData(resData);
                }
                break;
            // 서명패드 처리
            case 0x06:
                // Ids other than these two, or a matching id with the wrong flag, are dropped.
                if(wait.getTranFlag() == 25) {
                    Log.e(TAG, "서명패드 초기화 성공");
                    wait.setNotifyResData(resData);
                }
                break;
        }
    }
}
