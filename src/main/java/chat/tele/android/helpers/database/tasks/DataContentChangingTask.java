package chat.tele.android.helpers.database.tasks;

import android.os.AsyncTask;

/**
 * A task that changes the data behind a loader; once it has run, the loader is told that its
 * content changed, so it loads again.
 */
public abstract class DataContentChangingTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private final AbstractDataLoaderTask<?> mLoader;

    public DataContentChangingTask(AbstractDataLoaderTask<?> loader) {
        mLoader = loader;
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        mLoader.onContentChanged();
    }
}
