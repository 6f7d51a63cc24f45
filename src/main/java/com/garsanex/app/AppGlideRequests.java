package com.garsanex.app;

import P0.j_2;
import P0.p_2;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.n_2;

import java.io.File;

/**
 * Typed request manager. Its loaders return AppRequestBuilder.
 */
public class AppGlideRequests extends n_2 {
    public AppGlideRequests(com.bumptech.glide.c_2 glide, j_2 lifecycle, p_2 treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    protected void C(S0.h_2 toSet) {
        // Options that are not AppRequestOptions are wrapped in a new AppRequestOptions, so the
        // parent only ever receives that type.
        if (toSet instanceof AppRequestOptions) {
            super.C(toSet);
        } else {
            super.C(new AppRequestOptions().a(toSet));
        }
    }

    @Override
    public AppRequestBuilder d(Class resourceClass) {
        return new AppRequestBuilder(this.c, this, resourceClass, this.f);
    }

    @Override
    public AppRequestBuilder g() {
        return (AppRequestBuilder) super.g();
    }

    @Override
    public AppRequestBuilder k() {
        return (AppRequestBuilder) super.k();
    }

    public AppRequestBuilder asDrawable() {
        return (AppRequestBuilder) super.l();
    }

    public AppRequestBuilder asFile() {
        return (AppRequestBuilder) super.p();
    }

    public AppRequestBuilder loadUri(Uri uri) {
        return (AppRequestBuilder) super.t(uri);
    }

    public AppRequestBuilder loadFile(File file) {
        return (AppRequestBuilder)super.u(file);
    }

    public AppRequestBuilder loadInteger(Integer value) {
        return (AppRequestBuilder) super.v(value);
    }

    public AppRequestBuilder loadString(String string) {
        return (AppRequestBuilder) super.w(string);
    }

    public AppRequestBuilder loadBytes(byte[] bytes) {
        return (AppRequestBuilder) super.x(bytes);
    }
}
