/*
 * Opens a zip archive of gridded data files by unpacking it into a sibling directory, reading and
 * checking its JSON metadata, and listing the contained .gdf files by content name. An MD5 of the
 * archive is stored in the extraction directory, and an existing extraction whose stored hash
 * differs is deleted before unpacking. getFile opens GriddedDataFile instances on demand and
 * caches them per content name under the object's lock. close releases them, and delete also
 * removes the extraction and the archive.
 */
package co.melvetro.griddeddataformat;

import android.content.Context;

import co.melvetro.ot.oT;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GriddedDataArchive implements AutoCloseable {
    //region Constants

    public static final String DEFAULT_FILE_ENDING = ".gda";
    private static final String META_FILE_NAME = "gda.json";
    private static final String MD5_FILE_NAME = "md5.txt";
    private static final String FILES_SUBDIR = "files";

    //endregion

    //region Classes

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public static class MetaData {
        public int formatVersion;
        public String contentName;
    }

    //endregion

    //region Static

    private static String getExtractedDirName(String gdaFileName) {
        // A trailing .gda is stripped before -tmp is added, so weather.gda becomes weather-tmp
        // while data.zip becomes data.zip-tmp.
        return (gdaFileName.endsWith(DEFAULT_FILE_ENDING) ? gdaFileName.substring(0, gdaFileName.length() - DEFAULT_FILE_ENDING.length()) : gdaFileName) + "-tmp";
    }

    //endregion

    //region Fields

    private final File file;
    private final File extractedDir;
    private final HashMap<String, GriddedDataFile> openedFiles;
    private final List<String> contentNames;

    public final MetaData meta;

    //endregion

    //region Constructor(s)

    public GriddedDataArchive(Context context, String gdaFileName) throws IOException {
        this(new File(context.getFilesDir(), gdaFileName));
    }

    public GriddedDataArchive(File gdaFile) throws IOException {
        file = gdaFile;
        if (!oT.IO.doesFileExist(file))
            throw new RuntimeException("gda does not exist: " + file.getCanonicalPath());

        extractedDir = new File(file.getParent(), getExtractedDirName(file.getName()));
        File md5File = new File(extractedDir, MD5_FILE_NAME);
        String md5 = oT.IO.getMd5OfFile(gdaFile);
        // A stale extraction, whose stored MD5 differs from the archive's current hash, is removed
        // before unzipping; when the directory is missing the comparison is skipped.
        if (extractedDir.exists() && !md5.equals(oT.IO.readAllText(md5File)))
            oT.IO.deleteDirectory(extractedDir);
        oT.IO.unzip(file, extractedDir, false);
        // Written after unzipping so the next open has a hash to compare against.
        oT.IO.writeAllText(md5File, md5);

        MetaData meta = oT.Json.fromJsonFile(new File(extractedDir, META_FILE_NAME), MetaData.class);
        if (meta == null)
            throw new RuntimeException("gda meta data could not be read: " + file.getCanonicalPath());
        // Only format version 1 is accepted; any other value stops construction.
        if (meta.formatVersion != 1)
            throw new RuntimeException("Unexpected gda version (" + meta.formatVersion + ").");
        this.meta = meta;

        // listFiles returns null when the files subdirectory is absent or unreadable, which leaves
        // the content list empty; otherwise each name is a .gdf file name without its suffix, so
        // a.gdf yields a.
        File[] files = new File(extractedDir, FILES_SUBDIR).listFiles();
        contentNames = new ArrayList<>();
        if (files != null) {
            for (File f : files) {
                if (f.getName().endsWith(GriddedDataFile.DEFAULT_FILE_ENDING))
                    contentNames.add(f.getName().substring(0, f.getName().length() - GriddedDataFile.DEFAULT_FILE_ENDING.length()));
            }
        }
        openedFiles = new HashMap<>();
    }

    //endregion

    //region Methods

    @Override
    public synchronized void close() {
        // Only cache entries keyed by a listed content name are closed and removed.
        for (String content : contentNames) {
            GriddedDataFile gdf = openedFiles.get(content);
            if (gdf != null) {
                gdf.close();
                openedFiles.remove(content);
            }
        }
    }

    public void delete() {
        close();
        oT.IO.deleteDirectory(extractedDir);
        if (file.exists())
            //noinspection ResultOfMethodCallIgnored
            file.delete();
    }

    public static void delete(Context context, String gdaFileName) {
        // Works from names alone, so it can remove an archive and its extraction without
        // constructing the object.
        oT.IO.deleteDirectory(context, getExtractedDirName(gdaFileName));
        oT.IO.deleteFile(context, gdaFileName);
    }

    public GriddedDataFile getFile(String contentName) {
        synchronized (this) {
            try {
                GriddedDataFile gdf;
                if (!openedFiles.containsKey(contentName)) {
                    // Opening reads the header of files/<name>.gdf; if that throws, the stack
                    // trace is printed, null is returned and nothing is cached, so a later call
                    // tries again.
                    gdf = new GriddedDataFile(new File(extractedDir, FILES_SUBDIR + File.separator + contentName + GriddedDataFile.DEFAULT_FILE_ENDING));
                    openedFiles.put(contentName, gdf);
                } else
                    gdf = openedFiles.get(contentName);
                return gdf;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    public GriddedDataFile getFile(int index) {
        // An out-of-range index gives null rather than an exception.
        if (index < 0 || index >= contentNames.size()) return null;
        return getFile(contentNames.get(index));
    }

    //endregion
}
