/*
 * Subclasses name their table and turn query cursors into lists of themselves.
 */
package chat.tele.android.helpers.database;

import android.database.Cursor;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class Model implements Serializable {
  public abstract String table();
  public abstract <E extends Model> ArrayList<E> fromCursor(Cursor c);
}
