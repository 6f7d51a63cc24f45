/*
 * Helpers that turn a PlanData into display pieces: its currency symbol, looked up through
 * CurrencyUtils, and a Glide request for its image.
 */
package com.garsanex.app;

import com.bumptech.glide.RequestBuilder;
import com.garsanex.api.PlanData;

abstract class PlanUtils {

    static String formatCurrency(PlanData data) {
        return CurrencyUtils.getCurrencySymbol(data.getCurrency());
    }

    /**
     * Returns null when no request can be built, that is before the application context is set.
     */
    static RequestBuilder getImageRequest(PlanData data) {
        if (TheApplication.appContext == null) return null;

        return GlideHelper.getGlide(TheApplication.appContext).load(data.getImage_url());
    }
}
