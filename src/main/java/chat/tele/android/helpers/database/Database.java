/*
 * Owns the app's single SQLite file and exposes thin query, insert, update, delete and count
 * helpers that the model classes call with their own table names. One shared instance is created
 * lazily, and its schema version comes from the app; any version change drops and recreates all
 * four model tables. Each write helper runs inside its own transaction, while the query helpers
 * return open cursors that the caller must close.
 */
package chat.tele.android.helpers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteTransactionListener;
import android.util.Log;

import chat.tele.android.App;
import chat.tele.android.models.AdminChannel;
import chat.tele.android.models.AdminProgram;
import chat.tele.android.models.Channel;
import chat.tele.android.models.LiveProgram;

public class Database extends SQLiteOpenHelper implements SQLiteTransactionListener {

  private static final String LOG_TAG = "DataBase";

  private static Database sInstance;

  private Database(Context context) {
    super(context, "telechat.db", null, App.instance().getVersion());
  }

  /**
   * Synchronized so that concurrent first calls from background tasks create only one helper; the
   * application object is used as the context, so no shorter-lived context is held.
   */
  public static synchronized Database instance() {
    if (sInstance == null) {
      sInstance = new Database(App.instance());
    }

    return sInstance;
  }

  private static void debug(String message) {
    Log.d(LOG_TAG, message);
  }

  private static void error(String message) {
    Log.e(LOG_TAG, message);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL(AdminChannel.createStatement());
    db.execSQL(AdminProgram.createStatement());
    db.execSQL(Channel.createStatement());
    db.execSQL(LiveProgram.createStatement());
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Upgrading discards all stored rows: the tables are dropped and recreated empty, whatever the
    // old and new versions are.
    db.execSQL(AdminChannel.dropStatement());
    db.execSQL(AdminProgram.dropStatement());
    db.execSQL(Channel.dropStatement());
    db.execSQL(LiveProgram.dropStatement());

    this.onCreate(db);
  }

  @Override
  public void onBegin() {
  }

  @Override
  public void onCommit() {
  }

  @Override
  public void onRollback() {
  }

  /**
   * selectionArgs holds the values bound to the ? placeholders in selection, in order. The caller
   * must close the returned cursor.
   */
  public Cursor fetch(String tableName, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
    SQLiteDatabase db = getReadableDatabase();
    return db.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
  }

  public void delete(String tableName, String selection, String[] selectionArgs) {
    SQLiteDatabase db = getWritableDatabase();
    // If setTransactionSuccessful is not reached, endTransaction rolls the work back, so an
    // exception from the delete leaves the table unchanged.
    db.beginTransaction();
    try {
      db.delete(tableName, selection, selectionArgs);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  public long insert(String tableName, ContentValues values) {
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      // SQLiteDatabase.insert returns the new row id, or -1 on failure, and that value is passed
      // through unchanged.
      long id = db.insert(tableName, null, values);
      db.setTransactionSuccessful();
      return id;
    } finally {
      db.endTransaction();
    }
  }

  public void update(String tableName, ContentValues values, String selection, String[] selectionArgs) {
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      db.update(tableName, values, selection, selectionArgs);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  public int count(String tableName, String selection, String[] selectionArgs) {
    SQLiteDatabase db = getReadableDatabase();
    String SQL = "SELECT COUNT(*) FROM " + tableName;

    Cursor c;
    // The WHERE clause is added only when there are bind arguments; a selection with no arguments
    // is dropped and the whole table is counted. Example: ("channels", "type=?", {"tv"}) runs
    // SELECT COUNT(*) FROM channels WHERE type=?.
    if (selection != null && selectionArgs != null && selectionArgs.length != 0) {
      c = db.rawQuery(SQL + " WHERE " + selection, selectionArgs);
    } else {
      c = db.rawQuery(SQL, null);
    }

    c.moveToFirst();
    int rows = 0;
    if (c.getCount() > 0) {
      if (c.getColumnCount() > 0) {
        rows = c.getInt(0);
        c.close();
      }
    }

    return rows;
  }

  public String getDropStatement(String tableName) {
    return "DROP TABLE IF EXISTS " + tableName;
  }

  /**
   * Runs raw SQL with no bind arguments; the returned cursor stays open for the caller to close.
   */
  public Cursor exec(String SQL) {
    SQLiteDatabase db = getReadableDatabase();
    return db.rawQuery(SQL, null);
  }

  /**
   * selectionArgs fill the ? placeholders in SQL in order, and nothing is returned.
   */
  public void execUpdate(String SQL, String[] selectionArgs) {
    SQLiteDatabase db = getReadableDatabase();
    db.execSQL(SQL, selectionArgs);
  }
}
