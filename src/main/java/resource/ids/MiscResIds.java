/*
 * Holds a single content resource id as a fixed integer constant.
 */
package resource.ids;

public abstract class MiscResIds {
    public static final int contentId = 2130969762;
}
