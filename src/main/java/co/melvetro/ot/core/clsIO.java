/*
 * Utility class for file and stream I/O in an Android app. It reads and writes text, streams and
 * bitmaps, copies assets, files and directories, queries storage, computes MD5 hashes and extracts
 * zip archives. Most Context overloads resolve a relative name against the app's internal files
 * directory and delegate to a File- or path-based variant that does the work. Most failures are
 * caught and turned into an empty string, false or null rather than thrown, so callers must check
 * return values. The only shared state is the static emulatedExternalStorage folder name, which
 * getSaveFilesDir uses as its internal fallback.
 */
package co.melvetro.ot.core;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;

import co.melvetro.ot.oT;
import co.melvetro.ot.oTD;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class clsIO {

    /**
     * Static and mutable, so changing it affects every instance. It keeps its trailing slash, so
     * the fallback path built from it in getSaveFilesDir ends in "/".
     */
    public static String emulatedExternalStorage = "emulated_external/";

    //region Standards
    public void safeClose(Closeable io) {
        // Every exception from close is swallowed, so this can run in finally blocks without
        // hiding an earlier exception. A null argument is a no-op.
        try {
            if (io == null) return;
            io.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the whole stream line by line, trims each line and joins the lines with "\n". Per-line
     * leading and trailing whitespace is therefore lost, any line ending becomes "\n", and
     * non-empty input always ends with a newline. The stream is closed afterward. Returns "" for a
     * null stream, an empty UTF-8 stream, or an encoding name the platform does not support.
     */
    public String convertStreamToString(InputStream is, String encoding) {
        if (is == null) return "";

        String line;
        StringBuilder total;
        try {
            total = new StringBuilder();

            // The encoding name is compared case-insensitively, so "utf-8" also gets BOM skipping;
            // other encodings are read as is.
            if (encoding.equalsIgnoreCase("UTF-8")) {
                try {
                    // skip a UTF-8 byte order mark (EF BB BF) if present
                    byte[] bom = new byte[3];
                    // The pushback buffer holds exactly the three peeked bytes, so they can be
                    // returned when they are not a BOM. Reassigning is makes the reader below
                    // consume the wrapper.
                    PushbackInputStream pis = new PushbackInputStream(is, 3);
                    is = pis;
                    // read may return fewer than 3 bytes. For example, a 2-byte stream gives n=2;
                    // those bytes are pushed back and then read normally.
                    int n = is.read(bom);
                    // -1 means the stream was empty before any byte was read.
                    if (n == -1) return "";
                    else if (n < 3 || !new String(bom, "ISO-8859-1").equals("\u00ef\u00bb\u00bf")) {
                        // ISO-8859-1 maps each byte to one char, so the comparison above is
                        // byte-for-byte. When the bytes do match the BOM they are not pushed back
                        // and are thus dropped.
                        pis.unread(bom, 0, n);
                    }
                } catch (Exception ex) {
                    // If peeking fails, reading continues with whatever the wrapper still holds.
                    ex.printStackTrace();
                }

            }

            // InputStreamReader throws UnsupportedEncodingException for unknown names; the outer
            // catch turns that into "".
            BufferedReader rd = new BufferedReader(new InputStreamReader(is, encoding));

            try {
                while ((line = rd.readLine()) != null) {
                    total.append(line.trim()).append("\n");
                }
            } catch (IOException e) {
                // A read error midway leaves the text gathered so far, which is still returned.
                e.printStackTrace();
            } finally {
                // Closing the wrapper also closes the caller's stream, so callers must not reuse
                // it.
                safeClose(is);
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }

        return total.toString();
    }

    public String convertStreamToString(InputStream is) {
        // UTF-8 is the default, so BOM stripping applies to this overload.
        return convertStreamToString(is, "UTF-8");
    }

    public BufferedReader getBuffFile(Context mContext, String fileName) {
        File mFile;
        // fileName may contain subfolders because it is joined with a separator onto the internal
        // files path.
        mFile = new File(mContext.getFilesDir() + File.separator + fileName);

        return getBuffFile(mFile);
    }

    /**
     * Returns null when the file is missing; otherwise the caller owns the reader and must close
     * it. FileReader decodes with the platform default charset.
     */
    public BufferedReader getBuffFile(File mFile) {
        FileReader dataIP = null;
        BufferedReader br = null;
        try {

            if (!mFile.exists()) return null;

            dataIP = new FileReader(mFile);
            br = new BufferedReader(dataIP);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return br;
    }

    public String openAssetAsString(Context context, String assetName) {
        try {
            InputStream inputStream = context.getAssets().open(assetName);
            return convertStreamToString(inputStream);
        } catch (Exception e) {
            // A missing asset or any read failure is reported here and yields "".
            oT.Logging.log(Log.ERROR, "openAssetAsString: Unable to read asset.");
            oT.Logging.recordException(e);
            return "";
        }
    }
    //endregion

    //region Writing files
    public void appendAllText(Context context, String fileName, String contents) {
        // Context overloads resolve the name under the internal files directory and default to
        // starting a new line.
        appendAllText(context.getFilesDir() + File.separator + fileName, contents, true);
    }

    public void appendAllText(String fullPath, String contents) {
        appendAllText(fullPath, contents, true);
    }

    public void appendAllTextSameLine(Context context, String fileName, String contents) {
        appendAllText(context.getFilesDir() + File.separator + fileName, contents, false);
    }

    /**
     * The separator is written before the text, not after. With newLine true, "abc" becomes
     * "\nabc" while "\nabc" is left unchanged, so a new file starts with an empty first line. With
     * newLine false, the text joins the end of the last line.
     */
    public void appendAllText(String fullPath, String contents, boolean newLine) {

        if (!contents.startsWith("\n") && newLine) {
            contents = "\n" + contents;
        }

        writeAllText(new File(fullPath), contents, true);
    }

    public void writeAllText(Context context, String fileName, String contents) {
        // Replaces any existing contents rather than appending.
        File file = new File(context.getFilesDir(), fileName);
        writeAllText(file, contents);
    }

    public void writeAllText(String fullPath, String contents) {
        writeAllText(new File(fullPath), contents, false);
    }

    public void writeAllText(File file, String contents) {
        writeAllText(file, contents, false);
    }

    /**
     * Shared by all write overloads: append=false truncates the file and append=true adds to its
     * end. Bytes come from getBytes() with the platform default charset. The parent directory must
     * already exist, and any failure is only printed, never reported to the caller.
     */
    private void writeAllText(File file, String contents, boolean append) {

        FileOutputStream outputStream;

        try {

            if (!file.exists()) file.createNewFile();

            outputStream = new FileOutputStream(file, append);
            outputStream.write(contents.getBytes());
            outputStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the stream into an internal file in 1 KB chunks, replacing earlier contents. Both
     * streams are closed whether or not the copy succeeds, so the caller must not reuse is
     * afterward.
     */
    public void writeStream(Context mContext, String fileName, InputStream is) {
        try {
            File outputFile = new File(mContext.getFilesDir(), fileName);

            if (!outputFile.exists()) outputFile.createNewFile();

            OutputStream os = new FileOutputStream(outputFile, false);
            try {
                byte[] buf = new byte[1024];
                int len;
                while ((len = is.read(buf)) != -1) {
                    os.write(buf, 0, len);
                }
                os.flush();
            } finally {
                safeClose(os);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            safeClose(is);
        }
    }

    /**
     * Writes the bitmap as PNG, replacing any file at targetPath. PNG is lossless, so the quality
     * value of 100 has no effect.
     */
    public void writeBitmap(File targetPath, Bitmap bitmap) {

        FileOutputStream out;

        try {
            out = new FileOutputStream(targetPath);

            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void writeBitmap(Context mContext, String fileName, Bitmap bitmap) {
        File targetPath = new File(mContext.getFilesDir(), fileName);
        writeBitmap(targetPath, bitmap);
    }

    /**
     * Takes one of two paths by API level. From Q on, the image goes through MediaStore into
     * Pictures/<application name>. Earlier versions write a file directly into a folder named
     * after the application under the external storage root, then ask the media scanner to index
     * it. Failures in either path are only printed.
     */
    public void saveBitmapToGallery(Context context, String imageName, Bitmap bitmap) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                ContentResolver resolver = context.getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, imageName);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + oT.Device.getApplicationName(context));
                // IS_PENDING=1 keeps the new item hidden from other apps while its bytes are being
                // written.
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                // A null URI from insert becomes an exception here and is caught below instead of
                // failing later.
                OutputStream fos = resolver.openOutputStream(Objects.requireNonNull(imageUri));

                if (fos != null) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();
                    // Clearing IS_PENDING through update is what makes the finished image visible
                    // in the gallery.
                    contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    resolver.update(imageUri, contentValues, null, null);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            try {
                String imagesDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + oT.Device.getApplicationName(context);
                File imageDir = new File(imagesDir);
                // mkdirs creates any missing parent folders as well.
                if (!imageDir.exists())
                    imageDir.mkdirs();


                File file = new File(imagesDir, imageName);
                FileOutputStream fos = new FileOutputStream(file);


                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
                // The scan broadcast gets the file indexed so it shows in gallery apps.
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    //endregion

    //region Reading files
    public String readAllText(Context context, String fileName) {
        return readAllText(new File(context.getFilesDir(), fileName));
    }

    /**
     * Returns "" when the file is missing, unreadable or fails to read. Bytes are decoded with the
     * platform default charset and kept as is, with no trimming or BOM removal.
     */
    public String readAllText(File file) {

        try {
            if (!file.exists() || !file.canRead()) return "";

            return new String(Files.readAllBytes(file.toPath()));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @Deprecated
    public String readFile(Context mContext, String fileName) {
        try {
            File file;
            file = new File(mContext.getFilesDir(), fileName);
            if (!file.exists()) return "";

            return convertStreamToString(new FileInputStream(file));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Sends lines to the listener in file order, decoded as UTF-8. A positive limit caps the
     * number of lines; zero or a negative value reads them all. A missing file gives true with no
     * callbacks; false means an exception occurred, possibly after some lines were delivered.
     */
    public boolean readFileByLine(Context mContext, String fileName, int limit, oTD.OnReadNewLineListener onReadNewLineListener) {

        File f = new File(mContext.getFilesDir(), fileName);

        if (f.exists()) {
            try {

                // Files.lines reads lazily, so decoding errors surface inside forEachOrdered as
                // unchecked exceptions, and the catch below handles those too.
                Stream<String> lines = Files.lines(f.toPath(), StandardCharsets.UTF_8);
                if (limit > 0) lines = lines.limit(limit);
                // An AtomicBoolean is used because a lambda may only capture effectively final
                // locals. getAndSet means only the first line is checked for a leading U+FEFF.
                AtomicBoolean isFirst = new AtomicBoolean(true);

                lines.forEachOrdered(line -> {

                    String filteredLine = line;
                    if (isFirst.getAndSet(false) && line.startsWith("\uFEFF"))
                        filteredLine = line.substring(1);

                    onReadNewLineListener.onReadNewLine(filteredLine);
                });

                lines.close();

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    public boolean readFileByLine(Context mContext, String fileName, oTD.OnReadNewLineListener onReadNewLineListener) {
        return readFileByLine(mContext, fileName, -1, onReadNewLineListener);
    }
    //endregion

    //region File Management
    public boolean doesFileExist(File mFile) {
        try {
            // A path that exists but is a directory gives false.
            return mFile.exists() && mFile.isFile();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean doesFileExist(Context mContext, String fileName) {
        return doesFileExist(new File(mContext.getFilesDir(), fileName));
    }

    public boolean doesDirectoryExist(Context mContext, String directory) {

        try {
            // One trailing slash is stripped before the name is resolved.
            File mFile = new File(mContext.getFilesDir(), getDirectoryPathString(directory));
            return mFile.exists() && mFile.isDirectory();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Only one trailing slash is removed, so "a//" becomes "a/". A null argument throws.
     */
    public String getDirectoryPathString(String directory) {
        if (directory.endsWith("/")) directory = directory.substring(0, directory.length() - 1);
        return directory;
    }

    /**
     * Recursively copies an asset folder. Entries are classified only by whether the name contains
     * a dot: dotted names are copied as files, others are recursed into as folders. res &= is not
     * short-circuit, so every entry is still attempted after a failure, and the result is false if
     * any copy failed.
     */
    public boolean copyAssetFolder(AssetManager assetManager, String fromAssetPath, String toPath) {

        try {
            // A null listing means the path could not be listed, giving false.
            String[] files = assetManager.list(fromAssetPath);
            boolean res = true;

            if (files == null) return false;
            if (toPath.endsWith("/"))
                toPath = toPath.substring(0, toPath.length() - 1);

            new File(toPath).mkdirs();

            for (String file : files)
                if (file.contains("."))
                    res &= copyAsset(assetManager, fromAssetPath + "/" + file, toPath + "/" + file);
                else
                    res &= copyAssetFolder(assetManager, fromAssetPath + "/" + file, toPath + "/" + file);
            return res;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean copyAsset(Context context, String fromAssetPath, String toPath) {
        return copyAsset(context.getAssets(), fromAssetPath, toPath);
    }

    /**
     * Creates the target's parent directories, then copies the asset over any existing file at
     * toPath. Any exception yields false.
     */
    public boolean copyAsset(AssetManager assetManager, String fromAssetPath, String toPath) {
        try {
            InputStream in = assetManager.open(fromAssetPath);
            new File(toPath).getParentFile().mkdirs();
            new File(toPath).createNewFile();
            OutputStream out = Files.newOutputStream(Paths.get(toPath));
            copyFile(in, out);
            in.close();

            out.flush();
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies in 1 KB chunks until end of stream. Neither stream is flushed or closed here; the
     * caller owns both.
     */
    public void copyFile(InputStream in, OutputStream out) throws IOException {

        byte[] buffer = new byte[1024];

        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Any existing output file is deleted first, so the copy always starts from an empty file.
     * Returns false on any exception.
     */
    public boolean copyFile(File mSourceFile, File mOutputFile) {
        try {
            if (mOutputFile.exists()) mOutputFile.delete();

            mOutputFile.createNewFile();
            InputStream in = Files.newInputStream(mSourceFile.toPath());
            OutputStream out = Files.newOutputStream(mOutputFile.toPath());
            copyFile(in, out);
            in.close();

            out.flush();
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Recursive copy that reports overall progress from 0 to 1. After each top-level item it
     * reports (i+1)/n. A subdirectory's own progress p is mapped to (i+p)/n; for example, with
     * n=4, i=2 and p=0.5 the report is 0.625. Once an item fails, later files and subfolders are
     * skipped by short-circuiting, but progress still advances to 1. A source that is not a
     * directory gives false.
     */
    public boolean copyDirectory(File mSourceDirectory, File mOutputDirectory, oTD.OnProgressUpdateListener progressUpdateListener) {

        try {

            File[] files = mSourceDirectory.listFiles();

            if (files == null) return false;

            String outputPath = mOutputDirectory.getAbsolutePath();

            if (!mOutputDirectory.isDirectory()) mOutputDirectory.mkdirs();

            // Math.max keeps the divisor at least 1, so n is never zero in the divisions below.
            double itemsCount = Math.max(1, files.length);

            boolean result = true;

            for (int i = 0; i < files.length; i++) {

                // A final copy of i is needed because the lambda below cannot capture the changing
                // loop variable.
                final double i_0 = i;

                File f = files[i];
                File output = new File(outputPath + "/" + f.getName());
                boolean copyResult;

                if (f.isFile()) {
                    copyResult = result && copyFile(f, output);
                } else {
                    // The child gets no listener after an earlier failure or when the caller
                    // passed none.
                    oTD.OnProgressUpdateListener subProgressUpdateListener = result ? (progressUpdateListener == null ? null : (progress) -> progressUpdateListener.OnProgressUpdated((i_0 + progress) / itemsCount)) : null;
                    copyResult = result && copyDirectory(f, output, subProgressUpdateListener);
                }

                result = result && copyResult;

                if (progressUpdateListener != null) progressUpdateListener.OnProgressUpdated((i + 1) / itemsCount);
            }

            return result;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean copyDirectory(File mSourceDirectory, File mOutputDirectory) {
        return copyDirectory(mSourceDirectory, mOutputDirectory, null);
    }

    public boolean copyDirectory(Context mContext, String sourceDirectoryFromFilesDir, String targetDirectoryFromFilesDir) {
        // Both paths are taken relative to the internal files directory, each with one trailing
        // slash stripped.
        return copyDirectory(new File(mContext.getFilesDir(), getDirectoryPathString(sourceDirectoryFromFilesDir)), new File(mContext.getFilesDir(), getDirectoryPathString(targetDirectoryFromFilesDir)));
    }

    public void createDirectory(Context mContext, String directory) {
        createDirectory(new File(mContext.getFilesDir(), getDirectoryPathString(directory)));
    }

    public void createDirectory(File mDirectory) {

        // If the path exists as a plain file, mkdirs does nothing and no directory is made.
        if (mDirectory.isDirectory()) return;

        mDirectory.mkdirs();
    }

    /**
     * Returns true when there is nothing to delete.
     */
    public boolean deleteDirectory(Context mContext, String directory) {

        File mDirectory = new File(mContext.getFilesDir(), getDirectoryPathString(directory));

        if (mDirectory.exists())
            return deleteDirectory(mDirectory);

        return true;
    }

    /**
     * Deletes depth-first. Because of short-circuiting, after the first failed delete the
     * remaining entries are not tried and the directory itself is kept, giving false. A plain file
     * has no listing, so it is simply deleted.
     */
    public boolean deleteDirectory(File mDirectory) {
        try {
            boolean result = true;
            File[] files = mDirectory.listFiles();
            if (files != null) { // null if not a directory or on an I/O error
                for (File f : files) {
                    result = f.isFile() ? (result && f.delete()) : (result && deleteDirectory(f));
                }
            }
            return result && mDirectory.delete();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void emptyDirectory(Context mContext, String directory) {
        emptyDirectory(new File(mContext.getFilesDir(), getDirectoryPathString(directory)));
    }

    /**
     * Empties by deleting and recreating, so the directory exists afterward even if it did not
     * before. The delete result is ignored.
     */
    public void emptyDirectory(File mDirectory) {
        deleteDirectory(mDirectory);
        createDirectory(mDirectory);
    }

    /**
     * Returns false only when the file is absent or an exception occurs; the outcome of delete()
     * is not checked.
     */
    public boolean deleteFile(Context mContext, String fileNameContainingPath) {

        try {
            File mFile = new File(mContext.getFilesDir(), fileNameContainingPath);

            if (!mFile.exists()) return false;

            mFile.delete();

        } catch (Exception ignored) {
            return false;
        }

        return true;
    }

    public boolean createFile(Context mContext, String fileNameContainingPath) {

        try {
            File mFile = new File(mContext.getFilesDir(), fileNameContainingPath);

            // Already existing files give false, so true means this call created the file.
            if (mFile.exists()) return false;

            return mFile.createNewFile();

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Renames within the internal files directory. A missing source, or an existing target when
     * overwrite is false, gives false. With overwrite true the target is deleted first. The final
     * result is whatever renameTo returns.
     */
    public boolean moveFile(Context mContext, String fileNameContainingPath, String newFileNameContainingPath, boolean overwrite) {

        File mFile = new File(mContext.getFilesDir(), fileNameContainingPath);

        if (!mFile.exists()) return false;

        File mNewFile = new File(mContext.getFilesDir(), newFileNameContainingPath);

        if (mNewFile.exists()) {
            if (overwrite) mNewFile.delete();
            else return false;
        } else {
            // create the parent directories, then remove the placeholder directory itself
            mNewFile.mkdirs();
            mNewFile.delete();
        }

        return mFile.renameTo(mNewFile);
    }

    public boolean moveFile(Context mContext, String fileNameContainingPath, String newFileNameContainingPath) {
        return moveFile(mContext, fileNameContainingPath, newFileNameContainingPath, false);
    }

    /**
     * Both the source directory and the target path are resolved under the files directory. The
     * source must be an existing directory and the target must not exist.
     */
    public boolean moveDirectory(Context mContext, String oldDir, String newDir) {
        File mDir = new File(mContext.getFilesDir(), getDirectoryPathString(oldDir));

        if (!mDir.exists() || !mDir.isDirectory()) return false;

        File mNewDir = new File(mContext.getFilesDir(), getDirectoryPathString(newDir));

        if (mNewDir.exists()) return false;

        return mDir.renameTo(mNewDir);
    }
    //endregion

    //region Storage Management
    public long getKilobytesAvailableByPath(String path) {
        // Multiplies block size by available blocks and rounds to the nearest kilobyte. For
        // example, 4096-byte blocks times 1000 available blocks is 4,096,000 bytes, which gives
        // 4000.
        StatFs stat = new StatFs(path);
        long bytesAvailable = (long) stat.getBlockSizeLong() * (long) stat.getAvailableBlocksLong();
        return Math.round(bytesAvailable / 1024.0);
    }

    public long getKilobytesAvailableExternalStorage() {
        return getKilobytesAvailableByPath(Environment.getExternalStorageDirectory().getPath());
    }

    public String getPrimaryExternalFilesDir(Context mContext) {

        try {
            // Index 0 of getExternalFilesDirs is the primary volume. If that entry is null, the
            // exception below turns it into "".
            return mContext.getExternalFilesDirs(null)[0].getAbsolutePath();
        } catch (Exception e) {
            oT.Logging.log(Log.WARN, "Get external files dir returned null. No external files dir available.");
            oT.Logging.recordException(e);
            return "";
        }
    }

    /**
     * Returns the primary external files path, or the internal fallback ending in "/", creating
     * the directory when it is missing.
     */
    public String getSaveFilesDir(Context mContext) {

        String saveDir;

        try {
            // Use External Storage (If available)
            saveDir = mContext.getExternalFilesDirs(null)[0].getAbsolutePath();
        } catch (Exception e) {
            // Use Internal Storage if External Storage is not available
            oT.Logging.log(Log.WARN, "Get external files dir returned null. Using internal storage directory instead.");
            oT.Logging.recordException(e);
            saveDir = mContext.getFilesDir().getAbsolutePath() + "/" + emulatedExternalStorage;
        }

        File mFile = new File(saveDir);

        if (!mFile.isDirectory()) mFile.mkdirs();

        return saveDir;
    }
    //endregion

    //region Security
    public String getMd5(InputStream is) {

        try {
            byte[] bBuffer = new byte[1024];

            MessageDigest fosDigest = MessageDigest.getInstance("MD5");
            int numRead = 0;
            while (numRead != -1) {
                numRead = is.read(bBuffer);
                if (numRead > 0)
                    fosDigest.update(bBuffer, 0, numRead);
            }

            is.close();

            byte[] bHash = fosDigest.digest();

            StringBuilder sb = new StringBuilder();

            for (byte b : bHash) {
                // Adding 0x100 forces three hex digits and substring(1) keeps the last two, which
                // preserves leading zeros. For example, 0x0A becomes 266, then "10a", then "0a";
                // the byte -1 masks to 255, becomes 511, then "1ff", then "ff".
                sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }

            return sb.toString();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return "";

    }

    public String getMd5(byte[] imageBytes) {
        ByteArrayInputStream bais = new ByteArrayInputStream(imageBytes);
        return getMd5(bais);
    }

    public String getMd5OfFile(File file) {

        // A missing file gives "" rather than the hash of empty input.
        if (!file.exists()) return "";

        try {
            InputStream is = new FileInputStream(file);
            return getMd5(is);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return "";
    }

    public String getMd5OfFile(Context context, String fileName) {
        return getMd5OfFile(new File(context.getFilesDir(), fileName));
    }
    //endregion

    //region Zip
    public boolean unzip(Context mContext, String inputPath, String outputPath, boolean overwrite) {
        // Both the archive and the output folder are resolved under the internal files directory.
        return unzip(new File(mContext.getFilesDir(), inputPath), new File(mContext.getFilesDir(), outputPath), overwrite);
    }

    /**
     * If the output folder already exists and overwrite is false, this returns true without
     * extracting, so an existing folder counts as already unzipped. With overwrite true the folder
     * is deleted first. True means every entry was extracted.
     */
    public boolean unzip(File mInputFile, File mOutputFolder, boolean overwrite) {

        if (mOutputFolder.exists()) {
            if (!overwrite)
                return true;
            else
                deleteDirectory(mOutputFolder);
        }

        if (!mOutputFolder.exists())
            mOutputFolder.mkdirs();

        boolean result = false;
        try {
            ZipFile zipFile;

            zipFile = new ZipFile(mInputFile);
            Enumeration<? extends ZipEntry> e = zipFile.entries();
            // Canonical paths resolve ".." and symbolic links. Each entry's canonical path must
            // equal this folder's or start with it plus a separator; otherwise extraction stops
            // with false, and entries written before that stay on disk.
            String outputFolderPath = mOutputFolder.getCanonicalPath();

            while (e.hasMoreElements()) {
                ZipEntry entry = e.nextElement();
                File destinationPath = new File(mOutputFolder, entry.getName());
                String destinationCanonicalPath = destinationPath.getCanonicalPath();
                if (!destinationCanonicalPath.equals(outputFolderPath)
                        && !destinationCanonicalPath.startsWith(outputFolderPath + File.separator)) {
                    throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
                }

                if (entry.isDirectory()) {
                    if (!destinationPath.exists())
                        destinationPath.mkdirs();
                } else {
                    // Every accepted destination lies inside the output folder, so it always has a
                    // parent here.
                    File pDir = new File(Objects.requireNonNull(destinationPath.getParent()));
                    if (!pDir.isDirectory()) {
                        pDir.mkdirs();
                    }

                    int BUFFER = 8096;

                    // newOutputStream truncates any existing file, so entries replace files of the
                    // same name.
                    BufferedOutputStream bos = new BufferedOutputStream(Files.newOutputStream(destinationPath.toPath()));
                    InputStream is = zipFile.getInputStream(entry);
                    byte[] buf = new byte[BUFFER];
                    int read = -1;
                    while ((read = is.read(buf)) != -1) {
                        bos.write(buf, 0, read);
                    }
                    is.close();
                    bos.close();
                }

            }

            zipFile.close();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    //endregion

}
