/*
 * Keeps three cached index files up to date on a background executor: the AIP metadata index, the
 * world map index and the terrain index. For each one it fetches a published MD5 hash and compares
 * it with the MD5 of the local file. It downloads a replacement only when the two differ. Each
 * time a file is actually replaced, the matching in-memory index is reset so it reloads from disk.
 * The three outcomes are collected in one task and passed to the listener as three booleans from
 * onTaskFinished.
 */
package com.caldevan.aviamap.map.manager;

import android.content.Context;

import co.melvetro.aip.Data;
import co.melvetro.ot.oT;
import co.melvetro.ot.threading.BackgroundTask;
import co.melvetro.ot.threading.TaskExecutor;

import com.caldevan.aviamap.terrain.TerrainIndex;
import com.caldevan.aviamap.util.DataTools;

public class IndicesUpdater
{
    public interface OnIndicesUpdatedListener
    {
        void onUpdateFinished(boolean aipMetadataIndexUpdated, boolean mapIndexUpdated, boolean terrainIndexUpdated);
    }

    private static final TaskExecutor EXECUTOR = new TaskExecutor("IndicesUpdater");

    public static void updateIndices(Context context, OnIndicesUpdatedListener listener)
    {
        EXECUTOR.executeTask(
                new BackgroundTask.For<Boolean[]>()
                {
                    @Override
                    public Boolean[] doInBackground()
                    {
                        // Each URL array has two variants: element 0 is built with false and
                        // element 1 with true, and updateIndex picks one per attempt.
                        boolean aipMetadataIndexUpdated = updateIndex(
                                Data.Filenames.aipIndex,
                                new String[] {com.caldevan.aviamap.util.Data.Cloud.aipIndexHashURL(context,false), com.caldevan.aviamap.util.Data.Cloud.aipIndexHashURL(context,true)},
                                new String[] {com.caldevan.aviamap.util.Data.Cloud.aipIndexURL(context,false), com.caldevan.aviamap.util.Data.Cloud.aipIndexURL(context,true)});

                        // The reset happens only when a new file was moved into place, so an
                        // unchanged index keeps its loaded state.
                        if (aipMetadataIndexUpdated)
                            com.caldevan.aviamap.util.Data.aip.resetMetaDataIndex(context);

                        boolean mapIndexUpdated = updateIndex(
                                "world/index.json",
                                new String[] {com.caldevan.aviamap.util.Data.Cloud.mapsIndexHashURL(context, false), com.caldevan.aviamap.util.Data.Cloud.mapsIndexHashURL(context, true)},
                                new String[] {com.caldevan.aviamap.util.Data.Cloud.mapsIndexURL(context, false), com.caldevan.aviamap.util.Data.Cloud.mapsIndexURL(context, true)});

                        if (mapIndexUpdated)
                            MapIndex.reset(context);


                        boolean terrainIndexUpdated = updateIndex(
                                com.caldevan.aviamap.util.Data.Filenames.terrainIndex,
                                new String[] {com.caldevan.aviamap.util.Data.Cloud.terrainIndexHashURL(context, false), com.caldevan.aviamap.util.Data.Cloud.terrainIndexHashURL(context, true)},
                                new String[] {com.caldevan.aviamap.util.Data.Cloud.terrainIndexURL(context, false), com.caldevan.aviamap.util.Data.Cloud.terrainIndexURL(context, true)});

                        if (terrainIndexUpdated)
                            TerrainIndex.reset(context);
                        // The array order must match the listener's parameter order, because
                        // onTaskFinished reads positions 0, 1 and 2.
                        return new Boolean[]{aipMetadataIndexUpdated, mapIndexUpdated, terrainIndexUpdated};
                    }

                    @Override
                    public void onTaskFinished(Boolean[] resultsArray)
                    {
                        listener.onUpdateFinished(resultsArray[0], resultsArray[1], resultsArray[2]);
                    }

                    // Returns true only when a new file was downloaded and moved over indexPath. A
                    // matching hash or a download that returns false both end at the return false
                    // below without retrying. Only an exception leads to another attempt, up to
                    // three in total. For example, if attempt 0 throws and attempt 1 finds the
                    // hash equal to the local file, the result is false after two attempts.
                    private boolean updateIndex(String indexPath, String[] md5HashURLs, String[] indexURLs)
                    {
                        int attempts = 0;
                        while (attempts < 3)
                        {
                            try
                            {
                                // The attempt number decides the server, and the same flag indexes
                                // both arrays, so the hash and the file always come from the same
                                // source.
                                boolean canUseGoogle = DataTools.Firebase.useGoogleServers(attempts);
                                // The trim strips whitespace or a trailing newline from the
                                // response so that the equals comparison with the computed file
                                // MD5 can succeed.
                                String md5Hash = oT.Network.getGETString(md5HashURLs[canUseGoogle ? 1:0],true).trim();
                                String currentIndexHash = oT.IO.getMd5OfFile(context, indexPath);
                                if (!md5Hash.equals(currentIndexHash))
                                {
                                    // The download goes to a sibling temporary path, so a partial
                                    // or rejected download never overwrites the current index.
                                    String indexFileTempPath = indexPath + "temp";
                                    // The parent directory is the prefix up to and including the
                                    // last slash, e.g. "world/index.json" gives "world/". A path
                                    // with no slash gives an empty string.
                                    oT.IO.createDirectory(context, indexPath.substring(0, indexPath.lastIndexOf('/') + 1));
                                    if (oT.Network.downloadFile(context, indexURLs[canUseGoogle ? 1:0], indexFileTempPath, md5Hash))
                                    {
                                        // The move runs while holding oT.SHARED_LOCK, which
                                        // serializes it with any other code that synchronizes on
                                        // the same lock.
                                        synchronized (oT.SHARED_LOCK)
                                        {
                                            oT.IO.moveFile(context, indexFileTempPath, indexPath, true);
                                        }

                                        return true;
                                    }
                                }
                                return false;
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            // This is reached only after an exception, because every non-throwing
                            // path above returns.
                            attempts++;
                        }
                        return false;
                    }
                });
    }
}
