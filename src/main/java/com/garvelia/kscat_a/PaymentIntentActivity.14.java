package com.garvelia.kscat_a;
import android.content.Context;
import android.util.Log;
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
import java.util.Arrays;

public class PaymentIntentActivity extends AppCompatActivity {
    private DBHelper mDBHelper;
    boolean mInsertFlag;
    boolean mFallBackFlag;
    int mReaderInitCnt;
    public static Context mContext;
    int mRes;
    private EncryptedCardData mEncryptedCardData;
    public TransactionData mTransactionData;
    private static Wait mWait;
    private StateSetting mApp;
    TextView mTvDeviceStatus;
    TextView mTvStatusMsg;
    TextView mTvWaitMsg;
    byte[] mSendTelegram;
    int mReqTelLen;
    boolean mblC2Flag;
    byte[] mInstalment;
    byte[] mTotalAmt;
    private Reader mReader;

    private class CupThread implements Runnable {
        int mResBuffLen = 0;
        byte[] mResBuffer = new byte[4096];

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
                        String readerModelNoFlag = mApp.getReaderModelNo();
                        int shareKeyRes = ReaderShareKey(readerModelNoFlag);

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
                        byte[] forms = getSignData(totalAmt, numberOfInstallments);

                        mReader.CloseDevice();
                        Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", "Reader Model : " + mApp.getReaderModelNo() + ", Reader Connect : " + mReader.ConnectDevice(mApp.mReaderState.getDevicePath(), mApp.mReaderState.getDeviceName(), mApp.mReaderState.getDeviceBaudRate()));

                        // A value of 1000 in mRes skips the telex exchange, so the result is just
                        // that value after the reader is reset.
                        if(mRes != 1000){
                            makeTelex(forms, mReqTelLen);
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
            byte[] taxAmount = new byte[9];
            // This overlaps the instalment and amount fields, starting at 197 and spanning bytes
            // 197–205, and needs at least 206 bytes in mSendTelegram.
            System.arraycopy(mSendTelegram, 197, taxAmount, 0, 9);
            mReader.SendDataDevice(mReader.ReaderMSCardDataLockIn(taxAmount, mApp.getReaderTimeOut().getBytes()));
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
    }

}
