package app.database.dao;

import android.content.Context;

import androidx.room.v_2;

import com.garsanex.app.AppUtils;
import com.garsanex.database.AppDatabase;

import h0.d_2;

/**
 * Holds one database instance for the process. It is built on the first call and returned as is
 * after that.
 */
public abstract class AppDatabaseProvider {
    private static AppDatabase instance = null;

    /**
     * Adds the dir_path and aux1 to aux3 columns that the insert SQL writes. Each column is
     * nullable TEXT, so rows already present read back NULL.
     */
    private static final e0.b_2 MIGRATION_2_3 = new e0.b_2(2, 3) {
        @Override
        public void b(d_2 database) {
            AppUtils.writeLog("MIGRATING THE MEDIA DB TO V3!!!");
            database.n("ALTER TABLE TransferFile ADD COLUMN dir_path TEXT");
            database.n("ALTER TABLE TransferFile ADD COLUMN aux1 TEXT");
            database.n("ALTER TABLE TransferFile ADD COLUMN aux2 TEXT");
            database.n("ALTER TABLE TransferFile ADD COLUMN aux3 TEXT");
            database.n("ALTER TABLE MediaFile ADD COLUMN aux1 TEXT");
            database.n("ALTER TABLE MediaFile ADD COLUMN aux2 TEXT");
            database.n("ALTER TABLE MediaFile ADD COLUMN aux3 TEXT");
        }
    };

    // return a new instance or the already running instance
    public static AppDatabase getDatabase(Context context) {
        if (instance == null) {
            instance = v_2.a(context, AppDatabase.class, "icedatabase").b(MIGRATION_2_3).e().d();
        }
        return instance;
    }
}
