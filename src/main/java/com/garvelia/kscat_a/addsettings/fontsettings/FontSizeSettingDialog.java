/*
 * Lets the user choose the title and sub-message font sizes from two spinners, starting from the
 * "titleSize" and "subMsgSize" extras, or 25 and 14 when they are absent. Each spinner selection
 * parses its array entry into the matching field. The preview button passes the current values to
 * PreViewActivity under the same keys. Save returns them to the caller under the different keys
 * "titleFontSize" and "subMsgFontSize" with RESULT_OK, while cancel returns RESULT_CANCELED with
 * no data.
 */
package com.garvelia.kscat_a.addsettings.fontsettings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.garvelia.kscat_a.R;

public class FontSizeSettingDialog extends AppCompatActivity {


    /**
     * Current selections, written by the spinner listeners and read by both preview and save.
     */
    int mPaymentTitleFontSize = 25;
    int mPaymentSubMsgFontSize = 14;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_font_size_setting_dialog);


        Intent intent = getIntent();

        mPaymentTitleFontSize = intent.getIntExtra("titleSize",25);
        mPaymentSubMsgFontSize = intent.getIntExtra("subMsgSize",14);

        Spinner spinnerTitle = findViewById(R.id.titleSize);
        Spinner spinnerSubMsg = findViewById(R.id.subMsgSize);

        String[] titleSizeItem = getResources().getStringArray(R.array.titleFontSizeArray);
        String[] subMsgSizeItem = getResources().getStringArray(R.array.subMsgFontSizeArray);

        // An incoming size that is not in the array falls back to index 0, so the first entry is
        // selected.
        int titleIdx = findIndex(titleSizeItem,mPaymentTitleFontSize);
        int subMsgIdx = findIndex(subMsgSizeItem,mPaymentSubMsgFontSize);

        spinnerTitle.setSelection(titleIdx);
        spinnerSubMsg.setSelection(subMsgIdx);

        spinnerTitle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Every entry in the string array must be a plain integer, or parseInt throws.
                mPaymentTitleFontSize = Integer.parseInt(titleSizeItem[i]);

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        spinnerSubMsg.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                mPaymentSubMsgFontSize = Integer.parseInt(subMsgSizeItem[i]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


    }



    /**
     * Dispatches on the clicked view's id and ignores any other id.
     */
    public void mOnclick(View v){
        switch (v.getId()){
            case R.id.saveBtn :
                sendFontSize();
                break;
            case R.id.cancelbtn:
                cancel();
                break;
            case R.id.preViewbtn:
                Intent intent = new Intent(this,PreViewActivity.class);

                intent.putExtra("titleSize",mPaymentTitleFontSize);
                intent.putExtra("subMsgSize",mPaymentSubMsgFontSize);

                startActivity(intent);
                break;
        }
    }


    private void sendFontSize(){
        Intent intent = new Intent();
        intent.putExtra("titleFontSize",mPaymentTitleFontSize);
        intent.putExtra("subMsgFontSize",mPaymentSubMsgFontSize);

        // 선택한 글꼴 크기를 호출한 화면으로 돌려줌
        setResult(RESULT_OK,intent);
        finish();
    }

    private void cancel(){
        setResult(RESULT_CANCELED);
        finish();
    }



    /**
     * Matches on the decimal text of the number, so 25 finds "25" but not "025" or "25sp". Returns
     * 0 when nothing matches, and also for an empty array.
     */
    private int findIndex(String[] arr, int targetNumber){

        for(int i = 0; i < arr.length; i++){
            if(arr[i].equals(String.valueOf(targetNumber))){
                return i;
            }
        }
        return 0;
    }

}
