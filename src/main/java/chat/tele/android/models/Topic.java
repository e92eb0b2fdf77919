/*
 * Maps a program topic between server JSON, read by Gson, and the local SQLite table topics, with
 * single-row lookups plus insert, update and delete keyed on id. Gson fills the object from JSON,
 * toContentValues turns it into a row, and objectFromCursor or fromCursor rebuild it from query
 * results using the same column names. The getter for subscribed turns null or empty into "no",
 * and because toContentValues goes through that getter, rows are written with "no" rather than
 * NULL.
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

public class Topic extends Model {

    private long id;
    @SerializedName("start_date")
    private String startDate;
    @SerializedName("end_date")
    private String endDate;
    /**
     * Without SerializedName, Gson fills programId only from a JSON key spelled programId, not
     * program_id as the table column is named.
     */
    private long programId;
    private String subscribed;
    @SerializedName("subscribe_count")
    private long subscribeCount;

    public static String createStatement() {
        // The schema declares no primary key or unique constraint on id, so several rows may share
        // an id, and update and delete match all of them.
        return "CREATE TABLE IF NOT EXISTS topics(" +
                "id INTEGER," +
                "program_id INTEGER," +
                "start_date DATETIME," +
                "end_date DATETIME," +
                "subscribed TEXT," +
                "subscribe_count INTEGER)";
    }

    public static String dropStatement() {
        return "DROP TABLE IF EXISTS topics";
    }

    /**
     * Reads the current row only, finding each column by name; a null cursor gives null, and a
     * NULL subscribed column gives a null field that getSubscribed still reports as "no".
     */
    public static Topic objectFromCursor(Cursor cursor) {
        Topic topic = null;

        if (cursor != null) {
            topic = new Topic();
            topic.setId(cursor.getLong(cursor.getColumnIndex("id")));
            topic.setProgramId(cursor.getLong(cursor.getColumnIndex("program_id")));
            topic.setStartDate(cursor.getString(cursor.getColumnIndex("start_date")));
            topic.setEndDate(cursor.getString(cursor.getColumnIndex("end_date")));
            topic.setSubscribed(cursor.getString(cursor.getColumnIndex("subscribed")));
            topic.setSubscribeCount(cursor.getLong(cursor.getColumnIndex("subscribe_count")));

        }

        return topic;
    }

    public static Topic objectFromGson(JsonObject object) {
        Type type = new TypeToken<Topic>() {
        }.getType();

        Gson gson = new Gson();
        return gson.fromJson(object, type);
    }

    public static ArrayList<Topic> objectFromGson(JsonArray object) {
        Type type = new TypeToken<ArrayList<Topic>>() {
        }.getType();

        Gson gson = new Gson();
        return gson.fromJson(object, type);
    }

    /**
     * The column name goes into the selection as written while the value is bound as text through
     * String.valueOf; returns the first matching row or null, closing the cursor either way.
     */
    public static Topic findBy(String field, Object value) {
        Topic object = new Topic();
        Cursor cursor = Database.instance().fetch(object.table(), null, field + "=?", new String[]{String.valueOf(value)}, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            object = Topic.objectFromCursor(cursor);
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            object = null;
        }

        return object;
    }

    public static Topic findWhere(String selection, String[] selectionArgs) {
        Topic object = new Topic();
        Cursor cursor = Database.instance().fetch(object.table(), null, selection, selectionArgs, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            object = Topic.objectFromCursor(cursor);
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
        return "topics";
    }

    @Override
    public ArrayList<Topic> fromCursor(Cursor cursor) {
        ArrayList<Topic> items = new ArrayList<>();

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
        values.put("program_id", getProgramId());
        values.put("start_date", getStartDate());
        values.put("end_date", getEndDate());
        values.put("subscribed", getSubscribed());
        values.put("subscribe_count", getSubscribeCount());
        return values;
    }

    public void save() {
        Database.instance().insert(table(), toContentValues());
    }

    public void update() {
        // Targets rows by the current id field, so calling setId first sends the update to that id
        // instead.
        Database.instance().update(table(), toContentValues(), "id=?", new String[]{String.valueOf(id)});
    }

    public void delete() {
        Database.instance().delete(table(), "id=?", new String[]{String.valueOf(getId())});
    }

    /**
     * save runs on an AsyncTask with no result or callback, so the row may not exist yet when this
     * returns; updateAsync and deleteAsync work the same way.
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

    public long getProgramId() {
        return programId;
    }

    public void setProgramId(long program_id) {
        this.programId = program_id;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getSubscribed() {
        return subscribed != null && !subscribed.isEmpty() ? subscribed : "no";
    }

    public void setSubscribed(String subscribed) {
        this.subscribed = subscribed;
    }

    public long getSubscribeCount() {
        return subscribeCount;
    }

    public void setSubscribeCount(long subscribeCount) {
        this.subscribeCount = subscribeCount;
    }
}
