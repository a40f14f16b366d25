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
import java.util.Arrays;

public class PaymentIntentActivity extends AppCompatActivity {

    public static Context mContext;
    boolean mFallBackFlag;          //Fallback flag
    public TransactionData mTransactionData;
    private DBHelper mDBHelper;
    private static Wait mWait;
    byte[] mPINData;                //PIN Data
    int mPosNegativeCancel;         //POS 망취소 여부
    private EncryptedCardData mEncryptedCardData;

    /*--------------------------------카드 리더부분------------------------------------------*/
    boolean mblReqCashCard;         //현금전용카드여부
    byte[] mSendTelegram;
    byte[] mSendTelex;
     TextView mTvWaitMsg;             //카드 결제 진행시 멘트
    byte[] mInstalment;             //할부
    int mReqTelLen;
    TextView mTvStatusMsg;           //카드 결제 진행시 멘트
    TextView mTvDeviceStatus;        //리더기 접속 안내
    private StateSetting mApp;
    private Reader mReader;
    byte[] mTotalAmt;
    int mRes;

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
                if (!blReadCard) mRes = CashCard_Payment();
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
            }else if(new String(mSendTelegram,154,37).trim().length() != 0){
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
            String ModelNo = "K";
            System.arraycopy(ModelNo.getBytes(), 0, mSendTelex, 40, 1);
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
    }
}
