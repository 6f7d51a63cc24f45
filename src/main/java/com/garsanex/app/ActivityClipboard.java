/*
 * Receives shared text and copies it to the clipboard without any screen of its own, finishing
 * inside onCreate on every path.
 */
package com.garsanex.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;

public class ActivityClipboard extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String defaultType = "text/";
        Intent intent = getIntent();
        String type = intent.getType();
        String action = intent.getAction();
        // Only an ACTION_SEND intent whose MIME type starts with "text/", such as "text/plain" or
        // "text/html", is accepted. A missing type or action, or any other value, finishes without
        // copying.
        if (type == null || action == null || !type.startsWith(defaultType) ||
                !action.equals(Intent.ACTION_SEND)) {
            finish();
            return;
        }
        CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        ClipboardManager cmgr = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cmgr != null) {
            // The clip gets no label and holds EXTRA_TEXT as plain text.
            ClipData newClipData = ClipData.newPlainText(null, text);
            cmgr.setPrimaryClip(newClipData);
        }
        AppUtils.showToast(this, R.string.clipboard_copied);
        finish();
    }
}
