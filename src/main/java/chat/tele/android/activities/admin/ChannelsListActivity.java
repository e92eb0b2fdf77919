/*
 * Admin screen that lists TV channels from a local database cache and refreshes them from the
 * server. Loader 999 reads the stored AdminChannel rows; an empty result, or a swipe refresh,
 * sends a request for the channel list. InstallTask stores each fetched channel by id, updating a
 * row that already exists and saving a new one otherwise, then gives the list to the adapter and
 * stops the spinner. Tapping a row opens ProgramsListActivity for that channel, the menu's switch
 * item goes to ChannelActivity, and leaving the screen starts CleanAdminIntentService.
 */
package chat.tele.android.activities.admin;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import chat.tele.android.App;
import chat.tele.android.R;
import chat.tele.android.activities.ChannelActivity;
import chat.tele.android.adapters.admin.AdminChannelAdapter;
import chat.tele.android.helpers.RecyclerItemClickListener;
import chat.tele.android.helpers.database.DataBaseLoader;
import chat.tele.android.models.AdminChannel;
import chat.tele.android.services.CleanAdminIntentService;

import com.carrapide.clibandroid.net.NetError;
import com.carrapide.clibandroid.net.NetRequest;
import com.carrapide.clibandroid.net.OnNetResponse;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class ChannelsListActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<ArrayList<AdminChannel>>,
        SwipeRefreshLayout.OnRefreshListener, OnNetResponse {

    private AdminChannelAdapter mAdapter;
    private SwipeRefreshLayout mSwipeLayout;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channels_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new AdminChannelAdapter(this);
        recyclerView.setAdapter(mAdapter);
        // A tap passes the adapter item at that position to ProgramsListActivity as a serializable
        // extra; long presses do nothing.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView,
                new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        AdminChannel channel = mAdapter.getItem(position);
                        Intent intent = new Intent(ChannelsListActivity.this, ProgramsListActivity.class);
                        intent.putExtra(ProgramsListActivity.EXTRA_CHANNEL, channel);
                        startActivity(intent);
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {

                    }
                }));
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
        mSwipeLayout.setOnRefreshListener(this);
        setTitle("TV Channels");
        // initLoader gives back the existing loader with id 999 if there is one, such as after a
        // rotation, instead of creating a new one, so onCreateLoader runs only for a fresh loader.
        getSupportLoaderManager().initLoader(999, null, this);
    }

    @Override
    public Loader<ArrayList<AdminChannel>> onCreateLoader(int id, Bundle args) {
        // The spinner is turned on when the loader is created. It is turned off by onLoadFinished
        // with data, by InstallTask or by a failed request.
        setRefreshing(true);
        // Unlike ProgramsListActivity no selection or arguments are passed, so the loader is given
        // no filter on the stored channels.
        return new DataBaseLoader<>(this, new AdminChannel(), null, null, null, null, null, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.admin, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The switch item replaces this admin screen with ChannelActivity, so back does not return
        // here.
        if (item.getItemId() == R.id.app_switch) {
            Intent intent = new Intent(this, ChannelActivity.class);
            startActivity(intent);
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void setRefreshing(final boolean refreshing) {
        // Posted to the layout's queue 10 ms later, so calls take effect on the UI thread in the
        // order made.
        mSwipeLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSwipeLayout.setRefreshing(refreshing);
            }
        }, 10);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<AdminChannel>> loader, ArrayList<AdminChannel> data) {
        // An empty cache triggers a network fetch and the spinner stays on until InstallTask
        // finishes or the request fails. With cached rows the spinner stops here.
        mAdapter.addItems(data);
        if (data.size() == 0)
            loadData();
        else
            setRefreshing(false);
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<AdminChannel>> loader) {

    }

    @Override
    public void onRefresh() {
        // A swipe always asks the server, even when cached rows are already shown.
        loadData();
    }

    private void loadData() {
        NetRequest netRequest = new NetRequest(this);
        // The whole channel list comes in one request; there is no paging here.
        netRequest.setRequestUrl(App.getUrl("http://video.tele.example/api/channel/list"));
        netRequest.setOnNetResponseListener(this);
        netRequest.load();
    }

    @Override
    protected void onDestroy() {
        // The cleanup service is started from the application object, before super.onDestroy, so
        // it runs on after this activity is gone.
        Intent intent = new Intent(App.instance(), CleanAdminIntentService.class);
        startService(intent);
        super.onDestroy();
    }

    @Override
    public void onResponseCompleted(JsonObject response, Object tag) {
        // The response is passed on without checking a status field; it only needs an "entries"
        // array for InstallTask.
        new InstallTask().execute(response);
    }

    @Override
    public void onResponseFailed(NetError error, String responseText, Object tag) {
        setRefreshing(false);
        Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
    }

    private class InstallTask extends AsyncTask<JsonObject, Void, ArrayList<AdminChannel>> {

        @Override
        protected ArrayList<AdminChannel> doInBackground(JsonObject... params) {
            // Each parsed channel is looked up by id, so fetching the same channel again updates
            // its stored row rather than saving a second one.
            ArrayList<AdminChannel> channels = AdminChannel.objectFromGson(params[0].get("entries").getAsJsonArray());

            for (int i = 0; i < channels.size(); i++) {
                AdminChannel adminChannel = AdminChannel.findBy("id", channels.get(i).getId());
                if (adminChannel != null)
                    channels.get(i).update();
                else
                    channels.get(i).save();
            }
            return channels;
        }

        @Override
        protected void onPostExecute(ArrayList<AdminChannel> channels) {
            super.onPostExecute(channels);
            // The fetched list, not a fresh database read, is what the adapter receives.
            mAdapter.addItems(channels);
            setRefreshing(false);
        }
    }
}
