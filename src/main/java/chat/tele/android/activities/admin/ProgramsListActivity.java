/*
 * Admin screen that lists the programs of one channel, passed in the intent, from a local database
 * cache refreshed from the server. Loader 998 reads the stored AdminProgram rows whose channel_id
 * matches the channel; an empty result, or a swipe refresh, sends a request for that channel's
 * programs. InstallTask turns each program's on-air value into "yes" or "no", updates or saves it
 * by id, and hands the list to the adapter before stopping the spinner.
 */
package chat.tele.android.activities.admin;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import chat.tele.android.App;
import chat.tele.android.R;
import chat.tele.android.adapters.admin.AdminProgramAdapter;
import chat.tele.android.helpers.database.DataBaseLoader;
import chat.tele.android.models.AdminChannel;
import chat.tele.android.models.AdminProgram;

import com.carrapide.clibandroid.net.NetError;
import com.carrapide.clibandroid.net.NetRequest;
import com.carrapide.clibandroid.net.OnNetResponse;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class ProgramsListActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<ArrayList<AdminProgram>>,
        SwipeRefreshLayout.OnRefreshListener, OnNetResponse {

    public static final String EXTRA_CHANNEL = "extra_channel";
    private AdminProgramAdapter mAdapter;
    private SwipeRefreshLayout mSwipeLayout;
    private AdminChannel mChannel;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_programs_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The intent must carry an AdminChannel under EXTRA_CHANNEL; its title builds the screen
        // title and its id filters the cache and forms the request URL.
        mChannel = (AdminChannel) getIntent().getSerializableExtra(EXTRA_CHANNEL);

        setTitle(mChannel.getTitle() + " : Programs List");

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new AdminProgramAdapter(this);
        recyclerView.setAdapter(mAdapter);

        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
        mSwipeLayout.setOnRefreshListener(this);

        // A loader already running under id 998 is reused rather than created again.
        getSupportLoaderManager().initLoader(998, null, this);
    }

    @Override
    public Loader<ArrayList<AdminProgram>> onCreateLoader(int id, Bundle args) {
        setRefreshing(true);
        // The channel id is bound as a string to the single placeholder, so channel 7 reads rows
        // where channel_id=7.
        return new DataBaseLoader<>(this, new AdminProgram(),
                "channel_id=?", new String[]{String.valueOf(mChannel.getId())},
                null, null, null, null);
    }

    private void setRefreshing(final boolean refreshing) {
        // Runs 10 ms later on the UI thread, so the spinner ends up in the state of the last call.
        mSwipeLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSwipeLayout.setRefreshing(refreshing);
            }
        }, 10);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<AdminProgram>> loader, ArrayList<AdminProgram> data) {
        mAdapter.addItems(data);
        // With no cached programs for this channel a server fetch starts and the spinner stays on
        // until InstallTask ends or the request fails.
        if (data.size() == 0)
            loadData();
        else
            setRefreshing(false);
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<AdminProgram>> loader) {

    }

    @Override
    public void onRefresh() {
        loadData();
    }

    private void loadData() {
        NetRequest netRequest = new NetRequest(this);
        // For channel 7 the request goes to ".../channel/channel_programme/7?_all=1".
        netRequest.setRequestUrl(App.getUrl("http://video.tele.example/api/channel/channel_programme/" + mChannel.getId() + "?_all=1"));
        netRequest.setOnNetResponseListener(this);
        netRequest.load();
    }

    @Override
    public void onResponseCompleted(JsonObject response, Object tag) {
        new InstallTask().execute(response);
    }

    @Override
    public void onResponseFailed(NetError error, String responseText, Object tag) {
        setRefreshing(false);
        Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Only the base cleanup runs here; this screen starts no service when it closes.
     */
    protected void onDestroy() {
        super.onDestroy();
    }

    private class InstallTask extends AsyncTask<JsonObject, Void, ArrayList<AdminProgram>> {

        @Override
        protected ArrayList<AdminProgram> doInBackground(JsonObject... params) {
            ArrayList<AdminProgram> programs = AdminProgram.objectFromGson(params[0].get("entries").getAsJsonArray());

            for (int i = 0; i < programs.size(); i++) {
                AdminProgram adminProgram = AdminProgram.findBy("id", programs.get(i).getId());
                if (adminProgram != null) {
                    // An on-air value of "1" becomes "yes" and any other value becomes "no", both
                    // before an update and before a first save; getOnAir must not be null.
                    if (programs.get(i).getOnAir().equals("1"))
                        programs.get(i).setOnAir("yes");
                    else
                        programs.get(i).setOnAir("no");
                    programs.get(i).update();
                } else {
                    if (programs.get(i).getOnAir().equals("1"))
                        programs.get(i).setOnAir("yes");
                    else
                        programs.get(i).setOnAir("no");
                    programs.get(i).save();
                }
            }
            return programs;
        }

        @Override
        protected void onPostExecute(ArrayList<AdminProgram> programs) {
            super.onPostExecute(programs);
            // The adapter gets the converted programs straight from the response, after they have
            // been written to the database.
            mAdapter.addItems(programs);
            setRefreshing(false);
        }
    }
}
