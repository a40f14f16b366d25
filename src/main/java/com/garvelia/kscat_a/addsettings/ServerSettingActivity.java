/*
 * Chooses between a production and a test server, tests whether the entered IP and port accept a
 * TCP connection, and saves the choice. mDevCheck holds "1" for production and "0" for test; the
 * radio buttons set it and fill the address fields, and onCreate restores the test values from
 * StateSetting when "0" is stored. The connection test starts a CheckConnect worker thread, blocks
 * on join until it ends, then maps the outcome to a status code. Saving validates the port and IP
 * with Utils, writes IP, port and mode under "addSetting"/"server", updates the mode in
 * StateSetting and closes the screen.
 */
package com.garvelia.kscat_a.addsettings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garvelia.kscat_a.R;
import com.garvelia.kscat_a.common.StateSetting;
import com.garvelia.kscat_a.common.Utils;
import com.garvelia.kscat_a.sqlite.DBHelper;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;

public class ServerSettingActivity extends AppCompatActivity {
    StateSetting mApp;
    Context mContext;

    /**
     * Starts as production; only a stored "0" changes it in onCreate.
     */
    String mDevCheck = "1";
    /**
     * The address put in the IP field when production is chosen, paired with mServerPort.
     */
    String mServerIP_REAL = "203.0.113.10";
    /**
     * The address put in the IP field when the test radio button is chosen.
     */
    String mServerIP_TEST = "203.0.113.11";
    String mServerPort = "9563";

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.activity_settings_server);
        mApp = (StateSetting) getApplication();
        mContext = this;

        // Only test mode needs restoring; it makes both fields editable, in the same color the rd2
        // handler uses. In production mode the fields keep their layout content.
        if(mApp.getDEVCheck().equals("0")){
            RadioButton rd2 = (RadioButton) findViewById(R.id.rd2);
            rd2.setChecked(true);
            mDevCheck = "0";

            TextView IPEditText = (TextView) findViewById(R.id.IPEditText);
            IPEditText.setTextColor(Color.rgb(0, 87, 179));
            IPEditText.setText(mApp.getTestIp());
            IPEditText.setEnabled(true);

            TextView portEditText = (TextView) findViewById(R.id.portEditText);
            portEditText.setText(String.valueOf(mApp.getSendPort()));
            portEditText.setTextColor(Color.rgb(0, 87, 179));
            portEditText.setEnabled(true);
        }
    }

    /**
     * Click handler that dispatches on the view id for the save button, both radio buttons and the
     * connection test.
     */
    public void mOnClick(View v){
        switch(v.getId()){
            case R.id.SaveBtn:  //저장 버튼
                serverSettingSaveProc();
                break;
            case R.id.rd1:  //운영 서버
                // Production mode uses the fixed IP and port, shown greyed and disabled so they
                // can't be edited.
                mDevCheck = "1";
                TextView ip_Text = (TextView) findViewById(R.id.IPEditText);
                ip_Text.setText(mServerIP_REAL);
                ip_Text.setTextColor(Color.GRAY);
                ip_Text.setEnabled(false);

                TextView port_Text = (TextView) findViewById(R.id.portEditText);
                port_Text.setText(mServerPort);
                port_Text.setTextColor(Color.GRAY);
                port_Text.setEnabled(false);
                break;
            case R.id.rd2:  //테스트 서버
                // Test mode allows editing again; the port field keeps whatever text it already
                // had.
                mDevCheck = "0";
                TextView ip_Text2 = (TextView) findViewById(R.id.IPEditText);
                ip_Text2.setTextColor(Color.rgb(0, 87, 179));
                ip_Text2.setText(mServerIP_TEST);
                ip_Text2.setEnabled(true);

                TextView port_Text2 = (TextView) findViewById(R.id.portEditText);
                port_Text2.setTextColor(Color.rgb(0, 87, 179));
                port_Text2.setEnabled(true);
                break;
            case R.id.PingTestBtn: //입력된 서버로 접속 되는지 테스트
                // Status codes from ServerConnTest: 0 means reachable and -100 unreachable. Codes
                // -1 and -2 have already shown their own toast, so nothing more is shown for them
                // here.
                int retValue = ServerConnTest();

                if(retValue == 0) {
                    Toast.makeText(mContext, "네트워크 연결 가능!", Toast.LENGTH_SHORT).show();
                }
                if(retValue == -100){
                    new AlertDialog.Builder(mContext)
                            .setTitle("IP, Port 연결 테스트")
                            .setCancelable(false)
                            .setMessage("해당 네트워크에 연결이 불가능합니다..")
                            .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).show();
                }
                break;
        }

    }

    /**
     * Returns -1 for an empty or rejected port, -2 for a rejected IP, 0 when the connection opens
     * and -100 otherwise. The port is checked before the IP, so when both are wrong only the port
     * message appears.
     */
    public int ServerConnTest(){
        TextView ip_Text = (TextView) findViewById(R.id.IPEditText);
        String sIpAddr = ip_Text.getText().toString();

        TextView port_Text = (TextView) findViewById(R.id.portEditText);
        String sPort = port_Text.getText().toString();

        // 포트 사이즈 체크
        if (sPort.length() < 1) {
            Toast.makeText(mContext, "Port 정보를 다시 확인해주세요", Toast.LENGTH_SHORT).show();
            return -1;
        } else {
            // 포트 값 체크
            boolean result = Utils.checkPort(Integer.parseInt(sPort));
            if (!result) {
                Toast.makeText(mContext, "Port 정보를 다시 확인해주세요", Toast.LENGTH_SHORT).show();
                return -1;
            }
        }

        // IP 값 체크
        boolean result = Utils.checkIp(sIpAddr);
        if (!result) {
            Toast.makeText(mContext, "IP 정보를 다시 확인해주세요", Toast.LENGTH_SHORT).show();
            return -2;
        }

        // The socket work runs on its own thread because Android disallows network calls on the
        // main thread; join then blocks this caller until the attempt ends, so the result is known
        // before returning.
        CheckConnect thread = new CheckConnect(sIpAddr, sPort);
        thread.start();

        try {
            thread.join();
            // join makes the worker's write to success visible here.
            if(thread.isSuccess()){
                return 0;
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return -100;
    }

    /**
     * Validates the same way ServerConnTest does, then saves. An empty port only shows a toast and
     * leaves the screen open; a rejected port or IP returns early, also without saving.
     */
    public void serverSettingSaveProc(){
        DBHelper settingDBHelper = new DBHelper(this);

        TextView IPTemp = (TextView) findViewById(R.id.IPEditText);
        TextView portTemp = (TextView) findViewById(R.id.portEditText);

        String sIpAddr = IPTemp.getText().toString();
        String sPort = portTemp.getText().toString();

        HashMap<String, String> dataMap = new HashMap<>();

        // 포트 사이즈 체크
        if (sPort.length() < 1) {
            Toast.makeText(mContext, "Port 정보를 다시 확인해주세요", Toast.LENGTH_SHORT).show();
        } else {

            // 포트 값 체크
            boolean result = Utils.checkPort(Integer.parseInt(sPort));
            if (!result) {
                Toast.makeText(mContext, "Port 정보를 다시 확인해주세요", Toast.LENGTH_SHORT).show();
                return;
            }
            // IP 값 체크
            result = Utils.checkIp(sIpAddr);
            if (!result) {
                Toast.makeText(mContext, "IP 정보를 다시 확인해주세요", Toast.LENGTH_SHORT).show();
                return;
            }

            dataMap.put("IP", sIpAddr);
            dataMap.put("port", sPort);
            dataMap.put("devCheck", mDevCheck);

            // The mode in mApp is set whether or not this write succeeded; only success triggers
            // getServerSettingDB and the toast.
            boolean success = settingDBHelper.setAppSettings("addSetting", "server", dataMap);

            if(mDevCheck.equals("1")){
                mApp.setDEVCheck("1");
            } else if(mDevCheck.equals("0")){
                mApp.setDEVCheck("0");
            }

            if(success) {
                mApp.getServerSettingDB();
                Toast.makeText(this, "서버 설정이 저장되었습니다.", Toast.LENGTH_SHORT).show();
            }
            // The screen closes after any write attempt that passed validation.
            finish();
        }
    }

    // 서버 접속 체크
    private class CheckConnect extends Thread{
        /**
         * Worker for one connection attempt: run sets success, and the caller reads it through
         * isSuccess after join.
         */
        private String ip;
        private String port;
        private boolean success;

        /**
         * Connect timeout in milliseconds, passed to Socket.connect.
         */
        private int timeout = 100;

        public CheckConnect(String ip, String port) {
            this.ip = ip;
            this.port = port;
        }

        @Override
        public void run() {
            try {
                // Success means only that a TCP connection opened; it is closed at once and no
                // data is sent.
                Socket socket = new Socket();
                socket.connect(new InetSocketAddress(this.ip, Integer.parseInt(port)), timeout);
                socket.close();
                this.success = true;
            } catch (ConnectException ce) {
                // 토스트는 UI 스레드에서 생성해야 함
                final String msg = "ConnectException : " + ce.toString();
                // Toasts must be created on the UI thread. Since that thread is blocked in join,
                // these are posted now and appear only after the test returns.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                    }
                });
                success = false;
            } catch (Exception e) {
                // Any other failure, such as a timeout or an unresolvable host, is reported with
                // the same "ConnectException" prefix.
                final String msg = "ConnectException : " + e.toString();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                    }
                });
                success = false;
            }
        }

        public boolean isSuccess() {
            return success;
        }
    }
}
