/*
 * Shows a discussion theme: its image and its channel logo in the header, and below them a
 * pull-to-refresh list of messages fetched from the server. loadMessage sends a request whose
 * reply comes back to onResponseCompleted. An ok status hands the JSON to InstallTask, which turns
 * each entry into a ThemeMessage off the main thread; onPostExecute then replaces messageList,
 * sorts it and gives it to the adapter. Sending a message in onClick starts SendMessageService and
 * adds the message to messageList at once, so it shows before any reload. setRefreshing drives the
 * spinner at the start, at the end and on failure of each load.
 */
package chat.tele.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import chat.tele.android.App;
import chat.tele.android.R;
import chat.tele.android.adapters.ThemeMessageAdapter;
import chat.tele.android.helpers.DateUtils;
import chat.tele.android.helpers.Utils;
import chat.tele.android.models.Theme;
import chat.tele.android.models.ThemeMessage;
import chat.tele.android.models.User;
import chat.tele.android.services.SendMessageService;

import com.carrapide.clibandroid.net.NetError;
import com.carrapide.clibandroid.net.NetMethod;
import com.carrapide.clibandroid.net.NetRequest;
import com.carrapide.clibandroid.net.OnNetResponse;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * Ecran de visualisation du thème et de la discussion
 */

public class ThemeActivity extends AppCompatActivity implements OnNetResponse, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Key of the Theme extra; onCreate uses it, and the theme's channel, with no null checks, so
     * both must be present.
     */
    public static final String EXTRA_THEME = "chat.tele.android.activities.ThemeActivity.extras.EXTRA_THEME";

    private static final String LOG_TAG = "ThemeActivity";

    private RecyclerView mRecyclerView;
    private ThemeMessageAdapter mAdapter;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Theme mTheme;
    private EditText mMessageEdit;

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            App.debug(LOG_TAG, "Broadcast received with action " + action);
            if(action.equals("com.chat.tele.xippi.services.action.SEND")) {

            }
        }
    };

    /**
     * The list the adapter is given. Loads and local sends both write to it, and each successful
     * load clears it first.
     */
    private ArrayList<ThemeMessage> messageList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mTheme = (Theme)getIntent().getSerializableExtra(EXTRA_THEME);
        setTitle(mTheme.getTitle());

        final ImageView themeImage = (ImageView)findViewById(R.id.theme_image);
        final ImageView channelImage = (ImageView)findViewById(R.id.channel_logo);

        final DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        App.instance().getImageLoader().displayImage(mTheme.getImage(), themeImage, options);
        // The channel logo comes from the channel nested in the theme.
        App.instance().getImageLoader().displayImage(mTheme.getChannel().getLogo(), channelImage, options);

        mSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setHasFixedSize(true);

        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new ThemeMessageAdapter(this);
        mRecyclerView.setAdapter(mAdapter);

        // Shows the refresh indicator until the first load is parsed in onPostExecute, or fails.
        setRefreshing(true);
        loadMessage();

        mMessageEdit = (EditText)findViewById(R.id.message_edit);
        findViewById(R.id.send_button).setOnClickListener(this);
    }


    /**
     * Used for both the first load and each pull-to-refresh. It is a POST carrying the theme id
     * and the API token in the query string, and its outcome arrives in onResponseCompleted or
     * onResponseFailed on this activity.
     */
    private void loadMessage() {

        final NetRequest netRequest = new NetRequest(this);
        netRequest.setOnNetResponseListener(this);
        netRequest.setRequestMethod(NetMethod.POST);

        final String url = App.getUrl("https://video.example/api/comments/live_discussion/" + mTheme.getId() + "?api_token=" + App.instance().getApiToken());
        netRequest.load(url);
    }

    /**
     * Runs the parsing in the background and hands the finished list to the main thread in
     * onPostExecute.
     */
    private class InstallTask extends AsyncTask<JsonObject, Void, ArrayList<ThemeMessage>> {

        @Override
        protected ArrayList<ThemeMessage> doInBackground(JsonObject... response) {

            final JsonObject object = response[0];
            final ArrayList<ThemeMessage> messages = new ArrayList<>();

            // The response must hold an "entries" array; otherwise the parse throws in the
            // background.
            final JsonArray entries = object.get("entries").getAsJsonArray();

            for(int position = 0; position < entries.size(); position++) {

                final JsonElement element = entries.get(position);

                // Entries that are not JSON objects are logged and skipped, so the result can be
                // shorter than the array.
                if(element.isJsonObject()) {

                        final JsonObject entry = element.getAsJsonObject();

                        final ThemeMessage message = ThemeMessage.objectFromGson(entry);

                        final String message_type = entry.get("type").getAsString();

                        // For "text", content becomes comment_html when it is present. For
                        // "audio", content stays as objectFromGson set it. Any other type takes
                        // its content from widget_data.
                        switch(message_type) {
                            case "text":
                                if(entry.has("comment_html"))
                                    message.setContent(entry.get("comment_html").getAsString());
                                break;

                            case "audio":

                                break;

                            default: // widget entries carry their data in widget_data
                                // Gson's getAsJsonObject returns the same object, not a copy, so
                                // the responses and bookmarked fields added here appear in the
                                // string built below: for example, {"q":1} with responses [r]
                                // becomes {"q":1,"responses":[r]}.
                                final JsonObject jsonContent = entry.get("widget_data").getAsJsonObject();
                                if(entry.has("responses"))
                                    jsonContent.add("responses", entry.get("responses").getAsJsonArray());
                                if(entry.has("bookmarked"))
                                    jsonContent.add("bookmarked", entry.get("bookmarked"));

                                message.setContent(entry.get("widget_data").getAsJsonObject().toString());
                                break;
                        }

                        User user = new User();
                        // The author's name falls back to the username when displayname is empty
                        // or the text "false". Without an author object, the user is named "N/A"
                        // and has no id or photo.
                        if(entry.has("author") && entry.get("author").isJsonObject()) {

                            user.setId(entry.get("author").getAsJsonObject().get("id").getAsLong());
                            if(entry.get("author").getAsJsonObject().get("displayname").getAsString().isEmpty() ||
                                    entry.get("author").getAsJsonObject().get("displayname").getAsString().equals("false")) {
                                user.setName(entry.get("author").getAsJsonObject().get("username").getAsString());
                            } else  {
                                user.setName(entry.get("author").getAsJsonObject().get("displayname").getAsString());
                            }
                            user.setPhoto(entry.get("author").getAsJsonObject().get("photo_url").getAsString());
                        } else {
                            user.setName("N/A");
                        }

                        // Turns the create_date string into the message's date through DateUtils.
                        message.setDate(DateUtils.formatDate(entry.get("create_date").getAsString()));
                        message.setUser(user);

                        messages.add(message);

                } else {
                    App.debug(LOG_TAG, " Entry not a jsonObject " + element.toString());
                }
            }

            return messages;
        }

        @Override
        protected void onPostExecute(ArrayList<ThemeMessage> messages) {
            super.onPostExecute(messages);
            App.debug(LOG_TAG, "REStarted");

            // Clears the list before adding the server's messages, so any local message the server
            // did not return is dropped from the list on each load.
            messageList.clear();
            messageList.addAll(messages);
            // Sorts by ThemeMessage's own ordering before the adapter receives the list.
            Collections.sort(messageList);

            mAdapter.addItems(messageList);

            setRefreshing(false);
        }
    }

    @Override
    public void onResponseCompleted(JsonObject object, Object data) {

        // A status other than "ok" only stops the spinner, with no toast, unlike a network
        // failure.
        final String status = object.get("status").getAsString();
        if(status.equals("ok")) {
            new InstallTask().execute(object);
        } else {
            setRefreshing(false);
        }
    }

    @Override
    public void onResponseFailed(NetError error, String jsonError, Object data) {
        setRefreshing(false);
        Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRefresh() {
        // The swipe gesture already shows the spinner; the load's outcome turns it off.
        loadMessage();
    }

    @Override
    public void onClick(View v) {


        final String messageContent = mMessageEdit.getText().toString();

        // Only a completely empty field is refused; text made of spaces is still sent.
        if(messageContent.isEmpty()) {
            Toast.makeText(this, R.string.theme_message_empty, Toast.LENGTH_SHORT).show();
        } else {

            // Builds the message on the device, dated now and signed with the current user's id,
            // email, photo and display name from App.
            ThemeMessage themeMessage = new ThemeMessage();
            themeMessage.setContent(messageContent);
            themeMessage.setDate(new Date());
            themeMessage.setThemeId(mTheme.getId());

            User user = new User();
            user.setId(App.instance().getId());
            user.setEmail(App.instance().getEmail());
            user.setPhoto(App.instance().getPhoto());
            user.setName(App.instance().getDisplayName());

            themeMessage.setUser(user);

            // Hands the message to the send service; the list below is updated without waiting for
            // the send to finish.
            SendMessageService.startActionSendThemeMessage(this, themeMessage, mTheme);

            // Shown at once, but the next successful load clears it unless the server returns it.
            messageList.add(themeMessage);

            Collections.sort(messageList);
            mAdapter.addItems(messageList);

            Utils.hideKeyboard(mMessageEdit);

            // Waits 100 ms so that the updated list is laid out before scrolling to position 0.
            mRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mRecyclerView.getLayoutManager().scrollToPosition(0);
                }
            }, 100);

            // Empties the field and drops focus once the message is queued.
            mMessageEdit.setText(null);
            mMessageEdit.clearFocus();
        }
    }

    /**
     * Each change is posted with a 100 ms delay, so the call from onCreate runs after the layout
     * exists. Because true and false use the same delay, they take effect in the order they were
     * called.
     */
    private void setRefreshing(final boolean status) {

        mSwipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(status);
            }
        }, 100);
    }
}
