package chat.tele.android.helpers;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

import chat.tele.android.R;

/**
 * The chat's button that records a voice message while held (state 1) or sends the typed text
 * (state 2). CurrentFragment switches the state as the text changes and handles the touches.
 */
public class RecordSendButton extends AppCompatImageButton {

    public static final int STATE_RECORD = 1;
    public static final int STATE_SEND = 2;

    public RecordSendButton(Context context) {
        super(context);
        goToState(STATE_RECORD);
    }

    public RecordSendButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        goToState(STATE_RECORD);
    }

    public RecordSendButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        goToState(STATE_RECORD);
    }

    /**
     * 1 shows the record icon, 2 the send icon.
     */
    public void goToState(int state) {
        if (state == STATE_SEND) {
            setImageResource(R.drawable.ic_send);
            setContentDescription(getContext().getString(R.string.send));
        } else {
            setImageResource(R.drawable.ic_mic);
            setContentDescription(getContext().getString(R.string.record_button_record));
        }
    }
}
