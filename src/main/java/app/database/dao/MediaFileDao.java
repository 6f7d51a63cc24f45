/*
 * Declares lookup by path, modification time and user, and insertion, of media rows.
 */
package app.database.dao;

public interface MediaFileDao {

    MediaFile findMediaFile(String mediaPath, long modDate, int userId);

    void insert(MediaFile mediaFile);
}
