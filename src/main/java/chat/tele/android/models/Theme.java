package chat.tele.android.models;

import java.io.Serializable;
import java.util.Date;

/**
 * A discussion theme. Built field by field from the server's entries by ThemeFragment and handed
 * to ThemeActivity and SendMessageService as an intent extra.
 */
public class Theme implements Serializable {

    private long id;
    private String title;
    /**
     * URL of the attachment; null when the theme has none.
     */
    private String image;
    private long numMessages;
    private Channel channel;
    /**
     * Null when the theme is not tied to a program.
     */
    private Program program;
    private Date date;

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

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public long getNumMessages() {
        return numMessages;
    }

    public void setNumMessages(long numMessages) {
        this.numMessages = numMessages;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public void setProgram(Program program) {
        this.program = program;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
