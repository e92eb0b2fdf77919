/*
 * Loads every row of one model's table into a list in the background, and offers save and delete
 * hooks that hand a model to tasks tied to this loader. The query clauses are fixed at
 * construction. The model instance passed in serves only as a template that supplies the table
 * name and the cursor-to-list conversion.
 */
package chat.tele.android.helpers.database;

import android.content.Context;
import android.database.Cursor;

import chat.tele.android.helpers.database.tasks.AbstractDataLoaderTask;
import chat.tele.android.helpers.database.tasks.DataContentChangingTask;

import java.util.ArrayList;

public class DataBaseLoader<E extends Model> extends AbstractDataLoaderTask<ArrayList<E>> {

  private final E mModel;
  private       String mSelection;
  private       String[] mSelectionArgs;
  private       String mGroupBy;
  private       String mHaving;
  private       String mOrderBy;
  private       String mLimit;

  public DataBaseLoader(Context context, E model, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
    super(context);
    this.mSelection = selection;
    this.mSelectionArgs = selectionArgs;
    this.mGroupBy = groupBy;
    this.mHaving = having;
    this.mOrderBy = orderBy;
    this.mLimit = limit;
    this.mModel = model;
  }

  @Override
  protected ArrayList<E> buildList() {
    // A null column list selects all columns, and any clause left null is simply omitted from the
    // query.
    Cursor c = Database.instance().fetch(mModel.table(), null, mSelection, mSelectionArgs, mGroupBy, mHaving, mOrderBy, mLimit);
    // In the shown models, fromCursor also closes the cursor, so it must not be used again here.
    return mModel.fromCursor(c);
  }

  public void save(final E model) {
    new SaveTask(this).execute(model);
  }

  public void delete(final E model) {
    new DeleteTask(this).execute(model);
  }

  private class DeleteTask extends DataContentChangingTask<E, Void, Void> {

    public DeleteTask(DataBaseLoader loader) {
      super(loader);
    }

    @SafeVarargs
    @Override
    protected final Void doInBackground(E... models) {
      return null;
    }
  }

  private class SaveTask extends DataContentChangingTask<E, Void, Void> {
    public SaveTask(DataBaseLoader loader) {
      super(loader);
    }

    @SafeVarargs
    @Override
    protected final Void doInBackground(E... models) {
      return null;
    }
  }

}
