/*
 * Edits the daemon-side payment options and saves them as one stored row. The options are receipt
 * printing and print type, card number display on cash approval, extra settings, signature saving,
 * fallback handling, receipt header and footer, language, and receipt font sizes. onCreate loads
 * each value from the StateSetting application object into both a field and its widget. Later
 * clicks and spinner picks change only the fields, except the extra-settings switch, which writes
 * straight to StateSetting. Nothing reaches the database until saveDaemonSettings runs, which both
 * the close button and the back key trigger. Font sizes come back from a separate screen through
 * an activity result launcher, and the header and footer come back through a dialog callback.
 */
package com.garvelia.kscat_a.addsettings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.garvelia.kscat_a.R;
import com.garvelia.kscat_a.addsettings.fontsettings.FontSizeSettingDialog;
import com.garvelia.kscat_a.common.GarveLiaCode;
import com.garvelia.kscat_a.common.StateSetting;
import com.garvelia.kscat_a.customdialog.ReceiptSettingDialog;
import com.garvelia.kscat_a.sqlite.DBHelper;

import java.util.HashMap;

public class DaemonSettingActivity extends AppCompatActivity {
    /**
     * Application-wide state that holds the loaded settings; it is read in onCreate and told to
     * reload after a successful save.
     */
    StateSetting mApp;
    /**
     * Created once in onCreate and reused for each header/footer edit, so its listener is set
     * again before every show.
     */
    ReceiptSettingDialog receiptSettingDialog;
    /**
     * True until the print-type spinner's first selection callback, which is skipped so the stored
     * print type loaded in onCreate is not overwritten.
     */
    boolean mFirstCheck = true;
    /**
     * These pending values reach the database only through saveDaemonSettings; until then they
     * live only in these fields.
     */
    boolean mPrintUse = false;
    boolean mCashNoMaskCheck = false;
    boolean mSignSaveCheck = false;
    boolean mFallbackProcess = true;
    boolean mReceiptHeadFootFlag = false;

    /**
     * Kept as the saved type when printing is off at load time, because the stored type is only
     * copied here when printing is on.
     */
    String mPrintType = "0";
    String mLanguage = "ko";
    String mHeader = "";
    String mFooter = "";
    /**
     * Both initial sizes are replaced by the stored sizes in onCreate.
     */
    int mPaymentTitleFontSize = 20;     //제목폰트
    int mPaymentSubMsgFontSize = 10;    //서브문구 폰트

    // Activity 사용위해 인텐트 넘겨주기
    private ActivityResultLauncher<Intent> mSetFontSizeResult;

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.activity_settings_daemon);
        mApp = (StateSetting) getApplication();
        receiptSettingDialog = new ReceiptSettingDialog(this);
        // This runs before the checkbox is set from stored state, so this first pass only matches
        // the button and mReceiptHeadFootFlag to the checkbox's layout default.
        CheckBtnVisible();

        // The launcher must be registered here during creation, because registerForActivityResult
        // throws if it is called once the activity has started.
        setResultLauncher();


        Spinner mPrintTypeSpinner = (Spinner) findViewById(R.id.printReceiptCnt);
        Spinner mLangSpinner = (Spinner) findViewById(R.id.language);


        Switch mPrintUseSwitch = (Switch) findViewById(R.id.switch1);

        // A missing stored language falls back to Korean; any code other than "ko" or "en" leaves
        // the spinner at its layout default.
        if(mApp.getLanguage() == null){
            mLanguage = "ko";
        } else {
            mLanguage = mApp.getLanguage();
        }

        mHeader = mApp.getReceiptHeader();
        mFooter = mApp.getReceiptFooter();

        mPaymentTitleFontSize = mApp.getPaymentTitleFontSize();
        mPaymentSubMsgFontSize = mApp.getPaymentSubMsgFontSize();

        switch (mLanguage) {
            // Spinner positions map to codes as 0 = "ko" and 1 = "en", the same mapping the
            // listener below uses.
            case "en":  mLangSpinner.setSelection(1);
                break;
            case "ko":  mLangSpinner.setSelection(0);
                break;
        }

        //영수증 출력여부 값 저장된거로 스위치 고정
        if(mApp.isPrintUse()){
            mPrintUse = true;
            mPrintUseSwitch.setChecked(true);

            if (mApp.getPrintType().equals(GarveLiaCode.DEF_PRINT_NONE)) {
                mPrintTypeSpinner.setSelection(0);
            } else if (mApp.getPrintType().equals(GarveLiaCode.DEF_PRINT_CUSTOMER)) {
                mPrintTypeSpinner.setSelection(1);
            } else if (mApp.getPrintType().equals(GarveLiaCode.DEF_PRINT_MERCHANT)) {
                mPrintTypeSpinner.setSelection(2);
            } else if (mApp.getPrintType().equals(GarveLiaCode.DEF_PRINT_TOTAL)) {
                mPrintTypeSpinner.setSelection(3);
            }
            mPrintType = mApp.getPrintType();
        } else{
            // With printing off, the spinner is locked at position 0 and mPrintType keeps its "0"
            // default.
            mPrintUseSwitch.setChecked(false);
            mPrintTypeSpinner.setSelection(0);
            mPrintTypeSpinner.setEnabled(false);
        }

        //현금 승인시 카드번호 저장된거로 스위치 고정
        Switch mCashNoMaskSwitch = (Switch) findViewById(R.id.switch2);

        if(mApp.isCashNoMaskCheck()){
            mCashNoMaskCheck = true;
            mCashNoMaskSwitch.setChecked(true);
        } else{
            mCashNoMaskSwitch.setChecked(false);
        }

        //추가설정 저장된거로 스위치 고정
        Switch mAddInfoSwitch = (Switch) findViewById(R.id.switch3);

        // Only the widget is set here; this value stays in mApp and is read back from there at
        // save time.
        if(mApp.isAddInfoSetting()){
            mAddInfoSwitch.setChecked(true);
        } else{
            mAddInfoSwitch.setChecked(false);
        }

        //서명 저장 여부 저장된거로 스위치 고정
        Switch mSignSaveCheckSwitch = (Switch) findViewById(R.id.switch4);

        if(mApp.isSignSaveCheck()){
            mSignSaveCheck = true;
            mSignSaveCheckSwitch.setChecked(true);
        } else{
            mSignSaveCheckSwitch.setChecked(false);
        }

        //Fallback 처리 스위치
        Switch mFallbackSwitch = (Switch) findViewById(R.id.switch5);
        // The field already defaults to on, so only the off case needs to change it.
        if(!mApp.isFallbackProcess()){
            mFallbackProcess = false;
            mFallbackSwitch.setChecked(false);
        } else{
            mFallbackSwitch.setChecked(true);
        }

        CheckBox mCustomInputCheck = (CheckBox) findViewById(R.id.check1);

        // The second CheckBtnVisible call shows the header/footer button now that the checkbox
        // reflects the stored flag.
        if(mApp.isReceiptHeadFootFlag()){
            mReceiptHeadFootFlag = true;
            mCustomInputCheck.setChecked(true);
            CheckBtnVisible();
        } else{
            mCustomInputCheck.setChecked(false);
        }

        //영수증 매수 선택
        mPrintTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            public void onItemSelected(AdapterView parent, View view, int position, long id){
                // Skipping the first callback keeps mPrintType as loaded above; later picks map
                // positions 0–3 to NONE, CUSTOMER, MERCHANT and TOTAL.
                if(mFirstCheck){
                    mFirstCheck = false;
                } else{
                    switch (position) {
                        case 0:
                            mPrintType = GarveLiaCode.DEF_PRINT_NONE;
                            break;
                        case 1:
                            mPrintType = GarveLiaCode.DEF_PRINT_CUSTOMER;
                            break;
                        case 2:
                            mPrintType = GarveLiaCode.DEF_PRINT_MERCHANT;
                            break;
                        case 3:
                            mPrintType = GarveLiaCode.DEF_PRINT_TOTAL;
                            break;
                    }
                }
            }

            public void onNothingSelected(AdapterView parent){
                //아무것도 선택되지 않았을때
            }
        });

        mLangSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            // This listener has no first-call guard: every callback, including one for the
            // selection made in onCreate, overwrites mLanguage with the code for that position.
            public void onItemSelected(AdapterView parent, View view, int position, long id){
                switch(position){
                    case 0: mLanguage = "ko";
                        break;
                    case 1: mLanguage = "en";
                        break;
                }
            }

            public void onNothingSelected(AdapterView parent){
                //아무것도 선택되지 않았을때
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The default handling finishes the activity, and the close-button path then saves the
        // settings, so leaving with the back key also keeps changes.
        super.onBackPressed();
        mOnclick(findViewById(R.id.closeBtn));
    }

    /**
     * Shared click handler that dispatches on the view id. For switches the checked state has
     * already flipped when this runs, so isChecked gives the new value.
     */
    public void mOnclick(View v){
        switch(v.getId()){
            case R.id.switch1:  //영수증 출력
                Switch mPrintUseSwitch = (Switch) findViewById(R.id.switch1);
                Spinner mSpinner = (Spinner) findViewById(R.id.printReceiptCnt);
                // Turning printing off forces type NONE and position 0. Turning it on moves the
                // spinner to position 1, which its listener maps to DEF_PRINT_CUSTOMER.
                if(!mPrintUseSwitch.isChecked()) {  //off 일때
                    mSpinner.setEnabled(false);
                    mPrintUse = false;
                    mPrintType = GarveLiaCode.DEF_PRINT_NONE;
                    mSpinner.setSelection(0);
                } else{ //on 일때
                    mSpinner.setEnabled(true);
                    mSpinner.setSelection(1);
                    mPrintUse = true;
                }
                break;
            case R.id.switch2:  //현금승인 카드번호 드러냄/숨김
                Switch mCashNoMaskSwitch = (Switch) findViewById(R.id.switch2);
                if(!mCashNoMaskSwitch.isChecked()) {  //off 일때
                    mCashNoMaskCheck = false;
                } else{ //on 일때
                    mCashNoMaskCheck = true;
                }
                break;
            case R.id.switch3:  //추가설정
                Switch mAddInfoSwitch = (Switch) findViewById(R.id.switch3);
                if(!mAddInfoSwitch.isChecked()) {  //off 일때
                    // Unlike the other switches, this one updates mApp at once rather than a local
                    // field.
                    mApp.setAddInfoSetting(false);
                } else{ //on 일때
                    mApp.setAddInfoSetting(true);
                }
                break;
            case R.id.switch4:  //서명 저장 여부
                Switch mSignSaveCheckSwitch = (Switch) findViewById(R.id.switch4);
                if(!mSignSaveCheckSwitch.isChecked()) {  //off 일때
                    mSignSaveCheck = false;
                } else{ //on 일때
                    mSignSaveCheck = true;
                }
                break;
            case R.id.switch5:  //Fallback 처리
                Switch mFallbackSwitch = (Switch) findViewById(R.id.switch5);
                if(!mFallbackSwitch.isChecked()) {  //off 일때
                    mFallbackProcess = false;
                } else{ //on 일때
                    mFallbackProcess = true;
                }
                break;
            case R.id.fontSizeSetBtn:   //전자영수증 폰트설정
                // The current sizes go out as "titleSize" and "subMsgSize", but the result handler
                // reads different keys back.
                Intent intent = new Intent(this, FontSizeSettingDialog.class);
                intent.putExtra("titleSize", mPaymentTitleFontSize);
                intent.putExtra("subMsgSize", mPaymentSubMsgFontSize);

                mSetFontSizeResult.launch(intent);
                break;
            case R.id.check1:   //전자 영수증
                CheckBtnVisible();
                break;
            case R.id.receiptBtn:   //전자영수증 머리말, 꼬리말
                // The save listener must be set before show so that the edited header and footer
                // land in mHeader and mFooter. setCancelable(false) stops the back key or an
                // outside tap from dismissing the dialog.
                ClickDlgBtn();
                receiptSettingDialog.setCancelable(false);
                receiptSettingDialog.show();
                break;
            case R.id.closeBtn:     //닫기 버튼
                //데몬관련
                saveDaemonSettings();
                finish();
                break;
        }
    }


    /**
     * Collects every pending value as a string, with booleans written as "true"/"false" by
     * String.valueOf, and writes them all in one call under group "addSetting", name "daemon".
     */
    public void saveDaemonSettings(){
        DBHelper settingDBHelper = new DBHelper(this);

        HashMap<String, String> dataMap = new HashMap<>();

        dataMap.put("printUse", String.valueOf(mPrintUse));
        dataMap.put("printType", mPrintType);
        dataMap.put("cashNoMaskCheck", String.valueOf(mCashNoMaskCheck));
        // Read from mApp because the switch3 handler stores this value there, not in a field.
        dataMap.put("addInfo", String.valueOf(mApp.isAddInfoSetting()));
        dataMap.put("signSaveCheck", String.valueOf(mSignSaveCheck));
        dataMap.put("receiptHeadFootFlag", String.valueOf(mReceiptHeadFootFlag));
        dataMap.put("language", mLanguage);
        dataMap.put("receiptHeader", mHeader);
        dataMap.put("receiptFooter", mFooter);
        dataMap.put("titleFontSize", String.valueOf(mPaymentTitleFontSize));
        // Keys are stored exactly as written, including their mixed capitalisation, so renaming
        // one changes what gets saved.
        dataMap.put("SubMsgFontSize", String.valueOf(mPaymentSubMsgFontSize));
        dataMap.put("FallbackProcess", String.valueOf(mFallbackProcess));

        // Only a successful write refreshes mApp from the database and shows the toast. On failure
        // nothing is shown, and the close path still finishes the activity.
        if(settingDBHelper.setAppSettings("addSetting", "daemon", dataMap)) {
            mApp.getDaemonSettingDB();
            Toast.makeText(this, "프로그램 설정이 저장되었습니다.", Toast.LENGTH_SHORT).show();
        }
    }


    public void ClickDlgBtn(){
        // Replaces any earlier listener; the returned header and footer stay only in fields until
        // saveDaemonSettings runs.
        receiptSettingDialog.setDialogListener(new ReceiptSettingDialog.ReceiptSettingDlgListener() {
            @Override
            public void onSaveBtnClicked(String mHead, String mFoot) {
                mHeader = mHead;
                mFooter = mFoot;
            }
        });
    }

    /**
     * Keeps the header/footer button and mReceiptHeadFootFlag in step with the checkbox; INVISIBLE
     * hides the button but keeps its layout space.
     */
    public void CheckBtnVisible(){
        CheckBox mCheck = (CheckBox) findViewById(R.id.check1);
        Button mBtn = (Button) findViewById(R.id.receiptBtn);
        if(mCheck.isChecked()) {
            mBtn.setVisibility(View.VISIBLE);
            mReceiptHeadFootFlag = true;
        } else if(!mCheck.isChecked()) {
            mBtn.setVisibility(View.INVISIBLE);
            mReceiptHeadFootFlag = false;
        }
    }

    public void setResultLauncher(){
        mSetFontSizeResult = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Any result other than RESULT_OK keeps the current sizes. With OK,
                        // missing extras fall back to 25 and 14, not to the 20 and 10 field
                        // defaults.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            mPaymentTitleFontSize = result.getData().getIntExtra("titleFontSize", 25);
                            mPaymentSubMsgFontSize = result.getData().getIntExtra("subMsgFontSize", 14);
                        }
                    }
                }
        );
    }
}
