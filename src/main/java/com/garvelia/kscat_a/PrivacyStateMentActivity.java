package com.garvelia.kscat_a;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Privacy statement screen opened from ConfigActivity; its layout hosts PrivacyFragment.
 */
public class PrivacyStateMentActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen has no state of its own; the fragment in this layout shows the statement.
        setContentView(R.layout.activity_privacy_statement);
    }
}
