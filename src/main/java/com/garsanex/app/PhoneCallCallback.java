/*
 * Reacts to call state changes by pausing ServiceMediaVlc playback when a call starts ringing;
 * other states leave playback as it is, and nothing here resumes it.
 */
package com.garsanex.app;

import android.os.Build;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;

import androidx.annotation.RequiresApi;

/**
 * From Android 12 on, pauses the media service's playback when a call rings, as the
 * PhoneStateListener does on older versions.
 */
@RequiresApi(api = Build.VERSION_CODES.S)
class PhoneCallCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {

    private final ServiceMediaVlc service;

    PhoneCallCallback(ServiceMediaVlc service) {
        this.service = service;
    }

    @Override
    public void onCallStateChanged(int state) {
        if (state == TelephonyManager.CALL_STATE_RINGING) {
            service.pausePlayback();
        }
    }
}
