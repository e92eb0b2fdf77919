/*
 * Shows one channel's comment thread and lets the user send text or recorded audio and play audio
 * messages in place. Comments are fetched with NetRequest, parsed off the main thread by
 * InstallTask, merged into messageList, sorted and handed whole to MessageAdapter. Outgoing
 * messages are added locally with status_sending and passed to SendMessageService. Its local SEND
 * and LIKE broadcasts then replace the local entries. Playback uses one MediaPlayer for the
 * message held in mMessage. A handler polls it every 100 ms and updates that message's row, found
 * through getViewHolder.
 */
package chat.tele.android.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import chat.tele.android.App;
import chat.tele.android.R;
import chat.tele.android.activities.MainActivity;
import chat.tele.android.adapters.MessageAdapter;
import chat.tele.android.helpers.DateUtils;
import chat.tele.android.helpers.OnCommentAction;
import chat.tele.android.helpers.OnLikeListener;
import chat.tele.android.helpers.OnPlayBackListener;
import chat.tele.android.helpers.OnSeekBarListener;
import chat.tele.android.helpers.RecordSendButton;
import chat.tele.android.helpers.Utils;
import chat.tele.android.helpers.ViewProxy;
import chat.tele.android.models.Channel;
import chat.tele.android.models.Message;
import chat.tele.android.models.User;
import chat.tele.android.services.SendMessageService;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.carrapide.clibandroid.net.FileError;
import com.carrapide.clibandroid.net.FileRequest;
import com.carrapide.clibandroid.net.NetError;
import com.carrapide.clibandroid.net.NetRequest;
import com.carrapide.clibandroid.net.OnFileResponse;
import com.carrapide.clibandroid.net.OnNetResponse;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ipaulpro.afilechooser.utils.FileUtils;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the listener for the adapter's like, playback, seek and comment actions, for MediaPlayer
 * and MediaRecorder events, for network responses, for pull-to-refresh, for text edits and for
 * touches on the record/send button.
 */
public class CurrentFragment extends Fragment implements OnLikeListener, OnPlayBackListener, OnSeekBarListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        MediaRecorder.OnErrorListener, OnNetResponse, OnCommentAction,
        SwipyRefreshLayout.OnRefreshListener, TextWatcher, View.OnTouchListener {
    private static final String LOG_TAG = "CurrentFragment";
    /**
     * Argument key for the channel whose comments are shown.
     */
    private static final String EXTRA_CHANNEL = "ex_channel";
    /**
     * Used both as the argument key for the pending message and as the extra name read from the
     * service's broadcasts.
     */
    public static final String EXTRA_MESSAGE = "extra_message";
    /**
     * Request code that onActivityResult matches to recognise a file-chooser result.
     */
    private static final int REQUEST_CHOOSER = 10;
    private View mRootView;
    private LinearLayout mMainView;
    private RelativeLayout mPanel;
    private RecyclerView mRecyclerView;
    private MessageAdapter mAdapter;
    private SwipyRefreshLayout mSwipeRefreshLayout;
    private RelativeLayout mEmoContainer;
    private ImageView mEmoButton;
    private EditText mEditText;
    private Channel mChannel;
    /**
     * Message passed in at creation. When a loaded comment has the same id, its liked flag and
     * like count are copied onto that comment, and this field is then cleared.
     */
    private Message mPendingMessage;
    /**
     * Set by onPickFile. Its id is sent as comment_id when the chosen file is uploaded, so it must
     * be set before onActivityResult runs.
     */
    private Message mUploadMessage;

    private RecordSendButton mRecordSendButton;

    /**
     * Null until the first playback. onPlayPause treats null like any state other than PLAYING and
     * starts playback.
     */
    private PlayBackState mPlayBackState;

    private MediaRecorder mRecorder;
    private boolean mIsRecording;
    private String mAudioPath;
    /**
     * Milliseconds since startTime, refreshed by each RecordTimeTask tick.
     */
    private long timeInMilliseconds = 0L;
    private long timeSwapBuff = 0L;
    /**
     * timeSwapBuff plus timeInMilliseconds. This is the value formatted for the record timer.
     */
    private long updatedTime = 0L;
    private long lastsec;
    private View recordPanel;
    private TextView recordTimeText;
    private View slideText;
    private Timer timer;
    private MediaPlayer mPlayer;
    /**
     * Message whose audio is loaded in mPlayer. getViewHolder uses it to find the row to update,
     * and resetPlayBack clears it.
     */
    private Message mMessage;


    /**
     * Decides what a touch on the record/send button does. afterTextChanged switches it to TEXT
     * when the field has text and back to AUDIO when the field is empty.
     */
    private SendStatus mStatus = SendStatus.AUDIO;
    /**
     * Date given to the latest loadData call. InstallTask reads it when it finishes to choose
     * between appending and replacing, so a newer load started before an older one finishes
     * changes how the older result is merged.
     */
    private String mAfterDate;
    /**
     * Local copy of the thread, kept sorted by Message's natural order after every change. The
     * adapter is always given the whole list.
     */
    private ArrayList<Message> messageList = new ArrayList<>();
    /**
     * -1 means no drag reference point has been taken yet for the slide-to-cancel gesture.
     */
    private float startedDraggingX = -1;
    /**
     * Leftward distance over which the slide-to-cancel label fades out completely. It is
     * recomputed when a drag starts and never exceeds dp(80).
     */
    private float distCanMove = dp(80);
    /**
     * Uptime in milliseconds at which the current recording started.
     */
    private long startTime = 0L;
    /**
     * Created when the fragment is constructed and bound to that thread's looper. It runs
     * mPlayBackRunnable.
     */
    private Handler mPlayBackHandler = new Handler();
    /**
     * True while the user drags a seek bar, so the progress poll does not overwrite the thumb.
     */
    private boolean isSeeking;
    private boolean firstRun = true;
    /**
     * Root view height, captured once on the first global layout.
     */
    private int mHeight = 0;
    /**
     * True while the bottom panel is expanded to 318 dp, and false when it is collapsed to 48 dp.
     */
    private boolean mVisible;

    private MaterialDialog uploadDialog;
    private boolean emoShowing;
    /**
     * Set when the edit text is touched and cleared by hideKeyboard. The emoji button uses it to
     * choose between hiding the keyboard and collapsing the panel.
     */
    private boolean keyboardShown;

    /**
     * Both values travel as Serializable arguments and are read back in onCreate, so they survive
     * the fragment being recreated.
     */
    public static Fragment newInstance(Channel channel, Message message) {
        CurrentFragment fragment = new CurrentFragment();
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_CHANNEL, channel);
        args.putSerializable(EXTRA_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Rounds the value up to a whole number with a factor of 1.0 and no screen density, so dp(30)
     * gives 30 and dp(80) gives 80.
     */
    public static int dp(float value) {
        return (int)Math.ceil(1.0F * value);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments exist when the fragment was built through newInstance. The channel read here
        // is needed by every load and send.
        Bundle args = getArguments();
        if(args != null) {
            mChannel = (Channel) args.getSerializable(EXTRA_CHANNEL);
            mPendingMessage = (Message) args.getSerializable(EXTRA_MESSAGE);
            App.debug(LOG_TAG, "MEssage " + messageList.size());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Converts density-independent pixels to pixels with the display density, rounding to the
     * nearest integer. At density 2.0, 318 gives 636.5, which truncates to 636. At density 1.5, 48
     * gives exactly 72.
     */
    private int dpToPixel(float dp) {
        Resources resources = getContext().getResources();
        float scale = resources.getDisplayMetrics().density;

        return (int)(dp * scale +0.5f);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_current, container, false);
        mRootView = view.findViewById(R.id.root_view);
        mMainView = (LinearLayout) view.findViewById(R.id.main_parent_view);
        mPanel = (RelativeLayout)view.findViewById(R.id.pannel);
        mSwipeRefreshLayout = (SwipyRefreshLayout) view.findViewById(R.id.swipyrefreshlayout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new MessageAdapter(getActivity(), this, this, this);
        // Stable ids rely on Message ids being unique. Locally created messages take the current
        // time in milliseconds as their id.
        mAdapter.setHasStableIds(true);
        mRecyclerView.setAdapter(mAdapter);
        mEmoContainer = (RelativeLayout) view.findViewById(R.id.emo_container);
        mEmoButton = (ImageView) view.findViewById(R.id.open_emo_button);
        mEmoButton.setOnClickListener(new View.OnClickListener() {
            // While expanded, the first tap hides the keyboard if it is shown and a later tap
            // collapses the panel. While collapsed, a tap expands it.
            @Override
            public void onClick(View v) {
                if(mVisible) {
                    if(keyboardShown) {
                        hideKeyboard(mEditText);
                    } else {
                        hideEmo();
                    }
                } else {
                    // The cast requires mPanel's parent to be a FrameLayout. The panel is pinned
                    // to the bottom with a 318 dp height.
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mPanel.getLayoutParams();
                    layoutParams.height = dpToPixel(318);
                    layoutParams.gravity = Gravity.BOTTOM;
                    mVisible = true;
                    mPanel.setLayoutParams(layoutParams);
                }
            }
        });
        mEditText = (EditText) view.findViewById(R.id.edit_text);

        mRecordSendButton = (RecordSendButton) view.findViewById(R.id.record_send_button);
        mEditText.addTextChangedListener(this);
        // Expands the panel through the emoji button's click path before the keyboard opens.
        // Returning false lets the EditText still handle the touch for focus and the cursor.
        mEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(!mVisible) {
                    mEmoButton.performClick();
                }
                keyboardShown = true;
                return false;
            }
        });

        recordPanel = view.findViewById(R.id.record_panel);
        recordTimeText = (TextView) view.findViewById(R.id.recording_time_text);
        slideText = view.findViewById(R.id.slideText);
        TextView textView = (TextView) view.findViewById(R.id.slideToCancelTextView);
        textView.setText("Glisser pour annuler");
        // The fragment's own onTouch drives both sending text and press-and-hold recording.
        mRecordSendButton.setOnTouchListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The height is only known after a layout pass, so it is read in a one-shot global layout
        // listener.
        final ViewTreeObserver observer = mRootView.getViewTreeObserver();
        if(observer != null && observer.isAlive()) {
            observer.addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself after its first call, so mHeight is sampled only
                    // once even if the root later resizes.
                    if(mHeight == 0) {
                        mHeight = mRootView.getHeight();
                        App.debug(LOG_TAG, "RootView height "+ mHeight);
                    }
                    // removeOnGlobalLayoutListener exists from API 16. Older releases only have
                    // the removeGlobalOnLayoutListener name.
                    // The observer taken before the view was attached (as after a recreation) is
                    // merged into the window's and dead by now, so the current one is asked.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        mRootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }
        // Runs before any layout pass, so this logs the initial field value rather than the
        // measured height.
        App.debug(LOG_TAG, "Height of the current fragment " + mHeight);
        // A null date requests the full thread, which InstallTask then uses to replace
        // messageList.
        loadData(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both actions are the ones the broadcast receiver below branches on.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.chat.tele.xippi.services.action.SEND");
        intentFilter.addAction("com.chat.tele.xippi.services.action.LIKE");
        App.debug(LOG_TAG, "Registering broadcast receiver");
        // Kept until onDestroy, so a start after a stop must not register it a second time
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, intentFilter);
    }

    /**
     * Releases the player and the recorder without sending, then stops listening, because the
     * receiver stays registered across stop and start.
     */
    @Override
    public void onDestroy() {
        App.debug(LOG_TAG, "UnRegistering broadcast receiver");
        stopPlaying();
        stopRecord(false);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * The window token is only asked for while the view has focus. The flag is cleared in either
     * case.
     */
    public void hideKeyboard(View v) {
        if (v.hasFocus()) {
            InputMethodManager imm = (InputMethodManager) v.getContext()
                    .getApplicationContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        keyboardShown = false;
    }

    /**
     * The change is posted 10 ms later on the layout's queue, so calls take effect in the order
     * they were made and the last posted value wins.
     */
    private void setRefreshing(final boolean state) {
        mSwipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(state);
            }
        }, 10);
    }

    /**
     * Reports whether the bottom panel is expanded.
     */
    public boolean isEmoShowing() {
        return mVisible;
    }

    /**
     * Builds the request with the account token and, when afterDate is given, an after parameter.
     * Results arrive asynchronously in onResponseCompleted or onResponseFailed on this fragment.
     */
    private void loadData(String afterDate) {
        setRefreshing(true);
        mAfterDate = afterDate;
        NetRequest netRequest = new NetRequest(getActivity());
        String baseUrl = "https://api.example/api/comments/channel/" + mChannel.getId();
        String url = App.getUrl(baseUrl + "?api_token=" + App.instance().getApiToken());
        App.debug(LOG_TAG, "  " + baseUrl);
        if(afterDate == null) {
            netRequest.setRequestUrl(url);
        } else {
            App.debug(LOG_TAG, "After date " + afterDate);
            netRequest.setRequestUrl(url + "&after=" + afterDate);
        }
        netRequest.setOnNetResponseListener(this);
        netRequest.load();
    }

    /**
     * The dialog is built lazily on first use and reused for later uploads.
     */
    private void showUploadDialog() {
        if(uploadDialog == null) {
            createUploadDialog();
        }
        uploadDialog.show();
    }

    private void createUploadDialog() {
        // Determinate progress with a maximum of 100, which matches the percent values reported
        // during upload.
        uploadDialog = new MaterialDialog.Builder(getActivity())
                .title("Téléchargement")
                .progress(false, 100, true)
                .build();
    }

    private void hideUploadDialog() {
        if(uploadDialog != null && uploadDialog.isShowing()) {
            uploadDialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only chooser results with RESULT_OK are handled. A Uri that cannot be resolved to a
        // local path is dropped without feedback.
        switch (requestCode) {
            case REQUEST_CHOOSER:
                if (resultCode == Activity.RESULT_OK) {
                    final Uri uri = data.getData();
                    String path = FileUtils.getPath(getActivity(), uri);
                    if (path != null && FileUtils.isLocal(path)) {
                        File file = new File(path);
                        App.debug(LOG_TAG, "File " + file.getAbsolutePath());
                        uploadFile(file);
                    }
                }
                break;
        }
    }

    private void showError(String message) {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.error)
                .content(message)
                .positiveText(R.string.ok)
                .show();
    }

    /**
     * Stops with an error dialog when there is no network. Otherwise it shows the progress dialog
     * and uploads the file tagged with mUploadMessage's id. Every outcome hides the dialog except
     * the start and stop callbacks.
     */
    private void uploadFile(File file) {
        if(!App.instance().isNetworkActive()) {
            showError(getString(R.string.network_error));
            return;
        }
        showUploadDialog();
        FileRequest fileRequest = new FileRequest(getActivity());
        fileRequest.addParameter("intent", "widget-upload");
        fileRequest.addParameter("api_token", App.instance().getApiToken());
        fileRequest.addParameter("comment_id", mUploadMessage.getId());
        fileRequest.setOnResponseListener(new OnFileResponse() {
            @Override
            public void onFileRequestStarted(Object tag) {

            }

            @Override
            public void onFileRequestStopped(Object tag) {

            }

            @Override
            public void onFileRequestError(FileError fileError, Object tag) {
                hideUploadDialog();
                showError(getString(R.string.upload_error));

            }

            @Override
            public void onFileRequestProgress(int bytesLoaded, int bytesTotal, int percent, Object tag) {
                App.debug(LOG_TAG, "Percent upload " + percent);
                // percent runs from 0 to 100, matching the dialog's maximum.
                uploadDialog.setProgress(percent);
            }

            @Override
            public void onFileRequestCompleted(File file, JsonObject response, Object tag) {
                App.debug(LOG_TAG, response.toString());
                hideUploadDialog();
                // Only a status of "ok" counts as success. Any other status shows the upload error
                // dialog.
                if(response.get("status").getAsString().equals("ok")) {
                    Toast.makeText(getActivity(), R.string.upload_completed, Toast.LENGTH_SHORT).show();
                } else {
                    showError(getString(R.string.upload_error));
                }
            }
        });
        fileRequest.upload(App.getUrl("https://api.example/api/account/media/upload"), file);
    }

    @Override
    public void onLike(Message message) {
        // The like is carried out by the service. The updated message comes back through the LIKE
        // broadcast.
        SendMessageService.startActionLikeMessage(getActivity(), message, mChannel);
    }

    /**
     * On success, parsing moves to InstallTask, whose onPostExecute turns the spinner off. On
     * failure the spinner stops here, and an error object naming the session or api_token forces
     * the logout dialog.
     */
    @Override
    public void onResponseCompleted(JsonObject response, Object tag) {
        App.debug(LOG_TAG, "Comments >> Response " + response.toString());
        if(response.get("status").getAsString().equals("ok")) {
            new InstallTask().execute(response);
        } else {
            setRefreshing(false);
            if(response.has("error") && response.get("error").isJsonObject()) {
                JsonObject jsonObject = response.get("error").getAsJsonObject();
                if(jsonObject.has("session") || jsonObject.has("api_token")) {
                    disconnectAccount();
                }
            }
        }
    }

    /**
     * The dialog cannot be cancelled or dismissed by touching outside it. Its only button logs the
     * account out, opens MainActivity and finishes the current activity.
     */
    private void disconnectAccount() {
        new MaterialDialog.Builder(getActivity())
                .cancelable(false)
                .autoDismiss(false)
                .canceledOnTouchOutside(false)
                .title(R.string.disconnection)
                .content(R.string.disconnection_required)
                .positiveText(R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        // Log out the account
                        App.instance().logOut();
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                    }
                })
                .show();
    }

    /**
     * A network failure only stops the spinner and leaves the list unchanged.
     */
    @Override
    public void onResponseFailed(NetError error, String responseText, Object tag) {
        setRefreshing(false);
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        if(direction == SwipyRefreshLayoutDirection.TOP) {
            if(messageList.size() > 0) {
                // messageList is sorted, so index 0 is its first message by the Message ordering.
                final String afterDate = messageList.get(0).getDate();
                loadData(afterDate);
            } else {
                setRefreshing(false);
            }
        } else {
            loadData(null);
        }

    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mPlayBackState = PlayBackState.STOPPED;
        resetPlayBack();
        stopPlaying();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
        stopPlaying();
        stopLoading();
        return false;
    }

    @Override
    public void onPlayPause(Message message) {
        if(mMessage != null) {
            if(!isPlayingMessage(message)) {
                App.debug(LOG_TAG, "Not same message resetting");
                stopPlaying();
            } else {
                App.debug(LOG_TAG, "Same message" + mMessage.getPendingPosition() + " "+ message.getPendingPosition());
            }
        }
        mMessage = message;
        App.debug(LOG_TAG, "Playing " + message.getContent());
        SeekBar sb = getSeekBar();
        if(sb != null) {
            getSeekBar().setEnabled(true);
        }
        if(mPlayBackState == PlayBackState.PLAYING) {
            pausePlaying();
        } else {
            startPlaying();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        stopLoading();
        mPlayBackState = PlayBackState.PLAYING;
        setPlayPauseIcon();
        mPlayer.start();
        mPlayBackHandler.postDelayed(mPlayBackRunnable, 100);
    }

    @Override
    public void onSeekProgress(Message message, SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onSeekStart(Message message, SeekBar seekBar) {
        isSeeking = true;
    }

    @Override
    public void onSeekStop(Message message, SeekBar seekBar) {
        isSeeking = false;
        int playTime = (int) (((double) seekBar.getProgress() / 100) * mPlayer.getDuration());
        mPlayer.seekTo(playTime);
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {

    }

    /**
     * Hides the keyboard, collapses the panel to 48 dp and asks the main view to lay out again.
     */
    public void hideEmo() {
        hideKeyboard(mEditText);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mPanel.getLayoutParams();
        layoutParams.height = dpToPixel(48);
        mVisible = false;
        mPanel.setLayoutParams(layoutParams);
        mMainView.requestLayout();
    }

    private void showEmo() {
    }

    /**
     * When no storage path is available, it restores the input UI and leaves mRecorder null, which
     * startRecord checks. MediaRecorder requires the source, then the format, then the encoder, in
     * that order, before prepare.
     */
    private void initRecorder() {
        mAudioPath  = generateRecordFile();
        if(mAudioPath == null) {
            Toast.makeText(getActivity(), getString(R.string.storage_error), Toast.LENGTH_SHORT).show();
            mEditText.setEnabled(true);
            mIsRecording = false;
            recordPanel.setVisibility(View.GONE);
            stopRecord(false);
        } else {
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile(mAudioPath);
            vibrate();
        }
    }

    /**
     * Runs on the Timer's thread once per second. The label text is posted to the UI thread. At
     * 75500 ms the minutes part is 1 and the seconds part is 15, which gives "01:15". The minutes
     * wrap at each full hour.
     */
    private class RecordTimeTask extends TimerTask {
        @Override
        public void run() {
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
            updatedTime = timeSwapBuff + timeInMilliseconds;
            final String hms = String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(updatedTime) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(updatedTime)),
                    TimeUnit.MILLISECONDS.toSeconds(updatedTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(updatedTime)));
            // lastsec holds the whole seconds recorded, so 75500 ms gives 75.
            // ACTION_UP and the sent message's duration read this value.
            lastsec = TimeUnit.MILLISECONDS.toSeconds(updatedTime);
            // getActivity is null once the fragment is detached, and the tick is then dropped.
            if(getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            if (recordTimeText != null) {
                                recordTimeText.setText(hms);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            }

        }
    };

    /**
     * True only when external storage is mounted with read and write access.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Prefers the app's internal files directory when it has more than 2048 bytes free, and
     * otherwise uses mounted external storage with the same free-space test. The file is named
     * after the current millisecond time with a .3gp extension. Returns null, and leaves
     * mAudioPath null, when neither location qualifies.
     */
    private String generateRecordFile() {
        File audioDir;
        mAudioPath = null;
        audioDir = null;
        App.debug(LOG_TAG, "FreeSpace >> InternalStorage : " + getActivity().getFilesDir().getAbsolutePath() + " Storage : " + getActivity().getFilesDir().getFreeSpace());
        App.debug(LOG_TAG, "FreeSpace >> ExternalStorage : " + Environment.getExternalStorageDirectory().getAbsolutePath() + " Storage : " + Environment.getExternalStorageDirectory().getFreeSpace());
        if(getActivity().getFilesDir().getFreeSpace() > 2048) {
            audioDir = new File(getActivity().getFilesDir().getAbsolutePath() + "/telechat");
        } else if(isExternalStorageWritable() && Environment.getExternalStorageDirectory().getFreeSpace() > 2048){
            audioDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/telechat");
        }
        if(audioDir != null) {
            if (!audioDir.exists()) {
                audioDir.mkdirs();
            }
            mAudioPath = audioDir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".3gp";
        }
        return mAudioPath;
    }

    /**
     * The timer's first tick comes 1 s after start, so lastsec stays 0 for the first second of
     * recording.
     */
    private void startRecord(){
        try {
            initRecorder();
            // initRecorder already cleaned up when no storage was available
            if (mRecorder == null) {
                return;
            }
            mRecorder.prepare();
            startTime = SystemClock.uptimeMillis();
            timer = new Timer();
            RecordTimeTask recordTimeTask = new RecordTimeTask();
            timer.schedule(recordTimeTask, 1000, 1000);
            mRecorder.start();
            mIsRecording = true;
        } catch (FileNotFoundException e){
            e.printStackTrace();
            Toast.makeText(getActivity(), getString(R.string.storage_error), Toast.LENGTH_SHORT).show();
            recordPanel.setVisibility(View.GONE);
            stopRecord(false);
        } catch (IOException e){
            e.printStackTrace();
            mAudioPath = null;
            Toast.makeText(getActivity(), "Une erreur s'est produite reéssayer plustard", Toast.LENGTH_SHORT).show();
            mEditText.setEnabled(true);
            recordPanel.setVisibility(View.GONE);
            stopRecord(false);
        }
    }

    /**
     * stop and reset are called only after a successful start, because MediaRecorder refuses stop
     * in other states. With send true, the recorded file is added to the list as an audio message
     * with a duration of lastsec × 1000 ms, for example 7 s gives 7000, and passed to the service.
     */
    private void stopRecord(boolean send){
        if (timer != null) {
            timer.cancel();
        }
        if(mRecorder != null){
            if(mIsRecording) {
                mRecorder.stop();
                mRecorder.reset();
            }
            mRecorder.release();
            mRecorder = null;
            mIsRecording = false;
        }
        if(send) {
            Message message = new Message();
            // Temporary id. The service's SEND broadcast carries it back in the "id" extra so the
            // receiver can replace this entry.
            message.setId(System.currentTimeMillis());
            message.setUserId(App.instance().getId());
            message.setChannelId(mChannel.getId());
            message.setDate(DateUtils.formatDate(new Date()));
            message.setType("audio");
            message.setStatus("status_sending");
            message.setContent(mAudioPath);
            message.setDuration(lastsec * 1000);
            User user = new User();
            user.setName(App.instance().getDisplayName());
            user.setId(App.instance().getId());
            user.setPhoto(App.instance().getPhoto());
            message.setUser(user);
            messageList.add(message);
            mAdapter.addItem(message);
            // The scroll is posted 100 ms later so the adapter has the new item before the last
            // position is targeted.
            mRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mRecyclerView.getLayoutManager().scrollToPosition(mAdapter.getItemCount() - 1);
                }
            }, 100);
            SendMessageService.startActionSendMessage(getActivity(), message, mChannel);
        }
        // lastsec is reset so that a release before the next recording's first tick reads 0.
        lastsec = 0;
        if(!recordTimeText.getText().toString().equals("00:00")) {
            recordTimeText.setText("00:00");
        }
    }

    /**
     * Collapses the panel, takes and clears the typed text, then adds a local text message with
     * status_sending and hands it to the service. Clearing the field also switches the button back
     * to record mode.
     */
    private void sendTextMessage() {
        hideEmo();
        String content = mEditText.getText().toString();
        mEditText.setText(null);
        mEditText.clearFocus();
        Message message = new Message();
        message.setId(System.currentTimeMillis());
        message.setUserId(App.instance().getId());
        message.setChannelId(mChannel.getId());
        message.setDate(DateUtils.formatDate(new Date()));
        message.setType("text");
        message.setStatus("status_sending");
        message.setContent(content);
        User user = new User();
        user.setName(App.instance().getDisplayName());
        user.setId(App.instance().getId());
        user.setPhoto(App.instance().getPhoto());
        message.setUser(user);
        messageList.add(message);
        mAdapter.addItem(message);
        mRecyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRecyclerView.getLayoutManager().scrollToPosition(mAdapter.getItemCount() - 1);
            }
        }, 100);
        SendMessageService.startActionSendMessage(getActivity(), message, mChannel);
    }

    private void vibrate(){
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        //do nothing here
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        //do nothing here
    }

    /**
     * Any text switches the button to send mode. An empty field switches it back to record mode.
     */
    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        if(!TextUtils.isEmpty(text)) {
            mStatus = SendStatus.TEXT;
            mRecordSendButton.goToState(RecordSendButton.STATE_SEND);
        } else {
            mStatus = SendStatus.AUDIO;
            mRecordSendButton.goToState(RecordSendButton.STATE_RECORD);
        }
    }

    /**
     * Always consumes the event. In TEXT mode the first event of a touch sends the message and
     * clears the field, so the later events of the same touch find it empty. In AUDIO mode,
     * pressing starts recording, releasing stops it, and dragging left far enough cancels it.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if(mStatus == SendStatus.TEXT) {
            if(!mEditText.getText().toString().isEmpty()) {
                //send the text message
                sendTextMessage();
            }
        } else {
            // Audio buttons
            if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                mEditText.clearFocus();
                recordPanel.setVisibility(View.VISIBLE);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) slideText.getLayoutParams();
                layoutParams.leftMargin = dp(30);
                slideText.setLayoutParams(layoutParams);
                ViewProxy.setAlpha(slideText, 1.0f);
                startedDraggingX = -1;
                startRecord();
                // Stops parent views from taking over the gesture, for example by scrolling, while
                // the button is held.
                mRecordSendButton.getParent().requestDisallowInterceptTouchEvent(true);
            } else if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                startedDraggingX = -1;
                // At least 2 whole seconds are needed. A release at 1.8 s gives lastsec 1, so the
                // recording is discarded with a hint toast.
                if(lastsec > 1) {
                    stopRecord(true);
                } else if(mIsRecording) {
                    stopRecord(false);
                    Toast.makeText(getActivity(), "Maintenir pour enregistrer", Toast.LENGTH_SHORT).show();
                }
                mEditText.setEnabled(true);
                recordPanel.setVisibility(View.GONE);
            } else if(motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                float x = motionEvent.getX();
                // x is relative to the button, so moving more than distCanMove left of its edge
                // cancels the recording without sending.
                if(x < -distCanMove) {
                    stopRecord(false);
                    mEditText.setEnabled(true);
                    recordPanel.setVisibility(View.GONE);
                }
                // Converts x to the parent's coordinates so it can be compared with the slide
                // text's position.
                x = x + ViewProxy.getX(mRecordSendButton);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) slideText.getLayoutParams();
                if (startedDraggingX != -1) {
                    // dist is negative while the finger moves left. With dist -40 and distCanMove
                    // 80, the label shifts 40 px and its alpha becomes 0.5.
                    float dist = (x - startedDraggingX);
                    params.leftMargin = dp(30) + (int) dist;
                    slideText.setLayoutParams(params);
                    float alpha = 1.0f + dist / distCanMove;
                    if (alpha > 1) {
                        alpha = 1;
                    } else if (alpha < 0) {
                        alpha = 0;
                    }
                    ViewProxy.setAlpha(slideText, alpha);
                }
                // The drag reference is taken once, when the finger reaches 30 px past the slide
                // text's right edge.
                if (x <= ViewProxy.getX(slideText) + slideText.getWidth() + dp(30)) {
                    if (startedDraggingX == -1) {
                        startedDraggingX = x;
                        // Half of the panel's free width. For a 400 px panel, a 200 px label and
                        // 48 gives 76, which stays within the cap of 80. Zero or negative values
                        // fall back to 80.
                        distCanMove = (recordPanel.getMeasuredWidth() - slideText.getMeasuredWidth() - dp(48)) / 2.0f;
                        if (distCanMove <= 0) {
                            distCanMove = dp(80);
                        } else if (distCanMove > dp(80)) {
                            distCanMove = dp(80);
                        }
                    }
                }
                // Once the finger moves right of its start, the label snaps back to full opacity
                // and the reference is reset.
                if (params.leftMargin > dp(30)) {
                    params.leftMargin = dp(30);
                    slideText.setLayoutParams(params);
                    ViewProxy.setAlpha(slideText, 1);
                    startedDraggingX = -1;
                }
            }
            // Forwards the event so the button's own touch handling still runs.
            view.onTouchEvent(motionEvent);
        }
        return true;
    }

    /**
     * Restores the play button and removes the spinner on the current message's row, if that row
     * is on screen.
     */
    private void stopLoading() {
        MessageAdapter.MessageViewHolder viewHolder = getViewHolder();
        if(viewHolder != null) {
            viewHolder.playButton.setVisibility(View.VISIBLE);
            viewHolder.loading.clearAnimation();
            viewHolder.loading.setVisibility(View.GONE);
        }
    }

    /**
     * Turns the server's "entries" array into Message objects in the background, and merges them
     * into messageList on the main thread.
     */
    private class InstallTask extends AsyncTask<JsonObject, Void, ArrayList<Message>> {

        @Override
        protected ArrayList<Message> doInBackground(JsonObject... params) {
            JsonObject jsonObject = params[0];
            ArrayList<Message> tempList = new ArrayList<>();
            JsonArray comments = jsonObject.get("entries").getAsJsonArray();
            for(int i = 0; i < comments.size(); i++) {
                JsonObject object = comments.get(i).getAsJsonObject();
                Message message ;
                if(object.isJsonObject()) {
                    message = Message.objectFromGson(object);
                    String type = object.get("type").getAsString();
                    switch (type) {
                        case "text":
                            // Text comments prefer the HTML body when the server provides one.
                            if(object.has("comment_html")) {
                                message.setContent(object.get("comment_html").getAsString());
                            }
                            break;
                        case "audio":
                            break;
                        default:
                            // For types other than text and audio, responses and bookmarked are
                            // copied into the widget object, and that JSON becomes the message
                            // content.
                            JsonObject widget = object.get("widget_data").getAsJsonObject();
                            if(object.has("responses")) {
                                widget.add("responses", object.get("responses").getAsJsonArray());
                            }
                            if(object.has("bookmarked")) {
                                widget.add("bookmarked", object.get("bookmarked"));
                            }
                            // This is the same JsonObject instance as widget, so the fields added
                            // above appear in the stored string.
                            message.setContent(object.get("widget_data").getAsJsonObject().toString());
                            break;
                    }
                    message.setStatus("status_sent");
                    User user = new User();
                    if (object.has("author") && object.get("author").isJsonObject()) {
                        user.setId(object.get("author").getAsJsonObject().get("id").getAsLong());
                        // An empty display name, or one equal to "false", falls back to the
                        // username.
                        if (object.get("author").getAsJsonObject().get("displayname").getAsString().isEmpty() ||
                                object.get("author").getAsJsonObject().get("displayname").getAsString().equals("false")) {
                            user.setName(object.get("author").getAsJsonObject().get("username").getAsString());
                        } else {
                            user.setName(object.get("author").getAsJsonObject().get("displayname").getAsString());
                        }
                        user.setPhoto(object.get("author").getAsJsonObject().get("photo_url").getAsString());
                    } else {
                        user.setName("N/A");
                    }
                    message.setUser(user);
                    // The pending message's like state overrides the server's for the matching id,
                    // once only.
                    if(mPendingMessage != null && mPendingMessage.getId() == message.getId()) {
                        message.setLiked(mPendingMessage.getLiked());
                        message.setLikeCount(mPendingMessage.getLikeCount());
                        mPendingMessage = null;
                    }
                    tempList.add(message);
                } else {
                    App.debug(LOG_TAG, " Entry not a jsonObject "+ object.toString());
                }
            }
            return tempList;
        }

        @Override
        protected void onPostExecute(ArrayList<Message> messages) {
            super.onPostExecute(messages);
            App.debug(LOG_TAG, "REStarted");
            if(mAfterDate != null) {
                App.debug(LOG_TAG, "Message list size " + messageList.size() + " AND new messages "+ messages.size());
            } else {
                messageList.clear();
            }
            messageList.addAll(messages);
            Collections.sort(messageList);
            mAdapter.addItems(messageList);
            if(mAfterDate == null) {
                mRecyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mRecyclerView.getLayoutManager().scrollToPosition(mAdapter.getItemCount() - 1);
                    }
                }, 100);
            }
            setRefreshing(false);
        }
    }

    /**
     * Writes the formatted position to the current message's time label, if its row is visible.
     */
    private void setTime(long current) {
        MessageAdapter.MessageViewHolder msgViewHolder = getViewHolder();
        if(msgViewHolder != null) {
            msgViewHolder.currentTime.setText(Utils.formatTime(current));
        }

    }

    /**
     * Keeps messageList in step with SendMessageService. Broadcasts for another channel or without
     * a channel extra are ignored.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            App.debug(LOG_TAG, "Broadcast received with action " + action);
            if(action.equals("com.chat.tele.xippi.services.action.SEND")) {
                Message mess = (Message) intent.getSerializableExtra(EXTRA_MESSAGE);
                Channel extraChanel = (Channel) intent.getSerializableExtra("extra_channel");
                long oldId = intent.getLongExtra("id", 0);
                if(extraChanel != null) {
                    if(mChannel.getId() == extraChanel.getId()) {
                        // A sent message replaces the local entry with the temporary id from the
                        // "id" extra. When no entry has that id, the message is appended.
                        if(mess.getStatus().equals("status_sent")) {
                            App.debug(LOG_TAG, "Message from intent content " + mess.getId() + " "+ oldId);
                            int pos = -1;
                            for(int i = 0; i < messageList.size(); i++) {
                                if(messageList.get(i).getId() == oldId) {
                                    App.debug(LOG_TAG, "Old position for the new message " + i);
                                    pos = i;
                                    break;
                                }
                            }
                            if(pos >= 0) {
                                App.debug(LOG_TAG, "Setting position instead of add");
                                messageList.set(pos, mess);
                            } else {
                                messageList.add(mess);
                            }
                            Collections.sort(messageList);
                            mAdapter.addItems(messageList);
                        } else {
                            App.debug(LOG_TAG, "Message not sent");
                            // For an unsent message, the entry with the same id is overwritten
                            // with the failed copy, and a toast reports the failure.
                            int pos = 0;
                            for(int i = 0; i < messageList.size(); i++) {
                                if(messageList.get(i).getId() == mess.getId()) {
                                    App.debug(LOG_TAG, "Old position for the new message " + i);
                                    pos = i;
                                    break;
                                }
                            }
                            if(messageList.size() > 0) {
                                messageList.set(pos, mess);
                            } else {
                                messageList.add(mess);
                            }
                            Collections.sort(messageList);
                            mAdapter.addItems(messageList);
                            Toast.makeText(getActivity(), "Erreur d'envoie du message", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        App.debug(LOG_TAG, "New message from intent but not for this Channel >> Destination : " + extraChanel.getTitle());
                    }
                }

            } else if(action.equals("com.chat.tele.xippi.services.action.LIKE")) {
                Message mess = (Message) intent.getSerializableExtra(EXTRA_MESSAGE);
                Channel extraChanel = (Channel) intent.getSerializableExtra("extra_channel");
                if(extraChanel != null) {
                    if (mChannel.getId() == extraChanel.getId()) {
                        // A like result overwrites the entry with the same id, then the list is
                        // sorted again and given to the adapter.
                        int pos = 0;
                        for (int i = 0; i < messageList.size(); i++) {
                            if (messageList.get(i).getId() == mess.getId()) {
                                App.debug(LOG_TAG, "Old position for the new message " + i);
                                pos = i;
                                break;
                            }
                        }
                        if (messageList.size() > 0) {
                            messageList.set(pos, mess);
                        } else {
                            messageList.add(mess);
                        }
                        Collections.sort(messageList);
                        mAdapter.addItems(messageList);
                    }
                }

            }
        }
    };

    /**
     * Shows the play icon when playback is stopped or paused, and the pause icon otherwise, on the
     * current message's row.
     */
    private void setPlayPauseIcon() {
        MessageAdapter.MessageViewHolder viewHolder = getViewHolder();

        if(viewHolder != null) {
            Drawable drawable;
            if(mPlayBackState == PlayBackState.STOPPED || mPlayBackState == PlayBackState.PAUSED) {
                drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_play_black);
            } else {
                drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_pause_black);
            }
            viewHolder.playButton.setImageDrawable(drawable);
        }
    }

    /**
     * Compares audio content rather than ids, so two messages with the same content count as the
     * same message.
     */
    public boolean isPlayingMessage(Message message) {
        return mMessage != null && message != null && message.getContent().equals(mMessage.getContent());
    }

    /**
     * The state is set to PLAYING before preparation, so a second tap while loading goes to
     * pausePlaying. Preparation is asynchronous and finishes in onPrepared or onError. A data
     * source that fails to open sets FAILED and releases the player.
     */
    private void createMediaPlayer() {
        mPlayBackState = PlayBackState.PLAYING;
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            setLoading();
            mPlayer.setDataSource(mMessage.getContent());
            mPlayer.setOnErrorListener(this);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnPreparedListener(this);
            mPlayer.prepareAsync();
        } catch (IOException e) {
            mPlayBackState = PlayBackState.FAILED;
            App.debug("Current", "prepare() failed" + e.getMessage());
            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
            stopLoading();
            stopPlaying();
        }
    }

    /**
     * Without a player, one is created and prepared. With a paused player, playback resumes and
     * polling restarts.
     */
    private void startPlaying() {
        if(mPlayer == null) {
            createMediaPlayer();
        } else {
            mPlayBackState = PlayBackState.PLAYING;
            setPlayPauseIcon();
            mPlayer.start();
            mPlayBackHandler.postDelayed(mPlayBackRunnable, 100);
        }
    }

    /**
     * Reposts itself every 100 ms only while the state is PLAYING, so pausing or stopping ends the
     * loop. At 30000 ms of a 120000 ms clip, the bar shows 25. It skips updates while the user is
     * seeking.
     */
    private Runnable mPlayBackRunnable = new Runnable() {
        @Override
        public void run() {
            if(mPlayBackState == PlayBackState.PLAYING) {
                if(!isSeeking) {
                    double playProgress = ((double) mPlayer.getCurrentPosition() / mPlayer.getDuration());
                    SeekBar sb = getSeekBar();
                    if(sb != null) {
                        getSeekBar().setProgress((int) (playProgress * 100));
                    }
                    setTime(mPlayer.getCurrentPosition());
                    // The first time, the stored duration is replaced with the player's measured
                    // duration and the message is marked so this happens only once.
                    if(mMessage.getDurationCorrected().equals("no")) {
                        int pendingPos = messageList.indexOf(mMessage);
                        mMessage.setDuration(mPlayer.getDuration());
                        mMessage.setDurationCorrected("yes");
                        if(pendingPos >= 0) {
                            messageList.set(pendingPos, mMessage);
                        }
                    }
                }
                mPlayBackHandler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Changing the state stops the progress loop at its next run. The player is kept so playback
     * can resume.
     */
    private void pausePlaying() {
        mPlayBackState = PlayBackState.PAUSED;
        setPlayPauseIcon();
        if(mPlayer != null) {
            mPlayer.pause();
        }
    }

    /**
     * Stops only a player that is playing, then resets and releases it. It also cancels any
     * pending progress poll and resets the row.
     */
    private void stopPlaying() {
        if(mPlayer != null) {
            if(mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }
        mPlayBackState = PlayBackState.STOPPED;
        mPlayBackHandler.removeCallbacks(mPlayBackRunnable);
        resetPlayBack();
    }

    /**
     * Shows the message's full duration, empties and disables the seek bar, and then forgets
     * mMessage. Clearing it last is needed because getViewHolder relies on it.
     */
    private void resetPlayBack() {
        MessageAdapter.MessageViewHolder viewHolder = getViewHolder();
        if(viewHolder != null) {
            setPlayPauseIcon();
            viewHolder.currentTime.setText(Utils.formatTime(mMessage.getDuration()));
            viewHolder.seekBar.setProgress(0);
            viewHolder.seekBar.setEnabled(false);
            App.debug(LOG_TAG, "Disabling view playback");
            stopLoading();
        }
        mMessage = null;
    }


    /**
     * Finds mMessage's list index by id and uses that index as the adapter position. It returns
     * null when no message is current, the list is empty, or the row is not laid out.
     */
    private MessageAdapter.MessageViewHolder getViewHolder() {
        if(mMessage != null) {
            int position;
            if(messageList.size() > 0) {
                position = messageList.indexOf(mMessage);
                for(int i = 0; i < messageList.size(); i++) {
                    if(messageList.get(i).getId() == mMessage.getId()) {
                        position = i;
                        break;
                    }
                }
                RecyclerView.ViewHolder viewHolder = mRecyclerView.findViewHolderForAdapterPosition(position);
                if(viewHolder != null) {
                    return (MessageAdapter.MessageViewHolder) viewHolder;
                }
                return null;
            }
            return null;
        }
        return null;
    }

    /**
     * Hides the play button and spins the loading indicator without end until stopLoading.
     */
    private void setLoading() {
        MessageAdapter.MessageViewHolder viewHolder = getViewHolder();
        if(viewHolder != null) {
            viewHolder.playButton.setVisibility(View.INVISIBLE);
            Animation mRefreshAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
            mRefreshAnimation.setRepeatCount(Animation.INFINITE);
            viewHolder.loading.setVisibility(View.VISIBLE);
            viewHolder.loading.startAnimation(mRefreshAnimation);
        } else {
            App.debug(LOG_TAG, "ViewHolder is null");
        }
    }

    /**
     * Null when the current message's row is not on screen.
     */
    private SeekBar getSeekBar() {
        MessageAdapter.MessageViewHolder viewHolder = getViewHolder();
        return viewHolder != null ? viewHolder.seekBar : null;
    }

    /**
     * FAILED is set only when the data source cannot be opened.
     */
    public enum PlayBackState {
        PLAYING, PAUSED, STOPPED, FAILED
    }

    /**
     * Mode of the record/send button.
     */
    public enum SendStatus {
        AUDIO , TEXT
    }

    public EditText getEditText() {
        return mEditText;
    }

    @Override
    public void onDialPhoneNumber(String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:"+phoneNumber));
        if(intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    @Override
    public void onPickFile(Message message) {
        Intent target = FileUtils.createGetContentIntent();
        Intent intent = Intent.createChooser(target, "Select a file");
        startActivityForResult(intent, REQUEST_CHOOSER);
        mUploadMessage = message;
    }
}
