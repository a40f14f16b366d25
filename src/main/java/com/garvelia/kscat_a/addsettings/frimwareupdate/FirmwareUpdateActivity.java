/*
 * Shows the reader model as a one-row list for firmware update and, after a confirmed tap, opens
 * FirmwareProcessActivity for it. onCreate takes the model number from the application state,
 * falling back to saved preferences, and lists it only for KSP-S8 models. The confirmation text
 * names the bundled firmware file that FwFileUtil finds for the device name that getDeviceName
 * derives.
 */
package com.garvelia.kscat_a.addsettings.frimwareupdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvelia.kscat_a.R;
import com.garvelia.kscat_a.addsettings.frimwareupdate.fwfileutils.FwFileUtil;
import com.garvelia.kscat_a.addsettings.frimwareupdate.recyclerview.RecyclerViewAdapter;
import com.garvelia.kscat_a.common.StateSetting;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FirmwareUpdateActivity extends AppCompatActivity {
    static final String TAG = "FwUpdateActivity";

    private RecyclerView recyclerView;
    private RecyclerViewAdapter adapter;
    List<String> deviceList;
    private StateSetting mApp;

    /**
     * Replaced on every onCreate, and each construction also appends to FwFileUtil's shared lists.
     */
    private static FwFileUtil fwFileUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_update);

        mApp = (StateSetting) getApplication();
        fwFileUtil = new FwFileUtil();

        recyclerView = (RecyclerView) findViewById(R.id.updateList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // An empty model number is refilled from the "Variable" preferences and stays empty if
        // that key was never saved.
        if (mApp.getReaderModelNo().length() < 1 ) {
            SharedPreferences pref = getSharedPreferences("Variable", Activity.MODE_PRIVATE);
            mApp.setReaderModelNo(pref.getString("ReaderModelNo", ""));
        }

        deviceList = new ArrayList<>();
        // Any other model leaves the list empty, so no dialog can open.
        if (mApp.getReaderModelNo().contains("KSP-S8")) {
            deviceList.add(mApp.getReaderModelNo());
        }

        adapter = new RecyclerViewAdapter(deviceList);
        recyclerView.setAdapter(adapter);
        setRecyclerViewClickEvent();
    }

    private void setRecyclerViewClickEvent() {
        adapter.setOnItemClickListener((v, position) -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // Not cancelable, so only the two buttons close it; the shown file name reads null
            // when no bundled name contains the derived device name.
            builder.setTitle("펌웨어 업데이트")
                    .setMessage("현재 펌웨어 버전은 " + deviceList.get(position) + " 입니다.\n"
                            + fwFileUtil.getRawResourceName(getDeviceName(deviceList.get(position))) + " 으로 업데이트 "
                            + "하시겠습니까 ?")
                    .setCancelable(false)
                    .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(FirmwareUpdateActivity.this,
                                    FirmwareProcessActivity.class);
                            // The raw model string, not the derived device name, goes to the next
                            // screen.
                            intent.putExtra("clickItem", deviceList.get(position));

                            startActivity(intent);
                        }
                    })
                    .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
        });
    }

    /**
     * Reads the whole raw resource into a buffer sized by available(); gives null when the
     * resource is empty or opening it throws, as with the -1 id returned for an unknown name.
     */
    private byte[] getFwFile(String selectItem) {
        int rawId = fwFileUtil.getRawResourceIds(selectItem);

        Resources res = getResources();
        byte[] buffer = null;
        InputStream inputStream = null;

        try {
            inputStream = res.openRawResource(rawId);
            int byteDatas = inputStream.available();
            if (byteDatas > 0) {
                buffer = new byte[byteDatas];
                inputStream.read(buffer);
            }

            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return buffer;
    }

    private String getFwFileName(String selectItem) {
        return null;
    }

    /**
     * Drops '#', turns '-' into '_', cuts the last four characters and lowercases; for example
     * "KSP-S81010" becomes "KSP_S81010", then "KSP_S8", then "ksp_s8". A cleaned name shorter than
     * four characters makes substring throw.
     */
    private String getDeviceName(String selectItem) {
        // 현재 선택한 항목 디바이스명으로 바꾸기

        return selectItem.replace("#", "").replace("-", "_")
                .substring(0, selectItem.replace("#", "").replace("-", "_").length() -4).toLowerCase();
    }

    /**
     * Finishes the activity only when the clicked view is the confirm button; any other id is
     * ignored.
     */
    public void mOnClick(View view) {
        switch (view.getId()) {
            case R.id.confirmBtn :
                finish();
                break;
        }
    }
}
