/*
 * Binds channels to rows of channel_row_item. Each row shows the live program stored for that
 * channel when one exists, and otherwise the channel's own title and logo with a no-live notice.
 * Each bind looks the program up afresh, so a row shows whatever is stored at bind time. addItems
 * replaces the list wholesale, and updateItem patches one entry. Images go through the
 * application's shared image loader with memory and disk caching.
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
import chat.tele.android.models.LiveProgram;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ViewHolder> {

	private ArrayList<Channel> items = new ArrayList<>();
	/**
	 * Live programs gathered while binding, holding one entry per program as LiveProgram.equals
	 * sees them.
	 */
	private ArrayList<LiveProgram> programs = new ArrayList<>();
	private final Context context;

	public ChannelAdapter(Context context) {
		this.context = context;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.channel_row_item, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {

		Channel channel = items.get(position);
		// Runs a lookup by this channel's id on every bind; null means nothing is live, and the
		// fallbacks below depend on that.
		LiveProgram program = LiveProgram.findWhere("channel_id=?", new String[]{String.valueOf(channel.getId())});
		if (program != null) {
			if (programs.size() > 0) {

				// Matching goes through LiveProgram.equals; a program seen before replaces its own
				// entry.
				int indexOf = programs.indexOf(program);

				if (indexOf == -1)
					programs.add(program);
				else
					programs.set(indexOf, program);
			}
			else {
				programs.add(program);
			}
		}

		// The viewer count comes from the application object keyed by channel id, not from the
		// program, so it shows even when nothing is live.
		holder.programWatchingNow.setText(String.format(context.getString(R.string.watching_now), App.instance().getWatchingNowCount(channel.getId())));
		holder.programTitle.setText(program != null ? program.getTitle() : channel.getTitle());
		if (program != null) {
			holder.programDate.setText(DateUtils.getTimeAgo(context, program.getDate()));
		}
		else {
			holder.programDate.setText(context.getString(R.string.no_live));
		}

		// resetViewBeforeLoading clears a recycled row's image first, so the previous row's logo
		// is not shown while the new one loads.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.resetViewBeforeLoading(true)
				.considerExifParams(true)
				.build();

		// The large image prefers the program logo and falls back to the channel logo, while the
		// small one shows the channel logo.
		App.instance().getImageLoader().displayImage(program != null ? program.getLogo() : channel.getLogo(), holder.programLogo, options);
		App.instance().getImageLoader().displayImage(channel.getLogo(), holder.channelLogo, options);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public void addItems(ArrayList<Channel> data) {
		items.clear();
		items.addAll(data);
		notifyDataSetChanged();
	}

	/**
	 * Linear search by id: the first match is replaced and only its row is redrawn, and an id not
	 * in the list changes nothing.
	 */
	public void updateItem(Channel item) {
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
		public TextView programDate;
		public ImageView programLogo;
		public ImageView channelLogo;
		public TextView programWatchingNow;

		public ViewHolder(View itemView) {
			super(itemView);

			programTitle = (TextView) itemView.findViewById(R.id.program_title);
			programDate = (TextView) itemView.findViewById(R.id.program_start_date);
			programLogo = (ImageView) itemView.findViewById(R.id.program_logo);
			channelLogo = (ImageView) itemView.findViewById(R.id.channel_logo);
			programWatchingNow = (TextView) itemView.findViewById(R.id.program_watching_now);

			View semiView = itemView.findViewById(R.id.semi);
			Drawable startDrawable = semiView.getBackground();
			// Level 5000 is the midpoint of the 0–10000 drawable level range, and 255 * 0.5f =
			// 127.5 casts down to alpha 127.
			startDrawable.setLevel(5000);
			startDrawable.setAlpha((int) (255 * 0.5f));
			// setBackground exists only from API 16 (JELLY_BEAN); older devices use
			// setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				semiView.setBackground(startDrawable);
			else
				semiView.setBackgroundDrawable(startDrawable);
		}
	}
}
