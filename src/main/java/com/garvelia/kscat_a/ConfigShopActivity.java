/*
 * Lets the user enter and register a terminal ID and business number, checked through payment
 * telegrams run by PaymentIntentActivity. Saving validates both fields and sends a TID check
 * telegram; on a zero result the pair is stored and a negative-cancel-prevention telegram follows,
 * whose reply yields a serial that is Base64-encoded and stored with the pair. When getDEVCheck
 * returns "0" and the TID begins with "DPT0TEST", the check telegram is skipped and the pair is
 * stored at once. onActivityResult routes each reply by request code, and touches outside a
 * focused EditText hide the keyboard.
 */
package com.garvelia.kscat_a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.garvelia.kscat_a.common.StateSetting;
import com.garvelia.kscat_a.common.Utils;
import com.garvelia.kscat_a.sqlite.DBHelper;
import com.garvelia.kscat_a.sqlite.ShopConfigContract;

public class ConfigShopActivity extends AppCompatActivity {

    final String TAG = "ConfigShopActivity";

    private StateSetting mApp;
    private Button mSaveButton;
    private Button mCancelButton;
    private EditText mTidEditText;
    private EditText mBizNoEditText;
    private Context mContext;

    private DBHelper mDbHelper;
    /**
     * Read in onCreate; when present, dbProc keeps its VAT and service fields while rewriting the
     * TID and business number.
     */
    private ShopConfigContract.ShopConfigData mShopConfigData;


    /**
     * Request codes that onActivityResult uses to tell the two telegram replies apart.
     */
    int REQUEST_POS_DOWNLOAD = 1;
    int REQUEST_POS_NEGATIVE_CANCEL_PREVENTION = 2;

    // tid length limit to 10
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_shop);

        mApp = (StateSetting) getApplication();
        mDbHelper = new DBHelper(this);
        mContext = this;

        mSaveButton = (Button)findViewById(R.id.tidSaveBtn);
        mCancelButton = (Button)findViewById(R.id.tidCancelBtn);
        mTidEditText = (EditText)findViewById(R.id.tidEditText);
        mTidEditText.setFilters(new InputFilter[] {new InputFilter.AllCaps(), new InputFilter.LengthFilter(10)});
        mBizNoEditText = (EditText)findViewById(R.id.businessEditText);
        // Both fields are capped at 10 characters and validationCheck rejects anything shorter, so
        // accepted values are exactly 10 long.
        mBizNoEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(10)});

        mSaveButton.setOnClickListener(saveButtonClickListener);
        mCancelButton.setOnClickListener(cancelButtonClickListener);

        // Prefills the fields when a shop config is already stored.
        mShopConfigData = mDbHelper.getShopConf();

        if(mShopConfigData != null) {
            mTidEditText.setText(mShopConfigData.mTid);
            mBizNoEditText.setText(mShopConfigData.mBizNo);
        }
    }

    // hide the soft keyboard when touching outside the focused EditText
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View view = getCurrentFocus();
        // Only ACTION_UP and ACTION_MOVE are tested, and web-view classes are excluded.
        if ( view != null
                && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE)
                && view instanceof EditText
                && !view.getClass().getName().startsWith("android.webkit.") ) {
            int scrcoords[] = new int[2];
            view.getLocationOnScreen(scrcoords);
            // Converts the raw screen point into the view's parent coordinates so it compares with
            // getLeft/getTop/getRight/getBottom; raw x 500, left 20 and screen x 120 give 400,
            // outside a view spanning 20 to 300.
            float x = event.getRawX() + (float)view.getLeft() - (float)scrcoords[0];
            float y = event.getRawY() + (float)view.getTop() - (float)scrcoords[1];

            if( x < (float)view.getLeft() || x > (float)view.getRight() || y < (float)view.getTop() || y > (float)view.getBottom() ) {
                InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getApplicationWindowToken(), 0);
            }
        }
        // The event always continues normal dispatch, so the touch still reaches its target.
        return super.dispatchTouchEvent( event );
    }

    View.OnClickListener saveButtonClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            String strTid = mTidEditText.getText().toString();
            String strBizNo = mBizNoEditText.getText().toString();
            boolean fResult = false;

            // Check input
            fResult = validationCheck(strTid, strBizNo);

            // validationCheck runs before this test, so short input still shows its warning when
            // this branch is taken; the branch needs getDEVCheck() "0" and a TID longer than 8
            // starting with "DPT0TEST", and stores the pair without the TID check.
            if( (mApp.getDEVCheck().equals("0"))
                    && (strTid.length() > 8)
                    && (strTid.substring(0,  8).equals("DPT0TEST")) )
            {
                // Stores the pair before any telegram reply; confirming dbProc's success dialog
                // finishes the activity.
                dbProc(strTid, strBizNo);

                // POS NEGATIVE CANCEL PREVENTION START
                byte[] rData = Utils.requestPOSNegativeCancelPrevention(strTid, strBizNo, "################", "################", "        ");
                Intent it = new Intent(ConfigShopActivity.this, PaymentIntentActivity.class);
                it.putExtra("Telegram", rData);
                it.putExtra("TelegramLength", rData.length);
                startActivityForResult(it, REQUEST_POS_NEGATIVE_CANCEL_PREVENTION);
                // POS NEGATIVE CANCEL PREVENTION END
            }
            else if(fResult) {
                // POS 거래고유번호 다운받기 START
                byte[] rData = Utils.requestPOSTIDCheck(strTid, "    ", "            ", strBizNo, "                         ");
                // The reply reaches onActivityResult under REQUEST_POS_DOWNLOAD, and only a zero
                // result there goes on to save.
                Intent it = new Intent(ConfigShopActivity.this, PaymentIntentActivity.class);
                it.putExtra("Telegram", rData);
                it.putExtra("TelegramLength", rData.length);
                startActivityForResult(it, REQUEST_POS_DOWNLOAD);
                // POS 거래고유번호 다운받기  END
            }
        }
    };

    View.OnClickListener cancelButtonClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Both values need at least 10 characters, else a sound plays, a blocking dialog appears and
     * false is returned; their content is not checked.
     */
    public boolean validationCheck(String strTid, String businessNo) {
        boolean fResult = true;


        if( (strTid.length() < 10)
                || (businessNo.length() < 10) ) {
            fResult = false;

            mApp.soundPlay.PlaySound(13);
            AlertDialog.Builder mDialog =  new AlertDialog.Builder(mContext);
            mDialog.setTitle("KSCAT-A")
                    .setMessage("입력 정보를 다시 확인해주세요.")
                    .setCancelable(false)
                    .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .show();
        }

        return fResult;
    }

    /**
     * The serial is stored whether or not a shop config already existed.
     */
    public void dbProc(String strTid, String businessNo, String strSerialNo) {
        mDbHelper.setShopPosSerialNo(strTid, businessNo, strSerialNo);
    }

    public void dbProc(String strTid, String businessNo) {
        AlertDialog.Builder oDialog =  new AlertDialog.Builder(this);
        boolean fResult = true;

        // An existing config keeps its VAT, service and service-charge fields; otherwise only TID
        // and business number are written.
        if(mShopConfigData != null) {
            fResult = mDbHelper.setShopConfig(strTid, mShopConfigData.mVAT, mShopConfigData.mService, mShopConfigData.mServiceChargeType, businessNo);
        }
        else {
            fResult = mDbHelper.setShopConfig(strTid, businessNo);
        }

        if(fResult) {
            oDialog.setTitle(getResources().getString(R.string.app_name))
                    .setMessage("TID가 등록되었습니다.")
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // mApp gets the new TID only after the user confirms, just before the
                            // activity finishes.
                            mApp.setDptId(strTid);

                            finish();
                        }
                    })
                    .show();
        }
        else {
            oDialog.setTitle(getResources().getString(R.string.app_name))
                    .setMessage("TID 등록을 실패했습니다. 다시 확인해주세요")
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AlertDialog.Builder mDialog;
        String message = "";
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_POS_DOWNLOAD) {
            if (resultCode == RESULT_OK) {
                //  Result OK
                int nResult = data.getIntExtra("result", 1);
                if (nResult == 0) {
                    // Reads the fields again at reply time, so the stored pair is whatever is
                    // shown now.
                    String strTid = mTidEditText.getText().toString();
                    String strBizNo = mBizNoEditText.getText().toString();

                    // Save Data
                    dbProc(strTid, strBizNo);

                    // POS NEGATIVE CANCEL PREVENTION START
                    byte[] rData = Utils.requestPOSNegativeCancelPrevention(strTid, strBizNo, "################", "################", "        ");
                    Intent it = new Intent(ConfigShopActivity.this, PaymentIntentActivity.class);
                    it.putExtra("Telegram", rData);
                    it.putExtra("TelegramLength", rData.length);
                    startActivityForResult(it, REQUEST_POS_NEGATIVE_CANCEL_PREVENTION);
                    // POS NEGATIVE CANCEL PREVENTION END

                }
            } else if (resultCode == RESULT_CANCELED) {
                // Result Fail
                try {
                    // Any exception while building this message or dialog, such as from a null
                    // data intent, is only logged.
                    message = data.getStringExtra("message1") + "\n" + data.getStringExtra("message2");

                    mDialog = new AlertDialog.Builder(this);
                    AlertDialog alert = mDialog.setTitle("KSCAT-A")
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            })
                            .show();
                } catch (Exception e) {
                    Utils.LogWrapper.writeLog(this, TAG, Utils.getPrintStackTrace(e));
                }
            }
        }

        else if (requestCode == REQUEST_POS_NEGATIVE_CANCEL_PREVENTION) {
            if (resultCode == RESULT_OK) {
                // Result OK
                byte[] responseTelegram = data.getByteArrayExtra("responseTelegram");
                // Takes 15 bytes from index 88 of the reply, passes them through the platform
                // default charset, Base64-encodes them with the DEFAULT flag (which ends with a
                // line break) and stores the result as the serial.
                byte[] destData = new byte[15];

                System.arraycopy(responseTelegram, 88, destData, 0, 15);

                String serialNumber = new String(destData);
                serialNumber = Base64.encodeToString(serialNumber.getBytes(),Base64.DEFAULT);

                String strTid = mTidEditText.getText().toString();
                String strBizNo = mBizNoEditText.getText().toString();

                dbProc(strTid, strBizNo, serialNumber );
            } else if (resultCode == RESULT_CANCELED) {
                // Result Fail
                data.getByteArrayExtra("responseTelegram");
            }
        }
    }
}
