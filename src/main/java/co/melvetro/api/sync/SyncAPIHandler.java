package co.melvetro.api.sync;

import android.content.Context;

import co.melvetro.api.APIHandler;
import co.melvetro.api.Data;
import co.melvetro.ot.datetime.clsDateFormat;
import co.melvetro.ot.oT;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * This handler class runs the sync calls (query, push, delete, status and reset) against the cloud sync API.
 */
public class SyncAPIHandler extends APIHandler {
    /**
     * Codes listed by a request's validResponseCodes are passed on to the base handler.
     */
    public static final String RESPONSE_SYNC_EXCEEDED_MAX_COUNT = "EXCEEDED SYNCABLE MAX COUNT";
    public static final String RESPONSE_INVALID_ID = "INVAL ID";
    public static final String RESPONSE_INVALID_NAME = "INVAL NAME";
    public static final String RESPONSE_SYNC_OUT_OF_DATE = "SYNC OUT OF DATE";
    // this interface allows the implementer to handle some events of the sync calls
    interface SyncAPIHandlerListener {
        // get notified when the app version is out of date
        void onAppOutOfDate(Context context);
        // get notified when a full resync is required
        void onFullSyncRequired(Context context, boolean bCalledByServerResponse);
        // get notified when the server has reset the sync data
        void onServerSyncReset(Context context);
    }

    // add syncDataVersion to the sync header of the request
    private static final String REQUEST_HEADER_SYNC_DATA_VERSION = "X-Avia-SyncDataVersion";
    // add sync date to the sync header of the request
    private static final String REQUEST_HEADER_SYNC_DATE = "X-Avia-SyncDate";
    // add syncable db id to the sync header of the request
    private static final String REQUEST_HEADER_DB_ID = "X-Avia-SyncableDbId";
    // add syncable name to the sync header of the request
    private static final String REQUEST_HEADER_SYNCABLE_NAME = "X-Avia-SyncableName";
    // version number for this data structure
    private final int syncDataVersion;
    // filename of the sync date
    private final static String sSyncDateFileName = "api/sync/sync_date.conf";
    // filename of the initial sync date
    private final static String sInitialSyncDateFileName = "api/sync/initial_sync.conf";
    // callback interface to listen for the sync events
    final SyncAPIHandlerListener listener;
    /**
     * Static, so once an INVAL NAME failure is seen, every later sync request in the process is
     * silently skipped, for all instances.
     */
    private static boolean bSyncAPIIncompatible = false;

    SyncAPIHandler(int syncDataVersion, SyncAPIHandlerListener listener) {
        super("Sync");
        this.syncDataVersion = syncDataVersion;
        this.listener = listener;
    }

    /**
     *  A list in sync handler is a collection of items that require some syncing attention
     * */
    public static class SyncList<T> {
        public SyncList() {}
        public SyncList(String syncableName) {
            this.syncableName = syncableName;
            data = new ArrayList<>();
        }

        public SyncList(SyncList<T> other) {
            this.syncableName = other.syncableName;
            data = new ArrayList<>(other.data);
        }

        @JsonProperty("syncable_name")
        public String syncableName;
        public List<T> data;
    }
    /**
     * item as exchanged with the sync API
     * */
    @SuppressWarnings("WeakerAccess")
    public static class APISyncableItem {
        public String data;
        public Long id = null;
        @JsonProperty("db_id")
        public Long dbId = null;
        @JsonProperty("sync_date")
        public Date syncDate = null;
    }

    /**
     * Pushes the given items. The listener receives the response data so the handler can manage
     * any id that was returned
     * */
    public void push(Context context, String sEmail, List<SyncList<APISyncableItem>> data, OnAPIPushListener listener) {
        performSyncRequest(context, Data.Cloud.Sync.push, sEmail, null, oT.Json.toJson(
                new PushRequestData(data)), true, true,
                new OnResponseListener() {
                    @Override
                    public List<String> validResponseCodes() {
                        return Arrays.asList(RESPONSE_SYNC_EXCEEDED_MAX_COUNT, RESPONSE_INVALID_ID);
                    }

                    @Override
                    public boolean onResponse(Context context, String sResponse) {
                        PushResponse response = oT.Json.fromJson(sResponse, PushResponse.class);
                        listener.onPushSucceeded(context, response);
                        return true;
                    }

                    @Override
                    public void onFailure(Context context, String sAPICode) {
                        listener.onFailure(context, sAPICode);
                    }
                });
    }

    /**
     * Deletes the given items on the server
     * */
    public void delete(Context context, String sEmail, List<SyncList<Long>> data, OnAPIDeleteListener listener) {
        performSyncRequest(context, Data.Cloud.Sync.delete, sEmail, null, oT.Json.toJson(
                new DeleteRequestData(data)), true, true,
                new OnResponseListener() {
                    @Override
                    public List<String> validResponseCodes() {
                        return Collections.singletonList(RESPONSE_INVALID_ID);
                    }

                    @Override
                    public boolean onResponse(Context context, String sResponse) {
                        listener.onDeleteSucceeded(context);
                        return true;
                    }

                    @Override
                    public void onFailure(Context context, String sAPICode) {
                        listener.onFailure(context, sAPICode);
                    }
                });
    }

    /**
     * query sync data, either everything or by syncable db id or name
     * */
    public void query(Context context, String sEmail, String sSyncableName, Long dbId, OnAPIQueryListener listener) {
        HashMap<String, String> header_fields = new HashMap<>();
        // This is true only when neither a name nor a db id is given, meaning everything is
        // queried. Only that full query may store the server sync date.
        boolean bQueryByName = sSyncableName == null && dbId == null;

        if(!bQueryByName) {
            // The db id takes precedence over the name when both are given.
            if(dbId != null)
                header_fields.put(REQUEST_HEADER_DB_ID, String.valueOf(dbId));
            else
                header_fields.put(REQUEST_HEADER_SYNCABLE_NAME, sSyncableName);
        }

        performSyncRequest(context, Data.Cloud.Sync.query, sEmail, header_fields,
                null, bQueryByName, !bQueryByName,
                new OnResponseListener() {
                    @Override
                    public boolean onResponse(Context context, String sResponse) {
                        QueryResponse response = oT.Json.fromJson(sResponse, QueryResponse.class);
                        // A null response passes null data to the listener.
                        return listener.onQueryFinished(context, oT.fieldOrNull(response, r -> r.data));
                    }

                    @Override
                    public void onFailure(Context context, String sAPICode) {
                        listener.onFailure(context, sAPICode);
                    }

                    @Override
                    public List<String> validResponseCodes() {
                        return null;
                    }
                });
    }

    /**
     * Requests the server's sync date and passes it to the listener together with the local one.
     * */
    public void getStatus(Context context, String sEmail, boolean bAllowAutoFullSync, OnAPIStatusListener listener) {
        // Status never stores the server date. A differing date only triggers a full sync when
        // bAllowAutoFullSync is set.
        performSyncRequest(context, Data.Cloud.Sync.status, sEmail, null, null,
                false, bAllowAutoFullSync,
                new OnResponseListener() {
                    @Override
                    public boolean onResponse(Context context, String sResponse) {
                        SyncResponse response = oT.Json.fromJson(sResponse, SyncResponse.class);

                        listener.onStatusReceived(oT.fieldOrNull(response, r -> r.syncDate),
                                getSyncDate(context));
                        return true;
                    }

                    @Override
                    public void onFailure(Context context, String sAPICode) {
                        listener.onFailure(context, sAPICode);
                    }

                    @Override
                    public List<String> validResponseCodes() {
                        return null;
                    }
                });
    }

    public void reset(Context context, String sEmail, OnAPIResetListener listener) {
        performSyncRequest(context, Data.Cloud.Sync.reset, sEmail, null, null,
                false, false,
                new OnResponseListener() {
                    @Override
                    public boolean onResponse(Context context, String sResponse) {
                        // The dates are cleared before the listener runs, so the listener already
                        // sees no local sync date.
                        resetSyncDates(context);
                        listener.onResetSuccessful(context);
                        return true;
                    }

                    @Override
                    public void onFailure(Context context, String sAPICode) {
                        listener.onFailure(context, sAPICode);
                    }

                    @Override
                    public List<String> validResponseCodes() {
                        return null;
                    }
                });
    }

    /**
     * reset local sync dates
     * */
    public void resetSyncDates(Context context) {
        oT.IO.deleteFile(context, sSyncDateFileName);
        oT.IO.deleteFile(context, sInitialSyncDateFileName);
    }

    /**
     * read the local sync date
     * */
    @SuppressWarnings("all")
    public Date getSyncDate(Context context) {
        return oT.Json.getDateFromFile(context, sSyncDateFileName);
    }

    public Date getInitialSyncDate(Context context) {
        return oT.Json.getDateFromFile(context, sInitialSyncDateFileName);
    }

    /**
     * All sync actions end up in this method that does the necessary tasks required for all actions
     * */
    private void performSyncRequest(Context context, String sURL, String sEmail,
                                    HashMap<String, String> header_fields,
                                    String body_payload, boolean bAllowSyncDateUpdate,
                                    boolean bAllowAutoFullSync, OnResponseListener onResponseListener) {

        // Once set, this skips the request and never calls any listener.
        if(bSyncAPIIncompatible)
            return;

        // if no fields were added, we initialize here. Some sync actions require additional data in the header
        if(header_fields == null)
            header_fields = new HashMap<>();

        // add the sync data version to the header
        header_fields.put(REQUEST_HEADER_SYNC_DATA_VERSION, String.valueOf(syncDataVersion));

        // add the sync date to the header if valid
        Date syncDate = getSyncDate(context);
        if(syncDate != null)
            header_fields.put(REQUEST_HEADER_SYNC_DATE,
                    oT.DateTime.getDateAsString(syncDate, new clsDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")));

        performAuthenticatedRequest(context, new AuthenticatedRequest(sURL, sEmail, false, header_fields, body_payload), new OnResponseListener() {
            @Override
            public List<String> validResponseCodes() {
                return onResponseListener.validResponseCodes();
            }

            @Override
            public boolean onResponse(Context context, String sResponse) {
                boolean bNeedsFullSync = false;
                SyncResponse response = oT.Json.fromJson(sResponse, SyncResponse.class);
                // if the sync date is out of date, we update it
                if(response != null) {
                    // we compare the response's initial sync date with the local one. If the local is out of date, we signal
                    // a server sync reset
                    Date local_initial_sync_date = getInitialSyncDate(context);
                    // The first initial sync date seen is stored. After that, a different date
                    // from the server means it was reset.
                    if(local_initial_sync_date == null && response.initialSyncDate != null) {
                        oT.Json.writeDateToFile(context, sInitialSyncDateFileName, response.initialSyncDate);
                    }
                    else if(local_initial_sync_date != null && !local_initial_sync_date.equals(response.initialSyncDate)){
                        // On a server reset, the action's own listener is never called except for
                        // a reset request, and the sync date is not updated.
                        if(!sURL.equals(Data.Cloud.Sync.reset))
                            listener.onServerSyncReset(context);
                        else
                            onResponseListener.onResponse(context, sResponse);
                        return true;
                    }

                    if(response.syncDate != null) {
                        // The date is written before the action listener runs. It is rolled back
                        // below if the listener returns false or throws.
                        if(bAllowSyncDateUpdate)
                            oT.Json.writeDateToFile(context, sSyncDateFileName, response.syncDate);
                        // if it isn't allowed, then we compare both dates and request a full sync if required
                        else if(syncDate == null || !syncDate.equals(response.syncDate))
                            bNeedsFullSync = true;
                    }
                }
                boolean bResult = false;

                try{
                    bResult = onResponseListener.onResponse(context, sResponse);
                }
                catch (Exception e){
                    e.printStackTrace();
                }

                if(!bResult){
                    // the response could not be processed locally. We roll back to the previous sync date
                    if(syncDate == null)
                        oT.IO.deleteFile(context, sSyncDateFileName);
                    else
                        oT.Json.writeDateToFile(context, sSyncDateFileName, syncDate);

                    // in this situation we signal that a full sync needs to happen, without an automatic resync
                    listener.onFullSyncRequired(context, false);
                } else if(bNeedsFullSync && bAllowAutoFullSync) {
                    listener.onFullSyncRequired(context, true);
                }

                // Always true, so the outer handler treats the response as handled even after a
                // rollback.
                return true;
            }

            @Override
            public void onFailure(Context context, String sAPICode) {
                boolean bNeedsFullSync = false;
                switch (sAPICode){
                    case RESPONSE_SYNC_OUT_OF_DATE:
                        bNeedsFullSync = true;
                        break;
                    // Literal code with no constant, matched exactly.
                    case "APP OUT OF DATE":
                        listener.onAppOutOfDate(context);
                        break;
                    case RESPONSE_INVALID_NAME:
                        bSyncAPIIncompatible = true;
                        break;
                }
                // The action's listener is informed before any full sync is requested.
                onResponseListener.onFailure(context, sAPICode);

                if(bNeedsFullSync && bAllowAutoFullSync)
                    listener.onFullSyncRequired(context, true);
            }
        });
    }

    @SuppressWarnings("unused")
    private static class SyncResponse extends AuthenticatedResponse{
        @JsonProperty("initial_sync")
        public Date initialSyncDate = null;
        @JsonProperty("sync_date")
        public Date syncDate = null;
    }

    @SuppressWarnings("unused")
    private static class QueryResponse extends SyncResponse{
        public List<SyncList<APISyncableItem>> data;
    }

    @SuppressWarnings("unused")
    static class PushResponse extends SyncResponse{
        /**
         * Lists, per syncable name, the maximum count that the push exceeded.
         */
        @JsonProperty("count_exceeded")
        public List<ExceededMaxCount> countExceeded;
        /**
         * Server-assigned db ids for the pushed items, grouped by syncable name.
         */
        @JsonProperty("db_ids")
        public List<SyncList<DbIdHolder>> dbIds;
    }

    @SuppressWarnings("unused")
    private static class PushRequestData{
        public List<SyncList<APISyncableItem>> data;

        public PushRequestData(List<SyncList<APISyncableItem>> data){
            this.data = data;
        }
    }

    @SuppressWarnings("unused")
    public static class ExceededMaxCount {
        @JsonProperty("syncable_name")
        public String syncableName;
        @JsonProperty("max_count")
        public int maxCount;
    }

    @SuppressWarnings("unused")
    private static class DeleteRequestData{
        public List<SyncList<Long>> data;

        public DeleteRequestData(List<SyncList<Long>> data){
            this.data = data;
        }
    }

    public static class DbIdHolder{
        /**
         * Local id of the pushed item, paired with its server db id.
         */
        public long id;
        @JsonProperty("db_id")
        public long dbId;
        @JsonProperty("sync_date")
        public Date syncDate = null;
    }

}
