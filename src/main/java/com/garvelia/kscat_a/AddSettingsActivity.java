/*
 * Settings menu screen that opens the individual setting screens and shows a summary of the
 * current server target. The server setting screen is opened for a result, so on return
 * onActivityResult rebuilds the summary from StateSetting, the application object that all these
 * screens share. The add-info flag toggled here lives in the same shared state that CardActivity
 * reads before an approval.
 */
package com.garvelia.kscat_a;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garvelia.kscat_a.addsettings.DaemonSettingActivity;
import com.garvelia.kscat_a.addsettings.ReaderSettingActivity;
import com.garvelia.kscat_a.addsettings.ServerSettingActivity;
import com.garvelia.kscat_a.addsettings.SignPadSettingActivity;
import com.garvelia.kscat_a.addsettings.SoundSettingActivity;
import com.garvelia.kscat_a.common.StateSetting;

@SuppressWarnings("unused")
public class AddSettingsActivity extends AppCompatActivity {
    StateSetting mApp;
    /**
     * Request code for the server setting screen, matched in onActivityResult.
     */
    public final int requestCodeServerSetting = 600;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addsettings);
        mApp = (StateSetting)getApplication();

        setServerSettingStrings();
    }

    /**
     * Dispatches clicks from the menu buttons by view id; any id not listed is ignored.
     */
    public void mOnClick(View v){
        switch( v.getId() ){
            case R.id.midButton1 :
                startActivity(new Intent(this, DaemonSettingActivity.class));
                break;
            case R.id.midButton2 :
                startActivity(new Intent(this, ReaderSettingActivity.class));
                break;
            case R.id.midButton3 :
                startActivity(new Intent(this, SignPadSettingActivity.class));
                break;
            case R.id.midButton4 :
                // This button only shows a notice and opens nothing.
                Toast.makeText(getApplicationContext(), "준비중입니다.", Toast.LENGTH_SHORT).show();
                break;
            case R.id.midButton5 :
                startActivity(new Intent(this, SoundSettingActivity.class));
                break;
            case R.id.midButton6:
                startActivityForResult(new Intent(this, ServerSettingActivity.class), requestCodeServerSetting);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The summary is refreshed whatever result code the server screen returned.
        if(requestCode == requestCodeServerSetting) {
            setServerSettingStrings();
        }
    }

    /**
     * Flips the shared add-info flag, which decides whether CardActivity asks for additional info
     * before approval.
     */
    public void changeInfoSetting(){
        if(mApp.isAddInfoSetting()) {
            //기존에 체크상태였다면 false로 설정값을 바꿔줌
            mApp.setAddInfoSetting(false);
        }
        else {
            //기존에 체크를 하지 않은 상태였다면
            mApp.setAddInfoSetting(true);
        }
    }

    public void setServerSettingStrings() {
        TextView tv = (TextView)findViewById(R.id.sText6);
        String ip = "", port = "", str = "";

        // "0" shows the IP and port stored in settings, and "1" shows a fixed operations target.
        // Any other value leaves the label empty.
        if(mApp.getDEVCheck().equals("0")) {
            ip = mApp.getSendIP();
            port = String.valueOf(mApp.getSendPort());

            str = String.format("[개발서버] IP : %s / Port : %s", ip, port);
        }
        else if(mApp.getDEVCheck().equals("1")) {
            str = String.format("[운영서버] IP : 203.0.113.10 / Port : 9563");
        }

        tv.setText(str);
    }
}
