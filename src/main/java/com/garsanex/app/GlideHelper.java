/*
 * Casts Glide.with(context) to AppGlideRequests; any other manager type throws ClassCastException.
 */
package com.garsanex.app;

import android.content.Context;

import com.bumptech.glide.Glide;

public abstract class GlideHelper
{
    public static AppGlideRequests getGlide(Context context)
    {
        return (AppGlideRequests) Glide.with(context);
    }
}
