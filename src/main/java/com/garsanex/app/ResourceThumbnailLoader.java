package com.garsanex.app;

import J0.l_2;

import L0.k_2;

import android.content.Context;
import android.content.res.Resources;

import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import n1.b_2;

import net.rdrei.android.dirchooser.d_2;

/**
 * Gives Glide's ListPreloader one thumbnail request per row, so rows ahead of the visible ones
 * start loading early.
 */
public class ResourceThumbnailLoader implements ListPreloader.PreloadModelProvider {
    private final ArrayList rows;
    private final Context context;

    ResourceThumbnailLoader(ArrayList rows, Context context) {
        this.rows = rows;
        this.context = context;
    }

    /**
     * Picks the placeholder and error icon for a chooser item. A folder always uses "folder". An
     * empty extension becomes "default".
     */
    private static int getIconIndex(d_2 item) {
        String extension = ResourceRow.getExt(item.a());

        if (extension.isEmpty()) {
            extension = "default";
        }

        String type = item.c() ? "folder" : extension;
        return FileIcons.getIconResId(type, false);
    }

    static RequestBuilder buildRowRequest(ResourceRow row, Context context) {
        S0.h_2 baseOptions = buildRequestOptions(row);
        String thumbURL = row.getThumbURL();

        // An offline row with an auto-upload key loads from its cached file when one exists,
        // instead of from the thumb URL.
        if (row.isOffline() && AppUtils.hasAutoUploadKey(row)) {
            File cached = AppUtils.getCachedFile(context, row);
            if (cached != null) {
                thumbURL = cached.getAbsolutePath();
            }
        }

        // Returns null without a context. Callers must handle a null builder.
        if (context == null) {
            return null;
        }

        RequestBuilder request = GlideHelper.getGlide(context).O(thumbURL).a(baseOptions);
        return request;
    }

    static RequestBuilder buildLocalRequest(ResourceRow row, File localFile, Context context) {
        S0.h_2 baseOptions = buildRequestOptions(row);
        if (context == null) {
            return null;
        }

        RequestBuilder request = GlideHelper.getGlide(context).M(localFile).a(baseOptions);
        return request;
    }

    public static RequestBuilder buildIconRequest(d_2 item) {
        Context ctx = TheApplication.appContext;
        if (ctx != null && item != null) {
            // The dimension is rounded to whole pixels before it is used as the first b_2
            // argument.
            int radius = Math.round(ctx.getResources().getDimension(R.dimen.mpt5));
            b_2.b_3 side = b_2.b_3.ALL;
            l_2 baseTransformation = new l_2();
            b_2 transformation = new b_2(radius, 0, side);

            S0.h_2 options = (S0.h_2) ((S0.h_2) ((S0.h_2) new S0.h_2().i(getIconIndex(item))).h(getIconIndex(item))).o0(baseTransformation, transformation);
            // Returns null when there is no app context or the item is null.
            RequestBuilder request = GlideHelper.getGlide(TheApplication.appContext).O(item.b()).Q0(new k_2().e()).a(options);
            return request;
        } else {
            return null;
        }
    }

    static S0.h_2 buildRequestOptions(ResourceRow row) {
        boolean altIcon = AppUtils.isIconViewEnabled();
        // Uses mpt4 in icon view and mpt5 otherwise. Without an app context the size falls back to
        // 0.
        int dimenRes = altIcon ? R.dimen.mpt4 : R.dimen.mpt5;

        Context ctx = TheApplication.appContext;
        float dimension = 0;

        if (ctx != null) {
            Resources res = ctx.getResources();
            dimension = res.getDimension(dimenRes);
        }

        int size = Math.round(dimension);
        b_2.b_3 side = b_2.b_3.ALL;
        l_2 baseTransformation = new l_2();
        b_2 transformation = new b_2(size, 0, side);

        // The same row icon is passed to i, Y and h.
        S0.h_2 options = (S0.h_2) ((S0.h_2) ((S0.h_2) ((S0.h_2) new S0.h_2().i(row.getIconResource(altIcon))).Y(row.getIconResource(altIcon))).h(row.getIconResource(altIcon))).o0(baseTransformation, transformation);
        return options;
    }

    @Override
    public List getPreloadItems(int position) {
        // Positions past the end, and null rows, give an empty list instead of throwing.
        if (position >= this.rows.size()) {
            return Collections.EMPTY_LIST;
        } else {
            ResourceRow item = (ResourceRow) this.rows.get(position);
            return item == null ? Collections.EMPTY_LIST : Collections.singletonList(item);
        }
    }

    @Override
    public RequestBuilder getPreloadRequestBuilder(Object o) {
        // The cast relies on getPreloadItems only ever returning ResourceRow items.
        return this.buildThumbRequest((ResourceRow) o);
    }

    /**
     * Returns null when the row has no thumb URL. Otherwise it rewrites the row's stored thumb
     * URL, adding "&m=padded" for document files in icon view, before building the request.
     */
    public RequestBuilder buildThumbRequest(ResourceRow row) {
        String url = row.getThumbURL();

        if (url != null && !url.isEmpty()) {
            boolean altIcon = AppUtils.isIconViewEnabled();
            boolean documentFile = AppUtils.isDocumentFile(row.getFilename());

            row.setThumbUrl(((!documentFile || !altIcon) ? url : url + "&m=padded"));

            return ResourceThumbnailLoader.buildRowRequest(row, this.context);
        } else {
            return null;
        }
    }
}
