package com.garsanex.app;

import C0.l_2;

import J0.p_2;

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
 * A Glide RequestBuilder whose overrides only delegate to the superclass and narrow the return
 * type, so a chain of calls stays an AppRequestBuilder. Each cast relies on the superclass
 * returning this builder or one of the same runtime class.
 */
public class AppRequestBuilder extends RequestBuilder implements Cloneable
{
    /**
     * Package-private, so builders are created only from this package. All arguments go straight
     * to Glide's constructor.
     */
    AppRequestBuilder(Glide glide, RequestManager requestManager, Class cls, Context context)
    {
        super(glide, requestManager, cls, context);
    }

    /**
     * Sets the transition options on the load and keeps the subtype for chaining.
     */
    @Override
    public AppRequestBuilder transition(TransitionOptions options)
    {
        return (AppRequestBuilder) super.transition(options);
    }

    @Override
    public AppRequestBuilder q0(S0.g_2 options)
    {
        return (AppRequestBuilder) super.q0(options);
    }

    @Override
    public AppRequestBuilder E0(S0.g_2 options)
    {
        return (AppRequestBuilder) super.E0(options);
    }

    /**
     * Each load overload covers one model type. All of them return the same narrowed builder type
     * so further options can follow.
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

    /**
     * Takes any model object, for types without a dedicated load overload here.
     */
    @Override
    public AppRequestBuilder I0(Object model)
    {
        return (AppRequestBuilder) super.I0(model);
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
    public AppRequestBuilder Q()
    {
        return (AppRequestBuilder) super.Q();
    }

    @Override
    public AppRequestBuilder R()
    {
        return (AppRequestBuilder) super.R();
    }

    @Override
    public AppRequestBuilder S()
    {
        return (AppRequestBuilder) super.S();
    }

    @Override
    public AppRequestBuilder T()
    {
        return (AppRequestBuilder) super.T();
    }

    @Override
    public AppRequestBuilder X(int width, int height)
    {
        return (AppRequestBuilder) super.X(width, height);
    }

    @Override
    public AppRequestBuilder Y(int resourceId)
    {
        return (AppRequestBuilder) super.Y(resourceId);
    }

    @Override
    public AppRequestBuilder Z(Priority priority)
    {
        return (AppRequestBuilder) super.Z(priority);
    }

    @Override
    public AppRequestBuilder f0(A0.h_2 option, Object value)
    {
        return (AppRequestBuilder) super.f0(option, value);
    }

    @Override
    public AppRequestBuilder g0(A0.f_2 key)
    {
        return (AppRequestBuilder) super.g0(key);
    }

    @Override
    public AppRequestBuilder h0(float sizeMultiplier)
    {
        return (AppRequestBuilder) super.h0(sizeMultiplier);
    }

    @Override
    public AppRequestBuilder i0(boolean useAnimationPool)
    {
        return (AppRequestBuilder) super.i0(useAnimationPool);
    }

    @Override
    public AppRequestBuilder j0(Resources.Theme theme)
    {
        return (AppRequestBuilder) super.j0(theme);
    }

    @Override
    public AppRequestBuilder k0(A0.m_2 transformation)
    {
        return (AppRequestBuilder) super.k0(transformation);
    }

    @Override
    public AppRequestBuilder p0(boolean isTransformationRequired)
    {
        return (AppRequestBuilder) super.p0(isTransformationRequired);
    }

    @Override
    public AppRequestBuilder a(S0.a_2 options)
    {
        return (AppRequestBuilder) super.a(options);
    }

    @Override
    public AppRequestBuilder e(Class resourceClass)
    {
        return (AppRequestBuilder) super.e(resourceClass);
    }

    @Override
    public AppRequestBuilder f(l_2 diskCacheStrategy)
    {
        return (AppRequestBuilder) super.f(diskCacheStrategy);
    }

    @Override
    public AppRequestBuilder g(p_2 downsampleStrategy)
    {
        return (AppRequestBuilder) super.g(downsampleStrategy);
    }

    @Override
    public AppRequestBuilder h(int errorId)
    {
        return (AppRequestBuilder) super.h(errorId);
    }

    @Override
    public AppRequestBuilder i(int placeholderId)
    {
        return (AppRequestBuilder) super.i(placeholderId);
    }

    /**
     * Gives callers a copy of this builder typed as AppRequestBuilder.
     */
    @Override
    public AppRequestBuilder clone()
    {
        return (AppRequestBuilder) super.clone();
    }
}
