package co.melvetro.ot.downloadmanager;

import android.content.Context;

import co.melvetro.ot.oT;
import co.melvetro.ot.threading.DelayedSingleExecution;
import co.melvetro.ot.threading.clsThreading;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Process-wide map from a handler name to the download references and requests it owns, persisted
 * to JSON so the associations survive restarts.
 */
public class DownloadReferencesStore {
    private static DownloadReferencesStore instance;
    private final HashMap<String, HashSet<Long>> references = new HashMap<>();
    private final HashMap<String, List<DownloadRequest>> requests = new HashMap<>();
    private final HashSet<String> activeHandlers = new HashSet<>();
    /**
     * Writes are posted to a delayed single execution, so several changes in a row can share one
     * file write; the lock keeps the maps from changing while they are serialised.
     */
    private transient final DelayedSingleExecution<Context> save = new DelayedSingleExecution<>(clsThreading.TaskType.FileIO, context -> {
        synchronized (this) {
            oT.Json.toJsonFile(context, "oT/DownloadManager/download_references_store.json", this);
        }
    });

    public static DownloadReferencesStore getInstance(Context context) {
        return oT.lazyGetter(DownloadReferencesStore.class, () -> instance, () -> {
            DownloadReferencesStore loaded = oT.Json.fromJsonFile(context, "oT/DownloadManager/download_references_store.json", DownloadReferencesStore.class);
            // A missing or unreadable file gives an empty store.
            instance = loaded == null ? new DownloadReferencesStore() : loaded;
        });
    }

    /**
     *
     * @param context
     * @param strHandler the handler the references and requests are associated to
     * @param references The download references to associate to the handler
     * @param requests The download requests to associate to the handler
     */
    public synchronized void store(Context context, final String strHandler, final Collection<Long> references, Collection<DownloadRequest> requests){
        HashSet<Long> references2 = this.references.get(strHandler);
        references2 = references2 == null ? new HashSet<>() : references2;
        // References and requests add to whatever the handler already holds; references are a set,
        // so duplicates collapse, but requests are a list and keep duplicates.
        references2.addAll(references);
        this.references.put(strHandler, references2);

        List<DownloadRequest> requests2 = this.requests.get(strHandler);
        requests2 = requests2 == null ? new ArrayList<>() : requests2;
        requests2.addAll(requests);
        this.requests.put(strHandler, requests2);

        activeHandlers.add(strHandler);
        save.post(context);
    }

    /**
     *
     * @param strHandler the handler to check
     * @param reference The download reference to look up
     * @return wether or not the "reference" was associated to the "strHandler" when store was called or not
     */
    public boolean belongsToHandler(String strHandler, long reference) {
        synchronized (this) {
            //First get the list of active references
            HashSet<Long> references = this.references.get(strHandler);
            // A handler that never stored anything yields false.
            if (references != null) return references.contains(reference);
        }

        return false;
    }


    /**
     * @return The list of all active handlers that had store called to add references
     * Warning: Keep in mind that once a reference gets removed, the handler itself is NOT removed.
     */
    public synchronized Collection<String> getActiveHandlers(){
        // A copy is returned so callers can iterate while the store changes.
        return new ArrayList<>(activeHandlers);
    }

    /**
     * @param handler the handler to get the corresponding requests
     * @return The list of all requests that the handler "handler" must handle.
     */
    public synchronized Collection<DownloadRequest> getRequests(String handler){
        return oT.valOrDef(requests.get(handler), Collections.emptyList());
    }

    /**
     * Removes an ID from all handlers
     * @param context
     * @param reference
     */
    public synchronized void removeReference(Context context, long reference){
        boolean changed = false;
        for(HashSet<Long> ids : references.values())
            if(ids.remove(reference) || changed) changed = true;

        if(changed) save.post(context);
    }

    /**
     * Removes a Request from all handlers
     * @param context
     * @param request
     */
    public synchronized void removeRequest(Context context, DownloadRequest request){
        boolean changed = false;
        for(List<DownloadRequest> requests : requests.values())
            if(requests.remove(request) || changed) changed = true;

        if(changed) save.post(context);
    }

    /**
     * Will clear all references and requests stored in all handlers
     * @param context
     */
    public synchronized void clear(Context context){
        // activeHandlers is cleared too; removeReference and removeRequest leave it untouched.
        references.clear();
        requests.clear();
        activeHandlers.clear();
        save.post(context);
    }
}
