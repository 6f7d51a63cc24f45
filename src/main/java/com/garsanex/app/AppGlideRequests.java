/*
 * Extends Glide's RequestManager so that request builders and request options come back as this
 * app's subclasses. as() creates an AppRequestBuilder, and the typed shortcuts cast what the
 * superclass returns to that type. setRequestOptions wraps plain options in AppRequestOptions
 * before storing them.
 */
package com.garsanex.app;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.RequestManager;

import java.io.File;

public class AppGlideRequests extends RequestManager {
    public AppGlideRequests(com.bumptech.glide.Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    protected void setRequestOptions(com.bumptech.glide.request.RequestOptions toSet) {
        // Options already of the app type are stored as given. Any other options are copied into a
        // fresh AppRequestOptions through apply, so the stored options always have the app
        // subclass.
        if (toSet instanceof AppRequestOptions) {
            super.setRequestOptions(toSet);
        } else {
            super.setRequestOptions(new AppRequestOptions().apply(toSet));
        }
    }

    @Override
    public AppRequestBuilder as(Class resourceClass) {
        // Every builder made here is an AppRequestBuilder. The casts below hold only while the
        // superclass creates its builders through this method.
        return new AppRequestBuilder(this.glide, this, resourceClass, this.context);
    }

    @Override
    public AppRequestBuilder asBitmap() {
        return (AppRequestBuilder) super.asBitmap();
    }

    @Override
    public AppRequestBuilder asGif() {
        return (AppRequestBuilder) super.asGif();
    }

    public AppRequestBuilder asDrawable() {
        return (AppRequestBuilder) super.asDrawable();
    }

    public AppRequestBuilder asFile() {
        return (AppRequestBuilder) super.asFile();
    }

    public AppRequestBuilder loadUri(Uri uri) {
        return (AppRequestBuilder) super.load(uri);
    }

    public AppRequestBuilder loadFile(File file) {
        return (AppRequestBuilder)super.load(file);
    }

    public AppRequestBuilder loadInteger(Integer value) {
        return (AppRequestBuilder) super.load(value);
    }

    public AppRequestBuilder loadString(String string) {
        return (AppRequestBuilder) super.load(string);
    }

    public AppRequestBuilder loadBytes(byte[] bytes) {
        return (AppRequestBuilder) super.load(bytes);
    }
}
