package com.garsanex.database;

import androidx.room.F_2;
import androidx.room.util.p_2;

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
	private volatile MediaFileDao mediaFileDao;
	private volatile TransferFileDao transferFileDao;

	@Override
	protected F_2 o() {
		// Version 3. The first hash is the same string as the identity_hash inserted into
		// room_master_table below, so change them together.
		final F_2 _openHelper = new F_2(3, "106eb6041e6876bfb63ceaacf30b521b", "7238a52732f5c36e1fa2b4d2c60c1950") {
			@Override
			public void a(g0.b_2 _db) {
				// IF NOT EXISTS lets this run on a database that already has the tables without
				// failing.
				g0.a_2.a(_db, "CREATE TABLE IF NOT EXISTS `MediaFile` (`mid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `user_id` INTEGER NOT NULL, `media_path` TEXT, `mod_date` INTEGER NOT NULL, `aux1` TEXT, `aux2` TEXT, `aux3` TEXT)");
				g0.a_2.a(_db, "CREATE TABLE IF NOT EXISTS `TransferFile` (`tid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `user_id` INTEGER NOT NULL, `op_code` INTEGER NOT NULL, `source_path` TEXT, `destination_folder` INTEGER NOT NULL, `is_crypto` INTEGER NOT NULL, `do_overwrite` INTEGER NOT NULL, `uri_source_path` TEXT, `file_size` INTEGER NOT NULL, `file_name` TEXT, `download_id` INTEGER NOT NULL, `ov_file_id` INTEGER NOT NULL, `root_id` INTEGER NOT NULL, `dir_path` TEXT, `aux1` TEXT, `aux2` TEXT, `aux3` TEXT)");
				g0.a_2.a(_db, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
				// A fixed id of 42 with INSERT OR REPLACE keeps a single row, overwritten rather
				// than duplicated on rerun.
				g0.a_2.a(_db, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '106eb6041e6876bfb63ceaacf30b521b')");
			}

			@Override
			public void b(g0.b_2 _db) {
				// Drops only the two entity tables; room_master_table is left in place.
				g0.a_2.a(_db, "DROP TABLE IF EXISTS `MediaFile`");
				g0.a_2.a(_db, "DROP TABLE IF EXISTS `TransferFile`");
			}

			@Override
			public void f(g0.b_2 _db) {
			}

			@Override
			public void g(g0.b_2 _db) {
				AppDatabase_Impl.this.K(_db);
			}

			@Override
			public void h(g0.b_2 _db) {
			}

			@Override
			public void i(g0.b_2 _db) {
				androidx.room.util.b_2.a(_db);
			}

			@Override
			public F_2.a_2 j(g0.b_2 _db) {
				// Expected columns must mirror the CREATE TABLE text. The boolean is true exactly
				// for NOT NULL columns, and the fourth argument is 1 only for the primary key. A
				// capacity of 7 equals the column count.
				final HashMap<String, p_2.a_2> _columnsMediaFile = new HashMap<String, p_2.a_2>(7);
				_columnsMediaFile.put("mid", new p_2.a_2("mid", "INTEGER", true, 1, null, 1));
				_columnsMediaFile.put("user_id", new p_2.a_2("user_id", "INTEGER", true, 0, null, 1));
				_columnsMediaFile.put("media_path", new p_2.a_2("media_path", "TEXT", false, 0, null, 1));
				_columnsMediaFile.put("mod_date", new p_2.a_2("mod_date", "INTEGER", true, 0, null, 1));
				_columnsMediaFile.put("aux1", new p_2.a_2("aux1", "TEXT", false, 0, null, 1));
				_columnsMediaFile.put("aux2", new p_2.a_2("aux2", "TEXT", false, 0, null, 1));
				_columnsMediaFile.put("aux3", new p_2.a_2("aux3", "TEXT", false, 0, null, 1));
				final HashSet _foreignKeysMediaFile = new HashSet<>(0);
				final HashSet _indicesMediaFile = new HashSet<>(0);
				final p_2 _infoMediaFile = new p_2("MediaFile", _columnsMediaFile, _foreignKeysMediaFile, _indicesMediaFile);
				final p_2 _existingMediaFile = p_2.a(_db, "MediaFile");
				// Any difference between expected and existing schema returns false with both
				// dumps, and TransferFile is then not checked.
				if (!_infoMediaFile.equals(_existingMediaFile)) {
					return new F_2.a_2(false, "MediaFile(com.garsanex.database.MediaFile).\n"
							+ " Expected:\n" + _infoMediaFile + "\n"
							+ " Found:\n" + _existingMediaFile);
				}
				// Same rule as MediaFile: 17 entries for 17 columns, with tid the only primary
				// key.
				final HashMap<String, p_2.a_2> _columnsTransferFile = new HashMap<String, p_2.a_2>(17);
				_columnsTransferFile.put("tid", new p_2.a_2("tid", "INTEGER", true, 1, null, 1));
				_columnsTransferFile.put("user_id", new p_2.a_2("user_id", "INTEGER", true, 0, null, 1));
				_columnsTransferFile.put("op_code", new p_2.a_2("op_code", "INTEGER", true, 0, null, 1));
				_columnsTransferFile.put("source_path", new p_2.a_2("source_path", "TEXT", false, 0, null, 1));
				_columnsTransferFile.put("destination_folder", new p_2.a_2("destination_folder", "INTEGER", true, 0, null, 1));
				_columnsTransferFile.put("is_crypto", new p_2.a_2("is_crypto", "INTEGER", true, 0, null, 1));
				_columnsTransferFile.put("do_overwrite", new p_2.a_2("do_overwrite", "INTEGER", true, 0, null, 1));
				_columnsTransferFile.put("uri_source_path", new p_2.a_2("uri_source_path", "TEXT", false, 0, null, 1));
				_columnsTransferFile.put("file_size", new p_2.a_2("file_size", "INTEGER", true, 0, null, 1));
				_columnsTransferFile.put("file_name", new p_2.a_2("file_name", "TEXT", false, 0, null, 1));
				_columnsTransferFile.put("download_id", new p_2.a_2("download_id", "INTEGER", true, 0, null, 1));
				_columnsTransferFile.put("ov_file_id", new p_2.a_2("ov_file_id", "INTEGER", true, 0, null, 1));
				_columnsTransferFile.put("root_id", new p_2.a_2("root_id", "INTEGER", true, 0, null, 1));
				_columnsTransferFile.put("dir_path", new p_2.a_2("dir_path", "TEXT", false, 0, null, 1));
				_columnsTransferFile.put("aux1", new p_2.a_2("aux1", "TEXT", false, 0, null, 1));
				_columnsTransferFile.put("aux2", new p_2.a_2("aux2", "TEXT", false, 0, null, 1));
				_columnsTransferFile.put("aux3", new p_2.a_2("aux3", "TEXT", false, 0, null, 1));
				final HashSet _foreignKeysTransferFile = new HashSet<>(0);
				final HashSet _indicesTransferFile = new HashSet<>(0);
				final p_2 _infoTransferFile = new p_2("TransferFile", _columnsTransferFile, _foreignKeysTransferFile, _indicesTransferFile);
				final p_2 _existingTransferFile = p_2.a(_db, "TransferFile");
				if (!_infoTransferFile.equals(_existingTransferFile)) {
					return new F_2.a_2(false, "TransferFile(com.garsanex.database.TransferFile).\n"
							+ " Expected:\n" + _infoTransferFile + "\n"
							+ " Found:\n" + _existingTransferFile);
				}
				// Reached only when both tables match.
				return new F_2.a_2(true, null);
			}
		};
		return _openHelper;
	}

	@Override
	protected androidx.room.p_2 n() {
		final HashMap _shadowTablesMap = new HashMap<>(0);
		final HashMap _viewTables = new HashMap<>(0);
		// Lists the same two tables created above; no shadow tables or views are declared.
		return new androidx.room.p_2(this, _shadowTablesMap, _viewTables, "MediaFile","TransferFile");
	}

	@Override
	public List s(Map autoMigrationSpecs) {
		return new ArrayList<>();
	}

	@Override
	public Set z() {
		return new HashSet<>();
	}

	@Override
	protected Map<Class<?>, List<Class<?>>> C() {
		final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
		_typeConvertersMap.put(MediaFileDao.class, MediaFileDaoImpl.emptyList());
		_typeConvertersMap.put(TransferFileDao.class, TransferFileDaoImpl.emptyList());
		return _typeConvertersMap;
	}

	@Override
	public MediaFileDao getMediaFileDao() {
		// Double-checked lazy init. Volatile makes the published DAO visible to other threads, and
		// the second null check under the lock keeps it to one instance even when threads race.
		if (mediaFileDao != null) {
			return mediaFileDao;
		} else {
			synchronized(this) {
				if(mediaFileDao == null) {
					mediaFileDao = new MediaFileDaoImpl(this);
				}
				return mediaFileDao;
			}
		}
	}

	@Override
	public TransferFileDao getTransferFileDao() {
		// Same double-checked pattern as getMediaFileDao.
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
