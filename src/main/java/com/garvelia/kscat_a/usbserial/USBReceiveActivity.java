package com.garvelia.kscat_a.usbserial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.UserManager;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garvelia.kscat_a.common.GarveLiaCode;
import com.garvelia.kscat_a.common.StateSetting;
import com.garvelia.kscat_a.common.Utils;
import com.garvelia.kscat_a.reader.Reader;
import com.garvelia.kscat_a.signpad.Signpad;

import java.util.Arrays;

/**
 * USBReceiveActivity 클래스는 USB 장치의 연결 및 처리 로직을 관리하는 역할을 합니다.
 * 이 클래스는 기기의 USB 연결 상태를 감지하고 관련 동작을 처리하는 데 사용됩니다.
 */
public class USBReceiveActivity extends AppCompatActivity {
    public static final String TAG = "USBReceiveActivity";  // 로그 태그 정의
    AppCompatActivity mActivty;  // 액티비티 인스턴스

    Context mContext;  // 컨텍스트 인스턴스

    UsbManager usbManager;  // USB 매니저
    public static final String ACTION_USB_DEVICE_ATTACHED = "com.example.ACTION_USB_DEVICE_ATTACHED";  // USB 장치 연결 액션

    private Thread mDeviceThread = null;  // 장치 관리 스레드
    private UsbDevice mDevice = null;  // 연결된 USB 장치 정보

    static Wait mWait;  // 대기 객체

    private Reader mReader;  // 장치 읽기 객체
    private Signpad mPad;  // 서명 패드 객체
    private StateSetting mApp;  // 앱 설정 객체

    private byte[] mResBuffer;  // 응답 버퍼
    private int mResBuffLen = 0;  // 응답 버퍼 길이
    int mRes = GarveLiaCode.ERROR_SUCCESS;  // 처리 결과 코드

    public USBReceiveActivity() {
        super();
    }

    private DeviceRecvThread mDeviceRecvThread = null;  // 장치 수신 스레드

    /**
     * 이 메서드는 액티비티가 처음 생성될 때 호출됩니다.
     * USB 장치와의 연결 설정 등 초기화가 이루어집니다.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 예기치 않은 예외 발생 시 이를 처리하기 위한 핸들러 설정
        Thread.setDefaultUncaughtExceptionHandler(new ThreadExceptionHandler());

        mApp = (StateSetting) getApplication();  // 앱 설정 불러오기
        mActivty = this;  // 현재 액티비티 인스턴스 설정
        mContext = this;  // 현재 컨텍스트 설정

        mWait = new Wait();  // 대기 객체 초기화

        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);  // USB 매니저 초기화

        mResBuffer = new byte[1024];  // 응답 버퍼 초기화
    }

    /**
     * ThreadExceptionHandler 클래스는 UncaughtExceptionHandler 인터페이스를 구현하여
     * 스레드에서 발생하는 예외를 처리하는 데 사용됩니다.
     */
    // 클래스가 처음 로드될 때 등록되어 있던 기본 핸들러 (다시 시작해도 이전 핸들러로 이어지지 않게 한 번만 구한다)
    private static final Thread.UncaughtExceptionHandler sDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    class ThreadExceptionHandler implements Thread.UncaughtExceptionHandler {

        /**
         * uncaughtException 메서드는 처리되지 않은 예외가 발생했을 때 호출됩니다.
         *
         * @param t 예외가 발생한 스레드
         * @param e 발생한 예외
         */
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // The Throwable is cast to Exception before its stack trace is formatted. The handler
            // is installed process-wide in onCreate, so it covers every thread without its own
            // handler.
            try {
                Utils.LogWrapper.writeLog(USBReceiveActivity.this, "UsbReceive Exception", t.getName() + " : " + Utils.getPrintStackTrace((Exception) e));
            } finally {
                // 기존 기본 핸들러에 처리를 넘긴다.
                if (sDefaultHandler != null) {
                    sDefaultHandler.uncaughtException(t, e);
                }
            }
        }
    }

    /**
     * Wait 객체는 비동기 작업의 동기화 및 타임아웃 관리를 위해 사용됩니다.
     * 응답 데이터를 대기하고, 타임아웃 발생 시 대기를 종료하는 역할을 합니다.
     */
    public class Wait {

        private byte[] mResData;  // 응답 데이터를 저장하는 버퍼
        private int mResLen;      // 응답 데이터의 길이
        private long mTimeOut;    // 대기 타임아웃 시간
        private boolean mIsReady; // 작업 완료 여부
        private int mTranFlag;    // 트랜잭션 플래그
        private String mStrResData; // 문자열 응답 데이터 저장

        public Wait() {
            mResData = new byte[4096];  // 4096 크기의 버퍼로 초기화
            mTimeOut = 0;
            mIsReady = false;
            mTranFlag = 0;
            mStrResData = "";

            ClearBuff();  // 버퍼 초기화
        }

        /**
         * 버퍼를 초기화합니다.
         */
        public synchronized void ClearBuff() {

            Utils.clearMemory(mResData, mResData.length);  // 버퍼 비우기
            mResLen = 0;  // 응답 데이터 길이 초기화
        }

        /**
         * 작업 완료 여부를 체크합니다.
         *
         * @return 작업이 완료되었으면 true, 아니면 false 반환
         */
        public synchronized boolean getIsReady() {
            return mIsReady;
        }

        /**
         * 작업 완료 여부를 설정합니다.
         *
         * @param mIsReady 작업 완료 상태
         */
        public synchronized void setIsReady(boolean mIsReady) {
            this.mIsReady = mIsReady;
        }

        /**
         * 트랜잭션 플래그를 설정합니다.
         *
         * @param mTranFlag 트랜잭션 플래그 값
         */
        public synchronized void setTranFlag(int mTranFlag) {
            setIsReady(false);  // 대기 상태로 설정
            ClearBuff();  // 버퍼 초기화
            this.mTranFlag = mTranFlag;
        }

        /**
         * 트랜잭션 플래그 값을 반환합니다.
         *
         * @return 트랜잭션 플래그 값
         */
        public synchronized int getTranFlag() {
            return mTranFlag;
        }

        /**
         * 응답 데이터를 반환합니다.
         *
         * 이 메서드는 미리 저장된 응답 데이터를 호출자가 제공한 버퍼로 복사하고,
         * 복사된 데이터 길이를 반환합니다. 데이터를 복사한 후 내부 버퍼는 초기화됩니다.
         *
         * @param data 응답 데이터를 저장할 버퍼
         * @return 복사된 데이터의 길이
         */
        public synchronized int getResData(byte[] data) {
            Utils.LogWrapper.writeLog(mContext, TAG, "getResData");
            int returnSize;

            // 응답 데이터 길이가 0보다 큰 경우에만 실행
            if (mResLen > 0) {
                returnSize = mResLen;  // 복사된 데이터 길이 반환
                // 응답 데이터를 전달받은 버퍼로 복사
                System.arraycopy(mResData, 0, data, 0, mResLen);
                ClearBuff();  // 내부 버퍼 전체를 비움
            } else {
                returnSize = 0;  // 응답 데이터가 없으면 0 반환
            }

            return returnSize;  // 복사된 데이터의 길이 반환 또는 0 반환
        }

        /**
         * 응답 데이터를 설정하고 대기 중인 스레드에 알립니다.
         *
         * 이 메서드는 외부에서 받은 응답 데이터를 내부 버퍼에 저장하고,
         * 작업이 완료되었음을 대기 중인 스레드에 알립니다.
         *
         * @param data 저장할 응답 데이터
         */
        public synchronized void setNotifyResData(byte[] data) {
            Utils.LogWrapper.writeLog(mContext, TAG, "setNotifyResData");
            setIsReady(true);  // 작업 완료 상태로 설정

            // The incoming data must fit the 4096-byte internal buffer, because System.arraycopy
            // throws if it is longer. An empty array sets the length to 0, so a later getResData
            // returns 0.
            mResLen = data.length;  // 응답 데이터 길이 설정
            System.arraycopy(data, 0, mResData, 0, data.length);  // 데이터 복사

            // Resetting the transaction flag to 0 means commandIDProc ignores any further
            // responses until a new flag is set, so duplicate replies cannot overwrite this one.
            mTranFlag = 0;  // 트랜잭션 플래그 초기화
            notifyAll();  // 대기 중인 모든 스레드에 알림
        }

        /**
         * 대기 중인 스레드를 깨우고 작업 완료 상태로 설정합니다.
         */
        public synchronized void setNotify() {
            Utils.LogWrapper.writeLog(mContext, TAG, "setNotify");
            setIsReady(true);

            mTranFlag = 0;
            notifyAll();  // 대기 중인 모든 스레드에 알림
        }

        /**
         * 응답 데이터를 문자열로 반환합니다.
         *
         * @return 응답 데이터 (문자열 형식)
         */
        public synchronized String getResDataString() {
            return mStrResData;
        }

        /**
         * 응답 데이터를 문자열로 설정하고 대기 스레드를 깨웁니다.
         *
         * @param resData 응답 데이터 (문자열)
         */
        public synchronized void setNotifyResData(String resData) {
            // This sets only the string result. The byte buffer and its length are left as they
            // were.
            Utils.LogWrapper.writeLog(mContext, TAG, "setNotifyResData");
            setIsReady(true);  // 작업 완료 상태로 설정

            mStrResData = resData;
            mTranFlag = 0;
            notifyAll();  // 대기 중인 모든 스레드에 알림
        }

        /**
         * 스레드가 일정 시간 동안 대기하도록 설정합니다.
         *
         * @param timeout 대기 시간 (밀리초)
         * @return 성공 시 ERROR_SUCCESS, 타임아웃 시 1004, 인터럽트 시 1000 반환
         */
        public synchronized int execute(long timeout) {
            // Timeout is in milliseconds and 0 means wait with no limit. Returns ERROR_SUCCESS
            // once a notify sets the ready flag, 1004 when the time runs out, and 1000 when the
            // waiting thread is interrupted.
            Utils.LogWrapper.writeLog(mContext, TAG, "wait execute " + timeout);

            long waitedTime = 0;
            long start;
            long wait;

            start = System.currentTimeMillis();

            // setTranFlag cleared the ready flag and emptied the buffer before the command went
            // out, so a response from an earlier exchange cannot end this wait, and a quick one is
            // kept.
            mTimeOut = timeout;  // 타임아웃 시간 설정

            // The flag is re-checked in a loop because wait() can return without a notify. Only a
            // setNotify or setNotifyResData call setting the flag ends the loop normally.
            while (!getIsReady()) {  // 작업이 완료될 때까지 대기
                try {
                    if (mTimeOut == 0) {
                        wait();  // 무한 대기
                    } else {
                        // The remaining time is recomputed from the original start on every pass,
                        // so repeated wake-ups never extend the total wait. For example, with a
                        // 3000 ms timeout and 1200 ms already elapsed, the next wait is 1800 ms.
                        waitedTime = System.currentTimeMillis() - start;
                        wait = mTimeOut - waitedTime;  // 남은 대기 시간 계산

                        // Once the budget is used up, the method returns without rechecking the
                        // flag. A response arriving at this moment is left in the buffer until the
                        // next execute clears it.
                        if (wait <= 0) {  // 대기 시간이 종료된 경우
                            return 1004;  // 타임아웃 처리
                        }

                        wait(wait);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();

                    return 1000;  // 인터럽트 처리
                }
            }

            return GarveLiaCode.ERROR_SUCCESS;  // 성공
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent mIntent = getIntent();

        if (mIntent != null) {
            try {
                // 장치가 연결된 상태
                if (mIntent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                    mDevice = mIntent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    Utils.LogWrapper.writeLog(mContext, TAG, "UsbDevice Attached");

                    // API 24 이상일 경우 장치가 락인 상태인지 체크한다.
                    if(Build.VERSION.SDK_INT >= 24) {
                        // 장치가 언락상태인지 체크한다.
                        UserManager mUserManager = (UserManager)getSystemService(Context.USER_SERVICE);

                        // 락 상태이면 브로드캐스트로 락해제신호를 받은 뒤 handleUsbDeviceAttached()를 호출한다.
                        if(mUserManager != null && !mUserManager.isUserUnlocked()){
                            Utils.LogWrapper.writeLog(mContext, TAG, "Device Lock");

                            // 브로드캐스트 등록
                            registerReceiver(new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context context, Intent intent) {
                                    if(Intent.ACTION_USER_UNLOCKED.equals(intent.getAction())){
                                        Utils.LogWrapper.writeLog(mContext, TAG, "Device UnLock");

                                        // Application 정보를 다시 취득한다.
                                        mApp = (StateSetting) getApplication();

                                        // 브로드 캐스트 해제
                                        unregisterReceiver(this);

                                        // 장치 인식 작업
                                        handleUsbDeviceAttached(intent);
                                    }
                                }
                            }, new IntentFilter(Intent.ACTION_USER_UNLOCKED));
                        } else {
                            // 기존처럼 Application 정보 셋팅
                            mApp = (StateSetting)getApplication();

                            // 장치 인식 작업
                            handleUsbDeviceAttached(mIntent);
                        }
                    } else {
                        // 장치 인식 작업
                        handleUsbDeviceAttached(mIntent);
                    }
                }

                // 장치가 해제된 상태
                if (mIntent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                    Toast.makeText(this,"USB ACTION_USB_ACCESSORY_DETACHED", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e){
                Utils.LogWrapper.writeLog(mContext, TAG, Utils.getPrintStackTrace(e));
                e.printStackTrace();
            }
        }
    }

    /**
     * 장치 인식 작업.
     *
     * @param mIntent 인텐트정보
     */
    private void handleUsbDeviceAttached(Intent mIntent) {

        Toast.makeText(this,"KSCAT-A 리더기 연결 정보를 재설정중입니다.", Toast.LENGTH_SHORT).show();

        // 리더기와 패드의 포트번호를 설정한다.
        try {
            // USB 장치와 관련된 작업을 수행합니다.
            deviceCheckThreadStart();
        } catch (Exception e) {
            e.printStackTrace();

            finishApp();
        }
    }

    private void finishApp() {
        // 동기화 객체에 ready 신호를 보내고, wait() 중인 스레드를 깨움

        // wait 객체가 존재하고, 아직 완료되지 않은 작업이 있으면 해당 작업을 알림
        if (mWait != null && !mWait.getIsReady()) {
            mWait.setNotify();  // 동기화 작업을 알림 (wait 중인 스레드를 깨운다)

            mWait = null;  // wait 객체를 null로 초기화하여 더 이상 사용하지 않도록 함
        }

        // 리더기 객체가 존재하면 리더기를 종료하고 객체를 해제
        if (mReader != null) {
            mReader.CloseDevice();  // 리더기 장치를 종료
            mReader = null;  // 리더기 객체를 null로 초기화
        }

        // 서명패드 객체가 존재하면 서명패드를 종료하고 객체를 해제
        if (mPad != null) {
            mPad.CloseDevice();  // 서명패드 장치를 종료
            mPad = null;  // 서명패드 객체를 null로 초기화
        }

        // 장치 관리 스레드가 실행 중이면 해당 스레드를 인터럽트
        if (mDeviceThread != null) {
            // Interrupting the check thread wakes it if it is still sleeping or waiting. The
            // receive thread runs a Looper, which an interrupt alone does not stop.
            mDeviceThread.interrupt();  // 장치 관리 스레드 인터럽트 (현재 작업을 중지)
        }

        // 장치 수신 스레드가 실행 중이면 해당 스레드를 인터럽트
        if (mDeviceRecvThread != null) {
            mDeviceRecvThread.mDeviceRecvHandler.getLooper().quitSafely();  // 수신 스레드의 Looper 종료
            mDeviceRecvThread.interrupt();  // 장치 수신 스레드 인터럽트 (현재 작업을 중지)
        }

        mDeviceThread = null;  // 장치 관리 스레드 객체를 null로 초기화
        mDeviceRecvThread = null;  // 장치 수신 스레드 객체를 null로 초기화

        finish();

        // 호출한 패키지가 현재 앱과 같지 않으면 현재 프로세스 종료
        Log.e(TAG, "calling package : " + StateSetting.callPackageName);
        Log.e(TAG, "this package : " + getPackageName());
        // The process is killed only when the stored calling package differs from this app's
        // package. When they match, the process stays alive after finish().
        if (!StateSetting.callPackageName.equals(getPackageName())) {
            System.exit(0);  // 프로세스를 종료하여 앱을 완전히 종료
        }
    }

    /**
     * 장치 수신 스레드와 장치 확인 스레드를 시작합니다.
     */
    public void deviceCheckThreadStart() {
        startDeviceRecvThread();

        DeviceCheckThread deviceCheckThread = new DeviceCheckThread();
        mDeviceThread = new Thread(deviceCheckThread);
        mDeviceThread.start();
    }

    /**
     * DeviceCheckThread 클래스는 연결된 USB 장치의 상태를 확인하는 스레드입니다.
     * 1초 대기 후 USB 장치의 권한 상태와 시리얼 번호를 확인하고, 장치와 관련된 초기화 작업을 수행합니다.
     */
    private class DeviceCheckThread implements Runnable {
        /**
         * 1초 대기 후 장치 상태를 한 번 확인하고 앱을 종료합니다.
         */
        @Override
        public void run() {
            try {
                // The one-second pause runs before the check and before the reader and pad are
                // opened. If this thread is interrupted during the pause, a RuntimeException is
                // thrown and neither deviceCheck nor finishApp runs.
                Thread.sleep(1000);  // 1초 대기
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            // 장치를 확인하는 메서드 호출
            deviceCheck();

            // 처리 후 앱 종료
            finishApp();
        }

        /**
         * 장치 권한 및 연결 상태를 확인하고 리더기 및 서명패드와의 초기화 작업을 수행합니다.
         * 권한이 부여된 장치들에 대해 초기화 후, 장치와의 연결을 확인하고 상태를 확인합니다.
         */
        public synchronized int deviceCheck() {
            // USB 장치 권한 확인
            if (usbManager.hasPermission(mDevice)) {
                String serialNumber;

                // 연결된 장치의 시리얼 번호 반환
                if (mDevice.getSerialNumber() != null) {
                    serialNumber = mDevice.getSerialNumber();
                } else {
                    serialNumber = mDevice.getDeviceName();
                }

                // 연결된 장치의 제품 이름 반환
                String productName = mDevice.getProductName();

                // 리더기 장치의 초기화 및 연결 여부 확인
                if (mApp.mReaderState.isSetFlag() && mApp.mReaderState.getConnType().equals("U")) {

                    // 리더기 장치와 연결 시도
                    if (mReader.ConnectDevice(serialNumber, productName)) {

                        // 연결 확인
                        if (mReader.IsConnection()) {

                            // 리더기 장치 초기화 작업 수행
                            if (!ReaderInitSub())
                            {
                                mRes = 2002;

                                return mRes;
                            }

                            Utils.LogWrapper.writeLog(mContext, TAG, "Reader Settings");

                            // 초기화 성공 시, 장치 경로와 시리얼 번호 저장
                            mApp.mReaderState.setDevicePath(serialNumber);
                            SharedPreferences sp = getSharedPreferences("Reader", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString("DevicePath", serialNumber);
                            // commit() writes synchronously, so the path is persisted before
                            // finishApp may call System.exit.
                            editor.commit();

                            // 리더기 장치와 연결 종료
                            mReader.CloseDevice();
                        }
                    } else {
                        mRes = 2001;
                    }
                }

                // 디버그 로그
                Log.e("DeviceCheck", "DeviceCheck Res : " + mRes);

                // 서명패드 장치의 초기화 및 연결 여부 확인
                if (mApp.mSignPadState.isSetFlag() && mApp.mSignPadState.getConnType().equals("U")) {

                    // 서명패드 장치와 연결 시도
                    if (mPad.ConnectDevice(serialNumber, productName)) {

                        // 연결 확인
                        if (mPad.IsConnection()) {

                            // 서명패드 장치 초기화 작업 수행
                            if (!PadInitSub()) {
                                mRes = 2102;
                                return mRes;
                            }

                            // 초기화 성공 시, 장치 경로와 시리얼 번호 저장
                            mApp.mSignPadState.setDevicePath(serialNumber);
                            SharedPreferences sp = getSharedPreferences("SignPad", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString("DevicePath", serialNumber);
                            editor.commit();

                            // 서명패드 장치와 연결 종료
                            mPad.CloseDevice();
                        }
                    } else {
                        mRes = 2101;
                    }
                }

                // 디버그 로그
                Log.e("DeviceCheck", "DeviceCheck Res : " + mRes);
            }

            return mRes;
        }

        /**
         * 리더기 장치 초기화 작업을 수행합니다.
         * 이 메서드는 리더기의 초기화 명령을 실행하고, 초기화 완료 후 응답 데이터를 받아옵니다.
         *
         * @return 초기화 성공 시 true, 실패 시 false
         */
        public boolean ReaderInitSub() {
            Log.e(TAG, "ReaderInitSub");  // 디버그 로그

            byte[] data;

            // 리더기가 설정되지 않은 경우 초기화 실패
            if (mReader == null) {
                return false;
            }

            // 리더기와의 연결 상태 확인
            if (!mReader.IsConnection()) {
                return false;
            }

            // 리더기 초기화 명령 준비
            mWait.setTranFlag(1);
            data = mReader.requestReaderState("3");

            // 리더기에 명령 전송
            mReader.SendDataDevice(data);

            // 응답을 기다리고, 3초 동안 대기
            mRes = mWait.execute(3000);
            if (mRes != GarveLiaCode.ERROR_SUCCESS) {
                Log.e(TAG, "Reader Init TimeOut!");  // 응답 타임아웃 처리
                return false;
            }

            // 응답 데이터 처리
            mResBuffLen = mWait.getResData(mResBuffer);
            Utils.clearMemory(mResBuffer, mResBuffLen);
            mResBuffLen = 0;

            return true;  // 초기화 성공
        }

        /**
         * 서명패드 장치 초기화 작업을 수행합니다.
         * 이 메서드는 서명패드의 초기화 명령을 실행하고, 초기화 완료 후 응답 데이터를 받아옵니다.
         *
         * @return 초기화 성공 시 true, 실패 시 false
         */
        public boolean PadInitSub() {
            Log.e(TAG, "PadInitSub");  // 디버그 로그

            byte[] data;

            // 서명패드가 설정되지 않은 경우 초기화 실패
            if (mPad == null) {
                return false;
            }

            // 서명패드와의 연결 상태 확인
            if (!mPad.IsConnection()) {
                return false;
            }

            // 서명패드 초기화 명령 준비
            mWait.setTranFlag(25);
            data = mPad.PadInitialization();

            // 서명패드에 명령 전송
            mPad.SendDataDevice(data);

            // 응답을 기다리고, 3초 동안 대기
            mRes = mWait.execute(3000);
            if (mRes != GarveLiaCode.ERROR_SUCCESS) {
                Utils.LogWrapper.writeLog(mContext, TAG, "Pad Init TimeOut!");
                Log.e(TAG, "Pad Init TimeOut");  // 응답 타임아웃 처리
                return false;
            }

            // 응답 데이터 처리
            mResBuffLen = mWait.getResData(mResBuffer);
            Utils.clearMemory(mResBuffer, mResBuffLen);
            mResBuffLen = 0;

            return true;  // 초기화 성공
        }
    }

    /**
     * 장치 수신 스레드를 시작합니다.
     * 이 메서드는 장치 수신을 처리하는 DeviceRecvThread를 시작하고,
     * 수신 핸들러를 사용하는 리더기와 서명패드 객체를 생성합니다.
     */
    private void startDeviceRecvThread() {
        // 장치 수신 스레드 생성 및 시작
        mDeviceRecvThread = new DeviceRecvThread();
        // As a daemon, this looper thread does not keep the process alive on its own.
        mDeviceRecvThread.setDaemon(true);  // 데몬 스레드로 설정
        mDeviceRecvThread.start();

        // 장치 수신 핸들러가 준비될 때까지 대기
        while (mDeviceRecvThread.mDeviceRecvHandler == null) {
            try {
                Thread.sleep(10);  // 10ms 대기
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // 리더기 장치 초기화
        if (mApp.mReaderState.isSetFlag()) {
            mReader = new Reader(this, mDeviceRecvThread.mDeviceRecvHandler, mApp.mReaderState.getConnType());
        }

        // 서명패드 장치 초기화
        if (mApp.mSignPadState.isSetFlag()) {
            mPad = new Signpad(this, mDeviceRecvThread.mDeviceRecvHandler, mApp.mSignPadState.getConnType());
        }
    }

    /**
     * 연결된 장치의 시리얼 번호가 저장된 장치 시리얼 번호와 같으면 장치 경로를 갱신합니다.
     *
     * @param device 연결된 USB 장치
     */
    void checkSerialNo(UsbDevice device) {
        // 리더기
        if (mApp.mReaderState.getDeviceSerialNo().equals(device.getSerialNumber())) {
            mApp.mReaderState.setDevicePath(device.getSerialNumber());
            SharedPreferences.Editor editor = getSharedPreferences("Reader", Context.MODE_PRIVATE).edit();
            editor.putString("DevicePath", device.getSerialNumber());
            editor.commit();
        }

        // 서명패드
        if (mApp.mSignPadState.getDeviceSerialNo().equals(device.getSerialNumber())) {
            mApp.mSignPadState.setDevicePath(device.getSerialNumber());
            SharedPreferences.Editor editor = getSharedPreferences("SignPad", Context.MODE_PRIVATE).edit();
            editor.putString("DevicePath", device.getSerialNumber());
            editor.commit();
        }

        // CAT
        if (mApp.mCATState.getDeviceSerialNo().equals(device.getSerialNumber())) {
            mApp.mCATState.setDevicePath(device.getSerialNumber());
            SharedPreferences.Editor editor = getSharedPreferences("CAT", Context.MODE_PRIVATE).edit();
            editor.putString("DevicePath", device.getSerialNumber());
            editor.commit();
        }
    }

    /**
     * 데이터 수신 스레드
     * <p>
     * 장치에서 수신된 데이터를 처리하는 스레드입니다.
     * 이 스레드는 핸들러를 사용하여 수신된 메시지를 처리합니다.
     */
    private class DeviceRecvThread extends Thread {

        Handler mDeviceRecvHandler;

        /***
         * 스레드 실행 메서드
         * - 메시지 루프를 준비하고 핸들러를 생성하여 수신된 메시지를 처리
         * - 수신된 응답 데이터를 처리하는 로직이 포함되어 있음
         */
        @Override
        public void run() {
            // The looper must be prepared before the Handler is created on this thread.
            // startDeviceRecvThread polls for mDeviceRecvHandler to become non-null to know this
            // step has finished.
            Looper.prepare();

            mDeviceRecvHandler = new Handler(Looper.myLooper()) {
                public void handleMessage(Message msg) {
                    int command = msg.what;  // 메시지 종류
                    int arg = msg.arg1;  // 추가 인자
                    byte tagResCD;  // 응답 코드
                    byte[] resData;  // 응답 데이터
                    byte[] resetArray;  // 덮어쓰기용 데이터

                    // 장치 수신 메시지 처리
                    switch (command) {
                        case 300 :
                            if (arg == 300) {  // 데이터 수신 정상 모드

                                // 응답코드를 구한다.
                                tagResCD = ((Byte) msg.obj);

                                // 응답데이터를 구한다.
                                Bundle bundle = msg.getData();
                                resData = bundle.getByteArray("resData");

                                // 번들의 응답데이터를 덮어쓴다
                                resetArray = new byte[resData.length];
                                Arrays.fill(resetArray, (byte) 0);
                                bundle.putByteArray("resData", resetArray);
                                Arrays.fill(resetArray, (byte) 255);
                                bundle.putByteArray("resData", resetArray);
                                Arrays.fill(resetArray, (byte) 0);
                                bundle.putByteArray("resData", resetArray);

                                // 현재 동기화 객체가 있을 경우에만 처리(wait객체에서 wait()를 호출하고 있는 상태에서만 처리)
                                if(mWait != null && !mWait.getIsReady()) {

                                    // 응답데이터 처리
                                    commandIDProc(tagResCD, resData);
                                }

                                // The response bytes are zeroed after commandIDProc returns. Wait
                                // has already copied them into its own buffer by then.
                                Utils.clearMemory(resData, resData.length);
                            } else if (arg == 297) {  //데이터 수신 해석 에러

                                Log.e(TAG, "Data parsing error");
                                // An error code reported here is only stored in mRes. It does not
                                // wake a thread blocked in execute, which will still run until its
                                // timeout.
                                mRes = 2102;
                            }
                            break;
                        case 200 :
                            if (arg == 200) {  // 데이터 수신 정상 모드

                                // 응답코드를 구한다.
                                tagResCD = ((Byte) msg.obj);

                                // 응답데이터를 구한다.
                                Bundle bundle = msg.getData();
                                resData = bundle.getByteArray("resData");

                                // 번들의 응답데이터를 덮어쓴다
                                resetArray = new byte[resData.length];
                                Arrays.fill(resetArray, (byte) 0);
                                bundle.putByteArray("resData", resetArray);
                                Arrays.fill(resetArray, (byte) 255);
                                bundle.putByteArray("resData", resetArray);
                                Arrays.fill(resetArray, (byte) 0);
                                bundle.putByteArray("resData", resetArray);

                                // 현재 동기화 객체가 있을 경우에만 처리(wait객체에서 wait()를 호출하고 있는 상태에서만 처리)
                                if(mWait != null && !mWait.getIsReady()) {
                                     // 응답데이터 처리
                                    commandIDProc(tagResCD, resData);
                                }

                                Utils.clearMemory(resData, resData.length);
                            } else if (arg == 198) {

                                // 리더기 포트 열기 실패

                                Log.e(TAG, "리더기 포트 열기 실패");

                                mRes = 2001;
                            } else if (arg == 196) {

                                // 연결 끊어짐

                                Log.e(TAG, "리더기 연결 끊어짐");

                                // A disconnect only records 2099. Any pending wait still ends
                                // through its own timeout.
                                mRes = 2099;

                            } else if (arg == 197) {  //데이터 수신 해석 에러

                                Log.e(TAG, "Data parsing error");

                                mRes = 2006;
                            }
                            break;
                    }

                    Utils.LogWrapper.writeLog(mContext, TAG, "Device handleMessage() end");
                }
            };

            Looper.loop();  // 메시지 루프 시작
        }
    }

    /**
     * 여기서는 필수 전문에 대해 처리하고 나머지는 하지 않음
     *
     * 리더기 명령어 처리
     */
    public void commandIDProc(byte cmdID, byte[] resData) {
        Wait wait = mWait;
        if(wait == null) return;

        switch(cmdID) {

            // 서명패드 초기화
            case 6:
                // A response is accepted only when its command ID matches the transaction flag set
                // before sending: 6 pairs with flag 25 from PadInitSub, and -48 pairs with flag 1
                // from ReaderInitSub. Any other combination is dropped and the waiter eventually
                // times out.
                if(wait.getTranFlag() == 25) {

                    Log.e(TAG, "서명패드 초기화 성공");

                    wait.setNotifyResData(resData);
                }
                break;

            // 리더기 초기화
            case -48:
                // 리더기 초기화
                if(wait.getTranFlag() == 1) {

                    Log.e(TAG, "리더기 초기화 성공");

                    wait.setNotifyResData(resData);
                }
                break;

            default:
                break;
        }
    }
}
