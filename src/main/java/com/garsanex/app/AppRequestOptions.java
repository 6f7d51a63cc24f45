/*
 * Narrows Glide's RequestOptions so that option setters return AppRequestOptions, keeping chained
 * option calls in the app type. Every override delegates to the superclass and only casts the
 * result, while Glide stores and merges the options themselves. The class is final, so no further
 * subclass can widen these covariant returns again.
 */
package com.garsanex.app;

import com.bumptech.glide.load.Transformation;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

import android.content.res.Resources;

import com.bumptech.glide.Priority;

public final class AppRequestOptions extends com.bumptech.glide.request.RequestOptions implements Cloneable
{
    /**
     * The optional* variants pass through to Glide's optional transformations. Like every method
     * here, they add nothing beyond the cast.
     */
    @Override
    public AppRequestOptions optionalCenterCrop()
    {
        return (AppRequestOptions) super.optionalCenterCrop();
    }

    @Override
    public AppRequestOptions optionalCenterInside()
    {
        return (AppRequestOptions) super.optionalCenterInside();
    }

    @Override
    public AppRequestOptions optionalCircleCrop()
    {
        return (AppRequestOptions) super.optionalCircleCrop();
    }

    @Override
    public AppRequestOptions optionalFitCenter()
    {
        return (AppRequestOptions) super.optionalFitCenter();
    }

    /**
     * override(size) is Glide's square form, using one value for both width and height.
     * override(width, height) below sets the two separately.
     */
    @Override
    public AppRequestOptions override(int size)
    {
        return (AppRequestOptions) super.override(size);
    }

    @Override
    public AppRequestOptions override(int width, int height)
    {
        return (AppRequestOptions) super.override(width, height);
    }

    @Override
    public AppRequestOptions placeholder(int resourceId)
    {
        return (AppRequestOptions) super.placeholder(resourceId);
    }

    @Override
    public AppRequestOptions priority(Priority priority)
    {
        return (AppRequestOptions) super.priority(priority);
    }

    @Override
    public AppRequestOptions set(com.bumptech.glide.load.Option option, Object value)
    {
        return (AppRequestOptions) super.set(option, value);
    }

    @Override
    public AppRequestOptions signature(com.bumptech.glide.load.Key key)
    {
        return (AppRequestOptions) super.signature(key);
    }

    @Override
    public AppRequestOptions sizeMultiplier(float sizeFactor)
    {
        return (AppRequestOptions) super.sizeMultiplier(sizeFactor);
    }

    @Override
    public AppRequestOptions skipMemoryCache(boolean skip)
    {
        return (AppRequestOptions) super.skipMemoryCache(skip);
    }

    @Override
    public AppRequestOptions theme(Resources.Theme theme)
    {
        return (AppRequestOptions) super.theme(theme);
    }

    @Override
    public AppRequestOptions transform(Transformation transformation)
    {
        return (AppRequestOptions) super.transform(transformation);
    }

    /**
     * The varargs transform is final, so no subclass can change how several transformations are
     * combined. A call with one argument resolves to transform(Transformation) instead.
     */
    @Override
    public final AppRequestOptions transform(Transformation... transformations)
    {
        return (AppRequestOptions) super.transform(transformations);
    }

    @Override
    public AppRequestOptions useAnimationPool(boolean flag)
    {
        return (AppRequestOptions) super.useAnimationPool(flag);
    }

    /**
     * After autoClone, Glide makes later setter calls act on a copy, so callers must keep each
     * returned value rather than the original reference.
     */
    @Override
    public AppRequestOptions autoClone()
    {
        return (AppRequestOptions) super.autoClone();
    }

    @Override
    public AppRequestOptions centerCrop()
    {
        return (AppRequestOptions) super.centerCrop();
    }

    /**
     * Returns an options object typed as AppRequestOptions. The cast needs the superclass copy to
     * keep this runtime class.
     */
    @Override
    public AppRequestOptions clone()
    {
        return (AppRequestOptions) super.clone();
    }

    @Override
    public AppRequestOptions decode(Class resourceClass)
    {
        return (AppRequestOptions) super.decode(resourceClass);
    }

    @Override
    public AppRequestOptions diskCacheStrategy(DiskCacheStrategy diskCacheStrategy)
    {
        return (AppRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public AppRequestOptions downsample(DownsampleStrategy downsampleStrategy)
    {
        return (AppRequestOptions) super.downsample(downsampleStrategy);
    }

    @Override
    public AppRequestOptions error(int errorId)
    {
        return (AppRequestOptions) super.error(errorId);
    }

    @Override
    public AppRequestOptions fallback(int resourceId)
    {
        return (AppRequestOptions) super.fallback(resourceId);
    }

    @Override
    public AppRequestOptions fitCenter()
    {
        return (AppRequestOptions) super.fitCenter();
    }

    /**
     * Merges another options object into this one through Glide. The argument may be any
     * BaseRequestOptions, not only AppRequestOptions.
     */
    @Override
    public AppRequestOptions apply(com.bumptech.glide.request.BaseRequestOptions options)
    {
        return (AppRequestOptions) super.apply(options);
    }
}
