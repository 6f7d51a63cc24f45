/*
 * Holds a color choice as an id, a display title and a resolved color int, read from app resources
 * through TheApplication.appContext at construction. Both constructors keep the field defaults of
 * id 0, title "Default" and code 0 when that context is null.
 */
package com.garsanex.api;

import androidx.core.content.ContextCompat;

import com.garsanex.app.R;
import com.garsanex.app.TheApplication;
import com.garsanex.app.AppUtils;

public class FolderColor {

    int id = 0;
    String title = "Default";
    int code = 0;

    FolderColor() {

        boolean iconViewEnabled = AppUtils.isIconViewEnabled();

        if (TheApplication.appContext == null) return;

        // The default color depends on icon view: gray_300 when it is enabled and gray_800
        // otherwise, with the title taken from a string resource.
        if(iconViewEnabled) {
            code = ContextCompat.getColor(TheApplication.appContext, R.color.gray_300);
        } else {
            code = ContextCompat.getColor(TheApplication.appContext, R.color.gray_800);
        }

        title = TheApplication.appContext.getString(R.string.browser_item_color_default);
    }

    FolderColor(int id, String title, int resId) {

        if(TheApplication.appContext == null) return;

        this.id = id;
        this.title = title;
        // resId is a color resource id that is resolved here, so getCode returns the color int and
        // not the resource id.
        code = ContextCompat.getColor(TheApplication.appContext, resId);
    }

    public int getCode() {
        return code;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
