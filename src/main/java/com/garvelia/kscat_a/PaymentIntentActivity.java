package com.garvelia.kscat_a;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.garvelia.kscat_a.common.EncryptedCardData;
import com.garvelia.kscat_a.common.ErrorData;
import com.garvelia.kscat_a.common.GarveLiaCode;
import com.garvelia.kscat_a.common.StateSetting;
import com.garvelia.kscat_a.common.TelexCommService;
import com.garvelia.kscat_a.common.TransactionData;
import com.garvelia.kscat_a.common.TransactionData_AP;
import com.garvelia.kscat_a.common.TransactionData_CP;
import com.garvelia.kscat_a.common.TransactionData_DW;
import com.garvelia.kscat_a.common.TransactionData_OW;
import com.garvelia.kscat_a.common.Utils;
import com.garvelia.kscat_a.fnlib.LibConnectActivity;
import com.garvelia.kscat_a.print.Print;
import com.garvelia.kscat_a.reader.Reader;
import com.garvelia.kscat_a.signpad.Signpad;
import com.garvelia.kscat_a.sqlite.DBHelper;
import com.garvelia.kscat_a.sqlite.ShopConfigContract;
import com.garvelia.kscat_a.sqlite.TransactionContract;
import com.garvelia.kscat_a.usbserial.USBConnectActivity;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 거래 요청 된 Telegram을 분석 하여 적절한 Function로 진행한다.
 *
 * Payment request activity: it builds or forwards a request telegram, sends it through
 * TelexCommService, parses the reply into the TransactionData variant chosen by mCheckTelegram,
 * and returns the reply in mResIntent. Helper screens are launched and the calling thread blocks
 * on mWait until their result arrives.
 *
 * Runs a payment requested by Intent through the card reader and sign pad. mWait hands reader and
 * pad responses over to the worker thread.
 */
public class PaymentIntentActivity extends AppCompatActivity {
    public static boolean mRunningFlag = false;
    final String TAG = "PaymentIntentActivity";
    String mLanguage = "ko";
    public static Context mContext;
    private StateSetting mApp;
    private static Wait mWait;
    byte[] mRecvTelegram;
    byte[] mSignData;
    byte[] mPINData;
    byte[] mSendTelex;
    Intent mResIntent;
    Intent mGetIntent;
    int mRes = GarveLiaCode.ERROR_SUCCESS;
    String mTradeCode = "";
    String mTradeType;
    Handler mReaderHandler;
    Bundle mKsNfcBundle = null;
    Bundle mKsNfcResBundle = null;

    byte[] mSendTelegram = new byte[16384];
    byte[] mSendTelegramBQ = new byte[4096];

    private boolean mIPPortSet = false;
    private String mIP = "203.0.113.10";
    private int mPort = 9563;
    int mSignLen = 0;
    int mReqTelLen = 0;
    int mResTelLen = 0;

    boolean mInsertFlag = false;
    boolean mFallBackFlag = false;
    boolean mPrintFg = false;
    // 통신 중 여부
    boolean mblCommunicationFlag = false;
    boolean mblReqCashCard = false;
    boolean mblCompGetCardData = false;
    boolean mblC2Flag = false;


    int mCheckTelegram;
    int mPosNegativeCancel = 0;
    /**
     * Fixed-width copies of the instalment (2 bytes) and total amount (12 bytes) fields, taken
     * from telegram offsets 192 and 194.
     */
    byte[] mInstalment = new byte[2];
    byte[] mTotalAmt = new byte[12];

    int mReaderInitCnt = 0;

    private TelexCommService mTelexCommService;

    /**
     * 서명패드 객체
     */
    private Signpad mSignpad;

    /**
     * EncryptedCard 객체
     */
    private EncryptedCardData mEncryptedCardData;

    /**
     * DB Helper 객체
     */
    private DBHelper mDBHelper;

    /**
     * Reader 객체
     */
    private Reader mReader = null;
    private ReaderRecvThread mReaderRecvThread = null;
    private PadRecvThread mPadRecvThread = null;
    private Thread mPaymentThread = null;

    /**
     * 다이얼로그
     */
    AlertDialog.Builder mAlertDialog;

    public TransactionData mTransactionData;
    public TransactionData_OW mTransactionData_OW;
    public TransactionData_DW mTransactionData_DW;
    public TransactionData_CP mTransactionData_CP;
    public TransactionData_AP mTransactionData_AP;

    /**
     * UI TextView
     */
    TextView mTvWaitMsg;
    TextView mTvStatusMsg;
    TextView mTvDeviceStatus;
    Button mCancelBtn;

    private ActivityResultLauncher<Intent> mSignPadConrolLauncher;
    private ActivityResultLauncher<Intent> mUsbReconnectingLauncher;
    private ActivityResultLauncher<Intent> mKsNfcLauncher;

    // Taken once, when the class loads, so a handler installed on a later start does not chain
    // to the one before it.
    private static final Thread.UncaughtExceptionHandler sDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    class ThreadExceptionHandler implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // The cast assumes every uncaught Throwable is an Exception; an Error fails the cast,
            // and the finally block still hands it on to the previous default handler.
            try {
                Utils.LogWrapper.writeLog(mContext, "Payment Exception", t.getName() + " : " + Utils.getPrintStackTrace((Exception) e));
            } finally {
                if (sDefaultHandler != null) {
                    sDefaultHandler.uncaughtException(t, e);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //기본 예외 처리기 설정
        Thread.setDefaultUncaughtExceptionHandler(new ThreadExceptionHandler());
        mContext = this;
        mApp = (StateSetting) this.getApplication();
        Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "PaymentIntentActivity start, App Ver : " + mApp.getAppVersion());

        // The extras are read before the locale is applied, so mLanguage from the intent decides
        // the language of the layout inflated below.
        getExtraParams();
        Locale locale = new Locale(mLanguage);
        Configuration conf = new Configuration();
        conf.locale = locale;
        mContext.getResources().updateConfiguration(conf, null);

        setContentView(R.layout.activity_payment_intent);

        Log.e(TAG, "call onCreate");

        setResultLauncher();

        StateSetting.callPackageName = getCallingPackage();

        // Each SDK range needs its own set of runtime permissions, split at levels 31 and 33.
        String []permissions;
        if (Build.VERSION.SDK_INT < 31)
            permissions = Utils.PERMISSIONS_UNDER_31;
        else if (Build.VERSION.SDK_INT < 33)
            permissions = Utils.PERMISSIONS_UNDER_33;
        else
            permissions = Utils.PERMISSIONS;

        //권한 체크
        if (!Utils.CheckPermissions(mContext, permissions)) {
            Utils.LogWrapper.writeLog(mContext, TAG, "KSCAT_A Permission Check");
            mRes = 1007;
            setResultIntent(1007);
            setResult(Activity.RESULT_CANCELED, mResIntent);
            finish();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        Log.e(TAG, "call onPostCreate");

        // Intent 중복 실행 처리
        if (mRunningFlag) {
            //Intent 중복 실행
            Utils.LogWrapper.writeLog(mContext, TAG, "PaymentIntent is already start");
            mRes = 1003;
            setResultIntent(1003);
            setResult(Activity.RESULT_CANCELED, mResIntent);
            finish();
            return;
        } else {
            mRunningFlag = true;
        }

        mCancelBtn = (Button) findViewById(R.id.paymentCancelBtn);
        mCancelBtn.setOnClickListener(cancelBtnOnClickListener);

        mTvWaitMsg = (TextView) findViewById(R.id.waitText);
        mTvDeviceStatus = (TextView) findViewById(R.id.countTimeout);
        mTvStatusMsg = (TextView) findViewById(R.id.statusMsg);
        mAlertDialog = new AlertDialog.Builder(this);

        mTvWaitMsg.setTextSize(mApp.getPaymentTitleFontSize());
        mTvStatusMsg.setTextSize(mApp.getPaymentSubMsgFontSize());

        //Check the Ip PortNumber
        if (mIPPortSet) {
            if (!Utils.checkIp(mIP) || !Utils.checkPort(mPort)) {
                Utils.LogWrapper.writeLog(mContext, TAG, "Invalid IP Address or Port Number.");
                mRes = 3010;
                setResultIntent(3010);
                setResult(Activity.RESULT_CANCELED, mResIntent);
                finish();
                return;
            }
        }

        varInit();

        // When no reader model is in memory it is reloaded from preferences; a KSR-02 connected
        // over type B starts with mReaderInitCnt set to 2.
        if (mApp.getReaderModelNo().length() < 1) {
            SharedPreferences settings = getSharedPreferences("Variable", Activity.MODE_PRIVATE);
            mApp.setReaderModelNo(settings.getString("ReaderModelNo", ""));
            if (mApp.getReaderModelNo().contains("KSR-02")) {
                if (mApp.mReaderState.getConnType().equals("B")) {
                    mReaderInitCnt = 2;
                }
            }
        }

        // The checks are tried in this order and the first match wins, so a telegram that fits
        // several formats takes the earliest one; checkTran only runs when none of the specific
        // checks return 0.
        if (checkTran_SP(mSendTelegram, mReqTelLen) == 0) {
            mCheckTelegram = 9;
        } else if (checkTran_QB(mSendTelegram, mReqTelLen) == 0) {
            mCheckTelegram = 8;
        } else if (checkTran_Sub(mSendTelegram, mReqTelLen) == 0) {
            mCheckTelegram = 6;
        } else if (checkTran_AP(mSendTelegram, mReqTelLen) == 0) {
            mCheckTelegram = 4;
        } else if (checkTran_CP(mSendTelegram, mReqTelLen) == 0) {
            mCheckTelegram = 5;
        } else if (checkTran_KSNFC(mKsNfcBundle, mSendTelegram, mReqTelLen) == 0) {
            mCheckTelegram = 14;
        } else {
            mCheckTelegram = checkTran(mSendTelegram, mReqTelLen);
        }

        // The original request is kept in mSendTelegramBQ before reCreateTelex rewrites
        // mSendTelegram in place.
        if (mCheckTelegram == 8) {
            System.arraycopy(mSendTelegram, 0, mSendTelegramBQ, 0, mReqTelLen);
            int nCheckTelegram = PayMethodCheck(mSendTelegram);
            mCheckTelegram = nCheckTelegram;
            reCreateTelex(nCheckTelegram, mSendTelegram, mReqTelLen);
        }

        //tx_PaymentInfo to ksNfcBundle
        if (mCheckTelegram == 14) {
            if (mKsNfcBundle == null) {
                mKsNfcBundle = CreateKsNfcBundle(mSendTelegram);
            }
        }

        if (mCheckTelegram == 9) {
            mCheckTelegram = SPMethodCheck(mSendTelegram);
        }

        // Every route except the sub action (6) needs a network, so no connectivity overrides the
        // chosen route with 3001.
        if (mCheckTelegram != 6) {
            if (Utils.getNetworkConnectivityStatus(mContext) == 0) {
                mCheckTelegram = 3001;
            }
        }

        if (StateSetting.isBackground)
            Utils.moveToForeground(getApplicationContext(), this);

        switch (mCheckTelegram) {
            case 0:
                PaymentThreadStart();
                break;
            case 6:
                SubActionThreadStart();
                break;
            case 3:
                PrintThreadStart();
                break;
            case 10:
                HKThreadStart();
                break;
            case 86:
                ByPassKAKAOThreadStart();
                break;
            case 2:
            case 4:
            case 5:
            case 7:
            case 13:
            case 84:
            case 85:
            case 87:
            case 88:
                ByPassThreadStart();
                break;
            case 11:
                CupThreadStart();
                break;
            case 14:
                KSNFCThreadStart();
                break;
            case 91:
            case 92:
                PaymentSPThreadStart();
                break;
            case 3001:
                mRes = 3001;
                finishApp();
                break;
            default:
                mRes = 1001;
                finishApp();
                break;
        }
    }

    // 인텐트로 전달 받은 변수를  설정한다.
    public void getExtraParams() {
        mGetIntent = getIntent();
        mReqTelLen = mGetIntent.getIntExtra("TelegramLength", 0);
        mTradeCode = mGetIntent.getStringExtra("TradeCode");
        mSignData = mGetIntent.getByteArrayExtra("SignData");
        mSignLen = mGetIntent.getIntExtra("SignLen", 0);
        byte[] tmpRecDataBuff = mGetIntent.getByteArrayExtra("Telegram");
        boolean validRequest = tmpRecDataBuff != null && tmpRecDataBuff.length <= mSendTelegram.length
                && mReqTelLen >= 0 && mReqTelLen <= mSendTelegram.length;

        Utils.clearMemory(mSendTelegram, mSendTelegram.length);
        if (validRequest) {
            Utils.LogWrapper.writeLog(mContext, "#ICCheck", "Intent Request data : \n" + Utils.HexDump.dumpHexString(tmpRecDataBuff));
            System.arraycopy(tmpRecDataBuff, 0, mSendTelegram, 0, tmpRecDataBuff.length);
        }

        // 서명 데이터는 전문 뒤에 붙인다.
        if (mSignData != null) {
            if (validRequest && mSignLen >= 0 && mSignLen <= mSignData.length
                    && mSignLen <= mSendTelegram.length - mReqTelLen) {
                System.arraycopy(mSignData, 0, mSendTelegram, mReqTelLen, mSignLen);
                mReqTelLen += mSignLen;
            } else {
                validRequest = false;
            }
        }

        if (!validRequest) {
            Utils.LogWrapper.writeLog(mContext, TAG, "Invalid intent request data");
            Utils.clearMemory(mSendTelegram, mSendTelegram.length);
            mReqTelLen = 0;
            mTradeCode = null;
        }

        mTradeType = new String(mSendTelegram, 5, 2);

        String tmp = new String(mSendTelegram, 114, 3);
        if (tmp.equals("PRT")) {
            byte[] NoSignData = new byte[3];
            Arrays.fill(NoSignData, ((byte) 0x20));
            mPrintFg = true;
            //NoSign tag 값 삭제
            System.arraycopy(NoSignData, 0, mSendTelegram, 114, 3);
        } else {
            mPrintFg = false;
        }
    }

    /**
     * 서명패드 제어, USB 재연결, KS-NFC 결제앱의 결과를 대기 중인 Wait로 전달한다.
     */
    public void setResultLauncher() {
        mSignPadConrolLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // 20 : 공유키 응답, 21 : 오류 응답, 11 : 암호화 PIN
                        if (result.getResultCode() == 20 || result.getResultCode() == 21 || result.getResultCode() == 11) {
                            mWait.setNotifyResData(result.getData().getByteArrayExtra("result"));
                        } else {
                            if (mPaymentThread != null && mPaymentThread.isAlive()) {
                                mPaymentThread.interrupt();
                            }
                            mRes = 1000;
                        }
                    }
                }
        );

        mUsbReconnectingLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == 30) {
                            mWait.setNotifyResData(result.getData().getByteArrayExtra("resultByte"));
                        }
                    }
                }
        );

        mKsNfcLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getData() != null) {
                            mKsNfcResBundle = result.getData().getExtras();
                        }
                        mWait.setNotify();
                    }
                }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 400:   // 서명패드
                if (resultCode == 40) {
                    byte[] encSignData = data.getByteArrayExtra("encSignData");
                    mWait.setNotifyResData(encSignData);
                } else if (resultCode == 41) {
                    if (mPaymentThread != null && mPaymentThread.isAlive()) {
                        mPaymentThread.interrupt();
                    }
                    mRes = 1000;
                }
                break;

            case 900:   // USB, Lib 재연결
                if (resultCode == 30) {
                    mWait.setNotifyResData(data.getByteArrayExtra("resultByte"));
                }
                break;

            case 1000:  // 번호 입력
                if (resultCode == 100 || resultCode == 102) {
                    mWait.setNotifyResData(data.getByteArrayExtra("result"));
                } else if (resultCode == 1001) {
                    // 카드 리더기로 현금영수증 카드를 읽는다.
                    mblReqCashCard = true;
                    mWait.setNotify();
                } else if (resultCode == 101) {
                    if (mPaymentThread != null && mPaymentThread.isAlive()) {
                        mPaymentThread.interrupt();
                    }
                    mRes = 1000;
                }
                break;
        }
    }

    private void clearCardData() {
        if (mEncryptedCardData != null)
            mEncryptedCardData.clear();
    }

    // 변수 초기화
    public void varInit() {
        mDBHelper = new DBHelper(this);
        mTelexCommService = new TelexCommService(this.getApplicationContext());
        mEncryptedCardData = new EncryptedCardData(mContext);
        mWait = new Wait();

        mFallBackFlag = false;
        mInsertFlag = false;
    }

    public void PaymentThreadStart() {
        if (mReader == null) {
            startReaderThread();
        }
        Runnable task = new PaymentThread();
        mPaymentThread = new Thread(task);
        mPaymentThread.start();
    }

    public void SubActionThreadStart() {
        if (mReader == null) {
            startReaderThread();
        }
        Runnable task = new SubActionThread();
        mPaymentThread = new Thread(task);
        mPaymentThread.start();
    }

    public void PrintThreadStart() {
        Runnable task = new PrintThread();
        mPaymentThread = new Thread(task);
        mPaymentThread.start();
    }

    public void HKThreadStart() {
        if (mReader == null) {
            startReaderThread();
        }
        Runnable task = new HKThread();
        mPaymentThread = new Thread(task);
        mPaymentThread.start();
    }

    public void ByPassKAKAOThreadStart() {
        Runnable task = new ByPassKAKAOThread();
        mPaymentThread = new Thread(task);
        mPaymentThread.start();
    }

    public void ByPassThreadStart() {
        Runnable task = new ByPassThread();
        mPaymentThread = new Thread(task);
        mPaymentThread.start();
    }

    public void CupThreadStart() {
        if (mReader == null) {
            startReaderThread();
        }
        Runnable task = new CupThread();
        mPaymentThread = new Thread(task);
        mPaymentThread.start();
    }

    public void KSNFCThreadStart() {
        Runnable task = new KsNFcThread();
        mPaymentThread = new Thread(task);
        mPaymentThread.start();
    }

    public void PaymentSPThreadStart() {
        if (mReader == null) {
            startReaderThread();
        }
        Runnable task = new PaymentSPThread();
        mPaymentThread = new Thread(task);
        mPaymentThread.start();
    }

    private void startReaderThread() {
        mReaderRecvThread = new ReaderRecvThread();

        mReaderRecvThread.setDaemon(true);
        mReaderRecvThread.start();

        while (true) {
            if (mReaderRecvThread.mReaderHandler != null) {
                break;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (mApp.mReaderState.getConnType().equals("U")) {
            // USB 접근 권한 요청
            UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
            Utils.isUSBAvailable(manager, mApp.mReaderState.getDevicePath(), this);
        }

        mReader = new Reader(this, mReaderRecvThread.mReaderHandler, mApp.mReaderState.getConnType());
    }

    /**
     * POS 망취소 방지 여부 : 요청 단말기번호로 등록된 가맹점 설정에 POS 시리얼번호가 있으면 1,
     * 시리얼번호가 없으면 -1 (사업자번호 입력 후 다운로드), 등록된 가맹점이 아니면 0
     */
    public int checkPosNegativeCancel(byte[] data, int length) {
        ShopConfigContract.ShopConfigData shopConf = mDBHelper.getShopConf();
        if (shopConf == null || shopConf.mTid == null || !shopConf.mTid.equals(new String(data, 14, 10).trim()))
            return 0;
        if (shopConf.mPosSerialNo == null || shopConf.mPosSerialNo.trim().length() == 0)
            return -1;
        return 1;
    }

    // 저장된 POS 시리얼번호(Base64)를 읽는다.
    public void getPosSerialNum(byte[] posSerialNo) {
        ShopConfigContract.ShopConfigData shopConf = mDBHelper.getShopConf();
        byte[] serialNo = Base64.decode(shopConf.mPosSerialNo, Base64.DEFAULT);
        System.arraycopy(serialNo, 0, posSerialNo, 0, serialNo.length);
    }

    public int SPMethodCheck(byte[] Telegram) {
        int nCheckTelegram = 0;
        String strVanColumn = new String(Telegram, 5, 2);
        String strStoreCode = new String(Telegram, 7, 2);
        String strBusinessNo = new String(Telegram, 154, 37);
        String strTrCode = new String(Telegram, 335, 4);

        // Code 91 needs a non-blank value at 154..190, a store code other than 80, a tr code other
        // than "KSI ", and either column MS or column SP with store code 10 or 40; otherwise store
        // codes 01 and 80 give 92, and everything else gives 100, which reaches the default branch
        // and finishes with 1001.
        if ((strBusinessNo.trim().length() > 0) && !strStoreCode.equals("80") && !strTrCode.equals("KSI ")
                && (strVanColumn.equals("MS") || (strVanColumn.equals("SP") && (strStoreCode.equals("10") || strStoreCode.equals("40"))))) {
            nCheckTelegram = 91;
        } else if (strStoreCode.equals("01") || strStoreCode.equals("80")) {
            nCheckTelegram = 92;
        } else {
            nCheckTelegram = 100;
        }

        return nCheckTelegram;
    }

    public int PayMethodCheck(byte[] Telegram) {
        int nCheckTelegram = 0;
        // Integer.parseInt throws on a non-numeric length field, and the offsets up to 481 assume
        // the buffer holds at least that many bytes.
        String strLgth = new String(Telegram, 471, 4);
        int nLgth = Integer.parseInt(strLgth);

        // The prefix tests run in order and the first match wins, so the longer seven-character
        // prefixes are checked before the shorter ones.
        if (new String(Telegram, 475, 7).equals("hQVDUFY")) {
            nCheckTelegram = 87;
        } else if (new String(Telegram, 475, 6).equals("281006")) {
            nCheckTelegram = 86;
        } else if (new String(Telegram, 475, 7).equals("7055000")) {
            nCheckTelegram = 89;
        } else {
            if (new String(Telegram, 475, 2).equals("3-") || new String(Telegram, 475, 6).equals("800088")) {
                nCheckTelegram = 84;
            } else if (new String(Telegram, 475, 2).equals("10") ||
                    new String(Telegram, 475, 2).equals("11") ||
                    new String(Telegram, 475, 2).equals("12") ||
                    new String(Telegram, 475, 2).equals("13") ||
                    new String(Telegram, 475, 2).equals("14") ||
                    new String(Telegram, 475, 2).equals("15") ||
                    new String(Telegram, 475, 2).equals("25") ||
                    new String(Telegram, 475, 2).equals("26") ||
                    new String(Telegram, 475, 2).equals("27") ||
                    new String(Telegram, 475, 2).equals("28") ||
                    new String(Telegram, 475, 2).equals("29") ||
                    new String(Telegram, 475, 2).equals("30")) {
                nCheckTelegram = 85;
            } else {
                // 99 is the fallback when no prefix matches; a declared payment length of exactly
                // 21 is treated as code 88 instead.
                nCheckTelegram = 99;
                if (nLgth == 21) {
                    nCheckTelegram = 88;
                }
            }
        }

        return nCheckTelegram;
    }


    public Bundle CreateKsNfcBundle(byte[] Telegram) {
        Bundle bdKsNfcBundle = new Bundle();

        String arTerminalNo = new String(Telegram, 14, 10);
        String arEntryMode = new String(Telegram, 40, 1);
        String strTrCode = new String(Telegram, 9, 4);
        // Every numeric field is parsed with Integer.parseInt, so a blank or non-numeric field
        // throws; an amount that does not fit in an int would fail the same way.
        int inInstallment = Integer.parseInt(new String(Telegram, 192, 2));
        int inAmount = Integer.parseInt(new String(Telegram, 194, 12));
        int inSvc = Integer.parseInt(new String(Telegram, 206, 12));
        int inVat = Integer.parseInt(new String(Telegram, 218, 12));
        int inSupply = Integer.parseInt(new String(Telegram, 230, 12));
        int inTax = Integer.parseInt(new String(Telegram, 242, 12));
        String inApprovalNo = new String(Telegram, 272, 12);
        String inApprovalDate = new String(Telegram, 284, 6);

        String inNoSignatureFlag = new String(Telegram, 453, 1);
        int inTimeout = Integer.parseInt(mApp.getReaderTimeOut());

        bdKsNfcBundle.putString("inTerminalNo", arTerminalNo);
        // Only tr code 0200 maps to type 1; every other code, including 0420, maps to type 2.
        if (strTrCode.equals("0200")) {
            bdKsNfcBundle.putInt("inTranType", 1);
        } else {
            bdKsNfcBundle.putInt("inTranType", 2);
        }

        // An entry mode other than N, O or K leaves inEntryMode unset in the bundle.
        if (arEntryMode.equals("N"))
            bdKsNfcBundle.putInt("inEntryMode", 6);
        else if (arEntryMode.equals("O"))
            bdKsNfcBundle.putInt("inEntryMode", 3);
        else if (arEntryMode.equals("K"))
            bdKsNfcBundle.putInt("inEntryMode", 5);

        bdKsNfcBundle.putInt("inAmount", inAmount);
        bdKsNfcBundle.putInt("inSupply", inSupply);
        bdKsNfcBundle.putInt("inVat", inVat);
        bdKsNfcBundle.putInt("inTax", inTax);
        bdKsNfcBundle.putInt("inSvc", inSvc);
        bdKsNfcBundle.putInt("inInstallment", inInstallment);
        bdKsNfcBundle.putInt("inTimeout", inTimeout);
        bdKsNfcBundle.putBoolean("inProd", true);

        // The approval number and date are only added for 0420, the cancellation request.
        if (strTrCode.equals("0420")) {
            bdKsNfcBundle.putString("inApprovalNo", inApprovalNo);
            bdKsNfcBundle.putString("inApprovalDate", inApprovalDate);
        }

        // N or X maps to 1; any other value, including a blank, maps to 2.
        if (inNoSignatureFlag.equals("N") || inNoSignatureFlag.equals("X"))
            bdKsNfcBundle.putInt("inNoSignatureFlag", 1);
        else
            bdKsNfcBundle.putInt("inNoSignatureFlag", 2);

        return bdKsNfcBundle;
    }

    /**
     * Codes with no branch here, such as 99, leave the telegram unchanged.
     */
    public void reCreateTelex(int nCheckTelegram, byte[] Telegram, int nReqTelLen) {
        if (nCheckTelegram == 84) {
            CreateAPReqTelegram(Telegram, nReqTelLen);
        } else if (nCheckTelegram == 85) {
            CreateCPReqTelegram(Telegram, nReqTelLen);
        } else if (nCheckTelegram == 86) {
            CreateKAKAOReqTelegram(Telegram, nReqTelLen);
        } else if (nCheckTelegram == 87) {
            CreateNPReqTelegram(Telegram, nReqTelLen);
        } else if (nCheckTelegram == 88) {
            CreateAppCardReqTelegram(Telegram, nReqTelLen);
        } else if (nCheckTelegram == 89) {
            CreateTOSSReqTelegram(Telegram, nReqTelLen);
        }
    }

    public void CreateNPReqTelegram(byte[] Telegram, int nReqTelLen) {
        String agentCode = "MI";
        String templateCode = "01";
        byte arTelegram[] = agentCode.getBytes();
        int nPtr = arTelegram.length;

        arTelegram = Utils.insertBytes(arTelegram, nPtr, templateCode.getBytes());
        nPtr = arTelegram.length;

        arTelegram = Utils.insertBytes(arTelegram, nPtr, Telegram, 9, 4);
        nPtr = arTelegram.length;

        arTelegram = Utils.insertBytes(arTelegram, nPtr, Telegram, 13, 1);
        nPtr = arTelegram.length;

        // 단말기번호
        arTelegram = Utils.insertBytes(arTelegram, nPtr, Telegram, 14, 10);
        nPtr = arTelegram.length;

        arTelegram = Utils.insertBytes(arTelegram, nPtr, Telegram, 24, 4);
        nPtr = arTelegram.length;

        arTelegram = Utils.insertBytes(arTelegram, nPtr, Telegram, 28, 12);
        nPtr = arTelegram.length;

        // 입력구분
        arTelegram = Utils.insertBytes(arTelegram, nPtr, Telegram, 40, 1);
        nPtr = arTelegram.length;

        arTelegram = Utils.insertBytes(arTelegram, nPtr, Telegram, 41, 20);
        nPtr = arTelegram.length;

        arTelegram = Utils.insertBytes(arTelegram, nPtr, Telegram, 61, 20);
        nPtr = arTelegram.length;

        arTelegram = Utils.insertBytes(arTelegram, nPtr, Telegram, 81, 1);
        nPtr = arTelegram.length;

        arTelegram = Utils.insertBytes(arTelegram, nPtr, Telegram, 82, 16);
        nPtr = arTelegram.length;

        arTelegram = Utils.insertBytes(arTelegram, nPtr, Telegram, 98, 16);
        nPtr = arTelegram.length;

        arTelegram = Utils.insertBytes(arTelegram, nPtr, Telegram, 114, 40);
        nPtr = arTelegram.length;

        arTelegram = Utils.insertBytes(arTelegram, nPtr, Telegram, 154, 37);
        nPtr = arTelegram.length;

        arTelegram = Utils.insertBytes(arTelegram, nPtr, GarveLiaCode.FS);
        nPtr = arTelegram.length;

        // 할부개월
        arTelegram = Utils.insertBytes(arTelegram, nPtr, Telegram, 192, 2);
        nPtr = arTelegram.length;

        // 총금액
        arTelegram = Utils.insertBytes(arTelegram, nPtr, Telegram, 194, 12);
        nPtr = arTelegram.length;

        // 봉사료
        arTelegram = Utils.insertBytes(arTelegram, nPtr, Telegram, 206, 12);
        nPtr = arTelegram.length;

        // 부가세
        arTelegram = Utils.insertBytes(arTelegram, nPtr, Telegram, 218, 12);
        nPtr = arTelegram.length;

        // 공급가액
        arTelegram = Utils.insertBytes(arTelegram, nPtr, Telegram, 230, 12);
        nPtr = arTelegram.length;

        // 세금
        arTelegram = Utils.insertBytes(arTelegram, nPtr, Telegram, 242, 12);
        nPtr = arTelegram.length;

        arTelegram = Utils.insertBytes(arTelegram, nPtr, Telegram, 254, 2);
        nPtr = arTelegram.length;

        arTelegram = Utils.insertBytes(arTelegram, nPtr, Telegram, 256, 16);
        nPtr = arTelegram.length;

        // 승인번호
        arTelegram = Utils.insertBytes(arTelegram, nPtr, Telegram, 272, 12);
        nPtr = arTelegram.length;

        arTelegram = Utils.insertBytes(arTelegram, nPtr, Telegram, 302, 6);
        nPtr = arTelegram.length;

        arTelegram = Utils.insertBytes(arTelegram, nPtr, Telegram, 308, 13);
        nPtr = arTelegram.length;

        arTelegram = Utils.insertBytes(arTelegram, nPtr, Telegram, 321, 2);
        nPtr = arTelegram.length;

        arTelegram = Utils.insertBytes(arTelegram, nPtr, Telegram, 323, 30);
        nPtr = arTelegram.length;

        arTelegram = Utils.insertBytes(arTelegram, nPtr, Telegram, 353, 4);
        nPtr = arTelegram.length;

        arTelegram = Utils.insertBytes(arTelegram, nPtr, Telegram, 357, 20);
        nPtr = arTelegram.length;

        arTelegram = Utils.insertBytes(arTelegram, nPtr, Telegram, 377, 1);
        nPtr = arTelegram.length;

        arTelegram = Utils.insertBytes(arTelegram, nPtr, Telegram, 378, 1);
        nPtr = arTelegram.length;

        arTelegram = Utils.insertBytes(arTelegram, nPtr, Telegram, 379, 1);
        nPtr = arTelegram.length;

        arTelegram = Utils.insertBytes(arTelegram, nPtr, Telegram, 380, 1);
        nPtr = arTelegram.length;

        arTelegram = Utils.insertBytes(arTelegram, nPtr, Telegram, 381, 30);
        nPtr = arTelegram.length;

        arTelegram = Utils.insertBytes(arTelegram, nPtr, Telegram, 411, 60);
        nPtr = arTelegram.length;

        // 결제 전문부
        int nPayLen = Integer.parseInt(new String(Telegram, 471, 4));
        // The declared payment-data length at offsets 471..474 must fit inside the buffer after
        // offset 475; a negative or oversized value drops the request to code 99 instead of
        // letting insertBytes copy past the end of Telegram.
        if (nPayLen < 0 || nPayLen > Telegram.length - 475) {
            Utils.LogWrapper.writeLog(mContext, TAG, "Invalid payment data length : " + nPayLen);
            mCheckTelegram = 99;
            return;
        }

        arTelegram = Utils.insertBytes(arTelegram, nPtr, Telegram, 471, 4);
        nPtr = arTelegram.length;

        // The external payment data is copied with its own declared length, so the output size
        // depends on the value checked above rather than on a fixed field width.
        arTelegram = Utils.insertBytes(arTelegram, nPtr, Telegram, 475, nPayLen);    // 외부결제전문
        nPtr = arTelegram.length;

        arTelegram = Utils.insertBytes(arTelegram, nPtr, Telegram, 1121, 1);
        nPtr = arTelegram.length;

        // 구분값이 "S"이면 추가 필드가 뒤따름
        if (new String(Telegram, 1121, 1).equals("S")) {
            arTelegram = Utils.insertBytes(arTelegram, nPtr, Telegram, 1122, 2);
            nPtr = arTelegram.length;

            arTelegram = Utils.insertBytes(arTelegram, nPtr, Telegram, 1124, 16);
            nPtr = arTelegram.length;

            arTelegram = Utils.insertBytes(arTelegram, nPtr, Telegram, 1140, 4);
            nPtr = arTelegram.length;

            // The trailing variable part runs from offset 1144 to the request length minus 2, so a
            // request of 1200 bytes yields 1200 - 1146 = 54 bytes; a request shorter than 1146 is
            // rejected with code 99.
            int nFormTypeLen = mReqTelLen - 1146;
            if (nFormTypeLen < 0 || nFormTypeLen > Telegram.length - 1144) {
                Utils.LogWrapper.writeLog(mContext, TAG, "Invalid telegram length : " + mReqTelLen);
                mCheckTelegram = 99;
                return;
            }
            arTelegram = Utils.insertBytes(arTelegram, nPtr, Telegram, 1144, nFormTypeLen);
        }

        // MI전문 전체 암호패킷 수정
        byte reqTelegram[] = Utils.recreatePacketByApprovalFormat(arTelegram);
        // The rebuilt packet is copied back over the caller's buffer, so it must not be longer
        // than that buffer; otherwise the request is downgraded to code 99 and the original
        // telegram is left untouched.
        if (reqTelegram.length > Telegram.length) {
            Utils.LogWrapper.writeLog(mContext, TAG, "Invalid telegram length : " + reqTelegram.length);
            mCheckTelegram = 99;
            return;
        }

        // The whole buffer is cleared before the copy so that no bytes of the longer original
        // request remain past the new length.
        Utils.clearMemory(Telegram, Telegram.length);
        System.arraycopy(reqTelegram, 0, Telegram, 0, reqTelegram.length);
        // mReqTelLen is updated here, so later senders use the rebuilt length rather than the
        // incoming one.
        mReqTelLen = reqTelegram.length;

        Log.e("PaymentIntentActivity", "CreateMIReqTelegram Len : " + mReqTelLen);
    }

    /**
     * 버튼 이벤트
     */
    View.OnClickListener cancelBtnOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only the payment thread is interrupted; mRes is set to 1000 either way, so threads
            // that poll it can see the cancel.
            if (mPaymentThread != null && mPaymentThread.isAlive()) {
                mPaymentThread.interrupt();
            }
            mRes = 1000;
        }
    };


    /**
     * Bound to the main looper so worker threads can update the views; what 0 sets the status
     * line, 1 the device status line, and 2 the wait message.
     */
    final Handler mMainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    mTvStatusMsg.setText((String) msg.obj);
                    break;
                case 1:
                    mTvDeviceStatus.setText((String) msg.obj);
                    break;
                case 2:
                    mTvWaitMsg.setText((String) msg.obj);
                    break;
            }
        }
    };

    // 카드 삽입/제거 상태에 따라 화면 메시지를 변경한다.
    private void CardStatusUiChange(byte[] resData) {
        byte[] codeTmp = new byte[3];
        System.arraycopy(resData, 4, codeTmp, 0, 3);
        String str = new String(codeTmp);

        if (str.equals("INS")) {    // 리더기에 카드가 삽입된 경우
            Utils.LogWrapper.writeLog(mContext, TAG, "CardStatusUiChange INS");

            mInsertFlag = true;

            UIChange(mTvStatusMsg, getString(R.string.card_insert_status_txt));

            byte[] strAmt = new byte[9];
            System.arraycopy(mTotalAmt, 3, strAmt, 0, 9);
            mReader.SendDataDevice(mReader.ReaderCardData("IC", strAmt, mApp.getReaderTimeOut().getBytes()));
        } else if (str.equals("DEL")) { // 리더기에서 카드가 제거된 경우 (카드 읽기 요청은 commandIDProc에서 보낸다)
            Utils.LogWrapper.writeLog(mContext, TAG, "CardStatusUiChange DEL");
            mInsertFlag = false;

            if (!mFallBackFlag) {
                UIChange(mTvWaitMsg, getString(R.string.payment_process_wait_txt));
                if (mblReqCashCard) {
                    UIChange(mTvStatusMsg, getString(R.string.cash_card_read_status_txt));
                } else {
                    UIChange(mTvStatusMsg, getString(R.string.payment_process_status_txt));
                }
            }

            // 폴백 중 락타입, 모터타입일 경우 메시지 처리
            if (mFallBackFlag && (mApp.mLockType || mApp.mMotorType)) {
                UIChange(mTvStatusMsg, getString(R.string.card_reading_status_txt));
            }
        }
    }

    public void UIChange(Object view, String text) {
        Message msg = mMainHandler.obtainMessage();
        if (view.equals(mTvStatusMsg)) {
            msg.what = 0;
        } else if (view.equals(mTvDeviceStatus)) {
            msg.what = 1;
        } else if (view.equals(mTvWaitMsg)) {
            msg.what = 2;
        }
        msg.obj = text;
        mMainHandler.sendMessage(msg);
    }
 //전문길이

	/*
	 * CreateAppCardReqTelegram
	 */
	public void CreateAppCardReqTelegram(byte[] reqTelegram, int size) {
		byte[] temp = null;
		temp = "MS".getBytes(); // 전문구분

		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 7, 2); // 단말기구분
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 9, 4); // 단말기번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 13, 1); // 거래일련번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 14, 10); // USIM모델번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 24, 4); // 요청기관코드
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 28, 12); // 단말기TID

		// 부가정보
		temp = Utils.insertBytes(temp, temp.length, "S".getBytes(), 0, 1); // 복합거래여부
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 41, 20); // 사업자번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 61, 20); // 번호구분
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 81, 1); // 본인확인구분
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 82, 16); // 본인확인전화번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 98, 16); // 본인확인전화번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 114, 40); // 통신사명

		// 37바이트 영역: 주문번호 + QR코드구분자 + QR고정가맹점코드
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 475, 21); // 주문번호
		temp = Utils.insertBytes(temp, temp.length, "=8911".getBytes(), 0, 5); // QR코드구분자
		temp = Utils.insertBytes(temp, temp.length, "           ".getBytes(), 0, 11); // QR고정가맹점코드

		// 고정할부정보
		temp = Utils.insertBytes(temp, temp.length, GarveLiaCode.FS); //구분자
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 192, 2); // 카드유형
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 194, 12); // 업종정보
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 206, 12); // 사업자번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 218, 12); // 가맹점번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 230, 12); // 결제수단코드
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 242, 12); // 거래구분코드
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 254, 2); // 거래구분코드
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 256, 16); // 신용카드 유효/생년월일
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 272, 12); // 결제금액
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 302, 6); // 세금
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 308, 13); // 승인번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 321, 2); // 할부개월
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 323, 30); // 가맹점명
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 353, 4); // 현금영수증 코드
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 357, 20); // 원거래번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 377, 1); // 현금영수증 승인구분
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 378, 1); // FILLER
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 379, 1); // 부가세면제구분코드
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 380, 1); // 입력방법코드
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 381, 30); // 고객이메일
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 411, 60); // 전화번호

		// SI업무시
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 1121,1); // SI적용여부,
		if(new String(reqTelegram, 1121 , 1).equals("S")) {
			temp = Utils.insertBytes(temp, temp.length, reqTelegram, 1122,2); // EMV_용량
			temp = Utils.insertBytes(temp, temp.length, reqTelegram, 1124,16); // Serial
			temp = Utils.insertBytes(temp, temp.length, reqTelegram, 1140,4); // CVM_용량
			temp = Utils.insertBytes(temp, temp.length, reqTelegram, 1144, mReqTelLen - 1146); // EMVDATA
		}

		temp = Utils.recreatePacketByApprovalFormat(temp);

		Utils.clearMemory(reqTelegram, reqTelegram.length);
		System.arraycopy(temp, 0, reqTelegram, 0, temp.length);
		mReqTelLen = temp.length;
        Log.e("PaymentIntentActivity", "CreateAppCardReqTelegram Len : " + mReqTelLen);
		Log.e("PaymentIntentActivity", "CreateAppCardReqTelegram : \n" + Utils.HexDump.dumpHexString(temp));
	}
	
	/*
	 * CreateTOSSReqTelegram
	 */
	public void CreateTOSSReqTelegram(byte[] reqTelegram, int size) {
		byte[] temp = null;
		temp = "MP".getBytes(); // 전문구분

		temp = Utils.insertBytes(temp, temp.length, "01".getBytes()); // 단말기구분
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 9, 4); // 단말기번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 13, 1); // 거래일련번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 14, 10); // USIM모델번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 24, 4); // 요청기관코드
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 28, 12); // 단말기TID

		// 부가정보
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 40, 1); // 복합거래여부
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 41, 20); // 사업자번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 61, 20); // 번호구분
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 81, 1); // 본인확인구분
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 82, 16); // 본인확인전화번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 98, 16); // 본인확인전화번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 114, 40); // 통신사명

		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 154, 37);

		// 고정할부정보
		temp = Utils.insertBytes(temp, temp.length, GarveLiaCode.FS); //구분자
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 192, 2); // 카드유형
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 194, 12); // 업종정보
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 206, 12); // 사업자번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 218, 12); // 가맹점번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 230, 12); // 결제수단코드
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 242, 12); // 거래구분코드
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 254, 2); // 거래구분코드
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 256, 16); // 신용카드 유효/생년월일
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 272, 12); // 결재금액
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 302, 6); // 세금
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 308, 13); // 승인번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 321, 2); // 할부개월
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 323, 30); // 가맹점명
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 353, 4); // 현금영수증 코드
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 357, 20); // 원거래번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 377, 1); // 현금영수증 승인구분
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 378, 1); // FILLER
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 379, 1); // 부가세면제구분코드
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 380, 1); // 입력방법코드
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 381, 30); // 고객이메일
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 411, 60); // 전화번호

		// 바코드 고정정보
		int barcodeDataLen = Integer.parseInt(new String(reqTelegram, 471, 4)); // 바코드길이
		barcodeDataLen = Math.max(0, Math.min(barcodeDataLen, reqTelegram.length - 475));
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 471, 4); // 바코드길이
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 475, barcodeDataLen); // 바코드데이터(길이가
		// 바뀔수 있음)

		// SI업무시
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 1121,1); // SI적용여부,
		if(new String(reqTelegram, 1121 , 1).equals("S")) {
			temp = Utils.insertBytes(temp, temp.length, reqTelegram, 1122,2); // EMV_용량
			temp = Utils.insertBytes(temp, temp.length, reqTelegram, 1124,16); // Serial
			temp = Utils.insertBytes(temp, temp.length, reqTelegram, 1140,4); // CVM_용량
			temp = Utils.insertBytes(temp, temp.length, reqTelegram, 1144, mReqTelLen - 1146); // EMVDATA
		}

		temp = Utils.recreatePacketByApprovalFormat(temp);

		Utils.clearMemory(reqTelegram, reqTelegram.length);
		System.arraycopy(temp, 0, reqTelegram, 0, temp.length);
		mReqTelLen = temp.length;
        Log.e("PaymentIntentActivity", "CreateMIReqTelegram Len : " + mReqTelLen);
		Log.e("PaymentIntentActivity", "CreateMIReqTelegram : \n" + Utils.HexDump.dumpHexString(temp));
	}
	
	/*
	 * 카카오페이 결제
	 */
	public void CreateKAKAOReqTelegram(byte[] reqTelegram, int size) {
		byte[] temp = null;
		temp = "PC".getBytes(); // 전문구분

		temp = Utils.insertBytes(temp, temp.length, "11".getBytes()); // 단말기구분
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 9, 4); // 단말기번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 13, 1); // 거래일련번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 14, 10); // USIM모델번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 24, 4); // 요청기관코드
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 28, 12); // 단말기TID

		// 부가정보
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 40, 1); // 복합거래여부
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 41, 20); // 사업자번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 61, 20); // 번호구분
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 81, 1); // 본인확인구분
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 82, 16); // 본인확인전화번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 98, 16); // 본인확인전화번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 114, 40); // 통신사명

		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 475, 37); // 카카오페이결제바코드


		// 고정할부정보
		temp = Utils.insertBytes(temp, temp.length, GarveLiaCode.FS); //구분자
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 192, 2); // 카드유형
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 194, 12); // 업종정보
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 206, 12); // 사업자번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 218, 12); // 가맹점번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 230, 12); // 결제수단코드
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 242, 12); // 거래구분코드
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 254, 2); // 거래구분코드
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 256, 16); // 신용카드 유효/생년월일
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 272, 12); // 결재금액
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 302, 6); // 세금
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 308, 13); // 승인번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 321, 2); // 할부개월
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 323, 30); // 가맹점명
		temp = Utils.insertBytes(temp, temp.length, "KKOM".getBytes()); // 현금영수증 코드
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 357, 20); // 원거래번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 377, 1); // 현금영수증 승인구분
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 378, 1); // FILLER
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 379, 1); // 부가세면제구분코드
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 380, 1); // 입력방법코드
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 381, 30); // 고객이메일
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 411, 60); // 전화번호

		// SI업무시
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 1121,1); // SI적용여부,
		if(new String(reqTelegram, 1121 , 1).equals("S")) {
			temp = Utils.insertBytes(temp, temp.length, reqTelegram, 1122,2); // EMV_용량
			temp = Utils.insertBytes(temp, temp.length, reqTelegram, 1124,16); // Serial
			temp = Utils.insertBytes(temp, temp.length, reqTelegram, 1140,4); // CVM_용량
			temp = Utils.insertBytes(temp, temp.length, reqTelegram, 1144, mReqTelLen - 1146); // EMVDATA
		}

		temp = Utils.recreatePacketByApprovalFormat(temp);

		Utils.clearMemory(reqTelegram, reqTelegram.length);
		System.arraycopy(temp, 0, reqTelegram, 0, temp.length);
		mReqTelLen = temp.length;
        Log.e("PaymentIntentActivity", "CreateKAKAOReqTelegram Len : " + mReqTelLen);
		Log.e("PaymentIntentActivity", "CreateKAKAOReqTelegram : \n" + Utils.HexDump.dumpHexString(temp));
	}
	
	/*
	 * CreateCPReqTelegram
	 */
	public void CreateCPReqTelegram(byte[] reqTelegram, int size) {
		byte[] temp = null;
		byte[] temp_tcode = "BE".getBytes(); // 전문구분

		if (new String(reqTelegram, 9, 4).equals("0420")) {
			System.arraycopy("BG".getBytes(), 0, temp_tcode, 0, 2); // 전문구분
		}
		temp = temp_tcode; 
		temp = Utils.insertBytes(temp,temp.length,reqTelegram,14,10); // 단말기구분
		temp = Utils.insertBytes(temp,temp.length,reqTelegram,24,4); // 요청기관코드
		temp = Utils.insertBytes(temp,temp.length,reqTelegram,28,12); // 단말기TID
		
		temp = Utils.insertBytes(temp,temp.length,reqTelegram,40,1); // 복합거래여부
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 154, 37);

		//구분자
		temp = Utils.insertBytes(temp, temp.length, GarveLiaCode.FS);
		//ISP 제외
		temp = Utils.insertBytes(temp, temp.length, "                                                                                                    ".getBytes(),0,2);
        //카드유형
        temp = Utils.insertBytes(temp,temp.length,reqTelegram,197,9);
		//발급사코드
		temp = Utils.insertBytes(temp,temp.length,reqTelegram,206,9);
		//매입사코드
		temp = Utils.insertBytes(temp,temp.length,reqTelegram,221,9);
		//거래구분
		temp = Utils.insertBytes(temp,temp.length,reqTelegram,233,9);
		//SI거래구분코드
        temp = Utils.insertBytes(temp,temp.length,"AA".getBytes());
		//카드번호
		temp = Utils.insertBytes(temp,temp.length,reqTelegram,256,16);
		//결재금액
		temp = Utils.insertBytes(temp,temp.length,reqTelegram,272,12);
		//부가세
		temp = Utils.insertBytes(temp,temp.length,reqTelegram,302,6);
		//승인번호
		temp = Utils.insertBytes(temp,temp.length,reqTelegram,308,13);
		//할부기간
		temp = Utils.insertBytes(temp,temp.length,reqTelegram,321,2);
		//가맹점명
		temp = Utils.insertBytes(temp,temp.length,reqTelegram,323,30);
		//언어코드
		if (new String(reqTelegram, 475, 2).equals("10") || new String(reqTelegram, 475, 2).equals("11")
				|| new String(reqTelegram, 475, 2).equals("12") || new String(reqTelegram, 475, 2).equals("13")
				|| new String(reqTelegram, 475, 2).equals("14") || new String(reqTelegram, 475, 2).equals("15")) {
			temp = Utils.insertBytes(temp, temp.length, "WXKR".getBytes());
		} else if (new String(reqTelegram, 475, 2).equals("25") || new String(reqTelegram, 475, 2).equals("26")
				|| new String(reqTelegram, 475, 2).equals("27") || new String(reqTelegram, 475, 2).equals("28")
				|| new String(reqTelegram, 475, 2).equals("29") || new String(reqTelegram, 475, 2).equals("30")) {
			temp = Utils.insertBytes(temp, temp.length, "AL  ".getBytes());
		}
		//페이핀번호
        temp = Utils.insertBytes(temp,temp.length,reqTelegram,357,20);
		//현금영수증 미사용
        temp = Utils.insertBytes(temp, temp.length, "N".getBytes());
		//cvm
        temp = Utils.insertBytes(temp, temp.length, "S".getBytes());
		//EMV
        temp = Utils.insertBytes(temp, temp.length, " ".getBytes());
        temp = Utils.insertBytes(temp, temp.length, " ".getBytes());
        //EMV 비사용
		temp = Utils.insertBytes(temp, temp.length, "N".getBytes());
        //QR용
        temp = Utils.insertBytes(temp, temp.length, "N".getBytes());

		//페이핀번호
        temp = Utils.insertBytes(temp,temp.length,reqTelegram,475,200);

        temp = Utils.recreatePacketByApprovalFormat(temp);
		Utils.clearMemory(reqTelegram, reqTelegram.length);
		System.arraycopy(temp, 0, reqTelegram, 0, temp.length);
		mReqTelLen = temp.length;
        Log.e("PaymentIntentActivity", "CreateCPReqTelegram Len : " + mReqTelLen);
		Log.e("PaymentIntentActivity", "CreateCPReqTelegram : \n" + Utils.HexDump.dumpHexString(temp));
	}
	
	/*
	 * CreateAPReqTelegram
	 */
	public void CreateAPReqTelegram(byte[] reqTelegram, int size) {
		byte[] temp = null;
		byte[] tcode = "AP".getBytes(); // 전문구분

        if (new String(reqTelegram, 7, 2).equals("01")) {
            temp = Utils.insertBytes(tcode, tcode.length, "01".getBytes());
        }else if(new String(reqTelegram, 7, 2).equals("10")){
            temp = Utils.insertBytes(tcode, tcode.length, "10".getBytes());
        }else{
            temp = Utils.insertBytes(tcode, tcode.length, "01".getBytes());
        }

        temp = Utils.insertBytes(temp,temp.length,reqTelegram,9,4); // 단말기번호
        temp = Utils.insertBytes(temp,temp.length,reqTelegram,13,1); // 거래일련번호
        temp = Utils.insertBytes(temp,temp.length,reqTelegram,14,10); // 단말기구분

        temp = Utils.insertBytes(temp,temp.length,reqTelegram,24,4); // 요청기관코드
        temp = Utils.insertBytes(temp,temp.length,reqTelegram,28,12); // 단말기TID
        temp = Utils.insertBytes(temp,temp.length,reqTelegram,40,1); // 복합거래여부
        temp = Utils.insertBytes(temp, temp.length, reqTelegram, 41, 20); // 사업자번호
        temp = Utils.insertBytes(temp, temp.length, reqTelegram, 475, 50); // 부가정보

        temp = Utils.insertBytes(temp,temp.length,reqTelegram,194,12); // 업종정보
        temp = Utils.insertBytes(temp,temp.length,reqTelegram,206,12); // 사업자번호
        temp = Utils.insertBytes(temp,temp.length,reqTelegram,218,12); // 가맹점번호
		
		temp = Utils.insertBytes(temp,temp.length,reqTelegram,242,12); // 거래구분코드

		temp = Utils.insertBytes(temp, temp.length, "410".getBytes());
		temp = Utils.insertBytes(temp,temp.length,reqTelegram,272,30);

		temp = Utils.insertBytes(temp,temp.length,reqTelegram,302,6);
		temp = Utils.insertBytes(temp, temp.length, "ZP".getBytes());
        temp = Utils.insertBytes(temp, temp.length, "                                                                                                    ".getBytes(),0,6);
		temp = Utils.insertBytes(temp, temp.length, "                                                                                                    ".getBytes(),0,50);

		temp = Utils.insertBytes(temp,temp.length,reqTelegram,321,2); // 할부개월
		temp = Utils.insertBytes(temp,temp.length,reqTelegram,323,30); // 가맹점명
		temp = Utils.insertBytes(temp,temp.length,reqTelegram,353,4); // 현금영수증 코드

		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 357, 20); // 거래고유번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 381, 30); // 고객이메일
		temp = Utils.insertBytes(temp, temp.length, "                                                                                                    ".getBytes(),0,70);

		temp = Utils.recreatePacketByApprovalFormat(temp);

		Utils.clearMemory(reqTelegram, reqTelegram.length);
		System.arraycopy(temp, 0, reqTelegram, 0, temp.length);
		mReqTelLen = temp.length;
        Log.e("PaymentIntentActivity", "CreateAPReqTelegram Len : " + mReqTelLen);
		Log.e("PaymentIntentActivity", "CreateAPReqTelegram : \n" + Utils.HexDump.dumpHexString(temp));
	}
	
    @Override
    public void onStart() {
        super.onStart();

        Log.e("PaymentIntentActivity", "call onStart");
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.e("PaymentIntentActivity", "call onResume");
    }

    /*-----------------------------------
       Reader로 부터 받은 responseData를 분석 하는 동작
     In Parameter :
            signal : 응답 Command ID
            data   : 응답 Data

        Reader로 부터 리더 상태에 따른 response를 받을 경우,
      현재 거래 Flag에 맞는 응답이면 대기 중인 Wait로 전달한다
    ------------------------------------ */
    public void commandIDProc(byte signal, byte[] data)
    {
        switch (signal) {
            case (byte) 0xF0:
            // 0xF0, 0xD2, 0xD5, 0xD8, 0xD9, 'V', 'Y' and 0x60 share one rule: the response is
            // handed to the waiting Wait only when the transaction flag is 5, and otherwise it is
            // dropped.
            case (byte) 0xD2:
            case (byte) 0xD5:
            case (byte) 0xD8:
            case (byte) 0xD9:
            case 0x56:  // 'V'
            case 0x59:  // 'Y'
            case 0x60:
                Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "commandIDProc D2");
                // Each case accepts a response only when the current flag matches, so a late or
                // unrelated reader message cannot wake a wait that is expecting a different
                // command.
                if (mWait.getTranFlag() == 5) {
                    mWait.setNotifyResData(data);
                }
                break;
            case (byte) 0xF1:
                if (mWait.getTranFlag() == 10) {
                    mWait.setNotifyResData(data);
                }
                break;
            case 0x12: // 리더기 배터리 상태 요청 Command
                Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "commandIDProc 12 Reader Battery check");
                // 0x12 has no break, so it falls through into 0x20, 0x26 and 0xD0, and
                // setNotifyResData runs three times before the flag check in the 0xD0 branch.
                mWait.setNotifyResData(data);
                // fall through
            case 0x20:
                Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "commandIDProc 20 Reader Battery check");
                // 0x20 also falls through, into 0x26 and then 0xD0.
                mWait.setNotifyResData(data);
                // fall through
            case 0x26:   // 리더기 슬립모드
                Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "commandIDProc 26 Reader sleep Mode");
                mWait.setNotifyResData(data);
                // fall through
            case (byte) 0xD0:  //D0
                Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "commandIDProc D0");
                // Code that enters through the 0x12, 0x20 or 0x26 cases reaches this check as
                // well, so it can be notified once more here when the flag is 1.
                if (mWait.getTranFlag() == 1) {
                    mWait.setNotifyResData(data);
                }
                break;
            case (byte) 0xD3:  //D3
                Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "commandIDProc D3");
                if (mWait.getTranFlag() == 6) {
                    mWait.setNotifyResData(data);
                }
                break;
            case (byte) 0xD4:  //D4
                Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "commandIDProc D4");
                if (mWait.getTranFlag() == 3) {
                    mWait.setNotifyResData(data);
                }
                break;

            case (byte) 0xD6: //D6   ==> 리더기 카드 상태
                if (mWait.getTranFlag() == 4) {
                    Utils.LogWrapper.v("PaymentIntentActivity", "commandIDProc D6 READER_CARD_STATUS");
                    mWait.setNotifyResData(data);
                    // The UI is updated only after the data has been passed to Wait, so the
                    // waiting thread gets the card status first.
                    CardStatusUiChange(data);

                    // 모터/락 타입이 아닌 리더기에서 "DEL" 상태를 받으면 IC 카드 읽기를 요청한다.
                    byte[] type = new byte[3];
                    // This reads bytes 4 to 6 of the payload as the status text, so data must be
                    // at least 7 bytes long.
                    System.arraycopy(data, 4, type, 0, 3);
                    String ReceiveCode = new String(type);
                    if (!mApp.mMotorType && !mApp.mLockType && ReceiveCode.equals("DEL")) {
                        // The flag is switched to 5 before the IC read is sent, so the reader's
                        // reply (for example 0xD2) is accepted by the first case group.
                        mWait.setTranFlag(5);
                        byte[] msrTemp = new byte[9];
                        // This takes 9 bytes starting at offset 3 of mTotalAmt, so mTotalAmt must
                        // hold at least 12 bytes.
                        System.arraycopy(mTotalAmt, 3, msrTemp, 0, msrTemp.length);
                        // Setting mblC2Flag marks that the IC read was started here, from the
                        // "DEL" status, and not by the normal request path.
                        mblC2Flag = true;
                        mReader.SendDataDevice(mReader.ReaderCardData("IC", msrTemp, mApp.getReaderTimeOut().getBytes()));
                    }
                }else if (mWait.getTranFlag() == 14) {
                    Utils.LogWrapper.v("PaymentIntentActivity", "commandIDProc D6 READER_CARD_STATUS_SUB");
                        mWait.setNotifyResData(data);
                }else if (mWait.getTranFlag() == 5) {
                    Utils.LogWrapper.v("PaymentIntentActivity", "commandIDProc D6 : " + mWait.getTranFlag());
                    CardStatusUiChange(data);
                }
                break;

            case (byte) 0xD7: //D7
                if (mWait.getTranFlag() == 7) {
                    Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "commandIDProc D7 " + mWait.getTranFlag());
                    mWait.setNotifyResData(data);
                }
                break;
            case (byte)0xE2:
                Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "commandIDProc E2 : " + mWait.getTranFlag());
                if (mWait.getTranFlag() == 6) {
                    mWait.setNotifyResData(data);
                }
                break;
            case 0x06:  //06
                Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "commandIDProc Ack");
                // The same ACK (0x06) is delivered for two different flags, 25 and 14.
                if (mWait.getTranFlag() == 25 || mWait.getTranFlag() == 14) {
                    mWait.setNotifyResData(data);
                }
                break;
            case 0x0D:
                if (mWait.getTranFlag() == 9) {
                    mWait.setNotifyResData(data);
                }
                break;
            case 0x1B:  //1B
                Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "commandIDProc Esc");
                break;
            default:
                break;
        }
    }

    /**
     * This writes an integrity-log row stamped with the current date as yyMMdd and the time as
     * HHmmssSSS, using the default locale. The fourth argument is always "0".
     */
    void dbIntegrityCheckInsert(int Division, String message) {
        Date currentTime = Calendar.getInstance().getTime();
        SimpleDateFormat Mon = new SimpleDateFormat("yyMMdd", java.util.Locale.getDefault());
        SimpleDateFormat Sec = new SimpleDateFormat("HHmmssSSS", java.util.Locale.getDefault());
        String now_Mon = Mon.format(currentTime);
        String now_Sec = Sec.format(currentTime);
        mDBHelper.setIntegrity(now_Mon, now_Sec, mApp.getReaderModelNo(), "0", message, Integer.toString(Division));
    }


    /**
     * This validates a sub-command request. It returns 0 when the request is acceptable and 1
     * otherwise. The frame must start with STX at byte 0 and end with ETX followed by CR, and its
     * length must be at least 9 so that the 2-byte work flag at offset 5 can be read.
     */
    public int checkTran_Sub(byte[] data, int length) {
        if (length < 9)
            return 1;
        if (data[0] != GarveLiaCode.STX)
            return 1;
        if (data[length - 2] != GarveLiaCode.ETX)
            return 1;
        if (data[length - 1] != GarveLiaCode.CR)
            return 1;

        String fixNum = new String(data, 5, 2);         // Work Flag
        if (!(fixNum.equals("S3") || fixNum.equals("S4") || fixNum.equals("LT") || fixNum.equals("UC")) &&
                !(fixNum.equals("LC") || fixNum.equals("ST") || fixNum.equals("SL") || fixNum.equals("BC") || fixNum.equals("CT") || fixNum.equals("BQ")))
            return 1;
        return 0;

    }

    /**
     * This follows the same frame rules as checkTran_Sub, but only the sign-pad work flags P1 to
     * P5 are accepted.
     */
    public int checkTran_SignPad(byte[] data, int length) {
        if (length < 9)
            return 1;
        if (data[0] != GarveLiaCode.STX)
            return 1;
        if (data[length - 2] != GarveLiaCode.ETX)
            return 1;
        if (data[length - 1] != GarveLiaCode.CR)
            return 1;

        String fixNum = new String(data, 5, 2);         // Work Flag
        if (!(fixNum.equals("P1") || fixNum.equals("P2") || fixNum.equals("P3")
                || fixNum.equals("P4") || fixNum.equals("P5")))
            return 1;

        return 0;

    }

    /**
     * In this frame STX is at byte 4, after a 4-digit length prefix. The minimum length of 456
     * covers the 4-byte MID field at offset 335.
     */
    public int checkTran_SP(byte[] data, int length) {
        if (length < 456)
            return 1;
        if (data[4] != GarveLiaCode.STX)
            return 1;
        if (data[length - 2] != GarveLiaCode.ETX)
            return 1;
        if (data[length - 1] != GarveLiaCode.CR)
            return 1;

        String fixNum = new String(data, 5, 2);         // Work Flag
        String mid = new String(data, 335, 4);         // MID
        // Because && binds tighter than ||, this rejects the frame when the work flag is not SP,
        // MS or IC, or when the MID matches none of the seven listed values.
        if (!(fixNum.equals("SP") || fixNum.equals("MS") || fixNum.equals("IC")) ||
                !(mid.equals("KSV "))&& !(mid.equals("KSA ")) && !(mid.equals("KSI ")) && !(mid.equals("KSOR")) && !(mid.equals("KSOD")) && !(mid.equals("KSRT")) && !(mid.equals("KSOT")))
            return 1;
        return 0;

    }

    /**
     * This accepts only the QB work flag, in a frame of at least 1124 bytes.
     */
    public int checkTran_QB(byte[] data, int length) {

        if (length < 1124)
            return 1;
        if (data[4] != GarveLiaCode.STX)
            return 1;
        if (data[length - 2] != GarveLiaCode.ETX)
            return 1;
        if (data[length - 1] != GarveLiaCode.CR)
            return 1;

        String fixNum = new String(data, 5, 2);         // Work Flag
        if (!(fixNum.equals("QB")))
            return 1;
        return 0;

    }

    /**
     * This requires work flag AP, a kind code at offset 7 of 01, 10 or 02, and the type ZP at
     * offset 198. The minimum length of 414 covers all three fields.
     */
    public int checkTran_AP(byte[] data, int length) {
        if (length < 414)
            return 1;
        if (data[4] != GarveLiaCode.STX)
            return 1;
        if (data[length - 2] != GarveLiaCode.ETX)
            return 1;
        if (data[length - 1] != GarveLiaCode.CR)
            return 1;

        String fixNum = new String(data, 5, 2);         // Work Flag
        String apCertKind = new String(data, 7, 2);
        String ApType = new String(data, 198, 2);
        // Because && binds tighter than ||, the three kind-code tests together form a single "not
        // 01, 10 or 02" term.
        if (!(fixNum.equals("AP")) || !(apCertKind.equals("01")) && !(apCertKind.equals("10"))&& !(apCertKind.equals("02"))|| !(ApType.equals("ZP")))
            return 1;
        return 0;

    }


    /**
     * Unlike the other checkers, this one requires the length to be exactly 423.
     */
    public int checkTran_CP(byte[] data, int length) {
        if (length != 423)
            return 1;
        if (data[4] != GarveLiaCode.STX)
            return 1;
        if (data[length - 2] != GarveLiaCode.ETX)
            return 1;
        if (data[length - 1] != GarveLiaCode.CR)
            return 1;

        String fixNum = new String(data, 5, 2);         // Work Flag
        if (!(fixNum.equals("BE")) && !(fixNum.equals("BG")) && !(fixNum.equals("BI")))
            return 1;
        return 0;

    }


    /**
     * NFC(KN) 거래 전문 Checker
     */
    public int checkTran_KSNFC(Bundle bundle, byte[] data, int length) {
        // When a Bundle is supplied, the raw bytes are not checked and the request is accepted at
        // once.
        if (bundle != null) {
            return 0;
        }

        // The length > data.length guard keeps the index length - 1 inside the array.
        if (length < 455 || length > data.length)
            return 1;
        if (data[4] != GarveLiaCode.STX)
            return 1;
        // Byte 191 must be an FS separator. That places it right after the 37-byte field at offset
        // 154, since 154 + 37 = 191.
        if (data[191] != GarveLiaCode.FS)
            return 1;
        if (data[length - 2] != GarveLiaCode.ETX)
            return 1;
        if (data[length - 1] != GarveLiaCode.CR)
            return 1;

        String fixNum = new String(data, 5, 2);         // Work Flag
        String serviceCode = new String(data, 40, 1);         // 결제코드

        if (fixNum.equals("KN") && (serviceCode.equals("N") || serviceCode.equals("O") || serviceCode.equals("K"))) {
            return 0;
        }
        return 1;
    }

    /*---------------------------
        결제앱 요청 전문을 검사하여 거래 진행 구분 값을 반환한다.
            0 : 일반 결제 진행, 1 : 전문 오류, 2 : 바이패스 거래
---------------------------*/
    public int checkTran(byte[] data, int length) {
        // Print requests are recognised from mTradeCode alone, before any check on data or length.
        if (mTradeCode != null && (mTradeCode.equals("PR")||mTradeCode.equals("PRIMAGE")||mTradeCode.equals("PRTXTIMAGE")) )
            return 3;

        // DW and OW are decided here, before the 455-byte frame checks, so these shorter frames
        // are never rejected by them.
        if (length < 9 || length > data.length)
            return 1;

        String fixNum = new String(data, 5, 2);         // Work Flag
        String tradeKind = new String(data, 7, 2);
        if (fixNum.equals("DW") && length == 70) {
            return 7;
        }

        if (fixNum.equals("OW")) {
            return 13;
        }


        if (length < 455)
            return 1;
        if (data[4] != GarveLiaCode.STX)
            return 1;
        if (data[191] != GarveLiaCode.FS)
            return 1;
        if (data[length - 2] != GarveLiaCode.ETX)
            return 1;
        if (data[length - 1] != GarveLiaCode.CR)
            return 1;

        // This reads mSendTelegram and not data. A request whose byte 453 is "S" must be longer
        // than 472 bytes to carry its extra block.
        String msg = new String(mSendTelegram, 453, 1);
        if (msg.equals("S") && mReqTelLen <= 472)
            return 1;

        // The negative-cancel flag is recorded before any bypass return, so makeTelex can later
        // use it.
        mPosNegativeCancel = checkPosNegativeCancel(data, length);
        if (fixNum.equals("PC")  && new String(data, 13,1).equals("T")) {
            return 2;
        } else if (fixNum.equals("MP") && tradeKind.equals("25") && new String(data,335, 3).equals("SSG")) {
            return 2;
        } else if (!new String(data,335, 4).equals("KKOM") && !new String(data, 393, 60).trim().contains("KKOM")) {
            if(new String(data, 335, 4).equals("LPAY"))
                return 2;
            if (new String(data,335,4).equals("E   "))
                return 11;

            // A PC request whose 37-byte track field at offset 154 is already filled carries its
            // card data, so it is bypassed.
            if (fixNum.equals("PC")  && new String(data, 154, 37).trim().length() > 0) {
                return 2;
            }


            if ((fixNum.equals("MS") && (new String(data, 40, 1).equals("K") || new String(data, 40, 1).equals("S"))
                    && new String(data, 81, 1).equals("9")) && new String(data, 154, 37).trim().length() > 0) {
                return 2;
            }


            // A KSVTR request is rewritten in place as a keyed entry (K/9) with the model numbers
            // filled in before it is bypassed. Its IC work flag is changed to MS.
            if (new String(data, 41, 12).trim().length() > 0 && new String(data, 154, 5).equals("KSVTR")) {


                if (fixNum.equals("IC")) {
                    System.arraycopy("MS".getBytes(), 0, data, 5, 2);
                }

                System.arraycopy("K".getBytes(), 0, data, 40, 1);           //   PosEntry Data
                System.arraycopy("9".getBytes(), 0, data, 81, 1);
                // The software and reader model numbers are copied as exactly 16 bytes, so each
                // getBytes() result must be at least 16 bytes long.
                System.arraycopy(mApp.getSwModelNo().getBytes(), 0, data, 82, 16); //   S/W Model No
                if (mApp.getReaderModelNo().length() <= 0) {
                    // When the reader model number is empty, sixteen '#' characters are used in
                    // its place.
                    System.arraycopy("################".getBytes(), 0, data, 98, 16);         //   R/W Model No
                } else {
                    System.arraycopy(mApp.getReaderModelNo().getBytes(), 0, data, 98, 16);
                }
                return 2;
            }

            if (fixNum.equals("HK") || fixNum.equals("CH")) {
                if (fixNum.equals("HK")) {

                    return 10;
                } else if (new String(data, 154, 37).trim().length() > 0 && fixNum.equals("CH")) {
                    return 2;
                }
            }
        } // KKOM
        else {
            return 2;
        }

        if (fixNum.equals("MS") || fixNum.equals("IC") || fixNum.equals("HK")
                || fixNum.equals("PC") || fixNum.equals("CH") || fixNum.equals("MP") || fixNum.equals("IP")|| fixNum.equals("TO")) {
            return 0;
        } else
            return 1;
    }


    /**
     * 암호화된 카드 정보로 전송 전문을 만든다.
     *
     * @param size
     */
    public void makeCashCardTelex(int size) {

        // This fills the card fields from mEncryptedCardData into their fixed offsets. size is the
        // full telegram length including the trailing byte.
        System.arraycopy("1".getBytes(), 0, mSendTelegram, 81, 1);
        System.arraycopy(mEncryptedCardData.posEntryNo, 0, mSendTelegram, 40, 1);
        System.arraycopy(mEncryptedCardData.noEncCardNo, 0, mSendTelegram, 61, 20);
        System.arraycopy(mApp.getSwModelNo().getBytes(), 0, mSendTelegram, 82, 16);
        System.arraycopy(mApp.getReaderModelNo().getBytes(), 0, mSendTelegram, 98, 16);
        System.arraycopy(mEncryptedCardData.encInfo, 0, mSendTelegram, 114, 40);
        System.arraycopy(mEncryptedCardData.track2, 0, mSendTelegram, 154, 37);

        // TELEX_END is written at size-3 and the length field is set to size-5, so the 4-digit
        // prefix leaves out the prefix itself and the last byte. For example, size 460 gives
        // "0455".
        System.arraycopy(GarveLiaCode.TELEX_END, 0, mSendTelegram, size - 3, 2);
        System.arraycopy(String.format("%04d", size - 5).getBytes(), 0, mSendTelegram, 0, 4);

        mSendTelex = new byte[size - 1];
        System.arraycopy(mSendTelegram, 0, mSendTelex, 0, mSendTelex.length);
        // mSendTelegram is wiped after the copy, so any later use must work from mSendTelex.
        Utils.clearMemory(mSendTelegram, mSendTelegram.length);
    }

    /**
     * POS 부정취소 전문 생성
     * @param sendTelex
     */
    public void makePosNegativeCancelTelex(byte[] sendTelex) {
        // The result is 100 bytes longer: 15 for the serial number, 4 spaces, 65 spaces, and 16
        // left for the SSAID. The SSAID length is not checked against those 16 bytes.
        int data_size = 100 + sendTelex.length;
        byte[] posNegativeCancelTelex = new byte[data_size];
        byte[] posSerialNo = new byte[15];
        // The first 453 bytes are kept as they are, and everything from offset 453 on is moved
        // after the inserted block.
        System.arraycopy(sendTelex, 0, posNegativeCancelTelex, 0, 453);

        String ssid = Utils.getDeciveSSAID(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        getPosSerialNum(posSerialNo);

        System.arraycopy(posSerialNo, 0, posNegativeCancelTelex, 453, posSerialNo.length);
        System.arraycopy(ssid.getBytes(), 0, posNegativeCancelTelex, 453 + posSerialNo.length, ssid.getBytes().length);
        System.arraycopy("    ".getBytes(), 0, posNegativeCancelTelex, 453 + posSerialNo.length + ssid.getBytes().length, "    ".getBytes().length);
        System.arraycopy("                                                                 ".getBytes(), 0, posNegativeCancelTelex, 453 + posSerialNo.length + ssid.getBytes().length + "    ".getBytes().length, "                                                                 ".getBytes().length);

        System.arraycopy(sendTelex, 453, posNegativeCancelTelex, 453 + posSerialNo.length + ssid.getBytes().length + "    ".getBytes().length + "                                                                 ".getBytes().length, sendTelex.length - 453);

        int dataSize = 453 + posSerialNo.length + ssid.getBytes().length + "    ".getBytes().length + "                                                                 ".getBytes().length + (sendTelex.length - 453);
        // The length prefix excludes its own 4 bytes.
        System.arraycopy(String.format("%04d", dataSize - 4).getBytes(), 0, posNegativeCancelTelex, 0, 4);

        Utils.clearMemory(mSendTelex, mSendTelex.length);
        mSendTelex = new byte[dataSize + 4];
        System.arraycopy(posNegativeCancelTelex, 0, mSendTelex, 0, posNegativeCancelTelex.length);
    }


    /**
     * 암호화된 카드 정보와 EMV 데이터로 전송 전문을 만든다.
     *
     * @param sendTelex
     * @param size
     */
    public void makeTelex(byte[] sendTelex, int size) {
        // The separator at byte 453 is read first, because the EMV block written below overwrites
        // that offset.
        String Seperator = new String(mSendTelegram, 453, 1);
        int totalSize;
        byte[] networkData = null;
        int networkData_len = 0;

        totalSize = size - 3;
        if (mEncryptedCardData.cardType.equals("MS"))
            System.arraycopy("MS".getBytes(), 0, mSendTelegram, 5, 2);
        else
            System.arraycopy("IC".getBytes(), 0, mSendTelegram, 5, 2);
        // For telegram type 92, the kind code is set to 01 for MID "KSI ", left unchanged for "KSA
        // ", and set to 80 otherwise.
        if (mCheckTelegram == 92) {
            if (new String(mSendTelegram, 335, 4).equals("KSI ")) {
                System.arraycopy("01".getBytes(), 0, mSendTelegram, 7, 2);
            } else if (!new String(mSendTelegram, 335, 4).equals("KSA ")) {
                System.arraycopy("80".getBytes(), 0, mSendTelegram, 7, 2);
            }
        }
        System.arraycopy("1".getBytes(), 0, mSendTelegram, 81, 1);
        System.arraycopy(mEncryptedCardData.posEntryNo, 0, mSendTelegram, 40, 1);
        // The last two bytes of noEncCardNoLen are not copied.
        System.arraycopy(mEncryptedCardData.noEncCardNo, 0, mSendTelegram, 61, mEncryptedCardData.noEncCardNoLen - 2);
        System.arraycopy(mApp.getSwModelNo().getBytes(), 0, mSendTelegram, 82, 16);	//  S/W Model No
        System.arraycopy(mApp.getReaderModelNo().getBytes(), 0, mSendTelegram, 98, 16);//  R/W Model No
        System.arraycopy(mEncryptedCardData.encInfo, 0, mSendTelegram, 114, 40);
        System.arraycopy(mEncryptedCardData.track2, 0, mSendTelegram, 154, 37);

        // 453 위치 이후의 추가 데이터를 보관
        if (Seperator.equals("S") && size > 456) {
            networkData = new byte[size - 455];
            System.arraycopy(mSendTelegram, 453, networkData, 0, networkData.length);
            networkData_len = networkData.length;
            totalSize = totalSize - (size - 456);
        }

        if (mEncryptedCardData.emvDataLen > 0) {
            // The EMV block is a 4-digit length at offset 453 followed by the data at offset 457,
            // which assumes totalSize is 453 at this point.
            System.arraycopy(String.format("%04d", mEncryptedCardData.emvDataLen).getBytes(), 0, mSendTelegram, 453, 4);
            totalSize = totalSize + 4;
            System.arraycopy(mEncryptedCardData.emvData, 0, mSendTelegram, 457, mEncryptedCardData.emvDataLen);
            totalSize = totalSize + mEncryptedCardData.emvDataLen;
        }


        if (Seperator.equals("S") && networkData != null) {
            System.arraycopy(networkData, 0, mSendTelegram, totalSize, networkData_len);
            totalSize = totalSize + networkData.length;
        }
        else if (sendTelex != null && !new String(sendTelex).equals("")) {
            System.arraycopy("S".getBytes(), 0, mSendTelegram, totalSize, 1);
            System.arraycopy("83".getBytes(), 0, mSendTelegram, totalSize + 1, 2);
            System.arraycopy("0000000000000000".getBytes(), 0, mSendTelegram, totalSize + 3, 16);
            System.arraycopy(String.format("%04d", sendTelex.length).getBytes(), 0, mSendTelegram, totalSize + 19, 4);
            totalSize = totalSize + 23;
            System.arraycopy(sendTelex, 0, mSendTelegram, totalSize, sendTelex.length);
            totalSize = totalSize + sendTelex.length;
        }
        else {
            System.arraycopy("N".getBytes(), 0, mSendTelegram, totalSize, 1);
            totalSize = totalSize + 1;
        }

        // 전문 끝(TELEX_END)과 길이 필드 설정
        System.arraycopy(GarveLiaCode.TELEX_END, 0, mSendTelegram, totalSize, 2);
        // The length prefix is totalSize - 2, which counts TELEX_END but not the 4-byte prefix
        // itself.
        System.arraycopy(String.format("%04d", totalSize - 2).getBytes(), 0, mSendTelegram, 0, 4);
        mSendTelex = new byte[totalSize + 2];
        System.arraycopy(mSendTelegram, 0, mSendTelex, 0, mSendTelex.length);
        Utils.clearMemory(mSendTelegram, mSendTelegram.length);
        // The card type is written again after the copy, for MS cards.
        if (Arrays.equals(mEncryptedCardData.cardType, "MS".getBytes())) {
            System.arraycopy(mEncryptedCardData.cardType, 0, mSendTelex, 5, 2);
        }
        if (mPosNegativeCancel == 1) {
            makePosNegativeCancelTelex(mSendTelex);
        }
    }



    /*-----------------------------------------
       AP bypass 전문 전송 함수
    ------------------------------------------*/
    public void byPassComm_AP() {
        int cnt = 0;
        byte[] bsAuth;
        int length;

        length= mReqTelLen;
        bsAuth = new byte[length];
        mSendTelex = bsAuth;
        System.arraycopy(mSendTelegram, 0, bsAuth, 0, length);

        /*
          거래작업 시작
         */
        while (true) {
            // 전문 전송 및 수신
            telextStart();

            /*
             * Res code
             */
            if (mRes == 3099 || mRes == 3001 || mRes == 3003) {
                return;
            }

            if (mTransactionData_AP.status[0] == 'O') {
                // Even with a successful status, transfer codes 0450 and 0470 are reported as
                // 3002.
                if(Arrays.equals(mTransactionData_AP.transferCode, "0450".getBytes()) || Arrays.equals(mTransactionData_AP.transferCode, "0470".getBytes())) {
                    mRes = 3002;
                    return;

                } else {
                    mRes = GarveLiaCode.ERROR_SUCCESS;
                    return;
                }
            } else {
                // This assumes standardCode holds only digits, because parseInt throws otherwise.
                mRes = Integer.parseInt(new String(mTransactionData_AP.standardCode));
            }


            if (Arrays.equals(mTransactionData_AP.cardCompanyCode, "0100".getBytes()) || Arrays.equals(mTransactionData_AP.cardCompanyCode, "0800".getBytes())) {
                if (!Arrays.equals(mTransactionData_AP.APType, "ZP".getBytes())) {
                    return;
                }
            } else {
                return;
            }


            /*
             * 전문 재 셋팅
             */
            System.arraycopy(mSendTelegram, 0, mSendTelex, 0, mReqTelLen);
            System.arraycopy("10".getBytes(), 0, mSendTelex, 7, 2);
            System.arraycopy("0200".getBytes(), 0, mSendTelex, 9, 4);
            cnt++;
            /*
             * 재시도 횟수 상태 메시지 표시
             */
            {
                String status_msg = getString(R.string.bypass_ap_msg_1, cnt);
                UIChange(mTvStatusMsg, status_msg);
            }
            /*
             * 재시도 횟수 초과시.. 거래 종료.
             */
            if ((cnt % 3) == 0) {
                break;
            }
            mWait.execute(1000L);	/// 1 seconds
        }
    }

    public byte[] getEncPinData() {
        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMddhhmmss");
        simpleDateFormat.format(date);

        return null;
    }

    /**
     * Opens the number pad and blocks until it returns. The result holds at most 37 bytes, and
     * null is returned on any non-success result.
     */
    public byte[] getPinData(int padType, int toAmt, String titleMsg) {
        Intent numPadIntent = new Intent(mContext, numPadActivity.class);
        numPadIntent.putExtra("PadType", padType);
        numPadIntent.putExtra("TitleMsg", titleMsg);
        numPadIntent.putExtra("toAmt", toAmt);

        // Pad type 2 also needs the 10-byte field at telegram offset 14, so mSendTelegram must
        // already be filled in.
        if (padType == 2) {
            numPadIntent.putExtra("tid", new String(mSendTelegram, 14, 10));
        }

        startActivityForResult(numPadIntent, 1000);
        // mWait.execute(0) blocks until the pad's result is delivered, so this method must not run
        // on the UI thread.
        mRes = mWait.execute(0);

        if (mRes == GarveLiaCode.ERROR_SUCCESS) {
            byte[] res = new byte[37];
            int resLen = mWait.getResData(res);
            byte[] resData = new byte[resLen];
            System.arraycopy(res, 0, resData, 0, resLen);
            return resData;
        }

        return null;
    }

    /**
     * Sends the reader-encrypted share key to the sign pad (request code 14). It returns true only
     * when byte 3 of the pad's reply is ACK.
     */
    public boolean PadShareKey(byte[] encData) {
        boolean res = false;

        Intent signPadConrolIntent = new Intent(this, SignPadControlActivity.class);
        signPadConrolIntent.putExtra("readerEncShareKey", encData);
        signPadConrolIntent.putExtra("reqSignPadCode", 14);

        mSignPadConrolLauncher.launch(signPadConrolIntent);
        mRes = mWait.execute(0);

        if (mRes == GarveLiaCode.ERROR_SUCCESS) {
            byte[] resBuf = new byte[4096];
            int resLen = mWait.getResData(resBuf);
            byte[] resData = new byte[resLen];
            System.arraycopy(resBuf, 0, resData, 0, resLen);

            // 0x06: ACK from the sign pad
            if (resBuf[3] == GarveLiaCode.ACK) res = true;
        }

        return res;
    }

    /**
     * Opens the USB connect screen and blocks until it finishes. The outcome is left in mRes.
     */
    public void reConnection() {
        Intent connnectIntent = new Intent(mContext, USBConnectActivity.class);
        startActivityForResult(connnectIntent, 900);

        mRes = mWait.execute(0);
    }

    /**
     * Shows the signature pad and returns the captured signature bytes. It returns null when the
     * signature flag says no signature is needed, or when the pad does not return success.
     */
    public byte[] getSignData(int totalAmt, int installment) {
        int dataLen = 0;
        String digitalFlag = new String(mSendTelegram, 453, 1);
        // On "MI" requests the flag does not sit at a fixed offset. A 4-digit length at offset 453
        // comes first, and the flag follows that many bytes later. For example, "0010" puts the
        // flag at 453 + 4 + 10 = 467.
        if (new String(mSendTelegram, 5, 2).equals("MI")) {
            dataLen = Integer.parseInt(new String(mSendTelegram, 453, 4));
            digitalFlag = new String(mSendTelegram, 453 + 4 + dataLen, 1);
        }

        // With no sign pad configured, a blank flag is changed to "T".
        if (!mApp.mSignPadState.isSetFlag() && digitalFlag.equals(" ")) {
            digitalFlag = "T";
        }

        if (digitalFlag.equals("S") || digitalFlag.equals("X") || digitalFlag.equals("N")) {
            return null;
        }

        // && binds tighter than ||, so with a multi-pad serial setup this closes mReader even when
        // the model check fails. The reconnect below uses the same condition, which keeps the
        // close and reopen paired.
        if (checkSerialMultiPad() || mApp.getReaderModelNo().contains("E600MKS") && mReader != null) {
            // 싸인패드 명령 수행시 리드에서 해제한다.
            mReader.CloseDevice();
        }

        /********** 싸인패드 창 띄운다. *********/
        Intent signPadIntent = new Intent(mContext, SignPadActivity.class);
        signPadIntent.putExtra("Language", mLanguage);
        signPadIntent.putExtra("totAmt", totalAmt);
        signPadIntent.putExtra("installment", installment);
        signPadIntent.putExtra("signFlag", digitalFlag);

        startActivityForResult(signPadIntent, 400);
        mRes = mWait.execute(0);
        if (mRes == GarveLiaCode.ERROR_SUCCESS) {
            // The reader is reopened only on success. When the signature fails, it stays closed.
            if (checkSerialMultiPad() || mApp.getReaderModelNo().contains("E600MKS") && mReader != null) {
                mReader.ConnectDevice(mApp.mReaderState.getDevicePath(), mApp.mReaderState.getDeviceName(), mApp.mReaderState.getDeviceBaudRate());
            }

            byte[] res = new byte[4096];
            int resLen = mWait.getResData(res);
            byte[] resData = new byte[resLen];
            System.arraycopy(res, 0, resData, 0, resLen);

            return resData;
        } else {
            return null;
        }
    }

    /**
     * Sends the request as it stands and maps the reply status: 'O' means success, anything else
     * is 1099. If the send fails, mRes stays as telexComm set it.
     */
    public void byPassComm_DW() {
        mSendTelex = new byte[mReqTelLen];
        System.arraycopy(mSendTelegram, 0, mSendTelex, 0, mReqTelLen);

        if (telextStart() > 0) {
            if (mTransactionData_DW.status[0] == 'O') {
                mRes = GarveLiaCode.ERROR_SUCCESS;
            } else {
                mRes = 1099;
            }
        }
    }

    public void byPassComm_OW() {
        mSendTelex = new byte[mReqTelLen];
        System.arraycopy(mSendTelegram, 0, mSendTelex, 0, mReqTelLen);

        if (telextStart() > 0) {
            if (mTransactionData_OW.status[0] == 'O') {
                mRes = GarveLiaCode.ERROR_SUCCESS;
            } else {
                mRes = 1099;
            }
        }
    }

    /**
     * Sends the request and, for a "WX" request, repeats the send as "BI" while the reply status
     * stays 'R'. Each repeat carries the last approval number and transfer date.
     */
    public void byPassComm_CP() {
        int count = 0;

        mSendTelex = new byte[mReqTelLen];
        System.arraycopy(mSendTelegram, 0, mSendTelex, 0, mReqTelLen);

        String preCaDiv = new String(mSendTelex, 191, 2);
        int pLen = new String(mSendTelex, 221, 200).trim().length();

        int res = 0;

        while (true) {
            // An empty 200-byte field at offset 221 is rejected with 1001, unless the type at
            // offset 5 is "BG" and the field at 191 is not "AL".
            if (pLen <= 0) {
                if (new String(mSendTelex, 191, 2).equals("AL") || !new String(mSendTelex, 5, 2).equals("BG")) {
                    mRes = 1001;
                    return;
                }
                mRes = GarveLiaCode.ERROR_SUCCESS;
            }

            res = telextStart();

            // 거래시작 단계에서 실패한 경우
            if (res < 1 && count == 0) {
                mRes = 3001;
                return;
            }

            // 결과코드 처리
            if (res < -100) mRes = GarveLiaCode.ERROR_SUCCESS;
            else if (res == -100) mRes = 3001;
            else if (mTransactionData_CP.status[0] == 'X') mRes = 1099;

            // repeat with "BI" only while the status is 'R' on a "WX" request
            if (mTransactionData_CP.status[0] != 'R' || !preCaDiv.equals("WX")) {
                break;
            }

            count++;

            // The original request is copied back into mSendTelex each time, because telexComm
            // clears mSendTelex after every successful send.
            System.arraycopy(mSendTelegram, 0, mSendTelex, 0, mReqTelLen);
            byte[] CAdiv = "BI".getBytes();
            System.arraycopy(CAdiv, 0, mSendTelex, 5, 2);
            System.arraycopy(mTransactionData_CP.approvalNumber, 0, mSendTelex, 128, 12);
            System.arraycopy(mTransactionData_CP.transferDate, 0, mSendTelex, 140, 6);

            String waitMsg = getString(R.string.bypass_cp_msg_1, count);
            UIChange(mTvStatusMsg, waitMsg);
            // Waits up to 5 seconds between repeats. Nothing here limits how many repeats can
            // happen.
            mWait.execute(5000);
        }
    }

    /**
     * Main send path. For "MS"/"KKOM" requests the signature is first collected and spliced into
     * the telegram.
     */
    public void byPassComm() {
        if (new String(mSendTelegram, 5, 2).equals("MS")) {
            if (new String(mSendTelegram, 335, 4).equals("KKOM")) {
                System.arraycopy(mSendTelegram, 192, mInstalment, 0, 2);
                System.arraycopy(mSendTelegram, 194, mTotalAmt, 0, 12);

                int instalment = Integer.parseInt(new String(mInstalment).trim());
                int totalAmt = Integer.parseInt(new String(mTotalAmt).trim());

                byte[] resSignPadData = getSignData(totalAmt, instalment);

                if (resSignPadData != null) {
                    // Each insert goes at mReqTelLen - 2, which keeps the last two bytes at the
                    // end of the telegram. mReqTelLen grows by the size of every insert.
                    System.arraycopy("S".getBytes(), 0, mSendTelegram, mReqTelLen - 3, 1);       // 사인패드 S Xxx
                    mSendTelegram = Utils.insertBytes(mSendTelegram, mReqTelLen - 2, GarveLiaCode.KSD_PAD_WK_KEY_INDEX.getBytes());
                    mReqTelLen += 2;
                    mSendTelegram = Utils.insertBytes(mSendTelegram, mReqTelLen - 2, "0000000000000000".getBytes());
                    mReqTelLen += 16;

                    String KSPadData = String.format("%04d", resSignPadData.length);
                    mSendTelegram = Utils.insertBytes(mSendTelegram, mReqTelLen - 2, KSPadData.getBytes());    // 사인패드 길이
                    mReqTelLen += 4;

                    mSendTelegram = Utils.insertBytes(mSendTelegram, mReqTelLen - 2, resSignPadData);    // 사인패드 데이터
                    mReqTelLen += resSignPadData.length;

                    // The 4-digit length prefix does not count its own 4 bytes. For example, a
                    // telegram of 500 bytes gets "0496".
                    String total = String.format("%04d", mReqTelLen - 4);
                    System.arraycopy(total.getBytes(), 0, mSendTelegram, 0, 4);
                }
            }
        }
        // mRes must already be success on entry. Otherwise nothing is sent.
        if (mRes == GarveLiaCode.ERROR_SUCCESS) {
            // The buffer is reused when one already exists. An existing mSendTelex must therefore
            // be at least mReqTelLen bytes long.
            if (mSendTelex == null) mSendTelex = new byte[mReqTelLen];
            System.arraycopy(mSendTelegram, 0, mSendTelex, 0, mReqTelLen);
            System.arraycopy("9".getBytes(), 0, mSendTelex, 81, 1);

            if (mPosNegativeCancel == 1) {
                makePosNegativeCancelTelex(mSendTelex);
            }

            int resLen = telextStart();
            if (resLen > 0) {
                if (mTransactionData.status[0] == 'O') {
                    // Transfer codes 0450 and 0470 are reported as 3002 even though the status is
                    // 'O'.
                    if (Arrays.equals(mTransactionData.transferCode, "0450".getBytes()) || Arrays.equals(mTransactionData.transferCode, "0470".getBytes())) {
                        mRes = 3002;
                    } else {
                        // 현금거래 시 현금 고객번호 마스킹
                        if (Arrays.equals(mTransactionData.transactionCode, "HK".getBytes())) {

                            String cashNo = new String(mTransactionData.cashCustNo).trim();

                            // The two listed numbers, and the setting checked by
                            // isCashNoMaskCheck, skip masking of the cash customer number.
                            if (cashNo.equals("01000001234") || cashNo.equals("0100001234") || mApp.isCashNoMaskCheck()) {
                            } else {
                                cashNo = Utils.getThirdRange2(cashNo);
                            }
                            mTransactionData.cashCustNo = cashNo.getBytes();
                        }
                    }
                } else {
                    // On a non-'O' status, the reply's standard code becomes the result. It must
                    // be numeric, or parseInt throws.
                    mRes = Integer.parseInt(new String(mTransactionData.standardCode));
                }
            }
        }
    }

    /**
     * Disables and hides the cancel button before sending, so the request cannot be cancelled
     * during the exchange. Any exception from telexComm is logged and returns 0.
     */
    public int telextStart() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UIChange(mTvWaitMsg, getString(R.string.telex_start_wait_txt));

                UIChange(mTvStatusMsg, getString(R.string.telex_start_status_txt));

                UIChange(mTvDeviceStatus, getString(R.string.telex_start_device_txt));

                Button button = findViewById(R.id.paymentCancelBtn);
                button.setEnabled(false);
                button.setVisibility(Button.INVISIBLE);
            }
        });

        int resLen = 0;
        try {
            resLen = telexComm();
        } catch (Exception e) {
            Utils.LogWrapper.writeLog(mContext, "#ICCheck", Utils.getPrintStackTrace(e));
            resLen = 0;
        }

        return resLen;
    }

    /**
     * Returns the number of bytes received, 0 for 3099, or a negative error code. When a negative
     * code comes back, mRes is mapped to 3001, 3003 or 3099.
     */
    public int telexComm() throws UnsupportedEncodingException {
        mblCommunicationFlag = true;

        int readByteNum = 0;
        byte[] data = new byte[4096];

        int recvTimeoutSec = 30;
        if (mCheckTelegram == 5) recvTimeoutSec = GarveLiaCode.DEF_VAN_CP_TIMEOUT;

        Utils.clearMemory(data, data.length);

        if (new String(mSendTelex, 5, 2).equals("DW")) {
            // DW requests use a 30-second timeout: in real mode (getDEVCheck "1") they go to the
            // fixed host on port 9563, in test mode to the configured server.
            if (mApp.getDEVCheck().equals("1")) {
                readByteNum = mTelexCommService.requestApproval(mSendTelex, data, "203.0.113.10", 9563, 30);
            } else {
                readByteNum = mTelexCommService.requestApproval(mSendTelex, data, mApp.getSendIP(), mApp.getSendPort(), 30);
            }
        } else {
            if( mIPPortSet) {
                readByteNum = mTelexCommService.requestApproval(mSendTelex, data, mIP, mPort, recvTimeoutSec);
            } else {
                readByteNum = mTelexCommService.requestApproval(mSendTelex, data, mApp.getSendIP(), mApp.getSendPort(), recvTimeoutSec);
            }
        }

        if (readByteNum == 3099) {
            mRes = 3099;
            return 0;
        }

        if (readByteNum >= 0) {
            mRecvTelegram = new byte[readByteNum];
            Utils.clearMemory(mRecvTelegram, mRecvTelegram.length);

            // One extra byte is left at the end of the parse buffer beyond the received length.
            byte[] recvData = new byte[readByteNum + 1];

            System.arraycopy(data, 0, recvData, 0, readByteNum);

            // mCheckTelegram picks the reply parser: 4/84 AP, 5/85 CP, 7 DW, 13 OW, and anything
            // else the general TransactionData.
            if (mCheckTelegram == 4 || mCheckTelegram == 84) {
                if (mTransactionData_AP == null) {
                    mTransactionData_AP = new TransactionData_AP();
                }
                mTransactionData_AP.SetData(recvData);
            } else if (mCheckTelegram == 5 || mCheckTelegram == 85) {
                if (mTransactionData_CP == null) {
                    mTransactionData_CP = new TransactionData_CP();
                }
                mTransactionData_CP.SetData(recvData);
            } else if (mCheckTelegram == 7) {
                if (mTransactionData_DW == null) {
                    mTransactionData_DW = new TransactionData_DW();
                }
                mTransactionData_DW.SetData(recvData);
            } else if (mCheckTelegram == 13) {
                if (mTransactionData_OW == null) {
                    mTransactionData_OW = new TransactionData_OW();
                }
                mTransactionData_OW.SetData(recvData);
            } else {
                if (mTransactionData == null) {
                    mTransactionData = new TransactionData();
                }
                mTransactionData.SetData(recvData);

                // The general reply is topped up with the card, amount and tax fields from the
                // request, and then the card number is masked for IC, MS and HK.
                System.arraycopy(mSendTelex, 61, mTransactionData.cardNo, 0, 20); //카드번호
                System.arraycopy(mSendTelex, 192, mTransactionData.installment, 0, 2); //할부개월수 추가
                System.arraycopy(mSendTelex, 194, mTransactionData.totalAmt, 0, 12); //전체금액 추가
                System.arraycopy(mSendTelex, 206, mTransactionData.serviceAmt, 0, 12); //봉사료추가
                System.arraycopy(mSendTelex, 218, mTransactionData.VAT, 0, 12); //부가세 추가
                System.arraycopy(mSendTelex, 230, mTransactionData.supplyAmt, 0, 12); //공급가액추기
                System.arraycopy(mSendTelex, 242, mTransactionData.taxfreeAmt, 0, 12); //면세금액 추가

                if ((mTransactionData.transactionCode[0] == 'I' && mTransactionData.transactionCode[1] == 'C') || (mTransactionData.transactionCode[0] == 'M' && mTransactionData.transactionCode[1] == 'S')) {
                    String carnNo = Utils.getCardFullMask(new String(mTransactionData.cardNo).trim());
                    System.arraycopy(carnNo.getBytes(), 0, mTransactionData.cardNo, 0, carnNo.length());
                } else if (mTransactionData.transactionCode[0] == 'H' && mTransactionData.transactionCode[1] == 'K') {

                    System.arraycopy(mSendTelex, 154, mTransactionData.cashCustNo, 0, 37); //현금거래시 현금카드번호를 보낸다.
                    String carnNo2 = Utils.getCardFullMask(new String(mTransactionData.cardNo).trim());
                    System.arraycopy(carnNo2.getBytes(), 0, mTransactionData.cardNo, 0, carnNo2.length());
                }
            }
            // Both the parse buffer and the sent telegram are wiped once they have been parsed.
            // Callers that need the request again must copy it back from mSendTelegram.
            Utils.clearMemory(recvData, readByteNum);
            Utils.clearMemory(mSendTelex, mSendTelex.length);

            System.arraycopy(data, 0, mRecvTelegram, 0, readByteNum);
        } else {
            Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "Telex Error Recv code : " + readByteNum);
            //수신 에러 분기
            if (readByteNum < -100) {
                if (readByteNum == -105 || readByteNum == -106) mRes = 3001;
                else mRes = 3003;
            } else if (readByteNum == -100) {
                mRes = 3001;
            } else if (readByteNum >= -9 && readByteNum <= -1) {
                mRes = 3001;
            } else {
                mRes = 3099;
            }
        }
        return readByteNum;
    }

    /**
     * Builds the result Intent for the caller and then finishes. The reply layout depends on
     * mCheckTelegram.
     */
    public void approvalOK() {

        mResIntent = new Intent();

        if ((mCheckTelegram == 4 || mCheckTelegram == 5 || mCheckTelegram == 7 || mCheckTelegram == 13)) {
            byte[] sendData = new byte[mRecvTelegram.length];

            System.arraycopy(mRecvTelegram, 0, sendData, 0, mRecvTelegram.length);
            Utils.clearMemory(mRecvTelegram, mRecvTelegram.length);

            // The last two bytes of the reply are overwritten with ETX and CR.
            sendData[mRecvTelegram.length - 2] = GarveLiaCode.ETX;
            sendData[mRecvTelegram.length - 1] = GarveLiaCode.CR;

            mResIntent.putExtra("responseTelegram", sendData);                // Intent Extra Data 로 응답전문 추가
            mResIntent.putExtra("result", mRes);
            Utils.LogWrapper.writeLog(mContext, "#ICCheck", "Intent response Data : \n" + Utils.HexDump.dumpHexString(sendData));
        } else if (mCheckTelegram == 82) {
            try {
                byte[] response = CreateBQRcvTelegram(mCheckTelegram, mRecvTelegram);

                mResIntent.putExtra("responseTelegram", response);             // Intent Extra Data 로 응답전문 추가
                mResIntent.putExtra("result", mRes);
                Utils.LogWrapper.writeLog(mContext, "#ICCheck", "Intent response Data : \n" + Utils.HexDump.dumpHexString(response));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (mCheckTelegram == 14) {
            try {
                byte[] source = CreateKNRcvTelegram(mKsNfcResBundle);

                mRes = GarveLiaCode.ERROR_SUCCESS;

                mResIntent.putExtra("responseTelegram", source);
                mResIntent.putExtra("result", mRes);
                Utils.LogWrapper.writeLog(mContext, "#ICCheck", "Intent response Data : \n" + Utils.HexDump.dumpHexString(source));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (mCheckTelegram == 84 || mCheckTelegram == 85 || mCheckTelegram == 86 || mCheckTelegram == 87) {
            try {
                byte[] response = CreateBQRcvTelegram(mCheckTelegram, mRecvTelegram);

                mResIntent.putExtra("responseTelegram", response);             // Intent Extra Data 로 응답전문 추가
                mResIntent.putExtra("result", mRes);
                Utils.LogWrapper.writeLog(mContext, "#ICCheck", "Intent response Data : \n" + Utils.HexDump.dumpHexString(response));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if(mCheckTelegram == 91 || mCheckTelegram == 92) {
            // These types return a fixed 458 bytes: the first 456 bytes of the reply followed by
            // ETX and CR. The reply must therefore hold at least 456 bytes.
            byte[] response = new byte[458];

            System.arraycopy(mRecvTelegram, 0, response, 0, 456);
            Utils.clearMemory(mRecvTelegram, mRecvTelegram.length);

            response[456] = GarveLiaCode.ETX;
            response[457] = GarveLiaCode.CR;

            mResIntent.putExtra("responseTelegram", response);                // Intent Extra Data 로 응답전문 추가
            mResIntent.putExtra("result", mRes);
            Utils.LogWrapper.writeLog(mContext, "#ICCheck", "Intent response Data : \n" + Utils.HexDump.dumpHexString(response));
        } else {
            if (mTradeType.equals("HK") || mTradeType.equals("MS") || mTradeType.equals("IC")) {
                String cardNo = new String(mTransactionData.cardNo).trim();
                int offset = cardNo.length();

                if (offset > 0) {
                    // The masked card number replaces the card field at reply offset 336. For HK
                    // with no card number, the masked PIN entry goes there instead, and the PIN
                    // buffer is then wiped.
                    System.arraycopy(mTransactionData.cardNo, 0, mRecvTelegram, 336, offset);
                } else if (mTradeType.equals("HK") && offset == 0) {

                    if( mPINData != null) {
                        String maskedPin = new String(mPINData).trim();

                        maskedPin = Utils.mask(maskedPin, 3, 7, '*');
                        System.arraycopy(maskedPin.getBytes(), 0, mRecvTelegram, 336, maskedPin.getBytes().length);
                        Utils.clearMemory(mPINData, mPINData.length);
                    }
                }
                // The transaction is stored before the reply buffer is wiped. The receipt below
                // reads the row at getRowIndex() - 1.
                DBProc();
            }

            byte[] sendData = new byte[458];
            System.arraycopy(mRecvTelegram, 0, sendData, 0, 456);
            Utils.clearMemory(mRecvTelegram, mRecvTelegram.length);

            // The length prefix is fixed at 454, which is 458 minus the 4-byte prefix.
            byte[] totLen = String.format("%04d", 454).getBytes();
            System.arraycopy(totLen, 0, sendData, 0, 4);

            sendData[456] = GarveLiaCode.ETX;
            sendData[457] = GarveLiaCode.CR;

            mResIntent.putExtra("responseTelegram", sendData);                // Intent Extra Data 로 응답전문 추가
            mResIntent.putExtra("result", mRes);
            Utils.LogWrapper.writeLog(mContext, "#ICCheck", "Intent response Data : \n" + Utils.HexDump.dumpHexString(sendData));

            if( mReader != null && mReader.IsConnection() && mApp.isPrintUse() && mPrintFg) {
                Print print = new Print(mReader, mApp);
                if (print.IsPrinting() ) {
                    print.ReceiptPrintData(mDBHelper.getTransactionDataForLast(mApp.getRowIndex() - 1));
                }
            }
        }

        finishApp();
    }

    // Rebuilds a BQ response telegram in approval format; checkTelegram (the caller passes mCheckTelegram) selects the layout
    private byte[] CreateBQRcvTelegram(int checkTelegram, byte[] telegram) throws UnsupportedEncodingException {
        // The output always begins with the two ASCII bytes "QB". Each insertBytes call passes
        // returnBytes.length as the position, so every field is appended in call order. The order
        // of the calls is the field order of the output; moving a call shifts every later field.
        byte[] returnBytes = "QB".getBytes();

        // Each checkTelegram branch reads a different source layout. The same offset means a different
        // field in each branch, so an offset from one branch cannot be reused in another.
        if(checkTelegram == 84) {
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram,  7, 2 ); // 응답코드
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram,  9, 4 ); // 단말기번호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 13, 1 ); // 구분자
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 14, 10 ); // 전송번호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 24, 4 ); // 응답시간
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 28, 12 );

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram,  40, 1 ); // 구분자
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram,  41, 4 ); // 카드사코드
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram,  45, 4 ); // 매입사코드

            // These source offsets are not read in ascending order. 175..274 comes before 49..60,
            // and 93 comes before 63. The output order follows the target layout, not the layout
            // of the source.
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 175, 100);
            // These twelve bytes follow the 100-byte block. In the 86 and 87 branches, the same
            // output position holds 100 spaces.
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 49, 12);
            // The space string is longer than every length taken from it, up to 100 here. Asking
            // for more than its length would read past the end of the string.
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 1);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 143, 16);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 159, 16);
            // Both 30-byte fields are written in reverse source order: 93..122 comes first, then
            // 63..92.
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 93, 30);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 63, 30);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 123, 20);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 275, 20);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 295, 2); // CCI
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 297, 16); // ACI
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 313, 2); // SPECIAL ACI
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 315, 16); // SPECIAL TICKET NUMBER

            // These two fields have no source in this layout. They are padded with 2 and 16 spaces
            // so that the fields after them keep their positions.
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 2); // 주류 ACI
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 16); // 주류정보(ACI)

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 370, 12); // 신용 VAT
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 382, 12); // 현금영수증 VAT
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 394, 12); // 신용 봉사 Tip
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 406, 12); // 현금영수증 봉사Tip
            // Offset 331 is read after 370..417, so the three-byte sign field follows the VAT and
            // tip amounts in the output.
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 331, 3); // 신용봉사 TIP부호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 334, 16); // 할인쿠폰금액
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 350, 20); // 할인쿠폰 승인번호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 450, 40); // 가맹점용 GARVELIA 서비스 영업사원 정보
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 490, 40); // 가맹점용 GARVELIA 서비스 고객 정보, 메시지
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 530, 2); // 은행 ID
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 532, 30); // 고객 ID
            // The response's five bytes at 562 are used only when they hold something other than
            // spaces. Otherwise the fixed five-byte value "ZP   " is written instead, so the
            // output length does not change.
            String searchData = new String(telegram, 562, 5);
            if(searchData.trim().length() > 0) {
                returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 562, 5); // 가맹점용 GARVELIA 서비스 립 메시지
            } else {
                returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, ("ZP   ").getBytes(), 0, 5); // 가맹점용 GARVELIA 서비스 립 메시지
            }
            // This branch reads the source up to offset 706 (607 + 100), so the incoming telegram
            // must be at least 707 bytes long.
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 567, 40);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 607, 100); // filler2-1
            // Trailing padding of 90 spaces closes the body before it is reformatted.
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 90);     // filler1-1
            // The finished body is rebuilt in approval format. Everything appended before this
            // line must already be complete and in order.
            returnBytes = Utils.recreatePacketByApprovalFormat(returnBytes);                                        //응답서비스 TELEGRAM 형태
            // Logs the length and a hex dump of the rebuilt telegram at error level.
            Log.e("PaymentIntentActivity", "CreateBQAPRcvTelegram Len : " + returnBytes.length);
            Log.e("PaymentIntentActivity", "CreateBQAPRcvTelegram : \n" + Utils.HexDump.dumpHexString(returnBytes));

        } else if(checkTelegram == 85) {
            // The response code is left blank as two spaces in this layout. It is not copied from
            // the source.
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 2); // 응답코드

            // The two characters at offset 5 choose the four-byte transaction type: "BF" gives
            // "0210" and "BH" gives "0430".
            if(new String(telegram, 5, 2).equals("BF")) {
                returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "0210".getBytes(), 0, 4); // 거래구분자
            } else if(new String(telegram, 5, 2).equals("BH")) {
                returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "0430".getBytes(), 0, 4); // 거래구분자
            }

            // The entry mode is always the fixed letter "N" in this layout.
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "N".getBytes(), 0, 1); // CARD POS ENTRY MODE
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 7, 10); // 거래번호

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 17, 4);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 21, 12);

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 33, 1); // 구분자

            // The card and acquirer codes have no source here. Each is four spaces.
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 4); // 카드사코드
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 4); // 매입사코드

            // A 100-space block sits at the position the 84 layout fills from source offset 175.
            // This keeps the offsets of all later fields the same across layouts.
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 100); // ISP APP정보
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 34, 12);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 1);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 47, 16);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 63, 16);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 79, 12);
            // Three blank runs of 18, 30 and 20 bytes stand in for fields this source does not
            // carry.
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 18);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 30);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 20);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 91, 15);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 5);

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 106, 2); // 포인트 구분 00: 발생포인트, 01: 누적포인트
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 108, 16); // 포인트 메시지1

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 124, 2); // 포인트 구분 00: 발생포인트, 01: 누적포인트
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 126, 16); // 포인트 메시지2

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 142, 2); // 포인트 구분 00: 발생포인트, 01: 누적포인트
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 144, 16); // 포인트 메시지3

            // Each nine-byte point total is preceded by a fixed three-byte sign of "000". This
            // pair repeats four times over consecutive nine-byte source fields: 160, 169, 178 and
            // 187.
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "000".getBytes(), 0, 3); // 총포인트 부호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 160, 9); // 총포인트
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "000".getBytes(), 0, 3); // 총포인트 부호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 169, 9); // 총포인트
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "000".getBytes(), 0, 3); // 총포인트 부호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 178, 9); // 총포인트
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "000".getBytes(), 0, 3); // 총포인트 부호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 187, 9); // 총포인트

            // These used-point fields are always spaces here, 3 + 16 + 20 = 39 bytes.
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 3); // 사용포인트 부호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 16); // 사용포인트구분 사용포인트1  SPACE
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 20); // 사용포인트구분 사용포인트2  SPACE

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 196, 20); // 전문번호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 20); // 문의전화번호

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 216, 40); // 가맹점용 광고문자

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 2); // 출력제어
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 30); // 포인트 카드사업자번호

            // Checks whether the five-byte field at 257 holds anything other than whitespace.
            // trim() drops the spaces, so an all-space field gives length 0 and the fallback is
            // used.
            String searchData = new String(telegram, 257, 5);
            if(searchData.trim().length() > 0) {
                returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 257, 5); // 가맹점용 GARVELIA 서비스 립 메시지
            } else {
                // Reached only when the response leaves 257..261 blank. The fallback is picked
                // from the two characters at offset 475 of the request stored in mSendTelegramBQ,
                // so that request must be set before this method runs. Codes 10 to 15 and 25 to 30
                // each map to one five-byte value.
                if(new String(mSendTelegramBQ, 475, 2).equals("10")
                        || new String(mSendTelegramBQ, 475, 2).equals("11")
                        || new String(mSendTelegramBQ, 475, 2).equals("12")
                        || new String(mSendTelegramBQ, 475, 2).equals("13")
                        || new String(mSendTelegramBQ, 475, 2).equals("14")
                        || new String(mSendTelegramBQ, 475, 2).equals("15")) {
                    // Five bytes, the same width as the field copied from 257, so every field
                    // after it stays at the same position.
                    returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "WXKR ".getBytes());
                } else if(new String(mSendTelegramBQ, 475, 2).equals("25")
                        || new String(mSendTelegramBQ, 475, 2).equals("26")
                        || new String(mSendTelegramBQ, 475, 2).equals("27")
                        || new String(mSendTelegramBQ, 475, 2).equals("28")
                        || new String(mSendTelegramBQ, 475, 2).equals("29")
                        || new String(mSendTelegramBQ, 475, 2).equals("30")) {
                    // Also five bytes wide, for the same reason.
                    returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "AL   ".getBytes());
                }
            }

            // Forty bytes follow at 262. The fillers after this are spaces only, so this branch
            // reads the source no further than offset 301.
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 262, 40);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 100);     // filler2-1
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 90);     // filler1-1
            returnBytes = Utils.recreatePacketByApprovalFormat(returnBytes);                                        //응답서비스 TELEGRAM 형태
            Log.e("PaymentIntentActivity", "CreateBQCPRcvTelegram Len : " + returnBytes.length);
            Log.e("PaymentIntentActivity", "CreateBQCPRcvTelegram : \n" + Utils.HexDump.dumpHexString(returnBytes));

        } else if(checkTelegram == 87) {

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram,  7, 2 ); // 응답코드
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram,  9, 4 ); // 단말기번호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 13, 1 ); // 구분자
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 14, 10 ); // 전송번호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 24, 4 ); // 응답시간
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 28, 12 );

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram,  40, 1 ); // 구분자
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram,  41, 4 ); // 카드사코드
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram,  45, 4 ); // 매입사코드

            // This 100-space block takes the position the 84 layout fills from source offset 175.
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 100);

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 49, 12);
            // This layout carries the single separator byte at 61 itself, so nothing is padded
            // between the 12-byte and 16-byte fields.
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 61, 1);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 62, 16);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 78, 16);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 94, 12);

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 18);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 30);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 106, 20);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 126, 15);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 5);

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 141, 2); // 포인트 구분 00: 발생포인트, 01: 누적포인트
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 143, 16); // 포인트 메시지1

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 159, 2); // 포인트 구분 00: 발생포인트, 01: 누적포인트
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 161, 16); // 포인트 메시지2

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 177, 2); // 포인트 구분 00: 발생포인트, 01: 누적포인트
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 179, 16); // 포인트 메시지3

            // Same pattern of a "000" sign plus a nine-byte total, over source offsets 195, 204,
            // 213 and 222.
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "000".getBytes(), 0, 3); // 총포인트 부호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 195, 9); // 총포인트
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "000".getBytes(), 0, 3); // 총포인트 부호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 204, 9); // 총포인트
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "000".getBytes(), 0, 3); // 총포인트 부호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 213, 9); // 총포인트
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "000".getBytes(), 0, 3); // 총포인트 부호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 222, 9); // 총포인트

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 3); // 사용포인트 부호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 16); // 사용포인트구분 사용포인트1  SPACE
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 20); // 사용포인트구분 사용포인트2  SPACE

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 231, 20); // 전문번호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 20); // 문의전화번호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 251, 40); // 가맹점용 광고문자

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 2); // 출력제어
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 30); // 포인트 카드사업자번호

            // These five bytes at 291 are copied without the blank check used in the 84 and 85
            // layouts.
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 291, 5);

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 296, 40);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 336, 30); // 메시지
            // Seventy spaces come before the last 90 bytes, which are copied from source offset
            // 366. Because of this, the source must be at least 456 bytes long.
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 70);     // filler2-1
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 366, 90);     // filler1-1
            returnBytes = Utils.recreatePacketByApprovalFormat(returnBytes);                                        //응답서비스 TELEGRAM 형태
            Log.e("PaymentIntentActivity", "CreateBQNPRcvTelegram Len : " + returnBytes.length);
            Log.e("PaymentIntentActivity", "CreateBQNPRcvTelegram : \n" + Utils.HexDump.dumpHexString(returnBytes));

        } else if(checkTelegram == 86) {

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram,  7, 2 ); // 응답코드
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram,  9, 4 ); // 단말기번호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 13, 1 ); // 구분자
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 14, 10 ); // 전송번호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 24, 4 ); // 응답시간
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 28, 12 );

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram,  40, 1 ); // 구분자
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram,  41, 4 ); // 카드사코드
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram,  45, 4 ); // 매입사코드

            // This 100-space block takes the same position as in the 87 layout.
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 100);

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 49, 12);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 61, 1);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 62, 16);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 78, 16);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 94, 12);

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 18);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 30);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 106, 20);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 126, 15);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 5);

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 141, 2); // 포인트 구분 00: 발생포인트, 01: 누적포인트
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 143, 16); // 포인트 메시지1

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 159, 2); // 포인트 구분 00: 발생포인트, 01: 누적포인트
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 161, 16); // 포인트 메시지2

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 177, 2); // 포인트 구분 00: 발생포인트, 01: 누적포인트
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 179, 16); // 포인트 메시지3

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "000".getBytes(), 0, 3); // 총포인트 부호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 195, 9); // 총포인트
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "000".getBytes(), 0, 3); // 총포인트 부호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 204, 9); // 총포인트
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "000".getBytes(), 0, 3); // 총포인트 부호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 213, 9); // 총포인트
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "000".getBytes(), 0, 3); // 총포인트 부호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 222, 9); // 총포인트

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 3); // 사용포인트 부호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 16); // 사용포인트구분 사용포인트1  SPACE
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 20); // 사용포인트구분 사용포인트2  SPACE

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 231, 20); // 전문번호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 20); // 문의전화번호
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 251, 40); // 가맹점용 광고문자

            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 2); // 출력제어
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 30); // 포인트 카드사업자번호

            // The two characters at offset 5 choose how the next five bytes are built. For "MS"
            // and "PC", four bytes are copied and one fixed letter follows ("C" or "M"). Any other
            // value copies all five bytes. Every path writes five bytes.
            if(new String(telegram, 5, 2).equals("MS")) {
                returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 291, 4);
                returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "C".getBytes());
            } else if(new String(telegram, 5, 2).equals("PC")) {
                returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 291, 4);
                returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "M".getBytes());
            } else {
                // For any other type, the full five bytes are copied unchanged.
                returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 291, 5);
            }
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 296, 40);
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 336, 30); // 메시지

            // Same closing shape as the 87 layout: 70 spaces followed by 90 source bytes from
            // offset 366.
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, "                                                                                                    ".getBytes(), 0, 70);     // filler2-1
            returnBytes = Utils.insertBytes(returnBytes, returnBytes.length, telegram, 366, 90);     // filler1-1
            returnBytes = Utils.recreatePacketByApprovalFormat(returnBytes);                                        //응답서비스 TELEGRAM 형태
            Log.e("PaymentIntentActivity", "CreateBQKAKAORcvTelegram Len : " + returnBytes.length);
            Log.e("PaymentIntentActivity", "CreateBQKAKAORcvTelegram : \n" + Utils.HexDump.dumpHexString(returnBytes));

        }
        // For a checkTelegram other than 84, 85, 86 or 87, no branch runs and only the two bytes "QB"
        // are returned.
        return returnBytes;
    }

    /**
     * Builds a KN-format response telegram from the NFC result bundle by appending fixed fields in
     * order, so the order here is the wire layout and must not change.
     */
    private byte[] CreateKNRcvTelegram(Bundle resBundle) throws UnsupportedEncodingException {

        String outMaskedPan         = resBundle.getString("outMaskedPan");
        int outTranType             = resBundle.getInt("outTranType");
        String outMerchantNo        = resBundle.getString("outMerchantNo");
        String outPurchaseComp      = resBundle.getString("outPurchaseComp");
        String outPurchaseName      = resBundle.getString("outPurchaseName");
        int outBalance              = resBundle.getInt("outBalance");
        String outApprovalNo        = resBundle.getString("outApprovalNo");
        String outIssuerComp        = resBundle.getString("outIssuerComp");
        String outIssuerName        = resBundle.getString("outIssuerName");
        String outTranNo            = resBundle.getString("outTranNo");
        String outApprovalDate      = resBundle.getString("outApprovalDate");
        String inTerminalNo         = mKsNfcBundle.getString("inTerminalNo");

        byte[] telegram = "KN".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, "01".getBytes());
        // A tran type of 1 gets message type "0210"; every other value, including a missing int
        // that reads as 0, gets "0430".
        if(outTranType == 1) {
            telegram = Utils.insertBytes(telegram, telegram.length, "0210".getBytes());
        } else {
            telegram = Utils.insertBytes(telegram, telegram.length, "0430".getBytes());
        }
        telegram = Utils.insertBytes(telegram, telegram.length, "N".getBytes());
        // The terminal number comes from the request bundle, not the response bundle, so
        // mKsNfcBundle must still be set when this runs.
        telegram = Utils.insertBytes(telegram, telegram.length, inTerminalNo.getBytes());
        telegram = Utils.insertBytes(telegram, telegram.length, "    ".getBytes());
        telegram = Utils.insertBytes(telegram, telegram.length, "            ".getBytes());
        telegram = Utils.insertBytes(telegram, telegram.length, "O".getBytes());
        telegram = Utils.insertBytes(telegram, telegram.length, "0000".getBytes());
        telegram = Utils.insertBytes(telegram, telegram.length, "    ".getBytes());
        telegram = Utils.insertBytes(telegram, telegram.length, outApprovalDate.getBytes());
        telegram = Utils.insertBytes(telegram, telegram.length, " ".getBytes());
        telegram = Utils.insertBytes(telegram, telegram.length, "                ".getBytes());
        telegram = Utils.insertBytes(telegram, telegram.length, "                ".getBytes());
        telegram = Utils.insertBytes(telegram, telegram.length, outApprovalNo.getBytes());
        telegram = Utils.insertBytes(telegram, telegram.length, outTranNo.getBytes());
        telegram = Utils.insertBytes(telegram, telegram.length, outMerchantNo.getBytes());
        telegram = Utils.insertBytes(telegram, telegram.length, outIssuerComp.getBytes());
        // Issuer and purchase names are encoded as EUC-KR, so their byte length can differ from
        // their character count.
        telegram = Utils.insertBytes(telegram, telegram.length, outIssuerName.getBytes("EUC-KR"));
        telegram = Utils.insertBytes(telegram, telegram.length, outPurchaseComp.getBytes());
        telegram = Utils.insertBytes(telegram, telegram.length, outPurchaseName.getBytes("EUC-KR"));
        telegram = Utils.insertBytes(telegram, telegram.length, "  ".getBytes());
        telegram = Utils.insertBytes(telegram, telegram.length, "                ".getBytes());
        // The balance is zero-padded to nine digits, e.g. 1500 becomes "000001500". A value
        // needing more than nine digits comes out longer and shifts every later field.
        String strBalance = String.format("%09d",outBalance);
        telegram = Utils.insertBytes(telegram, telegram.length, strBalance.getBytes());
        telegram = Utils.insertBytes(telegram, telegram.length, "000000000".getBytes());
        telegram = Utils.insertBytes(telegram, telegram.length, "000000000".getBytes());
        telegram = Utils.insertBytes(telegram, telegram.length, "000000000".getBytes());
        telegram = Utils.insertBytes(telegram, telegram.length, "                                                                                                         ".getBytes());
        telegram = Utils.insertBytes(telegram, telegram.length, outMaskedPan.getBytes());
        // Pads the masked PAN with spaces to 30 characters. A PAN longer than 30 is appended whole
        // and the loop adds nothing.
        for(int i = outMaskedPan.length(); i < 30; i++) {
            telegram = Utils.insertBytes(telegram, telegram.length, " ".getBytes());
        }
        // Only the first 90 bytes of this space run are appended.
        telegram = Utils.insertBytes(telegram, telegram.length,"                                                                                                         ".getBytes(), 0, 90);

        // The raw layout is rebuilt into the approval packet format before it is returned.
        telegram = Utils.recreatePacketByApprovalFormat(telegram);

        return telegram;
    }

    /**
     * Sets up the result intent for a failed approval, chosen by the telegram kind in
     * mCheckTelegram, then finishes the activity.
     */
    public void approvalFailed(){
        // When the reply was parsed, the server telegram and its EUC-KR messages are passed back.
        // Otherwise setResultIntent builds an error telegram from mRes.
        try {
            switch (mCheckTelegram) {
                case 4:
                    if (mTransactionData_AP != null) {
                        // For AP replies the result code is replaced by the reply's standard code.
                        // The CP, DW and OW branches keep the mRes already set.
                        mRes = Integer.parseInt(new String(mTransactionData_AP.standardCode));
                        mResIntent = new Intent();
                        mResIntent.putExtra("responseTelegram", mRecvTelegram);
                        Utils.LogWrapper.writeLog(mContext, "#ICCheck", "Intent response Data : \n" + Utils.HexDump.dumpHexString(mRecvTelegram));
                        mResIntent.putExtra("message1", new String(mTransactionData_AP.message1,"EUC-KR"));
                        mResIntent.putExtra("message2", new String(mTransactionData_AP.message2,"EUC-KR"));
                        mResIntent.putExtra("notice1", new String(mTransactionData_AP.notice1,"EUC-KR"));
                        mResIntent.putExtra("notice2", new String(mTransactionData_AP.notice2,"EUC-KR"));
                        mResIntent.putExtra("result",mRes);
                    } else {
                        setResultIntent(mRes);
                    }
                    break;
                case 5:
                    if (mTransactionData_CP != null) {
                        mResIntent = new Intent();
                        mResIntent.putExtra("responseTelegram", mRecvTelegram);
                        Utils.LogWrapper.writeLog(mContext, "#ICCheck", "Intent response Data : \n" + Utils.HexDump.dumpHexString(mRecvTelegram));
                        mResIntent.putExtra("message1", new String(mTransactionData_CP.message1,"EUC-KR"));
                        mResIntent.putExtra("message2", new String(mTransactionData_CP.message2,"EUC-KR"));
                        mResIntent.putExtra("notice1", new String(mTransactionData_CP.notice1,"EUC-KR"));
                        mResIntent.putExtra("notice2", new String(mTransactionData_CP.notice2,"EUC-KR"));
                        mResIntent.putExtra("result", mRes);
                    } else {
                        setResultIntent(mRes);
                    }
                    break;
                case 7:
                    if (mTransactionData_DW != null) {
                        mResIntent = new Intent();
                        mResIntent.putExtra("responseTelegram", mRecvTelegram);
                        Utils.LogWrapper.writeLog(mContext, "#ICCheck", "Intent response Data : \n" + Utils.HexDump.dumpHexString(mRecvTelegram));
                        mResIntent.putExtra("message1", new String(mTransactionData_DW.message1,"EUC-KR"));
                        mResIntent.putExtra("message2", new String(mTransactionData_DW.message2,"EUC-KR"));
                        mResIntent.putExtra("result", mRes);
                    } else {
                        setResultIntent(mRes);
                    }
                    break;
                case 13:
                    if (mTransactionData_OW != null) {
                        mResIntent = new Intent();
                        mResIntent.putExtra("responseTelegram", mRecvTelegram);
                        Utils.LogWrapper.writeLog(mContext, "#ICCheck", "Intent response Data : \n" + Utils.HexDump.dumpHexString(mRecvTelegram));
                        mResIntent.putExtra("message1", new String(mTransactionData_OW.message1,"EUC-KR"));
                        mResIntent.putExtra("message2", new String(mTransactionData_OW.message2,"EUC-KR"));
                        mResIntent.putExtra("result", mRes);
                    } else {
                        setResultIntent(mRes);
                    }
                    break;
                case 14:
                    // KS-NFC error codes mapped to result codes
                    switch(mRes){
                        case GarveLiaCode.KSNFC_ERR_REQUEST_INFO_ERROR:
                            mRes = GarveLiaCode.ERR_KSNFC_PAYMENT_INFO_ERR;
                            setResultIntent(GarveLiaCode.ERR_KSNFC_PAYMENT_INFO_ERR);
                            break;
                        case GarveLiaCode.KSNFC_ERR_CANCEL_APPRO_NO_ERROR:
                            mRes = GarveLiaCode.ERR_KSNFC_APPROVAL_INFO_ERR;
                            setResultIntent(GarveLiaCode.ERR_KSNFC_APPROVAL_INFO_ERR);
                            break;
                        case GarveLiaCode.KSNFC_ERR_USER_CANCEL:
                            mRes = GarveLiaCode.ERR_COM_CANCEL;
                            setResultIntent(GarveLiaCode.ERR_COM_CANCEL);
                            break;
                        case GarveLiaCode.KSNFC_ERR_REQUEST_ROOTING_DEVICE:
                        case GarveLiaCode.KSNFC_ERR_DIFFERENT_KEY:
                        case GarveLiaCode.KSNFC_ERR_NOT_APPLY_HW_TEE:
                        case GarveLiaCode.KSNFC_ERR_APP_VALIDATION:
                            mRes = GarveLiaCode.ERR_READER_OTHER;
                            setResultIntent(GarveLiaCode.ERR_READER_OTHER);
                            break;
                        case GarveLiaCode.KSNFC_ERR_APP_TIMEOUT:
                            mRes = GarveLiaCode.ERR_COM_TIMEOUT;
                            setResultIntent(GarveLiaCode.ERR_COM_TIMEOUT);
                            break;
                        case GarveLiaCode.KSNFC_ERR_SIGN_SAVE_FAILED:
                        case GarveLiaCode.KSNFC_ERR_NETWORK:
                        case GarveLiaCode.KSNFC_ERR_OTHER_CARD:
                        case GarveLiaCode.KSNFC_ERR_KEY_DOWNLOAD_FAILED:
                        case GarveLiaCode.KSNFC_ERR_PAYMENT_FAILED:
                        case GarveLiaCode.KSNFC_ERR_DETECTING_MALICIOUS_APP:
                            mRes = GarveLiaCode.ERR_READER_OTHER;
                            setResultIntent(GarveLiaCode.ERR_READER_OTHER);
                            break;
                        default:
                            mResIntent = new Intent();
                            byte[] resTelegram = getErrTelegram_KN();
                            Utils.LogWrapper.writeLog(mContext, "#ICCheck", "Intent response Data : \n" + Utils.HexDump.dumpHexString(resTelegram));
                            mResIntent.putExtra("responseTelegram", resTelegram);
                            mResIntent.putExtra("result", mRes);
                    }
                    break;
                case 84:
                case 85:
                case 86:
                case 87:
                    setResultIntent(mRes);
                    break;
                default:
                    if (mTransactionData != null) {
                        mRes = Integer.parseInt(new String(mTransactionData.standardCode));
                        mResIntent = new Intent();
                        mResIntent.putExtra("responseTelegram", mRecvTelegram);
                        Utils.LogWrapper.writeLog(mContext, "#ICCheck", "Intent response Data : \n" + Utils.HexDump.dumpHexString(mRecvTelegram));
                        mResIntent.putExtra("message1", new String(mTransactionData.message1,"EUC-KR"));
                        mResIntent.putExtra("message2", new String(mTransactionData.message2,"EUC-KR"));
                        mResIntent.putExtra("notice1", new String(mTransactionData.notice1,"EUC-KR"));
                        mResIntent.putExtra("notice2", new String(mTransactionData.notice2,"EUC-KR"));
                        mResIntent.putExtra("result", mRes);
                    } else {
                        setResultIntent(mRes);
                    }
                    break;
            }
            // Only reached when nothing above throws. On an exception the error is logged and
            // finishApp is not called from here.
            finishApp();

        }catch(Exception e){
            Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", Utils.getPrintStackTrace(e));
        }
    }

    public void DBProc() {
        try {
            // The sequence is advanced before the record is written, so the stored transaction
            // gets the new sequence number.
            mDBHelper.setTransactionSeq();
            mDBHelper.setTransactionData(mTransactionData);
        } catch (UnsupportedEncodingException e) {
            Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", Utils.getPrintStackTrace(e));
        }
    }

    /**
     * Builds a result intent carrying the error code, its two messages from GarveLiaCode and an error
     * telegram shaped like the request.
     */
    public void setResultIntent(int code) {
        mResIntent = new Intent();
        try {

            String[] msg = new String[]{"", ""};

            GarveLiaCode.GetErrMessage(code, msg);

            // With no reply yet, a 4096-byte zeroed buffer is used as the target for the error
            // telegram.
            if(mRecvTelegram == null) {
                mRecvTelegram = new byte[4096];
                Utils.clearMemory(mRecvTelegram, mRecvTelegram.length);
            }
            switch (mCheckTelegram) {
                case 84:
                case 85:
                case 86:
                case 87:
                    // Some builders return a new buffer and others fill mRecvTelegram in place.
                    // Keep each call in the form shown.
                    mRecvTelegram = getErrTelegram_BQ(code, mSendTelegram, mReqTelLen, mRecvTelegram);
                    break;
                case 6:
                    getErrTelegram_Sub(code, mSendTelegram, mReqTelLen, mRecvTelegram);
                    break;
                case 99:
                case 82:
                    mRecvTelegram = getErrTelegram_BQ(code, mSendTelegram, mReqTelLen, mRecvTelegram);
                    break;
                case 5:
                    getErrTelegram_CP(code, mSendTelegram, mReqTelLen, mRecvTelegram);
                    break;
                case 7:
                    getErrTelegram_DW(code, mSendTelegram, mReqTelLen, mRecvTelegram);
                    break;
                case 13:
                    getErrTelegram_OW(code, mSendTelegram, mReqTelLen, mRecvTelegram);
                    break;
                case 4:
                    getErrTelegram_AP(code, mSendTelegram, mReqTelLen, mRecvTelegram);
                    break;
                default:
                    getErrTelegram(code, mSendTelegram, mReqTelLen, mRecvTelegram);
                    break;
            }

            // mResTelLen must be set by the builder above. It sets how many bytes of the buffer
            // are returned.
            byte[] resTelegram = new byte[mResTelLen];
            System.arraycopy(mRecvTelegram, 0, resTelegram, 0, mResTelLen);
            Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "Response Telegram : \n" + Utils.HexDump.dumpHexString(resTelegram));
            mResIntent.putExtra("result", code);
            mResIntent.putExtra("responseTelegram", resTelegram);
            mResIntent.putExtra("message1", msg[0]);
            mResIntent.putExtra("message2", msg[1]);
        } catch(Exception e) {
            Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", Utils.getPrintStackTrace(e));
        }
    }

    /**
     * Sends a reader state "3" request. With waitResponse set, it blocks up to 3000 ms for the
     * reply. It returns false when there is no reader, no connection or a timeout.
     */
    public boolean ReaderInit(boolean waitResponse) {
        if (this.mReader == null) {
            return false;
        }
        if (!this.mReader.IsConnection()) {
            return false;
        }
        byte[] resBuf = new byte[1024];
        // The transaction flag is set before sending so that the reply is routed to mWait.
        mWait.setTranFlag(1);
        this.mReader.SendDataDevice(this.mReader.requestReaderState("3"));
        if (waitResponse) {
            if (mWait.execute(3000L) != GarveLiaCode.ERROR_SUCCESS) {
                Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "Reader Init TimeOut!");
                String ModelName = mApp.getReaderModelNo();
                // Characters 6 to 11 of the model number name the reader. The model string must be
                // at least 12 characters long, or substring throws.
                String ChkReader = ModelName.substring(6, 12);
                if (ChkReader.equals("KSR-04")) {
                    // On a timeout, a KSR-04 reader is also sent an off command.
                    this.mReader.SendDataDevice(this.mReader.ReaderOFF("00"));
                }
                return false;
            }
            // Reads the reply into the buffer and then clears it; the content is not used.
            Utils.clearMemory(resBuf, mWait.getResData(resBuf));
        }
        return true;
    }


    /**
     * Single exit path. It sets the activity result, clears sensitive buffers, resets and closes
     * the reader, stops the worker threads and finishes.
     */
    private void finishApp() {
        int SendResultCode = Activity.RESULT_CANCELED;

        // Guarantees an intent exists, because the calls below use mResIntent unconditionally.
        if (mResIntent == null) {
            setResultIntent(mRes);
        }
        // Only ERROR_SUCCESS gives RESULT_OK; every other code is returned as RESULT_CANCELED with
        // the same intent.
        if(mRes == GarveLiaCode.ERROR_SUCCESS) {
            SendResultCode = Activity.RESULT_OK;
            this.setResult(Activity.RESULT_OK, mResIntent);
        } else {
            this.setResult(Activity.RESULT_CANCELED, mResIntent);
        }
        mRunningFlag = false;
        mResIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request telegrams and bundles are wiped so card data does not stay in memory after the
        // activity ends.
        if(mSendTelegram != null) {
            Utils.clearMemory(mSendTelegram, mSendTelegram.length);
        }
        if(mSendTelex != null) {
            Utils.clearMemory(mSendTelex, mSendTelex.length);
        }
        if(mKsNfcBundle != null) {
            mKsNfcBundle.clear();
            mKsNfcBundle = null;
        }
        if(mKsNfcResBundle != null) {
            mKsNfcResBundle.clear();
            mKsNfcResBundle = null;
        }
        clearCardData();
        if (mReader != null) {
            // An "S" connection is always re-initialised. Other connections are re-initialised
            // only after a failure while still connected.
            if(mApp.mReaderState.getConnType().equals("S")) {
                Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "Trade Failed , Reader init true");
                ReaderInit(true);
            } else if (mReader.IsConnection() && mRes != GarveLiaCode.ERROR_SUCCESS) {
                Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "Trade Failed , Reader init false");
                ReaderInit(true);
            }
            // The reader is closed after any re-initialisation, since ReaderInit needs an open
            // connection.
            mReader.CloseDevice();
            mReader = null;
        }
        mRunningFlag = false;
        // The receive loop is told to stop before its thread is interrupted.
        if(mReaderRecvThread != null) {
            mReaderRecvThread.interruptRecv();
            mReaderRecvThread.interrupt();
        }
        if(mPaymentThread != null) {
            mPaymentThread.interrupt();
        }
        if(mWait != null) {
            // A thread still blocked in mWait is notified, so it wakes instead of waiting out its
            // timeout after the activity is gone.
            if (!mWait.getIsReady()) {
                mWait.setNotify();
                mWait = null;
            }
        }
        mPaymentThread = null;
        mReaderRecvThread = null;
        Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "PaymentIntentActivity finish , SendResultCode : " + String.valueOf(SendResultCode));
        finish();
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("PaymentIntentActivity", "call onDestroy");
    }// Respond Telegram Length
    // =============================================================================================

    /*****************************************
     * @brief 에러전문 생성
     * @param 1. errCode : 에러코드
     * @param 2. reqBuf : 요청전문내용
     * @param 3. reqLen : 요청전문길이
     * @param 4. resBuf : 응답전문내용
     * @return 응답전문길이
     *****************************************/
    public int getErrTelegram_CP(int errCode, byte[] reqBuf, int reqLen, byte[] resBuf) throws UnsupportedEncodingException {

        // GetErrMessage fills both slots. They start empty so that a code with no message still
        // pads to two 16-byte blank name fields below.
        String[] errMsg = {"", ""};
        GarveLiaCode.GetErrMessage(errCode, errMsg);

        // 전송일자
        Date currentTime = Calendar.getInstance().getTime();
        // The date and time are taken from one Date so they cannot straddle midnight. "yyMMdd" +
        // "HHmmss" gives 6 + 6 = 12 characters, matching the 12-byte 거래일시 field.
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyMMdd", Locale.getDefault());
        SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmss", Locale.getDefault());
        String strDate = sdfDate.format(currentTime);
        String strTime = sdfTime.format(currentTime);
        String strDateTime = strDate + strTime;

        // Zero-padded to four digits, so 7 becomes "0007" and 3002 stays "3002". A code above 9999
        // gives five characters and shifts every later field by one byte.
        String strErrCd = String.format("%04d", errCode);

        // The layout is built by appending fixed-width blank or constant fields in wire order.
        // Each insert must keep its exact byte width, because later offsets and the copies below
        // depend on the running length.
        byte AprvLen[] = "  ".getBytes();                                    // 전문길이            2
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "          ".getBytes());  // 단말기번호         10
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "    ".getBytes());        // Reserved            4
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "            ".getBytes());// SerialNumber       12
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, GarveLiaCode.ERR_STATUS);     // 전문구분            2
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, strDateTime.getBytes());   // 거래일시           12
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, " ".getBytes());           // Reserved            1
        String errMsg0 = errMsg[0];
        // This pads the message to 16 EUC-KR bytes, not 16 characters, since a Korean character
        // takes two bytes. The loop bound uses the unchanged errMsg[0], so it pads exactly the
        // missing count. A message already 16 bytes or longer is left as is, and a longer one
        // widens the field.
        if (errMsg[0].getBytes ("EUC-KR").length < 16) {
            for (int i=0; i<(16-errMsg[0].getBytes ("EUC-KR").length); i++)
            {
                errMsg0 += " ";
            }
        }
        // This is encoded with EUC-KR to match the byte count used for padding. The default
        // charset could give a different width.
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, errMsg0.getBytes ("EUC-KR"));  // 발급사코드명       16
        // This is the same 16-byte EUC-KR padding rule as the 발급사 name above.
        String errMsg1 = errMsg[1];
        if (errMsg[1].getBytes ("EUC-KR").length < 16) {
            for (int i=0; i<(16-errMsg[1].getBytes ("EUC-KR").length); i++)
            {
                errMsg1 += " ";
            }

        }
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, errMsg1.getBytes ("EUC-KR"));  // 매입사코드명       16

        // For 3002 and 3003 with an existing response buffer, the 12 bytes at offset 79 of the
        // earlier response are carried over in place of blank validity plus error code. This has
        // to run before resBuf is overwritten at the end of the method.
        if (errCode == 3002 || errCode == 3003) {
            if (resBuf != null) {
                AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "            ".getBytes());  // 유효기간            12
                // The field is first appended as 12 blanks so the copy lands in the last 12 bytes,
                // AprvLen.length - 12.
                System.arraycopy(resBuf, 79, AprvLen, AprvLen.length-12, 12);                             // Response 에서 유효기간 추출
            } else {
                // The 8 + 4 bytes here equal the 12 copied in the other branch, so the total
                // length is the same on every path.
                AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "        ".getBytes());         // 유효기간(YYMM)      8
                AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, strErrCd.getBytes());           // 응답코드            4
            }
        } else {
            AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "        ".getBytes());             // 유효기간(YYMM)      8
            AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, strErrCd.getBytes());               // 응답코드            4
        }

        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "               ".getBytes());     // 거래고유번호       15
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "  ".getBytes());                   // 승인번호            2
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                ".getBytes());     // Reserved           16
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "  ".getBytes());                   // KSNET처리번호       2
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                ".getBytes());     // Reserved           16
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "AA".getBytes());                   // 처리구분            2
        // This is a 16-byte all-zero block: the card response code, "0000" for 연체일수, and the card
        // number hash.
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "0000000000000000".getBytes());     // 카드응답코드(8바이트) +0000 연체일수(4바이트) +카드번호 Hash(4바이트) = 16바이트
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "000000000".getBytes());            // 국내매출부가세      9
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "000000000".getBytes());            // 국내면세금액        9
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "000000000".getBytes());            // 국내봉사료          9
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "000000000".getBytes());            // 국외매출부가세      9
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                    ".getBytes()); // Reserved           20
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                                        ".getBytes()); // Reserved 40
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "N".getBytes());                    // 망취소구분          1
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "     ".getBytes());                // Reserved            5
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                                        ".getBytes()); // Reserved 40

        // The error layout is rebuilt into the approval-format packet. Offsets 5 and 9 used below
        // refer to Buf2, not to AprvLen.
        byte[] Buf2 = Utils.recreatePacketByApprovalFormat(AprvLen);

        // For error 1001 the request bytes are never read, so reqBuf is left untouched on that
        // path.
        if (errCode != 1001) {
            // This copies 35 bytes starting at offset 5 of the request into the same position of
            // the reply. reqBuf must therefore hold at least 40 bytes.
            System.arraycopy(reqBuf, 5, Buf2, 5, 35); // Merchant no, Terminal No복사
            // 응답구분
            byte[] cmd = new byte[4];
            // The 4-byte message type at request offset 9 lies inside the 35 bytes just copied.
            // The reply overwrites it with the matching response type.
            System.arraycopy(reqBuf, 9, cmd, 0, 4);// 응답구분값

            // Each request type maps to the value 10 above it: 0200→0210, 0420→0430, 0440→0450,
            // 0460→0470. Any other type keeps the request's value copied above.
            if (Arrays.equals(cmd, "0200".getBytes())) {
                System.arraycopy("0210".getBytes(), 0, Buf2, 9, 4);
            } else if (Arrays.equals(cmd, "0420".getBytes())) {
                System.arraycopy("0430".getBytes(), 0, Buf2, 9, 4);
            } else if (Arrays.equals(cmd, "0440".getBytes())) {
                System.arraycopy("0450".getBytes(), 0, Buf2, 9, 4);
            } else if (Arrays.equals(cmd, "0460".getBytes())) {
                System.arraycopy("0470".getBytes(), 0, Buf2, 9, 4);
            }

        }
        /**---------------------------------------------------------------
         *응답전문생성
         *---------------------------------------------------------------*/
        System.arraycopy(Buf2, 0, resBuf, 0, Buf2.length);
        // The length of the reply is also stored in mResTelLen for the caller, besides being
        // returned.
        mResTelLen = Buf2.length;
        // This logs the whole reply as hex at error level on every call.
        Log.e("PaymentIntentActivity", "getErrTelegram_CP : \n" + Utils.HexDump.dumpHexString(Buf2));
        return Buf2.length;
    }

    // =============================================================================================

    /*****************************************
     * @brief 에러전문 생성(외부표준)
     * @param 1. errCode : 에러코드
     * @param 2. reqBuf : 요청전문내용
     * @param 3. reqLen : 요청전문길이
     * @param 4. resBuf : 응답전문내용
     * @return 응답전문길이
     *****************************************/
    public int getErrTelegram_Sub(int errCode, byte[] reqBuf, int reqLen, byte[] resBuf) throws UnsupportedEncodingException {

        String errMsg[] = {"", ""};
        GarveLiaCode.GetErrMessage(errCode, errMsg);
        // This is the same four-digit rule as in getErrTelegram_CP. errMsg is fetched but not
        // placed in this short format.
        String strErrCd = String.format("%04d", errCode); // 응답코드 4바이트

        // The sub-format error reply carries only the 2-byte length placeholder and the 4-byte
        // code before recreatePacketBySubFormat builds the packet.
        byte[] AprvLen = "  ".getBytes();                                  // 전문길이  2
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, strErrCd.getBytes());    // 응답코드값 4

        byte[] Buf2 = Utils.recreatePacketBySubFormat(AprvLen);

        if (errCode != 1001) {
            // This copies only 2 bytes at offset 5 from the request, so reqBuf needs at least 7
            // bytes unless the code is 1001.
            System.arraycopy(reqBuf, 5, Buf2, 5, 2);                   // 응답구분값
        }

        /**---------------------------------------------------------------
         *응답전문생성
         *---------------------------------------------------------------*/
        System.arraycopy(Buf2, 0, resBuf, 0, Buf2.length);
        mResTelLen = Buf2.length;
        Log.e("PaymentIntentActivity", "getErrTelegram_Sub : \n" + Utils.HexDump.dumpHexString(Buf2));

        return Buf2.length;
    }

    /*****************************************
     * @brief 에러전문 생성(DW표준)
     * @param 1. errCode : 에러코드
     * @param 2. reqBuf : 요청전문내용
     * @param 3. reqLen : 요청전문길이
     * @param 4. resBuf : 응답전문내용
     * @return 응답전문길이
     *****************************************/
    public int getErrTelegram_DW(int errCode, byte[] reqBuf, int reqLen, byte[] resBuf) throws UnsupportedEncodingException {
        String errMsg[] = {"", ""};
        GarveLiaCode.GetErrMessage(errCode, errMsg);
        String strErrCd = String.format("%04d", errCode); // 응답코드 4바이트

        byte[] AprvLen = "  ".getBytes();                                  // 전문길이  2
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, strErrCd.getBytes());    // 응답코드값 4

        // The DW layout is built exactly like getErrTelegram_Sub, with the same two fields and the
        // same 2-byte copy from offset 5.
        byte[] Buf2 = Utils.recreatePacketBySubFormat(AprvLen);

        if (errCode != 1001) {
            System.arraycopy(reqBuf, 5, Buf2, 5, 2);                   // 응답구분값
        }

        /**---------------------------------------------------------------
         *응답전문생성
         *---------------------------------------------------------------*/
        System.arraycopy(Buf2, 0, resBuf, 0, Buf2.length);
        mResTelLen = Buf2.length;
        Log.e("PaymentIntentActivity", "getErrTelegram_DW : \n" + Utils.HexDump.dumpHexString(Buf2));

        return Buf2.length;
    }

    /*****************************************
     * @brief 에러전문 생성(OW표준)
     * @param 1. errCode : 에러코드
     * @param 2. reqBuf : 요청전문내용
     * @param 3. reqLen : 요청전문길이
     * @param 4. resBuf : 응답전문내용
     * @return 응답전문길이
     *****************************************/
    public int getErrTelegram_OW(int errCode, byte[] reqBuf, int reqLen, byte[] resBuf) throws UnsupportedEncodingException {
        String errMsg[] = {"", ""};
        GarveLiaCode.GetErrMessage(errCode, errMsg);
        String strErrCd = String.format("%04d", errCode); // 응답코드 4바이트

        byte[] AprvLen = "  ".getBytes();                                  // 전문길이  2
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, strErrCd.getBytes());    // 응답코드값 4

        // The OW layout is also identical to getErrTelegram_Sub. The log tag below reads
        // getErrTelegram_DW.
        byte[] Buf2 = Utils.recreatePacketBySubFormat(AprvLen);

        if (errCode != 1001) {
            System.arraycopy(reqBuf, 5, Buf2, 5, 2);                   // 응답구분값
        }

        /**---------------------------------------------------------------
         *응답전문생성
         *---------------------------------------------------------------*/
        System.arraycopy(Buf2, 0, resBuf, 0, Buf2.length);
        mResTelLen = Buf2.length;
        Log.e("PaymentIntentActivity", "getErrTelegram_DW : \n" + Utils.HexDump.dumpHexString(Buf2));
        return Buf2.length;
    }

    // =============================================================================================
    public int getErrTelegram_AP(int errCode, byte reqBuf[], int ReqLen, byte resBuf[]) throws UnsupportedEncodingException {

        String[] errMsg = {"", ""};
        GarveLiaCode.GetErrMessage(errCode, errMsg);

        // 전송일자
        Date currentTime = Calendar.getInstance().getTime();
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyMMdd", Locale.getDefault());
        SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmss", Locale.getDefault());
        String strDate = sdfDate.format(currentTime);
        String strTime = sdfTime.format(currentTime);
        String strDateTime = strDate + strTime;

        // This gives the same four-digit code as the other builders. Here it goes in the 응답코드
        // field near the front rather than after the validity field.
        String strErrCd = String.format("%04d", errCode);

        // The AP layout begins with the literal "AP" instead of a blank length placeholder.
        byte AprvLen[] = "AP".getBytes();                                                       // 전문길이                            2     AP:가맹점간거래
        // The 2 bytes at request offset 7 are echoed only when they are "01" or "10". Any other
        // value becomes two blanks, so this field is always 2 bytes.
        if (new String(reqBuf, 7, 2).equals("01"))
            AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "01".getBytes());              // 거래고유번호                        2     01
        else if (new String(reqBuf, 7, 2).equals("10"))
            AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "10".getBytes());
        else
            AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "  ".getBytes());
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "    ".getBytes());               // 이전거래고유번호               4    N
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "N".getBytes());                   // Flag1                          1    "N"고정
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "          ".getBytes());          // 단말기번호                    10
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "    ".getBytes());                 // Reserved Field 1               4
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "            ".getBytes());         // SerialNumber                  12
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, GarveLiaCode.ERR_STATUS);                     // 응답구분                       2
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, strErrCd.getBytes());            // 응답코드                       4
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "    ".getBytes());                // 거래변호금액                   4
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, strDateTime.getBytes());           // 거래일시                      12     (YYMMDDHHmmss)
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "ZP".getBytes());                  //Sender Information            2

        // For 3002 and 3003 with an existing response, two 30-byte blocks at offsets 63 and 93 of
        // the earlier response are reused. Otherwise 60 blanks are written, so the length does not
        // change.
        if (errCode == 3002 || errCode == 3003) {
            if (resBuf != null) {
                AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                              ".getBytes());      // 유효기간                     30
                // The copy fills the 30 blanks just appended. It must run before the second block
                // is appended, or the length - 30 offset would point at the wrong field.
                System.arraycopy(resBuf, 63, AprvLen, AprvLen.length - 30, 30);                                             // Response 에서 유효기간 추출
                AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                              ".getBytes());      // 30
                System.arraycopy(resBuf, 93, AprvLen, AprvLen.length - 30, 30);                                             // Response 에서 복사
            } else {
                AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                              ".getBytes());   // 발급사가맹점번호              30     사용하지 않음
                AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                              ".getBytes());   // 매입사가맹점번호              30     사용하지 않음
            }

        }
        else
        {
            AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                              ".getBytes());      // 유효기간                     30
            AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                              ".getBytes());        //매입사가맹점번호                        30     사용하지 않음
        }

        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                    ".getBytes());      // 사용언어구분                 20     사용하지 않음

        // This applies the same 16-byte EUC-KR padding as in the CP builder.
        String errMsg0 = errMsg[0];
        if (errMsg[0].getBytes ("EUC-KR").length < 16) {
            for (int i=0; i<(16-errMsg[0].getBytes ("EUC-KR").length); i++)
            {
                errMsg0 += " ";
            }

        }
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, errMsg0.getBytes ("EUC-KR"));  // 16    발급사코드명
        String errMsg1 = errMsg[1];
        if (errMsg[1].getBytes ("EUC-KR").length < 16) {
            for (int i=0; i<(16-errMsg[1].getBytes ("EUC-KR").length); i++)
            {
                errMsg1 += " ";
            }

        }
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, errMsg1.getBytes ("EUC-KR"));  // 16  매입사코드명

        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                                                                                                    ".getBytes());      // 발급사이용메세지               100

        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                    ".getBytes());        // 매입사코드                    20     사용하지 않음

        // The three result and approval pairs are 2+16, 2+16 and 3+16 bytes. The third result code
        // is one byte wider.
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "  ".getBytes());                        // 결과코드                       2
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                ".getBytes());            // 승인번호                      16     사용하지 않음

        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "  ".getBytes());                        // 결과코드                       2
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                ".getBytes());            // 승인번호                      16     사용하지 않음

        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "   ".getBytes());                         // 결과코드                       3
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                ".getBytes());            // 승인번호                      16     사용하지 않음

        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                    ".getBytes());        // 매입사코드                    20     사용하지 않음

        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "            ".getBytes());                         // 국내매출금액                  12     사용하지 않음
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "            ".getBytes());                         // 국내매출부가세                12     사용하지 않음
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "            ".getBytes());                         // 국외매출금액                  12     사용하지 않음
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "            ".getBytes());                         // 국외매출부가세                12     사용하지 않음
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "            ".getBytes());                         // 봉사료금액                    12     사용하지 않음
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                    ".getBytes());        // 봉사료코드                    20     사용하지 않음

        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                                        ".getBytes());      //결과1                         40
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                                        ".getBytes());      // 결과2                        40

        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "  ".getBytes());                        // 카드BIN수                     2
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                              ".getBytes());      // 결과3                        30

        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "     ".getBytes());                         // Reserved Field                5     사용하지 않음

        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                                        ".getBytes());      // 변환가맹번호                 40

        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                                                                                                    ".getBytes());      // Reserved Field              100

        // This is the same approval-format rebuild used by getErrTelegram_CP.
        byte[] Buf2 = Utils.recreatePacketByApprovalFormat(AprvLen);

        if (errCode != 1001) {
            // Unlike the other approval builders, the 35 copied bytes start at request offset 7,
            // so reqBuf must hold at least 42 bytes. They still land at offset 5 of the reply.
            System.arraycopy(reqBuf, 7, Buf2, 5, 35); // Merchant no, Terminal No복사

            // 응답구분
            byte[] cmd = new byte[4];
            // The message type is still read from request offset 9, not shifted by 2 like the copy
            // above.
            System.arraycopy(reqBuf, 9, cmd, 0, 4);// 응답구분값

            if (Arrays.equals(cmd, "0200".getBytes())) {
                System.arraycopy("0210".getBytes(), 0, Buf2, 9, 4);
            } else if (Arrays.equals(cmd, "0420".getBytes())) {
                System.arraycopy("0430".getBytes(), 0, Buf2, 9, 4);
            } else if (Arrays.equals(cmd, "0440".getBytes())) {
                System.arraycopy("0450".getBytes(), 0, Buf2, 9, 4);
            } else if (Arrays.equals(cmd, "0460".getBytes())) {
                System.arraycopy("0470".getBytes(), 0, Buf2, 9, 4);
            }
        }

        /**---------------------------------------------------------------
         *응답전문생성
         *---------------------------------------------------------------*/
        System.arraycopy(Buf2, 0, resBuf, 0, Buf2.length);
        mResTelLen = Buf2.length;
        Log.e("PaymentIntentActivity", "getErrTelegram_AP : \n" + Utils.HexDump.dumpHexString(Buf2));
        return Buf2.length;
    }

    // =============================================================================================
    public int getErrTelegram(int errCode, byte reqBuf[], int ReqLen, byte resBuf[]) throws UnsupportedEncodingException {

        String[] errMsg = {"", ""};
        GarveLiaCode.GetErrMessage(errCode, errMsg);

        // 전송일자
        Date currentTime = Calendar.getInstance().getTime();
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyMMdd", Locale.getDefault());
        SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmss", Locale.getDefault());
        String strDate = sdfDate.format(currentTime);
        String strTime = sdfTime.format(currentTime);
        String strDateTime = strDate + strTime;

        String strErrCd = String.format("%04d", errCode);

        // The generic layout differs from CP in the two 2-byte fields before Merchant NO and in
        // the 응답코드 placed before the amount.
        byte AprvLen[] = "  ".getBytes();                              // 전문길이   2
        // This second 2-byte blank field follows the 2-byte length placeholder.
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "  ".getBytes());
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "    ".getBytes());            //Merchant NO
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, " ".getBytes());               //Track II Field Separator
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "          ".getBytes());      //Terminal NO
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "    ".getBytes());            //Reserved Field
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "            ".getBytes());     //SerialNumber
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, GarveLiaCode.ERR_STATUS);                 //전문구분값 2
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, strErrCd.getBytes());        //응답코드값 4
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "    ".getBytes());            //거래금액   4
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, strDateTime.getBytes());       //거래일시   12
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, " ".getBytes());               //Reserved Field

        // This applies the same 16-byte EUC-KR padding as in the other builders.
        String errMsg0 = errMsg[0];
        if (errMsg[0].getBytes ("EUC-KR").length < 16) {
            for (int i=0; i<(16-errMsg[0].getBytes ("EUC-KR").length); i++)
            {
                errMsg0 += " ";
            }

        }
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, errMsg0.getBytes ("EUC-KR"));  // 1장 발급사
        String errMsg1 = errMsg[1];
        if (errMsg[1].getBytes ("EUC-KR").length < 16) {
            for (int i=0; i<(16-errMsg[1].getBytes ("EUC-KR").length); i++)
            {
                errMsg1 += " ";
            }

        }
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, errMsg1.getBytes ("EUC-KR"));  // 1장 매입사

        // This is the same validity carry-over as in CP, but the 12 bytes come from offset 94 of
        // the earlier response.
        if (errCode == 3002 || errCode == 3003) {
            if (resBuf != null) {
                AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "            ".getBytes());      // 유효기간(YYMM) 12
                System.arraycopy(resBuf, 94, AprvLen, AprvLen.length - 12, 12);                       // Response 에서 유효기간 추출
            } else {
                // Blank validity plus error code gives 12 bytes, keeping this branch the same
                // length as the copy branch.
                AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "        ".getBytes());          // 유효기간(YYMM)      8
                AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, strErrCd.getBytes());            // 응답코드값          4
            }

        }
        else
        {
            AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "        ".getBytes());             // 유효기간(YYMM)      8
            AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, strErrCd.getBytes());               // 응답코드값          4
        }
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                    ".getBytes());     // SerialNo            20
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "               ".getBytes());        // 거래고유번호        15
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "  ".getBytes());                      // 승인번호             2
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                ".getBytes());        // Reserved Field      16
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "  ".getBytes());                      // GARVELIA 거래고유번호   2
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                ".getBytes());        // Reserved Field      16
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "AA".getBytes());                      // 처리구분             2
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "0000000000000000".getBytes());        // 16 (카드응답코드(8바이트) +0000 연체일수(4바이트) +카드번호 Hash(4바이트) = 16바이트)
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "000000000".getBytes());               // 국내매출부가세       9
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "000000000".getBytes());               // 국내면세금액         9
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "000000000".getBytes());               // 국내봉사료           9
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "000000000".getBytes());               // 국외매출부가세       9
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                    ".getBytes());   // Reserved Field      20
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                                        ".getBytes());  // Reserved Field 40
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "     ".getBytes());                  // Reserved Field       5
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                                        ".getBytes()); // Reserved Field 40
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                              ".getBytes()); // Reserved Field 30
        AprvLen = Utils.insertBytes(AprvLen, AprvLen.length, "                                                                                          ".getBytes()); // Reserved Field 90

        byte[] Buf2 = Utils.recreatePacketByApprovalFormat(AprvLen);

        // This copies 35 bytes from request offset 5, the same as in CP.
        if (errCode != 1001) {
            System.arraycopy(reqBuf, 5, Buf2, 5, 35); // Merchant no, Terminal No복사
            // 응답구분
            byte[] cmd = new byte[4];
            System.arraycopy(reqBuf, 9, cmd, 0, 4);// 응답구분값

            // Only 0200 and 0420 are remapped here. 0440 and 0460 keep the request's message type.
            if (Arrays.equals(cmd, "0200".getBytes())) {
                System.arraycopy("0210".getBytes(), 0, Buf2, 9, 4);
            } else if (Arrays.equals(cmd, "0420".getBytes())) {
                System.arraycopy("0430".getBytes(), 0, Buf2, 9, 4);
            }
        }

        /**---------------------------------------------------------------
         *응답전문생성
         *---------------------------------------------------------------*/
        System.arraycopy(Buf2, 0, resBuf, 0, Buf2.length);
        mResTelLen = Buf2.length;
        Log.e("PaymentIntentActivity", "getErrTelegram : \n" + Utils.HexDump.dumpHexString(Buf2));
        return Buf2.length;
    }

    /**
     * Builds a "QB" error reply in fixed-width fields, with spaces or '0' as padding. The field
     * widths must stay as they are, because later steps patch bytes at fixed offsets (94, 93, 79
     * in the response; 5 and 9 in the result). The third parameter is ignored. Date and time come
     * from the device clock in yyMMddHHmmss form, for example 240115 plus 093012 gives 12 bytes.
     */
    public byte[] getErrTelegram_BQ(int lnResopnsCd, byte[] SendTelegram, int lnTelegramLen_Not_Use, byte[] ResponseTelegram) throws UnsupportedEncodingException {
        byte[] telegram = null;
        String[] strErrMsg = {"", ""};

        GarveLiaCode.GetErrMessage(lnResopnsCd, strErrMsg);

        Date dt = Calendar.getInstance().getTime();
        SimpleDateFormat sdfDay = new SimpleDateFormat("yyMMdd", Locale.getDefault());
        SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmss", Locale.getDefault());
        String strDay = sdfDay.format(dt);
        String strTime = sdfTime.format(dt);
        String strDayTime = strDay + strTime;
        // Zero-pads to 4 digits, for example 302 becomes "0302". Codes above 9999 would widen the
        // field and shift every later offset.
        String strLnResponsCd = String.format("%04d", lnResopnsCd);

        telegram = "QB".getBytes();
        byte[] isPrintRequest = "  ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, isPrintRequest);
        byte[] networkID = "    ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, networkID);
        byte[] version = " ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, version);
        byte[] filler = "          ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, filler);
        byte[] sender = "    ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, sender);
        byte[] filler2 = "            ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, filler2);
        byte[] messageType = {GarveLiaCode.ERR_STATUS};
        telegram = Utils.insertBytes(telegram, telegram.length, messageType);
        byte[] responseCode = strLnResponsCd.getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, responseCode);
        // 거래 구분이 85일 경우만 승인번호 넣기. 나머지 경우 4 Byte 공백으로 채우기
        if (mCheckTelegram == 85 && mTransactionData_CP != null) {
            byte[] approvalNo = mTransactionData_CP.approvalNumber;
            telegram = Utils.insertBytes(telegram, telegram.length, approvalNo, 0, 4);
        } else {
            byte[] approvalNo = "    ".getBytes();
            telegram = Utils.insertBytes(telegram, telegram.length, approvalNo);
        }
        byte[] totalAmount = "                                                                                                    ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, totalAmount);
        byte[] transactionDate = strDayTime.getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, transactionDate);
        byte[] filler3 = " ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, filler3);
        // In the type-85 branch the message fields are inserted as stored, so their lengths decide
        // the packet layout; the else branch always produces exactly 16+16 bytes.
        if (mCheckTelegram == 85 && mTransactionData_CP != null) {
            byte[] message1 = mTransactionData_CP.message1;
            telegram = Utils.insertBytes(telegram, telegram.length, message1);
            byte[] message2 = mTransactionData_CP.message2;
            telegram = Utils.insertBytes(telegram, telegram.length, message2);
        } else {
            // 오류 메시지를 16 Byte 까지 공백으로 채우기
            int strLength = strErrMsg[0].getBytes("EUC-KR").length;
            while (strLength < 16) {
                strErrMsg[0] += " ";
                strLength = strErrMsg[0].getBytes("EUC-KR").length;
            }
            byte[] message3 = strErrMsg[0].getBytes("EUC-KR");
            telegram = Utils.insertBytes(telegram, telegram.length, message3);

            strLength = strErrMsg[1].getBytes("EUC-KR").length;
            while (strLength < 16) {
                strErrMsg[1] += " ";
                strLength = strErrMsg[1].getBytes("EUC-KR").length;
            }
            byte[] message4 = strErrMsg[1].getBytes("EUC-KR");
            telegram = Utils.insertBytes(telegram, telegram.length, message4);
        }
        // For codes 3002 and 3003 with a response present, the 30-byte comment field is filled
        // from the received telegram. Otherwise a 26-byte blank plus the 4-digit response code (30
        // bytes in total) is used, so the layout after this block stays the same in both branches.
        if ((lnResopnsCd == 3002 || lnResopnsCd == 3003) && ResponseTelegram != null) {
            byte[] comment = "                              ".getBytes();
            telegram = Utils.insertBytes(telegram, telegram.length, comment);

            // 응답 전문의 데이터 삽입
            if (mCheckTelegram == 86 || mCheckTelegram == 87) {
                // Copies a 12-byte field from offset 94 of the response into the start of the
                // 30-byte comment field appended just above; the remaining 18 bytes stay as
                // spaces.
                System.arraycopy(ResponseTelegram, 94, telegram, telegram.length - 30, 12);
            } else if (mCheckTelegram == 84) {
                // Type 84 copies a full 30 bytes starting at offset 93, so the response must be at
                // least 123 bytes long or arraycopy throws IndexOutOfBoundsException.
                System.arraycopy(ResponseTelegram, 93, telegram, telegram.length - 30, 30);
            } else if (mCheckTelegram == 85) {
                // Type 85 reads 12 bytes from offset 79 into the same 30-byte slot; the response
                // needs at least 91 bytes.
                System.arraycopy(ResponseTelegram, 79, telegram, telegram.length - 30, 12);
            }

        } else {
            byte[] comment = "                          ".getBytes();
            telegram = Utils.insertBytes(telegram, telegram.length, comment);

            telegram = Utils.insertBytes(telegram, telegram.length, responseCode);
        }
        byte[] filler4 = "                              ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, filler4);
        byte[] card_num = "                    ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, card_num);
        byte[] deal_num = "                    ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, deal_num);
        byte[] filler5 = "  ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, filler5);
        byte[] filler6 = "                ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, filler6);
        byte[] filler7 = "  ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, filler7);
        byte[] filler8 = "                ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, filler8);
        byte[] procType = "AA".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, procType);
        byte[] filler9 = "0000000000000000".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, filler9);
        byte[] filler10 = "000000000000".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, filler10);
        byte[] filler11 = "000000000000".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, filler11);
        byte[] filler12 = "000000000000".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, filler12);
        byte[] filler13 = "000000000000".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, filler13);
        byte[] filler14 = "   ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, filler14);
        byte[] filler15 = "                ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, filler15);
        byte[] filler16 = "                    ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, filler16);

        // Type 85 places notice1, a 20-byte blank, then notice2. Other types use 80 blank bytes,
        // which matches the 20-byte gap only if each notice is 30 bytes.
        if (mCheckTelegram == 85 && mTransactionData_CP != null) {
            byte[] notice1 = mTransactionData_CP.notice1;
            telegram = Utils.insertBytes(telegram, telegram.length, notice1);
            byte[] filler17 = "                    ".getBytes();
            telegram = Utils.insertBytes(telegram, telegram.length, filler17);
            byte[] notice2 = mTransactionData_CP.notice2;
            telegram = Utils.insertBytes(telegram, telegram.length, notice2);
        } else {
            byte[] filler17 = "                                        ".getBytes();
            telegram = Utils.insertBytes(telegram, telegram.length, filler17);
            byte[] filler18 = "                                        ".getBytes();
            telegram = Utils.insertBytes(telegram, telegram.length, filler18);
        }
        byte[] filler19 = "     ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, filler19);
        byte[] filler20 = "                                        ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, filler20);
        byte[] filler21 = "                                                                                                    ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, filler21);
        byte[] filler22 = "                                                                                          ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, filler22);
        telegram = Utils.recreatePacketByApprovalFormat(telegram);

        // Code 1001 is the result when no request telegram was checked (see SubActionThread), so
        // mSendTelegramBQ may not hold a usable header then; only other codes copy the header from
        // it.
        if (lnResopnsCd != 1001) {
            // 전문 헤더 복사
            System.arraycopy(mSendTelegramBQ, 5, telegram, 5, 35);
            byte[] checkTelType = new byte[4];
            // The 4 bytes at offset 9 of the request are the message type. A request 0200 gets the
            // reply 0210 and 0420 gets 0430; any other type keeps the copied value unchanged.
            System.arraycopy(mSendTelegramBQ, 9, checkTelType, 0, 4);
            if (Arrays.equals(checkTelType, "0200".getBytes())) {
                System.arraycopy("0210".getBytes(), 0, telegram, 9, 4);
            } else if (Arrays.equals(checkTelType, "0420".getBytes())) {
                System.arraycopy("0430".getBytes(), 0, telegram, 9, 4);
            }
        }
        // Records the length for the caller; it is the length after reformatting, not the sum of
        // the appended fields.
        mResTelLen = telegram.length;
        Log.e("PaymentIntentActivity", "getErrTelegram_BQ : " + "\n" + Utils.HexDump.dumpHexString(telegram));
        return telegram;
    }

    /**
     * Builds a "KN" error reply from the NFC request and result bundles. Transaction type 1 is
     * answered as 0210 and any other type as 0430. The response code is written with
     * String.valueOf, with no padding, so its width depends on the number of digits.
     */
    public byte[] getErrTelegram_KN() throws UnsupportedEncodingException {
        byte[] telegram = null;
        int errCode = mKsNfcResBundle.getInt("outResponseCode");
        String errMsg = mKsNfcResBundle.getString("outErrorMessage");
        int tranType = mKsNfcBundle.getInt("inTranType");
        String serialNo = mKsNfcBundle.getString("inTerminalNo");

        telegram = "KN".getBytes();
        byte[] nFileType = "01".getBytes();//전문구분
        telegram = Utils.insertBytes(telegram, telegram.length, nFileType);
        byte[] transMode;
        if (tranType == 1) // Approval
            transMode = "0210".getBytes();
        else
            transMode = "0430".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, transMode);
        byte[] transType = "N".getBytes();//거래구분
        telegram = Utils.insertBytes(telegram, telegram.length, transType);
        byte[] cashTermNo = serialNo.getBytes();//카드사 단말기번호
        telegram = Utils.insertBytes(telegram, telegram.length, cashTermNo);
        byte[] appNumber = "    ".getBytes();//승인번호
        telegram = Utils.insertBytes(telegram, telegram.length, appNumber);
        byte[] appDd = "            ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, appDd);
        byte[] moniterSign = "X".getBytes();//모니터 표시구분
        telegram = Utils.insertBytes(telegram, telegram.length, moniterSign);
        byte[] responseCd = (String.valueOf(errCode)).getBytes();//응답코드
        telegram = Utils.insertBytes(telegram, telegram.length, responseCd);
        byte[] useInfo = "    ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, useInfo);
        byte[] termInfo = "            ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, termInfo);
        byte[] filler = " ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, filler);
        try {
            // Expects an EUC-KR message of at least 32 bytes. A shorter one, or a null message,
            // throws here, and the catch writes 32 spaces instead. Because msg1 is inserted before
            // msg2 copying can fail, and telegram is only reassigned after both copies succeed, a
            // partial write cannot happen.
            byte[] msgAll = errMsg.getBytes("EUC-KR");
            byte[] msg1 = new byte[16];
            byte[] msg2 = new byte[16];
            System.arraycopy(msgAll, 0, msg1, 0, 16);
            System.arraycopy(msgAll, 16, msg2, 0, 16);
            telegram = Utils.insertBytes(telegram, telegram.length, msg1);
            telegram = Utils.insertBytes(telegram, telegram.length, msg2);
        } catch (Exception e) {
            e.printStackTrace();
            byte[] errMsg1 = "                ".getBytes();
            byte[] errMsg2 = "                ".getBytes();
            telegram = Utils.insertBytes(telegram, telegram.length, errMsg1);
            telegram = Utils.insertBytes(telegram, telegram.length, errMsg2);
        }
        byte[] Pranc = "            ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, Pranc);
        byte[] oPranc = "                    ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, oPranc);
        byte[] collectNumber = "               ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, collectNumber);
        byte[] processBit = "  ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, processBit);
        byte[] collectPideNum = "                ".getBytes("EUC-KR");
        telegram = Utils.insertBytes(telegram, telegram.length, collectPideNum);
        byte[] processBit2 = "  ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, processBit2);
        byte[] collectPideNum2 = "                ".getBytes("EUC-KR");
        telegram = Utils.insertBytes(telegram, telegram.length, collectPideNum2);
        byte[] processBit3 = "  ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, processBit3);
        byte[] collectPideNum3 = "                ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, collectPideNum3);
        byte[] useMoney = "000000000".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, useMoney);
        byte[] salePrice = "000000000".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, salePrice);
        byte[] taxMoney = "000000000".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, taxMoney);
        byte[] vat = "000000000".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, vat);
        byte[] filler2 = "                                                                                                         ".getBytes();
        telegram = Utils.insertBytes(telegram, telegram.length, filler2);
        for (int i = 0; i < 30; i++) {
            byte[] filler3 = " ".getBytes();
            telegram = Utils.insertBytes(telegram, telegram.length, filler3);
        }
        byte[] filler4 = "                                                                                                         ".getBytes();
        // Only the first 90 of the 105 space bytes are appended.
        telegram = Utils.insertBytes(telegram, telegram.length, filler4, 0, 90);
        telegram = Utils.recreatePacketByApprovalFormat(telegram);

        return telegram;
    }

    // lineCnt / maxBuffLen 의 올림 값
    private int calcPrtWaitTime(int lineCnt, int maxBuffLen) {
        int nRes = lineCnt / maxBuffLen;
        if ((lineCnt % maxBuffLen) > 0)
            nRes++;
        return nRes;
    }

    /**
     * A monitor that a worker blocks on while a response thread delivers data. All members are
     * synchronized on this instance; the setNotify variants set ready, clear the transaction flag
     * and wake the waiters.
     */
    public class Wait {
        private byte[] mResData;
        private int mResLen;
        private long mTimeOut;
        private boolean mIsReady;
        private int mTranFlag;
        private String mStrResData;

        public Wait() {
            this.mResData = new byte[4096];
            this.mTimeOut = 0;
            this.mIsReady = false;
            this.mTranFlag = 0;
            this.mStrResData = "";
            ClearBuff();
        }

        public synchronized void ClearBuff() {
            Utils.clearMemory(mResData, mResData.length);
            this.mResLen = 0;
        }

        public synchronized boolean getIsReady() {
            return this.mIsReady;
        }

        public synchronized void setIsReady(boolean readyData) {
            this.mIsReady = readyData;
        }

        public synchronized void setTranFlag(int transflag) {
            this.mTranFlag = transflag;
        }

        public synchronized int getTranFlag() {
            return this.mTranFlag;
        }

        /**
         * Copies the pending response into resData, which must hold at least mResLen bytes, then
         * clears the buffer. As a result a second call returns 0.
         */
        public synchronized int getResData(byte[] resData) {// 응답 전문 복사 함수
            int nRetLen = 0;
            Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "getResData");
            if (mResLen > 0) {
                System.arraycopy(this.mResData, 0, resData, 0, this.mResLen);
                nRetLen = this.mResLen;
                ClearBuff();
            }
            return nRetLen;
        }

        public synchronized void setNotifyResData(byte[] resData) {
            Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "setNotifyResData");
            setIsReady(true);
            if(resData != null) {
                mResLen = resData.length;
                // Responses longer than the 4096-byte buffer throw here. A null response still
                // wakes waiters, but leaves the length unchanged.
                System.arraycopy(resData, 0, this.mResData, 0, mResLen);
            }
            this.mTranFlag = 0;
            notifyAll();
        }

        public synchronized void setNotify() {
            Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "setNotify");
            setIsReady(true);
            this.mTranFlag = 0;
            notifyAll();
        }

        public synchronized String getResDataString() {
            return this.mStrResData;
        }

        public synchronized void setNotifyResData(String resData) {
            Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "setNotifyResData");
            setIsReady(true);
            this.mStrResData = resData;
            this.mTranFlag = 0;
            notifyAll();
        }

        /**
         * Returns ERROR_SUCCESS once ready, 1004 when the timeout in milliseconds runs out, and
         * 1000 on interruption. A timeout of 0 waits with no limit. Ready is reset and the buffer
         * is cleared first, so a notification that arrived before this call is discarded.
         */
        public synchronized int execute(long timeout) {
            Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "wait execute " + timeout);
            final long startTimestamp = System.currentTimeMillis();

            setIsReady(false);
            this.mTimeOut = timeout;
            ClearBuff();

            while(!getIsReady()) {
                try {
                    if (this.mTimeOut == 0) {
                        wait();
                    }
                    else {
                        long timeStamp = System.currentTimeMillis() - startTimestamp;
                        // The remaining time is recomputed from the start on each loop, so a
                        // spurious or unrelated wake-up does not extend the total wait.
                        long checkTime = this.mTimeOut - timeStamp;

                        if (checkTime <= 0) {
                            // 응답 시간 초과
                            return GarveLiaCode.ERR_COM_TIMEOUT;
                        }
                        else {
                            wait(checkTime);
                        }
                    }
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                    return GarveLiaCode.ERR_COM_CANCEL;
                }
            }
            return GarveLiaCode.ERROR_SUCCESS;
        }
    }
    private class PadRecvThread extends Thread
    {
        Handler mPadHandler;

        @Override
        public void run()
        {
            // Runs its own Looper so messages posted to mPadHandler are handled on this thread,
            // not the UI thread.
            Looper.prepare();
            mPadHandler = new Handler(Looper.myLooper())
            {
                public void handleMessage(Message msg)
                {
                    Utils.LogWrapper.v("PaymentIntentActivity","Pad handleMessage() start");
                    switch (msg.what)
                    {
                        case 300:
                            switch (msg.arg1)
                            {
                                case 300:// 응답 수신
                                    byte flag = (Byte) msg.obj;
                                    byte[] recvTelegram;
                                    recvTelegram = msg.getData().getByteArray("resData");
                                    // The same array object is filled 0, then 0xFF, then 0 and put
                                    // back each time, so the bundle ends up holding a zero-filled
                                    // replacement. recvTelegram is still the original array and is
                                    // cleared after processing.
                                    byte[] resetArray = new byte[recvTelegram.length];
                                    //현재 배열을 0으로 채운다.
                                    Arrays.fill(resetArray, (byte) 0);
                                    msg.getData().putByteArray("resData",resetArray);

                                    //현재 배열을 255로 채운다.
                                    Arrays.fill(resetArray, (byte) 0xFF);
                                    msg.getData().putByteArray("resData",resetArray);

                                    //현재 배열을 0으로 채운다.
                                    Arrays.fill(resetArray, (byte) 0);
                                    msg.getData().putByteArray("resData",resetArray);

                                    // A response is handled only while a waiter is still pending.
                                    // Once mWait is ready or null, late telegrams are dropped, but
                                    // they are still wiped.
                                    if (mWait != null && !mWait.getIsReady())
                                        commandIDProc(flag, recvTelegram);

                                    Utils.clearMemory(recvTelegram, recvTelegram.length);
                                    break;
                                case 298://접속 해제
                                    mRes = 2101;
                                    finishApp();
                                    break;
                                case 296://서명패드 연결 끊어짐
                                    Log.e("PaymentIntentActivity", "서명패드 연결 끊어짐");
                                    mRes = 2199;
                                    finishApp();
                                    break;
                            }
                            break;
                    }
                    Utils.LogWrapper.v("PaymentIntentActivity","Pad handleMessage() end");
                }
            };
            Looper.loop();
        }
    }

    private class ReaderRecvThread extends Thread
    {
        Handler mReaderHandler;

        @Override
        public void run()
        {
            Looper.prepare();
            mReaderHandler = new Handler(Looper.myLooper())
            {
                public void handleMessage(Message msg)
                {
                    Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "Reader handleMessage() start");
                    byte[] recvTelegram;
                    switch (msg.what)
                    {
                        case 200:
                            switch (msg.arg1) {
                                case 200:// 응답 수신
                                    byte flag = (Byte) msg.obj;
                                    recvTelegram = msg.getData().getByteArray("resData");
                                    byte[] resetArray = new byte[recvTelegram.length];

                                    //현재 배열을 0으로 채운다.
                                    Arrays.fill(resetArray, (byte) 0);
                                    msg.getData().putByteArray("resData",resetArray);

                                    //현재 배열을 255로 채운다.
                                    Arrays.fill(resetArray, (byte) 0xFF);
                                    msg.getData().putByteArray("resData",resetArray);

                                    //현재 배열을 0으로 채운다.
                                    Arrays.fill(resetArray, (byte) 0);
                                    msg.getData().putByteArray("resData",resetArray);

                                    if (mWait != null && !mWait.getIsReady())
                                        commandIDProc(flag, recvTelegram);

                                    Utils.clearMemory(recvTelegram, recvTelegram.length);
                                    break;
                                case 198://접속 해제
                                    // 통신 중이 아닐 때만 메시지 처리 (중복 메시지)
                                    if (!mblCommunicationFlag) {
                                        mRes = 2001;
                                        finishApp();//종료
                                    }
                                    break;
                                case 196://리더기 연결 끊어짐
                                    // 통신 중이 아닐 때만 메시지 처리 (중복 메시지)
                                    if (!mblCommunicationFlag) {
                                        Log.e("PaymentIntentActivity", "Reader Disconnected");
                                        mRes = 2099;
                                        finishApp();//종료
                                    }
                                    break;
                                case 197://수신 에러
                                    // 통신 중이 아닐 때만 메시지 처리 (중복 메시지)
                                    if (!mblCommunicationFlag) {
                                        Log.e("PaymentIntentActivity", "Data parsing error");
                                        mRes = 2006;
                                        finishApp();//종료
                                    }
                                    break;
                                case 195:
                                    // 통신 중이 아닐 때만 메시지 처리 (중복 메시지)
                                    if (!mblCommunicationFlag) {
                                        mRes = 2018;
                                        try {
                                            // Sleeps on the reader's looper thread, so other
                                            // reader messages wait for these 2 seconds. The app
                                            // then finishes only if a payment thread exists.
                                            Thread.sleep(2000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        if (mPaymentThread != null) {
                                            finishApp();//종료
                                        }
                                    }
                                    break;
                            }
                            break;
                        case -1:
                            // Sent by interruptRecv; quitting the looper ends run() and the
                            // thread.
                            Looper.myLooper().quit();
                            break;
                    }
                    Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "Reader handleMessage() end");
                }
            };
            Looper.loop();
        }
        public void interruptRecv(){
            // Requires run() to have created mReaderHandler first, otherwise this call throws
            // NullPointerException.
            mReaderHandler.sendEmptyMessage(-1);
        }
    }

    /**
     * Runs the sub-command named in the request telegram and builds the reply telegram.
     */
    private class SubActionThread implements Runnable {
        byte[] mResBuffer = new byte[4096];
        int mResBuffLen = 0;

        @Override
        public void run() {
            Looper.prepare();
            mRes = GarveLiaCode.ERROR_SUCCESS;
            // Only check type 6 runs SubAction; anything else reports 1001 through
            // subActionFailed.
            if (mCheckTelegram != 6) {
                mRes = 1001;
            } else {
                SubAction();
            }
            if (mRes == GarveLiaCode.ERROR_SUCCESS) {
                subActionOK();
            } else {
                subActionFailed();
            }
            // Keeps this thread's looper running after the result is reported, so the thread does
            // not end on its own.
            Looper.loop();
        }
        public synchronized int SubAction(){
            Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "SubAction");
            String mCommand = new String(mSendTelegram,5,2);
            if (mCommand.equals("S3") || mCommand.equals("S4") || mCommand.equals("SL") || mCommand.equals("BC") || mCommand.equals("CT") || mCommand.equals("BQ")) {
                UIChange(mTvStatusMsg, getString(R.string.connect_device));
                if (mReader.ConnectDevice(mApp.mReaderState.getDevicePath(), mApp.mReaderState.getDeviceName(), mApp.mReaderState.getDeviceBaudRate())) {
                    if (mReader.IsConnection()) {
                        boolean isOk;
                        if (mCommand.equals("S3")) {
                            isOk = ReaderInitSub();
                            if (isOk == false) {
                                mRes = 2002;
                                return mRes;
                            }
                            byte[] mAnswer = "S3".getBytes();
                            byte[] resCode = "0000".getBytes();            //result code
                            byte[] packet = Utils.insertBytes(mAnswer, mAnswer.length, resCode);
                            byte[] resPacket = Utils.insertBytes(packet, packet.length,new String(mSendTelegram,7,1).getBytes());
                            byte[] reTelegram = Utils.recreatePacketBySubFormat(resPacket);
                            mRecvTelegram = new byte[reTelegram.length];
                            Utils.clearMemory(mRecvTelegram, mRecvTelegram.length);
                            System.arraycopy(reTelegram, 0, mRecvTelegram, 0, reTelegram.length);
                            mResTelLen = reTelegram.length;
                        }

                        if (mCommand.equals("S4")) {
                            isOk = ReaderReqCardStatusSub();
                            if (isOk != false) {
                                // Card Status, Check Response
                            }
                            else {
                                // one retry before giving up
                                isOk = ReaderReqCardStatusSub();
                                if (isOk != false) {
                                    // Card Status, Check Response
                                }
                                else {
                                    Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "S4 recv check Err mRes : " + mRes);
                                    mRes = 2013;
                                    return mRes;
                                }
                            }

                            String mCardStatus = new String(mResBuffer,4,3);
                            byte[] mAnswer = "S4".getBytes();
                            byte[] resCode = "0000".getBytes();           //result code
                            byte[] packet = Utils.insertBytes(mAnswer, mAnswer.length, resCode);
                            byte[] resPacket = Utils.insertBytes(packet, packet.length, mCardStatus.getBytes());
                            byte[] reTelegram = Utils.recreatePacketBySubFormat(resPacket);
                            mRecvTelegram = new byte[reTelegram.length];
                            Utils.clearMemory(mRecvTelegram, mRecvTelegram.length);
                            System.arraycopy(reTelegram, 0, mRecvTelegram, 0, reTelegram.length);
                            mResTelLen = reTelegram.length;
                            Utils.clearMemory(mResBuffer, mResBuffLen);
                            mResBuffLen = 0;
                        }

                        if (mCommand.equals("SL")) {
                            isOk = ReaderSleepMode();
                            if (isOk == false) {
                                mRes = 2013;
                                return mRes;
                            }
                            if (mResBuffer[4] == GarveLiaCode.ACK) {
                                byte[] mAnswer = "SL".getBytes();
                                Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "SL recv ACK");
                                byte[] resCode = "0000".getBytes();            //result code
                                byte[] reTelegramTemp = Utils.recreatePacketBySubFormat(Utils.insertBytes(mAnswer, mAnswer.length, resCode));
                                mRecvTelegram = new byte[reTelegramTemp.length];
                                Utils.clearMemory(mRecvTelegram, mRecvTelegram.length);
                                System.arraycopy(reTelegramTemp, 0, mRecvTelegram, 0, reTelegramTemp.length);
                                mResTelLen = reTelegramTemp.length;
                                Utils.clearMemory(mResBuffer, mResBuffLen);
                                mResBuffLen = 0;
                            } else if (mResBuffer[4] == GarveLiaCode.NAK) {
                                Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "SL recv Err NAK");
                                mRes = 9998;
                                return mRes;
                            }
                        }

                        if (mCommand.equals("BC")) {
                            isOk = ReaderBatteryCheck();
                            if (isOk != false) {
                                // read battery check response data
                            } else {
                                mRes = 2013;
                                return mRes;
                            }
                            String mBattery = new String(mResBuffer, 4, 3);
                            int miBattery = Integer.parseInt(mBattery.replace(" ", "0"));
                            byte[] mAnswer = "BC".getBytes();
                            byte[] resPacket = Utils.recreatePacketBySubFormat(Utils.insertBytes(mAnswer, mAnswer.length, String.format("%04d", miBattery).getBytes()));
                            mRecvTelegram = new byte[resPacket.length];
                            Utils.clearMemory(mRecvTelegram, mRecvTelegram.length);
                            System.arraycopy(resPacket, 0, mRecvTelegram, 0, resPacket.length);
                            mResTelLen = resPacket.length;
                            Utils.clearMemory(mResBuffer, mResBuffLen);
                            mResBuffLen = 0;
                        }

                        if (mCommand.equals("CT")) {
                            int desired_length = Integer.parseInt(new String(mSendTelegram, 1, 4));
                            try {
                                String offMode = String.format("%03d", Integer.parseInt(new String(mSendTelegram, 7, desired_length - 4)));
                                mReader.SendDataDevice(mReader.ReaderOFF(offMode));
                                byte[] mAnswer = "CT".getBytes();
                                byte[] resPacket = Utils.recreatePacketBySubFormat(Utils.insertBytes(mAnswer, mAnswer.length, "0000".getBytes()));
                                mRecvTelegram = new byte[resPacket.length];
                                Utils.clearMemory(mRecvTelegram, mRecvTelegram.length);
                                System.arraycopy(resPacket, 0, mRecvTelegram, 0, resPacket.length);
                                mResTelLen = resPacket.length;
                                Utils.clearMemory(mResBuffer, mResBuffLen);
                                mResBuffLen = 0;
                            } catch (Exception ex) {
                                byte[] mAnswer = "CT".getBytes();
                                byte[] resPacket = Utils.recreatePacketBySubFormat(Utils.insertBytes(mAnswer, mAnswer.length, "9999".getBytes()));
                                mRecvTelegram = new byte[resPacket.length];
                                Utils.clearMemory(mRecvTelegram, mRecvTelegram.length);
                                System.arraycopy(resPacket, 0, mRecvTelegram, 0, resPacket.length);
                                mResTelLen = resPacket.length;
                                Utils.clearMemory(mResBuffer, mResBuffLen);
                                mResBuffLen = 0;
                            }
                        }

                        if (mCommand.equals("BQ")) {
                            isOk = ReaderInitSub();
                            if (isOk == false) {
                                mRes = 2002;
                                return mRes;
                            }
                            UIChange(mTvStatusMsg, getString(R.string.commandBQ));

                            mWait.setTranFlag(5);
                            String strTimeOut = mApp.getReaderTimeOut();
                            mReader.SendDataDevice(mReader.ReaderCardData("QR", "000000000".getBytes(), strTimeOut.getBytes()));
                            int miTimeOut = Integer.parseInt(mApp.getReaderTimeOut()) * 1000;
                            mRes = mWait.execute(miTimeOut);
                            if (mRes != GarveLiaCode.ERROR_SUCCESS) return mRes;
                            mResBuffLen = mWait.getResData(mResBuffer);
                            byte[] buffTemp = new byte[mResBuffLen];
                            System.arraycopy(mResBuffer, 0, buffTemp, 0, mResBuffLen);
                            int iBuffLength = Utils.byteToInt(buffTemp[1]) * 256 + Utils.byteToInt(buffTemp[2]);
                            byte[] mAnswer = "BQ".getBytes();
                            byte[] temp = null;
                            if (iBuffLength == 4) {
                                // reply carries only a result code
                                byte[] buffError = new byte[2];
                                System.arraycopy(buffTemp, 4, buffError, 0, buffError.length);
                                temp = Utils.insertBytes(mAnswer, mAnswer.length, "00".getBytes());
                                temp = Utils.insertBytes(temp, temp.length, buffError);
                                temp = Utils.insertBytes(temp, temp.length, " ".getBytes());
                                temp = Utils.insertBytes(temp, temp.length, "0000".getBytes());   //filter
                            } else {
                                int iIcLength = Utils.byteToInt(buffTemp[25]);
                                iIcLength = (iIcLength == 0 ? 2 : iIcLength + 1);
                                int IcDataLength = Utils.byteToInt(buffTemp[25 + iIcLength]);
                                byte[] IcCardIndex = new byte[1];
                                System.arraycopy(buffTemp, 25 + iIcLength + 1, IcCardIndex, 0, IcCardIndex.length);
                                byte[] IcCardData = new byte[IcDataLength - 1];
                                System.arraycopy(buffTemp, 25 + iIcLength + 2, IcCardData, 0, IcCardData.length);

                                temp = Utils.insertBytes(mAnswer, mAnswer.length, "0000".getBytes());
                                temp = Utils.insertBytes(temp, temp.length, IcCardIndex);
                                temp = Utils.insertBytes(temp, temp.length, String.format("%04d", IcCardData.length).getBytes());
                                temp = Utils.insertBytes(temp, temp.length, IcCardData);
                            }

                            byte[] resPacket = Utils.recreatePacketBySubFormat(temp);
                            mRecvTelegram = new byte[resPacket.length];
                            Utils.clearMemory(mRecvTelegram, mRecvTelegram.length);
                            System.arraycopy(resPacket, 0, mRecvTelegram, 0, resPacket.length);
                            mResTelLen = resPacket.length;

                            Utils.clearMemory(mResBuffer, mResBuffLen);
                            mResBuffLen = 0;

                            ReaderInitSub();
                        }
                    }
                } else {
                    mRes = 2001;
                    return mRes;
                }
            } else if (mCommand.equals("ST")) {
                mRes = 9999;
                return mRes;
            } else if (mCommand.equals("LT")) {
                makeLastTradeTelex(mDBHelper.getTransactionDataForLast());
            } else if (mCommand.equals("UC")) {
                Intent mIntent = new Intent(mContext, USBConnectActivity.class);
                startActivityForResult(mIntent, 900);
                UIChange(mTvStatusMsg, getString(R.string.setting_connect_info));
                mRes = mWait.execute(0L);
                if (mRes == GarveLiaCode.ERROR_SUCCESS) {
                    byte[] buff = new byte[4096];
                    int len = mWait.getResData(buff);
                    byte response[] = new byte[len];
                    System.arraycopy(buff, 0, response, 0, len);
                    Utils.LogWrapper.writeLog(mContext, "#ICCheck", "Intent response Data : \n"
                            + Utils.HexDump.dumpHexString(response));
                    // subActionOK hands the reply back to the caller
                    mRecvTelegram = response;
                }
            } else if (mCommand.equals("LC")) {
                Intent mIntent = new Intent(mContext, LibConnectActivity.class);
                startActivityForResult(mIntent, 900);
                UIChange(mTvStatusMsg, getString(R.string.setting_connect_info));
                mRes = mWait.execute(0L);
                if (mRes == GarveLiaCode.ERROR_SUCCESS) {
                    byte[] buff = new byte[1024];
                    int len = mWait.getResData(buff);
                    byte response[] = new byte[len];
                    System.arraycopy(buff, 0, response, 0, len);
                    Utils.LogWrapper.writeLog(mContext, "#ICCheck", "Intent response Data : \n"
                            + Utils.HexDump.dumpHexString(response));
                    // subActionOK hands the reply back to the caller
                    mRecvTelegram = response;
                }
            }
            return mRes;
        }
        public void makeLastTradeTelex(TransactionContract.TransactionData dbData){
            try{
                byte[] mAnswer = dbData.mTRTransactionCode.getBytes();
                byte[] resPacket = Utils.insertBytes(mAnswer, dbData.mTROperationCode.getBytes());
                resPacket = Utils.insertBytes(resPacket, dbData.mTRTransferCode.getBytes());
                resPacket = Utils.insertBytes(resPacket, dbData.mTRTransferType.getBytes());
                resPacket = Utils.insertBytes(resPacket, dbData.mTRDeviceNumber.getBytes());
                resPacket = Utils.insertBytes(resPacket, dbData.mTRCompanyInfo.getBytes());
                resPacket = Utils.insertBytes(resPacket, dbData.mTRTransferSerialNumber.getBytes());
                resPacket = Utils.insertBytes(resPacket, dbData.mTRStatus.getBytes());
                resPacket = Utils.insertBytes(resPacket, dbData.mTRStandardCode.getBytes());
                resPacket = Utils.insertBytes(resPacket, dbData.mTRCardCompanyCode.getBytes());
                resPacket = Utils.insertBytes(resPacket, dbData.mTRTransferDate.getBytes());
                resPacket = Utils.insertBytes(resPacket, dbData.mTRCardType.getBytes());
                resPacket = Utils.insertBytes(resPacket, dbData.mTRMessage1.getBytes("EUC-KR"));
                resPacket = Utils.insertBytes(resPacket, dbData.mTRMessage2.getBytes("EUC-KR"));
                resPacket = Utils.insertBytes(resPacket, dbData.mTRApprovalNumber.getBytes());
                resPacket = Utils.insertBytes(resPacket, dbData.mTRTransactionUniqueNumber.getBytes());
                resPacket = Utils.insertBytes(resPacket, dbData.mTRMerchantNumber.getBytes());
                resPacket = Utils.insertBytes(resPacket, dbData.mTRIssuanceCode.getBytes());
                resPacket = Utils.insertBytes(resPacket, dbData.mTRCardCategoryName.getBytes("EUC-KR"));
                resPacket = Utils.insertBytes(resPacket, dbData.mTRPurchaseCompanyCode.getBytes());
                resPacket = Utils.insertBytes(resPacket, dbData.mTRPurchaseCompanyName.getBytes("EUC-KR"));
                resPacket = Utils.insertBytes(resPacket, dbData.mTRWorkingKeyIndex.getBytes());
                resPacket = Utils.insertBytes(resPacket, dbData.mTRWorkingKey.getBytes());
                resPacket = Utils.insertBytes(resPacket, dbData.mTRBalance.getBytes());
                resPacket = Utils.insertBytes(resPacket, dbData.mPoint1.getBytes());
                resPacket = Utils.insertBytes(resPacket, dbData.mPoint2.getBytes());
                resPacket = Utils.insertBytes(resPacket, dbData.mPoint3.getBytes());
                resPacket = Utils.insertBytes(resPacket, dbData.mNotice1.getBytes("EUC-KR"));
                resPacket = Utils.insertBytes(resPacket, dbData.mNotice2.getBytes("EUC-KR"));
                resPacket = Utils.insertBytes(resPacket, dbData.mReserved.getBytes());
                resPacket = Utils.insertBytes(resPacket, dbData.mGARVELIAReserved.getBytes());
                resPacket = Utils.insertBytes(resPacket, dbData.mCardNo.trim().getBytes());
                // pad the card number to 30 bytes
                for(int n = 0 ; n < (30 - dbData.mCardNo.trim().length()) ; n++){
                    resPacket = Utils.insertBytes(resPacket, " ".getBytes());
                }
                for(int n = 0 ; n < 90 ; n++){
                    resPacket = Utils.insertBytes(resPacket, " ".getBytes());
                }
                byte[] reTelegram = Utils.recreatePacketByApprovalFormat(resPacket);
                mRecvTelegram = new byte[reTelegram.length];
                Utils.clearMemory(mRecvTelegram, mRecvTelegram.length);
                System.arraycopy(reTelegram, 0, mRecvTelegram, 0, reTelegram.length);
                mResTelLen = reTelegram.length;
            }catch (Exception e){
                mRes = 9999;
            }
        }
        public boolean ReaderReqCardStatusSub() {
            Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "ReaderReqCardStatusSub");
            boolean bResult = false;
            if (mReader == null) {
                return false;
            }

            if(mReader.IsConnection() == false)
                return false;

            mWait.setTranFlag(14);
            mReader.SendDataDevice(mReader.requestCardStatus());
            int miTimeOut = 1500;
            mRes = mWait.execute(miTimeOut);
            if (mRes == GarveLiaCode.ERROR_SUCCESS) {
                mResBuffLen = mWait.getResData(mResBuffer);
                bResult = true;
            }
            return bResult;
        }

        public boolean ReaderInitSub(){
            Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "ReaderInitSub");
            int miTimeOut = 3 * 1000;
            if (mReader == null) {
                return false;
            }

            if(mReader.IsConnection() == false)
                return false;

            mWait.setTranFlag(1);
            mReader.SendDataDevice(mReader.requestReaderState("3"));      //request reader status
            mRes =  mWait.execute(miTimeOut);
            if(mRes != GarveLiaCode.ERROR_SUCCESS){
                Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "Reader Init TimeOut!");
                return false;
            }
            mResBuffLen = mWait.getResData(mResBuffer);
            Utils.clearMemory(mResBuffer, mResBuffLen);
            mResBuffLen = 0;
            return true;
        }

        public boolean ReaderSleepMode() {
            if (mReader == null) {
                return false;
            }

            if(mReader.IsConnection() == false)
                return false;

            mWait.setTranFlag(16);
            byte[] mStandby = new byte[3];
            System.arraycopy(mSendTelegram, 7, mStandby, 0, 3);
            mReader.SendDataDevice(mReader.ReaderSleepMode(mStandby));
            mRes = mWait.execute(1000);
            if (mRes != GarveLiaCode.ERROR_SUCCESS) {
                return false;
            }
            mResBuffLen = mWait.getResData(mResBuffer);
            return true;
        }

        public boolean ReaderBatteryCheck() {
            if (mReader == null) {
                return false;
            }

            if(mReader.IsConnection() == false)
                return false;

            mWait.setTranFlag(17);
            mReader.SendDataDevice(mReader.ReaderBatteyCheck());
            mRes = mWait.execute(1000);
            if (mRes != GarveLiaCode.ERROR_SUCCESS) {
                return false;
            }
            mResBuffLen = mWait.getResData(mResBuffer);
            return true;
        }

        /**
         * The reply is copied before the received telegram is wiped, and its last two bytes are
         * overwritten with ETX and CR, so the telegram must be at least two bytes long.
         */
        public void subActionOK() {
            Utils.LogWrapper.writeLog(PaymentIntentActivity.mContext, "PaymentIntentActivity", "subActionOK");
            mResIntent = new Intent();
            try {
                byte[] respTeleMsg = new byte[mRecvTelegram.length];
                System.arraycopy(mRecvTelegram, 0, respTeleMsg, 0, mRecvTelegram.length);
                Utils.clearMemory(mRecvTelegram, mRecvTelegram.length);
                respTeleMsg[mRecvTelegram.length - 2] = GarveLiaCode.ETX;
                respTeleMsg[mRecvTelegram.length - 1] = GarveLiaCode.CR;
                mResIntent.putExtra("responseTelegram", respTeleMsg);
                mResIntent.putExtra("result", mRes);
                Utils.LogWrapper.writeLog(PaymentIntentActivity.mContext, "#ICCheck", "Intent response Data : \n"+ Utils.HexDump.dumpHexString(respTeleMsg));
                finishApp();
            } catch (Exception e) {
                Utils.LogWrapper.writeLog(PaymentIntentActivity.mContext, "PaymentIntentActivity",Utils.getPrintStackTrace(e));
                // Any failure while building the reply falls through to the failure path with code
                // 2099.
                mRes = 2099;
                subActionFailed();
            }
        }

        public void subActionFailed() {
            Utils.LogWrapper.writeLog(PaymentIntentActivity.mContext, "PaymentIntentActivity", "subActionFailed");
			try {
				setResultIntent(mRes);
				finishApp();
			}catch (Exception e) {
				Utils.LogWrapper.writeLog(PaymentIntentActivity.mContext, "PaymentIntentActivity", Utils.getPrintStackTrace(e));
			}

        }
    }

    /**
     * True when the reader uses the "S" connection type and shares its device path with the sign
     * pad, meaning both devices are on one serial port.
     */
    private boolean checkSerialMultiPad() {
        return mApp.mReaderState.getConnType().equals("S") &&
                mApp.mReaderState.getDevicePath().equals(mApp.mSignPadState.getDevicePath());
    }

    @Override
    public void onBackPressed() {
        // Back 버튼으로는 빠져 나가지 않음
    }

    @Override
    public void onUserLeaveHint() {
    }

    private class PaymentSPThread implements Runnable {
        byte[] mResBuffer = new byte[4096];
        int mResBuffLen = 0;

        @Override
        public void run() {
            // Telegram type 92 (SP insert) runs a card payment through the reader; any other type
            // relays the telegram unchanged.
            if(mCheckTelegram == GarveLiaCode.DEF_TELEGRAM_SP_INSERT){// payment
                mFallBackFlag = false;
                mInsertFlag = false;
                mRes = GarveLiaCode.ERROR_SUCCESS;
                // Readers with a motor or lock use the lock-aware flow.
                if(mApp.mMotorType || mApp.mLockType){
                    mRes = PaymentLockAndMotor();
                }else {
                    mRes = Payment();
                }
                UIChange(mTvStatusMsg, getString(R.string.transaction_info_processing));
                // Approval needs both a success code and a transaction status of 'O'; a null
                // transaction counts as failure.
                if(mRes == GarveLiaCode.ERROR_SUCCESS
                        && mTransactionData != null
                        && mTransactionData.status[0] == 'O') {
                    approvalOK();
                } else {
                    approvalFailed();
                }
            }else{ //전문 대행
				mRes = byPassComm_SP();
                if(mRes == GarveLiaCode.ERROR_SUCCESS) {
                	approvalOK();
                }else{
					approvalFailed();
				}
            }
        }

		/**
		 * Synchronized so only one lock-and-motor payment drives the shared reader and wait object
		 * at a time.
		 */
		public synchronized int PaymentLockAndMotor() {
			UIChange(mTvStatusMsg, getString(R.string.connect_device));
			if(mReader.ConnectDevice(mApp.mReaderState.getDevicePath(), mApp.mReaderState.getDeviceName(),mApp.mReaderState.getDeviceBaudRate())){
				if(mReader.IsConnection()){
					// The request telegram carries the instalment months at offset 192 (2 bytes)
					// and the total amount at 194 (12 bytes); both are parsed as decimal text
					// later, so a non-numeric field makes Integer.parseInt throw.
					System.arraycopy(mSendTelegram,192,mInstalment,0,2);
					System.arraycopy(mSendTelegram,194,mTotalAmt,0,12);
					String resLockStaus = ReaderReqLockStatus();
						// "INS" means a card is already held, so only the engine data is reset;
						// otherwise the reader is initialised, and after one failure the buffer is
						// cleared and initialisation retried once before failing with 2002.
						if(resLockStaus != null && resLockStaus.equals("INS")) {
							ReaderDataInitTITENG();
							UIChange(mTvDeviceStatus, getString(R.string.connect_complete));
						}else{
							if(ReaderInit(true)){
								UIChange(mTvDeviceStatus, getString(R.string.connect_complete));
							}else {
								mReader.resetBuff();
								if (ReaderInit(true)) {
									UIChange(mTvDeviceStatus, getString(R.string.connect_complete));
								}else{
									mApp.soundPlay.PlaySound(7);
									mRes = 2002;
									return mRes;
								}
							}
						}

					// Integrity is checked with "K" then "S" only when automatic reader integrity
					// is turned off; either failure ends the payment with 2003.
					if (! mDBHelper.getAutoReaderIntegrity()) {
						UIChange(mTvStatusMsg, getString(R.string.Integrity_check));
						if ( ! ReaderIntegrity("K")) {
							mRes = 2003;
							return mRes;
						} else {
							if ( ! ReaderIntegrity("S")) {
								mRes = 2003;
								return mRes;
							}
						}
					}

					// When the card status check returns false the user is prompted to present a
					// card; otherwise the Samsung Pay read is requested unless a card was
					// inserted.
					if ( ! ReaderReqCardStatus() ) {
						UIChange(mTvWaitMsg, getString(R.string.payment_process_wait_txt));
						UIChange(mTvStatusMsg, getString(R.string.payment_process_sp_status_txt));
					}else if (! mInsertFlag) {
						ReaderRequestSamsungPayTITENG();
					}
					mRes = ReaderGetCardDataTITENG();
					if (mRes != GarveLiaCode.ERROR_SUCCESS) {
						int errorVal = mRes;
						// The reader is reset before the error is returned, and the code is saved
						// first because ReaderInit also writes mRes.
						ReaderInit(false);
						return errorVal;
					}

					// 할부, 결제금액 데이터 변환
					int instalmentVal = Integer.parseInt(new String(mInstalment).trim());
					int paymentVal = Integer.parseInt(new String(mTotalAmt).trim());

					byte[] signVal = null;
					// Signature data is gathered only when the 4-byte field at offset 335 is "KSI
					// " or "KSA "; otherwise signVal stays null.
					if(new String(mSendTelegram,335,4).equals("KSI ") || new String(mSendTelegram,335,4).equals("KSA ")) {
						signVal = getSignData(paymentVal, instalmentVal);
					}

					// Code 1000 skips building and sending the telex, and the reader is simply
					// reset below.
					if(mRes != 1000){
						makeTelex(signVal, mReqTelLen);

						telextStart();
						if(mRes ==  GarveLiaCode.ERROR_SUCCESS && Arrays.equals(mEncryptedCardData.cardType,"IC".getBytes())){
							UIChange(mTvStatusMsg, getString(R.string.transaction_comp));
							byte check = mTransactionData.status[0];
						}
						if(mTransactionData != null) {
							// An approval whose transfer code is "0450" or "0470" is reported as
							// 3002; a refusal returns the numeric standard code, which must parse
							// as an integer.
							if (mTransactionData.status[0] == 'O') {
								if (Arrays.equals(mTransactionData.transferCode, "0450".getBytes())
										|| Arrays.equals(mTransactionData.transferCode, "0470".getBytes())) {
									mRes = 3002;
								} else {
									mRes = GarveLiaCode.ERROR_SUCCESS;
								}
							} else {
								mRes = Integer.parseInt(new String(mTransactionData.standardCode));
							}
						}
					}

					ReaderInit(false);
				}
			}else{
				mRes = 2001;
			}

			return mRes;
		}

        /**
         * Loops until a usable card read, a timeout, or a non-fallback error; 2099 marks errors
         * that call for a fallback transaction, 2017 all others.
         */
        public int ReaderGetCardDataTITENG() {
            Utils.LogWrapper.writeLog(PaymentIntentActivity.mContext, "PaymentIntentActivity", "ReaderGetCardDataTITENG");
            if(mReader == null)	return 2004;
            if(!mReader.IsConnection())	return 2001;
            int res = GarveLiaCode.ERROR_SUCCESS;
            int errorCode = 0;

            while(true){
                mWait.setTranFlag(5);
                if(mFallBackFlag == true) {
                    mReader.SendDataDevice(mReader.ReaderCardData("FB", Utils.shortToByte((short) errorCode), mApp.getReaderTimeOut().getBytes()));
                }
                // The reader timeout setting is in seconds and must be numeric; for example "30"
                // waits 30000 ms.
                mRes = mWait.execute(Integer.parseInt(mApp.getReaderTimeOut()) * 1000);
                if(mRes != GarveLiaCode.ERROR_SUCCESS) {
                    res = mRes;
                    break;
                }

                mResBuffLen = mWait.getResData(mResBuffer);
                // An 8-byte reply is always an error frame from the reader; any other length is
                // taken as encrypted card data.
                if(mResBuffLen == 8) {
                    errorCode = ErrorData.getErrorCode(mResBuffer);
                    // On a fallback error the reader is unlocked and the loop waits again, and the
                    // next pass sends the "FB" request carrying this error code so the card can be
                    // read another way.
                    if (ErrorData.checkFallback(errorCode)) {
                        Utils.LogWrapper.writeLog(PaymentIntentActivity.mContext, "PaymentIntentActivity", "Fallback 거래 진행 함");
                        mFallBackFlag = true;
                        UIChange(mTvStatusMsg, getString(R.string.fallback_msg_titeng));
                        Utils.clearMemory(mResBuffer, mResBuffLen);
                        mWait.setTranFlag(9);
                        ReaderReqUnLock();
                        mWait.setTranFlag(4);
                        // A wait of 0 here follows the unlock, before the next card read starts.
                        mRes = mWait.execute(0);
                        if (mRes != GarveLiaCode.ERROR_SUCCESS) {
                            res = mRes;
                            break;
                        }
                    } else {
                        mFallBackFlag = false;
                        String respErr = ErrorData.ResponseError(errorCode,PaymentIntentActivity.mContext);
                        Utils.LogWrapper.writeLog(PaymentIntentActivity.mContext, "PaymentIntentActivity", String.format("ErrorCode : %d ", errorCode) + respErr);
                        if (ErrorData.checkFallbackTransaction(errorCode)) {
                            res = 2099;
                        } else {
                            res = 2017;
                        }
                        break;
                    }
                }else{
                    mEncryptedCardData.setData(mResBuffer, mResBuffLen);
                    Utils.clearMemory(mResBuffer, mResBuffLen);
                    mResBuffLen = 0;
                    // A magnetic-stripe read whose service code is "2" or "6" belongs to a chip
                    // card, so the data is discarded and the loop keeps waiting for a chip read
                    // instead of returning.
                    if(Arrays.equals(mEncryptedCardData.cardType,"MS".getBytes()) && ((Arrays.equals(mEncryptedCardData.serviceCode,"2".getBytes())) || (Arrays.equals(mEncryptedCardData.serviceCode,"6".getBytes())))){
                        // IC 카드를 MS로 읽은 경우 다시 읽기를 기다림
                        Log.e("PaymentIntentActivity","IC카드 MS리딩");
                        mblC2Flag = false;
                        UIChange(mTvStatusMsg, getString(R.string.ic_only_msg));
                        mEncryptedCardData.clear();
                        continue;
                    }
                    break;
                }
            }

            return res;
        }

        public boolean ReaderDataInitTITENG() {
            if(mReader == null)	return false;
            if(!mReader.IsConnection())	return false;

            mWait.setTranFlag(9);

            mReader.SendDataDevice(mReader.ReaderTITEngInit());
            mRes = mWait.execute(3000);
            if(mRes != GarveLiaCode.ERROR_SUCCESS){
                Log.e("PaymentIntentActivity", "ReaderDataInitTITENG TimeOut!");
                return false;
            }
            mResBuffLen = mWait.getResData(mResBuffer);
            Utils.clearMemory(mResBuffer, mResBuffLen);
            mResBuffLen = 0;
            return true;
        }

        public boolean ReaderRequestSamsungPayTITENG() {
            if(mReader == null)	return false;
            if(!mReader.IsConnection())	return false;

            mWait.setTranFlag(5);
            byte[] strAmt = new byte[9];

            // The 9 bytes from offset 197 overlap the amount field copied at 194, so this
            // is the last 9 digits of that amount rather than a separate field.
            System.arraycopy(mSendTelegram,197,strAmt,0,9);
            mReader.SendDataDevice(mReader.ReaderMSCardDataLockIn(strAmt,mApp.getReaderTimeOut().getBytes()));
            return true;
        }

        public String ReaderReqLockStatus(){
            String LockStatus = "";
            if(mReader == null)	return null;
            if(!mReader.IsConnection())	return null;

            mWait.setTranFlag(9);
            mReader.SendDataDevice(mReader.ReaderLockStatus());
            mRes = mWait.execute(2000);

            if(mRes == GarveLiaCode.ERROR_SUCCESS){
                mResBuffLen = mWait.getResData(mResBuffer);
                // The three-character lock status sits at offset 9, so it is read only when more
                // than 12 bytes came back; a shorter reply leaves it empty, which callers treat
                // like a non-"INS" state.
                if(mResBuffLen > 12){
                    LockStatus = new String(mResBuffer,9,3);
                }
                Utils.clearMemory(mResBuffer, mResBuffLen);
                mResBuffLen = 0;
            }

            return LockStatus;
        }

        public boolean ReaderReqUnLock() {
            if(mReader == null) return false;
            if(!mReader.IsConnection()) return false;

            mWait.setTranFlag(9);
            mReader.SendDataDevice(mReader.ReaderUnLock());
            mRes = mWait.execute(1500);
            if(mRes == GarveLiaCode.ERROR_SUCCESS) {
                mResBuffLen = mWait.getResData(mResBuffer);
                Utils.clearMemory(mResBuffer, mResBuffLen);
                mResBuffLen = 0;
                return true;
            }else {
                return false;
            }
        }

        public synchronized int Payment() {
            UIChange(mTvStatusMsg, getString(R.string.connect_device));
            if (mReader.ConnectDevice(mApp.mReaderState.getDevicePath(), mApp.mReaderState.getDeviceName(), mApp.mReaderState.getDeviceBaudRate())) {
                if (mReader.IsConnection()) {
                    System.arraycopy(mSendTelegram, 192, mInstalment, 0, 2);

                    System.arraycopy(mSendTelegram, 194, mTotalAmt, 0, 12);

                    // A failed init gets one retry after clearing the reader buffer; a second
                    // failure returns 2002.
                    if (ReaderInit(true)) {
                        mApp.soundPlay.PlaySound(6);
                        UIChange(mTvDeviceStatus, getString(R.string.connect_complete));
                    } else {
                        mReader.resetBuff();
                        if (ReaderInit(true)) {
                            UIChange(mTvDeviceStatus, getString(R.string.connect_complete));
                        } else {
                            mApp.soundPlay.PlaySound(7);
                            mRes = 2002;
                            return mRes;
                        }
                    }

                    // The integrity check runs only when automatic integrity checking is off, and
                    // both the "K" and "S" checks must pass, otherwise 2003.
                    if(!mDBHelper.getAutoReaderIntegrity()) {
                        UIChange(mTvStatusMsg, getString(R.string.Integrity_check));
                        if (!ReaderIntegrity("K")) {
                            mRes = 2003;
                            return mRes;
                        }

                        if (!ReaderIntegrity("S")) {
                            mRes = 2003;
                            return mRes;
                        }
                    }
                    // A failed card-status query shows the waiting messages before card data is
                    // read.
                    if (!ReaderReqCardStatus()) {
                        UIChange(mTvWaitMsg, getString(R.string.payment_process_wait_txt));
                        UIChange(mTvStatusMsg, getString(R.string.payment_process_sp_status_txt));
                    }
                    mRes = ReaderGetCardData();
                    if (mRes == GarveLiaCode.ERROR_SUCCESS) {
                        int installmentConv = Integer.parseInt(new String(mInstalment).trim());
                        int totalAmtConv = Integer.parseInt(new String(mTotalAmt).trim());

                        byte[] garveliaKeyData = null;
                        // Offset 335, four characters wide, selects whether sign data is
                        // requested; only "KSI " and "KSA " trigger it.
                        if (new String(mSendTelegram, 335, 4).equals("KSI ")
                                || new String(mSendTelegram, 335, 4).equals("KSA ")) {
                            garveliaKeyData = getSignData(totalAmtConv, installmentConv);
                        }
                        // A result of 1000 after getSignData skips sending the telegram and keeps
                        // that code as the return value.
                        if (mRes != 1000) {
                            makeTelex(garveliaKeyData, mReqTelLen);
                            telextStart();
                            if (mRes == GarveLiaCode.ERROR_SUCCESS && Arrays.equals(mEncryptedCardData.cardType, "IC".getBytes())) {
                                UIChange(mTvStatusMsg, getString(R.string.transaction_comp));
                            }
                            if (mTransactionData != null) {
                                // An 'O' status counts as success unless the transfer code is 0450
                                // or 0470, which maps to 3002; any other status takes the host's
                                // standard code unless mRes is already 3001 or 3099.
                                if (mTransactionData.status[0] == 'O') {
                                    if (Arrays.equals(mTransactionData.transferCode, "0450".getBytes()) ||
                                        Arrays.equals(mTransactionData.transferCode, "0470".getBytes())) {
                                        mRes = 3002;
                                    } else {
                                        mRes = GarveLiaCode.ERROR_SUCCESS;
                                    }
                                } else {
                                    if (mRes != 3001 && mRes != 3099) {
                                        mRes = Integer.parseInt(new String(mTransactionData.standardCode));
                                    }
                                }
                            }

                            // The reader is re-initialised after the transaction, with a short
                            // pause before returning.
                            try {
                                ReaderInit(true);
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } else {
                mRes = 2001;
            }
            return mRes;
        }

        public synchronized int byPassComm_SP() {
            byte[] reqKey = new byte[16];
            byte[] reqTerminalNo = new byte[10];
            System.arraycopy(mSendTelegram, 154, reqKey, 0, reqKey.length);
            System.arraycopy(mSendTelegram, 14, reqTerminalNo , 0, reqTerminalNo.length);
            String getTxCode = new String(mSendTelegram, 5, 2);
            String getSubCode = new String(mSendTelegram, 7, 2);
            byte[] garveliaKeyData = null, check_digit = null;
            String currentTimeStr = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            check_digit = currentTimeStr.getBytes();
            // Check digit built from the key field and the current time
            check_digit = Utils.conv_n2t(reqTerminalNo, reqKey, check_digit);
            // The 37-byte check digit replaces the 16-byte key field at offset 154 and the bytes
            // after it, so conv_n2t must return at least 37 bytes.
            System.arraycopy(check_digit, 0, mSendTelegram, 154 , 37);
            // The key copy is wiped once the check digit has been derived from it.
            Utils.clearMemory(reqKey, reqKey.length);
            System.arraycopy("K".getBytes(), 0, mSendTelegram, 40 , "K".getBytes().length);
            System.arraycopy("9".getBytes(), 0, mSendTelegram, 81 , "9".getBytes().length);
            System.arraycopy(mApp.getSwModelNo().getBytes(), 0, mSendTelegram, 82 , 16);

            System.arraycopy(mSendTelegram, 192, mInstalment, 0, 2);

            System.arraycopy(mSendTelegram, 194, mTotalAmt, 0, 12);

            // Both fields are parsed as decimal after trimming; a blank or non-numeric field
            // throws NumberFormatException here.
            int installmentConv = Integer.parseInt(new String(mInstalment).trim());
            int totalAmtConv = Integer.parseInt(new String(mTotalAmt).trim());

            if (getTxCode.equals("MS") && getSubCode.equals("01")) {
                garveliaKeyData = getSignData(totalAmtConv, installmentConv);
            }

            // getSignData may change mRes; any non-success result stops here before the telegram
            // is altered further or sent.
            if (mRes != GarveLiaCode.ERROR_SUCCESS) {
                return mRes;
            }
            if (garveliaKeyData != null) {
                System.arraycopy("S".getBytes(), 0, mSendTelegram, 453 , "S".getBytes().length);
                // Each insertBytes returns a new, longer array, so later offsets (456, 472) assume
                // the preceding inserts already happened in this order.
                mSendTelegram = Utils.insertBytes(mSendTelegram, 454, "83".getBytes());
                mSendTelegram = Utils.insertBytes(mSendTelegram, 456, "0000000000000000".getBytes());
                String garveliaKeyLen = String.format("%04d", garveliaKeyData.length);
                // The key data goes straight after its 4-digit length field, so its offset is 472
                // plus the width of that field, 476.
                mSendTelegram = Utils.insertBytes(mSendTelegram, 472, garveliaKeyLen.getBytes()); mSendTelegram = Utils.insertBytes(mSendTelegram, 472 + garveliaKeyLen.length(), garveliaKeyData);

                // The inserted block adds 18 bytes ("83" plus sixteen zeros), a 4-digit length and
                // the key data, so the request length grows by 22 plus the key length.
                mReqTelLen += (18 + 4 + garveliaKeyData.length);
                // The first four bytes carry the body length, excluding the length field itself;
                // for a request length of 500 it becomes "0496".
                System.arraycopy(String.format("%04d", (mReqTelLen - 4)).getBytes(), 0, mSendTelegram, 0 , 4);
            }
            // mSendTelex is only allocated when null; a buffer left from an earlier call must
            // already be at least mReqTelLen long or the copy below throws.
            if (mSendTelex == null) {
                mSendTelex = new byte[mReqTelLen];
            }
            System.arraycopy(mSendTelegram, 0, mSendTelex, 0 , mReqTelLen);

            if (telextStart() > 0) {
                if (mTransactionData.status[0] == 'O') {
                    if (Arrays.equals(mTransactionData.transferCode, "0450".getBytes()) ||
                        Arrays.equals(mTransactionData.transferCode, "0470".getBytes())) {
                        mRes = 3002;
                    }
                } else {
                    mRes = Integer.parseInt(new String(mTransactionData.standardCode));
                }
            }
            return mRes;
        }

        public int ReaderGetCardData() {
            int res;
            int errorCode;
            Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "ReaderGetCardData");

            if (mReader == null)
                return 2004;

            if (!mReader.IsConnection())
                return 2001;

            errorCode = 0;
            res = GarveLiaCode.ERROR_SUCCESS;
            // Loops until a non-MS card is read; an 8-byte response is an error code, and a
            // fallback-type error repeats the read in fallback mode.
            while (true) {
                //Response Wait
                mWait.setTranFlag(5);
                if (mFallBackFlag) {
                    // Fallback requests are sent only when the app allows fallback; otherwise 2005
                    // is returned.
                    if (!mApp.isFallbackProcess())
                        return 2005;
                    // The previous error code is sent as a two-digit fallback reason, e.g. 7
                    // becomes "07".
                    String strReqFallback = String.format("%02d", errorCode);

                    mReader.SendDataDevice(mReader.ReaderCardData("FB", strReqFallback.getBytes(), mApp.getReaderTimeOut().getBytes()));
                }
                // The reader timeout setting is in seconds and is converted to milliseconds for
                // the wait.
                mRes = mWait.execute(Integer.parseInt(mApp.getReaderTimeOut()) * 1000);

                //정상 수신
                if (mRes == GarveLiaCode.ERROR_SUCCESS) {
                    mResBuffLen = mWait.getResData(mResBuffer);

                    if (mResBuffLen == 8) {
                        errorCode = ErrorData.getErrorCode(mResBuffer);
                        if (ErrorData.checkFallback(errorCode)) {
                            Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "Fallback 거래 진행 함");
                            mFallBackFlag = true;
                            mApp.soundPlay.PlaySound(4);
                            UIChange(mTvStatusMsg, getString(R.string.fallback_msg));
                            continue;
                        } else {
                            String strLog = ErrorData.ResponseError(errorCode, mContext);
                            Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", String.format("ErrorCode : %d ", errorCode) + strLog);
                            mFallBackFlag = false;
                            // Errors not eligible for fallback return 2099 when
                            // checkFallbackTransaction accepts the code, and 2017 otherwise.
                            if (ErrorData.checkFallbackTransaction(errorCode))
                                return 2099;
                            return 2017;
                        }
                    } else {
                        mEncryptedCardData.setData(mResBuffer, mResBuffLen);
                        Utils.clearMemory(mResBuffer, mResBuffLen);
                        mResBuffLen = 0;

                        // Swiped MS cards are rejected in this flow; the data is cleared and the
                        // loop waits for another card.
                        if (Arrays.equals(mEncryptedCardData.cardType, "MS".getBytes())) {
                            Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "빠른현장결제 MS리딩");
                            mApp.soundPlay.PlaySound(5);
                            UIChange(mTvStatusMsg, getString(R.string.ic_only_sp_msg));
                            mEncryptedCardData.clear();
                        } else {
                            break;
                        }
                    }
                } else {
                    return mRes;
                }
            }
            // Reached only by the break for a non-MS card, so the result is ERROR_SUCCESS.
            return res;
        }

        public boolean ReaderReqCardStatus() {
            Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "ReaderReqCardStatus");

            if (mReader == null)
                return false;

            if (!mReader.IsConnection())
                return false;

            //Response Wait
            mWait.setTranFlag(4);
            mReader.SendDataDevice(mReader.requestCardStatus());
            // The card-status reply is discarded; only whether a reply arrived within 1.5 seconds
            // matters.
            mRes = mWait.execute(1500L);

            //정상 수신
            if (mRes == GarveLiaCode.ERROR_SUCCESS) {
                mResBuffLen = mWait.getResData(mResBuffer);

                Utils.clearMemory(mResBuffer, mResBuffLen);
                mResBuffLen = 0;

                return true;
            } else {
                return false;
            }
        }

        public boolean ReaderInit(boolean bCheckFlag) {
            if (mReader == null)
                return false;

            if (!mReader.IsConnection())
                return false;


            //Response Wait
            if (bCheckFlag) {
                mWait.setTranFlag(1);
            }
            mReader.SendDataDevice(mReader.requestReaderState("3"));

            if (bCheckFlag) {
                int initRes = mWait.execute(3000L);
                if (initRes == GarveLiaCode.ERROR_SUCCESS) {
                    mResBuffLen = mWait.getResData(mResBuffer);
                    mApp.mReaderDeviceData.SetData(mResBuffer);
                    Utils.clearMemory(mResBuffer, mResBuffLen);
                    mResBuffLen = 0;
                } else {
                    Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "Reader Init TimeOut!");

                    // The characters at positions 6 to 11 of the reader model number identify a
                    // KSR-04 reader, which also gets an off command after a timeout.
                    if ((mApp.getReaderModelNo().substring(6, 12)).equals("KSR-04")) {
                        // KPOS Command Mode Off!!!
                        mReader.SendDataDevice(mReader.ReaderOFF("00"));
                    }
                    return false;
                }
            }

            return true;
        }

        public boolean Reader2ndGenerate(String messageType) {
            if (mReader == null) {
                return false;
            }

            if (!mReader.IsConnection()) {
                return false;
            }
            //Response Wait
            mWait.setTranFlag(6);
            mReader.SendDataDevice(mReader.request2ndGenerate(Utils.byteToString(mTransactionData.transferDate, 0, 12),
            Utils.byteToString(mTransactionData.totalAmt, 3, 9), messageType, mEncryptedCardData.cardCount, mTransactionData.emvData));
            mRes = mWait.execute(3000);

            // A timeout still returns true; only a reply carrying a non-zero error code fails.
            if (mRes == GarveLiaCode.ERROR_SUCCESS) {
                mResBuffLen = mWait.getResData(mResBuffer);
                int errorCode = ErrorData.getErrorCode(mResBuffer);
                Utils.clearMemory(mResBuffer, mResBuffLen);
                mResBuffLen = 0;
                if (errorCode != 0) {
                    return false;
                }
            }

            return true;
        }

        public boolean ReaderIntegrity(String signType) {
            if (mReader == null)
                return false;

            if (!mReader.IsConnection())
                return false;

            //Response Wait
            mWait.setTranFlag(3);
            mReader.SendDataDevice(mReader.requestReaderIntegrity(mApp.getReaderModelNo(), signType));

            mRes = mWait.execute(3000);
            int errorCode = -1;
            if (mRes != GarveLiaCode.ERROR_SUCCESS) {
                Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "Reader integrity(K) TimeOut!");
                return false;
            } else {
                mResBuffLen = mWait.getResData(mResBuffer);
                errorCode = ErrorData.getErrorCode(mResBuffer);
                // Every integrity result is recorded before it is acted on.
                dbIntegrityCheckInsert(errorCode, signType);
                // A failed check shows a non-cancelable dialog and closes the app; the dialog is
                // skipped if the activity is already finishing.
                if (errorCode != 0 && !isFinishing()) {
                    AlertDialog.Builder alt_bld = new AlertDialog.Builder(mContext);
                    alt_bld.setTitle("KSCAT-A")
                            .setMessage("무결성 점검 실패로 앱이 종료됩니다.")
                            .setCancelable(false)
                            .setPositiveButton("확인",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    })
                            .show();

                    mRes = 2003;

                    finishApp();
                }
            }
            // The response buffer is wiped on every path that received a reply.
            Utils.clearMemory(mResBuffer, mResBuffLen);
            mResBuffLen = 0;

            return errorCode == 0;
        }
    }

    private class ByPassKAKAOThread implements Runnable {
        byte mResBuffer[] = new byte[4096];
        int  mResBuffLen = 0;

        @Override
        public void run() {
            // A Looper is prepared for this worker thread, and the loop at the end keeps it
            // running after the result is delivered.
            Looper.prepare();

            // A PIN is requested only when mPosNegativeCancel is -1. A value of 1 instead rewrites
            // the telex as a negative cancel.
            if(mPosNegativeCancel == -1)
                mPINData = getPinData(2, 0, getString(R.string.busenissnum_msg));

            mFallBackFlag = false;
            mInsertFlag = false;
            mRes = GarveLiaCode.ERROR_SUCCESS;

            // telex 통신(application layer)
            mRes = ByPassKAKAO();

            UIChange(mTvStatusMsg, getString(R.string.transaction_info_processing));

            if(mRes == GarveLiaCode.ERROR_SUCCESS && mTransactionData != null && mTransactionData.status[0] == 'O') {
                approvalOK();
            } else {
                approvalFailed();
            }
            Looper.loop();
        }

        public synchronized int ByPassKAKAO() {

            // 할부 개월, 총 거래 금액을 구함
            // 단말 sign 생성 후 전문의 뒷부분에 추가하기 위함
            System.arraycopy(mSendTelegram, 192, mInstalment, 0, 2);
            System.arraycopy(mSendTelegram, 194, mTotalAmt, 0, 12);

            int iInstalment = Integer.parseInt(new String(mInstalment).trim());
            int iTotalAmt  = Integer.parseInt(new String(mTotalAmt).trim());

            if(mSendTelex == null)
                mSendTelex = new byte[mReqTelLen];
            System.arraycopy(mSendTelegram, 0, mSendTelex, 0, mReqTelLen);

            if(mPosNegativeCancel == 1)
                makePosNegativeCancelTelex(mSendTelex);

            // telex 통신(application layer)
            telextStart();
            if (mRes == GarveLiaCode.ERROR_SUCCESS && mTransactionData != null) {
                if (mTransactionData.status[0] == 'O') {
                    // Transfer codes 0450 and 0470 are treated as a distinct outcome (3002) even
                    // when status is "O", so callers must not read 3002 as a plain failure.
                    if (Arrays.equals(mTransactionData.transferCode, "0450".getBytes()) || Arrays.equals(mTransactionData.transferCode, "0470".getBytes())) {
                        mRes = 3002;
                    } else {
                        mRes = GarveLiaCode.ERROR_SUCCESS;
                    }
                } else { // failed
                    // On a non-"O" status the standard code becomes the result; this assumes it is
                    // purely numeric, otherwise parseInt throws and ends the thread.
                    mRes = Integer.parseInt(new String(mTransactionData.standardCode));
                }
            }

            // 카카오 fallback 처리의 경우 잔액 처리
            if (mTransactionData != null && (mRes == GarveLiaCode.ERROR_SUCCESS) &&
                    (new String(mTransactionData.transactionCode).equals("PC")) &&
                    (new String(mTransactionData.operationCode).equals("11"))) {
                // A positive balance stops here with 1099 and skips the second exchange, so the
                // telegram is left unchanged and nothing more is sent.
                if (Integer.parseInt(new String(mTransactionData.balance)) > 0) { // 잔액이 있는 경우
                    mRes = 1099;
                    return mRes;
                } else {
                    // With zero balance, the reserved field's prefix picks how the telegram is
                    // rewritten and resent: "MONEY" or "CARD". Any other prefix leaves it as sent
                    // the first time.
                    if(new String(mTransactionData.KSNETreserved, 0, 5).equals("MONEY")) { // MONEY 인 경우
                        System.arraycopy("02".getBytes(), 0, mSendTelegram, 7, 2);
                        if(new String(mSendTelegram, 9, 4).equals("0420")) { // 0420 인 경우
                            System.arraycopy("T".getBytes(), 0, mSendTelegram, 40, 1);
                        }
                    } else if (new String(mTransactionData.KSNETreserved, 0, 4).equals("CARD")) {// CARD 인 경우
                        System.arraycopy("MS".getBytes(), 0, mSendTelegram, 5, 2);
                        System.arraycopy("01".getBytes(), 0, mSendTelegram, 7, 2);

                        // notice2 fills 37 bytes from offset 154, so the reply field must hold at
                        // least 37 bytes.
                        System.arraycopy(mTransactionData.notice2, 0, mSendTelegram, 154, 37);

                        // 추가 정보(60byte): notice1(16) + "KKOM"(4) + "00000000"(8) + "00000000"(8) + 날짜(8) + 거래고유번호(12)
                        int addInfoSize = 60;
                        byte[] addInfo = new byte[addInfoSize];
                        Date time = Calendar.getInstance().getTime();
                        String pattern = "yyyyMMdd";
                        // The default locale formats the date, so the 8 digits match the yyyyMMdd
                        // layout only where that locale uses ASCII digits.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
                        String datestr = simpleDateFormat.format(time);
                        int offset = 0;
                        addInfo = Utils.insertBytes(addInfo, offset, mTransactionData.notice1);
                        offset += 16;
                        addInfo = Utils.insertBytes(addInfo, offset, "KKOM".getBytes());
                        offset += 4;
                        addInfo = Utils.insertBytes(addInfo, offset, "00000000".getBytes());
                        offset += 8;
                        addInfo = Utils.insertBytes(addInfo, offset, "00000000".getBytes());
                        offset += 8;
                        addInfo = Utils.insertBytes(addInfo, offset, datestr.getBytes());
                        offset += 8;
                        addInfo = Utils.insertBytes(addInfo, offset, mTransactionData.transactionUniqueNumber, 0, 12);
                        // The extra-info block always fills bytes 393 to 452, right before the "S"
                        // sign marker at 453.
                        System.arraycopy(addInfo, 0, mSendTelegram, 393, 60);

                        byte[] signData = getSignData(iTotalAmt, iInstalment);
                        if (signData != null) {
                            System.arraycopy("S".getBytes(), 0, mSendTelegram, 453, 1);
                            // The four inserts follow one another: key index at 454 (2 bytes), 16
                            // zero bytes at 456, 4-digit sign length at 472, sign data at 476.
                            // They lengthen the telegram, so mReqTelLen is then raised by sign
                            // length + 22.
                            mSendTelegram = Utils.insertBytes(mSendTelegram, 454, GarveLiaCode.KSD_PAD_WK_KEY_INDEX.getBytes());
                            mSendTelegram = Utils.insertBytes(mSendTelegram, 456, "0000000000000000".getBytes());
                            int signDataLen = signData.length;
                            String sign_length= String.format("%04d", signDataLen);
                            mSendTelegram = Utils.insertBytes(mSendTelegram, 472, sign_length.getBytes());
                            mSendTelegram = Utils.insertBytes(mSendTelegram, 476, signData);

                            // 22 = 2 (key index) + 16 (zeros) + 4 (length). For example, 300 bytes
                            // of sign data adds 322.
                            mReqTelLen += signData.length + 22;
                            // The first 4 bytes carry the length excluding themselves, so a
                            // 900-byte telegram is headed "0896".
                            String lenStr = String.format("%04d", mReqTelLen-4);
                            System.arraycopy(lenStr.getBytes(), 0, mSendTelegram, 0, 4);
                        }
                    }
                }
            }

            if(mRes == GarveLiaCode.ERROR_SUCCESS)
            {
                // mSendTelex grows only when the new request is longer. It keeps its size
                // otherwise, and bytes past mReqTelLen stay from the earlier copy.
                if ( mReqTelLen > mSendTelex.length ) {
                    int addsize = mReqTelLen - mSendTelex.length;
                    byte[] addnull = new byte[addsize];
                    Utils.clearMemory(addnull, addsize);
                    mSendTelex = Utils.insertBytes(mSendTelex, 0, addnull);
                }
                System.arraycopy(mSendTelegram, 0, mSendTelex, 0, mReqTelLen);

                // The negative-cancel change is made again because the telex was just overwritten
                // from mSendTelegram.
                if(mPosNegativeCancel == 1)
                    makePosNegativeCancelTelex(mSendTelex);

                // The response length is set to the full buffer size, which can be more than
                // mReqTelLen.
                mResTelLen = mSendTelex.length;

                // telex 통신(application layer)
                telextStart();
                // A transport failure returns at once and leaves the reply fields unread.
                if(mRes != GarveLiaCode.ERROR_SUCCESS)
                    return mRes;

                if(mTransactionData != null) {
                    if (mTransactionData.status[0] == 'O') {
                        if (Arrays.equals(mTransactionData.transferCode, "0450".getBytes()) || Arrays.equals(mTransactionData.transferCode, "0470".getBytes())) {
                            mRes = 3002;
                        } else {
                            mRes = GarveLiaCode.ERROR_SUCCESS;
                        }
                    } else { // failed
                        mRes = Integer.parseInt(new String(mTransactionData.standardCode));
                    }
                }
            }
            return mRes;
        }
    }
    
    private class ByPassThread implements Runnable {

        @Override
        public void run() {
            Looper.prepare();

            mRes = GarveLiaCode.ERROR_SUCCESS;

            switch (mCheckTelegram) {
                case 2:
                case 82:
                    // Only when mPosNegativeCancel is -1 is a PIN asked for first. If getPinData
                    // sets mRes to an error, no communication takes place.
                    if(mPosNegativeCancel == -1) {
                        mPINData = getPinData(2, 0, getString(R.string.busenissnum_msg));

                        if(mRes == GarveLiaCode.ERROR_SUCCESS) {
                            byPassComm();
                        }
                    } else {
                        byPassComm();
                    }
                    break;

                case 4:
                case 84:
                    byPassComm_AP();
                    break;
                case 7:
                    byPassComm_DW();
                    break;
                case 5:
                case 85:
                    byPassComm_CP();
                    break;

                case 13:
                    byPassComm_OW();
                    break;

                case 87:
                case 88:
                    // Only this case returns its result. The other handlers are expected to leave
                    // their outcome in mRes.
                    mRes = byPassComm_NP();
                    break;
            }

            UIChange(mTvStatusMsg, getString(R.string.transaction_info_processing));
            // The status text changes before the result is routed, and approvalOK or
            // approvalFailed then runs on this Looper thread.
            if(mRes == GarveLiaCode.ERROR_SUCCESS)
                approvalOK();
            else
                approvalFailed();
            Looper.loop();
        }

        public synchronized int byPassComm_NP()
        {
            System.arraycopy(mSendTelegram, 192, mInstalment, 0, 2);
            System.arraycopy(mSendTelegram, 194, mTotalAmt, 0, 12);

            int iInstalment = Integer.parseInt(new String(mInstalment).trim());
            int iTotalAmt  = Integer.parseInt(new String(mTotalAmt).trim());

            byte[] signData = getSignData(iTotalAmt, iInstalment);
            if(signData != null) {
                // Here the sign marker goes 3 bytes before the end of the request, and each insert
                // lands 2 bytes before the current end, so the last 2 bytes stay at the tail.
                System.arraycopy("S".getBytes(), 0, mSendTelegram, mReqTelLen-3, 1);
                mSendTelegram = Utils.insertBytes(mSendTelegram, mReqTelLen-2, GarveLiaCode.KSD_PAD_WK_KEY_INDEX.getBytes());
                // mReqTelLen moves up after each insert so the next insert position (mReqTelLen -
                // 2) tracks the grown telegram.
                mReqTelLen += 2;
                mSendTelegram = Utils.insertBytes(mSendTelegram, mReqTelLen-2, "0000000000000000".getBytes());
                mReqTelLen += 16;
                int signDataLen = signData.length;
                String sign_length= String.format("%04d", signDataLen);
                mSendTelegram = Utils.insertBytes(mSendTelegram, mReqTelLen-2, sign_length.getBytes());
                mReqTelLen += 4;
                mSendTelegram = Utils.insertBytes(mSendTelegram, mReqTelLen-2, signData);
                mReqTelLen += signData.length;

                // The length header leaves out its own 4 bytes, the same as in the KAKAO path.
                String lenStr = String.format("%04d", mReqTelLen-4);
                System.arraycopy(lenStr.getBytes(), 0, mSendTelegram, 0, 4);
            }

            if(mRes == GarveLiaCode.ERROR_SUCCESS)
            {
                // A telex buffer that already exists is reused as is. It must be at least
                // mReqTelLen long, or the copy below throws.
                if (mSendTelex == null)
                    mSendTelex = new byte[mReqTelLen];

                System.arraycopy(mSendTelegram, 0, mSendTelex, 0, mReqTelLen);

                // telex 통신(application layer)
                telextStart();
                if(mRes != GarveLiaCode.ERROR_SUCCESS)
                    return mRes;

                if(mTransactionData != null) {
                    if (mTransactionData.status[0] == 'O') {
                        if (Arrays.equals(mTransactionData.transferCode, "0450".getBytes()) || Arrays.equals(mTransactionData.transferCode, "0470".getBytes())) {
                            mRes = 3002;
                        } else {
                            mRes = GarveLiaCode.ERROR_SUCCESS;
                        }
                    } else { // failed
                        mRes = Integer.parseInt(new String(mTransactionData.standardCode));
                    }
                }
            }
            return mRes;
        }
    }

    private class HKThread implements Runnable {

        byte[] mResBuffer = new byte[4096];
        int mResBuffLen   = 0;

        @Override
        public void run() {
            boolean blReadCard = false;
            // A POS negative-cancel value of -1 asks for the business number before the user-info
            // step runs.
            if(mPosNegativeCancel == -1) mPINData = getPinData(2, 0, getString(R.string.busenissnum_msg));
            blReadCard = HK_check_userinfo();
            if(blReadCard){
                HK_Payment();
            }else {
                // On this path mRes is taken from the cash-card result, while HK_Payment sets mRes
                // internally.
                mRes = CashCard_Payment();
            }
            if(mRes == GarveLiaCode.ERROR_SUCCESS) {
                approvalOK();
            }else{
                approvalFailed();
            }
        }

        public synchronized boolean HK_check_userinfo(){
            // When the 37-byte user-info field at offset 154 of the request is blank, the user is
            // asked for it on the PIN pad, and the 12-byte amount at offset 194 is shown with the
            // prompt.
            if(new String(mSendTelegram,154,37).trim().length() == 0){
                System.arraycopy(mSendTelegram,194,mTotalAmt,0,12);
                int total_amt = Integer.parseInt(new String(mTotalAmt).trim());
                mPINData = getPinData(0, total_amt, getString(R.string.hk_payment_hkinfo_req_msg));
            }else{
                byte[] UserInfo = new byte[37];
                System.arraycopy(mSendTelegram,154,UserInfo,0,37);
                mPINData = UserInfo;
            }
            // The return value depends only on mblReqCashCard, not on which branch above ran; true
            // sends the caller down the HK path and false down the cash-card reader path.
            return !mblReqCashCard;
        }

        public void HK_Payment() {
            if(mSendTelex == null){
                mSendTelex = new byte[mReqTelLen];
            }
            // mSendTelex is allocated once and reused, so each call overwrites its first
            // mReqTelLen bytes with a fresh copy of the request.
            System.arraycopy(mSendTelegram, 0, mSendTelex, 0, mReqTelLen);
            String posEntryMode = "K";
            System.arraycopy(posEntryMode.getBytes(), 0, mSendTelex, 40, 1);
            byte[] read = "9".getBytes();
            System.arraycopy(read, 0, mSendTelex, 81, 1);
            if(mPINData != null){
                // The user info overwrites the telex from offset 154 for its own length, which is
                // 37 bytes when it was taken from the request.
                System.arraycopy(mPINData, 0, mSendTelex, 154, mPINData.length);
            }
            if(mPosNegativeCancel == 1){
                makePosNegativeCancelTelex(mSendTelex);
            }
            // When mRes is already 1000, nothing is sent and mRes stays as it is.
            if(mRes != 1000) {
                if (telextStart() > 0) {
                    // A status of 'O' is treated as an approval; any other status turns the
                    // response's standard code into the numeric result.
                    if (mTransactionData.status[0] == 'O') {
                        if (Arrays.equals(mTransactionData.transferCode, "0450".getBytes()) ||
                                Arrays.equals(mTransactionData.transferCode, "0470".getBytes()))
                            mRes = 3002;
                        else
                        if (Arrays.equals(mTransactionData.transactionCode, "HK".getBytes())) {
                            String cash_cust_no;
                            // The customer number is kept unmasked only for these two fixed values
                            // or when the mask-check setting is on; otherwise it is replaced by
                            // the masked form from Utils.
                            if (new String(mTransactionData.cashCustNo).trim().equals("01000001234") ||
                                    new String(mTransactionData.cashCustNo).trim().equals("0100001234") || mApp.isCashNoMaskCheck())
                                cash_cust_no = new String(mTransactionData.cashCustNo).trim();
                            else cash_cust_no = Utils.getThirdRange2(new String(mTransactionData.cashCustNo).trim());
                            mTransactionData.cashCustNo = cash_cust_no.getBytes();
                        }
                    }else{
                        mRes = Integer.parseInt(new String(mTransactionData.standardCode));
                    }
                }
            }
        }

        public synchronized int CashCard_Payment() {
            UIChange(mTvStatusMsg, getString(R.string.connect_device));
            if(mReader.ConnectDevice(mApp.mReaderState.getDevicePath(),mApp.mReaderState.getDeviceName(),mApp.mReaderState.getDeviceBaudRate())) {
                if (mReader.IsConnection()) {
                    // The 2-byte instalment field sits at offset 192 and the 12-byte amount right
                    // after it at 194; these offsets must match the request layout.
                    System.arraycopy(mSendTelegram, 192, mInstalment, 0, 2);					                            //할부
                    System.arraycopy(mSendTelegram, 194, mTotalAmt, 0, 12);
                    if(ReaderInit(true)){
                        mApp.soundPlay.PlaySound(6);
                        UIChange(mTvDeviceStatus, getString(R.string.connect_complete));
                    }else{
                        // The reader gets exactly one retry after its buffer is reset; a second
                        // failure ends the payment with 2002.
                        mReader.resetBuff();
                        if(ReaderInit(true)) {
                            mApp.soundPlay.PlaySound(6);
                            UIChange(mTvDeviceStatus, getString(R.string.connect_complete));
                        }else{
                            mApp.soundPlay.PlaySound(7);
                            mRes = 2002;
                            return mRes;
                        }
                    }
                    // When automatic integrity checking is off, both the K and S checks must pass,
                    // in that order, before card data is read.
                    if(!mDBHelper.getAutoReaderIntegrity()) {
                        //자동 무결성 점검이 아닌 경우 직접 점검
                        UIChange(mTvStatusMsg, getString(R.string.Integrity_check));
                        if(!ReaderIntegrity("K")) {
                            mRes = 2003;
                            return mRes;
                        }else{
                            if(!ReaderIntegrity("S")) {
                                mRes = 2003;
                                return mRes;
                            }
                        }
                    }
                    // A failed status request only changes the on-screen messages; the payment
                    // still goes on to read the card.
                    if(!ReaderReqCardStatus()){
                        UIChange(mTvWaitMsg, getString(R.string.payment_process_wait_txt));
                        UIChange(mTvStatusMsg, getString(R.string.payment_process_status_txt));
                    }
                    int nResult = ReaderGetCardData();
                    if (nResult != GarveLiaCode.ERROR_SUCCESS) return nResult;
                    if (mRes != 1000) {
                        makeCashCardTelex(mReqTelLen);
                        telextStart();
                        if(mTransactionData != null){
                            if (mTransactionData.status[0] == 'O') {
                                if (Arrays.equals(mTransactionData.transferCode, "0450".getBytes()) ||
                                        Arrays.equals(mTransactionData.transferCode, "0470".getBytes()))
                                    mRes = 3002;
                                else mRes = GarveLiaCode.ERROR_SUCCESS;
                            }else if(mRes != 3001 && mRes != 3099) {
                                mRes = Integer.parseInt(new String(mTransactionData.standardCode));
                            }
                        }
                    }
                    // The reader is re-initialised after every transaction that reached this
                    // point, whatever its outcome.
                    ReaderInit(true);
                }
            } else {
                mRes = 2001;
            }
            return mRes;
        }

        public int ReaderGetCardData() {
            Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "ReaderGetCardData");
            int nResult   = GarveLiaCode.ERROR_SUCCESS;
            int errorCode = 0;
            if(mReader == null) return 2004;
            else{
                if(!mReader.IsConnection()){
                    nResult = 2001;
                }else{
                    // The loop repeats only while the reader returns a fallback error. Each later
                    // pass sends an FB request carrying the last error code as two digits, so code
                    // 5 is sent as "05".
                    while (true){
                        mWait.setTranFlag(5);               //리더기 거래 실행
                        if(mFallBackFlag) {
                            if(!mApp.isFallbackProcess()){
                                nResult = 2005;
                                break;
                            }
                            String msgNo = String.format("%02d",errorCode);
                            mReader.SendDataDevice(mReader.ReaderCardData("FB",msgNo.getBytes(),mApp.getReaderTimeOut().getBytes()));
                        }
                        // The timeout setting is in seconds, so "30" means a 30000 ms wait.
                        mRes = mWait.execute(Integer.parseInt(mApp.getReaderTimeOut())*1000);
                        if (mRes == GarveLiaCode.ERROR_SUCCESS) {
                            // 8바이트 응답은 리더기 오류 응답
                            if ((mResBuffLen = mWait.getResData(mResBuffer)) == 8 ) {
                                errorCode = ErrorData.getErrorCode(mResBuffer);
                                if (ErrorData.checkFallback(errorCode)) {
                                    Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "Fallback 거래 진행 함");
                                    mFallBackFlag = true;
                                    mApp.soundPlay.PlaySound(4);
                                    UIChange(mTvStatusMsg, getString(R.string.fallback_msg));
                                } else {
                                    String err = ErrorData.ResponseError(errorCode, mContext);
                                    Utils.LogWrapper.writeLog(mContext,"PaymentIntentActivity",String.format("ErrorCode : %d ",errorCode) + err);
                                    mFallBackFlag = false;
                                    //거래 정보 확인
                                    if(ErrorData.checkFallbackTransaction(errorCode)){
                                        nResult = 2099;
                                    }else {
                                        nResult = 2017;
                                    }
                                    break;
                                }
                            } else {
                                break;
                            }
                        } else {
                            nResult = mRes;
                            break;
                        }
                    }
                    if (nResult == GarveLiaCode.ERROR_SUCCESS) {
                        // The card data is copied out first and the shared buffer is wiped
                        // afterwards, so the plain response does not stay in memory.
                        mEncryptedCardData.setData(mResBuffer, mResBuffLen);
                        Utils.clearMemory(mResBuffer, mResBuffLen);
                        mResBuffLen = 0;
                    }
                }
            }
            return nResult;
        }

        /**
         * 카드리더기 상태 Request
         */
        public boolean ReaderReqCardStatus(){
            Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "ReaderReqCardStatus");
            int nResult = GarveLiaCode.ERROR_SUCCESS;
            if(mReader == null) return false;
            else if(!mReader.IsConnection()) return false;
            else {
                mWait.setTranFlag(4);
                mReader.SendDataDevice(mReader.requestCardStatus());
                mRes = mWait.execute(1500);
                if (mRes == GarveLiaCode.ERROR_SUCCESS) {
                    mResBuffLen = mWait.getResData(mResBuffer);
                    // The status reply is not parsed; only the fact that it arrived counts.
                    Utils.clearMemory(mResBuffer, mResBuffLen);
                    mResBuffLen = 0;
                    nResult = GarveLiaCode.ERROR_SUCCESS;
                } else {
                    nResult = mRes;
                }
                if (nResult == GarveLiaCode.ERROR_SUCCESS) {
                    return true;
                } else {
                    return false;
                }
            }
        }

        /**
         * 카드리더기 상태 정보 요청 후 멤버 변수에 넣어 놓는다.
         */
        public boolean ReaderInit(boolean DisplayFlag){
            int nResult = GarveLiaCode.ERROR_SUCCESS;
            if(mReader == null) return false;
            else{
                if(!mReader.IsConnection()) return false;
                else{
                    mWait.setTranFlag(1);
                    mReader.SendDataDevice(mReader.requestReaderState("3"));
                    // With DisplayFlag false, the request is sent without waiting for a reply and
                    // the method returns true.
                    if(DisplayFlag) {
                        nResult = mWait.execute(3000);
                        if(nResult == GarveLiaCode.ERROR_SUCCESS){
                            mResBuffLen = mWait.getResData(mResBuffer);
                            mApp.mReaderDeviceData.SetData(mResBuffer);
                            Utils.clearMemory(mResBuffer, mResBuffLen);
                            mResBuffLen = 0;
                            nResult = GarveLiaCode.ERROR_SUCCESS;
                        } else{
                            Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "Reader Init TimeOut!");
                            // KSR-04 모델은 응답이 없으면 리더기를 끈다.
                            String ID = mApp.getReaderModelNo().substring(6, 12);
                            if (ID.equals("KSR-04")) {
                                mReader.SendDataDevice(mReader.ReaderOFF("00"));
                            }
                            return false;
                        }
                    }
                }
            }
            return true;
        }

        /**
         * 리더기 무결성 점검 요청
         */
        public boolean ReaderIntegrity(String Type) {
            if(mReader == null) return false;
            else{
                if(!mReader.IsConnection()) return false;
                else{
                    mWait.setTranFlag(3);
                    mReader.SendDataDevice(mReader.requestReaderIntegrity(mApp.getReaderModelNo(),Type));
                    mRes = mWait.execute(3000);
                    if (mRes == GarveLiaCode.ERROR_SUCCESS) {
                        mResBuffLen = mWait.getResData(mResBuffer);
                        int errorCode = ErrorData.getErrorCode(mResBuffer);
                        // The check result is stored before it is evaluated, so failures are
                        // recorded too.
                        dbIntegrityCheckInsert(errorCode, Type);
                        /*무결성 오류 발생시 어플리케이션을 종료합니다. */
                        if(errorCode != 0x00){
                            // The dialog is shown and the app is finished only if the activity is
                            // not already finishing. Even then this method returns true, and the
                            // failure is signalled only through mRes being set to 2003.
                            if(!isFinishing()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                builder.setTitle("KSCAT-A").setMessage("무결성 점검 실패로 앱이 종료됩니다.").setCancelable(false).setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                                mRes = 2003;
                                finishApp();
                            }
                        }
                        Utils.clearMemory(mResBuffer, mResBuffLen);
                        mResBuffLen = 0;
                    } else {
                        Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "Reader integrity(K) TimeOut!");
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * CUP 결제
     */
    /**
     * Runs the whole card payment on a worker thread: connect, init, key exchange, integrity, card
     * read, PIN, signature, host request. The first failing step returns its code in mRes.
     */
    private class CupThread implements Runnable {

        byte[] mResBuffer = new byte[4096];
        int mResBuffLen   = 0;

        @Override
        public void run() {
            if(mPosNegativeCancel == -1) mPINData = getPinData(2, 0, getString(R.string.busenissnum_msg));
            // The plain CUP path runs only when the device is neither motor nor lock type, and
            // only if mRes already holds success.
            if(!mApp.mMotorType && !mApp.mLockType){
                if(mRes == GarveLiaCode.ERROR_SUCCESS) mRes = CUP_Payment();
            }else mRes = CUP_PaymentLockAndMotor();
            UIChange(mTvStatusMsg, getString(R.string.transaction_info_processing));
            // An approval also needs transaction data with status 'O'; a success code alone is not
            // enough.
            if(mRes == GarveLiaCode.ERROR_SUCCESS && mTransactionData != null && mTransactionData.status[0] == 'O'){
                approvalOK();
            }else{
                approvalFailed();
            }
        }

        public synchronized int CUP_PaymentLockAndMotor() {
            boolean is_Connect;
            UIChange(mTvStatusMsg, getString(R.string.connect_device));
            is_Connect = mReader.ConnectDevice(mApp.mReaderState.getDevicePath(), mApp.mReaderState.getDeviceName(), mApp.mReaderState.getDeviceBaudRate());
            if (!is_Connect) {
                mRes = 2001;
                return mRes;
            }
                if (mReader.IsConnection()) {

                    // These copies need mSendTelegram to be at least 206 bytes long and
                    // mInstalment and mTotalAmt to be at least 2 and 12 bytes long.
                    System.arraycopy(mSendTelegram, 192, mInstalment, 0, 2);
                    System.arraycopy(mSendTelegram, 194, mTotalAmt, 0, 12);
                    String lockStatus = ReaderReqLockStatus();

                    // "INS" is read from bytes 9–11 of the lock-status reply. With that status
                    // only the TITENG data reset is sent; any other answer, including null or
                    // empty, goes through a full ReaderInit, which is tried once more after
                    // clearing the buffer.
                    if (lockStatus != null && lockStatus.equals("INS")) {
                        ReaderDataInitTITENG();
                        UIChange(mTvDeviceStatus, getString(R.string.connect_complete));
                    } else {
                        boolean res = ReaderInit(true, mReaderInitCnt);
                        if (res) {
                            UIChange(mTvDeviceStatus, getString(R.string.connect_complete));
                        } else {
                            mReader.resetBuff();
                            res = ReaderInit(true, mReaderInitCnt);
                            if (!res) {
                                mApp.soundPlay.PlaySound(7);
                                mRes = 2002;
                                return mRes;
                            } else {
                                UIChange(mTvDeviceStatus, getString(R.string.connect_complete));
                            }
                        }
                    }
                    {
                        UIChange(mTvStatusMsg, getString(R.string.cup_pay_sharekey));
                        int shareKeyRes = ReaderShareKey(mApp.getReaderModelNo());

                        // On a failed key share the result is fixed at 2014 before ReaderInit
                        // runs, so any mRes written by ReaderInit is not returned.
                        if (shareKeyRes != GarveLiaCode.ERROR_SUCCESS) {
                            mRes = 2014;
                            mReader.CloseDevice();
                            // ConnectDevice is called inside the log message, so writing this log
                            // reopens the device right after CloseDevice, before the following
                            // ReaderInit.
                            Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "Reader Model : " + mApp.getReaderModelNo() + ", Reader Connect : " + mReader.ConnectDevice(mApp.mReaderState.getDevicePath(), mApp.mReaderState.getDeviceName(), mApp.mReaderState.getDeviceBaudRate()));
                            ReaderInit(false, mReaderInitCnt);
                            return mRes;
                        }

                        mReader.CloseDevice();
                        Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "Reader Model : " + mApp.getReaderModelNo() + ", Reader Connect : " + mReader.ConnectDevice(mApp.mReaderState.getDevicePath(), mApp.mReaderState.getDeviceName(), mApp.mReaderState.getDeviceBaudRate()));

                        /** DB를 통한 내부 변조 여부 점검 **/
                        boolean autoReaderIntegrityFlag = mDBHelper.getAutoReaderIntegrity();

                        // Both the "K" and "S" checks must pass and each is skipped as a whole
                        // when the DB flag is set; either failure returns 2003 without resetting
                        // the reader.
                        if(!autoReaderIntegrityFlag) {
                            UIChange(mTvStatusMsg, getString(R.string.Integrity_check));
                            boolean is_Integrity_Ok = ReaderIntegrity("K");
                            if (!is_Integrity_Ok) {
                                mRes = 2003;
                                return mRes;
                            }

                            is_Integrity_Ok = ReaderIntegrity("S");
                            if (!is_Integrity_Ok) {
                                mRes = 2003;
                                return mRes;
                            }
                        }

                        // When card status succeeds and no card is inserted, the MS lock-in
                        // request is only sent here; its reply is collected by the wait in
                        // ReaderGetCardDataTITENG.
                        boolean blSuccess = ReaderReqCardStatus();
                        if(!blSuccess) {
                            UIChange(mTvWaitMsg, getString(R.string.payment_process_wait_txt));
                            UIChange(mTvStatusMsg, getString(R.string.payment_process_status_txt));

                        } else {
                            if (!mInsertFlag)
                                ReaderRequestSamsungPayTITENG();
                        }
                        mRes = ReaderGetCardDataTITENG();
                        if (mRes != GarveLiaCode.ERROR_SUCCESS) {
                            // Keep the card read result; ReaderInit may overwrite mRes
                            int nRes = mRes;
                            ReaderInit(false, mReaderInitCnt);
                            return nRes;
                        }

                        // ReqEncPinData reports its result through mRes
                        ReqEncPinData();
                        if (mRes != GarveLiaCode.ERROR_SUCCESS) {
                            mReader.CloseDevice();
                            Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "Reader Model : " + mApp.getReaderModelNo() + ", Reader Connect : " + mReader.ConnectDevice(mApp.mReaderState.getDevicePath(), mApp.mReaderState.getDeviceName(), mApp.mReaderState.getDeviceBaudRate()));
                            ReaderInit(false, mReaderInitCnt);
                            return mRes;
                        }
                        // mInstalment holds bytes 192–193 and mTotalAmt bytes 194–205 of the
                        // request telegram, copied above; padding is trimmed, but any other
                        // non-digit makes parseInt throw. Twelve digits can also go past the int
                        // range.
                        int numberOfInstallments = Integer.parseInt(new String(mInstalment).trim());
                        int totalAmt = Integer.parseInt(new String(mTotalAmt).trim());
                        byte[] signData = getSignData(totalAmt, numberOfInstallments);

                        mReader.CloseDevice();
                        Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "Reader Model : " + mApp.getReaderModelNo() + ", Reader Connect : " + mReader.ConnectDevice(mApp.mReaderState.getDevicePath(), mApp.mReaderState.getDeviceName(), mApp.mReaderState.getDeviceBaudRate()));

                        // A value of 1000 in mRes skips the telex exchange, so the result is just
                        // that value after the reader is reset.
                        if(mRes != 1000){
                            makeTelex(signData, mReqTelLen);
                            telextStart();

                            if (mRes == GarveLiaCode.ERROR_SUCCESS && Arrays.equals(mEncryptedCardData.cardType, "IC".getBytes())) {
                                UIChange(mTvStatusMsg, getString(R.string.transaction_comp));
                                byte status = mTransactionData.status[0];
                            }

                            // Status 'O' means approved, but transfer codes 0450 and 0470 are
                            // still reported as 3002; any other status returns the numeric
                            // standardCode, which must be all digits.
                            if(mTransactionData != null)
                                if (mTransactionData.status[0] == (byte) 'O') {
                                    if (Arrays.equals(mTransactionData.transferCode, "0450".getBytes()) ||
                                            Arrays.equals(mTransactionData.transferCode, "0470".getBytes())) {
                                        mRes = 3002;
                                    } else {
                                        mRes = GarveLiaCode.ERROR_SUCCESS;
                                    }
                                } else {
                                    mRes = Integer.parseInt(new String(mTransactionData.standardCode));
                                }
                        }
                        ReaderInit(false, mReaderInitCnt);
                        return mRes;
                    }
                }

            return mRes;
        }

        public int ReaderGetCardDataTITENG() {
            Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "ReaderGetCardDataTITENG");
            if (mReader == null)
                return 2004;

            if (!mReader.IsConnection())
                return 2001;

            int errCode = 0;
            int res = GarveLiaCode.ERROR_SUCCESS;
            while(true) {
                mWait.setTranFlag(5);
                if (mFallBackFlag) {
                    mReader.SendDataDevice(mReader.ReaderCardData("FB", Utils.shortToByte((short) errCode), mApp.getReaderTimeOut().getBytes()));
                }
                // mApp.getReaderTimeOut() is read as whole seconds: a setting of "30" waits 30000
                // ms, and the same string is sent to the reader as ASCII bytes, so it must hold a
                // plain integer or parseInt throws.
                mRes = mWait.execute(Integer.parseInt(mApp.getReaderTimeOut()) * 1000);

                if (mRes != GarveLiaCode.ERROR_SUCCESS) {
                    return mRes;
                }
                mResBuffLen = mWait.getResData(mResBuffer);
                // An 8-byte reply is an error frame rather than card data; only longer replies are
                // parsed as an encrypted card record.
                if (mResBuffLen == 0x08) {
                    // errCode keeps the last error so the next loop pass can send it to the reader
                    // in the "FB" request as a two-byte value.
                    if (ErrorData.checkFallback(errCode = ErrorData.getErrorCode(mResBuffer))) {
                        //폴백 실행처리
                        Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "Fallback 거래 진행 함");
                        // Once set, every later pass of this loop sends the fallback request
                        // before waiting; the flag is cleared only when a non-fallback error ends
                        // the read.
                        mFallBackFlag = true;
                        UIChange(mTvStatusMsg, getString(R.string.fallback_msg));
                        Utils.clearMemory(mResBuffer, mResBuffLen);
                        // The unlock uses flag 9 while the following wait uses flag 4, so the flag
                        // has to be restored before mWait.execute(0) or the wait would run in the
                        // unlock's mode.
                        mWait.setTranFlag(9);
                        boolean is_Success = ReaderReqUnLock();
                        mWait.setTranFlag(4);
                        mRes = mWait.execute(0);
                        if (mRes != GarveLiaCode.ERROR_SUCCESS) {
                            return mRes;
                        }
                    } else {
                        mFallBackFlag = false;
                        String errorMsg = ErrorData.ResponseError(errCode, mContext);
                        String errCodeMsg = String.format("ErrorCode : %d ", errCode);
                        Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", errCodeMsg + errorMsg);
                        if(ErrorData.checkFallbackTransaction(errCode))
                        {
                            // 2099 marks an error that only a fallback transaction can resolve,
                            // while 2017 is a plain read failure; callers tell the two apart by
                            // this code.
                            res = 2099;
                        }
                        else
                            res = 2017;
                        return res;
                    }

                } else {
                    // The card data is copied out before the shared buffer is cleared, because the
                    // buffer is reused by every reader call in this class.
                    mEncryptedCardData.setData(mResBuffer, mResBuffLen);
                    Utils.clearMemory(mResBuffer, mResBuffLen);
                    mResBuffLen = 0;
                    // An IC card swiped as MS is rejected and the read is repeated
                    if (Arrays.equals(mEncryptedCardData.cardType, "MS".getBytes())&&
                            (Arrays.equals(mEncryptedCardData.serviceCode, "2".getBytes()) ||
                                    Arrays.equals(mEncryptedCardData.serviceCode, "6".getBytes()))){
                        Log.e("PaymentIntentActivity", "IC카드 MS리딩");
                        mblC2Flag = false;
                        UIChange(mTvStatusMsg, getString(R.string.ic_only_msg));
                        mEncryptedCardData.clear();
                    } else {
                        return res;
                    }
                }
            }
        }

        public boolean ReaderDataInitTITENG() {
            if (mReader == null)
                return false;

            if (!mReader.IsConnection())
                return false;

            mWait.setTranFlag(9);
            mReader.SendDataDevice(mReader.ReaderTITEngInit());
            mRes = mWait.execute(3000);
            if (mRes != GarveLiaCode.ERROR_SUCCESS) {
                Log.e("PaymentIntentActivity", "ReaderDataInitTITENG TimeOut!");
                return false;
            }
            mResBuffLen = mWait.getResData(mResBuffer);
            Utils.clearMemory(mResBuffer, mResBuffLen);
            mResBuffLen = 0;
            return true;
        }

        public boolean ReaderRequestSamsungPayTITENG() {
            if (mReader == null)
                return false;

            if (!mReader.IsConnection())
                return false;

            mWait.setTranFlag(5);
            byte[] strAmt = new byte[9];
            // This overlaps the instalment and amount fields, starting at 197 and spanning bytes
            // 197–205, and needs at least 206 bytes in mSendTelegram.
            System.arraycopy(mSendTelegram, 197, strAmt, 0, 9);
            mReader.SendDataDevice(mReader.ReaderMSCardDataLockIn(strAmt, mApp.getReaderTimeOut().getBytes()));
            return true;
        }

        /**
         * This returns null only when no reader is present or connected, so callers must check for
         * both null and an empty string.
         */
        public String ReaderReqLockStatus() {
            if (mReader == null)
                return null;

            if (!mReader.IsConnection())
                return null;

            String strStatus = "";

            mWait.setTranFlag(9);
            mReader.SendDataDevice(mReader.ReaderLockStatus());

            mRes = mWait.execute(2000);
            if (mRes == GarveLiaCode.ERROR_SUCCESS) {
                mResBuffLen = mWait.getResData(mResBuffer);
                // The status needs a reply longer than 12 bytes; a shorter or failed reply returns
                // an empty string rather than null.
                if(mResBuffLen > 12){
                    strStatus = new String(mResBuffer, 9, 3);
                }
                Utils.clearMemory(mResBuffer, mResBuffLen);
                mResBuffLen = 0;
            }
            return strStatus;
        }

        public boolean ReaderReqUnLock() {
            if (mReader == null)
                return false;

            if (!mReader.IsConnection())
                return false;

            mWait.setTranFlag(9);
            mReader.SendDataDevice(mReader.ReaderUnLock());
            mRes = mWait.execute(1500);
            if (mRes != GarveLiaCode.ERROR_SUCCESS) {
                return false;
            }

            mResBuffLen = mWait.getResData(mResBuffer);

            Utils.clearMemory(mResBuffer, mResBuffLen);
            mResBuffLen = 0;
            return true;
        }

        /**
         * The method is synchronized, so only one payment sequence per CupThread instance runs at
         * a time. mRes is shared with the helper methods, which overwrite it as they go.
         */
        public synchronized int CUP_Payment() {
            UIChange(mTvStatusMsg, getString(R.string.connect_device));
            // 단말기 open

            if(mReader.ConnectDevice(mApp.mReaderState.getDevicePath(),mApp.mReaderState.getDeviceName(), mApp.mReaderState.getDeviceBaudRate()))
            {
                if(mReader.IsConnection())
                {
                    // 전송전문 할부개월, 거래금액 Parsing
                    System.arraycopy(mSendTelegram, 192, mInstalment, 0, 2); //할부개월
                    // The request telegram keeps the instalment months as 2 bytes at offset 192
                    // and the transaction amount as 12 bytes right after it at offset 194.
                    // mInstalment and mTotalAmt must hold at least 2 and 12 bytes.
                    System.arraycopy(mSendTelegram, 194, mTotalAmt, 0, 12); // 거래금액

                    // 단말기 Init요청
                    if(!ReaderInit(true, mReaderInitCnt))
                    {
                        // 초기화 실패시 버퍼 초기화 후 재시도
                        mReader.resetBuff();
                        if(!ReaderInit(true, mReaderInitCnt))
                        {
                            mApp.soundPlay.PlaySound(7);
                            mRes = 2002;
                            return mRes;
                        }
                        else {
                            UIChange(mTvDeviceStatus, getString(R.string.connect_complete));
                        }
                    }
                    else {
                        mApp.soundPlay.PlaySound(6);
                        UIChange(mTvDeviceStatus, getString(R.string.connect_complete));
                    }

                    // 암복호화 키 교환
                    mRes = ReaderShareKey(mApp.getReaderModelNo());
                    if (mRes != GarveLiaCode.ERROR_SUCCESS) {
                        return mRes;
                    }
                    mReader.CloseDevice();
                    // The reconnect happens inside the log argument. The device is closed just
                    // before, so dropping or editing this log line also drops the reconnect that
                    // the integrity check and card read depend on.
                    Utils.LogWrapper.writeLog(mContext,"PaymentIntentActivity", "Reader Model : " + mApp.getReaderModelNo() + ", Reader Connect : " + mReader.ConnectDevice(mApp.mReaderState.getDevicePath(),mApp.mReaderState.getDeviceName(), mApp.mReaderState.getDeviceBaudRate()));


                    // 무결성 점검
                    if(!mDBHelper.getAutoReaderIntegrity()) {
                        UIChange(mTvStatusMsg, getString(R.string.Integrity_check));

                        // Both checks, "K" first and then "S", must get a reply. Either one
                        // failing or timing out ends the payment with 2003.
                        if (ReaderIntegrity("K")) {
                            if (!ReaderIntegrity("S")) {
                                mRes = 2003;
                                return mRes;
                            }
                        } else {
                            mRes = 2003;
                            return mRes;
                        }
                    }

                    // 단말기 상태 점검
                    if (!ReaderReqCardStatus()) {
                        UIChange(mTvWaitMsg, getString(R.string.payment_process_wait_txt));
                        UIChange(mTvStatusMsg, getString(R.string.payment_process_status_txt));
                    }

                    // 카드 읽기
                    mRes = ReaderGetCardData();
                    if (mRes != GarveLiaCode.ERROR_SUCCESS) {
                        return mRes;
                    }

                    // pin 입력
                    ReqEncPinData();
                    // ReqEncPinData sets mRes itself, so its return value is not needed for this
                    // check.
                    if (mRes != GarveLiaCode.ERROR_SUCCESS) {
                        return mRes;
                    }

                    // 할부개월, 거래금액으로 서명 데이터 요청
                    int instalment = Integer.parseInt(new String(mInstalment).trim());
                    // The ASCII fields are trimmed and parsed as decimal, e.g. "000000015000"
                    // gives 15000 and "03" gives 3. A non-numeric field throws
                    // NumberFormatException here.
                    int totalAmt = Integer.parseInt(new String(mTotalAmt).trim());


                    byte[] signData = getSignData(totalAmt, instalment);

                    mReader.CloseDevice();
                    // As above, the reader is reopened only by the ConnectDevice call in this log
                    // argument. It must stay connected for the final ReaderInit.
                    Utils.LogWrapper.writeLog(mContext,"PaymentIntentActivity","Reader Model : " + mApp.getReaderModelNo() + ", Reader Connect : " + mReader.ConnectDevice(mApp.mReaderState.getDevicePath(),mApp.mReaderState.getDeviceName(), mApp.mReaderState.getDeviceBaudRate()));

                    // The telex is built and sent only while mRes is not 1000. Otherwise the
                    // method skips straight to returning mRes.
                    if(mRes != 1000) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                UIChange(mTvWaitMsg, getString(R.string.telex_start_wait_txt));
                                UIChange(mTvStatusMsg, getString(R.string.telex_start_status_txt));
                                UIChange(mTvDeviceStatus,getString(R.string.telex_start_device_txt));

                                Button button = (Button)findViewById(R.id.paymentCancelBtn);
                                button.setEnabled(false);
                                button.setVisibility(View.INVISIBLE);
                            }
                        });

                        makeTelex(signData,mReqTelLen);

                        // 카드 결제요청
                        telextStart();

                        if (mRes == GarveLiaCode.ERROR_SUCCESS) {
                            if (Arrays.equals(mEncryptedCardData.cardType, "IC".getBytes())) {
                                UIChange(mTvStatusMsg, getString(R.string.transaction_comp));
                                byte firstByte = mTransactionData.status[0];
                            }
                        }

                        if(mTransactionData != null) {
                            if(mTransactionData.status[0] == 'O'){
                                // An approved status 'O' counts as success only if the transfer
                                // code is neither 0450 nor 0470. Those two codes turn the approval
                                // into 3002.
                                if(!(Arrays.equals(mTransactionData.transferCode,"0450".getBytes()) || Arrays.equals(mTransactionData.transferCode,"0470".getBytes()))) {
                                    mRes = GarveLiaCode.ERROR_SUCCESS;
                                }
                                else {
                                    mRes = 3002;
                                }
                            }
                            else if(mRes != 3001 && mRes != 3099){
                                mRes = Integer.parseInt(new String(mTransactionData.standardCode));
                            }
                        }
                        // 단말기 초기화
                        ReaderInit(true, mReaderInitCnt);
                    }
                }
            }
            else{
                // 2001 means the device could not be opened. If it opens but IsConnection is
                // false, the current mRes is returned unchanged.
                mRes = 2001;
            }
            return mRes;
        }

        /// Pin 입력요청
        public byte[] ReqEncPinData() {
            // Pin 입력요청
            mWait.setTranFlag(6);
            Intent intent = new Intent(PaymentIntentActivity.this, SignPadControlActivity.class);
            intent.putExtra("reqSignPadCode", 6);
            // 암호화된 카드번호, 카드번호 길이 전달
            intent.putExtra("encCardData",mEncryptedCardData.encCardNo);
            intent.putExtra("encCardDataLen",mEncryptedCardData.encCardNoLen);
            mSignPadConrolLauncher.launch(intent);
            // 핀번호 대기
            mRes = mWait.execute(0L);

            if (mRes == GarveLiaCode.ERROR_SUCCESS) {
                byte[] get = new byte[4096];
                int getLength = mWait.getResData(get);
                byte[] res = new byte[getLength];
                System.arraycopy(get, 0, res, 0, getLength);

                System.arraycopy(GarveLiaCode.KSD_PAD_WK_KEY_INDEX.getBytes(), 0, mSendTelegram, 254, GarveLiaCode.KSD_PAD_WK_KEY_INDEX.getBytes().length);
                // The pad work-key index is written at offset 254 and the first 16 bytes of the
                // pad result at offset 256. The pad response must be at least 16 bytes long.
                System.arraycopy(res, 0, mSendTelegram, 256, 16);

                return res;
            }
            return null;
        }


        public byte[] getEncPinData(byte[] res){
            byte[] pinData = new byte[16];
            System.arraycopy(res, 8, pinData, 0, 16);
            return pinData;
        }


        // 단말기 카드 정보 획득
        public int ReaderGetCardData() {
            Utils.LogWrapper.writeLog(mContext,"PaymentIntentActivity","ReaderGetCardData");
            if (mReader == null) {
                return 2004;
            }
            if(mReader.IsConnection())
            {
                int errorCode = 0;
                while (true) {
                    mWait.setTranFlag(5);

                    // 카드정보 요청
                    if (mFallBackFlag) {
                        if(!mApp.isFallbackProcess()){
                            return 2005;
                        }
                        // On fallback, the previous reader error code is sent back as two digits,
                        // e.g. 5 becomes "05".
                        String strReqFallback = String.format("%02d", errorCode);
                        mReader.SendDataDevice(mReader.ReaderCardData("FB", strReqFallback.getBytes(), mApp.getReaderTimeOut().getBytes()));
                    }
                    // The reader timeout setting is in seconds, e.g. "30" waits 30000 ms. It must
                    // parse as an integer.
                    mRes = mWait.execute(Integer.parseInt(mApp.getReaderTimeOut()) * 1000L);
                    if (mRes != GarveLiaCode.ERROR_SUCCESS) {
                        break;
                    }
                    mResBuffLen = mWait.getResData(mResBuffer);
                    // An 8-byte response is an error frame and not card data. Fallback codes
                    // restart the loop in fallback mode, and all other codes end the read with
                    // 2099 or 2017.
                    if (mResBuffLen == 8) {
                        int i = ErrorData.getErrorCode(mResBuffer);

                        if (ErrorData.checkFallback(i)) {
                            Utils.LogWrapper.writeLog(mContext,"PaymentIntentActivity","Fallback 거래 진행 함");
                            mFallBackFlag = true;
                            mApp.soundPlay.PlaySound(4);
                            UIChange(mTvStatusMsg, getString(R.string.fallback_msg));
                        } else {
                            String errorMsg = ErrorData.ResponseError(i, mContext);
                            Utils.LogWrapper.writeLog(mContext,"PaymentIntentActivity",String.format("ErrorCode : %d ", i) + errorMsg);
                            mFallBackFlag = false;
                            if(ErrorData.checkFallbackTransaction(i)){
                                return 2099;
                            }
                            else{
                                return 2017;
                            }
                        }
                        // The error code is sent with the next fallback request.
                        errorCode = i;
                    } else {
                        // 카드번호, 유효기간, 서비스코드, 트랙정보 와 카드구분 정보를 보관한다.
                        mEncryptedCardData.setData(mResBuffer, mResBuffLen);
                        // The raw card bytes are wiped as soon as they are copied into
                        // mEncryptedCardData.
                        Utils.clearMemory(mResBuffer, mResBuffLen);
                        mResBuffLen = 0;
                        // IC전용단말기 MS 긁을시
                        if (Arrays.equals(mEncryptedCardData.cardType, "MS".getBytes()) && (Arrays.equals(mEncryptedCardData.serviceCode, "2".getBytes()) || Arrays.equals(mEncryptedCardData.serviceCode, "6".getBytes()))) {

                            Utils.LogWrapper.writeLog(mContext,"PaymentIntentActivity","IC카드 MS리딩");
                            mblC2Flag = false;
                            mApp.soundPlay.PlaySound(5);
                            UIChange(mTvStatusMsg, getString(R.string.ic_only_msg));
                            mEncryptedCardData.clear();
                        } else {
                            break;
                        }
                    }
                }
            }
            else {
                return 2001;
            }
            return mRes;
        }

        /// 단말기 상태 획득
        public boolean ReaderReqCardStatus() {
            Utils.LogWrapper.writeLog(mContext,"PaymentIntentActivity","ReaderReqCardStatus");
            if (mReader == null) {
                return false;
            }
            if(mReader.IsConnection())
            {
                mWait.setTranFlag(4);
                mReader.SendDataDevice(mReader.requestCardStatus());
                mRes = mWait.execute(1500L);
                if (mRes != GarveLiaCode.ERROR_SUCCESS) {
                    return false;
                } else {
                    mResBuffLen = mWait.getResData(mResBuffer);
                    Utils.clearMemory(mResBuffer, mResBuffLen);
                    mResBuffLen = 0;
                }
                return true;
            }
            return false;
        }

        ///단말기 초기화
        public boolean ReaderInit(boolean isNeedAfter, int tryCnt) {
            if (mReader == null) {
                return false;
            }
            if(mReader.IsConnection()) {
                mWait.setTranFlag(1);
                mReader.SendDataDevice(mReader.requestReaderState("3"));
                if (isNeedAfter) {
                    // When isNeedAfter is false, the init request is sent without waiting for a
                    // reply.
                    int res = mWait.execute(3000L);
                    if (res != GarveLiaCode.ERROR_SUCCESS) {
                        if (tryCnt == 0) {
                            Utils.LogWrapper.writeLog(mContext,"PaymentIntentActivity","Reader Init TimeOut!");
                            // The model number must be at least 12 characters, because characters
                            // 6 to 11 are compared with "KSR-04" to decide whether to power the
                            // reader off.
                            if (mApp.getReaderModelNo().substring(6, 12).equals("KSR-04")) {
                                mReader.SendDataDevice(mReader.ReaderOFF("00"));
                            }
                            return false;
                        }
                        // The retry counts tryCnt down to 0. After the recursive call, execution
                        // falls through to return true.
                        ReaderInit(true, tryCnt - 1);
                    } else {
                        mResBuffLen = mWait.getResData(mResBuffer);
                        // The state reply is stored in the shared reader device data before the
                        // buffer is wiped.
                        mApp.mReaderDeviceData.SetData(mResBuffer);
                        Utils.clearMemory(mResBuffer, mResBuffLen);
                        mResBuffLen = 0;
                    }
                }
                return true;
            }
            return false;
        }

        ///리더기 암복호화 키 교환
        public int ReaderShareKey(String model) {
            if (mReader == null) {
                return 2004;
            }
            if(mReader.IsConnection()) {
                mWait.setTranFlag(7);
                mReader.SendDataDevice(mReader.ReaderShareKey(model.getBytes()));
                mRes = mWait.execute(3000L);
                if (mRes == GarveLiaCode.ERROR_SUCCESS) {
                    mResBuffLen = mWait.getResData(mResBuffer);
                    // A reply of 2 bytes or fewer carries no encrypted random key and is reported
                    // as 2014.
                    if(mResBuffLen > 2) {
                        byte[] encRandKey = Utils.getEncRandKey(mResBuffer);
                        // The reader's encrypted random key is passed on to the pad, so reader and
                        // pad share the same key. A pad failure returns 2108.
                        if(PadShareKey(encRandKey)){
                            Utils.LogWrapper.writeLog(mContext,"PaymentIntentActivity","Reader,Pad ShareKey_Success");
                            Utils.clearMemory(mResBuffer, mResBuffLen);
                            mResBuffLen = 0;
                        }
                        else {
                            return 2108;
                        }
                    } else {
                        return 2014;
                    }
                } else {
                    return 2014;
                }
                return GarveLiaCode.ERROR_SUCCESS;
            }
            return 2001;
        }

        // 무결성 검정
        public boolean ReaderIntegrity(String checkFlag) {
            if (mReader == null) {
                return false;
            }
            if(mReader.IsConnection()) {
                mWait.setTranFlag(3);
                mReader.SendDataDevice(mReader.requestReaderIntegrity(mApp.getReaderModelNo(), checkFlag));
                mRes = mWait.execute(3000L);
                if (mRes != GarveLiaCode.ERROR_SUCCESS) {
                    Utils.LogWrapper.writeLog(mContext,"PaymentIntentActivity","Reader integrity(K) TimeOut!");
                    return false;
                }

                try {
                    mResBuffLen = mWait.getResData(mResBuffer);
                    int errorCode = ErrorData.getErrorCode(mResBuffer);
                    // Every integrity result is recorded before it is judged, including failures.
                    dbIntegrityCheckInsert(errorCode, checkFlag);
                    // 무결성 비정상시 앱종료 alert 창 발생
                    if (errorCode != 0 && !isFinishing()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(mContext)
                                        .setTitle("KSCAT-A")
                                        .setMessage("무결성 점검 실패로 앱이 종료됩니다.")
                                        .setCancelable(false)
                                        .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) { }
                                        }).show();

                                mRes = 2003;
                                finishApp();
                            }
                        });
                    }
                    Utils.clearMemory(mResBuffer, mResBuffLen);
                    mResBuffLen = 0;
                    return true;
                } catch (NullPointerException e) {
                    Utils.LogWrapper.writeLog(mContext,"PaymentIntentActivity",Utils.getPrintStackTrace(e));
                    return false;
                }
            }
            return false;
        }

        public boolean Reader2ndGenerate(String cdhdCardInfoFlg) {
            if (mReader == null) {
                return false;
            }
            if(mReader.IsConnection()) {
                mWait.setTranFlag(6);
                // The date is the first 12 characters of transferDate. The amount passed is the 9
                // characters from offset 3 of totalAmt.
                mReader.SendDataDevice(mReader.request2ndGenerate(Utils.byteToString(mTransactionData.transferDate, 0, 12),
                        Utils.byteToString(mTransactionData.totalAmt, 3, 9), cdhdCardInfoFlg,
                        mEncryptedCardData.cardCount, mTransactionData.emvData));
                mRes = mWait.execute(3000L);
                if (mRes == GarveLiaCode.ERROR_SUCCESS) {
                    mResBuffLen = mWait.getResData(mResBuffer);
                    int i = ErrorData.getErrorCode(mResBuffer);
                    Utils.clearMemory(mResBuffer, mResBuffLen);
                    mResBuffLen = 0;
                    // A non-zero reader code after second generation means failure. A timed-out
                    // wait still returns true.
                    if (i != 0) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
    }

    private class KsNFcThread implements Runnable {
        @Override
        public void run() {
            mRes = KsNfcAction();
            if (mRes == GarveLiaCode.KSNFC_SUCCESS) {
                approvalOK();
            } else {
                approvalFailed();
            }
        }

        public synchronized int KsNfcAction() {
            Uri in = Uri.parse("cellfieksnetisp://nfc_pay");
            final Intent intent = new Intent(Intent.ACTION_VIEW, in);
            intent.putExtras(mKsNfcBundle);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setData(in);
            mKsNfcLauncher.launch(intent);
            mWait.setTranFlag(0);
            mRes = mWait.execute(0L);

            // 외부 NFC 결제 앱의 응답 코드를 결과로 사용
            if (mKsNfcResBundle != null) {
                mRes = Integer.parseInt(String.valueOf(mKsNfcResBundle.get("outResponseCode")));
            }

            return mRes;
        }
    }

    private class PaymentThread implements Runnable {
        int mResBuffLen;
        byte[] mResBuffer;

        PaymentThread() {
            mResBuffer = new byte[4096];
            mResBuffLen = 0;
        }

        @Override
        public void run() {
            mFallBackFlag = false;
            mInsertFlag = false;
            mRes = GarveLiaCode.ERROR_SUCCESS;

            if(mPosNegativeCancel == -1) {
                mPINData = getPinData(2, 0, getString(R.string.busenissnum_msg));
            }

            if(mApp.mMotorType || mApp.mLockType) {
                mRes = PaymentLockAndMotor();
            } else {
                if (mRes == GarveLiaCode.ERROR_SUCCESS) {
                    mRes = Payment();
                }
            }

            UIChange(mTvStatusMsg, getString(R.string.transaction_info_processing));

            if ((mRes == GarveLiaCode.ERROR_SUCCESS) && (mTransactionData != null) && (mTransactionData.status[0] == 'O')) {
                approvalOK();
            } else {
                approvalFailed();
            }
        }

        public synchronized int PaymentLockAndMotor() {
            UIChange(mTvStatusMsg, getString(R.string.connect_device));
            if (mReader.ConnectDevice(mApp.mReaderState.getDevicePath(), mApp.mReaderState.getDeviceName(), mApp.mReaderState.getDeviceBaudRate())) {
                if (mReader.IsConnection()) {
                    System.arraycopy(mSendTelegram, 192 , mInstalment  , 0 , 2 );
                    System.arraycopy(mSendTelegram, 194 , mTotalAmt    , 0 , 12);

                    //+lock status
                    String mLockStatus = ReaderReqLockStatus();
                    if(mLockStatus != null && mLockStatus.equals("INS")) {
                        ReaderDataInitTITENG();
                        UIChange(mTvDeviceStatus, getString(R.string.connect_complete));
                    } else {
                        if (ReaderInit(true, mReaderInitCnt)) {
                            UIChange(mTvDeviceStatus, getString(R.string.connect_complete));
                        } else {
                            mReader.resetBuff();
                            if(ReaderInit(true, mReaderInitCnt)) {
                                UIChange(mTvDeviceStatus, getString(R.string.connect_complete));
                            } else {
                                //play beep error
                                mApp.soundPlay.PlaySound(7);
                                mRes = 2002;
                                return mRes;
                            }
                        }
                    }

                    // 초기화 때 Integrity 체크는 Option
                    if (!mDBHelper.getAutoReaderIntegrity()) {
                        UIChange(mTvStatusMsg, getString(R.string.Integrity_check));
                        if (ReaderIntegrity("K") == false) {
                            mRes = 2003;
                            return mRes;
                        }
                        if (ReaderIntegrity("S") == false) {
                            mRes = 2003;
                            return mRes;
                        }
                    }

                    //카드 삽입 확인
                    if (ReaderReqCardStatus() == false) {
                        UIChange(mTvWaitMsg, getString(R.string.payment_process_wait_txt));
                        UIChange(mTvStatusMsg, getString(R.string.payment_process_status_txt));
                    } else {
                        if (!mInsertFlag) {
                            // 삼성 Pay
                            ReaderRequestSamsungPayTITENG();
                        }
                    }

                    // MS Read
                    mRes = ReaderGetCardDataTITENG();
                    if (mRes != GarveLiaCode.ERROR_SUCCESS) {
                        int mErrorCode = mRes;
                        ReaderInit(false, mReaderInitCnt);
                        return mErrorCode;
                    }

                    int installment = Integer.parseInt(new String(mInstalment).trim());
                    int mAmount = Integer.parseInt(new String(mTotalAmt).trim());

                    byte[] signData = getSignData(mAmount, installment);

                    if (mRes != 1000) {
                        // 전문 생성
                        makeTelex(signData, mReqTelLen);
                        // 전문 송수신
                        telextStart();

                        if (mRes == GarveLiaCode.ERROR_SUCCESS) {
                            if (Arrays.equals(mEncryptedCardData.cardType, "IC".getBytes())) {
                                UIChange(mTvStatusMsg, getString(R.string.transaction_comp));

                                byte mtcStatusCode;
                                mtcStatusCode = mTransactionData.status[0];

                            }
                        }
                        //카드 삽입 체크
                        if (mTransactionData != null) {
                            if (mTransactionData.status[0] == 'O') {
                                if (Arrays.equals(mTransactionData.transferCode, "0450".getBytes()) || Arrays.equals(mTransactionData.transferCode, "0470".getBytes())) {
                                    mRes = 3002;
                                } else {
                                    mRes = GarveLiaCode.ERROR_SUCCESS;
                                }
                            } else {
                                mRes = Integer.parseInt(new String(mTransactionData.standardCode));
                            }
                        }
                    }
                    ReaderInit(false, mReaderInitCnt);
                }
            } else {
                mRes = 2001;
            }
            return mRes;
        }

        public int ReaderGetCardDataTITENG() {
            Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "ReaderGetCardDataTITENG");
            byte[] data = null;

            int mErrorCode = 0;

            if(mReader == null) {
                return 2004;
            }

            if(mReader.IsConnection() == false) {
                return 2001;
            }

            for(;;) {
                mWait.setTranFlag(5);
                if(mFallBackFlag) {
                    data = mReader.ReaderCardData("FB", Utils.shortToByte((short)mErrorCode), mApp.getReaderTimeOut().getBytes());
                    mReader.SendDataDevice(data);
                }

                mRes = mWait.execute(Integer.parseInt(mApp.getReaderTimeOut()) * 1000);
                if(mRes != GarveLiaCode.ERROR_SUCCESS)
                    return mRes;

                mResBuffLen = mWait.getResData(mResBuffer);
                if(mResBuffLen == 8) {
                    mErrorCode = ErrorData.getErrorCode(mResBuffer);
                    if(ErrorData.checkFallback(mErrorCode)) {
                        Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "Fallback 거래 진행 함");
                        mFallBackFlag = true;
                        // Fallback 메시지 출력
                        UIChange(mTvStatusMsg, getString(R.string.fallback_msg_titeng));

                        Utils.clearMemory(mResBuffer, mResBuffLen);

                        // Card UnLock 수신하도록
                        mWait.setTranFlag(9);
                        ReaderReqUnLock();
                        mWait.setTranFlag(4);
                        mRes = mWait.execute(0L);
                        if(mRes != GarveLiaCode.ERROR_SUCCESS)
                            return mRes;
                    } else {
                        String errMsg = ErrorData.ResponseError(mErrorCode, mContext);
                        // 오류 발생시 에러 코드와 메시지를 로그에 기록함
                        Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", String.format("ErrorCode : %d ", mErrorCode) + errMsg);
                        mFallBackFlag = false;
                        if (ErrorData.checkFallbackTransaction(mErrorCode)) {
                            mRes = 2099;
                        } else {
                            mRes = 2017;
                        }

                        return mRes;
                    }
                } else {
                    // 데이터 복호화 및 암호화
                    mEncryptedCardData.setData(mResBuffer, mResBuffLen);

                    Utils.clearMemory(mResBuffer, mResBuffLen);
                    mResBuffLen = 0;

                    // IC카드 MS 리딩 방어코드
                    if (Arrays.equals(mEncryptedCardData.cardType, "MS".getBytes())) {
                        if(Arrays.equals(mEncryptedCardData.serviceCode, "2".getBytes()) || Arrays.equals(mEncryptedCardData.serviceCode, "6".getBytes())) {
                            Log.e("PaymentIntentActivity", "IC카드 MS리딩" );
                            mblC2Flag = false;
                            UIChange(mTvStatusMsg, getString(R.string.ic_only_msg));
                            mEncryptedCardData.clear();
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }

            return mRes;
        }

        public boolean ReaderDataInitTITENG() {
            if(mReader == null) {
                return false;
            }

            if(mReader.IsConnection() == false) {
                return false;
            }

            mWait.setTranFlag(9);
            mReader.SendDataDevice(mReader.ReaderTITEngInit());

            mRes = mWait.execute(3000L);
            if (mRes != GarveLiaCode.ERROR_SUCCESS) {
                Log.e("PaymentIntentActivity", "ReaderDataInitTITENG TimeOut!");
                return false;
            }
            mResBuffLen = mWait.getResData(mResBuffer);
            Utils.clearMemory(mResBuffer, mResBuffLen);
            mResBuffLen = 0;
            return true;
        }

        public boolean ReaderRequestSamsungPayTITENG() {
            if(mReader == null) {
                return false;
            }

            if(mReader.IsConnection() == false) {
                return false;
            }

            mWait.setTranFlag(5);

            byte[] strAmt = new byte[9];
            System.arraycopy(mSendTelegram, 197 , strAmt , 0 , 9 );

            mReader.SendDataDevice(mReader.ReaderMSCardDataLockIn(strAmt, mApp.getReaderTimeOut().getBytes()));
            return true;
        }

        public String ReaderReqLockStatus() {
            if(mReader == null) {
                return null;
            }

            if(mReader.IsConnection() == false) {
                return null;
            }

            mWait.setTranFlag(9);
            mReader.SendDataDevice(mReader.ReaderLockStatus());

            mRes = mWait.execute(2000L);
            String mLockStatus = "";
            if (mRes == GarveLiaCode.ERROR_SUCCESS) {
                mResBuffLen = mWait.getResData(mResBuffer);

                if(mResBuffLen > 12) {
                    mLockStatus = new String(mResBuffer , 9 , 3);
                }

                Utils.clearMemory(mResBuffer, mResBuffLen);
                mResBuffLen = 0;
            }

            return mLockStatus;
        }

        public boolean ReaderReqUnLock() {
            if(mReader == null) {
                return false;
            }

            if(mReader.IsConnection() == false) {
                return false;
            }

            mWait.setTranFlag(9);

            mReader.SendDataDevice(mReader.ReaderUnLock());
            mRes = mWait.execute(1500L);
            if(mRes != GarveLiaCode.ERROR_SUCCESS)
                return false;

            mResBuffLen = mWait.getResData(mResBuffer);
            Utils.clearMemory(mResBuffer, mResBuffLen);
            mResBuffLen = 0;
            return true;
        }

		public synchronized int Payment(){

			UIChange(mTvStatusMsg, getString(R.string.connect_device));
			// Reader init, integrity check and card read run only after the device connects; a
			// failed connect skips all of them and returns 2001.
			if(mReader.ConnectDevice(mApp.mReaderState.getDevicePath(), mApp.mReaderState.getDeviceName(), mApp.mReaderState.getDeviceBaudRate())){
				if(mReader.IsConnection()){

					// Installment months are taken from two bytes at offset 192 of the request
					// telegram and the total amount from twelve bytes at offset 194, so both
					// offsets must stay in step with the telegram layout.
					System.arraycopy(mSendTelegram, 192, mInstalment, 0, 2);
					System.arraycopy(mSendTelegram, 194, mTotalAmt, 0, 12);
					if(ReaderInit(true, mReaderInitCnt)) {			//Reader Init
						mApp.soundPlay.PlaySound(6);
						UIChange(mTvDeviceStatus, getString(R.string.connect_complete));
					}
					else{
						// A failed reader init gets exactly one more attempt after the reader
						// buffer is reset; a second failure plays the failure sound and returns
						// 2002.
						mReader.resetBuff();
						if(ReaderInit(true, mReaderInitCnt)) {			//Reader Init
							mApp.soundPlay.PlaySound(6);
							UIChange(mTvDeviceStatus, getString(R.string.connect_complete));
						}
						else{
							mApp.soundPlay.PlaySound(7);
							mRes = 2002;
							return mRes;
						}
					}
					// The integrity check runs only when automatic integrity is off, with type "K"
					// first and then "S"; "S" is never sent if "K" fails, and either failure
					// returns 2003.
					if (!mDBHelper.getAutoReaderIntegrity()) {
						// 무결성 키 점검
						UIChange(mTvStatusMsg, getString(R.string.Integrity_check));
						if (!ReaderIntegrity("K")) {
							mRes = 2003;
							return mRes;
						} else {
							if (!ReaderIntegrity("S")) {
								mRes = 2003;
								return mRes;
							}
						}
					}

					// 결제대기 상태
					if(!(ReaderReqCardStatus())){
						UIChange(mTvWaitMsg, getString(R.string.payment_process_wait_txt));
						UIChange(mTvStatusMsg, getString(R.string.payment_process_status_txt));
					}
					//카드 데이터 읽기
					mRes = ReaderGetCardData();
					if (mRes != GarveLiaCode.ERROR_SUCCESS) {
						return mRes;
					}

					// Both fields are ASCII digits padded with spaces, so they are trimmed before
					// parsing; a blank or non-numeric field throws NumberFormatException here.
					int instalment = Integer.parseInt(new String(mInstalment).trim());	// 할부 개월
					int totalAmt = Integer.parseInt(new String(mTotalAmt).trim());		// 결제 금액
					byte[] signData = getSignData(totalAmt, instalment);				//SIGN DATA 추출
					// A result code of 1000 skips building and sending the telegram, so Payment
					// returns 1000 without a closing reader init.
					if(mRes != 1000){
						makeTelex(signData,mReqTelLen);				//거래 데이터 생성

						telextStart();								//텔렉스 전송

						if(mRes == GarveLiaCode.ERROR_SUCCESS
								&& Arrays.equals(mEncryptedCardData.cardType, "IC".getBytes())){
							UIChange(mTvStatusMsg, getString(R.string.transaction_comp));
							byte status = mTransactionData.status[0];
						}

                        //망상취소
                        if(mTransactionData != null){
                            // A status byte of 'O' with transfer code "0450" or "0470" maps to
                            // 3002; with 'O' and any other transfer code it counts as success.
                            if(mTransactionData.status[0] == 'O'){
                                if(Arrays.equals(mTransactionData.transferCode, "0450".getBytes()) ||
                                        Arrays.equals(mTransactionData.transferCode, "0470".getBytes())){
                                    mRes = 3002;
                                }else{
                                    mRes = GarveLiaCode.ERROR_SUCCESS;
                                }
                            }else{
                                // Codes 3001 and 3099 are kept as they are; any other result is
                                // replaced by the numeric standard code from the response, which
                                // must therefore be all digits.
                                if(	mRes != 3001 && mRes != 3099){
                                    mRes = Integer.parseInt(new String(mTransactionData.standardCode));
                                }
                            }
                        }
                        // The reader is sent a state request again after the transaction so it
                        // returns to idle before the next payment.
                        ReaderInit(true, mReaderInitCnt);
                    }
                }
            }else{
                // Only a USB-type connection ("U") tries to reconnect on failure, and the result
                // is still 2001 either way.
                if(mApp.mReaderState.getConnType().equals("U")){
                    reConnection();
                }

                mRes = 2001;
            }
            return mRes;
        }

        /**
         * The loop repeats until a card is read that is not an IC card swiped as MS, or until an
         * error or timeout returns first.
         */
        public int ReaderGetCardData(){	// 중요정보가 포함된 데이터 해독
            Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "ReaderGetCardData");
            if(mReader == null) return 2004;
            if(!mReader.IsConnection()) return 2001;

            int fallbackCardResCode = 0;
            int errorCode;

            while(true) {
                mWait.setTranFlag(5);
                // Only fallback rounds send a card-data request from here; the first round just
                // waits on the device with no request sent.
                if(mFallBackFlag){
                    if(!mApp.isFallbackProcess()){
                        return 2005;
                    }

                    String fallbackCardReqCode = "FB";
                    // The last reader error code goes into the next fallback request as two
                    // zero-padded digits, for example 7 becomes "07"; the first request sends
                    // "00".
                    String strfallbackCardResCode = String.format("%02d", fallbackCardResCode);
                    mReader.SendDataDevice(mReader.ReaderCardData(fallbackCardReqCode, strfallbackCardResCode.getBytes(), mApp.getReaderTimeOut().getBytes()));	//카드 데이터 요청
                }

                // The reader timeout setting is in seconds, so "30" gives a 30000 ms wait.
                mRes = mWait.execute(Integer.parseInt(mApp.getReaderTimeOut())*1000L);
                if(mRes != GarveLiaCode.ERROR_SUCCESS) return mRes;

                mResBuffLen = mWait.getResData(mResBuffer);
                // An eight-byte response is an error frame rather than card data.
                if(mResBuffLen == 8){
                    errorCode = ErrorData.getErrorCode(mResBuffer);
                    // 다음 Fallback 요청에 오류 코드를 실어 보냄
                    fallbackCardResCode = errorCode;

                    if(ErrorData.checkFallback(errorCode)){
                        Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "Fallback 거래 진행 함");
                        mFallBackFlag = true;
                        mApp.soundPlay.PlaySound(4);
                        UIChange(mTvStatusMsg, getString(R.string.fallback_msg));
                    }else{
                        final String str = ErrorData.ResponseError(errorCode, mContext);
                        Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", String.format("ErrorCode : %d ", errorCode) + str);
                        mFallBackFlag = false;

                        // Non-fallback errors end the read: 2017 when fallback is not allowed for
                        // this code, 2099 otherwise.
                        if(!ErrorData.checkFallbackTransaction(errorCode)){		//Fallback 거래를 진행 할 수 없는 코드
                            return 2017;
                        }
                        else{
                            return 2099;
                        }

                    }
                }
                else{
                    mEncryptedCardData.setData(mResBuffer, mResBuffLen);	// 중요정보 처리
                    // The buffer is wiped as soon as the card data has been copied out, so
                    // sensitive bytes do not stay in mResBuffer.
                    Utils.clearMemory(mResBuffer, mResBuffLen);
                    mResBuffLen = 0;
                    // IC 카드를 MS로 읽은 경우 다시 읽기
                    if(Arrays.equals(mEncryptedCardData.cardType, "MS".getBytes()) &&
                            (Arrays.equals(mEncryptedCardData.serviceCode, "2".getBytes()) ||
                                    Arrays.equals(mEncryptedCardData.serviceCode, "6".getBytes()))){

                        Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "IC카드 MS리딩");
                        mblC2Flag = false;
                        mApp.soundPlay.PlaySound(5);
                        UIChange(mTvStatusMsg, getString(R.string.ic_only_msg));

                        mEncryptedCardData.clear();
                    }else{
                        break;
                    }
                }
            }
            return GarveLiaCode.ERROR_SUCCESS;
        }
        public boolean ReaderReqCardStatus(){
            Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "ReaderReqCardStatus");
            if(mReader == null) return false;
            if(!mReader.IsConnection()) return false;

            mWait.setTranFlag(4);

            mReader.SendDataDevice(mReader.requestCardStatus());		//카드 상태 요청
            // A card status reply has to arrive within 1.5 seconds; its content is discarded and
            // only the fact of a reply counts.
            if(mWait.execute(1500L) == GarveLiaCode.ERROR_SUCCESS){
                mResBuffLen = mWait.getResData(mResBuffer);
                Utils.clearMemory(mResBuffer, mResBuffLen);
                mResBuffLen = 0;
            }else{
                return false;
            }
            return true;
        }
        public boolean ReaderInit(boolean reply, int cntResponse){
            if(mReader == null)	return false;
            if(!mReader.IsConnection()) return false;

            mWait.setTranFlag(1);		//리더기 상태 요청

            String l_DevType = "3";
            mReader.SendDataDevice(mReader.requestReaderState(l_DevType));

            if(reply){
                int result = mWait.execute(3000L);
                if(result != GarveLiaCode.ERROR_SUCCESS) {
                    // cntResponse is the number of retries left; it retries recursively until it
                    // reaches zero and then returns false.
                    if(cntResponse == 0){
                        Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "Reader Init TimeOut!");

                        // Only the KSR-04 model, read from characters 6 to 11 of the model number,
                        // is sent a power-off on a final timeout. A model number shorter than 12
                        // characters throws here.
                        if(mApp.getReaderModelNo().substring(6,12).equals("KSR-04"))
                            mReader.SendDataDevice(mReader.ReaderOFF("00"));
                        return false;
                    }
                    // The result of the retry is ignored, so after any timeout that still has
                    // retries left this method returns true.
                    ReaderInit(true, cntResponse - 1);
                }
                else{
                    mResBuffLen = mWait.getResData(mResBuffer);
                    mApp.mReaderDeviceData.SetData(mResBuffer);
                    Utils.clearMemory(mResBuffer, mResBuffLen);
                    mResBuffLen = 0;
                }
            }
            return true;
        }

        public boolean Reader2ndGenerate(String strReqCode){

            if(mReader == null)	return false;
            if(!mReader.IsConnection()) return false;

            mWait.setTranFlag(6);
            String strRequestDate = Utils.byteToString(mTransactionData.transferDate, 0, 12);
            // The amount is bytes 3 to 11 of totalAmt, nine characters taken from the twelve-byte
            // field.
            String strRequestAmt = Utils.byteToString(mTransactionData.totalAmt, 3, 9);

            mReader.SendDataDevice(mReader.request2ndGenerate(strRequestDate,strRequestAmt, strReqCode, mEncryptedCardData.cardCount, mTransactionData.emvData));		//2nd Generate 요청
            mRes = mWait.execute(3000L);
            if(mRes == GarveLiaCode.ERROR_SUCCESS){
                mResBuffLen = mWait.getResData(mResBuffer);

                int errorCode = ErrorData.getErrorCode(mResBuffer);
                Utils.clearMemory(mResBuffer, mResBuffLen);
                mResBuffLen = 0;

                // A timeout on the 2nd Generate request still returns true; only a reply with a
                // non-zero error code returns false.
                if(errorCode != 0) return false;
            }
            return true;
        }

        public boolean ReaderIntegrity(String intergrityType){
            if(mReader == null)	return false;
            if(!mReader.IsConnection()) return false;
            mWait.setTranFlag(3);

            mReader.SendDataDevice(mReader.requestReaderIntegrity(mApp.getReaderModelNo(), intergrityType));		//무결성 점검 요청
            if(mWait.execute(3000L) != GarveLiaCode.ERROR_SUCCESS) {
                Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "Reader integrity(K) TimeOut!");
                return false;
            }

            try{
                mResBuffLen = mWait.getResData(mResBuffer);
                int integritcode = ErrorData.getErrorCode(mResBuffer);
                // Every integrity result is written to the database before it is judged, including
                // failures.
                dbIntegrityCheckInsert(integritcode, intergrityType);

                if(integritcode != 0){	// Error
                    if (!isFinishing()) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                new AlertDialog.Builder(mContext)
                                        .setTitle("KSCAT-A")
                                        .setMessage("무결성 점검 실패로 앱이 종료됩니다.")
                                        .setCancelable(false)
                                        .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        }).show();
                                // On a failed integrity check mRes and the app shutdown are set on
                                // the UI thread, after this method has already returned true.
                                mRes = 2003;
                                finishApp();
                            }
                        });
                    }
                }
                Utils.clearMemory(mResBuffer, mResBuffLen);
                mResBuffLen = 0;
            }
            catch(NullPointerException e){
                Utils.LogWrapper.writeLog(mContext,"PaymentIntentActivity",Utils.getPrintStackTrace(e));
                return false;
            }
            return true;
        }
    }

    private class PrintThread implements Runnable{
        @Override
        public void run() {
            // A Looper is prepared because Print may need a message queue on this worker thread;
            // Looper.loop() at the end blocks this thread from then on.
            Looper.prepare();
            Print print = new Print(PaymentIntentActivity.this);
            if(print.IsPrinting()){
                UIChange(mTvStatusMsg, getString(R.string.print_msg1));
                int time = 3;
                if(mTradeCode.equals("PR")){
                    print.setPrtMode(1);
                    print.ReceiptPrint(new String(mSendTelegram, 0, mReqTelLen));
                    // Plain-text receipts get an extra wait only when they are 800 bytes or
                    // longer; shorter ones keep the default of three seconds.
                    if(mReqTelLen >= 800 )
                        time = calcPrtWaitTime(mReqTelLen, 400);
                }else if(mTradeCode.equals("PRIMAGE")){
                    print.setPrtMode(2);
                    byte[] sendTelegram = new byte[mReqTelLen];
                    System.arraycopy(mSendTelegram, 0, sendTelegram, 0, mReqTelLen);
                    print.ReceiptPrint(sendTelegram);
                    time = calcPrtWaitTime(mReqTelLen, 300);
                }else if(mTradeCode.equals("PRTXTIMAGE")){
                    print.setPrtMode(3);
                    byte[] sendTelegram = new byte[mReqTelLen];
                    System.arraycopy(mSendTelegram, 0, sendTelegram, 0, mReqTelLen);
                    print.ReceiptPrint(sendTelegram, mReqTelLen,mSignLen);
                    time = calcPrtWaitTime(mReqTelLen, 400);
                }else{
                    time = 0;
                }

                // The extra second gives the printer time to finish the last lines before the
                // activity closes.
                mWait.execute((time + 1) * 1000);

                mRes = GarveLiaCode.ERROR_SUCCESS;
                mResIntent = new Intent();
                mResIntent.putExtra("result", mRes);
                finishApp();
            }else{
                // This check repeats the one just failed, so mRes is always set to 2013 on this
                // path.
                if(!(print.IsPrinting())){
                    mRes = 2013;
                    finishApp();
                }
            }
            Looper.loop();
        }
    }
}
