package app.database.dao;

import androidx.room.B_2;
import androidx.room.h_2;
import androidx.room.util.k_2;

import g0.b_2;
import g0.e_2;

import java.util.Collections;
import java.util.List;

public final class MediaFileDaoImpl implements MediaFileDao {
  private final B_2 __db;

  private final h_2<MediaFile> __insertionAdapterOfMediaFile;

  public MediaFileDaoImpl(final B_2 __db) {
    this.__db = __db;
    this.__insertionAdapterOfMediaFile = new h_2<MediaFile>() {
      @Override
      protected String b() {
        // nullif turns a mid of 0 into NULL, so a new object does not store 0 as its id. OR ABORT
        // makes a constraint conflict fail the insert.
        return "INSERT OR ABORT INTO `MediaFile` (`mid`,`user_id`,`media_path`,`mod_date`,`aux1`,`aux2`,`aux3`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      protected void a(e_2 stmt, MediaFile value) {
        // Bind positions 1 to 7 must follow the column list in the SQL above.
        stmt.b(1, value.mid);
        stmt.b(2, value.userId);
        if (value.mediaPath == null) {
          stmt.d(3);
        } else {
          stmt.K(3, value.mediaPath);
        }
        stmt.b(4, value.modDate);
        if (value.aux1 == null) {
          stmt.d(5);
        } else {
          stmt.K(5, value.aux1);
        }
        if (value.aux2 == null) {
          stmt.d(6);
        } else {
          stmt.K(6, value.aux2);
        }
        if (value.aux3 == null) {
          stmt.d(7);
        } else {
          stmt.K(7, value.aux3);
        }
      }
    };
  }

  public static List<MediaFile> getCoroutineStarter() {
    return (List) Collections.EMPTY_LIST;
  }

  @Override
  public void insert(final MediaFile mediaFile) {
    androidx.room.util.b_2.d(__db, false, true, (_connection) -> {
      __insertionAdapterOfMediaFile.c((b_2) _connection, mediaFile);
      return null;
    });
  }

  @Override
  public MediaFile findMediaFile(final String mediaPath, final long modDate, final int userId) {
    return androidx.room.util.b_2.d(__db, true, false, (_connection) -> {
      // LIMIT 1 keeps only the first match. A null mediaPath is bound as NULL, and "= NULL" is
      // never true in SQL, so nothing is found.
      final String _sql = "SELECT * FROM MediaFile WHERE user_id = ? AND media_path = ? AND mod_date = ? LIMIT 1";
      final e_2 _stmt = ((b_2) _connection).F0(_sql);
      try {
        int _argIndex = 1;
        _stmt.b(_argIndex, userId);
        _argIndex = 2;
        if (mediaPath == null) {
          _stmt.d(_argIndex);
        } else {
          _stmt.K(_argIndex, mediaPath);
        }
        _argIndex = 3;
        _stmt.b(_argIndex, modDate);
        final int _cursorIndexOfMid = k_2.c(_stmt, "mid");
        final int _cursorIndexOfUserId = k_2.c(_stmt, "user_id");
        final int _cursorIndexOfMediaPath = k_2.c(_stmt, "media_path");
        final int _cursorIndexOfModDate = k_2.c(_stmt, "mod_date");
        final int _cursorIndexOfAux1 = k_2.c(_stmt, "aux1");
        final int _cursorIndexOfAux2 = k_2.c(_stmt, "aux2");
        final int _cursorIndexOfAux3 = k_2.c(_stmt, "aux3");
        final MediaFile _result;
        if (_stmt.A0()) {
          _result = new MediaFile();
          // The int cast cuts stored values wider than 32 bits. modDate stays a long.
          _result.mid = (int)(_stmt.getLong(_cursorIndexOfMid));
          _result.userId = (int)(_stmt.getLong(_cursorIndexOfUserId));
          if (_stmt.isNull(_cursorIndexOfMediaPath)) {
            _result.mediaPath = null;
          } else {
            _result.mediaPath = _stmt.f0(_cursorIndexOfMediaPath);
          }
          _result.modDate = _stmt.getLong(_cursorIndexOfModDate);
          if (_stmt.isNull(_cursorIndexOfAux1)) {
            _result.aux1 = null;
          } else {
            _result.aux1 = _stmt.f0(_cursorIndexOfAux1);
          }
          if (_stmt.isNull(_cursorIndexOfAux2)) {
            _result.aux2 = null;
          } else {
            _result.aux2 = _stmt.f0(_cursorIndexOfAux2);
          }
          if (_stmt.isNull(_cursorIndexOfAux3)) {
            _result.aux3 = null;
          } else {
            _result.aux3 = _stmt.f0(_cursorIndexOfAux3);
          }
        } else {
          // When no row matches, the result is null rather than an empty object.
          _result = null;
        }
        return _result;
      } finally {
        // The statement is closed on every path, including when reading throws.
        _stmt.close();
      }
    });
  }
}
