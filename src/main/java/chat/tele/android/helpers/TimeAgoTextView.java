/*
 * A TextView that shows a relative "time ago" string for a Date and refreshes it every 5 seconds
 * while attached to a window. setDate renders the text at once. Attaching schedules a runnable
 * that re-renders and reposts itself, and detaching removes it.
 */
package chat.tele.android.helpers;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Date;

public class TimeAgoTextView extends TextView {
    private boolean isDestroyed;
    private Date date;
    private Handler mHandler = new Handler();

    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // Once detached, a run returns without reposting, which ends the loop.
            if (isDestroyed) return;

            // A null date leaves the text unchanged but keeps the loop alive, so a later setDate
            // is picked up.
            if (date != null) {
                TimeAgoTextView.this.setText(DateUtils.getTimeAgo(getContext(), date));
            }

            mHandler.postDelayed(this, 5000);
        }
    };

    public TimeAgoTextView(Context context) {
        super(context);
    }

    public TimeAgoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimeAgoTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TimeAgoTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setDate(Date date) {
        this.date = date;

        if (date != null) {
            TimeAgoTextView.this.setText(DateUtils.getTimeAgo(getContext(), date));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        isDestroyed = false;

        // The first refresh comes 5 s after attach; setDate has already drawn the text.
        mHandler.postDelayed(mRunnable, 5000);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The flag is set before the callbacks are removed, so no further run reposts itself.
        isDestroyed = true;

        mHandler.removeCallbacks(mRunnable);

        super.onDetachedFromWindow();
    }
}
