package com.garsanex.app;

import A0.m_2;

import C0.l_2;

import J0.p_2;

import android.content.res.Resources;

import com.bumptech.glide.Priority;

/**
 * Every override only calls the superclass and narrows the return type, so chained calls keep this
 * type without casts at the call site. Each cast holds only while the superclass returns this
 * object or an instance of the same runtime class.
 */
public final class AppRequestOptions extends S0.h_2 implements Cloneable
{
    @Override
    public AppRequestOptions Q()
    {
        return (AppRequestOptions) super.Q();
    }

    @Override
    public AppRequestOptions R()
    {
        return (AppRequestOptions) super.R();
    }

    @Override
    public AppRequestOptions S()
    {
        return (AppRequestOptions) super.S();
    }

    @Override
    public AppRequestOptions T()
    {
        return (AppRequestOptions) super.T();
    }

    @Override
    public AppRequestOptions W(int size)
    {
        return (AppRequestOptions) super.W(size);
    }

    @Override
    public AppRequestOptions X(int width, int height)
    {
        return (AppRequestOptions) super.X(width, height);
    }

    @Override
    public AppRequestOptions Y(int resourceId)
    {
        return (AppRequestOptions) super.Y(resourceId);
    }

    @Override
    public AppRequestOptions Z(Priority priority)
    {
        return (AppRequestOptions) super.Z(priority);
    }

    @Override
    public AppRequestOptions f0(A0.h_2 option, Object value)
    {
        return (AppRequestOptions) super.f0(option, value);
    }

    @Override
    public AppRequestOptions g0(A0.f_2 key)
    {
        return (AppRequestOptions) super.g0(key);
    }

    @Override
    public AppRequestOptions h0(float sizeFactor)
    {
        return (AppRequestOptions) super.h0(sizeFactor);
    }

    @Override
    public AppRequestOptions i0(boolean isCacheable)
    {
        return (AppRequestOptions) super.i0(isCacheable);
    }

    @Override
    public AppRequestOptions j0(Resources.Theme theme)
    {
        return (AppRequestOptions) super.j0(theme);
    }

    @Override
    public AppRequestOptions k0(m_2 transformation)
    {
        return (AppRequestOptions) super.k0(transformation);
    }

    @Override
    public final AppRequestOptions o0(m_2... transformations)
    {
        return (AppRequestOptions) super.o0(transformations);
    }

    @Override
    public AppRequestOptions p0(boolean isTransformationRequired)
    {
        return (AppRequestOptions) super.p0(isTransformationRequired);
    }

    @Override
    public AppRequestOptions b()
    {
        return (AppRequestOptions) super.b();
    }

    @Override
    public AppRequestOptions c()
    {
        return (AppRequestOptions) super.c();
    }

    /**
     * Public with a narrowed return type, so callers get an AppRequestOptions copy directly.
     */
    @Override
    public AppRequestOptions clone()
    {
        return (AppRequestOptions) super.clone();
    }

    @Override
    public AppRequestOptions e(Class resourceClass)
    {
        return (AppRequestOptions) super.e(resourceClass);
    }

    @Override
    public AppRequestOptions f(l_2 diskCacheStrategy)
    {
        return (AppRequestOptions) super.f(diskCacheStrategy);
    }

    @Override
    public AppRequestOptions g(p_2 downsampleStrategy)
    {
        return (AppRequestOptions) super.g(downsampleStrategy);
    }

    @Override
    public AppRequestOptions h(int errorId)
    {
        return (AppRequestOptions) super.h(errorId);
    }

    @Override
    public AppRequestOptions i(int placeholderId)
    {
        return (AppRequestOptions) super.i(placeholderId);
    }

    @Override
    public AppRequestOptions j()
    {
        return (AppRequestOptions) super.j();
    }

    /**
     * The parameter stays the base options type, so options of any subclass can be passed in.
     */
    @Override
    public AppRequestOptions a(S0.a_2 options)
    {
        return (AppRequestOptions) super.a(options);
    }
}
