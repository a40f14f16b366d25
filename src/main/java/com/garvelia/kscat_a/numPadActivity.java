/*
 * Collects a numeric entry and returns it to the calling activity through setResult, either from
 * on-screen digit buttons or from an external sign pad. onCreate reads the intent extras and wires
 * the buttons. padType 1 shuffles the digit labels, and padType 2 prepares a registration mode.
 * When the pad is enabled, onCreate starts a looper thread that receives pad replies and a worker
 * that connects, initialises and blocks for a PIN. Replies go from PadRecvThread's handler through
 * commandIDProc into the shared Wait monitor, which wakes the worker. mOrgNum holds the entry and
 * is shared by clicks, the pad worker and CommunicationThread; in padType 2, Save sends it over
 * telex and stores the returned values in the database.
 */
package com.garvelia.kscat_a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garvelia.kscat_a.common.GarveLiaCode;
import com.garvelia.kscat_a.common.StateSetting;
import com.garvelia.kscat_a.common.TelexCommService;
import com.garvelia.kscat_a.common.TransactionData_OW;
import com.garvelia.kscat_a.common.Utils;
import com.garvelia.kscat_a.signpad.Signpad;
import com.garvelia.kscat_a.sqlite.DBHelper;
import com.garvelia.kscat_a.sqlite.ShopConfigContract;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class numPadActivity extends AppCompatActivity {
    public static String TAG = "numPadActivity";
    public Context mContext;
    StateSetting mApp;

    /**
     * Entered digits as bytes; null means nothing entered. Digit keys stop adding at 30 bytes, and
     * a pad reply replaces the whole array.
     */
    byte[] mOrgNum;
    String mAsteriskNum = "";
    /**
     * Read from the PadType extra, default 0: 1 shuffles digit labels and shows the refresh
     * button, 2 makes Save run the telex download instead of returning the entry.
     */
    int padType = 0;
    int mTotAmt = 0;
    /**
     * Last status written by the pad worker steps in PadThread.
     */
    int mRes = GarveLiaCode.ERROR_SUCCESS;

    String mTitleMsg = "";

    String mLanguage = "ko";

    private DBHelper mDbHelper;

    Button mBtn0, mBtn1, mBtn2, mBtn3, mBtn4, mBtn5, mBtn6, mBtn7, mBtn8, mBtn9;

    Button mBtnRefresh;

    private ShopConfigContract.ShopConfigData mShopConfigData;

    String mTid = "";

    /**
     * Static, so each onCreate replaces it; it is the single meeting point between the pad handler
     * thread and the pad worker.
     */
    private static numPadActivity.Wait mWait;

    /**
     * True once the pad is connected and initialised; while true, on-screen digits are ignored
     * unless mblToggle is set.
     */
    boolean mblPadFlag = false;
    /**
     * Set when a value has come from the pad or the pad was closed; onSaved uses it to decide
     * whether pad entry is still pending.
     */
    boolean mblPadInputFlag = false;
    /**
     * True when the user switched to the on-screen buttons while a pad is active.
     */
    boolean mblToggle = false;

    private Signpad mSignPad = null;
    private numPadActivity.PadRecvThread mPadRecvThread = null;
    private Thread mCommunicationThread = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApp = (StateSetting) getApplication();
        mContext = this;

        // Falls back to Korean when no language is stored, and applies the locale before
        // setContentView so the layout's strings load in it.
        if (mApp.getLanguage() == null)
            mLanguage = "ko";
        else
            mLanguage = mApp.getLanguage();

        Locale locale = new Locale( mLanguage );
        Configuration config = new Configuration();
        config.locale = locale;
        mContext.getResources().updateConfiguration( config, null);

        setContentView(R.layout.activity_numpad);
        mDbHelper = new DBHelper(this);

        // Created before any pad thread starts, because commandIDProc and PadThread both depend on
        // it.
        mWait = new numPadActivity.Wait();

        getIntentData();
        // setBtnRes must run before randSetNumButton, which writes to the button fields it
        // assigns.
        setBtnRes();
        if (padType == 1) {
            randSetNumButton();
        } else if (padType == 2) {
            getBizNo();
        }

        //signPad사용여부 True = 사용  false = 사용안함
        if (mApp.mSignPadState.isSetFlag()) {
            // startPadThread creates mSignPad, which PadThread uses right away, so it has to
            // finish before the worker starts.
            startPadThread();
            try {
                numPadActivity.PadThread padThread = new numPadActivity.PadThread();
                new Thread( padThread ).start();

            } catch (Exception e) {
                Log.e(TAG, e.toString());
                mblPadFlag = false;
            }
        }
    }

    /**
     * Spins in 10 ms sleeps until the looper thread has published its handler, because Signpad is
     * built with that handler. For USB connections, a device availability check runs before the
     * Signpad is created.
     */
    private void startPadThread() {
        Log.e(TAG, "startPadThread");
        mPadRecvThread = new numPadActivity.PadRecvThread();
        mPadRecvThread.setDaemon( true );
        mPadRecvThread.start();

        while (mPadRecvThread.mPadHandler == null) {
            try {
                Thread.sleep( 10 );
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (mApp.mSignPadState.getConnType().equals( "U" )) {
            Utils.isUSBAvailable( (UsbManager) getSystemService(Context.USB_SERVICE), mApp.mSignPadState.getDevicePath(), this );
        }

        mSignPad = new Signpad( this, mPadRecvThread.mPadHandler, mApp.mSignPadState.getConnType() );
    }

    /**
     * Sends an initialisation command without arming or waiting on mWait, unlike
     * PadThread.PadInit, which blocks for the reply.
     */
    public void PadInit() {
        byte[] cmd = mSignPad.PadInitialization();
        mSignPad.SendDataDevice(cmd);

    }

    private void requestPadPin() {
        // A pad thread still waiting for a reply takes the PIN, so only the request is resent.
        if (mWait.getTranFlag() != 0) {
            PadInit();
            PadRequestPIN(mTotAmt);
            return;
        }
        // Otherwise a new worker does the blocking init and PIN request, keeping Wait.execute off
        // the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                numPadActivity.PadThread padThread = new numPadActivity.PadThread();
                if (padThread.PadInit()) {
                    padThread.getPinData(mTotAmt);
                }
            }
        }).start();
    }

    /**
     * Builds the same PIN request as PadThread.getPinData but neither arms mWait nor blocks, and
     * it always returns 0. For an amount such as 15000, the formatted value goes into
     * request_pin_1_0; zero or less uses request_pin_1_1. Text fields are EUC-KR encoded, and if
     * that charset is unsupported nothing is sent.
     */
    public int PadRequestPIN(int iAmt) {


        String title;
        if(iAmt > 0) {
            String amt = Utils.formatCurrency(iAmt);
            title = String.format(getResources().getString(R.string.request_pin_1_0), amt);
        } else {
            title = getString(R.string.request_pin_1_1);
        }

        String type    = "1";
        String key     = "13";
        String msg1    = "";
        String msg2    = getString(R.string.request_pin_3);
        String msg3    = getString(R.string.request_pin_4);
        String fk      = "03";

        try {
            byte[] cmd = mSignPad.PadPIN(type.getBytes(), key.getBytes(), title.getBytes("EUC-KR"), msg1.getBytes("EUC-KR"), msg2.getBytes("EUC-KR"), msg3.getBytes("EUC-KR"), fk.getBytes());
            mSignPad.SendDataDevice(cmd);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Runs on the PadRecvThread. A reply reaches mWait only when its ID matches the awaited
     * transaction: 0x06 while PAD_INITIALIZATION is armed, 0xB3 while PAD_PIN is armed. This keeps
     * a late reply from waking the worker for the wrong step. 0x1B is only logged, and mWait is
     * left as it is.
     */
    public void commandIDProc(byte cmdID, byte[] resBuffer) {
        switch (cmdID) {
            case (byte) 0x06:
                if (mWait.getTranFlag() == GarveLiaCode.PAD_INITIALIZATION) {
                    mWait.setNotifyResData( resBuffer );
                }
                break;
            case (byte) 0xB3:
                if (mWait.getTranFlag() == GarveLiaCode.PAD_PIN) {
                    mWait.setNotifyResData( resBuffer );
                }
                break;
            case (byte) 0x1B: {
                Utils.LogWrapper.v( TAG, "ESC 수신, 서명패드 오류" );
                break;
            }
        }
    }

    /**
     * Reads PadType, TitleMsg, toAmt (default 0) and, for padType 2 only, tid. A null, empty or
     * whitespace-only title falls back to request_pin_1_1.
     */
    public void getIntentData() {
        Intent intent = getIntent();
        padType = intent.getIntExtra("PadType", 0);
        mTitleMsg = intent.getStringExtra("TitleMsg");
        mTotAmt = intent.getIntExtra("toAmt",0);

        TextView textView = (TextView)findViewById(R.id.numPadTitle);
        if(mTitleMsg == null || mTitleMsg.isEmpty() || mTitleMsg.trim().length() < 1){
            mTitleMsg = getString(R.string.request_pin_1_1);
        }

        TextView tviewMsg = (TextView)findViewById(R.id.numPadMsg);
        // The message line always shows the formatted amount, even when toAmt is 0; getBizNo
        // blanks it for padType 2.
        tviewMsg.setText(String.format(getString(R.string.request_pin_1_0), Utils.formatCurrency(String.valueOf( mTotAmt ))));

        textView.setText(mTitleMsg);

        if (padType == 2) {
            mTid = intent.getStringExtra("tid");
        }
    }

    void setBtnRes(){
        mBtn0 = (Button)findViewById(R.id.num0);
        mBtn1 = (Button)findViewById(R.id.num1);
        mBtn2 = (Button)findViewById(R.id.num2);
        mBtn3 = (Button)findViewById(R.id.num3);
        mBtn4 = (Button)findViewById(R.id.num4);
        mBtn5 = (Button)findViewById(R.id.num5);
        mBtn6 = (Button)findViewById(R.id.num6);
        mBtn7 = (Button)findViewById(R.id.num7);
        mBtn8 = (Button)findViewById(R.id.num8);
        mBtn9 = (Button)findViewById(R.id.num9);

        // mBtnRefresh is only looked up for padType 1 and stays null in the other modes.
        if (padType == 1) {
            mBtnRefresh = (Button) findViewById( R.id.padRefresh );
            mBtnRefresh.setEnabled( true );
            mBtnRefresh.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Shuffles 0–9 and writes one value per button. Digit handlers read the label text rather than
     * the button id, so if num3 shows 7, tapping it enters 7.
     */
    public void randSetNumButton() {
        List<Integer> numbers = new ArrayList<>();

        for (int i = 0; i < 10; i++) {
            numbers.add( i );
        }

        Collections.shuffle( numbers );

        mBtn0.setText(String.valueOf( numbers.get( 0 ) ));
        mBtn1.setText(String.valueOf( numbers.get( 1 ) ));
        mBtn2.setText(String.valueOf( numbers.get( 2 ) ));
        mBtn3.setText(String.valueOf( numbers.get( 3 ) ));
        mBtn4.setText(String.valueOf( numbers.get( 4 ) ));
        mBtn5.setText(String.valueOf( numbers.get( 5 ) ));
        mBtn6.setText(String.valueOf( numbers.get( 6 ) ));
        mBtn7.setText(String.valueOf( numbers.get( 7 ) ));
        mBtn8.setText(String.valueOf( numbers.get( 8 ) ));
        mBtn9.setText(String.valueOf( numbers.get( 9 ) ));
        
    }

    /**
     * Only clears the amount line and hides the reader button; the number itself is typed on the
     * keypad.
     */
    public void getBizNo() {
        TextView tvNumpadMsg = findViewById( R.id.numPadMsg );
        tvNumpadMsg.setText("");
        Button btnConnectReader = (Button)findViewById(R.id.connectreader);
        btnConnectReader.setVisibility( View.INVISIBLE );
    }

    /**
     * Shared click handler for the layout's buttons; every path ends in presented(), so the
     * display matches mOrgNum after each tap.
     */
    public void mOnClick(View v) {
        switch (v.getId()) {
            case R.id.SaveBtn: // 등록 및 확인
                // In registration mode, Save acts only once something has been entered, and the
                // telex exchange runs on a background thread.
                if (padType == 2) {
                    if (mOrgNum != null)
                        CommunicationThreadStart();
                }else {
                    onSaved();
                }
                break;
            case R.id.CancelBtn:
                //취소
                onCanceled();
                break;
            case R.id.num0: {
                // A digit is accepted when no pad is active or the user has toggled to on-screen
                // input. At 30 bytes, the break leaves the entry unchanged; the same rule repeats
                // for each digit key.
                if(mblPadFlag != true || mblToggle) {
                    if((mOrgNum != null) && (mOrgNum.length >= 30)) {
                        break;
                    }

                    mOrgNum = Utils.insertBytes(mOrgNum, mBtn0.getText().toString().getBytes());
                }
            }
            break;
            case R.id.num1: {
                    //숫자 키입력
                if(mblPadFlag != true || mblToggle) {
                    if((mOrgNum != null) && (mOrgNum.length >= 30)) {
                        break;
                    }

                    mOrgNum = Utils.insertBytes(mOrgNum, mBtn1.getText().toString().getBytes());
                }
            }
            break;
            case R.id.num2: {
                if(mblPadFlag != true || mblToggle) {
                    if((mOrgNum != null) && (mOrgNum.length >= 30)) {
                        break;
                    }

                    mOrgNum = Utils.insertBytes(mOrgNum, mBtn2.getText().toString().getBytes());
                }
            }
            break;
            case R.id.num3: {
                if(mblPadFlag != true || mblToggle) {
                    if((mOrgNum != null) && (mOrgNum.length >= 30)) {
                        break;
                    }

                    mOrgNum = Utils.insertBytes(mOrgNum, mBtn3.getText().toString().getBytes());
                }
            }
            break;
            case R.id.num4: {
                if(mblPadFlag != true || mblToggle) {
                    if((mOrgNum != null) && (mOrgNum.length >= 30)) {
                        break;
                    }

                    mOrgNum = Utils.insertBytes(mOrgNum, mBtn4.getText().toString().getBytes());
                }
            }
            break;
            case R.id.num5: {
                if(mblPadFlag != true || mblToggle) {
                    if((mOrgNum != null) && (mOrgNum.length >= 30)) {
                        break;
                    }

                    mOrgNum = Utils.insertBytes(mOrgNum, mBtn5.getText().toString().getBytes());
                }
            }
            break;
            case R.id.num6: {
                if(mblPadFlag != true || mblToggle) {
                    if((mOrgNum != null) && (mOrgNum.length >= 30)) {
                        break;
                    }

                    mOrgNum = Utils.insertBytes(mOrgNum, mBtn6.getText().toString().getBytes());
                }
            }
            break;
            case R.id.num7: {
                if(mblPadFlag != true || mblToggle) {
                    if((mOrgNum != null) && (mOrgNum.length >= 30)) {
                        break;
                    }

                    mOrgNum = Utils.insertBytes(mOrgNum, mBtn7.getText().toString().getBytes());
                }
            }
            break;
            case R.id.num8: {
                if(mblPadFlag != true || mblToggle) {
                    if((mOrgNum != null) && (mOrgNum.length >= 30)) {
                        break;
                    }

                    mOrgNum = Utils.insertBytes(mOrgNum, mBtn8.getText().toString().getBytes());
                }
            }
            break;
            case R.id.num9: {
                if(mblPadFlag != true || mblToggle) {
                    if((mOrgNum != null) && (mOrgNum.length >= 30)) {
                        break;
                    }

                    mOrgNum = Utils.insertBytes(mOrgNum, mBtn9.getText().toString().getBytes());
                }
            }
            break;
            case R.id.clear: {
                //전체 지움
                mOrgNum = null;
                mAsteriskNum = "";
                mblPadInputFlag = false;

                // With pad input live, clearing also asks the pad for the PIN again.
                if (mblPadFlag && mblToggle == false ) {
                    requestPadPin();
                }

            }
            break;
            case R.id.backspace: {
                // Works only while no pad is active, and drops the last byte by copying all bytes
                // before it. An empty array stays empty, and null only resets the display text.
                if(mblPadFlag != true) {
                    if(mOrgNum == null) {
                        mAsteriskNum = "";
                    } else if(mOrgNum.length > 0) {
                        byte[] bTemp;
                        bTemp = new byte[mOrgNum.length - 1];

                        System.arraycopy(mOrgNum, 0, bTemp, 0, (mOrgNum.length - 1));
                        mOrgNum = bTemp;
                    }
                }
            }
            break;
            case R.id.activityCtrl:
            {
                // Resets the pad and discards any entered digits in both directions of the toggle.
                if(mblPadFlag) {
                    PadInit();
                    mblToggle = !mblToggle;
                    mOrgNum = null;
                    mAsteriskNum = "";
                    mblPadInputFlag = false;
                    // Switching back to pad input asks the pad for the PIN again.
                    if (!mblToggle) {
                        requestPadPin();
                    }
                }
            }
            break;
            case R.id.connectreader: {
                //카드 리더기 연결
                onReaderConnect();
            }
            break;

            case R.id.padRefresh: {
                // Reshuffles the labels; the digits already entered are kept.
                randSetNumButton();
            }

        }
        presented();
    }

    /**
     * Masks every digit except the last, which is shown as is. For example, bytes "1234" display
     * "***4", while null or empty shows nothing.
     */
    public void presented() {
        if (mOrgNum != null) {

            mAsteriskNum = "";
                for (int i = 0; i < mOrgNum.length - 1; i++) {
                    mAsteriskNum += "*";
                }
                if (mOrgNum.length > 0) {
                    mAsteriskNum += new String(mOrgNum, mOrgNum.length - 1, 1);
                } else {
                    mAsteriskNum = "";
                }
        } else {
            mAsteriskNum = "";
        }

        TextView tvNumber;
        tvNumber = (TextView) findViewById(R.id.tvNumber);
        tvNumber.setText(mAsteriskNum);
    }

    //카드리더기 연결
    public void onReaderConnect() {
        // The result extra is explicitly null and the result code is 1001, so the caller receives
        // no digits on this path.
        mOrgNum = null;
        Intent intent = new Intent();
        intent.putExtra("result", mOrgNum);
        setResult(1001, intent);

        if(mSignPad != null) {
            closeSignPad();
            mblPadInputFlag = true;
        }

        finish();
    }

    public void onSaved() {
        // Refuses with a toast while the pad is the active source and has not delivered a value.
        // Otherwise, a non-null entry is returned with DEF_RESULT_PIN_OK, and an empty entry
        // leaves the activity open.
        if(mblPadInputFlag != true && mblPadFlag == true && mblToggle != true ) {
            Toast.makeText(mContext, "서명패드에서 입력 중입니다.", Toast.LENGTH_SHORT).show();
        } else {
            if(mOrgNum != null) {
                Intent intent = new Intent();
                intent.putExtra("result", mOrgNum);
                setResult(GarveLiaCode.DEF_RESULT_PIN_OK, intent);
                if(mblPadFlag) {
                    closeSignPad();
                }
                finish();
            }
        }
    }

    /**
     * Entries under 10 bytes play a sound and show a blocking dialog, then return false; mOrgNum
     * must be non-null when this is called.
     */
    public boolean verifyUserInform() {
        if (mOrgNum.length < 10) {
            mApp.soundPlay.PlaySound(13);

            new AlertDialog.Builder(mContext)
                    .setTitle("KSCAT-A")
                    .setMessage("입력 정보를 다시 확인해주세요.")
                    .setCancelable(false)
                    .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            return;
                        }
                    }).show();


            return false;
        }


        return true;
    }


    public void onCanceled() {
        showCancelDlg();
    }

    public void closeSignPad() {
        // The flags are set first so the handlers stop treating the pad as the input source. The
        // pad then gets an init command and 100 ms before the BLE search is cancelled and the
        // device closed. Once mSignPad is null, further calls only reset the flags.
        mblPadFlag = false;
        mblPadInputFlag = true;
        if (mSignPad != null) {
            mSignPad.SendDataDevice(mSignPad.PadInitialization());
            try {
                Thread.sleep( 100 );
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            mSignPad.CancelSearchBLEDevice();
            mSignPad.CloseDevice();
            mSignPad = null;
        }
    }


    public void showCancelDlg() {
        // Confirm closes the pad and returns DEF_RESULT_PIN_FAIL with DEF_RES_PIN_USER_CANCEL as
        // the result extra; the negative button only dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(numPadActivity.this);
        builder.setTitle( "" )
                .setMessage( getString( R.string.cancel_msg ) )
                .setCancelable(true)
                .setPositiveButton(getString( R.string.btn_confirm ), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        closeSignPad();
                        Intent intent = new Intent();
                        intent.putExtra("result", GarveLiaCode.DEF_RES_PIN_USER_CANCEL);
                        setResult(GarveLiaCode.DEF_RESULT_PIN_FAIL, intent);
                        finish();
                        return;
                    }
                })
                .setNegativeButton(getString( R.string.btn_cancel ), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    public void showConfirmlDlg(final String msg) {
        // Posts to the UI thread so CommunicationThread can call it directly.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(numPadActivity.this);
                builder.setTitle( "" )
                        .setMessage( msg )
                        .setCancelable(true)
                        .setPositiveButton(getString( R.string.btn_confirm ), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                return;
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Stores the same values whether or not shop config data is present.
     */
    public boolean dbProc(String deviceNo, String bizNo, String posNo) {
        return mDbHelper.setShopPosSerialNo(deviceNo, bizNo, posNo);
    }
    /**
     * @brief 텔렉스공통모듈과 통신쓰레드를 생성한다.
     */

    public void CommunicationThreadStart() {
        // Each qualifying Save tap starts another thread, and mCommunicationThread keeps only the
        // latest one.
        CommunicationThread communicationThread = new CommunicationThread();
        mCommunicationThread = new Thread( communicationThread );
        mCommunicationThread.start();
    }
    /**
     * @class CommunicationThread
     * @description Telex 통신
     */

    private class CommunicationThread implements Runnable {
        /**
         * Filled by SetData from the telex reply; status, deviceNumber, bizNo and posSerialNo are
         * read from it after the download.
         */
        TransactionData_OW mTransactionData_ow = new TransactionData_OW();
        boolean mbFlag = false;
        @Override
        public void run() {

            mbFlag = DownloadPosSerialNo();

            // Flag 0 is Base64.DEFAULT; the encoded serial is what gets stored, while device and
            // business numbers are stored as the platform default charset reads them.
            byte[] posSerial = Base64.encode(mTransactionData_ow.posSerialNo,0);
            if (mbFlag) {
                // On a successful save, the entry is returned with DEF_RESULT_OW_OK. With a pad
                // active, the pad is only re-initialised and the activity stays open; otherwise it
                // finishes.
                if(dbProc(new String(mTransactionData_ow.deviceNumber), new String(mTransactionData_ow.bizNo), new String(posSerial))) {
                    Intent intent;
                    intent = new Intent();
                    intent.putExtra("result", mOrgNum);
                    setResult(GarveLiaCode.DEF_RESULT_OW_OK, intent);

                    if(mblPadFlag) {
                        PadInit();
                    } else {
                        finish();
                    }
                } else {
                    showConfirmlDlg(getString( R.string.save_fail_posnum ));
                }
            }
            else {
                showConfirmlDlg(getString( R.string.download_fail_posnum ));
            }
        }

        /**
         * Success means the first status byte is 'O'. A null telex reply leaves the object as
         * constructed, so the result then depends on its initial status.
         */
        public synchronized boolean DownloadPosSerialNo() {
            byte []mbResData = telexComm();
            if ( mbResData != null) {
                mTransactionData_ow.SetData( mbResData );
            }
            return (mTransactionData_ow.status[0] == 'O');

        }
        /**
         * Builds the request from mTid and mOrgNum plus fixed filler fields, then sends it to the
         * configured IP and port with 30 as the timeout argument. The reply goes into a zeroed
         * 4096-byte buffer. Negative codes other than -7 and -8 are logged and give null; every
         * other code returns the buffer.
         */
        public byte []telexComm() {
            TelexCommService telexCommService = new TelexCommService( getApplicationContext() );
            byte []telexSend = Utils.requestPOSNegativeCancelPrevention(new String(mTid), new String(mOrgNum),
                    "################" , "################" ,  "        ");

            byte[] resBuffer  = new byte[ 4096 ];
            Utils.clearMemory( resBuffer, resBuffer.length );
            int recvCode = telexCommService.requestApproval( telexSend, resBuffer,
                    mApp.getSendIP(),  mApp.getSendPort(), 30 );
            if ( recvCode < 0 ) {
                if(recvCode != -7 && recvCode != -8) {
                    Utils.LogWrapper.writeLog( mContext, TAG, "Telex Error Recv code : " + recvCode );
                    return null;
                }
            }
            return resBuffer;
        }
    }

    /**
     * Monitor for one pending pad request. setTranFlag arms it, a setNotify variant on the handler
     * thread marks it ready, stores the reply, resets the flag to 0 and wakes waiters, and execute
     * blocks until ready. A non-zero flag therefore means a request is outstanding, which
     * requestPadPin and commandIDProc test.
     */
    public class Wait {

        /**
         * Byte replies are copied into this fixed buffer, and mResLen bytes of it are valid.
         */
        private byte[] mResData = new byte[4096] ;
        private int mResLen;
        private long mTimeOut = 0;
        private boolean mIsReady = false;

        private int mTranFlag = 0;

        private String mStrResData = "";


        public Wait() {
            mResLen = 0;
            ClearBuff();
        }

        public synchronized void ClearBuff() {
            Utils.clearMemory( mResData, mResData.length );
            mResLen = 0;
        }

        public synchronized boolean getIsReady()
        {
            return mIsReady;
        }

        public synchronized void setIsReady(boolean f)
        {
            mIsReady = f;
        }

        /**
         * Clears the ready state and the buffer before setting the flag, so a reply from an
         * earlier request can't be read as this one. It must be called before the command is sent,
         * or commandIDProc drops a fast reply.
         */
        public synchronized void setTranFlag(int f) {setIsReady(false); ClearBuff(); mTranFlag = f;}
        public synchronized int getTranFlag() {return mTranFlag;}

        /**
         * The caller's array must hold mResLen bytes; the stored reply is cleared after copying,
         * so a second call returns 0.
         */
        public synchronized int getResData(byte[] resData) {
            int resLen;
            Utils.LogWrapper.writeLog( mContext, TAG, "getResData" );
            if (mResLen > 0) {
                resLen = mResLen;
                System.arraycopy( mResData, 0, resData, 0, resLen );
                ClearBuff();
            } else {
                resLen = 0;
            }
            return resLen;
        }

        /**
         * A null reply still marks ready and wakes waiters, leaving mResLen unchanged, which is 0
         * after setTranFlag.
         */
        public synchronized void setNotifyResData(byte[] resData) {
            Utils.LogWrapper.writeLog( mContext, TAG, "setNotifyResData" );
            setIsReady( true );

            if (resData != null) {
                mResLen = resData.length;
                System.arraycopy( resData, 0, mResData, 0, mResLen );
            }

            mTranFlag = 0;
            notifyAll();
        }

        public synchronized void setNotify()
        {
            Utils.LogWrapper.writeLog( mContext, TAG, "setNotify" );
            setIsReady(true);

            mTranFlag = 0;
            notifyAll();
        }

        public synchronized String getResDataString() {
            return mStrResData;
        }

        /**
         * String replies go to mStrResData only; the byte buffer and mResLen are untouched.
         */
        public synchronized void setNotifyResData(String data) {
            Utils.LogWrapper.writeLog( mContext, TAG, "setNotifyResData" );
            setIsReady( true );

            mStrResData = data;
            mTranFlag = 0;
            notifyAll();
        }

        /**
         * A timeout of 0 waits with no limit. Otherwise each pass waits for the remaining time:
         * for 500 ms with 180 ms elapsed, it waits 320 ms more, and loops past early wakeups.
         * Returns ERR_COM_TIMEOUT when time runs out and ERR_COM_CANCEL on interrupt.
         */
        public synchronized int execute(long timeOut) {
            int res = GarveLiaCode.ERROR_SUCCESS;

            Utils.LogWrapper.writeLog( mContext, TAG, "wait execute " + timeOut );

            long startMs = System.currentTimeMillis();
            long endMs;

            mTimeOut = timeOut;

            while (true)
            {
                try
                {
                    // Ready is checked before any wait, so a reply that arrived before execute
                    // started returns at once instead of being missed.
                    if (getIsReady())
                    {
                        break;
                    } else if (0 == mTimeOut) {
                        wait();
                        continue;
                    } else {
                        endMs = System.currentTimeMillis();
                        long remainTime = mTimeOut - (endMs - startMs);

                        if (remainTime <= 0) {
                            // 대기 시간 초과
                            res = GarveLiaCode.ERR_COM_TIMEOUT;
                            break;
                        }
                        wait(remainTime);
                    }
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                    res = GarveLiaCode.ERR_COM_CANCEL;
                    break;
                }
            }

            return res;
        }


    }

    /**
     * Runs its own Looper so Signpad can post replies off the UI thread. mPadHandler is assigned
     * inside run, and startPadThread polls for it.
     */
    private class PadRecvThread extends Thread {
        Handler mPadHandler;
        @Override
        public void run() {
            Log.e( TAG, "PadRecvThread" );
            Looper.prepare();
            mPadHandler = new Handler( Looper.myLooper() ) {
                public void handleMessage(Message msg) {
                    Log.e( TAG, "Pad handleMessage() start" );
                    switch (msg.what) {
                        case 300: // 명령 ID 수신
                            // Only arg1 300 carries a command reply, with the ID in obj and the
                            // bytes under "resData"; 296 is only logged.
                            if (msg.arg1 == 300) {
                                byte commandID = (Byte) msg.obj;
                                byte[] resData = msg.getData().getByteArray( "resData" );
                                byte[] temp = new byte[resData.length];
                                commandIDProc( commandID, resData );
                            } else if (msg.arg1 == 296) {
                                Log.e( TAG, "서명패드 연결 끊어짐" );
                            }
                            break;
                    }
                    Utils.LogWrapper.v( TAG, "Pad handleMessage() end" );
                }
            };
            Looper.loop();
        }
    }

    /**
     * Worker for the blocking pad steps; it must not run on the UI thread because each step waits
     * on mWait.
     */
    private class PadThread implements Runnable {

        byte[] mResBuffer = new byte[4096];
        int    mResBuffLen = 0;

        @Override
        public void run() {
            mRes = GarveLiaCode.ERROR_SUCCESS;

            requestPinProcess();

        }
        /**
         * Connects with the stored path, name and baud rate, and tries initialisation twice with a
         * buffer reset in between. Success sets mblPadFlag, which disables on-screen digits, and
         * then blocks for the PIN. A failed connection returns mRes unchanged.
         */
        private synchronized int requestPinProcess() {
            if (mSignPad.ConnectDevice( mApp.mSignPadState.getDevicePath(), mApp.mSignPadState.getDeviceName(), mApp.mSignPadState.getDeviceBaudRate() )) {
                if (PadInit()) {
                    mblPadFlag = true;
                } else {
                    mSignPad.resetBuff();
                    if (PadInit()) {
                        mblPadFlag = true;
                    } else {
                        mblPadFlag = false;
                        // 서명패드 초기화 실패
                        return GarveLiaCode.ERR_SPAD_INIT;
                    }
                }

                mRes = getPinData( mTotAmt );
            }

            return mRes;
        }

        /**
         * Arms mWait before sending so the reply can't arrive unarmed, and allows 500 ms for it.
         */
        private boolean PadInit() {

            if ( mSignPad == null ) {
                return false;
            } else if ( !mSignPad.IsConnection() ) {
                return false;
            }

            mWait.setTranFlag( GarveLiaCode.PAD_INITIALIZATION );

            byte[] cmd = mSignPad.PadInitialization();
            mSignPad.SendDataDevice( cmd );

            mRes = mWait.execute( 500 );

            if (mRes != GarveLiaCode.ERROR_SUCCESS) {
                Utils.LogWrapper.writeLog( mContext, TAG, "Pad Init TimeOut!" );
                return false;
            }

            return true;
        }
        private int getPinData(int iAmt) {
            if (mSignPad == null) {
                return GarveLiaCode.ERR_SPAD_REQ_PIN;
            } else if (!mSignPad.IsConnection()) {
                // 서명패드 미연결
                return GarveLiaCode.ERR_SPAD_PORT;
            }

            int res = GarveLiaCode.ERROR_SUCCESS;

            String title;
            if(iAmt > 0) {
                String amt = Utils.formatCurrency(iAmt);
                title = String.format(getResources().getString(R.string.request_pin_1_0), amt);
            } else {
                title = getString(R.string.request_pin_1_1);
            }

            String type    = "1";
            String key     = "13";
            String msg1    = "";
            String msg2    = getString(R.string.request_pin_3);
            String msg3    = getString(R.string.request_pin_4);
            String fk      = "03";


            mWait.setTranFlag( GarveLiaCode.PAD_PIN );

            try {
                byte[] cmd = mSignPad.PadPIN(type.getBytes(), key.getBytes(), title.getBytes("EUC-KR"), msg1.getBytes("EUC-KR"), msg2.getBytes("EUC-KR"), msg3.getBytes("EUC-KR"), fk.getBytes());
                mSignPad.SendDataDevice(cmd);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Timeout 0, so only a matching 0xB3 reply or an interrupt ends this wait.
            res = mWait.execute( 0 );
            if (res != GarveLiaCode.ERROR_SUCCESS) {
                return GarveLiaCode.ERR_SPAD_REQ_PIN;
            }

            mResBuffLen = mWait.getResData( mResBuffer );
            // The length is two ASCII digits at offset 4, and the digits start at offset 6. For
            // example, "04" followed by "1234" gives mOrgNum "1234".
            String strBuff = new String(mResBuffer, 4, 2);
            int PinLen = Integer.parseInt(strBuff); //입력된 번호 길이
            mOrgNum = new byte[PinLen];
            // If the stated length runs past the buffer, mOrgNum becomes null and mblPadInputFlag
            // stays false.
            try {
                System.arraycopy(mResBuffer, 6, mOrgNum, 0, PinLen);
                mblPadInputFlag = true;
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                mOrgNum = null;
            }
            // Posted to the UI thread; unlike presented(), every digit is masked here, including
            // the last.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAsteriskNum = "";
                    for(int i = 0; i < mOrgNum.length; i++) {
                        mAsteriskNum += "*";
                    }
                    TextView tvNumber = findViewById( R.id.tvNumber );
                    tvNumber.setText( mAsteriskNum );
                }
            });

            // Zeroes only the bytes copied in from mWait before the buffer is reused.
            Utils.clearMemory( mResBuffer, mResBuffLen );
            mResBuffLen = 0;

            return res;
        }

    }

}
