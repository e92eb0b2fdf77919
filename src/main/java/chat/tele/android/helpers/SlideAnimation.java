/*
 * Slides a view by animating its bottom margin. A view whose bottom margin is zero moves to minus
 * its own height; any other margin moves back to zero. Each frame writes the interpolated margin
 * into the view's own layout params and requests a layout.
 */
package chat.tele.android.helpers;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class SlideAnimation extends Animation {
    private boolean hideAfter;
    private boolean alreadyFinished;

    private final View viewToBeAnimated;
    private final ViewGroup.MarginLayoutParams viewMarginParams;
    private final int marginStart;
    private final int marginEnd;

    public SlideAnimation(View v, int duration) {
        setDuration(duration);

        viewToBeAnimated = v;
        viewMarginParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();

        marginStart = viewMarginParams.bottomMargin;

        // The height is read here, so the view must already be measured; with height 0 the view
        // does not move.
        if (marginStart == 0) {
            marginEnd = 0 - v.getHeight();
        } else {
            marginEnd = 0;
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation trans) {
        super.applyTransformation(interpolatedTime, trans);

        // Example: start 0 and end -120 at time 0.5 give -60.
        final int margin = marginStart + (int) ((marginEnd - marginStart) * interpolatedTime);
        viewMarginParams.bottomMargin = margin;

        viewToBeAnimated.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
