package com.garvelia.kscat_a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;



import com.garvelia.kscat_a.addsettings.ServerSettingActivity;
import com.garvelia.kscat_a.addsettings.SignPadSettingActivity;
import com.garvelia.kscat_a.addsettings.SoundSettingActivity;
import com.garvelia.kscat_a.common.StateSetting;
import com.garvelia.kscat_a.common.Utils;
import com.garvelia.kscat_a.sqlite.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    StateSetting app() {
        return (StateSetting) RuntimeEnvironment.getApplication();
    }

    DBHelper db() {
        return new DBHelper(app());
    }

    <T extends Activity> T start(Class<T> c) {
        return Robolectric.buildActivity(c).setup().get();
    }

    @Test
    public void signPadSettingRoundTrip() {
        SignPadSettingActivity a = start(SignPadSettingActivity.class);
        ((Switch) a.findViewById(R.id.signAutoSwitch)).setChecked(true);
        ((Spinner) a.findViewById(R.id.signAutoTime)).setSelection(2);
        a.findViewById(R.id.closeBtn).performClick();

        assertEquals("true", db().getAppSettings("addSetting", "SignPad").get("signAuto"));
        app().setSignAutoCheck(false);
        app().getSignPadSettingDB();
        assertTrue(app().isSignAutoCheck());
        assertEquals("3", app().getSignAutoTime());

        // the screen shows what is stored
        a = start(SignPadSettingActivity.class);
        assertTrue(((Switch) a.findViewById(R.id.signAutoSwitch)).isChecked());
        assertEquals(2, ((Spinner) a.findViewById(R.id.signAutoTime)).getSelectedItemPosition());
    }

    @Test
    public void soundSettingRoundTrip() {
        SoundSettingActivity a = start(SoundSettingActivity.class);
        LinearLayout list = a.findViewById(R.id.soundList);
        assertEquals(14, list.getChildCount());
        a.findViewById(R.id.soundTotal).performClick(); // on: every sound on
        ((Switch) list.getChildAt(2)).setChecked(false);
        ((SeekBar) a.findViewById(R.id.soundVolume)).setProgress(7);
        a.findViewById(R.id.closeBtn).performClick();

        HashMap<String, String> map = db().getAppSettings("addSetting", "sound");
        assertEquals("7.0", map.get("volume"));
        assertEquals("true", map.get("total"));
        StateSetting.SoundPlay sp = app().soundPlay;
        sp.initSound(); // reads the row back
        assertEquals(7f, sp.getVolume(), 0);
        assertTrue(sp.getTotalSwitch());
        assertEquals(Boolean.TRUE, sp.soundMap.get(2));
        assertEquals(Boolean.FALSE, sp.soundMap.get(3));
    }

    @Test
    public void serverSettingTestModeAndPing() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            ServerSettingActivity a = start(ServerSettingActivity.class);
            a.findViewById(R.id.rd2).performClick();
            ((TextView) a.findViewById(R.id.IPEditText)).setText("127.0.0.1");
            ((TextView) a.findViewById(R.id.portEditText)).setText(String.valueOf(server.getLocalPort()));
            a.findViewById(R.id.PingTestBtn).performClick();
            assertEquals("네트워크 연결 가능!", ShadowToast.getTextOfLatestToast());

            ((TextView) a.findViewById(R.id.IPEditText)).setText("127.0.0");
            a.findViewById(R.id.SaveBtn).performClick();
            assertEquals("IP 정보를 다시 확인해주세요", ShadowToast.getTextOfLatestToast());

            ((TextView) a.findViewById(R.id.IPEditText)).setText("127.0.0.1");
            a.findViewById(R.id.SaveBtn).performClick();
            assertTrue(a.isFinishing());
        }
        assertEquals("0", db().getAppSettings("addSetting", "server").get("devCheck"));
        app().getServerSettingDB();
        assertEquals("0", app().getDEVCheck());
        assertEquals("127.0.0.1", app().getSendIP());
    }

    @Test
    public void logSettingStoredAndExported() throws Exception {
        LogSettingActivity a = start(LogSettingActivity.class);
        a.findViewById(R.id.rd2).performClick();
        a.findViewById(R.id.confirmBtn).performClick();
        assertEquals("1", db().getAppSettings("Setting", "Log").get("LogType"));
        assertEquals(1, app().getLogType());

        // with logging on, the day's folder is written and listed
        Utils.LogWrapper.writeLog(app(), "SettingsScreensTest", "export me");
        a = start(LogSettingActivity.class);
        assertTrue(((android.widget.RadioButton) a.findViewById(R.id.rd2)).isChecked());
        ListView list = a.findViewById(R.id.updateList);
        String day = Utils.getDate(0);
        assertEquals(day, list.getAdapter().getItem(0));

        shadowOf(list).performItemClick(0);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "예"
        ShadowLooper.idleMainLooper();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        assertEquals("KSCAT-A_LOG_" + day + ".txt", pick.getStringExtra(Intent.EXTRA_TITLE));

        File target = File.createTempFile("export", ".txt");
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        assertTrue(new String(Files.readAllBytes(target.toPath()), "UTF-8").contains("export me"));
        assertEquals("로그파일이 저장되었습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void privacyStatementShowsTheFragment() {
        PrivacyStateMentActivity a = start(PrivacyStateMentActivity.class);
        ShadowLooper.idleMainLooper();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.privacyFragment)
                instanceof com.garvelia.kscat_a.fragment.PrivacyFragment);
        assertTrue(a.getWindow().getDecorView().findViewById(android.R.id.content).isShown());
    }
}
