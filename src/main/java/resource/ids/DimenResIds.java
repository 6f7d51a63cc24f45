/*
 * Exposes three spacing dimension resource ids as constants grouped in one class.
 */
package resource.ids;

import com.garsanex.app.R;

public abstract class DimenResIds {
    public static final int spacingSmall = R.dimen.spacing_small;
    public static final int spacingMedium = R.dimen.spacing_medium;
    public static final int spacingLarge = R.dimen.spacing_large;
}
