/*
 * Builds Glide requests for row thumbnails and file icons, each center-cropped with rounded
 * corners, and acts as a list preloader's model provider. getPreloadItems picks the row at a
 * position, and getPreloadRequestBuilder turns it into a request through buildThumbRequest, which
 * may rewrite the row's thumbnail URL and then defers to buildRowRequest. Offline rows may load
 * from a locally cached copy instead of their URL.
 */
package com.garsanex.app;

import android.content.Context;
import android.content.res.Resources;

import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;


public class ResourceThumbnailLoader implements ListPreloader.PreloadModelProvider {
    /**
     * Rows indexed by adapter position, held by reference, so later changes to the list show up in
     * getPreloadItems.
     */
    private final ArrayList rows;
    private final Context context;

    ResourceThumbnailLoader(ArrayList rows, Context context) {
        this.rows = rows;
        this.context = context;
    }

    /**
     * Icon type is the file's extension, "default" when it has none, or "folder" for any directory
     * whatever its name; a directory named a.png maps to folder.
     */
    private static int getIconResId(File item) {
        String extension = ResourceRow.getExt(item.getName());

        if (extension.isEmpty()) {
            extension = "default";
        }

        String type = item.isDirectory() ? "folder" : extension;
        return FileIcons.getIconResId(type, false);
    }

    /**
     * Loads the row's thumbnail URL, or, for offline rows when hasAutoUploadKey is true and a
     * cached copy exists, that local path instead. Returns null when context is null.
     */
    static RequestBuilder buildRowRequest(ResourceRow row, Context context) {
        RequestOptions baseOptions = buildRequestOptions(row);
        String thumbURL = row.getThumbURL();

        if (row.isOffline() && AppUtils.hasAutoUploadKey(context)) {
            File cached = AppUtils.getCachedFile(context, row);
            if (cached != null) {
                thumbURL = cached.getAbsolutePath();
            }
        }

        if (context == null) {
            return null;
        }

        return GlideHelper.getGlide(context).load(thumbURL).apply(baseOptions);
    }

    /**
     * Same thumbnail styling as a row request, with the given local file as the source.
     */
    static RequestBuilder buildLocalRequest(ResourceRow row, File localFile, Context context) {
        RequestOptions baseOptions = buildRequestOptions(row);
        if (context == null) {
            return null;
        }

        return GlideHelper.getGlide(context).load(localFile).apply(baseOptions);
    }

    /**
     * Returns null without an app context or a file. Unlike row thumbnails, fallback and error
     * show an icon chosen from the file type, and the result cross-fades in.
     */
    public static RequestBuilder buildIconRequest(File item) {
        Context ctx = TheApplication.appContext;
        if (ctx != null && item != null) {
            // The dimension is rounded to whole pixels before it is used as the first
            // RoundedCornersTransformation argument.
            int radius = Math.round(ctx.getResources().getDimension(R.dimen.mpt5));
            RoundedCornersTransformation.CornerType side = RoundedCornersTransformation.CornerType.ALL;
            CenterCrop baseTransformation = new CenterCrop();
            RoundedCornersTransformation transformation = new RoundedCornersTransformation(radius, 0, side);

            RequestOptions options = new RequestOptions().fallback(getIconResId(item)).error(getIconResId(item)).transform(baseTransformation, transformation);
            return GlideHelper.getGlide(TheApplication.appContext).load(item.getPath()).transition(new DrawableTransitionOptions().crossFade()).apply(options);
        } else {
            return null;
        }
    }

    /**
     * Radius comes from mpt4 in icon view and mpt5 otherwise, rounded to whole pixels; with no app
     * context it stays 0, giving square corners. Center crop runs first, so corners are rounded on
     * the cropped image.
     */
    static RequestOptions buildRequestOptions(ResourceRow row) {
        boolean altIcon = AppUtils.isIconViewEnabled();
        int dimenRes = altIcon ? R.dimen.mpt4 : R.dimen.mpt5;

        Context ctx = TheApplication.appContext;
        float dimension = 0;

        if (ctx != null) {
            Resources res = ctx.getResources();
            dimension = res.getDimension(dimenRes);
        }

        int size = Math.round(dimension);
        RoundedCornersTransformation.CornerType side = RoundedCornersTransformation.CornerType.ALL;
        CenterCrop baseTransformation = new CenterCrop();
        RoundedCornersTransformation transformation = new RoundedCornersTransformation(size, 0, side);

        // The same row icon is passed to fallback, placeholder and error.
        return new RequestOptions().fallback(row.getIconResource(altIcon)).placeholder(row.getIconResource(altIcon)).error(row.getIconResource(altIcon)).transform(baseTransformation, transformation);
    }

    /**
     * Supplies at most one row per position: an empty list past the end of the rows or for a null
     * row.
     */
    @Override
    public List getPreloadItems(int position) {
        if (position >= this.rows.size()) {
            return Collections.EMPTY_LIST;
        } else {
            ResourceRow item = (ResourceRow) this.rows.get(position);
            return item == null ? Collections.EMPTY_LIST : Collections.singletonList(item);
        }
    }

    /**
     * Models come from getPreloadItems, so each one is a ResourceRow.
     */
    @Override
    public RequestBuilder getPreloadRequestBuilder(Object o) {
        return this.buildThumbRequest((ResourceRow) o);
    }

    /**
     * Returns null when the row has no thumbnail URL. For document files in icon view the row's
     * stored URL gains the padded suffix, and the endsWith check keeps repeated calls from adding
     * it twice: u becomes u&m=padded and then stays unchanged.
     */
    public RequestBuilder buildThumbRequest(ResourceRow row) {
        String url = row.getThumbURL();

        if (url != null && !url.isEmpty()) {
            boolean altIcon = AppUtils.isIconViewEnabled();
            boolean documentFile = AppUtils.isDocumentFile(row.getFilename());

            row.setThumbUrl(((!documentFile || !altIcon || url.endsWith("&m=padded")) ? url : url + "&m=padded"));

            return ResourceThumbnailLoader.buildRowRequest(row, this.context);
        } else {
            return null;
        }
    }
}
