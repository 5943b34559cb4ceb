/*
 * Answers NOTAM lookups for ICAO codes by reading the local NotamCache first and then, when a
 * fetch is due, querying providers online in list order. getNotamByICAOs decides per ICAO whether
 * to go online from recentRequests and the request type, reads the cache on a file-IO executor and
 * reports it, then hands the due ICAOs to doOnline_GetNotamByICAOs. That method tries one provider
 * at a time, moving to the next on failure; on success it filters and sorts the NOTAMs, merges
 * them into the cache and records the requests. recentRequests is guarded by its own lock rather
 * than the instance monitor.
 */
package co.melvetro.aip.notam;

import android.content.Context;
import android.util.Log;

import co.melvetro.ot.oT;
import co.melvetro.ot.threading.BackgroundTask;
import co.melvetro.ot.threading.TaskExecutor;
import co.melvetro.ot.threading.clsThreading;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class NotamManager{
    private final TaskExecutor executor = new TaskExecutor("NotamManager");
    private final List<NotamProvider> notamProviders = new ArrayList<>();
    public boolean reverseNotamProviders = false;
    private final NotamCache notamCache;
    private final List<NotamRequest> recentRequests;
    private final Object recentRequestsLock;
    /**
     * Minutes an ICAO counts as fresh after a successful online request in Auto mode; also passed
     * to NotamCache.updateCache, which drops NOTAMs of the same request not seen again for twice
     * this span (30 minutes).
     */
    private static final int REQUEST_CACHE = 15;  // Minutes

    /**
     * Sorts in place and returns the same list: newest dIssued first, NOTAMs without dIssued after
     * all dated ones, and two undated ones by Name descending. Example: issue days 1, none, 3 give
     * 3, 1, then the undated one.
     */
    private static List<Notam> sortNotamList(List<Notam> list)
    {
        list.sort((n1, n2) ->
        {
            if (n1.dIssued == null || n2.dIssued == null) {
                if (n1.dIssued != null) return -1;
                if (n2.dIssued != null) return 1;
                return n2.Name.compareTo(n1.Name);
            }
            else
                return n2.dIssued.compareTo(n1.dIssued);
        });
        return list;
    }

    /**
     * Returns a new list holding all of list1 followed by each list2 NOTAM whose ID matches none
     * in list1; list2 entries are compared with list1 only, not with each other.
     */
    private static List<Notam> joinNotamLists(List<Notam> list1, List<Notam> list2)
    {
        final List<Notam> list = new ArrayList<>(list1.size());
        list.addAll(list1);
        for (Notam notam2 : list2)
        {
            boolean found = false;
            for (int j = 0; j < list1.size(); j++)
            {
                if (list1.get(j).ID.equals(notam2.ID))
                {
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                list.add(notam2);
            }
        }
        return list;
    }

    @SuppressWarnings("unused")
    public NotamManager(Context context)
    {
        // The NotamCache constructor starts loading the file-backed cache in a thread and waits
        // for that thread's signal before returning.
        this.notamCache = new NotamCache(context);
        this.recentRequests = new ArrayList<>();
        this.recentRequestsLock = new Object();
    }

    public NotamManager(Context context, boolean reverseNotamProviders)
    {
        this(context);
        this.setReverseNotamProviders(reverseNotamProviders);
    }

    @SuppressWarnings("unused")
    public synchronized void setReverseNotamProviders(boolean reverseNotamProviders)
    {
        // Reverses the current list only when the flag actually changes, so setting the same value
        // again does nothing and toggling twice restores the order; providers added afterwards are
        // placed as addNotamProvider says, regardless of the flag. Example: A, B, C becomes C, B,
        // A.
        if (this.reverseNotamProviders != reverseNotamProviders)
        {
            this.reverseNotamProviders = reverseNotamProviders;
            final List<NotamProvider> reversedList = new ArrayList<>(notamProviders.size());
            for (int i = 0; i < notamProviders.size(); i++)
            {
                reversedList.add(notamProviders.get(notamProviders.size() - (1 + i)));
            }
            notamProviders.clear();
            notamProviders.addAll(reversedList);
        }
    }

    @SuppressWarnings("unused")
    public synchronized void addNotamProvider(NotamProvider provider, boolean addToFrontOfList)
    {
        // A provider already present (by equals) is ignored; otherwise it goes to index 0 or to
        // the end, and this order is the order doOnline_GetNotamByICAOs tries them in.
        if (!notamProviders.contains(provider))
            notamProviders.add(addToFrontOfList?0:notamProviders.size(), provider);
    }

    @SuppressWarnings("unused")
    public synchronized void removeNotamProvider(NotamProvider provider)
    {
        notamProviders.remove(provider);
    }

    @SuppressWarnings("unused")
    public synchronized void clearNotamProviders()
    {
        notamProviders.clear();
    }

    public synchronized void migrateCache(Context context){
        notamCache.migrateIDs(context);
    }

    public synchronized void updateNotamMetaData(Context context, Notam notam){
        notamCache.updateNotamMetaData(context, notam);
    }

    public enum eRequestType {
        Auto,
        ForceOnline,
        CacheOnly
    }

    public synchronized void getNotamByICAO(Context context, String ICAO, eRequestType requestType, OnNotamReceivedListener listener)
    {
        final List<String> ICAOs = new ArrayList<>(1);
        ICAOs.add(ICAO);
        this.getNotamByICAOs(context, ICAOs, requestType, listener);
    }

    public synchronized void getNotamByICAOs(Context context, List<String> ICAOs, eRequestType requestType, OnNotamReceivedListener listener)
    {
        boolean onlineUpdatePending = false;
        //Compute keys where request should be performed online
        List<NotamRequest> newRecentRequests = new ArrayList<>();
        final List<String> ICAOsForPost = new ArrayList<>();
        final Date utcNow = oT.DateTime.getUTCdatetimeAsDate();

        // CacheOnly skips this whole block, so nothing is fetched and the listener is told no
        // online update follows.
        if (requestType != eRequestType.CacheOnly)
        {
            synchronized(recentRequestsLock)
            {
                int j;
                int startIndex = recentRequests.size() - 1;
                // Request online ICAOs if not requested recently or if forced
                for (int k = 0; k < ICAOs.size(); k++) {
                    boolean bFound = false;
                    String ICAO = ICAOs.get(k);
                    // Parsing recent request list in reverse to trigger faster (as top requests are more recent)
                    for (j = Math.min(startIndex, recentRequests.size() - 1); j >= 0; j--) {
                        if (recentRequests.get(j).type == NotamRequest.eType.ICAO && recentRequests.get(j).value.equals(ICAO)) {
                            bFound = true;
                            // && binds tighter than ||, so an entry is dropped and its ICAO
                            // refetched when the mode is ForceOnline, or in Auto when it is at
                            // least REQUEST_CACHE minutes old. Example: Auto with an entry 20
                            // minutes old refetches; 10 minutes old keeps bFound true and skips
                            // the ICAO.
                            if (requestType == eRequestType.Auto && oT.DateTime.getMinutesDiff(utcNow, recentRequests.get(j).date) >= REQUEST_CACHE ||
                                    requestType == eRequestType.ForceOnline) {
                                //Recent request is too old (REQUEST_CACHE) or online request is forced
                                recentRequests.remove(j);
                                bFound = false;
                            }
                            break;
                        }
                    }
                    // New entries are only collected here; they join recentRequests after a
                    // successful provider response, so a failed or skipped fetch leaves the ICAO
                    // due on the next call.
                    if (!bFound) {
                        //Request this ICAO online
                        newRecentRequests.add(new NotamRequest(NotamRequest.eType.ICAO, ICAO, utcNow));
                        ICAOsForPost.add(ICAO);
                    }
                }
            }
            // Without a network nothing goes online, though stale entries removed above stay
            // removed.
            onlineUpdatePending = !ICAOsForPost.isEmpty() && oT.Device.isNetworkAvailable(context);
        }

        // Combines all ICAOs, space separated, into one request used both to find cached NOTAMs
        // bound to this same lookup and to tag the NOTAMs fetched for it.
        final NotamRequest notamRequest = new NotamRequest(NotamRequest.eType.ICAO, String.join(" ", ICAOs), utcNow);
        if (listener != null)
        {
            final boolean bOnlineUpdatePending = onlineUpdatePending;
            oT.Threading.executeOnExecutor(clsThreading.TaskType.FileIO, new BackgroundTask.For<List<Notam>>()
            {
                @Override
                public List<Notam> doInBackground() {
                    // Merges NOTAMs tagged with this combined request and those located at any of
                    // the ICAOs, dropping second-list ID duplicates, then sorts.
                    return NotamManager.sortNotamList(joinNotamLists(notamCache.getNotamByRequest(notamRequest), notamCache.getNotamByICAOs(ICAOs)));
                }

                @Override
                public void onTaskFinished(List<Notam> notams) {
                    // Cache results are delivered before the online fetch begins; the pending flag
                    // tells the listener whether onNotamUpdatedOnline will follow.
                    if (notams != null) listener.onNotamFromCache(notams, bOnlineUpdatePending);
                    if (!bOnlineUpdatePending) return;
                    // Only the due ICAOs are fetched, starting from the first provider.
                    doOnline_GetNotamByICAOs(context, 0, ICAOsForPost, listener, notamRequest, newRecentRequests);
                }
            });
        }
        else if (onlineUpdatePending)
        {
            // Without a listener the fetch still runs so the cache gets refreshed.
            doOnline_GetNotamByICAOs(context, 0, ICAOsForPost, null, notamRequest, newRecentRequests);
        }
    }

    private synchronized void doOnline_GetNotamByICAOs(Context context, int currentProviderIndex, List<String> ICAOs, OnNotamReceivedListener listener, final NotamRequest notamRequest, List<NotamRequest> newRecentRequests)
    {
        final Date utcNow = oT.DateTime.getUTCdatetimeAsDate();

        final String currentProviderName = "provider '" + notamProviders.get(currentProviderIndex).getName() + "'";
        oT.Logging.log(Log.DEBUG, "Starting NOTAM request with " + currentProviderName + " for ICAOs " + oT.StringList2String(ICAOs));

        // The provider call runs on this manager's executor; its completion callback does the
        // rest, and a retry recurses from inside that callback.
        executor.executeTask((BackgroundTask.Pure) () -> notamProviders.get(currentProviderIndex).getNotamByICAOs(context, ICAOs, (bResult, onlineNotams) ->
        {
            List<Notam> finalNotams = onlineNotams;
            if (bResult)
            {
                // Kept NOTAMs must have a non-empty ID, lack the DOD procedural marker and still
                // be valid within the cache history window; each is tagged with notamRequest so
                // getNotamByRequest can find it later.
                final long cachedHistoryLength = notamCache.getCachedHistoryLength();
                //Algo below filters NOTAMs without ID, DOD procedural and expired NOTAMs
                onlineNotams = onlineNotams.parallelStream()
                        .filter(notam -> notam.ID != null && !notam.ID.isEmpty())
                        .filter(notam -> !notam.rawText.contains("[US DOD PROCEDURAL NOTAM]"))
                        .filter(notam -> notam.isValidByThreshold(cachedHistoryLength))
                        .peek(notam -> notam.addRequest(notamRequest))
                        .collect(Collectors.toList());
                finalNotams = onlineNotams;

                NotamManager.sortNotamList(onlineNotams);
                this.notamCache.updateCache(context, onlineNotams, REQUEST_CACHE);

                //Update recentRequestsList
                for (NotamRequest newRequest : newRecentRequests) {
                    boolean bFound = false;
                    synchronized(recentRequestsLock)
                    {
                        // An existing entry with the same type and value only has its date moved
                        // forward; otherwise the request is appended.
                        for (int i3 = this.recentRequests.size() - 1; i3 >= 0; i3--) {
                            if (this.recentRequests.get(i3).isSameRequest(newRequest)) {
                                bFound = true;
                                if (this.recentRequests.get(i3).date.getTime() < newRequest.date.getTime()) {
                                    // Update new time
                                    this.recentRequests.get(i3).date = newRequest.date;
                                }
                                break;
                            }
                        }
                        if (!bFound) {
                            // Add the new Recently request when not found
                            this.recentRequests.add(newRequest);
                        }
                    }
                }
            }
            else if (currentProviderIndex < notamProviders.size()-1)
            {
                // On failure with providers left, the next one is tried and this attempt returns
                // without notifying, so the listener hears once, from the final attempt.
                oT.Logging.log(Log.DEBUG, "NOTAM request with " + currentProviderName + " failed. Retrying with next provider.");
                doOnline_GetNotamByICAOs(context, currentProviderIndex+1, ICAOs, listener, notamRequest, newRecentRequests);
                return;
            }

            if (listener != null)
            {
                // When the last provider fails, finalNotams is whatever it returned, possibly
                // null, and the listener then gets an empty list.
                final List<Notam> notams = (finalNotams == null) ? new ArrayList<>() : finalNotams;
                //Call the listener from Main UI thread
                oT.Threading.runOnUiThread(() -> listener.onNotamUpdatedOnline(notams));
            }

            // Elapsed seconds count from this attempt's start, not from the first provider's.
            oT.Logging.log(Log.DEBUG, "Finished online NOTAM request with " + currentProviderName + " after: " + ((new Date().getTime() - utcNow.getTime()) / 1000.0) + "s");
        }));
    }
}
