/*
 * Shows the error layout, whose Retry button calls retryPressed to restart from LaunchActivity.
 */
package com.drabelix.aussiebargain.aussiebargain;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shown when the deals could not be loaded or the service is down. Retry starts the app afresh.
 */
public class ErrorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
    }

    public void retryPressed(View view) {
        Intent intent = new Intent(this, LaunchActivity.class);
        // Clearing the task drops the failed screens, so back cannot return to them and launch
        // runs again from the start.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
