/*
 * Shows the chosen font sizes on the payment waiting layout. The "titleSize" and "subMsgSize"
 * extras (defaults 25 and 14) are applied to the wait text and the status message, and the cancel
 * button only closes the preview.
 */
package com.garvelia.kscat_a.addsettings.fontsettings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garvelia.kscat_a.R;

public class PreViewActivity extends AppCompatActivity {


    Button cancelBtn;
    TextView waitText;
    TextView statusMsg;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_intent);

        Intent intent = getIntent();
        int titleSize = intent.getIntExtra("titleSize",25);
        int subMsgSize = intent.getIntExtra("subMsgSize",14);


        cancelBtn = findViewById(R.id.paymentCancelBtn);
        waitText = findViewById(R.id.waitText);
        statusMsg = findViewById(R.id.statusMsg);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // setTextSize with a single argument treats the value as scaled pixels (sp).
        waitText.setTextSize(titleSize);
        statusMsg.setTextSize(subMsgSize);


    }
}
