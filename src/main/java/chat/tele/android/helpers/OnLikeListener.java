/*
 * Callback fired when a message is liked.
 */
package chat.tele.android.helpers;

import chat.tele.android.models.Message;

public interface OnLikeListener {
    void onLike(Message message);
}
