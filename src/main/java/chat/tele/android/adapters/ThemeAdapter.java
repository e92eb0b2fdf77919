/*
 * Shows themes as rows of theme_row_item with title, image, channel logo, a time-ago date and a
 * message count. The list is only ever replaced as a whole through addItems, which redraws every
 * row.
 */
package chat.tele.android.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import chat.tele.android.App;
import chat.tele.android.R;
import chat.tele.android.helpers.TimeAgoTextView;
import chat.tele.android.models.Theme;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

public class ThemeAdapter extends RecyclerView.Adapter<ThemeAdapter.ViewHolder> {

	private ArrayList<Theme> items = new ArrayList<>();
	private final Context context;

	public ThemeAdapter(Context context) {
		this.context = context;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.theme_row_item, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {

		Theme theme = items.get(position);

		holder.themeTitle.setText(theme.getTitle());

		// default_photo is shown while loading, on failure and for an empty URI. These options are
		// shared by the theme image and the channel logo.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheOnDisk(true)
				.cacheInMemory(true)
				.showImageForEmptyUri(R.drawable.default_photo)
				.showImageOnLoading(R.drawable.default_photo)
				.showImageOnFail(R.drawable.default_photo)
				.build();
		App.instance().getImageLoader().displayImage(theme.getImage(), holder.themeImage, options);
		// getChannel() has to return a channel here, because its logo is read with no null check.
		App.instance().getImageLoader().displayImage(theme.getChannel().getLogo(), holder.channelLogo, options);
		// The date is handed to TimeAgoTextView.setDate rather than formatted here.
		holder.themeDate.setDate(theme.getDate());
		// themes_num_messages is a format string that takes the message count as its argument.
		holder.themeNumMessages.setText(String.format(context.getString(R.string.themes_num_messages), theme.getNumMessages()));
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	/**
	 * Clears before adding, so the adapter holds exactly the given list. notifyDataSetChanged
	 * redraws all rows because no per-row changes are worked out.
	 */
	public void addItems(ArrayList<Theme> data) {
		items.clear();
		items.addAll(data);
		notifyDataSetChanged();
	}

	public class ViewHolder extends RecyclerView.ViewHolder {

		TextView themeTitle;
		ImageView channelLogo;
		ImageView themeImage;
		TimeAgoTextView themeDate;
		TextView themeNumMessages;

		public ViewHolder(View itemView) {
			super(itemView);

			themeTitle = (TextView) itemView.findViewById(R.id.theme_title);
			channelLogo = (ImageView) itemView.findViewById(R.id.channel_logo);
			themeImage = (ImageView) itemView.findViewById(R.id.theme_image);
			themeDate = (TimeAgoTextView) itemView.findViewById(R.id.date);
			themeNumMessages = (TextView) itemView.findViewById(R.id.theme_num_messages);
		}
	}
}
