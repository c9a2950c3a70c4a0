package app.settings;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;

import app.log.LogEntry;
import app.schedule.FlagState;
import app.schedule.IdHolder;
import logging.Log2;
import app.player.soap.XmdsBase;
import app.core.FileManager;
import s4.Assert;

import org.ksoap2.SoapFault;
import de.greenrobot.event.EventBus;

public final class DownloadTask implements Runnable {

    public final Context context;
    public final RequiredFile fileInfo;

    public ErrorReporter lock;

    public DownloadTask(Context context, RequiredFile fileInfo) {
        this.context = context;
        this.fileInfo = fileInfo;
    }

    public final void updateProgress() {
        RequiredFile file = this.fileInfo;
        // Layouts are fetched in a single request.
        if (file.type.equals("layout")) {
            file.isReady = true;
            return;
        }

        // The offset advances by the current chunk size, and the last chunk shrinks to what
        // remains. For example, with size 2500 and chunkSize 1000, the offsets go 1000, 2000,
        // then the chunk becomes 500 and the offset 2500 marks the file ready.
        file.resumeOffset += file.chunkSize;

        if (file.resumeOffset >= file.size) {
            file.isReady = true;
            return;
        }

        // final chunk length
        long remaining = file.size - file.resumeOffset;
        if (remaining < file.chunkSize)
            file.chunkSize = remaining;
    }

    public final void downloadChunk() throws Exception {
        Context appContext = this.context;
        XmdsBase xmds = Assert.getXmds(appContext);

        byte[] chunk;

        RequiredFile file = this.fileInfo;
        if (file.type.equalsIgnoreCase("dependency")) {
            chunk = xmds.getDependency(
                    file.name, file.fileType, file.resumeOffset, file.chunkSize);

        } else {
            int xmdsVersion = xmds.getVersion();
            // Service version 3 takes the stored file name; other versions take the name field.
            String name = xmdsVersion == 3 ? file.fileName : file.name + "";
            chunk = xmds.getFile(name, file.type,
                    file.resumeOffset, file.chunkSize);
        }

        // An empty chunk throws, which ends the run loop instead of advancing past bytes never
        // written.
        if (chunk.length == 0)
            throw new Exception("Empty response from web service");

        File destFile = FileManager.getStoredFile(appContext, this.fileInfo.fileName);
        // The file is opened in append mode, so it must already hold exactly resumeOffset bytes.
        try (FileOutputStream fos = new FileOutputStream(destFile, true)) {
            fos.write(chunk);
        }
    }

    @Override
    public final void run() {
        String md5;

        Thread.currentThread();
        // This waits until any holder of lock releases it, and nothing runs while holding it. lock
        // must be assigned before run.
        synchronized (lock) {}

        this.fileInfo.isDownloading = true;

        Context appContext = this.context;

        try {
            while (!this.fileInfo.isReady) {
                this.downloadChunk();
                this.updateProgress();
            }

            // we think we've finished

            RequiredFile fileInfo = this.fileInfo;
            fileInfo.isDownloading = Boolean.FALSE;

            File file = FileManager.getStoredFile(appContext, fileInfo.fileName);
            md5 = RequiredFile.md5Of(file);

            FileManager fm = FileManager.getInstance(appContext);

            // A checksum is recorded only on a match. A mismatch removes it and leaves isReady
            // false.
            if (md5.equalsIgnoreCase(this.fileInfo.md5)) {
                RequiredFile fi = this.fileInfo;
                fi.isReady = true;
                fm.putChecksum(fi.fileName, fi.md5);

            } else {
                Log2.LogBuilder b = Log2.withTag("XFA:GetFile");
                RequiredFile fi = this.fileInfo;
                b.error("MD5 error for downloaded file: %s. [Calculated: %s] [Xmds: %s]",
                        fi.fileName, md5, fi.md5);

                fm.removeChecksum(this.fileInfo.fileName);

                fi = this.fileInfo;
                fi.isReady = Boolean.FALSE;
            }

            fm.save(appContext);

        } catch (SoapFault e) {
            ErrorReporter.report(new LogEntry(appContext, "XFA:GetFile", e.getMessage()), true);

        } catch (Exception e) {
            ErrorReporter.report(new LogEntry(appContext, 2, "XFA:GetFile", e.getMessage()), true);
        }

        if (Configuration.expireModifiedLayouts && this.fileInfo.type.equals("layout")) {
            try {
                EventBus b = EventBus.getDefault();
                // A non-numeric layout name posts no event.
                int imageId = Integer.parseInt(this.fileInfo.name);
                b.post(new IdHolder(imageId));
            } catch (NumberFormatException e) {
                // nothing to do
            }
        }

        this.fileInfo.isDownloading = Boolean.FALSE;

        Object lock = FileManager.lock;
        // Every task decrements once, whatever the download outcome. A task whose decrement leaves
        // zero or less reports the inventory and posts FlagState.
        int pendingCount;
        synchronized (lock) {
            pendingCount = --FileManager.pendingCount;
        }

        if (pendingCount <= 0) {
            FileManager.reportMediaInventory(appContext);
            EventBus b2 = EventBus.getDefault();
            b2.post(new FlagState());
        }
    }
}
