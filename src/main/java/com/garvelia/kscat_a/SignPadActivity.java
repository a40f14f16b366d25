/*
 * Collects a customer signature on screen and, when a signature pad is configured, on an external
 * pad too, then returns it encrypted to the calling activity. onCreate reads the intent extras.
 * When signFlag is not "T" and the pad settings are enabled, it starts a receive thread, whose
 * handler passes pad responses to commandIDProc, and a connect thread that sends the
 * initialization command. Each pad ACK triggers a new sign request until mblFinish is set. The
 * confirm button either asks the pad for its sign data or encrypts the on-screen drawing directly.
 * encSingDataProc sets the activity result, optionally saves a bitmap, and calls closeSignPad,
 * which resets the pad and finishes.
 */
package com.garvelia.kscat_a;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garvelia.interfaces.Approval;
import com.garvelia.kscat_a.common.GarveLiaCode;
import com.garvelia.kscat_a.common.SignView;
import com.garvelia.kscat_a.common.StateSetting;
import com.garvelia.kscat_a.common.Utils;
import com.garvelia.kscat_a.signpad.Signpad;
import com.garvelia.util.OneBitBitmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Path;
import java.util.Locale;

public class SignPadActivity extends AppCompatActivity {

	/**
	 * Drawing surface for both touch input and pad coordinates (command 0xB1); its 1-bit bitmap is
	 * what encSingDataProc encrypts.
	 */
	public  static SignView mSignView;
	/**
	 * A mSignFlag of "T" means on-screen only: no pad thread is started and pad commands are
	 * skipped. It is overwritten from the intent in getIntentData and set to "T" when connecting
	 * fails.
	 */
	public static String TAG = "SignPadActivity", mSignFlag = "";
	Intent mIntent;

	private Approval  mApproval;
	StateSetting      mApp;
	public  Context   mContext;

	/**
	 * Holds the raw pad bytes copied in the 0xB2 case, and after encryption the bytes of the
	 * encrypted string.
	 */
	byte[] mSignData;
	String mEncSignStr;
	String mLanguage = "ko";

	Signpad         mSignPad       = null;

	PadRecvThread 	mPadRecvThread = null;

	public static  Path  signPath;

	int    mTotAmt = 0;
	int    requestType = 0;

	/**
	 * Once true, the next pad ACK no longer re-requests a signature. It is set on cancel, on
	 * encryption and in closeSignPad.
	 */
	boolean mblFinish = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp     = (StateSetting) getApplication();
		mContext = SignPadActivity.this;

		setContentView(R.layout.activity_sign);
		Utils.LogWrapper.writeLog(mContext, TAG, "Start SignActivity");

		mSignView = (SignView) findViewById(R.id.signView);

		mApproval = new Approval();

		if(mApp.isSignAutoCheck()) {
			// Integer.parseInt throws NumberFormatException if the stored auto time is not a plain
			// integer.
			mSignView.setAutoTime(Integer.parseInt(mApp.getSignAutoTime()));
		}
		
		// Must run after mSignView is found, because it calls setLanguage on it; it also sets the
		// mSignFlag checked just below.
		getIntentData();


		if(!mSignFlag.equals("T")) {
			//Signpad Connect Thread
			if(mApp.mSignPadState.isSetFlag()) {
				// startPadThread blocks until the receive handler exists, so mSignPad is built
				// before PadThread calls ConnectDevice on it.
				startPadThread();

				try {
					PadThread padThread = new PadThread();
					Thread   th         = new Thread(padThread);
					th.start();
				} catch (Exception e) {
					// If the connect thread cannot start, fall back to on-screen-only mode and
					// redraw the view.
					Log.e(TAG, e.toString());
					mSignFlag = "T";
					mSignView.invalidate();
				}
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

	}

	private void startPadThread()
	{
		Log.e(TAG, "startPadThread");

		mPadRecvThread = new PadRecvThread();
		// As a daemon thread, the receive loop does not keep the process alive on its own.
		mPadRecvThread.setDaemon(true);
		mPadRecvThread.start();

		// Wait until the receive thread has created its handler
		while (mPadRecvThread.mPadHandler == null) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// For connection type "U", checks the configured USB device path before the pad object is
		// created.
		if(mApp.mSignPadState.getConnType().equals("U")) {
			UsbManager usbman = (UsbManager) getSystemService(Context.USB_SERVICE);
			Utils.isUSBAvailable(usbman, mApp.mSignPadState.getDevicePath(), this);
		}

		// The pad is given the receive handler, so its responses come back as messages handled in
		// PadRecvThread.
		mSignPad = new Signpad(this, mPadRecvThread.mPadHandler, mApp.mSignPadState.getConnType());
	}

	public void PadInit() {
		if(mSignPad != null) {
			mSignPad.SendDataDevice(mSignPad.PadInitialization());
		}
	}

	/**
	 * Always returns 0. The header shows the formatted amount when it is positive, for example
	 * totAmt 15000 gives sign_pad_msg1 filled with formatCurrency(15000); otherwise it shows a
	 * generic message. Texts are EUC-KR encoded for the pad, and "0" is passed for both idle-time
	 * fields.
	 */
	public int PadRequestSign(int totAmt) {
		int nRet = 0;
		String strHeader;

		if(totAmt > 0) {
			strHeader = getString(R.string.sign_pad_msg1, Utils.formatCurrency(totAmt));
		} else {
			strHeader = getString(R.string.sign_pad_msg2);
		}

		String strDisplay  = getString(R.string.sign_pad_msg3);
		String strFooter   = "";

		try {
			byte[] bStrHeader  = strHeader.getBytes("EUC-KR");
			byte[] bStrFoot    = strFooter.getBytes("EUC-KR");
			byte[] bDisplay    = strDisplay.getBytes("EUC-KR");
			byte[] bStrLogo    = "".getBytes("EUC-KR");
			byte[] bIdle_time  = "0".getBytes();
			mSignPad.SendDataDevice(mSignPad.PadSign(bIdle_time, bIdle_time, GarveLiaCode.KSD_PAD_WK_KEY.getBytes()
					, bStrHeader, bStrLogo, bDisplay, bStrFoot));

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return nRet;
	}

	private class PadRecvThread extends Thread {

		Handler mPadHandler;

		@Override
		public void run()
		{
			Log.e(TAG, "PadRecvThread");

			// Prepares and then loops this thread's own Looper, so the thread stays alive running
			// a message loop.
			Looper.prepare();

			// Bound to the main looper, so handleMessage runs on the UI thread even though the
			// handler is created here.
			mPadHandler = new Handler(Looper.getMainLooper()) {

				@Override
				public void handleMessage(Message msg)
				{
					Log.e(TAG, "Pad handleMessage() start");

					switch(msg.what)
					{
						case 300:
							// Only arg1 300 carries data: the command id byte in obj and the
							// payload under "resData". arg1 296 only logs a fixed message, and 298
							// does nothing.
							if(msg.arg1 == 300) {
								byte byteCommandId  = (byte)msg.obj;

								byte[] byteRecvData = msg.getData().getByteArray("resData");
								byte[] resData = new byte[byteRecvData.length];

								commandIDProc(byteCommandId, byteRecvData);

							} else if(msg.arg1 == 298) {

							} else if(msg.arg1 == 296){
								Log.e(TAG, "\uc11c\uba85\ud328\ub4dc \uc5f0\uacb0 \ub04a\uc5b4\uc9d0");
							}
							break;

						default:
							break;
					}
					Utils.LogWrapper.v(TAG, "Pad handleMessage() end");
				}
			};

			Looper.loop();
		}
	}


	private class PadThread implements Runnable
	{
		@Override
		public void run()
		{
			// Uses the device path, name and baud rate from the settings. On success it sends the
			// init command, and the pad's ACK (0x06) then starts the sign request through
			// commandIDProc.
			boolean padIsConn = mSignPad.ConnectDevice(mApp.mSignPadState.getDevicePath(), mApp.mSignPadState.getDeviceName(), mApp.mSignPadState.getDeviceBaudRate());

			if (padIsConn) {
				PadInit();
			} else {
				// Toast and flag change run on the UI thread, because this runnable executes on a
				// worker thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mContext,"\uc11c\uba85\ud328\ub4dc \uc5f0\uacb0 \uc2e4\ud328", Toast.LENGTH_SHORT ).show();
						mSignFlag = "T";
						mSignView.invalidate();
					}
				});
				Thread.interrupted();
			}
		}
	}

	public void commandIDProc(byte bCommand, byte[] resData){
		switch(bCommand){

			case (byte)0x06:
				Utils.LogWrapper.v(TAG, "commandIDProc ACK + blFinish : " + String.valueOf(mblFinish));
				// While not finishing, every ACK re-sends the sign request. After finishing, only
				// readers whose model contains the checked text close and finish here, since
				// closeSignPad leaves them open and waits for this ACK.
				if (!mblFinish) {
					PadRequestSign(mTotAmt);
				} else {
					if(mApp.getReaderModelNo().contains("E600MKS")) {
						mSignPad.CloseDevice();
						mSignPad = null;
						finish();
					}
				}
				break;

			case (byte)0x1B:
				Utils.LogWrapper.v(TAG, "ESC \uc218\uc2e0, \uc11c\uba85\ud328\ub4dc \uc624\ub958");
				break;
						
			case (byte)0xB1:
				//Coordinate Info (Real Time Signature)						 				 
				if(resData[0] == (byte) 0xEE  &&  resData[1] == (byte) 0xEE) {
					mSignView.clear();
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mSignView.setRealTimeXY(resData[0], resData[1]);
						}
					});
				}
				break;
						
			case (byte)0xB2:
				
				//Sign Data Result	
				try {
					//sign x,y length (2)
					int signLength = Utils.byteToInt(resData[20]) * 256 + Utils.byteToInt(resData[21]);
					
					mSignData = new byte[signLength];			
					System.arraycopy(resData, 22, mSignData, 0, signLength);
					// Encrypts the on-screen view's bitmap, not the copied pad bytes, and then
					// overwrites mSignData.
					encSingDataProc();

				} catch (Exception e) {
					// On any failure, such as a payload too short for the declared length, the pad
					// data is dropped and encryption still runs from the view.
					Log.e(TAG, e.toString() );
					mSignData = null;
					encSingDataProc();
				}
				break;
		}
	}

	public void getIntentData() {
		String strDisplay;

		Intent intent 		= getIntent();
		mTotAmt 			= intent.getIntExtra("totAmt", 0);
		String totalAmount 	= String.valueOf(intent.getIntExtra("totAmt", 0));
		int installment    	= intent.getIntExtra("installment", 0);

		// Installment 0 or 1 shows the full-payment label. Other values are zero-padded to two
		// digits, for example 3 becomes "03" and 12 stays "12".
		if(installment == 0 ||installment == 1) {
			strDisplay = getString(R.string.sinpad_full);
			strDisplay = getString(R.string.signpad_subtitle_2, Utils.formatCurrency(totalAmount), strDisplay);
		} else {
			String inst = String.valueOf(installment);

			if(inst.length() < 2){
				inst = "0" + inst;
			}
			strDisplay = getString(R.string.sinpad_installments, inst);
			strDisplay = getString(R.string.signpad_subtitle_2, Utils.formatCurrency(totalAmount), strDisplay);
		}

		String language = intent.getStringExtra("Language");

		// Language priority: the intent extra, then the app setting, then "ko".
		if(language == null) {
			if (mApp.getLanguage() != null)	{
				language = mApp.getLanguage();
			} else {
				language = "ko";
			}
		}
		mLanguage = language;

		Locale locale = new Locale(mLanguage);
		Configuration config = new Configuration();
		config.locale = locale;

		// The new locale only affects strings looked up after this point, such as the pad header
		// texts.
		mContext.getResources().updateConfiguration(config, null);

		mSignView.setLanguage(mLanguage);

		TextView textView = (TextView) findViewById(R.id.signAmount);
		textView.setText(strDisplay);
		mSignFlag  = intent.getStringExtra("signFlag");
	}

	/**
	 * Takes the same path as pressing the confirm button.
	 */
	public void AutoComplete() {
		View v = findViewById(R.id.signOk);
		mOnClick(v);
	}


	public void mOnClick(View view) {
		int id = view.getId();
		
		switch (id) {
		case R.id.signCancel:
			new AlertDialog.Builder(this)
			.setTitle(getString(R.string.signpad_title))
			.setMessage(getString(R.string.sign_cancel_confirm_msg))
			.setCancelable(true)
			.setPositiveButton(getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Confirming the cancel sets the user-cancel result with the fail code before
					// closing.
					mblFinish = true;
					mIntent = new Intent();
					mIntent.putExtra("result", GarveLiaCode.DEF_RES_SIGN_USER_CANCEL);
					setResult(GarveLiaCode.DEF_RESULT_SIGN_FAIL, mIntent);
					closeSignPad();
				}
			})
			.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.show();
			break;

		case R.id.signOk:
			// An empty drawing plays a sound and shows an alert instead of completing.
			if(mSignView.isDrawSign()) {

				// In pad mode, asks the pad for its sign data, whose reply arrives as command
				// 0xB2; otherwise encrypts the view at once.
				if(mSignPad != null && !mSignFlag.equals("T") && mApp.mSignPadState.isSetFlag()) {
					mSignPad.SendDataDevice(mSignPad.PadSignData());
				} else {
					encSingDataProc();
				}
			} else {
				mApp.soundPlay.PlaySound(8);
				new AlertDialog.Builder(this)
						.setTitle(getString(R.string.signpad_title))
						.setMessage(getString(R.string.signview_pad_msg))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.show();
			}
			break;

		case R.id.reSign:
			// Re-sign clears the view, reinitializes the pad and re-sends the same request that
			// PadRequestSign builds.
			mSignView.clear();

			if(!mSignFlag.equals("T") && mApp.mSignPadState.isSetFlag()) {
				mSignPad.SendDataDevice(mSignPad.PadInitialization());
				int totAmt = mTotAmt;
				String strHeader;

				if(totAmt > 0){
					strHeader = getString(R.string.sign_pad_msg1, Utils.formatCurrency(totAmt));
				}else{
					strHeader = getString(R.string.sign_pad_msg2);
				}
				String strDisplay 	= getString(R.string.sign_pad_msg3);
				String strFooter 	= "";

				try {
					byte[] bStrHeader  = strHeader.getBytes("EUC-KR");
					byte[] bStrFoot    = strFooter.getBytes("EUC-KR");
					byte[] bDisplay    = strDisplay.getBytes("EUC-KR");
					byte[] bStrLogo    = "".getBytes("EUC-KR");
					byte[] bIdle_time  = "0".getBytes();
					mSignPad.SendDataDevice(mSignPad.PadSign(bIdle_time, bIdle_time, GarveLiaCode.KSD_PAD_WK_KEY.getBytes()
							, bStrHeader, bStrLogo, bDisplay, bStrFoot));

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			break;
		}
	}

	/* CloseSignPad */
	public void closeSignPad() {
		// Set first so that the ACK to the init command below does not start a new sign request.
		mblFinish = true;

		if(mSignPad != null) {
			mSignPad.SendDataDevice(mSignPad.PadInitialization());
			final Button btn1 = (Button) findViewById(R.id.signOk);
			final Button btn2 = (Button) findViewById(R.id.reSign);
			btn1.setEnabled(false);
			btn2.setEnabled(false);

			// Both buttons stay disabled for 3 s; the Handler uses the calling thread's looper.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					btn1.setEnabled(true);
					btn2.setEnabled(true);
				}
			}, 3000);

			try {
				// Pauses the calling thread 500 ms between the init command and closing the
				// device.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Readers whose model contains this text are closed in the ACK branch of commandIDProc
			// instead.
			if(!mApp.getReaderModelNo().contains("E600MKS")) {
				mSignPad.CloseDevice();
				mSignPad = null;
				finish();
			}
		} else {
			// With no pad object, finish at once.
			finish();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key gets a cancel confirmation with the same result as the cancel button;
		// returning true stops the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this)
			.setTitle("\uc804\uc790\uc11c\uba85")
			.setMessage("\uc11c\uba85 \ucde8\uc18c \uc2dc \uacb0\uc81c\uac00 \ucde8\uc18c\ub429\ub2c8\ub2e4.\n \ucde8\uc18c\ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?")
			.setCancelable(true)
			.setPositiveButton("\ud655\uc778", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					mblFinish = true;
					mIntent = new Intent();
					mIntent.putExtra("result", GarveLiaCode.DEF_RES_SIGN_USER_CANCEL);
					setResult(GarveLiaCode.DEF_RESULT_SIGN_FAIL, mIntent);
					closeSignPad();
		    	}})
		    .setNegativeButton("\ucde8\uc18c", new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog,int which) {
			         // Cancel 버튼 클릭시. 아무 이벤트 없음
		    }})
			.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	//Sign Data => Enc Data
	public void encSingDataProc() {
		try {
			mblFinish = true;

			// Always encrypts the view's 1-bit bitmap. A null result gives the encryption-fail
			// result; otherwise the encrypted bytes are returned under "encSignData" and saved.
			// closeSignPad runs in both cases.
			byte[] signData = mSignView.get1BitBitmap();
			mEncSignStr = mApproval.encryptSign(signData);

			if(mEncSignStr == null) {
				mIntent = new Intent();
				mIntent.putExtra("result", GarveLiaCode.DEF_RES_SIGN_ENC_FAIL);
				setResult(GarveLiaCode.DEF_RESULT_SIGN_FAIL, mIntent);
			} else {
				mSignData  = mEncSignStr.getBytes();
				mIntent = new Intent();
				mIntent.putExtra("encSignData", mSignData);
				setResult(GarveLiaCode.DEF_RESULT_SIGN_OK, mIntent);
				saveToBMP(mSignData);
			}
			closeSignPad();
		} catch(Exception e) {
			// Exceptions are only written to the log, so no result or close follows from this
			// path.
			Utils.LogWrapper.writeLog(this, TAG, Utils.getPrintStackTrace(e));
		}
	}

	public void MakeDir(String path) {
		File f = new File(path);
		if(! f.exists() ) {
			f.mkdirs();
		}
	}

	public void saveToBMP(byte[] signData)
	{
		// Saving happens only when the sign-save setting is on.
		if(!mApp.isSignSaveCheck()) {
			return;
		}

		// Converts the given data into bitmap file bytes.
		byte[] signBmp = OneBitBitmap.convertFromSignData(signData);
		// null when the sign data does not expand to a bitmap
		if(signBmp == null) {
			return;
		}

		// Above API 29 the file goes through MediaStore under Pictures. Older versions write to
		// the public GARVELIA directory.
		if(Build.VERSION.SDK_INT>29){
			saveFileToMediaStore(signBmp);
		} else {
			SaveImage(signBmp);
		}
	}

	public void SaveImage(final byte[] bmpData) {
		// Always writes the fixed name Sign.bmp, replacing any earlier file, and posts the toast
		// to the main looper.
		String saveFilePath = Environment.getExternalStoragePublicDirectory("/GARVELIA").toString();

		MakeDir(saveFilePath);
		File file = new File(saveFilePath, "Sign.bmp");

		try {
			FileOutputStream output = new FileOutputStream(file);
			output.write(bmpData);
			output.close();
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mContext, "GARVELIA \ud3f4\ub354\uc5d0 \uc800\uc7a5 \ub418\uc5c8\uc2b5\ub2c8\ub2e4.", Toast.LENGTH_LONG).show();
				}
			}, 0);

			//Broadcast forcing a media scan of the file.
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.toString())));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void saveFileToMediaStore(final byte[] bmpData){
		// Rechecks the setting, since this method is public and can be called directly.
		if(!mApp.isSignSaveCheck()) {
			return;
		}

		ContentValues contentValues = new ContentValues();
		contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, "Sign.bmp");
		contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "Image/*");
		contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

		ContentResolver contentResolver = getContentResolver();
		//if sign.bmp file existed
		contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,MediaStore.Images.Media.DISPLAY_NAME+"='Sign.bmp'",null);
		//insert data
		Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

		try{
			// Opens the new entry for writing; a null descriptor is only logged.
			ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(uri,"w",null);
			if(pfd==null){
				Log.d("pfdNull : ","null");
			}else{
				FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
				fos.write(bmpData);
				fos.close();

				Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mContext, "\uc804\uc790\uc11c\uba85\uc774 Pictures/GARVELIA \ud3f4\ub354\uc5d0 \uc800\uc7a5\ub418\uc5c8\uc2b5\ub2c8\ub2e4.", Toast.LENGTH_LONG).show();
					}
				}, 0);

				contentValues.clear();
				// Clears IS_PENDING after the write so the entry becomes visible to other apps.
				contentValues.put(MediaStore.MediaColumns.IS_PENDING,0);
				contentResolver.update(uri, contentValues, null,null);
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
