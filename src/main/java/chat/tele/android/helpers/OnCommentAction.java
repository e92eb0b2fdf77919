/*
 * Callbacks for dialing a phone number or picking a file.
 */
package chat.tele.android.helpers;

import chat.tele.android.models.Message;

public interface OnCommentAction {

    void onDialPhoneNumber(String number);

    void onPickFile(Message message);
}
