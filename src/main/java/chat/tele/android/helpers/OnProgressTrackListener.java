/*
 * Callbacks reporting progress as an int, then completion.
 */
package chat.tele.android.helpers;

public interface OnProgressTrackListener {
    public void onProgressUpdate(int progress);
    public void onProgressFinish();
}
