/*
 * Shows past programs as rows of previous_program_row_item with title, day, time span, view count
 * and image. Tapping the play view opens VideoListActivity with that row's program. Rows come only
 * from addItems, which replaces the whole list. Times are cut out of the program's date strings by
 * splitting, so each string must be a date part, a space, then a time with colon-separated hours
 * and minutes.
 */
package chat.tele.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import chat.tele.android.App;
import chat.tele.android.R;
import chat.tele.android.activities.VideoListActivity;
import chat.tele.android.helpers.DateUtils;
import chat.tele.android.helpers.OnVideoLikeListener;
import chat.tele.android.models.Program;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.Date;

public class PreviousAdapter extends RecyclerView.Adapter<PreviousAdapter.ViewHolder> {

	private ArrayList<Program> items = new ArrayList<>();
	private final Context context;
	private final OnVideoLikeListener listener;

	public PreviousAdapter(Context context, OnVideoLikeListener listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.previous_program_row_item, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {

		final Program program = items.get(position);
		// The title is parsed as HTML, so entities and tags in it are rendered rather than shown
		// literally.
		holder.videoTitle.setText(Html.fromHtml(program.getTitle()));
		// A fresh listener is set on every bind, capturing this bind's final program, so a
		// recycled row opens the program it now shows.
		holder.playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, VideoListActivity.class);
				// The program goes in under the key extra_programm, and the receiving activity
				// must read that exact spelling.
				intent.putExtra("extra_programm", program);
				context.startActivity(intent);
			}
		});

		String startDate = program.getStartDate();
		// Splitting on a space gives [date, time]; a start date without a space has no index 1 and
		// throws ArrayIndexOutOfBoundsException.
		String sDateString[] = startDate.split(" ");
		String startDateTimeString[] = sDateString[1].split(":");
		Date startDateDate = DateUtils.formatDate(sDateString[0]);
		// A start day of today gets a fixed label; any other day goes through
		// DateUtils.formatLocalized on the date part.
		if (android.text.format.DateUtils.isToday(startDateDate.getTime())) {
			holder.videoDate.setText(context.getString(R.string.today));
		}
		else {
			holder.videoDate.setText(DateUtils.formatLocalized(sDateString[0]));
		}

		String endDate = program.getEndDate();
		String endDateString[];
		String displayTime;
		if (endDate != null) {
			endDateString = endDate.split(" ");
			DateUtils.formatDate(endDateString[0]);
			String endDateTimeString[] = endDateString[1].split(":");
			// Only hours and minutes are kept: start 20:30:00 and end 22:15:00 become 20h30 and
			// 22h15 inside the previous_date string.
			displayTime = String.format(context.getString(R.string.previous_date), startDateTimeString[0] + "h" + startDateTimeString[1], endDateTimeString[0] + "h" + endDateTimeString[1]);
		}
		else {
			// Without an end date only the start time is shown, through previous_date_single.
			displayTime = String.format(context.getString(R.string.previous_date_single), startDateTimeString[0] + "h" + startDateTimeString[1]);
		}
		holder.videoTime.setText(displayTime);
		holder.videoViews.setText(String.format(context.getString(R.string.views), program.getStatWatched()));

		DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.resetViewBeforeLoading(true)
			.build();

		App.instance().getImageLoader().displayImage(program.getLogo(), holder.videoImage, options);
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

	public class ViewHolder extends RecyclerView.ViewHolder {

		ImageView videoImage;
		TextView videoTitle;
		TextView videoDate;
		TextView videoTime;
		TextView videoViews;
		View playButton;

		public ViewHolder(View itemView) {
			super(itemView);

			videoImage = (ImageView) itemView.findViewById(R.id.video_image);
			videoTitle = (TextView) itemView.findViewById(R.id.video_title);
			videoDate = (TextView) itemView.findViewById(R.id.video_date);
			videoTime = (TextView) itemView.findViewById(R.id.video_time);
			videoViews = (TextView) itemView.findViewById(R.id.video_views);
			playButton = itemView.findViewById(R.id.image);
		}
	}
}
