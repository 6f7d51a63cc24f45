/*
 * Screen shown after a successful checkout. Its button either restarts the app, or returns to
 * ActivityBrowser and asks it, through a local broadcast, to refresh the user's info.
 */
package com.garsanex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ActivityCheckoutSuccess extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout_success);
    }

    public void showFileBrowser(View view) {
        Context appContext = getApplicationContext();
        // When AppUtils.restartApp returns true, nothing else happens here: no activity is
        // started, no broadcast is sent and this screen is not finished.
        if (AppUtils.restartApp(appContext)) {
            return;
        }
        Intent browserIntent = new Intent(this, ActivityBrowser.class);
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(browserIntent);

        // The updateUserInfo action goes through LocalBroadcastManager after the browser is
        // started. Only a receiver registered in this process for that action gets it.
        Intent updateInfoIntent = new Intent(this, ActivityBrowser.class);
        updateInfoIntent.setAction("com.garsanex.app.updateUserInfo");
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(updateInfoIntent);
        finish();
    }
}
