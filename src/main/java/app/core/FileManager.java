/*
 * Keeps a persisted table of MD5 checksums for files the player stores, and uses it to decide
 * whether a stored file is usable, to download and verify remote files, to prune the storage
 * directory and to report the stored-file inventory. getInstance builds one shared instance on
 * first use, loading the table from the private "FILEMANAGER" file and dropping entries whose
 * files are gone. copyAsset and saveRemoteResource add or remove entries, and save writes the
 * table back. Storage is either the app's internal files directory or a configured external
 * location, but reserved names always resolve internally. The static downloads list, replaced
 * under lock by setDownloadList, feeds the inventory report and the widget lookup.
 */
package app.core;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import app.settings.Configuration;
import app.settings.LicenceState;
import app.settings.RequiredFile;

import app.log.LogEntry;

import exceptions.NotFoundException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import timber.log.Timber;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import app.device.PlatformFactory;
import app.device.SystemInfo;

import okio.BufferedSink;
import okio.Okio;

import app.player.soap.XmdsBase;
import app.player.soap.XmdsClientFactory;
import app.settings.ErrorReporter;
import log.FaultManager;

/**
 * Stores, Tracks and Retrieves Required Files
 */

final public class FileManager {

    /**
     * Guards the swap of downloads and the recount of pendingCount in setDownloadList, and the
     * search in findWidgetById.
     */
    public static final Object lock = new Object();

    /**
     * setDownloadList swaps this whole reference under lock rather than editing the list in place.
     * reportMediaInventory iterates it without taking the lock.
     */
    public static ArrayList<RequiredFile> downloads = new ArrayList<RequiredFile>();
    /**
     * Recomputed only in setDownloadList, as the number of entries whose isReady was false at that
     * moment.
     */
    public static int pendingCount = 0;

    public static FileManager instance;
    /**
     * Maps a stored file name to its MD5 hex string. isResourceValid treats a non-empty entry plus
     * an existing file as a usable file. The field is not final because load replaces it with the
     * deserialised table.
     */
    public Hashtable<String, String> checksums = new Hashtable<String, String>();
    public final Hashtable<Integer, Integer> layoutDurations = new Hashtable<Integer, Integer>();
    public final Hashtable<String, Integer> layoutIdsByCode = new Hashtable<String, Integer>();
    public final Hashtable<String, Integer> widgetCycleIndexes = new Hashtable<String, Integer>();
    public final Hashtable<String, Integer> widgetCyclePlayCounts = new Hashtable<String, Integer>();

    /**
     * childIndexes and useCounts share the same groupKey. setChildIndex stores an index and resets
     * the count to 1, and incrementUseCount raises that count.
     */
    public final Hashtable<String, Integer> childIndexes = new Hashtable<>();
    public final Hashtable<String, Integer> useCounts = new Hashtable<>();
    /**
     * Filled lazily on the first isReservedName call. getStoredFile and isWithinStorage resolve
     * these names to internal storage whatever the storage setting.
     */
    public static final ArrayList<String> reservedNames = new ArrayList<>();

    /**
     * Drops the instance, so the next getInstance loads the checksum table afresh and checks it
     * against the files in the storage now chosen (the player calls this on each start).
     */
    public static synchronized void initialise() {
        instance = null;
    }

    /**
     * Synchronized, so only one caller creates and loads the instance. Any other caller waits
     * until load has finished before it gets the reference.
     */
    public static synchronized FileManager getInstance(Context context) {
        if (instance == null) {
            instance = new FileManager();
            instance.load(context);
        }

        return instance;
    }

    /**
     * Copies a bundled asset into the internal files directory under the same name and records the
     * MD5 of the written copy. Any failure, including a missing asset, removes the entry so the
     * file reads as invalid. The table is not saved here.
     */
    public final void copyAsset(Context context, String name) {
        try {
            AssetManager assetManager = context.getAssets();
            File file = context.getFileStreamPath(name);

            InputStream in = assetManager.open(name);
            OutputStream out = Files.asByteSink(file).openStream();

            ByteStreams.copy(in, out);
            in.close();
            out.close();
            putChecksum(name, RequiredFile.md5Of(file));
        } catch (Exception e) {
            removeChecksum(name);
        }
    }

    public final void putChecksum(String filename, String md5) {
        checksums.put(filename, md5);
    }

    public final void removeChecksum(String filename) {
        checksums.remove(filename);
    }

    /**
     * Deletes children before their parent, because a directory must be empty before it can be
     * deleted. The first failed delete throws and stops the walk, so entries not yet visited
     * remain.
     */
    public static void deleteRecursive(File fileOrDirectory) throws FileNotFoundException{
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }

        if (fileOrDirectory.delete()) {
            return;
        } else {
            throw new FileNotFoundException("Failed to delete file: " + fileOrDirectory);
        }
    }

    /**
     * Any read failure, such as a missing file or content that does not deserialise, leaves an
     * empty table, so every file counts as not stored.
     */
    public final void load(Context context) {
        try {
            FileInputStream fis = context.openFileInput("FILEMANAGER");
            ObjectInputStream is = new ObjectInputStream(fis);
            checksums = (Hashtable<String, String>) is.readObject();
            is.close();
            fis.close();
        } catch (Exception e) {
            checksums.clear();
        }

        // When the configured external location is not writable, the check is skipped, so entries
        // for files that can't be reached now are kept rather than dropped.
        if (!isStorageWritable())
            return;

        int sizeBefore = checksums.size();
        // The keys are copied first because isResourceValid removes entries from the table.
        // Iterating a Hashtable key set while removing from the table would throw
        // ConcurrentModificationException.
        ArrayList<String> files = new ArrayList<>(checksums.keySet());
        for (String file : files) {
            isResourceValid(context, file);
        }
        files.clear();
        // The table is saved only when entries were dropped. For example, 5 entries with 2 files
        // missing leaves a size of 3, which differs from 5, so the table is written.
        if (sizeBefore != checksums.size())
            save(context);
    }

    /**
     * Synchronized so the lazy fill runs once. The match is exact and case-sensitive on the whole
     * path, so "logo.png" is reserved but "Logo.png" or "sub/logo.png" is not.
     */
    public static synchronized boolean isReservedName(String path) {
        if (reservedNames.size() == 0) {
            reservedNames.add("0.xlf");
            reservedNames.add("logo.png");
            reservedNames.add("splash.png");
            reservedNames.add("rf.xml");
            reservedNames.add("schedule.xml");
            reservedNames.add("version.json");
        }

        return reservedNames.contains(path);
    }

    public static String getBaseDir(Context context) {
        if (Configuration.storageIsNonDefault) {
            //if the new setting for storage directory has been set to somewhere other than default, use the setting as the prefix folder
            return Configuration.externalStorageLocation;
        }
        //by default store in internal storage
        return context.getFilesDir().getPath();
    }

    /**
     * Non-reserved names go under the external location when it is configured. Otherwise the path
     * is appended to the internal files directory.
     */
    static public File getStoredFile(Context context, String path) {
        if (Configuration.storageIsNonDefault && !isReservedName(path))
            return new File(Configuration.externalStorageLocation, path);
        // reserved files always live in internal storage
        return new File(context.getFilesDir().getPath() + File.separator + path);
    }

    /**
     * Builds the same base directory that getStoredFile would use for this path. Canonical paths
     * resolve ".." and symbolic links, so a name such as "../x" that lands outside the base gives
     * false.
     */
    private static boolean isWithinStorage(Context context, String path, File file) throws IOException {
        File base = (Configuration.storageIsNonDefault && !isReservedName(path))
                ? new File(Configuration.externalStorageLocation, "")
                : new File(context.getFilesDir().getPath());
        String basePath = base.getCanonicalPath();
        // The separator is appended so that, with a base of "/data/files", a path like
        // "/data/files2/x" does not pass the prefix test.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
    }

    static public String getStorageLabel() {
        if (Configuration.storageIsNonDefault)
            return "External Storage";
        else
            return "Internal Storage";
    }

    /**
     * Internal storage always counts as writable. The external location counts as writable only
     * when canWrite reports true for it, which is false when it does not exist.
     */
    static public synchronized boolean isStorageWritable() {
        if (!Configuration.storageIsNonDefault) {
            return true;
        }
        if (new File(Configuration.externalStorageLocation).canWrite()) {
            return true;
        }

        return false;
    }

    /**
     * Usable means a non-empty checksum entry and an existing file. The MD5 is not recomputed, so
     * a present file counts even if its content changed. Reserved names still pass when external
     * storage is unwritable, since they live internally.
     */
    public final synchronized boolean isResourceValid(Context context, String path) {
        if (!isStorageWritable() && !isReservedName(path)) {
            return false;
        }

        if (Strings.isNullOrEmpty(path)) {
            return false;
        }

        String checksum = checksums.get(path);
        if (checksum == null)
            checksum = "";

        if (checksum.equals("")) {
            return false;
        }

        File file = getStoredFile(context, path);
        if (!file.exists()) {
            // The stale entry is dropped in memory only; load saves the table afterwards when its
            // size changed.
            removeChecksum(path);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Fails early with a report when external storage is configured but unwritable. Reserved names
     * are exempt, since they resolve to internal storage.
     */
    static public FileInputStream openStoredFile(Context context, String path) throws FileNotFoundException {
        if (!isStorageWritable() && !isReservedName(path)) {
            ErrorReporter.report(new LogEntry(context.getApplicationContext(), "XFA:FileManager", "External Storage not present"), true);
            throw new FileNotFoundException("External Storage not present");
        }

        File file = getStoredFile(context, path);
        return new FileInputStream(file);
    }

    /**
     * Walks the storage base breadth-first, including subdirectories, and keeps the file whose
     * whole base name parses as the largest int. The extension is given without a dot and compared
     * case-insensitively. For example, with 3.pem, 12.pem and key.pem and extension "pem", it
     * returns 12.pem, and key.pem is skipped by the parse failure.
     */
    static public File findHighestIdFile(Context context, String fileExtension) throws Exception {

        Timber.tag("XFA:FileManager").d("getCertPathWithHighestId: resolving %s with highest ID", fileExtension);

        String certsPath = Configuration.storageIsNonDefault
                ? Configuration.externalStorageLocation
                : context.getFilesDir().getPath();

        // Starting at 0 means ids of 0 or below are never chosen. The strict comparison keeps the
        // first file found when two share the highest id.
        int maxId = 0;
        File targetFile = null;

        Iterable<File> files = com.google.common.io.Files.fileTraverser().breadthFirst(
                new File(certsPath));

        for (File file : files) {
            if (file.isFile() &&
                    com.google.common.io.Files.getFileExtension(file.getPath()).
                            equalsIgnoreCase(fileExtension)) {

                String filenameWithoutExtension =
                        com.google.common.io.Files.getNameWithoutExtension(file.getName());

                try {
                    int id = Integer.parseInt(filenameWithoutExtension);
                    if (id > maxId) {
                        maxId = id;
                        targetFile = file;
                    }
                } catch (Exception e) {
                    continue;
                }
            }
        }

        // Reached when no file has the extension and a base name that parses as a positive int.
        if (targetFile == null) {
            throw new Exception("getCertPathWithHighestId: No certificates found with extension " + fileExtension);
        }

        Timber.tag("XFA:FileManager").d("getCertPathWithHighestId: found %s", targetFile);
        return targetFile;
    }

    /**
     * Recording a new child index resets the use count to 1.
     */
    public final void setChildIndex(int childIndex, String groupKey) {
        if (childIndexes.containsKey(groupKey)) {
            childIndexes.remove(groupKey);
        }
        childIndexes.put(groupKey, childIndex);

        if (useCounts.containsKey(groupKey)) {
            useCounts.remove(groupKey);
        }
        useCounts.put(groupKey, 1);
    }

    /**
     * A groupKey with no count starts at 0, so the first call stores 1.
     */
    public final void incrementUseCount(String groupKey) {
        // For example, after setChildIndex the count is 1, and two calls here leave it at 3.
        int useCount;
        if (useCounts.containsKey(groupKey)) {
            useCount = useCounts.get(groupKey);
            useCounts.remove(groupKey);
        } else {
            useCount = 0;
        }

        useCount++;
        useCounts.put(groupKey, useCount);
    }

    /**
     * Serialises the whole table into the private "FILEMANAGER" file that load reads. An
     * IOException is ignored, so the file keeps its previous content while the in-memory table
     * stays as it is.
     */
    public final void save(Context context) {
        try {
            FileOutputStream fos = context.openFileOutput("FILEMANAGER", Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(checksums);
            os.flush();
            os.close();
            fos.close();
        } catch (IOException e) {
        }
    }

    /**
     * Deletes top-level entries of the storage directory that are not wanted. The fixed names are
     * added to the caller's manifest list, so that list grows. A name in purgeList is deleted even
     * if it is in the manifest. Without highwatermark, an unlisted file is kept if it was modified
     * within a week and more than 10% of space is free. With highwatermark, every unlisted file
     * goes.
     */
    public static void tidyLibrary(Context context, ArrayList<String> manifest, ArrayList<String> purgeList, boolean highwatermark) {
        FileManager fileManager = FileManager.getInstance(context);

        if (!isStorageWritable())
            return;

        manifest.add("XIBO");
        manifest.add("FILEMANAGER");
        manifest.add("schedule.xml");
        manifest.add("rf.xml");
        manifest.add("0.xlf");
        manifest.add("logo.png");
        manifest.add("splash.png");
        manifest.add("legacy_jquery-cycle.min.js");
        manifest.add("legacy_jquery.fittext.js");
        manifest.add("legacy_jquery.marquee.js");
        manifest.add("legacy_jquery.min.js");
        manifest.add("legacy_xibo-text-render.js");
        manifest.add("data_connector.html");
        manifest.add("xiboDC.js");

        if (!Configuration.splashScreenReplacement.isEmpty()) {
            manifest.add(Configuration.splashScreenReplacement);
        }



        // Available space
        SystemInfo systemInfo = SystemInfo.collect(context);

        File[] files;
        if (Configuration.storageIsNonDefault) {
            files = new File(Configuration.externalStorageLocation).listFiles();
        } else {
            files = context.getFilesDir().listFiles();
        }

        for (File file : files) {
            boolean allowForPurge = purgeList.contains(file.getName());

            if (!allowForPurge && manifest.contains(file.getName()))
                continue;

            // For example, an unlisted file modified 3 days ago is kept while 25% of space is
            // free, but deleted when only 8% is free or when it is 9 days old.
            if (!highwatermark && !allowForPurge) {
                // keep files modified within the last 7 days while more than 10% space is available
                if (file.lastModified() + DateUtils.WEEK_IN_MILLIS >= System.currentTimeMillis() &&
                        systemInfo.availableSpacePercent > 10.0)
                    continue;
            }

            // The entry is dropped so that isResourceValid reports the file as missing. The table
            // is not saved here.
            file.delete();
            fileManager.removeChecksum(file.getName());

            // An .htz package is expanded into a sibling folder named after it, so "abc.htz" maps
            // to "package_abc". A failure to remove that folder is only logged and the loop
            // continues.
            if (file.getName().endsWith(".htz")) {
                // try and delete the package folder if it exists for any reason
                File packageFolder = new File(file.getParent() + File.separator + "package_" + file.getName().replace(".htz", ""));
                if (packageFolder.exists() && packageFolder.isDirectory()) {
                    try {
                        deleteRecursive(packageFolder);
                    } catch (IOException e) {
                        Timber.tag("XFA:FileManager").e("libraryTidy: Unable to delete packaged html folder %s, e: %s", file.getName(), e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Builds an XML list of the current downloads and submits it. Protocol version 3 adds client
     * attributes to the root element. Each non-widget file becomes one self-closing element, and
     * complete is "1" only when isReady is true. Any exception is reported and nothing is
     * submitted.
     */
    public static void reportMediaInventory(Context context) {
        try {
            XmdsBase xmds = XmdsClientFactory.getXmds(context);
            StringBuilder inventory;

            if (xmds.getVersion() != 3)
                inventory = new StringBuilder("<files>");
            else
                inventory = new StringBuilder("<files clientType=\"android\" " +
                        "clientVersion=\"" + LicenceState.getVersionName(context) + "\" " +
                        "clientCode=\"" + LicenceState.getVersionCode(context) + "\" " +
                        "macAddress=\"" + PlatformFactory.getInstance(context).getVersion() + "\">");

            DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

            for (RequiredFile requiredFile : downloads) {
                // Widgets are not reported in the media inventory
                if (requiredFile.isWidget())
                    continue;

                // lastChecked is formatted like "2020-01-31 13:05:00".
                DateTime lastChecked = new DateTime(requiredFile.lastChecked);

                inventory.append("<file");
                inventory.append(" type=\"").append(requiredFile.type).append("\"");
                inventory.append(" id=\"").append(requiredFile.name).append("\"");
                inventory.append(" complete=\"").append(requiredFile.isReady ? "1" : "0").append("\"");
                inventory.append(" lastChecked=\"").append(lastChecked.toString(fmt)).append("\"");

                // Only dependency entries carry fileType.
                if (requiredFile.type.equalsIgnoreCase("dependency"))
                    inventory.append(" fileType=\"").append(requiredFile.fileType).append("\"");

                inventory.append(" />");
            }

            inventory.append("</files>");

            xmds.submitMediaInventory(inventory.toString());

        } catch (Exception e) {
            ErrorReporter.report(new LogEntry(context, "XFA:FileManager", "Unable to report media inventory: " + e.getMessage()), true);
        }
    }

    public static void downloadInventoryFile(Context context) {
        FileManager fileManager = getInstance(context);
        File file;
        try {
            file = getStoredFile(context, null);

            OkHttpClient client = LicenceState
                    .newHttpClientBuilder()
                    .retryOnConnectionFailure(true)
                    .build();

            BufferedSink output = Okio.buffer(Okio.sink(file));

            Request request = new Request.Builder()
                    .url((String) null)
                    .header("Connection", "close")
                    .build();

            Response response = client.newCall(request).execute();

            if (response.isSuccessful() && response.body() != null) {
                output.writeAll(response.body().source());
                output.close();
                response.body().close();
            }

            String fileMd5 = RequiredFile.md5Of(file);
            fileManager.putChecksum(null, fileMd5);
        } catch (Exception e) {
            FaultManager.report(null, 4404, 300, "Exception: " + e.getMessage());
            fileManager.removeChecksum(null);
        }
    }

    /**
     * Downloads dl.url into the stored file, verifies the result against dl.md5, and updates
     * dl.isReady and the checksum table. A positive resumeOffset appends a range response to the
     * bytes already stored. Every failure is caught at the end, clears the entry and is reported;
     * nothing is thrown to the caller.
     */
    public static void saveRemoteResource(Context context, RequiredFile dl) {
        FileManager fileManager = FileManager.getInstance(context);
        try {
            File file = getStoredFile(context, dl.fileName);
            // Names that resolve outside storage are rejected before any client, sink or request
            // is created.
            if (!isWithinStorage(context, dl.fileName, file)) {
                throw new Exception("Invalid file name: " + dl.fileName);
            }
            OkHttpClient client = LicenceState
                    .newHttpClientBuilder()
                    .retryOnConnectionFailure(true)
                    .build();

            BufferedSink output;
            Request request;
            // Identity encoding keeps the byte offset in the Range header aligned with the bytes
            // already on disk. For example, an offset of 4096 sends "bytes=4096-", and the reply
            // is appended after the existing 4096 bytes.
            if (dl.resumeOffset > 0) {
                // Resume from the offset, appending to the existing file
                output = Okio.buffer(Okio.appendingSink(file));
                request = new Request.Builder()
                        .url(dl.url)
                        .header("Range", "bytes=" + dl.resumeOffset + "-")
                        .header("Accept-Encoding", "identity")
                        .header("Connection", "close")
                        .build();
            } else {
                // Full download, overwriting any existing file
                output = Okio.buffer(Okio.sink(file));
                request = new Request.Builder()
                        .url(dl.url)
                        .header("Connection", "close")
                        .build();
            }

            Response response = null;
            try {
                try {
                    response = client.newCall(request).execute();
                } catch (IOException e) {
                    ErrorReporter.report(new LogEntry(context, Log.VERBOSE, "FileManager - Save Remote Resource", "IOException downloading file, trace is: " + Log.getStackTraceString(e)), true);
                    throw new Exception("IOException, Cannot get response. " + e.getMessage());
                } catch (IllegalStateException e) {
                    throw new Exception("IllegalStateException, Cannot get response. " + e.getMessage());
                }

                // A range request must be answered with 206 Partial Content
                if (dl.resumeOffset > 0 && response.code() != HttpURLConnection.HTTP_PARTIAL) {
                    // The server doesn't support partial downloads - remove the partial file
                    boolean deleted = file.delete();
                    throw new Exception("CMS Web Server does not support resuming partial downloads. Requested: " + dl.resumeOffset + ". Deleted = " + deleted);
                }

                // isSuccessful covers codes 200 to 299, so a 206 passes here after the range check
                // above.
                if (!response.isSuccessful()) {
                    throw new Exception("File not found. " + response.code());
                }

                output.writeAll(response.body().source());
                output.close();
                response.body().close();
            } catch (IOException e) {
                ErrorReporter.report(new LogEntry(context, Log.VERBOSE, "FileManager - Save Remote Resource", "IOException for [" + dl.fileName + "] trace: " + Log.getStackTraceString(e)), true);
                throw new Exception("IO Exception copying byte stream. Response size = " + (response == null || response.body() == null ? "empty" : response.body().contentLength()) + ". E = " + e.getMessage() + "");
            } finally {
                // Closes the body on every path, including the exceptions thrown above.
                if (response != null && response.body() != null) {
                    response.body().close();
                }
            }

            // Cleared only after the body has been written; any earlier throw leaves the flag as
            // it was.
            dl.isDownloading = false;

            String md5 = RequiredFile.md5Of(file);

            // The MD5 covers the whole file, so for a resumed download the earlier bytes are
            // checked too. The comparison ignores case. On a mismatch the file stays on disk, but
            // the entry is removed and isReady is false.
            if (!md5.equalsIgnoreCase(dl.md5)) {
                fileManager.removeChecksum(dl.fileName);
                dl.isReady = false;
                throw new Exception("MD5 error for downloaded file" + (dl.resumeOffset > 0 ? " during range request" : "") + ": " + dl.fileName + ". [Calculated: " + md5 + "] [Xmds: " + dl.md5 + "]");
            }

            dl.isReady = true;

            fileManager.putChecksum(dl.fileName, md5);
            // Saved only on success. The removals on the failure paths change the in-memory table
            // alone.
            fileManager.save(context);
        } catch (Exception e) {
            // Runs for every failure, including a rejected file name, so the file never reads as
            // valid after a failed attempt.
            fileManager.removeChecksum(dl.fileName);
            ErrorReporter.report(new LogEntry(context, Log.VERBOSE, "FileManager - Save Remote Resource", "[" + dl.fileName + "] Unable to download: " + e.getMessage()), true);
        }
    }

    public static void setDownloadList(ArrayList<RequiredFile> requiredFiles) {
        synchronized (lock) {
            downloads = requiredFiles;
            // For example, a list of 3 files with one ready gives a pendingCount of 2.
            pendingCount = 0;

            for (RequiredFile f : downloads) {
                if (!f.isReady)
                    pendingCount++;
            }
        }
    }

    /**
     * Returns the first widget whose widgetId matches, whatever its isReady state.
     */
    static public RequiredFile findWidgetById(int widgetId) throws NotFoundException {
        synchronized (lock) {
            for (RequiredFile f : downloads) {
                if (f.isWidget() && f.widgetId == widgetId)
                    return f;
            }
        }
        // Thrown after the lock is released, when no widget in the current list has this id.
        throw new NotFoundException();
    }

    /**
     * Extracts every entry under outputDirectory and overwrites existing files. An entry that
     * resolves outside the directory, such as "../x", throws IOException, and files from earlier
     * entries remain.
     */
    public static void unzip(File zipFile, File outputDirectory) throws IOException {
        ZipInputStream zipStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
        try {
            byte[] buffer = new byte[8192];
            String rootPath = outputDirectory.getCanonicalPath();
            for (ZipEntry entry; (entry = zipStream.getNextEntry()) != null; ) {
                File target = new File(outputDirectory, entry.getName());
                // reject entries that would be written outside the output directory
                String targetPath = target.getCanonicalPath();
                // Comparing with the separator appended stops a sibling like "/out2" from passing
                // for a root of "/out". The equality test lets an entry that resolves to the root
                // itself through.
                if (!targetPath.equals(rootPath) && !targetPath.startsWith(rootPath + File.separator)) {
                    throw new IOException("Zip entry outside of target directory: " + entry.getName());
                }
                // Parent directories are created even when no directory entry for them exists or
                // it comes later in the archive.
                File parentDir = entry.isDirectory() ? target : target.getParentFile();
                if (!parentDir.isDirectory()) {
                    if (!parentDir.mkdirs()) {
                        throw new java.io.FileNotFoundException("Failed to ensure directory: " + parentDir.getAbsolutePath());
                    }
                }
                if (entry.isDirectory())
                    continue;
                FileOutputStream fout = new FileOutputStream(target);
                try {
                    // read returns -1 at the end of the current entry, not the end of the archive,
                    // so the next getNextEntry continues the extraction.
                    for (int count; (count = zipStream.read(buffer)) != -1; ) {
                        fout.write(buffer, 0, count);
                    }
                } finally {
                    fout.close();
                }
            }
        } finally {
            zipStream.close();
        }
    }
}
