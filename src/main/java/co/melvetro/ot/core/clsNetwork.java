/*
 * Provides HTTP GET and POST helpers on HttpURLConnection, file download through a temporary file
 * with an optional MD5 check, ping through the system binary, and IPv6 detection. Every request
 * variant goes through performRequest, which opens the connection, sets headers, writes the body,
 * retries, and passes the status and response stream to a callback before it returns. The stream
 * and string variants capture that result synchronously, while requestPOSTAsync runs requestPOST
 * on a network executor and delivers the result on the UI thread. The IPv6 check combines
 * hasPublicIPv6 and ping6 in a background task, and several methods call back through oT.Network
 * rather than this instance.
 */
package co.melvetro.ot.core;

import android.content.Context;
import android.util.Log;

import co.melvetro.ot.oT;
import co.melvetro.ot.oTD;
import co.melvetro.ot.threading.BackgroundTask;
import co.melvetro.ot.threading.LegacyAsyncTask;
import co.melvetro.ot.threading.clsThreading;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InterfaceAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class clsNetwork {
//region Fields (1)

    public static final String HEADER_USER_AGENT = "User-Agent";

//endregion

//region Methods
@SuppressWarnings("ConstantConditions")
    private void performRequest(String sURL, boolean bNoCache, HashMap<String, String> parameters, String sPostBody, int nRetries, oTD.OnNetworkRequestListener onRequestReady) {
        // Runs synchronously on the calling thread and invokes onRequestReady exactly once after
        // the loop. The stream is null when no attempt got a response body, and nothing here
        // closes it, so the callback or caller owns it.
        InputStream inputStream = null;
        HttpURLConnection connection;
        URL url;
        OutputStream outputStream;
        BufferedWriter writer;
        String stringURL;
        // Stays 400 unless getResponseCode succeeds in some attempt.
        int nStatusCode = 400;
        Map.Entry<String, String> pair;
        // A null or empty body means GET; any other body means POST.
        boolean bPOST = sPostBody != null && !sPostBody.isEmpty();
        // the try counter is advanced in the catch blocks only
        for (int nTryNo = 0; nTryNo <= Math.max(0, nRetries); ) {
            try {
                url = new URL(sURL);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                // Connect timeout is 5 seconds and read timeout 10 seconds.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                if (bNoCache) {
                    connection.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate");
                    connection.setRequestProperty("Pragma", "no-cache");
                    connection.setRequestProperty("Expires", "0");
                    connection.setDefaultUseCaches(false);
                    connection.setUseCaches(false);
                }
                // The parameters map becomes request headers, not query or form fields.
                if (parameters != null) {
                    for (Map.Entry<String, String> stringStringEntry : parameters.entrySet()) {
                        pair = (Map.Entry) stringStringEntry;
                        connection.addRequestProperty(pair.getKey(), pair.getValue());
                    }
                }
                // This runs after the caller's headers, so a caller-supplied User-Agent wins.
                if (connection.getRequestProperty(HEADER_USER_AGENT) == null) {
                    connection.setRequestProperty(HEADER_USER_AGENT, oT.USER_AGENT);
                }
                if (bPOST) {
                    // Enabling output makes HttpURLConnection send a POST instead of its default
                    // GET.
                    connection.setDoOutput(true);
                    outputStream = connection.getOutputStream();
                    writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
                    writer.write(sPostBody);
                    writer.flush();
                    writer.close();
                    outputStream.close();
                }
                // The status is read before getInputStream, which throws for error statuses: 404
                // gives FileNotFoundException with nStatusCode already 404, while 500 gives an
                // IOException that is retried and keeps 500.
                nStatusCode = connection.getResponseCode();
                inputStream = connection.getInputStream();
                // Leaves the loop on the first attempt that yields a stream.
                break;
            } catch (UnknownHostException e) {
                nTryNo = nRetries + 1;
                stringURL = "Unknown host. Check your network connection.";

                oT.Logging.log(Log.INFO, stringURL);
            } catch (FileNotFoundException e) {
                nTryNo = nRetries + 1;
                oT.Logging.log(Log.INFO, "URL not found (" + nStatusCode + "): " + e.getMessage());
            } catch (Exception e) {
                nTryNo++;
                oT.Logging.log(Log.INFO, "Error while performing " + (bPOST ? "POST" : "GET") + " request. Error: " + nStatusCode + " " + e.getMessage());
                e.printStackTrace();
            }
            // Logged once the last allowed attempt has failed.
            if (nTryNo >= nRetries + 1) {
                oT.Logging.log(Log.DEBUG, "Could not perform " + (bPOST ? "POST" : "GET") + " request.");
            }
        }
        onRequestReady.onRequestReady(nStatusCode, inputStream);
    }

    // region Method - POST
    public void requestPOSTAsync(String sURL, HashMap<String, String> arrParams, String sPostBody, oTD.OnNetworkRequestComplete onNetworkRequestComplete) {
        // The blocking requestPOST runs on the Network task type, and its result is posted to the
        // UI thread before the listener sees it.
        oT.Threading.executeOnExecutor(clsThreading.TaskType.Network, (BackgroundTask.Pure) () -> requestPOST(sURL, arrParams, sPostBody, (nStatusCode, sResponse) -> oT.Threading.runOnUiThread(() -> onNetworkRequestComplete.onRequestComplete(nStatusCode, sResponse))));
    }

    public void requestPOST(String sURL, HashMap<String, String> arrParams, String sPostBody, oTD.OnNetworkRequestComplete onNetworkRequestComplete) {
        // Passes 3 retries, so up to four attempts are made.
        performRequest(sURL, false, arrParams, sPostBody, 3, (nStatusCode, inputStream) -> onNetworkRequestComplete.onRequestComplete(nStatusCode, oT.IO.convertStreamToString(inputStream)));
    }

    public InputStream getPOSTStream(String sURL, HashMap<String, String> arrParams, String sPostBody) {
        // A one-element array lets the lambda store the stream, since captured locals must be
        // effectively final. This works only because performRequest calls back before it returns.
        final InputStream[] inputStream = new InputStream[1];
        // No retries; the caller must close the returned stream, which is null on failure.
        performRequest(sURL, false, arrParams, sPostBody, 0, (nStatusCode, inputStreamZ) -> inputStream[0] = inputStreamZ);

        return inputStream[0];
    }

    public InputStream getPOSTStream(String sURL, String sPostBody) {
        return getPOSTStream(sURL, null, sPostBody);
    }

    public String getPOSTString(String sURL, HashMap<String, String> arrParams, String sPostBody) {
        return oT.IO.convertStreamToString(getPOSTStream(sURL, arrParams, sPostBody));
    }

    public String getPOSTString(String sURL, String sPostBody) {
        return getPOSTString(sURL, null, sPostBody);
    }
    //endregion

    // region Method - GET
    public InputStream getGETStream(String sURL, boolean bNoCache, HashMap<String, String> arrParams, int nRetries) {
        final InputStream[] inputStream = new InputStream[1];
        // Any GET stream returned here belongs to the caller, who must close it.
        performRequest(sURL, bNoCache, arrParams, null, nRetries, (nStatusCode, inputStreamZ) -> inputStream[0] = inputStreamZ);

        return inputStream[0];
    }

    public InputStream getGETStream(String sURL, boolean bNoCache, HashMap<String, String> arrParams) {
        // Defaults to no retries.
        return getGETStream(sURL, bNoCache, arrParams, 0);
    }

    public InputStream getGETStream(String sURL, boolean bNoCache) {
        return getGETStream(sURL, bNoCache, null);
    }

    public InputStream getGETStream(String sURL) {
        return getGETStream(sURL, false);
    }

    public String getGETString(String sURL, boolean bNoCache, HashMap<String, String> arrParams) {
        return oT.IO.convertStreamToString(getGETStream(sURL, bNoCache, arrParams));
    }

    public String getGETString(String sURL, boolean bNoCache) {
        return getGETString(sURL, bNoCache, null);
    }

    public String getGETString(String sURL) {
        return getGETString(sURL, false);
    }

    public void requestGET(String sURL, HashMap<String, String> arrParams, oTD.OnNetworkRequestComplete onNetworkRequestComplete) {
        // Synchronous despite the callback, with no retries and caching left enabled.
        performRequest(sURL, false, arrParams, null, 0, (nStatusCode, inputStream) -> onNetworkRequestComplete.onRequestComplete(nStatusCode, oT.IO.convertStreamToString(inputStream)));
    }
    //endregion

    //region Method - downloadFile
    public boolean downloadFile(String sURL, File file, String sMD5check) {
        // Writes to the target path plus "part" (e.g. ".../a.zip" becomes ".../a.zippart"). The
        // temp file is moved over the target only after the MD5 matches or the check string is
        // empty.
        File fileTmp = null;
        try (InputStream inputStream = oT.Network.getGETStream(sURL)) {
            // A null stream means performRequest got no response body.
            if (inputStream == null)
                return false;
            byte[] buffer = new byte[1024];
            int nNoRead;
            fileTmp = new File(file.getAbsolutePath() + "part");
            // Creates missing parent folders; an absolute path always has a parent.
            fileTmp.getParentFile().mkdirs();
            try (DataInputStream input = new DataInputStream(inputStream)) {
                try (FileOutputStream output = new FileOutputStream(fileTmp, false)) {
                    // Copies in 1024-byte chunks until read returns -1 at end of stream.
                    while ((nNoRead = input.read(buffer)) > 0) {
                        output.write(buffer, 0, nNoRead);
                    }
                }
            }
            if (!sMD5check.isEmpty() && !sMD5check.equals(oT.IO.getMd5OfFile(fileTmp))) {
                oT.Logging.log(Log.INFO, "Download File: MD5 mismatch. URL: " + sURL);
            } else {
                // An existing target is deleted before the rename so the temp file can take its
                // place.
                if (file.exists())
                    file.delete();
                fileTmp.renameTo(file);

                return true;
            }
        } catch (MalformedURLException mue) {
            oT.Logging.log(Log.INFO, "Download File: Malformed url error. URL: " + sURL, mue);
        } catch (IOException e) {
            oT.Logging.log(Log.INFO, "Download File: IO error. URL: " + sURL, e);
        } catch (SecurityException se) {
            oT.Logging.log(Log.INFO, "Download File: Security error. URL: " + sURL, se);
        } catch (Exception e) {
            oT.Logging.log(Log.INFO, "Download File: Unknown error. URL: " + sURL, e);
        }
        // Reached on an MD5 mismatch and on every exception, so no partial temp file is left
        // behind.
        try {
            if (fileTmp != null)
                fileTmp.delete();
        } catch (Exception ignore) {
        }
        return false;
    }

    public boolean downloadFile(Context context, String sURL, String sFileName, String sMD5check) {
        // The file name is resolved relative to the app's private files folder.
        return downloadFile(sURL, new File(context.getFilesDir(), sFileName), sMD5check);
    }

    public boolean downloadFile(Context context, String sURL, String sFileName) {
        // An empty MD5 string skips verification.
        return downloadFile(sURL, new File(context.getFilesDir(), sFileName), "");
    }
    //endregion

    //region Method - ping
    public boolean ping(String sDestination, int nCount, int nWaitTime, boolean bIPv6) {
        Process process;
        try {
            // For example ping6("host") runs "/system/bin/ping6 -c 1 -W 1 host". Locale.US keeps
            // the numbers as ASCII digits.
            String cmd = String.format(Locale.US, "/system/bin/ping" + (bIPv6 ? "6" : "") + " -c %d -W %d %s", nCount, nWaitTime, sDestination);
            process = Runtime.getRuntime().exec(cmd);
            // Blocks until ping exits; exit code 0 means replies were received.
            int value = process.waitFor();
            process.destroy();
            return value == 0;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean ping6(String sDestination) {
        // Sends one probe and waits one second.
        return ping(sDestination, 1, 1, true);
    }
    //endregion

    //region Method - IPv6
    public boolean hasPublicIPv6() {
        // Returns true at the first IPv6 address that is not site-local, link-local or loopback.
        // bReturn is never changed, so everything else, including errors, yields false.
        boolean bReturn = false;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                    if (interfaceAddress.getAddress() instanceof Inet6Address) {
                        Inet6Address inet6Address = (Inet6Address) interfaceAddress.getAddress();
                        if (!inet6Address.isSiteLocalAddress() && !inet6Address.isLinkLocalAddress() && !inet6Address.isLoopbackAddress()) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bReturn;
    }

    public boolean hasIPv6Connectivity(String sDestination) {
        // ping6 runs only when a public IPv6 address exists, sparing a probe that could not
        // succeed.
        if (oT.Network.hasPublicIPv6())
            return oT.Network.ping6(sDestination);
        return false;
    }

    public void performIPv6Check(String sDestination, oTD.OnIPv6CheckCompleteListener onIPv6CheckCompleteListener) {
        // Both checks run in the background and report through the listener.
        new AsyncTask_IPv6Check(sDestination, onIPv6CheckCompleteListener).execute();
    }
    //endregion

    //region AsynkTasks (1)

    //region AsyncTask_IPv6Check
    private static class AsyncTask_IPv6Check extends LegacyAsyncTask<Void, Void, Void> {
        /**
         * Written in doInBackground and read in onPostExecute, so the listener sees both results
         * together.
         */
        boolean bIPv6AddressAvailable;
        boolean bIPv6PingSuccessful;
        String sDestination;
        oTD.OnIPv6CheckCompleteListener onIPv6CheckCompleteListener;

        public AsyncTask_IPv6Check(String _sDestination, oTD.OnIPv6CheckCompleteListener _onIPv6CheckCompleteListener) {
            sDestination = _sDestination;
            onIPv6CheckCompleteListener = _onIPv6CheckCompleteListener;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            bIPv6AddressAvailable = oT.Network.hasPublicIPv6();
            if (bIPv6AddressAvailable) {
                bIPv6PingSuccessful = oT.Network.ping6(sDestination);
            } else
                bIPv6PingSuccessful = false;
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Reports both flags after the background work has finished.
            onIPv6CheckCompleteListener.onIPv6CheckComplete(bIPv6AddressAvailable, bIPv6PingSuccessful);
        }
    }
    //endregion
    //endregion
//endregion
}
