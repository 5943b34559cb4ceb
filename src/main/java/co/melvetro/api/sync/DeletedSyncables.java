/*
 * Records, per syncable name, the cloud ids of deleted items, and persists them as a JSON file
 * through oT.Json after changes. A single lazily loaded instance is shared, and its instance
 * methods synchronize on it. addDeletedDbId records an id, isDeleted checks for one,
 * getPendingForAPI returns the non-empty lists, and removeDeleted drops handled ids.
 */
package co.melvetro.api.sync;

import android.content.Context;

import co.melvetro.api.sync.SyncAPIHandler.SyncList;
import co.melvetro.ot.oT;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeletedSyncables
{
   List<SyncList<Long>> data = new ArrayList<>();

   /**
    * Loads from the JSON file on the first call and starts empty if that yields null. Being static
    * synchronized, two first calls cannot both load.
    */
   public synchronized static DeletedSyncables getInstance(Context ctx) {
      if (instance == null) {
         instance = oT.Json.fromJsonFile(ctx, "api/sync/deleted_syncables.json", DeletedSyncables.class);
         if (instance == null) instance = new DeletedSyncables();
      }
      return instance;
   }

   private static DeletedSyncables instance;
   private synchronized void save(Context ctx) {
      oT.Json.toJsonFile(ctx,"api/sync/deleted_syncables.json", this);
   }

   public synchronized void addDeletedDbId(Context ctx, String syncableName, long syncDbId)
   {
      SyncList<Long> list = getList(syncableName);
      // Duplicate ids are ignored, and the file is written only when the list actually grows.
      if (!list.data.contains(syncDbId)) {
         list.data.add(syncDbId);
         save(ctx);
      }
   }

   public synchronized void removeDeletedDbId(Context ctx, String syncableName, long syncDbId)
   {
      // Wraps the single id as a one-element list so that removal uses removeDeleted's logic.
      SyncList<Long> list = new SyncList<>(syncableName);
      list.data.add(syncDbId);
      removeDeleted(ctx, Collections.singletonList(list));
   }

   public synchronized void removeDeleted(Context ctx, List<SyncList<Long>> deleted)
   {
      for (SyncList<Long> removed : deleted) {
         SyncList<Long> existing = getList(removed.syncableName);
         for (var id : removed.data) {
            // Removes at most one occurrence per id, scanning from the end; equals compares Long
            // values, not references. The file is saved even if nothing was removed.
            for (int i = existing.data.size() - 1; i >= 0; i--) {
               if (existing.data.get(i).equals(id)) {
                  existing.data.remove(i);
                  break;
               }
            }
         }
      }
      save(ctx);
   }

   public synchronized boolean isDeleted(String syncableName, long syncDbId) {
      SyncList<Long> list = getList(syncableName);
      return list.data.contains(syncDbId);
   }

   public synchronized List<SyncList<Long>> getPendingForAPI() {
      List<SyncList<Long>> ret = new ArrayList<>();
      for (SyncList<Long> list : data) {
         // Lists without ids are left out, and each kept one is passed through the SyncList copy
         // constructor.
         if (!list.data.isEmpty()) ret.add(new SyncList<>(list));
      }
      return ret;
   }

   /**
    * An unknown name gets a new empty list added to data, so even isDeleted can grow data; that
    * list reaches the file only with the next save.
    */
   private synchronized SyncList<Long> getList(String syncableName) {
      for (SyncList<Long> list : data) {
         if (list.syncableName.equals(syncableName)) return list;
      }

      data.add(new SyncList<>(syncableName));
      return data.get(data.size() - 1);
   }
}
