/*
 * Implements the Room database for the MediaFile and TransferFile tables. The open delegate
 * creates both tables and stores the identity hash in room_master_table. Its schema check compares
 * the on-disk columns with the expected definitions and returns a failed result, with expected and
 * found descriptions, if either table differs. The invalidation tracker watches the same two
 * tables, clearAllTables empties them, and no auto-migrations are declared. Each DAO getter
 * creates its instance lazily under double-checked locking, so all callers share one instance per
 * DAO.
 */
package com.garsanex.database;

import androidx.room.RoomOpenDelegate;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import app.database.dao.MediaFileDao;
import app.database.dao.MediaFileDaoImpl;
import app.database.dao.TransferFileDao;
import app.database.dao.TransferFileDaoImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class AppDatabase_Impl extends AppDatabase {
	/**
	 * Volatile, so a DAO assigned inside the synchronized block is fully visible to threads that
	 * read it on the unlocked fast path.
	 */
	private volatile MediaFileDao mediaFileDao;
	private volatile TransferFileDao transferFileDao;

	@Override
	protected RoomOpenDelegate createOpenDelegate() {
		// Version 3; the first hash string must match the one createAllTables inserts into
		// room_master_table, so the two have to change together with any table change.
		final RoomOpenDelegate _openHelper = new RoomOpenDelegate(3, "106eb6041e6876bfb63ceaacf30b521b", "72e1e230a7ad806eae129ad05a4e2380") {
			@Override
			public void createAllTables(SQLiteConnection _db) {
				// IF NOT EXISTS makes repeated creation harmless; AUTOINCREMENT means SQLite never
				// reuses the id of a deleted row.
				SQLite.execSQL(_db, "CREATE TABLE IF NOT EXISTS `MediaFile` (`mid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `user_id` INTEGER NOT NULL, `media_path` TEXT, `mod_date` INTEGER NOT NULL, `aux1` TEXT, `aux2` TEXT, `aux3` TEXT)");
				SQLite.execSQL(_db, "CREATE TABLE IF NOT EXISTS `TransferFile` (`tid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `user_id` INTEGER NOT NULL, `op_code` INTEGER NOT NULL, `source_path` TEXT, `destination_folder` INTEGER NOT NULL, `is_crypto` INTEGER NOT NULL, `do_overwrite` INTEGER NOT NULL, `uri_source_path` TEXT, `file_size` INTEGER NOT NULL, `file_name` TEXT, `download_id` INTEGER NOT NULL, `ov_file_id` INTEGER NOT NULL, `root_id` INTEGER NOT NULL, `dir_path` TEXT, `aux1` TEXT, `aux2` TEXT, `aux3` TEXT)");
				SQLite.execSQL(_db, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
				// The fixed id keeps a single row, which INSERT OR REPLACE overwrites instead of
				// adding another.
				SQLite.execSQL(_db, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '106eb6041e6876bfb63ceaacf30b521b')");
			}

			@Override
			public void dropAllTables(SQLiteConnection _db) {
				// Only the two data tables are dropped; room_master_table is left in place.
				SQLite.execSQL(_db, "DROP TABLE IF EXISTS `MediaFile`");
				SQLite.execSQL(_db, "DROP TABLE IF EXISTS `TransferFile`");
			}

			@Override
			public void onCreate(SQLiteConnection _db) {
			}

			@Override
			public void onOpen(SQLiteConnection _db) {
				// Hands the opened connection to the invalidation tracker built by
				// createInvalidationTracker.
				AppDatabase_Impl.this.internalInitInvalidationTracker(_db);
			}

			@Override
			public void onPostMigrate(SQLiteConnection _db) {
			}

			@Override
			public void onPreMigrate(SQLiteConnection _db) {
				// Clears any FTS sync triggers before migration statements run.
				androidx.room.util.DBUtil.dropFtsSyncTriggers(_db);
			}

			@Override
			public RoomOpenDelegate.ValidationResult onValidateSchema(SQLiteConnection _db) {
				final HashMap<String, TableInfo.Column> _columnsMediaFile = new HashMap<String, TableInfo.Column>(7);
				// Arguments are name, type, notNull, primary-key position (1 for the single key
				// column, 0 otherwise), default value and a created-from flag.
				_columnsMediaFile.put("mid", new TableInfo.Column("mid", "INTEGER", true, 1, null, 1));
				_columnsMediaFile.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 0, null, 1));
				// These must stay in step with the CREATE statement: every INTEGER column here is
				// notNull and every TEXT column nullable.
				_columnsMediaFile.put("media_path", new TableInfo.Column("media_path", "TEXT", false, 0, null, 1));
				_columnsMediaFile.put("mod_date", new TableInfo.Column("mod_date", "INTEGER", true, 0, null, 1));
				_columnsMediaFile.put("aux1", new TableInfo.Column("aux1", "TEXT", false, 0, null, 1));
				_columnsMediaFile.put("aux2", new TableInfo.Column("aux2", "TEXT", false, 0, null, 1));
				_columnsMediaFile.put("aux3", new TableInfo.Column("aux3", "TEXT", false, 0, null, 1));
				final HashSet _foreignKeysMediaFile = new HashSet<>(0);
				final HashSet _indicesMediaFile = new HashSet<>(0);
				final TableInfo _infoMediaFile = new TableInfo("MediaFile", _columnsMediaFile, _foreignKeysMediaFile, _indicesMediaFile);
				final TableInfo _existingMediaFile = TableInfo.read(_db, "MediaFile");
				// TableInfo equality covers columns, foreign keys and indices, so any added,
				// removed or retyped column fails here and TransferFile is never checked.
				if (!_infoMediaFile.equals(_existingMediaFile)) {
					return new RoomOpenDelegate.ValidationResult(false, "MediaFile(com.garsanex.database.MediaFile).\n"
							+ " Expected:\n" + _infoMediaFile + "\n"
							+ " Found:\n" + _existingMediaFile);
				}
				// Capacity 17 matches the TransferFile column count, as 7 does for MediaFile.
				final HashMap<String, TableInfo.Column> _columnsTransferFile = new HashMap<String, TableInfo.Column>(17);
				_columnsTransferFile.put("tid", new TableInfo.Column("tid", "INTEGER", true, 1, null, 1));
				_columnsTransferFile.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 0, null, 1));
				_columnsTransferFile.put("op_code", new TableInfo.Column("op_code", "INTEGER", true, 0, null, 1));
				_columnsTransferFile.put("source_path", new TableInfo.Column("source_path", "TEXT", false, 0, null, 1));
				_columnsTransferFile.put("destination_folder", new TableInfo.Column("destination_folder", "INTEGER", true, 0, null, 1));
				_columnsTransferFile.put("is_crypto", new TableInfo.Column("is_crypto", "INTEGER", true, 0, null, 1));
				_columnsTransferFile.put("do_overwrite", new TableInfo.Column("do_overwrite", "INTEGER", true, 0, null, 1));
				_columnsTransferFile.put("uri_source_path", new TableInfo.Column("uri_source_path", "TEXT", false, 0, null, 1));
				_columnsTransferFile.put("file_size", new TableInfo.Column("file_size", "INTEGER", true, 0, null, 1));
				_columnsTransferFile.put("file_name", new TableInfo.Column("file_name", "TEXT", false, 0, null, 1));
				_columnsTransferFile.put("download_id", new TableInfo.Column("download_id", "INTEGER", true, 0, null, 1));
				_columnsTransferFile.put("ov_file_id", new TableInfo.Column("ov_file_id", "INTEGER", true, 0, null, 1));
				_columnsTransferFile.put("root_id", new TableInfo.Column("root_id", "INTEGER", true, 0, null, 1));
				_columnsTransferFile.put("dir_path", new TableInfo.Column("dir_path", "TEXT", false, 0, null, 1));
				_columnsTransferFile.put("aux1", new TableInfo.Column("aux1", "TEXT", false, 0, null, 1));
				_columnsTransferFile.put("aux2", new TableInfo.Column("aux2", "TEXT", false, 0, null, 1));
				_columnsTransferFile.put("aux3", new TableInfo.Column("aux3", "TEXT", false, 0, null, 1));
				final HashSet _foreignKeysTransferFile = new HashSet<>(0);
				final HashSet _indicesTransferFile = new HashSet<>(0);
				final TableInfo _infoTransferFile = new TableInfo("TransferFile", _columnsTransferFile, _foreignKeysTransferFile, _indicesTransferFile);
				final TableInfo _existingTransferFile = TableInfo.read(_db, "TransferFile");
				if (!_infoTransferFile.equals(_existingTransferFile)) {
					return new RoomOpenDelegate.ValidationResult(false, "TransferFile(com.garsanex.database.TransferFile).\n"
							+ " Expected:\n" + _infoTransferFile + "\n"
							+ " Found:\n" + _existingTransferFile);
				}
				// Reached only when both tables match their expected definitions.
				return new RoomOpenDelegate.ValidationResult(true, null);
			}
		};
		return _openHelper;
	}

	@Override
	protected androidx.room.InvalidationTracker createInvalidationTracker() {
		final HashMap _shadowTablesMap = new HashMap<>(0);
		final HashMap _viewTables = new HashMap<>(0);
		// Only the tables named here are tracked for changes; a new table left out would not
		// notify observers.
		return new androidx.room.InvalidationTracker(this, _shadowTablesMap, _viewTables, "MediaFile","TransferFile");
	}

	@Override
	public List getAutoMigrations(Map autoMigrationSpecs) {
		return new ArrayList<>();
	}

	@Override
	public Set getRequiredAutoMigrationSpecs() {
		return new HashSet<>();
	}

	@Override
	public void clearAllTables() {
		// The false flag tells Room these tables have no foreign keys, consistent with the empty
		// foreign-key sets used in validation.
		super.performClear(false, "MediaFile", "TransferFile");
	}

	@Override
	protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
		// Maps each DAO interface to the converter classes its implementation reports needing.
		final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
		_typeConvertersMap.put(MediaFileDao.class, MediaFileDaoImpl.getRequiredConverters());
		_typeConvertersMap.put(TransferFileDao.class, TransferFileDaoImpl.getRequiredConverters());
		return _typeConvertersMap;
	}

	@Override
	public MediaFileDao getMediaFileDao() {
		// Fast path: once the DAO exists it is returned without taking the lock.
		if (mediaFileDao != null) {
			return mediaFileDao;
		} else {
			synchronized(this) {
				// Rechecked under the lock so that two threads racing past the first check still
				// create only one instance.
				if(mediaFileDao == null) {
					mediaFileDao = new MediaFileDaoImpl(this);
				}
				return mediaFileDao;
			}
		}
	}

	@Override
	public TransferFileDao getTransferFileDao() {
		// Same lazy single-instance pattern as getMediaFileDao, guarded by the same monitor.
		if (transferFileDao != null) {
			return transferFileDao;
		} else {
			synchronized(this) {
				if(transferFileDao == null) {
					transferFileDao = new TransferFileDaoImpl(this);
				}
				return transferFileDao;
			}
		}
	}
}
