/*
 * Builds the Room database file "icedatabase" on the first getDatabase call and returns that
 * object on every later call. A version 2 file is upgraded by MIGRATION_2_3; a version with no
 * migration path is dropped and recreated.
 */
package app.database.dao;

import android.content.Context;

import androidx.room.Room;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.garsanex.app.AppUtils;
import com.garsanex.database.AppDatabase;

public abstract class AppDatabaseProvider {
    private static AppDatabase instance = null;

    /**
     * Adds dir_path to TransferFile and aux1 to aux3 to both tables; existing rows get NULL in
     * each new column.
     */
    private static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            AppUtils.writeLog("MIGRATING THE MEDIA DB TO V3!!!");
            database.execSQL("ALTER TABLE TransferFile ADD COLUMN dir_path TEXT");
            database.execSQL("ALTER TABLE TransferFile ADD COLUMN aux1 TEXT");
            database.execSQL("ALTER TABLE TransferFile ADD COLUMN aux2 TEXT");
            database.execSQL("ALTER TABLE TransferFile ADD COLUMN aux3 TEXT");
            database.execSQL("ALTER TABLE MediaFile ADD COLUMN aux1 TEXT");
            database.execSQL("ALTER TABLE MediaFile ADD COLUMN aux2 TEXT");
            database.execSQL("ALTER TABLE MediaFile ADD COLUMN aux3 TEXT");
        }
    };

    // return a new instance or the already running instance
    public static AppDatabase getDatabase(Context context) {
        if (instance == null) {
            // Later calls skip this branch, so the context passed to them is not used.
            instance = Room.databaseBuilder(context, AppDatabase.class, "icedatabase").addMigrations(MIGRATION_2_3).fallbackToDestructiveMigration().build();
        }
        return instance;
    }
}
