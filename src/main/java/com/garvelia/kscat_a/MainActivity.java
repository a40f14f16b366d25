package com.garvelia.kscat_a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.garvelia.kscat_a.common.AppVerify;
import com.garvelia.kscat_a.common.GarveLiaCode;
import com.garvelia.kscat_a.common.StateSetting;
import com.garvelia.kscat_a.common.Utils;
import com.garvelia.kscat_a.sqlite.DBHelper;
import com.garvelia.kscat_a.sqlite.ShopConfigContract;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

	/**
	 * Static so other classes can reach this activity's context; it holds the most recently
	 * created instance and is replaced on each onCreate.
	 */
	public static Context mContext;
	/**
	 * Result codes 20 and 21 must match the values PermissionActivity passes to setResult, or
	 * onActivityResult never sees them.
	 */
	private static final int RESULT_PERMISSION_OK = 20;
	private static final int RESULT_PERMISSION_CANCEL = 21;
	private static final int RESULT_DEVICE_OK = 30;
	private static final int RESULT_DEVICE_FAIL = 31;

	public static final String TAG = "KSCAT-A-MAIN";

	AlertDialog.Builder mAlertDialog;
	DBHelper mDBHelper;

	private long mBackKeyPressedTime = 0;
	StateSetting mApp;
	TextView mTV;
    static SharedPreferences mPref;
	public static Handler mUsbHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mContext = this;
		mApp = (StateSetting)getApplication();
		
		// Installed before any other startup work so that an uncaught exception on any thread is
		// written to the app log.
		Thread.setDefaultUncaughtExceptionHandler(new ThreadExceptionHandler());
		Utils.LogWrapper.writeLog(mContext, TAG, "MainActivity start, App Ver : "+mApp.getAppVersion());

//		루팅 기기 검출
		if(Utils.isDeviceRooted()){
			new AlertDialog.Builder(this)
	        .setTitle("KSCAT-A")
	        .setMessage("루팅 단말기에서는 앱을 사용할 수 없습니다.")
	        .setCancelable(false)
	        .setPositiveButton("확인", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finishApp();								
				}
			})
			.show();
		}

		// checkVerify returns true when verification fails or throws, so a true result leads to
		// the tamper dialog.
		if(checkVerify()){
			new AlertDialog.Builder(this)
					.setTitle("KSCAT-A")
					.setMessage("APK가 위,변조 되어 앱을 사용할 수 없습니다.")
					.setCancelable(false)
					.setPositiveButton("확인", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finishApp();
						}
					})
					.show();
		}

		// Database housekeeping and removal of week-old log folders run on every launch, before
		// any screen is shown.
		mDBHelper = new DBHelper(this);
		mDBHelper.setTransactionSeq();
		mDBHelper.deleteRegacyTR();
		mDBHelper.deleteRegacyIntegrityCheck();
		deleteLogs();
		deleteLogsInternalStorage();
		mAlertDialog = new AlertDialog.Builder(this);

		// A status of 0 is treated as no connection; startup still goes on and the app closes only
		// when the dialog is confirmed.
		if(Utils.getNetworkConnectivityStatus(mContext) == 0){
			try{
				new AlertDialog.Builder(mContext)
				.setTitle("네트워크 연결 오류")
				.setCancelable(false)
				.setMessage("네트워크 연결이 되어있지 않아 앱을 사용하실 수 없습니다.\n 네트워크 설정을 확인 후 다시 실행해주세요.")
				.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finishApp();
					}
				})
				.show();
			} catch(Exception e){
				Utils.LogWrapper.writeLog(mContext, TAG, Utils.getPrintStackTrace(e));
			}
		}

		// The reader model saved from an earlier session is loaded before its label is filled, and
		// an empty string is used when none was saved.
		mPref = getSharedPreferences("Variable", MODE_PRIVATE);
		mApp.setReaderModelNo(mPref.getString("ReaderModelNo", ""));
		mTV = (TextView) findViewById(R.id.readerNo);
		String str = mApp.getReaderModelNo();
		mTV.setText(str);
		mTV = (TextView) findViewById(R.id.swNo);
		str = mApp.getSwModelNo();
		mTV.setText(str);
		((TextView) findViewById(R.id.appVersion)).setText(mApp.getAppVersion());

		// FIRST_VIEW stays 0 until PermissionActivity returns RESULT_PERMISSION_OK, so the
		// first-run flow repeats until permissions are accepted.
		mPref = getSharedPreferences("USERINFO", MODE_PRIVATE);
		if (mPref.getInt("FIRST_VIEW", 0) == 0)
		{
			Utils.CheckFirstView(mContext);
		}
		else
		{
			// Android 12 (S, API 31) changed the permission set, so older devices check a separate
			// list.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
				Utils.hasPermissions(mContext, Utils.PERMISSIONS_UNDER_31);
			} else {
				Utils.hasPermissions(mContext, Utils.PERMISSIONS);
			}
		}

		getShopInfo();
	}


	/**
	 * Returns true when verification fails; an exception while verifying also counts as failure.
	 */
	public boolean checkVerify(){

		try {
			AppVerify appVerify = new AppVerify(true, "AppVerify", MainActivity.this);
			return appVerify.checkVerify(MainActivity.this);
		} catch (Exception e) {
			Utils.LogWrapper.writeLog(mContext,TAG,Utils.getPrintStackTrace(e));
		}
		return true;
	}

	/**
	 * When no shop configuration is stored, the application state is left unchanged, and later
	 * button checks rely on the existing DptId.
	 */
	void getShopInfo()
	{
		ShopConfigContract.ShopConfigData data = mDBHelper.getShopConf();
		if (data != null)
		{
			mApp.setDptId(data.mTid);
			mApp.setVatRate(data.mVAT);
			mApp.setServiceRate(data.mService);
			mApp.setServiceChargeType(data.mServiceChargeType);
		}
	}

	/**
	 * Bound to the buttons from the layout. Each payment entry checks in order: first the network,
	 * then the merchant TID, and for card payments also the reader.
	 */
	public void mOnClick(View v) 
	{
    	Intent intent;
    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    	switch(v.getId())
    	{
    	case R.id.DeviceBtn:
			intent = new Intent(this, DeviceActivity.class);
			startActivityForResult(intent, 0);
			break;
    	case R.id.ReportBtn:
			intent = new Intent(this, ReportActivity.class);
			startActivity(intent);
			break;
    	
    	case R.id.SettingBtn:
			intent = new Intent(this, ConfigActivity.class);
			startActivity(intent);
			break;

        case R.id.CancelBtn:
        	if(Utils.getNetworkConnectivityStatus(mContext) == 0){

				dialog.setTitle("네트워크 연결 오류")
						.setCancelable(false)
						.setMessage("네트워크 연결이 되어있지 않아 앱을 사용하실 수 없습니다.\n 네트워크 설정을 확인 후 다시 실행해주세요.")
						.setPositiveButton("확인", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finishApp();
							}
						})
						.show();

			} else {
				// An empty DptId means no merchant TID was registered in settings.
				if(mApp.getDptId().length() == 0) {
					dialog.setTitle(getResources().getString(R.string.app_name))
							.setMessage("환경설정에서 가맹점 TID를 등록 후 다시 시도해주세요.")
							.setCancelable(false)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							})
							.show();
				}
				else {
					intent = new Intent(this, CancelActivity.class);
					startActivityForResult(intent, 8);
				}
			}

			break;

    	case R.id.CreditBtn:
			if(Utils.getNetworkConnectivityStatus(mContext) == 0){

				dialog.setTitle("네트워크 연결 오류")
						.setCancelable(false)
						.setMessage("네트워크 연결이 되어있지 않아 앱을 사용하실 수 없습니다.\n 네트워크 설정을 확인 후 다시 실행해주세요.")
						.setPositiveButton("확인", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finishApp();
							}
						})
						.show();

			} else {
				if(mApp.getDptId().length() == 0) {
					dialog.setTitle(getResources().getString(R.string.app_name))
							.setMessage("환경설정에서 가맹점 TID를 등록 후 다시 시도해주세요.")
							.setCancelable(false)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							})
							.show();
				} else if(mApp.getReaderModelNo().length() == 0){
					dialog.setTitle(getResources().getString(R.string.app_name))
							.setMessage("리더기를 먼저 연결해 주세요.")
							.setCancelable(false)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							})
							.show();
				}
				else {
					intent = new Intent(this, CardActivity.class);
					startActivityForResult(intent, GarveLiaCode.DEF_REQUEST_CARD);
				}
			}

			break;

		case R.id.CashBtn:
			if(Utils.getNetworkConnectivityStatus(mContext) == 0){

				dialog.setTitle("네트워크 연결 오류")
						.setCancelable(false)
						.setMessage("네트워크 연결이 되어있지 않아 앱을 사용하실 수 없습니다.\n 네트워크 설정을 확인 후 다시 실행해주세요.")
						.setPositiveButton("확인", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finishApp();
							}
						})
						.show();

			} else {
				if(mApp.getDptId().length() == 0) {
					dialog.setTitle(getResources().getString(R.string.app_name))
							.setMessage("환경설정에서 가맹점 TID를 등록 후 다시 시도해주세요.")
							.setCancelable(false)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							})
							.show();
				} else {
					intent = new Intent(this, CashActivity.class);
					startActivityForResult(intent, GarveLiaCode.DEF_REQUEST_CASH);
				}
			}

			break;
    	}    	
    }

	@Override
	public void onStart(){
		super.onStart();
	}

	@Override
	public void onDestroy(){
		Log.d(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onStop(){
		Log.d(TAG, "onStop");

		super.onStop();
	}

	@Override
	protected  void onPause(){
		Log.d(TAG, "onPause");

		super.onPause();
	}

	@Override
	protected void onRestart(){
		Log.d(TAG, "onRestart");

		super.onRestart();
	}

	private void finishApp()
	{
		Utils.LogWrapper.writeLog(mContext, TAG, "MainActivity finish");
		ActivityCompat.finishAffinity(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// The first back press, or one more than 2000 ms after the last, only shows a toast; a
			// second press within 2 seconds closes the app.
			if(System.currentTimeMillis() > mBackKeyPressedTime + 2000){
				mBackKeyPressedTime = System.currentTimeMillis();
				Toast.makeText(getApplicationContext(), "뒤로가기를 한번 더 누르시면 앱이 종료됩니다",  Toast.LENGTH_SHORT).show();
				return true;
			}

			finishApp();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		SharedPreferences pref = getSharedPreferences("USERINFO", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		// Dispatch is on resultCode, not requestCode, so any child activity that returns 20, 21,
		// 30 or 31 triggers the matching branch.
		switch(resultCode){

			case RESULT_CANCELED:
			case RESULT_OK:
			// On success the receipt for the newest transaction opens. A cancel without data shows
			// nothing.
			if (resultCode == RESULT_OK)	{
				mApp.soundPlay.PlaySound(2);
				TRResult();
			}
			else if (data != null) {

				String message = "";

				try {
					String notice1 = data.getStringExtra("notice1");
					String notice2 = data.getStringExtra("notice2");
					// A missing message1 or message2 is shown as the text "null"; missing notices
					// become empty lines.
					message = data.getStringExtra("message1") + "\n" + data.getStringExtra("message2") + "\n"
							+ (notice1 == null ? "" : notice1) + "\n"
							+ (notice2 == null ? "" : notice2);

					new AlertDialog.Builder(MainActivity.this)
							.setTitle("KSCAT-A")
							.setMessage(message)
							.setCancelable(false)
							.setPositiveButton("확인", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
				break;

			case RESULT_PERMISSION_OK:
				System.out.println("####RESULT_OK");
				// Records that the first-run permission screen is done so the next launch only
				// re-checks permissions.
				editor.putInt("FIRST_VIEW", 1);
				editor.commit();
				break;

			case RESULT_PERMISSION_CANCEL:
				System.out.println("####RESULT_CANCELED");
				
				editor.putInt("FIRST_VIEW", 0);
				editor.commit();
				mAlertDialog.setTitle(getResources().getString(R.string.app_name))
					.setMessage("필수권한 사용 거부로 인하여 앱이 종료됩니다.")
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							finishApp();
						}
					}).show();
				break;

			case RESULT_DEVICE_OK:
				TextView device = findViewById(R.id.readerNo);
				device.setText(mApp.getReaderModelNo());
				break;

			case RESULT_DEVICE_FAIL:
				break;

		}
	}
	
	/**
	 * Opens the detail screen for the most recent transaction. The index is the row count minus
	 * one, and the date is today as yyMMdd, for example 240315.
	 */
	public void TRResult()
	{
		Calendar cal = Calendar.getInstance();
		Date date = cal.getTime();
		SimpleDateFormat formatter = new SimpleDateFormat ( "yyMMdd", Locale.getDefault() );
		String now = formatter.format(date);
		Intent intent = new Intent(this, TRDetailActivity.class);
		intent.putExtra("trIndex", mApp.getRowIndex()-1);
		intent.putExtra("trDate", now);
		
		startActivityForResult(intent, 0);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		boolean allPermission = false;

		// Every grant result is checked; any denied entry in the same request closes the app.
		allPermission = grantResults.length > 0;
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				allPermission = false;
			}
		}
		
		if (allPermission == false)
		{
			mAlertDialog.setTitle(getResources().getString(R.string.app_name))
				.setMessage("필수권한 사용 거부로 인하여 앱이 종료됩니다.")
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						finishApp();
					}
				}).show();	
		}
	}

    /**
     * Deletes the external log folder for the date seven days back, named by getDate(-7) with its
     * first two characters removed. Older folders are left alone.
     */
    public void deleteLogs(){
		try {
			File file;
			String dateStr = Utils.getDate(-7).substring(2);
			String path = Environment.getExternalStorageDirectory()+"/GARVELIA_log/"+String.format("%s/", dateStr);
			file = new File(path);
			File[] listFiles = file.listFiles();

			// listFiles is called before the exists check, so a missing folder is handled by the
			// check and not by the loop.
			if(file.exists() == true){
				for (File tempFile : listFiles) {
					tempFile.delete();
				}
				file.delete();
			}
		} catch (Exception e) {
			Utils.LogWrapper.writeLog(mContext, TAG,Utils.getPrintStackTrace(e));
		}

    }

	public void deleteLogsInternalStorage(){
		try {
			File file;
			String dateStr = Utils.getDate(-7).substring(2);
			// Same cleanup as deleteLogs, but applied to the app's internal files directory.
			String path = this.getApplicationContext().getFilesDir()+"/GARVELIA_log/"+String.format("%s/", dateStr);
			file = new File(path);
			File[] listFiles = file.listFiles();
			if (file.exists() == true) {
				for (File tempFile : listFiles) {
					tempFile.delete();
				}
				file.delete();
			}
		} catch (Exception e) {
			Utils.LogWrapper.writeLog(mContext, TAG,Utils.getPrintStackTrace(e));
		}
	}
	
	/**
	 * This handler logs and then hands off to the previous default handler.
	 */
	// Taken once, when the class loads, so a handler installed on a later start does not chain
	// to the one before it.
	private static final Thread.UncaughtExceptionHandler sDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();

	class ThreadExceptionHandler implements Thread.UncaughtExceptionHandler {
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			Utils.LogWrapper.writeLog(mContext, "Thread Exception", thread.getName() + " : " + ex.toString());
			if (sDefaultHandler != null) {
				sDefaultHandler.uncaughtException(thread, ex);
			} else {
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
	}

}
