/*
 * Shows the earlier programs of one channel as a list that the server sends page by page. Pulling
 * down from the top starts again at page 1, and pulling up from the bottom asks for the next page.
 * Each request goes out from loadData, and its answer comes back to this fragment. InstallTask
 * turns a successful answer into Program objects off the main thread, and the list is then rebuilt
 * on the main thread.
 */
package chat.tele.android.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import chat.tele.android.App;
import chat.tele.android.R;
import chat.tele.android.adapters.PreviousAdapter;
import chat.tele.android.helpers.OnVideoLikeListener;
import chat.tele.android.models.Channel;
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

public class PreviousFragment extends Fragment implements SwipyRefreshLayout.OnRefreshListener, OnNetResponse, OnVideoLikeListener {

    private static final String ARG_CHANNEL = "arg_channel";

    private SwipyRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private PreviousAdapter mAdapter;

    /**
     * The page that the next loadData call asks for; it starts at 1.
     */
    private int currentPage = 1;
    /**
     * Read from the arguments set by newInstance. loadData reads its id, so the fragment has to be
     * created through newInstance.
     */
    private Channel mChannel;

    private ArrayList<Program> programList = new ArrayList<>();

    public static PreviousFragment newInstance(Channel channel) {
        PreviousFragment fragment = new PreviousFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CHANNEL, channel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mChannel = (Channel) args.getSerializable(ARG_CHANNEL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_previous, container, false);
        mSwipeRefreshLayout = (SwipyRefreshLayout) rootView.findViewById(R.id.swipyrefreshlayout);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        return rootView;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSwipeRefreshLayout.setOnRefreshListener(this);
        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(linearLayoutManager);

        mAdapter = new PreviousAdapter(getActivity(), this);
        mRecyclerView.setAdapter(mAdapter);

        loadData();
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection swipyRefreshLayoutDirection) {

        // Example: with pages 1 and 2 shown, a bottom pull sets the page to 3 and a top pull sets
        // it back to 1. The page changes before the request, so InstallTask later reads the page
        // that was asked for.
        if (swipyRefreshLayoutDirection == SwipyRefreshLayoutDirection.TOP) {

            currentPage = 1;
        } else {

            currentPage++;
        }

        loadData();
    }

    public void loadData() {

        setRefreshing(true);
        NetRequest request = new NetRequest(getActivity());
        // The channel id is part of the path and the page is sent as a request parameter; the
        // answer comes back to onResponseCompleted or onResponseFailed.
        request.setRequestUrl(App.getUrl("http://video.service.example/api/live/previous_programmes/" + mChannel.getId()));
        request.addParameter("page", currentPage);
        request.setOnNetResponseListener(this);
        request.load();
    }

    /**
     * Posted with a 100 ms delay on the layout's queue, so the change runs on the main thread.
     */
    private void setRefreshing(final boolean state) {
        mSwipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(state);
            }
        }, 100);
    }

    @Override
    public void onResponseCompleted(JsonObject response, Object tag) {

        System.out.println("Response " + response.toString());

        // Only an answer with status "ok" is parsed; any other status shows a network error and
        // stops the indicator.
        if (response.has("status")) {

            if (response.get("status").getAsString().equals("ok")) {

                new InstallTask().execute(response);

            } else {

                Toast.makeText(getActivity(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                setRefreshing(false);
            }
        }

    }

    @Override
    public void onResponseFailed(NetError error, String responseText, Object tag) {

        setRefreshing(false);
        Toast.makeText(getActivity(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();

    }

    private class InstallTask extends AsyncTask<JsonObject, Void, ArrayList<Program>> {

        @Override
        protected ArrayList<Program> doInBackground(JsonObject... jsonObjects) {

            JsonObject response = jsonObjects[0];

            // Each element of the "entries" array becomes one Program, in the same order.
            JsonArray entries = response.get("entries").getAsJsonArray();
            ArrayList<Program> out = new ArrayList<>();
            for (int i = 0; i < entries.size(); i++) {

                JsonObject entry = entries.get(i).getAsJsonObject();

                Program program = Program.objectFromGson(entry);


                out.add(program);
            }
            return out;
        }

        @Override
        protected void onPostExecute(ArrayList<Program> programs) {
            super.onPostExecute(programs);

            // Page 1 replaces the list, and later pages append to it
            if (currentPage <= 1) {
                programList.clear();
            }
            programList.addAll(programs);
            // The whole collected list goes to the adapter each time, not just the new page.
            mAdapter.addItems(programList);
            setRefreshing(false);
        }
    }

    @Override
    public void onLikeClicked(Video video) {

    }
}
