/*
 * Persists tracking records in the tracking_data table and reads them back paired with their rows
 * from custom_params, using Room's statement helpers. Each write binds a TrackingData into a
 * reusable prepared statement and runs it inside a database transaction, executed as a suspending
 * call whose result reaches the caller through the Continuation. Both reads follow the same path:
 * query tracking rows, collect their ids, fill one list per id from custom_params through
 * loadCustomParams, then pair each row with its list. One RequestStateConverter turns
 * request_state into text on writes and back into the enum on reads, so both directions use the
 * same string form.
 */
package caldalin.android.sdk.data.tracking;

import android.database.Cursor;

import androidx.collection.LongSparseArray;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import caldalin.android.sdk.data.converter.RequestStateConverter;
import caldalin.android.sdk.data.entity.CustomParam;
import caldalin.android.sdk.data.entity.TrackingData;
import caldalin.android.sdk.data.entity.TrackingDataWithCustomParams;

@SuppressWarnings("unchecked")
public final class TrackingDataDaoImpl implements TrackingDataDao {
  /**
   * The single database all statements, queries and transactions in this class run against; the
   * adapters below are also bound to it in the constructor.
   */
  private final RoomDatabase database;

  /**
   * Inserts one entity with INSERT OR REPLACE, so a row whose id already exists is replaced rather
   * than causing a conflict error.
   */
  private final EntityInsertionAdapter<TrackingData> insertionAdapter;

  /**
   * Deletes by id only; the other fields of the passed entity are ignored.
   */
  private final EntityDeletionOrUpdateAdapter<TrackingData> deletionAdapter;

  /**
   * Rewrites every column of the row matched by the entity's current id.
   */
  private final EntityDeletionOrUpdateAdapter<TrackingData> updateAdapter;

  /**
   * Used by both insert and update binding and by both read paths, so a RequestState written here
   * is read back through the matching toRequestState call.
   */
  private final RequestStateConverter requestStateConverter = new RequestStateConverter();

  /**
   * Pooled DELETE statement with no arguments; deleteAll acquires it and must release it
   * afterwards so later calls can reuse it.
   */
  private final SharedSQLiteStatement deleteAllStatement;

  /**
   * Builds the four statement holders up front; each one prepares its SQL when it is acquired and
   * reuses the prepared statement while it is not in use.
   */
  public TrackingDataDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<TrackingData>(database) {
      @Override
      public String createQuery() {
        // nullif turns a bound id of 0 into NULL, so an entity that still has id 0 is stored
        // without a fixed key and insertAndReturnId reports the row id the database assigned; any
        // other id is written as given and replaces an existing row with that id.
        return "INSERT OR REPLACE INTO `tracking_data` (`id`,`context_name`,`api_level`,`os_version`,`device_manufacturer`,`device_model`,`country`,`language`,`screen_resolution`,`time_zone`,`time_stamp`,`force_new_session`,`app_first_open`,`caldalin_version`,`app_version_name`,`app_version_code`,`request_state`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, TrackingData entity) {
        // Bind positions follow the column order in createQuery, starting at 1; adding or moving a
        // column means renumbering every later bind here and in the update adapter.
        statement.bindLong(1, entity.getId());
        if (entity.getContextName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getContextName());
        }
        if (entity.getApiLevel() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getApiLevel());
        }
        if (entity.getOsVersion() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getOsVersion());
        }
        if (entity.getDeviceManufacturer() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getDeviceManufacturer());
        }
        if (entity.getDeviceModel() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getDeviceModel());
        }
        if (entity.getCountry() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getCountry());
        }
        if (entity.getLanguage() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getLanguage());
        }
        if (entity.getScreenResolution() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getScreenResolution());
        }
        if (entity.getTimeZone() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getTimeZone());
        }
        if (entity.getTimeStamp() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getTimeStamp());
        }
        if (entity.getForceNewSession() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getForceNewSession());
        }
        if (entity.getAppFirstOpen() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getAppFirstOpen());
        }
        if (entity.getCaldalinVersion() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getCaldalinVersion());
        }
        if (entity.getAppVersionName() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getAppVersionName());
        }
        if (entity.getAppVersionCode() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getAppVersionCode());
        }
        // The enum is stored as the converter's string; a null result binds NULL rather than
        // calling bindString, which does not accept null.
        final String _tmp = TrackingDataDaoImpl.this.requestStateConverter.fromRequestState(entity.getRequestState());
        if (_tmp == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, _tmp);
        }
      }
    };
    this.deletionAdapter = new EntityDeletionOrUpdateAdapter<TrackingData>(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM `tracking_data` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, TrackingData entity) {
        // Position 1 is the only placeholder, the WHERE id value.
        statement.bindLong(1, entity.getId());
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<TrackingData>(database) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation fail the statement and throw, which ends the
        // surrounding transaction without committing; an id that matches no row simply updates
        // nothing.
        return "UPDATE OR ABORT `tracking_data` SET `id` = ?,`context_name` = ?,`api_level` = ?,`os_version` = ?,`device_manufacturer` = ?,`device_model` = ?,`country` = ?,`language` = ?,`screen_resolution` = ?,`time_zone` = ?,`time_stamp` = ?,`force_new_session` = ?,`app_first_open` = ?,`caldalin_version` = ?,`app_version_name` = ?,`app_version_code` = ?,`request_state` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, TrackingData entity) {
        // Positions 1 to 17 set the new values in the same order as the insert adapter; position
        // 18 below is the WHERE key.
        statement.bindLong(1, entity.getId());
        if (entity.getContextName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getContextName());
        }
        if (entity.getApiLevel() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getApiLevel());
        }
        if (entity.getOsVersion() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getOsVersion());
        }
        if (entity.getDeviceManufacturer() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getDeviceManufacturer());
        }
        if (entity.getDeviceModel() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getDeviceModel());
        }
        if (entity.getCountry() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getCountry());
        }
        if (entity.getLanguage() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getLanguage());
        }
        if (entity.getScreenResolution() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getScreenResolution());
        }
        if (entity.getTimeZone() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getTimeZone());
        }
        if (entity.getTimeStamp() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getTimeStamp());
        }
        if (entity.getForceNewSession() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getForceNewSession());
        }
        if (entity.getAppFirstOpen() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getAppFirstOpen());
        }
        if (entity.getCaldalinVersion() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getCaldalinVersion());
        }
        if (entity.getAppVersionName() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getAppVersionName());
        }
        if (entity.getAppVersionCode() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getAppVersionCode());
        }
        final String _tmp = TrackingDataDaoImpl.this.requestStateConverter.fromRequestState(entity.getRequestState());
        if (_tmp == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, _tmp);
        }
        // The id is bound twice, once in SET and once in WHERE, so the row is located and
        // rewritten under the same id.
        statement.bindLong(18, entity.getId());
      }
    };
    // SharedSQLiteStatement keeps one compiled statement for reuse while it is not acquired by
    // another caller.
    this.deleteAllStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM tracking_data";
        return _query;
      }
    };
  }

  /**
   * Returns the row id produced by the insert, which for an entity with id 0 is the newly assigned
   * key.
   */
  @Override
  public Object insert(final TrackingData trackingData, final Continuation<? super Long> continuation) throws Throwable {
    return CoroutinesRoom.execute(database, true, new Callable<Long>() {
      @Override
      public Long call() {
        // The explicit transaction makes the insert commit only if setTransactionSuccessful runs;
        // an exception skips it, and endTransaction in finally then rolls back.
        database.beginTransaction();
        try {
          final long _result = insertionAdapter.insertAndReturnId(trackingData);
          database.setTransactionSuccessful();
          return _result;
        } finally {
          database.endTransaction();
        }
      }
    }, continuation);
  }

  /**
   * handleMultiple runs the delete once per list element inside one transaction, so either every
   * listed row is removed or, if any statement throws, none are; an empty list commits an empty
   * transaction.
   */
  @Override
  public Object delete(final List<TrackingData> trackingData, final Continuation<? super Unit> continuation) throws Throwable {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() {
        database.beginTransaction();
        try {
          deletionAdapter.handleMultiple(trackingData);
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, continuation);
  }

  /**
   * Same all-or-nothing transaction as delete, with one UPDATE per array element; entities whose
   * id is absent from the table change nothing and raise no error.
   */
  @Override
  public Object updateAll(final TrackingData[] trackingData, final Continuation<? super Unit> continuation) throws Throwable {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() {
        database.beginTransaction();
        try {
          updateAdapter.handleMultiple(trackingData);
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object deleteAll(final Continuation<? super Unit> continuation) throws Throwable {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() {
        // The statement is acquired before the transaction begins and released in the outer
        // finally only after endTransaction, so it returns to the pool whether the delete succeeds
        // or throws.
        final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
        database.beginTransaction();
        try {
          // Deletes only tracking_data rows; the shown code issues no statement against
          // custom_params here.
          _stmt.executeUpdateDelete();
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
          deleteAllStatement.release(_stmt);
        }
      }
    }, continuation);
  }

  /**
   * Two queries run inside one transaction, the tracking rows and then their custom params, so
   * both reads see the same committed state.
   */
  @Override
  public Object getAll(final Continuation<? super List<TrackingDataWithCustomParams>> continuation) throws Throwable {
    final String _sql = "SELECT * FROM tracking_data ORDER BY time_stamp";
    // The query object is acquired outside the callable and released in the callable's finally, so
    // it is freed only after the cursor has been read.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.execute(database, true, new Callable<List<TrackingDataWithCustomParams>>() {
      @Override
      public List<TrackingDataWithCustomParams> call() {
        database.beginTransaction();
        try {
          // The true flag lets DBUtil copy the rows into memory before returning the cursor; the
          // cursor is walked twice below.
          final Cursor _cursor = DBUtil.query(database, _statement, true, null);
          try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfContextName = CursorUtil.getColumnIndexOrThrow(_cursor, "context_name");
            final int _cursorIndexOfApiLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "api_level");
            final int _cursorIndexOfOsVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "os_version");
            final int _cursorIndexOfDeviceManufacturer = CursorUtil.getColumnIndexOrThrow(_cursor, "device_manufacturer");
            final int _cursorIndexOfDeviceModel = CursorUtil.getColumnIndexOrThrow(_cursor, "device_model");
            final int _cursorIndexOfCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "country");
            final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
            final int _cursorIndexOfScreenResolution = CursorUtil.getColumnIndexOrThrow(_cursor, "screen_resolution");
            final int _cursorIndexOfTimeZone = CursorUtil.getColumnIndexOrThrow(_cursor, "time_zone");
            final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "time_stamp");
            final int _cursorIndexOfForceNewSession = CursorUtil.getColumnIndexOrThrow(_cursor, "force_new_session");
            final int _cursorIndexOfAppFirstOpen = CursorUtil.getColumnIndexOrThrow(_cursor, "app_first_open");
            final int _cursorIndexOfCaldalinVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "caldalin_version");
            final int _cursorIndexOfAppVersionName = CursorUtil.getColumnIndexOrThrow(_cursor, "app_version_name");
            final int _cursorIndexOfAppVersionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "app_version_code");
            final int _cursorIndexOfRequestState = CursorUtil.getColumnIndexOrThrow(_cursor, "request_state");
            // Maps each tracking id to the list that will hold its custom params; the lists
            // created here are the same objects later attached to the results.
            final LongSparseArray<ArrayList<CustomParam>> _collectionCustomParams = new LongSparseArray<ArrayList<CustomParam>>();
            // First pass only gathers ids, creating one empty list per distinct id, so
            // loadCustomParams has every key before any result is built.
            while(_cursor.moveToNext()) {
              final long _tmpKey = _cursor.getLong(_cursorIndexOfId);
              ArrayList<CustomParam> _tmpCustomParamsCollection = _collectionCustomParams.get(_tmpKey);
              if (_tmpCustomParamsCollection == null) {
                _tmpCustomParamsCollection = new ArrayList<CustomParam>();
                _collectionCustomParams.put(_tmpKey, _tmpCustomParamsCollection);
              }
            }
            // Rewinds to before the first row so the second loop's moveToNext starts again at row
            // 0.
            _cursor.moveToPosition(-1);
            // Fills the lists in place; after this call every id from the cursor maps to a list
            // holding its custom params, possibly empty.
            loadCustomParams(_collectionCustomParams);
            // Presized to the row count, since the second pass adds exactly one result per cursor
            // row.
            final List<TrackingDataWithCustomParams> _result = new ArrayList<TrackingDataWithCustomParams>(_cursor.getCount());
            while(_cursor.moveToNext()) {
              final TrackingData _item;
              final boolean _tmp;
              // Records whether id is null so the all-null check below can start from it.
              _tmp = _cursor.isNull(_cursorIndexOfId);
              final long _tmpId;
              final String _tmpContextName;
              final String _tmpApiLevel;
              final String _tmpOsVersion;
              final String _tmpDeviceManufacturer;
              final String _tmpDeviceModel;
              final String _tmpCountry;
              final String _tmpLanguage;
              final String _tmpScreenResolution;
              final String _tmpTimeZone;
              final String _tmpTimeStamp;
              final String _tmpForceNewSession;
              final String _tmpAppFirstOpen;
              final String _tmpCaldalinVersion;
              final String _tmpAppVersionName;
              final String _tmpAppVersionCode;
              final TrackingData.RequestState _tmpRequestState;
              final String _tmp_1;
              // A row whose columns are all null maps to no entity
              if (_tmp && _cursor.isNull(_cursorIndexOfContextName) && _cursor.isNull(_cursorIndexOfApiLevel) && _cursor.isNull(_cursorIndexOfOsVersion) && _cursor.isNull(_cursorIndexOfDeviceManufacturer) && _cursor.isNull(_cursorIndexOfDeviceModel) && _cursor.isNull(_cursorIndexOfCountry) && _cursor.isNull(_cursorIndexOfLanguage) && _cursor.isNull(_cursorIndexOfScreenResolution) && _cursor.isNull(_cursorIndexOfTimeZone) && _cursor.isNull(_cursorIndexOfTimeStamp) && _cursor.isNull(_cursorIndexOfForceNewSession) && _cursor.isNull(_cursorIndexOfAppFirstOpen) && _cursor.isNull(_cursorIndexOfCaldalinVersion) && _cursor.isNull(_cursorIndexOfAppVersionName) && _cursor.isNull(_cursorIndexOfAppVersionCode) && _cursor.isNull(_cursorIndexOfRequestState)) {
                _item = null;
              } else {
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                _tmpContextName = _cursor.getString(_cursorIndexOfContextName);
                _tmpApiLevel = _cursor.getString(_cursorIndexOfApiLevel);
                _tmpOsVersion = _cursor.getString(_cursorIndexOfOsVersion);
                _tmpDeviceManufacturer = _cursor.getString(_cursorIndexOfDeviceManufacturer);
                _tmpDeviceModel = _cursor.getString(_cursorIndexOfDeviceModel);
                _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
                _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
                _tmpScreenResolution = _cursor.getString(_cursorIndexOfScreenResolution);
                _tmpTimeZone = _cursor.getString(_cursorIndexOfTimeZone);
                _tmpTimeStamp = _cursor.getString(_cursorIndexOfTimeStamp);
                _tmpForceNewSession = _cursor.getString(_cursorIndexOfForceNewSession);
                _tmpAppFirstOpen = _cursor.getString(_cursorIndexOfAppFirstOpen);
                _tmpCaldalinVersion = _cursor.getString(_cursorIndexOfCaldalinVersion);
                _tmpAppVersionName = _cursor.getString(_cursorIndexOfAppVersionName);
                _tmpAppVersionCode = _cursor.getString(_cursorIndexOfAppVersionCode);
                _tmp_1 = _cursor.getString(_cursorIndexOfRequestState);
                // The stored string goes back through the converter; what a null or unknown string
                // becomes depends on toRequestState.
                _tmpRequestState = requestStateConverter.toRequestState(_tmp_1);
                _item = new TrackingData(_tmpId,_tmpContextName,_tmpApiLevel,_tmpOsVersion,_tmpDeviceManufacturer,_tmpDeviceModel,_tmpCountry,_tmpLanguage,_tmpScreenResolution,_tmpTimeZone,_tmpTimeStamp,_tmpForceNewSession,_tmpAppFirstOpen,_tmpCaldalinVersion,_tmpAppVersionName,_tmpAppVersionCode,_tmpRequestState);
              }
              // Looks the params up by the row's id; the fallback empty list covers an id that got
              // no entry, and two rows with the same id would share one list instance.
              ArrayList<CustomParam> _tmpCustomParamsCollection_1 = _collectionCustomParams.get(_cursor.getLong(_cursorIndexOfId));
              if (_tmpCustomParamsCollection_1 == null) {
                _tmpCustomParamsCollection_1 = new ArrayList<CustomParam>();
              }
              // The wrapper can carry a null entity from the all-null branch; its param list is
              // never null.
              final TrackingDataWithCustomParams _item_1 = new TrackingDataWithCustomParams(_item, _tmpCustomParamsCollection_1);
              _result.add(_item_1);
            }
            // The read commits only after every row is built; an exception leaves it uncommitted
            // and the finally blocks still close the cursor and release the query.
            database.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
            _statement.release();
          }
        } finally {
          database.endTransaction();
        }
      }
    }, continuation);
  }

  /**
   * Returns rows whose request_state text equals any of the given strings, ordered by time_stamp
   * and paired with their custom params exactly as getAll does.
   */
  @Override
  public Object getByRequestStates(final List<String> requestState,
      final Continuation<? super List<TrackingDataWithCustomParams>> continuation) throws Throwable {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("*");
    // The IN list has one placeholder per argument; for three states the SQL becomes "SELECT *
    // FROM tracking_data WHERE request_state IN (?,?,?) ORDER BY time_stamp".
    _stringBuilder.append(" FROM tracking_data WHERE request_state IN (");
    final int _argsSize = requestState.size();
    // With an empty list no placeholders are appended, giving IN (), which SQLite accepts and
    // which matches no row, so the result is an empty list.
    StringUtil.appendPlaceholders(_stringBuilder, _argsSize);
    _stringBuilder.append(") ORDER BY time_stamp");
    final String _sql = _stringBuilder.toString();
    // One bound argument per list element, numbered from 1.
    final int _argsCount = 0 + _argsSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argsCount);
    int _argIndex = 1;
    // The strings must be in the form the converter stores, since they are compared directly
    // against the request_state column.
    for (String _item : requestState) {
      // A null element binds NULL; in SQL, request_state IN (NULL) is never true, so that element
      // matches no row.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // The bound query is captured by the callable and released in its finally, just as in getAll.
    return CoroutinesRoom.execute(database, true, new Callable<List<TrackingDataWithCustomParams>>() {
      @Override
      public List<TrackingDataWithCustomParams> call() {
        database.beginTransaction();
        try {
          // The body from here on matches getAll's two-pass read, differing only in which rows the
          // query returns.
          final Cursor _cursor = DBUtil.query(database, _statement, true, null);
          try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfContextName = CursorUtil.getColumnIndexOrThrow(_cursor, "context_name");
            final int _cursorIndexOfApiLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "api_level");
            final int _cursorIndexOfOsVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "os_version");
            final int _cursorIndexOfDeviceManufacturer = CursorUtil.getColumnIndexOrThrow(_cursor, "device_manufacturer");
            final int _cursorIndexOfDeviceModel = CursorUtil.getColumnIndexOrThrow(_cursor, "device_model");
            final int _cursorIndexOfCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "country");
            final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
            final int _cursorIndexOfScreenResolution = CursorUtil.getColumnIndexOrThrow(_cursor, "screen_resolution");
            final int _cursorIndexOfTimeZone = CursorUtil.getColumnIndexOrThrow(_cursor, "time_zone");
            final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "time_stamp");
            final int _cursorIndexOfForceNewSession = CursorUtil.getColumnIndexOrThrow(_cursor, "force_new_session");
            final int _cursorIndexOfAppFirstOpen = CursorUtil.getColumnIndexOrThrow(_cursor, "app_first_open");
            final int _cursorIndexOfCaldalinVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "caldalin_version");
            final int _cursorIndexOfAppVersionName = CursorUtil.getColumnIndexOrThrow(_cursor, "app_version_name");
            final int _cursorIndexOfAppVersionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "app_version_code");
            final int _cursorIndexOfRequestState = CursorUtil.getColumnIndexOrThrow(_cursor, "request_state");
            final LongSparseArray<ArrayList<CustomParam>> _collectionCustomParams = new LongSparseArray<ArrayList<CustomParam>>();
            while(_cursor.moveToNext()) {
              final long _tmpKey = _cursor.getLong(_cursorIndexOfId);
              ArrayList<CustomParam> _tmpCustomParamsCollection = _collectionCustomParams.get(_tmpKey);
              if (_tmpCustomParamsCollection == null) {
                _tmpCustomParamsCollection = new ArrayList<CustomParam>();
                _collectionCustomParams.put(_tmpKey, _tmpCustomParamsCollection);
              }
            }
            // Rewind so the building loop revisits every row from the start.
            _cursor.moveToPosition(-1);
            loadCustomParams(_collectionCustomParams);
            final List<TrackingDataWithCustomParams> _result = new ArrayList<TrackingDataWithCustomParams>(_cursor.getCount());
            while(_cursor.moveToNext()) {
              final TrackingData _item_1;
              final boolean _tmp;
              // As in getAll, the entity is left null only when id and every other column are
              // null.
              _tmp = _cursor.isNull(_cursorIndexOfId);
              final long _tmpId;
              final String _tmpContextName;
              final String _tmpApiLevel;
              final String _tmpOsVersion;
              final String _tmpDeviceManufacturer;
              final String _tmpDeviceModel;
              final String _tmpCountry;
              final String _tmpLanguage;
              final String _tmpScreenResolution;
              final String _tmpTimeZone;
              final String _tmpTimeStamp;
              final String _tmpForceNewSession;
              final String _tmpAppFirstOpen;
              final String _tmpCaldalinVersion;
              final String _tmpAppVersionName;
              final String _tmpAppVersionCode;
              final TrackingData.RequestState _tmpRequestState;
              final String _tmp_1;
              // A row whose columns are all null maps to no entity
              if (_tmp && _cursor.isNull(_cursorIndexOfContextName) && _cursor.isNull(_cursorIndexOfApiLevel) && _cursor.isNull(_cursorIndexOfOsVersion) && _cursor.isNull(_cursorIndexOfDeviceManufacturer) && _cursor.isNull(_cursorIndexOfDeviceModel) && _cursor.isNull(_cursorIndexOfCountry) && _cursor.isNull(_cursorIndexOfLanguage) && _cursor.isNull(_cursorIndexOfScreenResolution) && _cursor.isNull(_cursorIndexOfTimeZone) && _cursor.isNull(_cursorIndexOfTimeStamp) && _cursor.isNull(_cursorIndexOfForceNewSession) && _cursor.isNull(_cursorIndexOfAppFirstOpen) && _cursor.isNull(_cursorIndexOfCaldalinVersion) && _cursor.isNull(_cursorIndexOfAppVersionName) && _cursor.isNull(_cursorIndexOfAppVersionCode) && _cursor.isNull(_cursorIndexOfRequestState)) {
                _item_1 = null;
              } else {
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                _tmpContextName = _cursor.getString(_cursorIndexOfContextName);
                _tmpApiLevel = _cursor.getString(_cursorIndexOfApiLevel);
                _tmpOsVersion = _cursor.getString(_cursorIndexOfOsVersion);
                _tmpDeviceManufacturer = _cursor.getString(_cursorIndexOfDeviceManufacturer);
                _tmpDeviceModel = _cursor.getString(_cursorIndexOfDeviceModel);
                _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
                _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
                _tmpScreenResolution = _cursor.getString(_cursorIndexOfScreenResolution);
                _tmpTimeZone = _cursor.getString(_cursorIndexOfTimeZone);
                _tmpTimeStamp = _cursor.getString(_cursorIndexOfTimeStamp);
                _tmpForceNewSession = _cursor.getString(_cursorIndexOfForceNewSession);
                _tmpAppFirstOpen = _cursor.getString(_cursorIndexOfAppFirstOpen);
                _tmpCaldalinVersion = _cursor.getString(_cursorIndexOfCaldalinVersion);
                _tmpAppVersionName = _cursor.getString(_cursorIndexOfAppVersionName);
                _tmpAppVersionCode = _cursor.getString(_cursorIndexOfAppVersionCode);
                _tmp_1 = _cursor.getString(_cursorIndexOfRequestState);
                _tmpRequestState = requestStateConverter.toRequestState(_tmp_1);
                _item_1 = new TrackingData(_tmpId,_tmpContextName,_tmpApiLevel,_tmpOsVersion,_tmpDeviceManufacturer,_tmpDeviceModel,_tmpCountry,_tmpLanguage,_tmpScreenResolution,_tmpTimeZone,_tmpTimeStamp,_tmpForceNewSession,_tmpAppFirstOpen,_tmpCaldalinVersion,_tmpAppVersionName,_tmpAppVersionCode,_tmpRequestState);
              }
              // Same lookup with an empty-list fallback as in getAll, so each result carries a
              // non-null list.
              ArrayList<CustomParam> _tmpCustomParamsCollection_1 = _collectionCustomParams.get(_cursor.getLong(_cursorIndexOfId));
              if (_tmpCustomParamsCollection_1 == null) {
                _tmpCustomParamsCollection_1 = new ArrayList<CustomParam>();
              }
              final TrackingDataWithCustomParams _item = new TrackingDataWithCustomParams(_item_1, _tmpCustomParamsCollection_1);
              _result.add(_item);
            }
            // Commit after both queries have been consumed.
            database.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
            _statement.release();
          }
        } finally {
          database.endTransaction();
        }
      }
    }, continuation);
  }

  /**
   * Fills each list in the map with the custom_params rows whose track_id equals its key; it adds
   * to the caller's list objects rather than returning anything, so callers must pre-create one
   * list per id.
   */
  private void loadCustomParams(final LongSparseArray<ArrayList<CustomParam>> _map) {
    // No ids means nothing to query; the caller's lists stay empty.
    if (_map.isEmpty()) {
      return;
    }
    // Large key sets are loaded in batches of 999 keys
    if (_map.size() > 999) {
      // Splits the keys into batches of up to 999 so no single query binds more than 999
      // arguments; 2500 keys give calls with 999, 999 and 502 keys, each of which takes the
      // single-query path below.
      LongSparseArray<ArrayList<CustomParam>> _tmpInnerMap = new LongSparseArray<ArrayList<CustomParam>>(999);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while(_mapIndex < _limit) {
        // Each batch holds the caller's list objects themselves, so params added during the
        // recursive call land in the original map's lists.
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        // A full batch is loaded at once and then replaced with a fresh map for the next keys.
        if (_tmpIndex == 999) {
          loadCustomParams(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<CustomParam>>(999);
          _tmpIndex = 0;
        }
      }
      // Loads the remaining partial batch; when the key count is an exact multiple of 999 this
      // count is 0 and nothing extra runs.
      if (_tmpIndex > 0) {
        loadCustomParams(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Selects params for all keys in one query; with keys 5 and 9 the SQL ends in "WHERE
    // `track_id` IN (?,?)".
    _stringBuilder.append("SELECT `custom_id`,`track_id`,`param_key`,`param_value` FROM `custom_params` WHERE `track_id` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Keys are bound in the map's key order, one per placeholder.
    for (int _i = 0; _i < _map.size(); _i++) {
      final long _item = _map.keyAt(_i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    // No copy is requested here, since this cursor is read in a single pass; this query runs
    // inside whatever transaction the caller opened.
    final Cursor _cursor = DBUtil.query(database, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "track_id");
      // getColumnIndex returns -1 instead of throwing; without track_id no row can be matched to a
      // list, so every list is left as it is.
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfCustomId = CursorUtil.getColumnIndex(_cursor, "custom_id");
      final int _cursorIndexOfTrackId = CursorUtil.getColumnIndex(_cursor, "track_id");
      final int _cursorIndexOfParamKey = CursorUtil.getColumnIndex(_cursor, "param_key");
      final int _cursorIndexOfParamValue = CursorUtil.getColumnIndex(_cursor, "param_value");
      while (_cursor.moveToNext()) {
        // Rows are matched to lists by track_id; a track_id with no list in the map is skipped.
        final ArrayList<CustomParam> _tmpRelation = _map.get(_cursor.getLong(_itemKeyIndex));
        if (_tmpRelation != null) {
          final CustomParam _item_1;
          final long _tmpCustomId;
          // A missing column yields the default 0 for the numeric fields and null for the strings
          // instead of failing the load.
          if (_cursorIndexOfCustomId == -1) {
            _tmpCustomId = 0;
          } else {
            _tmpCustomId = _cursor.getLong(_cursorIndexOfCustomId);
          }
          final long _tmpTrackId;
          if (_cursorIndexOfTrackId == -1) {
            _tmpTrackId = 0;
          } else {
            _tmpTrackId = _cursor.getLong(_cursorIndexOfTrackId);
          }
          final String _tmpParamKey;
          if (_cursorIndexOfParamKey == -1) {
            _tmpParamKey = null;
          } else {
            _tmpParamKey = _cursor.getString(_cursorIndexOfParamKey);
          }
          final String _tmpParamValue;
          if (_cursorIndexOfParamValue == -1) {
            _tmpParamValue = null;
          } else {
            _tmpParamValue = _cursor.getString(_cursorIndexOfParamValue);
          }
          _item_1 = new CustomParam(_tmpCustomId,_tmpTrackId,_tmpParamKey,_tmpParamValue);
          // Params are appended in cursor order; the query has no ORDER BY, so their order within
          // a list is whatever SQLite returns.
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      // The cursor is closed even when the column check returns early or reading throws.
      _cursor.close();
    }
  }
}
