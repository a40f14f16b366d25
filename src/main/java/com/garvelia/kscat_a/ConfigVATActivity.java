/*
 * Lets the user edit the shop's VAT rate, service-charge rate and service-charge type, loading the
 * current values from the shop config row through DBHelper when the screen opens. The save
 * listener checks that both text fields are non-empty, then dbProc writes the values back with
 * setShopConfig, reusing the stored TID and business number. Only after the success dialog is
 * confirmed are the same values pushed into the StateSetting application object and the screen
 * closed. The radio buttons set mServiceChargeType through mOnClick, and a touch outside the
 * focused field hides the soft keyboard.
 */
package com.garvelia.kscat_a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garvelia.kscat_a.common.StateSetting;
import com.garvelia.kscat_a.sqlite.DBHelper;
import com.garvelia.kscat_a.sqlite.ShopConfigContract;

public class ConfigVATActivity extends AppCompatActivity {

    final String TAG = "ConfigVATActivity";

    private Context mContext;
    private StateSetting mApp;
    private DBHelper mDbHelper;

    private Button mSaveButton;
    private Button mCancelButton;

    private EditText mVATText;
    private EditText mServiceText;

    /**
     * Config row read once in onCreate; null means no row exists yet, which makes dbProc refuse to
     * save and ask for a TID instead.
     */
    private ShopConfigContract.ShopConfigData mShopConfigData;

    /**
     * 0 or 1, matching radio rd1 or rd2; seeded from the stored config, changed by mOnClick, then
     * saved as the service-charge type.
     */
    private int mServiceChargeType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_vat);

        mContext = getApplicationContext();
        mApp = (StateSetting) getApplication();

        // DB helper
        mDbHelper = new DBHelper(this);

        mSaveButton = findViewById(R.id.VATSaveBtn);
        mCancelButton = findViewById(R.id.VATCancelBtn);

        mVATText = findViewById(R.id.VATEditText);
        mServiceText = findViewById(R.id.serviceEditText);

        mSaveButton.setOnClickListener(saveButtonClickListener);
        mCancelButton.setOnClickListener(cancelButtonClickListener);

        RadioButton mRadioButton1 = findViewById(R.id.rd1);
        RadioButton mRadioButton2 = findViewById(R.id.rd2);

        mShopConfigData = mDbHelper.getShopConf();

        // With no stored config the fields stay empty and no radio is checked by code; a stored
        // type other than 0 or 1 also leaves both radios as the layout set them.
        if(mShopConfigData != null) {
            mVATText.setText(String.valueOf(mShopConfigData.mVAT));
            mServiceText.setText(String.valueOf(mShopConfigData.mService));
            mServiceChargeType = mShopConfigData.mServiceChargeType;

            if(mShopConfigData.mServiceChargeType == 0) {
                mRadioButton1.setChecked(true);
                mRadioButton2.setChecked(false);
            } else if(mShopConfigData.mServiceChargeType == 1) {
                mRadioButton1.setChecked(false);
                mRadioButton2.setChecked(true);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event ) {

        View view = this.getCurrentFocus();

        // Acts only when a focused EditText outside android.webkit exists and the event is an up
        // or move, so down events never hide the keyboard.
        if(view != null && ( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) && ( view instanceof EditText) && !view.getClass().getName().startsWith("android.webkit.") ) {

            int scrcoords[] = new int[2];

            view.getLocationOnScreen(scrcoords);

            // Converts the raw screen point into the view's parent coordinates so it can be
            // compared with getLeft, getRight, getTop and getBottom. Example: view on screen at x
            // 100 with left 20 and right 220; a touch at raw x 350 gives 350 + 20 - 100 = 270,
            // beyond 220, so the keyboard is hidden.
            float x = event.getRawX() + view.getLeft() - scrcoords[0];
            float y = event.getRawY() + view.getTop() - scrcoords[1];

            if( (x < view.getLeft()) || (x > view.getRight()) || (y < view.getTop()) || (y > view.getBottom()) )
                ( (InputMethodManager) this.getSystemService( Context.INPUT_METHOD_SERVICE )).hideSoftInputFromWindow( this.getWindow().getDecorView().getApplicationWindowToken(), 0 );
        }

        // The event is always passed on, so hiding the keyboard never swallows the touch.
        return super.dispatchTouchEvent( event );
    }

    Button.OnClickListener saveButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Only emptiness is checked here; dbProc parses both fields with Integer.parseInt, so
            // they must hold plain integer text.
            String vat = mVATText.getText().toString();
            if(vat.length() < 1) {
                Toast.makeText(mContext, "부가세 비율을 확인해주세요.", Toast.LENGTH_SHORT).show();
                // An empty field is refilled with a default and the save stops, so the user must
                // press save again to store it.
                mVATText.setText("10");
                return;
            }

            String service = mServiceText.getText().toString();
            if(service.length() < 1) {
                Toast.makeText(mContext, "봉사료 비율을 확인해주세요.", Toast.LENGTH_SHORT).show();
                // Same pattern as the VAT field, with 0 as the default service rate.
                mServiceText.setText("0");
                return;
            }

            // db 작업
            dbProc(vat, service);
        }
    };

    Button.OnClickListener cancelButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    public void mOnClick(View v) {
        // Any other view id leaves the current type unchanged.
        switch(v.getId()) {
            case R.id.rd1:
                mServiceChargeType = 0;
                break;

            case R.id.rd2:
                mServiceChargeType = 1;
                break;
        }
    }

    public void dbProc(final String vat, final String service) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Saving needs an existing config row, since its TID and business number are written back
        // unchanged in the update.
        if(mShopConfigData != null) {
            // DB update
            boolean result = mDbHelper.setShopConfig(mShopConfigData.mTid, Integer.parseInt(vat), Integer.parseInt(service), mServiceChargeType, mShopConfigData.mBizNo);

            // On success the app-wide rates change only when OK is pressed; on failure the dialog
            // just closes and the entered values stay on screen for another try.
            if (result) {
                builder.setTitle(getResources().getString(R.string.app_name))
                        .setMessage("부가세, 봉사료가 등록되었습니다.")
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 앱 부가세, 봉사료 변경
                                mApp.setVatRate(Integer.parseInt(vat));
                                mApp.setServiceRate(Integer.parseInt(service));
                                mApp.setServiceChargeType(mServiceChargeType);

                                finish();
                            }
                        })
                        .show();
            } else {
                builder.setTitle(getResources().getString(R.string.app_name))
                        .setMessage("부가세, 봉사료 등록에 실패했습니다. 다시 확인해주세요")
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            }

        } else {
            builder.setTitle(getResources().getString(R.string.app_name))
                    .setMessage("TID를 등록 후 다시 시도해주세요.")
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
        }
    }

}
