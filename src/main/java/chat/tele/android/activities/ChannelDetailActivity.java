/*
 * Shows the detail screen for one channel. The header holds the channel logo, a title and a count
 * of people watching. Below it are two tabs built in setupViewPager: the first is a
 * CurrentFragment, which also gets the emoji panel callbacks and the back presses that close its
 * panel, and the second is a PreviousFragment. onCreate fills the header from the Channel extra,
 * then starts a database loader; the first LiveProgram row it returns for the channel replaces the
 * title and the program logo. While the activity is started, a local broadcast receiver updates
 * the count for the same channel id and reacts to a disconnect action with a logout dialog.
 */
package chat.tele.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import chat.tele.android.App;
import chat.tele.android.R;
import chat.tele.android.fragments.CurrentFragment;
import chat.tele.android.fragments.PreviousFragment;
import chat.tele.android.helpers.database.DataBaseLoader;
import chat.tele.android.models.Channel;
import chat.tele.android.models.LiveProgram;
import chat.tele.android.models.Message;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;

import java.util.ArrayList;
import java.util.List;

public class ChannelDetailActivity extends AppCompatActivity implements EmojiconsFragment.OnEmojiconBackspaceClickedListener, EmojiconGridFragment.OnEmojiconClickedListener, LoaderManager.LoaderCallbacks<ArrayList<LiveProgram>> {

    /**
     * Key of the Channel extra; onCreate reads it and uses it with no null check, so the starting
     * intent must carry it.
     */
    public static final String EXTRA_CHANNEL = "extra_channel";
    /**
     * Key under which refresh broadcasts carry a Channel object; only its id is used, to compare
     * with mChannel.
     */
    public static final String EXTRA_PROGRAM = "extra_program";
    /**
     * Optional key for a Message passed on to the first tab's CurrentFragment; when it is absent,
     * the fragment gets null.
     */
    public static final String EXTRA_MESSAGE = "extra_message";

    private static final String LOG_TAG = "ChannelDetailActivity";

    /**
     * Set once in onCreate and read by the header, the receiver, setupViewPager and the loader
     * query.
     */
    private Channel mChannel;
    private ViewPager viewPager;

    /**
     * Index 0 of this adapter is cast to CurrentFragment in onBackPressed and in both emoji
     * callbacks, so the page order set in setupViewPager must not change.
     */
    private ViewPagerAdapter adapter;
    private ImageView programLogo;

    /**
     * Shows the channel title first; onLoadFinished replaces it with the live program title when a
     * row is found.
     */
    private TextView programTitle;
    private TextView programWatchingNow;


    /**
     * Listens for watching-count refreshes and forced disconnection. It is registered in onStart
     * and unregistered in onStop.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (action.equals("chat.tele.android.services.action.REFRESH")) {

                Channel channel = (Channel)intent.getSerializableExtra(EXTRA_PROGRAM);

                // Broadcasts for any other channel id are ignored; the count itself is read again
                // from App, because the intent supplies only the id.
                if (channel != null && mChannel != null && channel.getId() == mChannel.getId()) {
                    App.debug(LOG_TAG, "WatchingNowRefreshBroadcast : Looping program list to find program " + channel.getTitle() + " count " + App.instance().getWatchingNowCount(channel.getId()));
                    if (programWatchingNow != null) {
                        programWatchingNow.setText(String.format(getString(R.string.watching_currently), App.instance().getWatchingNowCount(channel.getId())));
                    }
                }

            } else if (action.equals("com.chat.tele.xippi.services.action.DISCONNECT")) {
                // Runs for the disconnect action, whichever channel is shown.
                disconnectAccount();
            }
        }
    };

    private void disconnectAccount() {
        // Back presses, outside touches and auto-dismiss are all disabled, so the only way out is
        // the positive button. That button dismisses the dialog, logs out in App, opens
        // MainActivity and finishes this activity.
        new MaterialDialog.Builder(this)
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
                        App.instance().logOut();
                        Intent intent = new Intent(ChannelDetailActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                })
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_channel_detail);

        mChannel = (Channel)getIntent().getSerializableExtra(EXTRA_CHANNEL);

        ImageView chanelLogo = (ImageView)findViewById(R.id.channel_logo);
        programLogo = (ImageView)findViewById(R.id.program_logo);
        programTitle = (TextView)findViewById(R.id.program_title);
        programWatchingNow = (TextView)findViewById(R.id.program_watching_now);

        View appBar = findViewById(R.id.app_bar);
        View tabs = findViewById(R.id.tab_layout);

        // At 0.90 alpha the app bar and the tab strip are slightly see-through.
        ViewCompat.setAlpha(appBar, 0.90f);
        ViewCompat.setAlpha(tabs, 0.90f);

        programTitle.setText(mChannel.getTitle());
        programWatchingNow.setText(String.format(getString(R.string.watching_currently), App.instance().getWatchingNowCount(mChannel.getId())));

        // show the channel logo instead of the program logo
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        // Both image views start with the channel logo; only programLogo is later replaced by
        // onLoadFinished, so chanelLogo keeps the channel's.
        App.instance().getImageLoader().displayImage(mChannel.getLogo(), chanelLogo, options);
        App.instance().getImageLoader().displayImage(mChannel.getLogo(), programLogo, options);
        setupViewPager();

        // Passes this channel's id to App as the one being watched; the watching counts are also
        // read from App by this id.
        App.instance().setWatchingNowProgram(mChannel.getId());

        // Results arrive in onLoadFinished. If the activity is recreated, LoaderManager reuses the
        // existing loader with this id and delivers its last result again instead of creating a
        // new one.
        getSupportLoaderManager().initLoader(App.CHANNEL_DETAIL_LOADER_ID, null, this);

    }

    @Override
    protected void onStart() {

        super.onStart();

        App.debug(LOG_TAG, "Registering broadcast receiver for WatchingNowRefreshService");
        // The filter must list both actions that onReceive tests, or a broadcast with the missing
        // action never reaches it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("chat.tele.android.services.action.REFRESH");
        intentFilter.addAction("com.chat.tele.xippi.services.action.DISCONNECT");
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, intentFilter);
    }

    @Override
    protected void onStop() {

        App.debug(LOG_TAG, "UnRegistering broadcast receiver for LWatchingNowRefreshService");
        // Undoes the registration made in onStart; broadcasts sent while the activity is stopped
        // are therefore not received.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        super.onStop();
    }

    @Override
    public void onBackPressed() {

        // On the first tab, a back press first closes the CurrentFragment's emoji panel if it is
        // open, and only the next press leaves the activity; on the other tab, back leaves at
        // once.
        if (viewPager.getCurrentItem() == 0) {

            // getItem(0) returns the list entry, which instantiateItem keeps pointing at the
            // fragment actually on screen, so the emoji state is read from the visible fragment.
            final CurrentFragment currentFragment = (CurrentFragment)adapter.getItem(0);

            if (currentFragment.isEmoShowing()) {

                App.debug(LOG_TAG, "Emo is showing");
                currentFragment.hideEmo();

            } else {

                App.debug(LOG_TAG, "Emo not showing");
                super.onBackPressed();
            }

        } else {
            App.debug(LOG_TAG, "Not in current fragment");
            super.onBackPressed();
        }
    }

    private void setupViewPager() {

        viewPager = (ViewPager)findViewById(R.id.viewPager);
        adapter = new ViewPagerAdapter(getSupportFragmentManager());

        Message message = null;

        // Without the extra, message stays null and CurrentFragment.newInstance receives null.
        if (getIntent().hasExtra(EXTRA_MESSAGE)) {

            message = (Message)getIntent().getSerializableExtra(EXTRA_MESSAGE);
        }

        // Added first so that it becomes page 0, the position the casts to CurrentFragment rely
        // on.
        adapter.addFrag(CurrentFragment.newInstance(mChannel, message), getString(R.string.currently));
        adapter.addFrag(PreviousFragment.newInstance(mChannel), getString(R.string.previously));

        viewPager.setAdapter(adapter);

        final TabLayout tabLayout = (TabLayout)findViewById(R.id.tab_layout);
        // The tabs take their labels from getPageTitle, that is, from the titles given to addFrag.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {

        final CurrentFragment currentFragment = (CurrentFragment)adapter.getItem(0);
        // The panel's backspace edits the text field of the first tab's fragment.
        EmojiconsFragment.backspace(currentFragment.getEditText());
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {

        final CurrentFragment currentFragment = (CurrentFragment)adapter.getItem(0);
        // The emoji is appended to the end of the whole text with a space on each side, wherever
        // the cursor is: "hi" becomes "hi " + emoji + " ".
        String message = currentFragment.getEditText().getText().toString();
        message += " " + emojicon.getEmoji() + " ";
        currentFragment.getEditText().setText(message);
        // setText puts the cursor at the start, where the panel's backspace would remove nothing
        currentFragment.getEditText().setSelection(message.length());
    }

    @Override
    public Loader<ArrayList<LiveProgram>> onCreateLoader(int id, Bundle args) {

        // Selects LiveProgram rows whose channel_id matches this channel; the id is turned into a
        // string because selection arguments are strings.
        return new DataBaseLoader<>(this, new LiveProgram(), "channel_id=?", new String[]{String.valueOf(mChannel.getId())}, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<LiveProgram>> loader, ArrayList<LiveProgram> data) {

        // With no rows, the header keeps the channel title and logo set in onCreate.
        if(data.size() > 0) {

            // Only the first row is used; the query gives no sort order, so the loader decides
            // which row comes first.
            LiveProgram mProgram = data.get(0);

            programTitle.setText(mProgram.getTitle());
            // Re-reads the count from App so that it is current when the header is redrawn.
            programWatchingNow.setText(String.format(getString(R.string.watching_currently), App.instance().getWatchingNowCount(mChannel.getId())));

            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .resetViewBeforeLoading(true)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .build();

            // Replaces only programLogo; the channel logo view keeps the channel image.
            App.instance().getImageLoader().displayImage(mProgram.getLogo(), programLogo, options);

        } else {
            App.debug(LOG_TAG, "No live program found");
        }
    }

    /**
     * Nothing from the loader's data is kept in fields, so there is nothing to clear here.
     */
    @Override
    public void onLoaderReset(Loader<ArrayList<LiveProgram>> loader) {

    }

    /**
     * Keeps two parallel lists that addFrag always grows together, so index i of each describes
     * page i; getCount uses the fragment list's size.
     */
    private static class ViewPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        public void addFrag(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        // After a recreation the pager shows the fragments that the FragmentManager restored, not
        // the new ones added in setupViewPager, so the list keeps the one actually shown
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            mFragmentList.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
