/*
 * Holds a program as parsed from server JSON by Gson, with no database code of its own, and
 * implements Serializable so it can travel as a Java-serialized object. JSON thumb maps to logo,
 * and like_count, watching_now, start_date, end_date and stat_watched map to camel-case fields,
 * while id, title and type use keys spelled like the fields. Sorting goes by channel title rather
 * than program title.
 */
package chat.tele.android.models;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class Program implements Comparable<Program>, Serializable{

    private long id;
    private String title;
    @SerializedName("thumb")
    private String logo;
    @SerializedName("channel_id")
    private long channelId;
    @SerializedName("like_count")
    private long likeCount;
    private String type;
    @SerializedName("watching_now")
    private long watchingNow;
    @SerializedName("end_date")
    private String endDate;
    @SerializedName("start_date")
    private String startDate;
    @SerializedName("stat_watched")
    private int statWatched;


    public static Program objectFromGson(JsonObject object) {
        Type type = new TypeToken<Program>() {
        }.getType();

        Gson gson = new Gson();
        return gson.fromJson(object, type);
    }

    /**
     * The TypeToken keeps the element type so Gson builds Program items rather than maps.
     */
    public static ArrayList<Program> objectFromGson(JsonArray object) {
        Type type = new TypeToken<ArrayList<Program>>() {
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

    public long getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(long likeCount) {
        this.likeCount = likeCount;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getWatchingNow() {
        return watchingNow;
    }

    public void setWatchingNow(long watchingNow) {
        this.watchingNow = watchingNow;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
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

    /**
     * Compares the titles of the programs' channels, found through Channel.findBy on id, so two
     * programs on one channel compare as 0 whatever their own titles, and every comparison in a
     * sort costs two database lookups.
     */
    @Override
    public int compareTo(@NonNull Program another) {
        Channel channel = Channel.findBy("id", getChannelId());
        Channel anotherChannel = Channel.findBy("id", another.getChannelId());
        return channel.getTitle().compareTo(anotherChannel.getTitle());
    }
}
