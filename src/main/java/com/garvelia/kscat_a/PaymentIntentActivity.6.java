package com.garvelia.kscat_a;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import androidx.appcompat.app.AppCompatActivity;
import com.garvelia.kscat_a.common.GarveLiaCode;
import com.garvelia.kscat_a.common.StateSetting;
import com.garvelia.kscat_a.common.TransactionData;
import com.garvelia.kscat_a.common.TransactionData_AP;
import com.garvelia.kscat_a.common.TransactionData_CP;
import com.garvelia.kscat_a.common.TransactionData_DW;
import com.garvelia.kscat_a.common.TransactionData_OW;
import com.garvelia.kscat_a.common.Utils;
import com.garvelia.kscat_a.reader.Reader;
import com.garvelia.kscat_a.sqlite.DBHelper;

import java.io.UnsupportedEncodingException;

public class PaymentIntentActivity extends AppCompatActivity {

    public static Context mContext;
    public static boolean mRunningFlag = false;

    private Reader mReader;

    private Thread mPaymentThread = null;                   // PaymentThread 정의
    private ReaderRecvThread mReaderRecvThread = null;      // ReaderRecvThread 정의
    private static Wait mWait = null;                       // 스레드 대기

    private DBHelper mDBHelper;

    int mRes, mCheckTelegram;
    public TransactionData_CP mTransactionData_CP;
    public TransactionData_DW mTransactionData_DW;
    public TransactionData_OW mTransactionData_OW;
    public TransactionData_AP mTransactionData_AP;
    public TransactionData mTransactionData;

    Intent mResIntent;          // 값을 반환해주는 Intent 클래스
    byte[] mRecvTelegram;
    byte[] mSendTelegram;
    byte[] mSendTelex;
    int mReqTelLen;
    int mResTelLen;
    Bundle mKsNfcBundle;
    Bundle mKsNfcResBundle;
    private StateSetting mApp;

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

        byte[] mTempBuf1 = "KN".getBytes();
        mTempBuf1 = Utils.insertBytes(mTempBuf1, mTempBuf1.length, "01".getBytes());
        // A tran type of 1 gets message type "0210"; every other value, including a missing int
        // that reads as 0, gets "0430".
        if(outTranType == 1) {
            mTempBuf1 = Utils.insertBytes(mTempBuf1, mTempBuf1.length, "0210".getBytes());
        } else {
            mTempBuf1 = Utils.insertBytes(mTempBuf1, mTempBuf1.length, "0430".getBytes());
        }
        mTempBuf1 = Utils.insertBytes(mTempBuf1, mTempBuf1.length, "N".getBytes());
        // The terminal number comes from the request bundle, not the response bundle, so
        // mKsNfcBundle must still be set when this runs.
        mTempBuf1 = Utils.insertBytes(mTempBuf1, mTempBuf1.length, inTerminalNo.getBytes());
        mTempBuf1 = Utils.insertBytes(mTempBuf1, mTempBuf1.length, "    ".getBytes());
        mTempBuf1 = Utils.insertBytes(mTempBuf1, mTempBuf1.length, "            ".getBytes());
        mTempBuf1 = Utils.insertBytes(mTempBuf1, mTempBuf1.length, "O".getBytes());
        mTempBuf1 = Utils.insertBytes(mTempBuf1, mTempBuf1.length, "0000".getBytes());
        mTempBuf1 = Utils.insertBytes(mTempBuf1, mTempBuf1.length, "    ".getBytes());
        mTempBuf1 = Utils.insertBytes(mTempBuf1, mTempBuf1.length, outApprovalDate.getBytes());
        mTempBuf1 = Utils.insertBytes(mTempBuf1, mTempBuf1.length, " ".getBytes());
        mTempBuf1 = Utils.insertBytes(mTempBuf1, mTempBuf1.length, "                ".getBytes());
        mTempBuf1 = Utils.insertBytes(mTempBuf1, mTempBuf1.length, "                ".getBytes());
        mTempBuf1 = Utils.insertBytes(mTempBuf1, mTempBuf1.length, outApprovalNo.getBytes());
        mTempBuf1 = Utils.insertBytes(mTempBuf1, mTempBuf1.length, outTranNo.getBytes());
        mTempBuf1 = Utils.insertBytes(mTempBuf1, mTempBuf1.length, outMerchantNo.getBytes());
        mTempBuf1 = Utils.insertBytes(mTempBuf1, mTempBuf1.length, outIssuerComp.getBytes());
        // Issuer and purchase names are encoded as EUC-KR, so their byte length can differ from
        // their character count.
        mTempBuf1 = Utils.insertBytes(mTempBuf1, mTempBuf1.length, outIssuerName.getBytes("EUC-KR"));
        mTempBuf1 = Utils.insertBytes(mTempBuf1, mTempBuf1.length, outPurchaseComp.getBytes());
        mTempBuf1 = Utils.insertBytes(mTempBuf1, mTempBuf1.length, outPurchaseName.getBytes("EUC-KR"));
        mTempBuf1 = Utils.insertBytes(mTempBuf1, mTempBuf1.length, "  ".getBytes());
        mTempBuf1 = Utils.insertBytes(mTempBuf1, mTempBuf1.length, "                ".getBytes());
        // The balance is zero-padded to nine digits, e.g. 1500 becomes "000001500". A value
        // needing more than nine digits comes out longer and shifts every later field.
        String strBalance = String.format("%09d",outBalance);
        mTempBuf1 = Utils.insertBytes(mTempBuf1, mTempBuf1.length, strBalance.getBytes());
        mTempBuf1 = Utils.insertBytes(mTempBuf1, mTempBuf1.length, "000000000".getBytes());
        mTempBuf1 = Utils.insertBytes(mTempBuf1, mTempBuf1.length, "000000000".getBytes());
        mTempBuf1 = Utils.insertBytes(mTempBuf1, mTempBuf1.length, "000000000".getBytes());
        mTempBuf1 = Utils.insertBytes(mTempBuf1, mTempBuf1.length, "                                                                                                         ".getBytes());
        mTempBuf1 = Utils.insertBytes(mTempBuf1, mTempBuf1.length, outMaskedPan.getBytes());
        // Pads the masked PAN with spaces to 30 characters. A PAN longer than 30 is appended whole
        // and the loop adds nothing.
        for(int i = outMaskedPan.length(); i < 30; i++) {
            mTempBuf1 = Utils.insertBytes(mTempBuf1, mTempBuf1.length, " ".getBytes());
        }
        // Only the first 90 bytes of this space run are appended.
        mTempBuf1 = Utils.insertBytes(mTempBuf1, mTempBuf1.length,"                                                                                                         ".getBytes(), 0, 90);

        // The raw layout is rebuilt into the approval packet format before it is returned.
        mTempBuf1 = Utils.recreatePacketByApprovalFormat(mTempBuf1);

        return mTempBuf1;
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
                    // IC reader error codes mapped to result codes
                    switch(mRes){
                        case 100:
                            mRes = 3080;
                            setResultIntent(3080);
                            break;
                        case 102:
                            mRes = 3081;
                            setResultIntent(3081);
                            break;
                        case 103:
                            mRes = 1000;
                            setResultIntent(1000);
                            break;
                        case 111:
                        case 112:
                        case 113:
                        case 114:
                            mRes = 2099;
                            setResultIntent(2099);
                            break;
                        case 115:
                            mRes = 1004;
                            setResultIntent(1004);
                            break;
                        case 107:
                        case 118:
                        case 120:
                        case 600:
                        case 700:
                        case 801:
                            mRes = 2099;
                            setResultIntent(2099);
                            break;
                        default:
                            byte[] mResTelegram = getErrTelegram_KN();
                            Utils.LogWrapper.writeLog(mContext, "#ICCheck", "Intent response Data : \n" + Utils.HexDump.dumpHexString(mResTelegram));
                            mResIntent.putExtra("responseTelegram", mResTelegram);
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
            byte[] mResTelegram = new byte[mResTelLen];
            System.arraycopy(mRecvTelegram, 0, mResTelegram, 0, mResTelLen);
            Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "Response Telegram : \n" + Utils.HexDump.dumpHexString(mResTelegram));
            mResIntent.putExtra("result", code);
            mResIntent.putExtra("responseTelegram", mResTelegram);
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
        byte[] mStr = new byte[1024];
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
            Utils.clearMemory(mStr, mWait.getResData(mStr));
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
    }
}
