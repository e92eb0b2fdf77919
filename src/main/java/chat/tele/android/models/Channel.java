/*
 * Represents one channel record that moves between JSON, through Gson, and the local channels
 * table, through Database, and orders channels by their sort key. Static helpers build the table's
 * SQL, rebuild objects from cursor rows and look up one record by a column. Instance methods write
 * the object's fields as a row, either directly or on a background AsyncTask. The column names in
 * createStatement, objectFromCursor and toContentValues must stay in step.
 */
package chat.tele.android.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import chat.tele.android.helpers.database.Database;
import chat.tele.android.helpers.database.Model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class Channel extends Model implements Comparable<Channel> {

  private long id;
  private String title;
  private String description;
  private String type;
  private String slug;
  /**
   * The JSON key thumb fills this field, which is stored in the logo column.
   */
  @SerializedName("thumb")
  private String logo;
  /**
   * Both the JSON key sort_key and the column sort_key map to this field, and compareTo orders by
   * it.
   */
  @SerializedName("sort_key")
  private long sortKey;

  /**
   * No primary key or unique constraint is declared, so saving a channel whose id already exists
   * adds a second row.
   */
  public static String createStatement() {
    StringBuilder builder = new StringBuilder();
    builder.append("CREATE TABLE IF NOT EXISTS channels")
        .append("(id INTEGER,")
        .append("title TEXT,")
        .append("description TEXT,")
        .append("type TEXT,")
        .append("slug TEXT,")
        .append("logo TEXT,")
        .append("sort_key INTEGER")
        .append(")");

    return builder.toString();
  }

  public static String dropStatement() {
    StringBuilder builder = new StringBuilder();
    builder.append("DROP TABLE IF EXISTS channels");

    return builder.toString();
  }

  /**
   * Reads the cursor's current row, so the caller must position it first; a null cursor yields
   * null.
   */
  public static Channel objectFromCursor(Cursor c) {
    Channel channel = null;

    if (c != null) {
      channel = new Channel();
      channel.setId(c.getLong(c.getColumnIndex("id")));
      channel.setTitle(c.getString(c.getColumnIndex("title")));
      channel.setDescription(c.getString(c.getColumnIndex("description")));
      channel.setType(c.getString(c.getColumnIndex("type")));
      channel.setSlug(c.getString(c.getColumnIndex("slug")));
      channel.setLogo(c.getString(c.getColumnIndex("logo")));
      channel.setSortKey(c.getLong(c.getColumnIndex("sort_key")));
    }

    return channel;
  }

  /**
   * Gson matches fields by name or by SerializedName key; unmatched JSON keys are ignored.
   */
  public static Channel objectFromGson(JsonObject jsonObject) {
    Type listType = new TypeToken<Channel>() {
    }.getType();
    Gson gson = new Gson();
    return gson.fromJson(jsonObject, listType);
  }

  public static ArrayList<Channel> objectFromGson(JsonArray jsonArray) {
    Type listType = new TypeToken<ArrayList<Channel>>() {
    }.getType();
    Gson gson = new Gson();
    return gson.fromJson(jsonArray, listType);
  }

  /**
   * field becomes the column in "field=?", and value is bound as its string form. For example,
   * findBy("slug", "sport") queries slug=? with {"sport"}. Returns the first match or null, and
   * closes the cursor in both branches.
   */
  public static Channel findBy(String field, Object value) {
    Channel channel = new Channel();

    Cursor c = Database.instance()
        .fetch(channel.table(),
               null,
               field + "=?",
               new String[]{String.valueOf(value)}, null, null, null, null);

    if (c != null && c.moveToFirst()) {
      channel = objectFromCursor(c);
      c.close();
    } else {
      if (c != null) {
        c.close();
      }
      channel = null;
    }

    return channel;
  }

  @Override
  public String table() {
    return "channels";
  }

  @Override
  public ArrayList<Channel> fromCursor(Cursor c) {
    ArrayList<Channel> channels = new ArrayList<>();

    try {
      if (c != null && c.getCount() > 0) {
        while (c.moveToNext()) {
          Channel channel = objectFromCursor(c);
          channels.add(channel);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (c != null) {
        c.close();
      }
    }

    return channels;
  }

  public ContentValues toContentValues() {
    ContentValues cv = new ContentValues();

    cv.put("id", getId());
    cv.put("title", getTitle());
    cv.put("description", getDescription());
    cv.put("type", getType());
    cv.put("slug", getSlug());
    cv.put("logo", getLogo());
    cv.put("sort_key", getSortKey());

    return cv;
  }

  public void save() {
    Database.instance().insert(table(), toContentValues());
  }

  /**
   * Every row with this id is overwritten with all current field values.
   */
  public void update() {
    Database.instance().update(table(), toContentValues(), "id=?", new String[]{String.valueOf(this.id)});
  }

  public void delete() {
    Database.instance().delete(table(), "id=?", new String[]{String.valueOf(getId())});
  }

  /**
   * Runs save on a background thread; nothing reports completion or failure to the caller.
   */
  public void saveAsync() {
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... voids) {
        Channel.this.save();
        return null;
      }
    }.execute();
  }

  public void updateAsync() {
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... voids) {
        Channel.this.update();
        return null;
      }
    }.execute();
  }

  public void deleteAsync() {
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... voids) {
        Channel.this.delete();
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

  // Sorts by descending sort key
  @Override
  public int compareTo(@NonNull Channel another) {
    // The arguments are swapped to reverse the order. With keys 7 and 3, compare(3, 7) is negative
    // for the channel with key 7, so a sort puts 7 before 3. Long.compare avoids the overflow that
    // subtracting two longs could cause.
    return Long.compare(another.getSortKey(), this.getSortKey());
  }

  public long getSortKey() {
    return sortKey;
  }

  public void setSortKey(long sortKey) {
    this.sortKey = sortKey;
  }
}
