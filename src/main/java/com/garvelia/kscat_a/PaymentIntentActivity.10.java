package com.garvelia.kscat_a;

import android.content.Context;
import android.content.Intent;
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

public class PaymentIntentActivity extends AppCompatActivity  {
    public static Context mContext;
    private StateSetting mApp;
	private DBHelper mDBHelper;
    private Reader mReader = null;
    private static Wait mWait;
    byte[] mRecvTelegram;
    public TransactionData mTransactionData;
    Intent mResIntent;
    private EncryptedCardData mEncryptedCardData;
    TextView mTvStatusMsg,mTvWaitMsg,mTvDeviceStatus;
    int mRes,mReqTelLen,mCheckTelegram;
    boolean mInsertFlag,mFallBackFlag,mblC2Flag;
    byte[] mSendTelegram,mInstalment,mTotalAmt;

    private class SubActionThread implements Runnable {

		@Override
		public void run() {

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

    private class PaymentSPThread implements Runnable {
        byte[] mResBuffer = new byte[4096];
        int mResBuffLen = 0;

        @Override
        public void run() {
            // Command 0x5C runs a card payment through the reader; any other value relays the
            // telegram unchanged.
            if(mCheckTelegram == 0x5C){// payment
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
            byte[] mOrderNumber = new byte[9];

            // The 9 bytes from offset 197 overlap the amount field copied at 194, so this order
            // number is taken from inside that field rather than from a separate area.
            System.arraycopy(mSendTelegram,197,mOrderNumber,0,9);
            mReader.SendDataDevice(mReader.ReaderMSCardDataLockIn(mOrderNumber,mApp.getReaderTimeOut().getBytes()));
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

    }
}
