package chat.tele.android.models;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Date;

/**
 * A message of a discussion theme. Built from the server's comments, or by ThemeActivity for the
 * message being sent.
 */
public class ThemeMessage implements Comparable<ThemeMessage>, Serializable {

    private long id;
    @SerializedName("user_id")
    private long userId;
    @SerializedName("comment")
    private String content;
    @SerializedName("entity_id")
    private long themeId;
    /**
     * The JSON key "author" does not match this field, so callers build the user themselves.
     */
    private User user;
    /**
     * No JSON key maps here: "create_date" is a string that ThemeActivity parses itself.
     */
    private Date date;

    public static ThemeMessage objectFromGson(JsonObject object) {
        Type type = new TypeToken<ThemeMessage>() {
        }.getType();

        Gson gson = new Gson();
        return gson.fromJson(object, type);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getThemeId() {
        return themeId;
    }

    public void setThemeId(long themeId) {
        this.themeId = themeId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Newest first: a later date sorts before an earlier one.
     */
    @Override
    public int compareTo(@NonNull ThemeMessage another) {
        return another.getDate().compareTo(getDate());
    }
}
