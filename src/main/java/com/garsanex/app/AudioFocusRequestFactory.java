/*
 * Static helper returning a new AudioFocusRequest.Builder for the given focus-gain value.
 */
package com.garsanex.app;

import android.media.AudioFocusRequest;

abstract public class AudioFocusRequestFactory {
    public static AudioFocusRequest.Builder newBuilder(final int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }
}
