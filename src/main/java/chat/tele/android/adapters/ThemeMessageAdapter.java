/*
 * Binds each ThemeMessage to a row. The author's name is recased, the content is rendered as HTML,
 * the date goes to a TimeAgoTextView and the photo is loaded through App's image loader. The list
 * is set all at once through addItems.
 */
package chat.tele.android.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import chat.tele.android.App;
import chat.tele.android.R;
import chat.tele.android.helpers.TimeAgoTextView;
import chat.tele.android.helpers.Utils;
import chat.tele.android.models.ThemeMessage;
import chat.tele.android.models.User;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

/**
 * Lists the messages of a discussion theme with their author's name and photo, and their age.
 */
public class ThemeMessageAdapter extends RecyclerView.Adapter<ThemeMessageAdapter.ViewHolder> {

	/**
	 * Filled only by addItems; the row positions index this list.
	 */
	private ArrayList<ThemeMessage> items = new ArrayList<>();
	private final Context context;

	public ThemeMessageAdapter(Context context) {
		this.context = context;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Passing false inflates with the parent's layout parameters and lets RecyclerView attach
		// the row itself.
		return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.theme_message_row_item, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {

		ThemeMessage message = items.get(position);
		User user = message.getUser();

		// ucWords turns a null name into "" and recases the rest, so "aWA sow" shows as "Awa Sow".
		holder.name.setText(Utils.ucWords(user.getName()));
		// The content is parsed as HTML, so its markup is rendered rather than shown as text.
		holder.content.setText(Html.fromHtml(message.getContent()));
		holder.date.setDate(message.getDate());

		// Built again on every bind; the default photo covers loading, failure and an empty URI.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheOnDisk(true)
				.cacheInMemory(true)
				.showImageForEmptyUri(R.drawable.default_photo)
				.showImageOnLoading(R.drawable.default_photo)
				.showImageOnFail(R.drawable.default_photo)
				.build();
		// A photo that is empty or the literal "false" counts as none.
		String photo = user.getPhoto();
		if (photo == null || photo.isEmpty() || photo.equals("false")) {
			// With a null URI the loader falls back to showImageForEmptyUri, so the row shows the
			// default photo.
			photo = null;
		}
		App.instance().getImageLoader().displayImage(photo, holder.photo, options);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	/**
	 * Replaces the whole list and redraws every row; null data throws from addAll.
	 */
	public void addItems(ArrayList<ThemeMessage> data) {
		items.clear();
		items.addAll(data);
		notifyDataSetChanged();
	}

	public class ViewHolder extends RecyclerView.ViewHolder {

		TextView name;
		TextView content;
		TimeAgoTextView date;
		ImageView photo;

		public ViewHolder(View itemView) {
			super(itemView);

			name = (TextView) itemView.findViewById(R.id.name);
			content = (TextView) itemView.findViewById(R.id.content);
			date = (TimeAgoTextView) itemView.findViewById(R.id.date);
			photo = (ImageView) itemView.findViewById(R.id.photo);
		}
	}
}
