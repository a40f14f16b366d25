/*
 * Runs a two-stage reader integrity check and shows a per-day history of its results. Pressing the
 * check button disables it and starts a background thread that connects the reader and sends a
 * state request. The reply arrives through mReaderHandler and goes to commandIDProc, which
 * requests a key-type check and, if that passes, a software-type check. Each check reply is
 * written to the database before its result is judged, and mIntegrityCheck and mCheckType carry
 * the stage between replies. The date field and the inquiry button reload the list for a yy/MM/dd
 * date through dbIntegrityCheckInquiry.
 */
package com.garvelia.kscat_a;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garvelia.kscat_a.common.ErrorData;
import com.garvelia.kscat_a.common.GarveLiaCode;
import com.garvelia.kscat_a.common.StateSetting;
import com.garvelia.kscat_a.common.Utils;
import com.garvelia.kscat_a.reader.Reader;
import com.garvelia.kscat_a.sqlite.DBHelper;
import com.garvelia.kscat_a.sqlite.IntegrityContract;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ConfigIntegrityActivity extends AppCompatActivity {
    final String TAG = "ConfigIntegrityActivity";

    private StateSetting mApp;
    Context mContext;
    DBHelper mDBHelper;
    Handler mReaderHandler;
    Reader mReader;
    Button mIntegrityCheckBtn;
    Button mInquiryBtn;
    Button mCloseBtn;
    ListView mListView;
    ArrayAdapter<String> mAdapter;

    /**
     * Sent with each integrity request and stored with each result row; the history list shows "K"
     * as KEY and any other value as SW.
     */
    String mCheckType = "K";    // K or S
    /**
     * Reset to 0 at each state response and after a passing second stage, so a new run always
     * starts with the key check.
     */
    int mIntegrityCheck = 0;        // 기본값 0 (0 : 초기상태, 1 : key 점검 완료)

    /**
     * Holds the date last picked in the dialog and seeds the next dialog; it starts at the time
     * the activity was created, not at the text shown in the field.
     */
    Calendar mMyCalendar = Calendar.getInstance();

    /**
     * Stores the picked date, then through updateLabel refreshes the field and reloads that day's
     * history; the picker's zero-based month matches Calendar.MONTH.
     */
    DatePickerDialog.OnDateSetListener mMyDatePicker = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            mMyCalendar.set(Calendar.YEAR, year);
            mMyCalendar.set(Calendar.MONTH, monthOfYear);
            mMyCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            updateLabel();
        }
    };

    /**
     * Set by mOnClick before the date dialog opens, because updateLabel reads its id when the
     * dialog calls back.
     */
    View mView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_integrity);

        mContext = this;
        mApp = (StateSetting) getApplication();
        mDBHelper = new DBHelper(mContext);

        // The handler must exist before the Reader is built, since the Reader is given
        // mReaderHandler to deliver its replies.
        setReceiveHandler();
        mReader = new Reader(this, mReaderHandler, mApp.mReaderState.getConnType());

        mIntegrityCheckBtn = (Button) findViewById(R.id.IntegrityBtn);
        mInquiryBtn =  (Button) findViewById(R.id.IntegrityInquiryBtn);
        mCloseBtn = (Button)findViewById(R.id.CloseBtn);
        mListView = findViewById(R.id.integrityCheckList);

        // Fills the date field with today and loads today's history as the first list shown.
        setToday();
    }

    public void setToday(){
        Date now = Calendar.getInstance().getTime();

        // Uses the same yy/MM/dd pattern as updateLabel, so the inquiry can strip the slashes and
        // query in the yyMMdd form rows are stored with.
        SimpleDateFormat sdfNow = new SimpleDateFormat("yy/MM/dd", Locale.getDefault());
        String strTime = sdfNow.format(now);

        TextView mDate = findViewById(R.id.startDate);
        mDate.setText(strTime);

        dbIntegrityCheckInquiry(strTime);
    }

    /**
     * Click target for the close, check, inquiry and date views, dispatched by view id.
     */
    public void mOnClick(View v) {
        switch (v.getId()) {
            case R.id.CloseBtn :
                finish();
                break;
            case R.id.IntegrityBtn :
                // DeviceClose sets mReader to null after each finished run, so a fresh Reader is
                // built here for a repeat check.
                if (mReader == null) {
                    mReader = new Reader(this, mReaderHandler, mApp.mReaderState.getConnType());
                }

                Button integrityCheckBtn = (Button) findViewById(R.id.IntegrityBtn);
                integrityCheckBtn.setBackgroundColor(Color.rgb(0 , 48 , 99));
                // The button stays disabled until the run succeeds or a connection failure
                // re-enables it, which keeps a second connect thread from starting mid-run.
                integrityCheckBtn.setEnabled(false);

                Toast.makeText(this, "무결성 점검 중...", Toast.LENGTH_SHORT).show();
                deviceConnect();
                break;
            case R.id.IntegrityInquiryBtn :
                // Reuses whatever date text is shown, whether it came from setToday or from the
                // picker.
                TextView mDate = findViewById(R.id.startDate);
                String strTime = mDate.getText().toString();
                dbIntegrityCheckInquiry(strTime);
                break;
            case R.id.startDate :
                mView = v;
                new DatePickerDialog(this, mMyDatePicker, mMyCalendar.get(Calendar.YEAR),
                        mMyCalendar.get(Calendar.MONTH), mMyCalendar.get(Calendar.DAY_OF_MONTH)).show();
                break;
        }
    }

    /**
     * Connecting runs off the UI thread; its outcome comes back through mReaderHandler or a
     * main-looper post.
     */
    public void deviceConnect() {
        readerThread rTread = new readerThread();
        Thread thread = new Thread(rTread);
        thread.start();
    }

    /**
     * Dropping the reference lets mOnClick build a new Reader on the next check.
     */
    private void DeviceClose() {
        if(mReader != null) {
            mReader.CloseDevice();

            mReader = null;
        }
    }

    private void updateLabel() {
        String myFormat = "yy/MM/dd";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.KOREA);

        // mView is set only from the startDate case in mOnClick, so this holds whenever the picker
        // was opened there.
        if (mView.getId() == R.id.startDate) {
            TextView mDate = findViewById(R.id.startDate);
            mDate.setText(sdf.format(mMyCalendar.getTime()));
        }

        // Acts as an inquiry click so the list follows the newly chosen date.
        View temp = findViewById(R.id.IntegrityInquiryBtn);
        mOnClick(temp);
    }


    /**
     * Reader Handler 설정 - 이 메서드는 수정하지 마세요.
     * 단말기 통신 결과는 아래의 ReceiveHandler에서 처리 합니다.
     */
    public void setReceiveHandler() {
        // Bound to the looper of the calling thread, the UI thread when called from onCreate, so
        // the toast and button changes below run there.
        mReaderHandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 200) {
                    // Messages with any other what or arg1 value are ignored.
                    if (msg.arg1 == 200) {
                        // 받은 응답 데이터를 명령 처리 메서드에 전달
                        commandIDProc((byte) msg.obj, msg.getData().getByteArray("resData"));
                    }
                    else if(msg.arg1 == 198) {
                        // Restores the button's normal color and enables it so the user can retry.
                        Toast.makeText(ConfigIntegrityActivity.this, "리더기 연결 실패!", Toast.LENGTH_SHORT).show();

                        Button integrityCheckBtn = (Button) findViewById(R.id.IntegrityBtn);
                        integrityCheckBtn.setBackgroundColor(Color.rgb(0 , 87 , 179));
                        integrityCheckBtn.setEnabled(true);
                    }
                }
            }
        };
    }

    /**
     * Drives the sequence state reply, key check request, key result, software check request,
     * software result; mIntegrityCheck tells which result has arrived.
     */
    public void commandIDProc(byte commandID, byte[] resData) {
        Utils.LogWrapper.writeLog(this, TAG, "commandIDProc() start");
        int errCode = 0;

        switch (commandID) {
            case -48: // 상태응답

            {
                // Stores the state reply in the shared device data before the key check is
                // requested.
                mApp.mReaderDeviceData.SetData(resData);
                // Key 타입 무결성 체크
                mIntegrityCheck = 0;
                mCheckType = "K";
                byte[] rData = mReader.requestReaderIntegrity(mApp.getReaderModelNo(), mCheckType);
                mReader.SendDataDevice(rData);
                break;
            }

            case -44: // 무결성 점검 응답
            {
                // Every check reply is recorded, pass or fail, under the type currently in
                // mCheckType.
                errCode = ErrorData.getErrorCode(resData);

                dbIntegrityCheckInsert(errCode);

                // Any non-zero error code takes the failure branch.
                if(errCode == ErrorData.RTN_SUCCESS) {
                    // Stage 0 means the key result arrived; mCheckType switches to "S" before the
                    // request, so the next reply is recorded as the software check.
                    if(mIntegrityCheck == 0) {
                        mIntegrityCheck = 1;

                        // S/W 타입 무결성 체크
                        mCheckType = "S";
                        byte[] rData = mReader.requestReaderIntegrity(mApp.getReaderModelNo(), mCheckType);
                        mReader.SendDataDevice(rData);
                    }
                    else if(mIntegrityCheck == 1) {
                        Toast.makeText(getApplicationContext(), "무결성 점검 성공.", Toast.LENGTH_SHORT).show();
                        // Reports success to the caller; setToday then reloads today's list so the
                        // new rows appear.
                        setResult(GarveLiaCode.DEF_RESULT_DEVICE_OK);

                        setToday();

                        mIntegrityCheck = 0;

                        DeviceClose();
                        Button integrityCheckBtn = (Button) findViewById(R.id.IntegrityBtn);
                        integrityCheckBtn.setBackgroundColor(Color.rgb(0 , 87 , 179));
                        integrityCheckBtn.setEnabled(true);
                    }
                }
                else {
                    // The dialog's button has no action; finishApp runs right after show() without
                    // waiting for it.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setTitle("KSCAT-A")
                            .setMessage("무결성 점검 실패로 앱이 종료됩니다.")
                            .setCancelable(false)
                            .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            })
                            .show();

                    // finishApp calls DeviceClose again, which then does nothing because mReader
                    // is already null.
                    DeviceClose();
                    finishApp();
                }
                break;
            }
        }
    }

    /**
     * Closes the reader, finishes the activity, then kills the app's own process, ending every
     * activity in it.
     */
    void finishApp() {
        DeviceClose();

        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    // 무결성 점검 응답마다 점검 타입(key/sw)과 결과를 기록한다
    void dbIntegrityCheckInsert(int errCode) {

        String checkDate, checkTime;

        Date now = Calendar.getInstance().getTime();

        // The yyMMdd date matches the key dbIntegrityCheckInquiry queries with; the HHmmssSSS time
        // keeps milliseconds, of which the list shows only the first six digits.
        SimpleDateFormat sdfNow = new SimpleDateFormat("yyMMdd", Locale.getDefault());
        checkDate = sdfNow.format(now);

        SimpleDateFormat sdfNowTime = new SimpleDateFormat("HHmmssSSS", Locale.getDefault());
        checkTime = sdfNowTime.format(now);

        Utils.LogWrapper.writeLog(this, "integrity time check", checkTime);

        // The "1" stored here is the flag the history list shows as 수동.
        mDBHelper.setIntegrity(checkDate, checkTime, mApp.getReaderModelNo(), "1", mCheckType, String.valueOf(errCode));
    }

    // 선택한 날짜의 점검 이력 조회
    void dbIntegrityCheckInquiry(String date) {
        // Turns the displayed yy/MM/dd text into the stored yyMMdd form.
        String modifyDate = date.replace("/", "");
        ArrayList<IntegrityContract.IntegrityData> integrityData = mDBHelper.getIntegrityData(modifyDate);
        ArrayList<String> datalist = new ArrayList<String>();
        String result = "성공";

        if(!integrityData.isEmpty()){
            for (IntegrityContract.IntegrityData integrityData1 : integrityData) {
                String mAuto = "";
                // Shows the first six digits of the stored time as HH:mm:ss; a stored time shorter
                // than six characters would throw here.
                String mTime = (integrityData1.mIntegrityCheckTime).substring(0, 2) + ":"
                        + (integrityData1.mIntegrityCheckTime).substring(2, 4) + ":"
                        + (integrityData1.mIntegrityCheckTime).substring(4, 6);

                // Stored codes "0" and "00" count as success; any other text counts as failure.
                if( ((integrityData1.mIntegrityCheckResult).equals("0") == true) ||
                        ((integrityData1.mIntegrityCheckResult).equals("00") == true) ){
                    result = "성공";
                }
                else {
                    result = "실패";
                }

                String mType = (integrityData1.mIntegrityCheckType).equals("K") ? "KEY" : "SW";

                mAuto = (integrityData1.mIntegrityCheckAuto).equals("1") ? "수동" : "자동";

                // Row text: [HH:mm:ss] reader / mode / type / result.
                datalist.add("[" + mTime + "]" + "   " + integrityData1.mIntegrityCheckReader + " / " + mAuto + " / " + mType +
                        " / " + result);
            }
        }

        // A new adapter is set even when no rows match, which clears the list for a day with no
        // checks.
        mAdapter = new ArrayAdapter<>(this, R.layout.my_simple_list_item_integrity, datalist);
        mListView.setAdapter(mAdapter);

    }

    /**
     * Connects and, on success, sends the state request whose reply starts commandIDProc.
     */
    class readerThread implements Runnable {
        @Override
        public void run() {
            boolean nRet = mReader.ConnectDevice(mApp.mReaderState.getDevicePath(), mApp.mReaderState.getDeviceName());

            if(nRet) {
                if(mReader.IsConnection()) {
                    byte[] rData = mReader.requestReaderState("3"); // 3:상태요청
                    mReader.SendDataDevice(rData);
                }
            }
            else {
                // Toasts and view changes need the main thread, so the failure path posts there
                // with no delay.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ConfigIntegrityActivity.this, "장비 연결 실패 [재시도요청]", Toast.LENGTH_SHORT).show();

                        Button integrityCheckBtn = (Button) findViewById(R.id.IntegrityBtn);
                        integrityCheckBtn.setBackgroundColor(Color.rgb(0 , 87 , 179));
                        integrityCheckBtn.setEnabled(true);
                    }
                }, 0);
            }
        }
    }
}
