/*
 * Shows the sign pad auto-sign flag and time stored in the application's StateSetting. On close or
 * back it writes both to the database as the addSetting/SignPad group and then reloads
 * StateSetting from it.
 */
package com.garvelia.kscat_a.addsettings;

import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garvelia.kscat_a.R;
import com.garvelia.kscat_a.common.GarveLiaCode;
import com.garvelia.kscat_a.common.StateSetting;
import com.garvelia.kscat_a.sqlite.DBHelper;

import java.util.HashMap;

/**
 * Sign pad settings screen: auto sign on/off and its time, saved when the screen closes.
 */
public class SignPadSettingActivity extends AppCompatActivity {
    StateSetting mApp;

    // spinner position -> stored auto sign time
    String[] mAutoTimes = { GarveLiaCode.DEF_SIGNPAD_AUTO_TIME1, GarveLiaCode.DEF_SIGNPAD_AUTO_TIME2,
            GarveLiaCode.DEF_SIGNPAD_AUTO_TIME3, GarveLiaCode.DEF_SIGNPAD_AUTO_TIME4, GarveLiaCode.DEF_SIGNPAD_AUTO_TIME5 };

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.activity_settings_signpad);
        mApp = (StateSetting) getApplication();

        Switch autoSwitch = (Switch) findViewById(R.id.signAutoSwitch);
        autoSwitch.setChecked(mApp.isSignAutoCheck());

        // The spinner position is the index into mAutoTimes, so the spinner entries must keep that
        // order. A stored time that is not in the list leaves the spinner's default selection.
        Spinner timeSpinner = (Spinner) findViewById(R.id.signAutoTime);
        for (int i = 0; i < mAutoTimes.length; i++) {
            if (mAutoTimes[i].equals(mApp.getSignAutoTime())) {
                timeSpinner.setSelection(i);
            }
        }
    }

    public void mOnclick(View v){
        switch(v.getId()){
            case R.id.closeBtn:     //닫기 버튼
                signPadSettingSaveProc();
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Goes through the close path, so leaving with back also saves.
        mOnclick(findViewById(R.id.closeBtn));
    }

    public void signPadSettingSaveProc(){
        DBHelper settingDBHelper = new DBHelper(this);

        Switch autoSwitch = (Switch) findViewById(R.id.signAutoSwitch);
        Spinner timeSpinner = (Spinner) findViewById(R.id.signAutoTime);

        HashMap<String, String> dataMap = new HashMap<>();
        // The switch state is stored as the text true or false.
        dataMap.put("signAuto", String.valueOf(autoSwitch.isChecked()));
        dataMap.put("signAutoTime", mAutoTimes[timeSpinner.getSelectedItemPosition()]);

        // StateSetting is refreshed and the toast shown only when the database write reports
        // success. A failed write keeps the old values without telling the user.
        if(settingDBHelper.setAppSettings("addSetting", "SignPad", dataMap)) {
            mApp.getSignPadSettingDB();
            Toast.makeText(this, "서명패드 설정이 저장되었습니다.", Toast.LENGTH_SHORT).show();
        }
    }
}
