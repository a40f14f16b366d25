/*
 * Shows whether the card reader, sign pad and CAT device are configured, reading each one's state
 * from the StateSetting application object. A reader or sign pad button starts
 * DeviceConnectActivity for a result, passing which device (DeviceKind "0" or "1") and its current
 * connection type. When that screen returns DEF_RESULT_DEVICE_OK, setDeviceState saves the chosen
 * connection to a per-device SharedPreferences file and to the matching StateSetting entry, then
 * redraws the status rows. Pressing back reports DEF_RESULT_DEVICE_OK to whatever started this
 * screen.
 */
package com.garvelia.kscat_a;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garvelia.kscat_a.common.GarveLiaCode;
import com.garvelia.kscat_a.common.StateSetting;

public class DeviceActivity extends AppCompatActivity {

    public static final String TAG = "DeviceActivity";
    /**
     * Holds whichever preferences file setDeviceState last opened: Reader, SignPad or CAT.
     */
    SharedPreferences mPref;

    public StateSetting mApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);

        mApp = (StateSetting) getApplication();
    }

    /**
     * Redraws the three status rows from StateSetting; a set device shows the set label and color,
     * a connection-type label and its device path, while an unset one shows a dash and a
     * no-connection text.
     */
    public void changeDeviceViewState(){
        // Card Reader
        if(mApp.mReaderState.isSetFlag()){
            TextView mstate = findViewById(R.id.readerState);
            mstate.setText("설정됨");
            mstate.setTextColor(Color.parseColor("#0057B3"));

            TextView mstate_type = findViewById(R.id.readerConnType);

            // Codes B, U, S and F map to Bluetooth, USB, Serial and Fn; any other code leaves the
            // type label with whatever text it already had.
            if(mApp.mReaderState.getConnType().equals("B")){
                mstate_type.setText("Bluetooth");
            }else if(mApp.mReaderState.getConnType().equals("U")){
                mstate_type.setText("USB");
            }else if(mApp.mReaderState.getConnType().equals("S")){
                mstate_type.setText("Serial");
            }else if(mApp.mReaderState.getConnType().equals("F")){
                mstate_type.setText("Fn");
            }
            TextView mCD_device = findViewById(R.id.sText1);
            mCD_device.setText(mApp.mReaderState.getDevicePath());
        }else{
            TextView mstate = findViewById(R.id.readerState);
            mstate.setText("설정안됨");
            mstate.setTextColor(Color.parseColor("#B31E00"));
            TextView mstate_type = findViewById(R.id.readerConnType);
            mstate_type.setText("-");
            TextView mCD_device = findViewById(R.id.sText1);
            mCD_device.setText("연결정보 없음");
        }

        // SignPad
        if(mApp.mSignPadState.isSetFlag()){
            TextView mstate = findViewById(R.id.signPadState);
            mstate.setText("설정됨");
            mstate.setTextColor(Color.parseColor("#0057B3"));

            TextView mstate_type = findViewById(R.id.signPadConnType);

            if(mApp.mSignPadState.getConnType().equals("B")){
                mstate_type.setText("Bluetooth");
            }else if(mApp.mSignPadState.getConnType().equals("U")){
                mstate_type.setText("USB");
            }else if(mApp.mSignPadState.getConnType().equals("S")){
                mstate_type.setText("Serial");
            }else if(mApp.mSignPadState.getConnType().equals("F")){
                mstate_type.setText("Fn");
            }
            TextView mSP_device = findViewById(R.id.sText2);
            mSP_device.setText(mApp.mSignPadState.getDevicePath());
        }else{
            TextView mstate = findViewById(R.id.signPadState);
            mstate.setText("설정안됨");
            mstate.setTextColor(Color.parseColor("#B31E00"));
            TextView mstate_type = findViewById(R.id.signPadConnType);
            mstate_type.setText("-");
            TextView mSP_device = findViewById(R.id.sText2);
            mSP_device.setText("연결정보 없음");
        }

        // CAT
        if(mApp.mCATState.isSetFlag()){
            TextView mstate = findViewById(R.id.CATState);
            mstate.setText("설정됨");
            mstate.setTextColor(Color.parseColor("#0057B3"));

            TextView mstate_type = findViewById(R.id.CATConnType);

            // Unlike the reader and sign pad rows, the CAT row has no F case, so an F code keeps
            // the previous label text.
            if(mApp.mCATState.getConnType().equals("B")){
                mstate_type.setText("Bluetooth");
            }else if(mApp.mCATState.getConnType().equals("U")){
                mstate_type.setText("USB");
            }else if(mApp.mCATState.getConnType().equals("S")){
                mstate_type.setText("Serial");
            }
            TextView mCAT_device = findViewById(R.id.sText3);
            mCAT_device.setText(mApp.mCATState.getDevicePath());
        }else{
            TextView mstate = findViewById(R.id.CATState);
            mstate.setText("설정안됨");
            mstate.setTextColor(Color.parseColor("#B31E00"));
            TextView mstate_type = findViewById(R.id.CATConnType);
            mstate_type.setText("-");
            TextView mCAT_device = findViewById(R.id.sText3);
            mCAT_device.setText("연결정보 없음");
        }
    }

    @Override
    protected void onResume() {
        // Refreshing on every resume keeps the rows current after returning from
        // DeviceConnectActivity or any other screen.
        changeDeviceViewState();
        super.onResume();
    }

    public void mOnClick(View v){
        Intent intent = new Intent(this, DeviceConnectActivity.class);

        // An id not listed here still starts DeviceConnectActivity, but with no extras.
        switch (v.getId()){
            case R.id.midButton1:
                intent.putExtra("DeviceKind","0");
                intent.putExtra("DeviceType",mApp.mReaderState.getConnType());
                break;
            case R.id.midButton2:
                intent.putExtra("DeviceKind","1");
                intent.putExtra("DeviceType",mApp.mSignPadState.getConnType());
                break;
            case R.id.midButton3:
                // The CAT button only shows a toast; the return skips startActivityForResult, so
                // the connect screen is never opened for the CAT device from here.
                Toast.makeText(DeviceActivity.this, "미지원 기능입니다.(열심히 개발 중..)", Toast.LENGTH_SHORT).show();
                intent.putExtra("DeviceKind","2");
                intent.putExtra("DeviceType",mApp.mCATState.getConnType());

                return;
        }
        startActivityForResult(intent, GarveLiaCode.DEF_REQUEST_DEVICE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request code or result code leaves the saved device settings untouched.
        if (requestCode == GarveLiaCode.DEF_REQUEST_DEVICE) {
            if(resultCode == GarveLiaCode.DEF_RESULT_DEVICE_OK) {
                setDeviceState(data);
            }
        }
    }

    public void setDeviceState(Intent intent) {
        // A missing resultDevice extra falls back to 0 and is handled as the reader.
        switch (intent.getIntExtra("resultDevice",0)){
            case 0: // Reader
                // Mode 0 is Context.MODE_PRIVATE; each device kind gets its own preferences file,
                // all using the same key names.
                mPref = getSharedPreferences("Reader", 0);
                SharedPreferences.Editor Reditor = mPref.edit();
                Reditor.putString("ConnType", intent.getStringExtra("ConnType"));
                Reditor.putString("DevicePath", intent.getStringExtra("DevicePath"));
                Reditor.putString("DeviceName", intent.getStringExtra("DeviceName"));
                // 38400 is used when the result carries no baud rate, both in the file and in
                // StateSetting.
                Reditor.putInt("baudRate", intent.getIntExtra("baudRate", 38400));
                // The serial number is written only for USB connections; for other types any
                // serial number already in the file is kept.
                if(intent.getStringExtra("ConnType").equals("U")) {
                    Reditor.putString("DeviceSerialNo", intent.getStringExtra("DeviceSerialNo"));
                }

                // commit writes synchronously, so the file is updated before the in-memory state
                // and the redraw below.
                Reditor.commit();

                mApp.mReaderState.setSetFlag(true);
                mApp.mReaderState.setConnType(intent.getStringExtra("ConnType"));
                mApp.mReaderState.setDevicePath(intent.getStringExtra("DevicePath"));
                mApp.mReaderState.setDeviceName(intent.getStringExtra("DeviceName"));
                mApp.mReaderState.setDeviceBaudRate(intent.getIntExtra("baudRate", 38400));
                break;
            case 1:
                mPref = getSharedPreferences("SignPad", 0);
                SharedPreferences.Editor SPeditor = mPref.edit();
                SPeditor.putString("ConnType", intent.getStringExtra("ConnType"));
                SPeditor.putString("DevicePath", intent.getStringExtra("DevicePath"));
                SPeditor.putString("DeviceName", intent.getStringExtra("DeviceName"));
                SPeditor.putInt("baudRate", intent.getIntExtra("baudRate", 38400));
                if(intent.getStringExtra("ConnType").equals("U")){
                    SPeditor.putString("DeviceSerialNo",intent.getStringExtra("DeviceSerialNo"));
                }
                SPeditor.commit();

                mApp.mSignPadState.setSetFlag(true);
                mApp.mSignPadState.setConnType(intent.getStringExtra("ConnType"));
                mApp.mSignPadState.setDevicePath(intent.getStringExtra("DevicePath"));
                mApp.mSignPadState.setDeviceName(intent.getStringExtra("DeviceName"));
                mApp.mSignPadState.setDeviceBaudRate(intent.getIntExtra("baudRate", 38400));
                break;
            case 2:
                // The CAT branch stores no baud rate, unlike the reader and sign pad branches.
                mPref = getSharedPreferences("CAT", 0);
                SharedPreferences.Editor editor = mPref.edit();
                editor.putString("ConnType", intent.getStringExtra("ConnType"));
                editor.putString("DevicePath", intent.getStringExtra("DevicePath"));
                editor.putString("DeviceName", intent.getStringExtra("DeviceName"));
                if(intent.getStringExtra("ConnType").equals("U")) {
                    editor.putString("DeviceSerialNo", intent.getStringExtra("DeviceSerialNo"));
                }
                editor.commit();
                mApp.mCATState.setSetFlag(true);
                mApp.mCATState.setConnType(intent.getStringExtra("ConnType"));
                mApp.mCATState.setDevicePath(intent.getStringExtra("DevicePath"));
                mApp.mCATState.setDeviceName(intent.getStringExtra("DeviceName"));
                break;
        }
        // One redraw covers whichever device changed.
        changeDeviceViewState();
    }

    @Override
    public void onBackPressed() {
        // Set before super.onBackPressed so the result is in place when the activity finishes, and
        // the caller sees DEF_RESULT_DEVICE_OK even if no device changed.
        setResult(GarveLiaCode.DEF_RESULT_DEVICE_OK);
        super.onBackPressed();
    }
}
