package chat.tele.android.models;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * A video of a past program. Gson reads the plain fields; VideoListActivity sets the program id
 * from "channel_programme", and the type ("local" or "youtube") and source from "video" or
 * "youtube".
 */
public class Video {

    private long programId;
    private String title;
    private String type;
    private String source;

    public static Video objectFromGson(JsonObject object) {
        Type type = new TypeToken<Video>() {
        }.getType();

        Gson gson = new Gson();
        return gson.fromJson(object, type);
    }

    public void setProgramId(long programId) {
        this.programId = programId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
