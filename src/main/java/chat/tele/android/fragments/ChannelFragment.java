/*
 * Shows the channels stored in the local database as a grid, but only once the user has picked a
 * country; until then a layout with a country picker is shown instead. A loader reads the channels
 * sorted by sort_key. A local broadcast receiver, registered in onViewCreated and removed in
 * onDestroy, takes list updates from the refresh services. Picking a country clears the stored
 * location, has CleanTask delete every stored channel, saves the new code and starts a refresh,
 * while a separate request reports the country to the server. Tapping a channel opens its detail
 * screen and records it as the program being watched.
 */
package chat.tele.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import chat.tele.android.App;
import chat.tele.android.R;
import chat.tele.android.activities.ChannelDetailActivity;
import chat.tele.android.adapters.ChannelAdapter;
import chat.tele.android.helpers.RecyclerItemClickListener;
import chat.tele.android.helpers.Utils;
import chat.tele.android.helpers.database.DataBaseLoader;
import chat.tele.android.helpers.database.Database;
import chat.tele.android.models.Channel;
import chat.tele.android.services.LiveProgramsRefreshService;
import chat.tele.android.services.SubscribeIntentService;
import chat.tele.android.services.WatchingNowRefreshService;

import com.carrapide.clibandroid.net.NetError;
import com.carrapide.clibandroid.net.NetRequest;
import com.carrapide.clibandroid.net.OnNetResponse;
import com.countrypicker.CountryPicker;
import com.countrypicker.CountryPickerListener;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class ChannelFragment extends Fragment implements LoaderManager.LoaderCallbacks<ArrayList<Channel>>, SwipeRefreshLayout.OnRefreshListener, CountryPickerListener {

    private static final String LOG_TAG = "ChannelFragment";
    private SwipeRefreshLayout mSwipeLayout;
    private RecyclerView mRecyclerView;
    private ChannelAdapter mAdapter;

    private View mHasLocationLayout;
    private View mNoLocationLayout;
    private CountryPicker countryPicker;

    /**
     * The channels last handed to the adapter. Grid click positions are looked up here, so this
     * list is refilled every time the adapter is.
     */
    private ArrayList<Channel> chanelList = new ArrayList<>();

    @Override
    public void onDestroy() {

        App.debug(LOG_TAG, "OnDestory : Resetting watching now program");
        // Zero clears the watching-now program that is stored when a channel is opened.
        App.instance().setWatchingNowProgram(0);

        App.debug(LOG_TAG, "OnStop : Unregistering ");
        App.debug(LOG_TAG, "UnRegistering broadcast receiver for LiveProgramsRefreshService");
        App.debug(LOG_TAG, "UnRegistering broadcast receiver for WatchingNowRefreshService");
        // Removes the receiver registered in onViewCreated, which stays active for the whole life
        // of the fragment, not only while its view exists.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_channel, container, false);
    }

    @Override
    public void onSelectCountry(String name, String code) {

        countryPicker.dismiss();
        // Location is cleared first so that onLoadFinished ignores any loader result until
        // CleanTask stores the new code.
        App.instance().setLocation(null);

        chanelList.clear();
        // An empty list is shown at once, so the previous country's channels disappear before the
        // new ones arrive.
        mAdapter.addItems(chanelList);
        mHasLocationLayout.setVisibility(View.VISIBLE);
        mNoLocationLayout.setVisibility(View.GONE);

        // CleanTask deletes the stored channels off the main thread and only then saves this code
        // as the location.
        new CleanTask().execute(code);

        NetRequest request = new NetRequest(getActivity());
        request.setTag(code);
        String url = "https://video.service.example/api/account/live/set_country?country_code=" + code + "&api_token=" + App.instance().getApiToken();
        App.debug(LOG_TAG, "Set Country " + code);
        request.setRequestUrl(url);
        // The server's answer is only logged; a failed request shows a network error toast but
        // does not undo the local change.
        request.setOnNetResponseListener(new OnNetResponse() {
            @Override
            public void onResponseCompleted(JsonObject response, Object tag) {
                App.debug(LOG_TAG, response.toString());
            }

            @Override
            public void onResponseFailed(NetError error, String responseText, Object tag) {
                Toast.makeText(getActivity(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            }
        });
        request.load();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mHasLocationLayout = view.findViewById(R.id.has_location_layout);
        mNoLocationLayout = view.findViewById(R.id.no_location_layout);

        mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_layout);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        setupSwipeRefreshLayout();
        setupRecyclerView();
        mAdapter = new ChannelAdapter(getActivity());
        mRecyclerView.setAdapter(mAdapter);

        App.debug(LOG_TAG, "This device DPI info(" + Utils.getDensityName(getActivity()) + ")");

        countryPicker = CountryPicker.newInstance("Select Country");
        countryPicker.setListener(this);

        // With no location only the picker layout is shown, and its button opens the country
        // dialog; otherwise the grid is shown.
        if (App.instance().getLocation() == null) {

            mHasLocationLayout.setVisibility(View.GONE);
            mNoLocationLayout.setVisibility(View.VISIBLE);

            view.findViewById(R.id.picker).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    countryPicker.show(
                            getActivity().getSupportFragmentManager(),
                            "COUNTRY_PICKER");
                }
            });

        } else {

            mHasLocationLayout.setVisibility(View.VISIBLE);
            mNoLocationLayout.setVisibility(View.GONE);
        }

           /*
        * Resetting watching now program
        * */
        App.debug(LOG_TAG, "OnStart : Resetting watching now program");
        App.instance().setWatchingNowProgram(0);

        App.debug(LOG_TAG, "Registering broadcast receiver for LiveProgramsRefreshService");
        App.debug(LOG_TAG, "Registering broadcast receiver for WatchingNowRefreshService");

        IntentFilter filter = new IntentFilter();
        filter.addAction("chat.tele.android.services.action.LOAD_START");
        filter.addAction("chat.tele.android.services.action.LOAD_COMPLETE");
        filter.addAction("chat.tele.android.services.action.REFRESH");
        // Kept until onDestroy, so a view made again must not register it a second time
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, filter);

        SubscribeIntentService.startActionSubscribe(getActivity(), new String[]{"live_program"});
        // The loader lives in the activity's LoaderManager under App.CHANNELS_LOADER_ID. If one
        // with that id already exists, initLoader reuses it and delivers its latest data to this
        // fragment.
        getActivity().getSupportLoaderManager().initLoader(App.CHANNELS_LOADER_ID, null, this);
    }

    @Override
    public Loader<ArrayList<Channel>> onCreateLoader(int id, Bundle args) {

        // The refresh indicator is turned on here, and turned off in onLoadFinished or when a
        // LOAD_COMPLETE broadcast arrives.
        setRefreshing(true);
        return new DataBaseLoader<Channel>(getActivity(),
                new Channel(), null, null, null, null,
                "sort_key ASC", null);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Channel>> loader, ArrayList<Channel> data) {

        // Results are dropped while no country is chosen. This includes the gap after
        // onSelectCountry clears the location and before CleanTask sets it.
        if (App.instance().getLocation() == null) {

            App.debug(LOG_TAG, "No location set for this user >> Ignoring ...");

        } else {

            chanelList.clear();
            chanelList.addAll(data);

            mAdapter.addItems(chanelList);
            setRefreshing(false);

            // An empty local table starts a refresh through the service, whose LOAD_COMPLETE
            // broadcast then fills the list.
            if (chanelList.size() == 0) {

                LiveProgramsRefreshService.manuelStart(getActivity());
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Channel>> loader) {

    }

    @Override
    public void onRefresh() {
        LiveProgramsRefreshService.manuelStart(getActivity());
    }

    private void setupSwipeRefreshLayout() {
        mSwipeLayout.setOnRefreshListener(this);
        setLayoutManager();
    }

    private void setupRecyclerView() {

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), mRecyclerView,
                new RecyclerItemClickListener.OnItemClickListener() {

                    @Override
                    public void onItemClick(View view, int position) {

                        Intent intent = new Intent(getActivity(), ChannelDetailActivity.class);
                        Channel item = chanelList.get(position);
                        intent.putExtra("extra_channel", item);
                        startActivity(intent);

                        App.debug(LOG_TAG, "Storing current program as watching now program info('id=" + item.getId()
                                + "', Title =" + item.getTitle() + ",ChannelId = " + item.getId() + ")");

                        // The channel's own id is stored both as the watching-now program and as
                        // the active channel before the refresh service starts.
                        App.instance().setWatchingNowProgram(item.getId());
                        App.instance().setActiveChannel(item.getId());
                        WatchingNowRefreshService.startAction(getActivity());
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {

                    }
                }));
    }

    /**
     * Columns are the screen width in dp divided by a 150 dp cell, rounded to the nearest whole
     * number. Example: 1080 px at density 3 is 360 dp, and 360 / 150 = 2.4 gives 2 columns; 1200
     * px at density 2 is 600 dp and gives 4.
     */
    private void setLayoutManager() {

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        int cellWidth = 150;
        float dpWidth = outMetrics.widthPixels / density;
        int columns = Math.round(dpWidth / cellWidth);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), columns);
        mRecyclerView.setLayoutManager(gridLayoutManager);
    }

    /**
     * The change is posted with a 100 ms delay on the layout's own queue, so it runs on the main
     * thread; before the layout is found, nothing happens.
     */
    private void setRefreshing(final boolean state) {
        if (mSwipeLayout != null) {
            mSwipeLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSwipeLayout.setRefreshing(state);
                }
            }, 100);
        }
    }

    /**
     * Takes the country code as its only argument. Every stored channel row is deleted one by one,
     * and only then is the code saved as the location, so onLoadFinished keeps ignoring results
     * until the table has been emptied.
     */
    private class CleanTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... strings) {

            String code = strings[0];
            Channel dummy = new Channel();
            ArrayList<Channel> out = dummy.fromCursor(Database.instance().fetch(dummy.table(), null, null, null, null, null, null, null));
            for (int i = 0; i < out.size(); i++) {
                out.get(i).delete();
            }

            App.instance().setLocation(code);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // Back on the main thread, a manual refresh starts for the newly chosen country.
            onRefresh();
        }
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            App.debug(LOG_TAG, "Broadcast received with action " + action);
            // LOAD_START and LOAD_COMPLETE drive the refresh indicator, and REFRESH changes a
            // single channel in place.
            switch (action) {

                case "chat.tele.android.services.action.LOAD_START":
                    App.debug(LOG_TAG, "LivePrograms refresh start");
                    setRefreshing(true);
                    break;

                case "chat.tele.android.services.action.LOAD_COMPLETE":

                    App.debug(LOG_TAG, "LivePrograms refresh completed : restarting loader");

                    // The list is replaced straight from the "channels" extra of the broadcast;
                    // the loader plays no part here.
                    ArrayList<Channel> channels = (ArrayList<Channel>) intent.getSerializableExtra("channels");
                    chanelList.clear();
                    chanelList.addAll(channels);
                    mAdapter.addItems(chanelList);
                    setRefreshing(false);
                    break;

                case "chat.tele.android.services.action.REFRESH":
                    Channel channel = (Channel) intent.getSerializableExtra("extra_program");
                    mAdapter.updateItem(channel);
                    break;
            }
        }
    };
}
