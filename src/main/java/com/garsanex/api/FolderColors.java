package com.garsanex.api;

import com.garsanex.app.R;
import com.garsanex.app.TheApplication;

public class FolderColors {


    /**
     * Builds a new entry on every call, resolving title and color from the current resources. Ids
     * 1 to 8 map to the colors ResourceColorDialogFragment names for them. Any other id, and every
     * id when there is no context, gives the default entry with id 0.
     */
    public static FolderColor getColor(int id) {

        if (TheApplication.appContext == null) return new FolderColor();

        switch(id) {

            case 1:
                return new FolderColor(id, TheApplication.appContext.getString(R.string.folder_color_black), R.color.colorBlackFolder);

            case 2:
                return new FolderColor(id, TheApplication.appContext.getString(R.string.folder_color_red), R.color.colorRedFolder);

            case 3:
                return new FolderColor(id, TheApplication.appContext.getString(R.string.folder_color_blue), R.color.colorBlueFolder);

            case 4:
                return new FolderColor(id, TheApplication.appContext.getString(R.string.folder_color_green), R.color.colorGreenFolder);

            case 5:
                return new FolderColor(id, TheApplication.appContext.getString(R.string.folder_color_yellow), R.color.colorYellowFolder);

            case 6:
                return new FolderColor(id, TheApplication.appContext.getString(R.string.folder_color_orange), R.color.colorOrangeFolder);

            case 7:
                return new FolderColor(id, TheApplication.appContext.getString(R.string.folder_color_brown), R.color.colorBrownFolder);

            case 8:
                return new FolderColor(id, TheApplication.appContext.getString(R.string.folder_color_grey), R.color.colorGreyFolder);

            default:
                return new FolderColor();
        }
    }

}
