package chat.tele.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import chat.tele.android.R;
import chat.tele.android.helpers.OnVideoLikeListener;
import chat.tele.android.models.Video;

import java.util.ArrayList;

/**
 * Lists the videos of a past program by title; tapping a row plays the video: a local one by its
 * URL, a youtube one on youtube.
 */
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.ViewHolder> {

	private ArrayList<Video> items = new ArrayList<>();
	private final Context context;
	private final OnVideoLikeListener listener;

	public VideoAdapter(Context context, OnVideoLikeListener listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.video_row_item, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {

		final Video video = items.get(position);
		holder.title.setText(Html.fromHtml(video.getTitle()));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				play(video);
			}
		});
	}

	/**
	 * Opens the video in a player: a local source is a URL of the video file; a youtube source is
	 * a youtube URL, or a bare video id.
	 */
	private void play(Video video) {
		Intent intent;
		String source = video.getSource();

		if (video.getType().equals("youtube")) {
			Uri uri = source.startsWith("http") ? Uri.parse(source) : Uri.parse("https://www.youtube.com/watch?v=" + source);
			intent = new Intent(Intent.ACTION_VIEW, uri);
		} else {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(source), "video/*");
		}

		context.startActivity(intent);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	/**
	 * With append the videos are added after the current ones (a next page); without, they
	 * replace them.
	 */
	public void addItems(ArrayList<Video> data, boolean append) {
		if (append) {
			int start = items.size();
			items.addAll(data);
			notifyItemRangeInserted(start, data.size());
		} else {
			items.clear();
			items.addAll(data);
			notifyDataSetChanged();
		}
	}

	public class ViewHolder extends RecyclerView.ViewHolder {

		TextView title;

		public ViewHolder(View itemView) {
			super(itemView);

			title = (TextView) itemView.findViewById(R.id.video_title);
		}
	}
}
