package co.melvetro.api.sync;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;

import co.melvetro.api.sync.SyncAPIHandler.APISyncableItem;
import co.melvetro.api.sync.SyncAPIHandler.DbIdHolder;
import co.melvetro.api.sync.SyncAPIHandler.ExceededMaxCount;
import co.melvetro.api.sync.SyncAPIHandler.PushResponse;
import co.melvetro.api.sync.SyncAPIHandler.SyncList;
import co.melvetro.ot.R;
import co.melvetro.ot.oT;
import co.melvetro.ot.oTD;
import co.melvetro.ot.account.AccountHandler;
import co.melvetro.ot.account.OnUserAccountListener;
import co.melvetro.ot.datetime.clsDateFormat;
import co.melvetro.ot.threading.BackgroundTask;
import co.melvetro.ot.threading.TaskExecutor;
import co.melvetro.ot.utilities.ListenerAware;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public abstract class EasySync extends ListenerAware<SyncListener> implements SyncAPIHandler.SyncAPIHandlerListener {

  /**
   * getDataVersion() runs while this base constructor is still running, so a subclass
   * implementation must not read its own instance fields, which are not yet set.
   */
  private final SyncAPIHandler apiHandler = new SyncAPIHandler(getDataVersion(), this);
  protected AccountHandler accountHandler = new AccountHandler();

  private final TaskExecutor backgroundExecutor = new TaskExecutor("EasySync");
  private final Handler handler = new Handler(Looper.getMainLooper());

  private Context contextForAutoSync = null;
  private long autoSyncInterval = DateUtils.MINUTE_IN_MILLIS * 10;
  private Activity activityForDialogs = null;
  private boolean bExceededMaxCountDialogVisible = false;
  private boolean bConflictDialogVisible = false;
  private boolean bAppOutOfDateAlertShown = false;
  private boolean bSyncResetDialogVisible = false;
  private List<SyncAPIHandler.ExceededMaxCount> lExceededMaxCount = null;

  private int iQueryAgainCount = 0;
  private int iPushAgainCount = 0;


  public EasySync(SyncListener listener) {
    addListener(listener);
  }

  public boolean useSync(Context context) {
    return oT.Legal.isConsentGiven(context) && isSyncPermitted(context) && isSyncEnabled(context);
  }

  public void setSyncEnabled(Context ctx, boolean enabled) {
    PreferenceManager.getDefaultSharedPreferences(ctx)
      .edit()
      .putBoolean("pref_Sync_Enabled", enabled)
      .apply();
  }

  public boolean isSyncEnabled(Context ctx) {
    return PreferenceManager.getDefaultSharedPreferences(ctx)
      .getBoolean("pref_Sync_Enabled", true);
  }

  @Override
  public void onFullSyncRequired(Context context, boolean resetRateLimiter) {
    if(resetRateLimiter && iQueryAgainCount > 0) {
      oT.Logging.log(Log.WARN, "EasySync: Reset query rate limiter @ " + iQueryAgainCount + ".");
      iQueryAgainCount = 0;
    }

    // Perform sync if we are still below limit
    if(iQueryAgainCount < getSyncableNames().size() + 3) {
      oT.Logging.log(Log.INFO, "EasySync: Full sync triggered.");
      syncWithAPI(context, true);
    }
    else
      oT.Logging.log(Log.WARN, "EasySync: Full sync skipped because of rate limiter.");
  }

  @Override
  public void onAppOutOfDate(Context context) {
    // The alert is shown at most once until resetAppOutOfDateAlert() is called.
    if(bAppOutOfDateAlertShown)
      return;

    Activity activity = getActivityForDialogs(context);
    if(activity == null)
      return;

    oT.Threading.runOnUiThread(() -> {
      bAppOutOfDateAlertShown = true;
      oT.Alert.TwoButtons(activity, R.string.app_update_available, co.melvetro.api.R.string.sync_app_out_of_date, R.string.open_PlayStore, R.string.cancel,
        (dialog, id) -> oT.Intent.openGooglePlayForApp(activity), null
      );
    });
  }

  @Override
  public void onServerSyncReset(Context context) {
    // Clear local sync state
    resetLocalSyncState(context);

    // Ask user whether to disable sync or continue syncing
    Activity activity = getActivityForDialogs(context);
    if(activity == null)
      return;

    oT.Threading.runOnUiThread(() -> {
      if(bSyncResetDialogVisible)
        return;

      bSyncResetDialogVisible = true;
      oT.Alert.TwoButtonsNotCancelable(activity, co.melvetro.api.R.string.sync_server_reset_title, co.melvetro.api.R.string.sync_server_reset, R.string.yes, R.string.no,
        (dialog, id) -> {
          // Both answers clear the sync dates, so the next sync starts from scratch. One answer
          // then turns sync off and the other syncs at once.
          apiHandler.resetSyncDates(context);
          setSyncEnabled(context, false);
          bSyncResetDialogVisible = false;
        },
        (dialog, id) -> {
          apiHandler.resetSyncDates(context);
          syncWithAPI(context, false);
          bSyncResetDialogVisible = false;
        }
      );
    });
  }

  public synchronized void resetAndDisableSync(Context context, OnResetAndDisableListener listener) {
    // We require a user account for this
    accountHandler.doWithUserAccount(context, new OnUserAccountListener() {
      @Override public void onAccountAvailable(Context context, String sUserAccount) {
        // Disable syncing
        setSyncEnabled(context, false);

        // Tell API to forget syncable items from this user
        apiHandler.reset(context, sUserAccount, new OnAPIResetListener() {
          @Override public void onResetSuccessful(Context context) {
            // We are done if reset worked - remove local sync state too
            resetLocalSyncState(context);

            Activity activity = getActivityForDialogs(context);
            if(activity == null)
              return;

            oT.Threading.runOnUiThread(() -> {
              oT.Alert.OkOnlyNoTitle(activity, co.melvetro.api.R.string.sync_reset_success);

              if(listener != null)
                listener.onSuccess(context);
            });
          }

          @Override public void onFailure(Context context, String sResponseCode) {
            Activity activity = getActivityForDialogs(context);
            if(activity == null)
              return;

            oT.Threading.runOnUiThread(() -> {
              oT.Alert.OkOnlyNoTitle(activity, co.melvetro.api.R.string.sync_reset_failed);

              if(listener != null)
                listener.onFailure(context);
            });
          }
        });
      }

      @Override public void onAccountUnavailable(Context context) {
        oT.Logging.log(Log.WARN, "EasySync: resetAndDisableSync() - No user account available.");

        if(listener != null)
          listener.onFailure(context);
      }
    });
  }

  /**
   * This clears per-item sync state and the stored pending-push, deleted-item and conflict files.
   */
  private synchronized void resetLocalSyncState(Context context) {
    // Reset all local data sync states
    for (String sSyncableName : getSyncableNames()) {
      DbAdapter dbAdapter = getDbAdapter(context, sSyncableName);
      dbAdapter.resetSync();
    }

    oT.IO.deleteFile(context, "api/sync/push_pending.conf");
    oT.IO.deleteFile(context, "api/sync/deleted_syncables.json");
    oT.IO.deleteFile(context, "api/sync/sync_conflicts.json");
  }

  public void resetAppOutOfDateAlert() {
    bAppOutOfDateAlertShown = false;
  }

  public <T extends SyncableEntity<TData>, TData> void insert(Context context, String syncableName, TData newData, OnInsertListener listener) {
    synchronized(this) {
      setContextForAutoSync(context);

      // Make sure we solve conflicts before pushing any changes
      solveConflicts(context, () -> {
        DbAdapter<T, TData> dbAdapter = getDbAdapter(context, syncableName);
        long uid = dbAdapter.insert(dbAdapter.getNewDbItem(context, newData));

        if(listener != null)
          listener.onInserted(context, uid);

        schedulePush(context);
      });
    }
  }

  public <T extends SyncableEntity<TData>, TData> void update(Context context, String syncableName, long uid, TData newData) {
    synchronized(this) {
      setContextForAutoSync(context);

      // Make sure we solve conflicts before pushing any changes
      solveConflicts(context, () -> {
        DbAdapter<T, TData> dbAdapter = getDbAdapter(context, syncableName);
        T dbItem = dbAdapter.getById(uid);
        if(dbItem == null) {
          oT.Logging.log(Log.INFO, "EasySync: Skipping database update because uid does not exist.");
          return;
        }

        String oldDataAsString = dbAdapter.Data2String(dbItem.data);
        String newDataAsString = dbAdapter.Data2String(newData);

        // Identical data, compared by its string form, causes no version change and no push.
        if(oldDataAsString.equals(newDataAsString)) {
          oT.Logging.log(Log.INFO, "EasySync: Skipping database update for identical data.");
          return;
        }

        dbItem.update(context, newData);
        dbAdapter._update(dbItem);
        schedulePush(context);
      });
    }
  }

  public <T extends SyncableEntity<TData>, TData> void update(Context context, String syncableName, T dbItem) {
    synchronized(this) {
      update(context, syncableName, dbItem.uid, dbItem.data);
    }
  }

  public synchronized void syncWithAPI(Context context, boolean forceFullSync) {
    // Check if sync is allowed
    if(!useSync(context))
      return;

    setContextForAutoSync(context);
    // This cancels a pending auto sync so that one does not overlap the sync started here. It is
    // rescheduled when the sync ends.
    handler.removeCallbacks(runAutoSync);

    // Solve conflicts first, then sync with the API
    solveConflicts(context, () -> {
      // We require a user account for this
      accountHandler.doWithUserAccount(context, new OnUserAccountListener() {
        @Override public void onAccountAvailable(Context context, String sUserAccount) {
          // Skip check if a full sync is forced
          if(forceFullSync) {
            oT.Logging.log(Log.DEBUG, "EasySync: Performing forced full sync with API.");
            performQuery(context, sUserAccount);
          }
          else {
            // Do status request
            apiHandler.getStatus(context, sUserAccount, false, new OnAPIStatusListener() {
              @Override public void onStatusReceived(Date cloudSyncDate, Date localSyncDate) {
                // A mismatch between cloud and local sync dates means cloud data changed, so a
                // full query runs. Otherwise only the local changes are pushed.
                if(!cloudSyncDate.equals(localSyncDate))
                  performQuery(context, sUserAccount);
                else {
                  internalListener.onQueryFinished(context, null);
                  performPush(context, sUserAccount);
                }
              }

              @Override public void onFailure(Context context, String sResponseCode) {
                // Report sync as failed if something goes wrong, and retry auto sync later
                internalListener.onQueryFailed(context);
                internalListener.onSyncFinished(context, false);
                scheduleAutoSync();
              }
            });
          }
        }

        @Override public void onAccountUnavailable(Context context) {
          // Report sync as failed if something goes wrong, and retry auto sync later
          oT.Logging.log(Log.WARN, "EasySync: syncWithAPI() - No user account available.");
          internalListener.onQueryFailed(context);
          internalListener.onSyncFinished(context, false);
          scheduleAutoSync();
        }
      });
    });
  }

  private synchronized void performQuery(Context context, String sUserAccount) {
    oT.Logging.log(Log.INFO, "EasySync: Performing full sync.");
    apiHandler.query(context, sUserAccount, null, null, new OnAPIQueryListener() {
      // Returns true only when every syncable was applied with no dependency skip and no open
      // conflict. Otherwise it returns false and iQueryAgainCount grows toward the limit checked
      // in onFullSyncRequired.
      @Override public boolean onQueryFinished(Context context, List<SyncList<APISyncableItem>> data) {
        boolean bAwaitingPushResponseToPush = false;

        // Add each syncable item to local storage
        for (String sSyncableName : getSyncableNames()) {
          // Make sure we have this syncable even if API didn't return the data
          SyncList<APISyncableItem> syncListApi = data.stream()
            .filter(table -> table.syncableName.equals(sSyncableName))
            .findAny()
            .orElseGet(() -> new SyncList<>(sSyncableName));

          DbAdapter dbAdapter = getDbAdapter(context, syncListApi.syncableName);

          // Mark all non-updated local cloud items for deletion
          List<Long> dbIdsToDelete = dbAdapter.getAllCloudDbIds();

          for (APISyncableItem apiSyncItem : syncListApi.data) {
            // Item exists in dictionary, remove id from list
            dbIdsToDelete.remove(apiSyncItem.dbId);

            // Add item to local storage
            if(!handleIncomingAPISyncableItem(context, syncListApi.syncableName, dbAdapter, apiSyncItem, data))
              bAwaitingPushResponseToPush = true; // If we skip dependent items...
          }

          // Delete remaining items from local storage
          for (Long cloudId : dbIdsToDelete) {
            Long uid = dbAdapter.deleteByCloudDbId(cloudId);
            if(uid != null)
              internalListener.onItemDeleted(context, syncListApi.syncableName, uid);
          }

          // If we skip dependent items we must break here
          if(bAwaitingPushResponseToPush)
            break;
        }

        // Initiate push in case we added a new item
        if(!bAwaitingPushResponseToPush && !Conflicts.getInstance(context).hasConflicts()) {
          iQueryAgainCount = 0;
          internalListener.onQueryFinished(context, null); // Notify listeners that the data is there
          performPush(context, sUserAccount);
          return true;
        }

        // Otherwise query again to resolve sync dependencies
        iQueryAgainCount++;
        return false;
      }

      @Override public void onFailure(Context context, String sResponseCode) {
        // Report sync as failed if something goes wrong, and retry auto sync later
        oT.Logging.log(Log.WARN, "EasySync: Query failed with " + sResponseCode + ".");
        internalListener.onQueryFailed(context);
        internalListener.onSyncFinished(context, false);
        iQueryAgainCount = 0;
        scheduleAutoSync();
      }
    });
  }

  private synchronized <T extends SyncableEntity<TData>, TData> boolean handleIncomingAPISyncableItem(
    Context context, String syncableName, DbAdapter<T, TData> dbAdapter, APISyncableItem apiSyncItem, List<SyncList<APISyncableItem>> allCloudData
  ) {
    T dbItem = dbAdapter.getByCloudDbId(apiSyncItem.dbId);

    // It's a new item
    if(dbItem == null) {
      // Check if this item has been deleted locally
      if(DeletedSyncables.getInstance(context).isDeleted(syncableName, apiSyncItem.dbId))
        return true;

      // Check if item can be found by data
      T similarEntry = dbAdapter.getSimilarByData(apiSyncItem, allCloudData);

      // Prepare the incoming data
      DbAdapter<T, TData>.PreparedDataFromAPI preparedData = dbAdapter.prepareDataForUpdateFromAPI(context, similarEntry, apiSyncItem);
      // Returning false here marks the item as skipped, for example because of an unresolved
      // dependency, and leads to a re-query.
      if(preparedData == null)
        return false;

      // If not "similar" enough compared to other existing entries, we can just insert it and continue with sync
      if(similarEntry == null) {
        T newDbItem = dbAdapter.addFromAPI(context, apiSyncItem, preparedData);
        if(newDbItem == null)
          return false;

        internalListener.onItemAdded(context, syncableName, newDbItem);
      }

      // Otherwise the item may create a conflict
      else {
        // We can just ignore this item if the similar entry is already in the cloud
        if(similarEntry.syncDbId != null) {
          DeletedSyncables.getInstance(context).addDeletedDbId(context, syncableName, apiSyncItem.dbId);
          return true;
        }

        dbAdapter.mergeDataForUpdateFromAPI(context, similarEntry, preparedData);

        // Check if this item is equal
        String oldDataAsString = dbAdapter.Data2String(similarEntry.data);
        String newDataAsString = dbAdapter.Data2String(preparedData.data);

        // ... this is a duplicated item which we can associate with our local data
        if(oldDataAsString.equals(newDataAsString)) {
          oT.Logging.log(Log.INFO, "EasySync: Resolved insert conflict.");
          dbAdapter.updateConflictKeepRemoteVersion(context, similarEntry, apiSyncItem, preparedData);
        }

        // ... otherwise we have a conflict
        else {
          Conflicts.Conflict conflict = new Conflicts.Conflict(Conflicts.Conflict.eType.SimilarExistsAlready, syncableName, similarEntry.uid, apiSyncItem);
          Conflicts.getInstance(context).addConflict(context, conflict);
          return false;
        }
      }
    }

    // API data has updated
    else if(dbItem.parentVersion == null || !dbItem.parentVersion.equals(apiSyncItem.syncDate)) {
      // Import data and check for conflicts
      DbAdapter<T, TData>.PreparedDataFromAPI preparedData = dbAdapter.prepareDataForUpdateFromAPI(context, dbItem, apiSyncItem);
      if(preparedData == null)
        return false;

      // Prevent overwriting unsynced local data
      if(dbItem.parentVersion != null && !dbItem.version.equals(dbItem.parentVersion)) {
        // Check if local edits would be kept after merging
        dbAdapter.mergeDataForUpdateFromAPI(context, dbItem, preparedData);

        // Data is unchanged after merging -> merge is nothing to worry about
        String oldDataAsString = dbAdapter.Data2String(dbItem.data);
        String newDataAsString = dbAdapter.Data2String(preparedData.data);

        if(oldDataAsString.equals(newDataAsString)) {
          oT.Logging.log(Log.INFO, "EasySync: Resolved update conflict.");
          dbAdapter.updateFromAPI(context, dbItem, apiSyncItem, preparedData);
        }

        // Otherwise record a conflict in order to avoid losing local data
        else {
          Conflicts.Conflict conflict = new Conflicts.Conflict(Conflicts.Conflict.eType.ConflictingEdits, syncableName, dbItem.uid, apiSyncItem);
          Conflicts.getInstance(context).addConflict(context, conflict);
          return false;
        }
      }

      // Save new data
      else {
        T newDbItem = dbAdapter.updateFromAPI(context, dbItem, apiSyncItem, preparedData);
        if(newDbItem == null)
          return false;

        internalListener.onItemUpdated(context, syncableName, newDbItem);
      }
    }

    return true;
  }

  /**
   * Building and sending the push happens on the background executor, off the caller's thread.
   */
  private synchronized void performPush(Context context, String sUserAccount) {
    backgroundExecutor.executeTask((BackgroundTask.Pure) () -> {
      // Convert syncable items to API data
      List<SyncList<APISyncableItem>> data = new ArrayList<>();

      boolean bItemsToPush = false;
      boolean bAwaitingPushResponseToPush = false;
      for (String sSyncableName : getSyncableNames()) {
        DbAdapter dbAdapter = getDbAdapter(context, sSyncableName);
        // One list is added for each syncable, even an empty one, and items are appended to the
        // last list.
        data.add(new SyncList<>(sSyncableName));

        List<Long> itemsToPush = dbAdapter.getItemsToPush();
        for (Long syncableId : itemsToPush) {
          // Skip items in conflict
          if(Conflicts.getInstance(context).isConflict(sSyncableName, syncableId))
            continue;

          // Get item
          APISyncableItem apiItem = dbAdapter.getAPISyncableItemById(context, syncableId);
          if(apiItem == null) {
            // A null result can mean the item depends on a cloud id that is not yet assigned, so
            // another push is requested after this one.
            bAwaitingPushResponseToPush = true; // May be a cloud dependency that must be resolved first!
            continue;
          }

          // Exceeded maxCount limit
          if(apiItem.dbId == null && getExceedMaxCount(sSyncableName) != null)
            continue;

          // Item is ready to be pushed
          data.get(data.size() - 1).data.add(apiItem);
          bItemsToPush = true;
        }
      }

      // Start push when data potentially changed
      if(bItemsToPush) {
        oT.Logging.log(Log.INFO, "EasySync: Performing push.");
        final boolean bFinalAwaitingPushResponseToPush = bAwaitingPushResponseToPush;
        apiHandler.push(context, sUserAccount, data, new OnAPIPushListener() {
          @Override public void onPushSucceeded(Context context, PushResponse response) {
            boolean bCloudDbIdsReset = false;

            // Check if CloudDbId was invalid, in which case we must reset cloudDbId values
            if(response.status.equals("INVAL ID")) {
              // Reset cloudDbId
              for (SyncList<DbIdHolder> syncableItems : response.dbIds) {
                DbAdapter dbAdapter = getDbAdapter(context, syncableItems.syncableName);

                for (DbIdHolder idHolder : syncableItems.data) {
                  dbAdapter.resetCloudDbId(idHolder.dbId);
                  bCloudDbIdsReset = true;
                }
              }
            }
            else {
              // Save cloudDbId and syncDate from response back to our database
              for (SyncList<DbIdHolder> syncableItems : response.dbIds) {
                DbAdapter dbAdapter = getDbAdapter(context, syncableItems.syncableName);

                for (DbIdHolder idHolder : syncableItems.data) {
                  // An id of -1 carries no local id to link. The parent version is still saved by
                  // cloud id.
                  if(idHolder.id != -1)
                    dbAdapter.setCloudDbId(idHolder.id, idHolder.dbId);

                  dbAdapter.setParentVersion(idHolder.dbId, idHolder.syncDate);
                }
              }

              // Exceeded maxCount limit
              if(response.status.equals("EXCEEDED SYNCABLE MAX COUNT") && response.countExceeded != null) {
                for (ExceededMaxCount exceededMaxCount : response.countExceeded)
                  addExceededMaxCount(exceededMaxCount);
              }
            }

            // Push again if cloudDbId values were reset or dependent items were skipped above
            if(iPushAgainCount < 3 && (bCloudDbIdsReset || bFinalAwaitingPushResponseToPush)) {
              iPushAgainCount++;
              performPush(context, sUserAccount);
            }

            // Otherwise we can safely start deleting pending items
            else {
              iPushAgainCount = 0;
              deletePending(context, sUserAccount);
            }
          }

          @Override public void onFailure(Context context, String sResponseCode) {
            // Report sync as failed if something goes wrong, and retry auto sync later
            oT.Logging.log(Log.WARN, "EasySync: Push failed with " + sResponseCode + ".");
            internalListener.onSyncFinished(context, false);
            iPushAgainCount = 0;
            scheduleAutoSync();
          }
        });
      }

      // Otherwise we can safely start deleting pending items
      else {
        iPushAgainCount = 0;
        deletePending(context, sUserAccount);
      }
    });
  }

  private Runnable runPush = null;
  private synchronized void schedulePush(Context context) {
    if(!useSync(context))
      return;

    accountHandler.doWithUserAccount(context, new OnUserAccountListener() {
      @Override public void onAccountAvailable(Context context, String sUserAccount) {
        if(runPush != null)
          handler.removeCallbacks(runPush);
        // A new schedule replaces the earlier one, so quick edits in a row lead to a single push 3
        // s after the last one.
        runPush = () -> performPush(context, sUserAccount);
        handler.postDelayed(runPush, 3000);
      }

      @Override public void onAccountUnavailable(Context context) {
        // Nothing to do!
      }
    });
  }

  private synchronized void deletePending(Context context, String sUserAccount) {
    // Check pending deleted items
    DeletedSyncables deletedSyncables = DeletedSyncables.getInstance(context);
    List<SyncList<Long>> pendingDeletes = deletedSyncables.getPendingForAPI();

    // Pending deletes are sent only after the push, and the sync is reported as finished only when
    // no conflicts remain.
    if(!pendingDeletes.isEmpty()) {
      apiHandler.delete(context, sUserAccount, pendingDeletes, new OnAPIDeleteListener() {
        @Override public void onDeleteSucceeded(Context context) {
          // Forget the pending deletes, the API knows about them now
          deletedSyncables.removeDeleted(context, pendingDeletes);

          // Update maxCount tracking
          for (SyncList<Long> dbIds : pendingDeletes)
            removeExceededMaxCount(dbIds.syncableName);

          // All done - finish our EasySync operation
          if(!Conflicts.getInstance(context).hasConflicts())
            internalListener.onSyncFinished(context, true);

          // Solve conflicts and continue schedule
          solveConflicts(context, null);
          scheduleAutoSync();
        }

        @Override public void onFailure(Context context, String sResponseCode) {
          // Report sync as failed if something goes wrong, and retry auto sync later
          oT.Logging.log(Log.WARN, "EasySync: Delete pending failed with " + sResponseCode + ".");
          internalListener.onSyncFinished(context, false);
          scheduleAutoSync();
        }
      });
    }

    // Otherwise finish here
    else {
      // All done - finish our EasySync operation
      if(!Conflicts.getInstance(context).hasConflicts())
        internalListener.onSyncFinished(context, true);

      // Solve conflicts and continue schedule
      solveConflicts(context, null);
      scheduleAutoSync();
    }
  }

  public void delete(Context context, String syncableName, long uid) {
    synchronized(this) {
      delete(context, syncableName, uid, true);
    }
  }

  public void delete(Context context, String syncableName, long uid, boolean bInitiatePush) {
    synchronized(this) {
      setContextForAutoSync(context);

      // Make sure we solve conflicts before pushing any changes
      solveConflicts(context, () -> {
        DbAdapter dbAdapter = getDbAdapter(context, syncableName);
        SyncableEntity dbItem = dbAdapter.getById(uid);
        if(dbItem == null)
          return;

        Long dbId = dbItem.syncDbId;
        dbAdapter.delete(uid);

        // Only items the cloud knows about, with a cloud id, need a delete in the cloud. They are
        // recorded first so a failed request is retried at the next sync.
        if(dbId != null && useSync(context)) {
          DeletedSyncables.getInstance(context).addDeletedDbId(context, syncableName, dbId);

          // singletonList gives a fixed-size outer list. Only the inner data list is added to.
          List<SyncList<Long>> deleteData = Collections.singletonList(new SyncList<>(syncableName));
          deleteData.get(0).data.add(dbId);

          if(bInitiatePush) {
            accountHandler.doWithUserAccount(context, new OnUserAccountListener() {
              @Override public void onAccountAvailable(Context context, String sUserAccount) {
                apiHandler.delete(context, sUserAccount, deleteData, new OnAPIDeleteListener() {
                  @Override public void onDeleteSucceeded(Context context) {
                    // Remember that API knows that the item is deleted
                    DeletedSyncables.getInstance(context).removeDeletedDbId(context, syncableName, dbId);

                    // Update maxCount tracking
                    removeExceededMaxCount(syncableName);
                  }

                  @Override public void onFailure(Context context, String sResponseCode) {
                    // Nothing to do here, will try again in next sync
                    oT.Logging.log(Log.WARN, "EasySync: Delete failed with " + sResponseCode + ".");
                  }
                });
              }

              @Override public void onAccountUnavailable(Context context) {
                // Nothing to do here, will try again in next sync
              }
            });
          }
        }
      });
    }
  }

  /**
   * All conflict handling is moved to the UI thread because it may open dialogs. Callers therefore
   * continue asynchronously.
   */
  private synchronized void solveConflicts(Context context, oTD.OnActionCompletedListener listener) {
    // Run on the UI thread since dialogs may be shown
    oT.Threading.runOnUiThread(
      () -> solveConflicts(context, Conflicts.getInstance(context).getConflictsCount(), 1, listener));
  }

  /**
   * Conflicts are handled one after another by recursion. The listener runs only after none
   * remain, which can wait for a user's dialog answers.
   */
  private synchronized void solveConflicts(Context context, int iTotalConflicts, int iCurrentConflict, oTD.OnActionCompletedListener listener) {
    // Check all the conflicting data
    Conflicts conflicts = Conflicts.getInstance(context);
    Activity activity = getActivityForDialogs(context);

    // The max-count notice is shown only while no conflict dialog is open, so two dialogs are not
    // stacked.
    if(activity != null && !bConflictDialogVisible)
      showExceededMaxCountMessage(activity);

    if(conflicts.hasConflicts()) {
      // Request to resolve next conflict
      Conflicts.Conflict conflict = conflicts.getNextConflict();
      DbAdapter dbAdapter = getDbAdapter(context, conflict.syncableName);
      SyncableEntity dbItem = dbAdapter.getById(conflict.localUid);
      Conflicts.eStrategies strategy = Conflicts.getSolvingStrategy(context);

      // If it is a conflict due to dependencies, we can just remove this conflict entry and try again
      if(conflict.type == Conflicts.Conflict.eType.ConflictingDependencies) {
        oT.Logging.log(Log.INFO, "EasySync: Removed dependency conflict.");

        conflicts.removeConflict(context, conflict);
        solveConflicts(context, iTotalConflicts, iCurrentConflict + 1, listener);
      }

      // If the item doesn't exist anymore we can just ignore the conflict and add it
      else if(dbItem == null) {
        dbItem = dbAdapter.addFromAPI(context, conflict.cloudData);

        oT.Logging.log(Log.INFO, "EasySync: Resolved non conflict.");
        conflicts.removeConflict(context, conflict);

        if(dbItem != null)
          internalListener.onItemAdded(context, conflict.syncableName, dbItem);

        solveConflicts(context, iTotalConflicts, iCurrentConflict + 1, listener);
      }

      // Update with conflict resolution strategy if items actually exist on both sides
      else if(strategy == Conflicts.eStrategies.selectCloud ||
              (strategy == Conflicts.eStrategies.selectLastEdit && dbItem.version.getTime() <= conflict.cloudData.syncDate.getTime())) {
        dbItem = dbAdapter.updateConflictKeepRemoteVersion(context, dbItem, conflict.cloudData);

        // Remove this conflict and continue
        conflicts.removeConflict(context, conflict);
        if(dbItem != null)
          internalListener.onItemUpdated(context, conflict.syncableName, dbItem);

        solveConflicts(context, iTotalConflicts, iCurrentConflict + 1, listener);
      }

      // Update with conflict resolution strategy if items actually exist on both sides
      else if(strategy == Conflicts.eStrategies.selectLastEdit) {
        // The newer local edit is kept and pushed again below.
        dbAdapter.updateConflictKeepLocalVersion(context, dbItem, conflict.cloudData);

        // Remove this conflict and continue
        conflicts.removeConflict(context, conflict);

        // Continue with the next conflict
        solveConflicts(context, iTotalConflicts, iCurrentConflict + 1, listener);

        // So we can push the resolved conflict to the cloud again
        schedulePush(context);
      }

      // Wait for user to resolve conflict
      else if(activity != null && !bConflictDialogVisible) {
        final String sTitleFmt;
        switch(conflict.type) {
          case SimilarExistsAlready:
            sTitleFmt = context.getString(co.melvetro.api.R.string.sync_similar_exists);
            break;
          case ConflictingEdits:
          default:
            sTitleFmt = context.getString(co.melvetro.api.R.string.sync_conflict);
            break;
        }

        clsDateFormat dateFormat = new clsDateFormat("yyyy-MM-dd HH:mm:ss");
        final String sTitleFinal =
          sTitleFmt
            .replace("{type}", getSyncableName2Display(context, conflict.syncableName))
            .replace("{name}", dbItem.name)
            .replace("{last_edit_local}", oT.DateTime.getDateAsString(dbItem.version, dateFormat) + " UTC")
            .replace("{last_edit_server}", oT.DateTime.getDateAsString(conflict.cloudData.syncDate, dateFormat) + " UTC");
        final String sTitle = context.getString(co.melvetro.api.R.string.sync_conflict_title);
        // For example, the third of five conflicts gets a title ending in "3/5". A single conflict
        // gets the plain title.
        final String sTitleConflicts = iTotalConflicts > 1 ? sTitle + " " + iCurrentConflict + "/" + iTotalConflicts : sTitle;

        bConflictDialogVisible = true;
        SyncableEntity<?> finalDbItem = dbItem;
        DbAdapter finalDbAdapter = dbAdapter;
        oT.Alert.TwoButtonsNotCancelable(activity, sTitleConflicts, sTitleFinal,
          context.getString(co.melvetro.api.R.string.sync_keep_local), context.getString(co.melvetro.api.R.string.sync_keep_server),
          (dialog, id) -> {
            bConflictDialogVisible = false;
            finalDbAdapter.updateConflictKeepLocalVersion(context, finalDbItem, conflict.cloudData);

            // Remove this conflict and continue
            conflicts.removeConflict(context, conflict);
            solveConflicts(context, iTotalConflicts, iCurrentConflict + 1, listener);

            // So we can push the resolved conflict to the cloud again
            schedulePush(context);
          },
          (dialog, id) -> {
            bConflictDialogVisible = false;
            SyncableEntity<?> entity  = finalDbAdapter.updateConflictKeepRemoteVersion(context, finalDbItem, conflict.cloudData);

            // Remove this conflict and continue
            conflicts.removeConflict(context, conflict);
            if(entity != null)
              internalListener.onItemUpdated(context, conflict.syncableName, entity);

            solveConflicts(context, iTotalConflicts, iCurrentConflict + 1, listener);
          }
        );
      }

      // Wait for next sync if this implementation runs in background with no UI available
      else
        scheduleAutoSync();
    }
    else {
      // The counter comes from the conflict count at start. A non-zero value means conflicts were
      // resolved in this run, so success is reported now.
      if(iTotalConflicts > 0) {
        // Report success message of sync triggered by resolved conflicts
        oT.Logging.log(Log.INFO, "EasySync: Resolved all conflicts.");
        internalListener.onQueryFinished(context, null);
        internalListener.onSyncFinished(context, true);

        // Relaunch query for updated items if this has been a stand alone operation
        if(listener == null)
          syncWithAPI(context, false);
      }

      if(listener != null)
        listener.onActionCompleted();
    }
  }

  private Activity getActivityForDialogs(Context context) {
    // A finishing or destroyed Activity cannot show dialogs, so in that case the registered
    // activity is used, which may be null.
    if(context instanceof Activity && !((Activity)context).isFinishing() && !((Activity)context).isDestroyed())
      return (Activity)context;

    return activityForDialogs;
  }

  public void setActivityForDialogs(Activity activity) {
    activityForDialogs = activity;
    // Stored conflicts are offered for solving as soon as an activity can show dialogs.
    solveConflicts(activity, null);
  }

  public void removeActivityForDialogs(Activity activity) {
    // Only the activity that is currently registered is cleared, so a later activity stays
    // registered when an older one is removed.
    if(activityForDialogs == activity)
      activityForDialogs = null;
  }

  private SyncAPIHandler.ExceededMaxCount getExceedMaxCount(String sSyncableName) {
    synchronized(this) {
      if(lExceededMaxCount != null)
        for (SyncAPIHandler.ExceededMaxCount exceededMaxCount : lExceededMaxCount)
          if(exceededMaxCount.syncableName.equals(sSyncableName))
            return exceededMaxCount;
    }

    return null;
  }

  private synchronized void addExceededMaxCount(SyncAPIHandler.ExceededMaxCount exceededMaxCount) {
    if (lExceededMaxCount == null)
      lExceededMaxCount = new ArrayList<>();

    // Only one entry per syncable name is kept, so removeExceededMaxCount only has to remove the
    // first match.
    if (getExceedMaxCount(exceededMaxCount.syncableName) == null)
      lExceededMaxCount.add(exceededMaxCount);
  }

  private synchronized void removeExceededMaxCount(String sSyncableName) {
    if (lExceededMaxCount != null)
      for (int i = 0; i < lExceededMaxCount.size(); i++) {
        if (lExceededMaxCount.get(i).syncableName.equals(sSyncableName)) {
          lExceededMaxCount.remove(i);
          break;
        }
      }
  }

  private synchronized void showExceededMaxCountMessage(Context context) {
    if(lExceededMaxCount != null && !lExceededMaxCount.isEmpty() && !bExceededMaxCountDialogVisible) {
      // The flag keeps the notice from opening again until the user closes it.
      bExceededMaxCountDialogVisible = true;

      StringBuilder sb = new StringBuilder();
      String sListItemFmt = context.getString(co.melvetro.api.R.string.sync_maxCountExceeded_item);

      for (SyncAPIHandler.ExceededMaxCount exceededMaxCount : lExceededMaxCount) {
        sb.append(sListItemFmt
          .replace("{syncableName}", getSyncableName2Display(context, exceededMaxCount.syncableName))
          .replace("{maxCount}", String.valueOf(exceededMaxCount.maxCount)));
        sb.append("\n");
      }

      String sMsgFmt = context.getString(co.melvetro.api.R.string.sync_maxCountExceeded_msg);
      String sMsg = sMsgFmt.replace("{list}", sb.toString());

      oT.Alert.OkOnly(context, context.getString(co.melvetro.api.R.string.sync_maxCountExceeded_title), sMsg, (dialog, id) -> bExceededMaxCountDialogVisible = false);
    }
  }

  public Date getSyncDate(Context context) {
    return apiHandler.getSyncDate(context);
  }

  public Date getInitialSyncDate(Context context) {
    return apiHandler.getInitialSyncDate(context);
  }

  public void setContextForAutoSync(Context context) {
    // Store application context for auto sync
    if(contextForAutoSync == null)
      contextForAutoSync = context.getApplicationContext();
  }

  synchronized public void scheduleAutoSync() {
    handler.removeCallbacks(runAutoSync);
    if(contextForAutoSync != null) {
      // The preference is in seconds as a float, default 600. 600 s becomes 600000 ms, which is 10
      // minutes, the same as the field default.
      autoSyncInterval = Math.round(PreferenceManager.getDefaultSharedPreferences(contextForAutoSync).getFloat("pref_Sync_Interval", 600) * 1000);
      // Values are raised to at least 10 s, so a preference of 0 or a negative value cannot make
      // the sync loop run constantly.
      autoSyncInterval = Math.max(autoSyncInterval, DateUtils.SECOND_IN_MILLIS * 10);
    }

    // Before a context is stored this uses the field value. Once a context is set, the clamp above
    // keeps it positive.
    if(autoSyncInterval > 0)
      handler.postDelayed(runAutoSync, autoSyncInterval);
  }

  private final Runnable runAutoSync = () -> {
    // Run auto sync now
    if(contextForAutoSync != null) {
      // Ensure that rate limiter has been reset
      if(iQueryAgainCount > 0) {
        oT.Logging.log(Log.WARN, "EasySync: Reset query rate limiter @ " + iQueryAgainCount + " for auto sync.");
        iQueryAgainCount = 0;
      }

      oT.Logging.log(Log.DEBUG, "EasySync: Initiating auto sync.");
      syncWithAPI(contextForAutoSync, false);
    }

    // Restore auto sync
    else {
      oT.Logging.log(Log.DEBUG, "EasySync: Rescheduling auto sync due to missing context.");
      // Without a context this keeps rescheduling, so auto sync starts once setContextForAutoSync
      // has been called.
      scheduleAutoSync();
    }
  };

  private final SyncListener.Full internalListener = new SyncListener.Full() {
    // This collects syncable names changed since the last query result. It is only changed on the
    // UI thread and is cleared after each query result.
    private final List<String> changedSyncableNames = new ArrayList<>();

    @Override public void onQueryFinished(Context context, List<String> dummy) {
      oT.Threading.runOnUiThread(() -> {
        fireListeners(listener -> {
          if(listener instanceof SyncListener.Query)
            ((SyncListener.Query)listener).onQueryFinished(context, changedSyncableNames);
        });
        changedSyncableNames.clear();
      });
    }

    @Override public void onQueryFailed(Context context) {
      oT.Threading.runOnUiThread(() -> {
        fireListeners(listener -> {
          if(listener instanceof SyncListener.Query)
            ((SyncListener.Query)listener).onQueryFailed(context);
        });
        changedSyncableNames.clear();
      });
    }

    // Unlike the other callbacks, this one calls listeners on the caller's thread, which can be a
    // background or network thread.
    @Override public void onSyncFinished(Context context, boolean success) {
      fireListeners(listener -> {
          if(listener instanceof SyncListener.SyncAction)
            ((SyncListener.SyncAction)listener).onSyncFinished(context, success);
        });
    }

    @Override public void onItemAdded(Context context, String syncableName, SyncableEntity<?> entity) {
      oT.Threading.runOnUiThread(() -> {
        if(!changedSyncableNames.contains(syncableName))
          changedSyncableNames.add(syncableName);

        fireListeners(listener -> {
          if(listener instanceof SyncListener.Item)
            ((SyncListener.Item)listener).onItemAdded(context, syncableName, entity);
        });
      });
    }

    @Override public void onItemUpdated(Context context, String syncableName, SyncableEntity<?> entity) {
      oT.Threading.runOnUiThread(() -> {
        if(!changedSyncableNames.contains(syncableName))
          changedSyncableNames.add(syncableName);

        fireListeners(listener -> {
          if(listener instanceof SyncListener.Item)
            ((SyncListener.Item)listener).onItemUpdated(context, syncableName, entity);
        });
      });
    }

    @Override public void onItemDeleted(Context context, String syncableName, long uid) {
      oT.Threading.runOnUiThread(() -> {
        if(!changedSyncableNames.contains(syncableName))
          changedSyncableNames.add(syncableName);

        fireListeners(listener -> {
          if(listener instanceof SyncListener.Item)
            ((SyncListener.Item)listener).onItemDeleted(context, syncableName, uid);
        });
      });
    }
  };

  protected abstract boolean isSyncPermitted(Context context);
  protected abstract void openLicensingScreen(Activity activity);
  /**
   * The order of these names sets the order in which syncables are queried and pushed.
   */
  protected abstract List<String> getSyncableNames();
  protected abstract String getSyncableName2Display(Context context, String syncableName);
  protected abstract String getSyncableList2Display(Context context, boolean bAppendCount);
  protected abstract int getDataVersion();
  protected abstract <T extends SyncableEntity<TData>, TData> DbAdapter<T, TData> getDbAdapter(Context context, String sSyncableName);
}
