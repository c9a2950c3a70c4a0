/*
 * Fetches one required file from the XMDS service and stores it locally, or passes files of other
 * types to FileManager, then updates the shared pending-download count. run first waits on the
 * owning ErrorReporter's monitor and marks the file as downloading. It then writes resource or
 * widget data to storage, and for widgets turns the returned JSON "files" list into new media
 * downloads queued through ErrorReporter. When the count reaches zero after a non-widget file, it
 * reports the media inventory and posts a FlagState event.
 */
package app.settings;

import android.content.Context;

import com.google.common.base.Strings;
import com.google.common.io.Files;

import java.io.File;

import app.log.LogEntry;
import app.schedule.FlagState;
import app.schedule.IdHolder;
import timber.log.Timber;
import app.core.FileManager;
import app.player.soap.XmdsClientFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import de.greenrobot.event.EventBus;

public final class FileRetrievalTask implements Runnable {

	public final Context context;
	public final RequiredFile file;
	/**
	 * Must be assigned before run, because run synchronizes on it.
	 */
	public ErrorReporter queue;

	/**
	 * Builds a "resource" file for one layout region and media item; name is never set, so
	 * finishing this task does not decrement FileManager.pendingCount.
	 */
	public FileRetrievalTask(Context context, int layoutId, String regionId, String mediaId, String fileName) {
		this.context = context;
		this.file = new RequiredFile(context);
		this.file.type = "resource";
		this.file.layoutId = layoutId;
		this.file.regionId = regionId;
		this.file.mediaId = mediaId;
		this.file.fileName = fileName;
	}

	public FileRetrievalTask(Context context, RequiredFile file) {
		this.context = context;
		this.file = file;
	}

	/**
	 * True for widgets and for type "resource" in any case; a null file or any other type takes
	 * the FileManager branch in run.
	 */
	public boolean isRetrievable() {
		return file != null && (file.isWidget() || file.type.equalsIgnoreCase("resource"));
	}

	@Override
	public void run() {
		try {
			// Wait until the owning queue releases its lock
			synchronized (queue) {
			}

			if (file != null)
				file.isDownloading = true;

			if (isRetrievable()) {

				try {
					String content;

					if (file.type.equalsIgnoreCase("resource")) {
						content = XmdsClientFactory.getXmds(context).getResource(file.layoutId, file.regionId, file.mediaId);
					} else if (file.isWidget()) {
						content = XmdsClientFactory.getXmds(context).getData(file.widgetId);
					} else {
						throw new Exception("Unknown type of required file: " + file.type);
					}

					file.isDownloading = false;
					File dest = FileManager.getStoredFile(context, file.fileName);
					Files.write(content.getBytes(), dest);

					file.isReady = true;

					if (file.isWidget()) {
						JSONObject result = new JSONObject(content);
						if (result.has("files")) {
							JSONArray files = result.getJSONArray("files");

							for (int i = 0; i < files.length(); i++) {
								JSONObject srcFile = files.getJSONObject(i);

								RequiredFile mediaFile = new RequiredFile(context.getApplicationContext());
								mediaFile.isHttpDownload = true;
								mediaFile.name = srcFile.getString("id");
								mediaFile.type = "media";
								mediaFile.size = srcFile.getLong("size");
								mediaFile.md5 = srcFile.getString("md5");
								mediaFile.url = srcFile.getString("path");
								mediaFile.fileName = srcFile.getString("saveAs");

								// Only entries whose isReady is still false after resolveStatus
								// are queued, each as a new task with the application context.
								mediaFile.resolveStatus();
								if (!mediaFile.isReady)
									ErrorReporter.enqueue(new FileRetrievalTask(context.getApplicationContext(), mediaFile));

							}
						}
					}

				} catch (Exception e) {
					// Fetch, write and JSON errors are only logged here, so isReady stays false
					// and the bookkeeping after this block still runs.
					Timber.tag("XFA:RetrieveRemoteResource").i("run: Unable to get: %s, e = %s", file.fileName, e.getMessage());
				}

			} else {
				if (file != null) {
					FileManager.saveRemoteResource(context, file);
				} else {
					FileManager.downloadInventoryFile(context);
				}
			}

		} catch (Exception e) {
			Timber.tag("XFA:RetrieveRemoteResource").i("run: e = %s", e.getMessage());
			ErrorReporter.report(new LogEntry(context, "RetrieveRemoteResource - Run", e.getMessage()), true);
		}

		if (file != null) {
			// The layout event is posted only when isDownloading was cleared before reaching here
			// and the setting is on; a name that is not an integer posts nothing.
			if (!file.isDownloading && Configuration.expireModifiedLayouts) {
				if (file.type.equalsIgnoreCase("layout"))
					try {
						EventBus.getDefault().post(new IdHolder(Integer.parseInt(file.name)));
					} catch (NumberFormatException e) {
						// Not a numeric layout id
					}
			}

			file.isDownloading = false;

			boolean empty;
			// The decrement and the zero test sit in one FileManager.lock block, so the value
			// compared is the one this task left.
			synchronized (FileManager.lock) {
				if (!Strings.isNullOrEmpty(file.name)) {
					FileManager.pendingCount--;
				}
				empty = FileManager.pendingCount <= 0;
			}

			if (!file.isWidget()) {
				if (empty) {
					FileManager.reportMediaInventory(context);
					EventBus.getDefault().post(new FlagState());
				}
			}
		}
	}
}
