package co.melvetro.ot.api;

import android.content.Context;
import android.util.Log;

import co.melvetro.ot.oT;
import co.melvetro.ot.threading.LegacyAsyncTask;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Base for API clients whose requests carry a security token derived from a stored private key and
 * are checked against the token returned by the server.
 */
public abstract class APIHandler
{
    /**
     * Use the listener to catch success or failure of requests.
     */
    public interface OnResponseListener
    {
        /**
         * Hook to execute once query is completed successfully.
         */
        void onResponse(Context context, String sResponse);

        /**
         * Hook to execute once query encountered any sort of error.
         */
        void onFailure(Context context);

        /**
         * @return List of additional status codes that the API may return on success.
         */
        List<String> validResponseCodes();
    }

    /**
     * Minimal shape every authenticated API response shares; subclasses add request-specific
     * fields parsed from the same JSON.
     */
    public static class AuthenticatedResponse
    {
        public String status = "";
        @SerializedName("security_token") public String securityToken = "";
    }

    /**
     * Response of the key server.
     */
    private static class KeyResponse
    {
        public String val1 = "", val2 = "";
    }

    /**
     * Static so that all handlers share one queue; a key fetch queued behind another finds the key
     * already stored and skips the download.
     */
    private static final Executor keyExecutor = new LegacyAsyncTask.SerialExecutor(); /* Synchronizes fetching of the key so that only one key is downloaded and decrypted at a time. */
    /**
     * Per handler, so requests from different handlers are not ordered against each other.
     */
    private final Executor executor = new LegacyAsyncTask.SerialExecutor(); /* Runs the authenticated requests one after another in the order they were requested. */

    protected static final String REQUEST_HEADER_PACKAGE_NAME = "X-Avia-PackageName", REQUEST_HEADER_EMAIL = "X-Avia-E-Mail", REQUEST_HEADER_SECURITY_TOKEN = "X-Avia-SecurityToken",
            RESPONSE_INVAL_AUTHENTICATION = "INVAL AUTH", RESPONSE_DB_ERROR = "DB ERROR", RESPONSE_INTERNAL_ERROR = "INTERNAL ERROR", RESPONSE_INVAL_REQUEST = "INVAL REQUEST",
            RESPONSE_INVAL_ENCRYPTION = "INVAL ENCRYPTION", RESPONSE_OK = "OK";
    /**
     * Once set by an invalid-encryption response, every later authenticated request in this
     * process fails without contacting the server.
     */
    private static boolean bEncryptionModeInvalid = false;

    /**
     * Loads the key used to encrypt requests, downloading it from the key server if it is not stored locally.
     */
    private static class Async_GetPrivateKey extends LegacyAsyncTask<Context, Void, Context>
    {
        final APIHandler apiHandler; /* APIHandler whose executor runs the request once the key is available. */
        final String sURL, sEmail;
        final HashMap<String, String> requestHeaders;
        private String sPrivateKey = "";
        final APIHandler.OnResponseListener onResponseListener;

        Async_GetPrivateKey(APIHandler apiHandler, String sURL, String sEmail, HashMap<String, String> requestHeaders, APIHandler.OnResponseListener onResponseListener)
        {
            this.apiHandler = apiHandler;
            this.sURL = sURL;
            this.sEmail = sEmail;
            this.requestHeaders = requestHeaders;
            this.onResponseListener = onResponseListener;
        }

        @Override
        protected Context doInBackground(Context... cs)
        {
            Context context = cs[ 0 ];
            // Load the locally stored private key first and decrypt it, return if successful
            sPrivateKey = oT.IO.readAllText(context, "oT/API/pk.conf");
            // The stored value is kept encrypted and is decrypted only in memory.
            if ( !sPrivateKey.isEmpty() )
            {
                sPrivateKey = oT.Cryptography.decrypt(sPrivateKey);
                return context;
            }

            // Otherwise download the key from the key server
            if ( oT.Device.isNetworkAvailable(context) )
            {
                try
                {
                    // Contact key-server and download key
                    KeyResponse keyResponse = oT.getGson().fromJson(oT.Network.getGETString("https://api.appvendor.example/key", true), KeyResponse.class);
                    // A key that fails the validity check is not used for this request.
                    sPrivateKey = oT.Cryptography.decrypt(keyResponse.val1);

                    // Store the downloaded key only if it is valid
                    if ( oT.Cryptography.checkValidity(sPrivateKey, keyResponse.val2) )
                    {
                        // The encrypted form is stored, matching what the local-key path decrypts.
                        oT.IO.writeAllText(context, "oT/API/pk.conf", keyResponse.val1);
                        return context;
                    }
                    return null;
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    return null;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Context context)
        {
            super.onPostExecute(context);

            // A failed download or an empty decrypted key reports onFailure to the listener.
            if ( context != null && !sPrivateKey.equals("") )
                oT.Device.executeAsyncTaskOnExecutor(apiHandler.executor, new Async_AuthenticatedRequest(sURL, sEmail, requestHeaders, onResponseListener, sPrivateKey), context);
            else
                onResponseListener.onFailure(context);
        }
    }

    /**
     * Requests are queued on this handler's executor; if no key is stored, the key fetch runs
     * first and queues the request itself once it finishes.
     */
    protected void performAuthenticatedRequest(Context context, String sURL, final String sEmail, final HashMap<String, String> requestHeaders,
                                               final OnResponseListener onResponseListener)
    {
        String sPrivateKey;
        // Load private key and decrypt it
        sPrivateKey = oT.IO.readAllText(context, "oT/API/pk.conf");
        if ( sPrivateKey.isEmpty() )
            oT.Device.executeAsyncTaskOnExecutor(keyExecutor, new Async_GetPrivateKey(this, sURL, sEmail, requestHeaders, onResponseListener), context);
        else
        {
            sPrivateKey = oT.Cryptography.decrypt(sPrivateKey);
            oT.Device.executeAsyncTaskOnExecutor(executor, new Async_AuthenticatedRequest(sURL, sEmail, requestHeaders, onResponseListener, sPrivateKey), context);
        }
    }

    private static class Async_AuthenticatedRequest extends LegacyAsyncTask<Context, Void, Context>
    {
        final String sURL, sEmail, sKey;
        final HashMap<String, String> requestHeaders;
        String sRequestSecurityToken = "", sResponse = "";
        final APIHandler.OnResponseListener onResponseListener;
        APIHandler.AuthenticatedResponse authenticatedResponse = null;

        Async_AuthenticatedRequest(String sURL, String sEmail, HashMap<String, String> requestHeaders, APIHandler.OnResponseListener onResponseListener, String sKey)
        {
            this.sURL = sURL;
            this.sEmail = sEmail;
            this.requestHeaders = requestHeaders;
            this.onResponseListener = onResponseListener;
            this.sKey = sKey;
        }

        @Override
        protected Context doInBackground(Context... cs)
        {
            Context context = cs[ 0 ];

            // Returning null here leads onPostExecute to report onFailure.
            if ( !oT.Device.isNetworkAvailable(context) || bEncryptionModeInvalid )
                return null;

            sRequestSecurityToken = oT.Cryptography.encrypt(sEmail, sKey);

            // Append request headers for authenticated requests
            String sPackageName = context.getPackageName();
            // Both suffixes are four characters long, so the server always sees the base package
            // name.
            if ( sPackageName.endsWith(".dev") || sPackageName.endsWith(".phd") )
                sPackageName = sPackageName.substring(0, sPackageName.length() - 4);
            // The caller's map is changed in place, so these headers stay in it after the call.
            requestHeaders.put(REQUEST_HEADER_EMAIL, sEmail);
            requestHeaders.put(REQUEST_HEADER_SECURITY_TOKEN, sRequestSecurityToken);
            requestHeaders.put(REQUEST_HEADER_PACKAGE_NAME, sPackageName);

            // Perform API request execution
            try
            {
                sResponse = oT.Network.getGETString(sURL, true, requestHeaders);
                if ( sResponse.equals("") )
                    return null;
                authenticatedResponse = oT.getGson().fromJson(sResponse, AuthenticatedResponse.class);
                // A status of null counts as failure even if the JSON parsed.
                return authenticatedResponse != null && authenticatedResponse.status != null ? context : null;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Context context)
        {
            super.onPostExecute(context);

            try
            {
                // Only a parsed response with a status is examined; everything else falls through
                // to onFailure.
                if ( context != null && !sResponse.equals("") && authenticatedResponse != null && authenticatedResponse.status != null )
                {
                    boolean valid = false;
                    switch (authenticatedResponse.status)
                    {
                        case RESPONSE_OK:
                            valid = true;
                            break;

                        case RESPONSE_INVAL_AUTHENTICATION:
                            Log.w("oT", "API responded: " + authenticatedResponse.status);
                            // Deleting the stored key makes the next request download a fresh one.
                            oT.IO.deleteFile(context, "oT/API/pk.conf");
                            break;
                        case RESPONSE_INVAL_ENCRYPTION:
                            Log.w("oT", "API responded: " + authenticatedResponse.status);
                            bEncryptionModeInvalid = true;
                            break;

                        case RESPONSE_DB_ERROR:
                        case RESPONSE_INVAL_REQUEST:
                        case RESPONSE_INTERNAL_ERROR:
                            Log.w("oT", "API responded: " + authenticatedResponse.status);
                            break;

                        // Listener-specific codes count as success and are passed to onResponse,
                        // which must handle them itself.
                        default:
                            // Responds depend on the request the API was asked for
                            List<String> validResponseCodes = onResponseListener.validResponseCodes();

                            // A null list means only the shared OK status is accepted.
                            if ( validResponseCodes != null && validResponseCodes.contains(authenticatedResponse.status) )
                                valid = true;
                            else
                                Log.w("oT", "API responded: " + authenticatedResponse.status);
                            break;
                    }

                    // Check event of success
                    if ( valid )
                    {
                        // Response security token must not be equal to request security token, otherwise communication was not encrypted properly
                        if ( sRequestSecurityToken.equals(authenticatedResponse.securityToken) || !sEmail.equals(oT.Cryptography.decrypt(authenticatedResponse.securityToken, sKey)) )
                        {
                            // A server that echoes the request token, or whose token does not
                            // decrypt back to the email, did not prove it holds the key.
                            Log.w("oT", "API responded " + authenticatedResponse.status + ", but securityToken is invalid.");
                        }
                        else
                        {
                            onResponseListener.onResponse(context, sResponse);
                            return;
                        }
                    }
                }
                // Tell listener that an error has occurred
                onResponseListener.onFailure(context);
            }
            catch (Exception ex)
            {
                // A listener that throws is only logged; onFailure is not called again.
                Log.w("oT", "Error while handling authenticated request.");
                ex.printStackTrace();
            }
        }
    }
}
