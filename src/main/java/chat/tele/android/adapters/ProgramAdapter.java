/*
 * Binds programs to the same channel_row_item layout the channel list uses, showing title, start
 * time as time ago, watcher count, program logo and channel logo. Each bind looks up the program's
 * channel by id and records it in channels, which getChanelForPosition indexes. addItems replaces
 * the list and updateItem patches one entry by id.
 */
package chat.tele.android.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import chat.tele.android.App;
import chat.tele.android.R;
import chat.tele.android.helpers.DateUtils;
import chat.tele.android.models.Channel;
import chat.tele.android.models.Program;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

public class ProgramAdapter extends RecyclerView.Adapter<ProgramAdapter.ViewHolder> {

	private ArrayList<Program> items = new ArrayList<>();
	private ArrayList<Channel> channels = new ArrayList<>();
	private final Context context;

	public ProgramAdapter(Context context) {
		this.context = context;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.channel_row_item, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {

		Program program = items.get(position);
		// The channel is fetched by id on every bind and used without a null check, so each
		// program's channel id has to resolve to a stored channel.
		Channel channel = Channel.findBy("id", program.getChannelId());

		// channels collects the channels seen while binding; indexOf relies on Channel.equals, and a
		// channel seen before replaces its own entry.
		if (channels.size() > 0) {
			int indexOf = channels.indexOf(channel);
			if (indexOf == -1)
				channels.add(channel);
			else
				channels.set(indexOf, channel);
		}
		else {
			channels.add(channel);
		}

		// Here the watcher count comes from the program itself, not from the application object.
		holder.programWatchingNow.setText(String.format(context.getString(R.string.watching_now), program.getWatchingNow()));
		holder.programTitle.setText(program.getTitle());
		holder.programStartDate.setText(DateUtils.getTimeAgo(context, program.getStartDate()));

		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.resetViewBeforeLoading(true)
				.considerExifParams(true)
				.build();

		// resetViewBeforeLoading blanks a recycled row first, so the previous program's images are
		// not shown while the new ones load.
		App.instance().getImageLoader().displayImage(program.getLogo(), holder.programLogo, options);
		App.instance().getImageLoader().displayImage(channel.getLogo(), holder.channelLogo, options);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public void addItems(ArrayList<Program> data) {
		items.clear();
		items.addAll(data);
		notifyDataSetChanged();
	}

	/**
	 * Returns the entry at that index in channels, whose order is the order channels were first
	 * met while binding; an index past its end throws IndexOutOfBoundsException.
	 */
	public Channel getChanelForPosition(int adapterPosition) {
		return channels.get(adapterPosition);
	}

	/**
	 * The first entry with a matching id is replaced and only its row is redrawn; an unknown id
	 * changes nothing.
	 */
	public void updateItem(Program item) {
		int position = -1;
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getId() == item.getId()) {
				position = i;
				break;
			}
		}
		if (position >= 0) {
			items.set(position, item);
			notifyItemChanged(position);
		}
	}

	public class ViewHolder extends RecyclerView.ViewHolder {

		public TextView programTitle;
		public TextView programStartDate;
		public ImageView programLogo;
		public ImageView channelLogo;
		public TextView programWatchingNow;

		public ViewHolder(View itemView) {
			super(itemView);

			programTitle = (TextView) itemView.findViewById(R.id.program_title);
			programStartDate = (TextView) itemView.findViewById(R.id.program_start_date);
			programLogo = (ImageView) itemView.findViewById(R.id.program_logo);
			channelLogo = (ImageView) itemView.findViewById(R.id.channel_logo);
			programWatchingNow = (TextView) itemView.findViewById(R.id.program_watching_now);

			View semiView = itemView.findViewById(R.id.semi);
			Drawable startDrawable = semiView.getBackground();
			// Level 5000 is the midpoint of the 0–10000 level range, and 255 * 0.5f truncates to
			// alpha 127.
			startDrawable.setLevel(5000);
			startDrawable.setAlpha((int) (255 * 0.5f));
			// API 16 and up use setBackground; earlier releases only have setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				semiView.setBackground(startDrawable);
			else
				semiView.setBackgroundDrawable(startDrawable);
		}
	}
}
