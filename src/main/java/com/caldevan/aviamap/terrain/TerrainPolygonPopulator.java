/*
 * Runs a foreground service that works through a shared queue of terrain polygon requests on a
 * background thread, filling the terrain model's polygon cache for each request and then uploading
 * that cache. Callers enqueue through the static startService, which merges new requests into the
 * queue under a static read-write lock and, when no service is running, schedules a start on the
 * UI thread. onStartCommand posts the foreground notification and launches a PopulateTask thread,
 * which takes one request at a time, updates a progress notification and ends the service once the
 * queue drains or a stop is requested. Static flags guarded by the same lock coordinate stop
 * requests that arrive before startForeground has run.
 */
package com.caldevan.aviamap.terrain;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import co.melvetro.ot.device.clsDevice;
import co.melvetro.ot.downloadmanager.DownloadStatusActivity;
import co.melvetro.ot.oT;
import co.melvetro.ot.threading.ReadWriteActionLock;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.util.UnitPrefs;

import java.util.List;
import java.util.stream.Collectors;

public class TerrainPolygonPopulator extends Service {
    /**
     * Guards the static queue and the running flag for enqueue, dequeue, start and end-of-work
     * decisions.
     */
    private static final ReadWriteActionLock threadLock=new ReadWriteActionLock();
    /**
     * Set when a start call succeeds or processing begins, and cleared by the worker when the
     * queue drains or by onDestroy; while true, startService only queues.
     */
    private static volatile boolean serviceRunning=false;

    //Those 2 are used to keep track of the foreground started state and protect against startForeground/stopService/stopForeground clash.
    private static volatile boolean calledStartForeground=false;
    /**
     * Set when a stop arrives before startForeground has run, or when the worker decides to stop;
     * showNotification and the worker loop both act on it.
     */
    private static volatile boolean stopRequested=false;

    /**
     * Pending requests shared by every service instance; null until the first startService and
     * again after onDestroy. Items are removed from the front, so requests run in queue order.
     */
    private static List<TerrainModel.PolygonRequest> polygonRequests=null;

    public TerrainPolygonPopulator() {

    }

    private Context context;
    private String sPreparingOverlay;
    private String sPreparingOverlayFor;
    private UnitPrefs unitPrefs;
    /**
     * Runnable of the current worker thread, kept so onDestroy can abort it.
     */
    private PopulateTask backgroundTask=null;
    private NotificationManager notifyMgr=null;
    private NotificationCompat.Builder notificationBuilder=null;

    static void startService(@NonNull Context context,@NonNull List<TerrainModel.PolygonRequest> requests)
    {
        // When no data-sync foreground runtime remains, the requests are dropped and nothing is
        // queued or started.
        if(oT.Device.remainingForegroundServiceRuntime(clsDevice.ForegroundServiceTypes.DataSync)<=0)return;

        // Duplicate detection uses contains, so it relies on PolygonRequest equality; a request
        // equal to one already queued is not added again.
        var shouldExit=threadLock.writeAction(()->{
            //Add only requests that are not queued yet.
            if(polygonRequests==null)polygonRequests=requests;
            else polygonRequests.addAll(requests.stream().filter(request -> !polygonRequests.contains(request)).collect(Collectors.toList()));

            //Skip starting the service if already running, or the request list is empty.
            return serviceRunning || polygonRequests.isEmpty();
        });
        if(shouldExit)return;

        //Start on the UI thread, retrying while the lock is busy.
        executeStartServiceOnUiThread(context);
    }

    private static void executeStartServiceOnUiThread(@NonNull Context context)
    {
        // Runs after a 1000 ms delay; if the lock cannot be taken at once, the fallback calls this
        // method again, so each retry waits another second.
        oT.Threading.runOnUiThreadDelayed(()->{

            threadLock.tryWriteAction(()->{
                if(serviceRunning)return;

                oT.Logging.log(Log.INFO,"Starting TerrainPolygonPopulator service.");

                // serviceRunning takes the result of the start call, so a failed start leaves it
                // false and a later startService tries again.
                serviceRunning=oT.Device.startForegroundService(context,new Intent(context,TerrainPolygonPopulator.class));
            },
            ()-> executeStartServiceOnUiThread(context));
        },1000);
    }

    /**
     * Stops the service directly once it is in the foreground; before that it only sets
     * stopRequested, because a service started with startForegroundService must still call
     * startForeground, and showNotification stops it right after that call instead.
     */
    static void stopService(@NonNull Context context)
    {
        // Nothing to stop when no start is pending or active.
        if(!serviceRunning)return;
        if(calledStartForeground) {
            context.stopService(new Intent(context, TerrainPolygonPopulator.class));
            stopRequested=false;
        }
        else stopRequested=true;
    }

    @Nullable
    @Override
    public IBinder onBind( Intent intent) {
        return null;
    }

    /**
     * Called by the system when the foreground service's time limit is reached; it goes through
     * stopService so the same foreground-state checks apply, using the application context when
     * onStartCommand never set one.
     */
    @Override
    public void onTimeout(int startId, int fgsType) {
        super.onTimeout(startId, fgsType);
        var timeoutContext=this.context==null?getApplicationContext():this.context;
        if(timeoutContext!=null)stopService(timeoutContext);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        oT.Logging.log(Log.INFO,"Received TerrainPolygonPopulator start command. StartId: "+startId);
        // The service itself is the context used for notifications and by the worker thread.
        this.context=this;

        threadLock.writeAction(()->{
            // Nothing queued, for example after onDestroy cleared the queue while a start was
            // pending. The service goes foreground briefly, as the start contract requires, and stops.
            if(polygonRequests==null || polygonRequests.isEmpty()) {
                oT.Logging.log(Log.INFO,"Not starting TerrainPolygonPopulator ("+startId+") because tasks are "+(polygonRequests==null?"null":"empty")+".");

                // If the service has not gone foreground yet, one notification is posted so the
                // startForegroundService call is satisfied before stopping.
                if(!calledStartForeground) {
                    oT.Device.setupNotificationChannel(context);
                    showNotification(100,0,null);
                }
                closeNotification(context);
                stopSelf(startId);
                return;
            }
            // Reset so the showNotification call below performs startForeground for this start.
            calledStartForeground =false;
            serviceRunning=true;
            // Begins runtime accounting for the data-sync type; onDestroy passes false to end it.
            oT.Device.trackForegroundServiceRuntime(clsDevice.ForegroundServiceTypes.DataSync,true);

            oT.Logging.log(Log.INFO,"Posting TerrainPolygonPopulator notification.");
            oT.Device.setupNotificationChannel(context);
            // 100 and 0 draw an empty progress bar until the worker posts real counts.
            showNotification(100,0,null);

            backgroundTask =new PopulateTask(startId);
            // Work runs on its own thread so onStartCommand returns at once to the main thread.
            new Thread(backgroundTask,"TerrainPolygonPopulator").start();
        });

        // The system does not restart the service after killing it; new work arrives only through
        // startService.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        oT.Logging.log(Log.INFO,"Destroying TerrainPolygonPopulator.");
        // The flag is checked once per loop pass, so a request already being populated finishes
        // first.
        if(backgroundTask !=null)backgroundTask.abort();

        threadLock.writeAction(()->{
            // Dropping the queue and resetting each flag lets the next startService begin as on
            // first use.
            polygonRequests=null;

            serviceRunning=false;
            stopRequested=false;
            calledStartForeground=false;

            oT.Device.trackForegroundServiceRuntime(clsDevice.ForegroundServiceTypes.DataSync,false);
        });

        closeNotification(context);
    }

    /**
     * Builds the notification once, then updates progress and text on each call. tasksCount is the
     * bar maximum and tasksHandled its position, so a worker at 2 of 5 shows the bar two-fifths
     * full.
     */
    private void showNotification(int tasksCount,int tasksHandled,@Nullable TerrainModel.PolygonRequest currentTask){
        try {
            if (notificationBuilder == null) {
                sPreparingOverlay = context.getString(R.string.notification_prepareTerrain_Details);
                sPreparingOverlayFor= context.getString(R.string.notification_prepareTerrainFor_Details);

                unitPrefs = UnitPrefs.getInstance(context);

                notificationBuilder = new NotificationCompat.Builder(context, oT.Device.getDefaultNotificationChannelID());
                notificationBuilder.setContentTitle(context.getString(R.string.notification_prepareTerrain_Title))
                        .setSmallIcon(R.drawable.ic_notification_silhouette)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setOnlyAlertOnce(true)
                        .setOngoing(true);

                Intent notificationIntent = new Intent(context, DownloadStatusActivity.class);

                PendingIntent contentIntent = oT.getPendingIntent(context, notificationIntent);
                notificationBuilder.setContentIntent(contentIntent);
            }

            notificationBuilder.setProgress(tasksCount,tasksHandled,false);

            // The template with a {use} part is chosen when the request's altitude levels carry a
            // description; {tileid}, {altitude} and {use} are replaced, the altitude converted
            // from metres into the user's height unit with no decimals.
            if(currentTask!=null)
                notificationBuilder.setContentText((currentTask.altitudeLevels.notificationDescription != null?sPreparingOverlayFor:sPreparingOverlay ).replace("{tileid}",currentTask.tileId).replace("{altitude}",oT.Conversion.format(context,currentTask.altitudeLevels.primaryAltitude,"m",unitPrefs.getUnitHeightAndAltitude(),0)).replace("{use}",oT.valOrDef(currentTask.altitudeLevels.notificationDescription,"")));
                else notificationBuilder.setContentText("");

            //The first notification is posted as the foreground notification.
            if (!calledStartForeground) {
                oT.Logging.log(Log.INFO, "Start foreground");
                // Id 3 is shared by the foreground post, later updates and closeNotification, so
                // each update replaces the same notification.
                startForeground(3, notificationBuilder.build());
                calledStartForeground = true;
                oT.Logging.log(Log.INFO, "Posted TerrainPolygonPopulator foreground notification.");

                // A stop that arrived before the service was in the foreground is carried out now
                // that startForeground has run.
                if(stopRequested){
                    stopSelf();
                    return;
                }
            }
            else if(ensureNotifyManager(context))notifyMgr.notify(3, notificationBuilder.build());
        }
        catch(Exception ex)
        {
            oT.Logging.recordException(ex);
        }
    }

    /**
     * Cancels notification id 3; failures are only printed.
     */
    private void closeNotification(Context context){
        try {
            oT.Logging.log(Log.INFO,"Closing TerrainPolygonPopulator foreground notification.");

            if(!ensureNotifyManager(context))return;

            notifyMgr.cancel(3);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Caches the system notification manager; returns false when it cannot be obtained, and
     * callers then skip the notification call.
     */
    private boolean ensureNotifyManager(Context context){
        if(notifyMgr==null) notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return notifyMgr!=null;
    }

    /**
     * Worker loop run on its own thread under a partial wake lock, which keeps the CPU running
     * while the screen is off. It ends normally by closing the notification and calling stopSelf
     * with its startId; an abort returns early without those steps.
     */
    private class PopulateTask implements Runnable
    {
        private boolean abort =false;

        private final int startId;

        /**
         * Largest queue size seen before a removal, used as the progress maximum, so requests
         * added mid-run raise it. Example: 4 queued gives 4 and 1 after the first take, 4 and 2
         * after the second; if 3 more then arrive, the queue holds 5, so the next take gives 5 and
         * 3.
         */
        private int maxTaskCountSeen=0;
        private int tasksHandled =0;
        private TerrainModel.PolygonRequest workItem;

        public PopulateTask(int startId)
        {
            this.startId=startId;
        }

        @Override
        public void run() {
            oT.Logging.log(Log.INFO,"TerrainPolygonPopulator thread ("+startId+") is now running.");

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    this.getClass().getName());

            try
            {
                wl.acquire();
                var terrainModel=TerrainModel.getInstance(context);
                while (true)
                {
                    //Aborted by onDestroy, the service is going away already.
                    if(abort)return;

                    // A stop request, or runtime tracking returning false, becomes a stop: the
                    // flag is set so the upload is skipped and the lock check below ends the loop.
                    if(stopRequested || !oT.Device.trackForegroundServiceRuntime(clsDevice.ForegroundServiceTypes.DataSync,true)) {
                        stopRequested=true;
                        TerrainPolygonPopulator.this.stopSelf();
                    }
                    else{
                        //Get the next polygon request.
                        threadLock.writeAction(()->{
                            //There are tasks queued for processing?
                            if(polygonRequests!=null && !polygonRequests.isEmpty())
                            {
                                maxTaskCountSeen =Math.max(maxTaskCountSeen,polygonRequests.size());
                                // Removed under the lock so startService can append from another
                                // thread at the same time.
                                workItem =polygonRequests.remove(0);
                                tasksHandled++;
                            }
                            //Nothing to do.
                            else workItem =null;
                        });

                        //Update the notification to display progress.
                        showNotification(maxTaskCountSeen, tasksHandled, workItem);

                        if(workItem !=null){
                            // Loops straight back for the next request; the cache upload runs only
                            // once the queue is empty or a stop is set.
                            terrainModel.populatePolygonCacheForRequest(context, workItem);
                            continue;
                        }
                    }

                    //Upload the polygon cache.
                    if(!stopRequested)terrainModel.uploadPolygonCache(context);

                    //Stop when no requests are pending or a stop was requested.
                    if(!threadLock.writeAction(()->{
                        //No more tasks to process.
                        if(polygonRequests==null || polygonRequests.isEmpty() || stopRequested)
                        {
                            oT.Logging.log(Log.INFO,"Stopping TerrainPolygonPopulator thread ("+startId+") because there are no pending tasks.");

                            // Clearing serviceRunning under the lock means a startService arriving
                            // after this point starts a new service instead of queueing into an
                            // exiting worker; if requests were added during the upload, this
                            // branch is skipped and the loop continues.
                            serviceRunning=false;
                            stopRequested =false;
                            return false;
                        }
                        return true;
                    }))break;
                }
            }
            finally {
                // Released on every exit from the loop, including an abort return.
                wl.release();
            }
            closeNotification(context);

            // stopSelf with a startId stops the service only when no later start command has
            // arrived, so a start issued after this worker decided to exit is not cut short.
            TerrainPolygonPopulator.this.stopSelf(startId);
        }

        public void abort()
        {
            abort =true;
        }
    }

}
