// Stand-in for com.github.chrisbanes.photoview (not served): an ImageView zoomed and panned by its PhotoViewAttacher.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    private PhotoViewAttacher attacher;
    private ScaleType pendingScaleType;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        attacher = new PhotoViewAttacher(this);
        if (pendingScaleType != null) attacher.scaleType = pendingScaleType;
        super.setScaleType(ScaleType.MATRIX);
    }

    public PhotoViewAttacher getAttacher() {
        return attacher;
    }

    /** The view itself always draws through a matrix; the type chosen here decides how the image is fitted. */
    @Override
    public void setScaleType(ScaleType scaleType) {
        // MATRIX is taken like any other type here, while the library rejects it with an
        // exception.
        if (attacher == null) {
            pendingScaleType = scaleType;
            return;
        }
        attacher.scaleType = scaleType;
        attacher.update();
    }

    @Override
    public ScaleType getScaleType() {
        return attacher == null ? super.getScaleType() : attacher.scaleType;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (attacher != null) attacher.update();
    }

    /**
     * Neither setter checks the order of the zoom levels here, while the library throws
     * IllegalArgumentException unless minimum < medium < maximum.
     */
    public void setMaximumScale(float scale) {
        attacher.maxScale = scale;
    }

    public void setMediumScale(float scale) {
        attacher.mediumScale = scale;
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        attacher.viewTapListener = listener;
    }

    public void setOnSingleFlingListener(OnSingleFlingListener listener) {
        attacher.flingListener = listener;
    }

    public void setOnScaleChangeListener(OnScaleChangedListener listener) {
        attacher.scaleListener = listener;
    }
}
