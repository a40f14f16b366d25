package com.garvelia.kscat_a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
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

/**
 * Runs a payment requested by Intent through the card reader and sign pad. mWait hands reader and
 * pad responses over to the worker thread.
 */
public class PaymentIntentActivity extends AppCompatActivity {
    public static Context mContext;

    TextView mTvDeviceStatus, mTvWaitMsg, mTvStatusMsg;
    private StateSetting mApp;

    private static Wait mWait;

    private ActivityResultLauncher<Intent> mSignPadConrolLauncher;


    private DBHelper mDBHelper;


    int mRes;
    boolean mblC2Flag, mFallBackFlag;

    private EncryptedCardData mEncryptedCardData;
    public TransactionData mTransactionData;

    byte[] mSendTelegram;
    int mReqTelLen;
    byte[] mInstalment, mTotalAmt;
    private Reader mReader;


    int mReaderInitCnt;

    /**
     * Runs the whole card payment on a worker thread: connect, init, key exchange, integrity, card
     * read, PIN, signature, host request. The first failing step returns its code in mRes.
     */
    private class CupThread implements Runnable {
        byte[] mResBuffer = new byte[4096];
        int mResBuffLen = 0;

        @Override
        public void run() {
            CUP_Payment();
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
                    int cnt = Integer.parseInt(new String(mInstalment).trim());
                    // The ASCII fields are trimmed and parsed as decimal, e.g. "000000015000"
                    // gives 15000 and "03" gives 3. A non-numeric field throws
                    // NumberFormatException here.
                    int totalAmt = Integer.parseInt(new String(mTotalAmt).trim());


                    byte[] signData = getSignData(totalAmt, cnt);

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
                int cnt = 0;
                while (true) {
                    mWait.setTranFlag(5);

                    // 카드정보 요청
                    if (mFallBackFlag) {
                        if(!mApp.isFallbackProcess()){
                            return 2005;
                        }
                        // On fallback, the previous reader error code is sent back as a two-digit
                        // counter, e.g. 5 becomes "05".
                        String cntflg = String.format("%02d", cnt);
                        mReader.SendDataDevice(mReader.ReaderCardData("FB", cntflg.getBytes(), mApp.getReaderTimeOut().getBytes()));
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
                        // The error code becomes the counter sent with the next fallback request.
                        cnt = i;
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
                    } else if (res != GarveLiaCode.ERROR_SUCCESS) {
                        return false;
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
}
