package chat.tele.android.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal bar filled from the left to the given percentage of its width, used for the poll
 * results of widget 1.
 */
public class WidgetProgress extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mPercentage;

    public WidgetProgress(Context context) {
        super(context);
        init();
    }

    public WidgetProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WidgetProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaint.setColor(Color.parseColor("#4CAF50"));
        mPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Redraws the bar filled to percentage (kept within 0..100).
     */
    public void drawPercentage(int percentage) {
        mPercentage = Math.max(0, Math.min(100, percentage));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float right = getWidth() * mPercentage / 100f;
        canvas.drawRect(0, 0, right, getHeight(), mPaint);
    }
}
