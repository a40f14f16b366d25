package com.garvelia.kscat_a;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;

import java.util.List;

public class PermissionActivity extends AppCompatActivity {

	/**
	 * These values must match MainActivity's RESULT_PERMISSION_OK and RESULT_PERMISSION_CANCEL.
	 */
	int RESULT_PERMISSION_OK = 20;
	int RESULT_PERMISSION_CANCEL = 21;
	String[] mPermission;
	String[] mRequire;
	String mPermission1;
	String mPermission2;
	boolean mRequireCheck = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_permission);
		
		// The caller must supply both the permission and require arrays; if either is missing, the
		// logging loops throw.
		mPermission = getIntent().getStringArrayExtra("permission");
		mRequire = getIntent().getStringArrayExtra("require");
		mPermission1 = getIntent().getStringExtra("permission1");
		mPermission2 = getIntent().getStringExtra("permission2");

		for(String permission : mPermission) {
			Log.e("mPermission : ", permission);
		}
		for(String require : mRequire) {
			Log.e("mRequire : ", require);
		}

		
		TextView permission1 = findViewById(R.id.permission1);
		permission1.setText(mPermission1);
		TextView permission2 = findViewById(R.id.permission2);
		permission2.setText(mPermission2);
		
		View pmsNext = findViewById(R.id.pmsNext);
		pmsNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The request starts only when the user presses the next button, not when the
				// screen opens.
				TedPermission.create() 
				.setPermissionListener(permissionListener) 
				.setDeniedMessage("\n\n권한 변경 시 [설정] > [권한]에서 변경하세요.")
				.setPermissions(mPermission) 
				.check();
			}
		});
		
		mRequireCheck = true;
		
	}

	PermissionListener permissionListener = new PermissionListener() {
		@Override 
		public void onPermissionGranted() { 
			Toast.makeText(getApplicationContext(), "권한 승인됨",	Toast.LENGTH_SHORT).show();
			setResult(RESULT_PERMISSION_OK);
			finish();
		}

		// Denial ends in cancel only when a denied permission name, upper-cased, contains one of
		// the require strings. Any other denials still count as OK.
		@Override public void onPermissionDenied(List<String> deniedPermissions)
		{

			mRequireCheck = false;

			for(String deniedPermission : deniedPermissions) {

				for (String require : mRequire) {
					Log.d(require, deniedPermission);
					Log.d(require, deniedPermission + ";" + (deniedPermission.toUpperCase().indexOf(require) > -1));
					if (deniedPermission.toUpperCase().indexOf(require) > -1) {
						System.out.println("####requirePermission false :" + require);
						mRequireCheck = true;
						break;
					}
				}
			}
			
			if (mRequireCheck == true)
			{
				setResult(RESULT_PERMISSION_CANCEL);
			}
			else
			{
				setResult(RESULT_PERMISSION_OK);
			}
			finish();
		}
	};
	
	private void finishApp() {
		finish();
		// Finishing, moving to the background and then killing the process makes sure nothing from
		// the task keeps running.
		moveTaskToBack(true);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always leads to the exit dialog, and the event is consumed here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this)
            .setTitle(getResources().getString(R.string.app_name))
            .setMessage("필수권한 사용 거부로 인하여 앱이 종료됩니다.")
            .setCancelable(false)
    		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					finishApp();
				}
			}).show();
			return true;
			
		}
		return super.onKeyDown(keyCode, event);
	}
}
