/*
 * Callback to toggle playback for a message.
 */
package chat.tele.android.helpers;

import chat.tele.android.models.Message;

public interface OnPlayBackListener {
    public void onPlayPause(Message message);
}
