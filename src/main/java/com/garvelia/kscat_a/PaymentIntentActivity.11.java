package com.garvelia.kscat_a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import com.garvelia.kscat_a.common.EncryptedCardData;
import com.garvelia.kscat_a.common.ErrorData;
import com.garvelia.kscat_a.common.GarveLiaCode;
import com.garvelia.kscat_a.common.StateSetting;
import com.garvelia.kscat_a.common.TransactionData;
import com.garvelia.kscat_a.common.Utils;
import com.garvelia.kscat_a.reader.Reader;
import com.garvelia.kscat_a.sqlite.DBHelper;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class PaymentIntentActivity extends AppCompatActivity {
    private StateSetting mApp;
    private DBHelper mDBHelper;
    public static Context mContext;
    private static Wait mWait;
    private Reader mReader;
    TextView mTvStatusMsg;
    TextView mTvDeviceStatus;
    TextView mTvWaitMsg;
    public TransactionData mTransactionData;

    private EncryptedCardData mEncryptedCardData;
    byte[] mSendTelegram;
    byte[] mSendTelex;
    int mReqTelLen;
    int mRes;
    boolean mFallBackFlag;
    byte[] mTotalAmt;
    byte[] mInstalment;


    private class PaymentSPThread implements Runnable {
        byte[] mResBuffer = new byte[4096];
        int mResBuffLen = 0;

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
            byte[] reqEmailId = new byte[10];
            System.arraycopy(mSendTelegram, 154, reqKey, 0, reqKey.length);
            System.arraycopy(mSendTelegram, 14, reqEmailId , 0, reqEmailId.length);
            String getTxCode = new String(mSendTelegram, 5, 2);
            String getSubCode = new String(mSendTelegram, 7, 2);
            byte[] garveliaKeyData = null, check_digit = null;
            String currentTimeStr = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            check_digit = currentTimeStr.getBytes();
            // Check digit built from the key field and the current time
            check_digit = Utils.conv_n2t(reqEmailId, reqKey, check_digit);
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
}
