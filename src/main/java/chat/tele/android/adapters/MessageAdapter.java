/*
 * Shows a chat feed in a RecyclerView. Each message gets its own row layout, chosen from its type
 * and sender: plain text and audio posts, flash posts, and four kinds of JSON-backed widget (a
 * two-answer poll, a phone-number card, a business card and a selfie board). getItemViewType picks
 * a view-type code. onCreateViewHolder inflates the matching holder, and onBindViewHolder sends
 * each row to a handler for that type. Likes, votes and bookmarks change the shared Message
 * objects in place, so a later rebind shows the new state. Likes, playback, seeking, dialing and
 * file picking are passed to listeners given to the constructor, while votes and bookmarks are
 * posted to the server from here.
 */
package chat.tele.android.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import chat.tele.android.App;
import chat.tele.android.R;
import chat.tele.android.activities.SelfieActivity;
import chat.tele.android.helpers.DateUtils;
import chat.tele.android.helpers.OnCommentAction;
import chat.tele.android.helpers.OnLikeListener;
import chat.tele.android.helpers.OnPlayBackListener;
import chat.tele.android.helpers.OnSeekBarListener;
import chat.tele.android.helpers.TimeAgoTextView;
import chat.tele.android.helpers.Utils;
import chat.tele.android.helpers.WidgetProgress;
import chat.tele.android.models.Message;
import chat.tele.android.models.User;

import com.afollestad.materialdialogs.MaterialDialog;
import com.carrapide.clibandroid.net.NetError;
import com.carrapide.clibandroid.net.NetMethod;
import com.carrapide.clibandroid.net.NetRequest;
import com.carrapide.clibandroid.net.OnNetResponse;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.rockerhieu.emojicon.EmojiconTextView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds one list of Message objects and binds it by position. Every handler looks its message up
 * again with items.get(position), so the list must not change between a notify call and the bind
 * that follows it.
 */
public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = "MessageAdapter";

    /**
     * View-type codes. getItemViewType returns them, and onCreateViewHolder and onBindViewHolder
     * switch on them, so all three must agree for each type. MESSAGE_TEXT and MESSAGE_AUDIO have
     * no case of their own in either switch, so both fall to the default branch and use
     * MessageViewHolder.
     */
    private final int
            MESSAGE_TEXT = 0,
            MESSAGE_AUDIO = 1,
            MESSAGE_FLASH = 2,
            MESSAGE_WIDGET_1 = 3,
            MESSAGE_WIDGET_2 = 4,
            MESSAGE_WIDGET_3 = 5,
            MESSAGE_WIDGET_4 = 6; // Selfie

    private final Context context;
    private final OnLikeListener listener;
    private final OnCommentAction onCommentActionListener;
    private final OnPlayBackListener playBackListener;
    private final OnSeekBarListener seekBarListener;
    /**
     * Replaced only through addItems and addItem, which also send the RecyclerView change notices
     * the adapter needs.
     */
    private List<Message> items;

    /**
     * The like listener is cast to OnCommentAction as well, so the object passed in must implement
     * both interfaces. If it does not, the cast throws ClassCastException as soon as the adapter
     * is built, before any row is shown.
     */
    public MessageAdapter(Context context, OnLikeListener listener,
                          OnPlayBackListener playBackListener, OnSeekBarListener seekBarListener) {
        this.items = new ArrayList<>();
        this.context = context;
        this.listener = listener;
        this.onCommentActionListener = (OnCommentAction) listener;
        this.playBackListener = playBackListener;
        this.seekBarListener = seekBarListener;
    }

    /**
     * Inflates a different row layout for each widget type and for flash posts, with viewGroup as
     * the parent but not attached (false) so RecyclerView can add the row itself. Any other code,
     * including text and audio, gets the shared chat_row_item layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        switch (viewType){
            case MESSAGE_FLASH :
                viewHolder = new FlashViewHolder(
                        LayoutInflater.from(viewGroup.getContext()).inflate(
                                R.layout.chat_flash_row_item, viewGroup, false));
                break;
            case MESSAGE_WIDGET_1:
                viewHolder = new Widget1Holder(
                        LayoutInflater.from(viewGroup.getContext()).inflate(
                                R.layout.chat_widget_1_row_item, viewGroup, false));
                break;
            case MESSAGE_WIDGET_2:
                viewHolder = new Widget2Holder(
                        LayoutInflater.from(viewGroup.getContext()).inflate(
                                R.layout.chat_widget_2_row_item, viewGroup, false));
                break;
            case MESSAGE_WIDGET_3:
                viewHolder = new Widget3Holder(
                        LayoutInflater.from(viewGroup.getContext()).inflate(
                                R.layout.chat_widget_3_row_item, viewGroup, false));
                break;
            case MESSAGE_WIDGET_4:
                viewHolder = new Widget4Holder(
                        LayoutInflater.from(viewGroup.getContext()).inflate(
                                R.layout.chat_widget_4_row_item, viewGroup, false));
                break;
            default :
                viewHolder = new MessageViewHolder(
                        LayoutInflater.from(viewGroup.getContext()).inflate(
                        R.layout.chat_row_item, viewGroup, false));
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The type is worked out again from the item at this position, so the cast in each case
        // matches the holder that onCreateViewHolder built for the same code.
        int type = getItemViewType(position);
        switch (type){
            case MESSAGE_FLASH :
                handleFlashViewHolder((FlashViewHolder)viewHolder, position);
                break;
            case MESSAGE_WIDGET_1:
                handleWidget1ViewHolder((Widget1Holder)viewHolder, position);
                break;
            case MESSAGE_WIDGET_2:
                handleWidget2ViewHolder((Widget2Holder)viewHolder, position);
                break;
            case MESSAGE_WIDGET_3:
                handleWidget3ViewHolder((Widget3Holder)viewHolder, position);
                break;
            case MESSAGE_WIDGET_4:
                handleWidget4ViewHolder((Widget4Holder)viewHolder, position);
                break;
            default :
                handleMessageViewHolder((MessageViewHolder) viewHolder, position);
                break;
        }
    }

    /**
     * Flash posts are either plain HTML text or a three-part title, body and picture path. The
     * image view is hidden or shown on every bind, because a recycled holder may still hold the
     * other form.
     */
    private void handleFlashViewHolder(FlashViewHolder viewHolder, int position){
        Message message = items.get(position);
        String text;
        // The pipe is escaped because split takes a regex. Java's split drops trailing empty
        // parts, so "Title|Body|" gives two parts and is shown as plain text, while
        // "Title|Body|pic.jpg" gives three.
        String[] complexMessage = message.getContent().split("\\|");
        if(complexMessage.length == 3){
            // Complex message <title>|<content>|<picture_path>
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(true)
                    .considerExifParams(true).build();
            viewHolder.image.setVisibility(View.VISIBLE);
            // The title is shown in bold and the body in italics, with a blank line between them.
            // The parts are put into the HTML as they are, so any markup inside them is rendered
            // too.
            text = "<b>"+complexMessage[0]+"</b><br><br><i>"+complexMessage[1]+"</i>";
            // An OutOfMemoryError while decoding the picture is caught and printed, so one large
            // image does not crash the list. The text is still set below.
            try {
                App.instance().getImageLoader().displayImage(complexMessage[2], viewHolder.image, options);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }else {
            // A message with one part, two parts or four or more parts is shown whole, pipes
            // included.
            viewHolder.image.setVisibility(View.GONE);
            text  = message.getContent();
        }
        viewHolder.content.setText(Html.fromHtml(text));
        // The date is turned into a relative "time ago" string when the row is bound. It is not
        // refreshed after that.
        viewHolder.date.setText(DateUtils.getTimeAgo(this.context, message.getDate()));
    }

    /**
     * Sets the filled or the empty heart. The caller passes the state to show, which may be the
     * state the message is about to have rather than the one it has now.
     */
    private void toggleLikeButton(BaseViewHolder viewHolder, boolean liked){
        if(liked){
            viewHolder.likeButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_like_on));
        }else {
            viewHolder.likeButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_like));
        }
    }

    /**
     * Base for the widget holders. Each of their layouts must have a like_count and a like_button
     * view, because setupLikeOption uses both on every widget bind.
     */
    public class BaseViewHolder extends RecyclerView.ViewHolder {
        public final TextView likeCount;
        public final ImageView likeButton;

        public BaseViewHolder(View itemView) {
            super(itemView);
            this.likeCount = (TextView) itemView.findViewById(R.id.like_count);
            this.likeButton = (ImageView) itemView.findViewById(R.id.like_button);
        }
    }

    /**
     * Fits a widget row with the like toggle. The click handler reads the message's liked flag
     * before changing it, so the icon, the count and the flag move together on each tap. The state
     * is then handed to the OnLikeListener, which is left to send it on.
     */
    @SuppressLint("SetTextI18n")
    private void setupLikeOption(final Message message, final BaseViewHolder viewHolder){
        viewHolder.likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon is switched first, to the opposite of the current flag. The flag itself
                // changes a few lines later.
                toggleLikeButton(viewHolder, !message.getLiked().equals("yes"));
                long likedCount = message.getLikeCount();
                if (message.getLiked().equals("yes")) {
                    // The count never goes below zero. Unliking a message whose count is already 0
                    // leaves it at 0 while the flag still becomes "no".
                    if(likedCount > 0) likedCount -= 1;
                    message.setLiked("no");
                } else {
                    likedCount += 1;
                    message.setLiked("yes");
                }
                message.setLikeCount(likedCount);
                viewHolder.likeCount.setText(message.getLikeCount() + " Likes");
                // Called after the message is updated, so the listener gets the new liked flag and
                // count.
                MessageAdapter.this.listener.onLike(message);
            }
        });
        // Runs on every bind, so a recycled holder shows this message's like state and count, not
        // those of the last message it held.
        toggleLikeButton(viewHolder, message.getLiked().equals("yes"));
        viewHolder.likeCount.setText(message.getLikeCount() + " Likes");
    }

    /**
     * Reads a widget message's content as a JSON object. Malformed JSON, or valid JSON that is not
     * an object (an array, say), is caught, printed and returned as null. Callers then skip the
     * widget body but still set up likes.
     */
    private JsonObject parseContent(String content){
        JsonObject jsonObject = null;
        try {
            JsonParser parser = new JsonParser();
            JsonElement element = parser.parse(content);
            jsonObject = element.getAsJsonObject();

        } catch (Exception e){
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Row for the two-answer poll widget. It holds the question, two answer buttons, optional
     * images for each answer, a text summary, a progress bar for each answer, and a check mark for
     * each answer to show the user's choice.
     */
    private class Widget1Holder extends BaseViewHolder {

        private TextView body;
        private View yesButton, noButton;
        private TextView stats;
        private ImageView image1, image2;
        private ImageView action1, action2;
        private WidgetProgress yesProgress, noProgress;

        public Widget1Holder(View itemView) {
            super(itemView);
            this.body = (TextView) itemView.findViewById(R.id.body);

            this.yesButton = itemView.findViewById(R.id.yes_button);
            this.noButton = itemView.findViewById(R.id.no_button);

            this.stats = (TextView) itemView.findViewById(R.id.stats);
            this.image1 = (ImageView) itemView.findViewById(R.id.image_1);
            this.image2 = (ImageView) itemView.findViewById(R.id.image_2);
            this.action1 = (ImageView) itemView.findViewById(R.id.action_done_1);
            this.action2 = (ImageView) itemView.findViewById(R.id.action_done_2);
            this.yesProgress = (WidgetProgress) itemView.findViewById(R.id.yes_progress);
            this.noProgress = (WidgetProgress) itemView.findViewById(R.id.no_progress);

        }
    }

    /**
     * Binds a poll. It fills the question and answers from the message's JSON, draws the current
     * vote split, and fits both answer buttons with one shared vote handler. The handler updates
     * the numbers on screen at once, writes them back into the message content so a rebind keeps
     * them, then posts the vote.
     */
    @SuppressLint("SetTextI18n")
    private void handleWidget1ViewHolder(final Widget1Holder viewHolder, int position){
        final Message message = items.get(position);
        // The JSON object parsed here is captured by the click handler below. Votes change this
        // same object and then write it back with setContent.
        final JsonObject jsonObject = parseContent(message.getContent());
        if(jsonObject != null){
            viewHolder.body.setText(jsonObject.get("body").getAsString());
            ((TextView)viewHolder.yesButton.findViewById(R.id.yes_text))
            .setText(jsonObject.get("answer_1").getAsString());
            ((TextView)viewHolder.noButton.findViewById(R.id.no_text))
            .setText(jsonObject.get("answer_2").getAsString());
            // Load images
            if(jsonObject.has("answer_image_1") && !jsonObject.get("answer_image_1").isJsonNull()) {
                // Images are shown only when answer_image_1 is present and not JSON null.
                // answer_image_2 is then read without a check of its own, so the two keys are
                // expected to come together.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(true)
                        .considerExifParams(true).build();
                viewHolder.image1.setVisibility(View.VISIBLE);
                viewHolder.image2.setVisibility(View.VISIBLE);
                App.instance().getImageLoader().displayImage(
                        jsonObject.get("answer_image_1").getAsString(), viewHolder.image1, options);
                App.instance().getImageLoader().displayImage(
                        jsonObject.get("answer_image_2").getAsString(), viewHolder.image2, options);
                App.debug("LOGGG", "REQUESTING");
            } else {
                // A recycled holder may still show another poll's images
                viewHolder.image1.setVisibility(View.GONE);
                viewHolder.image2.setVisibility(View.GONE);
            }

            // Check stats
            if(jsonObject.has("stats") && !jsonObject.get("stats").isJsonNull()){
                // The summary reads "<answer_1> : <count> | <answer_2> : <count>". For example,
                // answers Yes and No with stats {"1":3,"2":2} give "Yes : 3 | No : 2".
                String info = jsonObject.get("answer_1").getAsString() + " : " +
                        jsonObject.get("stats").getAsJsonObject().get("1").getAsString();
                info += " | "+jsonObject.get("answer_2").getAsString() + " : " +
                        jsonObject.get("stats").getAsJsonObject().get("2").getAsString();
                viewHolder.stats.setText(info);

                int selection_1 = jsonObject.get("stats").getAsJsonObject().get("1").getAsInt();
                int selection_2 = jsonObject.get("stats").getAsJsonObject().get("2").getAsInt();
                int total = selection_1 + selection_2;
                int percent_1 = 0, percent_2 = 0;
                // Integer percentages of the total, with the remainder dropped. Counts 3 and 2
                // give 60 and 40. Counts 1 and 2 give 33 and 66, which add to 99. With no votes
                // both bars stay at 0, which also avoids dividing by zero.
                if(total > 0){
                    percent_1 = (selection_1 * 100) / total;
                    percent_2 = (selection_2 * 100) / total;
                }
                viewHolder.yesProgress.drawPercentage(percent_1);
                viewHolder.noProgress.drawPercentage(percent_2);
            }
            // Hide action views
            viewHolder.action1.setVisibility(View.GONE);
            // Both check marks are cleared here. The my_response block at the end of the bind then
            // sets them.
            viewHolder.action2.setVisibility(View.GONE);
            // One listener serves both buttons. It tells them apart by view id, and any id other
            // than yes_button counts as the second answer.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Vote
                    int rep;
                    if(v.getId() == R.id.yes_button){
                        rep = 1;
                        viewHolder.action1.setVisibility(View.VISIBLE);
                        viewHolder.action2.setVisibility(View.GONE);
                    }else {
                        rep = 2;
                        viewHolder.action2.setVisibility(View.VISIBLE);
                        viewHolder.action1.setVisibility(View.GONE);
                    }
                    // The counts are read from the captured JSON at click time, not at bind time,
                    // so a second tap builds on the numbers the first tap wrote.
                    int selection_1 = jsonObject.get("stats").getAsJsonObject().get("1").getAsInt();
                    int selection_2 = jsonObject.get("stats").getAsJsonObject().get("2").getAsInt();
                    // A vote adds one to the chosen answer and takes one from the other, not going
                    // below zero. Stats 3 and 2 become 4 and 1 after a vote for the first answer,
                    // and 0 and 2 become 1 and 1. This assumes the user's earlier vote, if any,
                    // was for the other answer.
                    if(rep == 1){
                        selection_1 += 1;
                        selection_2 = selection_2 > 0 ? selection_2 - 1  : 0;
                    }else {
                        selection_2 += 1;
                        selection_1 = selection_1 > 0 ? selection_1 - 1  : 0;
                    }
                    // getAsJsonObject returns the object held inside, so addProperty already
                    // changes jsonObject. The add call then just puts the same object back under
                    // "stats".
                    JsonObject stats = jsonObject.get("stats").getAsJsonObject();
                    stats.addProperty("1", selection_1);
                    stats.addProperty("2", selection_2);
                    jsonObject.add("stats", stats);
                    // Saves the new counts into the message so that scrolling away and back shows
                    // them.
                    message.setContent(jsonObject.toString());

                    String info = jsonObject.get("answer_1").getAsString() + " : " +
                            jsonObject.get("stats").getAsJsonObject().get("1").getAsString();
                    info += " | "+jsonObject.get("answer_2").getAsString() + " : " +
                            jsonObject.get("stats").getAsJsonObject().get("2").getAsString();
                    viewHolder.stats.setText(info);

                    // Same percentage rule as at bind time, applied to the new counts. For
                    // example, 4 and 1 give 80 and 20.
                    int total = selection_1 + selection_2;
                    int percent_1 = 0, percent_2 = 0;
                    if(total > 0){
                        percent_1 = (selection_1 * 100) / total;
                        percent_2 = (selection_2 * 100) / total;
                    }
                    viewHolder.yesProgress.drawPercentage(percent_1);
                    viewHolder.noProgress.drawPercentage(percent_2);

                    // The widget action address is passed through App.getUrl before use.
                    String URL ="https://video.chat-server.example/api/account/action/widget";
                    URL = App.getUrl(App.getUrl(URL));
                    NetRequest netRequest = new NetRequest(context);
                    netRequest.setRequestMethod(NetMethod.POST);
                    // Sends the message id as widget_id, the action name "vote", the answer (1 or
                    // 2) and the API token as POST parameters.
                    netRequest.addParameter("widget_id", message.getId());
                    netRequest.addParameter("widget_action", "vote");
                    netRequest.addParameter("widget_answer", rep);
                    netRequest.addParameter("api_token", App.instance().getApiToken());
                    // On a reply whose status is "ok", the answer number the server returns is
                    // saved as my_response in the message content. This keeps the check mark on
                    // later binds. Any other status, or a failed request, only shows a toast, and
                    // the counts already changed on screen stay as they are.
                    netRequest.setOnNetResponseListener(new OnNetResponse() {
                        @Override
                        public void onResponseCompleted(JsonObject result, Object tag) {
                            App.debug("MessageAdapter", "Serveru response "+result.toString());
                            // {"status":"ok","answer":{"response":1}}
                            if(result.get("status").getAsString().equals("ok")){
                                Toast.makeText(context, R.string.vote_account, Toast.LENGTH_SHORT).show();
                                jsonObject.addProperty("my_response", result.get("answer").getAsJsonObject().get("response").getAsInt());
                                message.setContent(jsonObject.toString());
                            }else {
                                Toast.makeText(context, R.string.vote_error, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onResponseFailed(NetError error, String response, Object tag) {
                            Toast.makeText(context, R.string.vote_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                    // The request is started only after the response listener is set, so the reply
                    // reaches the handler above.
                    netRequest.load(URL);
                }
            };
            // Both buttons get the listener again on every bind, replacing whatever a recycled
            // holder had, so taps always change the message bound now.
            viewHolder.yesButton.setOnClickListener(onClickListener);
            viewHolder.noButton.setOnClickListener(onClickListener);

            // 1 marks the first answer and 2 the second. Any other value, or none, shows neither
            // check mark.
            if(jsonObject.has("my_response") && !jsonObject.get("my_response").isJsonNull() &&
                    jsonObject.get("my_response").getAsInt() == 1){
                // A 1 in my_response shows only the first check mark.
                viewHolder.action1.setVisibility(View.VISIBLE);
                viewHolder.action2.setVisibility(View.GONE);
            }else if(jsonObject.has("my_response") && !jsonObject.get("my_response").isJsonNull() &&
                    jsonObject.get("my_response").getAsInt() == 2){
                viewHolder.action2.setVisibility(View.VISIBLE);
                viewHolder.action1.setVisibility(View.GONE);
            }else {
                viewHolder.action2.setVisibility(View.GONE);
                viewHolder.action1.setVisibility(View.GONE);
            }
        }

        setupLikeOption(message, viewHolder);
    }

    /**
     * Row for a widget whose body is shown as text and passed to the dialer when the call button
     * is tapped. It also has a bookmark toggle.
     */
    private class Widget2Holder extends BaseViewHolder {

        private TextView body;
        private View callButton;
        private View bookmarkButton;

        public Widget2Holder(View itemView) {
            super(itemView);
            this.body = (TextView) itemView.findViewById(R.id.body);
            this.callButton = itemView.findViewById(R.id.call_button);
            this.bookmarkButton = itemView.findViewById(R.id.favoris_button);

        }
    }

    /**
     * Binds the call widget. The bookmark state is read from the message's JSON into the Message
     * object on each bind. The JSON holds it as 1 or 0, and any other value, or no key at all,
     * counts as not bookmarked.
     */
    @SuppressLint("SetTextI18n")
    private void handleWidget2ViewHolder(final Widget2Holder viewHolder, final int position){
        final Message message = items.get(position);
        // The parsed object is captured by both click handlers, so a bookmark change and the dial
        // action both work on this copy.
        final JsonObject jsonObject = parseContent(message.getContent());
        if(jsonObject != null) {
            App.debug("MessageAdapter", "Widget II >> "+message.getContent());
            viewHolder.body.setText(jsonObject.get("body").getAsString());
            // The dialer gets the body string exactly as it appears in the JSON, so the body is
            // expected to be a phone number.
            viewHolder.callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageAdapter.this.onCommentActionListener.onDialPhoneNumber(
                            jsonObject.get("body").getAsString());
                }
            });

            // The icon is found inside the bookmark button, because it is the bookmark button's
            // child view.
            final ImageView imageView = (ImageView) viewHolder.bookmarkButton.findViewById(R.id.bookmarked);

            // Favorite ?
            if (jsonObject.has("bookmarked") && !jsonObject.get("bookmarked").isJsonNull() &&
                    jsonObject.get("bookmarked").getAsInt() == 1) {
                // Message.isBookmarked is set here, so the click handler starts from the state the
                // content holds, not from a stale flag left by another message.
                message.setBookmarked(true);
                imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_favoris_on));
            }else {
                message.setBookmarked(false);
                imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_favoris));
            }

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The icon and the message flag flip at once, before the request is sent, and
                    // the content keeps the new state for a rebind. A failed request only shows a
                    // toast and does not revert them.
                    if (message.isBookmarked()) {
                        imageView.setImageDrawable(ContextCompat.getDrawable(context,
                                R.drawable.ic_favoris));
                        message.setBookmarked(false);
                    } else {
                        imageView.setImageDrawable(ContextCompat.getDrawable(context,
                                R.drawable.ic_favoris_on));
                        message.setBookmarked(true);
                    }
                    // The new state is written back into the content as 1 or 0. The next bind's
                    // "bookmarked" check then shows the same icon.
                    jsonObject.addProperty("bookmarked", message.isBookmarked() ? 1 : 0);
                    message.setContent(jsonObject.toString());
                    // Same widget action address as the poll vote, with the action "bookmark"
                    // instead.
                    String URL = "https://video.chat-server.example/api/account/action/widget";
                    URL = App.getUrl(App.getUrl(URL));
                    NetRequest netRequest = new NetRequest(context);
                    netRequest.setRequestMethod(NetMethod.POST);
                    netRequest.addParameter("widget_id", message.getId());
                    netRequest.addParameter("widget_action", "bookmark");
                    netRequest.addParameter("api_token", App.instance().getApiToken());
                    // One action serves both add and remove: the "remove" parameter, set to 1, is
                    // sent only when the tap has just cleared the bookmark.
                    if (!message.isBookmarked()) {
                        netRequest.addParameter("remove", 1);
                    }
                    netRequest.setOnNetResponseListener(new OnNetResponse() {
                        @Override
                        public void onResponseCompleted(JsonObject result, Object tag) {
                            App.debug("MessageAdapter", "Server response " + result.toString());
                        }

                        @Override
                        public void onResponseFailed(NetError error, String response, Object tag) {
                            Toast.makeText(context, R.string.bookmark_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                    netRequest.load(URL);
                }
            };

            // Set on every bind, so a recycled holder's toggle is bound to the current message and
            // JSON.
            viewHolder.bookmarkButton.setOnClickListener(onClickListener);
        }
        // Runs even when the content did not parse, so the like controls work on every widget row.
        setupLikeOption(message, viewHolder);
    }

    /**
     * Row for a selfie widget. It has a prompt, a button to pick a file, and a horizontal holder
     * for up to three selfie thumbnails.
     */
    private class Widget4Holder extends BaseViewHolder {

        private TextView body;
        private Button pickButton;
        private LinearLayout selfiesHolder;
        public TextView name;
        public TimeAgoTextView date;
        public ImageView photo;
        public TextView status;

        public Widget4Holder(View itemView) {
            super(itemView);
            this.name = (TextView) itemView.findViewById(R.id.name);
            this.date = (TimeAgoTextView) itemView.findViewById(R.id.date);
            this.photo = (ImageView) itemView.findViewById(R.id.photo);
            this.status = (TextView) itemView.findViewById(R.id.status);
            this.body = (TextView) itemView.findViewById(R.id.body);
            this.pickButton = (Button) itemView.findViewById(R.id.pick_button);
            this.selfiesHolder = (LinearLayout) itemView.findViewById(R.id.selfies_holder);
        }
    }

    /**
     * Binds the selfie widget. It always lays out three thumbnail slots and fills one from each of
     * the first three responses that exist. Extra responses are not shown, and empty slots keep
     * the default photo.
     */
    @SuppressLint("SetTextI18n")
    private void handleWidget4ViewHolder(final Widget4Holder viewHolder, final int position){
        final Message message = items.get(position);
        // While an image loads, and also when it fails or its address is empty, the default photo
        // is shown. The one-second delay before loading holds back image requests while the list
        // scrolls quickly.
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true)
                .resetViewBeforeLoading(true).delayBeforeLoading(1000)
                .showImageForEmptyUri(R.drawable.default_photo)
                .showImageOnFail(R.drawable.default_photo)
                .showImageOnLoading(R.drawable.default_photo)
                .cacheInMemory(true).considerExifParams(true).build();
        // The thumbnails are added by code, so a recycled holder would keep adding to the last
        // row's images if they were not removed first.
        viewHolder.selfiesHolder.removeAllViews();
        final JsonObject jsonObject = parseContent(message.getContent());
        JsonArray responses = null;
        if(jsonObject != null) {
            viewHolder.body.setText(jsonObject.get("body").getAsString());
            // A parsed object must have a "responses" array. Without a parse, responses stays
            // null, and all three slots show only the placeholder.
            responses = jsonObject.get("responses").getAsJsonArray();
        }

        // Three slots, each with the same weight of 30, so they share the row width equally
        // whatever the total.
        for(int i = 0 ; i < 3; i++){
            // Insert place holders
            ImageView imageView = new ImageView(context);
            imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.default_photo));
            imageView.setAdjustViewBounds(true);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 30);
            imageView.setLayoutParams(params);
            viewHolder.selfiesHolder.addView(imageView);
            // Load images
            if(responses != null && i < responses.size()){
                // Each response object must have an "image" string. The URL is held in a final
                // local, so each thumbnail's click opens its own image.
                final String imageUrl = responses.get(i).getAsJsonObject().get("image").getAsString();
                App.instance().getImageLoader().displayImage(imageUrl, imageView, options);
                // A tap opens SelfieActivity with that single image URL. Slots without a response
                // have no click handler.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, SelfieActivity.class);
                        intent.putExtra("extra_selfie_images", imageUrl);
                        context.startActivity(intent);
                    }
                });
            }
        }

        // Looks the message up by the position captured at bind time, not by the message captured
        // above. It relies on the list keeping that index until the row is bound again.
        viewHolder.pickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageAdapter.this.onCommentActionListener.onPickFile(items.get(position));
            }
        });

        // setupLikeOption already sets this count text, so the next line writes the same value
        // again.
        setupLikeOption(message, viewHolder);
        viewHolder.likeCount.setText(message.getLikeCount() + " Likes");
    }

    /**
     * Row for a business card widget. It holds a name, an image, and buttons to call, bookmark and
     * show more info.
     */
    private class Widget3Holder extends BaseViewHolder {

        private TextView businessName;
        private View callButton;
        private View bookmarkButton;
        private View infoButton;
        private ImageView imageView;

        public Widget3Holder(View itemView) {
            super(itemView);
            this.businessName = (TextView) itemView.findViewById(R.id.bussiness_name);
            this.callButton = itemView.findViewById(R.id.call_button);
            this.bookmarkButton = itemView.findViewById(R.id.favoris_button);
            this.infoButton = itemView.findViewById(R.id.info_button);
            this.imageView = (ImageView) itemView.findViewById(R.id.image);
        }
    }

    /**
     * Binds the business card. It needs the keys name, attachment_url, phone, info and address.
     * name is read at bind time, and the others are read when their view is tapped or, for
     * attachment_url, when the image loads. The bookmark state follows the same rules as the call
     * widget.
     */
    @SuppressLint("SetTextI18n")
    private void handleWidget3ViewHolder(final Widget3Holder viewHolder, final int position){
        final Message message = items.get(position);
        final JsonObject jsonObject = parseContent(message.getContent());
        if(jsonObject != null) {
            viewHolder.businessName.setText(jsonObject.get("name").getAsString());
            DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true)
                    .resetViewBeforeLoading(true).delayBeforeLoading(1000)
                    .showImageForEmptyUri(R.drawable.default_photo)
                    .showImageOnFail(R.drawable.default_photo)
                    .showImageOnLoading(R.drawable.default_photo)
                    .cacheInMemory(true).considerExifParams(true).build();
            // Any exception while starting the image load is caught and printed, including the one
            // thrown when attachment_url is missing. The rest of the card still binds.
            try {
                App.instance().getImageLoader().displayImage(
                        jsonObject.get("attachment_url").getAsString(), viewHolder.imageView, options);
            }catch (Exception e){
                e.printStackTrace();
            }

            // As in the call widget, the bookmark icon is a child of the bookmark button.
            final ImageView imageView = (ImageView) viewHolder.bookmarkButton.findViewById(R.id.bookmarked);

            // Favorite ?
            if (jsonObject.has("bookmarked") && !jsonObject.get("bookmarked").isJsonNull() &&
                    jsonObject.get("bookmarked").getAsInt() == 1) {
                // The stored state is copied into the Message on each bind, so the toggle below
                // starts from the content's value.
                message.setBookmarked(true);
                imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_favoris_on));
            }else {
                message.setBookmarked(false);
                imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_favoris));
            }

            // Opens the full image in SelfieActivity. attachment_url is read again at tap time
            // from the captured JSON.
            viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, SelfieActivity.class);
                    intent.putExtra("extra_selfie_images", jsonObject.get("attachment_url").getAsString());
                    context.startActivity(intent);
                }
            });

            // Dials the JSON "phone" value through the comment-action listener. The name field is
            // not used for this.
            viewHolder.callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCommentActionListener.onDialPhoneNumber(jsonObject.get("phone").getAsString());
                }
            });

            // Works the same way as the call widget's bookmark toggle. The icon and flag flip
            // first, the content is saved, the request is posted, and a failure only shows a toast
            // without putting the state back.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (message.isBookmarked()) {
                        imageView.setImageDrawable(ContextCompat.getDrawable(context,
                                R.drawable.ic_favoris));
                        message.setBookmarked(false);
                    } else {
                        imageView.setImageDrawable(ContextCompat.getDrawable(context,
                                R.drawable.ic_favoris_on));
                        message.setBookmarked(true);
                    }
                    // Saved as 1 or 0, the same values the bind-time check reads.
                    jsonObject.addProperty("bookmarked", message.isBookmarked() ? 1 : 0);
                    message.setContent(jsonObject.toString());
                    String URL = "https://video.chat-server.example/api/account/action/widget";
                    URL = App.getUrl(App.getUrl(URL));
                    NetRequest netRequest = new NetRequest(context);
                    netRequest.setRequestMethod(NetMethod.POST);
                    netRequest.addParameter("widget_id", message.getId());
                    netRequest.addParameter("widget_action", "bookmark");
                    netRequest.addParameter("api_token", App.instance().getApiToken());
                    // Sent only when a bookmark is being removed.
                    if (!message.isBookmarked()) {
                        netRequest.addParameter("remove", 1);
                    }
                    netRequest.setOnNetResponseListener(new OnNetResponse() {
                        @Override
                        public void onResponseCompleted(JsonObject result, Object tag) {
                            App.debug("MessageAdapter", "Server response " + result.toString());
                        }

                        @Override
                        public void onResponseFailed(NetError error, String response, Object tag) {
                            Toast.makeText(context, R.string.bookmark_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                    netRequest.load(URL);
                }
            };
            viewHolder.bookmarkButton.setOnClickListener(onClickListener);

            // Shows the business info and address in a dialog, on two lines. A JSON-null value
            // shows as an empty line. The title is the business name followed by " | Infos".
            viewHolder.infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each part is checked for JSON null before getAsString, which would otherwise
                    // throw. If a key is missing entirely, get returns null and isJsonNull is
                    // never reached.
                    String content = "";
                    content +=  (jsonObject.get("info").isJsonNull() ? "" : jsonObject.get("info").getAsString());
                    content += "\n";
                    content +=  (jsonObject.get("address").isJsonNull() ? "" : jsonObject.get("address").getAsString());
                    new MaterialDialog.Builder(context)
                        .title(jsonObject.get("name").getAsString()+" | Infos")
                        .content(content)
                        .positiveText(R.string.ok)
                        .show();
                }
            });
        }
        // Runs whether or not the content parsed.
        setupLikeOption(message, viewHolder);
    }

    /**
     * Holder for flash posts. Unlike the widget holders, it has no like controls.
     */
    private class FlashViewHolder extends RecyclerView.ViewHolder {
        public TextView content;
        public TextView date;
        public ImageView image;

        public FlashViewHolder(View view) {
            super(view);
            this.content = (TextView) view.findViewById(R.id.flash_title);
            this.date = (TextView) view.findViewById(R.id.flash_date);
            this.image = (ImageView) view.findViewById(R.id.flash_image);
        }
    }

    /**
     * Holder for text and audio rows. Both share one layout, and the bind switches between the
     * text view and the play, seek and time views.
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TimeAgoTextView date;
        public EmojiconTextView content;
        public TextView likeCount;
        public ImageView likeButton;
        public ImageView photo;
        public TextView currentTime;
        public TextView status;
        public ImageView loading;
        public ImageView playButton;
        public SeekBar seekBar;

        public MessageViewHolder(View itemView) {
            super(itemView);
            this.name = (TextView) itemView.findViewById(R.id.name);
            this.date = (TimeAgoTextView) itemView.findViewById(R.id.date);
            this.content = (EmojiconTextView) itemView.findViewById(R.id.content);
            this.likeCount = (TextView) itemView.findViewById(R.id.like_count);
            this.likeButton = (ImageView) itemView.findViewById(R.id.like_button);
            this.photo = (ImageView) itemView.findViewById(R.id.photo);
            this.currentTime = (TextView) itemView.findViewById(R.id.current_time);
            this.status = (TextView) itemView.findViewById(R.id.status);
            this.loading = (ImageView) itemView.findViewById(R.id.loading);
            this.playButton = (ImageView) itemView.findViewById(R.id.ic_play_button);
            this.seekBar = (SeekBar) itemView.findViewById(R.id.seekbar);
        }
    }

    /**
     * Binds a text or audio message. It sets the decoded text, the date, the sender's name, a
     * delivery status for the user's own messages, the like toggle, the seek bar hooks and the
     * avatar. Every visibility is set in both branches, so a recycled holder never keeps the other
     * type's controls.
     */
    @SuppressLint("SetTextI18n")
    private void handleMessageViewHolder(MessageViewHolder viewHolder, final int position){
        final Message message = items.get(position);
        User user = message.getUser();

        // A count of 0 shows as "0 Likes". The same text is set again after the like handler is
        // attached.
        String count = message.getLikeCount() + " Likes";
        viewHolder.likeCount.setText(count);
        try{
            // The content is stored URL-encoded. It is decoded as UTF-8 and then rendered as HTML,
            // so "%3Cb%3Ehi%3C%2Fb%3E" shows "hi" in bold. A failed decode, for example a lone
            // "%", is printed, and this text is not set.
            viewHolder.content.setText(Html.fromHtml(URLDecoder.decode(message.getContent(), "utf-8")));
        }catch (Exception e){
            e.printStackTrace();
        }

        // The string "false" counts as no date, the same as null or empty, and shows "N/A". Any
        // other value is passed to DateUtils.formatDate.
        if(message.getDate() == null || message.getDate().isEmpty() || message.getDate().equals("false")) {
            viewHolder.date.setText("N/A");
        }else {
            viewHolder.date.setDate(DateUtils.formatDate(message.getDate()));
        }
        // getUser is expected to return a sender. Its name is shown with each word's first letter
        // made upper case by Utils.ucWords.
        viewHolder.name.setText(Utils.ucWords(user.getName()));
        viewHolder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageAdapter.this.playBackListener.onPlayPause(message);
            }
        });
        // The status label is shown only when the message's user id matches the signed-in id from
        // App. Other people's messages hide it.
        if(message.getUserId() == App.instance().getId()){
            viewHolder.status.setVisibility(View.VISIBLE);
            String status;
            // Each of the three known status codes maps to a short label, and any other code shows
            // "unknown".
            if(message.getStatus().equals("status_fail")){
                status = "erreur";
            }else if(message.getStatus().equals("status_sending")) {
                status = "envoie";
            }else if(message.getStatus().equals("status_sent")) {
                status = "envoyé";
            }else {
                status = "unknown";
            }
            viewHolder.status.setText(status);
        }else {
            viewHolder.status.setVisibility(View.GONE);
        }
        // The type "audio" hides the text and shows the player controls. Any other type does the
        // reverse.
        if(message.getType().equals("audio")){
            viewHolder.content.setVisibility(View.GONE);
            viewHolder.playButton.setVisibility(View.VISIBLE);
            viewHolder.seekBar.setVisibility(View.VISIBLE);
            viewHolder.currentTime.setVisibility(View.VISIBLE);
        }else {
            viewHolder.content.setVisibility(View.VISIBLE);
            viewHolder.playButton.setVisibility(View.GONE);
            viewHolder.seekBar.setVisibility(View.GONE);
            viewHolder.currentTime.setVisibility(View.GONE);
        }

        // Final locals so the click handler below can use these views.
        final TextView likeCount = viewHolder.likeCount;
        final ImageView likeButton = viewHolder.likeButton;

        // The same like toggle as setupLikeOption, written out for this holder because it does not
        // extend BaseViewHolder. The count drops by one on unlike but never below 0, and the
        // listener gets the message after it is updated.
        viewHolder.likeButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View v) {
                long likedCount;
                // The flag is checked before it is changed, so the icon and the count move in the
                // same direction on each tap.
                if(message.getLiked().equals("yes")) {
                    likeButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_like));
                    likedCount = message.getLikeCount();
                    if(likedCount > 0) likedCount -= 1;
                    likeCount.setText(likedCount + " Likes");
                    message.setLiked("no");
                }else {
                    likeButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_like_on));
                    likedCount = message.getLikeCount();
                    likedCount += 1;
                    likeCount.setText(likedCount + " Likes");
                    message.setLiked("yes");
                }
                message.setLikeCount(likedCount);
                MessageAdapter.this.listener.onLike(message);
            }
        });
        // Bind-time icon from the stored flag. Only the exact string "yes" counts as liked.
        if(message.getLiked().equals("yes"))
            likeButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_like_on));
        else
            likeButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_like));
        likeCount.setText(message.getLikeCount() + " Likes");

        // All three seek callbacks go to the seek listener together with the bound message, so the
        // listener can tell which recording is meant.
        viewHolder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                MessageAdapter.this.seekBarListener.onSeekProgress(message, seekBar, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                MessageAdapter.this.seekBarListener.onSeekStart(message, seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                MessageAdapter.this.seekBarListener.onSeekStop(message, seekBar);
            }
        });
        // Default state
        viewHolder.seekBar.setProgress(0);
        // Every bind puts the bar back at 0 and disables it, so a recycled row never shows another
        // recording's progress. Nothing in this adapter enables it again.
        viewHolder.seekBar.setEnabled(false);

        // As with the date, "false", null or empty means there is no photo, and the default
        // drawable is set straight away.
        if(user.getPhoto() == null || user.getPhoto().isEmpty() || user.getPhoto().equals("false"))
            viewHolder.photo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.default_photo));
        else {
            // The default photo also covers loading, failure and empty addresses. An
            // OutOfMemoryError while loading is caught and printed so the list does not crash.
            DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true)
                    .resetViewBeforeLoading(true).delayBeforeLoading(1000)
                    .showImageForEmptyUri(R.drawable.default_photo)
                    .showImageOnFail(R.drawable.default_photo)
                    .showImageOnLoading(R.drawable.default_photo)
                    .cacheInMemory(true).considerExifParams(true).build();
            try{
                App.instance().getImageLoader().displayImage(user.getPhoto(), viewHolder.photo, options);
            }catch (OutOfMemoryError e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Works out the view-type code from the message type string. "text", and any type not listed,
     * becomes a flash post when the sender's user id is 1, and a normal message otherwise. A text
     * message from user 1 therefore uses the flash layout, and one from user 7 uses the normal
     * row.
     */
    @Override
    public int getItemViewType(int position) {
        switch (items.get(position).getType()){
            case "text" :
                return items.get(position).getUserId() == 1 ? MESSAGE_FLASH : MESSAGE_TEXT;
            case "audio":
                // Has no case of its own in onCreateViewHolder or onBindViewHolder, so audio falls
                // to their default branches and uses MessageViewHolder.
                return MESSAGE_AUDIO;
            case "widget-1":
                return MESSAGE_WIDGET_1;
            case "widget-2":
                return MESSAGE_WIDGET_2;
            case "widget-3":
                return MESSAGE_WIDGET_3;
            case "widget-4":
                return MESSAGE_WIDGET_4;
            default:
                return items.get(position).getUserId() == 1 ? MESSAGE_FLASH : MESSAGE_TEXT;
        }
    }

    /**
     * Replaces the whole list rather than adding to it, and redraws every row. An empty list
     * clears the feed.
     */
    public void addItems(ArrayList<Message> data) {
        items.clear();
        items.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Adds to the end and tells the view to insert at the old size. With 5 items the new message
     * goes in at index 5, so only that row is animated in, not a full refresh.
     */
    public void addItem(Message message){
        int end = getItemCount();
        items.add(message);
        notifyItemInserted(end);
    }

    /**
     * The id is the position itself, so it changes whenever items move.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
