/*
 * Callbacks that forward SeekBar start, progress and stop events with their message; isUser tells
 * whether the user caused the change.
 */
package chat.tele.android.helpers;

import android.widget.SeekBar;

import chat.tele.android.models.Message;

public interface OnSeekBarListener {
    void onSeekProgress(Message message, SeekBar seekBar, int progress, boolean isUser);
    void onSeekStart(Message message, SeekBar SeekBar);
    void onSeekStop(Message message, SeekBar SeekBar);
}
