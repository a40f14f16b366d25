/*
 * Collects a free-text additional-info value, shows its EUC-KR byte length as the user types, and
 * returns the text to the caller only when it fits in 30 bytes. The text watcher recomputes mLen
 * on every edit and recolors the length label. The save listener reads that same mLen to choose
 * between returning the text with RESULT_OK and showing a toast. Cancel returns RESULT_CANCELED
 * with no data.
 */
package com.garvelia.kscat_a;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;

@SuppressWarnings("unused")
public class AddInfoActivity extends AppCompatActivity {

    final String TAG = "AddInfoActivity";

    private Button mSaveButton, mCancelButton;
    private TextView mTv, mTv1;
    private EditText mEt;
    /**
     * Byte length of the current text in EUC-KR, updated by the text watcher and checked by the
     * save button. It starts at 0, so saving an untouched empty field is accepted and returns an
     * empty string.
     */
    private int mLen = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addinfo);

        mSaveButton = (Button) findViewById(R.id.AddInfoSaveBtn);
        mCancelButton = (Button) findViewById(R.id.AddInfoCancelBtn);

        mSaveButton.setOnClickListener(saveButtonClickListener);
        mCancelButton.setOnClickListener(cancelButtonClickListener);

        mEt = (EditText) findViewById(R.id.AddInfoEditText);
        mEt.addTextChangedListener(textWatcher);
        mTv = (TextView) findViewById(R.id.AddInfoTextLen);
        mTv1 = (TextView) findViewById(R.id.addInfoMsg);
    }

    View.OnClickListener cancelButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    View.OnClickListener saveButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Up to 30 bytes are accepted. For example, 15 Hangul characters at 2 bytes each in
            // EUC-KR make 30 and pass, while 31 ASCII letters make 31 and are refused.
            if(mLen < 31) {
                Intent intent = new Intent();
                // The caller reads this extra under the "addInfo" key.
                intent.putExtra("addInfo", mEt.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            } else {
                Toast.makeText(AddInfoActivity.this, "부가정보 글자수를 확인 해주세요", Toast.LENGTH_SHORT).show();
            }
        }
    };

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String strCur;
            String strMsg;

            strCur = mEt.getText().toString();
            try {
                // If the encoding lookup fails, mLen keeps its previous value, so both the label
                // and the save check show the last successful count.
                mLen = strCur.getBytes("EUC-KR").length;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            strMsg = "길이 : " + mLen;
            mTv.setText(strMsg);

            // Red marks a length the save button will refuse; this is the same 30-byte threshold
            // as the save check.
            if(mLen > 30) {
                mTv.setTextColor(Color.RED);
            } else {
                mTv.setTextColor(Color.rgb(0, 87, 179));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

}
