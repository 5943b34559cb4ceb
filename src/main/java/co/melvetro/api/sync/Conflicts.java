/*
 * Keeps a process-wide, file-backed queue of sync conflicts between local items and cloud data.
 * getInstance loads it from a JSON file on first use or starts empty, and each add or remove
 * writes the whole list back. Adding first drops a similar entry, so an item with a real local id
 * keeps at most one conflict. Conflicts are handed out oldest first, and the lookups match on
 * syncable name plus either the local or the cloud id. Every access to the list holds the instance
 * lock.
 */
package co.melvetro.api.sync;

import android.content.Context;
import android.preference.PreferenceManager;

import co.melvetro.ot.oT;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Conflicts {
	public enum eStrategies {selectLastEdit, selectCloud, solveManually}

	private final List<Conflict> conflicts= new ArrayList<>();
	private static Conflicts instance= null;


	private Conflicts() {
	}


	public static class Conflict
	{
		public enum eType {SimilarExistsAlready, ConflictingEdits, ConflictingDependencies}

		public final eType type;
		public final String syncableName;
		public final long localUid;
		public final SyncAPIHandler.APISyncableItem cloudData;

		/**
		 * Constructor
		 * @param type type of conflict
		 * @param syncableName the syncable name to figure out the data type
		 * @param localUid local db id of the conflicting item
		 * @param cloudData cloud data
		 */
		public Conflict(eType type, String syncableName, long localUid, SyncAPIHandler.APISyncableItem cloudData) {
			this.type = type;
			this.syncableName = syncableName;
			this.localUid = localUid;
			this.cloudData = cloudData;
		}

		public boolean isSimilar(Conflict toCompareConflict)
		{
			//-1 marks an item without a local id
			return (syncableName.equals(toCompareConflict.syncableName) &&
					localUid == toCompareConflict.localUid &&
					localUid != -1L);
		}
	}

	public static  Conflicts.eStrategies getSolvingStrategy(Context context)
	{
		String pSyncStrategy= Objects.requireNonNull(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("pref_Sync_Strategy", "cloud"));
		// An unset preference defaults to "cloud", giving selectCloud; any unrecognised value
		// falls back to selectLastEdit.
		switch (pSyncStrategy)
		{
			case "last_edit":
				return Conflicts.eStrategies.selectLastEdit;
			case "cloud":
				return Conflicts.eStrategies.selectCloud;
			case "manual":
				return Conflicts.eStrategies.solveManually;
			default:
				return Conflicts.eStrategies.selectLastEdit;
		}
	}

	public synchronized static Conflicts getInstance(Context context)
	{
		if(instance == null) {
			// If loading yields null, a fresh empty instance is used; it is not written to disk
			// until the first add or remove.
			instance = oT.Json.fromJsonFile(context, "api/sync/sync_conflicts.json", Conflicts.class);
			if(instance == null)
				instance = new Conflicts();
		}
		return instance;
	}

	public synchronized void save(Context context) {
		oT.Json.toJsonFile(context, "api/sync/sync_conflicts.json", this);
	}

	public synchronized void addConflict(Context context, Conflict mConflictItem)
	{
		// Removes only the first similar entry, then appends the new one, so a re-reported
		// conflict moves to the back of the queue.
		for(int i=0; i<conflicts.size(); i++)
			if(conflicts.get(i).isSimilar(mConflictItem))
			{
				conflicts.remove(i);
				break;
			}
		conflicts.add(mConflictItem);
		// Every change persists the whole list at once, so disk and memory stay in step.
		save(context);
	}

	public synchronized void removeConflict(Context context, Conflict conflictItem)
	{
		// List.remove(Object) matches by equals, and Conflict does not override it, so only this
		// very instance is removed.
		conflicts.remove(conflictItem);
		save(context);
	}

	public Conflict getNextConflict() {
		synchronized (this) {
			// Returns the oldest entry without removing it; the queue advances only through
			// removeConflict.
			if (hasConflicts())
				return conflicts.get(0);
			else
				return null;
		}
	}

	public synchronized boolean hasConflicts() {
		return ! conflicts.isEmpty();
	}

	public boolean isConflict(String syncableName, long dbId)
	{
		synchronized (this) {
			// Unlike isSimilar, a local id of -1 can match here.
			for (int i = 0; i < conflicts.size(); i++)
				if (conflicts.get(i).localUid == dbId &&
						conflicts.get(i).syncableName.equals(syncableName))
					return true;
			return false;
		}
	}

	public boolean isConflictFromCloud(String syncableName, long dbId)
	{
		synchronized (this) {
			// Matches the cloud item's dbId rather than the local id, for conflicts found from
			// incoming cloud data.
			for (int i = 0; i < conflicts.size(); i++)
				if (dbId == conflicts.get(i).cloudData.dbId &&
						conflicts.get(i).syncableName.equals(syncableName))
					return true;
			return false;
		}
	}

	public synchronized int getConflictsCount() {
		return conflicts.size();
	}

}
