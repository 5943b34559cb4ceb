/*
 * Maps between local Room entities and the items exchanged with the sync API, and keeps each row's
 * sync fields: the cloud id syncDbId, the local version, and parentVersion/parentData as the last
 * state taken from the API. Subclasses supply conversion, preparation and the actual insert and
 * update, while this base class decides how those fields are set. Incoming items go through
 * prepareDataForUpdateFromAPI to get a PreparedDataFromAPI, then addFromAPI, updateFromAPI or a
 * conflict method writes data and version fields and persists. Outgoing work runs the other way:
 * getItemsToPush selects rows and getAPISyncableItemById turns each one into an API item. The
 * remaining methods build raw SQL against getTableName() for lookups, deletes and clearing sync
 * state.
 */
package co.melvetro.api.sync;

import android.content.Context;
import android.database.DatabaseUtils;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SimpleSQLiteQuery;

import co.melvetro.api.dbutil.AbstractDao;
import co.melvetro.ot.oT;
import co.melvetro.ot.threading.BackgroundTask;
import co.melvetro.ot.threading.clsThreading;

import java.util.Date;
import java.util.List;

public abstract class DbAdapter<T extends SyncableEntity<TData>, TData> extends AbstractDao<T> {
   public DbAdapter(RoomDatabase db) {
      super(db);
   }

   protected abstract T getNewDbItem(Context ctx, TData data);
   protected abstract TData String2Data(String data);
   protected abstract String Data2String(TData data);

   protected abstract T getSimilarByData(SyncAPIHandler.APISyncableItem item, List<SyncAPIHandler.SyncList<SyncAPIHandler.APISyncableItem>> dataLists);
   protected abstract TData prepareDataForPushToAPI(Context ctx, TData data);
   protected abstract void handleInsertedItem(T item);
   protected abstract PreparedDataFromAPI prepareDataForUpdateFromAPI(Context ctx, T dbItem, SyncAPIHandler.APISyncableItem item);
   protected abstract void mergeDataForUpdateFromAPI(Context ctx, T dbItem, PreparedDataFromAPI preparedData);

   protected abstract long _insertInternal(T dbItem);

   protected abstract void _update(T dbItem);

   /**
    * Stores the generated uid on the entity before handleInsertedItem runs, so the hook sees the
    * new row id; the same value is returned.
    */
   long insert(T dbItem) {
      long uid = dbItem.uid = _insertInternal(dbItem);
      handleInsertedItem(dbItem);
      return uid;
   }

   T addFromAPI(Context ctx, SyncAPIHandler.APISyncableItem item, PreparedDataFromAPI preparedData)
   {
      // A null preparation means the item is not taken in: nothing is inserted and null is
      // returned.
      if (preparedData == null) return null;

      T newDbItem = getNewDbItem(ctx, preparedData.data);
      newDbItem.syncDbId = item.dbId;
      // If preparation changed the data, version keeps whatever getNewDbItem gave it, so it can
      // differ from parentVersion and getItemsToPush then picks the row up to push the changed
      // data; otherwise version equals parentVersion and the row counts as in sync.
      if (!preparedData.bChangedData) newDbItem.version = item.syncDate;
      newDbItem.parentVersion = item.syncDate;
      newDbItem.parentData = preparedData.data;
      insert(newDbItem);
      return newDbItem;
   }

   T addFromAPI(Context ctx, SyncAPIHandler.APISyncableItem item)
   {
      // Prepares with no local row, then inserts through the overload above; a null preparation
      // yields null.
      return addFromAPI(ctx, item, prepareDataForUpdateFromAPI(ctx, null, item));
   }

   /**
    * Same version rules as addFromAPI, but the prepared data is applied to an existing row through
    * its update method, and its syncDbId is left as it was.
    */
   T updateFromAPI(Context ctx, T dbItem, SyncAPIHandler.APISyncableItem item, PreparedDataFromAPI preparedData)
   {
      if (preparedData == null) return null;

      dbItem.update(ctx, preparedData.data);
      if (!preparedData.bChangedData) dbItem.version = item.syncDate;
      dbItem.parentVersion = item.syncDate;
      dbItem.parentData = preparedData.data;
      _update(dbItem);
      return dbItem;
   }

   /**
    * Like updateFromAPI, but also binds the row to the remote item's dbId, so after a conflict the
    * local row follows the remote copy.
    */
   T updateConflictKeepRemoteVersion(Context ctx, T dbItem, SyncAPIHandler.APISyncableItem item, PreparedDataFromAPI preparedData)
   {
      if (preparedData == null) return null;

      dbItem.update(ctx, preparedData.data);
      if (!preparedData.bChangedData) dbItem.version = item.syncDate;
      dbItem.parentVersion = item.syncDate;
      dbItem.parentData = preparedData.data;
      dbItem.syncDbId = item.dbId;
      _update(dbItem);
      return dbItem;
   }

   /**
    * The unchecked casts require dbItem to be of this adapter's type T. mergeDataForUpdateFromAPI
    * returns nothing, so any change it makes must be to preparedData in place; it is called even
    * when preparation returned null, and the null check only happens in the overload.
    */
   T updateConflictKeepRemoteVersion(Context ctx, SyncableEntity<?> dbItem, SyncAPIHandler.APISyncableItem item)
   {
      var preparedData = prepareDataForUpdateFromAPI(ctx, (T)dbItem, item);
      mergeDataForUpdateFromAPI(ctx, (T)dbItem, preparedData);
      return updateConflictKeepRemoteVersion(ctx, (T)dbItem, item, preparedData);
   }

   /**
    * Keeps the local data but records the remote syncDate as parentVersion and adopts the remote
    * dbId. Because version is not touched, a row whose version now differs from parentVersion is
    * selected by getItemsToPush, and the local version is then pushed.
    */
   void updateConflictKeepLocalVersion(Context ctx, SyncableEntity<?> dbItem, SyncAPIHandler.APISyncableItem item)
   {
      var preparedData = prepareDataForUpdateFromAPI(ctx, (T)dbItem, item);
      dbItem.parentVersion = item.syncDate;
      // parentData changes only when preparation produced data; parentVersion and syncDbId are
      // updated either way.
      if (preparedData != null) ((T)dbItem).parentData = preparedData.data;
      dbItem.syncDbId = item.dbId;
      _update((T)dbItem);
   }

   public int getCountByName(String name) {
      // sqlEscapeString quotes and escapes the name. Under LIKE, any % or _ inside the name still
      // acts as a wildcard, and SQLite's LIKE ignores ASCII case by default.
      return _getIntegerInternal(new SimpleSQLiteQuery("SELECT COUNT(*) FROM " + getTableName() + " WHERE name LIKE " + DatabaseUtils.sqlEscapeString(name)));
   }

   public int getCountById(long id) {
      return _getIntegerInternal(new SimpleSQLiteQuery("SELECT COUNT(*) FROM " + getTableName() + " WHERE uid = " + id));
   }

   public List<T> getAll() {
      return _getItemListInternal(new SimpleSQLiteQuery("SELECT * FROM " + getTableName() + " ORDER BY name"));
   }

   public List<T> getByName(String name) {
      return _getItemListInternal(new SimpleSQLiteQuery("SELECT * FROM " + getTableName() + " WHERE name LIKE " + DatabaseUtils.sqlEscapeString(name)));
   }
   public T getFirstByName(String name) {
      return (T) _getItemInternal(new SimpleSQLiteQuery("SELECT * FROM " + getTableName() + " WHERE name LIKE " + DatabaseUtils.sqlEscapeString(name) + " LIMIT 1"));
   }
   public String getNameById(long id) {
      return _getStringInternal(new SimpleSQLiteQuery("SELECT name FROM " + getTableName() + " WHERE uid = " + id + " LIMIT 1"));
   }
   public T getById(long id) {
      return (T) _getItemInternal(new SimpleSQLiteQuery("SELECT * FROM " + getTableName() + " WHERE uid = " + id + " LIMIT 1"));
   }
   public void getByIdAsync(long id, BackgroundTask.OnTaskFinishedListener<T> listener) {
      // Runs getById on the Database task type and hands the result to listener.
      oT.Threading.executeOnExecutor(clsThreading.TaskType.Database, () -> getById(id), listener);
   }

   public List<Long> getAllIds() {
      return _getLongListInternal(new SimpleSQLiteQuery("SELECT uid FROM " + getTableName()));
   }

   public T getByCloudDbId(long dbId) {
      return (T) _getItemInternal(new SimpleSQLiteQuery("SELECT * FROM " + getTableName() + " WHERE syncDbId = " + dbId));
   }
   void delete(long id) {
      executeOnDatabase("DELETE FROM " + getTableName() + " WHERE uid = " + id);
   }
   Long deleteByCloudDbId(long id) {
      // The row is looked up first only to report its local uid. When no row has that cloud id,
      // nothing is deleted and null is returned.
      var item = getByCloudDbId(id);
      if (item != null) {
         var localId = item.uid;
         executeOnDatabase("DELETE FROM " + getTableName() + " WHERE syncDbId = " + id);
         return localId;
      }
      return null;
   }
   SyncAPIHandler.APISyncableItem getAPISyncableItemById(Context ctx, long localId) {
      var item = getById(localId);
      // item is not null-checked, so localId must exist. A null from prepareDataForPushToAPI drops
      // the item. Otherwise the API item carries the local uid as id and the local version as
      // syncDate.
      var data = prepareDataForPushToAPI(ctx, item.data);
      if (data == null) return null;
      SyncAPIHandler.APISyncableItem apiItem = new SyncAPIHandler.APISyncableItem();
      apiItem.id = item.uid;
      apiItem.dbId = item.syncDbId;
      apiItem.syncDate = item.version;
      apiItem.data = Data2String(data);
      return apiItem;
   }

   List<Long> getAllCloudDbIds() {
      return _getLongListInternal(new SimpleSQLiteQuery("SELECT syncDbId FROM " + getTableName() + " WHERE syncDbId IS NOT NULL"));
   }
   public Long getCloudDbIdById(long id) {
      return _getLongInternal(new SimpleSQLiteQuery("SELECT syncDbId FROM " + getTableName() + " WHERE uid = " + id));
   }
   public Long getIdByCloudDbId(long dbId) {
      return _getLongInternal(new SimpleSQLiteQuery("SELECT uid FROM " + getTableName() + " WHERE syncDbId = " + dbId));
   }
   public Long getFirstIdByName(String name) {
      return _getLongInternal(new SimpleSQLiteQuery("SELECT uid FROM " + getTableName() + " WHERE name LIKE " + DatabaseUtils.sqlEscapeString(name) + " LIMIT 1"));
   }
   List<Long> getItemsToPush() {
      // Example: a row with syncDbId NULL is new and always selected; a row bound to cloud id 5
      // whose version equals parentVersion is skipped; once version differs it is selected. A
      // bound row with NULL parentVersion, or with NULL version, is not selected.
      return _getLongListInternal(new SimpleSQLiteQuery("SELECT uid FROM " + getTableName() + " WHERE syncDbId IS NULL OR (parentVersion IS NOT NULL AND version != parentVersion)"));
   }
   void setParentVersion(long dbId, Date version) {
      // Sets parentVersion on every row bound to dbId, with the date converted to a long by
      // DbConverters.fromDate for the SQL text.
      long versionDate = DbConverters.fromDate(version);
      executeOnDatabase("UPDATE " + getTableName() + " SET parentVersion = " + versionDate + " WHERE syncDbId = " + dbId);
   }
   void setCloudDbId(long id, long dbId) {
      executeOnDatabase("UPDATE " + getTableName() + " SET syncDbId = " + dbId + " WHERE uid = " + id);
   }
   void resetCloudDbId(long dbId) {
      // Unbinds rows from the cloud id. They then match syncDbId IS NULL in getItemsToPush and are
      // pushed as new.
      executeOnDatabase("UPDATE " + getTableName() + " SET syncDbId = NULL WHERE syncDbId = " + dbId);
   }
   void resetSync() {
      // Clears the sync fields of every row in the table, so every row is selected by
      // getItemsToPush afterwards.
      executeOnDatabase("UPDATE " + getTableName() + " SET parentVersion = NULL, syncDbId = NULL");
   }

   /**
    * Linear search by syncableName. It returns -1 when no list has that name and the first index
    * when several do.
    */
   protected int getIndexOfSyncList(List<SyncAPIHandler.SyncList<SyncAPIHandler.APISyncableItem>> dataLists, String syncableName) {
      int iListIndex = -1;
      for (int i = 0; i < dataLists.size(); i++) {
         SyncAPIHandler.SyncList<SyncAPIHandler.APISyncableItem> dataList = dataLists.get(i);
         if (dataList.syncableName.equals(syncableName)) {
            iListIndex = i;
            break;
         }
      }
      return iListIndex;
   }

   /**
    * Result of prepareDataForUpdateFromAPI: the data to store, and whether preparation changed it
    * from what the API sent, which decides whether version is set to the remote syncDate. It is a
    * non-static inner class, so creating one needs an adapter instance.
    */
   public class PreparedDataFromAPI
   {
      public TData data;
      public boolean bChangedData;

      public PreparedDataFromAPI(TData data, boolean bChangedData) {
         this.data = data;
         this.bChangedData = bChangedData;
      }
   }
}
