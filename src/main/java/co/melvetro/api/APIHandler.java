/*
 * Sends signed requests to the cloud API and passes each reply to a listener. When the stored key
 * file is empty, GetPrivateKeyTask downloads, verifies and stores the key, then hands the pending
 * request on. Otherwise the key is decrypted and an AuthenticatedRequestTask runs directly. That
 * task adds identity and security-token headers, sends a GET or POST, reads the status and calls
 * onResponse or onFailure. Key fetches share one static executor and requests use a per-instance
 * one. Two static flags, set from server statuses, block later requests across the whole process.
 */
package co.melvetro.api;

import android.content.Context;
import android.preference.PreferenceManager;

import co.melvetro.ot.oT;
import co.melvetro.ot.threading.BackgroundTask;
import co.melvetro.ot.threading.TaskExecutor;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;

/**
 * Subclasses build requests and call performAuthenticatedRequest. The key file, the key executor
 * and the out-of-date and encryption flags are static, so every subclass instance shares them.
 */
public abstract class APIHandler
{
    // region OnAPIFailureListener interface
    public interface OnResponseListener extends OnAPIFailureListener
    {
        /**
         * Called with the raw reply body once the status is OK, or is listed by
         * validResponseCodes, and the returned security token checks out. The boolean it returns
         * is not read by this class.
         */
        boolean onResponse(Context context, String sResponse);

        /**
         * Extra statuses that count as success for this listener; null, or a list without the
         * status, means failure. It is only consulted for statuses the fixed branches don't
         * handle, so listing for example DB ERROR has no effect.
         */
        List<String> validResponseCodes();
    }
    // endregion

    // region Request interface
    public static class VerifiedRequest
    {
        /**
         * Shared by every VerifiedRequest built without an explicit identifier.
         */
        private static final SecureRandom identifierRandom = new SecureRandom();

        /**
         * Encrypted with the API key into the security token and also sent in a header; for an
         * AuthenticatedRequest it holds the e-mail.
         */
        public String identifier;
        public String URL;
        /**
         * Set to an empty map when null is passed. AuthenticatedRequestTask adds its headers to
         * this map in place, so a reused request still carries them.
         */
        public HashMap<String, String> headers;
        /**
         * A null body makes the request a GET; any other value, even an empty string, makes it a
         * POST.
         */
        public String body;

        public VerifiedRequest(String URL, String identifier, HashMap<String, String> headers, String body)
        {
            this.URL = URL;
            this.identifier = identifier;
            this.headers = headers != null ? headers : new HashMap<>();
            this.body = body;
        }

        public VerifiedRequest(String URL, HashMap<String, String> headers, String body)
        {
            // The identifier is a random number in [0, 100) as text, e.g. nextDouble() returning
            // 0.5 gives "50.0".
            this(URL, String.valueOf(identifierRandom.nextDouble() * 100), headers, body);
        }
    }

    public static class AuthenticatedRequest extends VerifiedRequest
    {
        /**
         * Lets this request still go out after the server has reported APP OUT OF DATE.
         */
        public boolean allowAppOutOfDate;

        public AuthenticatedRequest(String URL, String sEmail, boolean allowAppOutOfDate, HashMap<String, String> requestHeaders, String requestBody)
        {
            // The e-mail becomes the identifier, so it is both encrypted into the security token
            // and sent in the e-mail header.
            super(URL, sEmail, requestHeaders, requestBody);
            this.allowAppOutOfDate = allowAppOutOfDate;
        }
    }
    // endregion

    // region Response interface
    public static class VerifiedResponse
    {
        /**
         * Compared with the RESPONSE_ constants; a null status counts as no usable response.
         */
        public String status = "";

        /**
         * Must differ from the token sent and decrypt with the key back to the request identifier,
         * or an otherwise successful reply is treated as a failure.
         */
        @JsonProperty("security_token")
        public String securityToken = "";
    }

    public static class AuthenticatedResponse extends VerifiedResponse
    {
    }

    /**
     * Reply of the key endpoint: val1 is the encrypted key, and val2 is what
     * oT.Cryptography.checkValidity checks the decrypted key against.
     */
    private static class KeyResponse
    {
        public String val1 = "";
        public String val2 = "";
    }
    // endregion

    // region API Response Codes
    public static final String RESPONSE_OK = "OK";
    public static final String RESPONSE_DB_ERROR = "DB ERROR";
    public static final String RESPONSE_APP_OUT_OF_DATE = "APP OUT OF DATE";
    public static final String RESPONSE_INTERNAL_ERROR = "INTERNAL ERROR";
    public static final String RESPONSE_INVAL_AUTHENTICATION = "INVAL AUTH";
    public static final String RESPONSE_INVAL_ENCRYPTION = "INVAL ENCRYPTION";
    public static final String RESPONSE_INVAL_REQUEST = "INVAL REQUEST";
    /**
     * Also produced locally when no key could be obtained or no usable reply arrived.
     */
    public static final String RESPONSE_NETWORK_ERROR = "NETWORK ERROR";
    // endregion

    // region Request Headers
    protected static final String REQUEST_HEADER_EMAIL = "X-Avia-E-Mail";
    protected static final String REQUEST_HEADER_TYPE = "X-Avia-Type";
    /**
     * Sent instead of the e-mail header for requests that are not AuthenticatedRequest.
     */
    protected static final String REQUEST_HEADER_IDENTIFIER = "X-Avia-Identifier";
    protected static final String REQUEST_HEADER_SECURITY_TOKEN = "X-Avia-SecurityToken";
    protected static final String REQUEST_HEADER_SUPPORTED_VERSION = "X-Avia-SupportedVersion";
    protected static final String REQUEST_HEADER_PACKAGE_NAME = "X-Avia-PackageName";
    protected static final String REQUEST_HEADER_PACKAGE_VERSION = "X-Avia-PackageVersion";
    protected static final String REQUEST_HEADER_ICAOS = "X-Avia-ICAOs";
    protected static final String REQUEST_HEADER_INSTALLER = "X-Avia-Installer";
    // endregion

    public enum ExecutionMode
    {
        /**
         * Synchronous runs on the calling thread. The other two queue on an executor, and
         * AsynchronousNext uses executeTaskNext instead of executeTask.
         */
        Synchronous, Asynchronous, AsynchronousNext
    }

    /**
     * Set once the server answers APP OUT OF DATE. From then on, an AuthenticatedRequest without
     * allowAppOutOfDate fails locally without using the network. Nothing in this class sets it
     * back to false.
     */
    private static boolean bAppOutOfDate;
    /**
     * Set on INVAL ENCRYPTION; from then on every request fails locally with that status for the
     * rest of the process.
     */
    private static boolean bEncryptionModeInvalid;

    /**
     * Static, so key downloads from all handlers queue on this one executor.
     */
    private static final TaskExecutor keyExecutor = new TaskExecutor("APIHandler Key");
    private static String installerPackage;

    /**
     * Per-instance queue for the requests themselves.
     */
    private final TaskExecutor executor;

    public APIHandler(String Name)
    {
        executor = new TaskExecutor(Name + " APIHandler");
    }

    // region Utility
    public static void setupFoldersAndPreferences(Context context)
    {
        // The base folders come first so the moves below have targets.
        oT.setupFolders(context);

        // With readAgain true the sync defaults are read again even if they were applied before;
        // PreferenceManager only fills keys that have no value yet.
        PreferenceManager.setDefaultValues(context, R.xml.preferences_sync, true);

        // Migrate files from legacy locations.
        oT.IO.moveDirectory(context, "oT_Licensing/", Data.Directories.Licensing);
        oT.IO.moveDirectory(context, "oT/Licensing/", Data.Directories.Licensing);
        // Runs after the legacy licensing folders are merged, so a pk.conf from either of them
        // moves on to the key path, e.g. oT_Licensing/pk.conf goes to the licensing folder and
        // then to api/pk.conf.
        oT.IO.moveFile(context, Data.Directories.Licensing + "pk.conf", Data.Filenames.APIPrivateKey);
        oT.IO.moveDirectory(context, "oT/API/Licensing/", Data.Directories.Licensing);
        oT.IO.moveDirectory(context, "oT/API/Sync/", Data.Directories.Sync);
        oT.IO.moveFile(context, "oT/API/pk.conf", Data.Filenames.APIPrivateKey);
        // Deleted only after its Licensing, Sync and pk.conf contents were moved out, which would
        // otherwise be lost.
        oT.IO.deleteDirectory(context, "oT/API");

        // After folders have been (over-) moved above.
        oT.IO.createDirectory(context, Data.Directories.Licensing);
        oT.IO.createDirectory(context, Data.Directories.Sync);
    }

    protected static String getInstallerPackage(Context context)
    {
        // The first lambda reads the cached field and the second fills it from the device's
        // installation source; oT.lazyGetter, keyed on APIHandler.class, decides when the second
        // runs.
        return oT.lazyGetter(APIHandler.class, () -> installerPackage, () -> installerPackage = oT.Device.getApplicationInstallationSource(context));
    }

    /**
     * Returns the stored key text as written to the file, without decrypting it; the result is
     * still empty if the download fails.
     */
    protected String getAPIPrivateKey(Context context)
    {
        String sKey = oT.IO.readAllText(context, Data.Filenames.APIPrivateKey);

        if (sKey.isEmpty())
        {
            // With a null request and listener, the task only fetches and stores the key: it runs
            // no request and reports no failure.
            new GetPrivateKeyTask(context, this, ExecutionMode.Synchronous, null, null).doInBackground();
            sKey = oT.IO.readAllText(context, Data.Filenames.APIPrivateKey);
        }

        return sKey;
    }

    protected void performAuthenticatedRequest(Context context, APIHandler.ExecutionMode executionMode, APIHandler.VerifiedRequest request, APIHandler.OnResponseListener onResponseListener)
    {
        // The key is stored in encrypted form; an empty file means there is no key yet.
        String sAPIPrivateKey = oT.IO.readAllText(context, Data.Filenames.APIPrivateKey);

        if (sAPIPrivateKey.isEmpty())
        {
            //The task fetches the key first, before carrying out the action.

            GetPrivateKeyTask task = new GetPrivateKeyTask(context, this, executionMode, request, onResponseListener);
            // The key task forwards the request itself once the key is known, so nothing else is
            // queued here.
            if (executionMode == APIHandler.ExecutionMode.Synchronous)
                task.doInBackground();
            else if (executionMode == ExecutionMode.Asynchronous)
                keyExecutor.executeTask(task);
            else
                keyExecutor.executeTaskNext(task);
        }
        else
        {
            //The key exists, and is decrypted, perform the action straight away.
            sAPIPrivateKey = oT.Cryptography.decrypt(sAPIPrivateKey);
            // The decrypted key goes into the task, which uses it to build and check security
            // tokens.
            AuthenticatedRequestTask requestTask = new AuthenticatedRequestTask(context, request, onResponseListener, sAPIPrivateKey);
            if (executionMode == ExecutionMode.Synchronous)
                requestTask.doInBackground();
            else if (executionMode == ExecutionMode.Asynchronous)
                executor.executeTask(requestTask);
            else
                executor.executeTaskNext(requestTask);
        }
    }

    /**
     * Shorthand that queues the request asynchronously.
     */
    protected void performAuthenticatedRequest(Context context, APIHandler.VerifiedRequest request, APIHandler.OnResponseListener onResponseListener)
    {
        performAuthenticatedRequest(context, ExecutionMode.Asynchronous, request, onResponseListener);
    }
    // endregion

    // region GetPrivateKeyTask
    private static class GetPrivateKeyTask implements BackgroundTask.Pure
    {
        private final Context context;
        private final APIHandler apiHandler;
        /**
         * Decides whether the forwarded request runs inline or on apiHandler's executor.
         */
        private final APIHandler.ExecutionMode executionMode;
        private final APIHandler.VerifiedRequest request;
        private final APIHandler.OnResponseListener onResponseListener;

        public GetPrivateKeyTask(Context context, APIHandler apiHandler, APIHandler.ExecutionMode executionMode, APIHandler.VerifiedRequest request, APIHandler.OnResponseListener onResponseListener)
        {
            this.context = context;
            this.apiHandler = apiHandler;
            this.executionMode = executionMode;
            this.request = request;
            this.onResponseListener = onResponseListener;
        }

        @Override
        public void doInBackground()
        {
            // Request the Private Key.
            KeyResponse keyResponse;
            String sKeyResponse;

            // Rechecked so that a key stored by an earlier key task in the queue is reused instead
            // of downloaded again.
            String sAPIPrivateKey = oT.IO.readAllText(context, Data.Filenames.APIPrivateKey);

            if (!sAPIPrivateKey.isEmpty())
            {
                sAPIPrivateKey = oT.Cryptography.decrypt(sAPIPrivateKey);
            }
            //If the network is available, perform request to get the private-key.
            else if (oT.Device.isNetworkAvailable(context))
            {
                // Any exception leaves sAPIPrivateKey as the empty string read above, which counts
                // as no key further down.
                try
                {
                    sKeyResponse = oT.Network.getGETString(Data.Cloud.getKey, true);
                    keyResponse = oT.Json.fromJson(sKeyResponse, KeyResponse.class);
                    // A null parse result or a key that val2 doesn't confirm sets the key to null,
                    // so nothing is stored.
                    if (keyResponse != null)
                    {
                        //For validity checking...
                        sAPIPrivateKey = oT.Cryptography.decrypt(keyResponse.val1);
                        // The downloaded key is stored (still encrypted) only if val2 confirms it.
                        // Otherwise nothing is written and the pending request fails.
                        if (oT.Cryptography.checkValidity(sAPIPrivateKey, keyResponse.val2))
                            oT.IO.writeAllText(context, Data.Filenames.APIPrivateKey, keyResponse.val1);
                        else
                            sAPIPrivateKey = null;
                    }
                    else
                        sAPIPrivateKey = null;
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            // Execute original request.
            if (sAPIPrivateKey != null && !sAPIPrivateKey.isEmpty() && request != null)
            {
                // Without a key, a waiting request's listener gets NETWORK ERROR. That covers a
                // network that was down, a reply that failed to parse, and a key val2 did not
                // confirm.
                AuthenticatedRequestTask requestTask = new AuthenticatedRequestTask(context, request, onResponseListener, sAPIPrivateKey);
                // Any mode other than Synchronous, including AsynchronousNext, goes through
                // executeTask on the handler's per-instance executor.
                if (executionMode == ExecutionMode.Synchronous)
                    requestTask.doInBackground();
                else
                    apiHandler.executor.executeTask(requestTask);
            }
            else if (request != null && onResponseListener != null)
                onResponseListener.onFailure(context, APIHandler.RESPONSE_NETWORK_ERROR);
        }
    }
    // endregion

    // region AuthenticatedRequestTask
    private static class AuthenticatedRequestTask implements BackgroundTask.Pure
    {
        private final Context context;
        private final APIHandler.VerifiedRequest request;
        private final APIHandler.OnResponseListener onResponseListener;
        /**
         * Decrypted API key, used to encrypt the outgoing token and decrypt the returned one.
         */
        private final String sKey;

        public AuthenticatedRequestTask(Context context, APIHandler.VerifiedRequest request, APIHandler.OnResponseListener onResponseListener, String sKey)
        {
            this.context = context;
            this.request = request;
            this.onResponseListener = onResponseListener;
            this.sKey = sKey;
        }

        @Override
        public void doInBackground()
        {
            // Both stay null when the request is skipped or fails, and handleResponse turns that
            // into a failure status.
            String requestResponse = null;
            APIHandler.VerifiedResponse response = null;

            // Skips the network when offline, after INVAL ENCRYPTION, or after APP OUT OF DATE for
            // an AuthenticatedRequest that doesn't allow it. Plain VerifiedRequests ignore the
            // out-of-date flag.
            if (oT.Device.isNetworkAvailable(context) && !bEncryptionModeInvalid && (!bAppOutOfDate || !(request instanceof AuthenticatedRequest) || ((AuthenticatedRequest) request).allowAppOutOfDate))
            {
                // Encrypt some common information with the provided Key for verification on the receiver.
                String sRequestSecurityToken = oT.Cryptography.encrypt(request.identifier, sKey);

                // Headers go into the request's own map, replacing earlier values under the same
                // names.
                request.headers.put(APIHandler.REQUEST_HEADER_SECURITY_TOKEN, sRequestSecurityToken);
                request.headers.put(APIHandler.REQUEST_HEADER_INSTALLER, APIHandler.getInstallerPackage(context));
                // AuthenticatedRequests identify by e-mail plus package name and version; other
                // requests send only the identifier header.
                if (request instanceof APIHandler.AuthenticatedRequest)
                {
                    String packageName = oT.Device.getApplicationPackageNameWithoutFlavor(context);
                    request.headers.put(APIHandler.REQUEST_HEADER_EMAIL, request.identifier);
                    request.headers.put(APIHandler.REQUEST_HEADER_PACKAGE_NAME, packageName);
                    request.headers.put(APIHandler.REQUEST_HEADER_PACKAGE_VERSION, String.valueOf(oT.Device.getApplicationVersion(context)));
                }
                else
                    request.headers.put(APIHandler.REQUEST_HEADER_IDENTIFIER, request.identifier);

                // A network or parse exception leaves requestResponse or response null, and the
                // request then falls through to handleResponse as a failure.
                try
                {
                    if (request.body != null)
                        requestResponse = oT.Network.getPOSTString(request.URL, request.headers, request.body);
                    else
                        requestResponse = oT.Network.getGETString(request.URL, true, request.headers);

                    // Only status and security_token are read here; the listener gets the whole
                    // raw text.
                    if (requestResponse != null && !requestResponse.isEmpty())
                        response = oT.Json.fromJson(requestResponse, APIHandler.VerifiedResponse.class);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    //Error on response
                }

                handleResponse(sRequestSecurityToken, requestResponse, response);
            }
            else
                handleResponse(null, null, null);
        }

        /**
         * Each branch makes one listener call. It reports a local failure status when nothing
         * usable arrived, handles the fixed server statuses, or checks statuses the listener
         * accepts.
         */
        private void handleResponse(String sRequestSecurityToken, String requestResponse, APIHandler.VerifiedResponse response)
        {
            try
            {
                // A null context also lands here, so the listener is told of the failure with a
                // null context.
                if (context == null || requestResponse == null || requestResponse.isEmpty() || response == null || response.status == null)
                {
                    // No usable response was received.

                    String status;

                    // For example, after an earlier APP OUT OF DATE, an AuthenticatedRequest with
                    // allowAppOutOfDate false reaches here without a call and gets APP OUT OF
                    // DATE, while a plain VerifiedRequest gets NETWORK ERROR.
                    if (bEncryptionModeInvalid)
                    {
                        status = APIHandler.RESPONSE_INVAL_ENCRYPTION;
                    }
                    else if (!bAppOutOfDate || !(request instanceof AuthenticatedRequest) || ((AuthenticatedRequest) request).allowAppOutOfDate)
                    {
                        status = APIHandler.RESPONSE_NETWORK_ERROR;
                    }
                    else
                    {
                        status = APIHandler.RESPONSE_APP_OUT_OF_DATE;
                    }

                    onResponseListener.onFailure(context, status);
                }
                else if (response.status.equals(APIHandler.RESPONSE_OK))
                {
                    // *** OK ***

                    if (!sRequestSecurityToken.equals(response.securityToken) && request.identifier.equals(oT.Cryptography.decrypt(response.securityToken, sKey)))
                        onResponseListener.onResponse(context, requestResponse);
                    else
                    {
                        // Reached when the returned token equals the one sent or doesn't decrypt
                        // to the identifier, e.g. a reply that echoes the request's own token is
                        // refused.
                        oT.Logging.log(android.util.Log.WARN, "API responded " + response.status + ", but securityToken is invalid.");
                        onResponseListener.onFailure(context, response.status);
                    }
                }
                else if (response.status.equals(APIHandler.RESPONSE_DB_ERROR))
                {
                    oT.Logging.log(android.util.Log.WARN, "API responded: " + response.status);

                    onResponseListener.onFailure(context, response.status);
                }
                else if (response.status.equals(APIHandler.RESPONSE_INVAL_REQUEST))
                {
                    oT.Logging.log(android.util.Log.WARN, "API responded: " + response.status);

                    onResponseListener.onFailure(context, response.status);
                }
                else if (response.status.equals(APIHandler.RESPONSE_INVAL_AUTHENTICATION))
                {
                    oT.Logging.log(android.util.Log.WARN, "API responded: " + response.status);

                    // With the key file deleted, the next performAuthenticatedRequest downloads a
                    // fresh key.
                    oT.IO.deleteFile(context, Data.Filenames.APIPrivateKey);

                    onResponseListener.onFailure(context, response.status);
                }
                else if (response.status.equals(APIHandler.RESPONSE_INVAL_ENCRYPTION))
                {
                    oT.Logging.log(android.util.Log.WARN, "API responded: " + response.status);

                    // Blocks all later requests in this process; see bEncryptionModeInvalid.
                    bEncryptionModeInvalid = true;

                    onResponseListener.onFailure(context, response.status);
                }
                else if (response.status.equals(APIHandler.RESPONSE_APP_OUT_OF_DATE))
                {
                    oT.Logging.log(android.util.Log.WARN, "API responded: " + response.status);

                    // Blocks later AuthenticatedRequests that don't allow an outdated app; see
                    // bAppOutOfDate.
                    bAppOutOfDate = true;

                    onResponseListener.onFailure(context, response.status);
                }
                else if (response.status.equals(APIHandler.RESPONSE_INTERNAL_ERROR))
                {
                    oT.Logging.log(android.util.Log.WARN, "API responded: " + response.status);

                    onResponseListener.onFailure(context, response.status);
                }
                else
                {
                    // Statuses not handled above are checked against the listener's own list.
                    List<String> validResponseCodes = onResponseListener.validResponseCodes();

                    if (validResponseCodes != null && validResponseCodes.contains(response.status))
                    {
                        // A status the listener accepts; verify the security token like for OK.
                        if (!sRequestSecurityToken.equals(response.securityToken) && request.identifier.equals(oT.Cryptography.decrypt(response.securityToken, sKey)))
                        {
                            onResponseListener.onResponse(context, requestResponse);
                        }
                        else
                        {
                            oT.Logging.log(android.util.Log.WARN, "API responded " + response.status + ", but securityToken is invalid.");
                            onResponseListener.onFailure(context, response.status);
                        }
                    }
                    else
                    {
                        oT.Logging.log(android.util.Log.WARN, "API responded: " + response.status);

                        onResponseListener.onFailure(context, response.status);
                    }
                }
            }
            catch (Exception ex)
            {
                // Exceptions, including those thrown by listener callbacks, are logged and
                // swallowed; if one is thrown before a callback, the listener hears nothing.
                oT.Logging.log(android.util.Log.WARN, "Error while handling authenticated request.");
                oT.Logging.recordException(ex);
            }
        }
    }
    // endregion
}
