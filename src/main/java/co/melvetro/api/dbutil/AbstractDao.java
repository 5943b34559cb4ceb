/*
 * Base for data access classes that work on a Room database and one table named by the subclass.
 * Subclasses supply the typed query runners. The base class builds raw SQL on top of them, as in
 * getCount, and runs write statements inside a transaction.
 */
package co.melvetro.api.dbutil;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.List;

public abstract class AbstractDao<T> {
    protected RoomDatabase db;

    public AbstractDao(RoomDatabase db) {
        this.db = db;
    }

    protected void executeOnDatabase(final String query) {
        final SupportSQLiteDatabase database = db.getOpenHelper().getWritableDatabase();
        // The Runnable cast selects the runInTransaction overload without a result, so the
        // statement commits or rolls back as one unit.
        db.runInTransaction((Runnable) () -> database.execSQL(query));
    }
    protected abstract String getTableName();

    protected abstract T _getItemInternal(SupportSQLiteQuery query);
    protected abstract List<T> _getItemListInternal(SupportSQLiteQuery query);
    protected abstract String _getStringInternal(SupportSQLiteQuery query);
    protected abstract List<String> _getStringListInternal(SupportSQLiteQuery query);
    protected abstract int _getIntegerInternal(SupportSQLiteQuery query);
    protected abstract Long _getLongInternal(SupportSQLiteQuery query);
    protected abstract List<Long> _getLongListInternal(SupportSQLiteQuery query);

    public int getCount() {
        return _getIntegerInternal(new SimpleSQLiteQuery("SELECT COUNT(*) FROM " + getTableName()));
    }

}
