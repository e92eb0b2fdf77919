/*
 * Shows a swipe-to-refresh list of discussion themes loaded from a server and opens ThemeActivity
 * for a tapped theme. onViewCreated wires the RecyclerView, adapter and refresh listener, then
 * sends a POST request; a swipe sends the same request again. The fragment receives the network
 * callbacks itself: an "ok" response goes to InstallTask, which turns each JSON entry into a Theme
 * on a worker thread, and then fills themesList and the adapter on the UI thread. The spinner is
 * turned off after a failed request, a non-ok status, or a finished parse.
 */
package chat.tele.android.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import chat.tele.android.App;
import chat.tele.android.R;
import chat.tele.android.activities.ThemeActivity;
import chat.tele.android.adapters.ThemeAdapter;
import chat.tele.android.helpers.DateUtils;
import chat.tele.android.helpers.RecyclerItemClickListener;
import chat.tele.android.models.Channel;
import chat.tele.android.models.Program;
import chat.tele.android.models.Theme;

import com.carrapide.clibandroid.net.NetError;
import com.carrapide.clibandroid.net.NetMethod;
import com.carrapide.clibandroid.net.NetRequest;
import com.carrapide.clibandroid.net.OnNetResponse;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class ThemeFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, OnNetResponse {
    private static final String LOG_TAG = "ThemeFragment";

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ThemeAdapter mAdapter;
    /**
     * Holds the themes from the last parsed response; the click handler indexes it by the tapped
     * position, and it is only written on the UI thread in onPostExecute.
     */
    private ArrayList<Theme> themesList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_theme, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Theme theme = themesList.get(position);
                Intent intent = new Intent(getActivity(), ThemeActivity.class);
                // The key string must match the one the receiving activity reads, and Theme must
                // be Parcelable or Serializable for this putExtra call to accept it.
                intent.putExtra("chat.tele.android.activities.ThemeActivity.extras.EXTRA_THEME", theme);
                startActivity(intent);
            }

            // Long presses are ignored.
            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_layout);
        // The fragment is the listener, so a swipe-down gesture ends up in onRefresh.
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mAdapter = new ThemeAdapter(getActivity());
        recyclerView.setAdapter(mAdapter);

        // No swipe gesture started this first load, so the spinner is switched on by hand before
        // the request goes out.
        setRefreshing(true);
        loadDiscussions();
    }

    @Override
    public void onRefresh() {
        // The swipe gesture already shows the spinner, so only the request is needed here.
        loadDiscussions();
    }

    /**
     * Sends a POST with the app's API token as its only parameter; the reply arrives in
     * onResponseCompleted or onResponseFailed because this fragment is the listener.
     */
    private void loadDiscussions() {
        NetRequest netRequest = new NetRequest(getActivity());
        netRequest.setOnNetResponseListener(this);
        netRequest.setRequestMethod(NetMethod.POST);
        netRequest.setRequestUrl("https://videos-api.example/api/live/discussions");
        netRequest.addParameter("api_token", App.instance().getApiToken());
        netRequest.load();
    }


    /**
     * Every spinner change is posted with the same 100 ms delay on the layout's queue, so the true
     * set in onViewCreated and a later false keep their order.
     */
    private void setRefreshing(final boolean status) {
        mSwipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(status);
            }
        }, 100);
    }

    /**
     * Runs with the JSON body. An "ok" status passes the whole object to InstallTask, so the
     * entries are parsed off the UI thread.
     */
    @Override
    public void onResponseCompleted(JsonObject response, Object tag) {
        App.debug(LOG_TAG, response.toString());
        // The response must carry a "status" field. Any status other than "ok" stops the spinner
        // without parsing.
        String status = response.get("status").getAsString();

        if (status.equals("ok")) {
            new InstallTask().execute(response);
        } else {
            setRefreshing(false);
        }
    }

    /**
     * Only stops the spinner; themesList and the adapter keep whatever they held before.
     */
    @Override
    public void onResponseFailed(NetError error, String responseText, Object tag) {
        App.error(LOG_TAG, "--NVet eroor-n -" + responseText);
        setRefreshing(false);
    }

    /**
     * Only jsonObjects[0] is read. It builds a fresh list in doInBackground and publishes it in
     * onPostExecute.
     */
    private class InstallTask extends AsyncTask<JsonObject, Void, ArrayList<Theme>> {
        @Override
        protected ArrayList<Theme> doInBackground(JsonObject... jsonObjects) {
            ArrayList<Theme> themes = new ArrayList<>();
            // A response with status "ok" but no "entries" field makes get return null, and
            // parsing fails with an exception.
            JsonArray entries = jsonObjects[0].get("entries").getAsJsonArray();
            Gson gson = new Gson();

            for (int i = 0; i < entries.size(); i++) {
                JsonObject object = entries.get(i).getAsJsonObject();
                Theme discussion = new Theme();

                // id, title, channel, channel_programme and create_date must be present in every
                // entry; attachment and num_messages may be missing or null and then leave the
                // Theme's defaults.
                discussion.setId(object.get("id").getAsLong());

                discussion.setTitle(object.get("title").getAsString());

                if (object.has("attachment") && !object.get("attachment").isJsonNull()) {
                    // The image is the "url" string inside the attachment object.
                    discussion.setImage(object.get("attachment").getAsJsonObject().get("url").getAsString());
                }

                if (object.has("num_messages") && !object.get("num_messages").isJsonNull()) {
                    discussion.setNumMessages(object.get("num_messages").getAsLong());
                }

                // Gson fills Channel by matching JSON keys to field names.
                Channel channel = gson.fromJson(object.get("channel").getAsJsonObject(), Channel.class);
                discussion.setChannel(channel);

                // The key itself must exist, because get would return null and throw, but its
                // value may be JSON null, which leaves the program unset.
                if(!object.get("channel_programme").isJsonNull()) {
                    Program program = gson.fromJson(object.get("channel_programme").getAsJsonObject(), Program.class);
                    discussion.setProgram(program);
                }

                // A value with a space and no slash is parsed as yyyy-MM-dd HH:mm:ss in UTC; a
                // string that fails to parse gives a null date rather than an exception.
                discussion.setDate(DateUtils.formatDate(object.get("create_date").getAsString()));

                themes.add(discussion);
            }

            return themes;
        }

        @Override
        protected void onPostExecute(ArrayList<Theme> discussions) {
            super.onPostExecute(discussions);
            // Clearing before addAll makes the lookup list match only the latest response.
            themesList.clear();
            themesList.addAll(discussions);

            mAdapter.addItems(discussions);

            setRefreshing(false);
        }
    }
}
