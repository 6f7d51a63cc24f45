/*
 * Runs the media file queries against the Room database it is given. insert binds a MediaFile's
 * seven fields into one INSERT statement through a prepared adapter. findMediaFile binds the
 * lookup keys, reads back at most one row and copies its columns into a new MediaFile. Both run
 * through DBUtil.performBlocking, which hands the block a connection and blocks the caller until
 * it finishes.
 */
package app.database.dao;

import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;


import java.util.Collections;
import java.util.List;

public final class MediaFileDaoImpl implements MediaFileDao {
  private final RoomDatabase __db;

  private final EntityInsertAdapter<MediaFile> __insertionAdapterOfMediaFile;

  public MediaFileDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    // Built once per DAO; the adapter pairs the INSERT text with bind, which must fill the
    // placeholders in the same order as the column list.
    this.__insertionAdapterOfMediaFile = new EntityInsertAdapter<MediaFile>() {
      @Override
      protected String createQuery() {
        // nullif turns a mid of 0 into NULL, so a new object can leave mid at 0; if the column is
        // an INTEGER PRIMARY KEY SQLite then assigns the key. OR ABORT makes a constraint conflict
        // end the statement with an error instead of replacing the row.
        return "INSERT OR ABORT INTO `MediaFile` (`mid`,`user_id`,`media_path`,`mod_date`,`aux1`,`aux2`,`aux3`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SQLiteStatement stmt, MediaFile value) {
        stmt.bindLong(1, value.mid);
        stmt.bindLong(2, value.userId);
        if (value.mediaPath == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindText(3, value.mediaPath);
        }
        stmt.bindLong(4, value.modDate);
        if (value.aux1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindText(5, value.aux1);
        }
        if (value.aux2 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindText(6, value.aux2);
        }
        if (value.aux3 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindText(7, value.aux3);
        }
      }
    };
  }

  /**
   * Empty because every field is a primitive or String that SQLite stores directly.
   */
  public static List<Class<?>> getRequiredConverters() {
    return (List) Collections.EMPTY_LIST;
  }

  @Override
  public void insert(final MediaFile mediaFile) {
    // The false and true flags ask for a writable connection inside a transaction.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertionAdapterOfMediaFile.insert(_connection, mediaFile);
      return null;
    });
  }

  @Override
  public MediaFile findMediaFile(final String mediaPath, final long modDate, final int userId) {
    // Read-only connection, no transaction. A null mediaPath is bound as NULL, and since
    // media_path = NULL is never true in SQL, that call returns null.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final String _sql = "SELECT * FROM MediaFile WHERE user_id = ? AND media_path = ? AND mod_date = ? LIMIT 1";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, userId);
        _argIndex = 2;
        if (mediaPath == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mediaPath);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, modDate);
        // Columns are found by name, so reordering columns does not break the mapping, but a
        // missing one such as aux1 throws here.
        final int _cursorIndexOfMid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mid");
        final int _cursorIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "user_id");
        final int _cursorIndexOfMediaPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "media_path");
        final int _cursorIndexOfModDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mod_date");
        final int _cursorIndexOfAux1 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "aux1");
        final int _cursorIndexOfAux2 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "aux2");
        final int _cursorIndexOfAux3 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "aux3");
        final MediaFile _result;
        // step() is true only when a row matched, and LIMIT 1 allows at most one. Example: userId
        // 5, path "/a.jpg" and modDate 1000 either fill a new MediaFile from that row or return
        // null.
        if (_stmt.step()) {
          _result = new MediaFile();
          _result.mid = (int)(_stmt.getLong(_cursorIndexOfMid));
          _result.userId = (int)(_stmt.getLong(_cursorIndexOfUserId));
          if (_stmt.isNull(_cursorIndexOfMediaPath)) {
            _result.mediaPath = null;
          } else {
            _result.mediaPath = _stmt.getText(_cursorIndexOfMediaPath);
          }
          _result.modDate = _stmt.getLong(_cursorIndexOfModDate);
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
        // Closed in finally so the statement is released even when a column lookup throws.
        _stmt.close();
      }
    });
  }
}
