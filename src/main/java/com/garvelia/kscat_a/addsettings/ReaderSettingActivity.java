/*
 * Shows the stored reader timeout in an editable field and saves whatever text it holds as
 * "cardTimeOut" when the screen closes, by either the close button or the back key. The firmware
 * update button opens a separate screen without saving first.
 */
package com.garvelia.kscat_a.addsettings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garvelia.kscat_a.R;
import com.garvelia.kscat_a.addsettings.frimwareupdate.FirmwareUpdateActivity;
import com.garvelia.kscat_a.common.StateSetting;
import com.garvelia.kscat_a.sqlite.DBHelper;

import java.util.HashMap;

public class ReaderSettingActivity extends AppCompatActivity {
    StateSetting mApp;
    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.activity_settings_reader);
        mApp = (StateSetting) getApplication();

        TextView ETtemp = (TextView) findViewById(R.id.et1);
        // Displays the timeout as loaded in mApp; the saved value is later read back from this
        // same field.
        ETtemp.setText(mApp.getReaderTimeOut());

    }

    public void mOnclick(View v){
        switch(v.getId()){
            case R.id.updateBtn:    //펌웨어 업데이트 버튼
                Intent intent = new Intent(this, FirmwareUpdateActivity.class);
                startActivity(intent);
                break;
            case R.id.closeBtn:     //닫기 버튼
                readerSettingSaveProc();
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The default back handling finishes the activity and the close path then saves, so
        // leaving with the back key also keeps edits.
        super.onBackPressed();
        mOnclick(findViewById(R.id.closeBtn));
    }

    public void readerSettingSaveProc(){
        DBHelper settingDBHelper = new DBHelper(this);

        TextView ETtemp = (TextView) findViewById(R.id.et1);

        // The text is saved without checks; an empty field is stored as an empty string.
        String timeOutValue = ETtemp.getText().toString();

        HashMap<String, String> dataMap = new HashMap<>();

        dataMap.put("cardTimeOut", timeOutValue);

        // On success, mApp reloads the reader settings and a toast confirms the save; on failure
        // nothing is shown.
        if(settingDBHelper.setAppSettings("addSetting", "reader", dataMap)) {
            mApp.getReaderSettingDB();
            Toast.makeText(this, "리더기 설정이 저장되었습니다.", Toast.LENGTH_SHORT).show();
        }
    }
}
