// Stand-in for org.videolan.libvlc (served, but native only): the engine instance; here it only carries the context.
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    final Context context;

    public LibVLC(Context context, List<String> options) {
        this.context = context.getApplicationContext();
    }

    /** Nothing native to free. */
    public void release() {}
}
