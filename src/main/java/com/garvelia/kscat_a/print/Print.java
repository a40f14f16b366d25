/*
 * Prints transaction receipts and raw print data on the card reader. A ReceiptPrint overload
 * stores the job in fields and starts a printThread. That thread connects the reader and picks a
 * send path from mPrtMode. ReceiptPrintData instead builds and sends receipts on the caller's
 * thread without connecting first. Each send converts text to EUC-KR, may put a model-specific
 * print-mode command first, and then sleeps in proportion to the data length. The CAT branches do
 * nothing.
 */
package com.garvelia.kscat_a.print;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.garvelia.kscat_a.common.GarveLiaCode;
import com.garvelia.kscat_a.common.StateSetting;
import com.garvelia.kscat_a.reader.Reader;
import com.garvelia.kscat_a.sqlite.TransactionContract;

import java.io.UnsupportedEncodingException;

public class Print {

	StateSetting mApp;
	PrintReceipt mReceipt;
	Reader mReader = null;
	TransactionContract.TransactionData mTrData;             // 출력할 거래내용
	Handler mHandler;
	String mPrintType = "";
	String mPrtData = "";

	/**
	 * Selects the printThread path: 1 sends mPrtData, 2 sends mBytePrintData as-is, 3 splits
	 * mBytePrintData into request text and signature, and any other value prints receipts from
	 * mTrData.
	 */
	int mPrtMode = 0;
	int mSignLen = 0;
	/**
	 * mReqLen is the total length of the request-plus-signature bytes, and mSignLen is the length
	 * of the trailing signature. Both are used only by requestPrint(byte[]).
	 */
	int mReqLen = 0;
	byte[] mBytePrintData;
	
	public Print(AppCompatActivity activity) {
		mReader = null;
		mApp = (StateSetting)activity.getApplication();
		mReceipt = new PrintReceipt();
		mHandler  = new Handler();

		// The Reader exists only when reader printing is enabled. Otherwise mReader stays null,
		// and every print path checks the same flag before using it.
		if(mApp.mReaderState.isPrintFlag()) {

            mReader = new Reader(activity,mHandler,mApp.mReaderState.getConnType());
            setReceiveHandler();
        }
	}

	public Print(Reader reader,StateSetting app) {
		mReader = reader;
		mApp = app;
		mReceipt = new PrintReceipt();
	}

	public void ReceiptPrint(TransactionContract.TransactionData pData) {
		mTrData = pData;
		mPrintType = mApp.getPrintType();
		DeviceConnect();
	}

	/**
	 * Runs requestPrint on the calling thread, including its sleeps, and neither connects nor
	 * closes the reader.
	 */
	public void ReceiptPrintData(TransactionContract.TransactionData pData) {
		mTrData = pData;
		mPrintType = mApp.getPrintType();
		requestPrint();
	}

	public boolean IsPrinting() {
		return mApp.mReaderState.isPrintFlag() || mApp.mCATState.isPrintFlag();
	}
	
	public void ReceiptPrint(String str) {
		mPrintType = mApp.getPrintType();
		mPrtData = str;
		DeviceConnect();
	}

	public void ReceiptPrint(byte[] bs) {
		mPrintType = mApp.getPrintType();
		mBytePrintData = bs;
		DeviceConnect();
	}

	/**
	 * Set mPrtMode to 3 for this split to be used.
	 */
	public void ReceiptPrint(byte[] bs,int reqLen,int signLen) {
		mPrintType = mApp.getPrintType();
		mBytePrintData = bs;
		mReqLen = reqLen;
		mSignLen = signLen;
		DeviceConnect();
	}

	/**
	 *  단말프린트 요청
	 * @param pData 출력할 문자열
	 */
	private boolean requestPrint(String pData) {
		byte[] printParam;
		//--리더출력요청--
		if(mApp.mReaderState.isPrintFlag()) {//단말기에 출력설정이 된 상태

			try {
				if(pData.length() > 0) {

					// Compares the first 12 characters of the model number, so the model number
					// must be at least 12 characters long. Only UnsupportedEncodingException is
					// caught in this method.
					if(mApp.getReaderModelNo().substring(0,12).equals("######KSR-04")) {
						printParam = mReader.requestPrintMode();
						mReader.SendDataDevicePrint(printParam);
					}else if(mApp.getReaderModelNo().substring(0,12).equals("#####KSR-04A")) {
						printParam = mReader.requestPrintMode_04A();
						mReader.SendDataDevicePrint(printParam);
					}

					// An empty string sends nothing. This is the case for a receipt whose
					// transaction code is neither card nor cash.
					mReader.SendDataDevicePrint(pData.getBytes("EUC-KR"));
					// Integer division sets the wait at one second per started 500 characters. For
					// example, 1200 characters gives (2 + 1) * 1000 = 3000 ms.
					long waitTime = (pData.length() / 500 + 1) * 1000;
					try {
						Thread.sleep(waitTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		//--별도의 CAT 출력요청--
		//현재는 별도의 CAT출력이 없음.
		if(mApp.mCATState.isPrintFlag()) {
		}
	
		return true;
	}

	private boolean requestSignPrint(byte[] pData) {
		byte[] printParam;

		//--리더출력요청--
		if(mApp.mReaderState.isPrintFlag()) {
			try {
				if(pData.length > 0) {
					// Unlike the string path, both model strings get the requestPrintMode_04A
					// command here.
					if(
						mApp.getReaderModelNo().substring(0,12).equals("######KSR-04") ||
						mApp.getReaderModelNo().substring(0,12).equals("#####KSR-04A")
					){
						printParam = mReader.requestPrintMode_04A();
						mReader.SendDataDevicePrint(printParam);
					}

					mReader.SendDataDevicePrint(pData);
					long waitTime = (pData.length / 500 + 1) * 1000;

					try {
						Thread.sleep(waitTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		//--별도의 CAT 출력요청--
		//현재는 별도의 CAT출력이 없음.
		if(mApp.mCATState.isPrintFlag()) {
		}

		return true;
	}

	private boolean requestPrint(byte[] pData) {
		byte[] printParam;

		//--리더출력요청--
		if(mApp.mReaderState.isPrintFlag()) {
			try {
				if(pData.length > 0) {

					if(
							mApp.getReaderModelNo().substring(0,12).equals("######KSR-04") ||
									mApp.getReaderModelNo().substring(0,12).equals("#####KSR-04A")
					){
						printParam = mReader.requestPrintMode_04A();
						mReader.SendDataDevicePrint(printParam);
					}
					// 앞부분(요청 문자열)은 EUC-KR로 변환하고 뒤의 서명 데이터는 그대로 붙인다
					byte[] printData;
					// Needs mSignLen <= mReqLen <= pData.length. Otherwise arraycopy throws, and
					// the catch below only prints the trace.
					printData = new byte[mReqLen - mSignLen];
					System.arraycopy(pData,0,printData,0,mReqLen-mSignLen);
					// Decodes the text part with the platform default charset before re-encoding
					// it as EUC-KR. For example, with reqLen 1000 and signLen 400, bytes 0 to 599
					// are converted and bytes 600 to 999 are appended unchanged.
					String reqString = new String(printData);
					byte[] req = reqString.getBytes("EUC-KR");
					byte[] signData = new byte[mSignLen];
					System.arraycopy(pData,mReqLen - mSignLen,signData,0,mSignLen);
					byte[] reqSignData = new byte[req.length + mSignLen];
					System.arraycopy(req,0,reqSignData,0,req.length);
					System.arraycopy(signData,0,reqSignData,req.length,signData.length);
					mReader.SendDataDevicePrint(reqSignData);

					// The wait is based on the input length, not on the length of the converted
					// output.
					long waitTime = (pData.length / 500 + 1) * 1000;

					try {
						Thread.sleep(waitTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		//--별도의 CAT 출력요청--
		//현재는 별도의 CAT출력이 없음.
		if(mApp.mCATState.isPrintFlag()) {
		}

		return true;
	}
	/**
	 *  단말프린트 요청
	 */
	private boolean requestPrint() {
		String sData1;
		int printLoop = 1;
		String sPrintType;

		//--리더출력요청--
		if(mApp.mReaderState.isPrintFlag()) {//단말기에 출력설정이 된 상태

			// DEF_PRINT_TOTAL prints two copies, customer then merchant. A customer or merchant
			// type prints one copy of that type. Any other type prints one customer copy.
			if(mPrintType.equals(GarveLiaCode.DEF_PRINT_TOTAL)) printLoop = 2; //내부 설정 출력시
			for(int i = 0; i < printLoop; i++){
				// When the flag is off, mReceipt keeps any header and footer set earlier, which
				// start as empty strings.
				if(mApp.isReceiptHeadFootFlag()) {					
					mReceipt.SetHeader(mApp.getReceiptHeader());
					mReceipt.SetFooter(mApp.getReceiptFooter());
				}
				if(mPrintType.equals(GarveLiaCode.DEF_PRINT_CUSTOMER) || mPrintType.equals(GarveLiaCode.DEF_PRINT_MERCHANT)) sPrintType = mPrintType;
				else{
					if(i == 0) sPrintType = GarveLiaCode.DEF_PRINT_CUSTOMER;
					else sPrintType = GarveLiaCode.DEF_PRINT_MERCHANT;
				}
								
				// Codes are trimmed here before comparing. IC and MS give a card receipt, HK gives
				// a cash receipt, and anything else yields an empty string, which prints nothing.
				if(mTrData.mTRTransactionCode.trim().equals("IC") || mTrData.mTRTransactionCode.trim().equals("MS")){ 		//카드 거래의 영수증
					sData1 = mReceipt.makeCardReceipt(mTrData, sPrintType);
				}else if ( mTrData.mTRTransactionCode.trim().equals("HK")) {                                                //현금거래 영수증
					sData1 = mReceipt.makeCashReceipt(mTrData, sPrintType);
				}else {
					sData1 = "";
				}
				
				requestPrint(sData1);
			}
		}

		//--별도의 CAT 출력요청--
		//현재는 별도의 CAT출력이 없음.
		if(mApp.mCATState.isPrintFlag()) {
		}
		return true;
	}

	private void DeviceConnect() {
		printThread thread = new printThread();
		Thread trd = new Thread(thread);
		trd.start();
	}
	class printThread implements Runnable {
		@Override
		public void run() {
			Log.e("printThread","run");
			Log.e("printThread","isPrintFlag : " + mApp.mReaderState.isPrintFlag());
			boolean _connect = false;
			if(mApp.mReaderState.isPrintFlag()) {
				// Connects on every job. Only the mTrData path closes the device afterwards.
				_connect = mReader.ConnectDevice(mApp.mReaderState.getDevicePath(),mApp.mReaderState.getDeviceName());
				
				if(_connect){//연결되었으면
					if(mReader.IsConnection()) {//연결되었으면
						// mPrtMode is checked before mTrData, so a non-zero mode overrides any
						// transaction data still held.
						if(mPrtMode == 1) requestPrint(mPrtData);
						else if(mPrtMode == 2) requestSignPrint(mBytePrintData);
						else if(mPrtMode == 3) requestPrint(mBytePrintData);
						else if(mTrData != null){								// mTrData가 null로 올 수 있음.
							requestPrint();
							DeviceClose();
						} 
					}
				}
			}
		}
	}
	
	private void DeviceClose() {
		Log.e("Print.java","DeviceCLose");
		//--리더출력요청--
		if(mApp.mReaderState.isPrintFlag()) {
			if(mReader != null) mReader.CloseDevice();
		}
		//--별도의 CAT 출력요청--
		//현재는 별도의 CAT출력이 없음.
		if(mApp.mCATState.isPrintFlag()) {
		}
		
	}
	
	private  void setReceiveHandler() {

		// Uses the Looper of the thread running setReceiveHandler, and replaces the plain Handler
		// created in the constructor.
		mHandler = new Handler(Looper.myLooper()) {
			@Override
			public void handleMessage (Message msg) {
				if (msg.what == 200) {
					if (msg.arg1 != 200) {
					}
				}
			}

		};
	}

	public void setPrtMode(int mode) {
		mPrtMode = mode;
	}
}
