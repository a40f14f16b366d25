package com.garvelia.kscat_a;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import com.garvelia.kscat_a.common.EncryptedCardData;
import com.garvelia.kscat_a.common.GarveLiaCode;
import com.garvelia.kscat_a.common.StateSetting;
import com.garvelia.kscat_a.common.TelexCommService;
import com.garvelia.kscat_a.common.TransactionData;
import com.garvelia.kscat_a.common.TransactionData_AP;
import com.garvelia.kscat_a.common.TransactionData_CP;
import com.garvelia.kscat_a.common.TransactionData_DW;
import com.garvelia.kscat_a.common.TransactionData_OW;
import com.garvelia.kscat_a.common.Utils;
import com.garvelia.kscat_a.reader.Reader;
import com.garvelia.kscat_a.signpad.Signpad;
import com.garvelia.kscat_a.sqlite.DBHelper;
import java.util.Locale;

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
    boolean mblCommunicationFlag = false;
    boolean mblReqCashCard = false;
    boolean mblCompGetCardData = false;
    boolean mblC2Flag = false;


    int mCheckTelegram;
    int mPosNegativeCancel = 0;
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

    class ThreadExceptionHandler implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // The cast assumes every uncaught Throwable is an Exception; an Error reaching this
            // handler would fail the cast.
            Utils.LogWrapper.writeLog(mContext, "Payment Exception", t.getName() + " : " + Utils.getPrintStackTrace((Exception) e));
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
            int nCheckTelegram = SPMethodCheck(mSendTelegram);
            mCheckTelegram = nCheckTelegram;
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

}
