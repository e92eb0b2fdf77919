/*
 * Holds one chat message as parsed from server JSON by Gson, with no database code of its own, and
 * implements Serializable so it can travel as a Java-serialized object. Some fields carry
 * JSON-specific keys, others are read by their own names, and bookmarked is never read from JSON
 * at all. Getters for status, liked and durationCorrected replace null with a fixed fallback, so
 * callers get a string back. Messages sort by parsed date and then by id.
 */
package chat.tele.android.models;

import android.support.annotation.NonNull;

import chat.tele.android.helpers.DateUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;

public class Message implements Comparable<Message>, Serializable {

    public static final String STATUS_SENDING = "status_sending";
    public static final String STATUS_SENT = "status_sent";
    public static final String STATUS_FAIL = "status_fail";
    // TYPE ...
    public static final String TEXT_TYPE = "text";
    public static final String AUDIO_TYPE = "audio";

    public static final String WIDGET_1_TYPE = "widget-1";
    public static final String WIDGET_2_TYPE = "widget-2";
    public static final String WIDGET_3_TYPE = "widget-3";
    public static final String WIDGET_4_TYPE = "widget-4";

    private long id;
    @SerializedName("user_id")
    private long userId;
    @SerializedName("comment")
    private String content;
    /**
     * Gson builds Message through its no-argument constructor, so this initializer runs and type
     * stays text when the JSON has no type key.
     */
    private String type = TEXT_TYPE;
    @SerializedName("entity_id")
    private long channelId;
    @SerializedName("stat_likes")
    private long likeCount;
    @SerializedName("create_date")
    private String date;
    /**
     * Parsed by Gson as a nested User object from the JSON key user.
     */
    private User user;
    /**
     * Fields without SerializedName, duration through durationCorrected, are filled by Gson only
     * from keys spelled exactly like the field names.
     */
    private long duration;
    private int pendingPosition;
    private String status;
    private String liked;
    /**
     * transient keeps bookmarked out of both Java serialization and Gson parsing, so it is false
     * after either and can only be set locally.
     */
    private transient boolean bookmarked;
    private String durationCorrected;

    public static Message objectFromGson(JsonObject object) {
        Type type = new TypeToken<Message>() {
        }.getType();

        Gson gson = new Gson();
        return gson.fromJson(object, type);
    }

    public static ArrayList<Message> objectFromGson(JsonArray object) {
        Type type = new TypeToken<ArrayList<Message>>() {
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getChannelId() {
        return channelId;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    public long getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(long likeCount) {
        this.likeCount = likeCount;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getStatus() {
        // Never returns null, so callers can call equals on the result directly.
        return status != null ? status : "";
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLiked() {
        // A null or empty value reads as "no", so an unset like state and an explicit "no" look
        // the same; getDurationCorrected uses the same fallback.
        return liked != null && !liked.isEmpty() ? liked : "no";
    }

    public void setLiked(String liked) {
        this.liked = liked;
    }

    public int getPendingPosition() {
        return pendingPosition;
    }

    public void setPendingPosition(int pendingPosition) {
        this.pendingPosition = pendingPosition;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getDurationCorrected() {
        return durationCorrected != null && !durationCorrected.isEmpty() ? durationCorrected : "no";
    }

    public void setDurationCorrected(String durationCorrected) {
        this.durationCorrected = durationCorrected;
    }

    /**
     * Returns 0 whenever either date is null, empty or "false", so such a message counts as equal
     * to every other. For two usable dates the earlier sorts first, and equal timestamps go by id.
     */
    @Override
    public int compareTo(@NonNull Message another) {
        int comparison = 0;
        if (getDate() != null && another.getDate() != null &&
                !getDate().isEmpty() && !another.getDate().isEmpty() &&
                getDate().length() > 0 && another.getDate().length() > 0 &&
                !getDate().equals("false") && !another.getDate().equals("false")) {
            // Reached only when both dates are non-empty and not "false"; both are parsed so their
            // millisecond times can be compared.
            Date thisDate = DateUtils.formatDate(getDate());
            Date anotherDate = DateUtils.formatDate(another.getDate());
            // For example, two messages with the same time and ids 5 and 7 give Long.compare(5, 7)
            // = -1, so id 5 sorts first.
            comparison = thisDate.getTime() != anotherDate.getTime() ? Long.compare(thisDate.getTime(), anotherDate.getTime()) : Long.compare(getId(), another.getId());
        }
        return comparison;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public boolean isBookmarked() {
        return bookmarked;
    }

    public void setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
    }
}
