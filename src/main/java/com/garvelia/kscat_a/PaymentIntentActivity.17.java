package com.garvelia.kscat_a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import com.garvelia.kscat_a.common.EncryptedCardData;
import com.garvelia.kscat_a.common.ErrorData;
import com.garvelia.kscat_a.common.GarveLiaCode;
import com.garvelia.kscat_a.common.StateSetting;
import com.garvelia.kscat_a.common.TransactionData;
import com.garvelia.kscat_a.common.Utils;
import com.garvelia.kscat_a.print.Print;
import com.garvelia.kscat_a.reader.Reader;
import com.garvelia.kscat_a.sqlite.DBHelper;
import java.util.Arrays;

public class PaymentIntentActivity extends AppCompatActivity {

	private static Wait mWait;
	public TransactionData mTransactionData;

	private EncryptedCardData mEncryptedCardData;
	private StateSetting mApp;

	private DBHelper mDBHelper;
	private Reader mReader;
	TextView mTvWaitMsg;
	TextView mTvStatusMsg;
	TextView mTvDeviceStatus;
	Intent mResIntent;
	public static Context mContext;

	int mSignLen;
	int mReqTelLen;
	String mTradeCode;
	byte[] mSendTelegram;
	boolean mFallBackFlag;
	boolean mblC2Flag;
	byte[] mInstalment;
	byte[] mTotalAmt;
	int mRes;
	int mReaderInitCnt;

	private class PaymentThread implements Runnable{

		int mResBuffLen;
		byte[] mResBuffer;		// 중요정보가 포함된 데이터
		PaymentThread(){
			mResBuffer = new byte[4096];
			mResBuffLen = 0;
		}

		@Override
		public void run() {
			Payment();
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
                            // A status byte of 0x4f with transfer code "0450" or "0470" maps to
                            // 3002; with 0x4f and any other transfer code it counts as success.
                            if(mTransactionData.status[0] == 0x4f){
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
                                    String code = new String(mTransactionData.standardCode);
                                    mRes = Integer.parseInt(code);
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
                else if(result == GarveLiaCode.ERROR_SUCCESS){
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
                        time = mReqTelLen >= 800 ? calcPrtWaitTime(mReqTelLen, 400) : 0;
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
