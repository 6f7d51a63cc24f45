/*
 * Runs the transfer queue queries against the given Room database, each inside
 * DBUtil.performBlocking, which hands the block a connection and blocks the caller until it
 * completes. Reads take a read-only connection without a transaction, while insert and
 * deleteTransfer take a writable one inside a transaction. The two row lookups prepare a SELECT,
 * bind their keys in placeholder order, map the single result row into a new TransferFile by
 * column name and close the statement in finally; getTids and count read one column per row
 * instead. Booleans travel as 1 and 0 in both directions, and string columns carry SQL NULL when a
 * field is null.
 */
package app.database.dao;

import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;


import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TransferFileDaoImpl implements TransferFileDao {
  /**
   * Database that every method passes to performBlocking; set once in the constructor.
   */
  private final RoomDatabase __db;

  /**
   * Insert statement plus binding logic, reused by insert for every row.
   */
  private final EntityInsertAdapter<TransferFile> __insertionAdapterOfTransferFile;

  public TransferFileDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTransferFile = new EntityInsertAdapter<TransferFile>() {
      @Override
      protected String createQuery() {
        // The column list and the 17 placeholders line up one to one with the bind positions
        // below. nullif turns a tid of 0 into NULL so a new record can leave tid unset; when tid
        // is an INTEGER PRIMARY KEY SQLite then picks the key. OR ABORT fails the insert with an
        // error on a constraint conflict rather than replacing an existing row.
        return "INSERT OR ABORT INTO `TransferFile` (`tid`,`user_id`,`op_code`,`source_path`,`destination_folder`,`is_crypto`,`do_overwrite`,`uri_source_path`,`file_size`,`file_name`,`download_id`,`ov_file_id`,`root_id`,`dir_path`,`aux1`,`aux2`,`aux3`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SQLiteStatement stmt, TransferFile value) {
        stmt.bindLong(1, value.tid);
        stmt.bindLong(2, value.userId);
        stmt.bindLong(3, value.opCode);
        if (value.sourcePath == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindText(4, value.sourcePath);
        }
        stmt.bindLong(5, value.destinationFolder);
        // Stored as integer 1 or 0; findTransfer and deleteTransfer bind the flag the same way so
        // the stored value matches.
        final int _tmp = value.isCrypto ? 1 : 0;
        stmt.bindLong(6, _tmp);
        final int _tmp_1 = value.doOverwrite ? 1 : 0;
        stmt.bindLong(7, _tmp_1);
        if (value.uriSourcePath == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindText(8, value.uriSourcePath);
        }
        stmt.bindLong(9, value.fileSize);
        if (value.fileName == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindText(10, value.fileName);
        }
        stmt.bindLong(11, value.downloadId);
        stmt.bindLong(12, value.ovFileId);
        stmt.bindLong(13, value.rootId);
        // Positions 14 to 17 are the columns that MIGRATION_2_3 adds.
        if (value.dirPath == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindText(14, value.dirPath);
        }
        if (value.aux1 == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindText(15, value.aux1);
        }
        if (value.aux2 == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindText(16, value.aux2);
        }
        if (value.aux3 == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindText(17, value.aux3);
        }
      }
    };
  }

  /**
   * Empty because all fields map to SQLite types without converters.
   */
  public static List<Class<?>> getRequiredConverters() {
    return (List) Collections.EMPTY_LIST;
  }

  @Override
  public TransferFile findTransfer(final String sourcePath, final int userId,
      final long destinationFolder, final boolean isCrypto) {
    // Matches on user, source path, destination folder and crypto flag; the URI, opCode and rootId
    // compared by TransferFile.equals are not part of this filter, so the row returned may still
    // differ from an object in those fields.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final String _sql = "SELECT * FROM TransferFile WHERE user_id = ? AND source_path = ? AND destination_folder = ? AND is_crypto = ? LIMIT 1";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, userId);
        _argIndex = 2;
        // A null sourcePath is bound as NULL, and source_path = NULL is never true in SQL, so such
        // a call always returns null.
        if (sourcePath == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, sourcePath);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, destinationFolder);
        _argIndex = 4;
        final int _tmp = isCrypto ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        // Indexes are looked up by name, so the column order of SELECT * does not matter; a column
        // missing from the table, such as dir_path before migration, throws here.
        final int _cursorIndexOfTid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "tid");
        final int _cursorIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "user_id");
        final int _cursorIndexOfOpCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "op_code");
        final int _cursorIndexOfSourcePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "source_path");
        final int _cursorIndexOfDestinationFolder = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "destination_folder");
        final int _cursorIndexOfIsCrypto = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_crypto");
        final int _cursorIndexOfDoOverwrite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "do_overwrite");
        final int _cursorIndexOfUriSourcePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uri_source_path");
        final int _cursorIndexOfFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_size");
        final int _cursorIndexOfFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_name");
        final int _cursorIndexOfDownloadId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "download_id");
        final int _cursorIndexOfOvFileId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ov_file_id");
        final int _cursorIndexOfRootId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "root_id");
        final int _cursorIndexOfDirPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "dir_path");
        final int _cursorIndexOfAux1 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "aux1");
        final int _cursorIndexOfAux2 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "aux2");
        final int _cursorIndexOfAux3 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "aux3");
        final TransferFile _result;
        // step() returns true only if a row matched; LIMIT 1 caps it at one, so with several
        // matching rows one of them is returned.
        if (_stmt.step()) {
          _result = new TransferFile();
          // Integer columns are read as long and narrowed to int for tid, userId and opCode.
          _result.tid = (int)(_stmt.getLong(_cursorIndexOfTid));
          _result.userId = (int)(_stmt.getLong(_cursorIndexOfUserId));
          _result.opCode = (int)(_stmt.getLong(_cursorIndexOfOpCode));
          if (_stmt.isNull(_cursorIndexOfSourcePath)) {
            _result.sourcePath = null;
          } else {
            _result.sourcePath = _stmt.getText(_cursorIndexOfSourcePath);
          }
          _result.destinationFolder = _stmt.getLong(_cursorIndexOfDestinationFolder);
          final int _tmp_1;
          // Any nonzero stored value reads back as true, so 1 gives true and 0 gives false.
          _tmp_1 = (int)(_stmt.getLong(_cursorIndexOfIsCrypto));
          _result.isCrypto = _tmp_1 != 0;
          final int _tmp_2;
          _tmp_2 = (int)(_stmt.getLong(_cursorIndexOfDoOverwrite));
          _result.doOverwrite = _tmp_2 != 0;
          if (_stmt.isNull(_cursorIndexOfUriSourcePath)) {
            _result.uriSourcePath = null;
          } else {
            _result.uriSourcePath = _stmt.getText(_cursorIndexOfUriSourcePath);
          }
          _result.fileSize = _stmt.getLong(_cursorIndexOfFileSize);
          if (_stmt.isNull(_cursorIndexOfFileName)) {
            _result.fileName = null;
          } else {
            _result.fileName = _stmt.getText(_cursorIndexOfFileName);
          }
          _result.downloadId = _stmt.getLong(_cursorIndexOfDownloadId);
          _result.ovFileId = _stmt.getLong(_cursorIndexOfOvFileId);
          _result.rootId = _stmt.getLong(_cursorIndexOfRootId);
          if (_stmt.isNull(_cursorIndexOfDirPath)) {
            _result.dirPath = null;
          } else {
            _result.dirPath = _stmt.getText(_cursorIndexOfDirPath);
          }
          if (_stmt.isNull(_cursorIndexOfAux1)) {
            _result.aux1 = null;
          } else {
            _result.aux1 = _stmt.getText(_cursorIndexOfAux1);
          }
          if (_stmt.isNull(_cursorIndexOfAux2)) {
            _result.aux2 = null;
          } else {
            _result.aux2 = _stmt.getText(_cursorIndexOfAux2);
          }
          if (_stmt.isNull(_cursorIndexOfAux3)) {
            _result.aux3 = null;
          } else {
            _result.aux3 = _stmt.getText(_cursorIndexOfAux3);
          }
        } else {
          // No matching row yields null rather than an exception.
          _result = null;
        }
        return _result;
      } finally {
        // Closing in finally releases the statement on both the return and the exception path.
        _stmt.close();
      }
    });
  }

  @Override
  public TransferFile findById(final int tid) {
    // Same read-only path and same column mapping as findTransfer, keyed only by tid. Example:
    // findById(7) returns the row whose tid is 7 as a new TransferFile, or null if there is none.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final String _sql = "SELECT * FROM TransferFile WHERE tid = ? LIMIT 1";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, tid);
        final int _cursorIndexOfTid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "tid");
        final int _cursorIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "user_id");
        final int _cursorIndexOfOpCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "op_code");
        final int _cursorIndexOfSourcePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "source_path");
        final int _cursorIndexOfDestinationFolder = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "destination_folder");
        final int _cursorIndexOfIsCrypto = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_crypto");
        final int _cursorIndexOfDoOverwrite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "do_overwrite");
        final int _cursorIndexOfUriSourcePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uri_source_path");
        final int _cursorIndexOfFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_size");
        final int _cursorIndexOfFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_name");
        final int _cursorIndexOfDownloadId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "download_id");
        final int _cursorIndexOfOvFileId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ov_file_id");
        final int _cursorIndexOfRootId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "root_id");
        final int _cursorIndexOfDirPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "dir_path");
        final int _cursorIndexOfAux1 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "aux1");
        final int _cursorIndexOfAux2 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "aux2");
        final int _cursorIndexOfAux3 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "aux3");
        final TransferFile _result;
        if (_stmt.step()) {
          _result = new TransferFile();
          _result.tid = (int)(_stmt.getLong(_cursorIndexOfTid));
          _result.userId = (int)(_stmt.getLong(_cursorIndexOfUserId));
          _result.opCode = (int)(_stmt.getLong(_cursorIndexOfOpCode));
          if (_stmt.isNull(_cursorIndexOfSourcePath)) {
            _result.sourcePath = null;
          } else {
            _result.sourcePath = _stmt.getText(_cursorIndexOfSourcePath);
          }
          _result.destinationFolder = _stmt.getLong(_cursorIndexOfDestinationFolder);
          final int _tmp;
          _tmp = (int)(_stmt.getLong(_cursorIndexOfIsCrypto));
          _result.isCrypto = _tmp != 0;
          final int _tmp_1;
          _tmp_1 = (int)(_stmt.getLong(_cursorIndexOfDoOverwrite));
          _result.doOverwrite = _tmp_1 != 0;
          if (_stmt.isNull(_cursorIndexOfUriSourcePath)) {
            _result.uriSourcePath = null;
          } else {
            _result.uriSourcePath = _stmt.getText(_cursorIndexOfUriSourcePath);
          }
          _result.fileSize = _stmt.getLong(_cursorIndexOfFileSize);
          if (_stmt.isNull(_cursorIndexOfFileName)) {
            _result.fileName = null;
          } else {
            _result.fileName = _stmt.getText(_cursorIndexOfFileName);
          }
          _result.downloadId = _stmt.getLong(_cursorIndexOfDownloadId);
          _result.ovFileId = _stmt.getLong(_cursorIndexOfOvFileId);
          _result.rootId = _stmt.getLong(_cursorIndexOfRootId);
          if (_stmt.isNull(_cursorIndexOfDirPath)) {
            _result.dirPath = null;
          } else {
            _result.dirPath = _stmt.getText(_cursorIndexOfDirPath);
          }
          if (_stmt.isNull(_cursorIndexOfAux1)) {
            _result.aux1 = null;
          } else {
            _result.aux1 = _stmt.getText(_cursorIndexOfAux1);
          }
          if (_stmt.isNull(_cursorIndexOfAux2)) {
            _result.aux2 = null;
          } else {
            _result.aux2 = _stmt.getText(_cursorIndexOfAux2);
          }
          if (_stmt.isNull(_cursorIndexOfAux3)) {
            _result.aux3 = null;
          } else {
            _result.aux3 = _stmt.getText(_cursorIndexOfAux3);
          }
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void deleteTransfer(final String sourcePath, final long destinationFolder,
      final boolean isCrypto) {
    // Writable connection inside a transaction. The filter omits user_id, so rows for every user
    // with the same source path, destination and crypto flag are removed together, and all
    // matching rows go, not just one.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM TransferFile WHERE source_path = ? AND destination_folder = ? AND is_crypto = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null sourcePath binds NULL, which matches no row, so nothing is deleted.
        if (sourcePath == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, sourcePath);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, destinationFolder);
        _argIndex = 3;
        final int _tmp = isCrypto ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        // A single step executes the DELETE, which returns no rows to iterate.
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public List<Integer> getTids(final int offset, final int limit) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // The placeholders take limit first, then offset, matching the bind order below. With no
      // ORDER BY, pages follow the order in which SQLite scans the table; for example, offset 20
      // and limit 10 return the 21st to 30th tids of that scan. In SQLite a negative limit means
      // no limit.
      final String _sql = "SELECT tid FROM TransferFile LIMIT ? OFFSET ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, limit);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, offset);
        // Gets an empty list, not null, when the table has no rows or the offset is past the end.
        final List<Integer> _result = new ArrayList<Integer>();
        while (_stmt.step()) {
          final Integer _item;
          // Column 0 is the only selected column; a NULL tid becomes a null element.
          if (_stmt.isNull(0)) {
            _item = null;
          } else {
            _item = (int)(_stmt.getLong(0));
          }
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void insert(final TransferFile transferFile) {
    // Writable transaction as in MediaFileDaoImpl.insert; the adapter binds the record through
    // bind above and runs the INSERT once.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertionAdapterOfTransferFile.insert(_connection, transferFile);
      return null;
    });
  }

  @Override
  public int count() {
    // COUNT(*) always returns exactly one row, so step() normally succeeds and the 0 fallback
    // covers only a missing row; the long count is narrowed to int.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final String _sql = "SELECT COUNT(*) FROM TransferFile";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _result;
        if (_stmt.step()) {
          _result = (int)(_stmt.getLong(0));
        } else {
          _result = 0;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }
}
