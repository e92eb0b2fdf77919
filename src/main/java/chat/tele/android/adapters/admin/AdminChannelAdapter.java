/*
 * Shows each admin channel's title and logo in a row. addItems replaces the whole list, and
 * getItem lets the tap handler turn a row position back into its channel.
 */
package chat.tele.android.adapters.admin;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import chat.tele.android.App;
import chat.tele.android.R;
import chat.tele.android.models.AdminChannel;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

/**
 * Lists the TV channels of the admin screen with their title and logo; ChannelsListActivity
 * handles the taps.
 */
public class AdminChannelAdapter extends RecyclerView.Adapter<AdminChannelAdapter.ViewHolder> {

    private final Context context;

    public AdminChannelAdapter(Context context) {
        this.context = context;
    }

    /**
     * Replaced as a whole by addItems; getItem and the row positions index it.
     */
    private ArrayList<AdminChannel> items = new ArrayList<>();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemLayoutView = LayoutInflater.from(context).inflate(R.layout.admin_channel_row_item, viewGroup, false);
        return new ViewHolder(itemLayoutView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {

        AdminChannel channel = items.get(i);
        viewHolder.title.setText(channel.getTitle());

        // Sets no placeholder images, only disk and memory caching and EXIF orientation for the
        // logos.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .considerExifParams(true)
                .build();

        App.instance().getImageLoader().displayImage(channel.getLogo(), viewHolder.logo, options);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        ImageView logo;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);

            title = (TextView) itemLayoutView.findViewById(R.id.title);
            logo = (ImageView) itemLayoutView.findViewById(R.id.logo);
        }
    }

    /**
     * Clears and refills the list, then redraws every row; there is no append mode here.
     */
    public void addItems(ArrayList<AdminChannel> channels) {
        items.clear();
        items.addAll(channels);
        notifyDataSetChanged();
    }

    /**
     * i must be within 0..size-1; the ArrayList throws for anything else, including
     * RecyclerView.NO_POSITION.
     */
    public AdminChannel getItem(int i) {
        return items.get(i);
    }
}
