/*
 * Declares the Room database and its two DAO accessors, which AppDatabase_Impl implements with one
 * cached instance each.
 */
package com.garsanex.database;

import androidx.room.RoomDatabase;

import app.database.dao.MediaFileDao;
import app.database.dao.TransferFileDao;

public abstract class AppDatabase extends RoomDatabase {
    public abstract MediaFileDao getMediaFileDao();
    public abstract TransferFileDao getTransferFileDao();
}
