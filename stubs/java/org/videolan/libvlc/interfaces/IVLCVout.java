// Stand-in for org.videolan.libvlc (served, but native only): the video output a player draws to.
package org.videolan.libvlc.interfaces;

import android.view.TextureView;

public interface IVLCVout {
    interface Callback {
        void onSurfacesCreated(IVLCVout vlcVout);

        void onSurfacesDestroyed(IVLCVout vlcVout);
    }

    void addCallback(Callback callback);

    void removeCallback(Callback callback);

    void setVideoView(TextureView view);

    void setWindowSize(int width, int height);

    void attachViews();

    void detachViews();

    boolean areViewsAttached();
}
