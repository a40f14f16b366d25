/*
 * Runs one card or cash-receipt transaction that another app requests through intent extras, and
 * returns a response telegram in the result intent. checkTran validates and classifies the request
 * telegram, and a worker thread then handles it. PaymentThread reads the card through a reader
 * device, collects a signature, rebuilds the telegram in makeTelex and exchanges it with the
 * server; ByPassThread sends the request unchanged; a receipt trade code opens ReceiptActivity
 * instead. The worker blocks in the shared Wait monitor, whose transaction flag decides which
 * reader command IDs (routed by ReaderRecvThread through commandIDProc) or which signature-pad
 * result may release it. Every outcome reaches finishApp through approvalOK or approvalFailed;
 * when a second telegram was supplied, approvalOK swaps it in and dispatches again, and both
 * responses are appended into one buffer.
 */
package com.garvelia.kscat_a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garvelia.kscat_a.common.EncryptedCardData;
import com.garvelia.kscat_a.common.ErrorData;
import com.garvelia.kscat_a.common.GarveLiaCode;
import com.garvelia.kscat_a.common.StateSetting;
import com.garvelia.kscat_a.common.TelexCommService;
import com.garvelia.kscat_a.common.TransactionData;
import com.garvelia.kscat_a.common.Utils;
import com.garvelia.kscat_a.reader.Reader;
import com.garvelia.kscat_a.sqlite.DBHelper;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Payment2TIntentActivity extends AppCompatActivity  {

	/**
	 * Static so that the inner thread classes and Wait can log through it; onCreate sets it to the
	 * current instance.
	 */
	public static Context mContext;
	Intent mGetIntent;

	TextView mTvWaitMsg;
	TextView mTvDeviceStatus;
	TextView mTvStatusMsg;

	SharedPreferences mPref;
	private StateSetting mApp;
	private DBHelper mDBHelper;

	private TelexCommService mTelexCommService;
	private EncryptedCardData mEncryptedCardData;
	/**
	 * Null until telexComm parses the first server reply, and reset to null before a second
	 * telegram is processed; approvalOK, approvalFailed and the payment paths test it to tell a
	 * server answer from a local failure.
	 */
	public TransactionData mTransactionData;
	private Reader mReader;
	/**
	 * Static and shared by three threads: the payment worker waits on it, the reader receive
	 * thread releases it, and onActivityResult hands it the signature. varInit replaces it, and
	 * finishApp may set it to null.
	 */
	private static Wait mWait;
	Button mCancelBtn;
	AlertDialog.Builder mAlertDialog;

	final String TAG = "Payment2TIntentActivity";
	/**
	 * Process-wide guard against a second launch while a transaction is running. onPostCreate sets
	 * it; finishApp and onNewIntent clear it. While it is true, onPause pulls the activity back to
	 * the front.
	 */
	public static boolean mRunningFlag = false;

	boolean mInsertFlag = false;
	boolean mFallBackFlag = false;
	boolean mPrintFg = false;

	/**
	 * When true, the card-removal prompt in CardStatusUiChange asks for a cash-receipt card read
	 * by MS instead of the usual card prompt.
	 */
	boolean mblReqCashCard = false;
	/**
	 * True only when a valid second telegram arrived. It makes approvalOK chain into the second
	 * request instead of finishing, and makes Payment skip its final ReaderInit(false) so the
	 * reader stays ready.
	 */
	boolean mbl2TrReq = false;
	/**
	 * Set when telexComm starts the server exchange; onNewIntent only aborts the process while
	 * this is still false, so a duplicate launch during communication is ignored.
	 */
	boolean mblCommunicationFlag = false;

	/**
	 * Result code handed back to the caller: ERROR_SUCCESS, or a number set along the way (1000
	 * cancel or interrupted wait, 1001 request not allowed, 1003 duplicate launch, 1004 wait
	 * timeout, 1007 permissions, 2xxx reader failures, 3xxx communication failures, or the server
	 * standard code).
	 */
	int mRes = GarveLiaCode.ERROR_SUCCESS;

	/**
	 * Result of checkTran: 0 read a card, 2 forward unchanged, 3 one of the print trade codes, 12
	 * receipt screen, 1 rejected. Only 0, 2 and 12 start work; anything else ends with 1001.
	 */
	int mCheckTelegram;
	String mTradeCode = "";
	/**
	 * Working copy of the request, with signature bytes appended; checkTran and makeTelex edit it
	 * in place. The 16384-byte size is the upper bound that getExtraParams checks incoming
	 * telegrams against.
	 */
	byte[] mSendTelegram = new byte[16384];
	byte[] mSendTelegram2 = new byte[16384];
	/**
	 * Exact-length copy of the telegram actually sent. telexComm reads fields back from it after
	 * the reply and then zeroes it.
	 */
	byte[] mSendTelex;
	/**
	 * Raw server reply of exactly the received length; when setResultIntent finds it null, it
	 * becomes a 4096-byte buffer for a locally built error telegram.
	 */
	byte[] mRecvTelegram;
	/**
	 * Accumulates the response telegrams returned to the caller; with two requests, the second
	 * response is appended after the first.
	 */
	byte[] mRecvtelegramBuffer;
	byte[] mSignData;
	int mSignLen = 0;

	/**
	 * Count of meaningful bytes in mSendTelegram, including any appended signature; checkTran uses
	 * it to locate the closing ETX and CR.
	 */
	int mReqTelLen = 0;
	int mReqTelLen2 = 0;
	/**
	 * Length of the last error telegram built by getErrTelegram; setResultIntent copies exactly
	 * this many bytes.
	 */
	int mResTelLen = 0;

	/**
	 * ASCII installment months (offsets 192-193) and 12-digit amount (194-205) copied from the
	 * request. Card-data requests send bytes 3..11 of mTotalAmt, which are the last nine digits of
	 * the amount.
	 */
	byte[] mInstalment = new byte[2];
	byte[] mTotalAmt = new byte[12];

	Intent mResIntent;
	String mTradeType;

	/**
	 * Payment or bypass worker. Cancel, a failed signature and finishApp interrupt it to break a
	 * pending Wait.execute.
	 */
	private Thread mPaymentThread = null;
	private ReaderRecvThread mReaderRecvThread = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Performs the permission check here so that a caller without the required runtime
		// permissions gets result 1007 before any transaction state is set up.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_payment_intent);

		mContext = this;
		mApp = (StateSetting) Payment2TIntentActivity.this.getApplication();

		Utils.LogWrapper.writeLog(mContext, TAG, "Payment2TIntentActivity start, App Ver : " + mApp.getAppVersion());

		// The permission set depends on the Android version: releases below S (API 31) use the
		// older list.
		if (!Utils.CheckPermissions(mContext, (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) ? Utils.PERMISSIONS_UNDER_31 : Utils.PERMISSIONS)) {
			Utils.LogWrapper.writeLog(mContext, TAG, "KSCAT_A Permission Check");
			mRes = 1007;
			setResultIntent(1007);
			setResult(RESULT_CANCELED, mResIntent);
			finish();
		}
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The flag is static, so any live instance in the same process blocks this one; the caller
		// gets 1003 together with an error telegram.
		if( mRunningFlag == true ) {
			Utils.LogWrapper.writeLog(mContext, TAG, "Payment2TIntent is already start");
			mRes = 1003;
			setResultIntent(1003);
			setResult(RESULT_CANCELED, mResIntent);
			finish();
			return;
		}

		// getCallingPackage is only non-null when the caller used startActivityForResult;
		// finishApp compares it with this package to decide whether to exit the process.
		mApp.callPackageName = getCallingPackage();
		mRunningFlag = true;

		mCancelBtn = (Button) findViewById(R.id.paymentCancelBtn);
		mCancelBtn.setOnClickListener(cancelBtnOnClickListener);
		mTvWaitMsg = (TextView) findViewById(R.id.waitText);
		mTvDeviceStatus = (TextView) findViewById(R.id.countTimeout);
		mTvStatusMsg = (TextView) findViewById(R.id.statusMsg);
		mAlertDialog = new AlertDialog.Builder(this);

		// getExtraParams must run before checkTran, and varInit must create mWait before any
		// worker thread calls execute on it.
		getExtraParams();  	// 인텐트로 전달 받은 변수를  설정한다.

		varInit();

		// An empty reader model is restored from the "Variable" preferences, because checkTran and
		// makeTelex copy it into the telegram.
		if( mApp.getReaderModelNo().length() < 1 ) {
			SharedPreferences settings = getSharedPreferences("Variable", Context.MODE_PRIVATE);
			mApp.setReaderModelNo(settings.getString("ReaderModelNo", ""));
		}

		mCheckTelegram = checkTran(mSendTelegram, mReqTelLen);
		if(mApp.isBackground)
			Utils.moveToForeground(getApplicationContext(), this);

		// Case 3 (print trade codes) and case 1 both fall to default and end with 1001.
		switch(mCheckTelegram) {
			case 0 :
				PaymentThreadStart();
				break;
			case 2 :
				ByPassThreadStart();
				break;
			// The receipt screen reports back through onActivityResult with request code 12, which
			// then calls finishApp.
			case 12:
				saveReceiptData();
				break;
			default :
				mRes = 1001;
				finishApp();
				break;
		}
		
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.e(TAG, "call onStart");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.e(TAG, "call onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.e(TAG, "call onPause");
		// Keeps the activity in front while a transaction is in progress, so it cannot be left
		// behind another app mid-payment.
		if(mRunningFlag == true) {
			Utils.moveToForeground(getApplicationContext(), this);
		}
	}

	/**
	 * Empty so that the back key cannot abandon a running payment.
	 */
	@Override
	public void onBackPressed() { 	}

	@Override
	public void onUserLeaveHint() {
		// HOME키시엔 호출되지 않도록
	}

	@Override
	protected void onNewIntent(Intent intent) {
    	// A repeated launch that arrives at the running instance ends everything with 1003 and
    	// kills the process. This happens only before the server exchange has started; once
    	// mblCommunicationFlag is set, the new intent is ignored.
    	super.onNewIntent(intent);
    	
    	//Intent 중복되어 호출되었을때 앱 종료
    	if(mRunningFlag == true) {
			Utils.LogWrapper.writeLog(mContext, TAG, "call onNewIntent, PaymentIntent is already start");

			if(mblCommunicationFlag == false) {
				mRes = 1003;
				setResultIntent(1003);
				setResult(RESULT_CANCELED, mResIntent);
				Utils.LogWrapper.writeLog(mContext, TAG, "Payment2TIntentActivity finish");
				finish();
				mRunningFlag = false;
				android.os.Process.killProcess(android.os.Process.myPid());
			}
    	}
	}

	/**
	 * Passes both request buffers and their lengths to ReceiptActivity. The return value is always
	 * null, and the onPostCreate dispatch ignores it.
	 */
	public byte[] saveReceiptData() {

		Intent intent = new Intent(mContext, ReceiptActivity.class);
		intent.putExtra("Receipt1", mSendTelegram);
		intent.putExtra("Receipt2", mSendTelegram2);
		intent.putExtra("ReceiptLen1", mReqTelLen);
		intent.putExtra("ReceiptLen2", mReqTelLen2);
		startActivityForResult(intent, 12);

		return null;
	}

	// 인텐트로 전달 받은 변수를  설정한다.
	public void getExtraParams() {
		// Valid means the first telegram exists, fits the 16384-byte buffer, and its declared
		// length is within 0..16384. The copy uses the array's own length, while mReqTelLen keeps
		// the declared value.
		mGetIntent = getIntent();
		mReqTelLen = mGetIntent.getIntExtra("TelegramLength",    0);
		mTradeCode = mGetIntent.getStringExtra("TradeCode");
		mSignData = mGetIntent.getByteArrayExtra("SignData");
		mSignLen = mGetIntent.getIntExtra("SignLen", 0);
		byte[] tmpRecDataBuff = mGetIntent.getByteArrayExtra("Telegram");
		boolean validRequest = tmpRecDataBuff != null && tmpRecDataBuff.length <= mSendTelegram.length
				&& mReqTelLen >= 0 && mReqTelLen <= mSendTelegram.length;

		// Zeroed first so that no bytes from an earlier request survive past the new telegram's
		// end.
		Utils.clearMemory(mSendTelegram, mSendTelegram.length);
		if (validRequest) {
			Utils.LogWrapper.writeLog(mContext, "#ICCheck", "Intent Request data : \n" + Utils.HexDump.dumpHexString(tmpRecDataBuff));
			System.arraycopy(tmpRecDataBuff, 0, mSendTelegram, 0, tmpRecDataBuff.length);
		}

		// A malformed second telegram invalidates the whole request, not just the second part. An
		// absent one leaves mbl2TrReq false.
		mReqTelLen2 = mGetIntent.getIntExtra("TelegramLength2", 0);
		tmpRecDataBuff = mGetIntent.getByteArrayExtra("Telegram2");
		if (tmpRecDataBuff != null) {
			if (tmpRecDataBuff.length <= mSendTelegram2.length && mReqTelLen2 >= 0 && mReqTelLen2 <= mSendTelegram2.length) {
				mbl2TrReq = true;
				Utils.LogWrapper.writeLog(mContext, "#ICCheck", "Intent Request data2 : \n" + Utils.HexDump.dumpHexString(tmpRecDataBuff));
				Utils.clearMemory(mSendTelegram2, mSendTelegram2.length);
				System.arraycopy(tmpRecDataBuff, 0, mSendTelegram2, 0, tmpRecDataBuff.length);
			} else {
				validRequest = false;
			}
		}

		// 서명 데이터는 첫 번째 전문 뒤에 붙인다.
		if( mSignData != null ) {
			// The signature goes directly after the first telegram's declared length, and the
			// length grows by the signature length. For example, mReqTelLen 455 and mSignLen 100
			// put the signature at offsets 455..554 and make mReqTelLen 555. The length is
			// rejected if it would run past the buffer.
			if (validRequest && mSignLen >= 0 && mSignLen <= mSignData.length
					&& mSignLen <= mSendTelegram.length - mReqTelLen) {
				System.arraycopy(mSignData, 0, mSendTelegram, mReqTelLen, mSignLen);
				mReqTelLen += mSignLen;
			} else {
				validRequest = false;
			}
		}

		// On any invalid part, both buffers and lengths are wiped and the trade code nulled, so
		// checkTran sees length 0, returns 1 and the caller receives 1001.
		if (!validRequest) {
			Utils.LogWrapper.writeLog(mContext, TAG, "Invalid intent request data");
			Utils.clearMemory(mSendTelegram, mSendTelegram.length);
			Utils.clearMemory(mSendTelegram2, mSendTelegram2.length);
			mbl2TrReq = false;
			mReqTelLen = 0;
			mReqTelLen2 = 0;
			mTradeCode = null;
		}

		// Transaction type from bytes 5-6; approvalOK tests it, and it is refreshed when the
		// second telegram is swapped in.
		mTradeType = new String(mSendTelegram, 5, 2);
		
		// A "PRT" marker at offsets 114-116 sets mPrintFg and is blanked to three spaces at once,
		// so checkTran and makeTelex never see it.
		String tmp = new String(mSendTelegram,114,3);
		if( tmp.equals("PRT") == true ) {
			byte[] NoSignData = new byte[3];
			Arrays.fill(NoSignData, ((byte) 0x20));
			mPrintFg = true;
			//NoSign tag 값 삭제
			System.arraycopy(NoSignData, 0, mSendTelegram, 114, 3);
		} else {
			mPrintFg = false;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int PayResultCode, Intent data) {
		super.onActivityResult(requestCode, PayResultCode, data);

		// The signature pad and the receipt screen are the two activities started for a result.
		switch(requestCode) {
			case GarveLiaCode.DEF_REQUEST_SIGN :
				if(PayResultCode == GarveLiaCode.DEF_RESULT_SIGN_OK ) {
					// 결과 적용
					byte[] encSignData = data.getByteArrayExtra("encSignData");
					mWait.setNotifyResData(encSignData);
				}else if(PayResultCode == GarveLiaCode.DEF_RESULT_SIGN_FAIL) {
					// Interrupting the worker makes its pending Wait.execute return 1000; mRes is
					// also set to 1000 so that the forced-end checks in the payment paths skip
					// communication.
					if( mPaymentThread != null ) {
						if( mPaymentThread.isAlive() ) {
							mPaymentThread.interrupt();
						}
					}
					mRes = 1000;
				}
			break;

			// Request code 12 is the receipt screen; its result only ends the activity.
			case 12 :
				finishApp();
			break;
		}
	}

	private void clearCardData(){

		// Clears the card data the reader returned, before a second telegram and in finishApp.
		if(mEncryptedCardData != null)
			mEncryptedCardData.clear();
	}

	// 변수 초기화
	public void varInit() {
		// Called again before a second telegram, so each request gets a fresh DB helper,
		// communication service, card-data holder and Wait. The reader connection is not touched.
		mDBHelper = new DBHelper(this);
		mTelexCommService = new TelexCommService(this.getApplicationContext());
		mEncryptedCardData = new EncryptedCardData(mContext);
		mWait = new Wait();

		mFallBackFlag = false;
		mInsertFlag = false;
	}


	// 허용되는 거래인지 확인한다.
	public int checkTran(byte[] sRecDataBuff, int iRecDataLen) {

		// Trade codes are checked before any structure check: the print codes return 3 and the
		// receipt code returns 12, whatever the telegram bytes contain.
		String strTradeCode			= "PR";
		String strTradeCodeKSAT		= "PRIMAGE";
		String strTradeCodeKSATXT	= "PRTXTIMAGE";
		String strTradeCodeReceipt	= "RECEIPTIMG";

		if( mTradeCode != null && ( mTradeCode.equals(strTradeCode) 
									|| mTradeCode.equals(strTradeCodeKSAT) 
									|| mTradeCode.equals(strTradeCodeKSATXT) ) )
			return 3;

		if( mTradeCode != null && mTradeCode.equals(strTradeCodeReceipt) )
			return 12;

		String tranType = new String( sRecDataBuff,5,2); // 거래유형 
		String strInstall = new String( sRecDataBuff,7,2);

		// Structural checks, each returning 1 on failure: at least 455 bytes, STX at offset 4, FS
		// at 191, ETX at length-2 and CR at length-1. For example, a 455-byte telegram needs ETX
		// at 453 and CR at 454.
		if(iRecDataLen < 455)	// KSNET정의 길이 보다 작으면 거절
            return 1;
		if( sRecDataBuff[4] != GarveLiaCode.STX ) //STX값 체크
			return 1;
		if( sRecDataBuff[191] != GarveLiaCode.FS ) //구분자값 체크
			return 1;
		if( sRecDataBuff[iRecDataLen - 2] != GarveLiaCode.ETX ) //ETX값 체크
            return 1;
		if( sRecDataBuff[iRecDataLen - 1] != GarveLiaCode.CR ) // CR값 체크
            return 1;
		// Reads mSendTelegram directly. An 'S' at offset 453 announces appended signature data, so
		// the telegram must then be longer than 472 bytes.
		if( new String(mSendTelegram, 453, 1).equals("S") ) { // 서명데이타 체크
			if( mReqTelLen <= 472 ) {
				return 1;
			}
		}

		// Only these eight transaction types can proceed; every other type returns 1.
		if( tranType.equals("MS") || tranType.equals("IC") || tranType.equals("HK") || tranType.equals("PC") || tranType.equals("CH") ||
				tranType.equals("MP") || tranType.equals("IP") || tranType.equals("TO")) {
			String strOrgNo = new String(sRecDataBuff, 41, 12).trim();

			// A non-blank field at 41-52 together with "KSVTR" at 154-158 selects the bypass path.
			// The telegram is first rewritten in place: IC becomes MS, offset 40 becomes 'K',
			// offset 81 becomes '9', and the software and reader model fields are filled. Each
			// model copy takes exactly 16 bytes, so those strings must be at least 16 bytes long.
			if ( strOrgNo.length() > 0 && new String(sRecDataBuff, 154, 5).equals("KSVTR") ) {
				if( tranType.equals("IC") ) {
					byte[] strTmp = "MS".getBytes();
					System.arraycopy(strTmp, 0, sRecDataBuff, 5, 2);
				}
				byte[] strTmp = "K".getBytes();
				System.arraycopy(strTmp, 0, sRecDataBuff, 40, 1);
				strTmp = "9".getBytes();
				System.arraycopy(strTmp, 0, sRecDataBuff, 81, 1);
				strTmp = mApp.getSwModelNo().getBytes();
				System.arraycopy(strTmp, 0, sRecDataBuff, 82, 16);

				if( mApp.getReaderModelNo().length() <= 0 ) {
					strTmp = "################".getBytes();
					System.arraycopy(strTmp, 0, sRecDataBuff, 98, 16);
				} else {
					strTmp = mApp.getReaderModelNo().getBytes();
					System.arraycopy(strTmp, 0, sRecDataBuff, 98, 16);
				}
				return 2;
			} else if(tranType.equals("HK") || tranType.equals("CH")) {
				String strCashNo = new String(sRecDataBuff, 154, 37).trim();

				if( strCashNo.length() > 0 )
					return 2;
				else
					return 1;
			}

			// The remaining allowed types need a card read, which PaymentThread does.
			return 0;
		} else {
			return 1;
		}
	}

	public void ByPassThreadStart(){
		// The bypass path never opens the reader, since no card is read.
		Runnable task = new ByPassThread();
		mPaymentThread = new Thread(task);
		mPaymentThread.start();
	}

	public void PaymentThreadStart(){
		// The reader thread and Reader object are created only once; a second telegram reuses them
		// unless finishApp has already closed them.
		if( mReader == null ) {
			startReaderThread();
		}
		Runnable task = new PaymentThread();
		mPaymentThread = new Thread(task);
		mPaymentThread.start();
	}

	private class ByPassThread implements Runnable
	{
		public void run()
	    {
			// The worker gets its own Looper because code it runs (the integrity-failure dialog)
			// needs one. Looper.loop at the end leaves the thread parked after the result has been
			// handed off.
			Looper.prepare();

			mRes = GarveLiaCode.ERROR_SUCCESS;
			if( mCheckTelegram == 2 ) {
				byPassComm();
			}

			UIChange(mTvStatusMsg, "거래 정보 처리 중..");
			// mRes stays ERROR_SUCCESS unless byPassComm found a reject, a 0450/0470 transfer code
			// or a communication failure, which telexComm records.
			if( mRes == GarveLiaCode.ERROR_SUCCESS ) {
				approvalOK();
			}else {
				approvalFailed();
			}

			Looper.loop();
		}

		// 카드 리딩 없이 전달 받은 전문을 그대로 송신한다.
		public void byPassComm() {
			// The telex buffer is reused when it already has the exact length, otherwise
			// reallocated, so the send contains no padding.
			if( mSendTelex == null || mSendTelex.length != mReqTelLen ) {
				mSendTelex = new byte[mReqTelLen];
			}
			System.arraycopy(mSendTelegram, 0, mSendTelex, 0, mReqTelLen);

			int ret = telextStart();	// 전문을 보내고 받는다.
			if (ret > 0) {
				// An 'O' status means the server answered positively. Transfer codes 0450 and 0470
				// are still reported as 3002, and any other status becomes the numeric standard
				// code from the reply.
				if (mTransactionData.status[0] == 'O')   // 응답 성공
				{
					if (Arrays.equals(mTransactionData.transferCode, "0450".getBytes()) ||
							Arrays.equals(mTransactionData.transferCode, "0470".getBytes())) {
						mRes = 3002;
					} else if (Arrays.equals(mTransactionData.transactionCode, "HK".getBytes())) {
						String cashNo = new String(mTransactionData.cashCustNo).trim();

						// A cash-receipt number is stored unmasked when it is one of these two
						// fixed values or when isCashNoMaskCheck is true; otherwise
						// Utils.getThirdRange2 masks it.
						if (cashNo.equals("01000001234") || cashNo.equals("0100001234") || mApp.isCashNoMaskCheck()  ) {
							//010-XXXX-1234번호나 마스킹옵션이 꺼져있을시 예외처리
							mTransactionData.cashCustNo = cashNo.getBytes();
						} else {
							String maskedNo = Utils.getThirdRange2(cashNo);
							mTransactionData.cashCustNo = maskedNo.getBytes();
						}
					}
				}else {
					// 거절
					mRes = Integer.parseInt(new String(mTransactionData.standardCode));
				}
			}
		}
	}

    private class PaymentThread implements Runnable
    {
    	/**
    	 * Scratch buffer for reader replies; each helper zeroes the used part right after reading
    	 * it.
    	 */
    	byte[] mResBuffer = new byte[4096];
    	int		mResBuffLen = 0;

        public void run()
        {
            Looper.prepare();

			// Reset at the start of every run, since a second telegram reuses the same activity
			// fields.
			mFallBackFlag = false;
			mInsertFlag = false;

			mRes = GarveLiaCode.ERROR_SUCCESS; // default

			//락타입 단말기와 일반 단말기의 구분로직 처리
			if( mApp.mMotorType || mApp.mLockType ) {
				// Lock-type and motor-type readers use a separate sequence; all other readers use
				// Payment.
				mRes = PaymentLockAndMotor();
			} else {
				mRes = Payment();	// 결제 처리
			}

			UIChange(mTvStatusMsg, "거래 정보 처리 중..");
			// Approval needs three things: no local error, a parsed reply, and an 'O' status.
			// Anything else, including a reply with a reject status, goes to approvalFailed.
			if( mRes == GarveLiaCode.ERROR_SUCCESS && mTransactionData != null && mTransactionData.status[0] == 'O' ) {
				approvalOK();
			}else {
				approvalFailed();
			}
			
			Looper.loop();
        }
        
        public synchronized int Payment() {
        	
			// 리더기를 연결한다.
			UIChange(mTvStatusMsg, "결제 장치를 연결 중입니다.");
			// Connects only when not yet connected; the check after it decides between the card
			// flow and error 2001.
			if(!mReader.IsConnection())
				mReader.ConnectDevice(mApp.mReaderState.getDevicePath(), mApp.mReaderState.getDeviceName());
			if( mReader.IsConnection() ) {
				// 전문에서 할부 개월 수와 거래 금액을 가져온다.
				System.arraycopy(mSendTelegram, 192, mInstalment, 0, 2);    // 할부 개월 수
				System.arraycopy(mSendTelegram, 194, mTotalAmt, 0, 12);		// 거래 금액

				// 리더기 초기화
				if( !ReaderInit(true) ) {
					mApp.soundPlay.PlaySound(7);
					mRes = 2002;
					return mRes;
				} else {
					//init성공시 사운드 재생
					mApp.soundPlay.PlaySound(6);
					// 장치 연결
					UIChange(mTvDeviceStatus, "장치 연결 완료");
				}

				// The two integrity checks run only when the DB setting getAutoReaderIntegrity is
				// false. "K" must pass before "S" is tried, and either failing gives 2003.
				if(!mDBHelper.getAutoReaderIntegrity()) {
					//무결성 체크
					UIChange(mTvStatusMsg, "무결성 점검 진행 중...");
					if(!ReaderIntegrity("K")){
						mRes = 2003;
						return mRes;
					}else{
						if(!ReaderIntegrity("S")){
							mRes = 2003;
							return mRes;
						}
					}
				}

	            // 카드 요청을 합니다.
	            if (!ReaderReqCardStatus()) {
	        		UIChange(mTvWaitMsg, "결제를 진행 합니다.");
	        		UIChange(mTvStatusMsg, "카드를 인식 시켜 주세요.\n(IC카드 / 삼성 페이)");
	            }

	        	// 카드를 정보를 요청한다.
	            mRes = ReaderGetCardData();
	            if (mRes != GarveLiaCode.ERROR_SUCCESS) {
	            	return mRes;
				}

				// 전문 생성
	            int installment = Integer.parseInt(new String(mInstalment).trim());	//할부
	            int totalAmt = Integer.parseInt(new String(mTotalAmt).trim());	//거래 금액
	            
	            // May block until the signature pad returns. A cancel or failed signature
	            // interrupts that wait and sets mRes to 1000, which skips communication below.
	            byte[] signData = getSignData(totalAmt, installment);
	            if ( mRes != 1000) { 	// 강제 종료가 아닌경우 통신한다.

					// makeTelex fills mSendTelex and clears mSendTelegram; telextStart then
					// exchanges it and records communication errors in mRes.
					makeTelex(signData, mReqTelLen);
					telextStart();	// 전문을 보내고 받는다.

	            	// An IC card needs a second reader step after the server reply: "00" is sent
	            	// when the reply status is 'O', otherwise "05".
	            	if (mRes == GarveLiaCode.ERROR_SUCCESS &&
							Arrays.equals(mEncryptedCardData.cardType, "IC".getBytes()) ) {// 2nd Generate 요청
	            		UIChange(mTvStatusMsg, "거래 완료 처리 중..(2nd)");
						// 응답전문의 성공,실패에 따라 응답코드 변경
	            		String scriptIssue;
	            		if( mTransactionData.status[0] == 'O' )
	            			scriptIssue = "00";
	            		else
	            			scriptIssue = "05";

	            		Reader2ndGenerate(scriptIssue);
	            	}

	            	// Final mapping: 'O' gives success, or 3002 for transfer codes 0450/0470.
	            	// Another status becomes the server standard code, unless mRes already holds
	            	// the communication errors 3001 or 3099.
	            	if( mTransactionData != null ) {
	            		if( mTransactionData.status[0] == 'O' ) {   // 응답 성공
	            			if( Arrays.equals(mTransactionData.transferCode, "0450".getBytes()) ||
	            					Arrays.equals(mTransactionData.transferCode, "0470".getBytes()) ) {
	            				mRes = 3002;
	            			} else {
	            				mRes = GarveLiaCode.ERROR_SUCCESS;
	            			}
	            		} else if( mRes != 3001 && mRes != 3099 ) {   // 거절
	            			mRes = Integer.parseInt(new String(mTransactionData.standardCode));
	            		}
	            	}
				}

	            // With a second telegram pending, the reader is not reset, so it is ready for the
	            // next card read.
	            if( !mbl2TrReq )
					ReaderInit(false);

        	}else {
        		// 리더기 연결 실패
        		mRes = 2001;
        	}
            
        	return mRes;
        }

		/**
		 * Returns ERROR_SUCCESS only after card data other than a blocked MS swipe has been stored
		 * in mEncryptedCardData. Errors come from the wait (1004 timeout, 1000 interrupt) or from
		 * the reader's error reply.
		 */
		public int ReaderGetCardData() {

			Utils.LogWrapper.writeLog(mContext, TAG, "ReaderGetCardData");
	    	if( mReader == null ) {
	    		return 2004;
	    	}
	    	if( !mReader.IsConnection() ) {
	    		return 2001;
	    	}

			//device read Data request
			int ret = GarveLiaCode.ERROR_SUCCESS;
			int errorCd = 0;

			do {
				// Flag 5 lets the card-data command IDs (0x56, 0x59, 0x60, 0xF0, 0xD2, 0xD5, 0xD8,
				// 0xD9) release the wait. On the first pass no request is sent from here; the
				// card-status handling in commandIDProc sends it.
				mWait.setTranFlag(5);

				// In fallback, the request is sent from here with the "FB" type and the last
				// reader error code as two bytes.
				if( mFallBackFlag ) {
					mReader.SendDataDevice(mReader.ReaderCardData("FB",
							Utils.shortToByte((short) errorCd), mApp.getReaderTimeOut().getBytes()));
				}
				// The configured timeout is in seconds; for example "30" waits at most 30000 ms.
				mRes = mWait.execute(Integer.parseInt(mApp.getReaderTimeOut())*1000);

				// 응답 대기 중 에러 확인
				if(mRes != GarveLiaCode.ERROR_SUCCESS)
					return mRes;

				mResBuffLen = mWait.getResData(mResBuffer);

				// An 8-byte reply is an error report, not card data. A fallback-eligible code
				// loops for a swipe; other codes return 2099 or 2017, depending on
				// checkFallbackTransaction.
				if( mResBuffLen == 8 ) {
					// 에러 값 처리
					errorCd = ErrorData.getErrorCode(mResBuffer);

					if(ErrorData.checkFallback(errorCd)) {
						Utils.LogWrapper.writeLog(mContext, TAG, "Fallback 거래 진행 함");
	            		// 폴백을 시도한다
            			mFallBackFlag = true;
            			mApp.soundPlay.PlaySound(4);
            			// 메시지 변경
            			UIChange(mTvStatusMsg, "IC카드 인식에 실패 했습니다.\nMS 카드를 읽혀 주세요.");

	            		continue;
					}else {
						mFallBackFlag = false;
						// 에러에 대한 처리
						String errStr = ErrorData.ResponseError(errorCd, mContext);
						String errorMsg = String.format("ErrorCode : %d ", errorCd) + errStr;
						Utils.LogWrapper.writeLog(mContext, TAG, errorMsg);

						if( ErrorData.checkFallbackTransaction(errorCd)) {
							return 2099;
						}else {
							return 2017;
						}
					}
				}

	    		// The card data is parsed into mEncryptedCardData before the raw bytes are zeroed.
	    		mEncryptedCardData.setData(mResBuffer, mResBuffLen);
				Utils.clearMemory(mResBuffer, mResBuffLen);
	    		mResBuffLen = 0;

				// MS카드를 리딩했을시 service_Code가 2나 6으로 시작하는 경우 사용불가 처리
				if( Arrays.equals(mEncryptedCardData.cardType, "MS".getBytes()) && (Arrays.equals(mEncryptedCardData.serviceCode, "2".getBytes()) || Arrays.equals(mEncryptedCardData.serviceCode, "6".getBytes())) ) {
					Utils.LogWrapper.writeLog(mContext, TAG, "IC카드 MS리딩");
					mApp.soundPlay.PlaySound(5);
					UIChange(mTvStatusMsg, "IC카드입니다. 카드를 IC슬롯에 넣어주세요.");
					mEncryptedCardData.clear();
				} else {
					break;
				}
			} while (true);

            return ret;
		}

		// 락타입, 모터타입 리더기의 카드 정보 요청
		public int ReaderGetCardDataTITENG() {

			Utils.LogWrapper.writeLog(mContext, TAG, "ReaderGetCardDataTITENG");
	    	if( mReader == null ) {
	    		return 2004;
	    	}
	    	if( !mReader.IsConnection() ) {
	    		return 2001;
	    	}

			int ret = GarveLiaCode.ERROR_SUCCESS;
			int errorCd = 0;

			do {
				mWait.setTranFlag(5);

				if( mFallBackFlag ) {
					mReader.SendDataDevice(mReader.ReaderCardData("FB",
							Utils.shortToByte((short) errorCd), mApp.getReaderTimeOut().getBytes()));
				}
				mRes = mWait.execute(Integer.parseInt(mApp.getReaderTimeOut())*1000);

				// 응답 대기 중 에러 확인
				if(mRes != GarveLiaCode.ERROR_SUCCESS)
					return mRes;

				mResBuffLen = mWait.getResData(mResBuffer);

				if( mResBuffLen == 8 ) {
					// 에러 값 처리
					errorCd = ErrorData.getErrorCode(mResBuffer);

					if(ErrorData.checkFallback(errorCd)) {
						Utils.LogWrapper.writeLog(mContext, TAG, "Fallback 거래 진행 함");
	            		// 폴백을 시도한다
            			mFallBackFlag = true;
            			// 메시지 변경
            			UIChange(mTvStatusMsg, "IC카드 인식에 실패 했습니다.\n카드 제거 후 읽혀 주세요.");

	            		Utils.clearMemory(mResBuffer, mResBuffLen);

						// 잠금 해제 후 카드 제거 대기
						mWait.setTranFlag(9);
						ReaderReqUnLock();
						mWait.setTranFlag(4);
						mRes = mWait.execute(0);
						if( mRes != GarveLiaCode.ERROR_SUCCESS )
							return mRes;

	            		continue;
					}else {
						mFallBackFlag = false;
						// 에러에 대한 처리
						String errStr = ErrorData.ResponseError(errorCd, mContext);
						String errorMsg = String.format("ErrorCode : %d ", errorCd) + errStr;
						Utils.LogWrapper.writeLog(mContext, TAG, errorMsg);

						if( ErrorData.checkFallbackTransaction(errorCd)) {
							return 2099;
						}else {
							return 2017;
						}
					}
				}

	    		mEncryptedCardData.setData(mResBuffer, mResBuffLen);
				Utils.clearMemory(mResBuffer, mResBuffLen);
	    		mResBuffLen = 0;

				// MS카드를 리딩했을시 service_Code가 2나 6으로 시작하는 경우 사용불가 처리
				if( Arrays.equals(mEncryptedCardData.cardType, "MS".getBytes()) && (Arrays.equals(mEncryptedCardData.serviceCode, "2".getBytes()) || Arrays.equals(mEncryptedCardData.serviceCode, "6".getBytes())) ) {
					Log.e(TAG, "IC카드 MS리딩");
					UIChange(mTvStatusMsg, "IC카드입니다. 카드를 IC슬롯에 넣어주세요.");
					mEncryptedCardData.clear();
				} else {
					break;
				}
			} while (true);

            return ret;
		}

		/**
		 * Used when the card is already inserted at start. It waits up to 3 s for the 0x0D reply
		 * under flag 9 and discards its content; only the timing matters.
		 */
		public boolean ReaderDataInitTITENG() {
			if( mReader == null ) {
				return false;
			}
			if( !mReader.IsConnection() ) {
				return false;
			}

			mWait.setTranFlag(9);
			mReader.SendDataDevice(mReader.ReaderTITEngInit());

			mRes = mWait.execute(3000);
			if( mRes != GarveLiaCode.ERROR_SUCCESS ) {
				Log.e(TAG, "ReaderDataInitTITENG TimeOut!");
				return false;
			}

			mResBuffLen = mWait.getResData(mResBuffer);
			Utils.clearMemory(mResBuffer, mResBuffLen);
			mResBuffLen = 0;
			return true;
		}

		/**
		 * Sets flag 5 and sends a card-data request with the last nine amount digits (offsets
		 * 197-205) and the timeout, without waiting. The reply is collected by the following
		 * ReaderGetCardDataTITENG.
		 */
		public boolean ReaderRequestSamsungPayTITENG() {
			if( mReader == null ) {
				return false;
			}
			if( !mReader.IsConnection() ) {
				return false;
			}

			mWait.setTranFlag(5);

			byte[] tempRead = new byte[9];
			System.arraycopy(mSendTelegram, 197, tempRead, 0, 9);

			mReader.SendDataDevice(mReader.ReaderMSCardDataLockIn(tempRead, mApp.getReaderTimeOut().getBytes()) );

			return true;
		}

		// 락타입 리더기의 카드 상태를 요청한다.
		public String ReaderReqLockStatus() {

			if( mReader == null ) {
				return null;
			}
			if( !mReader.IsConnection() ) {
				return null;
			}

			mWait.setTranFlag(9);

			mReader.SendDataDevice(mReader.ReaderLockStatus());

			mRes = mWait.execute(2000);

			//장치 체크 3자리
			String type = "";
			if( mRes == GarveLiaCode.ERROR_SUCCESS ) {
				mResBuffLen = mWait.getResData(mResBuffer);

				if( mResBuffLen > 12 )
					type = new String(mResBuffer, 9, 3);

				Utils.clearMemory(mResBuffer, mResBuffLen);
				mResBuffLen = 0;
			}

			return type;
		}

		// 리더기 잠금 해제
		public boolean ReaderReqUnLock() {

			if( mReader == null ) {
				return false;
			}
			if( !mReader.IsConnection() ) {
				return false;
			}

			mWait.setTranFlag(9);

			mReader.SendDataDevice(mReader.ReaderUnLock());

			mRes = mWait.execute(1500);

			boolean bRet = false;
			if( mRes == GarveLiaCode.ERROR_SUCCESS ) {
				mResBuffLen = mWait.getResData(mResBuffer);

				Utils.clearMemory(mResBuffer, mResBuffLen);
				mResBuffLen = 0;
				
				bRet = true;
			}

			return bRet;
		}

		// 리더기 초기화
		// bCardChk가 false이면 응답을 기다리지 않는다.
		public boolean ReaderInit(boolean bCardChk) {
			if( mReader == null ) {
				return false;
			}
			if( !mReader.IsConnection() ) {
				return false;
			}

			mWait.setTranFlag(1);

			mReader.SendDataDevice(mReader.requestReaderState("3"));

			if (bCardChk) {
				// 3초 동안 기다려준다.
				mRes = mWait.execute(3000);
				if( mRes != GarveLiaCode.ERROR_SUCCESS ) {
					Utils.LogWrapper.writeLog(mContext, TAG, "Reader Init TimeOut!");
					// Reads characters 6-11 of the model string, so the model must be at least 12
					// characters long here.
					if( mApp.getReaderModelNo().substring(6, 12).equals("KSR-04") ) {
						mReader.SendDataDevice(mReader.ReaderOFF("00"));
					}
					return false;
				}

				mResBuffLen = mWait.getResData(mResBuffer);
				mApp.mReaderDeviceData.SetData(mResBuffer);

				Utils.clearMemory(mResBuffer, mResBuffLen);
				mResBuffLen = 0;	
			}

			return true;
		}

		// 리더기 무결성 검사
		public boolean ReaderIntegrity( String check ) {

			if( mReader == null ) {
				return false;
			}
			if( !mReader.IsConnection() ) {
				return false;
			}

			mWait.setTranFlag(3);

			mReader.SendDataDevice(mReader.requestReaderIntegrity(mApp.getReaderModelNo(), check));

			mRes = mWait.execute(3000);
			if( mRes != GarveLiaCode.ERROR_SUCCESS ) {
				Utils.LogWrapper.writeLog(mContext, TAG, "Reader integrity(K) TimeOut!");
				return false;
			}

			mResBuffLen = mWait.getResData(mResBuffer);
			int errNum = ErrorData.getErrorCode(mResBuffer);
			dbIntegrityCheckInsert(errNum, check);

			if( errNum != 0 ){
				if( !isFinishing() ) {
					AlertDialog alertDialog = new AlertDialog.Builder(mContext)
							.setTitle("KSCAT-A")
							.setMessage("무결성 점검 실패로 앱이 종료됩니다.")
							.setCancelable(false)
							.setPositiveButton("확인", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							}).show();

					mRes = 2003;
					finishApp();
				}
			}

			Utils.clearMemory(mResBuffer, mResBuffLen);
			mResBuffLen = 0;

			return true;
		}

		// IC 카드 2nd Generate 요청
		public boolean Reader2ndGenerate(String strResCode) {

			if( mReader == null ) {
				return false;
			}
			if( !mReader.IsConnection() ) {
				return false;
			}

			mWait.setTranFlag(6);

			mReader.SendDataDevice(mReader.request2ndGenerate(Utils.byteToString(mTransactionData.transferDate, 0, 12),
					Utils.byteToString(mTransactionData.totalAmt, 3, 9), strResCode, mEncryptedCardData.cardCount, mTransactionData.emvData));

			mRes = mWait.execute(3000);
			if (mRes == GarveLiaCode.ERROR_SUCCESS) {
				mResBuffLen = mWait.getResData(mResBuffer);
				int errCode = ErrorData.getErrorCode(mResBuffer);

				Utils.clearMemory(mResBuffer, mResBuffLen);
				mResBuffLen = 0;

				if( errCode != 0 ) {
					return false;
				}
			}

			return true;
		}
		
	 	// 리더기의 카드 상태를 요청한다.
		public boolean ReaderReqCardStatus() {

			Utils.LogWrapper.writeLog(mContext, TAG, "ReaderReqCardStatus");

			boolean bRet = false;
			if( mReader == null ) {
				return bRet;
			}
			if( !mReader.IsConnection() ) {
				return bRet;
			}

			mWait.setTranFlag(4);

			mReader.SendDataDevice(mReader.requestCardStatus());

			mRes = mWait.execute(1500);
			if( mRes == GarveLiaCode.ERROR_SUCCESS ) {
				mResBuffLen = mWait.getResData(mResBuffer);

				Utils.clearMemory(mResBuffer, mResBuffLen);
				mResBuffLen = 0;

				bRet = true;
			}

			return bRet;
		}

	 	// 락타입, 모터타입 리더기 결제 처리
	 	public synchronized int PaymentLockAndMotor() {
			UIChange(mTvStatusMsg, "결제 장치를 연결 중입니다.");
			if(!mReader.IsConnection())
				mReader.ConnectDevice(mApp.mReaderState.getDevicePath(), mApp.mReaderState.getDeviceName());		
			if( mReader.IsConnection() ) {
				// 전문에서 할부 개월 수와 거래 금액을 가져온다.
				System.arraycopy(mSendTelegram, 192, mInstalment, 0, 2);    // 할부 개월 수
				System.arraycopy(mSendTelegram, 194, mTotalAmt, 0, 12);		// 거래 금액
				
				// lock타입 추가
				String state = ReaderReqLockStatus();

				// A card already in the slot skips ReaderInit and uses the lighter
				// ReaderDataInitTITENG.
				if( state != null && state.equals("INS") ) { // 카드가 이미 삽입된 경우
					ReaderDataInitTITENG();
					UIChange(mTvDeviceStatus, "장치 연결 완료");
				} else {

					// 리더기 초기화
					if( !ReaderInit(true) ) {
						mRes = 2002;
						return mRes;
					} else {
						// 장치 연결
						UIChange(mTvDeviceStatus, "장치 연결 완료");
					}
				}

				if(!mDBHelper.getAutoReaderIntegrity()) {
					//무결성 체크
					UIChange(mTvStatusMsg, "무결성 점검 진행 중...");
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

				// 카드 요청을 합니다.
				if (!ReaderReqCardStatus()) {
					UIChange(mTvWaitMsg, "결제를 진행 합니다.");
					UIChange(mTvStatusMsg, "카드를 인식 시켜 주세요.\n(IC카드 / 삼성 페이)");
				}else {
					// The extra request is sent only when no card insertion has been reported.
					if( !mInsertFlag ) {
						//삼성페이
						ReaderRequestSamsungPayTITENG();
					}
				}

				// 카드를 정보를 요청한다.
				mRes = ReaderGetCardDataTITENG();
				if (mRes != GarveLiaCode.ERROR_SUCCESS) {
					ReaderInit(false);
					return mRes;
				}

				// 전문 생성
				int installment = Integer.parseInt(new String(mInstalment).trim());	//할부
				int totalAmt = Integer.parseInt(new String(mTotalAmt).trim());	//거래 금액

				byte[] signData = getSignData(totalAmt, installment);
				if ( mRes != 1000) { 	// 강제 종료가 아닌경우 통신한다.

					makeTelex(signData, mReqTelLen);
					telextStart();	// 전문을 보내고 받는다.

					if( mRes == GarveLiaCode.ERROR_SUCCESS && Arrays.equals(mEncryptedCardData.cardType, "IC".getBytes()) ) {// 2nd Generate 요청
						UIChange(mTvStatusMsg, "거래 완료 처리 중..(2nd)");
						// 응답전문의 성공,실패에 따라 응답코드 변경
						String	scriptIssue;
						if( mTransactionData.status[0] == 'O' )
							scriptIssue = "00";
						else
							scriptIssue = "05";

						Reader2ndGenerate(scriptIssue);
					}

					if( mTransactionData != null ) {
						// Unlike Payment, every non-'O' status here becomes the server standard
						// code, including after communication errors.
						if( mTransactionData.status[0] == 'O' ) {// 응답 성공
							if (Arrays.equals(mTransactionData.transferCode, "0450".getBytes()) ||
									Arrays.equals(mTransactionData.transferCode, "0470".getBytes())) {
								mRes = 3002;
							}else
								mRes = GarveLiaCode.ERROR_SUCCESS;
						}else {
							// 거절
							mRes = Integer.parseInt(new String(mTransactionData.standardCode));
						}
					}
				}

				ReaderInit(false);

			}else {
				// 리더기 연결 실패
				mRes = 2001;
			}

			return mRes;
		}

	}
    
	// 전문 송수신을 시작한다.
	public int telextStart() {

		// The UI changes are posted to the main thread. Hiding and disabling the cancel button
		// keeps the worker from being interrupted during the server exchange.
		runOnUiThread(new Runnable() {
            @Override
            public void run() {// 메시지 변경
            	UIChange(mTvWaitMsg, "결제 진행 중 입니다.");
        		UIChange(mTvStatusMsg, "서버와 통신중입니다.");
        		UIChange(mTvDeviceStatus, "잠시만 기다려주세요.");
				// 통신 중에는 취소 버튼을 숨긴다.
            	Button btnCancel = (Button)findViewById(R.id.paymentCancelBtn);
            	btnCancel.setEnabled(false);
            	btnCancel.setVisibility(View.INVISIBLE);            	            
            }
        });

		int ret = 0;

        // Any exception during the exchange becomes 3099, and 0 is returned as if nothing was
        // received.
        try {
        	ret = telexComm();
        }catch(Exception e){
        	Utils.LogWrapper.writeLog(mContext, TAG, Utils.getPrintStackTrace(e));
        	mRes = 3099;
        	
        }

		return ret;
	}

	// 전문을 보내고 받는다.
	public int telexComm() {

		// Set before sending so that a duplicate launch arriving from now on no longer aborts the
		// process (see onNewIntent).
		mblCommunicationFlag = true;
		
		byte[] recvBuf = new byte[4096];

		final int resLen;
		// Default server timeout is 30; the special transaction check below raises it to 35.
		final int limit = 30;
		int timeout = limit;
		
		Log.e("#ICCheck", "Send telex length : " + mSendTelex.length);

		// 응답 5전문의 경우 timeout 35로 설정
		if( mCheckTelegram == 5 )
			timeout = 35;

		//초기화
		Utils.clearMemory(recvBuf, 4096);

		// DW 전문은 실모드(getDEVCheck "1")에서 고정 서버로, 테스트 모드에서는 설정 서버로 송신
		if( new String(mSendTelex, 5, 2).equals("DW") ) {
			// With getDEVCheck "1", DW requests go to a fixed host and port written here;
			// otherwise they go to the configured address. All other types always use the
			// configured address.
			if( mApp.getDEVCheck().equals("1")) {
				resLen = mTelexCommService.requestApproval(mSendTelex, recvBuf, "203.0.113.10", 9563, 30);
			} else {
				resLen = mTelexCommService.requestApproval(mSendTelex, recvBuf, mApp.getSendIP(), mApp.getSendPort(), 30);
			}
		} else {
			resLen = mTelexCommService.requestApproval(mSendTelex, recvBuf, mApp.getSendIP(), mApp.getSendPort(), timeout);
		}
		// 3099 응답시 수신 데이터 없음
		if (resLen == 3099) { 
			mRes = 3099;
			return 0;
		}

		// A non-negative length is a reply. recvData is one byte longer than the reply, so the
		// parser sees a trailing zero byte.
		if( resLen >= 0 ) {
			// 응답 성공
			mRecvTelegram = new byte[resLen];
			Utils.clearMemory(mRecvTelegram, mRecvTelegram.length);

			byte[] recvData = new byte[resLen+1];
			System.arraycopy(recvBuf, 0, recvData, 0, resLen);
			
			// 전문 파싱
			if( mTransactionData == null ) 
				mTransactionData = new TransactionData();
			mTransactionData.SetData(recvData);
			
			// 보낸쪽 데이터 일부만 사용
			System.arraycopy(mSendTelex, 61, mTransactionData.cardNo, 0, 20);
			System.arraycopy(mSendTelex, 192, mTransactionData.installment, 0, 2);
			System.arraycopy(mSendTelex, 194, mTransactionData.totalAmt, 0, 12);
			System.arraycopy(mSendTelex, 206, mTransactionData.serviceAmt, 0, 12);
			System.arraycopy(mSendTelex, 218, mTransactionData.VAT, 0, 12);
			System.arraycopy(mSendTelex, 230, mTransactionData.supplyAmt, 0, 12);
			System.arraycopy(mSendTelex, 242, mTransactionData.taxfreeAmt, 0, 12);

			// 거래구분 > 응답전문
			if( mTransactionData.transactionCode[0] == 'I' && mTransactionData.transactionCode[1] == 'C' 
				|| mTransactionData.transactionCode[0] == 'M' && mTransactionData.transactionCode[1] == 'S' ) {		// IC or MS 거래일 경우 카드번호 저장 '*' 관련 처리
				
				// IC and MS replies get a fully masked card number; cash-receipt replies get the
				// 37-byte number from offset 154 of the sent telegram.
				String tmp = Utils.getCardFullMask(new String(mTransactionData.cardNo).trim());
				System.arraycopy(tmp.getBytes(), 0, mTransactionData.cardNo, 0, tmp.length());
			} else if( mTransactionData.transactionCode[0] == 'H' && mTransactionData.transactionCode[1] == 'K' ) {	// 현금영수증 거래일 경우 현금영수증 번호 처리
				System.arraycopy(mSendTelex, 154, mTransactionData.cashCustNo, 0, 37);
			}

			// The parse copy and the sent telegram are zeroed; the reply itself is copied from
			// recvBuf into mRecvTelegram afterward.
			Utils.clearMemory(recvData, resLen);
			Utils.clearMemory(mSendTelex, mSendTelex.length);

			System.arraycopy(recvBuf, 0, mRecvTelegram, 0, resLen);
		} else {
			// 응답 실패
			Utils.LogWrapper.writeLog(mContext, TAG, "Telex Error Recv code : " + resLen);
			// Mapping of error lengths: -105, -106, -100 and -1 to -9 give 3001; other values
			// below -100 give 3003; -10 to -99 give 3099. For example, -7 gives 3001, -50 gives
			// 3099 and -120 gives 3003.
			if( resLen < -100 ) {
				if( resLen == -105 || resLen == -106 ) {
					mRes = 3001;
				} else {
					mRes = 3003;
				}
			} else {
				switch (resLen) {
					case -100:
					case -1:
					case -2:
					case -3:
					case -4:
					case -5:
					case -6:
					case -7:
					case -8:
					case -9:
						mRes = 3001;
						break;

					default :
						mRes = 3099;
						break;
				}
			}
		}

		return resLen;
	}


	public void approvalOK() {   
		mResIntent = new Intent();

		// Java groups this as (data present and type HK) or type MS or type IC. The card number
		// goes into the response at offset 336 and the transaction is stored in the DB.
		if( mTransactionData != null &&  mTradeType.equals("HK")  || mTradeType.equals("MS") || mTradeType.equals("IC") ) {//현금영수증요청, MS,IC거래의 경우에만 카드번호 처리
			String strCardNo = new String(mTransactionData.cardNo).trim();
			int iCardSize = strCardNo.length();
			if( iCardSize > 0)
				System.arraycopy(mTransactionData.cardNo, 0, mRecvTelegram, 336, iCardSize);
			
			DBProc();
		}

		// The response is cut to 456 bytes and closed with ETX and CR, 458 bytes in total. The
		// length prefix "0454" counts everything after its own 4 bytes (458 - 4).
		byte[] resData = new byte[458];
		System.arraycopy(mRecvTelegram, 0, resData, 0, 456);
		Utils.clearMemory(mRecvTelegram, mRecvTelegram.length);

		resData[456] = GarveLiaCode.ETX ;
		resData[457] = GarveLiaCode.CR;

		byte[] strRes = String.format("%04d", 454).getBytes();
		System.arraycopy(strRes, 0, resData, 0, strRes.length);

		Utils.LogWrapper.writeLog(mContext, "#ICCheck", "Intent response Data : \n" + Utils.HexDump.dumpHexString(resData));
		// Appended, not assigned, so the response to a second telegram follows the first in the
		// same buffer.
		mRecvtelegramBuffer = Utils.insertBytes(mRecvtelegramBuffer, resData);

		if(!mbl2TrReq) {
			byte[] convertRecDataBuff = new byte[mRecvtelegramBuffer.length];
			System.arraycopy(mRecvtelegramBuffer, 0, convertRecDataBuff, 0, mRecvtelegramBuffer.length);
			mResIntent.putExtra("responseTelegram", convertRecDataBuff);
			mResIntent.putExtra("result", mRes);
			finishApp();
		}

		// The second telegram replaces the first, per-request state is reset, and classifyThread
		// starts a new worker from this thread.
		if (mbl2TrReq) {
			mbl2TrReq = false;
			Utils.clearMemory(mSendTelegram, mSendTelegram.length);
			System.arraycopy(mSendTelegram2, 0, mSendTelegram, 0, mSendTelegram2.length);
			mReqTelLen = mReqTelLen2;
			Utils.clearMemory(mSendTelegram2, mSendTelegram2.length);

			mTradeType = new String(mSendTelegram, 5, 2);
			mTransactionData = null;
			mRecvTelegram = null;

			clearCardData();
			varInit();

			classifyThread();
		}
	}

	/**
	 * Same dispatch as onPostCreate but without the receipt case, so codes 3 and 12 end with 1001
	 * here.
	 */
	public void classifyThread() {
		mCheckTelegram = checkTran(mSendTelegram, mReqTelLen);
		if(mApp.isBackground)
			Utils.moveToForeground(getApplicationContext(), this);
		switch(mCheckTelegram) {
			case 0 :
				PaymentThreadStart();
				break;
			case 2 :
				ByPassThreadStart();
				break;
			default :
				mRes = 1001;
				finishApp();
				break;
		}
	}
		
	public void approvalFailed() {
		
		try{ 
			// With a parsed reply, the result is the server standard code, and the raw reply plus
			// its four text fields (decoded as EUC-KR) go to the caller. Without one,
			// setResultIntent builds a local error telegram for mRes.
			if( mTransactionData != null ) {
				byte[] resData = null;

				mRes = Integer.parseInt(new String(mTransactionData.standardCode));
				mResIntent = new Intent();

				mRecvtelegramBuffer = Utils.insertBytes(mRecvtelegramBuffer, mRecvTelegram);
				resData = new byte[mRecvtelegramBuffer.length];
				System.arraycopy(mRecvtelegramBuffer, 0, resData, 0, mRecvtelegramBuffer.length);

				mResIntent.putExtra("responseTelegram", resData);
				Utils.LogWrapper.writeLog(mContext, "#ICCheck", "Intent response Data : \n" + Utils.HexDump.dumpHexString(mRecvTelegram));

				String msg1 = new String(mTransactionData.message1, "EUC-KR");
				String msg2 = new String(mTransactionData.message2, "EUC-KR");
				String notice1 = new String(mTransactionData.notice1, "EUC-KR");
				String notice2 = new String(mTransactionData.notice2, "EUC-KR");
				
				mResIntent.putExtra("message1", msg1);
				mResIntent.putExtra("message2", msg2);
				mResIntent.putExtra("notice1", notice1);
				mResIntent.putExtra("notice2", notice2);
				mResIntent.putExtra("result", mRes);
			} else {
				setResultIntent(mRes);
			}

			finishApp();
		}catch(Exception e){
			Utils.LogWrapper.writeLog(mContext, TAG, Utils.getPrintStackTrace(e));
		}
	}

	// 에러 발생시(응답 전문 못받은경우)
	public void setResultIntent(int iErr) {
		// Builds an error telegram for iErr into mRecvTelegram, appends its mResTelLen bytes to
		// the accumulated buffer, and puts that buffer, the code and its two messages in a new
		// result intent.
		mResIntent = new Intent();

		try {
			String[] errMsg = {"", ""};
			GarveLiaCode.GetErrMessage(iErr, errMsg);

			if(mRecvTelegram == null) {
				mRecvTelegram = new byte[4096];
				Utils.clearMemory(mRecvTelegram, mRecvTelegram.length);
			}

			// 에러처리 응답전문 가공
			getErrTelegram(iErr, mSendTelegram, mReqTelLen, mRecvTelegram);
			byte[] resData = new byte[mResTelLen];
			System.arraycopy(mRecvTelegram, 0, resData, 0, resData.length);
			mRecvtelegramBuffer = Utils.insertBytes(mRecvtelegramBuffer, resData);
			byte[] convertRecDataBuff = new byte[mRecvtelegramBuffer.length];
			System.arraycopy(mRecvtelegramBuffer, 0, convertRecDataBuff, 0, mRecvtelegramBuffer.length);

			Utils.LogWrapper.writeLog(mContext, TAG, "Response Telegram : \n" + Utils.HexDump.dumpHexString(resData));

			mResIntent.putExtra("result", iErr);
			mResIntent.putExtra("responseTelegram", convertRecDataBuff);
			mResIntent.putExtra("message1", errMsg[0]);
			mResIntent.putExtra("message2", errMsg[1]);
		} catch (Exception e) {
			Utils.LogWrapper.writeLog(mContext, TAG, Utils.getPrintStackTrace(e));
		}
	}

	// 앱에러 가공
	public int getErrTelegram( int iErr, byte[] reqMsg, int iReqMsgLen, byte[] resMsg ) throws UnsupportedEncodingException {
		// The fields are appended in order and the result is passed to
		// Utils.recreatePacketByApprovalFormat. Except for code 1001, the request header is then
		// copied over it. The telegram is copied into resMsg, and its length is kept in
		// mResTelLen.
		String[] errMsg = {"", ""};
		GarveLiaCode.GetErrMessage(iErr, errMsg);

		Date date = Calendar.getInstance().getTime();
		SimpleDateFormat dataFormat = new SimpleDateFormat("yyMMdd", Locale.getDefault());
		SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss", Locale.getDefault());
		// The date and time form a 12-digit yyMMddHHmmss field.
		String curData = dataFormat.format(date) + timeFormat.format(date);
		String errCode = String.format("%04d", iErr);

		byte[] errRet = Utils.insertBytes("  ".getBytes(), "  ".getBytes().length,  "  ".getBytes());	// STX1(1) / STX2(1) 결제 구분
		errRet = Utils.insertBytes(errRet, errRet.length, "    ".getBytes());				// 전문길이
		errRet = Utils.insertBytes(errRet, errRet.length, " ".getBytes());					// ↑1BYTE 예약필드
		errRet = Utils.insertBytes(errRet, errRet.length, "          ".getBytes());			// 전문코드 VAN업체정의 
		errRet = Utils.insertBytes(errRet, errRet.length, "    ".getBytes());				// ↑4BYTE 예약필드
		errRet = Utils.insertBytes(errRet, errRet.length, "            ".getBytes());		// 응답코드
		errRet = Utils.insertBytes(errRet, errRet.length, GarveLiaCode.ERR_STATUS);			// 정상 '1', 비정상, '0'
		errRet = Utils.insertBytes(errRet, errRet.length, errCode.getBytes());				// ↑'0'인 경우 결과메시지
		errRet = Utils.insertBytes(errRet, errRet.length, "    ".getBytes());				// ↑4BYTE 예약필드
		errRet = Utils.insertBytes(errRet, errRet.length, curData.getBytes());				// 거래년월일시 YYMMDDHHMMSS 
		errRet = Utils.insertBytes(errRet, errRet.length, " ".getBytes());					// ↑1BYTE 예약필드
		
		//오류메세지1 16바이트까지 공백으로 채운다
		int byteln = errMsg[0].getBytes("EUC-KR").length;//한글 등 고려
		String spaceSet = errMsg[0];
		for( ; byteln < 16 ; byteln++ ) {
			spaceSet += " ";	
		}

		errRet = Utils.insertBytes(errRet, errRet.length, spaceSet.getBytes("EUC-KR"));// 오류메세지1
		
		
		//오류메세지2 16바이트까지 공백으로 채운다
		byteln = errMsg[1].getBytes("EUC-KR").length;//한글 등 고려
		spaceSet = errMsg[1];
		for( ; byteln < 16 ; byteln++ ) {
			spaceSet += " ";	
		}

		errRet = Utils.insertBytes(errRet, errRet.length, spaceSet.getBytes("EUC-KR"));// 오류메세지2

		// For 3002 and 3003, the 12-byte field at offset 94 of the earlier reply in resMsg is
		// carried over. Other codes get 8 spaces plus the 4-digit code.
		if( (iErr == 3002 || iErr == 3003) && resMsg != null ) {
			// 해당 에러일 경우 기존 응답의 값을 레스폰스에 추가
			errRet = Utils.insertBytes(errRet, errRet.length, "            ".getBytes());	// TIMEOUT
			System.arraycopy (resMsg, 94, errRet, errRet.length-12 , 12);
		} else {
			errRet = Utils.insertBytes(errRet, errRet.length, "        ".getBytes());	// TIMEOUT
			errRet = Utils.insertBytes(errRet, errRet.length, errCode.getBytes());
		}

		errRet = Utils.insertBytes(errRet, errRet.length, "                    ".getBytes());// 업체코드
		errRet = Utils.insertBytes(errRet, errRet.length, "               ".getBytes());	// 전표번호
		errRet = Utils.insertBytes(errRet, errRet.length, "  ".getBytes());		// 결제구분(버전)
		errRet = Utils.insertBytes(errRet, errRet.length, "                ".getBytes());	// 원승인번호
		errRet = Utils.insertBytes(errRet, errRet.length, "  ".getBytes());		// 예약필드
		errRet = Utils.insertBytes(errRet, errRet.length, "                ".getBytes());		// 가맹점번호(TERMINAL_ID)
		errRet = Utils.insertBytes(errRet, errRet.length, "AA".getBytes());			// 통신사코드
		errRet = Utils.insertBytes(errRet, errRet.length, "0000000000000000".getBytes());	// 이동전화번호

		errRet = Utils.insertBytes(errRet, errRet.length, "000000000".getBytes());			// 봉사료
		errRet = Utils.insertBytes(errRet, errRet.length, "000000000".getBytes());			// VAT
		errRet = Utils.insertBytes(errRet, errRet.length, "000000000".getBytes());			// 면세금액
		errRet = Utils.insertBytes(errRet, errRet.length, "000000000".getBytes());			// 공급가액

		errRet = Utils.insertBytes(errRet, errRet.length, "                    ".getBytes());// 정보필드
		errRet =  Utils.insertBytes(errRet, errRet.length, "                                        ".getBytes());	// 가맹점정보(2부/3부 영문표시 )
		errRet = Utils.insertBytes(errRet, errRet.length, "     ".getBytes());				// 동일환불일수
		// Takes 30 bytes at 305 and 10 bytes at 339 from the request telegram itself, not from
		// reqMsg.
		String strTmp = (new String(mSendTelegram, 305, 30) + new String(mSendTelegram, 339, 10));
		errRet = Utils.insertBytes(errRet, errRet.length, strTmp.getBytes());				// 삼성페이 관련 정보

		errRet = Utils.insertBytes(errRet, errRet.length, "                              ".getBytes());			// 예약필드
		errRet	= Utils.insertBytes(errRet, errRet.length, "                                                                                          ".getBytes());	// 현금영수증 발행용 데이터필드

		errRet = Utils.recreatePacketByApprovalFormat(errRet);

		// For code 1001 the request header is not copied. Otherwise 35 bytes from offset 5 are
		// copied, and request transfer codes 0200 and 0420 become their reply codes 0210 and 0430.
		if( iErr != 1001 ) {
			// 요청 전문의 헤더를 응답에 복사
			System.arraycopy (reqMsg, 5 , errRet, 5 , 35);
			byte[] reqTransferCode = new byte[4];
			System.arraycopy (reqMsg, 9 , reqTransferCode, 0 , 4);
			if( Arrays.equals(reqTransferCode, "0200".getBytes()) ) {
				// 0200->0210
				System.arraycopy("0210".getBytes(), 0, errRet, 9, 4);
			} else if( Arrays.equals(reqTransferCode, "0420".getBytes()) ) {
				// 0420->0430
				System.arraycopy("0430".getBytes(), 0, errRet, 9, 4);
			}
		}

		
		System.arraycopy(errRet, 0, resMsg, 0, errRet.length);
		mResTelLen = errRet.length;
		Log.e(TAG, "getErrTelegram : \n" + Utils.HexDump.dumpHexString(errRet));

		return errRet.length;
	}

   /**
    * Stores each integrity check result with a millisecond timestamp, the reader model, the check
    * source ("K" or "S") and the reader error code.
    */
   void dbIntegrityCheckInsert(int errCode, String source) {
    Date date;
	date = Calendar.getInstance().getTime();
	SimpleDateFormat curDate = new SimpleDateFormat("yyMMdd", Locale.getDefault());
	SimpleDateFormat curTime = new SimpleDateFormat("HHmmssSSS", Locale.getDefault());
	
	String strDate = curDate.format(date);
	String strTime = curTime.format(date);

	mDBHelper.setIntegrity(strDate, strTime, mApp.getReaderModelNo(), "0", source, Integer.toString(errCode));
  }
	
	/* 거래 데이터를 DB에 저장 */
	public void DBProc() {
		// The sequence is advanced before the row is written.
		try {
			mDBHelper.setTransactionSeq();
			mDBHelper.setTransactionData(mTransactionData);
		} catch(UnsupportedEncodingException e) {
			Utils.LogWrapper.writeLog(mContext, TAG, Utils.getPrintStackTrace(e));
		}
	}

	/* 서명 데이터를 가져온다 */
	public byte[] getSignData(int tAmt, int installment) {
  		// Returns the signature bytes to embed, or null for no signature. It also keeps the last
  		// signature as hex in the "SignData" preferences, and clears it when no signature is
  		// produced.
  		String tmpSignFlag = " ";
		mPref = getSharedPreferences("SignData", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = mPref.edit();

		String strTransType = new String(mSendTelegram, 453, 1);
		String strTransInstall = new String(mSendTelegram, 5, 2);

		// For type "MI", offsets 453-456 hold the 4-digit length of a data block and the flag
		// follows that block. For example, "0120" puts the flag at 453 + 4 + 120 = 577.
		if( strTransInstall.equals("MI") ) {
			int iMCPTelegramSize = Integer.parseInt(new String(mSendTelegram, 453, 4));
			tmpSignFlag = new String(mSendTelegram, iMCPTelegramSize + 4 + 453, 1);
		} else {
			tmpSignFlag = new String(mSendTelegram, 453, 1);
		}

		// A blank flag becomes "T" when no sign pad is configured, and the pad activity is still
		// launched with that flag.
		if( !mApp.mSignPadState.isSetFlag() && tmpSignFlag.equals(" ") )
			tmpSignFlag = "T";
		
		// S, N, X 인 경우 서명패드를 띄우지 않는다.
		boolean isSignRead = true;
		// S, N and X skip the pad. P reuses the stored signature when it decodes to bytes, and
		// otherwise falls through to the pad.
		if (tmpSignFlag.equals("S") || tmpSignFlag.equals("N") || tmpSignFlag.equals("X")) {
			isSignRead = false;
		} else if (tmpSignFlag.equals("P")) {
			// 저장된 서명이 있으면 그대로 사용
			String curSign = mPref.getString("hexSign", null);
			byte[] encSignData = Utils.hexStringToBytes(curSign);

			if (encSignData != null) {
				prefEditor.putString("hexSign", mPref.getString("hexSign", null));
				prefEditor.commit();
				return Utils.hexStringToBytes(mPref.getString("hexSign", null));
			}

			if( !mApp.mSignPadState.isSetFlag() )
				tmpSignFlag = "T";
		}
		
		if( isSignRead ) {
			Intent mIntent = new Intent(mContext, SignPadActivity.class);
			mIntent.putExtra("totAmt", tAmt);
			mIntent.putExtra("installment", installment);
			mIntent.putExtra("signFlag", tmpSignFlag);

			// The worker blocks in execute(0) with no timeout until onActivityResult delivers the
			// signature or interrupts the thread.
			startActivityForResult(mIntent, GarveLiaCode.DEF_REQUEST_SIGN);
			mRes = mWait.execute(0);
			
			if( mRes == GarveLiaCode.ERROR_SUCCESS ) {
				byte[] tempBuff = new byte[4096];
				int tempLen = mWait.getResData(tempBuff);
	
				byte[] signData = new byte[tempLen];
				System.arraycopy(tempBuff, 0, signData, 0, tempLen);
				prefEditor.putString("hexSign", Utils.bytesToHexString(signData));
				prefEditor.commit();
				
				return signData;
			}
		}

		prefEditor.putString("hexSign", null);
		prefEditor.commit();

		return null;
	}

	/* 전문 생성 */
	public void makeTelex(byte[] signData, int iReqTelegramLength)
	{
		// Converts the request into the outgoing telegram in place, then copies it to mSendTelex
		// and zeroes mSendTelegram. The caller's offset fields must match the fixed layout used
		// here.
		int offset;
		byte[] tmpMCPdata = null;
		int iMCPTelegramSize = 0;
		String strTransType = new String(mSendTelegram, 453, 1);

		// offset tracks where the next variable part is written. For a 455-byte request without
		// EMV data or signature, 'N' goes to 452, ETX and CR to 453-454, the length field becomes
		// "0451", and the telex is 455 bytes.
		offset = iReqTelegramLength-3;

		if( mEncryptedCardData.cardType.equals("MS") ) {
			byte[] tmp =  "MS".getBytes();
			System.arraycopy(tmp, 0, mSendTelegram, 5, tmp.length);
		} else {
			// IC카드(접촉,비접촉)
			byte[] tmp =  "IC".getBytes();
			System.arraycopy(tmp, 0, mSendTelegram, 5, tmp.length);
		}

		if( mCheckTelegram == 92 ) {
			if( new String(mSendTelegram, 335, 4).equals("KSI ") ) {
				byte[] byteCode = "01".getBytes();
				System.arraycopy(byteCode, 0, mSendTelegram, 7, byteCode.length);

			} else if ( new String(mSendTelegram, 335, 4).equals("KSA ")) {
				//do nothing
			} else {
				byte[] byteCode = "80".getBytes();
				System.arraycopy(byteCode, 0, mSendTelegram, 7, byteCode.length);

			}
		}

		// Fixed fields from the card read: 81 '1', 40 entry mode, 61-80 card number, 82-97
		// software model, 98-113 reader model, 114-153 encrypted info, 154-190 track 2.
		byte[] tmp = "1".getBytes();
		System.arraycopy(tmp, 0, mSendTelegram, 81, tmp.length);
		tmp = mEncryptedCardData.posEntryNo;
		System.arraycopy(tmp, 0, mSendTelegram, 40, 1);

		//카드 번호 암호화하지 않고 20자리로 수정
		tmp = mEncryptedCardData.noEncCardNo;
		System.arraycopy(tmp, 0, mSendTelegram, 61,  20);

		//SW 모델 정보
		tmp = mApp.getSwModelNo().getBytes();
		System.arraycopy(tmp, 0, mSendTelegram, 82, 16);

		//리더 정보 넣어준다.
		tmp = mApp.getReaderModelNo().getBytes();
		System.arraycopy(tmp, 0, mSendTelegram, 98, 16);

		// 암호화된 카드데이터 40자리
		tmp = mEncryptedCardData.encInfo;
        System.arraycopy(tmp, 0, mSendTelegram, 114, 40);

		// track2 37자리
		tmp = mEncryptedCardData.track2;
		System.arraycopy(tmp, 0, mSendTelegram, 154, 37);

		// 기존 서명 저장 
		if( strTransType.equals("S") && iReqTelegramLength > 456 ) {// 서명여부 판별
			iMCPTelegramSize = iReqTelegramLength-455;
			tmpMCPdata = new byte[iMCPTelegramSize];
			System.arraycopy(mSendTelegram, 453, tmpMCPdata, 0, iMCPTelegramSize);
			offset -= (iReqTelegramLength - 456);
		}

		// MCP(EMV) 데이터 저장
		if( mEncryptedCardData.emvDataLen > 0 ) {
			String strTmp = String.format("%04d", mEncryptedCardData.emvDataLen);
			tmp = strTmp.getBytes();
			System.arraycopy(tmp, 0, mSendTelegram, 453, tmp.length);
			offset += 4;

			tmp = mEncryptedCardData.emvData;
 			System.arraycopy(tmp, 0, mSendTelegram, 457, mEncryptedCardData.emvDataLen);
 			offset += mEncryptedCardData.emvDataLen;
		}

		// 기존 서명 저장
		if( strTransType.equals("S") && tmpMCPdata != null ) {
			System.arraycopy(tmpMCPdata, 0, mSendTelegram, offset, iMCPTelegramSize);
			offset += iMCPTelegramSize;
		}else if (signData != null && !(new String(signData).equals(""))) {
			// 사인데이터가 있는 경우 새로 생성
			// 서명여부 판별, S , 값 '83' , 값길이'0000000000000000', 사인데이터 길이 00xx
			tmp = "S".getBytes();
			System.arraycopy(tmp, 0, mSendTelegram, offset, tmp.length);
			offset += tmp.length;

			tmp = "83".getBytes();
			System.arraycopy(tmp, 0, mSendTelegram, offset, tmp.length);
			offset += tmp.length;

			tmp = "0000000000000000".getBytes();
			System.arraycopy(tmp, 0, mSendTelegram, offset, tmp.length);
			offset += tmp.length;

			String strTmp = String.format("%04d", signData.length);
			tmp = strTmp.getBytes();
			System.arraycopy(tmp, 0, mSendTelegram, offset, tmp.length);
			offset += tmp.length;

			System.arraycopy(signData, 0, mSendTelegram, offset, signData.length);
			offset += signData.length;
		} else {
			tmp = "N".getBytes();
			System.arraycopy(tmp, 0, mSendTelegram, offset, tmp.length);
			offset += tmp.length;
		}

		tmp = GarveLiaCode.TELEX_END;
		System.arraycopy(tmp, 0, mSendTelegram, offset, 2);        // 'ETX'

		// telegramLength
		String strTmp = String.format("%04d", offset-2);
		tmp = strTmp.getBytes();
		System.arraycopy(tmp, 0, mSendTelegram, 0, tmp.length); // telegram 전체 길이

		mSendTelex = new byte[offset + 2];
		System.arraycopy(mSendTelegram, 0, mSendTelex, 0, mSendTelex.length);
		Utils.clearMemory(mSendTelegram, mSendTelegram.length);

		// The card type bytes are written into the outgoing copy at offset 5 when they equal "MS".
		if(Arrays.equals (mEncryptedCardData.cardType, "MS".getBytes())) {
			tmp = mEncryptedCardData.cardType;
			System.arraycopy(tmp, 0, mSendTelex, 5, tmp.length);

		}
	}
    
 	/**
 	 * Monitor through which worker threads wait for a single reply. execute blocks until a
 	 * setNotify call, a timeout or an interrupt. setNotify also resets the transaction flag to 0,
 	 * so late replies are dropped. getResData hands data out once and then clears it.
 	 */
 	public class Wait {
		private byte[] mResData;
		private int mResLen;
		private long mTimeOut;
		private boolean mIsReady;
		private int mTranFlag;
		private String mStrResData;

		public Wait()
		{
			// Replies are copied into this 4096-byte buffer, so a reply longer than that cannot be
			// stored.
			mResData = new byte[4096]; 
			mTimeOut = 0;
			mIsReady = false;
			mTranFlag = 0;
			mStrResData = "";
			ClearBuff();
		}

		public synchronized void ClearBuff() {
			Utils.clearMemory(mResData, mResData.length);
			mResLen = 0;
		}
			
		public synchronized boolean getIsReady() {
			return mIsReady;
		}

		public synchronized void setIsReady( boolean v ) {
			mIsReady = v;	
		}
		
		// 어떠한 요청인지 설정한다.
	   	public synchronized void setTranFlag(int flag)
		{
	   		mTranFlag = flag;
		}
	   
	   	// 현재 실행중인 요청이 무엇인지 반환한다.
	   	public synchronized int getTranFlag()
		{
	   		return mTranFlag;
		}
	   	
	   	// 수신받은 데이터를 가져온다.
		public synchronized int getResData( byte[] resData)
		{
			Utils.LogWrapper.writeLog(mContext, TAG, "getResData");

			// The caller's buffer must hold mResLen bytes. The stored data is cleared after the
			// copy, so a second call returns 0.
			int resLen = mResLen;
			if( resLen > 0) {
				System.arraycopy(mResData, 0, resData, 0, resLen);
				ClearBuff();
			} else {
				resLen = 0;
			}

			return resLen;
		}
		
		// 응답대기 상태를 해제하고 수신 Data를 설정한다.
		public synchronized void setNotifyResData(byte[] resData) {
			Utils.LogWrapper.writeLog(mContext, TAG, "setNotifyResData");
			// Sets the ready state before the flag is reset and waiters are woken, so the loop in
			// execute ends. A null reply still releases the wait, with no data.
			mIsReady = true;
			if(resData != null) {
				mResLen = resData.length;
				System.arraycopy(resData, 0, mResData, 0, mResLen);
			}
			
			mTranFlag = 0;
			notifyAll();
		}

		// 응답대기 상태를 해제한다.
		public synchronized void setNotify() {
			Utils.LogWrapper.writeLog(mContext, TAG, "setNotify");
			mIsReady = true;
			mTranFlag = 0;
			notifyAll();
		}
		
		public synchronized String  getResDataString() {
			return mStrResData;
		}

		public synchronized void setNotifyResData(String resData) {

			Utils.LogWrapper.writeLog(mContext, TAG, "setNotifyResData");
			mIsReady = true;
			mStrResData = resData;
			mTranFlag = 0;
			notifyAll();
		}

		public synchronized int execute( long timeOut ) {
			Utils.LogWrapper.writeLog(mContext, TAG, "wait execute " + timeOut);

			long startTime = System.currentTimeMillis();			
			// The ready state and the buffer are reset at the start, so a reply that arrived
			// before execute was called is lost.
			setIsReady(false);
			
			int resultCd = GarveLiaCode.ERROR_SUCCESS;
			mTimeOut = timeOut;

			ClearBuff();
			long runtime = 0;
			long leftTime = 0; 
			
			while( !getIsReady() ) {
				try {
					// A timeout of 0 waits without limit. Otherwise the remaining time is
					// recomputed after each wakeup; for example, with 3000 ms and a wakeup after
					// 1200 ms it waits another 1800 ms, and at 0 or less it returns 1004.
					if(mTimeOut == 0)
						wait();
					else {
						runtime = System.currentTimeMillis() - startTime;
						leftTime = mTimeOut - runtime; 
						if(leftTime <= 0) {
							resultCd = 1004;
							break;
						}
						wait(leftTime);
					}
				} catch (InterruptedException e) {
					// An interrupt (cancel button, signature failure, finishApp) ends the wait
					// with 1000.
					resultCd = 1000;
					e.printStackTrace();
					break;
				}
			}
			
			return resultCd;
		}
	}
 	
 	public void commandIDProc(byte commandID, byte[] resData) {
 		// A reply only releases the wait when the current flag expects its command ID: 1 for 0xD0,
 		// 9 for 0x0D, 5 for card data, 10 for 0xF1, 6 for 0xD3, 3 for 0xD4, 4 or 14 for 0xD6 and 7
 		// for 0xD7. Other replies are dropped.
 		switch (commandID)
 		{
 	 		case (byte) 0xD0 :
 				Utils.LogWrapper.writeLog(mContext, TAG, "commandIDProc D0");
 				if( mWait.getTranFlag() == 1 ) {
 					mWait.setNotifyResData(resData);
 				}
     			break;

 			case 0x0d :
				if( mWait.getTranFlag() == 9 ) {
					mWait.setNotifyResData(resData);
				}
 				break;

 	 		case 0x56 :
 	 		case 0x59 :
 			case 0x60 :
 			case (byte) 0xF0 :
 	 		case (byte) 0xD2 :
 	 		case (byte) 0xD5 :
 	 		case (byte) 0xD8 :
 	 		case (byte) 0xD9 :
 	 			Utils.LogWrapper.writeLog(mContext, TAG, "commandIDProc D2");
				if( mWait.getTranFlag() == 5 ) {
 					mWait.setNotifyResData(resData);
 				}
 				break;

 	 		case (byte) 0xF1 :
 	 			if( mWait.getTranFlag() == 10 ) {
 	 				mWait.setNotifyResData(resData);
 	 			}
 	 			break;

 	 		case (byte) 0xD3 :
 	 			Utils.LogWrapper.writeLog(mContext, TAG, "commandIDProc D3");
				if( mWait.getTranFlag() == 6 ) {
 					mWait.setNotifyResData(resData);
 				}
 				break;
 	 		case (byte) 0xD4 :
 	 			Utils.LogWrapper.writeLog(mContext, TAG, "commandIDProc D4");
				if( mWait.getTranFlag() == 3 ) {
 					mWait.setNotifyResData(resData);
 				}
 				break;

 	 		case (byte) 0xD6 : 	// 카드의 상태값 응답
 	 			byte[] codeTmp = new byte[3];
 	 			// The card state is the 3 characters at reply offsets 4-6.
 	 			System.arraycopy(resData, 4, codeTmp, 0, 3);
 	 			String str = new String(codeTmp);			
 	 			if( mWait.getTranFlag() == 4 ) {
 	 				Utils.LogWrapper.writeLog(mContext, TAG, "commandIDProc D6 READER_CARD_STATUS");
 	 				
 	 				mWait.setNotifyResData(resData);
 	 				
 	 				//카드 제거 확인시
 	 				if( str.equals("DEL") ) {
	 					mWait.setTranFlag(5);			
	 					byte[] strAmt = new byte[9];
	 					System.arraycopy(mTotalAmt, 3, strAmt, 0, 9);
	 					mReader.SendDataDevice(mReader.ReaderCardData("IC", strAmt, mApp.getReaderTimeOut().getBytes()));
	 	 			}
 	 			}

 	 			// On lock and motor readers, an inserted card triggers a card-data request
 	 			// whatever the current flag is.
 	 			if( str.equals("INS") ) {
					//락타입 or 자동문 타입시 카드 데이터를 요청한다
	 	 			if( mApp.mLockType || mApp.mMotorType ) {
		 				mWait.setTranFlag(5);
	 	 				    byte[] strAmt = new byte[9];
	 	 				    System.arraycopy(mTotalAmt, 3, strAmt, 0, 9);
	 	 				    mReader.SendDataDevice(mReader.ReaderCardData("IC", strAmt, mApp.getReaderTimeOut().getBytes()));
	 	 	     	}
 	 	 	    }

 	 			//fallback CardStatusMessage 
 	 			if( mWait.getTranFlag() == 14 ) {
 	 				Utils.LogWrapper.writeLog(mContext, TAG, "commandIDProc D6 READER_CARD_STATUS_SUB");
 	 				mWait.setNotifyResData(resData);
 	 			}else{
 	 				Utils.LogWrapper.writeLog(mContext, TAG, "commandIDProc D6 " + mWait.getTranFlag());
 	 				//메세지 변경 
 	 				CardStatusUiChange(resData);			
 	 			}
 	 			break;

 	 		case (byte) 0xD7 :
 	 			if( mWait.getTranFlag() == 7 ) {
 	 				mWait.setNotifyResData(resData);
 	 			}
 	 			break;

 			default:
 				break;
 		}
 	}   

	private void CardStatusUiChange(byte[] resData) {
		
		byte[] codeTmp = new byte[3];
		System.arraycopy(resData, 4, codeTmp, 0, 3);
		String str = new String(codeTmp);			

		// Insertion sets mInsertFlag, which stops PaymentLockAndMotor from sending its extra
		// request, and immediately asks the reader for IC card data with the last nine amount
		// digits.
		if( str.equals("INS") ) {	// 리더기에 카드가 삽입된 경우
			Utils.LogWrapper.writeLog(mContext, TAG, "CardStatusUiChange INS");

			mInsertFlag = true;
			
			UIChange(mTvStatusMsg, "카드가 인식되었습니다.\n카드결제를 진행합니다. 카드를 뽑지 말아주세요.");
			
			byte[] strAmt = new byte[9];
			System.arraycopy(mTotalAmt, 3, strAmt, 0, 9);
			mReader.SendDataDevice(mReader.ReaderCardData("IC", strAmt, mApp.getReaderTimeOut().getBytes()));
		} else if( str.equals("DEL") ){ // 리더기에서 카드가 제거된 경우
			Utils.LogWrapper.writeLog(mContext, TAG, "CardStatusUiChange DEL");
			mInsertFlag = false;

			// Outside fallback, a removal restarts the card-data request and the prompt, moving a
			// flag-4 wait to flag 5 so the card-data reply can release it.
			if( !mFallBackFlag ) {
				UIChange(mTvWaitMsg, "결제를 진행 합니다.");
				if( mWait.getTranFlag() == 4 ) {			
					mWait.setTranFlag(5);
				}
				
				byte[] strAmt = new byte[9];
				System.arraycopy(mTotalAmt, 3, strAmt, 0, 9);
				mReader.SendDataDevice(mReader.ReaderCardData("IC", strAmt, mApp.getReaderTimeOut().getBytes()));
				
				if( mblReqCashCard ) {
					UIChange(mTvStatusMsg, "현금영수증 카드를 읽혀주세요\n(MS)");
				} else {
					UIChange(mTvStatusMsg, "카드를 인식 시켜 주세요.\n(IC카드 / 삼성 페이)");
				}
			}
			
			// 폴백 중 락타입, 모터타입일 경우 메시지 처리
			if( mFallBackFlag && ( mApp.mLockType || mApp.mMotorType )) {
				UIChange(mTvStatusMsg, "카드를 읽는 중입니다.\n잠시만 기다려 주세요.");
			}
		}
	}

	// 화면 메시지 변경 핸들러
	final Handler mMainHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread, so worker and reader threads change the three text views
			// only by posting here through UIChange.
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

	public void UIChange(Object view, String text) {
		Message msg = mMainHandler.obtainMessage();
		// Picks the message code by comparing against the three views; any other view leaves code
		// 0, which updates the status message.
		if( view.equals(mTvStatusMsg) ) {
			msg.what = 0;
		} else if( view.equals(mTvDeviceStatus) ) {
			msg.what = 1;
		} else if( view.equals(mTvWaitMsg) ) {
			msg.what = 2;
		}
		msg.obj = text;
		mMainHandler.sendMessage(msg);
	}
	
	private void finishApp() {
		
		// Without a prepared result intent, an error telegram for mRes is built first. Only
		// ERROR_SUCCESS is returned as RESULT_OK.
		if( mResIntent == null )
			setResultIntent(mRes);
		
		if( mRes == GarveLiaCode.ERROR_SUCCESS ) {
			setResult(RESULT_OK, mResIntent);
		} else {
			setResult(RESULT_CANCELED, mResIntent);
		}
		
		mResIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		// Request, telex and response buffers and the card data are zeroed before the activity
		// ends.
		if( mSendTelegram != null )
			Utils.clearMemory(mSendTelegram, mSendTelegram.length);
		
		if( mSendTelex != null )
			Utils.clearMemory(mSendTelex, mSendTelex.length);

		if( mRecvtelegramBuffer != null )
			Utils.clearMemory(mRecvtelegramBuffer, mRecvtelegramBuffer.length);

		clearCardData();
		// A worker still waiting is woken. mWait is dropped only when no worker is alive to use it
		// after waking.
		if( mWait != null && !mWait.getIsReady() ) {
			mWait.setNotify();
			if( mPaymentThread == null || !mPaymentThread.isAlive() )
				mWait = null;
		}
		
		// The reader gets the same state request used for a reset before it is closed and
		// released.
		if( mReader != null ) {
			// 장치 초기화 명령 보내기
			mReader.SendDataDevice(mReader.requestReaderState("3"));
			
			mReader.CloseDevice();
			mReader = null;
		}
		
		int resultCode = 0;
		if( mRes == GarveLiaCode.ERROR_SUCCESS )
			resultCode = -1;	//RESULT_OK
		
		Utils.LogWrapper.writeLog(mContext, TAG, "PaymentIntentActivity finish , Send ResultCode : " + resultCode);
		mRunningFlag = false;
		// Interrupting both threads ends any remaining wait in the worker.
		if( mPaymentThread != null )
			mPaymentThread.interrupt();
		
		if( mReaderRecvThread  != null )
			mReaderRecvThread.interrupt();
				
		mPaymentThread 		= null;
		mReaderRecvThread	= null;
		
		finish();

		Log.e(TAG, "calling package : " + mApp.callPackageName);
		Log.e(TAG, "this package : " + getPackageName());

		// 다른 어플리케이션에서 호출한 경우 프로세스를 종료한다.
		if( mApp.callPackageName != null && !mApp.callPackageName.equals(getPackageName()) ) {
			// When the activity was started for a result by another package, the process exits
			// right after finish().
			System.exit(0);
		}
	}
	
	/*************************************************************************
	 *
	 *  화면 버튼 이벤트 리스너 (단말기 연결 취소 버튼)   
	 *  
	 *************************************************************************/
	
	View.OnClickListener cancelBtnOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// The interrupt ends a pending Wait.execute with 1000. The button is hidden while
			// telextStart communicates, so a cancel cannot land in the middle of the server
			// exchange.
			if( mPaymentThread != null && mPaymentThread.isAlive() ) {
				mPaymentThread.interrupt();
			}
			
			mRes = 1000;
		}
	};
	
	private void startReaderThread() {
		mReaderRecvThread = new ReaderRecvThread();

		// Daemon so that it does not keep the process alive. The loop below polls every 10 ms
		// until run() has created the handler, because Reader needs that handler.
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
		
		// For USB connections, USB access is requested before the Reader is created.
		if( mApp.mReaderState.getConnType().equals("U") ) {
			// USB 접근 권한 요청
			UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
			Utils.isUSBAvailable(manager,mApp.mReaderState.getDevicePath() , this);
		}

		// Reader posts device replies to the receive thread's handler; they reach commandIDProc
		// from there.
		mReader = new Reader(this, mReaderRecvThread.mReaderHandler, mApp.mReaderState.getConnType() );
	}

	//리더기에서 데이터가 넘어왔을 때, 처리하기 위한 쓰레드
	private class ReaderRecvThread extends Thread {
		Handler mReaderHandler;
	    /**
	     * Runs a Looper so that reader messages are handled one at a time on this thread, apart
	     * from the worker that waits on them.
	     */
	    public void run() {
	        Looper.prepare();

	        mReaderHandler = new Handler(Looper.myLooper()) {
	            @Override
	            public void handleMessage(Message msg) {
	            	Utils.LogWrapper.writeLog(mContext, TAG, "Reader handleMessage() start");
	            	switch (msg.what) {
						case 200:
							// arg1 200 carries a reply and its command byte; 198 (connect failure,
							// 2001), 196 (disconnected, 2099) and 197 (parse error, 2006) end the
							// transaction at once.
							if (msg.arg1 == 200) {
								byte cmdKey = (Byte) msg.obj;
								byte[] resData = msg.getData().getByteArray("resData");
								// 메시지에 남은 원본 데이터를 덮어쓴다.
								byte[] tmp = new byte[resData.length];
								Arrays.fill(tmp, ((byte) 0x00));
								msg.getData().putByteArray("resData", tmp);
								Arrays.fill(tmp, ((byte) 0xFF));
								msg.getData().putByteArray("resData", tmp);
								Arrays.fill(tmp, ((byte) 0x00));
								msg.getData().putByteArray("resData", tmp);

								// Replies are dispatched only while a wait is pending; between a
								// release and the next execute they are dropped.
								if (mWait != null && !mWait.getIsReady())
									commandIDProc(cmdKey, resData);

								Utils.clearMemory(resData, resData.length);
							} else if (msg.arg1 == 198) {
								mRes = 2001;
								finishApp();
							} else if (msg.arg1 == 196) {
								Log.e(TAG, "리더기 연결 끊어짐");
								mRes = 2099;
								finishApp();
							} else if (msg.arg1 == 197) {
								Log.e(TAG, "Data parsing error");
								mRes = 2006;
								finishApp();
							}
							break;
					}

	            	Utils.LogWrapper.writeLog(mContext, TAG, "Reader handleMessage() end");
	            }
	        };

	        Looper.loop();
		}
	}

}
