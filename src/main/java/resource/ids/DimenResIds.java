package resource.ids;

/**
 * Spacing dimension ids as int constants; callers inline them at compile time.
 */
public abstract class DimenResIds {
    public static final int spacingSmall = 2131165393;
    public static final int spacingMedium = 2131165394;
    public static final int spacingLarge = 2131165395;
}
