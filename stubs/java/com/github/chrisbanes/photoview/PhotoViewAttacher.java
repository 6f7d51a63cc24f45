// Stand-in for com.github.chrisbanes.photoview (not served): pinch and double-tap zoom, pan and taps for a PhotoView.
package com.github.chrisbanes.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {
    private final ImageView view;
    private final Matrix base = new Matrix(), supp = new Matrix(), draw = new Matrix();
    private final float[] values = new float[9];
    private final float minScale = 1f;
    float mediumScale = 1.75f, maxScale = 3f;
    ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
    OnViewTapListener viewTapListener;
    OnSingleFlingListener flingListener;
    OnScaleChangedListener scaleListener;
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaler;

    PhotoViewAttacher(ImageView imageView) {
        view = imageView;
        view.setOnTouchListener(this);
        view.addOnLayoutChangeListener(this);
        scaler = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                float target = Math.max(minScale, Math.min(maxScale, scale * detector.getScaleFactor()));
                if (target != scale)
                    zoom(target / scale, detector.getFocusX(), detector.getFocusY(), true);
                return true;
            }
        });
        gestures = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (viewTapListener != null) viewTapListener.onViewTap(view, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float scale = getScale();
                float target = scale < mediumScale ? mediumScale : scale < maxScale ? maxScale : minScale;
                zoom(target / scale, e.getX(), e.getY(), true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                supp.postTranslate(-dx, -dy);
                apply();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // A fling only reaches the listener here, and a zoomed image gets no momentum pan
                // as it does in the library.
                return flingListener != null && e1 != null && getScale() <= minScale
                        && e2.getPointerCount() == 1 && flingListener.onFling(e1, e2, vx, vy);
            }
        });
    }

    /**
     * While the view is zoomed, the parent never gets the drag here, even at the image's edge,
     * while the library hands the drag to the parent once the edge is reached.
     */
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // while zoomed, a parent pager must not take the drag
        if (view.getParent() != null)
            view.getParent().requestDisallowInterceptTouchEvent(getScale() > minScale || ev.getPointerCount() > 1);
        scaler.onTouchEvent(ev);
        if (!scaler.isInProgress()) gestures.onTouchEvent(ev);
        return true;
    }

    @Override
    public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
        if (r - l != or - ol || b - t != ob - ot) update();
    }

    public float getScale() {
        supp.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    public float getMinimumScale() {
        return minScale;
    }

    public float getMaximumScale() {
        return maxScale;
    }

    /** Zooms about the view's centre; the change is immediate even when animate is asked for. */
    public void setScale(float scale, boolean animate) {
        // There is no range check here, while the library throws IllegalArgumentException for a
        // scale below the minimum or above the maximum.
        zoom(scale / getScale(), view.getWidth() / 2f, view.getHeight() / 2f, false);
    }

    private void zoom(float factor, float focusX, float focusY, boolean byUser) {
        supp.postScale(factor, factor, focusX, focusY);
        apply();
        if (byUser && scaleListener != null) scaleListener.onScaleChange(factor, focusX, focusY);
    }

    /** Fits a new drawable or view size by the scale type and drops any zoom. */
    void update() {
        Drawable d = view.getDrawable();
        base.reset();
        supp.reset();
        float w = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        float h = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && w > 0 && h > 0) {
            // CENTER, CENTER_CROP and CENTER_INSIDE all fit like FIT_CENTER here, while the
            // library gives each its own base scaling.
            Matrix.ScaleToFit fit = scaleType == ImageView.ScaleType.FIT_START ? Matrix.ScaleToFit.START
                    : scaleType == ImageView.ScaleType.FIT_END ? Matrix.ScaleToFit.END
                    : scaleType == ImageView.ScaleType.FIT_XY ? Matrix.ScaleToFit.FILL : Matrix.ScaleToFit.CENTER;
            base.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()), new RectF(0, 0, w, h), fit);
        }
        apply();
    }

    /** Keeps the image centred while it is smaller than the view, and its edges at the view's edges otherwise. */
    private void apply() {
        Drawable d = view.getDrawable();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            draw.set(base);
            draw.postConcat(supp);
            draw.mapRect(r);
            float w = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
            float h = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
            supp.postTranslate(shift(r.left, r.right, w), shift(r.top, r.bottom, h));
        }
        draw.set(base);
        draw.postConcat(supp);
        view.setImageMatrix(draw);
    }

    private static float shift(float start, float end, float size) {
        // A smaller image is always centred here, FIT_START and FIT_END included, while the
        // library keeps those at the start or end edge.
        if (end - start <= size) return (size - (end - start)) / 2 - start;
        if (start > 0) return -start;
        return end < size ? size - end : 0;
    }
}
