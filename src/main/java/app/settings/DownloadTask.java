/*
 * Downloads one required file from the XMDS service in chunks, appending each chunk to the stored
 * file, then checks the file's MD5 against the expected value and records or removes its checksum
 * in the FileManager. run calls downloadChunk and then updateProgress until fileInfo.isReady is
 * set. After the attempt, with expireModifiedLayouts on, a layout's numeric name is posted as an
 * IdHolder event. Each run then decrements the shared FileManager.pendingCount under
 * FileManager.lock.
 */
package app.settings;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;

import app.log.LogEntry;
import app.schedule.FlagState;
import app.schedule.IdHolder;
import timber.log.Timber;
import app.player.soap.XmdsBase;
import app.core.FileManager;
import app.player.soap.XmdsClientFactory;

import org.ksoap2.SoapFault;
import de.greenrobot.event.EventBus;

public final class DownloadTask implements Runnable {

    public final Context context;
    public final RequiredFile fileInfo;

    /**
     * run synchronizes on this object and releases it at once, so a task waits while another
     * thread holds it; it must be set before run, because synchronizing on null throws
     * NullPointerException.
     */
    public ErrorReporter lock;

    public DownloadTask(Context context, RequiredFile fileInfo) {
        this.context = context;
        this.fileInfo = fileInfo;
    }

    public final void updateProgress() {
        // A layout is fetched in a single request, so its first chunk marks it ready without
        // moving resumeOffset.
        if (fileInfo.type.equals("layout")) {
            fileInfo.isReady = true;
            return;
        }

        // The offset advances by the current chunk size, and the last chunk shrinks to what
        // remains. For example, with size 2500 and chunkSize 1000, the offsets go 1000, 2000,
        // then the chunk becomes 500 and the offset 2500 marks the file ready.
        fileInfo.resumeOffset += fileInfo.chunkSize;

        if (fileInfo.resumeOffset >= fileInfo.size) {
            fileInfo.isReady = true;
            return;
        }

        // final chunk length
        long remaining = fileInfo.size - fileInfo.resumeOffset;
        if (remaining < fileInfo.chunkSize)
            fileInfo.chunkSize = remaining;
    }

    public final void downloadChunk() throws Exception {
        XmdsBase xmds = XmdsClientFactory.getXmds(context);

        byte[] chunk;

        if (fileInfo.type.equalsIgnoreCase("dependency")) {
            chunk = xmds.getDependency(
                    fileInfo.name, fileInfo.fileType, fileInfo.resumeOffset, fileInfo.chunkSize);

        } else {
            int xmdsVersion = xmds.getVersion();
            // With XMDS version 3 the file is requested by fileName; any other version requests it
            // by name, turned into a string by concatenation.
            String name = xmdsVersion == 3 ? fileInfo.fileName : fileInfo.name + "";
            chunk = xmds.getFile(name, fileInfo.type,
                    fileInfo.resumeOffset, fileInfo.chunkSize);
        }

        // An empty chunk throws and so leaves the loop in run; without this check updateProgress
        // would still advance the offset past bytes that were never written.
        if (chunk.length == 0)
            throw new Exception("Empty response from web service");

        File destFile = FileManager.getStoredFile(context, this.fileInfo.fileName);
        // Append mode makes each chunk extend the bytes already in the file; nothing here
        // truncates it before the first chunk.
        try (FileOutputStream fos = new FileOutputStream(destFile, true)) {
            fos.write(chunk);
        }
    }

    @Override
    public final void run() {
        String md5;

        synchronized (lock) {}

        this.fileInfo.isDownloading = true;

        try {
            while (!this.fileInfo.isReady) {
                this.downloadChunk();
                this.updateProgress();
            }

            // we think we've finished

            fileInfo.isDownloading = false;

            File file = FileManager.getStoredFile(context, fileInfo.fileName);
            md5 = RequiredFile.md5Of(file);

            FileManager fm = FileManager.getInstance(context);

            // On a match the checksum is stored; on a mismatch any stored checksum is removed and
            // isReady is left false.
            if (md5.equalsIgnoreCase(this.fileInfo.md5)) {
                fileInfo.isReady = true;
                fm.putChecksum(fileInfo.fileName, fileInfo.md5);

            } else {
                Timber.tag("XFA:GetFile").e("MD5 error for downloaded file: %s. [Calculated: %s] [Xmds: %s]",
                        fileInfo.fileName, md5, fileInfo.md5);

                fm.removeChecksum(this.fileInfo.fileName);

                fileInfo.isReady = false;
            }

            fm.save(context);

        } catch (SoapFault e) {
            ErrorReporter.report(new LogEntry(context, "XFA:GetFile", e.getMessage()), true);

        } catch (Exception e) {
            ErrorReporter.report(new LogEntry(context, 2, "XFA:GetFile", e.getMessage()), true);
        }

        if (Configuration.expireModifiedLayouts && this.fileInfo.type.equals("layout")) {
            try {
                // A layout whose name is not an integer posts no event.
                int layoutId = Integer.parseInt(this.fileInfo.name);
                EventBus.getDefault().post(new IdHolder(layoutId));
            } catch (NumberFormatException e) {
                // nothing to do
            }
        }

        // This repeats the reset made inside the try, because an exception skips that earlier
        // line.
        this.fileInfo.isDownloading = false;

        // Every task decrements once, whatever the download outcome. A task whose decrement leaves
        // zero or less reports the inventory and posts FlagState.
        int pendingCount;
        synchronized (FileManager.lock) {
            pendingCount = --FileManager.pendingCount;
        }

        if (pendingCount <= 0) {
            FileManager.reportMediaInventory(context);
            EventBus.getDefault().post(new FlagState());
        }
    }
}
