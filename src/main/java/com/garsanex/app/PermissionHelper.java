/*
 * Runs a runtime permission request inside a dedicated activity and reports the outcome back
 * through a ResultReceiver. The launching intent carries the receiver, the permission names and a
 * request code under the app-prefixed keys. onStart reads these and asks for the permissions. The
 * result callback packs the names and grant results into a Bundle, sends it with the request code
 * as the result code, then finishes.
 */
package com.garsanex.app;

import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

public abstract class PermissionHelper
{
    private static final String permissionChannelKey = AppUtils.appName + "_permission_channel";
    static String requestCodeKey = AppUtils.appName + "_key_req_code";
    static String permissionsKey = AppUtils.appName + "_key_perms";
    static String grantResultsKey = AppUtils.appName + "_grant_results";
    static String resultReceiverKey = AppUtils.appName + "_result_recvr";
    private static boolean requested = false;

    public static class PermissionRequestActivity extends AppCompatActivity
    {
        ResultReceiver resultReceiver;
        String[] permissions;
        int requestCode;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            Bundle b = new Bundle();

            b.putStringArray(permissionsKey, permissions);
            b.putIntArray(grantResultsKey, grantResults);

            resultReceiver.send(requestCode, b);

            finish();
        }

        @Override
        protected void onStart()
        {
            super.onStart();

            resultReceiver = getIntent().getParcelableExtra(resultReceiverKey);
            permissions = getIntent().getStringArrayExtra(permissionsKey);

            // Defaults to 0 when the intent has no request code.
            requestCode = getIntent().getIntExtra(requestCodeKey, 0);

            ActivityCompat.requestPermissions(this, permissions, requestCode);
        }
    }
}
