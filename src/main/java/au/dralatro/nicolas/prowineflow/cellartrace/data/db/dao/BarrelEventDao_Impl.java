package au.dralatro.nicolas.prowineflow.cellartrace.data.db.dao;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.BarrelEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Maps BarrelEvent to and from the barrel_events table. Column names here must match the entity
 * fields exactly.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class BarrelEventDao_Impl implements BarrelEventDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<BarrelEvent> __insertionAdapterOfBarrelEvent;

  public BarrelEventDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBarrelEvent = new EntityInsertionAdapter<BarrelEvent>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif turns an id of 0 into NULL, so SQLite assigns a new rowid. A nonzero id is
        // inserted as given, and OR ABORT throws if it already exists.
        return "INSERT OR ABORT INTO `barrel_events` (`id`,`barrelId`,`type`,`message`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final BarrelEvent entity) {
        statement.bindLong(1, entity.id);
        statement.bindLong(2, entity.barrelId);
        // Null strings must be bound as SQL NULL, because bindString does not accept null.
        if (entity.type == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.type);
        }
        if (entity.message == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.message);
        }
        statement.bindLong(5, entity.createdAt);
      }
    };
  }

  @Override
  public long insert(final BarrelEvent event) {
    // Throws if called inside a coroutine-based transaction.
    __db.assertNotSuspendingTransaction();
    // If setTransactionSuccessful is not reached, endTransaction in the finally block rolls the
    // insert back.
    __db.beginTransaction();
    try {
      // Returns the new row id.
      final long _result = __insertionAdapterOfBarrelEvent.insertAndReturnId(event);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  @NonNull
  public List<BarrelEvent> forBarrel(final long barrelId) {
    final String _sql = "SELECT * FROM barrel_events WHERE barrelId = ? ORDER BY createdAt DESC";
    // The statement comes from a shared pool and must be released in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, barrelId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Fails fast if the table lacks any expected column.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfBarrelId = CursorUtil.getColumnIndexOrThrow(_cursor, "barrelId");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final List<BarrelEvent> _result = new ArrayList<BarrelEvent>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final BarrelEvent _item;
        _item = new BarrelEvent();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.barrelId = _cursor.getLong(_cursorIndexOfBarrelId);
        // Keeps SQL NULL as Java null instead of reading a string.
        if (_cursor.isNull(_cursorIndexOfType)) {
          _item.type = null;
        } else {
          _item.type = _cursor.getString(_cursorIndexOfType);
        }
        if (_cursor.isNull(_cursorIndexOfMessage)) {
          _item.message = null;
        } else {
          _item.message = _cursor.getString(_cursorIndexOfMessage);
        }
        _item.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before its statement goes back to the pool.
      _cursor.close();
      _statement.release();
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed, since every field is a primitive or a String.
    return Collections.emptyList();
  }
}
