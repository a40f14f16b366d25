/*
 * Runs one request against a sign pad device, chosen by the "reqSignPadCode" extra: 14 shares an
 * encrypted key with the pad and 6 asks it for an encrypted PIN. onCreate starts a receive thread
 * with its own Looper and hands that thread's handler to Signpad, then a worker thread connects
 * and sends an init command. Replies reach the receive handler and go to commandIDProc; the flags
 * mblCheckInit and mblReqShareKey decide what an ACK or ESC answers. The activity lock guards
 * mSignPad, which closeSignPad sets to null, so frames that arrive after closing are dropped.
 */
package com.garvelia.kscat_a;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garvelia.kscat_a.common.GarveLiaCode;
import com.garvelia.kscat_a.common.StateSetting;
import com.garvelia.kscat_a.common.Utils;
import com.garvelia.kscat_a.signpad.Signpad;

import java.util.Arrays;

//signpad 제어용
public class SignPadControlActivity extends AppCompatActivity {

    static public String TAG = "SignPadControlActivity";
    StateSetting mApp;
    TextView mTvWaitMsg;
    TextView mTvDeviceStatus;
    TextView mTvStatusMsg;
    Button mCancelBtn;

    Intent mIntent = null;
    Context mContext = null;
    /**
     * Stays -1 when the extra is absent, which matches no case in UIChange or behavior, so nothing
     * is sent after the init ACK.
     */
    int mReqCode=-1;
    /**
     * True between sending init and the pad's reply, so the next ACK runs behavior and the next
     * ESC is an init failure; behavior clears it.
     */
    boolean mblCheckInit=false;
    /**
     * Set once the share key command goes out, so the following ACK or ESC is read as that
     * command's answer.
     */
    boolean mblReqShareKey=false;
    int mRes = GarveLiaCode.ERROR_SUCCESS;

    /**
     * Used from the main, worker and receive threads; reads that can follow closeSignPad check for
     * null under the activity lock.
     */
    private Signpad mSignPad;
    private PadRecvThread mPadRecvThread = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signpad_control);

        getExtraData();
        varInit();
        UIChange();

        mCancelBtn = (Button) findViewById(R.id.paymentCancelBtn);
        mCancelBtn.setOnClickListener(cancelBtnOnClickListener);

        Utils.LogWrapper.writeLog(mContext,TAG,"SignPadStart , Request Code : "+ mReqCode);

        // Must run first: Signpad is built with the receive thread's handler, and this call blocks
        // until that handler exists.
        startPadThread();
        try {
            // Connecting and sending init happen off the main thread.
            PadThread padThread = new PadThread();
            Thread thread = new Thread(padThread);
            thread.start();
        } catch (Exception e) {
            Utils.LogWrapper.writeLog(mContext,"#ICCheck",Utils.getPrintStackTrace(e));
        }
    }
    @Override
    protected void onDestroy() {
        // Holding the lock keeps closing from interleaving with commandIDProc on the receive
        // thread.
        synchronized (this) {
            closeSignPad();
        }
        // Quitting the Looper ends Looper.loop() in PadRecvThread.run.
        if (mPadRecvThread != null && mPadRecvThread.mPadHandler != null) {
            mPadRecvThread.mPadHandler.getLooper().quit();
        }
        super.onDestroy();
    }
    //signpad 에서 사용
    private class PadThread implements Runnable {

        @Override
        public void run() {
            // The flag is set before PadInit so that the pad's ACK to init is routed to behavior.
            if(mSignPad.ConnectDevice(mApp.mSignPadState.getDevicePath(), mApp.mSignPadState.getDeviceName())) {
                mblCheckInit = true;
                PadInit();
            } else {
                // 0x1B is 27, the same value commandIDProc handles as ESC, and result code 21
                // matches the init failure path.
                byte[] resData = {0x1B};

                Utils.LogWrapper.writeLog(mContext,TAG,"SPAD_CONNECT_FAILED");
                Intent intent = new Intent();
                intent.putExtra("result",resData);
                setResult(21, intent);
                finish();
            }
        }

    }
    private class PadRecvThread extends Thread {
        Handler mPadHandler;

        @Override
        public void run() {
            // The Looper must be prepared before the Handler is built; all pad messages are then
            // handled one at a time on this thread.
            Looper.prepare();

            mPadHandler = new Handler(Looper.myLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    Utils.LogWrapper.v(TAG, "Pad handleMessage() start");

                    // Only what 300 is handled; arg1 300 carries a frame, while 298 and 296 are
                    // only logged.
                    if (msg.what == 300) {
                        if (msg.arg1 == 300) {
                            // msg.obj holds the received command ID as a boxed byte.
                            byte commandId = ((byte)msg.obj);
                            byte[] resData = msg.getData().getByteArray("resData");

                            // The bundle entry is replaced by a same-length buffer that ends
                            // zero-filled, while the local resData keeps the received bytes for
                            // commandIDProc.
                            byte [] zeroFill = new byte[resData.length];
                            Arrays.fill( zeroFill, (byte)0x00);
                            msg.getData().putByteArray("resData", zeroFill);
                            Arrays.fill( zeroFill, (byte)0xFF);
                            msg.getData().putByteArray("resData", zeroFill);
                            Arrays.fill( zeroFill, (byte)0x00);
                            msg.getData().putByteArray("resData", zeroFill);

                            // After closeSignPad has set mSignPad to null, frames still in the
                            // queue are ignored here.
                            synchronized (SignPadControlActivity.this) {
                                if (mSignPad != null) {
                                    commandIDProc(commandId, resData);
                                }
                            }

                            // The received bytes are cleared once they have been processed.
                            Utils.clearMemory(resData, resData.length);
                        } else if (msg.arg1 == 298) {
                            Log.e(TAG, "서명패드 연결 오류");
                        } else if(msg.arg1 == 296) {
                            Log.e(TAG, "서명패드 연결 끊어짐");
                        }
                    }
                    Utils.LogWrapper.v(TAG, "Pad handleMessage() end");
                }
            };
            Looper.loop();
        }
    }


    //signpad 에서 사용 -
    View.OnClickListener cancelBtnOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            synchronized (SignPadControlActivity.this) {
                // Returns if the pad is already closed, so a second tap does nothing.
                if (mSignPad == null) {
                    return;
                }
                // Sends init before closing; closeSignPad sends init once more.
                PadInit();

                mIntent = new Intent();
                // This path puts an int in "result", while the other paths put byte arrays.
                mIntent.putExtra("result",4002);
                setResult(13, mIntent);
                closeSignPad();
            }
            finish();
        }
    };

    //View 변경 처리용 handler
    final Handler mMainHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch( msg.what) {
                case 0:
                    mTvStatusMsg.setText((String)msg.obj);
                    break;
                case 1:
                    mTvDeviceStatus.setText((String)msg.obj);
                    break;
                case 2:
                    mTvWaitMsg.setText((String)msg.obj);
                    break;
            }
        }
    };

    /**
     * Clears mblCheckInit first, so a later ACK is not handled as the init reply again; for code
     * 14 that ACK then reaches the share key branch.
     */
    private void behavior(int reqCode) {
        mblCheckInit=false;
        Log.e("behavior",String.valueOf(reqCode));
        switch(reqCode) {
            case 14 :
                byte[] encShareKey = mIntent.getByteArrayExtra("readerEncShareKey");

                PadShareKey(encShareKey);
                break;
            case 6 :
                byte[] in_encCardData = mIntent.getByteArrayExtra("encCardData");
                // Defaults to -1 when the extra is missing.
                int in_encCardDataLen = mIntent.getIntExtra("encCardDataLen", -1);

                byte[] pinCmd = null;
                pinCmd = mSignPad.PadEncryptedPIN2(in_encCardData, in_encCardDataLen, GarveLiaCode.KSD_PAD_WK_KEY_INDEX, GarveLiaCode.KSD_PAD_WK_KEY, "04".getBytes(), "06".getBytes(), "Please input".getBytes(), "UnionPay Pin".getBytes(), "Thanks".getBytes(), "".getBytes(), "02".getBytes());

                mSignPad.SendDataDevice(pinCmd);
                break;
        }
    }

    //view 구성 요소 변경 중 ui thread 사용 - start
    public void UIChange() {
        // Codes other than 14 and 6 leave the status text as it is.
        switch (mReqCode){
            case 14 :
                UIChange(mTvStatusMsg, "은련 PIN Key 공유 중 입니다.");
                break;
            case 6 :
                UIChange(mTvStatusMsg, "암호화 핀번호 요청 중입니다.");
        }
    }
    //view 변경 UI thread - end

    // Activity로 부터 받은 Data 활용 -start
    public void getExtraData() {
        mIntent = getIntent();
        mReqCode = mIntent.getIntExtra("reqSignPadCode",-1);
    }
    //getExtraData end

    //변수 초기화 부분- start
    public void varInit() {
        mTvWaitMsg              = (TextView)findViewById(R.id.waitText);
        mTvDeviceStatus         = (TextView)findViewById(R.id.countTimeout);
        mTvStatusMsg            = (TextView)findViewById(R.id.statusMsg);
        mApp                    = (StateSetting)getApplication();
        mContext                = this;
    }

    //변수 초기화 부분 - end

    //view 변경 UI thread - start
    public void UIChange(Object view, String text) {
        // An obtained Message starts with what 0, so a view that matches none of the three updates
        // the status text.
        Message message = mMainHandler.obtainMessage();
        if(view.equals(mTvStatusMsg)) {
            message.what = 0;
        } else if(view.equals(mTvDeviceStatus)) {
            message.what = 1;
        } else if(view.equals(mTvWaitMsg)) {
            message.what = 2;
        }
        message.obj = text;
        mMainHandler.sendMessage(message);
    }
    //view 변경 UI thread - end

    //signpad 에서만 사용
    public void PadInit() {
        Utils.LogWrapper.writeLog(mContext,TAG,"Request PAD INIT");
        byte[] initCmd = mSignPad.PadInitialization();
        mSignPad.SendDataDevice(initCmd);
    }

    // signpad에서 사용
    public void PadShareKey(byte[] Cmd) {
        mblReqShareKey=true;
        byte[] sendCmd = null;
        // The share key command uses the whole array, so the "readerEncShareKey" extra must be
        // present for code 14.
        sendCmd = mSignPad.PadSharKey(Cmd, Cmd.length);
        mSignPad.SendDataDevice(sendCmd);
    }

    private void startPadThread() {
        Log.e(TAG, "startPadThread");
        mPadRecvThread = new PadRecvThread();
        mPadRecvThread.setDaemon(true);
        mPadRecvThread.start();

        // 수신 handler 생성 대기
        while(mPadRecvThread.mPadHandler == null) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // For connection type "U", the USB device at the stored path is checked before Signpad is
        // created.
        if(mApp.mSignPadState.getConnType().equals("U")) {
            UsbManager usbManager = (UsbManager)getSystemService(Context.USB_SERVICE);
            Utils.isUSBAvailable(usbManager, mApp.mSignPadState.getDevicePath(), this);
        }
        mSignPad = new Signpad(this, mPadRecvThread.mPadHandler, mApp.mSignPadState.getConnType());
    }

    //signpad - returnCode -start
    public void commandIDProc(byte cmdID, byte[] data){

        // The pad's reply is picked by command byte: 6 is ACK, 27 is ESC and 0xE2 is encrypted PIN
        // data.
        switch(cmdID) {

            // ACK
            case 6:
                Utils.LogWrapper.writeLog(mContext,TAG,"commandIDProc Ack");
                // mblCheckInit is checked first, so an ACK to init never reaches the share key
                // branch.
                if (mblCheckInit) {
                    behavior(mReqCode);
                } else if (mblReqShareKey) {
                    Utils.LogWrapper.writeLog(mContext,TAG,"SignPAd ShareKey Success");
                    Intent intent = new Intent();
                    intent.putExtra("result",data);
                    setResult(20, intent);
                    closeSignPad();
                    finish();
                }
                break;

            // ESC
            case 27:
                Utils.LogWrapper.writeLog(mContext,TAG,"commandIDProc Esc");
                // An ESC when neither flag is set, for example after the PIN command, is only
                // logged.
                if (mblCheckInit) {
                    Utils.LogWrapper.writeLog(mContext,TAG,"SPAD_INIT_FAIL");
                    Intent intent = new Intent();
                    intent.putExtra("result",data);
                    setResult(21, intent);
                    closeSignPad();
                    finish();
                } else if(mblReqShareKey){
                    Utils.LogWrapper.writeLog(mContext,TAG,"SPAD_SHARE_KEY_FAIL");
                    Intent intent = new Intent();
                    intent.putExtra("result",data);
                    setResult(21, intent);
                    closeSignPad();
                    finish();
                }
                break;

            // 암호화 PIN data
            case (byte) 0xE2:
                Utils.LogWrapper.writeLog(mContext,TAG,"commandIDProc E2");
                Utils.LogWrapper.writeLog(mContext,TAG, Utils.bytesToHexString(data));
                // Takes 16 bytes starting at offset 8, so bytes 8 to 23 are returned; data shorter
                // than 24 bytes throws ArrayIndexOutOfBoundsException.
                byte[] payloadENCPinData=new byte[16];
                System.arraycopy(data,8,payloadENCPinData,0,16);
                Utils.LogWrapper.writeLog(mContext,TAG,"SignPAd ENC_PINDATA Success");
                Intent intent = new Intent();
                intent.putExtra("result",payloadENCPinData);
                setResult(11, intent);
                closeSignPad();
                finish();
                break;
        }
    }

    /**
     * Sends init, pauses 100 ms, closes the device, then sets mSignPad to null, so a second call
     * does nothing.
     */
    public void closeSignPad() {
        if (mSignPad != null) {
            byte[] initCmd = mSignPad.PadInitialization();
            mSignPad.SendDataDevice(initCmd);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            mSignPad.CloseDevice();
            mSignPad = null;
        }
    }

}
