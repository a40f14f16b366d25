package com.garvelia.kscat_a;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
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

public class PaymentIntentActivity extends AppCompatActivity {

    public static Context mContext;
    TextView mTvWaitMsg;
    TextView mTvStatusMsg;
    TextView mTvDeviceStatus;

    private StateSetting mApp;

    private static Wait mWait;

    public TransactionData mTransactionData;
    private EncryptedCardData mEncryptedCardData;

    private DBHelper mDBHelper;

    private Reader mReader;
    boolean mblC2Flag;

    private ActivityResultLauncher<Intent> mKsNfcLauncher;
    Bundle mKsNfcBundle;
    Bundle mKsNfcResBundle;
    int mRes;

    int mPosNegativeCancel;
    byte[] mInstalment;
    byte[] mTotalAmt;
    byte[] mPINData;

    byte[] mSendTelegram;
    int mReqTelLen;

    boolean mInsertFlag;
    boolean mFallBackFlag;

    int mReaderInitCnt;

    private class KsNFcThread implements Runnable {
        @Override
        public void run() {
            mRes = KsNfcAction();
            if (mRes == 200) {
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
                            if (mTransactionData.status[0] == (byte) 0x4F) {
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
                        String Message = ErrorData.ResponseError(mErrorCode, mContext);
                        // 오류 발생시 에러 코드와 메시지를 로그에 기록함
                        Utils.LogWrapper.writeLog(mContext, "PaymentIntentActivity", String.format("ErrorCode : %d ", mErrorCode) + Message);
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

            byte[] samsungPayData = new byte[9];
            System.arraycopy(mSendTelegram, 197 , samsungPayData , 0 , 9 );

            mReader.SendDataDevice(mReader.ReaderMSCardDataLockIn(samsungPayData, mApp.getReaderTimeOut().getBytes()));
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
    }
}
