/*
 * Narrows Glide's RequestBuilder so that fluent option and load calls return AppRequestBuilder
 * instead of the base type, which lets callers chain app-typed calls without casting. Each
 * override passes its arguments unchanged to the matching superclass method and only casts the
 * result. All behaviour, option storage and request state stay in Glide. The casts hold only while
 * the base method returns this builder or a copy made through clone(). Any other return would
 * raise ClassCastException at the call site.
 */
package com.garsanex.app;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;

import java.io.File;

/**
 * Uses the raw RequestBuilder type, so the class passed to the constructor is not checked against
 * any generic parameter at compile time.
 */
public class AppRequestBuilder extends RequestBuilder implements Cloneable
{
    /**
     * Package-private, so only code in com.garsanex.app can create one. All four arguments go
     * straight to Glide, which treats cls as the class of resource the request produces.
     */
    AppRequestBuilder(Glide glide, RequestManager requestManager, Class cls, Context context)
    {
        super(glide, requestManager, cls, context);
    }

    /**
     * A RequestBuilder method that is not overridden here still works, but it returns the base
     * type, so a chain through it loses the AppRequestBuilder type unless the caller casts.
     */
    @Override
    public AppRequestBuilder transition(TransitionOptions options)
    {
        return (AppRequestBuilder) super.transition(options);
    }

    @Override
    public AppRequestBuilder addListener(com.bumptech.glide.request.RequestListener listener)
    {
        return (AppRequestBuilder) super.addListener(listener);
    }

    @Override
    public AppRequestBuilder listener(com.bumptech.glide.request.RequestListener listener)
    {
        return (AppRequestBuilder) super.listener(listener);
    }

    /**
     * The load overloads are chosen by the argument's static type at compile time. A String held
     * in an Object variable therefore goes through load(Object), not load(String).
     */
    @Override
    public AppRequestBuilder load(Uri resourceUri)
    {
        return (AppRequestBuilder) super.load(resourceUri);
    }

    @Override
    public AppRequestBuilder load(File file)
    {
        return (AppRequestBuilder) super.load(file);
    }

    @Override
    public AppRequestBuilder load(Integer resourceId)
    {
        return (AppRequestBuilder) super.load(resourceId);
    }

    @Override
    public AppRequestBuilder load(Object model)
    {
        return (AppRequestBuilder) super.load(model);
    }

    @Override
    public AppRequestBuilder load(String string)
    {
        return (AppRequestBuilder) super.load(string);
    }

    @Override
    public AppRequestBuilder load(byte[] model)
    {
        return (AppRequestBuilder) super.load(model);
    }

    @Override
    public AppRequestBuilder optionalCenterCrop()
    {
        return (AppRequestBuilder) super.optionalCenterCrop();
    }

    @Override
    public AppRequestBuilder optionalCenterInside()
    {
        return (AppRequestBuilder) super.optionalCenterInside();
    }

    @Override
    public AppRequestBuilder optionalCircleCrop()
    {
        return (AppRequestBuilder) super.optionalCircleCrop();
    }

    @Override
    public AppRequestBuilder optionalFitCenter()
    {
        return (AppRequestBuilder) super.optionalFitCenter();
    }

    /**
     * Width and height are passed through as given, with no range check at this level.
     */
    @Override
    public AppRequestBuilder override(int width, int height)
    {
        return (AppRequestBuilder) super.override(width, height);
    }

    @Override
    public AppRequestBuilder placeholder(int resourceId)
    {
        return (AppRequestBuilder) super.placeholder(resourceId);
    }

    @Override
    public AppRequestBuilder priority(Priority priority)
    {
        return (AppRequestBuilder) super.priority(priority);
    }

    @Override
    public AppRequestBuilder set(com.bumptech.glide.load.Option option, Object value)
    {
        return (AppRequestBuilder) super.set(option, value);
    }

    @Override
    public AppRequestBuilder signature(com.bumptech.glide.load.Key key)
    {
        return (AppRequestBuilder) super.signature(key);
    }

    @Override
    public AppRequestBuilder sizeMultiplier(float sizeMultiplier)
    {
        return (AppRequestBuilder) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public AppRequestBuilder skipMemoryCache(boolean skip)
    {
        return (AppRequestBuilder) super.skipMemoryCache(skip);
    }

    @Override
    public AppRequestBuilder theme(Resources.Theme theme)
    {
        return (AppRequestBuilder) super.theme(theme);
    }

    @Override
    public AppRequestBuilder transform(com.bumptech.glide.load.Transformation transformation)
    {
        return (AppRequestBuilder) super.transform(transformation);
    }

    @Override
    public AppRequestBuilder useAnimationPool(boolean flag)
    {
        return (AppRequestBuilder) super.useAnimationPool(flag);
    }

    @Override
    public AppRequestBuilder apply(com.bumptech.glide.request.BaseRequestOptions options)
    {
        return (AppRequestBuilder) super.apply(options);
    }

    @Override
    public AppRequestBuilder decode(Class resourceClass)
    {
        return (AppRequestBuilder) super.decode(resourceClass);
    }

    @Override
    public AppRequestBuilder diskCacheStrategy(DiskCacheStrategy diskCacheStrategy)
    {
        return (AppRequestBuilder) super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public AppRequestBuilder downsample(DownsampleStrategy downsampleStrategy)
    {
        return (AppRequestBuilder) super.downsample(downsampleStrategy);
    }

    @Override
    public AppRequestBuilder error(int errorId)
    {
        return (AppRequestBuilder) super.error(errorId);
    }

    @Override
    public AppRequestBuilder fallback(int resourceId)
    {
        return (AppRequestBuilder) super.fallback(resourceId);
    }

    /**
     * Narrows the copied builder's type, so a copy can be set up as a separate request while
     * keeping the app-typed chain.
     */
    @Override
    public AppRequestBuilder clone()
    {
        return (AppRequestBuilder) super.clone();
    }
}
