package chat.tele.android.helpers.database.tasks;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * A loader that builds its data off the main thread with buildList() and hands it to the
 * LoaderCallbacks. It reloads when started and whenever onContentChanged() is called while it is
 * started.
 */
public abstract class AbstractDataLoaderTask<D> extends AsyncTaskLoader<D> {

    private D mData;

    public AbstractDataLoaderTask(Context context) {
        super(context);
    }

    /**
     * Runs on a worker thread and returns the data to deliver.
     */
    protected abstract D buildList();

    @Override
    public D loadInBackground() {
        return buildList();
    }

    @Override
    public void deliverResult(D data) {
        if (isReset()) {
            return;
        }

        mData = data;

        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        // Cached data is shown at once, and a fresh load is started all the same.
        if (mData != null) {
            deliverResult(mData);
        }
        forceLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        mData = null;
    }
}
