/*
 * Lists a channel's admin programs with a checkbox each, and turns a program's live state on or
 * off both in the local database and on the server. A click saves the new state. UpdateTask then
 * switches off every other program of the same channel in the background, reloads the rows and
 * sends the set-live request. The answer to that request comes back to this adapter as its
 * OnNetResponse listener. The requestIsRunning flag lets only one update run at a time; the click
 * sets it and either response callback clears it. When the server refuses or the request fails,
 * putBack undoes the change using the programs kept in switchedOff.
 */
package chat.tele.android.adapters.admin;

import android.content.Context;
import android.os.AsyncTask;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import chat.tele.android.App;
import chat.tele.android.R;
import chat.tele.android.helpers.database.Database;
import chat.tele.android.models.AdminProgram;

import com.carrapide.clibandroid.net.NetError;
import com.carrapide.clibandroid.net.NetRequest;
import com.carrapide.clibandroid.net.OnNetResponse;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

public class AdminProgramAdapter extends RecyclerView.Adapter<AdminProgramAdapter.ViewHolder> implements OnNetResponse {

    private final Context context;
    /**
     * True from a checkbox click until onResponseCompleted or onResponseFailed runs; while it is
     * set, further clicks are undone instead of starting a second update.
     */
    private boolean requestIsRunning;

    public AdminProgramAdapter(Context context) {
        this.context = context;
    }

    /**
     * Rows shown, in order; addItems and UpdateTask replace the whole list, while updateItem and
     * the response handlers swap single entries.
     */
    private ArrayList<AdminProgram> items = new ArrayList<>();
    /**
     * The others of the channel that UpdateTask switched off, switched on again when the program
     * is not set live.
     */
    private ArrayList<AdminProgram> switchedOff = new ArrayList<>();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemLayoutView = LayoutInflater.from(context).inflate(R.layout.admin_program_row_item, viewGroup, false);
        return new ViewHolder(itemLayoutView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {

        final AdminProgram program = items.get(i);
        viewHolder.title.setText(program.getTitle());

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .considerExifParams(true)
                .build();

        final CheckBox checkBox = viewHolder.checkBox;
        // By the time onClick runs, the CheckBox has already toggled itself, so isChecked gives
        // the state the user asked for.
        viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!requestIsRunning) {

                    requestIsRunning = true;
                    if (checkBox.isChecked()) {
                        program.setOnAir("yes");
                    } else {
                        program.setOnAir("no");
                    }
                    // The clicked program is saved before the task starts, so the database read in
                    // UpdateTask already sees its new on-air value.
                    program.update();
                    new UpdateTask(program.getChannelId()).execute(program);

                } else {

                    // Busy case: the toggle the click just made is reversed, so the box keeps
                    // showing the stored state.
                    if (checkBox.isChecked()) {
                        checkBox.setChecked(false);
                    } else {
                        checkBox.setChecked(true);
                    }
                    Snackbar.make(checkBox, "Update in progress, Please wait", Snackbar.LENGTH_LONG).show();
                }
            }
        });

        // Any value other than "no" shows as checked. Calling setChecked does not fire the click
        // listener above, so binding a row starts no update.
        if (program.getOnAir().equals("no")) {
            viewHolder.checkBox.setChecked(false);
        } else {
            viewHolder.checkBox.setChecked(true);
        }

        App.instance().getImageLoader().displayImage(program.getLogo(), viewHolder.logo, options);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        ImageView logo;
        CheckBox checkBox;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);

            title = (TextView) itemLayoutView.findViewById(R.id.title);
            logo = (ImageView) itemLayoutView.findViewById(R.id.logo);
            checkBox = (CheckBox) itemLayoutView.findViewById(R.id.checkbox);
        }
    }

    public void addItems(ArrayList<AdminProgram> programs) {
        items.clear();
        items.addAll(programs);
        notifyDataSetChanged();
    }

    public AdminProgram getItem(int i) {
        return items.get(i);
    }

    public void updateItem(int i, AdminProgram program) {
        items.set(i, program);
        notifyItemChanged(i);
    }

    @Override
    public void onResponseCompleted(JsonObject response, Object tag) {

        App.debug("AdminPAdapter", "Server response " + response.toString());
        AdminProgram adminProgram = (AdminProgram) tag;
        // On status "ok" the on-air value comes from the server's boolean "live" field, not from
        // the click, and the row with the same id is replaced and redrawn.
        if (response.get("status").getAsString().equals("ok")) {

            Toast.makeText(context, adminProgram.getTitle() + " Live set successfully", Toast.LENGTH_SHORT).show();
            for (int i = 0; i < items.size(); i++) {

                if (items.get(i).getId() == adminProgram.getId()) {

                    adminProgram.setOnAir(response.get("live").getAsBoolean() ? "yes" : "no");
                    adminProgram.update();
                    items.set(i, adminProgram);
                    notifyItemChanged(i);
                    break;
                }
            }

        } else {
            Toast.makeText(context, adminProgram.getTitle() + " Live set failed with status !ok", Toast.LENGTH_LONG).show();
            putBack(adminProgram);
        }

        requestIsRunning = false;
    }

    @Override
    public void onResponseFailed(NetError error, String responseText, Object tag) {

        App.debug("AdminPAdapter", "Server error " + error.toString() + " | " + responseText);
        AdminProgram adminProgram = (AdminProgram) tag;
        putBack(adminProgram);

        requestIsRunning = false;
        Toast.makeText(context, adminProgram.getTitle() + " Live set failed with reponse error : " + error.getCode(), Toast.LENGTH_LONG).show();
    }

    /**
     * Nothing changed on the server, so the program takes back its state, and the others of its
     * channel are switched on again.
     */
    private void putBack(AdminProgram adminProgram) {
        // Inverts the stored value, because the click had already saved the new state. Example:
        // clicking an unchecked row saved "yes", so a failure sets "no" again, and the reverse.
        adminProgram.setOnAir(adminProgram.getOnAir().equals("no") ? "yes" : "no");
        adminProgram.update();
        for (int i = 0; i < items.size(); i++) {

            if (items.get(i).getId() == adminProgram.getId()) {
                items.set(i, adminProgram);
                notifyItemChanged(i);
                break;
            }
        }
        switchOnAgain();
    }

    /**
     * The objects in switchedOff are the same instances UpdateTask handed to items, so setting
     * them to "yes" also changes the rows shown, and notifyDataSetChanged redraws them.
     */
    private void switchOnAgain() {
        for (AdminProgram program : switchedOff) {
            program.setOnAir("yes");
            program.update();
        }
        notifyDataSetChanged();
    }

    /**
     * Takes the clicked program as its single argument and the channel id from the constructor.
     * The database work runs off the main thread, and the network request is then started on it.
     */
    private class UpdateTask extends AsyncTask<AdminProgram, Void, ArrayList<AdminProgram>> {

        private AdminProgram mProgram;
        private final long channelId;

        public UpdateTask(long channelId) {
            this.channelId = channelId;
        }

        @Override
        protected ArrayList<AdminProgram> doInBackground(AdminProgram... programs) {

            mProgram = programs[0];
            // Cleared on every run, so putBack only restores the programs switched off by the
            // latest update.
            switchedOff.clear();

            AdminProgram admin = new AdminProgram();
            ArrayList<AdminProgram> out = admin.fromCursor(
                    Database.instance().fetch(admin.table(), null,
                            "channel_id=?", new String[]{String.valueOf(channelId)},
                            null, null, null, null));
            for (int i = 0; i < out.size(); i++) {

                // Every program of the channel except the clicked one is set to "no" and saved,
                // whether the click turned the program on or off. Example: with A "yes", B "no"
                // and C clicked, only A goes into switchedOff, and both A and B are saved as "no".
                if (out.get(i).getId() != mProgram.getId()) {
                    if (!out.get(i).getOnAir().equals("no")) {
                        switchedOff.add(out.get(i));
                    }
                    out.get(i).setOnAir("no");
                    out.get(i).update();
                }

            }

            // The list holds every program of the channel, the clicked one included, read fresh
            // from the database.
            return out;
        }

        @Override
        protected void onPostExecute(ArrayList<AdminProgram> adminPrograms) {
            super.onPostExecute(adminPrograms);

            items.clear();
            items.addAll(adminPrograms);
            notifyDataSetChanged();

            // A request is sent only for a program with a positive id. It is tagged with that
            // program so the response callbacks know which row to update.
            if (mProgram != null && mProgram.getId() > 0) {
                NetRequest request = new NetRequest(context);
                request.setTag(mProgram);
                request.setRequestUrl(App.getUrl("https://video.service.example/api/telechat/admin/set_live_programme/?channel_programme_id=" + mProgram.getId() + "&debug=1&api_token=" + App.instance().getApiToken()));
                request.setOnNetResponseListener(AdminProgramAdapter.this);
                request.load();
            }

        }
    }

}
