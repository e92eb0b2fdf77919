package chat.tele.android.helpers;

import android.view.View;

/**
 * Static access to a view's alpha and x position.
 */
public class ViewProxy {

    public static void setAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }

    /**
     * The view's visual x position in its parent, translation included.
     */
    public static float getX(View view) {
        return view.getX();
    }
}
