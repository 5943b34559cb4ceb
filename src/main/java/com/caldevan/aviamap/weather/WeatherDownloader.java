/*
 * Keeps one data provider's weather files in step with the cloud copy. ensureUpToDateIndex fetches
 * the published index hash and downloads the index file where needed; getDownloadRequests then
 * reads that index and turns each selected map tile whose local file is absent or has a different
 * MD5 into a download request. Both take useTempFiles to work in either the temp or the normal
 * directory, and emptyTempDir clears the temp one.
 */
package com.caldevan.aviamap.weather;

import android.content.Context;

import co.melvetro.ot.downloadmanager.DownloadRequest;
import co.melvetro.ot.oT;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.map.manager.MapSettings;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.weather.WeatherIndex.TileInfo;

import java.util.ArrayList;
import java.util.List;

class WeatherDownloader {

    public final WeatherManager.DataProvider dataProvider;

    public WeatherDownloader(WeatherManager.DataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    private void ensureDir(Context context, boolean useTempFiles) {
        String sDir = Data.Directories.WeatherDataDir(dataProvider, useTempFiles);
        oT.IO.createDirectory(context, sDir);
    }

    public void emptyTempDir(Context context) {
        String sTempDir = Data.Directories.WeatherDataDir(dataProvider, true);
        oT.IO.emptyDirectory(context, sTempDir);
    }

    public enum ensureIndexResult {
        UpToDate,
        OutOfDate,
        Error
    }

    /**
     * At most two attempts: each fetches the published hash and downloads only if the local index
     * is missing or, in temp mode, its MD5 differs. The download goes to the path plus "temp" and
     * replaces the real file only on success, so a failed transfer leaves the current index
     * untouched and starts another attempt. Outside temp mode an existing but mismatched index
     * gives OutOfDate without downloading; two failed downloads give Error.
     */
    public ensureIndexResult ensureUpToDateIndex(Context context, boolean useTempFiles) {
        ensureDir(context, useTempFiles);

        int retry;
        boolean indexFileExists;
        boolean indexHashFilesMatch;
        boolean bWriteToTemp;
        String tmpIndexFile;

        String sIndexFilePath = Data.Filenames.weatherIndex(dataProvider, useTempFiles);

        for (retry = 0; retry < 2; retry++) {
            String hash = oT.Network.getGETString(Data.Cloud.weatherIndexHashURL(dataProvider), true).trim();
            indexFileExists = oT.IO.doesFileExist(context, sIndexFilePath);
            indexHashFilesMatch = hash.equals(oT.IO.getMd5OfFile(context, sIndexFilePath));

            bWriteToTemp = !indexFileExists || (useTempFiles && !indexHashFilesMatch);
            tmpIndexFile = sIndexFilePath + "temp";
            if (bWriteToTemp) {
                // attempt to download index file...
                if (oT.Network.downloadFile(context, Data.Cloud.weatherIndexURL(dataProvider), tmpIndexFile, hash)) {
                    // Serialises the move with other threads that use this same downloader
                    // instance.
                    synchronized (this) {
                        oT.IO.moveFile(context, tmpIndexFile, sIndexFilePath, true);
                    }
                    indexHashFilesMatch = true;
                } else {
                    // attempt to redownload
                    continue;
                }
            }
            return (indexHashFilesMatch) ? ensureIndexResult.UpToDate : ensureIndexResult.OutOfDate;
        }
        return ensureIndexResult.Error;
    }

    public List<DownloadRequest> getDownloadRequests(Context context, boolean useTempFiles) {
        List<TileInfo> mapTiles = new WeatherIndex(context, Data.Filenames.weatherIndex(dataProvider, useTempFiles)).getTileInfoForTiles(context, MapSettings.getInstance(context).getSelectedTileIds());
        List<TileInfo> missingTiles = new ArrayList<>();
        for (TileInfo tile : mapTiles) {
            String sfile = Data.Filenames.weatherDataFile(dataProvider, useTempFiles, tile.id);
            // A tile needs downloading when its file is missing or its MD5 differs from the one
            // recorded for it in the index.
            if (!oT.IO.doesFileExist(context, sfile) || !tile.md5.equals(oT.IO.getMd5OfFile(context, sfile)))
                missingTiles.add(tile);
        }
        List<DownloadRequest> downloadRequests = new ArrayList<>(missingTiles.size());

        for (TileInfo tile : missingTiles) {
            String sfile = Data.Filenames.weatherDataFile(dataProvider, useTempFiles, tile.id);
            String sDesc = context.getString(R.string.weather_DownloadDescription)
                    .replace("{dataprovider}", dataProvider.toValueString())
                    .replace("{id}", tile.id);
            // The URL is the provider base plus tile id and ".gda"; the destination is made
            // absolute under the app's files directory, and the description fills the
            // {dataprovider} and {id} placeholders.
            downloadRequests.add(new DownloadRequest(Data.Cloud.weatherBase(dataProvider) + tile.id + ".gda",
                    context.getFilesDir().getAbsolutePath() + "/" + sfile, sDesc));
        }

        return downloadRequests;
    }
}
