/*
 * Shows the user's bookmarked messages in a pull-to-refresh list. Creating the screen and every
 * swipe post the API token to the bookmark endpoint; an "ok" reply is handed to a background task
 * that turns each entry into a Message with its author. That task then replaces the list, sorts it
 * and gives it to the adapter, and the refresh spinner is shown for the whole request and hidden
 * on success, on a non-"ok" status or on a network failure. The like, playback, seek, dial and
 * file-pick callbacks are empty, so those actions do nothing on this screen.
 */
package chat.tele.android.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.SeekBar;

import chat.tele.android.App;
import chat.tele.android.R;
import chat.tele.android.adapters.MessageAdapter;
import chat.tele.android.helpers.OnCommentAction;
import chat.tele.android.helpers.OnLikeListener;
import chat.tele.android.helpers.OnPlayBackListener;
import chat.tele.android.helpers.OnSeekBarListener;
import chat.tele.android.models.Message;
import chat.tele.android.models.User;

import com.carrapide.clibandroid.net.NetError;
import com.carrapide.clibandroid.net.NetMethod;
import com.carrapide.clibandroid.net.NetRequest;
import com.carrapide.clibandroid.net.OnNetResponse;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.Collections;

public class BookmarkActivity extends AppCompatActivity implements OnLikeListener, OnPlayBackListener, OnSeekBarListener, SwipyRefreshLayout.OnRefreshListener, OnNetResponse, OnCommentAction {
    private static final String LOG_TAG = "BookmarkActivity";

    private MessageAdapter          mAdapter;
    /**
     * Rebuilt from scratch on each successful response, so it holds only the latest download.
     */
    private ArrayList<Message>      messageList = new ArrayList<>();

    private SwipyRefreshLayout      mSwipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mSwipeRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipyrefreshlayout);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // Initialize recyclerView
        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);

        // Specify an adapter
        mAdapter = new MessageAdapter(BookmarkActivity.this, BookmarkActivity.this, BookmarkActivity.this, BookmarkActivity.this);
        // Stable IDs let RecyclerView match rows across updates, which relies on the adapter
        // giving each message a distinct id.
        mAdapter.setHasStableIds(true);
        mRecyclerView.setAdapter(mAdapter);

        loadData();

        setTitle(R.string.bookmarks);
    }

    /**
     * Both true and false go through the same 10 ms delay, so they run in the order they were
     * posted and a quick start/stop still ends hidden.
     */
    private void setRefreshing(final boolean state) {
        // Make sure we call .setRefreshing() on the SwipeRefreshLayout on the UI thread.
        mSwipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(state);
            }
        }, 10);
    }

    /**
     * Empty: liking a message from this list has no effect here, and the same holds for the
     * playback, seek, dial and file-pick handlers below.
     */
    @Override
    public void onLike(Message message) {

    }

    @Override
    public void onPlayPause(Message message) {

    }

    @Override
    public void onSeekProgress(Message message, SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onSeekStart(Message message, SeekBar seekBar) {

    }

    @Override
    public void onSeekStop(Message message, SeekBar seekBar) {

    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        // Any swipe direction reloads the whole list rather than paging.
        loadData();
    }

    @Override
    public void onDialPhoneNumber(String phoneNumber) { }

    @Override
    public void onPickFile(Message message) { }

    private void loadData() {
        setRefreshing(true);
        NetRequest netRequest = new NetRequest(this);
        // getUrl adds the app's identifying query arguments, while the token travels as a POST
        // parameter; the reply arrives in onResponseCompleted or onResponseFailed because this
        // activity is the listener.
        netRequest.setRequestUrl(App.getUrl(App.BOOKMARK_LIST_URL));
        netRequest.setRequestMethod(NetMethod.POST);
        netRequest.addParameter("api_token", App.instance().getApiToken());
        netRequest.setOnNetResponseListener(this);
        netRequest.load();
    }

    @Override
    public void onResponseCompleted(JsonObject response, Object tag) {
        App.debug(LOG_TAG, "Comments >> Response " + response.toString());

        // Only status "ok" starts parsing; any other status just stops the spinner and leaves the
        // current list unchanged.
        if (response.get("status").getAsString().equals("ok")) {
            // Parsing runs off the main thread; the spinner is stopped in onPostExecute once the
            // list is installed.
            new InstallTask().execute(response);
        } else {
            setRefreshing(false);
        }
    }

    @Override
    public void onResponseFailed(NetError error, String responseText, Object tag) {
        setRefreshing(false);
    }

    /**
     * Non-static inner class, so onPostExecute can write to the activity's list and adapter
     * directly.
     */
    private class InstallTask extends AsyncTask<JsonObject, Void, ArrayList<Message>> {
        @Override
        protected ArrayList<Message> doInBackground(JsonObject... params) {
            JsonObject response = params[0];

            ArrayList<Message> messages = new ArrayList<>();

            JsonArray entries = response.get("entries").getAsJsonArray();
            for (int i = 0; i < entries.size(); i++) {
                JsonElement element = entries.get(i);
                // Entries that are not JSON objects are logged and skipped, so they never reach
                // the list.
                if (element.isJsonObject()) {
                    JsonObject entry = element.getAsJsonObject();
                    Message message = Message.objectFromGson(entry);
                    String type = entry.get("type").getAsString();
                    // "text" replaces the content with comment_html when present, "audio" keeps
                    // what objectFromGson set, and any other type counts as a widget whose JSON
                    // becomes the content.
                    switch (type) {
                        case "text":
                            // Non widget related comment
                            if (entry.has("comment_html")) {
                                message.setContent(entry.get("comment_html").getAsString());
                            }
                            break;

                        case "audio":
                            break;

                        default:
                            // Widget related comment
                            JsonObject widget = entry.get("widget_data").getAsJsonObject();
                            if (entry.has("responses")) {
                                // Adds to the same widget_data object that is read again below, so
                                // the serialised content includes "responses" and "bookmarked";
                                // e.g. a poll entry's content becomes widget_data plus its
                                // responses array.
                                widget.add("responses", entry.get("responses").getAsJsonArray());
                            }
                            if (entry.has("bookmarked")) {
                                widget.add("bookmarked", entry.get("bookmarked"));
                            }
                            message.setContent(entry.get("widget_data").getAsJsonObject().toString());
                            break;
                    }

                    message.setStatus("status_sent");
                    User user = new User();
                    if (entry.has("author") && entry.get("author").isJsonObject()) {
                        user.setId(entry.get("author").getAsJsonObject().get("id").getAsLong());

                        // Uses the display name unless it is empty or the literal string "false",
                        // in which case the username is shown instead.
                        if (!entry.get("author").getAsJsonObject().get("displayname").getAsString().isEmpty() && !entry.get("author").getAsJsonObject().get("displayname").getAsString().equals("false")) {
                            user.setName(entry.get("author").getAsJsonObject().get("displayname").getAsString());
                        } else {
                            user.setName(entry.get("author").getAsJsonObject().get("username").getAsString());
                        }
                        user.setPhoto(entry.get("author").getAsJsonObject().get("photo_url").getAsString());

                    } else {
                        // Without an author object the user keeps its default id and is labelled
                        // "N/A".
                        user.setName("N/A");
                    }
                    message.setUser(user);
                    messages.add(message);

                } else {
                    App.debug(LOG_TAG, " Entry not a jsonObject " + element.toString());
                }
            }

            return messages;
        }

        @Override
        protected void onPostExecute(ArrayList<Message> messages) {
            super.onPostExecute(messages);

            App.debug(LOG_TAG, "REStarted");

            // Clearing first replaces the previous download instead of appending to it, and
            // sorting uses Message's own ordering before the adapter gets the list.
            messageList.clear();
            messageList.addAll(messages);
            Collections.sort(messageList);
            mAdapter.addItems(messageList);

            setRefreshing(false);
        }
    }
}
