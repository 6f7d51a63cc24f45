/*
 * Screen shown after a failed checkout; its button returns to ActivityBrowser.
 */
package com.garsanex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class ActivityCheckoutFailure extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout_failure);
    }

    /**
     * NEW_TASK with CLEAR_TOP brings an existing ActivityBrowser to the front and removes the
     * activities above it. finish() then drops this screen as well.
     */
    public void showFileBrowser(View view) {
        Intent browserIntent = new Intent(this, ActivityBrowser.class);
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(browserIntent);
        finish();
    }
}
