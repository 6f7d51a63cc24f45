// Stand-in for org.videolan.libvlc (served, but native only): a player that renders nothing but keeps time and fires events.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.interfaces.IVLCVout;

public class MediaPlayer {
    public static class Event {
        public static final int Buffering = 0x103, Playing = 0x104, Paused = 0x105, Stopped = 0x106,
                EndReached = 0x109, EncounteredError = 0x10a, Vout = 0x114;
        public final int type;
        private final float buffering;

        Event(int type, float buffering) {
            this.type = type;
            this.buffering = buffering;
        }

        public float getBuffering() {
            return buffering;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Vout vout = new Vout();
    private EventListener listener;
    private Media media;
    private boolean playing = false, opened = false, videoEnabled = true;
    private long time = 0, lastTick = 0;
    private int generation = 0;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            advance();
            // Unlike libVLC, which ends when the stream runs out, the end is noticed only at a 250
            // ms tick, so EndReached can arrive up to 250 ms after the length is passed, and never
            // while the length is 0.
            if (getLength() > 0 && time >= getLength()) {
                time = 0;
                playing = opened = false;
                fire(Event.EndReached);
            } else
                handler.postDelayed(this, 250);
        }
    };

    public MediaPlayer(LibVLC libVLC) {}

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setMedia(Media media) {
        stop();
        this.media = media;
    }

    public void setVideoTrackEnabled(boolean enabled) {
        videoEnabled = enabled;
    }

    /** Nothing is drawn, so there are no surfaces to resize. */
    public void updateVideoSurfaces() {}

    public boolean isPlaying() {
        return playing;
    }

    public long getLength() {
        return media == null ? 0 : media.duration;
    }

    public float getPosition() {
        advance();
        return getLength() > 0 ? (float) time / getLength() : 0;
    }

    /**
     * Unlike libVLC, nothing is sought in the media: the call only moves this stub's clock,
     * whether or not it is playing.
     */
    public void setPosition(float position) {
        advance();
        time = (long) (position * getLength());
    }

    public void play() {
        if (media == null || playing) return;
        if (opened) {
            start();
            return;
        }
        // Unlike libVLC, opening here only reads the length from metadata on a new thread; stop
        // and setMedia raise generation, so a result from an earlier open is dropped when it
        // reaches the main thread.
        final int current = ++generation;
        final Media m = media;
        new Thread(() -> {
            long length = -1;
            try {
                length = m.readDuration();
            } catch (RuntimeException e) {
                // cannot be opened: reported below
            }
            final long found = length;
            handler.post(() -> {
                if (current != generation) return;
                if (found < 0) {
                    fire(Event.EncounteredError);
                    return;
                }
                m.duration = found;
                opened = true;
                fire(new Event(Event.Buffering, 100f));
                start();
            });
        }).start();
    }

    private void start() {
        playing = true;
        lastTick = SystemClock.uptimeMillis();
        fire(Event.Playing);
        if (videoEnabled && vout.attached) fire(Event.Vout);
        handler.postDelayed(tick, 250);
    }

    private void advance() {
        long now = SystemClock.uptimeMillis();
        if (playing) time += now - lastTick;
        lastTick = now;
    }

    public void pause() {
        if (!playing) return;
        advance();
        playing = false;
        handler.removeCallbacks(tick);
        fire(Event.Paused);
    }

    public void stop() {
        boolean active = playing || opened;
        generation++;
        handler.removeCallbacks(tick);
        playing = opened = false;
        time = 0;
        if (active) fire(Event.Stopped);
    }

    public void release() {
        stop();
        listener = null;
    }

    private void fire(int type) {
        fire(new Event(type, 0f));
    }

    private void fire(Event event) {
        handler.post(() -> {
            if (listener != null) listener.onEvent(event);
        });
    }

    private class Vout implements IVLCVout {
        private final List<Callback> callbacks = new ArrayList<>();
        private TextureView view;
        boolean attached = false;

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public void setVideoView(TextureView view) {
            this.view = view;
        }

        /** Nothing is drawn, so the size is not kept. */
        @Override
        public void setWindowSize(int width, int height) {}

        @Override
        public void attachViews() {
            attached = view != null;
            if (attached)
                for (Callback callback : new ArrayList<>(callbacks))
                    callback.onSurfacesCreated(this);
        }

        @Override
        public void detachViews() {
            attached = false;
            view = null;
            for (Callback callback : new ArrayList<>(callbacks))
                callback.onSurfacesDestroyed(this);
        }

        @Override
        public boolean areViewsAttached() {
            return attached;
        }
    }
}
