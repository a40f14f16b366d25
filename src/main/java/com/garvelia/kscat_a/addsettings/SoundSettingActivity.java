/*
 * Edits the application's StateSetting.SoundPlay in place. onCreate builds one switch per soundMap
 * entry, tagged with its sound id, and the total switch toggles all of them on screen. The close
 * or back path writes every switch, the total switch and the volume back into SoundPlay and
 * persists them with saveSoundSettings.
 */
package com.garvelia.kscat_a.addsettings;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import com.garvelia.kscat_a.R;
import com.garvelia.kscat_a.common.StateSetting;

import java.util.Map;

/**
 * Sound settings screen: the total switch, the volume (0 to 10) and one switch per sound of
 * StateSetting.SoundPlay, saved through saveSoundSettings when the screen closes.
 */
public class SoundSettingActivity extends AppCompatActivity {
    StateSetting mApp;
    LinearLayout mSoundList;

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.activity_settings_sound);
        mApp = (StateSetting) getApplication();

        ((Switch) findViewById(R.id.soundTotal)).setChecked(mApp.soundPlay.getTotalSwitch());
        ((SeekBar) findViewById(R.id.soundVolume)).setProgress((int) mApp.soundPlay.getVolume());

        // one switch per sound id (1 to 14, the load order), tagged with that id
        String[] names = getResources().getStringArray(R.array.soundNameArray);
        mSoundList = (LinearLayout) findViewById(R.id.soundList);
        // Switches are added in the map's iteration order. The tag, not the position, links each
        // switch back to its id when saving.
        for (Map.Entry<Integer, Boolean> entry : mApp.soundPlay.soundMap.entrySet()) {
            Switch sw = new Switch(this);
            // Id k takes name k-1 from the string array, so id 1 shows the first name. An id
            // beyond the array shows the number itself.
            sw.setText(entry.getKey() <= names.length ? names[entry.getKey() - 1] : String.valueOf(entry.getKey()));
            sw.setTag(entry.getKey());
            sw.setChecked(entry.getValue());
            mSoundList.addView(sw);
        }
    }

    public void mOnclick(View v){
        switch(v.getId()){
            case R.id.soundTotal:   //전체 소리 : 모든 소리를 같이 켜고 끔
                // Only the on-screen switches change here; nothing is saved until close.
                boolean on = ((Switch) v).isChecked();
                for (int i = 0; i < mSoundList.getChildCount(); i++) {
                    ((Switch) mSoundList.getChildAt(i)).setChecked(on);
                }
                break;
            case R.id.closeBtn:     //닫기 버튼
                soundSettingSaveProc();
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        mOnclick(findViewById(R.id.closeBtn));
    }

    public void soundSettingSaveProc(){
        StateSetting.SoundPlay soundPlay = mApp.soundPlay;

        soundPlay.setTotalSwitch(((Switch) findViewById(R.id.soundTotal)).isChecked());
        soundPlay.setVolume(((SeekBar) findViewById(R.id.soundVolume)).getProgress());
        for (int i = 0; i < mSoundList.getChildCount(); i++) {
            Switch sw = (Switch) mSoundList.getChildAt(i);
            // Each switch writes its state back under the id it was tagged with in onCreate.
            soundPlay.soundMap.put((Integer) sw.getTag(), sw.isChecked());
        }
        // Persists what the lines above put into SoundPlay, so it must come after them.
        soundPlay.saveSoundSettings();
    }
}
