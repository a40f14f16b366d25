/*
 * Shows the settings menu: the current TID and VAT/service rates, buttons that open the settings
 * screens, and a store link for updates. The VAT and integrity screens open only once a TID is
 * set. The integrity screen is started for a result, and a RESULT_DEVICE_FAIL result leads to a
 * dialog whose OK ends the process. On short screens the six menu icons shrink to 50 dp when the
 * activity is created.
 */
package com.garvelia.kscat_a;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garvelia.kscat_a.common.StateSetting;

public class ConfigActivity extends AppCompatActivity {
    private static final String TAG = "ConfigActivity";

    private static final int APP_UPDATE_REQ_CODE = 9999;

    private static final int RESULT_DEVICE_OK = 30;
    private static final int RESULT_DEVICE_FAIL = 31;

    TextView mTextView;
    StateSetting mApp;

    double ySizePerDpi;
    /**
     * Builder created once in onCreate and reused for the integrity-failure dialog; mOnClick makes
     * its own builder on each click.
     */
    AlertDialog.Builder mAlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);

        mApp = (StateSetting)getApplication();
        mAlertDialog = new AlertDialog.Builder(this);

        // 이미지 사이즈 변경
        ySizePerDpi = 0;
        int height = 0;

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int density = dm.densityDpi;

        Point size = new Point();
        display.getSize(size);
        height = size.y;

        // Screen height in inches, from pixels divided by dots per inch; e.g. 1280 px at 320 dpi
        // gives 4.0 and triggers shrinking, while 1920 px at 420 dpi gives about 4.57 and does
        // not.
        ySizePerDpi = (double) height/density;

        if (ySizePerDpi <= 4.0) {
            imageSizeChange();
        }

    }

    @Override
    protected void onResume() {

        // The TID line is rewritten only when a TID exists, otherwise the layout text stays. The
        // rates line is refreshed on every resume, so changes made in the sub-screens show on
        // return.
        if (mApp.getDptId().length() > 0) {
            mTextView = (TextView) findViewById(R.id.sText1);
            mTextView.setText("TID : " + mApp.getDptId());
        }

        mTextView = (TextView) findViewById(R.id.sText2);
        mTextView.setText("VAT:" + mApp.getVatRate() + "% / 봉사료:" + mApp.getServiceRate() + "%");

        super.onResume();
    }

    /**
     * Sets the six image buttons to a 50 dp square, converted to pixels with the current display
     * density; e.g. at a density factor of 2 each becomes 100 px.
     */
    public void imageSizeChange() {
        ViewGroup.LayoutParams params;
        ImageButton image;
        int sizeDp = 50;
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)sizeDp, this.getResources().getDisplayMetrics());

        image = (ImageButton) findViewById(R.id.merchantCfg);
        params = image.getLayoutParams();
        params.height = params.width = size;
        image.setLayoutParams(params);

        image = (ImageButton) findViewById(R.id.vatCfg);
        params = image.getLayoutParams();
        params.height = params.width = size;
        image.setLayoutParams(params);

        image = (ImageButton) findViewById(R.id.integrityCfg);
        params = image.getLayoutParams();
        params.height = params.width = size;
        image.setLayoutParams(params);

        image = (ImageButton) findViewById(R.id.addSettings);
        params = image.getLayoutParams();
        params.height = params.width = size;
        image.setLayoutParams(params);

        image = (ImageButton) findViewById(R.id.logSend);
        params = image.getLayoutParams();
        params.height = params.width = size;
        image.setLayoutParams(params);

        image = (ImageButton) findViewById(R.id.playStore);
        params = image.getLayoutParams();
        params.height = params.width = size;
        image.setLayoutParams(params);
    }

    public void mOnClick(View v) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        switch (v.getId()) {
            case R.id.midButton1:
                //가맹점 설정
                startActivity(new Intent(ConfigActivity.this, ConfigShopActivity.class));
                break;
            case R.id.midButton2:
                //VAT&봉사료 설정
                if (mApp.getDptId().length() > 0) {
                    startActivity(new Intent(ConfigActivity.this, ConfigVATActivity.class));
                } else {
                    alertDialog.setTitle(getResources().getString(R.string.app_name))
                            .setMessage("가맹점 TID를 등록 후 다시 시도해주세요.")
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {}
                            }).show();
                }
                break;
            case R.id.midButton3:
                // 단말 무결성
                if (mApp.getDptId().length() > 0) {
                    // Started for a result with request code 0, so onActivityResult handles it as
                    // a code other than APP_UPDATE_REQ_CODE.
                    startActivityForResult(new Intent(ConfigActivity.this, ConfigIntegrityActivity.class), 0);
                } else {
                    alertDialog.setTitle(getResources().getString(R.string.app_name))
                            .setMessage("가맹점 TID를 등록 후 다시 시도해주세요.")
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {}
                            }).show();
                }
                break;
            case R.id.midButton4:
                //부가설정
                startActivity(new Intent(ConfigActivity.this, AddSettingsActivity.class));
                break;
            case R.id.midButton5:
                //로그 설정
                startActivity(new Intent(ConfigActivity.this, LogSettingActivity.class));
                break;
            case R.id.midButton6:
                // App Update
                onAppUpdateBtn();
                break;
            case R.id.midButton7:
                // 개인정보처리방침
                startActivity(new Intent(ConfigActivity.this, PrivacyStateMentActivity.class));
                break;
        }
        return;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_DEVICE_FAIL result from a request other than the update request triggers
        // the exit dialog.
        if(requestCode != APP_UPDATE_REQ_CODE){
             if (resultCode == RESULT_DEVICE_FAIL) {
                mAlertDialog.setTitle(getResources().getString(R.string.app_name))
                        .setMessage("무결성 점검 실패로 앱이 종료됩니다.")
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finishApp();
                            }
                        }).show();
            }
        }
    }

    /**
     * Finishes the activity, sends the task to the back and then kills its own process, so the app
     * ends after the dialog's OK instead of returning to an earlier screen.
     */
    private void finishApp() {
        finish();
        moveTaskToBack(true);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void onAppUpdateBtn(){

        // Open PlayStore
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The market URI names this app's own package, and setPackage limits the intent to the
        // Play Store app so no other handler is offered.
        intent.setData(Uri.parse("market://details?id=" + getPackageName()));
        intent.setPackage("com.android.vending");
        startActivity(intent);
    }
}
