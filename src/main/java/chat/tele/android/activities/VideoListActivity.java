/*
 * Shows a paged list of videos for the program passed in the intent, fetched from the server one
 * page at a time. A top pull reloads page 1 and a bottom pull asks for the next page; each pull
 * goes through loadData, which turns the spinner on and sends a NetRequest with this activity as
 * listener. An "ok" response is parsed off the main thread by InstallTask, which then replaces or
 * extends the list and stops the spinner. currentPage is shared by onRefresh, onResponseFailed and
 * InstallTask, so it must still name the page just asked for when the response comes back.
 */
package chat.tele.android.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import chat.tele.android.App;
import chat.tele.android.R;
import chat.tele.android.adapters.VideoAdapter;
import chat.tele.android.helpers.OnVideoLikeListener;
import chat.tele.android.models.Program;
import chat.tele.android.models.Video;

import com.carrapide.clibandroid.net.NetError;
import com.carrapide.clibandroid.net.NetRequest;
import com.carrapide.clibandroid.net.OnNetResponse;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;

public class VideoListActivity extends AppCompatActivity implements OnVideoLikeListener, SwipyRefreshLayout.OnRefreshListener, OnNetResponse {

    public static final String EXTRA_PROGRAM = "extra_programm";
    private static final String LOG_TAG = "VideoListActivity";
    private SwipyRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private VideoAdapter mAdapter;
    /**
     * Page number sent in the URL, starting at 1; a top pull resets it, a bottom pull raises it
     * and a failed request lowers it again.
     */
    private int currentPage = 1;
    private Program mProgram;
    /**
     * Copy of every video shown so far; cleared when page 1 arrives, extended for later pages.
     */
    private ArrayList<Video> videoList = new ArrayList<>();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent must carry a Program under EXTRA_PROGRAM, since its title is set on the
        // toolbar and its id goes into every request URL.
        mProgram = (Program) getIntent().getSerializableExtra(EXTRA_PROGRAM);
        setContentView(R.layout.activity_video_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(mProgram.getTitle());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mSwipeRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipyrefreshlayout);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new VideoAdapter(this, this);
        mRecyclerView.setAdapter(mAdapter);
        // The first page is requested as soon as the views are ready, with currentPage still at 1.
        loadData();
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection swipyRefreshLayoutDirection) {
        // Any direction other than TOP counts as a bottom pull; for example at page 3 a top pull
        // sets 1 and a bottom pull sets 4.
        if (swipyRefreshLayoutDirection == SwipyRefreshLayoutDirection.TOP) {
            currentPage = 1;
        } else {
            currentPage = currentPage + 1;
        }
        loadData();
    }

    public void loadData() {
        setRefreshing(true);
        NetRequest netRequest = new NetRequest(this);
        // The URL ends with the program id and the page, for example ".../videos/42/1".
        netRequest.setRequestUrl(App.getUrl("http://video.tele.example/api/channel_programme/videos/" + mProgram.getId() + "/" + currentPage));
        netRequest.setOnNetResponseListener(this);
        netRequest.load();
    }

    private void setRefreshing(final boolean state) {
        // The change is run on the UI thread 100 ms after posting, so successive calls apply in
        // the order they were made and the last one decides the spinner state.
        mSwipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(state);
            }
        }, 100);
    }

    @Override
    public void onResponseCompleted(JsonObject response, Object tag) {
        App.debug(LOG_TAG, "Response " + response.toString());
        // Only a status of "ok" is parsed; any other status shows an error and stops the spinner,
        // and a response without a status key does neither, leaving the spinner on.
        if (response.has("status")) {
            if (response.get("status").getAsString().equals("ok")) {
                new InstallTask().execute(response);
            } else {
                Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                setRefreshing(false);
            }
        }
    }

    @Override
    public void onResponseFailed(NetError error, String responseText, Object tag) {
        // The page that failed is asked again on the next bottom pull
        if (currentPage > 1) {
            // For example a bottom pull moves page 2 to 3; if page 3 fails the counter returns to
            // 2, while a failed page 1 stays at 1.
            currentPage = currentPage - 1;
        }
        setRefreshing(false);
        Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onLikeClicked(Video video) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow enabled in onCreate closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Builds Video objects from the response in the background and hands them to the adapter on
     * the UI thread.
     */
    private class InstallTask extends AsyncTask<JsonObject, Void, ArrayList<Video>> {

        @Override
        protected ArrayList<Video> doInBackground(JsonObject... params) {
            JsonArray videosJson;
            // The response must hold an "entries" array, and each entry needs
            // "channel_programme.id", "title", "video" and "youtube".
            videosJson = params[0].get("entries").getAsJsonArray();
            ArrayList<Video> videos = new ArrayList<>();

            for (int i = 0; i < videosJson.size(); i++) {
                String type;
                String source;

                JsonObject item = videosJson.get(i).getAsJsonObject();

                Video video = Video.objectFromGson(item);
                video.setProgramId(item.get("channel_programme").getAsJsonObject().get("id").getAsLong());

                video.setTitle(item.get("title").getAsString());

                // A local file is preferred: if "video" is "clip.mp4" the type is "local" with
                // that source, but if it is empty or the text "false" the type becomes "youtube"
                // and the source is the "youtube" field.
                type = "local";
                source = item.get("video").getAsString();
                if (source.isEmpty() || source.equals("false")) {
                    type = "youtube";
                    source = item.get("youtube").getAsString();
                }
                video.setType(type);
                video.setSource(source);
                videos.add(video);
            }
            return videos;
        }

        @Override
        protected void onPostExecute(ArrayList<Video> videos) {
            super.onPostExecute(videos);
            // Page 1 replaces the list, later pages are appended, and the adapter is told through
            // currentPage > 1 whether the rows are from a later page.
            if (currentPage <= 1) {
                videoList.clear();
            }
            videoList.addAll(videos);
            mAdapter.addItems(videos, currentPage > 1);
            setRefreshing(false);
        }
    }
}
