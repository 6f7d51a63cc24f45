/*
 * Plain record of one media file row, keyed by path, modification time and user, whose equals
 * decides sameness from those three values only.
 */
package app.database.dao;

import com.garsanex.app.ResourceRow;

public class MediaFile {

    public int mid;

    public int userId;

    public String mediaPath;

    public long modDate;

    public String aux1;
    public String aux2;
    public String aux3;

    public String getNameWithExt() {
        return ResourceRow.getNameWithExt(mediaPath);
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof MediaFile)) {
            return false;
        }

        MediaFile file = (MediaFile) object;
        // Each flag starts false and is set only when both sides hold a usable value, so a null
        // path or a zero modDate or userId on either side makes the objects unequal; two files
        // with the same path and modDate but userId 0 compare unequal.
        boolean filePathEqual = false;
        boolean modDateEqual = false;
        boolean userIdEqual = false;
        if (mediaPath != null && file.mediaPath != null) {
            if (mediaPath.equals(file.mediaPath)){
                filePathEqual = true;
            }
        }

        if (modDate != 0 && file.modDate != 0) {
            if (modDate == file.modDate){
                modDateEqual = true;
            }
        }

        if (userId != 0 && file.userId != 0) {
            if (userId == file.userId){
                userIdEqual = true;
            }
        }

        return filePathEqual && modDateEqual && userIdEqual;
    }

}
