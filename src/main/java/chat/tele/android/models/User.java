package chat.tele.android.models;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;

/**
 * The author of a message. Built from the server's author objects (id, username, displayname,
 * photo_url) or filled by hand; it travels inside a Message, so it is Serializable.
 */
public class User implements Serializable {

    private long id;
    /**
     * Gson fills it from "displayname"; callers that prefer the username when the display name is
     * empty or "false" set it themselves afterwards.
     */
    @SerializedName("displayname")
    private String name;
    private String email;
    @SerializedName("photo_url")
    private String photo;

    public static User objectFromGson(JsonObject object) {
        Type type = new TypeToken<User>() {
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }
}
