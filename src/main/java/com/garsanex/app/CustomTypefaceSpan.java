/*
 * Applies one typeface to a span of text, both when the text is measured and when it is drawn.
 */
package com.garsanex.app;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws the spanned text in the given typeface (the app's bold font in titles).
 */
class CustomTypefaceSpan extends MetricAffectingSpan {

    private final Typeface typeface;

    CustomTypefaceSpan(Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(typeface);
    }

    /**
     * Setting the typeface for measuring too keeps the width and line breaks of the text in step
     * with how it is drawn.
     */
    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(typeface);
    }
}
