/*
 * Callback fired when a video's like control is clicked.
 */
package chat.tele.android.helpers;

import chat.tele.android.models.Video;

public interface OnVideoLikeListener {
    void onLikeClicked(Video video);
}
