/*
 * Talks to the "Terrain" cloud API through the inherited authenticated-request machinery, using
 * custom headers for a cache key, a supported version, metadata and an availability-check flag.
 * isCached, getCache and postCache each build a header map and send an AuthenticatedRequest to the
 * same cache endpoint. Each then turns the response or the failure into a call on the caller's
 * listener. listCache instead fetches a list with a plain GET on a network background task.
 * Responses are parsed from JSON into the nested response types, and posted data carries an MD5 of
 * its UTF-8 bytes so it can be checked.
 */
package co.melvetro.api.dem;

import android.content.Context;

import co.melvetro.api.APIHandler;
import co.melvetro.api.Data;
import co.melvetro.ot.oT;
import co.melvetro.ot.oTD;
import co.melvetro.ot.threading.BackgroundTask;
import co.melvetro.ot.threading.clsThreading;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class TerrainAPIHandler extends APIHandler {

    /**
     * Header names sent with the cache requests; header values are plain strings, so the version
     * passes through String.valueOf.
     */
    private final static String REQUEST_HEADER_SUPPORTED_VERSION = "X-Avia-SupportedVersion";
    private final static String REQUEST_HEADER_CACHE_KEY = "X-Avia-CacheKey";
    private final static String REQUEST_HEADER_CHECK_AVAILABILITY = "X-Avia-CheckAvailability";
    private final static String REQUEST_HEADER_META_DATA = "X-Avia-MetaData";

    private final static String RESPONSE_NOT_AVAILABLE = "NOT AVAILABLE";
    private final static String RESPONSE_AVAILABLE = "AVAILABLE";
    private final static String RESPONSE_HASH_INVALID = "HASH INVALID";

    public TerrainAPIHandler() {
        super("Terrain");
    }

    public void isCached(Context context, ExecutionMode executionMode, String sEmail, String cacheKey,
                         final int supportedVersion, final OnCheckCacheListener listener) {

        // Only this request sets the CheckAvailability header; getCache and postCache reach the
        // same endpoint without it.
        final HashMap<String, String> headers = new HashMap<>();
        headers.put(REQUEST_HEADER_CHECK_AVAILABILITY, oT.YN(true));
        headers.put(REQUEST_HEADER_CACHE_KEY, cacheKey);
        headers.put(REQUEST_HEADER_SUPPORTED_VERSION, String.valueOf(supportedVersion));

        performAuthenticatedRequest(context, executionMode,
                new AuthenticatedRequest(Data.Cloud.Dem.cache, sEmail, true, headers, null),
                new APIHandler.OnResponseListener() {
                    @Override
                    public boolean onResponse(Context context, String sResponse) {
                        DemResponse response = oT.Json.fromJson(sResponse, DemResponse.class);
                        // Reports true only for a parsed response whose status is AVAILABLE. An
                        // unparsable body or NOT AVAILABLE gives false, and onFailure also gives
                        // false.
                        listener.onCheckCacheResponse(response != null && response.status.equals(RESPONSE_AVAILABLE));
                        return true;
                    }

                    @Override
                    public void onFailure(Context context, String sResponseCode) {
                        listener.onCheckCacheResponse(false);
                    }

                    @Override
                    public List<String> validResponseCodes() {
                        return Arrays.asList(RESPONSE_AVAILABLE, RESPONSE_NOT_AVAILABLE);
                    }
                });
    }

    public void getCache(Context context, ExecutionMode executionMode, String sEmail, String cacheKey,
                         String nodeSet, final int supportedVersion, final OnDemCacheListener listener) {
        final HashMap<String, String> headers = new HashMap<>();
        headers.put(REQUEST_HEADER_CACHE_KEY, cacheKey);
        headers.put(REQUEST_HEADER_META_DATA, nodeSet);
        headers.put(REQUEST_HEADER_SUPPORTED_VERSION, String.valueOf(supportedVersion));
        performAuthenticatedRequest(context, executionMode,
                new AuthenticatedRequest(Data.Cloud.Dem.cache, sEmail, true, headers, null),
                new APIHandler.OnResponseListener() {
                    @Override
                    public boolean onResponse(Context context, String sResponse) {
                        DemResponse response = oT.Json.fromJson(sResponse, DemResponse.class);
                        // An unparsable body is routed through onFailure, so it reports (true,
                        // null), the same as a transport error.
                        if (response == null)
                            onFailure(context, "NETWORK ERROR");
                        else
                            switch (response.status) {
                                // Only the NOT AVAILABLE and OK statuses call the listener from
                                // this switch; other statuses return without a callback.
                                case RESPONSE_NOT_AVAILABLE:
                                    listener.onCacheResponse(false, null);
                                    break;
                                // The MD5 of the data's UTF-8 bytes must equal the server's md5
                                // string exactly, including letter case, because String.equals is
                                // used.
                                case "OK":
                                    // only hand out data whose checksum matches
                                    final boolean isDataValid = oT.IO.getMd5(response.data.getBytes(StandardCharsets.UTF_8)).equals(response.md5);
                                    // A checksum mismatch still reports the entry as present but
                                    // hands out no data.
                                    if (isDataValid)
                                        listener.onCacheResponse(true, response.data);
                                    else
                                        listener.onCacheResponse(true, null);
                                    break;
                            }
                        return true;
                    }

                    @Override
                    public void onFailure(Context context, String sResponseCode) {
                        // Failure reports true with null data, which callers can tell apart from
                        // NOT AVAILABLE, reported as (false, null).
                        listener.onCacheResponse(true, null);
                    }

                    @Override
                    public List<String> validResponseCodes() {
                        return Collections.singletonList(RESPONSE_NOT_AVAILABLE);
                    }
                });

    }

    public void postCache(Context context, ExecutionMode executionMode, String sEmail, String cacheKey,
                          String nodeSet, final int supportedVersion, String data, final oTD.OnSuccessCompletedListener listener) {
        final HashMap<String, String> headers = new HashMap<String, String>();
        headers.put(REQUEST_HEADER_META_DATA, nodeSet);
        headers.put(REQUEST_HEADER_CACHE_KEY, cacheKey);
        headers.put(REQUEST_HEADER_SUPPORTED_VERSION, String.valueOf(supportedVersion));
        // data must be non-null, because the constructor hashes its bytes before the request is
        // built.
        DemPostRequestData reqData = new DemPostRequestData(data);
        performAuthenticatedRequest(context, executionMode,
                new AuthenticatedRequest(Data.Cloud.Dem.cache, sEmail, true, headers, oT.Json.toJson(reqData)),
                new APIHandler.OnResponseListener() {
                    @Override
                    public boolean onResponse(Context context, String sResponse) {
                        // Any response counted as a success reports true; the response body is not
                        // read.
                        listener.onActionCompleted(true);
                        return true;
                    }

                    @Override
                    public void onFailure(Context context, String sResponseCode) {
                        listener.onActionCompleted(false);
                    }

                    @Override
                    public List<String> validResponseCodes() {
                        return null;
                    }
                });
    }

    public void listCache(Context context, OnDemListListener listener) {
        // The GET runs on the network executor, and its string result is handed to onTaskFinished.
        oT.Threading.executeOnExecutor(clsThreading.TaskType.Network, new BackgroundTask.For<String>() {
            @Override
            public String doInBackground() {
                try {
                    return oT.Network.getGETString(Data.Cloud.Dem.list);
                } catch (Exception e) {
                    // Any exception yields null, and a null body or an unparsable JSON response
                    // ends without calling the listener.
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            public void onTaskFinished(String returnValue) {
                if (returnValue != null)
                    try {
                        DemListResponse response = oT.Json.fromJson(returnValue, DemListResponse.class);
                        if (response != null)
                            listener.onListResponse(response.available, response.requested);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
        });
    }


    /**
     * Parsed from the cache endpoint's JSON. status comes from AuthenticatedResponse, while md5
     * and data hold the checksum and the payload.
     */
    static class DemResponse extends AuthenticatedResponse {
        public String md5;
        public String data;
    }


    /**
     * Request body that postCache serialises to JSON. md5 is computed once at construction; for
     * example, new DemPostRequestData(s) stores s together with the MD5 of its UTF-8 bytes.
     */
    public static class DemPostRequestData {
        public String md5;
        public String data;

        public DemPostRequestData(String data) {
            this.md5 = oT.IO.getMd5(data.getBytes(StandardCharsets.UTF_8));
            this.data = data;
        }
    }

    /**
     * Filled by JSON parsing in listCache; the field names are the JSON keys that get read.
     */
    static class DemListResponse {
        public String[] available;
        public String[] requested;
    }

}
