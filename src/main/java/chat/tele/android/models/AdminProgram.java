/*
 * Represents one admin program record that moves between JSON, through Gson, and the local
 * admin_programs table, through Database. Static helpers build the table's SQL, rebuild objects
 * from cursor rows, and fetch a single record by one column or by a caller-built WHERE clause.
 * Instance methods write the object's fields as a row, either directly or on a background
 * AsyncTask. The Java field names, JSON keys and snake_case column names differ, so
 * objectFromCursor, toContentValues and the SerializedName mappings must be changed together.
 */
package chat.tele.android.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;

import chat.tele.android.helpers.database.Database;
import chat.tele.android.helpers.database.Model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class AdminProgram extends Model {

  private long id;
  private String title;
  private String type;
  /**
   * The JSON key live maps to this field, which is stored in the on_air column.
   */
  @SerializedName("live")
  private String onAir;
  /**
   * The JSON key thumb fills this field, and its column is logo.
   */
  @SerializedName("thumb")
  private String logo;
  @SerializedName("channel_id")
  private long channelId;
  /**
   * These three fields have no SerializedName, so Gson expects the JSON keys startDate, endDate
   * and statWatched, while the columns are start_date, end_date and stat_watched.
   */
  private String startDate;
  private String endDate;
  private int statWatched;

  /**
   * No primary key or unique constraint is declared, so saving an existing id adds another row.
   */
  public static String createStatement() {
    StringBuilder builder = new StringBuilder();
    builder.append("CREATE TABLE IF NOT EXISTS admin_programs")
        .append("(id INTEGER,")
        .append("title TEXT,")
        .append("logo TEXT,")
        .append("on_air TEXT,")
        .append("end_date TEXT,")
        .append("start_date TEXT,")
        .append("type TEXT,")
        .append("stat_watched INTEGER,")
        .append("channel_id INTEGER")
        .append(")");

    return builder.toString();
  }

  public static String dropStatement() {
    StringBuilder builder = new StringBuilder();
    builder.append("DROP TABLE IF EXISTS admin_programs");

    return builder.toString();
  }

  /**
   * Reads the cursor's current row, so the caller must position it first; a null cursor yields
   * null.
   */
  public static AdminProgram objectFromCursor(Cursor c) {
    AdminProgram admin_program = null;

    if (c != null) {
      admin_program = new AdminProgram();
      admin_program.setId(c.getLong(c.getColumnIndex("id")));
      admin_program.setStatWatched(c.getInt(c.getColumnIndex("stat_watched")));
      admin_program.setTitle(c.getString(c.getColumnIndex("title")));
      admin_program.setLogo(c.getString(c.getColumnIndex("logo")));
      admin_program.setOnAir(c.getString(c.getColumnIndex("on_air")));
      admin_program.setType(c.getString(c.getColumnIndex("type")));
      admin_program.setEndDate(c.getString(c.getColumnIndex("end_date")));
      admin_program.setStartDate(c.getString(c.getColumnIndex("start_date")));
      admin_program.setChannelId(c.getLong(c.getColumnIndex("channel_id")));
    }

    return admin_program;
  }

  /**
   * Gson matches fields by name or by SerializedName key; unknown JSON keys are ignored, and
   * missing ones leave the field defaults.
   */
  public static AdminProgram objectFromGson(JsonObject jsonObject) {
    Type listType = new TypeToken<AdminProgram>() {
    }.getType();
    Gson gson = new Gson();
    return gson.fromJson(jsonObject, listType);
  }

  public static ArrayList<AdminProgram> objectFromGson(JsonArray jsonArray) {
    Type listType = new TypeToken<ArrayList<AdminProgram>>() {
    }.getType();
    Gson gson = new Gson();
    return gson.fromJson(jsonArray, listType);
  }

  /**
   * Builds "field=?" and binds the value's string form. For example, findBy("channel_id", 5)
   * queries channel_id=? with {"5"}. Returns the first match or null, closing the cursor either
   * way.
   */
  public static AdminProgram findBy(String field, Object value) {
    AdminProgram admin_program = new AdminProgram();

    Cursor c = Database.instance()
        .fetch(admin_program.table(),
               null,
               field + "=?",
               new String[]{String.valueOf(value)}, null, null, null, null);

    if (c != null && c.moveToFirst()) {
      admin_program = objectFromCursor(c);
      c.close();
    } else {
      if (c != null) {
        c.close();
      }
      admin_program = null;
    }

    return admin_program;
  }

  /**
   * selection is a whole WHERE clause with its own placeholders, and selectionArgs supplies one
   * entry for each. For example, "channel_id=? AND type=?" with {"5", "live"}. Only the first
   * matching row is returned; null when none match.
   */
  public static AdminProgram findWhere(String selection, String[] selectionArgs) {
    AdminProgram admin_program = new AdminProgram();

    Cursor c = Database.instance()
        .fetch(admin_program.table(),
               null,
               selection,
               selectionArgs, null, null, null, null);

    if (c != null && c.moveToFirst()) {
      admin_program = objectFromCursor(c);
      c.close();
    } else {
      if (c != null) {
        c.close();
      }
      admin_program = null;
    }

    return admin_program;
  }

  @Override
  public String table() {
    return "admin_programs";
  }

  @Override
  public ArrayList<AdminProgram> fromCursor(Cursor c) {
    ArrayList<AdminProgram> admin_programs = new ArrayList<>();

    try {
      if (c != null && c.getCount() > 0) {
        while (c.moveToNext()) {
          AdminProgram admin_program = objectFromCursor(c);
          admin_programs.add(admin_program);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (c != null) {
        c.close();
      }
    }

    return admin_programs;
  }

  public ContentValues toContentValues() {
    ContentValues cv = new ContentValues();

    cv.put("id", getId());
    cv.put("title", getTitle());
    cv.put("logo", getLogo());
    // getOnAir substitutes "no" for a null or empty value, so such an object is stored with "no"
    // rather than null.
    cv.put("on_air", getOnAir());
    cv.put("type", getType());
    cv.put("end_date", getEndDate());
    cv.put("start_date", getStartDate());
    cv.put("stat_watched", getStatWatched());
    cv.put("channel_id", getChannelId());

    return cv;
  }

  public void save() {
    Database.instance().insert(table(), toContentValues());
  }

  /**
   * Every row carrying this id is overwritten with all current field values.
   */
  public void update() {
    Database.instance().update(table(), toContentValues(), "id=?", new String[]{String.valueOf(this.id)});
  }

  public void delete() {
    Database.instance().delete(table(), "id=?", new String[]{String.valueOf(getId())});
  }

  /**
   * Runs save on a background thread, with no result or completion callback.
   */
  public void saveAsync() {
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... voids) {
        AdminProgram.this.save();
        return null;
      }
    }.execute();
  }

  public void updateAsync() {
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... voids) {
        AdminProgram.this.update();
        return null;
      }
    }.execute();
  }

  public void deleteAsync() {
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... voids) {
        AdminProgram.this.delete();
        return null;
      }
    }.execute();
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getLogo() {
    return logo;
  }

  public void setLogo(String logo) {
    this.logo = logo;
  }

  public long getChannelId() {
    return channelId;
  }

  public void setChannelId(long channelId) {
    this.channelId = channelId;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getEndDate() {
    return endDate;
  }

  public void setEndDate(String endDate) {
    this.endDate = endDate;
  }

  /**
   * A null or empty value becomes "no", so callers and toContentValues never see a missing value
   * here; the field itself keeps whatever was set.
   */
  public String getOnAir() {
    if (onAir == null || onAir.isEmpty()) {
      return "no";
    }

    return onAir;
  }

  public void setOnAir(String onAir) {
    this.onAir = onAir;
  }

  public String getStartDate() {
    return startDate;
  }

  public void setStartDate(String startDate) {
    this.startDate = startDate;
  }

  public int getStatWatched() {
    return statWatched;
  }

  public void setStatWatched(int statWatched) {
    this.statWatched = statWatched;
  }
}
