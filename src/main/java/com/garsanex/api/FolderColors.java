package com.garsanex.api;

import com.garsanex.app.R;
import com.garsanex.app.TheApplication;

public class FolderColors {


    /**
     * Builds a new entry on every call, resolving title and color from the current resources. Ids
     * 1 to 8 map to named colors. Any other id, and every id when there is no context, gives the
     * default entry with id 0.
     */
    public static FolderColor getColor(int id) {

        if (TheApplication.appContext == null) return new FolderColor();

        switch(id) {

            case 1:
                return new FolderColor(id, TheApplication.appContext.getString(R.string.browser_item_color_blue), R.color.blue);

            case 2:
                return new FolderColor(id, TheApplication.appContext.getString(R.string.browser_item_color_ltblue), R.color.blue_200);

            case 3:
                return new FolderColor(id, TheApplication.appContext.getString(R.string.browser_item_color_green), R.color.green_500);

            case 4:
                return new FolderColor(id, TheApplication.appContext.getString(R.string.browser_item_color_ltgreen), R.color.green_200);

            case 5:
                return new FolderColor(id, TheApplication.appContext.getString(R.string.browser_item_color_orange), R.color.orange_500);

            case 6:
                return new FolderColor(id, TheApplication.appContext.getString(R.string.browser_item_color_red), R.color.red_500);

            case 7:
                return new FolderColor(id, TheApplication.appContext.getString(R.string.browser_item_color_violet), R.color.violet_300);

            case 8:
                return new FolderColor(id, TheApplication.appContext.getString(R.string.browser_item_color_yellow), R.color.yellow_600);

            default:
                return new FolderColor();
        }
    }

}
