/*
 * Represents one admin channel record that moves between JSON, through Gson, and the local
 * admin_channels table, through Database. Static helpers build the table's SQL, read rows from
 * cursors and look up one record by a column. Instance methods write the object's fields as a row,
 * either synchronously or on a background AsyncTask. The column names used in createStatement,
 * objectFromCursor and toContentValues must stay in step.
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

public class AdminChannel extends Model {

  private long id;
  private String title;
  private String description;
  private String type;
  private String slug;
  /**
   * The JSON key is image, while the database column is logo.
   */
  @SerializedName("image")
  private String logo;

  /**
   * No primary key or unique constraint is declared, so saving an object whose id already exists
   * adds a second row.
   */
  public static String createStatement() {
    StringBuilder builder = new StringBuilder();
    builder.append("CREATE TABLE IF NOT EXISTS admin_channels")
        .append("(id INTEGER,")
        .append("title TEXT,")
        .append("description TEXT,")
        .append("type TEXT,")
        .append("slug TEXT,")
        .append("logo TEXT")
        .append(")");

    return builder.toString();
  }

  public static String dropStatement() {
    StringBuilder builder = new StringBuilder();
    builder.append("DROP TABLE IF EXISTS admin_channels");

    return builder.toString();
  }

  /**
   * Reads whichever row the cursor is currently on, so the caller must position it first; a null
   * cursor yields null.
   */
  public static AdminChannel objectFromCursor(Cursor c) {
    AdminChannel admin_channel = null;

    if (c != null) {
      admin_channel = new AdminChannel();
      admin_channel.setId(c.getLong(c.getColumnIndex("id")));
      admin_channel.setTitle(c.getString(c.getColumnIndex("title")));
      admin_channel.setDescription(c.getString(c.getColumnIndex("description")));
      admin_channel.setType(c.getString(c.getColumnIndex("type")));
      admin_channel.setSlug(c.getString(c.getColumnIndex("slug")));
      admin_channel.setLogo(c.getString(c.getColumnIndex("logo")));
    }

    return admin_channel;
  }

  /**
   * Gson fills fields by name, using the SerializedName keys where they are given; JSON keys with
   * no matching field are ignored.
   */
  public static AdminChannel objectFromGson(JsonObject jsonObject) {
    Type listType = new TypeToken<AdminChannel>() {
    }.getType();
    Gson gson = new Gson();
    return gson.fromJson(jsonObject, listType);
  }

  public static ArrayList<AdminChannel> objectFromGson(JsonArray jsonArray) {
    Type listType = new TypeToken<ArrayList<AdminChannel>>() {
    }.getType();
    Gson gson = new Gson();
    return gson.fromJson(jsonArray, listType);
  }

  /**
   * field is pasted into the selection as a column name, while value is bound as its string form.
   * For example, findBy("slug", "news") queries slug=? with {"news"}. Returns the first matching
   * row or null, and closes the cursor either way.
   */
  public static AdminChannel findBy(String field, Object value) {
    AdminChannel admin_channel = new AdminChannel();

    Cursor c = Database.instance()
        .fetch(admin_channel.table(),
               null,
               field + "=?",
               new String[]{String.valueOf(value)}, null, null, null, null);

    if (c != null && c.moveToFirst()) {
      admin_channel = objectFromCursor(c);
      c.close();
    } else {
      if (c != null) {
        c.close();
      }
      admin_channel = null;
    }

    return admin_channel;
  }

  @Override
  public String table() {
    return "admin_channels";
  }

  /**
   * A freshly queried cursor starts before the first row, so the moveToNext loop reads every row;
   * if the caller has already moved it, earlier rows are skipped. An exception stops the loop and
   * the rows read so far are returned. The cursor is closed in all cases.
   */
  @Override
  public ArrayList<AdminChannel> fromCursor(Cursor c) {
    ArrayList<AdminChannel> admin_channels = new ArrayList<>();

    try {
      if (c != null && c.getCount() > 0) {
        while (c.moveToNext()) {
          AdminChannel admin_channel = objectFromCursor(c);
          admin_channels.add(admin_channel);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (c != null) {
        c.close();
      }
    }

    return admin_channels;
  }

  /**
   * Keys must be the column names from createStatement, since insert and update use them directly.
   */
  public ContentValues toContentValues() {
    ContentValues cv = new ContentValues();

    cv.put("id", getId());
    cv.put("title", getTitle());
    cv.put("description", getDescription());
    cv.put("type", getType());
    cv.put("slug", getSlug());
    cv.put("logo", getLogo());

    return cv;
  }

  public void save() {
    Database.instance().insert(table(), toContentValues());
  }

  /**
   * Every row whose id equals this object's id is overwritten with all current field values.
   */
  public void update() {
    Database.instance().update(table(), toContentValues(), "id=?", new String[]{String.valueOf(this.id)});
  }

  public void delete() {
    Database.instance().delete(table(), "id=?", new String[]{String.valueOf(getId())});
  }

  /**
   * Runs save on a background thread; the caller gets no result or completion signal.
   */
  public void saveAsync() {
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... voids) {
        AdminChannel.this.save();
        return null;
      }
    }.execute();
  }

  public void updateAsync() {
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... voids) {
        AdminChannel.this.update();
        return null;
      }
    }.execute();
  }

  public void deleteAsync() {
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... voids) {
        AdminChannel.this.delete();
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

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getSlug() {
    return slug;
  }

  public void setSlug(String slug) {
    this.slug = slug;
  }

}
