/*
 * Maps a live program between server JSON, read by Gson, and the local SQLite table live_programs,
 * and offers single-row lookups plus insert, update and delete on that table. JSON comes in
 * through objectFromGson, toContentValues turns the object into a row, and objectFromCursor or
 * fromCursor rebuild it from query results, all over the same six fields. Column names follow
 * toContentValues, not the JSON keys: JSON thumb lands in column logo and JSON start_date in
 * column date. Sorting goes by the title of each program's channel, looked up in the database.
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

public class LiveProgram extends Model implements Comparable<LiveProgram> {

    private long id;
    /**
     * Gson reads each annotated field from the key in its annotation; id and title have no
     * annotation and come from keys spelled like the field.
     */
    @SerializedName("channel_id")
    private long channelId;
    private String title;
    @SerializedName("thumb")
    private String logo;
    @SerializedName("watching_now")
    private long watchingNow;
    @SerializedName("start_date")
    private String date;

    public static String createStatement() {
        // The schema declares no primary key or unique constraint on id, so the table allows
        // several rows with one id, and update and delete match all of them.
        return "CREATE TABLE IF NOT EXISTS live_programs(" +
                "id INTEGER," +
                "channel_id INTEGER," +
                "title TEXT," +
                "logo TEXT," +
                "date DATETIME," +
                "watching_now INTEGER)";
    }

    public static String dropStatement() {
        return "DROP TABLE IF EXISTS live_programs";
    }

    /**
     * Reads the cursor's current row without moving it, finding each column by name, so column
     * order does not matter but all six columns must be in the result; a null cursor gives null.
     */
    public static LiveProgram objectFromCursor(Cursor cursor) {
        LiveProgram program = null;

        if (cursor != null) {
            program = new LiveProgram();
            program.setId(cursor.getLong(cursor.getColumnIndex("id")));
            program.setChannelId(cursor.getLong(cursor.getColumnIndex("channel_id")));
            program.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            program.setLogo(cursor.getString(cursor.getColumnIndex("logo")));
            program.setWatchingNow(cursor.getLong(cursor.getColumnIndex("watching_now")));
            program.setDate(cursor.getString(cursor.getColumnIndex("date")));
        }

        return program;
    }

    public static LiveProgram objectFromGson(JsonObject object) {
        Type type = new TypeToken<LiveProgram>() {
        }.getType();

        Gson gson = new Gson();
        return gson.fromJson(object, type);
    }

    /**
     * The anonymous TypeToken subclass keeps the ArrayList element type at runtime, which Gson
     * needs to build LiveProgram items rather than generic maps.
     */
    public static ArrayList<LiveProgram> objectFromGson(JsonArray object) {
        Type type = new TypeToken<ArrayList<LiveProgram>>() {
        }.getType();

        Gson gson = new Gson();
        return gson.fromJson(object, type);
    }

    /**
     * The column name is joined into the selection as written while the value is bound as text, so
     * findBy("id", 42) queries id=? with argument "42". Only the first matching row is returned,
     * or null when none match, and the cursor is closed on both paths.
     */
    public static LiveProgram findBy(String field, Object value) {
        LiveProgram object = new LiveProgram();
        Cursor cursor = Database.instance().fetch(object.table(), null, field + "=?", new String[]{String.valueOf(value)}, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            object = LiveProgram.objectFromCursor(cursor);
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            object = null;
        }

        return object;
    }

    public static LiveProgram findWhere(String selection, String[] selectionArgs) {
        LiveProgram object = new LiveProgram();
        Cursor cursor = Database.instance().fetch(object.table(), null, selection, selectionArgs, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            object = LiveProgram.objectFromCursor(cursor);
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            object = null;
        }

        return object;
    }

    @Override
    public String table() {
        return "live_programs";
    }

    @Override
    public ArrayList<LiveProgram> fromCursor(Cursor cursor) {
        ArrayList<LiveProgram> items = new ArrayList<>();

        try {
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        items.add(objectFromCursor(cursor));
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return items;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("id", getId());
        values.put("channel_id", getChannelId());
        values.put("title", getTitle());
        values.put("logo", getLogo());
        values.put("watching_now", getWatchingNow());
        values.put("date", getDate());
        return values;
    }

    public void save() {
        Database.instance().insert(table(), toContentValues());
    }

    public void update() {
        // Matches on the id field, so calling setId first sends the update to the new id.
        Database.instance().update(table(), toContentValues(), "id=?", new String[]{String.valueOf(id)});
    }

    public void delete() {
        Database.instance().delete(table(), "id=?", new String[]{String.valueOf(getId())});
    }

    /**
     * Runs save on an AsyncTask and returns at once with no callback, so a lookup made right after
     * may not see the row yet; updateAsync and deleteAsync work the same way.
     */
    public void saveAsync() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                save();
                return null;
            }
        }.execute();
    }

    public void updateAsync() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                update();
                return null;
            }
        }.execute();
    }

    public void deleteAsync() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                delete();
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

    public long getChannelId() {
        return channelId;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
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

    public long getWatchingNow() {
        return watchingNow;
    }

    public void setWatchingNow(long watchingNow) {
        this.watchingNow = watchingNow;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Orders by the titles of the two programs' channels, not by program title, and each call
     * makes two Channel.findBy lookups, so every comparison in a sort queries the database.
     */
    @Override
    public int compareTo(@NonNull LiveProgram another) {
        Channel channel = Channel.findBy("id", getChannelId());
        Channel anotherChannel = Channel.findBy("id", another.getChannelId());
        return channel.getTitle().compareTo(anotherChannel.getTitle());
    }
}
